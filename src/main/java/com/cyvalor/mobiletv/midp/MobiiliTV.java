/*
 * Runs the MIDlet. The static initializer and the constructor read device, profile and descriptor
 * properties, and startApp builds two PlayerCanvas screens and a RequestProcessor, waits for the
 * stored settings, then requests a login. Every user message goes through one lock-guarded queue
 * of alerts shown one at a time, and commandAction sends each alert's commands to handleCommand,
 * which picks login, playback, link or exit actions by currentAlertType. pendingDisplayable holds
 * the screen to return to once the queue empties, while switchDisplay and waitForAlert pace screen
 * changes so that a late Display.setCurrent cannot cover a newer alert. handleError and its
 * wrappers cancel requests, pick an alert's type and text, then reset the session or restore the
 * canvas state.
 */
package com.cyvalor.mobiletv.midp;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * J2ME MIDlet application MobiiliTV
 *
 */

public class MobiiliTV extends MIDlet implements CommandListener {

    
   /** Globaalit muuttujat, latausosoitteen asetus **/
   protected static String serverUrl = "http://203.0.113.10:9200/MobileTVServer";
   /**
    * Both start with built-in defaults. initialize replaces them with the localized SERVER_URL and
    * SERVER_URL_END, and the settings form's OK command overwrites them from its text fields
    * before running initialize again.
    */
   protected static String serverPath = "/Server";


   /** J2ME osan versio, versiossa riippuvaiset attribuutit **/
   protected static String appVersion;
   
   /** MIDP-objekti **/
   protected static MobiiliTV instance = null;



   /**
    * Icon set with id -1. handleSettingsData fills it from stored data and registers it in
    * RequestProcessor.providers under key -1.
    */
   protected static IconSet settingsRequest = new IconSet(-1);   
   /**
    * Serves as a first-run marker. initialize builds the screens only while this is null, so once
    * a non-null media version has been read, a later startApp skips setup.
    */
   private static String mediaVersion = null;
   
   /** Tietoja suorittavasta kapasiteetista ja asetuksista **/
   protected static String operator;
   /**
    * operator and targetPlatform come from the descriptor first, and initialize falls back to
    * localized strings when either is missing. The terminal name and version come from
    * microedition.platform.
    */
   protected static String targetPlatform;
   protected static String terminalPlatform;
   protected static String terminalVersion;
   protected static String midpProfiles;
   /**
    * Set by the static initializer from a vendor Java platform property. When true, alerts and
    * both canvases also carry PlayerCanvas.listSelectCommand, which commandAction ignores.
    */
   protected static boolean isSonyEricsson8 = false;   
   /**
    * True when microedition.profiles names MIDP-2 or MIDP-3. Either this or a non-empty media
    * version lets initialize create the canvases.
    */
   private static boolean isMidp2 = false;

   /**
    * Two separate PlayerCanvas instances. When the screen saved for after an alert would itself be
    * an Alert, mainCanvas is used in its place. destroyApp clears only tvCanvas.
    */
   protected static PlayerCanvas tvCanvas = null;
   protected static PlayerCanvas mainCanvas = null;   
   /**
    * Holds what tvCanvas.getSupportedFormats() returned during initialize.
    */
   private String streamUrl; 

   /** Globaalit muuttujat, asetukset **/
   protected Form settingsForm = null;

   private static TextField imeiField = null;   
   private static TextField serverUrlField = null;
   private static TextField serverPathField = null;

   /** Komennot **/
   protected static final Command okCommand = new Command("OK", Command.OK, 1);
   /**
    * exitCommand and tvCommand go on the settings form. commandAction treats any form command
    * other than okCommand and tvCommand as exit.
    */
   protected static final Command exitCommand = new Command("Exit", Command.EXIT, 1); 
   protected static final Command tvCommand = new Command("TV", Command.OK, 1);    

   /** Aliohjelmat palvelimen latauksien pyynnön pyytämiseen, jako asetuslataus ja ohjelmalista **/
   protected static RequestProcessor contentStore;
   
   protected static boolean isRunning = false;
   protected static boolean isStarted = false;

   /** Tuki virheviestien jonottamiseen. **/
   private static Stack alertStack = new Stack();

   
   /** Globaalit tosuusarvot ohjelman suorittamiseen, äänten ja asetusten palautukset **/
   protected static Vector alertQueue;
   
   protected static int retryCount = 0;   
   /**
    * Defaults hold until loadSettings reads bytes 1 and 2 of settingsData; a byte equal to 1 turns
    * the flag on.
    */
   protected static boolean isDebugEnabled = false, isSoundEnabled = true;
   /**
    * Copied from settingsData[0] when that byte is 0 to 3; any other value leaves it unchanged.
    */
   protected static int settingsVersion = 0;
   /**
    * Default record: version 0, debug off, sound on. The stored record replaces it when one is
    * read at start-up.
    */
   protected static byte [] settingsData = {0, 0, 1};   
   /**
    * Screen to return to once the alert queue empties. showAlertNow captures it from the screen
    * current at the first alert of a run, and showNextAlert clears it when the queue is done.
    */
   private static Displayable pendingDisplayable = null;
   /** The display's thread, recorded by PlayerCanvas.showNotify. */
   protected static Thread displayThread = null;
   /**
    * Created lazily with localized labels. handleCommand compares commands by identity, so the
    * same objects must stay in use while an alert that carries them is on screen.
    */
   protected static Command yesCommand = null, noCommand = null, okAlertCommand = null;
   /**
    * Type of the alert shown last. handleCommand reads it to decide what a command means; a type
    * 11 alert without confirm leaves it unchanged.
    */
   protected static int currentAlertType = 0;      
   /**
    * Used only by type 14 alerts. The blank one is a CANCEL command that handleCommand returns on
    * at once, leaving the alert on screen.
    */
   protected static Command alertOkCommand = null, alertBlankCommand = null;
   /**
    * Set by handleSettingsData once it has stored icons; initialize busy-waits on it before
    * showing mainCanvas.
    */
   private static boolean isSettingsLoaded = false;

   static {
      // Runs once when the class loads, before the constructor, so the device flags are ready
      // before startApp.
      int index;
      
      // Device identifiers are read here, but the result is not used
      getDeviceIdentity();

      // A value such as "ABC100/R2A" splits into terminalPlatform "ABC100" and terminalVersion
      // "R2A". Without a slash the whole string stays in terminalPlatform and terminalVersion
      // stays null, so buildLoginQuery leaves out terminal_ver.
      MobiiliTV.terminalPlatform = System.getProperty("microedition.platform");
      if (terminalPlatform != null && (index = terminalPlatform.indexOf("/")) >= 0) {
         try {
            MobiiliTV.terminalVersion = terminalPlatform.substring(index + 1);
            MobiiliTV.terminalPlatform = terminalPlatform.substring(0, index);
            String javaPlatform;
            // Only platform names with the vendor prefix consult the vendor's Java platform
            // property. "7" is tested first, so the flag is set only for values that contain "8"
            // and not "7". Any exception while parsing leaves the flags at their defaults.
            if (terminalPlatform != null && terminalPlatform.indexOf("SonyEricsson") >= 0) {
               if ((javaPlatform = System.getProperty("com.sonyericsson.java.platform")) != null) {
                  if (javaPlatform.indexOf("7") >= 0) {
                     if ((terminalPlatform.indexOf("K800") <= 0 && terminalPlatform.indexOf("K610") <= 0 && terminalPlatform.indexOf("Z610") < 0) || 
                            (terminalVersion.indexOf("R1A") < 0 && 
                            terminalVersion.indexOf("R1B") < 0 && 
                            terminalVersion.indexOf("R1C") < 0 && 
                            terminalVersion.indexOf("R1D") < 0 &&
                            terminalVersion.indexOf("R1E") < 0)) {
                     }
                  } else if (javaPlatform.indexOf("8") >= 0) {
                     MobiiliTV.isSonyEricsson8 = true;
                  }
               }
            }
         } catch (Exception ex) {}
      }
      
      // For example, a profiles value of "MIDP-2.0" contains "MIDP-2" and sets isMidp2.
      MobiiliTV.midpProfiles = System.getProperty("microedition.profiles");
      String javaConfig = System.getProperty("microedition.configuration");      
      if (MobiiliTV.midpProfiles != null && MobiiliTV.midpProfiles.indexOf("MIDP-2") >= 0 || midpProfiles.indexOf("MIDP-3") >= 0) {
         MobiiliTV.isMidp2 = true;     
      }
   }


   /**
    * Queues with waitShown true, so an alert shown at once makes the caller wait up to a second
    * until the display has it. The lock is reentrant, so enqueueAlert taking it again does not
    * block.
    */
   protected static void showAlert(int type, String header, String message, boolean confirm) {
      synchronized(alertStack) {
         enqueueAlert(type, header, message, confirm, true);
      }
   }
   
   /**
    * The alert is shown at once only if the queue was empty before this insert, no Alert is
    * current, and no modal dialog is visible. Otherwise the group waits for showNextAlert, which
    * runs at the end of handleCommand, or for showQueuedAlert.
    */
   protected static void enqueueAlert(int type, String header, String message, boolean confirm, boolean waitShown) {
      boolean show = false;
      
      synchronized(alertStack) {
         show = isAlertStackEmpty();
         // The insert order (type, header, message, confirm, waitShown) must mirror the pop order in
         // showNextAlert. After insertion the newest group reads waitShown, confirm, message, header,
         // type from the front.
         alertStack.insertElementAt(new Integer(type), 0);
         alertStack.insertElementAt(header, 0);
         alertStack.insertElementAt(message, 0);
         alertStack.insertElementAt(new Boolean(confirm), 0);
         alertStack.insertElementAt(new Boolean(waitShown), 0);
         if (show && !(getDisplay().getCurrent() instanceof Alert) && (!PlayerCanvas.dialogVisible || !PlayerCanvas.dialogModal)) {
            showNextAlert();
         }
      }
   }
   
   /**
    * Must run with no other thread changing the queue, hence the lock. It shows one alert per
    * call, so the queue advances one step each time a command is handled.
    */
   protected static void showNextAlert() {
      synchronized(alertStack) {
         if (!isAlertStackEmpty()) {
            // With alerts A and then B queued, the vector holds B's five values followed by A's.
            // pop takes from the end, so A's type, header, message, confirm and waitShown come out
            // first, which makes the queue first-in, first-out.
            showAlertNow(((Integer)alertStack.pop()).intValue(),
                  (String)alertStack.pop(),
                  (String)alertStack.pop(),
                  ((Boolean)alertStack.pop()).booleanValue(),
                  ((Boolean)alertStack.pop()).booleanValue());
         } else {
            // With the queue empty, the display returns to the saved screen, or when none is saved
            // mainCanvas redraws its view. The saved screen is then cleared so the next alert
            // captures a fresh one.
            if (pendingDisplayable != null) {
               getDisplay().setCurrent(pendingDisplayable);
            } else {
               notifyCanvas(null);
            }
            pendingDisplayable = null;
         }
      }
   }
   
   /**
    * Shows the oldest queued alert on a thread of its own, when no Alert and no dialog is on
    * screen: the display's thread must not wait for the queue's lock, which a thread showing an
    * alert holds while it waits for the display.
    */
   protected static void showQueuedAlert() {
      // The conditions are checked again under the lock, because an Alert or dialog may have
      // appeared before this thread gets to run.
      new Thread() {
         public void run() {
            synchronized(alertStack) {
               if (!(getDisplay().getCurrent() instanceof Alert) && !PlayerCanvas.dialogVisible && !isAlertStackEmpty()) {
                  showNextAlert();
               }
            }
         }
      }.start();
   }

   /**
    * The lock is reentrant, so callers that already hold alertStack can call this.
    */
   protected static boolean isAlertStackEmpty() {
      synchronized(alertStack) {
         return alertStack.empty();
      }
   }   

   
   /**
    * Called with alertStack held. Type 14 gets OK plus a blank CANCEL command; type 10 draws a
    * dialog on mainCanvas; type 11 shows only yes/no queries; type 12 is a two-second notice;
    * every other type gets yes/no when confirm is set, else OK.
    */
   private static void showAlertNow(int type, String header, String message, boolean confirm, boolean waitShown) {
      
      if (type == 14) {
         Alert alert = new Alert(header, message, null, confirm ? AlertType.CONFIRMATION : AlertType.INFO);
         if (alertOkCommand == null) {
            alertOkCommand = new Command(Localizer.getString("SOFTKEY_OK"), Command.OK, 1);   
         }
         if (alertBlankCommand == null) {
            alertBlankCommand = new Command("", Command.CANCEL, 1);
         }
         if (MobiiliTV.isSonyEricsson8) {
            alert.addCommand(PlayerCanvas.listSelectCommand);
         }
         alert.addCommand(alertBlankCommand);
         alert.addCommand(alertOkCommand);
         alert.setCommandListener(instance);
         alert.setTimeout(Alert.FOREVER);
         // The return screen is captured only on the first alert of a run, and an Alert is swapped
         // for mainCanvas, so the target is never an alert.
         if (pendingDisplayable == null) {
            setPendingDisplayable(getDisplay().getCurrent());
            if (pendingDisplayable instanceof Alert) {
               setPendingDisplayable(mainCanvas);
            }
         } else if (pendingDisplayable instanceof Alert) {
            setPendingDisplayable(mainCanvas);
         }
         // If an older alert is still up, the display first goes back to the saved screen and
         // waits until no Alert is current, so the new alert replaces a plain screen rather than
         // the old alert.
         if (getDisplay().getCurrent() instanceof Alert) {
            getDisplay().setCurrent(pendingDisplayable);
            waitForAlert(false);
         }   
         
         // The alert has a FOREVER timeout, so it stays until a command handler changes the
         // screen; the second argument is where the display goes when the alert is dismissed.
         getDisplay().setCurrent(alert, pendingDisplayable);   
         currentAlertType = type;
         // Display.setCurrent may take effect later. With waitShown set, the caller blocks until the
         // Display reports the Alert as current, for up to a second.
         if (waitShown) {
            waitForAlert(true);
         }
      } else if (type == 10) {
         // No Alert is made here and waitShown is not used. The caller returns once mainCanvas has
         // been requested as the current screen.
         mainCanvas.showDialog(header, message, null, true);
         currentAlertType = type;
         getDisplay().setCurrent(mainCanvas);
         
      } else if (type == 11) {
         Alert alert = new Alert(header, message, null, confirm ? AlertType.CONFIRMATION : AlertType.INFO);
         // This type needs confirm. Without it nothing is shown and currentAlertType keeps its old
         // value.
         if (confirm) {
            if (yesCommand == null) {
               yesCommand = new Command(Localizer.getString("SOFTKEY_YES"), Command.OK, 1);
            }
            if (noCommand == null) {
               noCommand = new Command(Localizer.getString("SOFTKEY_NO"), Command.CANCEL, 1);
            }
            if (MobiiliTV.isSonyEricsson8) {
               alert.addCommand(PlayerCanvas.listSelectCommand);
            }
            alert.addCommand(yesCommand);
            alert.addCommand(noCommand);
            alert.setCommandListener(instance);
            alert.setTimeout(Alert.FOREVER);
            if (pendingDisplayable == null) {
               setPendingDisplayable(getDisplay().getCurrent());
               if (pendingDisplayable instanceof Alert) {
                  setPendingDisplayable(mainCanvas);
               }
            } else if (pendingDisplayable instanceof Alert) {
               setPendingDisplayable(mainCanvas);
            }
            if (getDisplay().getCurrent() instanceof Alert) {
               getDisplay().setCurrent(pendingDisplayable);
               waitForAlert(false);
            }   
            
            getDisplay().setCurrent(alert, pendingDisplayable);   
            currentAlertType = type;
            if (waitShown) {
               waitForAlert(true);
            }
         }
      } else {
         Alert alert = new Alert(header, message, null, confirm ? AlertType.CONFIRMATION : AlertType.INFO);
         if (confirm) {
            if (yesCommand == null) {
               // Both commands are created together, only when yesCommand is still null.
               yesCommand = new Command(Localizer.getString("SOFTKEY_YES"), Command.OK, 1);
               noCommand = new Command(Localizer.getString("SOFTKEY_NO"), Command.CANCEL, 1);
            }
            if (MobiiliTV.isSonyEricsson8) {
               alert.addCommand(PlayerCanvas.listSelectCommand);
            }
            alert.addCommand(yesCommand);
            alert.addCommand(noCommand);
         } else {
            if (okAlertCommand == null && type != 12) {
               okAlertCommand = new Command(Localizer.getString("SOFTKEY_OK"), Command.OK, 1);
            }
            if (type != 12) {
               alert.addCommand(okAlertCommand);
            }
         }
         // Type 12 is a timed notice without commands or listener
         if (type != 12) {
            alert.setCommandListener(instance);
         }
         // A 2000 ms timeout lets the notice dismiss itself, and the display then moves to the
         // second argument of setCurrent.
         alert.setTimeout(type == 12 ? 2000 : Alert.FOREVER);
         if (pendingDisplayable == null) {
            setPendingDisplayable(getDisplay().getCurrent());
            if (pendingDisplayable instanceof Alert) {
               setPendingDisplayable(mainCanvas);
            }
         } else if (pendingDisplayable instanceof Alert) {
            setPendingDisplayable(mainCanvas);
         }
         if (getDisplay().getCurrent() instanceof Alert) {
            getDisplay().setCurrent(pendingDisplayable);
            waitForAlert(false);
         }   
         
         if (pendingDisplayable != null) {
            getDisplay().setCurrent(alert, pendingDisplayable);
         } else {
            // At start-up no screen is current yet, so the alert has none to return to.
            getDisplay().setCurrent(alert);
         }
         currentAlertType = type;
         if (waitShown) {
            waitForAlert(true);
         }
      }
   }
   
   /**
    * Waits up to a second until an Alert is current (shown) or none is (the old alert taken
    * down). Display.setCurrent(Displayable) may take effect later than the
    * Display.setCurrent(Alert, Displayable) that follows it, and would then cover the new alert.
    */
   private static void waitForAlert(boolean shown) {
      // A busy wait on Thread.yield; the one-second cap stops a display that never changes from
      // blocking the caller forever.
      long until = System.currentTimeMillis() + 1000;
      while ((getDisplay().getCurrent() instanceof Alert) != shown && System.currentTimeMillis() < until) {
         Thread.yield();
      }
   }

   /**
    * Routes a command by currentAlertType and by which command it is. Branches that end the app or
    * keep the alert return early, and all others fall through to showNextAlert, so the next queued
    * alert or the saved screen appears.
    */
   private void handleCommand(Command cmd) {
      // Type 15 is the reconnect query queued by resetSession: yes logs in again, and no only
      // advances the queue.
      if (currentAlertType == 15 && cmd == yesCommand) {
         login();
         
      } else if (currentAlertType == 14 && cmd == alertOkCommand) {
            switchDisplay(mainCanvas);
            
      } else if (currentAlertType == 14 && cmd == alertBlankCommand) {
         return;
         
      } else if (currentAlertType == 0) {
         // No to the roaming query, or OK to the start-up failure notice, exits.
         if (cmd == noCommand || cmd == okAlertCommand) {
            exitApp();
            return;
         }
      } else if (currentAlertType == 1) {
         // For type 1, any command clears the canvas commands and redraws its view.
         mainCanvas.clearCommands();
         notifyCanvas(null);
         
      } else if (currentAlertType == 5) {
         // For type 5, any command starts requestPlayback, whose first argument is true only for
         // noCommand.
         tvCanvas.requestPlayback(cmd == noCommand, false);
         
      } else if (currentAlertType == 16 && cmd == yesCommand) { // Open current URL
         // For type 16, the app returns to mainCanvas while browsing and to tvCanvas otherwise,
         // then opens the selected link.
         switchDisplay(PlayerCanvas.browsingMode ? mainCanvas : tvCanvas);
         mainCanvas.openSelectedLink();
         
      } else if (currentAlertType == 16 && cmd == noCommand) { // No - return to view
         switchDisplay(PlayerCanvas.browsingMode ? mainCanvas : tvCanvas);
         
      } else if (currentAlertType == 13 && cmd == yesCommand) {   // Open WAP page
         switchDisplay(mainCanvas);
         openUrl(Localizer.getString("SERVER_WAP_PAGE"));
         
      } else if (currentAlertType == 13 && cmd == noCommand) {   // Return to main canvas
         switchDisplay(mainCanvas);
          
      } else if (currentAlertType == 4) {   // Subscription confirmation
         // Type 4 is the query raised by handleSettingsData once a pending login has produced
         // links.
         if (cmd == yesCommand) {
            mainCanvas.openDefaultServiceDetails();
         } else if (cmd == noCommand) {
            mainCanvas.removeOkCommand();
            mainCanvas.restoreAfterPlayback();
         }
      } else if (currentAlertType == 11) {   // Subscribe selected content
         if (cmd == yesCommand) {
            mainCanvas.subscribeSelected();
         } else if (cmd == noCommand) {
            switchDisplay(mainCanvas);
         }
         
      } else if (currentAlertType == 6) {   // Ask user if they want to proceed to installation
         if (cmd == yesCommand) {
            // The install link; openUrl may already have ended the app, hence the instance check
            // below.
            openUrl(RequestProcessor.installUrl);
            // openUrl has exited already when the device must close before opening the link.
            if (instance != null) {
               exitApp();
            }
            return;
         }
      } else if (currentAlertType == 7) {   // Ask user if they want to read the FAQ
         notifyCanvas(null);
         if (cmd == yesCommand) {
            openUrl(serverUrl + "/MobileTVDocs/faq.jsp?failedToPlay=true");
         }
      } else if (currentAlertType == 3) {
         if (cmd == yesCommand) {
            exitApp();
            return;
         }
      }
      showNextAlert();
   }

   /**
    * Forwards to contentStore and returns its answer. contentStore exists only after initialize
    * has created it.
    */
   protected static boolean requestContent(String query, Object source, String status, boolean allowDuplicates, boolean dedupeLogin) {
      return contentStore.enqueueCommand(query, source, status, allowDuplicates, dedupeLogin);
   }
   
   /**
    * Does nothing before mainCanvas exists; otherwise passes data, which may be null, to
    * mainCanvas.showView.
    */
   protected static void notifyCanvas(TextPanel data) {
      if (MobiiliTV.mainCanvas != null) {
         MobiiliTV.mainCanvas.showView(data);
      }
   }
   
   /**
    * Goes through showMessage with closeStreams true. The text is shown as given in a type 14
    * alert, and resetSession(true) then queues the type 15 reconnect query behind it.
    */
   protected static void showConnectionError() {
      showMessage(Localizer.getString("CONNECTIONERROR_GENERAL"), true);
   }


   /**
    * Ladataan applikaatioparametrit 
    **/

   public MobiiliTV() {
      // Setting instance here is what lets getDisplay and the static helpers work from now on.
      readAppProperties();
   }
   
   private void readAppProperties() {
      String property;
      
      instance = this;
      MobiiliTV.appVersion = instance.getAppProperty("MIDlet-Version");
      try {
         MobiiliTV.targetPlatform = instance.getAppProperty("target-platform");
         MobiiliTV.operator = instance.getAppProperty("operator");

         /** Network type property name and values **/
         RequestProcessor.RAT_KEY = (property = instance.getAppProperty("hwnetwork-type-property")) == null ? RequestProcessor.RAT_KEY : property;
         // Each descriptor attribute replaces the RequestProcessor default only when it is
         // present; a missing attribute keeps the default.
         RequestProcessor.RAT_WCDMA = (property = instance.getAppProperty("hwnetwork-type-umts")) == null ? RequestProcessor.RAT_WCDMA : property;
         RequestProcessor.RAT_EDGE = (property = instance.getAppProperty("hwnetwork-type-edge")) == null ? RequestProcessor.RAT_EDGE : property;
         RequestProcessor.RAT_GSM = (property = instance.getAppProperty("hwnetwork-type-gsm")) == null ? RequestProcessor.RAT_GSM : property;
         RequestProcessor.ROAMING_PLMN_KEY = (property = instance.getAppProperty("hwnetwork-homenetwork-property")) == null ? RequestProcessor.ROAMING_PLMN_KEY : property;
         RequestProcessor.ROAMING_TRUE_VALUE = (property = instance.getAppProperty("hwnetwork-homenetwork-yes")) == null ? RequestProcessor.ROAMING_TRUE_VALUE : property;
         
         /** Limit bitrate **/
         RequestProcessor.brLimitUnlimited = (property = instance.getAppProperty("max-bitrate")) == null ? RequestProcessor.brLimitUnlimited : Integer.parseInt(property);
         
      } catch (Exception ex) {
         // A non-numeric max-bitrate throws NumberFormatException, which is caught here. The
         // network keys read before it keep their new values, and brLimitUnlimited keeps its
         // default.
         return;
      }
   }
   
   protected static void setPendingDisplayable(Displayable disp) {
      pendingDisplayable = disp;
   }
   
   /**
    * A null target is ignored. When an Alert is up, it stays on screen and disp becomes both its
    * follow-up and pendingDisplayable, so showNextAlert returns there once the queue is empty.
    * Display.setCurrent(Displayable) may take effect after an alert shown next, and would cover
    * it. So the screen already shown asks the display for nothing, and off the display's thread,
    * which applies a switch only once it returns, another screen is waited for up to a second.
    */
   protected static void switchDisplay(Displayable disp) {
      Displayable current = getDisplay().getCurrent();
      if (disp != null) {
         if (current instanceof Alert) {
            setPendingDisplayable(disp);
            getDisplay().setCurrent((Alert) current, disp);
         } else {
            setPendingDisplayable(null);
            if (disp != current) {
               getDisplay().setCurrent(disp);
               long until = System.currentTimeMillis() + 1000;
               // Before PlayerCanvas.showNotify records displayThread it is null, so until then
               // the wait applies on every thread.
               while (Thread.currentThread() != displayThread && getDisplay().getCurrent() != disp && System.currentTimeMillis() < until) {
                  Thread.yield();
               }
            }
         }
      }
   }

   /**
    * Returns null before construction and after destroyApp has cleared instance.
    */
   protected static Display getDisplay() {
      if (instance != null) {
         return Display.getDisplay(instance);
      } else {
         return null;
      }
   }

   /**
    * With isStore set, this loads reminders, fills the icon set and registers it, then sets
    * isSettingsLoaded, which releases the wait in initialize. Otherwise the response goes to
    * contentStore, and the canvas is refreshed once any links exist.
    */
   protected static void handleSettingsData(byte [] data, boolean isStore, String statusText, String requestUrl) {
      if (isStore) {
         // Load reminders
         EpgProgramItem.loadReminders();
         // Fill in icons
         MobiiliTV.settingsRequest.storeIcons(data);
         // Register icon entry under key -1
         RequestProcessor.providers.put(new Integer(-1), settingsRequest);
         isSettingsLoaded = true;
      } else {
         MobiiliTV.contentStore.processResponse(data, statusText, requestUrl);
         if (RequestProcessor.links != null && RequestProcessor.links.size() > 0) {
            notifyCanvas(null);
            // The subscription query is raised only once per login, because loginPending is
            // cleared before showing it; handleCommand's type 4 branch handles the answer.
            if (RequestProcessor.needsDefaultRefresh(null)) {
               if (RequestProcessor.loginPending) {
                  RequestProcessor.loginPending = false;
                  showAlert(4, "", Localizer.getString("QUERY_MASTERSUBSCRIPTION"), true);
                  return;
               }
            }
         }
      }
   }
   
   /**
    * With version "1.0", operator "op", target "tp", terminal "dev" and no terminal version, the
    * result is "func=Login&ver=1.0&platform=op_J2ME/tp&terminal=dev".
    */
   protected static String buildLoginQuery() {
      return "func=Login&ver=" + appVersion + "&platform=" + operator + "_J2ME/" + targetPlatform + "&terminal=" + terminalPlatform + (terminalVersion != null ? ("&terminal_ver=" + terminalVersion) : "");
   }

   /**
    * prepareForPlatformRequest runs even when the URL is then ignored. A null URL or one under 4
    * characters does nothing, and a URL with no colon is treated as relative: "faq.jsp" becomes
    * serverUrl + "/faq.jsp".
    */
   protected static void openUrl(String viewCommand) {
      mainCanvas.prepareForPlatformRequest();
      try {
         if (viewCommand != null && viewCommand.length() >= 4) {
            if (viewCommand.indexOf(":") < 0) {
               viewCommand = serverUrl + "/" + viewCommand;
            }
            
            // MIDlet.platformRequest returns true when the MIDlet must exit before the request can
            // be served, so the app exits here. Exceptions such as ConnectionNotFoundException are
            // swallowed, and the app stays running.
            if (instance.platformRequest(viewCommand)) {
               instance.exitApp();
            }
         }
      } catch (Exception ex) {}
   }
   
   /**
    * Tässä metodissa on aluksi sulje ohjelma -metodi, jolla suljetaan ohjelma J2ME-puolelta. 
    **/

   public final void exitApp() {
      // Display.setCurrent(null) asks the device to send the app to the background before
      // destroyApp ends it.
      getDisplay().setCurrent(null);
      destroyApp(true);
   }

   /**
    * For example, record {2, 1, 0} gives settingsVersion 2, debug on and sound off.
    */
   public static void loadSettings() {
      if (settingsData[0] == 0) {
         settingsVersion = 0;
      } else if (settingsData[0] == 1) {
         settingsVersion = 1;
      } else if (settingsData[0] == 2) {
         settingsVersion = 2;
      } else if (settingsData[0] == 3) {
         settingsVersion = 3;
      }
      isDebugEnabled = settingsData[1] == 1;
      isSoundEnabled = settingsData[2] == 1;
   }

   /**
    * The platform may call startApp again after pauseApp; initialize tells a repeat start from the
    * first by mediaVersion.
    */
   public void startApp() {
      initialize();
   }

   public final void initialize() {
      // The settings record is read on a thread of its own; bytes returned by
      // RequestProcessor.saveRecord replace settingsData, while null keeps the defaults.
      new Thread() {
         public final void run() {
            byte [] data;
            if ((data = RequestProcessor.saveRecord("MOBTV.settings", null, 1)) != null) {
               MobiiliTV.settingsData = data;
               MobiiliTV.loadSettings();
            }
         }
      }.start();

      
      // A locale load failure queues a type 0 notice whose OK exits the app in handleCommand.
      // Start-up still goes on behind it.
      if (!Localizer.loadLocale()) {
         showAlert(0, "", Localizer.getString("NOTIFICATION_STARTINGPROGRAMFAILED"), false);
      }
      
      if (MobiiliTV.operator == null) {
         MobiiliTV.operator = Localizer.getStringOrNull("OPERATOR", true);
      }

      if (MobiiliTV.targetPlatform == null) {
         MobiiliTV.targetPlatform = Localizer.getStringOrNull("TARGET_PLATFORM", true);
      }

      if (operator == null || targetPlatform == null) {
         showAlert(0, "", Localizer.getString("NOTIFICATION_STARTINGPROGRAMFAILED"), false);
      }      
      
      MobiiliTV.serverUrl = Localizer.getString("SERVER_URL");
      MobiiliTV.serverPath = Localizer.getString("SERVER_URL_END");
      
      if (mediaVersion == null) {
         mediaVersion = System.getProperty("microedition.media.version");
         
         // The canvases are built only with MIDP 2 or 3, or when the media API reports a version.
         if (MobiiliTV.isMidp2 || (mediaVersion != null && mediaVersion.length() > 0)) {
            try {
               // Any exception during canvas creation, login or format probing is swallowed.
               // tvCanvas may then stay null, and the settings form then has no TV command.
               MobiiliTV.tvCanvas = (PlayerCanvas) Class.forName("com.cyvalor.mobiletv.midp.PlayerCanvas").newInstance();
               MobiiliTV.mainCanvas = (PlayerCanvas) Class.forName("com.cyvalor.mobiletv.midp.PlayerCanvas").newInstance();
               if (MobiiliTV.isSonyEricsson8) {
                  tvCanvas.addCommand(PlayerCanvas.listSelectCommand);
                  mainCanvas.addCommand(PlayerCanvas.listSelectCommand);
                  
               } 
               MobiiliTV.contentStore = new RequestProcessor();
               // Wait until the stored settings and icons have been loaded
               while (!isSettingsLoaded) {
                  Thread.yield();
               }
               switchDisplay(mainCanvas);
               contentStore.requestLogin();
                  
               mainCanvas.setStatusMessage(Localizer.getString("STATUS_INITIALIZING"));
               try {
                  if ((streamUrl = tvCanvas.getSupportedFormats()) != null) {
                     streamUrl.toLowerCase().indexOf("rtsp");
                  }
               } catch (Exception ex) {}

            } catch (Exception ex) {}
         }
         
         // Settings form with exit and, when tvCanvas exists, TV commands; commandAction handles
         // them because this MIDlet is its listener.
         settingsForm = new Form("MobiiliTV");
         settingsForm.addCommand(exitCommand);
         if (MobiiliTV.tvCanvas != null) {
            settingsForm.addCommand(tvCommand);
         }

         settingsForm.setCommandListener(this);
         settingsForm.append("Setting up..\n");
         
      } else if (getDisplay().getCurrent() ==  MobiiliTV.tvCanvas) {
         // On a repeat start with tvCanvas on screen, the canvas is told its alert was dismissed,
         // so it can resume.
         MobiiliTV.tvCanvas.onAlertDismissed(MobiiliTV.tvCanvas);
      }
   }

   /**
    * Resets browsingMode and requestStage to 0 before queueing the login query with
    * allowDuplicates false and dedupeLogin true; the status text shows the login state until a
    * response arrives.
    */
   public static void login() {
      mainCanvas.setCancelCommands();
      
      PlayerCanvas.browsingMode = false;
      mainCanvas.setStatusMessage(Localizer.getString("STATUS_LOGIN"));

      RequestProcessor.requestStage = 0;
      MobiiliTV.requestContent(MobiiliTV.buildLoginQuery(), RequestProcessor.instance, Localizer.getString("STATUS_LOGIN"), false, true);
   }

   /**
    * Cancels queued requests first, then stops the player and clears every navigation and playback
    * flag on PlayerCanvas, ending with the disconnected status. showDialog queues the type 15
    * reconnect query, whose yes logs in again.
    */
   public static void resetSession(boolean showDialog) {
      RequestProcessor.cancelRequests();

      mainCanvas.setStatusMessage(null);
      PlayerCanvas.loadingFlag = false;
      RequestProcessor.requestStage = 0;
      mainCanvas.resetState();
      mainCanvas.stopPlayer();
      PlayerCanvas.browsingMode = false;
      PlayerCanvas.aboutVisible = false;

      PlayerCanvas.dialogVisible = false;
      PlayerCanvas.zapping = false;
      PlayerCanvas.linkItem = null;
      PlayerCanvas.rotatingMenu = false;
      PlayerCanvas.detailMode = false;
      PlayerCanvas.seekMode = false;
      mainCanvas.setStatusMessage(Localizer.getString("STATUS_DISCONNECTED"));
      
      if (showDialog) {
         MobiiliTV.showAlert(15, "", Localizer.getString("QUERY_RECONNECT"), true);
      }
   }
   
   /**
    * The request queue is cleared only if contentStore was ever created. After this, instance is
    * null, so getDisplay returns null.
    */
   public void destroyApp(boolean unconditional) {
      if (MobiiliTV.contentStore != null) {
            RequestProcessor.clearQueue();
      }

      getDisplay().setCurrent(null);

      MobiiliTV.tvCanvas = null;
      MobiiliTV.instance = null;
      
         notifyDestroyed();
   }

   protected void pauseApp() {
   }

   /**
    * Parses a localized string as base 16; for example "FF" gives 255. A non-hex value throws
    * NumberFormatException.
    */
   public static int getHexProperty(String propertyName) {
      return Integer.parseInt(Localizer.getString(propertyName), 16);
   }

  /**
   * Joins each identity system property that is set, with a short prefix and a trailing space,
   * except the last property, which gets none. Returns an empty string when none is set.
   */
  private static String getDeviceIdentity() {
     String imei;
     String ifDevId = "";
     Object networkInfo = null;

     if ((imei = System.getProperty("com.nokia.mid.imei")) != null) {
        ifDevId = ifDevId + "NO=" + imei + " ";
     }
     if ((imei = System.getProperty("com.sonyericsson.imei")) != null) {
        ifDevId = ifDevId + "SE=" + imei + " ";
     }
     if ((imei = System.getProperty("com.siemens.IMEI")) != null) {
        ifDevId = ifDevId + "SI=" + imei + " ";
     }
     if ((imei = System.getProperty("IMEI")) != null) {
        ifDevId = ifDevId + "I=" + imei + " ";
     }
     
     if ((imei = System.getProperty("phone.imei")) != null) {
        ifDevId = ifDevId + "PI=" + imei;
     }
       
     return ifDevId;
  }
   
   /**
    * listSelectCommand is ignored, while commands arriving with a dialog visible or from an Alert
    * go to handleCommand. Anything else comes from the settings form.
    */
   public void commandAction(Command cmd, Displayable disp) {
      if (cmd == PlayerCanvas.listSelectCommand) {
         return;
         
      } else if (PlayerCanvas.dialogVisible) {
         handleCommand(cmd);
         return;
         
      } else if (disp instanceof Alert) {
         handleCommand(cmd);
         return;
      }
      
      if (cmd == okCommand) {
         String imei = imeiField.getString();
         MobiiliTV.serverUrl = MobiiliTV.serverUrlField.getString();
         MobiiliTV.serverPath = MobiiliTV.serverPathField.getString();
            new Thread() {

               public final void run() {
                  initialize();
               }
            }.start();
         
      } else if (cmd == tvCommand && MobiiliTV.tvCanvas != null) {
         getDisplay().setCurrent(tvCanvas);
      } else {
         exitApp();
      }
   }
   
  /**
   * Always a type 14 alert. A server request gives the request-failed text; otherwise a
   * SecurityException with causedByException set gives the not-allowed text, and every other case
   * gives the general connection text.
   */
  private static void showExceptionAlert(Throwable e, boolean causedByException, boolean causedByServerRequest) {
     int alertType = 14;
     String header = "";
     String alertText = null;
     String messageKey = null;
     
     if (causedByServerRequest) {
        if (causedByException) {
           messageKey = "NOTIFICATION_SERVERREQUESTFAILED";
        } else {
           messageKey = "NOTIFICATION_SERVERREQUESTFAILED";
        }
     } else {
        if (causedByException) {
           if (e instanceof SecurityException) {
              messageKey = "NOTIFICATION_CONNECTIONNOTALLOWED";
           } else {
              messageKey = "CONNECTIONERROR_GENERAL";
           }
        } else {
           messageKey = "CONNECTIONERROR_GENERAL";
        }
     }
     alertText = Localizer.getString(messageKey);
     showAlert(alertType, header, alertText, false);
  }  

  /**
   * 403 and any code other than 500 are formatted with the code; for example 404 gives
   * HTTPERROR_HEADERSTATUSNOT200 with {"404"}. 500 uses the fixed HTTPERROR_AUTHFAILED text.
   */
  private static void showHttpError(int statusCode) {
     int alertType = 14;      
     String header = "";
     String alertText = null;
     String messageKey = null;
     String [] optProperties = null;
     if (statusCode == 403) {
        optProperties = new String[]{statusCode + ""};
        messageKey = "HTTPERROR_HEADERSTATUS403";
        alertText = Localizer.formatString(messageKey, optProperties);
     } else if (statusCode == 500) {
        alertText = Localizer.getString("HTTPERROR_AUTHFAILED");
     } else {
        optProperties = new String[] {statusCode + ""};
        messageKey = "HTTPERROR_HEADERSTATUSNOT200";
        alertText = Localizer.formatString(messageKey, optProperties);
     }
     showAlert(alertType, header, alertText, false);
  }
  
  /**
   * "UPDATED" and "EXPIRED" are swapped for their localized notices, and any other message is
   * shown as given in a type 14 alert.
   */
  private static void showUpdateNotice(String message) {
     int alertType;
     String header;
     if (message.equals("UPDATED")) {
        alertType = 14;
        header = "";
        message = Localizer.getString("NOTIFICATION_UPDATECONTENT");
     } else if (message.equals("EXPIRED")) {
        alertType = 14;
        header = "";
        message = Localizer.getString("NOTIFICATION_SUBSCRIPTIONEXPIRED");
     } else {
        alertType = 14;
        header = "";
     }
       showAlert(alertType, header, message, false);
  }

  private static void showPlayerError(Throwable throwable) {
     int alertType;
     String alertText;
     String messageKey;
     // The single format parameter is always the string "0".
     String [] parameters = {0 + ""};
     String p = throwable.toString();
     // The unsupported-format case is found by matching the exception text, class name included.
     if (p != null && p.indexOf("javax.microedition.media.MediaException: Player cannot be created for") != -1) {
        alertType = 14;
        messageKey = "PLAYERERROR_NOTSUPPORTED";
     } else {
        alertType = 14;
        messageKey = "PLAYERERROR_UNKNOWN";
     }
     alertText = Localizer.formatString(messageKey, parameters);
     showAlert(alertType, "", alertText, false);
  }

  /**
   * The flag lands in handleError's closeStreams parameter; true makes the session reset and
   * queues the reconnect query.
   */
  protected static void showMessage(String message, boolean closeStreams) {
     handleError(message, null, null, closeStreams, false, false);
  }
  
  protected static void showThrowable(Throwable throwable) {
     handleError(null, throwable, null, false, false, true);
  }

  /**
   * The flag fills handleError's closeStreams parameter, not causedByServerRequest, so true here
   * resets the session after the HTTP error alert.
   */
  protected static void showStatusCode(int statusCode, boolean causedByServerRequest) {
     handleError(null, null, new Integer(statusCode), causedByServerRequest, false, false);
  }
  
  /**
   * The flag fills handleError's closeStreams parameter, which also reaches showExceptionAlert as
   * causedByException.
   */
  protected static void showErrorWithFlag(Throwable throwable, boolean causedByServerRequest) {
     handleError(null, throwable, null, causedByServerRequest, false, false);
  }
  
  /**
   * Cancels requests, queues one alert chosen by which input is set, then clears status and
   * loading. After that it resets the session, returns to the root browsing view, or restores the
   * canvas after playback, depending on closeStreams and causedByThrowable.
   */
  protected static void handleError(String responseMessage, Throwable throwable, Integer statusCode, boolean closeStreams, boolean causedByServerRequest, boolean causedByThrowable) {
     RequestProcessor.cancelRequests();

     if (causedByThrowable) {
        // Create alert
        showPlayerError(throwable);
     } else if (throwable != null) {
        showExceptionAlert(throwable, closeStreams, causedByServerRequest);
        
     } else if (responseMessage != null) {
        showUpdateNotice(responseMessage);
        
     } else if (statusCode != null) {
        showHttpError(statusCode.intValue());
     }
     
     // An update or expiry notice also resets client data, after its alert has been queued.
     if (responseMessage != null && responseMessage.equals("UPDATED") ||
                  responseMessage != null && responseMessage.equals("EXPIRED")) {
        RequestProcessor.instance.resetClientData();
     }
     mainCanvas.setStatusMessage(null);
     PlayerCanvas.loadingFlag = false;

     if (closeStreams) {
     resetSession(true);
        
     } else if (!causedByThrowable) {
        PlayerCanvas.seekMode = false;
        PlayerCanvas.zapping = false;
        
            PlayerCanvas.browsingMode = true;
            PlayerCanvas.detailMode = false;
        
        PlayerCanvas.dialogVisible = false;

        
        // Every program item in the list is deselected, and the day lists are swapped only if at
        // least one was found.
        boolean episodePushed = false;
        if (PlayerCanvas.items != null && PlayerCanvas.items.size() > 0) {
           for (int idx = 0; idx < PlayerCanvas.items.size(); ++idx) {
              if (PlayerCanvas.items.elementAt(idx) instanceof EpgProgramItem) {
                 ((EpgProgramItem)PlayerCanvas.items.elementAt(idx)).setSelected(false);
                 episodePushed = true;
              }
           }
        }
        if (episodePushed) {
           PlayerCanvas.swapDayLists(false);
        }
        notifyCanvas(PlayerCanvas.rootItem);
        
        PlayerCanvas.pendingContent = null;


     } else {
        // Player-error path: leaves full-screen mode, drops the overlay and hands mainCanvas back
        // to the state it had before playback.
        PlayerCanvas.seekMode = false;
        PlayerCanvas.zapping = false;
        PlayerCanvas.browsingMode = true;
        PlayerCanvas.dialogVisible = false;
        PlayerCanvas.overlay = null;
        if (PlayerCanvas.fullScreen) {
           PlayerCanvas.fullScreen = false;
           mainCanvas.setFullScreenMode(false);
        }
        mainCanvas.restoreAfterPlayback();
     }
  }


}
