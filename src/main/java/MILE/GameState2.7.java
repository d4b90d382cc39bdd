package MILE;

final class GameState2 {

    // uklad rekordu obiektu w buffer (9 bajtow od 1+idx*9):
    // [0] typ, [1] id, [2] stan, [3] x, [4] y, [5] cel, [6] podtyp, [7] parametr, [8] extra

    static String Dir[] = { "/en", "/fr" , "/it" , "/de" , "/es" };
    static GameState m_game;
    static int soundMode = 99;
    static byte[] levelBuffer;
    static byte[] buffer;
    static byte[] auxBuffer;
    static int levelNumberWidth;
    static int layerOffset;
    static int entityCount = 0;
    static int stateCounter = 0;
    static int stepCounter = 0;
    static int frameNumber;
    static SpriteSheet titleSheet;
    static SpriteSheet fontSheet;
    static int mapHeight;
    static SpriteSheet backgroundSheet;
    static SpriteSheet playerSheet;
    static SpriteSheet enemySheet;
    static SpriteSheet effectSheet;
    static SpriteSheet brickSheet;
    static SpriteSheet digitImage;
    static SpriteSheet bulletSprite;
    static byte[] levelData;
    static int[] enemyAlive;
    static int targetX;
    static int targetY;
    static int directionJump;
    static int altCheckX;
    static int altCheckY;
    static int checkX;
    static int checkY;
    static int cameraX;
    static int cameraY;
    static int viewWidth;
    static int viewHeight;
    static boolean exitReached;
    static boolean doorOpen;
    static int healthValue;
    static int cursorPointer2;
    static int cursorPointer;
    static int coinCount;
    static int moveX;
    static int moveY;
    static int knockbackX;
    static int knockbackY;
    static int mineCount;
    static boolean cutsceneActive;
    static int levelComplete;
    static int heldItem;
    static int ammoCount;
    static int keyItem;
    static int energyMax;
    static int collectedCount;
    static int actionTimer;
    static int frameIndex;
    static int facing;
    static int gameState;
    static int stateTimer;
    static int transitionFlag;
    static int animLength;
    static int animCounter;
    static int soundOn;
    static int levelIndex;
    static int crashReset;
    static int deathX;
    static int deathY;
    static int actionTimer2;
    static int actionTarget;
    static int actionX;
    static int actionY;
    static int flgTargetActionC;
    static SoundClip[] dialogs;
    static int actionSpeed;
    static int fadeActive;
    static int fadeDelay;
    static int fadeStep;
    static int[] featureFlags;
    static short[][] itemTiles;
    static short[][] doorTiles;
    static short[][] enemyFrames2;
    static short[] enemyFrame;
    static short[] spikeFrame;

    static final void drawEntities()
    {
        // These are refilled per entity. -1 means no frame. dImages 0 picks brickSheet/itemTiles
        // and 1 picks bulletSprite/doorTiles.
        int[] dSprites = new int[3]; //dodawane klatki
        int[] dImages = new int[3];  //dodawane grafiki
        for (int idx = 0; idx < entityCount; idx++)
        {
            for (int i = 0; i < 3; i++)
            {
                dSprites[i] = -1;
                dImages[i] = 0;
            }

            if (getType(idx) == 1)
            {
                // The index skips the first 4 bytes of levelBuffer and is row-major (width * y +
                // x). The second write lands layerOffset rows further on, in the second layer.
                levelBuffer[4 + levelNumberWidth * getY(idx) + getX(idx)] = (byte) (getState(idx) + 1);
                levelBuffer[4 + (levelNumberWidth * layerOffset) + (levelNumberWidth * getY(idx)) + getX(idx)] = (byte) getState(idx);
            }
            else
            {
                if (getType(idx) == 18)
                {
                    // Type 18 writes the inverse of its state bit to the second layer.
                    levelBuffer[4 + (levelNumberWidth * layerOffset) + (levelNumberWidth * getY(idx)) + getX(idx)] = (byte) (getState(idx) ^ 1);
                    if (getState(idx) == 0)
                    {
                        dSprites[0] = 28;
                    }
                    // On this level row type 18 draws no sprite, only the tile write above.
                    if (LevelTable.levelRows[levelIndex][0] == 4 && LevelTable.levelRows[levelIndex][1] == 9)
                    {
                        continue;
                    }
                }

                // Type 2 is never drawn and neither are types 9 and 11 (line 207). Type 2 only
                // places the player on the first tick.
                if (getType(idx) != 2)
                {
                    // Type 3 is not drawn on level rows whose [0] is 3.
                    if (LevelTable.levelRows[levelIndex][0] != 3 && getType(idx) == 3)
                    {
                        if (getState(idx) == 0)
                        {
                            dSprites[2] = 2;
                            dSprites[0] = 0;
                        }
                        else
                        {
                            dSprites[2] = 1;
                            dSprites[0] = 14 + getState(idx);
                            dSprites[1] = 20 + getState(idx);
                        }
                    }
                    if (getType(idx) == 22)
                    {
                        dSprites[0] = 56;
                        if (getState(idx) == 0)
                        {
                            dSprites[0] = 55;
                        }
                    }
                    if (getType(idx) == 21)
                    {
                        drawSpriteGroup(animCounter, getX(idx) * 32, getY(idx) * 32, 1, brickSheet, itemTiles, spikeFrame);
                    }
                    else
                    {
                        if (getType(idx) == 19 && getState(idx) == 0)
                        {
                            dSprites[0] = 32;
                            if (getSubtype(idx) == 2) { dSprites[0] = 88; }
                            if (getSubtype(idx) == 3) { dSprites[0] = 89; }
                            if (getSubtype(idx) == 4) { dSprites[0] = 86; }
                            if (getSubtype(idx) == 5) { dSprites[0] = 87; }
                            dImages[0] = 1;
                        }

                        if (getType(idx) == 4)
                        {
                            dSprites[0] = 3;
                            if (getState(idx) != 0) { dSprites[1] = 5; }
                        }

                        if (getType(idx) == 5)
                        {
                            dSprites[0] = 4;
                            if (getState(idx) != 0)
                            {
                                dSprites[1] = 6;
                                // The timer state is read as unsigned and runs 1..251 before the
                                // tick resets it, so the frame goes from 11 down to 7. For
                                // example, state 1 gives 11, state 126 gives 11 - 630/252 = 9, and
                                // state 251 gives 11 - 1255/252 = 7.
                                dSprites[2] = 11 - 5 * ((char) getState(idx) & 0xff) / 252;
                                if (dSprites[2] < 7) { dSprites[2] = 7; }
                            }
                        }

                        if (getType(idx) == 6)
                        {
                            dSprites[0] = 29;
                            if (isShotNear(getX(idx), getY(idx)))
                            {
                                dSprites[1] = 57;
                            }
                        }

                        if (getType(idx) == 7)
                        {
                            dSprites[0] = 30;
                            if (getState(idx) != 0) { dSprites[1] = 31 + (animCounter & 0x7); }
                        }

                        if (getType(idx) == 8)
                        {
                            if (getState(idx) != 0) { dSprites[0] = 12 + (animCounter % 3); }
                            else { dSprites[0] = 39; }
                        }

                        if (getType(idx) == 10)
                        {
                            dSprites[0] = 40 + getState(idx);
                        }

                        if (getType(idx) != 9 && getType(idx) != 11)
                        {
                            if (getType(idx) == 20)
                            {
                                if (getState(idx) < 18)
                                {
                                    // States 0..7 all show frame 0 and state 12 shows frame 5.
                                    // State 18 is never drawn.
                                    int di = getState(idx) - 7;
                                    if (di < 0) { di = 0; }
                                    drawSpriteGroup(di, getX(idx) * 32, getY(idx) * 32, 1, digitImage, enemyFrames2, enemyFrame);
                                }
                            }
                            else
                            {
                                for (int s = 0; s < 3; s++)
                                {
                                    if (dSprites[s] != -1)
                                    {
                                        int dx = getX(idx) * 32;
                                        int dy = getY(idx) * 32;
                                        //grafika glowna
                                        if (dImages[s] == 0)
                                        {
                                            drawSpriteFrame(dSprites[s], dx, dy, 1, brickSheet, itemTiles);
                                        }
                                        else
                                        {
                                            drawSpriteFrame(dSprites[s], dx, dy, 1, bulletSprite, doorTiles);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // kursor nad najblizszym celem
        if (gameState != 10 && gameState != 15 && gameState != 16 && gameState != 11)
        {
            if (checkLeftTarget())
            {
                dSprites[0] = 20 + (animLength % 3);
                // targetY holds 3 extra pixels, so drawing at targetY - 3 centres the cursor on
                // the tile.
                drawSpriteFrame(dSprites[0], targetX, targetY - 3, 1, bulletSprite, doorTiles);
            }
        }

        if (gameState == 11)
        {
            if (checkRightTarget())
            {
                dSprites[0] = 20 + (animLength % 3);
                drawSpriteFrame(dSprites[0], altCheckX, altCheckY - 3, 1, bulletSprite, doorTiles);
            }
        }
    }

    static final void applyScrollDelta(int i)
    {
        // i * 5 >> 1 scales by 2.5 rounding down, so 16 becomes 40 and 50 becomes 125.
        if (featureFlags[2] == 1) i = i * 5 >> 1;
        if (soundOn == 1) GameCanvas.updateLabel(dialogs[2], 1);
        actionTimer = 0;
        energyMax -= i;
        // Damage also cancels any hold countdown kept in coinCount (line 700).
        coinCount = 0;
    }

    /**
     * Records are 9 bytes from offset 1. Reads are signed, so stored values above 127 come back
     * negative.
     */
    static final int getType(int idx)
    {return buffer[1+idx*9+0];}

    static final int getId(int idx)
    {return buffer[1+idx*9+1];}

    static final int getState(int idx)
    {return buffer[1+idx*9+2];}

    static final int getX(int idx)
    {return buffer[1+idx*9+3];}

    static final int getY(int idx)
    {return buffer[1+idx*9+4];}

    static final int getTarget(int idx)
    {return buffer[1+idx*9+5];}

    static final int getSubtype(int idx)
    {return buffer[1+idx*9+6];}

    static final int getParam(int idx)
    {return buffer[1+idx*9+7]; }

    static final int getExtra(int idx)
    {return buffer[1+idx*9+8]; }


    static final void setState(int idx,byte position)
    {buffer[1+idx*9+2] = (byte)position;}

    static final void setParam(int idx,byte position)
    {buffer[1+idx*9+7] = (byte)position;}


    static final void tickEntities()
    {
        // featureFlags[4] forces every type-3 entity to state 1 on every tick.
        if (featureFlags[4] == 1)
        {
            for (int idx = 0; idx < entityCount; idx++)
            {
                if (getType(idx) == 3) { setState(idx, (byte) 1); }
            }
        }

        // Both are cleared each tick and set again only while the player stands on a matching
        // entity.
        frameIndex = -1;
        exitReached = false;

        if (gameState != 8)
        {
            // cursorPointer2 keeps last tick's entity under the player and cursorPointer is
            // rebuilt below. When they differ the player has just stepped onto something, and the
            // edge triggers at 595, 600, 612, 626 and 658 rely on that. In gameState 8 both are
            // frozen, so no edge fires.
            cursorPointer2 = cursorPointer;
            cursorPointer = -1; //rezet ID
        }

        // The start value is 9999 * 9999, so any real squared tile distance replaces it.
        int sterMax = 99980001;
        int sterMax2 = 99980001;

        if (crashReset > 0)
        {
            // Line 535 sets this to 28 and the whole tick is skipped while it stays above 14. Keys
            // 0x10010 can cut the pause short only once it is below 14. A value of -1 (line 536)
            // is never counted down and never pauses.
            crashReset--;
            if ((GameCanvas.pressedKeys & 0x10010) != 0 && crashReset < 14)
            {
                crashReset = 0;
                GameCanvas.resetKeys();
            }
        }

        if (crashReset > 14) return;

        // If no other type-11 entity is nearer, the alternate target stays on the current check
        // point.
        altCheckX = checkX;
        altCheckY = checkY;

        for (int idx = 0; idx < entityCount; idx++)
        {
            if (getType(idx) == 2)
            {
                if (getState(idx) == 0)
                {
                    // Setting state 1 makes this run once. It puts moveX at the tile centre and
                    // moveY one pixel above the tile top, with the camera 48 px higher.
                    setState(idx, (byte) 1);
                    moveX = getX(idx) * 32 + 16;
                    moveY = getY(idx) * 32 - 1;
                    GameCanvas.moveCamera(moveX, moveY - 48, 1);
                }
            }
            else
            {
                if (getType(idx) == 11)
                {
                    // The squared distance is taken from the tile's top-left corner.
                    int dx = getX(idx) * 32 - moveX;
                    int mx = dx * dx;
                    int dy = getY(idx) * 32 - moveY;
                    int dist = mx + dy * dy;

                    // The main target is only picked when more than 64 px above the player, and
                    // never in gameState 11.
                    if (gameState != 11 && getY(idx) * 32 - moveY < -64 && dist < sterMax)
                    {
                        targetX = getX(idx) * 32 + 16;
                        targetY = getY(idx) * 32 + 16 + 3;
                        directionJump = 0;
                        sterMax = dist;
                    }

                    // The alternate target skips any tile whose centre is the current checkX.
                    if (dist < sterMax2 && checkX != getX(idx) * 32 + 16)
                    {
                        altCheckX = getX(idx) * 32 + 16;
                        altCheckY = getY(idx) * 32 + 16 + 3;
                        sterMax2 = dist;
                    }
                }

                // While cutsceneActive is set, only targets are updated.
                if (!cutsceneActive)
                {
                    if (getType(idx) == 16 && getState(idx) == 0)
                    {
                        // State stores the spawnEntity result plus 1, so 0 still means "not
                        // spawned yet" and readers index enemyAlive with state - 1.
                        setState(idx, (byte) (spawnEntity(getX(idx) * 32, getY(idx) * 32, getExtra(idx), getParam(idx), idx, getTarget(idx)) + 1));
                    }

                    // A zero in column 2 of the level row disables all timed and contact logic
                    // below.
                    if (LevelTable.levelRows[levelIndex][2] != 0)
                    {
                        if (getType(idx) == 5 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) + 1)); //dodaj licznik
                            // The counter is compared unsigned because the byte wraps past 127. At
                            // 252 it resets to 0 and fires each entity whose id equals this
                            // target.
                            if ((char) (getState(idx) & 0xff) >= '\u00fc')
                            {
                                setState(idx, (byte) 0);
                                for (int i = 0; i < entityCount; i++)
                                {
                                    if (getTarget(idx) == getId(i))
                                    {
                                        if (getType(i) == 3)
                                        {
                                            // A running type-3 entity is not flipped. It gets
                                            // param -1, which winds it down by 2 per tick at line
                                            // 436.
                                            if (getState(i) == 0) setState(i, (byte) 1);
                                            else setParam(i, (byte) -1);
                                        }
                                        else if (getType(i) == 16)
                                        {
                                            if (getState(i) > 0)
                                            {
                                                // Any value other than 100 becomes 100, so only 100
                                                // and 50 alternate after the first toggle.
                                                if (enemyAlive[getState(i) - 1] == 100)
                                                {enemyAlive[getState(i) - 1] = 50;}
                                                else
                                                {enemyAlive[getState(i) - 1] = 100;}
                                            }
                                        }
                                        else if (getType(i) != 12)
                                        {
                                            setState(i, (byte) (getState(i) ^ 1));
                                        }

                                        if (getType(i) == 1)
                                        {
                                            // This timer path clears the layer-2 tile, while
                                            // toggleLinked writes 1 there.
                                            levelBuffer[4 + levelNumberWidth * layerOffset + levelNumberWidth * getY(i) + getX(i)] = 0x0;
                                        }
                                    }
                                }
                            }
                        }

                        if (getType(idx) == 3 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) - 1));
                            if (getState(idx) < 1) { setState(idx, (byte) 1); }
                            if (getParam(idx) != 0)
                            {
                                // With param 0 a running type-3 entity sinks to 1 and stays there,
                                // because the clamp comes first. Param -1 drops it by 2 per tick
                                // (6 → 4 → 2 → 0) and clears param at 0, so only that path stops
                                // it.
                                setState(idx, (byte) (getState(idx) + getParam(idx)));
                                if (getState(idx) == 0) { setParam(idx, (byte) 0); }
                            }
                        }

                        if (getType(idx) == 20 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) + 1));
                            if (getState(idx) > 18) { setState(idx, (byte) 18); }
                            // Harm applies only in states 10..17, within 32 px of the point 32 px
                            // right of the tile. The gameState 7 check stops repeats while the
                            // hurt state lasts.
                            if (getState(idx) > 9 && getState(idx) < 18
                                    && GameCanvas.abs(getY(idx) * 32 - moveY) < 32
                                    && GameCanvas.abs(getX(idx) * 32 + 32 - moveX) < 32
                                    && gameState != 7)
                            {
                                resetState();
                                gameState = 7;
                                stateTimer = 9;
                                // The damage is 50, or 125 with featureFlags[2] set.
                                applyScrollDelta(50);
                            }
                            if (getState(idx) < 18) { mineCount = 1; }
                        }

                        if (getType(idx) == 6 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) - 1));
                        }

                        if (getType(idx) == 7 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) - 1));
                            // Reaching 0 flips every type-8 entity sharing this id (matched by id,
                            // not target).
                            if (getState(idx) == 0)
                            {
                                for (int i = 0; i < entityCount; i++)
                                {
                                    if (i != idx && getId(idx) == getId(i) && getType(i) == 8)
                                    {
                                        setState(i, (byte) (getState(i) ^ 1));
                                    }
                                }
                            }
                        }

                        if (getType(idx) == 10 && getState(idx) != 0 && getState(idx) < 5)
                        {
                            setState(idx, (byte) (getState(idx) + 1));
                            // Counting stops at 5, so the spawn happens once.
                            if (getState(idx) == 5)
                            {
                                spawnEntity(getX(idx) * 32, getY(idx) * 32, 1, 20, idx, getTarget(idx));
                            }
                        }

                        // obiekt w rzedzie gracza
                        if (GameCanvas.abs(getY(idx) - (moveY + 8) / 32) <= 1)
                        {
                            if (getType(idx) == 20)
                            {
                                // Within 64 px it sets mineCount and within 48 px it arms (state
                                // 1).
                                if (GameCanvas.abs(getX(idx) * 32 + 32 - moveX) < 64 && getState(idx) == 0)
                                {mineCount = 1;}

                                if (GameCanvas.abs(getX(idx) * 32 + 32 - moveX) < 48 && getState(idx) == 0)
                                {setState(idx, (byte) 1);}
                            }

                            // obiekt w kolumnie gracza
                            if (GameCanvas.abs(getX(idx) - moveX / 32) == 0)
                            {
                                if (getType(idx) == 13 && getState(idx) == 0)
                                {
                                    setState(idx, (byte) 1);
                                    // The action runs for 14 * actionSpeed ticks toward the tile
                                    // at (param, extra).
                                    actionTimer2 = 14 * actionSpeed;
                                    actionX = getParam(idx) * 32;
                                    actionY = getExtra(idx) * 32;
                                    actionTarget = getSubtype(idx);
                                    flgTargetActionC = -1;
                                    for (int i = 0; i < entityCount; i++)
                                    {
                                        if (getTarget(idx) == 126)
                                        {
                                            flgTargetActionC = 126;
                                            // A target of 126 ends the tick on the first loop
                                            // pass, which always runs since idx < entityCount. No
                                            // further entity is processed and the doorOpen reset
                                            // at the end is skipped.
                                            return;
                                        }
                                        if (getTarget(idx) == getId(i) && getId(i) != 0
                                                && (getType(i) == 13 || getType(i) == 15))
                                        {
                                            // The last matching type 13 or 15 with a non-zero id
                                            // wins, and -1 means none.
                                            flgTargetActionC = i;
                                        }
                                    }
                                    // A type-13 step-on ends the whole tick here, so entities
                                    // after idx are not updated this tick.
                                    return;
                                }

                                for (int i = 0; i < entityCount; i++)
                                {
                                    // Standing on type 16 never triggers, and type 17 triggers
                                    // only after doorOpen.
                                    if (getTarget(idx) == getId(i)
                                            && (getType(i) == 12 || getType(i) == 15)
                                            && getType(idx) != 16
                                            && (getType(idx) != 17 || getType(idx) == 17 && doorOpen)
                                            && getState(i) == 0)
                                    {
                                        setState(i, (byte) 1);
                                        crashReset = 28;
                                        if (getType(i) == 15) { crashReset = -1; }
                                        deathX = getX(i) * 32;
                                        deathY = getY(i) * 32;
                                        for (int i2 = 0; i2 < entityCount; i2++)
                                        {
                                            if (getTarget(i) == getId(i2) && getType(i2) == 13 && getState(i2) == 0)
                                            {
                                                setState(i2, (byte) 1);
                                                actionTimer2 = 14 * actionSpeed;
                                                actionX = getParam(i2) * 32;
                                                actionY = getExtra(i2) * 32;
                                                actionTarget = getSubtype(i2);
                                                flgTargetActionC = -1;
                                                for (int i3 = 0; i3 < entityCount; i3++)
                                                {
                                                    if (getTarget(i2) == getId(i3) && getId(i3) != 0
                                                            && (getType(i3) == 13 || getType(i3) == 15))
                                                    {
                                                        flgTargetActionC = i3;
                                                    }
                                                }
                                                // A chained type-13 action also ends the tick.
                                                return;
                                            }
                                        }
                                        // While the pause is active the rest of the tick is
                                        // skipped.
                                        if (crashReset > 14)
                                        {
                                            return;
                                        }
                                    }
                                }

                                if (gameState != 8)
                                {
                                    // If several entities share the cell, the last one in the
                                    // buffer becomes cursorPointer.
                                    cursorPointer = idx;
                                }

                                if (getType(idx) == 19 && getState(idx) == 0)
                                {
                                    setState(idx, (byte) 1);
                                    // Subtypes 4 and 5 are only marked as taken.
                                    if (getSubtype(idx) <= 1) { heldItem = 0; }
                                    if (getSubtype(idx) == 2) { keyItem = 1; }
                                    if (getSubtype(idx) == 3) { ammoCount = 4; }
                                }

                                if ((getType(idx) == 3 || getType(idx) == 22) && getState(idx) != 0)
                                {
                                    frameIndex = getSubtype(idx);
                                    // An id of 127 overrides the subtype.
                                    if (getId(idx) == 127) { frameIndex = 127; }
                                    if (getParam(idx) != 0)
                                    {
                                        setState(idx, (byte) (getState(idx) + 1));
                                    }
                                    else
                                    {
                                        // Standing on it adds 2 with param 0, against the 1 taken
                                        // off above, for a net +1 per tick up to the cap of 6.
                                        // Stepping off lets it fall back to 1.
                                        setState(idx, (byte) (getState(idx) + 2));
                                    }
                                    if (getState(idx) > 6) { setState(idx, (byte) 6); }
                                }

                                if (cursorPointer2 != cursorPointer && gameState != 8 && getType(idx) == 4)
                                {
                                    triggerSpikes(idx);
                                }

                                if (cursorPointer2 != cursorPointer && getType(idx) == 14 && getState(idx) == 0)
                                {
                                    setState(idx, (byte) (getState(idx) ^ 1));
                                    for (int i = 0; i < entityCount; i++)
                                    {
                                        if (getTarget(idx) == getId(i))
                                        {
                                            setState(i, (byte) (getState(i) ^ 1));
                                        }
                                    }
                                }

                                if (cursorPointer2 != cursorPointer && gameState != 8 && getType(idx) == 5)
                                {
                                    toggleLinked(idx);
                                }

                                if (getType(idx) == 6 && !isShotNear(getX(idx), getY(idx)))
                                {
                                    // The state is held at 112 each tick while stood on with no
                                    // shot near, then counts down at line 460.
                                    setState(idx, (byte) 112);
                                    for (int i = 0; i < entityCount; i++)
                                    {
                                        if (getTarget(idx) == getId(i))
                                        {
                                            if (getType(i) == 7)
                                            {
                                                // The sound plays only when the type-7 entity was
                                                // idle and the player has just stepped on.
                                                if (getState(i) == 0 && cursorPointer2 != cursorPointer && soundOn == 1)
                                                {
                                                    GameCanvas.updateLabel(dialogs[4], 3);
                                                }
                                                setState(i, (byte) 112);
                                            }
                                            else if (getType(i) == 10)
                                            {
                                                if (getState(i) == 0) { setState(i, (byte) 1); }
                                            }
                                            else
                                            {
                                                setState(i, (byte) 1);
                                            }
                                        }
                                    }
                                }

                                if (getType(idx) == 8 && getState(idx) == 1 && gameState != 7)
                                {
                                    applyScrollDelta(16);
                                    gameState = 7;
                                    resetState();
                                    stateTimer = 9;
                                    // Upward knockback is cancelled. Horizontal knockback is 3 px,
                                    // against the facing direction.
                                    if (knockbackY < 0) { knockbackY = 0; }
                                    knockbackX = 3;
                                    if (facing != 0) { knockbackX = -3; }
                                }

                                if (getType(idx) == 17 && getState(idx) == 0)
                                {
                                    exitReached = true;
                                    if (cursorPointer2 != cursorPointer && soundOn == 1 && soundMode != 5 && soundOn == 1)
                                    {
                                        GameCanvas.updateLabel(dialogs[3], 1);
                                    }
                                    // The door opens only with heldItem 1 while key 0x200000 is
                                    // held. Unlike line 502 the tick continues.
                                    if (heldItem == 1 && (GameCanvas.heldKeys & 0x200000) != 0)
                                    {
                                        setState(idx, (byte) 1);
                                        doorOpen = true;
                                        for (int i = 0; i < entityCount; i++)
                                        {
                                            if (getTarget(idx) == getId(i) && getType(i) == 13 && getState(i) == 0)
                                            {
                                                setState(i, (byte) 1);
                                                actionTimer2 = 14 * actionSpeed;
                                                actionX = getParam(i) * 32;
                                                actionY = getExtra(i) * 32;
                                                actionTarget = getSubtype(i);
                                                flgTargetActionC = -1;
                                                for (int i2 = 0; i2 < entityCount; i2++)
                                                {
                                                    if (getTarget(i) == getId(i2) && getId(i2) != 0
                                                            && (getType(i2) == 13 || getType(i2) == 15))
                                                    {
                                                        flgTargetActionC = i2;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                if ((getType(idx) == 18 || getType(idx) == 22) && getState(idx) == 0)
                                {
                                    if (heldItem == 2)
                                    {
                                        if ((GameCanvas.heldKeys & 0x200000) != 0)
                                        {
                                            // przytrzymanie odlicza czas do aktywacji
                                            if (coinCount == 0)
                                            {
                                                // The countdown starts only in gameState 1 or 13. It
                                                // then takes 70 more held ticks. Releasing the key
                                                // or holding another item sets it back to 0.
                                                if (gameState == 1 || gameState == 13)
                                                {
                                                    coinCount = 70;
                                                }
                                            }
                                            else
                                            {
                                                coinCount--;
                                                if (coinCount == 0)
                                                {
                                                    for (int i = 0; i < entityCount; i++)
                                                    {
                                                        // This matches by id, not target, so the entity
                                                        // itself is included.
                                                        if (getId(idx) == getId(i))
                                                        {
                                                            // On the level row with [0] == 4 and [1] == 9 the
                                                            // hold ends the level, if collectedCount > 0,
                                                            // instead of activating entities.
                                                            if (LevelTable.levelRows[levelIndex][0] == 4 && LevelTable.levelRows[levelIndex][1] == 9)
                                                            {
                                                                if (collectedCount > 0)
                                                                {
                                                                    levelComplete = 1;
                                                                    levelIndex++;
                                                                    fadeStep = 1;
                                                                    fadeDelay = 7;
                                                                    fadeActive = 1;
                                                                    transitionFlag = 1;
                                                                }
                                                            }
                                                            else
                                                            {
                                                                setState(i, (byte) 1);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            coinCount = 0;
                                        }
                                    }
                                    else
                                    {
                                        coinCount = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (cursorPointer2 != cursorPointer)
        {
            // doorOpen lasts only while the player stays on the same entity.
            doorOpen = false;
        }
    }


    static final void toggleLinked(int idx)
    {
        // This acts only from state 0 and always leaves state 1, so it fires once until something
        // resets it.
        if (getState(idx) == 0)
            for (int i = 0; i < entityCount; i++) {

                if (getTarget(idx) == getId(i)) {
                    if (getType(i) != 16 && getType(i) != 12) { setState(i, (byte) (getState(i) ^ 1)); }
                    else if (getType(i) == 16) { if (getState(i) > 0) { if (enemyAlive[getState(i) - 1] == 100) { enemyAlive[getState(i) - 1] = 50; } else { enemyAlive[getState(i) - 1] = 100; } } }
                    if (getType(i) == 1) {
                        levelBuffer[4 + (levelNumberWidth * layerOffset + levelNumberWidth * getY(i) + getX(i))] = 0x1;
                    }
                }

                // The second link goes by subtype and only switches type-3 entities between 0 and
                // 1.
                if (getSubtype(idx) == getId(i)) {
                    if (getType(i) == 3)
                    {
                        if (getState(i) == 0) { setState(i, (byte) 1); }
                        else { setState(i, (byte) 0); }
                    }
                }
            }
        setState(idx, (byte) 1);
    }
}
