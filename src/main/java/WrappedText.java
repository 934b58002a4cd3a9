/*
 * Wraps a string into lines and pages on a grid where every character is charWidth pixels wide,
 * and draws them through GameCanvas.textRenderer. setText walks the text once and records each
 * line's first and last index and each page's running line count. In the text, "/n" forces a line
 * break and "/p" a page break. The constructor or setSize fixes the box, and relayout recomputes
 * the limits and rewraps any current text. drawLine draws one page centred in the box, and
 * drawVisibleLines draws every line that falls inside a vertical band.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrappedText {

	private String text;
	private int textLength;
	private int width;
	private int height;
	private Font font;
	private int linesPerPage;
	private int lineWidthLimit;
	private int lineCount;
	/**
	 * lineStarts[p] is the number of lines before page p, so page p has lineStarts[p+1] -
	 * lineStarts[p] lines.
	 */
	private int lineStarts[];
	/**
	 * Holds a pair per line: lineEnds[2k] is line k's first index and lineEnds[2k+1] its last,
	 * inclusive.
	 */
	private int lineEnds[];
	private int currentLineWidth;
	private int wordLength;
	private int wordWidth;
	private int charIndex;
	private int linesInPage;
	private int totalLines;
	private int endIndex;
	private int startIndex;
	private int charWidth;
	private int fontSpacing;

	/**
	 * The width parameter is the per-character advance, not the box width; the box starts at 24 by
	 * 22.
	 */
	public WrappedText(int width, int fontSize) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		charWidth = width;
		fontSpacing = fontSize;
		setSize(24, 22);
	}

	public final void clear() {
		text = null;
		lineStarts = null;
		lineEnds = null;
	}

	private void relayout() {
		lineWidthLimit = width - 4;
		// Each line takes fontSpacing + 2 pixels. For example, height 22 and fontSpacing 9 give
		// (22 - 2) / 11 = 1 line per page.
		linesPerPage = (height - 2) / (fontSpacing + 2);
		if (text != null) {
			setText(text);
		}
	}

	private void breakLine(int skipChars) {
		linesInPage++;
		currentLineWidth = 0;
		// The current line ends skipChars*2 before charIndex, which drops a two-character "/n"
		// marker when skipChars is 1. The next line starts just after charIndex.
		lineEnds[++endIndex] = charIndex - (skipChars << 1);
		lineEnds[++endIndex] = charIndex + 1;
		// When the page is full, the running line total is stored as the next page's start.
		if (linesInPage == linesPerPage) {
			lineCount++;
			totalLines += linesInPage;
			lineStarts[++startIndex] = totalLines;
			linesInPage = 0;
		}
	}

	public final void setText(String inputText) {
		text = inputText;
		textLength = inputText.length();
		lineStarts = new int[textLength + 1];
		lineEnds = new int[(textLength + 1) << 1];
		charIndex = 0;
		wordLength = 0;
		wordWidth = 0;
		currentLineWidth = 0;
		linesInPage = 0;
		totalLines = 0;
		startIndex = 0;
		endIndex = 0;
		lineStarts[startIndex] = 0;
		lineEnds[endIndex] = 0;
		lineCount = 0;
		
		while (charIndex < textLength) {
			String currentChar = inputText.substring(charIndex, charIndex + 1);
			if (currentChar.equals(" ") || currentChar.equals("/")) {
				// "/n" breaks the line, "/p" breaks the page
				if (currentChar.equals("/")) {
					charIndex++;
					if (charIndex < textLength) {
						String nextChar = inputText.substring(charIndex,
								charIndex + 1);
						if (nextChar.equals("n") || nextChar.equals("N")) {
							// A marker at the very end steps back onto '/' and stops the loop, so
							// the final line closes just before the marker.
							if (charIndex == textLength - 1) {
								charIndex--;
								break;
							}
							breakLine(1);
						} else if (nextChar.equals("p")
								|| nextChar.equals("P")) {
							if (charIndex == textLength - 1) {
								charIndex--;
								break;
							}
							// Works like breakLine(1) but always closes the page, however few
							// lines it has.
							linesInPage++;
							currentLineWidth = 0;
							lineEnds[++endIndex] = charIndex - 2;
							lineEnds[++endIndex] = charIndex + 1;
							lineCount++;
							totalLines += linesInPage;
							lineStarts[++startIndex] = totalLines;
							linesInPage = 0;
						} else {
							// A '/' followed by anything other than n or p takes one cell, like a
							// space. The character after it is then scanned normally.
							charIndex--;
							currentLineWidth += charWidth;
							if (currentLineWidth >= lineWidthLimit) {
								if (currentLineWidth > lineWidthLimit) {
									charIndex--;
								}
								breakLine(0);
							}
						}
						charIndex++;
					}
					continue;
				}
				currentLineWidth += charWidth;
				// Reaching the limit exactly breaks after the space. Going over steps back, so the
				// space is scanned again as the first cell of the next line.
				if (currentLineWidth >= lineWidthLimit) {
					if (currentLineWidth > lineWidthLimit) {
						charIndex--;
					}
					breakLine(0);
				}
				charIndex++;
				continue;
			}
			// A word runs until a space, a '/' or the end of the text.
			wordLength = 1;
			do {
				if (charIndex + wordLength >= textLength) {
					break;
				}
				if (inputText.substring(charIndex + wordLength,
						charIndex + wordLength + 1).equals(" "))
					break;
				if (!inputText.substring(charIndex + wordLength,
						charIndex + wordLength + 1).equals("/"))
					wordLength++;
				else
					break;
			} while (true);
			wordWidth = charWidth * wordLength;
			// A word wider than a whole line is split one character at a time wherever the line
			// fills.
			if (wordWidth > lineWidthLimit) {
				for (int j = 0; j < wordLength; j++) {
					currentChar = inputText.substring(charIndex, charIndex + 1);
					wordWidth = charWidth;
					if (currentLineWidth + wordWidth > lineWidthLimit) {
						breakLine(0);
					} else {
						currentLineWidth += wordWidth;
					}
					charIndex++;
				}

			} else if (currentLineWidth + wordWidth > lineWidthLimit) {
				// Stepping back one character makes the broken line end just before the word,
				// which then starts the new line; the index then moves past the word.
				charIndex--;
				breakLine(0);
				charIndex += wordLength + 1;
				currentLineWidth = wordWidth;
			} else {
				charIndex += wordLength;
				currentLineWidth += wordWidth;
			}
		}
		// Closes the last partly filled line and page. The +1 counts that line, which no breakLine
		// call has added.
		if (linesInPage != 0 || currentLineWidth != 0) {
			lineCount++;
			totalLines += linesInPage + 1;
			lineEnds[++endIndex] = charIndex - 1;
			lineStarts[++startIndex] = totalLines;
		}
	}

	public final void setSize(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
		relayout();
	}

	public final void drawLine(Graphics g, int x, int y, int color, int num,
			Image image) {
		g.setColor(color);
		g.setFont(font);
		// Shift binds more loosely than +, so j + lineStarts[num] << 1 is (j + lineStarts[num]) *
		// 2, the index of that line's pair in lineEnds.
		for (int j = 0; j < lineStarts[num + 1] - lineStarts[num]; j++) {
			GameCanvas.textRenderer.drawText(
					g,
					text.substring(
							lineEnds[j + lineStarts[num] << 1],
							lineEnds[(j + lineStarts[num] << 1) + 1] + 1),
					x + (width >> 1),
					y + ((height - (lineStarts[num + 1] - lineStarts[num])
							* (fontSpacing + 2)) >> 1)
							+ j * (fontSpacing + 2), 17, image, 7, 11);
		}

	}

	public final void drawVisibleLines(Graphics g, int x, int y, Image image,
			int minY, int maxY) {
		for (int i = 0; i < totalLines; i++) {
			// Lines run down from y with no paging, and only those strictly between minY and maxY
			// are drawn.
			if (y + i * (fontSpacing + 2) > minY
					&& y + i * (fontSpacing + 2) < maxY) {
				GameCanvas.textRenderer.drawText(g, text.substring(
						lineEnds[i << 1], lineEnds[(i << 1) + 1] + 1),
						x + (width >> 1), y + i * (fontSpacing + 2), 17, image,
						7, 11);
			}
		}
	}

	public final int getTextHeight() {
		// Gives the pixel height of all wrapped lines; totalLines is only set once setText has
		// run.
		return totalLines * (fontSpacing + 2);
	}

}
