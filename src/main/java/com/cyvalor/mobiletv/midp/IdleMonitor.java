/*
 * Runs a background loop that polls once a second while the app instance exists and while this
 * thread is the one stored in PlayerCanvas.idleTimer, so putting a new thread there ends the old
 * loop. Each pass advances the shared icon animation counter and redraws the shown PlayerCanvas.
 * While the TV canvas is shown, each pass keeps the backlight on; on other screens it adds to an
 * idle count that resets the session at a limit.
 */
package com.cyvalor.mobiletv.midp;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Displayable;

public final class IdleMonitor extends Thread {	
	/**
	 * Set by the static block only when the DeviceControl class can be loaded, so the light call
	 * is never made on devices without it.
	 */
	private static boolean hasDeviceControl = false;	
	private static int idleMillis = 0;	
	private static long pollInterval = 1000;
	
	static {		
		try {
			Class.forName("com.nokia.mid.ui.DeviceControl");
			hasDeviceControl = true;
		} catch(Exception ex) {}	
	}
	
	public static void resetIdle() {
		idleMillis = 0;		
	}
	
	public final void run() {			
		Thread idleTimer = Thread.currentThread();

		while(MobiiliTV.instance != null && PlayerCanvas.idleTimer == idleTimer) {									
			try { Thread.sleep(pollInterval); } catch(Exception ex) {}	    
					   
    		// Steps 0 to 7 and wraps back to 0, one step per poll.
    		PlayerCanvas.iconOffset = PlayerCanvas.iconOffset < 7 ? PlayerCanvas.iconOffset + 1 : 0;						
			
			Displayable currentCanvas = MobiiliTV.getDisplay().getCurrent();
		    
		    if(currentCanvas instanceof PlayerCanvas)							
		    	((PlayerCanvas)currentCanvas).refreshScreen();	
		    //While the TV canvas is shown the idle time is reset and
		    //the backlight is kept on.
		    if(currentCanvas == MobiiliTV.tvCanvas) {  
            	idleMillis = 0;		    	 
            	
            	if(hasDeviceControl) {
            		try {
            			DeviceControl.setLights(0, 100);
            		} catch(Exception ex) {}
            	}
            } else {			    	
            	// Idle time only accumulates while requestStage is 2; at any other stage the count
            	// is held where it is.
            	if(RequestProcessor.requestStage == 2) {			    	
            		idleMillis += pollInterval;
            				            		
            		// With the 1000 ms poll this is reached after 1000 polls, about 16 minutes 40
            		// seconds away from the TV canvas.
            		if(idleMillis >= 1000000L) {            					            						            		
            			resetIdle();
            			MobiiliTV.resetSession(false);	            			           			
            		}
            	}
            }			 			
		}
	}
}
