package wellarel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host inside the test JVM (no window) and
 * drives it with key presses that take MicroEmulator's own path: device button, input method,
 * the Display's event queue, then the Canvas's keyPressed/keyReleased.
 * The MIDlet's classes are loaded by the system class loader, so tests read its static fields.
 * Surefire forks one JVM per test class: start() once per class.
 */
public final class GameHarness {

    /** Key codes the game reads (MicroEmulator's default device sends these). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private GameHarness() {
    }

    /** Starts wellarel.StartGame on a 240x320 screen with RMS in memory, waits for its first screen. */
    public static void start() {
        start("wellarel.StartGame");
    }

    public static void start(String midletClass, String... extraArgs) {
        final List<String> args = new ArrayList<String>(Arrays.asList(
                "--resizableDevice", "240", "320", "--appclassloader", "system", "--quiet"));
        args.addAll(Arrays.asList(extraArgs));
        args.add(midletClass);
        Thread t = new Thread(() -> Headless.main(args.toArray(new String[0])), "headless");
        t.setDaemon(true);
        t.start();
        waitUntil(() -> current() != null, 30000);
    }

    /** From the title: turns music on, picks new game, the highest unlocked stage, and waits for play on its first map. */
    public static void newGame() {
        waitUntil(() -> GameCanvas.screenModeA == 2 && !GameCanvas.firstRun, 10000);
        tap(SOFT_LEFT);
        waitUntil(() -> GameCanvas.screenModeA == 3 && GameCanvas.menuRowCount == 6, 10000);
        tap(53);
        waitUntil(() -> GameCanvas.screenState == 8, 10000);
        tap(SOFT_LEFT);
        waitUntil(() -> GameCanvas.screenState == 10, 5000);
        tap(SOFT_LEFT);
        waitUntil(() -> GameCanvas.screenModeA == 4 && GameCanvas.gameMode == 0, 20000);
    }

    /** Polls the condition every 20 ms; fails with an AssertionError after timeoutMs. */
    public static void waitUntil(Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not ready yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms; screen " + GameCanvas.screenModeA
                        + ", menu " + GameCanvas.screenState + ", game mode " + GameCanvas.gameMode);
            }
            sleep(20);
        }
    }

    public static DisplayAccess displayAccess() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    /** The Displayable the current MIDlet shows, or null. */
    public static Displayable current() {
        DisplayAccess d = displayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** True once the MIDlet has called notifyDestroyed: MicroEmulator then shows its launcher. */
    public static boolean launcherShown() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** Presses the device button whose MIDP key code is keyCode, and waits until it is handled. */
    public static void press(int keyCode) {
        inputMethod().buttonPressed(button(keyCode), '\0');
        sync();
    }

    /** Releases the button; MicroEmulator delivers keyReleased 50 ms later from a timer. */
    public static void release(int keyCode) {
        inputMethod().buttonReleased(button(keyCode), '\0');
        sleep(100);
        sync();
    }

    /** Holds the key for 150 ms, about three frames, so the game loop sees it. */
    public static void tap(int keyCode) {
        press(keyCode);
        sleep(150);
        release(keyCode);
    }

    /** Waits until the Display's event thread has handled all that was queued before. */
    public static void sync() {
        DisplayAccess d = displayAccess();
        if (d == null) {
            return;
        }
        Display display = d.getDisplay();
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static J2SEInputMethod inputMethod() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (o instanceof J2SEButton && ((J2SEButton) o).getKeyCode() == keyCode) {
                return (J2SEButton) o;
            }
        }
        throw new IllegalArgumentException("no device button sends key code " + keyCode);
    }
}
