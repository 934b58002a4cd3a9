/*
 * Static helpers for the 240x298 area: a bounded random value, five-line arrow glyphs and a half
 * image at a bottom corner. Each drawing helper resets the clip first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenDraw {
    /**
     * The absolute remainder gives 0..|bound|-1; bound 0 returns 0, which avoids division by zero.
     */
    public static int randomBelow(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(GameCanvas.random.nextInt() % bound);
    }
    /**
     * Direction 0 fans lines from a tip at (xPos, yPos+2) to an edge at xPos+5, pointing left; 1
     * points right; other values draw nothing.
     */
    public static void drawHorizontalArrow(Graphics g, int xPos, int yPos, int direction, int color) {
        g.setClip(0, 0, 240, 298);
        g.setColor(color);
        int loop;
        switch (direction) {
            case 0:
                for (loop = 0; loop < 5; loop++) {
                    g.drawLine(xPos, yPos + 2, xPos + 5, yPos + loop);
                }
                break;
            case 1:
                for (loop = 0; loop < 5; loop++) {
                    g.drawLine(xPos, yPos + loop, xPos + 5, yPos + 2);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Dir 0 puts the tip at (x+2, y), pointing up; dir 1 puts it at (x+2, y+5), pointing down.
     */
    public static void drawVerticalArrow(Graphics g,
            int x,
            int y,
            int dir,
            int color) {
        g.setClip(0, 0, 240, 298);
        g.setColor(color);
        switch (dir) {
            case 0:
                for (int i = 0; i < 5; i++) {
                    g.drawLine(x + 2, y, x + i, y + 5);
                }
                break;
            case 1:
                for (int i = 0; i < 5; i++) {
                    g.drawLine(x + i, y, x + 2, y + 5);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Anchors 40 (RIGHT|BOTTOM) and 36 (LEFT|BOTTOM) place the image on y 288, and the half-width
     * clip shows its right half ending at x 236 or its left half from x 4.
     */
    public static void drawSideImage(Graphics g, Image img, int side) {
        g.setClip(0, 0, 240, 298);
        if (KeyMap.sideOf(side) == KeyMap.MODE_RIGHT) {
            g.setClip((238 - (img.getWidth() >> 1)) - 2,
                    (296 - img.getHeight()) - 8,
                    (img.getWidth() >> 1),
                    img.getHeight());
            g.drawImage(img, 236, 288, 40);
        } else if (KeyMap.sideOf(side) == KeyMap.MODE_LEFT) {
            g.setClip(4,
                    (296 - img.getHeight()) - 8,
                    (img.getWidth() >> 1),
                    img.getHeight());
            g.drawImage(img, 4, 288, 36);
        }
    }

}
