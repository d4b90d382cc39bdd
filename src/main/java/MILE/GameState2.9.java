package MILE;

import javax.microedition.midlet.MIDlet;

final class GameState2
{

    static GameState currentScene;

    static byte fileBuffer[];

    static int mapWidth;

    static SpriteImage backdropImage;

    static SpriteImage ballSheet;

    static SpriteImage cursorImages[];

    static int enemyAnim[];

    static int hitCount;

    static int angle;

    static int angularVelocity;

    static int introTimer;

    static int effectTimer;

    static int attackTimer;

    static int bigState;

    static int lifeCount;

    static int diveTimer;

    static int bombState;

    static int divePhase;

    static int stateTimer;

    static int hoverItem;

    static int hoverRow;

    static int overlayCount;

    static StringBuffer labelStrings[];

    static int levelFlags[];

    static int menuFlags;

    static int frameCounter;

    static int menuLevels;

    static int menuType;

    static int menuStyle;

    static int hasOperatorMenu;

    static String playerName;

    static String operatorMenuLabel;

    static final void drawRotatingGrid()
    {
        int ai[] = new int[3];
        int ai1[] = new int[3];
        // 2867200 is 175 << 14. The lattice points run from 0 to 350 in steps of 70, minus 175,
        // which gives -175..175 on each axis.
        int k = 2867200;
        int l = 2867200;
        int i1 = -11250075;
        // This stays 0, so every "+ j1" and "- j1" below adds nothing.
        int j1 = 0;
        // Lattice spacing of 70 units in the same 14-bit fixed point as the matrix.
        int k1 = 70 << 14;
        MathUtil.mode = 7;
        GameCanvas.fillRect(0, 0, 176, 220, -16777216);
        // 176 / width + 1 tiles cover the remainder of the row; a 48-pixel sheet gives 4 tiles,
        // 192 pixels wide.
        for(int l1 = 0; l1 < 176 / ballSheet.width + 1; l1++)
            GameCanvas.drawImage(ballSheet, l1 * ballSheet.width, 0);

        // reset to the identity matrix (fixed point, 1.0 == 16384)
        levelFlags[0] = 16384;
        levelFlags[1] = 0;
        levelFlags[2] = 0;
        levelFlags[3] = 0;
        levelFlags[4] = 16384;
        levelFlags[5] = 0;
        levelFlags[6] = 0;
        levelFlags[7] = 0;
        levelFlags[8] = 16384;
        int i2;
        // Rates above the target are capped, so a fast device adds no less than 7168/targetFps per
        // frame.
        if((i2 = (int)GameCanvas.currentFps) > GameCanvas.targetFps)
            i2 = GameCanvas.targetFps;
        // Flooring at 1 keeps the division below from dividing by zero when the measured rate is 0
        // or rounds down to it.
        i2 = i2 >= 1 ? i2 : 1;
        // The angle step is scaled by 1/fps so the spin speed per second stays about the same at
        // any frame rate: 7168/30 is about 238 per frame at 30 fps, and 7168/15 is about 477 at 15
        // fps.
        menuFlags += (224 << 5) / i2;
        // Only the angle accumulates across frames; the matrix is rebuilt from identity every
        // frame, so rounding errors in the rotations never build up. The angle is menuFlags with
        // its low 8 bits dropped.
        levelFlags = MathUtil.rotateX(levelFlags, menuFlags >> 8);
        levelFlags = MathUtil.rotateY(levelFlags, menuFlags >> 8);
        // Each pass draws one 6x6 lattice point on all six faces of a cube with half-side 175, one
        // face for each sign of z, y and x.
        for(int j2 = 0; j2 < 6; j2++)
        {
            for(int k2 = 0; k2 < 6; k2++)
            {
                ai[0] = (k2 + j1) * k1 - k;
                ai[1] = (j2 + j1) * k1 - l;
                ai[2] = 2867200 - j1;
                ai = MathUtil.transform(levelFlags, ai);
                // The last column has no right neighbour, so no horizontal edge starts there; the
                // same check on rows skips vertical edges from the last row.
                if(k2 + j1 < 5)
                {
                    ai1[0] = (k2 + 1 + j1) * k1 - k;
                    ai1[1] = (j2 + j1) * k1 - l;
                    ai1[2] = 2867200 - j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    // An edge is drawn only when both transformed endpoints have z above 0x80000,
                    // which is 32 in this fixed point. Any edge with an endpoint at or below that
                    // is skipped whole.
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                if(j2 + j1 < 5)
                {
                    ai1[0] = (k2 + j1) * k1 - k;
                    ai1[1] = (j2 + 1 + j1) * k1 - l;
                    ai1[2] = 2867200 - j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                ai[0] = (k2 + j1) * k1 - k;
                ai[1] = (j2 + j1) * k1 - l;
                ai[2] = -2867200 + j1;
                ai = MathUtil.transform(levelFlags, ai);
                if(k2 + j1 < 5)
                {
                    ai1[0] = (k2 + 1 + j1) * k1 - k;
                    ai1[1] = (j2 + j1) * k1 - l;
                    ai1[2] = -2867200 + j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                if(j2 + j1 < 5)
                {
                    ai1[0] = (k2 + j1) * k1 - k;
                    ai1[1] = (j2 + 1 + j1) * k1 - l;
                    ai1[2] = -2867200 + j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                ai[0] = (k2 + j1) * k1 - k;
                ai[2] = (j2 + j1) * k1 - l;
                ai[1] = 2867200 - j1;
                ai = MathUtil.transform(levelFlags, ai);
                if(k2 + j1 < 5)
                {
                    ai1[0] = (k2 + 1 + j1) * k1 - k;
                    ai1[2] = (j2 + j1) * k1 - l;
                    ai1[1] = 2867200 - j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                if(j2 + j1 < 5)
                {
                    ai1[0] = (k2 + j1) * k1 - k;
                    ai1[2] = (j2 + 1 + j1) * k1 - l;
                    ai1[1] = 2867200 - j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                ai[0] = (k2 + j1) * k1 - k;
                ai[2] = (j2 + j1) * k1 - l;
                ai[1] = -2867200 + j1;
                ai = MathUtil.transform(levelFlags, ai);
                if(k2 + j1 < 5)
                {
                    ai1[0] = (k2 + 1 + j1) * k1 - k;
                    ai1[2] = (j2 + j1) * k1 - l;
                    ai1[1] = -2867200 + j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                if(j2 + j1 < 5)
                {
                    ai1[0] = (k2 + j1) * k1 - k;
                    ai1[2] = (j2 + 1 + j1) * k1 - l;
                    ai1[1] = -2867200 + j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                ai[2] = (k2 + j1) * k1 - k;
                ai[1] = (j2 + j1) * k1 - l;
                ai[0] = 2867200 - j1;
                ai = MathUtil.transform(levelFlags, ai);
                if(k2 + j1 < 5)
                {
                    ai1[2] = (k2 + 1 + j1) * k1 - k;
                    ai1[1] = (j2 + j1) * k1 - l;
                    ai1[0] = 2867200 - j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                if(j2 + j1 < 5)
                {
                    ai1[2] = (k2 + j1) * k1 - k;
                    ai1[1] = (j2 + 1 + j1) * k1 - l;
                    ai1[0] = 2867200 - j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                ai[2] = (k2 + j1) * k1 - k;
                ai[1] = (j2 + j1) * k1 - l;
                ai[0] = -2867200 + j1;
                ai = MathUtil.transform(levelFlags, ai);
                if(k2 + j1 < 5)
                {
                    ai1[2] = (k2 + 1 + j1) * k1 - k;
                    ai1[1] = (j2 + j1) * k1 - l;
                    ai1[0] = -2867200 + j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
                if(j2 + j1 < 5)
                {
                    ai1[2] = (k2 + j1) * k1 - k;
                    ai1[1] = (j2 + 1 + j1) * k1 - l;
                    ai1[0] = -2867200 + j1;
                    ai1 = MathUtil.transform(levelFlags, ai1);
                    if(ai[2] > 0x80000 && ai1[2] > 0x80000)
                        GameCanvas.drawLine(ai[0], ai[1], ai1[0], ai1[1], i1);
                }
            }
        }
    }

    static final void resetState()
    {
        divePhase = 0;
        diveTimer = 0;
        bombState = 0;
        lifeCount = 0;
        stateTimer = 0;
        bigState = 0;
        attackTimer = 0;
        effectTimer = 0;
    }

    static final void drawHeader()
    {
        menuLevels = 4;
        frameCounter++;
        if((GameCanvas.pressedKeys & 0x2001) != 0)
            hoverItem--;
        if((GameCanvas.pressedKeys & 0x80002) != 0)
            hoverItem++;
        // The lower clamp runs before the upper one, so with hoverRow 0 hoverItem ends as -1 and
        // no row is highlighted.
        if(hoverItem < 0)
            hoverItem = 0;
        if(hoverItem >= hoverRow)
            hoverItem = hoverRow - 1;
        if(menuStyle == 0)
            menuLevels = 220 - (hoverRow + 1) * 14 >> 1;
        if(menuStyle == 2)
            menuLevels = 220 - (hoverRow + 1) * 14 - 2;
        GameCanvas.fillRect(0, (menuLevels - 2) + 0 - 3, 176, 14, -13684945);
        GameCanvas.fillRect(0, (menuLevels - 2) + 0 - 3, 176, 1, -11579569);
        GameCanvas.fillRect(0, ((menuLevels - 2) + 14) - 3, 176, 1, -11579569);
        GameState.frameCount = 1;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(labelStrings[findPageIndex(menuType)]);
        // x 88 is half the 176-pixel width. The header sits in row 0, and items start one 14-pixel
        // row below it.
        GameCanvas.drawText(currentScene, 88, menuLevels - 2);
    }

    static final void drawMenuItems(int i, int i1, int i2, int k2)
    {
        hoverRow = i2;
        menuType = i;
        menuStyle = k2;
        drawHeader();
        for(int j1 = 0; j1 < i2; j1++)
        {
            if(j1 == hoverItem)
            {
                // Adding frameCounter to the index scrolls the 14-entry colour pattern by one line
                // each frame. Zero entries leave the row undrawn.
                for(int l1 = 0; l1 < 14; l1++)
                    if(LevelTable.blankRow[(l1 + frameCounter) % 14] != 0)
                        GameCanvas.fillRect(0, (menuLevels + (j1 + 1) * 14 - 3) + 1 + l1, 176, 1, LevelTable.blankRow[(l1 + frameCounter) % 14]);

                GameCanvas.fillRect(0, menuLevels + (j1 + 1) * 14 - 3, 176, 1, -546268004);
                GameCanvas.fillRect(0, menuLevels + (j1 + 2) * 14 - 3, 176, 1, -546268004);
            }
            GameCanvas.textBuffer.setLength(0);
            // For menu type 5 only, when an operator label was read, the last item shows that
            // label instead of its table string.
            if(i == 5 && hasOperatorMenu == 1 && (i2 - 1) == j1)
                GameCanvas.textBuffer.append(operatorMenuLabel);
            else
                GameCanvas.textBuffer.append(labelStrings[findPageIndex(i1) + j1]);
            GameCanvas.drawText(currentScene, 88, menuLevels + (j1 + 1) * 14);
        }
        // The overlay region is anchored at the bottom-right corner of the 176x220 screen.
        if(backdropImage != null && overlayCount > 0)
            GameCanvas.drawRegion(backdropImage, 176 - LevelTable.gridColumns, 220 - LevelTable.gridRows, LevelTable.gridColumns, LevelTable.gridRows, LevelTable.currentLevel, LevelTable.score, 0);
    }

    static final void drawCheckedItems(int i, int i1, int i2, int k2, int ai[])
    {
        hoverRow = i2;
        menuType = i;
        menuStyle = k2;
        drawHeader();
        for(int i3 = 0; i3 < i2; i3++)
        {
            if(i3 == hoverItem)
            {
                for(int l4 = 0; l4 < 14; l4++)
                    if(LevelTable.blankRow[(l4 + frameCounter) % 14] != 0)
                        GameCanvas.fillRect(0, (menuLevels + (i3 + 1) * 14 - 3) + 1 + l4, 176, 1, LevelTable.blankRow[(l4 + frameCounter) % 14]);

                GameCanvas.fillRect(0, menuLevels + (i3 + 1) * 14 - 3, 176, 1, -546268004);
                GameCanvas.fillRect(0, menuLevels + (i3 + 2) * 14 - 3, 176, 1, -546268004);
            }
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(labelStrings[findPageIndex(i1) + i3]);
            // -1 means no suffix, 0 appends label 48, and any other value appends label 49. ai
            // needs at least i2 entries.
            if(ai[i3] != -1)
                if(ai[i3] == 0)
                    GameCanvas.textBuffer.append(labelStrings[findPageIndex(48)]);
                else
                    GameCanvas.textBuffer.append(labelStrings[findPageIndex(49)]);
            GameCanvas.drawText(currentScene, 88, menuLevels + (i3 + 1) * 14);
        }
        if(backdropImage != null && overlayCount > 0)
            GameCanvas.drawRegion(backdropImage, 176 - LevelTable.gridColumns, 220 - LevelTable.gridRows, LevelTable.gridColumns, LevelTable.gridRows, LevelTable.currentLevel, LevelTable.score, 0);
    }

    static final void loadOperatorProperties()
    {
        playerName = ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Url");
        operatorMenuLabel = ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Menu");
        ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Logo");
        // hasOperatorMenu is only ever set here, never cleared. A missing label leaves any earlier
        // value in place.
        if(operatorMenuLabel != null)
            hasOperatorMenu = 1;
    }

    static final boolean hasOperatorUrl()
    {
        // This overwrites playerName on every call. A null or empty value returns false before the
        // validator is reached.
        playerName = ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Url");
        if(playerName == null)
            return false;
        if(playerName.length() == 0)
            return false;
        boolean flag = UrlValidator.check(playerName);
        return flag;
    }
}
