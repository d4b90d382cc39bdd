/*
 * Tests two game routines after Phone.start has run the start-up. findAngleIndex is fed cosine
 * values at the half steps of a 512-step turn and must return each step index across the first
 * quarter. drawRotatingGrid is drawn twice onto an off-screen image, with a red 16x8 strip as its
 * sprite, and the two frames are compared. Both the graphics and the sprite statics are swapped
 * inside Phone.between and put back in finally.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 2: MathUtil through its callers, after the game's start-up has run MathUtil.init. */
public class MathUtilTest {
    @Test
    public void findAngleIndexStepsThroughAQuarterTurn() throws Exception {
        Phone.start();
        // |dy| / dist scaled to 0x7FFF, halfway between steps i and i + 1 of 512 to the turn.
        for (int i = 0; i < 127; i++) {
            // Midpoints keep each value clear of a step boundary. For i = 0, 32767 times
            // cos(pi/512) is about 32766.38, which rounds to 32766.
            int v = (int) Math.round(32767 * Math.cos(2 * Math.PI * (i + 0.5) / 512));
            assertEquals("cos step " + i, i, GameState2.findAngleIndex(v));
        }
        // A value of 0 lies past every tested step and gets 999 back.
        assertEquals(999, GameState2.findAngleIndex(0));
    }

    @Test
    public void drawRotatingGridTurnsOnTheScreen() throws Exception {
        Phone.start();
        final Image screen = Image.createImage(Phone.W, Phone.H);
        final Image strip = Image.createImage(16, 8);
        Graphics red = strip.getGraphics();
        red.setColor(0xff0000);
        red.fillRect(0, 0, 16, 8);
        // The statics are changed only between two frames, so the game's own drawing never sees
        // the test's screen or strip.
        int[][] frames = Phone.between(() -> {
            Graphics g = GameCanvas.graphics;
            SpriteImage sheet = GameState2.stripImage;
            try {
                GameState2.stripImage = new SpriteImage();
                GameState2.stripImage.image = strip;
                GameState2.stripImage.width = 16;
                GameState2.stripImage.height = 8;
                GameCanvas.graphics = screen.getGraphics();
                GameState2.drawRotatingGrid();
                int[] a = Phone.pixels(screen);
                GameState2.drawRotatingGrid();
                return new int[][] {a, Phone.pixels(screen)};
            } finally {
                GameCanvas.graphics = g;
                GameState2.stripImage = sheet;
            }
        });
        int[] a = frames[0];
        assertEquals(0xffff0000, a[0]);
        assertEquals(0xffff0000, a[7 * Phone.W + 175]);
        // The cube's edges: lines of 0xff545665 across the middle of the black screen.
        int n = 0, minX = Phone.W, maxX = 0, minY = Phone.H, maxY = 0;
        // The scan starts at row 8, below the rows where the red strip is checked.
        for (int i = 8 * Phone.W; i < a.length; i++) {
            if (a[i] == 0xff545665) {
                n++;
                minX = Math.min(minX, i % Phone.W);
                maxX = Math.max(maxX, i % Phone.W);
                minY = Math.min(minY, i / Phone.W);
                maxY = Math.max(maxY, i / Phone.W);
            } else {
                assertEquals(0xff000000, a[i]);
            }
        }
        assertTrue("grid pixels: " + n, n > 300);
        // Grid pixels must reach on both sides of x 88 and span more than 60 columns.
        assertTrue("x " + minX + ".." + maxX, minX < 88 && maxX > 88 && maxX - minX > 60);
        assertTrue("y " + minY + ".." + maxY, minY < 110 && maxY > 110 && maxY - minY > 60);
        // The second call must draw a different frame, so the grid has turned between the calls.
        assertNotEquals(java.util.Arrays.hashCode(a), java.util.Arrays.hashCode(frames[1]));
    }
}
