import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game as the phone does: the MIDlet in MicroEmulator's headless host with the Motorola
 * handset profile, loaded by MicroEmulator's MIDlet class loader. The record stores live in
 * memory and outlast a restart of the MIDlet.
 */
public class Phone {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    public static final int STAR = 42, POUND = 35;

    private static RecordStoreManager records;
    private MIDlet midlet;

    public static Phone start() throws Exception {
        Headless host = new Headless();
        Common common = (Common) field(host, "emulator");
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--device",
                "org/microemu/device/default/motorola.xml", "--appclasspath", "target/classes", "GameMIDlet"));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (records == null) {
            records = common.getRecordStoreManager();
        } else {
            common.setRecordStoreManager(records);
        }
        common.initMIDlet(true);
        Phone phone = new Phone();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && phone.game("screenState") != null, 10000);
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        return phone;
    }

    /** Ends the MIDlet as the phone does: destroyApp, which stores the score. */
    public void stop() throws Exception {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (IndexOutOfBoundsException hostFault) {
            // MicroEmulator's closeMediaPlayers removes from the list it walks; the MIDlet is gone
        }
    }

    /** Starts the MIDlet and leaves the title for the main menu. */
    public static Phone atMenu() throws Exception {
        Phone phone = start();
        phone.waitForState(1, 10000);
        phone.press(SOFT_LEFT);
        phone.waitForState(8, 3000);
        return phone;
    }

    /** Forgets every record store, as on a phone the game was never run on. */
    public static void wipe() {
        records = null;
    }

    /** A key pressed and released, then one frame to let the game read it. */
    public void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        frames(2);
        if (MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
            frames(1);
        }
    }

    /** A key held down for n frames. */
    public void hold(int keyCode, int n) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        frames(n);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        frames(1);
    }

    /** Waits until the game has painted n more frames. */
    public void frames(int n) throws Exception {
        Field counter = gameClass("GameScreen").getDeclaredField("frameCounter");
        counter.setAccessible(true);
        Object screen = game("instance");
        for (int i = 0; i < n; i++) {
            int before = counter.getInt(screen);
            waitFor(() -> {
                try {
                    return counter.getInt(screen) != before;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }, 5000);
        }
    }

    public Class<?> gameClass(String name) throws ClassNotFoundException {
        ClassLoader loader = (midlet != null ? midlet : MIDletBridge.getCurrentMIDlet()).getClass().getClassLoader();
        return Class.forName(name, true, loader);
    }

    /** A field of GameScreen: static, or of the running screen. */
    public Object game(String name) {
        try {
            Class<?> screen = gameClass("GameScreen");
            Field f = screen.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null
                    : screen.getDeclaredField("instance").get(null));
        } catch (Exception e) {
            return null;
        }
    }

    public int num(String name) {
        return ((Number) game(name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        Class<?> screen = gameClass("GameScreen");
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen.getDeclaredField("instance").get(null), value);
    }

    public Object call(String className, String method, Object... args) throws Exception {
        for (Method m : gameClass(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits for the condition, failing after the time limit. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    public void waitForState(int state, long millis) throws InterruptedException {
        waitFor(() -> ((Number) game("screenState")).intValue() == state, millis);
    }

    public MIDlet midlet() {
        return midlet;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
