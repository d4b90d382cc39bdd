package MILE;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The game running in MicroEmulator's headless MIDP implementation (org.microemu.app.Headless:
 * default device, 176x220 in full-screen mode, J2SEDevice, --rms memory), started once per test
 * JVM; surefire gives each test class a JVM of its own, so each class starts a new phone with an
 * empty record store. The system class loader runs the MIDlet, so a test in package MILE reads and
 * sets the running game's statics.
 */
final class Phone {
    /** MIDP key codes of MicroEmulator's default device (keyboard: arrows, Enter, F1, F2). */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    // The number keys send '0'..'9', the star key '*' and the pound key '#'.

    static final int W = 176, H = 220;

    private static boolean started;

    private Phone() {
    }

    /**
     * Starts the MIDlet on the first call and waits until its frame loop draws. The JAD lines given
     * (e.g. "Operator-Url: ...") are added to MIDlet-Name, -Vendor, -Version and -1; they count
     * only on the first call.
     */
    static synchronized void start(String... jadLines) throws Exception {
        if (!started) {
            started = true;
            // MIDlet-1 names MILE.MILEENTRY as the class to run.
            StringBuffer jad = new StringBuffer("MIDlet-Name: MILE\nMIDlet-Vendor: MILE\nMIDlet-Version: "
                    + System.getProperty("midlet.version", "1.0.0") + "\nMIDlet-1: MILE, , MILE.MILEENTRY\n");
            for (String l : jadLines) {
                jad.append(l).append('\n');
            }
            File f = File.createTempFile("mile", ".jad");
            f.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(jad.toString().getBytes("UTF-8"));
            }
            // The system class loader makes the game's statics the ones this package's tests see.
            Headless.main(new String[] {"--appclassloader", "system", "MILE.MILEENTRY",
                "--propertiesjad", f.getPath()});
        }
        // Runs on every call, so each test starts with the frame loop drawing.
        frames(2);
    }

    /** Waits until cond holds, polling every 10 ms; fails after ms milliseconds. */
    static void waitFor(String what, long ms, Task<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so it gets at least one try.
        while (!cond.run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the frame loop has drawn n more frames (about 70 ms each). */
    static void frames(int n) throws Exception {
        // Counts from the frame count now; the timeout grows by 500 ms per frame on top of 20 s.
        final int f = GameCanvas.frameCount + n;
        waitFor(n + " frames", 20000L + 500L * n, () -> GameCanvas.frameCount >= f);
    }

    /**
     * Presses and releases a key through MicroEmulator's display, as a key of the phone arrives:
     * on the event thread, held for two frames so that the game's per-frame key latch sees it.
     */
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // Held two frames so the per-frame key latch sees the press before the release.
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(2);
    }

    /**
     * Runs task on the event thread between two frames while no mode change is under way (not
     * GameState2.busy, no modeDone): the frame logic runs in paint on that thread, and the game's
     * thread waits for it, so nothing of the game runs or loads until task returns.
     */
    static <T> T between(Task<T> task) throws Exception {
        // out[1] is TRUE on success, the Throwable thrown, or null when the game was busy; a null
        // task result thus still counts as done.
        final Object[] out = new Object[2];
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // A fresh flag each round, so a runnable from an earlier round cannot wake this one.
            final boolean[] done = {false};
            Display.getDisplay(MILEENTRY.instance).callSerially(() -> {
                try {
                    // While a mode change is under way the task is skipped, and the loop tries
                    // again after a frame.
                    if (!GameState2.busy && !GameCanvas.modeDone) {
                        out[0] = task.run();
                        out[1] = Boolean.TRUE;
                    }
                } catch (Throwable e) {
                    out[1] = e;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            });
            synchronized (done) {
                // Every wait is bounded by the one 30 s deadline for the whole call.
                while (!done[0] && System.currentTimeMillis() < end) {
                    done.wait(100);
                }
            }
            if (out[1] instanceof Throwable) {
                Throwable e = (Throwable) out[1];
                // Exceptions pass through as they are; Errors such as AssertionError are wrapped
                // in RuntimeException.
                throw e instanceof Exception ? (Exception) e : new RuntimeException(e);
            }
            if (out[1] != null) {
                @SuppressWarnings("unchecked")
                T t = (T) out[0];
                return t;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game stayed busy loading, or its event thread hung");
            }
            // Lets a frame pass, so a load in progress can finish before the next try.
            frames(1);
        }
    }

    /** Another screen takes the display, as a call does: the game's canvas gets hideNotify. */
    static void callComes() {
        // An empty canvas only has to take the display from the game.
        Display.getDisplay(MILEENTRY.instance).setCurrent(new Canvas() {
            @Override
            protected void paint(Graphics g) {
            }
        });
    }

    /** The call ends: the game's canvas is shown again (showNotify). */
    static void callEnds() throws Exception {
        Display.getDisplay(MILEENTRY.instance).setCurrent(GameCanvas.instance);
        waitFor("the game shown", 10000, () -> GameCanvas.instance.isShown());
    }

    /** The screen as last drawn, 176x220 pixels 0xAARRGGBB, row by row. */
    static int[] screen() {
        return pixels(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage());
    }

    static int[] pixels(Image img) {
        int[] rgb = new int[W * H];
        // Scan length W, so row y starts at index y * W; the display image must be at least
        // 176x220.
        img.getRGB(rgb, 0, W, 0, 0, W, H);
        return rgb;
    }

    /** A piece of test code that may throw. */
    interface Task<T> {
        T run() throws Exception;
    }
}
