package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the menus rest on, run on the game's own statics between two frames (while the title
 * plays, which reads none of them) and put back afterwards: multi-tap entry, the page-text parser,
 * the menu stack.
 */
public class MenuRulesTest {
    // Key bits as GameCanvas.keyPressed sets them.
    static final int K0 = 0x200000, K1 = 0x1000, K2 = 0x2000, K3 = 0x4000, K7 = 0x40000, LEFT = 0x4, BACK = 0x40;

    /** One frame of code entry with these keys newly pressed; the name it leaves. */
    static String frame(int keys) {
        GameCanvas.pressedKeys = keys;
        GameState2.updateTextInput();
        return GameState2.codeBuffer.toString();
    }

    static List<String> frames(int keys, int n) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            l.add(frame(keys));
        }
        return l;
    }

    @Test
    public void multiTapCyclesAKeysLettersWithinItsWindowThenStartsANewLetter() throws Exception {
        Phone.start();
        List<String> got = Phone.between(() -> {
            String name = GameState2.codeBuffer.toString();
            try {
                GameState2.codeBuffer.setLength(0);
                // Both counters are cleared so that the first press starts a new letter, not a
                // cycle of whatever was left over.
                GameState2.keyRepeatTimer = 0;
                GameState2.keyRepeatIndex = 0;
                List<String> l = new ArrayList<>();
                // 2 cycles A B C 2 and wraps; an idle frame between presses keeps the letter open.
                l.add(frame(K2));
                l.add(frame(0));
                // The fourth press after A wraps back to A.
                l.addAll(Arrays.asList(frame(K2), frame(K2), frame(K2), frame(K2)));
                // Another key starts a new letter at once.
                l.add(frame(K3));
                // The window is 13 frames: 12 idle frames later 3 still cycles, 13 later it starts anew.
                frames(0, 12);
                l.add(frame(K3));
                frames(0, 13);
                l.add(frame(K3));
                // 7 has five: P Q R S 7; 0 has space and 0; 1 has 1 and '.'.
                l.addAll(frames(K7, 5));
                l.add(frame(K0));
                l.add(frame(K1));
                l.add(frame(K1));
                // Left and Back delete the last character.
                l.add(frame(LEFT));
                l.add(frame(BACK));
                // At most 15 characters: 3 and 2 alternate, each appends, until the name is full.
                for (int i = 0; i < 6; i++) {
                    frame(K3);
                    frame(K2);
                }
                // The name was 4 characters, and 12 presses would make 16. The last A is dropped
                // at the limit of 15.
                l.add(GameState2.codeBuffer.toString());
                return l;
            } finally {
                GameCanvas.pressedKeys = 0;
                GameState2.codeBuffer.setLength(0);
                GameState2.codeBuffer.append(name);
            }
        });
        assertEquals(Arrays.asList("A", "A", "B", "C", "2", "A", "AD", "AE", "AED",
            "AEDP", "AEDQ", "AEDR", "AEDS", "AED7", "AED7 ", "AED7 1", "AED7 .", "AED7 ", "AED7",
            "AED7DADADADADAD"), got);
        // Deleting from an empty name gives an empty name, not an exception.
        assertEquals("", GameState2.removeLastChar(""));
    }

    @Test
    public void pageTextsAreIdHashTextLinesInLatin1() throws Exception {
        Phone.start();
        // The directory this test class loads from, so "/pagesA.txt" resolves as a resource there.
        File root = new File(MenuRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // CR is ignored, 0x92 becomes an apostrophe, C cedilla a small one, the rest is Latin-1; a
        // line without LF does not count.
        byte[] a = "01#One\r\n02#Two\n02#It?s ?a, caf?\n07#No end".getBytes("ISO-8859-1");
        // The three '?' at offsets 20, 23 and 30 are overwritten with raw bytes. This keeps their
        // values independent of how this source file is encoded.
        a[20] = (byte) 0x92;
        a[23] = (byte) 0xC7;
        a[30] = (byte) 0xE9;
        byte[] b = "45#Next file\n".getBytes("ISO-8859-1");
        File fa = new File(root, "pagesA.txt");
        File fb = new File(root, "pagesB.txt");
        try (FileOutputStream o = new FileOutputStream(fa)) {
            o.write(a);
        }
        try (FileOutputStream o = new FileOutputStream(fb)) {
            o.write(b);
        }
        Object[] got;
        try {
            got = Phone.between(() -> {
                // The parser fills these shared tables in place. They are copied first and written
                // back afterwards, so the game's own texts survive.
                int[] ids = GameState2.pageIds.clone();
                StringBuffer[] texts = GameState2.pageTexts.clone();
                int count = GameState2.textCount;
                try {
                    GameState2.clearPageTexts();
                    GameState2.loadPageTexts("/pagesA.txt");
                    int countA = GameState2.textCount;
                    // A second file is added after the first.
                    GameState2.loadPageTexts("/pagesB.txt");
                    // Only the first 4 slots are compared; the tables are longer. "07#No end" has
                    // no LF, so file A yields 3 texts.
                    return new Object[] {countA, GameState2.textCount, Arrays.copyOf(GameState2.pageIds, 4),
                        String.valueOf(GameState2.pageTexts[0]), String.valueOf(GameState2.pageTexts[1]),
                        String.valueOf(GameState2.pageTexts[2]), String.valueOf(GameState2.pageTexts[3]),
                        GameState2.findPageIndex(2), GameState2.findPageIndex(45), GameState2.findPageIndex(77)};
                } finally {
                    System.arraycopy(ids, 0, GameState2.pageIds, 0, ids.length);
                    System.arraycopy(texts, 0, GameState2.pageTexts, 0, texts.length);
                    GameState2.textCount = count;
                }
            });
        } finally {
            fa.delete();
            fb.delete();
        }
        assertEquals(3, got[0]);
        assertEquals(4, got[1]);
        assertArrayEquals(new int[] {1, 2, 2, 45}, (int[]) got[2]);
        assertEquals("One", got[3]);
        assertEquals("Two", got[4]);
        assertEquals("It's \u00e7a, caf\u00e9", got[5]);
        assertEquals("Next file", got[6]);
        // The first line with an id; an id nowhere gives slot 0.
        assertEquals(1, got[7]);
        // File B's line goes into the slot after file A's last one.
        assertEquals(3, got[8]);
        assertEquals(0, got[9]);
    }

    @Test
    public void menuStackPushesAndPopsScreens() throws Exception {
        Phone.start();
        int[] got = Phone.between(() -> {
            int screen = GameState2.currentScreen, depth = GameState2.screenDepth, hover = GameState2.hoverItem;
            try {
                GameState2.currentScreen = 1;
                GameState2.screenDepth = 0;
                GameState2.hoverItem = 3;
                GameState2.pushScreen(5);
                int[] s = new int[12];
                s[0] = GameState2.currentScreen;
                s[1] = GameState2.screenDepth;
                s[2] = GameState2.hoverItem;
                // This hover is not given back by the pop below: s[7] expects 0.
                GameState2.hoverItem = 2;
                GameState2.pushScreen(7);
                s[3] = GameState2.currentScreen;
                s[4] = GameState2.screenDepth;
                GameState2.hoverItem = 1;
                GameState2.popScreen();
                s[5] = GameState2.currentScreen;
                s[6] = GameState2.screenDepth;
                s[7] = GameState2.hoverItem;
                GameState2.popScreen();
                s[8] = GameState2.currentScreen;
                s[9] = GameState2.screenDepth;
                // Popping the empty stack changes nothing.
                GameState2.hoverItem = 2;
                // With depth 0 the pop has nothing to return to, and screen and hover both stay as
                // they are.
                GameState2.popScreen();
                s[10] = GameState2.currentScreen;
                s[11] = GameState2.hoverItem;
                return s;
            } finally {
                GameState2.currentScreen = screen;
                GameState2.screenDepth = depth;
                GameState2.hoverItem = hover;
            }
        });
        // Each push shows the new screen from its first item; each pop goes back to the screen below.
        assertArrayEquals(new int[] {5, 1, 0, 7, 2, 5, 1, 0, 1, 0, 1, 2}, got);
    }

    /** drawRegion draws a region that overlaps the screen, also one larger than it with every corner off it. */
    @Test
    public void aRegionLargerThanTheScreenIsDrawn() throws Exception {
        Phone.start();
        final Image screen = Image.createImage(Phone.W, Phone.H);
        final SpriteImage big = new SpriteImage();
        big.image = Image.createImage(200, 240);
        big.width = 200;
        big.height = 240;
        Graphics red = big.image.getGraphics();
        red.setColor(0xff0000);
        red.fillRect(0, 0, 200, 240);
        int[] a = Phone.between(() -> {
            Graphics g = GameCanvas.graphics;
            try {
                GameCanvas.graphics = screen.getGraphics();
                // Subtracting the canvas offset puts the region's corner 10 px left of and above
                // the screen origin.
                GameCanvas.drawRegion(big, -10 - GameCanvas.offsetX, -10 - GameCanvas.offsetY, 200, 240, 0, 0, 0);
                return Phone.pixels(screen);
            } finally {
                GameCanvas.graphics = g;
            }
        });
        // The screen centre is covered, so the clipped region was drawn.
        assertEquals(0xffff0000, a[110 * Phone.W + 88]);
    }
}
