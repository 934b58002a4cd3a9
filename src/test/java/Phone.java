import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The suite's MIDlet in the emulator without a window. Its own thread is stopped and the test
 * plays it frame by frame, each frame as that thread runs it, and sends keys to the canvas.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final Main midlet;
    final GameCanvas game;
    final Image screenImage;
    private final Graphics screen;

    /** Starts the MIDlet; a fresh phone has no records. Each extra line goes into the descriptor. */
    Phone(boolean fresh, String... jadLines) throws Exception {
        File home = new File(System.getProperty("user.home"));
        if (fresh) {
            delete(new File(home, ".microemulator"));
        }
        File jad = new File(home, "test.jad");
        jad.getParentFile().mkdirs();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Game\nMIDlet-Vendor: Game Developers\nMIDlet-Version: 1.0.0\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        // the MIDlets started here share their classes, which a phone loads anew for each start
        GameCanvas.scene = null;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "Main"});
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        screenImage = Image.createImage(128, 128);
        screen = screenImage.getGraphics();
        Field field = Main.class.getDeclaredField("game");
        field.setAccessible(true);
        game = (GameCanvas) field.get(midlet);
        field = Main.class.getDeclaredField("thread");
        field.setAccessible(true);
        game.stop();
        ((Thread) field.get(midlet)).join();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** One frame of GameCanvas.run, painted into an off-screen image. */
    void frame() {
        game.leaveState();
        game.processKeys();
        game.enterState();
        game.computeNextState();
        game.paint(screen);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Plays frames until the state is reached; fails after limit frames. */
    void until(int state, int limit) {
        for (int i = 0; i < limit && !(GameCanvas.state == state && GameCanvas.lastState == state); i++) {
            frame();
        }
        if (GameCanvas.state != state || GameCanvas.lastState != state) {
            throw new AssertionError("state " + GameCanvas.state + " after " + limit + " frames, not " + state);
        }
    }

    /** A key pressed in one frame and released in the next. */
    void press(int keyCode) {
        game.keyPressed(keyCode);
        frame();
        game.keyReleased(keyCode);
        frame();
    }

    void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Logo, English, loading and the sound prompt, to the main menu. */
    void toMenu(boolean soundOn) {
        until(-21, 100);
        press(LEFT_SOFT);
        until(-14, 10);
        press(soundOn ? UP : DOWN);
        press(LEFT_SOFT);
        until(-9, 5);
        press(LEFT_SOFT);
        until(-4, 5);
    }

    /** Moves down (up, for a negative count) a list and selects, to reach the state. */
    void choose(int down, int state) {
        press(down < 0 ? UP : DOWN, Math.abs(down));
        press(FIRE);
        until(state, 5);
    }

    static MIDlet current() {
        return MIDletBridge.getCurrentMIDlet();
    }
}
