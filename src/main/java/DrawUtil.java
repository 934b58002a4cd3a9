import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and geometry utilities for the game.
 */
public final class DrawUtil {

    /**
     * Returns a random integer in the range [0, |bound|), or 0 when bound is 0.
     */
    public static int randomInt(int bound) {
        // Guards the modulo below, since x % 0 throws ArithmeticException.
        if (bound == 0) {
            return 0;
        }
        // The remainder has the sign of nextInt(), so it lies in (-|bound|, |bound|) and abs folds
        // it into [0, |bound|). Example: -13 % 5 = -3, giving 3.
        return Math.abs(GameCanvas.random.nextInt() % bound);
    }

    /**
     * Tests whether two axis-aligned bounding boxes overlap.
     *
     * Each box is represented as int[4]:
     *   [0] left x, [1] top y, [2] width, [3] height
     */
    public static byte boxesOverlap(int[] boxA, int[] boxB) {
        // A null box on either side counts as no overlap.
        if (boxA != null && boxB != null) {
            // Doubling the left-edge difference and adding the width difference gives twice the
            // centre distance, which is compared with the sum of the sizes. Example: A x=0 w=10, B
            // x=8 w=4 gives |(-8 << 1) + 6| = 10 < 14, so they overlap on x. Strict < means boxes
            // that only touch at an edge do not overlap.
            if (Math.abs((boxA[0] - boxB[0] << 1) + boxA[2] - boxB[2]) < boxA[2] + boxB[2]
                    && Math.abs((boxA[1] - boxB[1] << 1) + boxA[3] - boxB[3]) < boxA[3]
                            + boxB[3]) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Draws a directional arrow indicator (horizontal).
     */
    public static void drawArrow(Graphics g, int x, int y, int direction,
            int color) {
        // Resets the clip that earlier drawing may have narrowed.
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(color);

        switch (direction) {
            case 0: // pointing left
                // Five lines fan from the tip (x, y+2) to x+5 at rows y..y+4, filling a 6x5
                // triangle.
                for (int i = 0; i < 5; i++) {
                    g.drawLine(x, y + 2, x + 5, y + i);
                }
                return;
            case 1: // pointing right
                for (int i = 0; i < 5; i++) {
                    g.drawLine(x, y + i, x + 5, y + 2);
                }
                return;
            // Other directions draw nothing, but the clip and colour are still changed.
            default:
                return;
        }
    }

    /**
     * Draws a pulsing diamond shape at the given position.
     */
    public static void drawPulse(Graphics g, int x, int y) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);

        // frameCounter & 7 cycles 0..7, so the phase runs 4,3,2,1,0,1,2,3 and repeats every 8
        // frames.
        int animPhase = Math.abs(4 - (GameCanvas.frameCounter & 7));
        // Each phase step dims by 16: phase 0 gives 255 and phase 4 gives 191.
        int brightness = 255 - (animPhase << 4);
        g.setColor(brightness, brightness, brightness);

        // Left half
        for (int i = animPhase; i < 9 - animPhase; i++) {
            // Rows run from phase to 8-phase. Phase 0 gives a full 9-pixel-tall diamond, and phase
            // 4 shrinks it to the single middle line.
            g.drawLine(x, y + 4, x + 5, y + i);
        }

        // Right half
        for (int i = animPhase; i < 9 - animPhase; i++) {
            g.drawLine(x + 5, y + i, x + 10, y + 4);
        }
    }

    /**
     * Draws a directional arrow indicator (vertical).
     */
    public static void drawVerticalArrow(Graphics g, int x, int y,
            int direction, int color) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setColor(color);

        switch (direction) {
            case 0: // pointing up
                for (int i = 0; i < 5; i++) {
                    // Five lines fan from the tip (x+2, y) to row y+5 at columns x..x+4.
                    g.drawLine(x + 2, y, x + i, y + 5);
                }
                return;
            case 1: // pointing down
                for (int i = 0; i < 5; i++) {
                    g.drawLine(x + i, y, x + 2, y + 5);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws a UI label text at the bottom edge of the screen based on a side
     * hint (1 = left, 2 = right), or centered for other values.
     */
    public static void drawLabel(Graphics g, String label, int keySide,
            int color) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));

        int anchor;
        int refX;
        int refY;

        // sideOf maps 2 to MODE_RIGHT and 1 to MODE_LEFT. Any other value returns 100 and takes
        // the centred branch.
        if (KeyMap.sideOf(keySide) == KeyMap.MODE_RIGHT) {
            // anchor: RIGHT | BOTTOM
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
            refX = KeyMap.SCREEN_WIDTH - 2;
            refY = KeyMap.SCREEN_HEIGHT;
        } else if (KeyMap.sideOf(keySide) == KeyMap.MODE_LEFT) {
            // anchor: LEFT | BOTTOM
            anchor = Graphics.LEFT | Graphics.BOTTOM;
            refX = 2;
            refY = KeyMap.SCREEN_HEIGHT;
        } else {
            // anchor: HCENTER | BOTTOM
            anchor = Graphics.HCENTER | Graphics.BOTTOM;
            refX = KeyMap.SCREEN_WIDTH / 2;
            // The centred label sits at mid-height rather than at the bottom edge.
            refY = KeyMap.SCREEN_HEIGHT / 2;
        }

        g.setColor(color);
        // The 2-pixel lift keeps the text off the reference edge.
        g.drawString(label, refX, refY - 2, anchor);
    }

    /**
     * Draws an edge-anchored image at the left or right screen edge.
     */
    public static void drawEdgeImageOffset(Graphics g, Image img,
            String unused, int keySide, int offsetX, int offsetY) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        int refX = 0;
        int refY = 0;
        int anchor = 0;

        // Only sides 1 and 2 draw. Any other value leaves the clip at full screen and draws
        // nothing.
        if (KeyMap.sideOf(keySide) == KeyMap.MODE_RIGHT) {
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
            refX = KeyMap.SCREEN_WIDTH - 2;
            refY = KeyMap.SCREEN_HEIGHT;
            // Clip to one half of the image width
            g.setClip(refX - (img.getWidth() >> 1) - 2 + offsetX,
                    refY - 2 - img.getHeight() + offsetY,
                    img.getWidth() >> 1,
                    img.getHeight());
            g.drawImage(img, refX - 2 + offsetX, refY - 2 + offsetY, anchor);
        } else if (KeyMap.sideOf(keySide) == KeyMap.MODE_LEFT) {
            anchor = Graphics.LEFT | Graphics.BOTTOM;
            refX = 2;
            refY = KeyMap.SCREEN_HEIGHT;
            // The clip starts at the image's left edge with width w/2, so only the image's left
            // half shows.
            g.setClip(refX + 2 + offsetX,
                    refY - 2 - img.getHeight() + offsetY,
                    img.getWidth() >> 1,
                    img.getHeight());
            g.drawImage(img, refX + 2 + offsetX, refY - 2 + offsetY, anchor);
        }
    }

    /**
     * Draws an edge-anchored image at the left or right screen edge.
     */
    public static void drawEdgeImage(Graphics g, Image img,
            String unused, int keySide) {
        g.setClip(0, 0, KeyMap.SCREEN_WIDTH, KeyMap.SCREEN_HEIGHT);
        int refX = 0;
        int refY = 0;
        int anchor = 0;

        // Same half-image selection as drawEdgeImageOffset, with zero offsets.
        if (KeyMap.sideOf(keySide) == KeyMap.MODE_RIGHT) {
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
            refX = KeyMap.SCREEN_WIDTH - 2;
            refY = KeyMap.SCREEN_HEIGHT;
            // Clip to one half of the image width
            g.setClip(refX - (img.getWidth() >> 1) - 2,
                    refY - 2 - img.getHeight(),
                    img.getWidth() >> 1,
                    img.getHeight());
            g.drawImage(img, refX - 2, refY - 2, anchor);
        } else if (KeyMap.sideOf(keySide) == KeyMap.MODE_LEFT) {
            anchor = Graphics.LEFT | Graphics.BOTTOM;
            refX = 2;
            refY = KeyMap.SCREEN_HEIGHT;
            g.setClip(refX + 2,
                    refY - 2 - img.getHeight(),
                    img.getWidth() >> 1,
                    img.getHeight());
            g.drawImage(img, refX + 2, refY - 2, anchor);
        }
    }
}
