/*
 * Breaks a string into centred rows for a fixed-size box and groups the rows into pages of numRows
 * rows. Every character is measured as charWidth pixels rather than with the font. setText does
 * the whole layout at once, filling spans and rows; setSize and setFont run it again, so the box
 * and the text may be set in either order. The sequence /n ends a row and /p ends a page. drawLine
 * and drawLineWithIcons paint one page vertically centred, while drawVisibleLines and
 * drawScrollLines paint every row at a scroll offset, skipping rows outside a y window.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLayout {

    private int maxWidth;
    private int boxWidth;
    private int boxHeight;
    private String text;

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // start/end character index pairs, one pair per row
    private int[] spans;
    // cumulative row count at each page boundary
    private int[] rows;

    private int textLength;
    private int pos;
    private int wordLength;
    private int wordWidth;
    private int lineWidth;
    private int rowCount;
    private int totalRows;
    /**
     * Rows per page, derived from boxHeight in relayout.
     */
    private int numRows;
    /**
     * Counts pages: it rises each time a page boundary is recorded in rows.
     */
    private int lineCount;
    private int rowIndex;
    private int pageIndex;
    /**
     * Fixed advance per character, used for every width measurement during layout.
     */
    private int charWidth;
    private int rowHeight;

    /**
     * w and h are the character width and row height. The default 24x22 box gives maxWidth 20, so
     * with w 7 only two characters fit a row (3 × 7 = 21 > 20). With h 11 one row fits a page,
     * since 20 / 13 = 1.
     */
    public TextLayout(int w, int h) {
        charWidth = w;
        rowHeight = h;
        setSize(24, 22);
    }

    public void clear() {
        text = null;
        rows = null;
        spans = null;
    }

    /**
     * Keeps a 2-pixel margin on each side and 2 pixels between rows. It then lays out the current
     * text again so that spans and rows match the new box.
     */
    private void relayout() {
        maxWidth = boxWidth - 4;
        numRows = (boxHeight - 2) / (rowHeight + 2);
        if (text != null) {
            setText(text);
        }
    }

    /**
     * Ends the current row at pos - 2·offset and starts the next at pos + 1. Offset 1 is used at
     * the n of /n, so the row ends on the character before the slash. When the page fills, its
     * cumulative row count is stored in rows.
     */
    private void addRow(int offset) {
        rowCount++;
        lineWidth = 0;
        spans[++rowIndex] = pos - (offset << 1);
        spans[++rowIndex] = pos + 1;
        if (rowCount == numRows) {
            lineCount++;
            totalRows += rowCount;
            rows[++pageIndex] = totalRows;
            rowCount = 0;
        }
    }

    public void setText(String s) {
        text = s;
        textLength = s.length();
        // Empty text gives one empty page. rows holds two zeros, so drawLine with page 0 draws
        // nothing, and getLineCount still returns 1.
        if (textLength == 0) {
            rows = new int[2];
            totalRows = 0;
            lineCount = 0;
            return;
        }

        rows = new int[textLength + 1];
        spans = new int[textLength << 1];
        pos = 0;
        wordLength = 0;
        wordWidth = 0;
        lineWidth = 0;
        rowCount = 0;
        totalRows = 0;
        pageIndex = 0;
        rowIndex = 0;
        rows[pageIndex] = 0;
        spans[rowIndex] = 0;
        lineCount = 0;

        while (pos < textLength) {
            String curChar = s.substring(pos, pos + 1);
            // A word is a run containing no space or slash, and its width is charWidth times its
            // length.
            if (!curChar.equals(" ") && !curChar.equals("/")) {
                wordLength = 1;
                while (pos + wordLength < textLength
                        && !s.substring(pos + wordLength, pos + wordLength + 1).equals(" ")
                        && !s.substring(pos + wordLength, pos + wordLength + 1).equals("/")) {
                    wordLength++;
                }
                wordWidth = charWidth * wordLength;
                if (wordWidth > maxWidth) {
                    // word wider than a row: break it character by character
                    for (int i = 0; i < wordLength; i++) {
                        wordWidth = charWidth;
                        if (lineWidth + wordWidth > maxWidth) {
                            addRow(0);
                        } else {
                            lineWidth += wordWidth;
                        }
                        pos++;
                    }
                } else if (lineWidth + wordWidth > maxWidth) {
                    // Steps back so the row ends on the character before the word and the new row
                    // starts at the word itself. pos then lands just past the word, and the word's
                    // width starts the new row.
                    pos--;
                    addRow(0);
                    pos += wordLength + 1;
                    lineWidth = wordWidth;
                } else {
                    pos += wordLength;
                    lineWidth += wordWidth;
                }
            } else if (curChar.equals("/")) {
                // "/n" breaks the row, "/p" breaks the page
                pos++;
                if (pos < textLength) {
                    String next = s.substring(pos, pos + 1);
                    if (next.equals("n") || next.equals("N")) {
                        // A /n or /p at the very end of the text is dropped: pos steps back onto
                        // the slash, so the closing row ends on the character before it.
                        if (pos == textLength - 1) {
                            pos--;
                            break;
                        }
                        addRow(1);
                    } else if (next.equals("p") || next.equals("P")) {
                        if (pos == textLength - 1) {
                            pos--;
                            break;
                        }
                        // Works like addRow(1) but closes the page even when it is not full.
                        rowCount++;
                        lineWidth = 0;
                        spans[++rowIndex] = pos - 2;
                        spans[++rowIndex] = pos + 1;
                        lineCount++;
                        totalRows += rowCount;
                        rows[++pageIndex] = totalRows;
                        rowCount = 0;
                    } else {
                        // A slash followed by any other character is laid out as an ordinary
                        // character.
                        pos--;
                        lineWidth += charWidth;
                        if (lineWidth >= maxWidth) {
                            if (lineWidth > maxWidth) {
                                pos--;
                            }
                            addRow(0);
                        }
                    }
                    pos++;
                }
            } else {
                // A space takes one character width. At exactly maxWidth the row ends on this
                // character; beyond it, pos steps back so the row ends just before it.
                lineWidth += charWidth;
                if (lineWidth >= maxWidth) {
                    if (lineWidth > maxWidth) {
                        pos--;
                    }
                    addRow(0);
                }
                pos++;
            }
        }

        // Closes the trailing part-filled row, ending at the last consumed character, and records
        // it as the final page.
        if (rowCount != 0 || lineWidth != 0) {
            lineCount++;
            totalRows += rowCount + 1;
            spans[++rowIndex] = pos - 1;
            rows[++pageIndex] = totalRows;
        }
    }

    public void setFont(Font f) {
        font = f;
        relayout();
    }

    public void setSize(int w, int h) {
        boxWidth = w;
        boxHeight = h;
        relayout();
    }

    /**
     * Reports the page count, never below 1, so callers can page through empty text.
     */
    public int getLineCount() {
        return Math.max(1, lineCount);
    }

    /**
     * lineIndex selects a page, whose rows run from rows[p] to rows[p+1]-1 in spans. The
     * expression i + rows[p] << 1 parses as (i + rows[p]) * 2, because shift binds looser than
     * plus. The block is centred in the box at font height + 2 per row, and anchor 17 is
     * HCENTER|TOP.
     */
    public void drawLine(Graphics g, int x, int y, int color, int lineIndex) {
        g.setColor(color);
        g.setFont(font);
        for (int i = 0; i < rows[lineIndex + 1] - rows[lineIndex]; i++) {
            String seg = text.substring(spans[i + rows[lineIndex] << 1],
                    spans[(i + rows[lineIndex] << 1) + 1] + 1);
            g.drawString(seg, x + (boxWidth >> 1),
                    y + (boxHeight - (rows[lineIndex + 1] - rows[lineIndex]) * (font.getHeight() + 2) >> 1)
                    + i * (font.getHeight() + 2), 17);
        }
    }

    /**
     * Draws the same page through the shared bitmap text renderer, spacing rows by rowHeight + 2
     * instead of the font height.
     */
    public void drawLineWithIcons(Graphics g, int x, int y, int color, int lineIndex, Image icons) {
        g.setColor(color);
        g.setFont(font);
        for (int i = 0; i < rows[lineIndex + 1] - rows[lineIndex]; i++) {
            String seg = text.substring(spans[i + rows[lineIndex] << 1],
                    spans[(i + rows[lineIndex] << 1) + 1] + 1);
            GameCanvas.textRenderer.drawText(g, seg, x + (boxWidth >> 1),
                    y + (boxHeight - (rows[lineIndex + 1] - rows[lineIndex]) * (rowHeight + 2) >> 1)
                    + i * (rowHeight + 2), 17, icons, 7, 11);
        }
    }

    /**
     * Places every row from y at a pitch of rowHeight + 2, matching getTotalHeight. Only rows
     * whose top lies strictly between minY and maxY are drawn.
     */
    public void drawVisibleLines(Graphics g, int x, int y, Image icons, int minY, int maxY) {
        for (int i = 0; i < totalRows; i++) {
            if (y + i * (rowHeight + 2) > minY && y + i * (rowHeight + 2) < maxY) {
                String seg = text.substring(spans[i << 1], spans[(i << 1) + 1] + 1);
                GameCanvas.textRenderer.drawText(g, seg, x + (boxWidth >> 1),
                        y + i * (rowHeight + 2), 17, icons, 7, 11);
            }
        }
    }

    /**
     * Like drawVisibleLines, but uses the system font and a looser pitch of rowHeight + 10, so
     * getTotalHeight does not cover its extent.
     */
    public void drawScrollLines(Graphics g, int x, int y, int color, int minY, int maxY) {
        g.setColor(color);
        g.setFont(font);
        for (int i = 0; i < totalRows; i++) {
            if (y + i * (rowHeight + 10) > minY && y + i * (rowHeight + 10) < maxY) {
                String seg = text.substring(spans[i << 1], spans[(i << 1) + 1] + 1);
                g.drawString(seg, x + (boxWidth >> 1), y + i * (rowHeight + 10),
                        17);
            }
        }
    }

    public int getTotalHeight() {
        return totalRows * (rowHeight + 2);
    }
}
