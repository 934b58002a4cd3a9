import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays text out into lines and pages with a fixed character width. In the text, "/n" breaks the
 * line, "/p" breaks the page, and "/" before any other character counts as one character width.
 */
public final class TextWrapper {
	private int charWidth, lineSpacing;
	
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL,
										Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int lineWidth;
	private int areaHeight;
	// lines laid out so far, and read position in the text
	private int totalLines = 0, charIndex = 0;
	// lines on the current page
	private int linesInPage = 0;
	// number of pages
	private int lineCount = 0;
	
	// x position within the current line
	private int cursorX;
	// current word: character count and pixel width
	private int wordLength, wordWidth;
	// current text to display
	private String text;
	// first line of each page
	private int[] lineStarts;
	// start and end character index of each line
	private int[] segments;
	private int maxLines;
	private int wrapWidth, textLength;
	private int segmentIndex = 0;
	private int lineIndex = 0;
	
public TextWrapper(int charW, int lineSpace) {
		charWidth = charW;
		lineSpacing = lineSpace;
		setSize(24, 22);
	}
	
	private void layout() {
		wrapWidth = lineWidth - 4;
		// Lines per page: a 100-pixel area with lineSpacing 18 fits (100-2)/20 = 4 lines.
		maxLines = (areaHeight - 2) / (lineSpacing + 2);
		if (text != null) {
			// A size change re-wraps the current text.
			setText(text);
		}
	} 
	
/**
 * offset 1 serves "/n": charIndex is on the 'n', so the line ends two characters back, before the
 * '/', and the next line starts after the 'n'.
 */
private void breakLine(int offset) {
		// break between 2 words or chars
		linesInPage++;
		cursorX = 0;
		// end last line
		segments[ ++segmentIndex ] = charIndex - ( offset << 1 );
		// begin new line
		segments[ ++segmentIndex ] = charIndex + 1;
		
		//	page is full: close it
		if ( linesInPage == maxLines ) {
			// lineStarts records the running line count, so page p spans lines lineStarts[p] to
			// lineStarts[p+1]-1.
			lineCount++;
			totalLines += linesInPage;
			lineStarts[ ++lineIndex ] = totalLines;
			linesInPage = 0;
		}
	}
	
	public final void setText(String text) {
		// split words and line spacing
		String wordDivider = " ";
		// split lines
		String lineDivider = "/";
		// fetch to a token
		String token;
		this.text = text;
		textLength = text.length();
		lineStarts = new int[textLength + 1];
		// Each line takes two entries, a start and an inclusive end, which is why drawing adds 1
		// to the end.
		segments = new int[ (textLength + 1) << 1 ];
		charIndex = 0;
		wordLength = 0;
		wordWidth = 0;
		cursorX = 0;
		linesInPage = 0;
		totalLines = 0;
		lineIndex = 0;
		segmentIndex = 0;
		lineStarts[lineIndex] = 0;
		segments[segmentIndex] = 0;
		lineCount = 0;
		while(charIndex < textLength) {
			token = text.substring( charIndex, charIndex + 1 );
			if ( token.equals( wordDivider ) || token.equals( lineDivider ) ) {
				if( token.equals( lineDivider ) ) {
					charIndex++;
					if ( charIndex < textLength ) {
						String hyperlink;
						hyperlink = text.substring( charIndex, charIndex + 1 );
						if ( hyperlink.equals( "n" ) || hyperlink.equals( "N" ) ) {
							// A marker in the last two characters is dropped instead of opening an
							// empty line.
							if( charIndex == textLength - 1 ) { charIndex--; break; }
							breakLine(1);
						} else if ( hyperlink.equals( "p" ) || hyperlink.equals( "P" ) ) {
							// page break
							if( charIndex == textLength - 1 ) { charIndex--; break; }
							linesInPage++;
							cursorX = 0;							// end last line
							segments[ ++segmentIndex ] = charIndex - 2;	// begin new line
							segments[ ++segmentIndex ] = charIndex+1;
							lineCount++;
							totalLines += linesInPage;
							lineStarts[ ++lineIndex ] = totalLines;
							linesInPage = 0;
						} else {
							// normal char
							charIndex--;
							cursorX += charWidth;
							if ( cursorX >= wrapWidth ) {		// > wrapPixel
								if( cursorX > wrapWidth ) { charIndex--; }
								breakLine(0);
							}
						}
						charIndex++;
					}
				} else {
					// space
					cursorX += charWidth;
					if ( cursorX >= wrapWidth ) {		// > wrapPixel
						if( cursorX > wrapWidth )
							charIndex--;
						breakLine(0);
					}
					charIndex++;
				}
			} else {
				// word
				wordLength = 1;
				// advance cursor to end of word
				while( charIndex + wordLength < textLength &&
				!text.substring(charIndex + wordLength, charIndex + wordLength + 1).equals(wordDivider) &&
				!text.substring( charIndex + wordLength, charIndex + wordLength + 1 ).equals( lineDivider ) ) {
					wordLength++;
				}
				// now charIndex to cursor = curWord
				wordWidth = charWidth * wordLength;
				// A word wider than a whole line is broken character by character.
				if ( wordWidth > wrapWidth ) {				// wordWidth > wrapPixel
					// word is bigger than width size
					for (int i = 0; i < wordLength; i++) {
						token = text.substring( charIndex, charIndex + 1 );
						wordWidth = charWidth;
						if ( cursorX + wordWidth > wrapWidth ) {	// reach wrapPixel
							breakLine(0);
						} else {
							// not yet reach end of width size
							cursorX += wordWidth;
						}
						charIndex++;
					}
				} else if ( cursorX + wordWidth > wrapWidth ) {	// reach wrapPixel
					// Steps back so the closed line ends before the word and the new line begins
					// at it; the index then moves past the word.
					charIndex--;
					breakLine(0);
					charIndex += wordLength + 1;
					cursorX = wordWidth;
				} else {
					// not yet reach end of width size
					charIndex += wordLength;
					cursorX += wordWidth;
				}
			}
		}
		// Text after the last break closes as a final line and page. linesInPage + 1 counts that
		// unfinished line.
		if ( linesInPage != 0 || cursorX != 0 ) {
			lineCount++;
			totalLines += linesInPage + 1;
			segments[ ++segmentIndex ] = charIndex - 1;
			lineStarts[ ++lineIndex ] = totalLines;
		}
	}
	
	public final void setSize( int width, int height ) {
		lineWidth = width;
		areaHeight = height;
		layout();
	}
    
	public final int getLineCount() {
		// Returns at least 1, so empty text still reports one page.
		return Math.max( 1, lineCount );
	}
	
	/**
	 * index is a page number, and its lines are centred vertically. For example, 3 lines with a
	 * step of 20 in a 100-pixel area start 20 pixels down. Glyph cells are fixed at 9x17.
	 */
	public final void drawLine( Graphics g, int x, int y, int colors, int index,Image img  )  {
		int tempX, tempY;
		int anchor = Graphics.HCENTER|Graphics.TOP;
		g.setColor(colors);
		g.setFont( font );
		String realText;
		for( int i = 0; i < lineStarts[ index + 1 ] - lineStarts[ index ]; i++ ) {
			
			tempX = x + (lineWidth>>1);
			tempY = y + ( areaHeight - (lineStarts[ index + 1 ] - lineStarts[ index ])*( lineSpacing + 2 ) >> 1 )
						+ i * ( lineSpacing + 2 );
			realText = text.substring(
				segments[ ( i + lineStarts[ index ] ) << 1 ],
				segments[ ( ( i + lineStarts[ index ] ) << 1 ) + 1 ] + 1 );
			 GameCanvas.fontRenderer.drawTextWithImage(g,realText,tempX,tempY,anchor,img,9,17);
		}
	}
	
	public final void drawVisibleLines(Graphics g, int x, int y,Image img,int minY,int maxY)  {
		int tempX, tempY;
		int anchor = Graphics.HCENTER|Graphics.TOP;
		String realText;
		// Only lines whose top lies strictly between minY and maxY are drawn, for scrolling.
		for( int i = 0; i <totalLines; i++ ) {
			
			if(y+i* ( lineSpacing + 2 )>minY&&y+i* ( lineSpacing + 2 )<maxY){
			tempX = x + (lineWidth>>1);
				tempY = y+ i * ( lineSpacing + 2 );
			realText = text.substring(
				segments[i << 1 ],
				segments[ ( i << 1 ) + 1] + 1 );
			 GameCanvas.fontRenderer.drawTextWithImage(g,realText,tempX,tempY,anchor,img,9,17);
		
			}
		}
	}
	
/**
 * Same as drawVisibleLines, but with the renderer's pre-cut glyphs.
 */
public final void drawLines(Graphics g, int x, int y,int minY,int maxY)  {
		int tempX, tempY;
		int anchor = Graphics.HCENTER|Graphics.TOP;
		String realText;
		for( int i = 0; i <totalLines; i++ ) {
			
			if(y+i* ( lineSpacing + 2 )>minY&&y+i* ( lineSpacing + 2 )<maxY){
			tempX = x + (lineWidth>>1);
				tempY = y+ i * ( lineSpacing + 2 );
			realText = text.substring(
				segments[i << 1 ],
				segments[ ( i << 1 ) + 1] + 1 ); 
				
			 GameCanvas.fontRenderer.drawText(g,realText,tempX,tempY,anchor);
		
			}
		}
	}
public final int getTextHeight(){
		// Height of all laid-out lines at lineSpacing + 2 pixels each.
		return totalLines*(lineSpacing + 2);
	}

}
