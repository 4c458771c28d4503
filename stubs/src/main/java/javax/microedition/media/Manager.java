// Stands in for the phone's JSR-135 media Manager, replacing MicroEmulator's own (first on the class
// path), whose createPlayer(String) gives null for any URL. HTTP locators get an HttpPlayer; the other
// members behave as MicroEmulator's do (its tone player calls playTone).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String[] CONTENT_TYPES = { "video/3gpp", "video/mp4" };

    private static final PCTone pcTone = new PCTone();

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

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
