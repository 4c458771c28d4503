/*
 * Runs one background worker that takes encoded form queries from a shared command queue. It sends
 * each query as an HTTP POST, except that while requestStage is 0 a command from
 * MobiiliTV.instance is read as a bundled resource instead. A complete, non-empty reply is parsed
 * inline by processResponse when the command has no source, or otherwise handed to a
 * ResponseThread. processResponse turns a line-based reply of bracketed section headers and
 * KEY=value lines into static tables of providers, subscriptions, EPG channels and programs, and
 * media links, and also updates the server clock, bitrate limits and version data. requestStage is
 * 0 at start, becomes 1 once login info arrives and 2 once the full client data has loaded; a
 * successful login leads to resetClientData, which empties the tables and queues the full data
 * request.
 */
package com.cyvalor.mobiletv.midp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared across threads; run keeps looping only while workerThread
 * still refers to the thread it started on.
 */
public final class RequestProcessor implements Runnable {
  /**
   * Both versions are packed by parseVersion into one comparable integer, so 1.2.5 becomes 10205;
   * an update prompt needs currentVersion below latestVersion and a non-empty installUrl.
   */
  protected static int currentVersion;
  protected static int latestVersion;
  protected static String latestVersionText;
  protected static String installUrl;
  /**
   * Last value of the x-network-roaming response header, used by isNotHomeNetwork only when the
   * device property cannot be read.
   */
  private static boolean roaming;
  /**
   * Set from FORCE_UNLIMITED_MODE; lets currentBrLimit pick brLimitUnlimited on a WCDMA home
   * network.
   */
  private static boolean forceUnlimited;
  /**
   * These tables are filled by processResponse and replaced by resetClientData: providers keyed by
   * provider id, links by channelIndex, subscriptions by the service's itemIndex, services by EPG
   * channel id and epgs by program id.
   */
  protected static Hashtable providers;
  protected static Hashtable links;
  protected static Hashtable subscriptions;
  protected static Hashtable services;
  protected static Hashtable epgs;
  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is the Sunday entry.
   */
  private static final String[] DAY_NAMES;
  /**
   * 0 before any login info, 1 after a recognized LOGININFO line, 2 after the initial GetData
   * reply; several error paths pass requestStage < 2 as a flag.
   */
  protected static int requestStage;
  protected Thread workerThread;
  private static HttpConnection connection;
  /**
   * parseDateTime adds this to every parsed time and formatDate subtracts it when skipOffset is
   * set; syncServerTime and parseDateTime with adjustOffset overwrite it.
   */
  protected static long localTimeOffset;
  /**
   * Stays 0 until SERVER_TIME_OFFSET is parsed, so server time equals device time until then.
   */
  protected static long clockDrift;
  /**
   * Parsed from SERVER_TIME; syncServerTime reads it, so SERVER_TIME has to precede
   * SERVER_TIME_OFFSET in the login info.
   */
  protected static long serverTime;
  /**
   * Read once at class load and sent as the x-id request header when non-empty.
   */
  private static String imei;
  /**
   * Guards recordStore and every RMS call made by saveRecord.
   */
  private static Object cacheLock;
  private static Object commandLock;
  /**
   * Three parallel stacks: entry i of each holds a query, the object that gets its reply, and the
   * status text to show. The end of the stack is taken next, so a push runs next and an insert at
   * index 0 runs last.
   */
  private static Stack commandQueue;
  private static Stack commandSources;
  private static Stack commandStatuses;
  protected static boolean loginPending;
  /**
   * True from the moment the worker takes a command until it finds the queue empty again.
   */
  protected static boolean busy;
  /**
   * Percentage during a bulk read of a reply with known length, and -1 at all other times.
   */
  protected static int downloadProgress;
  protected static RequestProcessor instance;
  /**
   * Bytes per millisecond, measured from the first large stage-1 download and never updated after
   * that.
   */
  protected static int downloadSpeed;
  /**
   * 1 for WCDMA, 2 for EDGE, 3 for GSM; set from the device property when it is recognized,
   * otherwise from the x-network-type header.
   */
  protected static int networkType;
  /**
   * Bitrate limits per network class; defaults come from the static block and BR_LIMIT_* lines in
   * the login info overwrite them.
   */
  protected static int brLimitUmts;
  protected static int brLimitEdge;
  protected static int brLimitGprs;
  protected static int brLimitUnlimited;
  /**
   * System property names and values compared by isNotHomeNetwork and detectNetworkType.
   */
  protected static String ROAMING_PLMN_KEY;
  protected static String ROAMING_TRUE_VALUE;
  protected static String RAT_KEY;
  protected static String RAT_WCDMA;
  protected static String RAT_EDGE;
  protected static String RAT_GSM;
  /**
   * Waits until no alert or dialog is showing before reloading client data after a login.
   */
  private static Thread loginThread;
  /**
   * An entry's position is the numeric id that every case label in processResponse uses; entries 1
   * to 10 are section headers, so reordering this array renumbers all cases.
   */
  private static final String[] sectionNames;
  /**
   * Charset taken from the last reply's Content-Type; once set, it also encodes and labels every
   * later request body.
   */
  private static String responseCharset;
  private static Hashtable sectionIds;
  /**
   * The one record store kept open at a time, together with the name it was opened under.
   */
  private static RecordStore recordStore;
  /**
   * Set by cancelRequests; the worker and processResponse skip UI updates and dispatch while it is
   * set, and the worker clears it before taking the next command.
   */
  protected static boolean cancelled;
  /**
   * Held for the whole of processResponse, so other threads can wait for a parse in progress to
   * finish by briefly taking it.
   */
  private static Object responseLock;
  /**
   * Guards changes to the three command stacks together with commandLock; cancelRequests takes
   * only this lock.
   */
  private static Object pendingLock;

  /**
   * Queuing the first command also starts the worker. The query is the IMAGE_FILE string; because
   * its source is MobiiliTV.instance and requestStage is still 0, run reads it as a bundled
   * resource rather than posting it.
   */
  public RequestProcessor() {
    instance = this;
    currentVersion = parseVersion(MobiiliTV.appVersion);
    this.enqueueCommand(Localizer.getString("IMAGE_FILE"), MobiiliTV.instance, Localizer.getString("STATUS_INITIALIZING"), false, false);
  }

  /**
   * The source is this processor, so run passes the reply to a ResponseThread targeting it. With
   * dedupeLogin set, any queued command whose characters 5 to 8 match this query's (for a query
   * starting "func=Login" that is "Logi") is dropped first. Inserted at index 0, the login runs
   * after the commands already queued.
   */
  protected final void requestLogin() {
    this.enqueueCommand(MobiiliTV.buildLoginQuery(), this, Localizer.getString("STATUS_LOGIN"), false, true);
  }

  /**
   * Tells whether the subscription behind a link has to be fetched again. Locked links, links of
   * type 2 and links with both badgeCount and priority at 0 never need it. Otherwise the
   * subscription stored under badgeCount decides: if it is missing, already expired in server
   * time, or has a different priority, the answer is true. Example: badgeCount 7 and priority 2
   * against a stored subscription with priority 3 gives true.
   */
  protected static boolean needsLinkRefresh(MediaLinkItem media) {
    if (media != null) {
      if (media.locked) {
        return false;
      }

      if (media.linkType == 2) {
        return false;
      }

      if (media.badgeCount == 0 && media.priority == 0) {
        return false;
      } else {
        ServiceDetailsView subscription;
        return (subscription = (ServiceDetailsView) subscriptions.get(new Integer(media.badgeCount))) == null || subscription.updatedAt < currentServerTime() || subscription.priority != media.priority;
      }
    } else {
      return false;
    }
  }

  /**
   * Checks the subscription stored under key 0 instead of a per-link one. A null media skips the
   * exclusions; a highlighted, locked or type-2 link returns false without a lookup.
   */
  protected static boolean needsDefaultRefresh(MediaLinkItem media) {
    if (media != null) {
      if (media.highlighted) {
        return false;
      }

      if (media.locked) {
        return false;
      }

      if (media.linkType == 2) {
        return false;
      }
    }

    ServiceDetailsView subscription;
    return (subscription = (ServiceDetailsView) subscriptions.get(new Integer(0))) == null || subscription.updatedAt < currentServerTime();
  }

  /**
   * Returns the first program in stored order whose start is at or before current server time and
   * whose end is after it. Example: at 11:00, programs 10:00–11:00 and 11:00–12:00 give the second
   * one, because an end equal to now does not count. Returns null for a null channel, an empty
   * list or no match.
   */
  protected static EpgProgramItem findCurrentEpg(EpgProgramItem channel) {
    if (channel == null) {
      return null;
    } else {
      Enumeration programs;
      if (!(programs = channel.lines.elements()).hasMoreElements()) {
        return null;
      } else {
        long currentTime = currentServerTime();

        EpgProgramItem program;
        do {
          if (!programs.hasMoreElements()) {
            return null;
          }
        } while ((program = (EpgProgramItem) programs.nextElement()).startTime > currentTime || program.endTime <= currentTime);

        return program;
      }
    }
  }

  /**
   * Reads a record when data is null and writes one otherwise, returning the data written or read.
   * Any RMS failure, such as reading an id that does not exist, is caught and yields null.
   */
  protected static byte[] saveRecord(String storeName, byte[] data, int recordId) {
    try {
      synchronized (cacheLock) {
        // Only one store stays open, so a different name closes the current store before anything
        // else happens.
        if (recordStore != null && recordStore.getName() != storeName) {
          recordStore.closeRecordStore();
          recordStore = null;
        }

        // A null name only closes the open store; clearQueue uses this.
        if (storeName == null) {
          return null;
        }

        if (recordStore == null) {
          recordStore = RecordStore.openRecordStore(storeName, true);
        }

        if (data == null) {
          // Reading from an empty store returns null rather than raising an exception.
          if (recordStore.getNumRecords() == 0) {
            return null;
          } else {
            return recordStore.getRecord(recordId);
          }
        }

        // An id below the next free id already exists, so the record is overwritten in place.
        if (recordStore.getNextRecordID() > recordId) {
          recordStore.setRecord(recordId, data, 0, data.length);
          return data;
        }

        // Pads with empty records until the next add gets recordId. Example: in a new store the
        // next id is 1, so for recordId 3 two empty records take ids 1 and 2 and the data lands in
        // 3.
        while (recordStore.getNextRecordID() < recordId) {
          recordStore.addRecord(null, 0, 0);
        }

        recordStore.addRecord(data, 0, data.length);
      }

      return data;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns null for a negative index, an unknown provider, or when the icon set has no item for
   * that index.
   */
  protected static Image getProviderIcon(int providerId, int iconIndex, PlayerCanvas canvas) {
    IconSet provider;
    if (iconIndex >= 0 && (provider = (IconSet) providers.get(new Integer(providerId))) != null) {
      ImageData icon;
      return (icon = provider.getItem(iconIndex, canvas)) != null ? icon.getImage() : null;
    } else {
      return null;
    }
  }

  /**
   * style is a bit set: 8 adds the weekday name, 16 adds an unpadded day.month, 1 adds dd-mm-yyyy,
   * 2 adds HH:MM and 4 adds :SS. skipOffset removes localTimeOffset so a value from parseDateTime
   * prints as the time it was parsed from, and forceGmt formats in GMT instead of the default
   * zone.
   */
  protected static String formatDate(long timestamp, int style, boolean skipOffset, boolean forceGmt) {
    StringBuffer formatted = new StringBuffer(35);
    if (skipOffset) {
      timestamp -= localTimeOffset;
    }

    TimeZone zone = TimeZone.getDefault();
    if (forceGmt) {
      zone = TimeZone.getTimeZone("GMT");
    }

    Calendar calendar = Calendar.getInstance(zone);
    calendar.setTime(new Date(timestamp));
    if ((style & 8) == 8) {
      int i = calendar.get(Calendar.DAY_OF_WEEK) - 1;
      formatted.append(DAY_NAMES[i]);
      // Only a style of exactly 8 leaves out the space, so style 24 gives the name, a space and
      // then day.month.
      if (style != 8) {
        formatted.append(' ');
      }
    }

    // No zero padding here, so the 5th of March prints as 5.3.
    if ((style & 16) == 16) {
      formatted.append(calendar.get(Calendar.DAY_OF_MONTH));
      formatted.append('.');
      formatted.append(calendar.get(Calendar.MONTH) + 1);
    }

    int fieldValue;
    if ((style & 1) > 0) {
      if ((fieldValue = calendar.get(Calendar.DAY_OF_MONTH)) < 10) {
        formatted.append('0');
      }

      formatted.append(fieldValue);
      formatted.append('-');
      if ((fieldValue = calendar.get(Calendar.MONTH) + 1) < 10) {
        formatted.append('0');
      }

      formatted.append(fieldValue);
      formatted.append('-');
      formatted.append(calendar.get(Calendar.YEAR));
    }

    // The space is added only when both date and time are requested; style 3 gives "dd-mm-yyyy
    // HH:MM".
    if ((style & 3) == 3) {
      formatted.append(' ');
    }

    if ((style & 2) > 0) {
      if ((fieldValue = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
        formatted.append('0');
      }

      formatted.append(fieldValue);
      formatted.append(':');
      if ((fieldValue = calendar.get(Calendar.MINUTE)) < 10) {
        formatted.append('0');
      }

      formatted.append(fieldValue);
    }

    // Style 7 yields "dd-mm-yyyy HH:MM:SS", the fixed layout that parseDateTime reads.
    if ((style & 4) > 0) {
      formatted.append(':');
      if ((fieldValue = calendar.get(Calendar.SECOND)) < 10) {
        formatted.append('0');
      }

      formatted.append(fieldValue);
    }

    return formatted.toString();
  }

  /**
   * Maps the device's radio technology property to 1, 2 or 3. It returns 0 for any other value or
   * when the property is missing, since calling equalsIgnoreCase on null throws and is caught.
   */
  private static int detectNetworkType() {
    try {
      String rat;
      if ((rat = System.getProperty(RAT_KEY)).equalsIgnoreCase(RAT_WCDMA)) {
        return 1;
      }

      if (rat.equalsIgnoreCase(RAT_EDGE)) {
        return 2;
      }

      return rat.equalsIgnoreCase(RAT_GSM) ? 3 : 0;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * True when the device's "on home network" property is anything but "true". When the property
   * cannot be read, the roaming flag from the last response header is used instead.
   */
  private static boolean isNotHomeNetwork() {
    try {
      String roamingFlag = System.getProperty(ROAMING_PLMN_KEY);
      return !roamingFlag.equalsIgnoreCase(ROAMING_TRUE_VALUE);
    } catch (Exception e) {
      return roaming;
    }
  }

  /**
   * A recognized device reading replaces networkType and is remembered; 0 keeps the last known
   * type. Type 1 uses brLimitUmts, or brLimitUnlimited when forceUnlimited is set and the device
   * is on its home network. Type 2 uses brLimitEdge, and any other type uses brLimitGprs. Example:
   * type 1, forceUnlimited true and the property "true" give brLimitUnlimited.
   */
  protected static int currentBrLimit() {
    int detectedType;
    if ((detectedType = detectNetworkType()) != 0) {
      networkType = detectedType;
    }

    if (networkType == 1) {
      return forceUnlimited && !isNotHomeNetwork() ? brLimitUnlimited : brLimitUmts;
    } else {
      return networkType == 2 ? brLimitEdge : brLimitGprs;
    }
  }

  /**
   * Uses the same 1/2/3 numbering as detectNetworkType, but reads it from
   * MobiiliTV.settingsVersion; any other value selects brLimitUnlimited.
   */
  protected static int brLimitForNetwork() {
    if (MobiiliTV.settingsVersion == 1) {
      return brLimitUmts;
    } else if (MobiiliTV.settingsVersion == 2) {
      return brLimitEdge;
    } else {
      return MobiiliTV.settingsVersion == 3 ? brLimitGprs : brLimitUnlimited;
    }
  }

  /**
   * text is a millisecond offset. It is taken off serverTime to get a reference instant, and the
   * default zone's offset at that instant is added back. After this, currentServerTime returns
   * that instant advanced by device time elapsed since the sync, and localTimeOffset becomes the
   * zone offset minus the parsed offset.
   */
  private static void syncServerTime(String text) {
    TimeZone timezone = TimeZone.getDefault();
    long elapsed = Long.parseLong(text);
    long referenceTime = serverTime - elapsed;
    Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    utcCalendar.setTime(new Date(referenceTime));
    // getOffset takes era 1 (AD) and the millisecond of the day, so the result includes any
    // daylight saving in force at the reference instant.
    int dstOffset = timezone.getOffset(1, utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH), utcCalendar.get(Calendar.DAY_OF_MONTH), utcCalendar.get(Calendar.DAY_OF_WEEK), ((utcCalendar.get(Calendar.HOUR_OF_DAY) * 60 + utcCalendar.get(Calendar.MINUTE)) * 60 + utcCalendar.get(Calendar.SECOND)) * 1000 + utcCalendar.get(Calendar.MILLISECOND));
    localTimeOffset = (long) dstOffset - elapsed;
    Date utcDate = utcCalendar.getTime();
    clockDrift = System.currentTimeMillis() - ((long) dstOffset + utcDate.getTime());
  }

  /**
   * Moves forward with the device clock between syncs.
   */
  protected static long currentServerTime() {
    return System.currentTimeMillis() - clockDrift;
  }

  /**
   * Expects fixed positions "dd-mm-yyyy HH:MM:SS". The separator characters are not checked.
   * Milliseconds are set to 0. Short or non-numeric text returns 0. The result
   * always has localTimeOffset added, which formatDate undoes when skipOffset is set.
   */
  protected static long parseDateTime(String text, boolean adjustOffset) {
    TimeZone timeZone = TimeZone.getDefault();
    Calendar calendar = Calendar.getInstance(timeZone);
    long offset = 0L;
    // With adjustOffset the current device time is captured first. localTimeOffset then becomes
    // that time minus the parsed time, so the return value equals the captured device time.
    if (adjustOffset) {
      offset = calendar.getTime().getTime();
    }

    try {
      // Fields are read from fixed positions: day 0–1, month 3–4, year 6–9, hour 11–12, minute
      // 14–15 and second 17–18. Only the time zone is carried over from the calendar's starting
      // value.
      calendar.set(Calendar.SECOND, Integer.parseInt(text.substring(17, 19)));
      calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(14, 16)));
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(11, 13)));
      calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(0, 2)));
      calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(3, 5)) - 1);
      calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(6, 10)));
      calendar.set(Calendar.MILLISECOND, 0);
    } catch (Exception e) {
      return 0L;
    }

    if (adjustOffset) {
      localTimeOffset = (int) (offset - calendar.getTime().getTime());
    }

    return calendar.getTime().getTime() + localTimeOffset;
  }

  /**
   * Tries several vendor-specific system properties in a fixed order and returns the first
   * non-null value, or null when none is defined.
   */
  private static String readImei() {
    String realImei = null;
    if ((realImei = System.getProperty("com.nokia.mid.imei")) != null) {
      return realImei;
    } else if ((realImei = System.getProperty("com.sonyericsson.imei")) != null) {
      return realImei;
    } else if ((realImei = System.getProperty("com.sonyericsson.IMEI")) != null) {
      return realImei;
    } else if ((realImei = System.getProperty("com.siemens.IMEI")) != null) {
      return realImei;
    } else if ((realImei = System.getProperty("IMEI")) != null) {
      return realImei;
    } else {
      return (realImei = System.getProperty("phone.imei")) != null ? realImei : null;
    }
  }

  /**
   * Returns true once the query is queued. The stacks are changed under both locks in the same
   * order as run takes them, commandLock then pendingLock.
   */
  protected final boolean enqueueCommand(String encoded, Object source, String status, boolean allowDuplicates, boolean dedupeLogin) {
    // Starts the worker lazily on the first call, even when the query turns out to be null.
    if (this.workerThread == null) {
      this.workerThread = new Thread(this);
      this.workerThread.start();
    }

    try {
      if (encoded == null) {
        return false;
      } else {
        synchronized (commandLock) {
          // The stacks change under pendingLock too, the lock cancelRequests drains them under.
          synchronized (pendingLock) {
            String command;
            Enumeration queueEnum;
            // The match compares 4 characters from offset 5 of both strings and is case-sensitive.
            // For "func=Login..." against "func=GetData..." this compares "Logi" with "GetD", so
            // the queued command stays.
            if (dedupeLogin) {
              queueEnum = commandQueue.elements();

              while (queueEnum.hasMoreElements()) {
                if ((command = (String) queueEnum.nextElement()).regionMatches(false, 5, encoded, 5, 4)) {
                  // the three stacks are parallel, so drop the matching entry from each
                  int index = commandQueue.indexOf(command);
                  commandQueue.removeElementAt(index);
                  commandSources.removeElementAt(index);
                  commandStatuses.removeElementAt(index);
                  // the removal moved the later entries down, so the search starts again
                  queueEnum = commandQueue.elements();
                }
              }
            }

            // Retries pass true, so the failed query runs again next; ordinary commands pass false
            // and wait behind everything already queued.
            if (allowDuplicates) {
              commandQueue.push(encoded);
              commandSources.push(source);
              commandStatuses.push(status);
            } else {
              commandQueue.insertElementAt(encoded, 0);
              commandSources.insertElementAt(source, 0);
              commandStatuses.insertElementAt(status, 0);
            }

            // Wakes the worker if it is waiting on an empty queue.
            commandLock.notify();
            return true;
          }
        }
      }
    } catch (Throwable e) {
      // Any failure while queuing shows a connection error and reports false.
      MobiiliTV.showConnectionError();
      return false;
    }
  }

  /**
   * Called when a query is dropped or its reply discarded. For a GetIconsFile query the provider
   * id is everything after "provider_id=" up to the end of the query, so that parameter has to
   * come last; for example "func=GetIconsFile&provider_id=12" sets reloadPending on provider 12.
   */
  private static void markIconsForReload(String url) {
    if (url != null && url.indexOf("GetIconsFile") >= 0) {
      String providerIdStr = url.substring(url.indexOf("provider_id=") + 12, url.length());
      IconSet pendingProvider;
      if ((pendingProvider = (IconSet) providers.get(Integer.valueOf(providerIdStr))) != null) {
        pendingProvider.reloadPending = true;
      }
    }
  }

  protected static void cancelRequests() {
    // Setting the flag first means a reply already being downloaded is discarded by the worker
    // instead of being dispatched.
    cancelled = true;
    synchronized (pendingLock) {
      if (commandQueue != null) {
        // Each dropped query is passed to markIconsForReload so icon sets whose download never ran
        // can be fetched again.
        while (!commandQueue.empty()) {
          markIconsForReload((String) commandQueue.pop());
          commandSources.pop();
          commandStatuses.pop();
        }
      }

    }
  }

  /**
   * Unlike cancelRequests, this drains under commandLock, leaves cancelled unchanged and does not
   * flag icon sets.
   */
  protected static void clearQueue() {
    synchronized (commandLock) {
      if (commandQueue != null) {
        while (!commandQueue.empty()) {
          commandQueue.pop();
          commandSources.pop();
          commandStatuses.pop();
        }
      }

    }

    // Closes the cached record store.
    saveRecord(null, null, -1);
  }

  /**
   * Loops taking one command at a time, reading its reply fully into memory and dispatching it. An
   * IOException is retried until three consecutive failures, and the finally block closes the
   * streams and connection after every command.
   */
  public final void run() {
    InputStream input = null;
    OutputStream output = null;
    Thread currentThread = this.workerThread;
    int failureCount = 0;
    String query = null;
    Object source = null;

    while (currentThread == this.workerThread) {
      try {
        while (currentThread == this.workerThread && query == null) {
          synchronized (commandLock) {
            // Waits only when the queue is empty; enqueueCommand's notify ends the wait.
            if (commandQueue.empty()) {
              busy = false;
              commandLock.wait(Long.MAX_VALUE);
              // Clears the status text after each wake-up, before the next command's own text is
              // shown.
              MobiiliTV.tvCanvas.setStatusText(null);
            }

            if (cancelled) {
              // waits until a response that is still being parsed has finished
              synchronized (responseLock) {
              }
            }

            // Cleared before the next command is taken, so a cancel only affects the command that
            // was in flight when it was called.
            cancelled = false;
            synchronized (pendingLock) {
              if (!commandQueue.empty()) {
                busy = true;
                query = (String) commandQueue.pop();
                source = commandSources.pop();
                String statusMessage;
                // A null status leaves the current status text unchanged.
                if ((statusMessage = (String) commandStatuses.pop()) != null) {
                  MobiiliTV.tvCanvas.setStatusText(statusMessage);
                }
              }
            }
          }
        }

        // Leaves without sending when this thread has stopped being the worker while it waited.
        if (currentThread != this.workerThread) {
          return;
        }

        int contentLength = -1;
        String contentType;
        // Until the login info arrives, commands from MobiiliTV.instance are read as bundled
        // resources with no known length.
        if (source == MobiiliTV.instance && requestStage == 0) {
          input = Class.class.getResourceAsStream(query);
          contentType = "application/octet-stream";
        } else {
          // Each command posts to serverUrl plus serverPath; the third argument asks the
          // connection to raise timeout exceptions.
          connection = (HttpConnection) Connector.open(MobiiliTV.serverUrl + MobiiliTV.serverPath, Connector.READ_WRITE, true);
          if (connection == null) {
            throw new Exception("Connection Failed");
          }

          connection.setRequestMethod("POST");
          if (MobiiliTV.isRunning) {
            connection.setRequestProperty("Connection", "close");
          }

          // The request charset is the one from the last reply when known, otherwise the localized
          // ENCODING string, and ISO-8859-1 when that is missing or empty.
          String encoding = Localizer.getStringOrNull("ENCODING", true);
          if (responseCharset == null) {
            encoding = encoding != null && encoding.length() != 0 ? encoding : "ISO-8859-1";
          } else {
            encoding = responseCharset;
          }

          // The terminal version is added after a slash only when it is non-empty.
          connection.setRequestProperty("User-Agent", "CyvalorMobileTV/v" + MobiiliTV.appVersion + " " + MobiiliTV.terminalPlatform + (MobiiliTV.terminalVersion != null && MobiiliTV.terminalVersion.length() > 0 ? "/" + MobiiliTV.terminalVersion : ""));
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
          if (imei != null && imei.length() > 0) {
            connection.setRequestProperty("x-id", imei);
          }

          (output = connection.openOutputStream()).write(query.getBytes(encoding));
          output.close();
          output = null;
          // A non-200 code is reported to the user, but the body is still read and processed.
          int responseCode = connection.getResponseCode();
          contentType = connection.getType();
          if (responseCode != 200) {
            MobiiliTV.showStatusCode(responseCode, requestStage < 2);
          }

          // A length of -1 (unknown) sends the read through the ByteArrayOutputStream branch
          // below.
          contentLength = (int) connection.getLength();
          input = connection.openInputStream();
        }

        try {
          String headerValue;
          // Exceptions here, such as a non-numeric header value, are ignored so the command still
          // completes.
          if ((headerValue = connection.getHeaderField("x-network-type")) != null) {
            networkType = Integer.parseInt(headerValue);
          }

          if ((headerValue = connection.getHeaderField("x-network-roaming")) != null) {
            roaming = Integer.parseInt(headerValue) == 1;
          }
        } catch (Exception ignored) {
        }

        int count = 0;
        int countAtTimerStart = 0;
        int readCount = 1;
        long elapsed = 0L;
        byte[] data;
        if (contentLength > 0) {
          data = new byte[contentLength];
          // Before MobiiliTV.isStarted is true, replies are read in blocks with progress and
          // timing; after that they are read one byte at a time with neither.
          if (!MobiiliTV.isStarted) {
            while (count < contentLength && readCount > 0) {
              readCount = input.read(data, count, contentLength - count);
              count += readCount;
              // Example: contentLength 50000 and count 20000 give 100 - 30000*100/50000 = 40
              // percent.
              downloadProgress = 100 - (contentLength - count) * 100 / contentLength;
              // Timing starts only once more than 20000 bytes have arrived, so connection setup is
              // not counted in the speed.
              if (elapsed == 0L && count > 20000) {
                elapsed = System.currentTimeMillis();
                countAtTimerStart = count;
              }
            }
          } else {
            int singleValue;
            for (; count < contentLength && (singleValue = input.read()) >= 0; count++) {
              data[count] = (byte) singleValue;
            }
          }
        } else {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          int value;
          while ((value = input.read()) != -1) {
            bos.write(value);
            ++count;
            if (elapsed == 0L && count > 20000) {
              elapsed = System.currentTimeMillis();
              countAtTimerStart = count;
            }
          }

          data = bos.toByteArray();
        }

        if (elapsed > 0L) {
          elapsed = System.currentTimeMillis() - elapsed;
        }

        downloadProgress = -1;
        // Measured only for stage-1 replies larger than 30000 bytes. Example: 60000 bytes with the
        // timer started at 21000 and 390 ms elapsed give 39000 / 390 = 100 bytes per millisecond.
        if (count > 30000 && elapsed > 0L && requestStage == 1) {
          int speed = (count - countAtTimerStart) / (int) elapsed;
          if (downloadSpeed == 0) {
            downloadSpeed = speed;
          }
        }

        input.close();
        input = null;
        if (count < 0) {
          if (requestStage < 2) {
            MobiiliTV.showMessage(Localizer.getString("HTTPERROR_REQUESTFAILED"), true);
          } else {
            MobiiliTV.showMessage(Localizer.getString("HTTPERROR_REQUESTFAILED"), false);
          }
        } else if (count < contentLength) {
          if (requestStage < 2) {
            MobiiliTV.showMessage(Localizer.getString("HTTPERROR_REQUESTFAILED"), true);
          } else {
            MobiiliTV.showMessage(Localizer.getString("HTTPERROR_REQUESTFAILED"), false);
          }
        } else if (count > 0 && !cancelled) {
          if (source == null) {
            this.processResponse(data, query, contentType);
          } else {
            ResponseThread responseThread = new ResponseThread();
            responseThread.url = query;
            responseThread.data = data;
            responseThread.target = source;
            responseThread.contentType = contentType;
            responseThread.start();
          }
        }

        // Reached only after a full pass without an exception, so the retry count covers
        // consecutive failures only.
        failureCount = 0;
      } catch (IOException e) {
        // Example: the first and second IOException requeue the query on top of the stack with an
        // empty status; the third shows the error instead.
        if (++failureCount < 3 && !cancelled) {
          this.enqueueCommand(query, source, "", true, false);
        } else if (!cancelled) {
          MobiiliTV.showErrorWithFlag(e, requestStage < 2);
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (cancelled) {
          System.out.println("canceling, exception run():" + e.toString());
        } else {
          MobiiliTV.showErrorWithFlag(e, requestStage < 2);
        }
      } catch (OutOfMemoryError e) {
        // A reply too large for memory shows the out-of-memory message and the worker goes on to
        // the next command.
        MobiiliTV.showMessage(Localizer.getString("PLAYERERROR_NOMEMORY"), true);
      } catch (Throwable e) {
        if (!cancelled) {
          MobiiliTV.showErrorWithFlag(e, requestStage < 2);
        }
      } finally {
        // A cancelled icon query is flagged so its provider's icons are requested again later.
        if (cancelled) {
          markIconsForReload(query);
        }

        query = null;
        downloadProgress = -1;
        if (input != null) {
          try {
            input.close();
            input = null;
          } catch (Exception ignored) {
          }
        }

        if (output != null) {
          try {
            output.close();
            output = null;
          } catch (Exception ignored) {
          }
        }

        // Each command opens its own connection, so it is closed once the command is done.
        if (connection != null) {
          try {
            connection.close();
            connection = null;
          } catch (Exception ignored) {
          }
        }
      }
    }

    this.workerThread = null;
  }

  /**
   * Each part is zero-padded to two digits: "1.2.5" gives "01"+"02"+"05" = 10205, and "1.2" gives
   * "0102"+"00" = 10200. A string with no dot or with non-numeric parts gives 0.
   */
  private static int parseVersion(String version) {
    String res = "";

    try {
      int dotIndex1 = version.indexOf(".");
      int dotIndex2 = version.indexOf(".", dotIndex1 + 1);
      int dotIndex = dotIndex2 == -1 ? version.length() : dotIndex2;
      int num = Integer.parseInt(version.substring(0, dotIndex1));
      res = (num < 10 ? res + "0" : res) + num;
      num = Integer.parseInt(version.substring(dotIndex1 + 1, dotIndex));
      res = (num < 10 ? res + "0" : res) + num;
      String patch;
      if (dotIndex == version.length()) {
        patch = "00";
      } else {
        num = Integer.parseInt(version.substring(dotIndex + 1, version.length()));
        if (num < 10) {
          res = res + "0";
        }

        patch = String.valueOf(num);
      }

      return Integer.parseInt(res + patch);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Leading non-digits are skipped and only the first digit after the dot is kept, so "v2.13"
   * gives 2*10+1 = 21 and "3" gives 30. On a parse failure the value reached so far is returned,
   * so "2." gives 20.
   */
  protected static int parseVersionTenths(String version) {
    int tenths = 0;

    try {
      int start;
      for (start = 0; start < version.length() && !Character.isDigit(version.charAt(start)); ++start) {
      }

      if (start > 0) {
        version = version.substring(start);
      }

      int dotIndex;
      if ((dotIndex = version.indexOf(".")) > 0) {
        tenths = Integer.parseInt(version.substring(0, dotIndex)) * 10;
        if (dotIndex < version.length()) {
          tenths += Integer.parseInt("" + version.charAt(dotIndex + 1));
        }
      } else {
        tenths = Integer.parseInt(version) * 10;
      }
    } catch (Exception e) {
    }

    return tenths;
  }

  /**
   * Parses the reply line by line into the static tables and then reacts to the kind of query that
   * produced it. Returns false for a null reply, an unsupported charset or a STATUS that stops
   * processing, and true otherwise.
   */
  protected final boolean processResponse(byte[] bytes, String query, String contentType) {
    synchronized (responseLock) {
      if (bytes == null) {
        return false;
      }

      String charset = "ISO-8859-1";
      String text;
      int lineStart = 0;
      int section = 0;
      MediaLinkItem link = null;
      IconSet iconSet = null;
      ServiceDetailsView service = null;
      EpgProgramItem epg = null;
      EpgProgramItem epgList = null;
      String dateText = null;
      long programStart = 0L;
      String messageTitle = null;
      String status = null;
      try {
        // The charset runs from after "charset=" to the end of the Content-Type value and is
        // remembered for later requests.
        if (contentType != null && contentType.indexOf("charset=") > 0) {
          responseCharset = charset = contentType.substring(contentType.indexOf("charset=") + 8, contentType.length());
        }

        text = new String(bytes, charset);
      } catch (Exception e) {
        MobiiliTV.showMessage(Localizer.getString("HTTPERROR_REQUESTFAILED"), true);
        return false;
      }

      int lineEnd;
      // Lines end with CRLF; the last line may have no terminator.
      for (; lineStart < text.length(); lineStart = lineEnd + 2) {
        if ((lineEnd = text.indexOf("\r\n", lineStart)) < 0) {
          lineEnd = text.length();
        }

        try {
          String value = text.substring(lineStart, lineEnd);
          // A header line selects the section for the lines after it; an unknown header, or a
          // known key written in brackets, sets section -1, and every line is then ignored until
          // the next valid header.
          if (text.charAt(lineStart) == '[') {
            Integer sectionId;
            if ((sectionId = (Integer) sectionIds.get(value)) != null && sectionId.intValue() >= 1 && sectionId.intValue() <= 10) {
              section = sectionId.intValue();
            } else {
              System.out.println("WARNING! Section unknown!");
              section = -1;
            }
          } else {
            int separator;
            Integer key;
            // A line without "=" is looked up whole as a key and also serves as its own value.
            if ((separator = value.indexOf("=")) > 0) {
              key = (Integer) sectionIds.get(value.substring(0, separator));
              value = value.substring(separator + 1);
            } else {
              key = (Integer) sectionIds.get(value);
            }

            // Lines whose key is not in sectionNames are skipped in every section.
            if (key != null) {
              int keyId = key.intValue();
              switch (section) {
                // Section 0 is in effect before the first header, so STATUS is recognized only at
                // the top of the reply.
                case 0:
                  if (keyId == 0) {
                    status = value;
                  }
                  break;
                case 1:
                  switch (keyId) {
                    case 11:
                      MobiiliTV.alertQueue = null;
                      serverTime = parseDateTime(value, false);
                      if (isNotHomeNetwork()) {
                        // The roaming prompt appears when the SERVER_TIME line is parsed and the
                        // device is not on its home network.
                        MobiiliTV.showAlert(0, "", Localizer.getString("QUERY_ROAMINGUSAGE"), true);
                      }
                      break;
                    case 12:
                      syncServerTime(value);
                      break;
                    case 13:
                      System.out.println("Latest ver: '" + value + "'");
                      latestVersion = parseVersion(value);
                      latestVersionText = value;
                      break;
                    case 14:
                      // REQUIRED_VER is only checked for format; its parsed value is not stored.
                      parseVersion(value);
                      break;
                    case 15:
                      installUrl = value;
                      break;
                    case 16:
                      messageTitle = value;
                      break;
                    case 17:
                      // A MSG_TEXT is queued and shown only when a MSG_TITLE line came before it,
                      // and each title is used once.
                      if (messageTitle != null) {
                        if (MobiiliTV.alertQueue == null) {
                          MobiiliTV.alertQueue = new Vector();
                        }

                        MobiiliTV.alertQueue.addElement(new String[]{messageTitle, value});
                        MobiiliTV.showAlert(10, messageTitle, value, false);
                      }

                      messageTitle = null;
                      break;
                    case 53:
                      brLimitGprs = Integer.parseInt(value);
                      break;
                    case 54:
                      brLimitEdge = Integer.parseInt(value);
                      break;
                    case 55:
                      brLimitUmts = Integer.parseInt(value);
                      break;
                    case 56:
                      brLimitUnlimited = Integer.parseInt(value);
                      break;
                    case 57:
                      forceUnlimited = Integer.parseInt(value) == 1;
                      break;
                    default:
                      break;
                  }

                  // Every recognized key in the login info, whatever its kind, moves requestStage
                  // to 1 and resets the idle timer.
                  requestStage = 1;
                  IdleMonitor.resetIdle();
                  break;
                case 2:
                  switch (keyId) {
                    case 18:
                      // Each PROVIDER_ID starts a new icon set and replaces any earlier one with
                      // that id; the NAME and ICONS_CHKSUM lines after it fill this set.
                      Integer providerId = Integer.valueOf(value);
                      iconSet = new IconSet(providerId);
                      providers.put(providerId, iconSet);
                      break;
                    case 19:
                      iconSet.label = value;
                      break;
                    case 20:
                      // ICON values are only checked to be numeric; a non-numeric value goes to
                      // the per-line error handling.
                      Integer.parseInt(value);
                      break;
                    case 21:
                      iconSet.timestamp = Long.parseLong(value);
                      break;
                    default:
                      break;
                  }
                  break;
                case 3:
                  switch (keyId) {
                    case 22:
                      // SUBSCRIPTIONS lines describe one entry at a time: SERVICE_ID creates it
                      // and stores it, BUNDLE_ID sets priority, and EXPIRES sets updatedAt, the
                      // values needsLinkRefresh compares.
                      service = new ServiceDetailsView(Integer.parseInt(value));
                      subscriptions.put(new Integer(service.itemIndex), service);
                      break;
                    case 23:
                      service.priority = Integer.parseInt(value);
                      break;
                    case 24:
                      service.updatedAt = parseDateTime(value, false);
                      break;
                    default:
                      break;
                  }
                  break;
                case 4:
                  switch (keyId) {
                    case 18:
                      service.serviceIndex = Integer.parseInt(value);
                      break;
                    case 20:
                      Integer.parseInt(value);
                      break;
                    case 22:
                      // A service from the SERVICES section is not stored in any table; it stays
                      // in the local variable and is passed to the canvas after parsing.
                      service = new ServiceDetailsView(Integer.parseInt(value));
                      break;
                    case 25:
                      service.title = value;
                      break;
                    case 26:
                      service.body = value;
                      break;
                    case 27:
                      service.terms = value;
                      break;
                    case 28:
                      service.extras.addElement(value);
                      break;
                    case 29:
                      // Each BILLING_ID moves to the next price slot, and the flag is stored only
                      // while the new index is at most 14. BILLING_DESC, BILLING_PRICE and
                      // BILLING_PRICE_DESC write to the current slot only while it is below 15, so
                      // entries past the fifteenth are ignored.
                      if (service.lastPriceIndex < 14) {
                        service.priceFlags[++service.lastPriceIndex] = Integer.parseInt(value);
                      } else {
                        ++service.lastPriceIndex;
                      }
                      break;
                    case 30:
                      if (service.lastPriceIndex < 15) {
                        service.priceNames[service.lastPriceIndex] = value;
                      }
                      break;
                    case 31:
                      if (service.lastPriceIndex < 15) {
                        service.priceValues[service.lastPriceIndex] = value;
                      }
                      break;
                    case 32:
                      if (service.lastPriceIndex < 15) {
                        service.priceTexts[service.lastPriceIndex] = value;
                      }
                      break;
                    default:
                      break;
                  }
                  break;
                case 5:
                  switch (keyId) {
                    case 25:
                      epg.title = value;
                      break;
                    case 33:
                      // Each EPG_ID in the channel list creates a channel with an empty program
                      // list, stored in services; UPDATED and ENDTIME become its start and end
                      // times.
                      epg = new EpgProgramItem();
                      epg.lines = new Vector();
                      epg.programId = Integer.parseInt(value);
                      services.put(new Integer(epg.programId), epg);
                      break;
                    case 34:
                      epg.startTime = parseDateTime(value, false);
                      break;
                    case 35:
                      epg.endTime = parseDateTime(value, false);
                      break;
                    default:
                      break;
                  }
                  break;
                case 6:
                  switch (keyId) {
                    case 25:
                      epg.title = value;
                      break;
                    case 33:
                      // Selects the channel whose programs follow; an id not in services leaves
                      // epgList null and the programs are still created, but without a channel.
                      epgList = (EpgProgramItem) services.get(Integer.valueOf(value));
                      break;
                    case 36:
                      dateText = value;
                      break;
                    case 37:
                      if (dateText != null) {
                        // DATE and TIME together form the full "dd-mm-yyyy HH:MM:SS" text; TIME
                        // has no effect unless a DATE came before it.
                        programStart = parseDateTime(dateText + " " + value, false);
                      }
                      break;
                    case 38:
                      // Each PID creates a program that starts at the last DATE/TIME and is
                      // appended to the selected channel, so findCurrentEpg sees programs in reply
                      // order.
                      epg = new EpgProgramItem();
                      if (epgList != null) {
                        epgList.lines.addElement(epg);
                        epg.channelId = epgList.programId;
                      }

                      epg.programId = Integer.parseInt(value);
                      epgs.put(new Integer(epg.programId), epg);
                      epg.startTime = programStart;
                      break;
                    case 39:
                      int dotIndex;
                      // DURATION is in seconds and any fraction is dropped: "1800.5" becomes 1800,
                      // giving an end of start + 1800000 ms.
                      if ((dotIndex = value.indexOf(".")) > 0) {
                        value = value.substring(0, dotIndex);
                      }

                      epg.endTime = Integer.parseInt(value) * 1000 + epg.startTime;
                      break;
                    default:
                      break;
                  }
                  break;
                case 7:
                  // During a cancel the whole EPGDETAILS section is skipped.
                  if (!cancelled) {
                    switch (keyId) {
                      case 26:
                        if (epg != null) {
                          // DESC applies to the program selected by the last PID and then clears
                          // it, so each PID takes a single description.
                          epg.body = value;
                        }

                        epg = null;
                        break;
                      case 38:
                        epg = (EpgProgramItem) epgs.get(Integer.valueOf(value));
                        break;
                      default:
                        break;
                    }
                  }
                  break;
                case 8:
                  switch (keyId) {
                    case 18:
                      link.contentId = Integer.parseInt(value);
                      break;
                    case 20:
                      link.contextId = Integer.parseInt(value);
                      break;
                    case 22:
                      link.badgeCount = Integer.parseInt(value);
                      break;
                    case 23:
                      link.priority = Integer.parseInt(value);
                      break;
                    case 25:
                      link.title = value;
                      break;
                    case 26:
                      link.subtitle = value;
                      break;
                    case 33:
                      link.programId = Integer.parseInt(value);
                      break;
                    case 39:
                      Integer.parseInt(value);
                      break;
                    case 40:
                    case 41:
                      // VIEW_ID and LINK_ID both start a new link keyed by its id; only a VIEW_ID
                      // link is locked. The other keys in this section fill the most recent link,
                      // so one of these two has to come first.
                      link = new MediaLinkItem();
                      link.channelIndex = Integer.parseInt(value);
                      link.locked = keyId == 40;
                      links.put(new Integer(link.channelIndex), link);
                      break;
                    case 42:
                      link.listIndex = Integer.parseInt(value);
                      break;
                    case 43:
                      int dotIndex;
                      if ((dotIndex = value.indexOf(".")) > 0) {
                        value = value.substring(0, dotIndex);
                      }

                      link.rowIndex = Integer.parseInt(value);
                      break;
                    case 44:
                      link.highlighted = Integer.parseInt(value) == 1;
                      break;
                    case 45:
                      link.label = value;
                      break;
                    case 46:
                      link.homePageUrl = value;
                      break;
                    case 47:
                      if (value.charAt(0) == 'L') {
                        link.linkType = 0;
                      } else if (value.charAt(0) == 'O') {
                        link.linkType = 1;
                      } else if (value.charAt(0) == 'I') {
                        link.linkType = 2;
                      }
                      break;
                    case 48:
                      link.guideId = Integer.parseInt(value);
                      break;
                    case 49:
                      Integer.parseInt(value);
                      break;
                    case 50:
                      // Bitrates are appended in order, and values past the tenth entry are
                      // ignored.
                      if (link.maxBitrateIndex < 9) {
                        link.bitrates[++link.maxBitrateIndex] = Integer.parseInt(value);
                      }
                      break;
                    default:
                      break;
                  }
                  break;
                case 9:
                  switch (keyId) {
                    case 41:
                      int linkId = Integer.parseInt(value);
                      // Selects the link that the following INFO line describes; the linkdetails
                      // handling after parsing uses the last selected link's summary.
                      link = (MediaLinkItem) links.get(new Integer(linkId));
                      break;
                    case 51:
                      link.summary = value;
                      break;
                    default:
                      break;
                  }
                  break;
                case 10:
                  switch (keyId) {
                    case 50:
                      // MEDIA lines act right away: BITRATE sets the playback quality and URL
                      // starts playback, unless a cancel is under way.
                      if (!cancelled) {
                        MobiiliTV.tvCanvas.setQualityForBitrate(Integer.parseInt(value));
                      }
                      break;
                    case 52:
                      if (value != null && !cancelled) {
                        MobiiliTV.tvCanvas.setPendingUrl(value);
                        MobiiliTV.tvCanvas.startPlayback();
                      }
                      break;
                    default:
                      break;
                  }
                  break;
                default:
                  break;
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          System.out.println("e=" + e);
          MobiiliTV.showErrorWithFlag(e, requestStage < 2);
        } catch (Error e) {
          System.out.println("error=" + e.toString());
          MobiiliTV.showMessage(e.toString(), true);
        }
      }

      // A missing STATUS line counts as success. When a newer version with an install URL is
      // known, the update prompt is shown and processing continues whatever the status.
      if (status != null && !status.equals("OK")) {
        if (currentVersion < latestVersion && installUrl != null && installUrl.length() > 0) {
          MobiiliTV.showAlert(6, "", Localizer.formatString("QUERY_UPDATENOW", new String[]{latestVersionText}), true);
        } else {
          if (status.equals("UPDATED")) {
            MobiiliTV.showMessage(status, requestStage < 2);
            return false;
          }

          if (status.equals("EXPIRED")) {
            MobiiliTV.showMessage(status, requestStage < 2);
            return false;
          }

          // Every other non-OK status stops processing, except for icon file replies, which
          // continue so their data is still handled.
          if (query == null || !query.startsWith("func=GetIconsFile&provider_id=")) {
            MobiiliTV.showMessage(status, requestStage < 2);
            return false;
          }
        }
      }

      // The full client data reply moves requestStage to 2.
      if (query.startsWith("func=GetData&providers=1&subscriptions=1&links=1&epglist=1&epg=0&start=")) {
        requestStage = 2;
      } else if (query.startsWith("func=Login") && requestStage != 1) {
        MobiiliTV.showMessage(Localizer.getString("HTTPERROR_REQUESTFAILED"), true);
      } else if (query.startsWith("func=Login") && requestStage == 1) {
        loginPending = true;
        loginThread = new Thread() {
          public final void run() {
            // Polls every 500 ms so that client data is reloaded only after the user has dismissed
            // every alert and dialog.
            while (!MobiiliTV.isAlertStackEmpty() || PlayerCanvas.dialogVisible || PlayerCanvas.dialogModal) {
              try {
                Thread.sleep(500L);
              } catch (Exception ignored) {
              }
            }

            resetClientData();
          }
        };
        loginThread.start();
      } else if (epgList == null && !PlayerCanvas.searchingDays || query == null || !query.startsWith("func=GetData") || query.indexOf("&epg_id=") <= 0 || query.indexOf("&start=") <= 0) {
        // An EPG day query whose channel was not found leaves EPG mode and puts back the back
        // commands.
        if (epgList == null && query != null && query.startsWith("func=GetData") && query.indexOf("&epg_id=") > 0 && query.indexOf("&start=") > 0) {
          if (!cancelled) {
            PlayerCanvas.loadingFlag = false;
            PlayerCanvas.epgMode = false;
            PlayerCanvas.epgLoading = true;
            MobiiliTV.mainCanvas.setBackCommands();
          }
        } else if (query.startsWith("func=GetData&epgdetails")) {
          PlayerCanvas.loadingFlag = false;
          if (!cancelled) {
            MobiiliTV.mainCanvas.setProgramCommands(null);
          }
        } else if (query.startsWith("func=GetData&linkdetails")) {
          PlayerCanvas.loadingFlag = false;
          if (!cancelled) {
            // Opens the view with the summary of the last link selected in LINKDETAILS.
            MobiiliTV.mainCanvas.openLinkView(link.summary);
          }
        }
      } else if (!cancelled) {
        PlayerCanvas.epgMode = false;
        PlayerCanvas.epgLoading = false;
        MobiiliTV.mainCanvas.loadEpgDay(epgList, !PlayerCanvas.searchingDays);
      }

      // A service without an expiry but with price entries comes from a SERVICES reply and is
      // shown for purchase; one with an expiry comes from a SUBSCRIPTIONS reply and returns the
      // canvas to its state after playback.
      if (service != null && service.updatedAt == 0L && service.lastPriceIndex >= 0) {
        MobiiliTV.mainCanvas.setStatusMessage(null);
        if (!cancelled) {
          MobiiliTV.notifyCanvas(service);
        }
      } else if (service != null && service.updatedAt > 0L) {
        MobiiliTV.mainCanvas.setStatusMessage(null);
        PlayerCanvas.loadingFlag = false;
        MobiiliTV.mainCanvas.restoreAfterPlayback();
      }

      return true;
    }
  }

  /**
   * Starts a fresh data load after a login: every table is replaced and the full GetData request
   * is queued behind any commands already waiting.
   */
  protected final void resetClientData() {
    PlayerCanvas.zapping = false;
    PlayerCanvas.seekMode = false;
    PlayerCanvas.resetLists();
    // The provider stored under -1 survives the reset; all other providers are dropped.
    Object defaultProvider = providers.get(new Integer(-1));
    providers = new Hashtable();
    providers.put(new Integer(-1), defaultProvider);
    links = new Hashtable();
    subscriptions = new Hashtable();
    services = new Hashtable();
    epgs = new Hashtable();
    MobiiliTV.mainCanvas.setStatusMessage(null);
    this.enqueueCommand("func=GetData&providers=1&subscriptions=1&links=1&epglist=1&epg=0&start=" + currentDayStamp(), MobiiliTV.instance, Localizer.getString("STATUS_REQUESTINGCLIENTDATA"), false, false);
  }

  /**
   * Builds the start stamp of the current TV day, which begins at 05:00 server time. Example: at
   * 03:10 the time lies between that day's 00:00:00 and 05:00:00, so the stamp uses the previous
   * day's date with " 05:00:00".
   */
  private static String currentDayStamp() {
    long now = currentServerTime();
    // skipOffset undoes the localTimeOffset that parseDateTime adds, so the date text and the two
    // parsed bounds compare on the same scale as now.
    String day = formatDate(now, 1, true, false);
    String stamp = day + " 05:00:00";
    long midnight = parseDateTime(day + " 00:00:00", false);
    long fiveAm = parseDateTime(stamp, false);
    if (now >= midnight && now <= fiveAm) {
      day = formatDate(now - PlayerCanvas.DAY_MILLIS, 1, true, false);
      stamp = day + " 05:00:00";
    }

    return stamp;
  }

  /**
   * The stamp from currentDayStamp, parsed back into milliseconds.
   */
  protected static long dayStartMillis() {
    return parseDateTime(currentDayStamp(), false);
  }

  static {
    latestVersion = 0;
    latestVersionText = "";
    installUrl = null;
    roaming = false;
    forceUnlimited = false;
    providers = new Hashtable();
    links = new Hashtable();
    subscriptions = new Hashtable();
    services = new Hashtable();
    epgs = new Hashtable();
    DAY_NAMES = new String[]{"Su", "Ma", "Ti", "Ke", "To", "Pe", "La"};
    requestStage = 0;
    imei = readImei();
    cacheLock = new Object();
    commandLock = new Object();
    commandQueue = new Stack();
    commandSources = new Stack();
    commandStatuses = new Stack();
    loginPending = true;
    busy = false;
    downloadProgress = -1;
    instance = null;
    // Until a header or the device reports otherwise, the network counts as type 3, which
    // currentBrLimit maps to brLimitGprs.
    networkType = 3;
    brLimitUmts = 110;
    brLimitEdge = 49;
    brLimitGprs = 27;
    // Unlimited mode uses the UMTS limit until BR_LIMIT_UNLIMITED is received.
    brLimitUnlimited = brLimitUmts;
    ROAMING_PLMN_KEY = "com.sonyericsson.net.isonhomeplmn";
    ROAMING_TRUE_VALUE = "true";
    RAT_KEY = "com.sonyericsson.net.rat";
    RAT_WCDMA = "WCDMA";
    RAT_EDGE = "EDGE";
    RAT_GSM = "GSM";
    loginThread = null;
    sectionNames = new String[]{"STATUS", "[LOGININFO]", "[PROVIDERS]", "[SUBSCRIPTIONS]", "[SERVICES]", "[EPGLIST]", "[EPG]", "[EPGDETAILS]", "[LINKS]", "[LINKDETAILS]", "[MEDIA]", "SERVER_TIME", "SERVER_TIME_OFFSET", "LATEST_VER", "REQUIRED_VER", "INSTALL_URL", "MSG_TITLE", "MSG_TEXT", "PROVIDER_ID", "NAME", "ICON", "ICONS_CHKSUM", "SERVICE_ID", "BUNDLE_ID", "EXPIRES", "TITLE", "DESC", "TERMS", "CONTENT", "BILLING_ID", "BILLING_DESC", "BILLING_PRICE", "BILLING_PRICE_DESC", "EPG_ID", "UPDATED", "ENDTIME", "DATE", "TIME", "PID", "DURATION", "VIEW_ID", "LINK_ID", "PARENT_ID", "ORDER", "FREELINK", "PLAY_PARAM", "HOMEPAGE", "TYPE", "DETAILS_ID", "OFFSET", "BITRATE", "INFO", "URL", "BR_LIMIT_GPRS", "BR_LIMIT_EDGE", "BR_LIMIT_UMTS", "BR_LIMIT_UNLIMITED", "FORCE_UNLIMITED_MODE"};
    responseCharset = null;
    sectionIds = new Hashtable();
    // Maps each name to its position, which is how processResponse turns headers and keys into the
    // numbers its switch statements use.
    for (int index = 0; index < sectionNames.length; index++) {
      sectionIds.put(sectionNames[index], new Integer(index));
    }

    recordStore = null;
    cancelled = false;
    responseLock = new Object();
    pendingLock = new Object();
  }
}
