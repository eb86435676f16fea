// Test helper: boots MicroEmulator 2.0.4 headless (176x208 resizable device, in-memory RMS) and drives a MIDlet from JUnit.
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.MutableImage;

public final class Emulator {
    public static final int WIDTH = 176, HEIGHT = 208;
    private static Common common;
    private static final DisplayComponent screen = new NoUiDisplayComponent();
    private static final java.util.List<Throwable> errors = new java.util.Vector<Throwable>();

    private Emulator() {}

    /** Idempotent: device (176x208), in-memory RMS; Image/Graphics/RecordStore work after this (no MIDlet needed). */
    public static synchronized void setUp() {
        // Later calls return at once, so every test may call this first.
        if (common != null) return;
        // The J2SE display and font classes then run without a real screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                // Resources come from the running MIDlet's class; before any MIDlet starts they
                // come from the test classpath.
                return (m != null ? m.getClass() : Emulator.class).getResourceAsStream(name);
            }
            // Every platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx);
        // --quiet silences the emulator log, so collect errors (startApp failures, exceptions on the event thread) for the test
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                // Only ERROR-level messages are kept; a message without a throwable is wrapped so
                // checkErrors can still throw it.
                if (level == ERROR) errors.add(t != null ? t : new RuntimeException(title + ": " + text));
            }
        });
        org.microemu.log.Logger.addAppender(new org.microemu.log.LoggerAppender() {
            public void append(org.microemu.log.LoggingEvent e) {
                if (e.getLevel() == org.microemu.log.LoggingEvent.ERROR) errors.add(e.getThrowable() != null ? e.getThrowable() : new RuntimeException(e.getMessage()));
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                // the emulator's own event thread may still paint a MIDlet it has just destroyed
                StackTraceElement[] at = e.getStackTrace();
                // Exceptions thrown from the emulator's own classes are printed but not collected.
                if (at.length == 0 || !at[0].getClassName().startsWith("org.microemu.")) errors.add(e);
            }
        });
        // Memory RMS keeps stores off disk, and the resizable device fixes the screen at WIDTH x
        // HEIGHT.
        ArrayList<String> args = new ArrayList<String>(Arrays.asList(
                "--quiet", "--rms", "memory", "--resizableDevice", "" + WIDTH, "" + HEIGHT));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Fails here rather than at the first Image or Graphics call.
        if (DeviceFactory.getDevice() == null) throw new IllegalStateException("MicroEmulator device not initialised");
    }

    /** Constructs the MIDlet and calls startApp (synchronously, this thread) like org.microemu.app.Headless; destroys the previous one. */
    public static MIDlet start(String midletClass) {
        setUp();
        // Drops errors left by an earlier MIDlet, so a failure reported below belongs to this
        // start.
        errors.clear();
        // The system class loader loads the MIDlet, so its classes are the ones the tests read and
        // write directly.
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", midletClass)), null, J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Errors are checked before the class name, so a startApp exception is the cause of the
        // failure.
        if (!errors.isEmpty()) throw new IllegalStateException("MIDlet " + midletClass + " failed to start", errors.get(0));
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see log); current=" + m);
        // Lets the events queued by startApp run before the test continues.
        idle();
        return m;
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma == null || ma.getDisplayAccess() == null) throw new IllegalStateException("no MIDlet started");
        return ma.getDisplayAccess();
    }

    /** Current MIDlet; after the game calls notifyDestroyed() this is org.microemu.app.launcher.Launcher (no System.exit). */
    public static MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    /** Deletes all record stores (in-memory RMS persists for the whole test JVM otherwise). */
    public static void resetRms() {
        setUp();
        // a game still running would save into the fresh stores when it is destroyed later
        MIDletAccess running = MIDletBridge.getMIDletAccess();
        if (running != null) {
            // The old MIDlet is destroyed before the stores are deleted.
            try { running.destroyApp(true); } catch (Exception e) { throw new RuntimeException(e); }
        }
        ((org.microemu.util.MemoryRecordStoreManager) common.getRecordStoreManager()).deleteStores(); }

    public static Displayable current() { return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent(); }

    /** Key codes as the device sends them: Canvas.KEY_NUM0..9 (48..57), '*'=42, '#'=35; arrows/fire: canvas.getKeyCode(Canvas.UP...) (UP=-1,DOWN=-2,LEFT=-3,RIGHT=-4,FIRE/SELECT=-5), soft keys SOFT1=-6 (left), SOFT2=-7 (right), CLEAR=-8. */
    public static void press(int keyCode) { displayAccess().keyPressed(keyCode); idle(); }
    public static void release(int keyCode) { displayAccess().keyReleased(keyCode); idle(); }
    public static void tap(int keyCode) { press(keyCode); release(keyCode); }

    /** Waits until the current MIDlet's event thread has processed everything queued so far (key events, repaints, callSerially). */
    public static void idle() {
        // A one-element array lets the anonymous Runnable set the flag that this thread waits on.
        final boolean[] done = {false};
        Runnable marker = new Runnable() { public void run() { synchronized (done) { done[0] = true; done.notifyAll(); } } };
        // Five seconds in total, however often the marker has to be posted again.
        long end = System.currentTimeMillis() + 5000;
        Display posted = null;
        synchronized (done) {
            while (!done[0]) {
                Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
                if (d != posted) { d.callSerially(marker); posted = d; } // re-post if the MIDlet changed (e.g. notifyDestroyed)
                // An error on the event thread fails the wait now instead of after the five-second
                // timeout.
                checkErrors();
                if (System.currentTimeMillis() > end) throw new IllegalStateException("emulator event thread stuck");
                // Short waits, so a changed MIDlet or a new error is noticed within 50 ms.
                try { done.wait(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        }
        checkErrors();
    }

    /** Throws (once) the first error the emulator or a MIDlet thread reported since the last check; idle()/press()/release() call it. */
    public static void checkErrors() {
        if (errors.isEmpty()) return;
        Throwable t = errors.get(0);
        // Cleared before throwing, so the same error is reported only once.
        errors.clear();
        throw new IllegalStateException("error inside the emulator/MIDlet: " + t, t);
    }

    /** ARGB pixels (WIDTH*HEIGHT in full-screen mode) of what the device screen currently shows. */
    public static int[] screen() {
        // A repaint followed by idle() makes the display image show the current screen.
        displayAccess().repaint();
        idle();
        MutableImage img = screen.getDisplayImage();
        // Null while nothing has been painted yet.
        if (img == null) return null;
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** ARGB pixels of a GameCanvas' off-screen buffer (what getGraphics() draws into, before/after flushGraphics). */
    public static int[] buffer(GameCanvas c) {
        try {
            // Reads MicroEmulator's private buffer field by reflection; a renamed field fails here
            // with a RuntimeException.
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) f.get(c);
            int[] px = new int[img.getWidth() * img.getHeight()];
            img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            return px;
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }
}
