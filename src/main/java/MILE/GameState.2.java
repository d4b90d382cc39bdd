package MILE;

final class GameState {
    static TextFont currentScene;
    static TextFont assets;
    static int currentMusic = 99;
    static byte[] fileBuffer;
    static byte[] buffer;
    static int TMAX;
    static int entityCount = 0;
    static int state = 0;
    static int menuSelect = 0;


    static int frameIndex = 0;
    static int animFrame4;

    static SpriteImage backdropImage;

    static int Y_OFFSET;

    static SpriteImage effectSheet;

    static SpriteImage digitImage;

    static SpriteImage[] cursorImages;

    static SpriteImage bulletSprite;

    static SpriteImage blockSheet;

    static SpriteImage coinSheet;

    static SpriteImage hudImageC;

    static SpriteImage explosionImage;

    static SpriteImage bulletImage;

    static SpriteImage hudImageF;

    static byte[] cellFlags;

    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyW;
    static int[] enemyFlags;
    static int[] enemyAnim;
    static int[] enemyAlive;
    static int[] enemyAction;
    static int[] enemyTarget;
    static int[] enemyType;
    static int[] enemyFlag;
    static int[] attacking;
    static int cameraX2;
    static int cameraY2;


    static int cameraX;

    static int enemyIndex;
    static int playerX;
    static int playerY;
    static int mineCount;

    static boolean cutsceneActive;
    static int energyMax;
    static int air;
    static int facing;
    static int gameState;
    static int inputDelay;
    static int bonusLevel;
    static boolean isLoading;
    static boolean busy;
    static int animFrame3;
    static int animCounter;
    static int soundOn;
    static int hoverItem;

    static int levelIndex;

    static int currentScreen;

    static int overlayCount;

    static int animFrame2;

    static int deathTimer;

    static int spawnX;
    static int spawnY;
    static int actionTimer2;
    static int actionTarget;

    static int actionX;
    static int actionY;

    static int lastPointer;

    static int actionSpeed;
    static int aimValue;
    static MusicPlayer dialogBox;


    static MusicPlayer[] dialogs;

    static int[] messageKinds;

    static StringBuffer[] messageLines;
    static int cutsceneB;
    static int cutsceneC;
    static int cutsceneD;

    static StringBuffer[] labelStrings;
    static int[] featureFlags;

    static short[][] doorTiles;

    static final void drawGame() {

        GameCanvas.fillRect(0, 0, 176, 220, -16777216);

        if (isLoading) {

            GameCanvas.fillRect(0, 0, 176, 220, -16777216);

            if (currentScreen != 4) {
                drawRotatingGrid();
            }

            if (currentScreen == 4) {
                drawMenuItems(11, 12, 2, 2);

                drawTextBox(8, 0, 160, 0, 1, 0, currentScene, (StringBuffer)labelStrings[findPageIndex(animFrame2 + 55)]);
                if ((GameCanvas.pressedKeys & 65552) != 0) {
                    if (hoverItem == 1) {
                        popScreen();
                    } else {
                        // Pages cycle through labels 55 to 58.
                        animFrame2++;
                        if (animFrame2 == 4) {
                            animFrame2 = 0;
                        }
                    }
                }
                if ((GameCanvas.pressedKeys & 64) != 0) {

                    popScreen();
                    return;
                }
            } else if (currentScreen == 2) {
                drawMenuItems(3, 4, 2, 0);

                if ((GameCanvas.pressedKeys & 65552) != 0) {
                    if (hoverItem == 1) {
                        GameCanvas.frameDone = true;

                        flushScreen();
                    }
                    if (hoverItem == 0) {

                        popScreen();

                    }
                }
                if ((GameCanvas.pressedKeys & 64) != 0) {

                    popScreen();
                    return;
                }
            } else {
                if (soundOn == 0) {
                    drawMenuItems(7, 8, 4, 0);

                } else {
                    drawMenuItems(7, 36, 4, 0);

                }
                if ((GameCanvas.pressedKeys & 65552) != 0) {
                    // Item 0 resumes play, 1 toggles sound, 2 opens screen 4, 3 opens screen 2.
                    if (hoverItem == 0) {
                        loadMusic();
                        isLoading = false;
                    }
                    if (hoverItem == 2) {

                        pushScreen(4);

                    }
                    if (hoverItem == 3) {

                        pushScreen(2);

                    }
                    if (hoverItem == 1) {
                        soundOn ^= 1;
                        if (soundOn == 1) {
                            loadMusic();
                            return;
                        } else {

                            reloadMusic();

                            return;
                        }
                    }
                }
            }

        } else {

            // keep only the select and back keys while a message is shown
            if (actionTimer2 != 0 || ((LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] == 3))) {
                int selectHeld = 0;
                int backHeld = 0;
                if ((GameCanvas.pressedKeys & 65552) != 0) {
                    selectHeld = 1;
                }
                if ((GameCanvas.pressedKeys & 64) != 0) {
                    backHeld = 1;
                }
                GameCanvas.resetKeys();
                if ((selectHeld & 1) == 1) {
                    GameCanvas.pressedKeys |= 65552;
                }
                if ((backHeld & 1) == 1) {
                    GameCanvas.pressedKeys |= 64;
                }
            }
            // From state 1 on all input is ignored, including the select and back keys kept above.
            if (state >= 1) {
                GameCanvas.resetKeys();
            }
            // animFrame3 is held while a message is shown or the player is dying.
            if (actionTimer2 == 0) {
                if (deathTimer == 0) {
                    animFrame3++;
                }
            }
            animCounter++;

            if (cutsceneB == 2) {
                cutsceneC--;
                if (cutsceneC == 0) {
                    cutsceneB = 0;
                }
            }
            if (cutsceneB == 1) {
                // closing curtain transition
                cutsceneC--;
                // Each bar grows from its side by 88 * (7 - cutsceneC) / 7 px, so the two meet at
                // the screen centre (88 of 176) when cutsceneC reaches 0; cutsceneC 4 gives 37 px
                // each.
                GameCanvas.fillRect(0, 0, 88 * (7 - cutsceneC) / 7, 220, -16777216);
                GameCanvas.fillRect(176 - 88 * (7 - cutsceneC) / 7, 0, 88 * (7 - cutsceneC) / 7, 220, -16777216);
                if (cutsceneC == 0) {
                    // Closing ends by starting the opening phase, which counts 7 back down at the
                    // top of each frame.
                    cutsceneC = 7;
                    cutsceneB = 2;
                    return;
                }
                return;
            } else if (cutsceneD != 0) {
                // The result screen is shown only when all three values are non-zero or positive;
                // otherwise the level is flushed at once.
                if (aimValue != 0 && energyMax > 0 && air > 0) {

                    // The music id is set to 6 only while the result is shown, then restored.
                    int savedMusic = currentMusic;
                    setSpriteSet(0);
                    GameCanvas.fillRect(0, 0, 176, 220, -16777216);

                    long currentTimeMillis = System.currentTimeMillis();
                    currentMusic = 6;
                    if (LevelTable.levelRows[levelIndex - 1][4] != -1) {
                        // rate the level time against its par time
                        TextFont.frameCount = 1;
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append((Object) labelStrings[findPageIndex(50)]);
                        // The level time is ranked against the par in column 4 of the row before
                        // levelIndex. A par of 600 gives thresholds 600, 900 and 1200 ticks for
                        // labels 54, 53 and 52, and label 51 above that.
                        if (animCounter <= (LevelTable.levelRows[levelIndex - 1][4] * 100) / 100) {
                            GameCanvas.textBuffer.append((Object) labelStrings[findPageIndex(54)]);
                        } else if (animCounter <= (LevelTable.levelRows[levelIndex - 1][4] * 150) / 100) {
                            GameCanvas.textBuffer.append((Object) labelStrings[findPageIndex(53)]);
                        } else if (animCounter <= (LevelTable.levelRows[levelIndex - 1][4] * 200) / 100) {
                            GameCanvas.textBuffer.append((Object) labelStrings[findPageIndex(52)]);
                        } else {
                            GameCanvas.textBuffer.append((Object) labelStrings[findPageIndex(51)]);
                        }
                        GameCanvas.drawText(currentScene, 88, 110);
                        GameCanvas.repaintCanvas();
                        // Busy-waits 3 seconds, blocking this thread, so the rating stays on
                        // screen.
                        while (true) {
                            if (GameCanvas.abs((int) (currentTimeMillis - System.currentTimeMillis())) >= 3000) {
                                break;
                            }
                        }
                    } else {
                        GameCanvas.repaintCanvas();
                        while (GameCanvas.abs((int) (currentTimeMillis - System.currentTimeMillis())) < 1000) {
                        }
                    }
                    currentMusic = savedMusic;

                }


                GameCanvas.frameDone = true;

                flushScreen();

                cutsceneD = 0;
                return;
            } else {
                if (actionTimer2 == 0) {
                    tickEntities();
                    updateInteraction();
                    if (deathTimer <= 0) {
                        if (!cutsceneActive) {
                            updatePlayer(true);
                        }
                        updateEnemies(true);
                        updateShots();
                    }
                }
                // A non-zero bonusLevel ends the frame after the update and skips drawing once.
                if (bonusLevel != 0) {
                    bonusLevel = 0;
                    return;
                }
                boolean cameraSet = false;
                // From state 2 the camera follows entity 0, with its y clamped to 280.
                if (state >= 2) {
                    GameCanvas.moveCamera(enemyX[0], enemyY[0], 1);
                    if (enemyY[0] > 280) {
                        GameCanvas.moveCamera(enemyX[0], 280, 1);
                    }
                    cameraSet = true;
                }
                if (actionTimer2 != 0 && messageKinds[actionTarget] == 1) {
                    GameCanvas.moveCamera(actionX, actionY, 2);
                    cameraSet = true;
                }
                if (!cameraSet) {
                    if (deathTimer != 0) {
                        GameCanvas.moveCamera(spawnX, spawnY, 1);
                    } else if (mineCount == 0) {
                        GameCanvas.moveCamera(playerX, playerY - 48, 1);
                        if (LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] == 2 && (playerY - 48) > 280) {
                            GameCanvas.moveCamera(playerX, 280, 1);
                        }
                    } else {
                        // shake the camera
                        int shakeX = -4;
                        int shakeY = -2;
                        if ((animCounter & 1) == 0) {
                            shakeX = 4;
                        }
                        if (((animCounter >> 1) & 1) == 0) {
                            shakeY = 2;
                        }
                        GameCanvas.moveCamera(playerX + shakeX, (playerY - 48) + shakeY, 1);
                    }
                }
                // Cleared every frame, so the shake lasts only while the update keeps raising
                // mineCount.
                mineCount = 0;
                drawBackground(GameCanvas.cameraX, GameCanvas.cameraY);
                drawTiles();
                for (int slot = 0; slot < 13; slot++) {
                    // A negative enemyAlive hides the slot; a killed enemy is clamped to 0 and
                    // still drawn.
                    if (enemyAlive[slot] >= 0) {
                        drawEntity(slot, enemyX[slot], enemyY[slot], enemyW[slot], enemyAction[slot], enemyType[slot]);
                    }
                }
                drawObject(playerX, playerY, facing, gameState);
                updateCutscene();
                drawShots();
                drawMessage();
                if (deathTimer == 0) {
                    if (inputDelay == 0) {
                        drawHud();
                    } else {
                        // Letterbox bars are two pixels per inputDelay tick, capped at 22 px.
                        int barHeight = inputDelay << 1;
                        if (barHeight > 22) {
                            barHeight = 22;
                        }
                        GameCanvas.fillRect(0, 0, 176, barHeight, -16777216);
                        int barTop = 220 - barHeight;

                        GameCanvas.fillRect(0, barTop, 176, 220 - barTop, -16777216);


                    }
                }
                if (cutsceneB == 2) {
                    // opening curtain transition
                    GameCanvas.fillRect(0, 0, 88 * cutsceneC / 7, 220, -16777216);
                    GameCanvas.fillRect(176 - 88 * cutsceneC / 7, 0, 88 * cutsceneC / 7, 220, -16777216);
                }
                // Back opens the pause menu (screen 10) with music stopped and the first item
                // highlighted.
                if ((GameCanvas.pressedKeys & 64) != 0) {
                    isLoading = true;
                    stopMusic();
                    setSpriteSet(0);
                    currentScreen = 10;
                    overlayCount = 0;
                    hoverItem = 0;
                }
                if (!isLoading) {
                    GameCanvas.drawRegion(backdropImage, 176 - LevelTable.gridColumns, 220 - LevelTable.gridRows, LevelTable.gridColumns, LevelTable.gridRows, LevelTable.currentLevel, LevelTable.score, 0);

                }
            }
        }
    }

    static final void drawMessage() {
        int popupX = actionX;
        int popupY = actionY;
        if (actionTimer2 != 0) {
            if (messageKinds[actionTarget] == 0) {
                // Kind 0 is a fixed box centred on the 176 px screen (24 + 128 + 24); kind 1 is in
                // world space at the action point; other kinds sit over the player.
                drawTextBox(24, 14, 128, 1, 1, 0, assets, messageLines[actionTarget]);
            } else if (messageKinds[actionTarget] == 1) {
                drawTextBox((popupX - 64) - 8, popupY + 2, 128, 4, 0, 0, assets, messageLines[actionTarget]);
            } else {
                drawTextBox(playerX - 64, playerY - 48, 128, 4, 0, 0, assets, messageLines[actionTarget]);
            }
            // The message counts down each frame; select dismisses it at once.
            actionTimer2--;
            if ((GameCanvas.pressedKeys & 65552) != 0) {
                actionTimer2 = 0;
            }
        }
    }

    static final void drawTextBox(int x, int y, int targetX, int hasBorder, int isRelative, int usePlayerPos, TextFont font, StringBuffer text) {
        StringBuffer[] lineBuffers = new StringBuffer[16];
        int c = 0;
        char ch = ' ';
        int lastBreak = 0;
        int marker = 0;
        int width2 = 0;

        // With currentMusic 2 the sprite set and font are switched here, so the font argument is
        // overridden.
        if (currentMusic == 2) {
            if (!isLoading && !busy) {
                setSpriteSet(1);
                font = assets;
            } else {
                setSpriteSet(0);
                font = currentScene;
            }
        }

        for (int index = 0; index < 16; index++) {
            lineBuffers[index] = new StringBuffer(1);
        }
        if (isRelative == 0) {
            y -= 17;
        }
        TextFont.frameCount = 3;
        // usePlayerPos 0 selects frameCount 1, which centres each line.
        if (usePlayerPos == 0) {
            TextFont.frameCount = 1;
        }
        // Wrap width leaves 6 px of margin on each side of the box.
        font.width = targetX - 12;
        font.limit = 3;
        lineBuffers[0].setLength(0);
        // word-wrap the text into lines that fit the box; '}' forces a line break
        int characterIndex = 0;
        // Runs one step past the end so the final word is measured and flushed; ch keeps the last
        // character on that extra step.
        while (characterIndex <= text.length()) {
            if (characterIndex < text.length()) {
                ch = text.charAt(characterIndex);
                lineBuffers[c].append((char) ch);
            }
            if (ch == '}' || ch == ' ' || characterIndex == text.length()) {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append((Object) lineBuffers[c]);
                // A '}' that still fits ends the line early and is itself removed from the line.
                if (ch == '}' && GameCanvas.measureText(font) < font.width) {
                    if (lineBuffers[c].length() > 0) {
                        lineBuffers[c].setLength(lineBuffers[c].length() - 1);
                    }
                    c++;
                    // Only 15 lines fit in the 16 buffers; text needing more is dropped and
                    // nothing is drawn.
                    if (c == 15) {

                        return;
                    }
                    lineBuffers[c].setLength(0);
                    lastBreak = characterIndex + 1;
                } else if (GameCanvas.measureText(font) >= font.width) {
                    if (characterIndex == text.length()) {
                        // At the end of the text no character was appended on this pass, so only
                        // the chars after the last space are cut; mid-text the current char was
                        // also appended, hence the extra 1.
                        int trim = characterIndex - lastBreak;
                        if (trim >= 0) {
                            lineBuffers[c].setLength(lineBuffers[c].length() - trim);
                        }
                    } else {
                        int trim2 = (characterIndex - lastBreak) + 1;
                        if (trim2 >= 0) {
                            lineBuffers[c].setLength(lineBuffers[c].length() - trim2);
                        }
                    }
                    c++;
                    if (c == 15) {

                        return;
                    }
                    lineBuffers[c].setLength(0);
                    // Rewinding to the last space makes the next pass start on the character after
                    // it, so the word that overflowed is re-read onto the new line.
                    characterIndex = lastBreak;
                } else {
                    lastBreak = characterIndex;
                }
            }
            characterIndex++;
        }

        // The box grows upward, so its bottom edge stays at the given y. Three lines (c = 2) move
        // y up by 17 + 22 = 39, which equals drawHeight.
        if (isRelative == 0) {
            y -= c * 11;
        }
        // 17 px for the first line and border, plus 11 px per extra line.
        int drawHeight = 17 + (c * 11);
        int textX;
        int textY;
        // Modes 0 to 2 draw in screen space; higher modes draw in world space and subtract the
        // camera.
        if (hasBorder <= 2) {
            // screen coordinates
            if (hasBorder != 0) {
                drawSpriteFrame(23, x, y, 1, bulletSprite, doorTiles);
                drawSpriteFrame(24, (x + targetX) - 6, y, 1, bulletSprite, doorTiles);
                drawSpriteFrame(25, x, y + drawHeight - 6, 1, bulletSprite, doorTiles);
                drawSpriteFrame(26, (x + targetX) - 6, (y + drawHeight) - 6, 1, bulletSprite, doorTiles);
                // Two overlapping fills make a rectangle with its four corners left to the 6 px
                // corner frames.
                GameCanvas.fillRect(x + 6, y, targetX - 12, drawHeight, -1);
                GameCanvas.fillRect(x, y + 6, targetX, drawHeight - 12, -1);


                // The blinking indicator uses frames 33 to 40, one step every two ticks, and is
                // hidden when the text is label 59.
                if (labelStrings[findPageIndex(59)].toString().compareTo(text.toString()) != 0) {
                    drawSpriteFrame(33 + ((animCounter >> 1) & 7), (x + targetX) - 9, (y + drawHeight) - 9, 1, bulletSprite, doorTiles);
                }
                if (hasBorder == 2) {
                    drawSpriteFrame(27, (x + (targetX >> 1)), y + drawHeight, 1, bulletSprite, doorTiles);
                }
            }
            textX = x + 4;
            // With frameCount 1 the text is anchored at the box's horizontal centre.
            if (TextFont.frameCount == 1) {
                textX = x + 4 + ((targetX - 8) >> 1);
            }
            textY = y + 3;
        } else {
            // world coordinates
            if (hasBorder != 0) {
                drawSpriteFrameWorld(23, x, y, 1, bulletSprite, doorTiles);
                drawSpriteFrameWorld(24, (x + ((targetX - 6) * 32) / 32), y, 1, bulletSprite, doorTiles);
                drawSpriteFrameWorld(25, x, y + (((drawHeight - 6) * 32) / 32), 1, bulletSprite, doorTiles);
                drawSpriteFrameWorld(26, (x + ((targetX - 6) * 32) / 32), y + ((((drawHeight - 6) * 32) / 32)), 1, bulletSprite, doorTiles);
                GameCanvas.fillRectWorld(x + 6, y, targetX - 12, drawHeight, -1);
                GameCanvas.fillRectWorld(x, y + 6, targetX, drawHeight - 12, -1);
                if (hasBorder == 4) {
                    drawSpriteFrameWorld(27, (x + (((((targetX >> 1) * 32)) / 32))), y + ((((drawHeight * 32) / 32))), 1, bulletSprite, doorTiles);
                }
                drawSpriteFrameWorld(33 + ((animCounter >> 1) & 7), ((x + (((targetX * 32) / 32))) - 9), (y + (((drawHeight * 32) / 32) - 9)), 1, bulletSprite, doorTiles);
            }
            textX = (((x * 32) / 32) - GameCanvas.cameraX) + 4;
            if (TextFont.frameCount == 1) {
                textX = (((((targetX - 8) >> 1) + (((x * 32) / 32)))) - GameCanvas.cameraX) + 4;
            }
            textY = (((y * 32) / 32) - GameCanvas.cameraY) + 3;
        }
        for (int line = 0; line <= c; line++) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append((Object) lineBuffers[line]);
            GameCanvas.drawText(font, textX, textY + (line * 11));
        }

    }

    static final void damageEnemy(int enemySlot) {
        if (enemyType[enemySlot] == 0 || enemyType[enemySlot] == 7 || enemyType[enemySlot] == 5 || enemyType[enemySlot] == 3) {
            if (soundOn == 1) {
                GameCanvas.updateLabel(dialogs[2], 1);
            }

        }
        // Type 2 loses 15 per hit (60 with featureFlags[3]); others lose 25 (75) and start the hit
        // reaction only if not already in it.
        if (enemyType[enemySlot] != 2) {
            enemyAlive[enemySlot] = enemyAlive[enemySlot] - 25;
            if (featureFlags[3] == 1) {
                enemyAlive[enemySlot] = enemyAlive[enemySlot] - 50;
            }
            if (enemyAction[enemySlot] != 7) {
                enemyAction[enemySlot] = 7;
                enemyAnim[enemySlot] = 4;
            }
        } else {
            enemyAlive[enemySlot] = enemyAlive[enemySlot] - 15;
            if (featureFlags[3] == 1) {
                enemyAlive[enemySlot] = enemyAlive[enemySlot] - 45;
            }
        }
        if (enemyAlive[enemySlot] <= 0) {
            enemyAlive[enemySlot] = 0;
            // Action 4 is the death state set below, so a further hit on a dead enemy does not
            // fire its links again.
            if (enemyAction[enemySlot] != 11 && enemyAction[enemySlot] != 4) {
                if (enemyTarget[enemySlot] > 0) {
                    // trigger every object linked to this enemy
                    for (int enemySlot2 = 0; enemySlot2 < entityCount; enemySlot2++) {
                        if (getObjectId(enemySlot2) == enemyTarget[enemySlot]) {
                            if (getObjectType(enemySlot2) == 8) {
                                setState(enemySlot2, (byte) (getObjectState(enemySlot2) ^ 1));
                            }
                            if (getObjectType(enemySlot2) == 3) {
                                setState(enemySlot2, (byte) (getObjectState(enemySlot2) ^ 1));
                            }
                            if (getObjectType(enemySlot2) == 13 && getObjectState(enemySlot2) == 0) {
                                setState(enemySlot2, (byte) 1);
                                // The message lasts 14 * actionSpeed frames and is placed at the
                                // object's tile times 32.
                                actionTimer2 = 14 * actionSpeed;
                                actionX = getObjectTileX(enemySlot2) * 32;
                                actionY = getObjectTileY(enemySlot2) * 32;
                                actionTarget = getObjectMessage(enemySlot2);
                                lastPointer = -1;
                                // lastPointer ends on the last type 13 or 15 object whose id
                                // matches the target; id 0 never matches, and -1 means none.
                                for (int enemySlot3 = 0; enemySlot3 < entityCount; enemySlot3++) {
                                    if (getObjectTarget(enemySlot2) == getObjectId(enemySlot3) && getObjectId(enemySlot3) != 0) {
                                        if (getObjectType(enemySlot3) == 13) {
                                            lastPointer = enemySlot3;
                                        } else if (getObjectType(enemySlot3) == 15) {
                                            lastPointer = enemySlot3;
                                        }
                                    }
                                }
                            }

                        }
                    }
                    // Clearing the link makes it fire only once.
                    enemyTarget[enemySlot] = 0;
                }
                enemyAction[enemySlot] = 4;
                enemyFlags[enemySlot] = 4;
            }
            // Type 2 also loses its flags and attack state on death.
            if (enemyType[enemySlot] == 2) {
                enemyAction[enemySlot] = 4;
                enemyTarget[enemySlot] = 0;
                enemyFlag[enemySlot] = 0;
                enemyFlags[enemySlot] = 0;
                attacking[enemySlot] = 0;
                if (soundOn == 1) {
                    GameCanvas.updateLabel(dialogs[0], 1);
                }
            }
        }
    }


}
