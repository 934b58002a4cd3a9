import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer. Splits a sprite sheet into individual character
 * frames and renders text by looking up per-index frames.
 */
public class BitmapFont {

    Image[] frames;
    /**
     * A base of -1 or below disables that character group in drawText.
     */
    public byte letterBase;  // Index of first letter (a-z) in the sprite sheet
    public byte digitBase;   // Index of first digit (0-9)
    public byte symbolBase;  // Index of first symbol
    public char[] symbols;   // Array of symbol characters
    public byte cellWidth;
    public byte cellHeight;

    /**
     * Configure the font layout indices.
     */
    public void configure(int letterBase, int digitBase, int symbolBase,
            char[] symbols) {
        // Bases above 127 wrap to negative and would disable the group.
        this.letterBase = (byte) letterBase;
        this.digitBase = (byte) digitBase;
        this.symbolBase = (byte) symbolBase;
        this.symbols = symbols;
    }

    /**
     * Releases all character frame images and triggers GC.
     */
    public void releaseFrames() {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                frames[i] = null;
            }
            frames = null;
            // Runs only when frames exist, so repeated calls are harmless.
            System.gc();
        }
    }

    /**
     * Splits a sprite sheet image into individual character frames.
     * Each character is `cellW` pixels wide and `cellH` pixels tall.
     */
    public void splitFrames(Image sheet, int cellW, int cellH) {
        this.cellWidth = (byte) cellW;
        this.cellHeight = (byte) cellH;
        // Only the top row of the sheet is used. A trailing partial cell is dropped because the
        // division truncates.
        frames = new Image[sheet.getWidth() / cellW];
        for (int i = 0; i < sheet.getWidth() / cellW; i++) {
            frames[i] = Image.createImage(sheet, i * cellW, 0, cellW, cellH, 0);
        }
    }

    /**
     * Draws a string of text at the given position using the bitmap font.
     *
     * @param g       Graphics context
     * @param text    Text to render
     * @param x       X position
     * @param y       Y position
     * @param anchor  Alignment (e.g. Graphics.RIGHT | Graphics.VCENTER)
     * @param sheet   The sprite sheet image
     * @param cellW   Cell width in pixels
     * @param cellH   Cell height in pixels
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor,
            Image sheet, int cellW, int cellH) {
        int drawX = x;
        int drawY = y;

        // HCENTER is tested first, so it wins when RIGHT is also set.
        if ((anchor & Graphics.HCENTER) > 0) {
            drawX = x - (text.length() * cellW) / 2;
        } else if ((anchor & Graphics.RIGHT) > 0) {
            drawX = x - text.length() * cellW;
        }

        if ((anchor & Graphics.VCENTER) > 0) {
            drawY = y - cellH / 2;
        } else if ((anchor & Graphics.BOTTOM) > 0) {
            drawY = y - cellH;
        }

        // This exact anchor overrides both adjustments above and keeps y unchanged.
        if (anchor == (Graphics.RIGHT | Graphics.TOP)) {
            drawX = x - text.length() * cellW;
            drawY = y;
        }

        // Glyphs are drawn from the whole sheet, not from frames. The sheet is shifted left by the
        // cell index times cellW so the wanted cell falls inside a clip one cell wide. Example:
        // cellW 8, letterBase 0, 'c' at drawX 10 draws the sheet at -6 and shows sheet columns
        // 16..24. The clip is left on the last cell.
        for (int i = 0; i < text.length(); i++) {
            boolean drawn = false;

            // Try letters (a-z or A-Z)
            if ((text.charAt(i) >= 'a' && text.charAt(i) <= 'z'
                    || text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')
                    && letterBase > -1) {
                // Upper and lower case map to the same cells.
                if (text.charAt(i) >= 'a') {
                    g.setClip(drawX + cellW * i, drawY, cellW, cellH);
                    g.drawImage(sheet,
                            drawX + cellW * i
                                    - (letterBase + (text.charAt(i) - 'a'))
                                            * cellW,
                            drawY, 0);
                } else {
                    g.setClip(drawX + cellW * i, drawY, cellW, cellH);
                    g.drawImage(sheet,
                            drawX + cellW * i
                                    - (letterBase + (text.charAt(i) - 'A'))
                                            * cellW,
                            drawY, 0);
                }
                drawn = true;
                continue;
            }

            // Try digits (0-9)
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9'
                    && digitBase > -1) {
                g.setClip(drawX + cellW * i, drawY, cellW, cellH);
                g.drawImage(sheet,
                        drawX + cellW * i
                                - (digitBase + (text.charAt(i) - '0')) * cellW,
                        drawY, 0);
                drawn = true;
                continue;
            }

            // Try symbols
            if (!drawn) {
                // symbols must be non-null whenever a character falls through to here. A letter or
                // digit whose group is disabled can still be found here. The first match wins, and
                // unmatched characters leave a blank cell but still advance.
                for (int j = 0; j < symbols.length; j++) {
                    if (symbols[j] == text.charAt(i)) {
                        g.setClip(drawX + cellW * i, drawY, cellW, cellH);
                        g.drawImage(sheet,
                                drawX + cellW * i
                                        - (symbolBase + j) * cellW,
                                drawY, 0);
                        drawn = true;
                        break;
                    }
                }
            }
        }
    }
}
