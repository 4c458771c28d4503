// Stands in for the phone's JSR-135 player of HTTP video streams (what Manager.createPlayer gives):
// it really opens the URL, reads the stream's bytes while started, keeps the JSR-135 states, the
// media time and the listeners, and offers a VolumeControl and a VideoControl. It draws no picture.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

final class HttpPlayer implements Player, Runnable {
    private final String locator;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    /** Listeners hear of events on this thread, in order. */
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "player events");
        t.setDaemon(true);
        return t;
    });
    private final Control[] controls = { new Volume(), new Video() };
    private int state = UNREALIZED;
    private HttpURLConnection connection;
    private InputStream stream;
    private String contentType;
    private boolean ended;
    private Thread reader;
    /** Bytes read from the stream so far. */
    long bytesRead;
    /** Media time in microseconds up to the last start, and the clock (ms) at that start. */
    private long mediaTime, startedAt;

    HttpPlayer(String locator) {
        this.locator = locator;
    }

    private void checkOpen() {
        if (state == CLOSED)
            throw new IllegalStateException("player closed");
    }

    private void checkRealized() {
        checkOpen();
        if (state == UNREALIZED)
            throw new IllegalStateException("player not realized");
    }

    /** Queues the event for the listeners; after CLOSED there are none. */
    private synchronized void post(String event, Object data) {
        if (events.isShutdown())
            return;
        PlayerListener[] to = listeners.toArray(new PlayerListener[0]);
        events.execute(() -> {
            for (PlayerListener l : to)
                l.playerUpdate(this, event, data);
        });
    }

    /** Opens the connection; only a 200 answer can be played. */
    private void open() throws MediaException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(locator).openConnection();
            c.setConnectTimeout(10000);
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                c.disconnect();
                throw new MediaException("HTTP " + code + " for " + locator);
            }
            connection = c;
            contentType = c.getContentType();
            stream = c.getInputStream();
            ended = false;
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            open();
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED)
            return;
        if (ended) { // played to the end: from the beginning again
            connection.disconnect();
            open();
            mediaTime = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        if (reader == null) {
            reader = new Thread(this, "player reader");
            reader.setDaemon(true);
            reader.start();
        }
        notifyAll();
        post(PlayerListener.STARTED, getMediaTime());
    }

    /** Leaves STARTED for PREFETCHED, keeping the media time reached. */
    private void pause(String event) {
        mediaTime = getMediaTime();
        state = PREFETCHED;
        post(event, mediaTime);
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED)
            pause(PlayerListener.STOPPED);
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED)
            pause(PlayerListener.STOPPED);
        if (state == PREFETCHED)
            state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED)
            return;
        state = CLOSED;
        if (connection != null)
            connection.disconnect();
        notifyAll();
        post(PlayerListener.CLOSED, null);
        events.shutdown();
        MIDletBridge.removeMediaPlayer(this);
    }

    /** The reader thread: reads the stream while started, waits while not. */
    public void run() {
        byte[] buffer = new byte[4096];
        while (true) {
            InputStream in;
            synchronized (this) {
                while (state != CLOSED && (state != STARTED || ended))
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                if (state == CLOSED)
                    return;
                in = stream;
            }
            int n;
            try {
                n = in.read(buffer);
            } catch (IOException e) {
                synchronized (this) {
                    if (state == CLOSED || in != stream)
                        continue;
                    post(PlayerListener.ERROR, e.toString());
                    close();
                    return;
                }
            }
            synchronized (this) {
                if (in != stream)
                    continue;
                if (n > 0)
                    bytesRead += n;
                else if (n < 0) {
                    ended = true;
                    if (state == STARTED)
                        pause(PlayerListener.END_OF_MEDIA);
                }
            }
        }
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        mediaTime = Math.max(0, now);
        startedAt = System.currentTimeMillis();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkOpen();
        return state == STARTED ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Always TIME_UNKNOWN in this stub, whereas a real JSR-135 player reports the length of media
     * whose length it knows.
     */
    public long getDuration() {
        checkOpen();
        return TIME_UNKNOWN; // a live stream
    }

    public synchronized String getContentType() {
        checkRealized();
        return contentType;
    }

    /**
     * The count is checked but then ignored, so the stream plays once. A real player plays it
     * count times, or loops with -1.
     */
    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (state == STARTED)
            throw new IllegalStateException("player started");
        if (count == 0)
            throw new IllegalArgumentException("loop count 0");
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null)
            listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        return controls.clone();
    }

    /** A control by its interface name, with or without the javax.microedition.media.control package. */
    public Control getControl(String type) {
        checkRealized();
        String name = type.indexOf('.') < 0 ? "javax.microedition.media.control." + type : type;
        for (Control c : controls)
            if (c.getClass().getInterfaces()[0].getName().equals(name))
                return c;
        return null;
    }

    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        /**
         * Level and mute are kept and announced to listeners, but no sound changes, since this
         * stub plays none.
         */
        public synchronized int setLevel(int level) {
            int old = this.level;
            this.level = Math.max(0, Math.min(100, level));
            if (old != this.level)
                post(PlayerListener.VOLUME_CHANGED, this);
            return this.level;
        }

        public synchronized int getLevel() {
            return level;
        }

        public synchronized void setMute(boolean mute) {
            if (muted != mute) {
                muted = mute;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public synchronized boolean isMuted() {
            return muted;
        }
    }

    /** Keeps the canvas, place, size and visibility; shows nothing. */
    private final class Video implements VideoControl {
        private Canvas canvas;
        private int x, y, width, height;
        private boolean visible;

        public synchronized Object initDisplayMode(int mode, Object container) {
            if (canvas != null)
                throw new IllegalStateException("display mode already set");
            // Only USE_DIRECT_VIDEO on a Canvas is accepted. A real player also offers
            // USE_GUI_PRIMITIVE, which this stub refuses with IllegalArgumentException.
            if (mode != USE_DIRECT_VIDEO || !(container instanceof Canvas))
                throw new IllegalArgumentException("display mode " + mode + " " + container);
            canvas = (Canvas) container;
            width = canvas.getWidth();
            height = canvas.getHeight();
            return null;
        }

        private void checkMode() {
            if (canvas == null)
                throw new IllegalStateException("initDisplayMode not called");
        }

        public synchronized void setDisplayLocation(int x, int y) {
            checkMode();
            this.x = x;
            this.y = y;
        }

        public synchronized void setDisplaySize(int width, int height) throws MediaException {
            checkMode();
            if (width < 1 || height < 1)
                throw new IllegalArgumentException("size " + width + "x" + height);
            this.width = width;
            this.height = height;
        }

        public synchronized void setVisible(boolean visible) {
            checkMode();
            this.visible = visible;
        }
    }
}
