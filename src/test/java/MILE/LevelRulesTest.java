package MILE;

import static MILE.Level.byId;
import static MILE.Level.find;
import static MILE.Level.state;
import static MILE.Level.tile;
import static MILE.Level.x;
import static MILE.Level.y;
import static MILE.Menus.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every level of LevelTable loaded once, then the rules the level jobs rest on, each in a level
 * that has what it needs (the entities found by type at run time): tile collision, the links that
 * switches, timed switches, triggers and cameras follow, damage, the par-time rating, swimming and
 * air.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelRulesTest {
    static final int UP = Phone.UP, RIGHT = Phone.RIGHT;

    @After
    public void nothingThrown() {
        Level.assertNothingThrown("the game");
    }

    /** Layer 2 (behaviour) of the loaded map at tile (c, r): 1 solid, 2 and more water. */
    static int cell(int c, int r) {
        // Layer 2 starts after 4 bytes and the w*h bytes of layer 1, row by row: in a 10x8 map,
        // tile (2, 3) is byte 4 + 80 + 30 + 2 = 116.
        return GameState2.fileBuffer[4 + GameState2.mapWidth * GameState2.mapHeight + GameState2.mapWidth * r + c];
    }

    /** What is wrong with the level just loaded, or null. */
    static String problem() {
        int w = GameState2.mapWidth, h = GameState2.mapHeight;
        // Both layers and the 4 bytes must fit 2048 bytes: 32x31 takes 1988, 32x32 would take
        // 2052.
        if (w < 6 || h < 7 || 4 + 2 * w * h > 2048) {
            return "map " + w + "x" + h;
        }
        for (int c = 0; c < w; c++) {
            for (int r = 0; r < h; r++) {
                // A fully solid border means nothing can walk or fall off the map.
                if ((c == 0 || r == 0 || c == w - 1 || r == h - 1) && cell(c, r) != 1) {
                    return "map border open at " + c + "," + r;
                }
            }
        }
        int starts = 0;
        for (int i = 0; i < GameState2.entityCount; i++) {
            int type = GameState2.getType(i);
            if (type == Level.START) {
                starts++;
                // The same placement as Level.put, and the start's own tile must be solid floor.
                if (GameState2.playerX != 32 * GameState2.getX(i) + 16 || GameState2.playerY != 32 * GameState2.getY(i) - 1
                    || cell(GameState2.getX(i), GameState2.getY(i)) != 1) {
                    return "player not standing on the start";
                }
            }
            if (type == Level.MESSAGE && GameState2.messageLines[GameState2.getSubtype(i)] == null) {
                return "no line " + GameState2.getSubtype(i) + " for message " + i;
            }
            // A generator's state is its enemy slot plus 1; state 0 gives -1, which is caught
            // before indexing.
            int slot = GameState2.getState(i) - 1;
            if (type == Level.GENERATOR && (slot < 0 || GameState2.enemyType[slot] != GameState2.getParam(i))) {
                return "generator " + i + " spawned no kind " + GameState2.getParam(i);
            }
        }
        // Exactly one start; none or several both fail.
        return starts == 1 ? null : starts + " starts";
    }

    @Test
    public void r1_everyLevelOfTheTableLoadsAndPlays() throws Exception {
        Level.inGame();
        for (int k = 0; k < LevelTable.levelRows.length; k++) {
            String name = LevelTable.levelRows[k][0] + "_" + LevelTable.levelRows[k][1];
            // No lines left from the level before: each message's line must come from this .T.
            Phone.between(() -> {
                // Lines left from the level before would hide a message with no line of its own.
                Arrays.fill(GameState2.messageLines, null);
                return null;
            });
            Level.load(k);
            // problem reads the map and entities, so it runs between frames.
            assertNull(name, Phone.between(LevelRulesTest::problem));
            // 5 starts it: a few frames of play.
            Phone.key('5');
            assertEquals(name, 2, Level.mode());
            Level.assertNothingThrown(name);
        }
    }

    @Test
    public void r2_thePlayerStandsOnSolidTilesAndWallsStopHim() throws Exception {
        Level.inGame();
        Level.goTo(1);
        int[] s = tile(find(Level.START));
        // Feet one pixel above the start's floor row.
        int floor = 32 * s[1] - 1;
        // The first wall right of the start, in the row the player stands in.
        int wall = Phone.between(() -> {
            int c = s[0] + 1;
            // Row s[1] - 1 is the row he stands in; the solid border ends the scan at the last
            // column at worst.
            while (cell(c, s[1] - 1) != 1) {
                c++;
            }
            return c;
        });
        // Dropped from two tiles up he falls and lands on the floor.
        Level.put(wall - 2, s[1]);
        // 64 px is two tiles.
        Phone.between(() -> GameState2.playerY -= 64);
        Phone.waitFor("the landing", 3000, () -> Phone.between(() -> GameState2.playerY == floor
            && GameState2.playerState == 1));
        // Walking right, he stops with his right side (12 px) against the wall.
        Level.keys().keyPressed(RIGHT);
        Phone.frames(16);
        int stopped = x();
        Level.keys().keyReleased(RIGHT);
        // His right side, 12 px from x, stops at the wall's first pixel minus one: wall 10 gives x
        // 307.
        assertEquals(32 * wall - 13, stopped);
        assertEquals(floor, y());
    }

    @Test
    public void r3_switchesTimedSwitchesTriggersAndCamerasFlipWhatTheyTarget() throws Exception {
        Level.inGame();
        Level.goTo(2);
        int timer = find(Level.TSWITCH);
        int[] t = tile(timer);
        int[] b = tile(byId(Level.RFLOOR, Phone.between(() -> GameState2.getTarget(timer))));
        String floors = Phone.between(LevelRulesTest::bridge);
        // Every retractable floor starts out: state 0 and an open tile.
        assertTrue(floors, floors.matches("(0 0,)+"));
        // The timed switch puts the floors it targets in (state 1, solid tiles) and he walks across.
        Level.put(t[0] - 1, t[1]);
        // Put one tile left of the timed switch.
        Level.walk(RIGHT, "the timed switch", () -> GameState2.getState(timer) != 0);
        floors = Phone.between(LevelRulesTest::bridge);
        assertTrue(floors, floors.matches("(1 1,)+"));
        // Counts the floors as consecutive columns from b; 44 is the last tile's 32 px plus his 12
        // px half-width, so he is fully past it.
        int last = b[0] + floors.split(",").length - 1;
        Level.walk(RIGHT, "across the bridge", () -> GameState2.playerX > 32 * last + 44);
        // Still on the floor row: the bridge held him.
        assertEquals(32 * t[1] - 1, y());

        // A trigger flips what it targets once: here the exit door opens.
        int trigger = find(Level.TRIGGER);
        int door = byId(Level.DOOR, Phone.between(() -> GameState2.getTarget(trigger)));
        assertEquals(0, state(door));
        Level.walk(RIGHT, "the trigger", () -> GameState2.getState(trigger) == 1);
        assertEquals(1, state(door));

        // 252 ticks after, the timed switch flips the floors back: open, and a player on them falls.
        Level.put(b[0] + 1, b[1]);
        // Put on the bridge's second tile.
        Phone.between(() -> {
            // Jumping the count to 250 leaves only the last two of its 252 ticks, so 4 frames
            // cover the flip.
            GameState2.setState(timer, (byte) 250);
            return null;
        });
        Phone.frames(4);
        floors = Phone.between(LevelRulesTest::bridge);
        assertTrue(floors, floors.matches("(0 0,)+"));
        assertEquals(0, state(timer));
        // Below the middle of the floor row means he dropped through.
        Phone.waitFor("the fall", 3000, () -> y() > 32 * b[1] + 16);

        // A camera that sees the player sets off the alarm, opens the robot bay (a robot comes out)
        // and turns the laser on; the alarm counting down to 0 turns the laser off again.
        Level.goTo(3);
        int camera = find(Level.CAMERA);
        int seen = Phone.between(() -> GameState2.getTarget(camera));
        // Alarm, bay and laser all carry the camera's target as their id.
        int alarm = byId(Level.ALARM, seen), bay = byId(Level.ROBOTBAY, seen), laser = byId(Level.LASER, seen);
        assertEquals("alarm, bay, laser", "0 0 0", state(alarm) + " " + state(bay) + " " + state(laser));
        int[] c = tile(camera);
        Level.put(c[0] - 1, c[1]);
        // 112 is the camera's state while it sees him.
        Level.walk(RIGHT, "the camera", () -> GameState2.getState(camera) == 112);
        assertTrue(state(alarm) > 100);
        assertEquals(1, state(laser));
        Phone.waitFor("the robot", 3000, () -> Phone.between(() -> {
            // 13 enemy slots; a health of 0 or more marks a slot in use, and type 20 is the robot.
            for (int i = 0; i < 13; i++) {
                if (GameState2.enemyHealth[i] >= 0 && GameState2.enemyType[i] == 20) {
                    return true;
                }
            }
            return false;
        }));
        // Off the camera (which holds the alarm at 112), the alarm's last two ticks.
        Level.put(c[0] - 2, c[1]);
        Phone.between(() -> {
            // Two tiles left of the camera he is out of its view, so it no longer holds the alarm
            // at 112.
            GameState2.setState(alarm, (byte) 2);
            return null;
        });
        Phone.frames(3);
        assertEquals(0, state(laser));
    }

    /** "state tile," for each retractable floor of the level. */
    static String bridge() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < GameState2.entityCount; i++) {
            if (GameState2.getType(i) == Level.RFLOOR) {
                s.append(GameState2.getState(i)).append(' ').append(cell(GameState2.getX(i), GameState2.getY(i))).append(',');
            }
        }
        return s.toString();
    }

    @Test
    public void r4_fallingRocksCost50AndEnergyComesBackAfterAQuietSpell() throws Exception {
        Level.inGame();
        Level.goTo(13);
        int rocks = find(Level.ROCKS);
        int[] r = tile(rocks);
        // With sound on, a hit plays the damage sound.
        int sound = Phone.between(() -> GameState2.soundOn);
        Phone.between(() -> GameState2.soundOn = 1);
        // Under them (the tile right of theirs) they start to fall, then hit once and stay down.
        Level.put(r[0] + 1, r[1]);
        Phone.waitFor("the rocks", 5000, () -> Level.energy() < 100);
        assertEquals(50, Level.energy());
        // Slot 2 holds the damage sound.
        assertEquals("/s/g.mid", GameState2.sounds[2].resourcePath);
        assertEquals(Player.STARTED, GameState2.sounds[2].player.getState());
        Phone.between(() -> GameState2.soundOn = sound);
        // State 7 is the hit state, as after the laser in LevelTest.
        assertEquals(7, (int) Phone.between(() -> GameState2.playerState));
        // 18 is the rocks' resting state; a second hit would show as less than 50.
        Phone.waitFor("the rocks down", 3000, () -> state(rocks) == 18);
        assertEquals(50, Level.energy());
        // More than 112 ticks without damage: one back a tick.
        int[] a = Phone.between(() -> {
            // 113 is past the 112 quiet ticks, so regeneration starts on the next tick.
            GameState2.regenTimer = 113;
            return new int[] {GameState2.animCounter, GameState2.energy};
        });
        Phone.frames(5);
        int[] z = Phone.between(() -> new int[] {GameState2.animCounter, GameState2.energy});
        // One energy per tick: the gain equals the ticks counted by animCounter.
        assertEquals(z[0] - a[0], z[1] - a[1]);
        // The fast-healing extra, once turned on in the Cheats screen, doubles the gain.
        a = Phone.between(() -> {
            GameState2.featureFlags[1] = 1;
            return new int[] {GameState2.animCounter, GameState2.energy};
        });
        Phone.frames(5);
        z = Phone.between(() -> new int[] {GameState2.animCounter, GameState2.energy});
        // Turned off again so the following tests heal at the normal rate.
        Phone.between(() -> GameState2.featureFlags[1] = 0);
        assertEquals(2 * (z[0] - a[0]), z[1] - a[1]);
    }

    @Test
    public void r5_theRatingGradesTheLevelTimeAgainstItsPar() throws Exception {
        Level.inGame();
        int par = LevelTable.levelRows[0][4];
        String rating = label(50);
        // Each grade's upper bound and the first tick past 2 * par: par 600 gives 600, 900, 1200
        // and 1201, graded 54 down to 51.
        int[] times = {par, par * 3 / 2, par * 2, par * 2 + 1};
        int[] grades = {54, 53, 52, 51};
        // An off-screen image, so the test frame never reaches the display.
        Image off = Image.createImage(Phone.W, Phone.H);
        for (int i = 0; i < 4; i++) {
            int time = times[i];
            // The frame after level 0's exit and curtain (the exit has counted levelIndex on to 1):
            // it rates animCounter, which it counts on from time - 1, against the par of row 0,
            // and shows that for 3 s.
            String shown = Phone.between(() -> {
                Graphics g = GameCanvas.graphics;
                int level = GameState2.levelIndex;
                try {
                    GameCanvas.graphics = off.getGraphics();
                    GameState2.levelIndex = 1;
                    // time - 1, because the frame counts it on once before rating.
                    GameState2.animCounter = time - 1;
                    GameState2.curtainState = 0;
                    GameState2.levelEnding = 1;
                    GameState2.drawGame();
                    return GameCanvas.textBuffer.toString();
                } finally {
                    // The game's own graphics and level are put back, and modeDone cleared so the
                    // level in play does not end from this frame.
                    GameCanvas.graphics = g;
                    GameState2.levelIndex = level;
                    GameCanvas.modeDone = false;
                }
            });
            assertEquals(time + " ticks, par " + par, rating + label(grades[i]), shown);
        }
    }

    @Test
    public void r6_inWaterAirRunsOutAtTheSurfaceItRefillsAndAtZeroHeDrowns() throws Exception {
        Level.inGame();
        Level.goTo(6);
        int[] s = tile(find(Level.START));
        // The first surface cell (2), the water two rows under it, and a down-current cell (7).
        int[] water = Phone.between(() -> {
            int[] w = new int[4];
            for (int r = 0; r < GameState2.mapHeight; r++) {
                for (int c = 0; c < GameState2.mapWidth; c++) {
                    // The first surface cell only; row 0 is solid border, so w[1] is never 0 once
                    // found. The last down-current cell is kept.
                    if (cell(c, r) == 2 && w[1] == 0) {
                        w[0] = c;
                        w[1] = r + 2;
                    }
                    if (cell(c, r) == 7) {
                        w[2] = c;
                        w[3] = r;
                    }
                }
            }
            return w;
        });
        // Under water: swimming (state 13), one air a tick, shown by the HUD's blue bar.
        Level.put(water[0], water[1] + 1);
        // Stood on row water[1] + 1, he is in row water[1], two rows under the surface.
        Phone.frames(2);
        int[] a = Phone.between(() -> new int[] {GameState2.playerState, GameState2.animCounter, GameState2.air});
        assertEquals(13, a[0]);
        // Some air is already used in the first two frames.
        assertTrue(a[2] < 252);
        Phone.frames(5);
        int[] z = Phone.between(() -> new int[] {GameState2.animCounter, GameState2.air});
        // Air lost equals ticks counted.
        assertEquals(z[0] - a[1], a[2] - z[1]);
        int[] bar = Level.hudBar();
        assertEquals(0xff2f2fff, Menus.pixel(bar[0] + 1, bar[1]));

        // In a down-current six a tick (a squid passing by takes more).
        Level.put(water[2], water[3] + 1);
        a = Phone.between(() -> new int[] {GameState2.animCounter, GameState2.air});
        Phone.frames(5);
        z = Phone.between(() -> new int[] {GameState2.animCounter, GameState2.air});
        // At least six, since a squid passing by can take more.
        assertTrue((a[1] - z[1]) + " air in " + (z[0] - a[0]) + " ticks", a[1] - z[1] >= 6 * (z[0] - a[0]));

        // Up to the surface: air full again (252, less the tick's one).
        Level.put(water[0], water[1] + 1);
        // Lowered so the refill to 252 is seen, not air that was already full.
        Phone.between(() -> GameState2.air = 100);
        Level.hold(UP, "the surface", () -> GameState2.playerState == 14);
        assertEquals(251, (int) Phone.between(() -> GameState2.air));

        // Out of air he drowns (state 17), and the level restarts at the start.
        Level.put(water[0], water[1] + 1);
        // 3 air runs out within a few ticks.
        Phone.between(() -> GameState2.air = 3);
        Phone.waitFor("drowning", 3000, () -> Phone.between(() -> GameState2.playerState == 17));
        Phone.waitFor("the restart", 10000, () -> Phone.between(() -> GameState2.playerX == 32 * s[0] + 16));
        // The restart refills air as well.
        assertEquals(252, (int) Phone.between(() -> GameState2.air));
        assertEquals(32 * s[1] - 1, y());
    }
}
