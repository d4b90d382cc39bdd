package MILE;

import static MILE.Menus.items;
import static MILE.Menus.keys;
import static MILE.Menus.label;
import static MILE.Menus.pixel;
import static MILE.Menus.screen;
import static MILE.Menus.shown;
import static MILE.Menus.waitShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * Jobs 1-4 and 11-18 of JOBS.md on one running game with the shipped JAD, in the order a user
 * meets them: each test goes on from the screen the one before left, by keys (Up, Down, Select =
 * fire, Back = right soft key), and reads what the game holds or drew last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Back is the right soft key.
     */
    static final int UP = Phone.UP, DOWN = Phone.DOWN, FIRE = Phone.FIRE, BACK = Phone.SOFT2;

    /** The ids that the menus look up in every language, with the number of lines each menu shows. */
    static final int[][] MENU_LINES = {{1, 1}, {2, 2}, {90, 1}, {91, 5}, {5, 1}, {6, 6}, {13, 5}, {3, 1}, {4, 2},
        {14, 1}, {34, 3}, {35, 3}, {21, 1}, {22, 2}, {45, 3}, {26, 1}, {27, 1}, {39, 1}, {46, 1}, {47, 6}, {48, 1},
        {49, 1}, {9, 1}, {10, 1}, {40, 1}, {41, 1}, {11, 1}, {12, 2}, {55, 4}, {59, 1}, {23, 1}, {25, 1}, {79, 7},
        {29, 5}};

    static byte[] resource(String path) throws Exception {
        // Bytes are read one at a time until -1. The array holds the whole resource, whatever its
        // size.
        try (InputStream in = GameCanvas.getResourceStream(path)) {
            assertNotNull(path, in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    /** A white pixel at the top of a text box: the box is drawn (a text over 15 lines draws none). */
    static void assertTextBoxAt(int y) throws Exception {
        assertEquals(0xffffffff, pixel(88, y + 1));
    }

    @Test
    public void t01_startUpScreenThenFourSplashesThenTheMenus() throws Exception {
        Phone.start();
        // loadAssets has loaded the /Defs arrays (it ran under the start-up screen, mode 99).
        String[] names = {"/AMA", "/AAD", "/AAU", "/S", "/sA", "/R", "/YH", "/SF", "/SF2", "/B", "/MW", "/MFW", "/Sp",
            "/Sp2", "/L", "/H", "/W"};
        // Same order as names, so a null can be reported by its file.
        Object[] arrays = Phone.between(() -> new Object[] {GameState2.animDataA, GameState2.animDataD,
            GameState2.animDataU, GameState2.swingAnim, GameState2.smokeAnim, GameState2.rocksAnim,
            GameState2.bossFrames, GameState2.mechaAttackAnim, GameState2.mechaAttackAnim2, GameState2.bulletDefs,
            GameState2.mechaWalkAnim, GameState2.mechaAttackWalkAnim, GameState2.smallFrames, GameState2.largeFrames,
            GameState2.squidTrailAnim, GameState2.squidAnim, GameState2.dripAnim});
        for (int i = 0; i < names.length; i++) {
            assertNotNull(names[i], arrays[i]);
        }
        // The start-up screen has gone by now: draw it once more off screen, /hg loaded anew.
        Image off = Image.createImage(Phone.W, Phone.H);
        int[] startUp = Phone.between(() -> {
            Graphics g = GameCanvas.graphics;
            int mode = GameState2.currentMode;
            try {
                GameCanvas.graphics = off.getGraphics();
                // Mode 99 with no background image makes renderFrame load /hg again.
                GameState2.currentMode = 99;
                GameState2.backgroundImage = null;
                GameState2.renderFrame();
                return Phone.pixels(off);
            } finally {
                GameCanvas.graphics = g;
                GameState2.currentMode = mode;
            }
        });
        assertEquals(Menus.imagePixel("/hg.png", 0, 0, false), startUp[2 * Phone.W + 2]);
        assertEquals("the first dot", 0xffa0a0a0, startUp[2 * Phone.W + 20]);
        assertEquals(0xff000000, startUp[110 * Phone.W + 88]);

        // The title (mode 3): the four splash images centred, 28 frames each, then the menus.
        String[] splashes = {"/d.png", "/PX.png", "/8.png", "/spl.png"};
        int[] colour = new int[4];
        for (int i = 0; i < 4; i++) {
            colour[i] = Menus.imagePixel(splashes[i], 88, 110, true);
        }
        int[] seen = new int[4];
        while (true) {
            int[] f = Phone.between(() -> new int[] {GameState2.currentMode, GameState2.animCounter,
                Phone.screen()[110 * Phone.W + 88]});
            if (f[0] != 3) {
                break;
            }
            // Each splash lasts 28 frames: counter 1..28 gives 0, 29..56 gives 1, 57..84 gives 2.
            // The cap at 3 keeps any later frame on the last splash.
            int k = Math.min(3, (f[1] - 1) / 28);
            assertEquals(splashes[k] + " at frame " + f[1], colour[k], f[2]);
            seen[k]++;
            Phone.frames(1);
        }
        for (int i = 0; i < 4; i++) {
            assertTrue(splashes[i] + " shown " + seen[i] + " times", seen[i] > 10);
        }
        Menus.waitForMenus();
    }

    @Test
    public void t02_languageChoiceLoadsThatLanguagesTexts() throws Exception {
        // The language menu: 5 items, with its labels taken from id 91.
        assertEquals(5, items());
        assertEquals(label(91, 4), shown());
        Set<String> questions = new HashSet<>();
        // English last, so the following tests read English.
        for (int lang : new int[] {1, 2, 3, 4, 0}) {
            // The game asks once; the test brings screen 12 back for each language.
            Phone.between(() -> GameState2.currentScreen = 12);
            // Language i is the item i steps down from the first.
            for (int i = 0; i < lang; i++) {
                Phone.key(DOWN);
            }
            Phone.key(FIRE);
            String dir = GameState2.languageDirs[lang];
            assertEquals(lang, GameState2.languageIndex);
            assertEquals(0, screen());
            int lines = 0;
            String question = null;
            for (String f : new String[] {"/fetext.txt", "/help.txt", "/credits.txt", "/prolog.txt"}) {
                String text = new String(resource(dir + f), "ISO-8859-1");
                for (String line : text.split("\n")) {
                    lines++;
                    if (line.startsWith("01#")) {
                        question = line.substring(3).replace("\r", "");
                    }
                }
            }
            // Every line of the four files counts as one page text.
            assertEquals(dir, lines, (int) Phone.between(() -> GameState2.textCount));
            // The sound question in this language, as its fetext.txt has it.
            assertEquals(dir, question, label(1));
            // A question that repeats would mean this language's texts did not replace the last
            // ones.
            assertTrue(dir + " asks in words of its own", questions.add(question));
            for (int[] m : MENU_LINES) {
                int slot = Phone.between(() -> GameState2.findPageIndex(m[0]));
                assertEquals(dir + " has id " + m[0], m[0], GameState2.pageIds[slot]);
                // A menu reads m[1] lines from its id's slot onward, and all of them must lie
                // inside the loaded texts.
                assertTrue(dir + " has " + m[1] + " lines from id " + m[0],
                    slot + m[1] <= GameState2.textCount);
            }
            assertEquals(label(2, 1), shown());
        }
    }

    @Test
    public void t03_soundQuestionYesTurnsSoundOn() throws Exception {
        assertEquals(0, screen());
        assertEquals(2, items());
        assertEquals(label(2, 1), shown());
        // The second item, Yes.
        keys(DOWN, FIRE);
        assertEquals(1, (int) Phone.between(() -> GameState2.soundOn));
        assertEquals(1, screen());
    }

    @Test
    public void t04_menuTunePlaysWhileSoundIsOn() throws Exception {
        MusicPlayer tune = Phone.between(() -> GameState2.menuTune);
        assertEquals("/s/tune.mid", tune.resourcePath);
        // No audio device here: MicroEmulator's player still keeps its state.
        assertEquals(Player.STARTED, tune.player.getState());
        String[] sounds = {"/s/e.mid", "/s/s.mid", "/s/g.mid", "/s/c.mid", "/s/a.mid", "/s/tune.mid"};
        for (int i = 0; i < sounds.length; i++) {
            if (i < 5) {
                MusicPlayer p = GameState2.sounds[i];
                assertEquals(sounds[i], p.resourcePath);
                // The five effects are loaded, but none plays in the menus.
                assertNotEquals(sounds[i], Player.STARTED, p.player.getState());
            }
            try (InputStream in = new BufferedInputStream(GameCanvas.getResourceStream(sounds[i]))) {
                Sequence s = MidiSystem.getSequence(in);
                assertTrue(sounds[i] + " has notes", s.getTickLength() > 0);
            }
        }
    }

    @Test
    public void t05_mainMenuItemsAndContinueWithStartOver() throws Exception {
        assertEquals(1, screen());
        // New game, Options, About, Help, Exit.
        assertEquals(5, items());
        assertEquals(label(13, 4), shown());
        // The title image at the top, over the turning grid.
        Image title = Image.createImage("/l.png");
        int[] p = new int[1];
        title.getRGB(p, 0, 1, title.getWidth() / 2, title.getHeight() / 2, 1, 1);
        // The title starts at y = 22, so its centre pixel is drawn at 22 plus half its height.
        assertEquals(p[0], pixel(88, 22 + title.getHeight() / 2));
        // A game in progress (gameInProgress 1, as a saved game loads it): Continue first, then the
        // same five; the second item asks whether to start over.
        Phone.between(() -> GameState2.gameInProgress = 1);
        // Two frames pass so the menu is rebuilt with the Continue item.
        Phone.frames(2);
        assertEquals(6, items());
        assertNotEquals(label(13), label(6));
        for (int i = 0; i < 5; i++) {
            // Continue takes the first place, and the other five move down one.
            assertEquals(label(13, i), label(6, i + 1));
        }
        // A paint that lands while a load shows its progress (showLoadingProgress's mode 4) keeps the
        // menus' fonts.
        Image off = Image.createImage(Phone.W, Phone.H);
        Phone.between(() -> {
            Graphics g = GameCanvas.graphics;
            GameCanvas.graphics = off.getGraphics();
            GameState2.currentMode = 4;
            // The mode is put back to 1 right after, so the menus carry on. The labels read below
            // show that the fonts were kept.
            GameState2.renderFrame();
            GameState2.currentMode = 1;
            GameCanvas.graphics = g;
            return null;
        });
        keys(DOWN, FIRE);
        // Screen 9 asks whether to start over, and its first item is No.
        assertEquals(9, screen());
        assertEquals(2, items());
        assertTrue(label(41).endsWith(shown()));
        assertTextBoxAt(96);
        // No: back to the main menu, nothing lost.
        Phone.key(FIRE);
        assertEquals(1, screen());
        assertEquals(1, GameState2.gameInProgress);
        Phone.between(() -> GameState2.gameInProgress = 0);
        Phone.frames(2);
        assertEquals(5, items());
    }

    @Test
    public void t06_optionsTurnSoundOffAndOn() throws Exception {
        keys(DOWN, FIRE);
        assertEquals(5, screen());
        assertEquals(3, items());
        Player playing = GameState2.menuTune.player;
        // The first item switches the sound.
        Phone.key(FIRE);
        assertEquals(0, GameState2.soundOn);
        // The tune stops and the players are freed.
        assertEquals(Player.CLOSED, playing.getState());
        assertNull(GameState2.menuTune);
        Phone.key(FIRE);
        assertEquals(1, GameState2.soundOn);
        assertEquals("/s/tune.mid", GameState2.menuTune.resourcePath);
        assertEquals(Player.STARTED, GameState2.menuTune.player.getState());
        // Back, the third item.
        keys(DOWN, DOWN, FIRE);
        assertEquals(1, screen());
    }

    /** Multi-tap: each string is one letter, its key pressed that often; the same key again waits for the window to close. */
    static void type(String... letters) throws Exception {
        char last = 0;
        for (String l : letters) {
            if (l.charAt(0) == last) {
                // Another press of the same key inside the window would cycle the last letter
                // instead of starting a new one. Waiting for the timer to reach 0 closes the
                // window.
                Phone.waitFor("the multi-tap window", 3000, () -> GameState2.keyRepeatTimer == 0);
            }
            for (char c : l.toCharArray()) {
                Phone.key(c);
            }
            last = l.charAt(0);
        }
    }

    @Test
    public void t07_codesWrongThenRightCodeUnlocksAnExtra() throws Exception {
        // Options, then its second item: the codes screen.
        keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals(7, screen());
        assertEquals(2, items());
        // Enter code.
        Phone.key(FIRE);
        assertEquals(1, GameState2.enteringCode);
        // 8 once is T, 6 three times is O.
        type("8", "666");
        assertEquals("TO", GameState2.codeBuffer.toString());
        Phone.key(FIRE);
        waitShown(label(27));
        assertEquals(0, GameState2.hasExtras);
        // After the message the entry starts again, empty.
        Phone.waitFor("the entry again", 5000, () -> Phone.between(() ->
            GameState2.codeResultTimer == 0 && GameState2.codeBuffer.length() == 0));
        // The "6" after "666" waits for the window, and "0" is the space.
        type("8", "666", "6", "0", "44", "2", "777", "555", "666", "9");
        assertEquals("TOM HARLOW", GameState2.codeBuffer.toString());
        assertEquals(GameState2.unlockCodes[1], GameState2.codeBuffer.toString());
        Phone.key(FIRE);
        waitShown(label(39));
        // Only slot 1 is marked, the slot of the code that matched.
        assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0}, GameState2.codesUsed);
        assertEquals(1, GameState2.extrasUnlocked);
        assertEquals(1, GameState2.hasExtras);
        Phone.waitFor("the entry again", 5000, () -> Phone.between(() ->
            GameState2.codeResultTimer == 0 && GameState2.codeBuffer.length() == 0));
        // Back with an empty name leaves the entry (and saves); the codes menu now leads to the extras.
        Phone.key(BACK);
        assertEquals(0, GameState2.enteringCode);
        assertEquals(7, screen());
        assertEquals(3, items());
        assertEquals(label(45), label(46));
    }

    @Test
    public void t08_cheatsScreenTurnsTheExtraOnAndOff() throws Exception {
        keys(UP, FIRE);
        assertEquals(11, screen());
        // Back and the one extra unlocked.
        assertEquals(2, items());
        String extra = label(47, 1);
        assertEquals(extra + label(48), shown());
        keys(DOWN, FIRE);
        assertEquals(1, GameState2.featureFlags[1]);
        assertEquals(extra + label(49), shown());
        Phone.key(FIRE);
        assertEquals(0, GameState2.featureFlags[1]);
        assertEquals(extra + label(48), shown());
        keys(UP, FIRE);
        assertEquals(7, screen());
    }

    @Test
    public void t09_whatTheGameSavedSurvivesARestart() throws Exception {
        // A restart: the saved fields as a new game starts with them, then loadRecord("AR") as
        // loadAssets does first.
        int[][] got = Phone.between(() -> {
            int[] before = SaveRecordTest.state();
            // New-game values for the saved fields, so any field that loadRecord leaves untouched
            // would show up as a difference.
            SaveRecordTest.set(new int[] {-1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            GameCanvas.loadRecord("AR");
            return new int[][] {before, SaveRecordTest.state()};
        });
        // Every field read back equals what the game held before the restart.
        assertArrayEquals(got[0], got[1]);
        assertEquals("the code unlocked", 1, GameState2.codesUsed[1]);
        Phone.frames(2);
        assertEquals(3, items());
    }

    @Test
    public void t10_helpPagesTurnWithNext() throws Exception {
        keys(BACK, BACK);
        assertEquals(1, screen());
        // The fourth item of the main menu, Help.
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(4, screen());
        assertEquals(2, items());
        // Next turns pages 55 to 58 and round again; each page's box ends with its text's end.
        for (int page : new int[] {55, 56, 57, 58, 55}) {
            assertTrue(page + ": " + shown(), label(page).endsWith(shown()));
            assertTextBoxAt(0);
            Phone.key(FIRE);
        }
        keys(DOWN, FIRE);
        assertEquals(1, screen());
    }

    @Test
    public void t11_aboutShowsTheVersionThenTheCreditPages() throws Exception {
        keys(DOWN, DOWN, FIRE);
        assertEquals(8, screen());
        // The version comes from the midlet.version property, or "1.0.0" without it.
        String version = "Version " + System.getProperty("midlet.version", "1.0.0");
        assertEquals(version, shown());
        assertTextBoxAt(0);
        // Seven credit pages from id 79, the 7 lines listed for it in MENU_LINES.
        for (int page = 79; page <= 85; page++) {
            Phone.key(FIRE);
            assertTrue(page + ": " + shown(), label(page).endsWith(shown()));
            assertTextBoxAt(0);
        }
        Phone.key(FIRE);
        assertEquals(version, shown());
        Phone.key(BACK);
        assertEquals(1, screen());
    }

    @Test
    public void t12_aCallStopsTheMusicAndComesBackToContinue() throws Exception {
        Player playing = GameState2.menuTune.player;
        assertEquals(Player.STARTED, playing.getState());
        Phone.callComes();
        // Screen 3 is the Continue screen the game puts up while hidden.
        Phone.waitFor("the game hidden", 10000, () -> !GameCanvas.instance.isShown() && GameState2.currentScreen == 3);
        assertEquals(Player.CLOSED, playing.getState());
        assertNull(GameState2.menuTune);
        Phone.callEnds();
        Phone.frames(2);
        assertEquals(3, screen());
        assertEquals(1, items());
        assertEquals(label(10), shown());
        // Continue: back where the call came, the tune again.
        Phone.key(FIRE);
        assertEquals(1, screen());
        assertEquals(Player.STARTED, GameState2.menuTune.player.getState());
    }

    @Test
    public void t13_exitYesQuitsTheMIDlet() throws Exception {
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, screen());
        assertEquals(2, items());
        assertEquals(label(4, 1), shown());
        Phone.key(DOWN);
        MILEENTRY midlet = MILEENTRY.instance;
        // Yes ends the frame loop, so no frames follow to wait for. (Leaving takes 6 s: hideNotify
        // waits that long while the menus' assets are released.)
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        // Well over the 6 s that hideNotify waits.
        Phone.waitFor("the MIDlet destroyed", 15000, () -> MILEENTRY.instance == null);
        assertNull(GameCanvas.instance);
        // notifyDestroyed: MicroEmulator has dropped the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
