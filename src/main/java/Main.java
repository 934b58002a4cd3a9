/*
 * Boots the game as a MIDlet. The constructor takes the display, builds the game canvas and starts
 * it on its own thread. startApp makes the canvas current, and launchUrl hands a URL to the
 * platform before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private Display display;
    private GameCanvas game;
    private Thread thread;

    public Main() {
        display = Display.getDisplay(this);
        game = new GameCanvas(this, display);
        thread = new Thread(game);
        thread.start();
    }

    protected void startApp() {
        display.setCurrent(game);
    }

    protected void destroyApp(boolean isUnconditional) {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    public void launchUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            destroyApp(true);
        } catch (Exception ex) {
        }
    }
}
