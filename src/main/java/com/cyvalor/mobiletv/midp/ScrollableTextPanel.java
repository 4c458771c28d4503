/*
 * Draws a panel made of a header band and a scrollable body. paintContents sizes the header from
 * the title font, adding one body-font line and four pixels when a subtitle is set, and gives the
 * rest of the height to the body. The header backgrounds come from settings item 18, tiled once
 * and cached in static fields shared by every panel, one for each subtitle variant. Each paint
 * re-wraps the body and records lineCount and visibleLines for scrollDown; before the first paint
 * both are zero, so scrolling stays at zero.
 */
package com.cyvalor.mobiletv.midp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollableTextPanel extends TextPanel
{
	protected String subtitle = null;
	
	public final static Font bodyFont =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public final static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	protected static Image subtitleBackground;
	protected static Image titleBackground;
	
	/**
	 * Always returns 0, whatever was drawn.
	 */
	public final int paint(Graphics g, int y,  int w, int h){
		paintContents(g, y, w, h);
		return 0;
	}

	private void paintContents(Graphics g, int y, int w, int h){
		int headerH = titleFont.getHeight();
		if(subtitle!=null)
			headerH += bodyFont.getHeight()+2+2;
		
		// Header
		paintHeader(g, y, w, headerH);
		
		// Body
		paintBody(g, y+headerH, w, h-headerH);
	}
	private void paintHeader(Graphics g, int y, int w, int headerH){
		// Draw background for header, subtitle variant
		if(subtitle!=null && subtitleBackground==null){
			ImageData bgImage = MobiiliTV.settingsRequest.getItem(
										18,
										MobiiliTV.tvCanvas);
			Image img = null;
			if(bgImage!=null)
				img = bgImage.getImage();
			if(img!=null)
				subtitleBackground = PlayerCanvas.tileImage(img, w, headerH);
		}
		
		// Draw background for header, normal (no subtitle) variant
		if(subtitle==null && titleBackground==null){
			ImageData bgImage = MobiiliTV.settingsRequest.getItem(
										18,
										MobiiliTV.tvCanvas);
			Image img = null;
			if(bgImage!=null)
				img = bgImage.getImage();
			if(img!=null)
				titleBackground = PlayerCanvas.tileImage(img, w, headerH);
		}
		
		// Draw background at last
		if(subtitle!=null){
			if(subtitleBackground!=null)
				g.drawImage(subtitleBackground, 0, y, Graphics.TOP | Graphics.LEFT);
		}
		else{
			if(titleBackground!=null)
				g.drawImage(titleBackground, 0, y, Graphics.TOP | Graphics.LEFT);
		}
		
		// Draw title
		g.setFont(titleFont);
		g.setColor(MobiiliTV.getHexProperty("COLORS_TITLE_TEXT"));
		g.drawString(MediaLinkItem.truncateText(this.title, g.getFont(), w-3), 3, y+2, Graphics.TOP | Graphics.LEFT);
		
		// Draw subtitle
		if(subtitle!=null){
			g.setFont(bodyFont);
			g.setColor(MobiiliTV.getHexProperty("COLORS_BODY_TEXT"));
			g.drawString(MediaLinkItem.truncateText(this.subtitle, g.getFont(), w-3), 3, bodyFont.getHeight()+y+2, Graphics.TOP | Graphics.LEFT);
		}		
		g.drawLine(0, y+headerH, w, y+headerH);
	}
	private void paintBody(Graphics g, int y, int w, int  h){
		g.setColor(MobiiliTV.getHexProperty("COLORS_MAIN_BG"));
		g.fillRect(0, y+1, w,  h);
		g.setColor(MobiiliTV.getHexProperty("COLORS_BODY_TEXT"));
		g.setFont(bodyFont);
		
		// Wraps to w minus 11 pixels: 5 for the scrollbar strip at the right edge and 3 of margin
		// on each side.
		int[] lengths = TextPanel.computeLineLengths(this.body, bodyFont, w-5-3-3);
		String[] lines = EpgProgramItem.splitLines(this.body, lengths);
		
		lineCount = lines.length;
		// Counts whole lines only; for example, h 100 with a 13-pixel font gives 7.
		int screenLines = h / bodyFont.getHeight();
		
		int lineNo = 0;
		visibleLines = screenLines;
		
		// Do not draw scrollbar (if not needed)
		if(screenLines<lines.length){
			// Paint only visible lines
			for(int i = scrollOffset; i<scrollOffset+screenLines; i++){
				g.drawString(lines[i], 3, y+lineNo, Graphics.TOP | Graphics.LEFT);
				lineNo+=bodyFont.getHeight();
			}
			
			paintScrollbar(g, y, w, h, screenLines, lines.length);
		}		
		else{
			for(int i = 0; i<lines.length; i++){
				g.drawString(lines[i], 3, y+lineNo, Graphics.TOP | Graphics.LEFT);
				lineNo+=bodyFont.getHeight();
			}
		}
		
	}
	private void paintScrollbar(Graphics g, int y, int w, int h, int screenLines, int totalLines){
		// Paint scrollbar
		
		double blobScale = (double)screenLines / totalLines;
		double offsetRatio = (double)scrollOffset / lineCount;
		
		g.setColor(MobiiliTV.getHexProperty("COLORS_SCROLLBAR_BG"));
		g.fillRect(w-5, y, 5, h);
		g.setColor(MobiiliTV.getHexProperty("COLORS_SCROLLBAR_BOX"));
		g.fillRect(w-5, y+(int)((double)h*offsetRatio), 5, (int)((double)h*blobScale));
	}
	
	private int scrollOffset = 0;
	private int lineCount = 0;
	private int visibleLines = 0;
	public final void scrollDown(){
		// Moves two lines per call; for example, with 11 lines, 10 visible and offset 0, the
		// offset goes to 2 and is clamped back to 1.
		scrollOffset+=2;
		if(scrollOffset>lineCount-visibleLines)
			scrollOffset = lineCount-visibleLines;
	}
	public final void scrollUp(){
		scrollOffset-=2;
		if(scrollOffset<0)
			scrollOffset=0;
	}
}
