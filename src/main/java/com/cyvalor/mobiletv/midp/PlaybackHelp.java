/*
 * Paints a playback help panel: a border line, then one row per entry pairing a key icon with its
 * localized label, stacked downward from offset. Icons load once per instance on the first paint,
 * and a negative id gives a row without an icon. The method returns the y below the rows rather
 * than a height, and leaves titleFont set on the Graphics.
 */
package com.cyvalor.mobiletv.midp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlaybackHelp extends TextPanel
{
    // instance variables
    private Image[] helpIcons = null;
    /**
     * Entries are passed to getItem as image ids and pair by index with helpLabels. A
     * negative entry means the row has no icon and its label starts at x 0.
     */
    private int[] helpIconIds = new int[] { 62, 57, 60, 61, 58, -1 };
    private String[] helpLabels = new String[] { Localizer.getString("PLAYBACK_HELP_CHANGE_PROGRAM"),
												 Localizer.getString("PLAYBACK_HELP_TOGGLE_PAUSE"),
												 Localizer.getString("PLAYBACK_HELP_TOGGLE_FULLSCREEN"),
												 Localizer.getString("PLAYBACK_HELP_DECREASE_QUALITY"),
												 Localizer.getString("PLAYBACK_HELP_INCREASE_QUALITY"),
												 Localizer.getString("PLAYBACK_HELP_VOLUME") };


    //-----------------------------------------------------------------------
    //  PlaybackHelp (constructor)
    //-----------------------------------------------------------------------
    public PlaybackHelp()
    {
        title = Localizer.getString("PLAYBACK_HELP_TITLE");
    }

    //-----------------------------------------------------------------------
    //  paintExpandable
    //-----------------------------------------------------------------------
    protected final int paintExpandable( final Graphics g, int x, int offset, final int w, final int h, Font titleFont, final Font textFont, boolean selected, int highlightedId, boolean infoPanel )
    {
        // load help key icons
        if ( helpIcons == null )
        {
            // Built on the first paint and kept; an id whose image fails to load leaves a null
            // slot, drawn like a row without an icon.
            helpIcons = new Image[helpIconIds.length];
            for ( int i = 0; i < helpIconIds.length; i++ )
            {
				ImageData img = null;
                Image image = null;

                if ( helpIconIds[i] >= 0 )
                {
					img = MobiiliTV.settingsRequest.getItem(helpIconIds[i], MobiiliTV.tvCanvas);
					if (img != null){ image = img.getImage();}
                }
                helpIcons[i] = image;
            }
        }
     
		g.setColor(MobiiliTV.getHexProperty("COLORS_PLAYER_HELP_BORDER"));
        g.drawLine( 0, offset, w, offset );
        
        // items
		g.setFont( textFont );

		
        for ( int i = 0; i < helpIcons.length; i++ )
        {
			// Rows without an icon are 22 pixels high; otherwise the icon's height sets the row
			// height.
			int itemHeight = 22;
			int iconWidth = 1;
			// offset grows by one per row; "- i - 1" below cancels it when drawing
			offset++;
			  
            if ( helpIcons[i] != null )
            {
            	itemHeight = helpIcons[i].getHeight();
                g.drawRegion( helpIcons[i], 0, 0, helpIcons[i].getWidth(), helpIcons[i].getHeight(), 0, 1, offset - i - 1, Graphics.TOP | Graphics.LEFT );
        		g.setColor(MobiiliTV.getHexProperty("COLORS_PLAYER_HELP_BORDER"));
				// Border box around the icon, starting at x 0, one pixel left of the icon.
				g.drawRect( 0, offset - i - 1, helpIcons[i].getWidth(), helpIcons[i].getHeight() );
         		iconWidth = helpIcons[i].getWidth();
            }

			g.setColor(MobiiliTV.getHexProperty("COLORS_PLAYER_HELP_TEXT"));
            if ( helpIcons[i] != null )
            {
				// The label sits 5 pixels right of the icon; with row height 22 and a 14-pixel
				// font its top is 5 + 2 = 7 below the row top.
				g.drawString( helpLabels[i], iconWidth + 5, offset + (itemHeight - 17) + (18 - textFont.getHeight())/ 2 - i - 1, Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                g.drawString( helpLabels[i], 0, offset + (itemHeight - 17) + (18 - textFont.getHeight())/ 2 - i - 1, Graphics.TOP | Graphics.LEFT );
            }
            offset += itemHeight;
        }
        
        g.setFont( titleFont );
        
        // The returned offset still includes the extra pixel per row, so it lies six pixels below
        // the drawn rows. Example: offset 100 and six 22-pixel rows give 100 + 132 + 6 = 238.
        return offset;
    }
}
