package com.cyvalor.mobiletv.midp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;

/**
 * Base of the UI job tests (no tests of its own): the emulator, the server's request log (the
 * server prints each request it gets), and steps a user takes on the main canvas.
 */
public abstract class PhoneTest {
    static final String APP = "com.cyvalor.mobiletv.midp.MobiiliTV", CANVAS = "com.cyvalor.mobiletv.midp.PlayerCanvas",
            RP = "com.cyvalor.mobiletv.midp.RequestProcessor";
    static final StringBuffer log = new StringBuffer();
    static Emulator phone;

    static void start(String dataFile, String[]... paid) {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new FilterOutputStream(out) {
            public void write(int b) throws IOException {
                log.append((char) b);
                out.write(b);
            }
        }, true));
        phone = Emulator.start(dataFile, paid);
    }

    @Before
    public void clearLog() {
        log.setLength(0);
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    static boolean requested(String query) {
        return log.toString().contains("Server " + query + "\n");
    }

    static Object main() {
        return phone.get(APP, "mainCanvas");
    }

    static Vector<?> rows() {
        return (Vector<?>) phone.get(CANVAS, "items");
    }

    /** Answers the alert of this type with a command of MobiiliTV (yesCommand, noCommand, ...). */
    static Alert answer(int type, String command) {
        Emulator.waitFor(() -> phone.current() instanceof Alert && phone.get(APP, "currentAlertType").equals(type), 10000);
        Alert alert = (Alert) phone.current();
        phone.call(phone.get(APP, "instance"), "commandAction", phone.get(APP, command), alert);
        phone.onUi(() -> { });
        return alert;
    }

    /** The text of the timed notice (alert type 12), once it has closed by itself. */
    static String notice() {
        Emulator.waitFor(() -> phone.current() instanceof Alert && phone.get(APP, "currentAlertType").equals(12), 5000);
        Alert alert = (Alert) phone.current();
        Emulator.waitFor(() -> phone.current() == main(), 5000);
        return alert.getString();
    }

    /** Waits until the canvas's request has been answered and its answer handled (under responseLock). */
    static void waitIdle() {
        do {
            Emulator.waitFor(() -> !(Boolean) phone.get(CANVAS, "loadingFlag") && phone.current() == main(), 10000);
            synchronized (phone.get(RP, "responseLock")) {
            }
        } while ((Boolean) phone.get(CANVAS, "loadingFlag"));
        phone.onUi(() -> { });
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Object c : (Vector<?>) phone.call(main(), "getCommands"))
            labels.add(((Command) c).getLabel());
        return labels;
    }

    static void toRoot() {
        while (labels().contains("Takaisin"))
            phone.command("Takaisin");
    }

    /** FIRE opens the selected row's popup; then RIGHT to its action (0 first) and FIRE runs it. */
    static void popup(int action) {
        phone.press("SELECT");
        for (int i = 0; i < action; i++)
            phone.press("RIGHT");
        phone.screen(); // the popup's paint chooses its action
        phone.press("SELECT");
    }

    /** Runs the popup action of a row of folder 10 (11 Uutiset, 12 Urheilu, 13 Pohjoinen, 14 Elokuvakanava Plus). */
    static void runAction(int row, int action) {
        toRoot();
        select(0);
        phone.press("SELECT");
        select(row);
        popup(action);
    }

    /** DOWN to this row of the list shown. */
    static void select(int row) {
        for (int i = (row - (Integer) phone.get(CANVAS, "selectedIndex") + rows().size()) % rows().size(); i > 0; i--)
            phone.press("DOWN");
    }

    /** What a row or view paints: its strings and images. */
    static List<Object> drawn(Object view) {
        List<Object> drawn = new ArrayList<>();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) { drawn.add(s); }
            public void drawImage(Image i, int x, int y, int anchor) { drawn.add(i); }
            public void setColor(int rgb) { }
            public void setFont(Font f) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
        };
        Font font = Font.getDefaultFont();
        phone.call(view, "paintExpandable", g, 0, 0, 176, 1000, font, font, false, 1, false);
        return drawn;
    }
}
