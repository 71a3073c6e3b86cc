/*
 * Draws text in one Font and colour, with an optional one-pixel drop shadow. Passing -1 as the
 * shadow colour turns the shadow off. When the shadow is on, every reported width and height
 * includes a 2-pixel margin.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ShadowedFont {
	
	private Font font;
	private int textColor;
	private int shadowColor;
	private boolean shadowed;
	
	public ShadowedFont(Font font, int color, int shadowColor) throws IOException {
		this.font = font;
		this.textColor = color;
		this.shadowColor = shadowColor;
		this.shadowed = (shadowColor != -1);
	}
	
	public final int getTextWidth(String text) {
		// The 2 pixels cover the one-pixel inset that drawText applies plus the one-pixel shadow.
		return font.stringWidth(text) + (shadowed ? 2 : 0);
	}
	
	public final int getCharWidth(char ch) {
		return font.charWidth(ch);
	}
	
	public final int getShadowOffset() {
		if (shadowed) {
			return 2;
		}
		return 0;
	}
	
	public final int getTextHeight() {
		return font.getHeight() + (shadowed ? 2 : 0);
	}
	
	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		int prevColor = g.getColor();
		
		if(shadowed) {
			
			// Moves the anchor inward so text and shadow fit the margin: with LEFT|TOP at (10,20),
			// the text goes to (11,21) and the shadow to (12,22).
			if((anchor & Graphics.LEFT)!=0) 
				++x;
			else if((anchor & Graphics.RIGHT)!=0) 
				--x;

			if((anchor & Graphics.TOP)!=0)
				++y;
			else if((anchor & Graphics.BOTTOM)!=0)
				--y;

			// The shadow is the text one pixel down and right, inside the margin.
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y + 1, anchor);
		}
		
		// One particular literal string is drawn in pure red instead of the text colour.
		g.setColor( (text.equals("\u66f4\u591a\u6e38\u620f")) ? 0xFF0000 : textColor);
		
		g.drawString(text, x, y, anchor);
		
		// Restores the caller's colour; the font set above is left in place.
		g.setColor(prevColor);
	}

}
