/*
 * Draws one media link row: a provider icon at the left, a tiled background, a bold title, a
 * one-line summary, lock and badge icons, and, when the row is selected and the popup is shown, a
 * strip of action buttons over the lower half of the row. paintExpandable draws these in a fixed
 * order and ends with drawActionsPopup, which reads the badge flags paintExpandable has just
 * refreshed. Popup state lives in static fields, so all items share one popup; setPopupVisible
 * clears it and the next popup paint rebuilds it. getTexts caches row texts per item until a
 * server-time expiry, and images load on first use into shared static fields.
 */
package com.cyvalor.mobiletv.midp;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaLinkItem extends TextPanel
{
    /** The font of the popup action label. */
    private static final Font actionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // instance variables
    protected int channelIndex = -1;
    protected int listIndex;
    protected int rowIndex;
    protected int contentId;
    protected int contextId;
    protected int badgeCount;
    protected int priority;
    protected boolean highlighted;
    protected boolean locked;    
    protected String label;
    /**
     * Looked up in RequestProcessor.services by getTexts; the popup offers its program action only
     * when this is zero or more.
     */
    protected int programId = -1;
    /**
     * When non-null the popup gets a home page action (flag 0x01), which is placed last in the
     * strip.
     */
    protected String homePageUrl;
    /**
     * Only types 0 and 1 can get a play or subscribe action; isBitrateAvailable treats -1 and 2 as
     * always available.
     */
    protected int linkType = -1;
    /**
     * Checked only when programId is negative; zero or more then adds the 0x04 action.
     */
    protected int guideId = -1;

    /**
     * Up to ten bitrates; isBitrateAvailable reads only indexes 0 to maxBitrateIndex.
     */
    protected int[] bitrates = new int[10];
    /**
     * Index of the last valid entry in bitrates; -1 means none, which makes isBitrateAvailable
     * false for link types other than -1 and 2.
     */
    protected int maxBitrateIndex = -1;
    protected int pendingFlags = 0;
    protected int pageCount = 0;
    protected long expiryTime = -1;
    /**
     * Row height returned by paintExpandable; 36 until changed, and a negative value makes the
     * next paint take the provider icon's height, or 0 without an icon.
     */
    protected int itemHeight = 36;
    /**
     * Set together with leftWidth from the first icon; used to centre the no-bitrate icon over the
     * icon column.
     */
    protected int contentWidth = 0;
    /**
     * Width of the provider icon column, set once on the first paint that finds an icon and kept
     * afterwards; the popup starts its separator and buttons from here.
     */
    private int leftWidth = 0;
    /**
     * The icon images below are loaded on first use and shared by every item.
     */
    protected static Image defaultLinkImage = null;
    protected static Image secondaryIconImage = null;
    protected static Image primaryIconImage = null;
    protected static Image lockImage = null;    
    protected static Image emptyIconImage = null;
    private static Image tertiaryIconImage = null;    

    /**
     * Tiled to one button's width and half the row height on the first popup paint, so rows of
     * another height later reuse that first size.
     */
    private static Image popupNormalBackground = null;
    private static Image popupSelectedBackground = null;

    private static Image homePageSelectedImage = null;
    private static Image homePageImage = null;
    private static Image detailsSelectedImage = null;
    private static Image detailsImage = null;
    private static Image subscribeSelectedImage = null;
    private static Image subscribeImage = null;
    private static Image playSelectedImage = null;
    private static Image playImage = null;
    
    private static Image scrollLeftImage = null;
    private static Image scrollRightImage = null;

    /**
     * Bits of the actions in the current popup: 0x01 home page, 0x02 from programId, 0x04 from
     * guideId, 0x08 subscribe, 0x10 play; a build sets only one of 0x08 and 0x10.
     */
    private static int popupFlags = 0;
    /**
     * Number of buttons in the current popup; zero means the flags are not built yet or no action
     * applied, and drawActionsPopup builds them on its next call.
     */
    private static int actionCount = 0;
    private static boolean popupVisible = false;
    /**
     * Index of the focused button counted left to right, kept between 0 and actionCount - 1 by the
     * select methods.
     */
    private static int selectedAction = 0;
    /**
     * Flag bit of the button that was focused at the last popup paint; setPopupVisible does not
     * clear it.
     */
    private static int lastAction = 0;    
    /**
     * Refreshed on every paintExpandable from RequestProcessor.needsLinkRefresh; with either badge
     * set the popup offers subscribe (0x08) rather than play (0x10).
     */
    private boolean hasPrimaryBadge = false;    
    /**
     * Refreshed on every paintExpandable from RequestProcessor.needsDefaultRefresh and used like
     * hasPrimaryBadge.
     */
    private boolean hasSecondaryBadge = false;
    
    private static final String homePageLabel = Localizer.getString("ACTIONSPOPUP_HOMEPAGE"); 
    private static final String detailsLabel = Localizer.getString("ACTIONSPOPUP_DETAILS");
    private static final String tvGuideLabel = Localizer.getString("ACTIONSPOPUP_TVGUIDE");        
    private static final String subscribeLabel = Localizer.getString("ACTIONSPOPUP_SUBSCRIBE");        
    private static final String playLabel = Localizer.getString("ACTIONSPOPUP_PLAY");        

    /**
     * Row backgrounds tiled on first use to the width right of the icon and the row height of the
     * row that first built them, then reused unchanged by all rows.
     */
    private static Image linkBodyImage;
    private static Image linkBodyFocusedImage;
    private static Image linkEdgeImage;
    private static Image linkEdgeFocusedImage;    

    protected static Hashtable textCache = new Hashtable(); // [(MediaLinkItem), (Object[](long nextUpdate, String[] texts))]

    protected String summary;
    /**
     * Second text line for rows without guide data; getTexts keeps it cached for 60000 server-time
     * units.
     */
    protected String subtitle;


    //-----------------------------------------------------------------------
    //  isPopupVisible
    //-----------------------------------------------------------------------
    protected static boolean isPopupVisible()
    {
        return popupVisible;
    }
  
    //-----------------------------------------------------------------------
    //  selectNextAction
    //-----------------------------------------------------------------------
    protected static void selectNextAction()
    {
        // Moves one button right but stops at the last; while actionCount is zero, before the
        // popup has been painted, the selection stays at 0.
        selectedAction = (selectedAction + 1 < actionCount) ?
					 	 selectedAction + 1 :
					 	 selectedAction;      
    }
  
    //-----------------------------------------------------------------------
    //  selectPreviousAction
    //-----------------------------------------------------------------------
    protected static void selectPreviousAction()
    {
        // Moves one button left but stops at the first.
        selectedAction = (selectedAction - 1 >= 0) ?
					 	 selectedAction - 1 :
					 	 selectedAction;	      
    }
  
   //-----------------------------------------------------------------------
   //  setPopupVisible
   //-----------------------------------------------------------------------
    protected static void setPopupVisible( boolean visible )
    {
        // Clearing the count makes the next drawActionsPopup rebuild the flags for whichever item
        // is selected then, and focus restarts at the first button; hiding resets the same way as
        // showing.
        popupFlags = 0;
     	actionCount = 0;
     	selectedAction = 0;
     	popupVisible = visible;
    }
 
    //-----------------------------------------------------------------------
    //  getLastAction
    //-----------------------------------------------------------------------
    protected static int getLastAction()
    {
    	// Only a popup paint records which flag is focused, so this reflects the state at the last
    	// paint.
    	return lastAction;
    }    
  
    //-----------------------------------------------------------------------
    //  drawActionsPopup
    //-----------------------------------------------------------------------
    private void drawActionsPopup( final Graphics g, final int offset, final int w, final int actionHeight )
    {
    	// Outside browsing mode nothing is drawn and no flags are built.
    	if ( !PlayerCanvas.browsingMode )
    	{
    		return;
    	}
    	else if ( actionCount == 0 )
    	{
     	    // Flags are built once per popup; the buttons appear as play or subscribe first, then
     	    // the program or guide action, then home page, even though the home page bit is set
     	    // first here.
     	    if ( homePageUrl != null )
     	    {
     	    	actionCount++;
     	    	popupFlags |= 0x01;
     	    }
     	    // Play or subscribe is offered only for link types 0 and 1 with some bitrate inside
     	    // the network limit; a row carrying any refresh badge gets subscribe instead of play.
     	    if ( isBitrateAvailable( -1 ) && 				
     					(linkType == 0 || linkType == 1 ))
     		{
     	    	popupFlags |= ( hasPrimaryBadge || hasSecondaryBadge )? 0x08 : 0x10;
     	    	actionCount++;
     		}
     	    // programId takes precedence over guideId, so at most one of 0x02 and 0x04 is set.
     	    if (  programId >= 0 )
     	    {
     	    	popupFlags |= 0x02;
     	    	actionCount++;
     	    }
     	    else if ( guideId >= 0)
     	    {
     	    	popupFlags |= 0x04;
     	    	actionCount++;
     	    }     		
     	}
     	
     	// Each image is fetched once and kept in a static field shared by all items. The second
     	// lookup is passed to applyAlpha.
     	if (homePageSelectedImage == null){ homePageSelectedImage =  MobiiliTV.settingsRequest.getItem(26, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(28, null))); } 
     	if (homePageImage == null){ homePageImage =  MobiiliTV.settingsRequest.getItem(27, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(28, null))); }
     	
     	if (detailsSelectedImage == null) { detailsSelectedImage =  MobiiliTV.settingsRequest.getItem(29, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(31, null)));}
     	if (detailsImage == null) { detailsImage =  MobiiliTV.settingsRequest.getItem(30, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(31, null)));}

     	if (subscribeSelectedImage == null) { subscribeSelectedImage =  MobiiliTV.settingsRequest.getItem(32, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(34, null)));}
     	if (subscribeImage == null) { subscribeImage =  MobiiliTV.settingsRequest.getItem(33, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(34, null)));}

     	if (playSelectedImage == null) { playSelectedImage =  MobiiliTV.settingsRequest.getItem(23, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(25, null)));}
     	if (playImage == null) { playImage =  MobiiliTV.settingsRequest.getItem(24, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(25, null)));}
     	
     	if (scrollLeftImage == null) { scrollLeftImage =  MobiiliTV.settingsRequest.getItem(35, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(36, null))); }
     	if (scrollRightImage == null) { scrollRightImage =  MobiiliTV.settingsRequest.getItem(37, null).applyAlpha( (MobiiliTV.settingsRequest.getItem(38, null))); }
     	
     	// The normal background waits until playImage exists because its width sets the tile
     	// width; actionHeight / 2 is the height of the popup strip.
     	if(popupNormalBackground == null && playImage != null) {
         	ImageData imd = MobiiliTV.settingsRequest.getItem(22, MobiiliTV.tvCanvas);
         	Image img = null;
         	if (imd != null) { img = imd.getImage(); }
	        if( img != null ){
	        	popupNormalBackground = PlayerCanvas.tileImage(img, playImage.getWidth(), (actionHeight / 2));
	        }
        }
	     if(popupSelectedBackground == null && playSelectedImage != null) {
         	ImageData imd = MobiiliTV.settingsRequest.getItem(21, MobiiliTV.tvCanvas);
         	Image img = null;
         	if (imd != null) { img = imd.getImage(); }
	        if( img != null ){
	        	popupSelectedBackground = PlayerCanvas.tileImage(img, playSelectedImage.getWidth(), (actionHeight / 2));
	        }
        }
    
        // paint the separator line
    	int y = offset + (actionHeight / 2);    
        // Black separator from the icon column's right edge to the row's right edge; y is the
        // middle of the row, and the popup fills the half below it.
        g.setColor( 0 );
        g.drawLine( leftWidth, y, w, y );
    
        // draw actions
        int offsetX = 1;
        // i counts buttons already drawn and gives each later button its index to compare with
        // selectedAction; play or subscribe, when present, is always index 0.
        int i = 0;
        // Stays the label when no button matches selectedAction.
        String actionString = Localizer.getString("ACTIONSPOPUP_NOCOMMANDS"); 

        // The first slot holds subscribe or play; offsetX advances by the button width only when
        // its image is drawn.
        if ( (popupFlags & 0x08) == 0x08 )
        {
        	boolean selected = ( 0 == selectedAction );
        	if ( selected ) {
        		actionString = subscribeLabel;
        		lastAction = 0x08;
        	}
        		
            i++;

            if(selected){
            	if( popupSelectedBackground != null ){
		    		g.drawImage( popupSelectedBackground, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		    	}
            }else if( popupNormalBackground != null ){
    			g.drawImage( popupNormalBackground, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    		}    		
           
            if ( subscribeSelectedImage != null )
            {    		
                g.drawRegion( selected ? subscribeSelectedImage : subscribeImage, 0, 0, (selected ? subscribeSelectedImage : subscribeImage).getWidth(), (selected ? subscribeSelectedImage : subscribeImage).getHeight(), 0, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT );
                offsetX += (selected ? subscribeSelectedImage : subscribeImage).getWidth();
            }
        }
        else if ( (popupFlags & 0x10) == 0x10 )
        {
       		boolean selected = ( 0 == selectedAction );
    
        	if( selected ) {
        		actionString = playLabel;
        		lastAction = 0x10;
        	}        		
       		i++;

       		if(selected){
            	if( popupSelectedBackground != null ){
		    		g.drawImage( popupSelectedBackground, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		    	}
            }else if( popupNormalBackground != null ){
    			g.drawImage( popupNormalBackground, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    		}     
            if ( playSelectedImage != null )
            {
        		  g.drawRegion( selected ? playSelectedImage : playImage, 0, 0, (selected ? playSelectedImage : playImage).getWidth(), (selected ? playSelectedImage : playImage).getHeight(), 0, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT );
            	  offsetX += (selected ? playSelectedImage : playImage).getWidth();        
            }
       	}
    
        if ( (popupFlags & 0x02) == 0x02  || (popupFlags & 0x04) == 0x04 )
        {
            // i is 1 here when a play or subscribe button came first, otherwise 0.
            boolean selected = ( i == selectedAction );
            if ( selected ) {
            	actionString = programId > 0? tvGuideLabel : detailsLabel; 
            	// lastAction records whichever of the two bits was set.
            	lastAction = ( popupFlags & 0x02 ) == 0x02 ?  0x02 : 0x04; 
            }
            
            if( selected ){
            	if( popupSelectedBackground != null ){
		    		g.drawImage( popupSelectedBackground, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		    		
		    	}
            }else if( popupNormalBackground != null ){
    			g.drawImage( popupNormalBackground, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    		}              
            
            if ( detailsSelectedImage != null )
            {    		
                g.drawRegion( selected ? detailsSelectedImage : detailsImage, 0, 0, (selected ? detailsSelectedImage : detailsImage).getWidth(), (selected ? detailsSelectedImage : detailsImage).getHeight(), 0, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT );
                offsetX += (selected ? detailsSelectedImage : detailsImage).getWidth();
            }            
            i++;
        }
    
        if ( (popupFlags & 0x01) == 0x01 )
        {
            // Home page is always the last button, so its index equals the number of buttons
            // before it.
            boolean selected = ( i == selectedAction );
            if ( selected ){
            	actionString = homePageLabel; 
            	lastAction = 0x01; 
            }
    	    
            if( selected ){
            	if( popupSelectedBackground != null ){
		    		g.drawImage( popupSelectedBackground, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		    	}
            }else if( popupNormalBackground != null ){
    			g.drawImage( popupNormalBackground, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    		}                    
            
    	    if ( homePageSelectedImage != null )
            {    		
            
                g.drawRegion( selected ? homePageSelectedImage : homePageImage, 0, 0, (selected ? homePageSelectedImage : homePageImage).getWidth(), (selected ? homePageSelectedImage : homePageImage).getHeight(), 0, leftWidth + offsetX + 1, y + 1, Graphics.TOP | Graphics.LEFT );
                offsetX += (selected ? homePageSelectedImage : homePageImage).getWidth();
            }
        }
        
        // Left arrow only when a button lies left of the focused one; it is drawn just past the
        // last button.
        if( scrollLeftImage != null && actionCount > 1 && selectedAction > 0){
         	g.drawRegion( scrollLeftImage, 0, 0, scrollLeftImage.getWidth(), scrollLeftImage.getHeight(), 0, leftWidth + offsetX, y + (scrollLeftImage.getWidth()/2) , Graphics.TOP | Graphics.LEFT );        	
        }
       	// Right arrow only when a button lies right of the focus; it is anchored to the right edge
       	// w.
       	if( scrollRightImage != null && actionCount > 1 && selectedAction < actionCount-1 ){
           	g.drawRegion( scrollRightImage, 0, 0, scrollRightImage.getWidth(), scrollRightImage.getHeight(), 0, w - scrollRightImage.getWidth() , y + (scrollRightImage.getWidth()/2), Graphics.TOP | Graphics.LEFT );
       	}		
        
    	// Label space runs from the end of the buttons to the right edge, less both arrow widths.
    	// Example: w 240, leftWidth 40 and two 30-pixel buttons give offsetX 61 and actionBarSize
    	// 139; with 12-pixel arrows fittingLimit is 115.
    	int actionBarSize = (w - leftWidth) - offsetX;
	   	int buttonsSize = (scrollLeftImage.getWidth() + scrollRightImage.getWidth());
	   	    	    	
	    int fittingLimit = actionBarSize - buttonsSize; 
	   	    	
       	g.setFont( actionFont );      	
       	g.setColor(MobiiliTV.getHexProperty("COLORS_ACTIONSPOPUP_TEXT"));
 
       	// fitText cuts the label without adding dots.
       	actionString = fitText( actionString, actionFont, fittingLimit );  	
    	int stringWidth = actionFont.stringWidth( actionString );
    	// Centre of the free bar measured from leftWidth. With the numbers above, (200 + 61) / 2 =
    	// 130, so the label centres at x 170, midway between the buttons' end at 101 and the edge
    	// at 240.
    	int xOffset =  (( (w - leftWidth) + offsetX )/2 );
    	
        g.drawString( actionString, leftWidth + xOffset - ( stringWidth/2 ), y + 1, Graphics.TOP | Graphics.LEFT ); 
    }
	
     
    //-----------------------------------------------------------------------
    //  paintExpandable
    //-----------------------------------------------------------------------
    protected final int paintExpandable( final Graphics g, final int x, final int offset, final int w, final int h, final Font linkFont,
    									 final Font standardFont, final boolean selected, final int priority, final boolean scrim )
    {
        // Draws in layers: icon, background, title, summary, lock, badges, the no-bitrate icon,
        // scrim and finally the popup, so later layers cover earlier ones. A null Graphics skips
        // drawing but still loads images, sets leftWidth and itemHeight, refreshes the badge flags
        // and returns the row height, so callers can measure a row. The icon falls back to a
        // shared default image.
        Image linkImage = RequestProcessor.getProviderIcon( contentId, contextId, MobiiliTV.tvCanvas );

        // get default link image
        if ( linkImage == null )
        {
            if ( defaultLinkImage == null ){ defaultLinkImage = MobiiliTV.settingsRequest.getItem(63, null).getImage(); }
            linkImage = defaultLinkImage;
        }
        // The column width is fixed by the first icon seen; later items keep it whatever their
        // icon width.
        if ( linkImage != null && leftWidth == 0 )
        {
            int linkWidth = linkImage.getWidth();
            leftWidth = linkWidth;
            contentWidth = linkWidth;
        }
    
        if ( itemHeight < 0 )
        {
        	itemHeight = ( linkImage != null ) ? linkImage.getHeight() : 0;
        }
    
        // Starts at 1 for a one-pixel left margin, then becomes the x where background and text
        // start, 1 plus the icon width.
        int linkWidth = 1;
    
        if ( linkImage != null )
        {
            if ( g != null )
            {
                g.drawRegion( linkImage, 0, 0, linkImage.getWidth(), linkImage.getHeight(), 0, linkWidth, offset + 1, Graphics.TOP | Graphics.LEFT );
            }
      
            linkWidth += linkImage.getWidth();
            // The focused background needs browsing mode as well as selection; the no-icon branch
            // below checks selection only.
            if( selected && PlayerCanvas.browsingMode ){
            	if(linkBodyFocusedImage == null){
		        	ImageData img = MobiiliTV.settingsRequest.getItem(19, MobiiliTV.tvCanvas);
		        	Image image = null;
		        	if (img != null) { image = img.getImage(); }
			        if (image != null){
			        	// Tiled once to this row's width and height and reused for every later
			        	// row.
			        	linkBodyFocusedImage = PlayerCanvas.tileImage(image, w - linkWidth, itemHeight);
			        }
		       	}
			
			       if(linkBodyFocusedImage != null && g != null)
			       {
			       		g.drawImage(linkBodyFocusedImage, linkWidth, offset + 1, Graphics.TOP | Graphics.LEFT);
			       }
		       	
		       }else{
		       	if(linkBodyImage == null){	
			        ImageData img = MobiiliTV.settingsRequest.getItem(18, MobiiliTV.tvCanvas);
			        Image image = null;
			        if (img != null) { image = img.getImage(); }
			        if (image != null){
			        	linkBodyImage = PlayerCanvas.tileImage(image, w - linkWidth, itemHeight);
			        }
		       	}
			
			       if(linkBodyImage != null && g != null)
			       {
			       		g.drawImage(linkBodyImage, linkWidth, offset + 1, Graphics.TOP | Graphics.LEFT);
			       }
		       }
    
            if ( g != null )
            {
            	g.setColor(MobiiliTV.getHexProperty("COLORS_LINK_BORDER"));
                // Vertical border between icon and background, as tall as the icon.
                g.drawLine( linkWidth, offset, linkWidth, offset + linkImage.getHeight() );
            }
        }
       else
       {
       	// Without an icon linkWidth stays 1, so these backgrounds are w - 1 wide.
       	if( selected  ){
            	if(linkEdgeFocusedImage == null){
		        	ImageData img = MobiiliTV.settingsRequest.getItem(19, MobiiliTV.tvCanvas);
		        	Image image = null;
			       	if (img != null) { image = img.getImage(); }      
				       if (image != null){
				       	linkEdgeFocusedImage = PlayerCanvas.tileImage(image, w - linkWidth, itemHeight);
				       }
			    }
		
			   	if(linkEdgeFocusedImage != null && g != null)
			   	{
			        	g.drawImage(linkEdgeFocusedImage, linkWidth, offset + 1, Graphics.TOP | Graphics.LEFT);
			   	}
		        }else{
		        	if(linkEdgeImage == null){
			        	ImageData img = MobiiliTV.settingsRequest.getItem(18, MobiiliTV.tvCanvas);
			        	Image image = null;
			        	if (img != null) { image = img.getImage(); }
				        if (image != null){
				        	linkEdgeImage = PlayerCanvas.tileImage(image, w - linkWidth, itemHeight);
				        }
		        	}
		  	    	
		  	    	if(linkEdgeImage != null && g != null)
		  	    	{
		  	        	g.drawImage(linkEdgeImage, 1, offset + 1, Graphics.TOP | Graphics.LEFT);
		  	       }
		       }			    
       }
    
        // paint the text
        int lockImageWidth = 0;
        if ( g != null )
        {
            g.setFont( linkFont );
        }
        // texts[0] is the title, texts[1] the summary, texts[2] an optional hex colour for the
        // summary.
        String[] texts = getTexts();
        if ( texts[0] != null )
        {
            // The lock width is reserved at the right of the title so the two do not overlap; the
            // lock itself is drawn later.
            if ( locked )
            {
                if ( lockImage == null ){ lockImage = MobiiliTV.settingsRequest.getItem(49, null).applyAlpha(MobiiliTV.settingsRequest.getItem(50, null)); }
                lockImageWidth = lockImage.getWidth();
            }
      
            if ( g != null )
            {
                g.setColor(MobiiliTV.getHexProperty("COLORS_TITLE_TEXT"));
                // Title limit: row width minus the text start, a 3-pixel margin and the lock
                // width; truncateText adds dots when it has to cut.
                String truncatedTitle = truncateText( texts[0], g.getFont(), w - linkWidth - 3 - lockImageWidth );
                // Fonts under 19 pixels high are drawn one pixel lower; the second drawString one
                // pixel to the right gives the bold look.
                g.drawString( truncatedTitle, linkWidth + 2, offset + 1 + ( linkFont.getHeight() < 19 ? 1 : 0 ), Graphics.TOP | Graphics.LEFT );
                // bold
                g.drawString( truncatedTitle, linkWidth + 3, offset + 1 + ( linkFont.getHeight() < 19 ? 1 : 0 ), Graphics.TOP | Graphics.LEFT );
            }
      
        }
    
        // paint the summary text
        boolean bitrateAvailable = isBitrateAvailable( -1 );
        if ( !bitrateAvailable )
        {
            // A copy takes the notice, so the summary stored in the cache entry stays.
            texts = new String[] { texts[0], Localizer.getString("NOTIFICATION_NOSUITABLEBITRATE"), texts[2] };
        }
    
        // The summary shares the lower half of the row with the popup, so it is skipped on the row
        // whose popup is open.
        if ( !popupVisible || !selected )
        {
            if ( texts[1] != null )
            {
                // With a colour given, the summary is drawn in that colour, parsed as base-16
                // text, without truncation, and the previous colour is restored; parseInt throws
                // if the text is not hex.
                if ( texts[2] != null )
                {
                    if ( g != null )
                    {           
                        g.setFont( standardFont );
                        
                        int color = g.getColor();                        
                        g.setColor(Integer.parseInt(texts[2], 16));
                        
                   	    // itemHeight - 17 places an 18-pixel band at the bottom of the row and the
                   	    // font is centred in it. Example: row 36 and a 14-pixel font give offset +
                   	    // 19 + 2 = offset + 21.
                   	    g.drawString(  texts[1], linkWidth + 2, offset + ( itemHeight - 17 ) + ( 18 - standardFont.getHeight() )/ 2, Graphics.TOP | Graphics.LEFT );
                        
                        g.setFont( linkFont );
                        g.setColor(color);
                    }
                }
                else
                {
                    if ( g != null )
                    {   
                    	g.setFont( standardFont );
                        // An uncoloured summary is truncated to the space right of the icon less
                        // two pixels and uses the body text colour.
                        int text_w = w - linkWidth - 2;
                    	String dspText = truncateText( texts[1], g.getFont(), text_w );
                    	g.setColor(MobiiliTV.getHexProperty("COLORS_BODY_TEXT"));
                   	    g.drawString( dspText, linkWidth + 2, offset + ( itemHeight - 17 ) + ( 18 - standardFont.getHeight() )/ 2, Graphics.TOP | Graphics.LEFT );
                   	    g.setFont( linkFont );
                    }
                }
            }
        }
    
        // paint lock
        if ( locked )
        {
            // Loaded here as well because the title step loads it only when texts[0] is non-null.
            if ( lockImage == null ){ lockImage = MobiiliTV.settingsRequest.getItem(49, null).applyAlpha(MobiiliTV.settingsRequest.getItem(50, null)); }
            if ( lockImage != null && g != null )
            {
                // Anchored top-right at w - 1, inside the width the title reserved.
                g.drawRegion( lockImage, 0, 0, lockImage.getWidth(), lockImage.getHeight(), 0, w - 1, offset + 2, Graphics.TOP | Graphics.RIGHT );
            }
        }
        
        // paint priority icons
        hasPrimaryBadge = RequestProcessor.needsLinkRefresh( this );
        hasSecondaryBadge = RequestProcessor.needsDefaultRefresh( this );
        
        int iconWidth = 0;
        // The primary icon takes the left slot; without it, a positive badgeCount puts the
        // tertiary icon there. iconWidth grows by the icon width plus a 2-pixel gap only when
        // drawn, pushing the secondary icon right.
        if ( this.hasPrimaryBadge )
        {
            if ( primaryIconImage == null ){ primaryIconImage = MobiiliTV.settingsRequest.getItem(41, null).applyAlpha(MobiiliTV.settingsRequest.getItem(40, null)); }
            if ( primaryIconImage != null && g != null )
            {
                g.drawRegion( primaryIconImage, 0, 0, primaryIconImage.getWidth(), primaryIconImage.getHeight(), 0, 1, offset + 1, Graphics.TOP | Graphics.LEFT );
                iconWidth += primaryIconImage.getWidth() + 2;
            }
      	} else if (badgeCount > 0) {
            if ( tertiaryIconImage == null ){ tertiaryIconImage = MobiiliTV.settingsRequest.getItem(43, null).applyAlpha(MobiiliTV.settingsRequest.getItem(44, null)); }
            if ( tertiaryIconImage != null && g != null )
            {
                g.drawRegion( tertiaryIconImage, 0, 0, tertiaryIconImage.getWidth(), tertiaryIconImage.getHeight(), 0, 1, offset + 1, Graphics.TOP | Graphics.LEFT );
                iconWidth += tertiaryIconImage.getWidth() + 2;
            }
      	}	
      	
        if ( this.hasSecondaryBadge )
        {
            if ( secondaryIconImage == null ){ secondaryIconImage = MobiiliTV.settingsRequest.getItem(39, null).applyAlpha(MobiiliTV.settingsRequest.getItem(40, null)); }
            if ( secondaryIconImage != null && g != null )
            {
                g.drawRegion( secondaryIconImage, 0, 0, secondaryIconImage.getWidth(), secondaryIconImage.getHeight(), 0, 1 + iconWidth, offset + 1, Graphics.TOP | Graphics.LEFT );
            }
	  	}
	  	
        if ( !locked )
        {
            // Loaded for every unlocked row but drawn only when no bitrate fits, centred on the
            // icon column using contentWidth and itemHeight.
            if ( emptyIconImage == null ){ emptyIconImage = MobiiliTV.settingsRequest.getItem(45, null).applyAlpha(MobiiliTV.settingsRequest.getItem(46, null)); }
            if ( !bitrateAvailable && emptyIconImage != null && g != null )
            {
                int iconWidth1 = emptyIconImage.getWidth();
                int iconHeight1 = emptyIconImage.getHeight();
                g.drawRegion( emptyIconImage, 0, 0, iconWidth1, iconHeight1, 0, ( contentWidth ) / 2 - iconWidth1/2, offset + ( itemHeight ) / 2 - iconHeight1/2, Graphics.TOP | Graphics.LEFT );
            }
  	    }
        
        // scrim
        if ( scrim && ( hasPrimaryBadge || hasSecondaryBadge ) && g != null )
        {
            // Rows with a refresh badge are dimmed when the caller asks for a scrim.
            MobiiliTV.mainCanvas.paintScrim( g, 0, offset, w, itemHeight );
        }
    
        // draw popup
        if ( popupVisible && selected && g != null )
        {
            // Drawn last so it covers the lower half of the row; itemHeight gives the popup its
            // height.
            drawActionsPopup( g, offset, w, itemHeight );
        }
        
        return itemHeight;
    }
  
     //-----------------------------------------------------------------------
    //  isBitrateAvailable
     //-----------------------------------------------------------------------
    protected final boolean isBitrateAvailable( int selectedIndex )
    {
    	// Link types -1 and 2 are always available. Otherwise no bitrates means false, a network
    	// limit of -1 means true, selectedIndex -1 asks whether any listed bitrate is at most the
    	// limit, and another index checks only that entry, which must be below 10. Example:
    	// bitrates {300, 128}, maxBitrateIndex 1 and limit 200 give true through the second entry.
    	if ( linkType != -1  && linkType != 2)
    	{
    		int maxBr = RequestProcessor.brLimitForNetwork();
      
			if ( maxBitrateIndex == -1 )
			{
        		return false;
	    	}
      
	    	// bitrate limit -1 = show all
	    	if ( maxBr == -1 )
	    	{
	    		return true;
	    	}

    		if ( maxBitrateIndex == -1 )
    		{		
    			return true;
    		}
    		else if ( selectedIndex == -1 )
    		{
    			// return true if bitrate exists in list under maxBr
    			for ( int i = 0; i <= maxBitrateIndex; i++ )
    			{
    				if ( maxBr >= bitrates[i] )
    				{
    					return true;
    				}
    			}
    			return false;
    		}
    		else
    		{
				if ( bitrates[selectedIndex] <= maxBr )
	    		{	    		
					return true;
	    		}
				return false;
    		}
    	}
    	return true;
  	}
	
    //-----------------------------------------------------------------------
    //  isActionable
    //-----------------------------------------------------------------------
    protected final boolean isActionable()
    {
    	// True only when unlocked, of type 0 or 1, within the bitrate limit and needing neither
    	// refresh; the refresh checks are made afresh rather than read from the badge fields.
    	if ( locked )
    	{
    		return false;
    	}
    	else if ( ( linkType == 0 || linkType == 1 ) && isBitrateAvailable( -1 ) )
    	{
    		if ( ( !RequestProcessor.needsLinkRefresh( this ) && !RequestProcessor.needsDefaultRefresh( this ) ) )
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    //-----------------------------------------------------------------------
    //  getTexts
    //-----------------------------------------------------------------------
    protected final String[] getTexts()
    {
        // A cached entry is reused while its stored expiry is later than the current server time;
        // the array returned is the cached one, so changes a caller makes to it alter the cache.
        Object[] ob = (Object[])textCache.get( this );        
        if ( ob != null && (((Long)ob[0]).longValue() > RequestProcessor.currentServerTime() ))
        {
            return (String[])ob[1];
        }
    
        // texts: [0] = text1, [1] = text2, [2] = text2 color (optional)
        String[] texts = new String[3];
        
        // Guide data found by programId decides the second line; without it the subtitle does.
        EpgProgramItem epg = ((EpgProgramItem)RequestProcessor.services.get( new Integer( programId ) ));

        ob = new Object[2];
        // set title text
        if ( title != null )
        {
            texts[0] = title;
        }
        else
        {
            // Without a title the provider label found by contentId is used; texts[0] may stay
            // null, and then paintExpandable draws no title.
            IconSet linkLogo = (IconSet)RequestProcessor.providers.get( new Integer( contentId ) );
      
            if ( linkLogo != null && linkLogo.label != null )
            {
            	texts[0] = linkLogo.label;
            }
        }
    
        // TVGuide programs
        if ( epg != null )
        {
            // Missing guide lines give a notice in the disabled colour, rebuilt 1000 server-time
            // units later.
            if ( epg.lines == null || epg.lines.size() == 0 )
            {
                ob[0] = new Long( RequestProcessor.currentServerTime() + 1000 );
                texts[1] = Localizer.getString("MEDIALINK_EPGNOTAVAILABLE"); 
                texts[2] = Localizer.getString("COLORS_DISABLED_TEXT"); 
            }
            else
            {
                // find current program
                EpgProgramItem program = RequestProcessor.findCurrentEpg( epg );                
                // A current program supplies the line from its title, left null if it has none,
                // and keeps the entry until the program's end time.
                if ( program != null )
                {
                    if ( program.title != null )
                    {
                    	texts[1] = program.title;  
                    }
	            	// got a program, set next update time
	    	    	ob[0] = new Long( program.endTime );
                }
                else // no current program
                {
                    ob[0] = new Long( RequestProcessor.currentServerTime() + 1000 );
                    texts[1] = Localizer.getString("MEDIALINK_NOPROGRAM"); 
                    texts[2] = Localizer.getString("COLORS_DISABLED_TEXT"); 
                }
        	}              
        }
        else
        {
            if ( (subtitle != null) )
            {
            	texts[1] = subtitle;
            }
            
            // Non-guide rows are rebuilt after 60000 server-time units.
            ob[0] = new Long( RequestProcessor.currentServerTime() + 60000 );
        }
    
        ob[1] = texts;
        textCache.put( this, ob );
        return texts;
    }
    

    //-----------------------------------------------------------------------------------------------
	//  truncateText (protected)
	//-----------------------------------------------------------------------------------------------
	/**
	*	Truncate text to fit in given width if needed, add "...".
	*/
	protected static String truncateText(String text, Font f, int max_w) 
	{
		// Tries prefixes from longest to shortest and returns the first that fits with the dots;
		// if even one character plus dots is too wide, the full text is returned. Example: max_w
		// 50 and dots 9 pixels wide keep the longest prefix at most 41 pixels wide.
		if (f.stringWidth(text) > max_w) 
		{
			int dots = f.stringWidth("...");
			for (int i = text.length(); i > 0; i--) {
				if (f.stringWidth(text.substring(0,i)) + dots <= max_w) {
					return text.substring(0, i) + "...";
				}
			}
		}
		return text;
	}   

   	//-----------------------------------------------------------------------------------------------
	//  fitText (private)
	//-----------------------------------------------------------------------------------------------
	/**
	*	Truncate text to fit in given width if needed.
	*/
	private static String fitText(String text, Font f, int max_w) 
	{
		// Same search without dots; if no prefix fits, the full text comes back unchanged.
		if (f.stringWidth(text) > max_w) {
			for (int i = text.length(); i > 0; i--) {
				if (f.stringWidth(text.substring(0,i)) <=  max_w) {
					return text.substring(0, i);
				}
			}
		}		
		return text;
	}   


}
