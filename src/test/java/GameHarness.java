import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs App in the headless MicroEmulator, as Headless does. Each launch loads the
 * game's classes afresh, so that their static state starts as on a new launch,
 * while the in-memory record store lives on until clearStore().
 */
final class GameHarness implements BeforeEachCallback, AfterEachCallback {
    /**
     * These negative codes are what the display receives for the arrows, fire and soft keys. Other
     * keys are sent as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static EmulatorContext context;
    ClassLoader loader;
    MIDlet app;

    /**
     * The emulator is built once per JVM and shared by every test, so only the loaded game classes
     * and the store contents differ between tests.
     */
    static synchronized void initEmulator() {
        if (context != null) return;
        context = new EmulatorContext() {
            final NoUiDisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay device = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public org.microemu.DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return device; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are resolved through the current MIDlet's class, so they come from the
            // loader of the latest launch and its resource folders.
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context) {
            { try (InputStream in = new FileInputStream("target/program.jad")) { jad.read(in); } catch (Exception e) { throw new RuntimeException(e); } }
        };
        // The in-memory store is required, because clearStore casts the record store manager to
        // MemoryRecordStoreManager.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Each test starts with an empty record store... */
    public void beforeEach(ExtensionContext test) {
        // Records left by an earlier test would otherwise change the menus and saved games this
        // test sees.
        clearStore();
    }

    /** ...and ends its game as the system would. */
    public void afterEach(ExtensionContext test) throws Exception {
        // The store is written by destroyApp here, and the next beforeEach clears it.
        if (app != null) destroy();
    }

    static void clearStore() {
        initEmulator();
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
    }

    /** Loads the game's classes afresh; resources are looked up first in the given folders. */
    GameHarness load(File... resourceDirs) throws Exception {
        initEmulator();
        URL[] urls = new URL[resourceDirs.length + 1];
        for (int i = 0; i < resourceDirs.length; i++) urls[i] = resourceDirs[i].toURI().toURL();
        // Resource folders come before the compiled classes, so a file in them shadows the game's
        // own copy.
        urls[resourceDirs.length] = new File("target/classes").toURI().toURL();
        loader = new URLClassLoader(urls, getClass().getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                // Game classes are loaded child-first, so every load gets fresh statics. Names
                // starting with "java" (java.* and javax.microedition.*) go to the parent, so the
                // MIDP API stays shared with the emulator.
                if (c == null && !name.startsWith("java")) {
                    // A class not found here falls through to the parent loader.
                    try { c = findClass(name); } catch (ClassNotFoundException notGame) { }
                }
                return c != null ? c : super.loadClass(name, resolve);
            }
            public URL getResource(String name) {
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        };
        return this;
    }

    /** Starts a new launch of the game. */
    GameHarness launch() throws Exception {
        load();
        start();
        return this;
    }

    void start() throws Exception {
        // The thread's context is cleared so that the App constructed next does not pick up the
        // context of an earlier launch.
        MIDletBridge.setThreadMIDletContext(null);
        app = (MIDlet) loader.loadClass("App").getDeclaredConstructor().newInstance();
        MIDletBridge.setCurrentMIDlet(app);
        MIDletBridge.getMIDletAccess(app).startApp();
    }

    /** From launch to the main menu, skipping each screen with a key. */
    void toMainMenu() throws Exception {
        launch();
        // These are the opening screens in the order MenuJobsTest checks them. Each one is skipped
        // with fire, and state 5 is the main menu.
        for (int state : new int[] {18, 1, 2, 19, 4}) {
            waitForState(state);
            key(FIRE);
        }
        waitForState(5);
    }

    /** New game from the main menu, the story and the intro skipped: map 0, the hero free. */
    void newGame() throws Exception {
        toMainMenu();
        key(FIRE);
        waitForState(9);
        key(FIRE);
        // Fire on the story screen (state 9) starts the intro cutscene, and the right soft key
        // skips it.
        waitFor("the intro", () -> num("GameData", "cutscene") == 1);
        key(RIGHT_SOFT);
        // The wait ends only after the walk-in, so the test starts with the hero under the
        // player's control.
        waitFor("map 0", () -> num("GameData", "mapId") == 0 && num("GameData", "cutscene") == 0
                && !(Boolean) get("GameData", "autoWalk"));
    }

    /**
     * Stores a saved game at a map's entry: health 20 of 20, 20 stones in slot 13 and 3 in
     * slot 14 (slot 15 empty and off), portals on, and the given door level 6.
     */
    static void saveAt(int map, int entry, int level6) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // The save is 5 header bytes, 29 shorts, 25 bytes and a closing short: 5 + 58 + 25 + 2 =
        // 90 bytes, the same 5 + 85 that Quit writes.
        out.write(new byte[] {(byte) map, (byte) entry, 0, 0, 0});
        short[] levels = new short[29];
        levels[0] = 0x1414; levels[1] = 20; levels[2] = 20; levels[6] = (short) level6; levels[7] = 1;
        levels[13] = 20; levels[14] = 3; levels[19] = 1; levels[20] = 1;
        for (short level : levels) out.writeShort(level);
        for (int i = 0; i < 25; i++) out.writeByte(1);
        out.writeShort(0);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("c", true);
        // The 27 zero bytes take record 1, the settings, so the save lands in record 2 of the
        // store that beforeEach emptied.
        store.addRecord(new byte[27], 0, 27);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Launches and continues the stored game. */
    void continueGame() throws Exception {
        toMainMenu();
        key(FIRE);
        waitFor("the saved map", () -> state() == 6 && hero() != null && !(Boolean) get("GameData", "hasNext"));
    }

    Object hero() throws Exception {
        return get("GameData", "hero");
    }

    /** The first actor of the current map whose template has the given kind, or null. */
    Object find(int kind) throws Exception {
        // toArray copies the Vector, so the loop does not see the game thread changing the list
        // during the scan.
        for (Object actor : ((java.util.Vector<?>) get("GameData", "actors")).toArray())
            if (field(get(actor, "template"), "type") == kind) return actor;
        return null;
    }

    int field(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    int hero(String field) throws Exception {
        return ((Number) get(hero(), field)).intValue();
    }

    int level(int slot) throws Exception {
        return ((short[]) get(hero(), "levels"))[slot];
    }

    /** Holds a direction until the hero's position passes the given coordinate, or a text box stops him. */
    void walk(int direction, int target) throws Exception {
        // Left and right move along posX, and up and down along posY. Right and down make the
        // coordinate grow.
        String axis = direction == LEFT || direction == RIGHT ? "posX" : "posY";
        boolean up = direction == RIGHT || direction == DOWN;
        Object walker = hero();
        // The walk also ends when the hero object is replaced, as on a map change, or when a text
        // box opens. Reaching the target is not checked afterwards.
        hold(direction, axis + " " + target, () -> hero() != walker || get("GameData", "textBox") != null
                || (up ? hero(axis) >= target : hero(axis) <= target));
        Thread.sleep(200);
    }

    /** Holds a key until the condition holds. */
    void hold(int code, String what, Check condition) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(code);
        try {
            waitFor(what, condition);
        } finally {
            display.keyReleased(code);
        }
    }

    /** Quits as the system does: destroyApp, which writes the record store. */
    void destroy() throws Exception {
        // Once the MIDlet has ended itself, destroyApp is not called a second time.
        if (!running()) return;
        MIDletBridge.getMIDletAccess(app).destroyApp(true);
    }

    /** False once the MIDlet has ended itself through notifyDestroyed. */
    boolean running() {
        return MIDletBridge.getMIDletContext(app) != null;
    }

    int num(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    Object get(String cls, String field) throws Exception {
        // Fields are looked up through the current loader, so they read the statics of this launch
        // only. getField finds public fields only.
        Field f = loader.loadClass(cls).getField(field);
        return f.get(null);
    }

    Object get(Object target, String field) throws Exception {
        return target.getClass().getField(field).get(target);
    }

    void set(String cls, String field, Object value) throws Exception {
        loader.loadClass(cls).getField(field).set(null, value);
    }

    Object call(String cls, String method, Object... args) throws Exception {
        // The first public method with the same name and argument count is called, so overloads
        // with the same count cannot be told apart.
        for (Method m : loader.loadClass(cls).getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
        throw new NoSuchMethodException(method);
    }

    int state() throws Exception {
        return (Integer) get("GameScreen", "currentState");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** Presses and releases a key, holding it for the given time. */
    void key(int code, long holdMillis) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(code);
        Thread.sleep(holdMillis);
        display.keyReleased(code);
        // The pause after release lets the game see two presses in a row as separate presses.
        Thread.sleep(150);
    }

    void key(int code) throws Exception {
        key(code, 30);
    }

    interface Check { boolean holds() throws Exception; }

    void waitFor(String what, Check condition) throws Exception {
        waitFor(what, 15000, condition);
    }

    void waitFor(String what, long millis, Check condition) throws Exception {
        repeatUntil(what, millis, condition, () -> { });
    }

    interface Step { void run() throws Exception; }

    /** Repeats a step, such as a key press, until the condition holds. */
    void repeatUntil(String what, long millis, Check condition, Step step) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            // Polling is every 20 ms, and the step runs before each pause. A timeout fails with
            // the label that was passed in.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step.run();
            Thread.sleep(20);
        }
    }

    /** Tests the condition between two ticks of the game, which each run under the screen's lock. */
    boolean holds(Check condition) throws Exception {
        Object screen = loader == null ? null : get("App", "screen");
        // Before App has set its screen there is no lock to take, so the condition is tested
        // without one.
        if (screen == null) return condition.holds();
        // Holding the screen's lock keeps a condition with several reads from seeing a
        // half-finished tick.
        synchronized (screen) {
            return condition.holds();
        }
    }

    /** Presses a key and waits for the screen it leads to. */
    void keyTo(int code, int state) throws Exception {
        key(code);
        waitForState(state);
    }

    void waitForState(int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
    }

    byte[] record(int id) throws Exception {
        // The store is not created here, so the call fails if no game has written to it yet.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("c", false);
        try { return store.getRecord(id); } finally { store.closeRecordStore(); }
    }

    BufferedImage frame() {
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }
}
