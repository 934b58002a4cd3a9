/*
 * Draws strings from a strip image of equal-width glyph cells. For each character it clips to that
 * character's screen cell and draws the whole strip, shifted so only the matching cell shows
 * through. setLayout must run first to give the cell indexes where letters, digits and the symbols
 * list begin; a base below 0 turns that group off. A character with no cell is drawn in green with
 * the current system font.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont {

	public byte letterBase;
	public byte digitBase;
	public byte symbolBase;
	public char[] symbols;

	public final void setLayout(int letterBase, int digitBase, int symbolBase, char[] symbols) {
		this.letterBase = (byte) letterBase;
		this.digitBase = (byte) digitBase;
		this.symbolBase = (byte) symbolBase;
		this.symbols = symbols;
	}

	public final void drawText(Graphics graphics, String str, int xpos,
			int ypos, int anchor, Image image, int charWidth, int rowHeight) {
		
		int xval = xpos;
		int yval = ypos;
		// Bit 1 centres and bit 8 right-aligns horizontally. Bit 2 shifts up by half a row and bit
		// 0x20 by a whole row.
		if ((anchor & 1) > 0) {
			xval = xpos - (str.length() * charWidth) / 2;
		} else if ((anchor & 8) > 0) {
			xval = xpos - str.length() * charWidth;
		}
		if ((anchor & 2) > 0) {
			yval = ypos - rowHeight / 2;
		} else if ((anchor & 0x20) > 0) {
			yval = ypos - rowHeight;
		}
		if (anchor == 24) {
			xval = xpos - str.length() * charWidth;
			yval = ypos;
		}
		for (int num = 0; num < str.length(); num++) {
			// Upper and lower case share cells: each letter uses cell letterBase plus its position
			// in the alphabet.
			if (((str.charAt(num) >= 'a' && str.charAt(num) <= 'z') || (str
					.charAt(num) >= 'A' && str.charAt(num) <= 'Z'))
					&& letterBase > -1) {
				if (str.charAt(num) >= 'a') {
					graphics.setClip(num * charWidth + xval, yval, charWidth,
							rowHeight);
					// With charWidth 7, letterBase 0, xval 10 and 'c' at index 1, the clip starts
					// at x 17. The strip is drawn at 7 - 2*7 + 10 = 3, so cell 2 (strip pixels
					// 14..20) lands on 17..23.
					graphics.drawImage(image, num * charWidth
							- (letterBase + (str.charAt(num) - 'a')) * charWidth
							+ xval, yval, 0);
				} else {
					graphics.setClip(num * charWidth + xval, yval, charWidth,
							rowHeight);
					graphics.drawImage(image, num * charWidth
							- (letterBase + (str.charAt(num) - 'A')) * charWidth
							+ xval, yval, 0);
				}
			} else if (str.charAt(num) >= '0' && str.charAt(num) <= '9'
					&& digitBase > -1) {
				graphics.setClip(num * charWidth + xval, yval, charWidth,
						rowHeight);
				graphics.drawImage(image, num * charWidth
						- (digitBase + (str.charAt(num) - '0')) * charWidth
						+ xval, yval, 0);
			} else {
				// Symbols use their position in the symbols array, giving cell symbolBase plus
				// that index. The first match wins.
				boolean symbolFound = false;
				for (int s = 0; s < symbols.length; s++) {
					if (symbols[s] == str.charAt(num)) {
						graphics.setClip(num * charWidth + xval, yval,
								charWidth, rowHeight);
						graphics.drawImage(image, num * charWidth
								- (symbolBase + s) * charWidth + xval, yval, 0);
						symbolFound = true;
						break;
					}
				}

				if (!symbolFound) {
					graphics.setClip(num * charWidth + xval, yval, charWidth, rowHeight);
					// The fallback character is centred in its cell and still limited by the
					// one-cell clip.
					graphics.setColor(0, 255, 0);
					graphics.drawString("" + str.charAt(num), num * charWidth
							+ xval + charWidth / 2, yval, Graphics.HCENTER
							| Graphics.TOP);
				}
			}
		}
	}
}
