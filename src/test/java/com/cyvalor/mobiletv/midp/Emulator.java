package com.cyvalor.mobiletv.midp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.UIFactory;

import tvserver.TvServer;

/**
 * Test helper: the TV server stand-in on 127.0.0.1:9200 and MicroEmulator headless in this JVM,
 * running target/MobiiliTV.jad with --rms memory. One per test class (MicroEmulator keeps static
 * state; surefire gives each test class a fresh JVM): start it in @BeforeClass, stop it in @AfterClass.
 *
 * MicroEmulator loads the MIDlet's classes with its own class loader, so tests reach them by name:
 * get/set/call take an object, or a class name (String) for static members.
 */
public final class Emulator {
    public static final String JAD = "target/MobiiliTV.jad";

    public final TvServer server;

    /** The class loader of the running MIDlet's classes. */
    public final ClassLoader loader;

    private Emulator(TvServer server) {
        this.server = server;
        // relaxed (not system): classes a phone has beside the MIDP API (com.nokia.mid.ui) come from the class path.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "relaxed", "--device", Phone.class.getName(), new File(JAD).getAbsoluteFile().toURI().toString() });
        this.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** MicroEmulator's own device, whose displays queue their events in a Dispatcher. */
    public static class Phone extends J2SEDevice {
        private UIFactory ui;

        @Override
        public UIFactory getUIFactory() {
            if (ui == null) {
                UIFactory own = ui = super.getUIFactory(); // making the proxy loads Alert, whose static Command asks for it
                ui = (UIFactory) Proxy.newProxyInstance(UIFactory.class.getClassLoader(), new Class<?>[] { UIFactory.class },
                        (proxy, method, args) -> method.getName().equals("createEventDispatcher") ? Dispatcher.start() : method.invoke(own, args));
            }
            return ui;
        }
    }

    /**
     * MicroEmulator's event queue, but a repaint that meets the event thread taking the pending paint is put
     * again: put reads that paint twice, and the event thread clears it under another lock, so the MIDlet's
     * repaint threw a NullPointerException now and then.
     */
    static class Dispatcher extends EventDispatcher {
        static Dispatcher start() {
            Dispatcher dispatcher = new Dispatcher();
            Thread thread = new Thread(dispatcher, EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }

        @Override
        public void put(Event event) {
            try {
                super.put(event);
            } catch (NullPointerException paintTaken) {
                super.put(event);
            }
        }
    }

    /** Starts the server on stubs/tvserver.txt, then the MIDlet (its startApp has run on return). */
    public static Emulator start() {
        return start("stubs/tvserver.txt");
    }

    /** Starts the server on the data file, paid for these subscriptions, then the MIDlet. */
    public static Emulator start(String dataFile, String[]... paid) {
        return new Emulator(server(9200, dataFile, paid));
    }

    /** The master subscription, paid until 2030: {SERVICE_ID, BUNDLE_ID, EXPIRES}. */
    public static final String[] MASTER = { "0", "0", "31-12-2030 23:59:59" };

    /** Writes stubs/tvserver.txt to the file with these switches on ("KEY" as written, "KEY=value"). */
    public static void data(String file, String... on) throws IOException {
        String s = new String(Files.readAllBytes(Paths.get("stubs/tvserver.txt")), StandardCharsets.UTF_8);
        for (String k : on)
            s = s.replaceFirst("(?m)^#?(" + k.split("=")[0] + "=.*)$", k.contains("=") ? Matcher.quoteReplacement(k) : "$1");
        Files.write(Paths.get(file), s.getBytes(StandardCharsets.UTF_8));
    }

    /** The TV server stand-in; its billing is never paid, so paid subscriptions come from the tests alone. */
    public static TvServer server(int port, String dataFile, String[]... paid) {
        return paid.length == 0 ? TvServer.start(port, dataFile) : new TvServer(port, dataFile) {
            @Override
            protected String[][] subscriptions() {
                return paid;
            }
        };
    }

    /** Destroys the MIDlet (which closes its players) and stops the server. */
    public void stop() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            server.stop();
        }
    }

    public Class<?> cls(String className) {
        try {
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The Displayable the phone shows now. */
    public Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new IllegalArgumentException("no field " + name + " in " + c);
    }

    private Class<?> classOf(Object target) {
        return target instanceof String ? cls((String) target) : target.getClass();
    }

    /** A field's value: of the object, or the static field of the class named by a String. */
    public Object get(Object target, String field) {
        try {
            return field(classOf(target), field).get(target instanceof String ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public void set(Object target, String field, Object value) {
        try {
            field(classOf(target), field).set(target instanceof String ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method (any access) on this thread; a String target names the class of a static method. */
    public Object call(Object target, String method, Object... args) {
        Class<?> c = classOf(target);
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                                : new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
        throw new IllegalArgumentException("no method " + method + " for " + args.length + " arguments in " + c);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length)
            return false;
        for (int i = 0; i < types.length; i++)
            if (args[i] == null ? types[i].isPrimitive()
                    : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]))
                return false;
        return true;
    }

    /** Runs the task on the MIDlet's display event thread (where keys and paints run) and waits for it. */
    public void onUi(Runnable task) {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                task.run();
            } catch (Throwable t) { // a throw would end MicroEmulator's event thread
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS))
                throw new AssertionError("display event thread busy for 10 s");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null)
            throw new AssertionError("on the display thread", failure[0]);
    }

    /** Presses and releases a phone button by its name in the device (SOFT1, SOFT2, UP, SELECT, 5, ...). */
    public void press(String button) {
        press(b -> b.getName().equals(button), button);
    }

    /** Presses and releases the phone button of this key code (Canvas.KEY_NUM5, -6 for SOFT1, ...). */
    public void press(int keyCode) {
        press(b -> b.getKeyCode() == keyCode, keyCode);
    }

    /**
     * Goes MicroEmulator's own input path, as a click on the phone's button does: a soft button of a
     * Canvas that is not full screen runs its command on this thread, other keys reach the current
     * Canvas's keyPressed/keyReleased on the event thread. Returns when they have been handled.
     */
    private void press(Predicate<J2SEButton> which, Object name) {
        settle();
        J2SEButton button = null;
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (which.test((J2SEButton) b))
                button = (J2SEButton) b;
        if (button == null)
            throw new IllegalArgumentException("no button " + name);
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button, '\0');
        input.buttonReleased(button, '\0');
        try {
            Thread.sleep(100); // the device sends a key release 50 ms late
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        onUi(() -> { });
    }

    /** Runs the current screen's command of this label, as choosing it by soft key or menu does. */
    public void command(String label) {
        try { // a screen's commands are set just after its rows, which a test can outrun
            waitFor(() -> ((Vector<?>) call(current(), "getCommands")).stream().anyMatch(c -> ((Command) c).getLabel().equals(label)), 5000);
        } catch (AssertionError notThere) {
        }
        settle();
        Displayable shown = current();
        for (Object c : (Vector<?>) call(shown, "getCommands"))
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, shown);
                onUi(() -> { });
                return;
            }
        throw new IllegalArgumentException("no command " + label + " on " + shown);
    }

    /** Waits for the alert queue's lock: showNextAlert holds it until the shown alert's type is set, which a test can outrun. */
    private void settle() {
        synchronized (get("com.cyvalor.mobiletv.midp.MobiiliTV", "alertStack")) {
        }
    }

    /** The phone's screen as it looks now (soft key labels included unless full screen). */
    public BufferedImage screen() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage image = new BufferedImage(display.getFullWidth(), display.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        onUi(() -> {
            Graphics2D g = image.createGraphics();
            if (!display.isFullScreenMode())
                display.paintControls(g);
            display.paintDisplayable(g, 0, 0, image.getWidth(), image.getHeight());
            g.dispose();
        });
        return image;
    }

    /** Waits until the condition holds (a condition that throws counts as not yet); fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                if (condition.getAsBoolean())
                    return;
            } catch (RuntimeException notYet) {
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
