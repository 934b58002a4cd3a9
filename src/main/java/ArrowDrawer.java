/*
 * Draws small five-pixel arrowheads in a given colour and picks random integers from
 * GameCanvas.random. Each arrowhead is a fan of five lines that meet at one tip point.
 */
import javax.microedition.lcdui.Graphics;

public final class ArrowDrawer {

	public static int randomInt(int range) {
		if(range==0){
			return 0;
		}
		// nextInt may be negative, so the remainder is made non-negative. For a positive range the
		// result lies in 0..range-1. A zero range returns 0 before any division by zero.
		return Math.abs(GameCanvas.random.nextInt() % range);
	}

	public static void drawRightArrow(Graphics graphics, int xVal, int yVal,
			int dir, int col) {

		int len = 5;
		
		// Resets the clip to a fixed 128 by 160 area, so a clip left by earlier drawing cannot cut
		// the arrow off.
		graphics.setClip(0, 0, 128, 160 );
		graphics.setColor(col);
		// dir 0 meets at (xVal, yVal+2) and opens right. dir 1 meets at (xVal+5, yVal+2) and opens
		// left. Any other value draws nothing.
		switch (dir) {
		case 0:
			for (int i = 0; i < len; i++) 
			{
				graphics.drawLine(xVal, yVal + 2, xVal + len, yVal + i);
			}
			break;
		case 1:
			for (int i = 0; i < len; i++) {
				graphics.drawLine(xVal, yVal + i, xVal + len, yVal + 2);
			}
			break;
		}
	}

	public static void drawDownArrow(Graphics graphics, int xVal, int yVal,
			int dir, int col) {

		int len = 5;
		
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(col);
		// dir 0 meets at the top point (xVal+2, yVal). dir 1 meets at the bottom point (xVal+2,
		// yVal+5).
		switch (dir) {
		case 0:
			for (int i = 0; i < len; i++) {
				graphics.drawLine(xVal + 2, yVal, xVal + i, yVal + len);
			}
			break;
		case 1:
			for (int i = 0; i < len; i++) {
				graphics.drawLine(xVal + i, yVal, xVal + 2, yVal + len);
			}
			break;
		}
	}
}
