package MILE;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

/** What the running game's menus hold and show, read between two frames, and keys to move through them. */
final class Menus {
    private Menus() {
    }

    /** The menu screen shown (GameState2.currentScreen). */
    static int screen() throws Exception {
        return Phone.between(() -> GameState2.currentScreen);
    }

    /** How many items the menu on screen shows (set by drawMenuItems each frame). */
    static int items() throws Exception {
        return Phone.between(() -> GameState2.menuItemCount);
    }

    /** Line k after the first line with this id in the loaded texts: what a menu shows as its item k. */
    static String label(int id, int k) throws Exception {
        // Runs between frames, so pageTexts and the page index cannot change while the label is
        // read.
        return Phone.between(() -> String.valueOf(GameState2.pageTexts[GameState2.findPageIndex(id) + k]));
    }

    static String label(int id) throws Exception {
        return label(id, 0);
    }

    /** The text the last frame drew last: a menu's last item, or the last line of a text box. */
    static String shown() throws Exception {
        return Phone.between(() -> GameCanvas.textBuffer.toString());
    }

    /** Waits up to 3 s for a frame that draws text last (blinking texts show every other half second). */
    static void waitShown(String text) throws Exception {
        Phone.waitFor("\"" + text + "\" drawn", 3000, () -> text.equals(shown()));
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            Phone.key(c);
        }
    }

    /** A pixel of the screen as last drawn, 0xAARRGGBB. */
    static int pixel(int x, int y) throws Exception {
        // The screen array is row by row, W pixels wide: (3, 2) is index 2 * 176 + 3 = 355.
        return Phone.between(() -> Phone.screen()[y * Phone.W + x]);
    }

    /** The pixel of the game's image that lands on the screen's (x, y) when the image is drawn at (left, top). */
    static int imagePixel(String png, int x, int y, boolean centred) throws Exception {
        Image img = Image.createImage(png);
        // A centred image 100 wide starts at (176 - 100) >> 1 = 38, so screen x 88 reads image x
        // 50.
        int left = centred ? (Phone.W - img.getWidth()) >> 1 : 0;
        int top = centred ? (Phone.H - img.getHeight()) >> 1 : 0;
        int[] p = new int[1];
        // The screen point must fall inside the image; MIDP getRGB throws IllegalArgumentException
        // for a region out of bounds.
        img.getRGB(p, 0, 1, x - left, y - top, 1, 1);
        return p[0];
    }

    /** Waits through the start-up screen and the title until the menus run (mode 1), on screen 12. */
    static void waitForMenus() throws Exception {
        // The mode is read between frames, not from the test thread, so it is never seen
        // mid-change.
        Phone.waitFor("the menus", 40000, () -> Phone.between(() -> GameState2.currentMode == 1));
        assertEquals(12, screen());
    }

    /**
     * From the start to the main menu as a user gets there: the title (skipped: MenuTest watches it),
     * English, no sound.
     */
    static void toMainMenu() throws Exception {
        // Math.max only moves the counter forward, so a title already past 126 is left alone.
        Phone.between(() -> GameState2.animCounter = Math.max(GameState2.animCounter, 126));
        waitForMenus();
        // The first FIRE takes English, the second no sound; screen 1 is the main menu.
        keys(Phone.FIRE, Phone.FIRE);
        assertEquals(1, screen());
    }
}
