package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Static game state together with saving and loading it, looking up packed
// resource files, and switching between the game's modes.
final class GameState2 {

    /**
     * Reads the thirteen ints in the exact order saveState writes them; any change to one method
     * must be mirrored in the other. A stream that ends early is swallowed, so fields read before
     * the failure hold loaded values and the rest keep what they had.
     */
    static final void loadState(DataInputStream is) throws IOException {
        try {
            animLength = is.readInt();
            hitCount = is.readInt();
            hitFlag = is.readInt();
            aimValue = is.readInt();
            levelIndex = is.readInt();
            // Six entries, matching the length of savedFlags.
            for(int i = 0; i < 6; i++)
                savedFlags[i] = is.readInt();
            savedSpawn = is.readInt();
            newHighScoreRank = is.readInt();
        } catch(Exception e) {
        }
    }

    /**
     * Writes 13 ints, 52 bytes, in the same order loadState reads them. Write errors are
     * swallowed, so a partial record can be left behind without any exception reaching the caller.
     */
    static final void saveState(DataOutputStream os) throws IOException {
        try {
            os.writeInt(animLength);
            os.writeInt(hitCount);
            os.writeInt(hitFlag);
            os.writeInt(aimValue);
            os.writeInt(levelIndex);
            for(int i = 0; i < 6; i++)
                os.writeInt(savedFlags[i]);
            os.writeInt(savedSpawn);
            os.writeInt(newHighScoreRank);
        } catch(Exception e) {
        }
    }

    /**
     * Only dismisses the players and keeps them, so they can be used again. reloadMusic is the
     * call that releases them.
     */
    static final void stopMusic() {
        if(dialogs[0] != null)
            GameCanvas.dismissLabel(dialogs[0]);
        if(dialogs[1] != null)
            GameCanvas.dismissLabel(dialogs[1]);
        if(dialogs[2] != null)
            GameCanvas.dismissLabel(dialogs[2]);
        if(dialogs[3] != null)
            GameCanvas.dismissLabel(dialogs[3]);
        if(dialogs[4] != null)
            GameCanvas.dismissLabel(dialogs[4]);
        if(dialogBox != null)
            GameCanvas.dismissLabel(dialogBox);
    }

    /**
     * Clears songsLoaded first so the next loadMusic builds every player again. Each slot takes
     * the result of freeLabel rather than being left pointing at the freed player.
     */
    static final void reloadMusic() {
        songsLoaded = 0;
        if(dialogs[0] != null)
            dialogs[0] = GameCanvas.freeLabel(dialogs[0]);
        if(dialogs[1] != null)
            dialogs[1] = GameCanvas.freeLabel(dialogs[1]);
        if(dialogs[2] != null)
            dialogs[2] = GameCanvas.freeLabel(dialogs[2]);
        if(dialogs[3] != null)
            dialogs[3] = GameCanvas.freeLabel(dialogs[3]);
        if(dialogs[4] != null)
            dialogs[4] = GameCanvas.freeLabel(dialogs[4]);
        if(dialogBox != null)
            dialogBox = GameCanvas.freeLabel(dialogBox);
    }

    static final void loadMusic() {
        // Guard so repeated calls do not create a second set of players. Only reloadMusic resets
        // it.
        if(songsLoaded == 0) {
            flushScreen();
            dialogs[0] = GameCanvas.createLabel("/s/e.mid");
            dialogs[1] = GameCanvas.createLabel("/s/s.mid");
            flushScreen();
            dialogs[2] = GameCanvas.createLabel("/s/g.mid");
            dialogs[3] = GameCanvas.createLabel("/s/c.mid");
            flushScreen();
            dialogs[4] = GameCanvas.createLabel("/s/a.mid");
            dialogBox = GameCanvas.createLabel("/s/tune.mid");
            songsLoaded = 1;
        }
    }

    /**
     * The values passed to setPendingScene rise from 10 to 100 between batches of loads.
     */
    static final void loadAssets() {
        loadOperatorProperties();
        GameCanvas.loadRecord("AR");
        GameCanvas.targetFps = 14;
        GameCanvas.repaintCanvas();
        loadMusic();
        setPendingScene(10);
        animDataA = loadShortArray("/AMA");
        animDataD = loadShortArray("/AAD");
        setPendingScene(20);
        animDataU = loadShortArray("/AAU");
        fireFrames = loadShortArray("/S");
        setPendingScene(30);
        shotOffsets = loadShortArray("/sA");
        enemyFrame = loadShortArray("/R");
        setPendingScene(40);
        bossFrames = loadShortArray("/YH");
        loadShortArray("/YS");
        setPendingScene(50);
        hairFrameA = loadShortArray("/SF");
        hairFrameB = loadShortArray("/SF2");
        setPendingScene(60);
        bulletDefs = loadShortArray("/B");
        creatureFrameA = loadShortArray("/MW");
        creatureFrameB = loadShortArray("/MFW");
        smallFrames = loadShortArray("/Sp");
        largeFrames = loadShortArray("/Sp2");
        setPendingScene(70);
        laserDefs = loadShortArray("/L");
        hudDefs = loadShortArray("/H");
        spikeFrame = loadShortArray("/W");
        setPendingScene(80);
        MathUtil.init();
        setPendingScene(100);
    }

    /**
     * Little-endian: b0 is the lowest byte. For example, bytes 0x10, 0x00, 0x00, 0x00 give 16.
     */
    static final int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return ((b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | (b0 & 0xff) << 0);
    }

    // Looks up the entry "name" in dir/NFO and copies its bytes from dir/DAT into bs;
    // returns the number of bytes copied, or 0 when there is no such entry.
    static final int loadPackedFile(String dir, String name, byte[] bs) {
        int entryCount = 0;
        int offset = 0;
        int pos = 0;
        int size = 0;
        StringBuffer s = new StringBuffer(1);
        // One buffer of 51200 bytes holds NFO and then DAT, so offset + size of any entry must fit
        // inside it.
        if (nfoBuffer == null)
            nfoBuffer = new byte[51200];
        GameCanvas.readResource(dir + "/NFO", nfoBuffer);
        // NFO layout: a 4-byte entry count, then 56-byte entries from byte 4. Each entry holds a
        // 4-byte offset into DAT, a 4-byte size and a 48-byte name. Entry k's offset is at 4 + 56k
        // and its name at 12 + 56k.
        entryCount = bytesToInt(nfoBuffer[0], nfoBuffer[1], nfoBuffer[2], nfoBuffer[3]);
        for(pos = 0; pos < entryCount * 56; pos += 56) {
            offset = bytesToInt(nfoBuffer[pos + 0 + 4], nfoBuffer[pos + 1 + 4], nfoBuffer[pos + 2 + 4], nfoBuffer[pos + 3 + 4]);
            size = bytesToInt(nfoBuffer[pos + 0 + 8], nfoBuffer[pos + 1 + 8], nfoBuffer[pos + 2 + 8], nfoBuffer[pos + 3 + 8]);
            s.setLength(0);
            // The name ends at the first zero byte, which sets i to 999 to leave the loop, or
            // after 48 bytes. Backslashes become '/' so names match the paths callers pass.
            for(int i = 0; i < 48; i++)
                if (nfoBuffer[pos + 12 + i] == 0)
                    i = 999;
                else if ((char) nfoBuffer[pos + 12 + i] == '\\')
                    s.append('/');
                else
                    s.append((char) nfoBuffer[pos + 12 + i]);
            if (s.toString().compareTo(name) == 0) {
                // Marks a hit. The test below reads pos == entryCount * 56 as "not found",
                // including the case of zero entries.
                pos = 55944;
                break;
            }
        }
        if (pos == entryCount * 56) {
            nfoBuffer = null;
            return 0;
        }
        // offset and size were captured from the NFO entry before this read overwrites the same
        // buffer with DAT.
        GameCanvas.readResource(dir + "/DAT", nfoBuffer);
        for(int i = 0; i < size; i++)
            bs[i] = nfoBuffer[i + offset];
        // Dropped after each call, so the next call allocates again.
        nfoBuffer = null;
        return size;
    }

    static final short[][] loadTileMap(String name) {
        int entryCount = 0;
        int offset = 0;
        int pos = 0;
        int size = 0;
        StringBuffer s = new StringBuffer(1);
        // Always a fresh 10240-byte buffer for both NFO and DAT, so offset + size must fit in
        // 10240.
        nfoBuffer = new byte[10240];
        GameCanvas.readResource("/Defs/NFO", nfoBuffer);
        entryCount = bytesToInt(nfoBuffer[0], nfoBuffer[1], nfoBuffer[2], nfoBuffer[3]);
        for(pos = 0; pos < entryCount * 56; pos += 56) {
            offset = bytesToInt(nfoBuffer[pos + 0 + 4], nfoBuffer[pos + 1 + 4], nfoBuffer[pos + 2 + 4], nfoBuffer[pos + 3 + 4]);
            size = bytesToInt(nfoBuffer[pos + 0 + 8], nfoBuffer[pos + 1 + 8], nfoBuffer[pos + 2 + 8], nfoBuffer[pos + 3 + 8]);
            s.setLength(0);
            for(int i = 0; i < 48; i++)
                if (nfoBuffer[pos + 12 + i] == 0)
                    i = 999;
                else if ((char) nfoBuffer[pos + 12 + i] == '\\')
                    s.append('/');
                else
                    s.append((char) nfoBuffer[pos + 12 + i]);
            if (s.toString().compareTo(name) == 0) {
                pos = 55944;
                break;
            }
        }
        if (pos == entryCount * 56) {
            nfoBuffer = null;
            return (short[][]) null;
        }
        GameCanvas.readResource("/Defs/DAT", nfoBuffer);
        // Rows of 8 big-endian shorts, which is 16 bytes per row. size is expected to be a
        // multiple of 16; for example, size 48 gives 3 rows and 24 values.
        short[][] table = new short[size >> 4][8];
        for(int i = 0; i < size >> 1; i++)
            table[i >> 3][i & 0x7] = (short) ((nfoBuffer[(i << 1) + offset] & 0xff) << 8 | nfoBuffer[(i << 1) + offset + 1] & 0xff);
        nfoBuffer = null;
        return table;
    }

    static final short[] loadShortArray(String name) {
        int entryCount = 0;
        int offset = 0;
        int pos = 0;
        int size = 0;
        StringBuffer s = new StringBuffer(1);
        // Uses a local buffer, so this does not touch nfoBuffer while other loaders run.
        byte[] bs = new byte[10240];
        GameCanvas.readResource("/Defs/NFO", bs);
        entryCount = bytesToInt(bs[0], bs[1], bs[2], bs[3]);
        for(pos = 0; pos < entryCount * 56; pos += 56) {
            offset = bytesToInt(bs[pos + 0 + 4], bs[pos + 1 + 4], bs[pos + 2 + 4], bs[pos + 3 + 4]);
            size = bytesToInt(bs[pos + 0 + 8], bs[pos + 1 + 8], bs[pos + 2 + 8], bs[pos + 3 + 8]);
            s.setLength(0);
            for(int i = 0; i < 48; i++)
                if (bs[pos + 12 + i] == 0)
                    i = 999;
                else if ((char) bs[pos + 12 + i] == '\\')
                    s.append('/');
                else
                    s.append((char) bs[pos + 12 + i]);
            if (s.toString().compareTo(name) == 0) {
                pos = 55944;
                break;
            }
        }
        // Unknown names return null, and callers store that result as it is.
        if (pos == entryCount * 56)
            return null;
        GameCanvas.readResource("/Defs/DAT", bs);
        // Two bytes per value, high byte first. An odd trailing byte in size is ignored.
        short[] values = new short[size >> 1];
        for(int i = 0; i < size >> 1; i++)
            values[i] = (short) (bs[(i << 1) + offset] << 8 | bs[(i << 1) + offset + 1]);
        return values;
    }

    static final void beginMode() {
        // Only beginMode copies pendingMode into the current mode. nextMode just chooses the next
        // one.
        currentMusic = pendingMode;
        // While busy is set, renderFrame skips the per-mode update and drawing for modes 1 to 3.
        busy = true;
        if (currentMusic == 1)
            loadLevelAssets();
        if (currentMusic == 2)
            loadLevel();
        if (currentMusic == 3)
            loadTitleAssets();
        try {
            // Keeps busy set for a further second after loading.
            Thread.sleep(1000L);
        } catch(Exception e) {
        }
        busy = false;
    }

    static final void renderFrame() {
        Thread.yield();
        // Mode 99 is the start-up screen. It draws an opaque black 176x220 fill, the "/hg" image,
        // and a row of 1 to 4 grey 2x2 dots.
        if (currentMusic == 99) {
            GameCanvas.fillRect(0, 0, 176, 220, -16777216);
            if (backgroundImage == null)
                backgroundImage = GameCanvas.loadImage("/hg");
            GameCanvas.drawImage(backgroundImage, 2, 2);
            // animFrame4 cycles 0 to 3, so 1 to 4 dots are drawn at x = 20, 24, 28, 32.
            for(int i = 0; i < animFrame4 + 1; i++)
                GameCanvas.fillRect(20 + (i << 2), 2, 2, 2, -6250336);
            animFrame4++;
            animFrame4 %= 4;
        } else {
            // Modes 5 and 4 run even while busy, so the loading screens keep drawing during
            // beginMode.
            if (currentMusic == 5)
                runLoadingScreen();
            if (currentMusic == 4)
                drawLoadingScreen();
            // Per-mode work runs only once beginMode has finished.
            if (!busy) {
                if (currentMusic == 1)
                    updateAndRender();
                if (currentMusic == 2)
                    drawGame();
                if (currentMusic == 3)
                    runSplashScreen();
            }
        }
    }

    /**
     * Each branch sets only pendingMode, so at most one branch fires per call. Mode 1 leads to 2,
     * mode 3 leads to 1, and mode 2 leads to 1 unless dialogIndex is 1, which repeats mode 2.
     */
    static final void nextMode() {
        if (currentMusic == 1) {
            unloadLevelAssets();
            pendingMode = 2;
        }
        if (currentMusic == 2) {
            releaseLevel();
            pendingMode = 1;
            if (dialogIndex == 1)
                pendingMode = 2;
        }
        if (currentMusic == 3) {
            reloadMenuAssets();
            pendingMode = 1;
        }
    }

    static final void finishTransition(int transitionType) {
        // Only type 1 does anything.
        if (transitionType == 1) {
            stopMusic();
            // Waits up to 6 seconds for a load in progress before deciding whether to rebuild the
            // music.
            if (busy) {
                try {
                    Thread.sleep(6000L);
                } catch(Exception e) {
                }
            }
            Thread.yield();
            // Players are rebuilt only when no load is running.
            if (!busy)
                reloadMusic();
            if (currentMusic == 3)
                isLoading = true;
            if (currentMusic == 2 && !busy) {
                setSpriteSet(0);
                isLoading = true;
                currentScreen = 10;
                overlayCount = 0;
            }
            if (currentMusic == 1 && currentScreen != 3)
                pushScreen(3);
        }
    }

    static int languageIndex = -1;
    static String languageDirs[] = {
        "/en",  // English
        "/fr",  // French
        "/it",  // Italian
        "/de",  // German
        "/es",  // Spanish
    };
    static GameState currentScene;
    static GameState assets;
    /** Current mode; 99 while loading. */
    static int currentMusic = 99;
    static int pendingMode = 3;
    static byte[] fileBuffer;
    static byte[] buffer;
    static byte[] dataBytes;
    static int mapWidth;
    static int layerOffset;
    static int entityCount = 0;
    static int phase = 0;
    static int hitCount2 = 0;
    static int frameIndex = 0;
    static String[] highScoreNames = {
        "ANNA MORROW", "TOM HARLOW", "NINA CROSS",
        "PAUL WESTBROOK", "290496"
    };
    static boolean collided = false;
    static int animFrame4 = 0;
    static SpriteImage titleImage;
    static SpriteImage backgroundImage;
    static SpriteImage backdropImage;
    static SpriteImage[] enemyBoxes = new SpriteImage[5];
    static int cameraY = 0;
    static SpriteImage avatarSprite;
    static SpriteImage effectSheet;
    static SpriteImage buttonImage;
    static SpriteImage ballSheet;
    static SpriteImage brickSheet;
    static SpriteImage digitImage;
    static SpriteImage barImage;
    static SpriteImage[] cursorImages = new SpriteImage[4];
    static SpriteImage bulletSprite;
    static SpriteImage helpImage;
    static SpriteImage creatureSheet;
    static SpriteImage blockSheet;
    static SpriteImage coinSheet;
    static SpriteImage hudImageC;
    static SpriteImage deathSprite;
    static SpriteImage explosionImage;
    static SpriteImage bulletImage;
    static SpriteImage hudImageF;
    static byte[] cellFlags = new byte[128];
    /**
     * Parallel arrays with one slot per entity, all 13 long. Arrays 489 to 495 do the same for 24
     * objects.
     */
    static int[] enemyX = new int[13];
    static int[] enemyY = new int[13];
    static int[] enemyW = new int[13];
    static int[] enemyFlags = new int[13];
    static int[] enemyAnim = new int[13];
    static int[] enemyAlive = new int[13];
    static int[] enemyAction = new int[13];
    static int[] enemyTarget = new int[13];
    static int[] enemyType = new int[13];
    static int[] enemyFlag = new int[13];
    static int[] attacking = new int[13];
    static int targetX = 0;
    static int targetY = 0;
    static int jumpDirection = 0;
    static int altCheckX = 0;
    static int altCheckY = 0;
    static int prevTargetX = 0;
    static int prevTargetY = 0;
    static int hasSwim = 0;
    static int hasRocks = 0;
    static int cameraX2 = 0;
    static int cameraY2 = 0;
    static int hasMecha = 0;
    static int hasSquid = 0;
    static int hasSayle = 0;
    static int hasSayle2 = 0;
    static int cameraX = 0;
    static int buttonBits = 0;
    static int hasVole2 = 0;
    static int hasYassen = 0;
    static boolean exitReached = false;
    static boolean doorOpen = false;
    static int drawOffsetY = 6;
    static int itemCount;
    static int currentTarget;
    static int actionTimer;
    static int doorIndex;
    static int playerX;
    static int playerY;
    static int extraValue = 0;
    static int alarmTimer = 0;
    static int laserCount = 0;
    static int mineCount = 0;
    static int boostTimer = 0;
    static int levelTimer = 0;
    static int levelCounter = 0;
    static int levelStep = 0;
    static int levelTarget;
    static int levelPhase = 0;
    static int levelDelay = 0;
    static boolean exitTriggered = false;
    static int dialogIndex = 0;
    final static int[] lifeColors = {
        15, 16, 17, 50, 91
    };
    static int animFrame = 0;
    static int animLength = -1;
    static int hitCount = 3;
    static int hitFlag = 0;
    static int healthCur = 100;
    static int energyMax = 100;
    static int air = 252;
    static int coinCount = 0;
    static int keyColor = -1;
    static int facing = 1;
    static int gameState = 1;
    static int lastHitEnemy = -1;
    static int attackTimer = 0;
    static int bigState = 0;
    static int stateTimer = 0;
    static int inputDelay = 0;
    static int bombState = 0;
    static int flashTimer = 0;
    static int divePhase = 0;
    static int diveTimer = 0;
    static int introTimer = 0;
    static int outroTimer = 0;
    static int lifeCount = 0;
    static boolean gameOver = false;
    static boolean inputEnabled = false;
    static int groundY = 0;
    /**
     * Each entry equals 16 + 16 * nextIndex at the same position. For example, nextIndex 3 gives
     * 64.
     */
    static int[] waveOffsets = {
        16, 32, 48, 64, 48, 32, 16
    };
    static int[] nextIndex = {
        0, 1, 2, 3, 2, 1, 0
    };
    static int scrollPhase = 0;
    static int bonusLevel = 0;
    static boolean introPlaying = false;
    static int animFrame3 = 0;
    static int animCounter = 0;
    static boolean isLoading = false;
    static boolean busy = true;
    static int menuSelection = 0;
    static int menuScroll = 0;
    static int soundOn = -1;
    static int hoverItem = 0;
    static int hoverRow = 0;
    static int clickCount = 0;
    static int levelIndex = 0;
    static int loadingProgress = 0;
    static int currentScreen = 12;
    static int[] paletteColors = new int[16];
    static int overlayCount = 0;
    static int animFrame2 = 0;
    static int deathTimer = 0;
    static int spawnX = 0;
    static int spawnY = 0;
    static int actionTimer2 = 0;
    static int actionTarget = 0;
    static int actionX = 0;
    static int actionY = 0;
    static int lastPointer = -1;
    static int[] objectX = new int[24];
    static int[] objectY = new int[24];
    static int[] objectType = new int[24];
    static int[] objectState = new int[24];
    static int[] objectTimer = new int[24];
    static int[] objectTarget = new int[24];
    static int[] objectLink = new int[24];
    static MusicPlayer dialogBox;
    static MusicPlayer[] dialogs = new MusicPlayer[5];
    static int actionSpeed = 99999;
    /**
     * Paired with messageLines by index. pageIds and labelStrings are paired the same way, 180
     * each.
     */
    static int[] messageKinds = new int[64];
    static StringBuffer[] messageLines = new StringBuffer[64];
    static int aimValue = 0;
    static int dialogPage = 0;
    static int dialogLine = 0;
    static StringBuffer nameBuffer = new StringBuffer(1);
    static int[] pageIds = new int[180];
    static StringBuffer[] labelStrings = new StringBuffer[180];
    static int textCount = 0;
    static int cutsceneB = 0;
    static int cutsceneC = 0;
    static int cutsceneD = 0;
    static int newHighScoreRank = 0;
    static int savedSpawn = 0;
    static int[] featureFlags = {-1, 0, 0, 0, 0, 0, 0};
    /**
     * Its length of 6 is the count saveState and loadState iterate over.
     */
    static int[] savedFlags = {0, 0, 0, 0, 0, 0};
    static short[][] avatarFrames;
    static short[][] effectTable;
    static short[][] enemyFrames;
    static short[][] itemTiles;
    static short[][] doorTiles;
    static short[][] smokeFrames;
    static short[][] alarmTiles;
    static short[][] blockTable;
    static short[][] creatureTable;
    static short[][] grinFrames;
    static short[][] cameraTiles;
    static short[][] monsterTable;
    static short[][] dripTiles;
    static short[][] pipeTable;
    static short[][] enemyFrames2;
    static short[][] cutsceneTiles;
    static short[] enemyFrame;
    static short[] bossFrames;
    static short[] creatureFrameA;
    static short[] creatureFrameB;
    static short[] hairFrameA;
    static short[] hairFrameB;
    static short[] laserDefs;
    static short[] hudDefs;
    static short[] animDataA;
    static short[] animDataD;
    static short[] animDataU;
    static short[] fireFrames;
    static short[] spikeFrame;
    static short[] bulletDefs;
    static short[] smallFrames;
    static short[] largeFrames;
    static short[] shotOffsets;
    static int songsLoaded = 0;
    static byte[] nfoBuffer;
    static int activeSong = -1;
    static int songVolume = 0;
    static int keyGroup = 0;
    static int keyRepeatTimer = 0;
    static int keyRepeatIndex = 0;
    /**
     * The number of usable characters in each keyGroupChars row. Characters past that count are '
     * ' padding. For example, group 7 uses all 5 of P, Q, R, S, 7, while group 0 uses ' ' and '0'.
     */
    static int[] keyGroupSizes = {2, 2, 4, 4, 4, 4, 4, 5, 4, 5};
    static char[][] keyGroupChars = {
        /* 
         * 0
         */
        {' ', '0', ' ', ' ', ' '},
        /* 
         * 1
         */
        {'1', '.', ' ', ' ', ' '},
        /* 
         * 2-9  These are the groups that particularly correspond to the numeric keys
         */
        {'A', 'B', 'C', '2', ' '}, {'D', 'E', 'F', '3', ' '}, {'G', 'H', 'I', '4', ' '}, {'J', 'K', 'L', '5', ' '}, {'M', 'N', 'O', '6', ' '},
        {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8', ' '}, {'W', 'X', 'Y', 'Z', '9'}
    };
    static String nameText = null;
    /**
     * Entries 1 to 9 are 0x1000 shifted left by index - 1, so entry 3 is 0x4000. Entry 0 is the
     * next bit up, 0x200000.
     */
    final static int[] flagBits = {
        /* 
         * 0
         */
        0x200000,
        /* 
         * 1
         */
        0x1000,
        /* 
         * 2
         */
        0x2000,
        /* 
         * 3
         */
        0x4000,
        /* 
         * 4
         */
        0x8000,
        /* 
         * 5
         */
        0x10000,
        /* 
         * 6
         */
        0x20000,
        /* 
         * 7
         */
        0x40000,
        /* 
         * 8
         */
        0x80000,
        /* 
         * 9
         */
        0x100000
    };
    static int[] levelFlags = new int[9];
    static int menuFlags = 0;
    static int frameCounter = 0;
    static int menuStyle = 4;
    static int menuLevels;
    static int menuType;
    static int hasOperatorMenu = 0;
    static String playerName;
    static String operatorMenuLabel;

    static {
        // Names of the map object flags, in flag order.
        String[] flagNames = {"(null)", "FLAG_RECTRACTABLE_FLOOR", "FLAG_PLAYER_STARTPOS", "FLAG_DOOR", "FLAG_SWITCH",
                "FLAG_TSWITCH", "FLAG_CAMERA", "FLAG_ALARM", "FLAG_LASER", "FLAG_MINE", "FLAG_ROBOTBAY", "FLAG_ANCHOR",
                "FLAG_CUTSCENE", "FLAG_TEXTMESSAGE", "FLAG_TRIGGER", "FLAG_PERSISTANTCUT", "FLAG_ENEMYGENERATOR",
                "FLAG_TRACEMAKER", "FLAG_ZITCREAMFLOOR", "FLAG_PICKUP", "FLAG_ROCKS", "FLAG_DRIPS", "FLAG_AIRVENT"};
    }
}
