// Stands in for the phone's JSR-135 media Manager, replacing MicroEmulator's own (first on the class
// path), whose createPlayer(String) gives null for any URL. HTTP locators get an HttpPlayer. The
// members the MIDlet calls.
package javax.microedition.media;

import java.io.IOException;

import org.microemu.MIDletBridge;

public final class Manager {
    private static final String[] CONTENT_TYPES = { "video/3gpp", "video/mp4" };

    public static String[] getSupportedContentTypes(String protocol) {
        return protocol == null || protocol.equals("http") ? CONTENT_TYPES.clone() : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        for (String type : getSupportedContentTypes(null))
            if (contentType == null || contentType.equals(type))
                return new String[] { "http" };
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null)
            throw new IllegalArgumentException("locator is null");
        if (!locator.startsWith("http://"))
            throw new MediaException("Player cannot be created for " + locator);
        Player player = new HttpPlayer(locator);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
