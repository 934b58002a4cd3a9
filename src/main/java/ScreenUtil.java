/*
 * Static helpers for a 128x128 screen: a bounded random number, a rectangle overlap test, small
 * arrow glyphs, a pulsing marker, and softkey labels or icon halves placed on the side that
 * KeyMap.sideOf reports. Each drawing helper first resets the clip to the full screen before
 * setting its own.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenUtil {

    /**
     * Returns a value from 0 to |range|-1. The remainder of nextInt keeps the sign of the random
     * value, so abs folds negative results in. A range of 0 returns 0 instead of dividing by zero.
     */
    public static int randomInt(int range) {
        if (range == 0) {
            return 0;
        }
        return Math.abs(GameCanvas.random.nextInt() % range);
    }

    /**
     * Rectangles are {x, y, width, height}. Comparing twice the centre distance with the summed
     * sizes avoids halving. Example: with widths of 10 at x 0 and x 9, |-18| < 20, so they
     * overlap; at x 10 the test is 20 < 20, which is false, so rectangles that only touch do not
     * overlap. A null rectangle counts as no overlap.
     */
    public static byte rectsOverlap(int[] rect1, int[] rect2) {
        if (rect1 == null || rect2 == null) {
            return 0;
        }
        return (Math.abs((rect1[0] - rect2[0] << 1) + rect1[2] - rect2[2]) < rect1[2] + rect2[2]
                && Math.abs((rect1[1] - rect2[1] << 1) + rect1[3] - rect2[3]) < rect1[3] + rect2[3]) ? (byte) 1 : (byte) 0;
    }

    /**
     * Draws a filled 5x5 arrow from lines fanning out of one point. Direction 0 puts the tip at
     * (x, y+2), pointing left, and direction 1 puts it at (x+5, y+2), pointing right. Any other
     * direction draws nothing.
     */
    public static void drawArrowH(Graphics g, int x, int y, int direction, int color) {
        g.setClip(0, 0, 128, 128);
        g.setColor(color);
        switch (direction) {
            case 0:
                for (int i = 0; i < 5; i++) {
                    g.drawLine(x, y + 2, x + 5, y + i);
                }
                break;
            case 1:
                for (int i = 0; i < 5; i++) {
                    g.drawLine(x, y + i, x + 5, y + 2);
                }
                break;
        }
    }

    public static void drawPulse(Graphics g, int x, int y) {
        g.setClip(0, 0, 128, 128);
        // frameCounter & 7 cycles 0 to 7, so p = |4 - that| runs 4,3,2,1,0,1,2,3. Brightness goes
        // from 191 at p 4 up to 255 at p 0, and the line span y+p to y+8-p widens from one line to
        // nine. The shape therefore grows and shrinks every eight frames.
        int color = 255 - (Math.abs(4 - (GameCanvas.frameCounter & 7)) << 4);
        g.setColor(color, color, color);
        for (int i = Math.abs(4 - (GameCanvas.frameCounter & 7));
                i < 9 - Math.abs(4 - (GameCanvas.frameCounter & 7)); i++) {
            g.drawLine(x, y + 4, x + 5, y + i);
        }
        // Mirrors the first fan to meet at (x+10, y+4), which closes the marker on the right.
        for (int i = Math.abs(4 - (GameCanvas.frameCounter & 7));
                i < 9 - Math.abs(4 - (GameCanvas.frameCounter & 7)); i++) {
            g.drawLine(x + 5, y + i, x + 10, y + 4);
        }
    }

    /**
     * Vertical counterpart of drawArrowH. Direction 0 points up with its tip at (x+2, y), and
     * direction 1 points down with its tip at (x+2, y+5).
     */
    public static void drawArrowV(Graphics g, int x, int y, int direction, int color) {
        g.setClip(0, 0, 128, 128);
        g.setColor(color);
        switch (direction) {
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
        }
    }

    public static void drawSoftkeyLabel(Graphics g, String label, int side, int color) {
        g.setClip(0, 0, 128, 128);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int anchor;
        int posX;
        int posY;

        // The anchors are MIDP Graphics flags: 40 is RIGHT|BOTTOM, 36 is LEFT|BOTTOM and 33 is
        // HCENTER|BOTTOM. Labels therefore sit 2 pixels in from the bottom corners, or are centred
        // just above mid-screen for any other side.
        if (KeyMap.sideOf(side) == KeyMap.MODE_RIGHT) {
            anchor = 40;
            posX = 126;
            posY = 128;
        } else if (KeyMap.sideOf(side) == KeyMap.MODE_LEFT) {
            anchor = 36;
            posX = 2;
            posY = 128;
        } else {
            anchor = 33;
            posX = 64;
            posY = 64;
        }
        g.setColor(color);
        g.drawString(label, posX, posY - 2, anchor);
    }

    public static void drawSoftkeyIcon(Graphics g, Image icon, String label,
            int side, int offsetX, int offsetY) {
        int anchor = 0;
        int clipX = 0;
        int clipY = 0;
        g.setClip(0, 0, 128, 128);
        // The icon holds two frames side by side, and the clip exposes half its width. The right
        // softkey shows the right half, anchored bottom-right at (124, 126); the left one shows
        // the left half, starting at x 4. The offsets shift clip and image together.
        if (KeyMap.sideOf(side) == KeyMap.MODE_RIGHT) {
            anchor = 40;
            clipX = 126;
            clipY = 128;
            g.setClip(clipX - (icon.getWidth() >> 1) - 2 + offsetX,
                    clipY - 2 - icon.getHeight() + offsetY,
                    icon.getWidth() >> 1, icon.getHeight());
            g.drawImage(icon, clipX - 2 + offsetX, clipY - 2 + offsetY, anchor);
        } else if (KeyMap.sideOf(side) == KeyMap.MODE_LEFT) {
            anchor = 36;
            clipX = 2;
            clipY = 128;
            g.setClip(clipX + 2 + offsetX,
                    clipY - 2 - icon.getHeight() + offsetY,
                    icon.getWidth() >> 1, icon.getHeight());
            g.drawImage(icon, clipX + 2 + offsetX, clipY - 2 + offsetY, anchor);
        }
    }

    /**
     * Uses the same placement as drawSoftkeyIcon with zero offsets. A side that is neither left
     * nor right draws nothing.
     */
    public static void drawSoftkeyIconPlain(Graphics g, Image icon, String label,
            int side) {
        int anchor = 0;
        int clipX = 0;
        int clipY = 0;
        g.setClip(0, 0, 128, 128);
        if (KeyMap.sideOf(side) == KeyMap.MODE_RIGHT) {
            anchor = 40;
            clipX = 126;
            clipY = 128;
            g.setClip(clipX - (icon.getWidth() >> 1) - 2,
                    clipY - 2 - icon.getHeight(), icon.getWidth() >> 1,
                    icon.getHeight());
            g.drawImage(icon, clipX - 2, clipY - 2, anchor);
        } else if (KeyMap.sideOf(side) == KeyMap.MODE_LEFT) {
            anchor = 36;
            clipX = 2;
            clipY = 128;
            g.setClip(clipX + 2, clipY - 2 - icon.getHeight(),
                    icon.getWidth() >> 1, icon.getHeight());
            g.drawImage(icon, clipX + 2, clipY - 2, anchor);
        }
    }
}
