/*
 * Draws a details screen for one service: a header band with a tiled background image, the title
 * and a provider line, then a scrollable text area of prices, description and terms.
 * paintExpandable hands off to paintContent, which paints the header and gives the remaining
 * height to paintText. paintText rebuilds its line list on every paint and stores lineCount and
 * visibleLines, which scrollDown and scrollUp use to clamp scrollOffset, so scroll limits follow
 * the most recent paint.
 */
package com.cyvalor.mobiletv.midp;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServiceDetailsView extends TextPanel {
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    protected int itemIndex;
    protected int serviceIndex;
    protected int priority;

    protected String terms;
    protected int priceCount;
    protected long updatedAt;
    protected Vector extras = new Vector();
    protected int lastPriceIndex = -1;
    /**
     * The four price arrays are filled by index, up to 15 entries; lastPriceIndex is the highest
     * filled index, and -1 means there are no prices.
     */
    protected int[] priceFlags = new int[15];
    protected String[] priceNames = new String[15];
    protected String[] priceValues = new String[15];
    protected String[] priceTexts = new String[15];

    /**
     * Static, so the tiled header is built once at the width of the first paint and then shared by
     * every instance.
     */
    protected static Image headerImage;
    
    private int scrollOffset = 0;
    private int lineCount = 0;
    private int visibleLines = 0;
    
    public ServiceDetailsView(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    /**
     * Ignores the position, fonts and selection arguments and always returns 0.
     */
    protected final int paintExpandable(Graphics g, int x, int y, int w, int h, Font titleFont, Font bodyFont, boolean isSelected, int selIndicatorWidth, boolean selectedGrey) {
        paintContent(g, y, w, h);
        return 0;
    }

    private int paintContent(Graphics g, int y, int w, int h) {
        int headerHeight = paintHeader(g, y, w);
        paintText(g, y + headerHeight, w, h - headerHeight);

        return 0;
    }

    private int paintHeader(Graphics g, int y, int w) {
        // Header height is one plain line plus one bold line plus 4 pixels of padding.
        int h = plainFont.getHeight() + boldFont.getHeight() + 4;

        if (headerImage == null) {
	    // If no image is available yet, headerImage stays null and the lookup is repeated on the
	    // next paint.
	    ImageData data = MobiiliTV.settingsRequest.getItem(18, MobiiliTV.tvCanvas);
	    Image img = null;
	    if(data != null)
		img = data.getImage();
            if (img != null)
                headerImage = PlayerCanvas.tileImage(img, w, h);
        }

        if (headerImage != null)
            g.drawImage(headerImage, 0, y, Graphics.LEFT | Graphics.TOP);

        g.setFont(boldFont);
        g.setColor(MobiiliTV.getHexProperty("COLORS_TITLE_TEXT"));
        g.drawString(title, 3, y + 2, Graphics.LEFT | Graphics.TOP);

	// The provider entry is looked up with serviceIndex boxed as an Integer key.
	IconSet set = (IconSet)RequestProcessor.providers.get(new Integer(serviceIndex));

	g.setFont(plainFont);
        g.setColor(MobiiliTV.getHexProperty("COLORS_BODY_TEXT"));
        g.drawString(Localizer.formatString("SERVICEDETAILSVIEW_PROVIDER", new String[] {set.label}), 3, y + 2 + boldFont.getHeight(), Graphics.LEFT | Graphics.TOP);

        g.drawLine(0, y + h, w, y + h);

        return h;
    }

    private void paintText(Graphics g, int y, int w, int h) {
        int lineHeight;
        Vector lineVector = new Vector();
        String emptyLine = "";

        g.setColor(MobiiliTV.getHexProperty("COLORS_MAIN_BG"));
        g.fillRect(0, y + 1, w, h);

        g.setColor(MobiiliTV.getHexProperty("COLORS_BODY_TEXT"));
        g.setFont(plainFont);

        // The price section appears only when lastPriceIndex is at least 0.
        if (lastPriceIndex + 1 > 0) {
            lineVector.addElement(Localizer.getString("SERVICEDETAILSVIEW_PRICELIST"));

            // The loop also stops at the array length, so an index above 14 cannot read past the
            // arrays.
            for (int k = 0; k < lastPriceIndex + 1 && k < priceNames.length; k++) {
                String name = priceNames[k] + ": ";

                String line;
                // Without a display text, the stored value is parsed as a double, passed to
                // formatDecimal with 2, and followed by the currency symbol.
                if (priceTexts[k] == null)
                    line = name + Localizer.formatDecimal(Double.parseDouble(priceValues[k]), 2) + Localizer.getString("CURRENCY_SYMBOL");
                else
                    line = name + priceTexts[k];

                lineVector.addElement(line);
	    }

            lineVector.addElement(emptyLine);
	}

        if (body != null && body.length() > 0) {
            lineVector.addElement(Localizer.getString("SERVICEDETAILSVIEW_DESCRIPTION"));

            // The wrap width leaves room for the 5-pixel scrollbar and a 3-pixel margin on each
            // side.
            int[] maxLineWidths = TextPanel.computeLineLengths(body, plainFont, w - 5 - 3 - 3);
            String[] bodyLines = EpgProgramItem.splitLines(body, maxLineWidths);

            for (int i = 0; i < bodyLines.length; i++)
                lineVector.addElement(bodyLines[i]);

            lineVector.addElement(emptyLine);
	}

        if (terms != null && terms.length() > 0) {
            lineVector.addElement(Localizer.getString("SERVICEDETAILSVIEW_TERMS"));

            int[] maxLineWidths = TextPanel.computeLineLengths(terms, plainFont, w - 5 - 3 - 3);
            String[] termLines = EpgProgramItem.splitLines(terms, maxLineWidths);

            for (int i = 0; i < termLines.length; i++)
                lineVector.addElement(termLines[i]);
        }

        int lineY = 0;
        
        lineHeight = plainFont.getHeight();
        // For example, h = 100 with a 14-pixel font gives 7 lines, which is then capped at
        // lineCount.
        visibleLines = h / plainFont.getHeight();
        lineCount = lineVector.size();
        visibleLines = visibleLines > lineCount ? lineCount : visibleLines;

        for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
            g.drawString((String)lineVector.elementAt(i), 3, y + lineY, Graphics.LEFT | Graphics.TOP);
            lineY += lineHeight;
        }
        
	// The scrollbar is drawn only when the content has more lines than fit.
	if(visibleLines < lineCount)
	    paintScrollbar(g, y, w, h, visibleLines, lineCount);
    }

    private void paintScrollbar(Graphics g, int y, int w, int h, int visible, int count) {
        // The thumb is visible/count of h tall and starts scrollOffset/lineCount of h down; 7 of
        // 20 lines at h = 100 gives a 35-pixel thumb, and offset 13 places it at y + 65.
        double ratio = (double) visible / (double) count;
	double offsetRatio = (double) scrollOffset / (double) lineCount;
        g.setColor(MobiiliTV.getHexProperty("COLORS_SCROLLBAR_BG"));
        g.fillRect(w - 5, y, 5, h);
        g.setColor(MobiiliTV.getHexProperty("COLORS_SCROLLBAR_BOX"));
        g.fillRect(w - 5, y + (int) ((double) h * offsetRatio), 5, (int) ((double) h * ratio));
    }

    public final void scrollDown() {
        scrollOffset++;
        
        // The limit keeps the last page full, so the final line sits at the bottom of the area.
        if(scrollOffset > lineCount - visibleLines)
            scrollOffset = lineCount - visibleLines;
    }

    public final void scrollUp() {
        scrollOffset--;
        
        // The offset stops at 0, so the first line cannot scroll past the top.
        if(scrollOffset < 0)
            scrollOffset = 0;
    }
    
}
