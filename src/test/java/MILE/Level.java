package MILE;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Playing a level in the running game: the loaded level's entities (RESOURCES.md 7c) and the
 * player read between two frames, keys held down as a player holds them, and a jump to any level
 * through the game's own level change.
 */
final class Level {
    /** Entity types (RESOURCES.md 7c). */
    static final int RFLOOR = 1, START = 2, DOOR = 3, SWITCH = 4, TSWITCH = 5, CAMERA = 6, ALARM = 7, LASER = 8,
        ROBOTBAY = 10, CUTSCENE = 12, MESSAGE = 13, TRIGGER = 14, GENERATOR = 16, ROCKS = 20, PICKUP = 19;

    /** What a frame or the game's thread threw: MicroEmulator prints it and the game goes on. */
    static final List<String> thrown = new CopyOnWriteArrayList<>();

    private Level() {
    }

    /**
     * Starts the phone and watches System.err for stack traces that pass through the game's paint
     * or run; the game prints its own sound failures (no audio device here), which do not count.
     */
    static synchronized void start() throws Exception {
        // Wrapping only once: a second Watch around the first would note every trace twice.
        if (!(System.err instanceof Watch)) {
            System.setErr(new Watch(System.err));
        }
        Phone.start();
    }

    /** Starts the phone if need be and, if no level runs, a new game from the main menu (level 0). */
    static void inGame() throws Exception {
        start();
        // Mode 2 is a level in play; anything else goes back through the menu.
        if (mode() != 2) {
            Menus.toMainMenu();
            Phone.key(Phone.FIRE);
            // New game loads level 0 and stops on its loading screen; 5 then starts it.
            waitLoaded(0);
            Phone.key('5');
        }
    }

    /** Fails if the game threw since the last call. */
    static void assertNothingThrown(String what) {
        // Read, then cleared, so each failure is reported once only.
        String t = thrown.toString();
        thrown.clear();
        assertEquals(what + " threw", "[]", t);
    }

    /** Index of the first entity of this type in the loaded level, or -1. */
    static int find(int type) throws Exception {
        // Run between two frames, so the loop sees one frame's entities and cannot race the game's
        // thread.
        return Phone.between(() -> {
            for (int i = 0; i < GameState2.entityCount; i++) {
                if (GameState2.getType(i) == type) {
                    return i;
                }
            }
            return -1;
        });
    }

    static int state(int i) throws Exception {
        return Phone.between(() -> GameState2.getState(i));
    }

    /** Entity i's tile: {x, y}. */
    static int[] tile(int i) throws Exception {
        return Phone.between(() -> new int[] {GameState2.getX(i), GameState2.getY(i)});
    }

    /** Index of the first entity of this type whose id is id, or -1. */
    static int byId(int type, int id) throws Exception {
        return Phone.between(() -> {
            for (int i = 0; i < GameState2.entityCount; i++) {
                if (GameState2.getType(i) == type && GameState2.getId(i) == id) {
                    return i;
                }
            }
            return -1;
        });
    }

    static int x() throws Exception {
        return Phone.between(() -> GameState2.playerX);
    }

    static int y() throws Exception {
        return Phone.between(() -> GameState2.playerY);
    }

    static int energy() throws Exception {
        return Phone.between(() -> GameState2.energy);
    }

    /**
     * A point on the HUD's energy (or air) bar, 9 px high and 64 px long when full, as drawHud
     * places it on the /b panel: {x of its left end, y of its middle row}.
     */
    static int[] hudBar() throws Exception {
        return Phone.between(() -> {
            short[][] d = GameState2.miscFrames;
            // Centred like the panel: 176 and 220 are the screen's width and height, d[19] the bar
            // frame, d[15] the panel frame.
            return new int[] {((176 - d[19][2]) >> 1) + 6, 220 - d[19][3] - 1 - ((d[15][3] - d[19][3]) >> 1) + 6 + 4};
        });
    }

    /** Whether a message is shown (it stays until Select). */
    static boolean message() throws Exception {
        return Phone.between(() -> GameState2.messageTimer != 0);
    }

    /**
     * Puts the player where an entity at tile (x, y) is stood on, as the start entity places him:
     * centred on column x, feet one pixel above floor row y.
     */
    static void put(int x, int y) throws Exception {
        Phone.between(() -> {
            // Tiles are 32 px: tile (3, 5) puts him at x 112, y 159.
            GameState2.playerX = 32 * x + 16;
            GameState2.playerY = 32 * y - 1;
            return null;
        });
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key down until cond holds (at most 15 s), then lets it go. */
    static void hold(int code, String what, Phone.Task<Boolean> cond) throws Exception {
        keys().keyPressed(code);
        try {
            // The key is released in finally even when the wait fails, so it is not still held in
            // the next test.
            Phone.waitFor(what, 15000, () -> Phone.between(cond));
        } finally {
            keys().keyReleased(code);
            // Two frames let the game see the release before the caller goes on.
            Phone.frames(2);
        }
    }

    /**
     * Walks with LEFT or RIGHT held until cond holds (at most 15 s). A message on the way is
     * dismissed with Select, then the key is pressed again, as a player does: a message clears
     * the keys held.
     */
    static void walk(int code, String what, Phone.Task<Boolean> cond) throws Exception {
        keys().keyPressed(code);
        try {
            Phone.waitFor(what, 15000, () -> {
                // cond and the message are read in one call, so both describe the same frame.
                boolean[] s = Phone.between(() -> new boolean[] {cond.run(), GameState2.messageTimer != 0});
                // A message is dismissed only while cond is unmet; once cond holds it stays up for
                // the caller to check.
                if (!s[0] && s[1]) {
                    Phone.key(Phone.FIRE);
                    // The message cleared the held key, so it is pressed again.
                    keys().keyPressed(code);
                }
                return s[0];
            });
        } finally {
            keys().keyReleased(code);
            Phone.frames(2);
        }
    }

    /** Walks with LEFT or RIGHT held until a message shows. */
    static void walkToMessage(int code) throws Exception {
        // hold, not walk: walk would dismiss the very message this waits for.
        hold(code, "a message", () -> GameState2.messageTimer != 0);
    }

    /**
     * Changes level the way the exits do (the next level in nextLevel 1, then the mode ends):
     * the game releases this level and loads that one, up to its loading screen.
     */
    static void load(int index) throws Exception {
        Phone.between(() -> {
            // These three fields are what an exit sets; modeDone ends the running mode so the game
            // runs its own level change.
            GameState2.levelIndex = index;
            GameState2.nextLevel = 1;
            GameCanvas.modeDone = true;
            return null;
        });
        waitLoaded(index);
    }

    /** Loads level index and starts it with 5. */
    static void goTo(int index) throws Exception {
        load(index);
        Phone.key('5');
        // Mode 2 means the level is in play.
        assertEquals(2, mode());
    }

    /** Waits for level index's loading screen with its "press 5" prompt (mode 5, loading done). */
    static void waitLoaded(int index) throws Exception {
        Phone.waitFor("level " + index + " loaded", 20000, () -> {
            // Checked on every poll, so a crash while loading fails at once instead of after the
            // 20 s.
            assertNothingThrown("loading level " + index);
            // loadingProgress 101 marks loading finished.
            return Phone.between(() -> GameState2.currentMode == 5 && GameState2.levelIndex == index
                && GameState2.loadingProgress == 101);
        });
    }

    static int mode() throws Exception {
        return Phone.between(() -> GameState2.currentMode);
    }

    /** The 13 ints of the record "AR" as saveState wrote them (gameInProgress is [3], levelIndex [4]). */
    static int[] saved() throws Exception {
        // false: the record store must already exist, or openRecordStore throws.
        RecordStore rs = RecordStore.openRecordStore("AR", false);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)))) {
            int[] s = new int[13];
            for (int i = 0; i < 13; i++) {
                // readInt takes four big-endian bytes, the order DataOutputStream writes them in.
                s[i] = in.readInt();
            }
            return s;
        } finally {
            // Closed in finally so each open is balanced even when reading fails.
            rs.closeRecordStore();
        }
    }

    /** System.err, passed on as is; a stack trace through GameCanvas.paint or run is noted. */
    private static final class Watch extends PrintStream {
        Watch(PrintStream err) {
            super(new OutputStream() {
                final StringBuilder line = new StringBuilder();
                String trace;

                @Override
                public synchronized void write(int b) {
                    // Every byte is passed on first, so the console output is unchanged.
                    err.write(b);
                    if (b != '\n') {
                        line.append((char) b);
                        return;
                    }
                    String l = line.toString();
                    line.setLength(0);
                    // A line without a leading tab is an exception's first line and may start a
                    // trace.
                    if (!l.startsWith("\t")) {
                        trace = l;
                    } else if (l.contains("MILE.MusicPlayer")) {
                        trace = null;
                    } else if (trace != null && (l.contains("MILE.GameCanvas.paint(") || l.contains("MILE.GameCanvas.run("))) {
                        thrown.add(trace);
                        trace = null;
                    }
                }
            }, true);
        }
    }
}
