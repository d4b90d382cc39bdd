package MILE;

import static MILE.Level.find;
import static MILE.Level.mode;
import static MILE.Level.state;
import static MILE.Level.tile;
import static MILE.Level.x;
import static MILE.Level.y;
import static MILE.Menus.items;
import static MILE.Menus.keys;
import static MILE.Menus.label;
import static MILE.Menus.screen;
import static MILE.Menus.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 5-10 of JOBS.md on one running game, in the order a player meets them: each test goes on
 * from where the one before left the game. Keys: 4/6 or the arrows walk, 2 or Up jumps and opens
 * doors, 5 or fire is Select, the right soft key is Back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * NAME_ASCENDING keeps t1 to t7 in order; each one relies on the game state the one before
     * left.
     */
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE,
        BACK = Phone.SOFT2;

    @After
    public void nothingThrown() {
        Level.assertNothingThrown("the game");
    }

    @Test
    public void t1_newGameLoadsTheFirstLevelWhereThePlayerWalksJumpsAndTakesAGadget() throws Exception {
        // The first test starts the game itself instead of Level.inGame, to meet the loading
        // screen.
        Level.start();
        Menus.toMainMenu();
        Phone.key(FIRE);
        Level.waitLoaded(0);
        // The loading screen shows world 1's intro and waits for 5.
        assertTrue(shown(), label(29).endsWith(shown()));
        // Keys other than 5 are ignored on the loading screen: mode stays 5.
        Phone.key(RIGHT);
        assertEquals(5, mode());
        // Time spent reading the intro is not counted in the level time.
        Phone.frames(30);
        Phone.key('5');
        assertEquals(2, mode());
        // The level time counts from 5, not from loading, so the 30 frames do not show.
        assertTrue(Phone.between(() -> GameState2.animCounter) < 10);
        int[] start = tile(find(Level.START));
        assertEquals(32 * start[0] + 16, x());
        assertEquals(32 * start[1] - 1, y());

        // The HUD: the energy bar is red and 64 px long at full energy, half as long at 50.
        int[] bar = Level.hudBar();
        // Pixel 63 is the last of the 64 at full energy; at 50 the bar ends at pixel 31.
        assertEquals(0xffff0000, Menus.pixel(bar[0] + 63, bar[1]));
        Phone.between(() -> GameState2.energy = 50);
        Phone.frames(2);
        assertEquals(0xffff0000, Menus.pixel(bar[0] + 31, bar[1]));
        assertNotEquals(0xffff0000, Menus.pixel(bar[0] + 33, bar[1]));
        // Back to full, so the rating and later steps are not affected.
        Phone.between(() -> GameState2.energy = 100);

        // Walking right up to the first message; while it shows, only Select counts.
        Level.walkToMessage(RIGHT);
        int at = x();
        assertTrue(at > 32 * start[0] + 16);
        // Facing 1 after walking right.
        assertEquals(1, GameState2.facing);
        // While a message shows, RIGHT does not move him.
        Phone.key(RIGHT);
        assertEquals(at, x());
        Phone.key(FIRE);
        assertTrue(!Level.message());

        // A jump: up, then back down on the floor.
        int floor = y();
        Phone.key('2');
        // More than 16 px above the floor right after the key.
        assertTrue("in the air: " + y(), y() < floor - 16);
        Phone.waitFor("the landing", 3000, () -> Phone.between(() -> GameState2.playerY == floor
            && GameState2.playerState == 1));

        // The pickup: walking onto it takes it and gives its gadget.
        int pickup = find(Level.PICKUP);
        // -1 is no gadget; the first pickup gives gadget 0.
        assertEquals(-1, GameState2.selectedGadget);
        Level.walk(RIGHT, "the pickup taken", () -> GameState2.getState(pickup) == 1);
        assertEquals(0, (int) Phone.between(() -> GameState2.selectedGadget));
    }

    @Test
    public void t2_theExitRatesTheTimeThenLoadsTheNextLevelAndSavesIt() throws Exception {
        String rating = label(50);
        String best = label(54);
        // The walk stops with the exit's message still up, since cond holds by then.
        Level.walk(RIGHT, "the exit's message", () -> GameState2.pendingLink == 126);
        assertTrue(Level.message());
        Phone.key(FIRE);
        // The curtain closes, then the rating shows for 3 s while the game waits (mode 6).
        Phone.waitFor("the rating", 5000, () -> GameState2.currentMode == 6);
        int time = GameState2.animCounter;
        // Within par, so the best grade, label 54, is expected.
        assertTrue(time + " ticks", time <= LevelTable.levelRows[0][4]);
        assertEquals(rating + best, GameCanvas.textBuffer.toString());
        Level.waitLoaded(1);
        // loadLevel saved the progress: game in progress (gameInProgress 1) at level 1.
        int[] saved = Level.saved();
        // [3] is gameInProgress and [4] levelIndex.
        assertEquals(1, saved[3]);
        assertEquals(1, saved[4]);
    }

    @Test
    public void t3_cutsceneSwitchDoorAndExitDoorDoWhatTheyLinkTo() throws Exception {
        // World 2's first level: its intro on the loading screen.
        assertTrue(shown(), label(30).endsWith(shown()));
        // Level 1's loading screen, left by the test before.
        Phone.key('5');
        // Stepping on what targets the cutscene pans the camera there and shows its message.
        int cut = find(Level.CUTSCENE);
        // hold, not walk, so the cutscene's message stays up to be checked.
        Level.hold(RIGHT, "the cutscene", () -> GameState2.getState(cut) == 1);
        assertTrue(Level.message());
        assertEquals(32 * tile(cut)[0], (int) Phone.between(() -> GameState2.cutsceneCameraX));
        Phone.key(FIRE);

        // The switch opens the door it targets.
        int sw = find(Level.SWITCH);
        int door = Level.byId(Level.DOOR, Phone.between(() -> GameState2.getTarget(sw)));
        assertEquals(0, state(door));
        Level.walk(RIGHT, "the switch", () -> GameState2.getState(sw) == 1);
        assertTrue(state(door) >= 1);

        // Up on the open door: the player comes out of the door whose id is its subtype.
        int[] d = tile(door);
        // Four pixels onto the door's tile is enough to stand on it.
        Level.walk(RIGHT, "on the door", () -> GameState2.playerX >= 32 * d[0] + 4);
        // An open door's subtype is the id of the door he comes out of.
        int[] to = tile(Level.byId(Level.DOOR, Phone.between(() -> GameState2.getSubtype(door))));
        Phone.key(UP);
        assertEquals(32 * to[0] + 16, x());
        assertEquals(32 * to[1] - 1, y());

        // The exit door (id 127): Up there leaves for the next level (no par time, no rating).
        int[] e = tile(Level.byId(Level.DOOR, 127));
        Level.walk(RIGHT, "on the exit door", () -> GameState2.playerX >= 32 * e[0] + 4);
        Phone.key(UP);
        Level.waitLoaded(2);
    }

    @Test
    public void t4_pauseMenuResumesTogglesSoundShowsHelpAndQuitsAfterConfirming() throws Exception {
        // Starts level 2, left on its loading screen by t3.
        Phone.key('5');
        Phone.key(BACK);
        assertEquals(10, screen());
        assertTrue(GameState2.paused);
        // Resume, Sound, Help, Quit; sound is off (no was answered).
        assertEquals(4, items());
        // The pause menu's labels with sound off, as the earlier sound prompt was answered no.
        assertEquals(label(8, 3), shown());
        // Paused: walking does nothing.
        int at = x();
        Phone.key(RIGHT);
        assertEquals(at, x());

        // Sound on, then off again.
        keys(DOWN, FIRE);
        // Sound on loads the menu tune; sound off releases it.
        assertEquals(1, (int) Phone.between(() -> GameState2.soundOn));
        assertEquals("/s/tune.mid", GameState2.menuTune.resourcePath);
        Phone.key(FIRE);
        assertEquals(0, (int) Phone.between(() -> GameState2.soundOn));
        assertNull(GameState2.menuTune);

        // Help: its pages, then Back to the pause menu.
        keys(DOWN, FIRE);
        assertEquals(4, screen());
        int page = Phone.between(() -> GameState2.textPage);
        assertTrue(label(55 + page).endsWith(shown()));
        Phone.key(FIRE);
        // Help has four pages and wraps: page 3 goes on to page 0.
        assertTrue(label(55 + (page + 1) % 4).endsWith(shown()));
        Phone.key(BACK);
        assertEquals(10, screen());

        // Quit asks first; No goes back.
        keys(DOWN, DOWN, DOWN, FIRE);
        // Quit opens confirmation screen 2, its first item No.
        assertEquals(2, screen());
        assertEquals(label(4, 1), shown());
        Phone.key(FIRE);
        assertEquals(10, screen());

        // Resume: the level goes on.
        Phone.key(FIRE);
        assertTrue(!GameState2.paused);
        Level.hold(RIGHT, "walking again", () -> GameState2.playerX > at);

        // Quit, Yes: back to the main menu, with Continue first now.
        keys(BACK, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        // BACK pauses, three DOWNs reach Quit, FIRE, then DOWN to Yes and FIRE.
        Phone.waitFor("the menus", 10000, () -> Phone.between(() -> GameState2.currentMode == 1));
        assertEquals(1, screen());
        // Six items with Continue.
        assertEquals(6, items());
    }

    @Test
    public void t5_continueResumesAtTheSavedLevelAndStartOverBeginsAgainWithoutGadgets() throws Exception {
        // Level 2, saved on loading it in t3.
        assertEquals(2, Level.saved()[4]);
        // About's later pages first: the pause menu's Help still opens on its first page.
        keys(DOWN, DOWN, DOWN, FIRE);
        // The About pages share textPage with Help, which is why Help's first page is checked
        // afterwards.
        assertEquals(8, screen());
        keys(FIRE, FIRE, FIRE, FIRE, FIRE, BACK);
        assertEquals(1, screen());
        Phone.key(FIRE);
        Level.waitLoaded(2);
        // A call on the loading screen frees the sounds; 5 then starts the level with them again.
        Phone.callComes();
        // Hiding the game frees the sounds; slot 2 goes to null.
        Phone.waitFor("the game hidden", 10000, () -> GameState2.sounds[2] == null);
        Phone.callEnds();
        Phone.key('5');
        assertEquals("/s/g.mid", Phone.between(() -> GameState2.sounds[2].resourcePath));
        // BACK pauses, two DOWNs reach Help.
        keys(BACK, DOWN, DOWN, FIRE);
        assertEquals(4, screen());
        assertTrue(label(55).endsWith(shown()));
        Phone.key(BACK);
        keys(DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        Phone.waitFor("the menus", 10000, () -> Phone.between(() -> GameState2.currentMode == 1));

        // Gadgets as the pickups give them: the grenade (t1), the charges and the whip upgrade.
        Phone.between(() -> {
            // A gadget count of 4 and hitFlag set stand for what the pickups give.
            GameState2.gadgetCount = 4;
            GameState2.hitFlag = 1;
            return null;
        });
        assertEquals(0, GameState2.selectedGadget);
        // Start over: screen 9 asks, Yes starts from the first level with the gadgets reset.
        keys(DOWN, FIRE);
        assertEquals(9, screen());
        keys(DOWN, FIRE);
        Level.waitLoaded(0);
        // Start over puts gadgets back to their start: none selected, count 3, hitFlag 0.
        assertEquals(-1, GameState2.selectedGadget);
        assertEquals(3, GameState2.gadgetCount);
        assertEquals(0, GameState2.hitFlag);
        int[] saved = Level.saved();
        assertEquals(0, saved[4]);
        assertEquals(-1, saved[0]);
        // The level is put in play so t6's goTo has a running mode to end.
        Phone.key('5');
    }

    @Test
    public void t6_energyAtZeroKillsThePlayerWhoComesBackAtTheStart() throws Exception {
        // 3_4: a lit laser; the player beside it with 16 energy left walks onto it, which costs 16.
        Level.goTo(8);
        // 3_4 is level 8.
        int laser = find(Level.LASER);
        assertEquals(1, state(laser));
        int[] l = tile(laser);
        int[] start = tile(find(Level.START));
        Level.put(l[0] + 1, l[1]);
        Phone.between(() -> GameState2.energy = 16);
        // The laser is one tile left, so LEFT walks onto it.
        Level.hold(LEFT, "the laser's hit", () -> GameState2.energy < 16);
        assertEquals(0, Level.energy());
        assertEquals(7, (int) Phone.between(() -> GameState2.playerState));
        // Dead: once thrown back, keys do nothing until the level restarts (70 ticks), at the start.
        Phone.frames(8);
        // Eight frames for the throw-back before the keys are tried.
        int dead = x();
        Phone.key(RIGHT);
        Phone.key('2');
        assertEquals(dead, x());
        Phone.waitFor("the restart", 10000, () -> Phone.between(() -> GameState2.playerX == 32 * start[0] + 16));
        assertEquals(32 * start[1] - 1, y());
        // After the restart: full energy and standing, state 1.
        assertEquals(100, Level.energy());
        assertEquals(1, (int) Phone.between(() -> GameState2.playerState));
    }

    @Test
    public void t7_theClosingSceneOf5_3EndsTheGameAndReturnsToTheMenu() throws Exception {
        // 5_3 is level 21.
        Level.goTo(21);
        // The player stands on the first message; Select shows the next, whose end starts the scene.
        Phone.waitFor("the first message", 3000, Level::message);
        Phone.key(FIRE);
        Phone.waitFor("the second message", 3000, Level::message);
        Phone.key(FIRE);
        Phone.waitFor("the helicopter", 3000, () -> Phone.between(() -> GameState2.phase == 1));
        assertTrue(label(59).endsWith(shown()));
        Phone.waitFor("the menus", 20000, () -> Phone.between(() -> GameState2.currentMode == 1));
        // The finished game is no longer in progress, in memory and in the saved record.
        assertEquals(0, GameState2.gameInProgress);
        assertEquals(0, Level.saved()[3]);
        assertEquals(1, screen());
        // Five items: Continue is gone.
        assertEquals(5, items());
    }
}
