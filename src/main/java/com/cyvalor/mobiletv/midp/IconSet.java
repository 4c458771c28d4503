package com.cyvalor.mobiletv.midp;

import java.util.Vector;

/**
 * Icons of one provider, filled lazily by a ResponseThread.
 */
public final class IconSet {	
	private Vector items = new Vector();
	protected long timestamp;
	protected String label;
	protected int providerId;
	protected boolean cacheEnabled = false;
	private int failedRequests = 0;
	protected boolean reloadPending = false;

	public IconSet(final int providerId) {	
		this.providerId = providerId;
	}
	
	/**
	 * Returns the image. Starts the loader thread when
	 * the set of a provider is still empty or when a
	 * reload is pending.
	 * 
	 * @param itemId
	 * @param caller
	 * @return
	 */
	protected final ImageData getItem(final int itemId, PlayerCanvas caller) {
		// The placeholders added below make the set non-empty. Later calls therefore start no
		// further loader unless a reload is flagged, and the flag is cleared before starting.
		if((providerId >= 0 && items.size() == 0) || reloadPending) {
			reloadPending = false;
			startLoader(null);
		}		
						
		ImageData item;
		
		// Grows the set with empty ImageData items so that itemId is always a valid index.
		if(itemId >= items.size()) {
			synchronized(items) {
				for(int i = items.size(); i <= itemId; i++) 
					items.addElement(new ImageData());				
			}	
		}
		
		item = (ImageData)items.elementAt(itemId);
		item.setListener(caller);
		return item;			
	}			
	
	/**
	 * Start the worker thread for the icons.
	 * 
	 * @param resp Data handed to the worker, may be null
	 */
	
	private void startLoader(byte[] resp) {		
		ResponseThread worker = new ResponseThread();      
		worker.target = this;  
		worker.iconVersion = timestamp;
		worker.data = resp;
        
		worker.start();
	}
		

	/**
	 * Handles the bundled or responsed icon data, saves it to
	 * persistent storage when caching is enabled, or requests
	 * the icon file again if the data is not valid.
	 *  
	 * @param resp
	 */
	protected final void storeIcons(byte[] resp) {
		if(ImageData.isValid(resp)) {			
			ImageData.parseImages(resp, items);
			
			if(cacheEnabled) {
				// The timestamp is stored big-endian in record 1 and the raw icon data in record
				// 2, both under "I_<providerId>", for example "I_5".
				byte[] timestampBytes = new byte[8];
				
				int offset = 0;						
				for(int i = 56; i >= 0; i -= 8) {
					timestampBytes[offset++] = (byte)((timestamp >>> i) & 0xFF);
				}
				
				RequestProcessor.saveRecord("I_" + providerId, timestampBytes, 1);      		
				RequestProcessor.saveRecord("I_" + providerId, resp, 2);					
			}
		} else if(failedRequests++ < 3){			        
		    String[] variables = {"1","1"};		    
			MobiiliTV.requestContent("func=GetIconsFile&provider_id=" + providerId, this, Localizer.formatString("STATUS_REQUESTINGICONFILE", variables), false,false);		
		}
	}
}
