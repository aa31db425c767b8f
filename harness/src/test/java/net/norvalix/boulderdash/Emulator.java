package net.norvalix.boulderdash;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator without a window, in this process. Each start loads the
 * build's classes afresh in the emulator's MIDlet class loader, as a phone starts the application
 * anew, so the game is reached by reflection; record stores are files under
 * target/emulator-home, kept across a restart and wiped by a fresh start.
 */
public final class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    private static final File HOME = new File("target/emulator-home").getAbsoluteFile();

    static {
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("java.awt.headless", "true");
    }

    private final int width, height;
    private final String[] extra;
    private MIDlet midlet;

    private Emulator(int width, int height, String[] extra) {
        this.width = width;
        this.height = height;
        this.extra = extra;
    }

    /**
     * Starts the build's MIDlet on a phone of the given screen with empty record stores; extra
     * emulator arguments (such as --device with a descriptor on the class path) go before the
     * MIDlet.
     */
    public static Emulator start(int width, int height, String... extra) throws Exception {
        delete(new File(HOME, ".microemulator"));
        Emulator phone = new Emulator(width, height, extra);
        phone.launch();
        return phone;
    }

    /** Ends the MIDlet and starts it again; the record stores stay. */
    public Emulator restart() throws Exception {
        stop();
        launch();
        return this;
    }

    /** Threads of MIDlets started before this one, which a destroyed MIDlet may leave behind. */
    private static final java.util.Set<Thread> stale = new java.util.HashSet<Thread>();

    private void launch() throws Exception {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (e.getKey() != Thread.currentThread()
                        && frame.getClassName().startsWith("net.norvalix.boulderdash.")) {
                    stale.add(e.getKey());
                }
            }
        }
        StringBuilder path = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.matches(".*(microemu|junit|hamcrest|asm-|test-classes|surefire).*")) {
                continue;
            }
            path.append(path.length() == 0 ? "" : File.pathSeparator).append(entry);
        }
        List<String> args = new ArrayList<String>(java.util.Arrays.asList("--rms", "file", "--appclasspath",
            path.toString(), "--resizableDevice", "" + width, "" + height));
        args.addAll(java.util.Arrays.asList(extra));
        args.add("net.norvalix.boulderdash.BoulderDashMIDlet");
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet to start", 10000, new Callable<Boolean>() {
            public Boolean call() {
                MIDletContext context = MIDletBridge.getMIDletContext();
                return context != null && !context.isLauncher() && current() != null;
            }
        });
        midlet = MIDletBridge.getMIDletContext().getMIDlet();
    }

    /** Waits through a splash or intro to the main menu, pressing '0', which no menu takes. */
    public Emulator toMenu() throws Exception {
        for (int i = 0; i < 100 && !running("BoulderDashCanvas", "runMenu"); i++) {
            press('0');
        }
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        return this;
    }

    /** Ends the MIDlet as the phone does, with its threads. */
    public void stop() {
        MIDletContext context = MIDletBridge.getMIDletContext();
        if (context != null && !context.isLauncher()) {
            try {
                context.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
            }
            MIDletBridge.destroyMIDletContext(context);
        }
        sleep(200);
    }

    /** True once the MIDlet has called notifyDestroyed and the phone is back at its launcher. */
    public boolean ended() {
        MIDletContext context = MIDletBridge.getMIDletContext();
        return context == null || context.isLauncher() || context.getMIDlet() != midlet;
    }

    /** The phone asks the MIDlet to pause, as when a call comes in. */
    public void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /**
     * The phone pauses the app in a cave and resumes it, as for a call, then once more on the main
     * menu that follows: the app must still run.
     */
    public void pauseAndResumeCave() throws Exception {
        pauseApp();
        waitIn("BoulderDashCanvas", "runMenu", 5000);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        sleep(500);
        if (ended() || !running("BoulderDashCanvas", "runMenu")) {
            throw new AssertionError("the main menu is gone after the phone resumed the app");
        }
    }

    public MIDlet midlet() {
        return midlet;
    }

    public Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null
            : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key as the phone sends it. */
    public void press(int keyCode) {
        hold(keyCode, 120);
        sleep(120);
    }

    public void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public void hold(int keyCode, long ms) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        sleep(ms);
        display.keyReleased(keyCode);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits until the condition holds, failing the test after ms. */
    public static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = Boolean.FALSE;
            } catch (OutOfMemoryError e) {
                ok = Boolean.FALSE;
            }
            if (Boolean.TRUE.equals(ok)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    /** True while a thread of the running MIDlet runs the named method of the named class: the screen it shows. */
    public static boolean running(String simpleName, String method) {
        java.util.Map<Thread, StackTraceElement[]> stacks = null;
        while (stacks == null) {
            try {
                stacks = Thread.getAllStackTraces();
            } catch (OutOfMemoryError e) {
                // The game's collectGarbage takes the whole free heap for a moment: ask again.
                sleep(20);
            }
        }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : stacks.entrySet()) {
            if (stale.contains(e.getKey())) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("net.norvalix.boulderdash." + simpleName)
                        && frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until a thread of the game runs the named method. */
    public static void waitIn(final String simpleName, final String method, long ms) throws Exception {
        waitFor(simpleName + "." + method, ms, new Callable<Boolean>() {
            public Boolean call() {
                return running(simpleName, method);
            }
        });
    }

    /** A class of the running build, as its MIDlet loaded it. */
    public Class<?> type(String simpleName) throws ClassNotFoundException {
        return Class.forName("net.norvalix.boulderdash." + simpleName, true,
            midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object of the game, whatever its access. */
    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** A static field of a class of the running build. */
    public Object getStatic(String simpleName, String name) throws Exception {
        return field(type(simpleName), name).get(null);
    }


    /** Calls a method of the game by name, whatever its access. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The records of a record store of the running MIDlet, by record id from 1; null if none. */
    public List<byte[]> records(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        boolean found = false;
        for (int i = 0; names != null && i < names.length; i++) {
            found |= names[i].equals(store);
        }
        if (!found) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            List<byte[]> list = new ArrayList<byte[]>();
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    list.add(rs.getRecord(id));
                } catch (Exception e) {
                    list.add(null);
                }
            }
            return list;
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
