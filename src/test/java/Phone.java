import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletTimer;
import org.microemu.device.DeviceFactory;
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

    /** MicroEmulator's device, counting the vibrations the game asks for. */
    public static class Handset extends J2SEDevice {
        public static int vibrations;

        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }
    private MIDlet midlet;

    public static Phone start() throws Exception {
        Headless host = new Headless();
        Common common = (Common) field(host, "emulator");
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--device",
                "org/microemu/device/default/motorola.xml", "--appclasspath", "target/classes", "GameMIDlet"));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                Handset.class);
        if (!"Motorola handset".equals(DeviceFactory.getDevice().getName())) {
            throw new AssertionError("the handset profile in stubs/ did not load");
        }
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

    /** A phone that has reached the level: started again, at the level select screen. */
    public static Phone levelSelect(int maxLevel) throws Exception {
        Phone phone = atMenu();
        phone.call("SaveData", "saveMaxLevel", (byte) maxLevel);
        phone.stop();
        phone = atMenu();
        phone.set("menuSelection", 2);
        phone.press(SELECT);
        return phone;
    }

    /** A started MIDlet's New game, from the menu. */
    public static Phone newGame() throws Exception {
        Phone phone = atMenu();
        phone.newGameFromMenu();
        return phone;
    }

    /** From the menu at its first entry, New game: the instructions, the loading screen, then the street. */
    public void newGameFromMenu() throws Exception {
        press(SELECT);
        waitForState(16, 3000);
        press(SELECT);
        waitForState(2, 3000);
        waitForState(3, 20000);
        frames(2);
    }

    /** Walks to the column: held down most of the way, then a step of 8 pixels a tap. */
    public void walkTo(int col) throws Exception {
        int key = num("heroCol") < col ? RIGHT : LEFT;
        if (Math.abs(num("heroCol") - col) > 2) {
            display().keyPressed(key);
            for (int i = 0; i < 400 && Math.abs(num("heroCol") - col) > 2; i++) {
                frames(1);
            }
            display().keyReleased(key);
            frames(3);
        }
        for (int i = 0; i < 40 && settledCol() != col; i++) {
            key = num("heroCol") < col ? RIGHT : LEFT;
            display().keyPressed(key);
            display().keyReleased(key);
        }
        if (num("heroCol") != col) {
            throw new AssertionError("hero stuck at column " + num("heroCol"));
        }
    }

    /**
     * The hero's column once a step has ended: the game works heroCol out from the camera before
     * it moves the camera, so it is only sure once the camera has stood still for a frame.
     */
    private int settledCol() throws Exception {
        for (int i = 0, x = Integer.MIN_VALUE; i < 20 && num("cameraX") != x; i++) {
            x = num("cameraX");
            frames(2);
        }
        return num("heroCol");
    }

    /** The map cell on the hero's stage. */
    public int tile(int row, int col) {
        return ((byte[]) game("tileMap"))[row * 192 + col * 3 + num("stage")];
    }

    public Object enemy(int index, String name) {
        try {
            return field(((Object[]) game("spriteList"))[index], name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The high-score table as SaveData holds it. */
    public int[] scores() throws Exception {
        return (int[]) gameClass("SaveData").getField("scores").get(null);
    }

    public int enemyNum(int index, String name) {
        return ((Number) enemy(index, name)).intValue();
    }

    public String text(int index) {
        return ((String[]) game("gameTexts"))[index];
    }

    /** Along level 1's front lane, past the enemies, into the street's final part. */
    public void toFinalPart() throws Exception {
        walkTo(31);
        changeLane(2);
        enterFinalPart();
    }

    /** From the street's first part, right across column 56 until the final part has loaded. */
    public void enterFinalPart() throws Exception {
        walkTo(55);
        holdUntil(RIGHT, () -> (Boolean) game("inFinalStage") && num("screenState") == 3, 3000);
    }

    /** Presses 0 until the hero stands on the stage. */
    public void changeLane(int stage) throws Exception {
        for (int i = 0; i < 5 && num("stage") != stage; i++) {
            press('0');
            frames(4);
        }
        waitFor(() -> num("stage") == stage && num("heroState") == 3, 2000);
    }

    /** SoundManager's players, one a track. */
    public Player[] tracks() {
        try {
            Field instance = gameClass("SoundManager").getDeclaredField("instance");
            instance.setAccessible(true);
            Object sound = instance.get(null);
            Field players = sound.getClass().getDeclaredField("players");
            players.setAccessible(true);
            return (Player[]) players.get(sound);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public Player track(int index) {
        return tracks()[index];
    }

    /** Forgets every record store, as on a phone the game was never run on. */
    public static void wipe() {
        records = null;
    }

    /** A key pressed and released, then one frame to let the game read it. */
    public void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        frames(2);
        if (display() != null) {
            display().keyReleased(keyCode);
            frames(2);
        }
    }

    /** A key held down for n frames. */
    public void hold(int keyCode, int n) throws Exception {
        display().keyPressed(keyCode);
        frames(n);
        display().keyReleased(keyCode);
        frames(1);
    }

    /** A key held down until the condition holds. */
    public void holdUntil(int keyCode, BooleanSupplier condition, long millis) throws Exception {
        display().keyPressed(keyCode);
        try {
            waitFor(condition, millis);
        } finally {
            display().keyReleased(keyCode);
            frames(2);
        }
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
        for (int i = 1; !condition.getAsBoolean(); i++) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            if (i % 50 == 0) {
                wakeTimers();
            }
        }
    }

    /**
     * MicroEmulator's MIDletTimer, its java.util.Timer for MIDlets, can miss the notify of a task
     * scheduled just as its thread starts, and then waits forever: the game's loading task would
     * never run. A spurious wake-up is harmless to it, so the waits give each timer one.
     */
    private static void wakeTimers() {
        try {
            Field f = MIDletTimer.class.getDeclaredField("midlets");
            f.setAccessible(true);
            for (Object timers : new ArrayList<>(((Map<?, ?>) f.get(null)).values())) {
                for (Object timer : new ArrayList<>(((Map<?, ?>) timers).keySet())) {
                    Object tasks = field(timer, "tasks");
                    synchronized (tasks) {
                        tasks.notifyAll();
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // a timer came or went: the next round wakes them
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void waitForState(int state, long millis) throws InterruptedException {
        try {
            waitFor(() -> ((Number) game("screenState")).intValue() == state, millis);
        } catch (AssertionError e) {
            throw new AssertionError("screen " + game("screenState") + ", not " + state + ", after " + millis + " ms");
        }
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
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
