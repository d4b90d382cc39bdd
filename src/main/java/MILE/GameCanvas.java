package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The only Canvas. All drawing is done by GameState2's renderFrame; the frame loop is in run.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static GameCanvas instance = new GameCanvas();
    private volatile Thread thread = null;
    static boolean quit = false;
    static boolean modeDone = false;
    static int targetFps = 16;
    static long currentFps = 0L;
    static StringBuffer textBuffer = new StringBuffer(256);
    static int frameCount = 0;
    static int randomSeed = 564356;
    static Graphics graphics;
    static int memoryUsage = 0;
    static int clipLeft = 0;
    static int clipTop = 0;
    static int clipRight = 176;
    static int clipBottom = 220;
    static int offsetX = 0;

    static int offsetY = 0;

    static int minX = 0;
    static int minY = 0;
    static int worldWidth = 0;
    static int worldHeight = 0;
    static int zoom = 0;
    static int viewX = 0;
    static int viewY = 0;
    static int viewWidth = 176;
    static int viewHeight = 220;
    static int cameraX = 0;
    static int cameraY = 0;
    static int cameraSpeed = 0;
    static int screenX = 0;
    static int screenY = 0;
    static int keyState;
    static int lastKeys;
    static int currentKeys;
    static int pressedKeys;

    static int recordId = 1;
    static boolean soundEnabled = true;

    public GameCanvas() {

        new GameState2();
    }

    public final void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    protected final void showNotify() {
        GameState2.finishTransition(2);
    }

    protected final void hideNotify() {
        GameState2.finishTransition(1);
        // Keys are cleared when the canvas is hidden, so a key held at that moment does not stay
        // pressed after it returns.
        resetKeys();
    }

    @Override
    public final void run() {
        long lastTime = 0L;
        int measured = 1;
        setFullScreenMode(true);
        // The layout is fixed at 176x220, the same as the default clip and view sizes.
        sizeChanged(176, 220);

        GameState2.loadAssets();
        while (!quit) {
            GameState2.beginMode();
            modeDone = false;
            // modeDone is never set in this loop, so it must be set from inside the frame logic
            // that runs during paint. Only then do nextMode and the next beginMode run.
            while (!modeDone) {
                long currentTimeMillis = System.currentTimeMillis();
                if (this.isShown()) {
                    // A new frame starts only after more than 1000 / targetFps ms have passed,
                    // which is 62 ms at 16 fps. Until then the loop spins without sleeping.
                    if (currentTimeMillis - lastTime > 1000 / targetFps) {
                        // measured is 1 right after a frame was drawn. The first wait after that
                        // samples the fps once, and later passes of the same wait leave currentFps
                        // alone.
                        if (measured == 1 && currentTimeMillis - lastTime != 0L) {
                            currentFps = 1000L / (currentTimeMillis - lastTime);
                        }
                        // Keys are latched before the repaint, so renderFrame sees one stable key
                        // snapshot for the whole frame.
                        updateKeys();
                        lastTime = currentTimeMillis;
                        repaint();
                        serviceRepaints();
                        Thread.yield();
                        frameCount++;
                        measured = 1;
                    } else if (measured == 1) {
                        if (currentTimeMillis - lastTime != 0L) {
                            currentFps = 1000L / (currentTimeMillis - lastTime);
                        }
                        measured = 0;
                    }
                }
            }
            // No more frame logic runs while nextMode releases the mode: a paint already past
            // renderFrame's busy test ends first.
            GameState2.busy = true;
            serviceRepaints();
            GameState2.nextMode();
        }

        MILEENTRY.exitApp();
    }

    protected final void paint(Graphics screen) {
        GameCanvas.graphics = screen;
        GameState2.renderFrame();

    }

    // =====================================================================
    // Math & Camera Control
    // =====================================================================
    /**
     * Linear congruential pseudo-random generator; every call updates randomSeed.
     */
    static final int nextRandom() {
        randomSeed = randomSeed * 1103515245 + 12345;
        return randomSeed / 65536 % 32768;
    }

    static final int abs(int value) {
        if (value < 0) {
            return -value;
        } else {
            return value;
        }
    }

    static final void setCamera(int levelWidth, int levelHeight,
            int screenWidth, int screenHeight, int initialX, int initialY,
            int speed, int scale) {

        zoom = scale;
        minX = 0;
        minY = 0;

        // zoom is 8.8 fixed point, where 256 means 1.0. With zoom 128 a 100-unit level gives
        // worldWidth 50.
        worldWidth = (levelWidth * zoom) >> 8;
        worldHeight = (levelHeight * zoom) >> 8;

        viewWidth = screenWidth;
        viewHeight = screenHeight;

        viewX = initialX;
        viewY = initialY;
        cameraSpeed = speed;
    }

    static final void drawSpriteWorld(SpriteImage spriteImage, int worldX, int worldY,
            int regionWidth, int regionHeight, int regionX, int regionY,
            int transform) {

        // A world position is scaled by zoom, shifted by viewX/Y as a screen origin, and
        // then the camera scroll is subtracted. Example: worldX 40, zoom 256, viewX 0,
        // cameraX 10 gives screenX 30.
        screenX = viewX + ((worldX * zoom) >> 8) - cameraX;
        screenY = viewY + ((worldY * zoom) >> 8) - cameraY;
        drawRegion(spriteImage, screenX, screenY, regionWidth, regionHeight, regionX, regionY, transform);
    }

    static final void moveCamera(int targetWorldX, int targetWorldY,
            int followMode) {
        targetWorldX = targetWorldX * zoom >> 8;
        targetWorldY = targetWorldY * zoom >> 8;
        // goal is the camera left edge that centres the target. With a 176-wide view and a target
        // at 300, goal is 212.
        int goal = targetWorldX - (viewWidth >> 1);

        // 1: follow at once, 2: close in at cameraSpeed per call, otherwise: move half the distance
        switch (followMode) {
            default:
                // The shift binds looser than +, so this is (cameraX + goal) >> 1. The camera moves
                // halfway to goal each call, for example from 0 to 106 and then to 159.
                cameraX = cameraX + goal >> 1;
                break;
            case 1:
                cameraX = goal;
                break;
            case 2:
                // Within an 8-pixel dead zone the camera holds still, so it stops jittering around
                // the target. If cameraSpeed is more than 16 it can step past goal.
                if (abs(goal - cameraX) > 8) {
                    if (goal > cameraX) {
                        cameraX += cameraSpeed;
                    } else {
                        cameraX -= cameraSpeed;
                    }
                }
                break;
        }

        // The upper clamp runs before the lower one. When the world is narrower than the view,
        // worldWidth - viewWidth is negative and minX wins, pinning the camera at 0.
        if (cameraX > worldWidth - viewWidth) {
            cameraX = worldWidth - viewWidth;
        }
        if (cameraX < minX) {
            cameraX = minX;
        }

        goal = targetWorldY - (viewHeight >> 1);

        switch (followMode) {
            default:
                cameraY = cameraY + goal >> 1;
                break;
            case 1:
                cameraY = goal;
                break;
            case 2:
                if (abs(goal - cameraY) > 8) {
                    if (goal > cameraY) {
                        cameraY += cameraSpeed;
                    } else {
                        cameraY -= cameraSpeed;
                    }
                }
                break;
        }

        if (cameraY > worldHeight - viewHeight) {
            cameraY = worldHeight - viewHeight;
        }
        if (cameraY < minY) {
            cameraY = minY;
        }
    }

    // =====================================================================
    // Drawing routines
    // =====================================================================
    /**
     * Loads a PNG image from the resources and adds its estimated size to memoryUsage.
     */
    static final SpriteImage loadImage(String spritePath) {
        // The memory estimate counts 2 bytes per pixel. A 32x32 image adds 2048.
        SpriteImage spriteImage = new SpriteImage();
        try {
            spriteImage.image = Image.createImage(spritePath + ".png");
            spriteImage.width = spriteImage.image.getWidth();
            spriteImage.height = spriteImage.image.getHeight();
            memoryUsage += (spriteImage.width * spriteImage.height) * 2;
            return spriteImage;
        } catch (Exception e) {
            // Any load failure, such as a missing file or bad PNG, returns null. Every draw
            // routine treats null as "draw nothing".
            return null;
        }
    }

    /**
     * Free the bitmap of the given image
     *
     * @param spriteImage reference to the image to unload
     * @return the unloaded image, will be null if successful
     */
    static final SpriteImage releaseImage(SpriteImage spriteImage) {
        if (spriteImage == null) {
            return spriteImage;
        }
        if (spriteImage.image != null) {
            memoryUsage -= (spriteImage.width * spriteImage.height) * 2;
            spriteImage.image = null;
        }
        return null;
    }

    /**
     * Draws a region of a SpriteImage on the screen, offset by offsetX/offsetY and clipped to the
     * clip area.
     *
     * @param spriteImage the image
     * @param x screen x of the top left corner
     * @param y screen y of the top left corner
     * @param regionWidth width of the region
     * @param regionHeight height of the region
     * @param regionX x of the region in the image
     * @param regionY y of the region in the image
     * @param transform bit 1: mirror horizontally, bit 2: flip vertically
     */
    static final void drawRegion(SpriteImage spriteImage, int x, int y,
            int regionWidth, int regionHeight, int regionX, int regionY,
            int transform) {
        // A region with no width or height draws nothing.
        if (regionWidth <= 0) {
            return;
        }
        if (regionHeight <= 0) {
            return;
        }

        int javaTransform = 0;
        int visibleX;
        int visibleY;
        int visibleWidth;
        int visibleHeight;
        boolean outsideClipRegion = true;
        // offsetX/offsetY shift every screen draw. The null checks below run after this shift,
        // which is harmless because x and y are locals.
        x += GameCanvas.offsetX;
        y += GameCanvas.offsetY;
        // if the sprite image doesn't exist
        if (spriteImage == null) {
            return;
        }
        // if the image doesn't exist
        if (spriteImage.image == null) {
            return;
        }
        // Mirror horizontally
        if ((transform & 1) == 1) {
            javaTransform = Sprite.TRANS_MIRROR;
        }

        // Flip vertically
        if ((transform & 2) == 2) {
            // Bit 2 ORed onto TRANS_MIRROR gives the combined Sprite constant rather than a plain
            // flip. Callers depend on these exact Sprite values.
            javaTransform |= Sprite.TRANS_MIRROR_ROT180;
        }

        // If the upper left corner of the sprite is within
        // the screen ( its visible )
        if (x >= clipLeft && x < clipRight) {
            if (y >= clipTop && y < clipBottom) {
                outsideClipRegion = false;
            }
        }

        // If the lower right corner of the sprite is within
        // the screen ( its visible )
        if (x + regionWidth >= clipLeft && x + regionWidth < clipRight) {
            if (y + regionHeight >= clipTop && y + regionHeight < clipBottom) {
                outsideClipRegion = false;
            }
        }

        // If the lower left corner of the sprite
        // is within the screen ( its visible )
        if (x >= clipLeft && x < clipRight) {
            if (y + regionHeight >= clipTop && y + regionHeight < clipBottom) {
                outsideClipRegion = false;
            }
        }

        // If the upper right corner of the sprite
        // is within the screen ( its visible )
        if (x + regionWidth >= clipLeft && x + regionWidth < clipRight) {
            if (y >= clipTop && y < clipBottom) {
                outsideClipRegion = false;
            }
        }

        // If the box spans the screen with no corner within it (wider or taller than the screen)
        if (x < clipRight && x + regionWidth > clipLeft && y < clipBottom && y + regionHeight > clipTop) {
            outsideClipRegion = false;
        }

        // If no part of the box is within the screen
        if (outsideClipRegion) {
            return;
        }

        // The drawn box is trimmed to the clip area, so nothing is drawn outside it
        visibleX = x;
        visibleY = y;
        visibleWidth = regionWidth;
        visibleHeight = regionHeight;

        // The clip box is first trimmed to the left and top edges, then the right and bottom.
        // Negative sizes are floored at 0, so setClip never gets a negative width.
        if (visibleX < clipLeft) {
            visibleWidth -= abs(visibleX - clipLeft);
            visibleX = clipLeft;
        }
        if (visibleY < clipTop) {
            visibleHeight -= abs(visibleY - clipTop);
            visibleY = clipTop;
        }
        if (visibleX + visibleWidth >= clipRight) {
            visibleWidth = clipRight - visibleX;
        }
        if (visibleWidth < 0) {
            visibleWidth = 0;
        }
        if (visibleY + visibleHeight >= clipBottom) {
            visibleHeight = clipBottom - visibleY;
        }
        if (visibleHeight < 0) {
            visibleHeight = 0;
        }

        // Set the graphics context's clip
        graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
        // Setting the clip and then intersecting it with the same rectangle leaves just that
        // rectangle.
        graphics.clipRect(visibleX, visibleY, visibleWidth, visibleHeight);
        try {

            // The source and destination use the unshifted region and x, y. Only the clip limits
            // what reaches the screen, so a partly visible sprite keeps its correct position.
            graphics.drawRegion(spriteImage.image, regionX,
                    regionY, regionWidth, regionHeight,
                    javaTransform, x, y,
                    Graphics.LEFT | Graphics.TOP);

        } catch (Exception e) {
        }
    }

    static final void drawImage(SpriteImage spriteImage, int x, int y) {
        if (spriteImage == null) {
            return;
        }
        if (spriteImage.image == null) {
            return;
        }
        x += offsetX;
        y += offsetY;
        {
            int visibleX = x;
            int visibleY = y;
            int visibleWidth = spriteImage.width;
            int visibleHeight = spriteImage.height;

            if (visibleX < clipLeft) {
                visibleWidth -= abs(visibleX - clipLeft);
                visibleX = clipLeft;
            }
            if (visibleY < clipTop) {
                visibleHeight -= abs(visibleY - clipTop);
                visibleY = clipTop;
            }
            if (visibleX + visibleWidth >= clipRight) {
                visibleWidth = clipRight - visibleX;
            }
            if (visibleWidth < 0) {
                visibleWidth = 0;
            }
            if (visibleY + visibleHeight >= clipBottom) {
                visibleHeight = clipBottom - visibleY;
            }
            if (visibleHeight < 0) {
                visibleHeight = 0;
            }

            graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);

            // The whole image is drawn at x, y, and the clip set just above does the cropping. No
            // transform is applied.
            graphics.drawRegion(spriteImage.image, 0, 0, spriteImage.width, spriteImage.height, 0, x, y, 0);
        }
    }

    static final void drawLineWorld(int lineX0, int lineY0, int lineX1,
            int lineY1, int lineCol) {
        int screenX1 = viewX + (lineX1 * zoom >> 8) - cameraX;
        int screenY1 = viewY + (lineY1 * zoom >> 8) - cameraY;
        screenX = viewX + (lineX0 * zoom >> 8) - cameraX;
        screenY = viewY + (lineY0 * zoom >> 8) - cameraY;
        drawLine(screenX, screenY, screenX1, screenY1, lineCol);
    }

    static final void fillRectWorld(int px, int py, int width, int height, int col) {
        screenX = viewX + (px * zoom >> 8) - cameraX;
        screenY = viewY + (py * zoom >> 8) - cameraY;
        fillRect(screenX, screenY, width, height, col);
    }

    static final void drawLine(int lineX0, int lineY0, int lineX1, int lineY1,
            int lineCol) {
        lineX0 += offsetX;
        lineY0 += offsetY;
        lineX1 += offsetX;
        lineY1 += offsetY;

        // The line is clipped to the clip area, so nothing is drawn outside it
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

        graphics.setColor(lineCol);
        graphics.drawLine(lineX0, lineY0, lineX1, lineY1);
    }

    static final void fillRect(int x, int y, int w, int h, int col) {
        x += offsetX;
        y += offsetY;

        {
            int visibleX = x;
            int visibleY = y;
            int visibleWidth = w;
            int visibleHeight = h;

            if (visibleX < clipLeft) {
                visibleWidth -= abs(visibleX - clipLeft);
                visibleX = clipLeft;
            }
            if (visibleY < clipTop) {
                visibleHeight -= abs(visibleY - clipTop);
                visibleY = clipTop;
            }
            if (visibleX + visibleWidth >= clipRight) {
                visibleWidth = clipRight - visibleX;
            }
            if (visibleWidth < 0) {
                visibleWidth = 0;
            }
            if (visibleY + visibleHeight >= clipBottom) {
                visibleHeight = clipBottom - visibleY;
            }
            if (visibleHeight < 0) {
                visibleHeight = 0;
            }

            graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);

            graphics.setColor(col);

            // The full rectangle is passed, and the clip set just above limits it to the visible
            // part.
            graphics.fillRect(x, y, w, h);
        }
    }

    static final void repaintCanvas() {
        if (instance != null) {
            instance.repaint();
        }
    }

    // =====================================================================
    // Key routines
    // =====================================================================
    /**
     * Updates the key state once per frame; pressedKeys holds the keys newly pressed this frame.
     */
    static final void updateKeys() {
        // Edge detection: a key counts as pressed only in the frame where it goes down. With
        // lastKeys 0x3 and currentKeys 0x5, pressedKeys is 0x4.
        lastKeys = currentKeys;
        currentKeys = keyState;
        pressedKeys = currentKeys & ~lastKeys;
    }

    static final void resetKeys() {
        // Clears both the raw state and the latched state, so no press edge fires on the next
        // update.
        currentKeys = lastKeys = pressedKeys = keyState = 0;
    }

    protected final void keyPressed(int keyCode) {
        // abs folds negative key codes onto 1..8. Those map to bits 0x1 through 0x40, then jump to
        // 0x100, so bit 0x80 is never set. The number keys use bits 0x1000 and up.
        keyCode = abs(keyCode);
        switch (keyCode) {
            case 1:
                keyState |= 0x1;
                break;
            case 2:
                keyState |= 0x2;
                break;
            case 3:
                keyState |= 0x4;
                break;
            case 4:
                keyState |= 0x8;
                break;
            case 5:
                keyState |= 0x10;
                break;
            case 6:
                keyState |= 0x20;
                break;
            case 7:
                keyState |= 0x40;
                break;
            case 8:
                keyState |= 0x100;
                break;
            case Canvas.KEY_NUM1:
                keyState |= 0x1000;
                break;
            case Canvas.KEY_NUM2:
                keyState |= 0x2000;
                break;
            case Canvas.KEY_NUM3:
                keyState |= 0x4000;
                break;
            case Canvas.KEY_NUM4:
                keyState |= 0x8000;
                break;
            case Canvas.KEY_NUM5:
                keyState |= 0x10000;
                break;
            case Canvas.KEY_NUM6:
                keyState |= 0x20000;
                break;
            case Canvas.KEY_NUM7:
                keyState |= 0x40000;
                break;
            case Canvas.KEY_NUM8:
                keyState |= 0x80000;
                break;
            case Canvas.KEY_NUM9:
                keyState |= 0x100000;
                break;
            case Canvas.KEY_NUM0:
                keyState |= 0x200000;
                break;
            case Canvas.KEY_STAR:
                keyState |= 0x400000;
                break;
            case Canvas.KEY_POUND:
                keyState |= 0x800000;

        }
    }

    /**
     * This mirrors keyPressed bit for bit. A key code handled in one and not the other would leave
     * a bit stuck.
     */
    protected final void keyReleased(int keyCode) {
        keyCode = abs(keyCode);
        switch (keyCode) {
            case 1:
                keyState &= ~0x1;
                break;
            case 2:
                keyState &= ~0x2;
                break;
            case 3:
                keyState &= ~0x4;
                break;
            case 4:
                keyState &= ~0x8;
                break;
            case 5:
                keyState &= ~0x10;
                break;
            case 6:
                keyState &= ~0x20;
                break;
            case 7:
                keyState &= ~0x40;
                break;
            case 8:
                keyState &= ~0x100;
                break;
            case Canvas.KEY_NUM1:
                keyState &= ~0x1000;
                break;
            case Canvas.KEY_NUM2:
                keyState &= ~0x2000;
                break;
            case Canvas.KEY_NUM3:
                keyState &= ~0x4000;
                break;
            case Canvas.KEY_NUM4:
                keyState &= ~0x8000;
                break;
            case Canvas.KEY_NUM5:
                keyState &= ~0x10000;
                break;
            case Canvas.KEY_NUM6:
                keyState &= ~0x20000;
                break;
            case Canvas.KEY_NUM7:
                keyState &= ~0x40000;
                break;
            case Canvas.KEY_NUM8:
                keyState &= ~0x80000;
                break;
            case Canvas.KEY_NUM9:
                keyState &= ~0x100000;
                break;
            case Canvas.KEY_NUM0:
                keyState &= ~0x200000;
                break;
            case Canvas.KEY_STAR:
                keyState &= ~0x400000;
                break;
            case Canvas.KEY_POUND:
                keyState &= ~0x800000;
        }
    }

    // =====================================================================
    // Resource routines
    // =====================================================================
    /**
     * Load a binary resource
     *
     * @param path The name of the binary resource we wish to load
     * @param buffer The 1D array to store the information from the binary
     * resource
     * @return Length of the array we've just loaded
     */
    static final int readResource(String path, byte[] buffer) {
        DataInputStream dis;
        int bytesRead = 0;
        int total = 0;
        try {
            dis = new DataInputStream(getResourceStream(path));

            // The read repeats because a single read may return fewer bytes than asked for. It
            // stops at end of stream or when the buffer is full.
            do {
                bytesRead = dis.read(buffer, total, buffer.length - total);
                if (bytesRead != -1)
                    total += bytesRead;
            } while (bytesRead != -1 && total < buffer.length);
            dis.close();
            // On an exception the byte count reached so far is returned. A missing resource gives
            // 0.
            dis = null;
            return total;
        } catch (Exception e) {
        }
        return total;
    }

    /**
     * Get the required resource data input
     *
     * @param filename The name of the resource file to find.
     * @return The input stream of the resource
     */
    static final InputStream getResourceStream(String filename) {
        return GameCanvas.instance.getClass().getResourceAsStream(filename);
    }

    static final boolean loadRecord(String recordName) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(recordName, false);
            // These two results are not used.
            rs.getNumRecords();
            rs.getSizeAvailable();

            // Only record recordId is read. Its bytes are handed in order to GameState2.loadState.
            byte[] raw = rs.getRecord(recordId);

            if (raw != null) {
                DataInputStream is = null;
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                    is = new DataInputStream(bais);
                    GameState2.loadState(is);
                    is.close();
                    is = null;
                } catch (IOException e) {
                }
            }

        } catch (Exception e) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        // This returns true even when the store or record is missing or can't be read. Callers
        // can't tell a failed load from a successful one.
        return true;
    }

    static final boolean saveRecord(String recordName) {
        RecordStore rs = null;

        // With recordId -1 the whole record store is deleted first, then record 1 is written.
        if (recordId == -1) {
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (RecordStoreException ex) {
            }
        }

        try {
            byte[] raw = null;

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(baos);

                GameState2.saveState(os);

                raw = baos.toByteArray();
                os.close();
                os = null;
            } catch (IOException e) {
                // A serialisation failure is rethrown as RecordStoreException, so it skips the
                // store write below.
                throw new RecordStoreException();
            }

            rs = RecordStore.openRecordStore(recordName, true);
            // A recordId of -1 always writes to slot 1 of the freshly deleted store.
            int id = recordId == -1 ? 1 : recordId;
            try {
                rs.setRecord(id, raw, 0, raw.length);
            } catch (RecordStoreException e) {
                // If setRecord fails, for example because the slot does not exist yet, the data is
                // appended as a new record instead.
                rs.addRecord(raw, 0, raw.length);
            }

        } catch (RecordStoreException ex) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        // This returns true whether or not the write succeeded.
        return true;
    }

    // =====================================================================
    // Audio routines
    // =====================================================================
    static final MusicPlayer loadSound(String resource) {
        if (resource == null) {
            return null;
        }
        MusicPlayer mp = new MusicPlayer();
        mp.resourcePath = resource;
        mp.load();
        return mp;
    }

    static final boolean playSound(MusicPlayer musicPlayer, int loop) {
        // While soundEnabled is false no music is started. Even when playing, this returns false.
        if (!soundEnabled) {
            return false;
        }
        if (musicPlayer == null) {
            return false;
        }
        // This always plays at volume 0xff.
        musicPlayer.play(loop, 0xff);
        return false;
    }

    static final boolean stopSound(MusicPlayer musicPlayer) {
        if (musicPlayer == null) {
            return false;
        }

        musicPlayer.stop();
        return true;
    }

    static final MusicPlayer releaseSound(MusicPlayer musicPlayer) {
        if (musicPlayer == null) {
            return null;
        }
        musicPlayer.release();
        return null;
    }

    // =====================================================================
    // Font routines
    // =====================================================================
    static final int drawText(GameState font, int x, int y) {
        if (font == null) {
            return 0;
        }

        int character = 0;
        int i = 0;
        // charWidth starts as the fixed glyph width and is replaced per character for fonts read
        // from a table.
        int charWidth = font.fixedWidth;
        int gapCount = 0;
        int textWidth = measureText(font);

        // 1: centred, 2: right-aligned, 3: justified at the spaces
        switch (GameState.align) {
            case 1: {
                x -= textWidth >> 1;
                break;
            }

            case 2: {
                x -= textWidth;
                break;
            }
            case 3: {
                // tail is the spare width to spread over the spaces. With tail 10 and 3 spaces,
                // each gap gets 3 extra. The remainder 1 is added when gapCount reaches remainderGap.
                int tail = (font.lineWidth - textWidth);

                if (tail > 0 && countSpaces(textBuffer) > 0) {
                    font.gapExtra = tail / countSpaces(textBuffer);
                    font.gapRemainder = tail % countSpaces(textBuffer);
                    font.remainderGap = tail;
                }
            }
        }

        if (GameState.align != 3) {
            // Outside justify mode the extra per-space spacing is cleared, so a value left from an
            // earlier justified call does not stretch this text.
            font.gapExtra = font.gapRemainder = 0;
        }

        for (int p = 0; p < textBuffer.length(); p++) {
            character = textBuffer.charAt(p);

            int imgX = 0, imgY = 0;

            // Any character not in the font's characters, including space, advances by spaceWidth
            // plus charSpacing and draws nothing.
            if ((i = font.characters.indexOf(character)) == -1) {
                x += font.spaceWidth + font.charSpacing;

                gapCount++;
                x += font.gapExtra;

                if (gapCount == font.remainderGap) {
                    x += font.gapRemainder;
                }

            } else {
                // fixedPitch 0: each character has its own atlas position and width; otherwise all
                // glyphs have the same width
                if (font.fixedPitch == 0) {
                    charWidth = font.glyphWidth[i];
                    imgX = font.glyphX[i] & 0xFF;
                    imgY = font.glyphY[i] & 0xFF;
                } else {
                    imgX = i * charWidth;
                    // In fixed-width mode the glyphs wrap in rows across the atlas. With an atlas
                    // 64 wide, charWidth 8 and glyph index 9, imgX is 8 and imgY is 1 row times
                    // glyphHeight.
                    if (imgX >= font.atlas.width) {
                        imgY = (imgX / font.atlas.width) * font.glyphHeight;
                        imgX = imgX % font.atlas.width;
                    }
                }

                drawRegion(font.atlas, x, y, charWidth, font.glyphHeight, imgX, imgY, 0);

                x += font.fixedPitch == 0 ? (font.glyphWidth[i] + font.charSpacing) : (font.fixedWidth + font.charSpacing);

                if (font.fixedPitch == 0 && font.glyphGap != null) {
                    x += font.glyphGap[i];
                }
            }
        }
        // The width returned is the measured width, not including any justify spacing.
        return textWidth;
    }

    static final GameState loadFont(String filePath) {
        return loadFont(filePath, filePath);
    }

    static final GameState loadFont(String imgFilePath, String fntFilePath) {
        int value = 0, glyphCount = 0, total = 0;
        GameState font = new GameState();

        font.atlas = GameCanvas.loadImage(imgFilePath);

        try {
            DataInputStream in = new DataInputStream(
                    getResourceStream(new StringBuffer().append(fntFilePath).append(".fnt").toString()));

            // The .fnt layout is: glyph count, mode, glyph height, then one byte per glyph
            // character. In table mode three arrays of count bytes follow, holding x, y and width.
            // Otherwise one byte gives the fixed width.
            glyphCount = (in.readUnsignedByte());

            // 1 in the file means glyphs come from the table (fixedPitch 0), anything else means
            // fixed width (fixedPitch 1)
            font.fixedPitch = (in.readUnsignedByte() == 1 ? 0 : 1);

            font.glyphHeight = (in.readUnsignedByte());

            // textBuffer is shared with drawText, so loading a font overwrites any text held in
            // it.
            textBuffer.setLength(0);

            for (value = 0; value < glyphCount; ++value) {
                textBuffer.append((char) (in.readUnsignedByte()));
            }

            font.characters = textBuffer.toString();
            if (font.fixedPitch == 0) {
                font.glyphWidth = new byte[glyphCount];
                font.glyphX = new byte[glyphCount];
                font.glyphY = new byte[glyphCount];

                total = 0;

                do {
                    value = in.read(font.glyphX, total, font.glyphX.length - total);
                    total += value;
                } while (value != -1 && total < font.glyphX.length);

                total = 0;

                do {
                    value = in.read(font.glyphY, total, font.glyphY.length - total);
                    total += value;
                } while (value != -1 && total < font.glyphY.length);

                total = 0;

                do {
                    value = in.read(font.glyphWidth, total, font.glyphWidth.length - total);
                    total += value;
                } while (value != -1 && total < font.glyphWidth.length);
            } else {
                font.fixedWidth = in.readUnsignedByte();
            }
            in.close();
            in = null;
        } catch (Exception e) {
            // A broken or missing .fnt still returns the font with whatever fields were filled in.
            e.printStackTrace();
        }

        return font;
    }

    static final GameState releaseFont(GameState font) {
        if (font == null) {
            return null;
        }

        font.glyphX = font.glyphY = font.glyphWidth = null;
        font.characters = null;
        font.glyphGap = null;
        font.atlas = GameCanvas.releaseImage(font.atlas);
        // This asks the VM to reclaim the dropped font arrays and image right away.
        System.gc();
        return null;
    }

    static final int measureText(GameState font) {
        int character = 0, pos = 0, glyph = 0;
        int total = 0;

        for (pos = (textBuffer.length() - 1); pos >= 0; --pos) {
            character = textBuffer.charAt(pos);

            if ((glyph = font.characters.indexOf(character)) == -1) {
                total += font.spaceWidth;
            } else if (font.fixedPitch == 0) {
                total += font.glyphWidth[glyph];

                if (font.glyphGap != null) {
                    total += font.glyphGap[glyph];
                }
            } else {
                total += font.fixedWidth;
            }
            total += font.charSpacing;
        }

        // Spacing is added after every character, so the last one is removed here. An empty buffer
        // returns -charSpacing.
        total -= font.charSpacing;
        return total;
    }

    /**
     * This counts only ' ' characters. The justify mode in drawText divides by this count only
     * after checking it is above 0.
     */
    static final int countSpaces(StringBuffer buffer) {
        int p = 0;

        for (int j = buffer.length() - 1; j >= 0; --j) {
            if (buffer.charAt(j) == ' ') {
                ++p;
            }
        }

        return p;
    }
}
