/**
 * Key code translation and screen constants.
 *
 * Translates raw key codes and game actions into the key codes used by the
 * rest of the game code (2 up, 8 down, 4 left, 6 right, 10 select).
 */
public final class KeyMap {

    // --- Screen dimension constants ---
    /** Screen width in pixels. */
    public static final int SCREEN_WIDTH = 176;

    /** Screen height in pixels. */
    public static final int SCREEN_HEIGHT = 206;

    // --- Side modes returned by sideOf ---
    /** Left side. */
    public static final int MODE_LEFT = 0;

    /** Right side. */
    public static final int MODE_RIGHT = 1;

    /**
     * Normalizes a raw key code into one of the key codes used in the game
     * code.
     *
     * @param k  Raw key code from the platform
     * @return   Normalized key identifier, or the original key code unchanged
     */
    public static int mapKeyCode(int k) {
        // The output codes overlap the inputs (raw 2 maps to 4, raw 6 maps to 8), so a code must
        // be mapped only once.
        switch (k) {
            case -203:
            case -7:
                return 3;

            case -202:
            case -6:
                return 10;

            case -5:
            case 20:
            // 53 is Canvas.KEY_NUM5.
            case 53:
                // Screens -5 and -16 receive 5 instead of select
                return (GameCanvas.state != -5
                        && GameCanvas.state != -16)
                        ? 10
                        : 5;

            case -4:
            case 5:
                return 6;

            case -3:
            case 2:
                return 4;

            case -2:
            case 6:
                return 8;

            case -1:
            case 1:
                return 2;

            // Star, pound and the digit keys 2, 4, 6, 8 pass through unchanged, the same as the
            // default. SlotScreen treats 50 and 56 as up and down.
            case 35:
                return 35;

            case 42:
                return 42;

            case 50:
                return 50;

            case 52:
                return 52;

            case 54:
                return 54;

            case 56:
                return 56;

            default:
                return k;
        }
    }

    /**
     * Maps a side value (1 = left, 2 = right) to MODE_LEFT or MODE_RIGHT;
     * any other value gives 100.
     *
     * @param side  The side value
     * @return      MODE_LEFT, MODE_RIGHT or 100
     */
    public static int sideOf(int side) {
        if (side == 1) {
            return MODE_LEFT;
        } else if (side == 2) {
            return MODE_RIGHT;
        }
        // 100 matches neither mode, so callers take their fallback path.
        return 100;
    }
}
