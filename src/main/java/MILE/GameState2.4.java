package MILE;

final class GameState2 {
    static GameState assets;
    static int currentMusic = 99;
    static byte[] buffer;
    static int mapWidth;
    static SpriteImage titleImage;
    static SpriteImage backgroundImage;
    static SpriteImage bulletSprite;
    static SpriteImage effectImage;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyFlags;
    static int[] enemyAnim;
    static int[] enemyAlive;
    static int[] enemyAction;
    static int[] enemyType;
    static int[] attacking;
    static int drawOffsetY;
    static int hitCount;
    static int playerX;
    static int playerY;
    static int knockback;
    static int alarmTimer;
    static int facing;
    static int gameState;
    static int lastHitEnemy;
    static int stateTimer;
    static int animCounter;
    static int soundOn;
    static int[] objectX;
    static int[] objectY;
    static int[] objectType;
    static int[] objectState;
    static int[] objectTimer;
    static int[] objectTarget;
    static int[] objectLink;
    static MusicPlayer dialogs[];
    static short[][] doorTiles;
    static short[][] smokeFrames;
    static short[] shotOffsets;

    static final int findAngleIndex(int angle) {
        for (int i = 0; i < 127; i++) {
            // Reads the table from offset 128 and finds the first step i where the value falls
            // from at least angle to at most angle. The mask wraps each index into 0..511.
            if (MathUtil.sinTable[i + 128 & 511] >= angle && MathUtil.sinTable[i + 128 + 1 & 511] <= angle) {
                return i;
            }
        }

        // 999 means no step in 0..126 brackets the value.
        return 999;
    }

    // Takes the first free shot slot; returns false when all 24 are in use
    static final boolean spawnShot(int x, int y, int direction, int type) {
        for (int i = 0; i < 24; i++) {
            // A zero objectTarget marks a free slot. Setting it to 1 claims the slot and starts
            // its life counter.
            if (objectTarget[i] == 0) {
                objectTimer[i] = direction;
                objectLink[i] = type;
                objectTarget[i] = 1;

                if (type == 0 || type == 4 || type == 5) {
                    // Spawns 22 pixels ahead of x, on the side given by direction, where 0 means
                    // the left side.
                    objectX[i] = x + 38 - 16;

                    if (direction == 0) {
                        objectX[i] = x - 38 + 16;
                    }

                    objectY[i] = y + 16 - 45;

                    if (type == 0 && soundOn == 1) {
                        GameCanvas.updateLabel(dialogs[1], 1);
                    }
                }

                if (type == 6) {
                    objectX[i] = x;
                    objectY[i] = y;

                    if (type == 0 && soundOn == 1) {
                        GameCanvas.updateLabel(dialogs[1], 1);
                    }
                }

                if (type == 1 || type == 7) {
                    objectX[i] = x + 38 - 16;
                    // objectType and objectState hold the arcing shot's horizontal and vertical
                    // speed.
                    objectType[i] = 2;

                    if (direction == 0) {
                        objectX[i] = x - 38 + 16;
                        objectType[i] = -2;
                    }

                    objectY[i] = y + 8 - 38;
                    objectState[i] = -6;
                }

                if (type == 2) {
                    objectX[i] = x;
                    objectY[i] = y;
                }

                if (type == 3) {
                    objectX[i] = x;
                    objectY[i] = y;
                }

                return true;
            }
        }

        return false;
    }

    static final boolean isShotNear(int x, int y) {
        for (int i = 0; i < 24; i++) {
            // Shot positions are in pixels and x, y are in 32-pixel tiles, so this matches a type
            // 3 shot within one tile on each axis.
            if (objectTarget[i] != 0 && objectLink[i] == 3 && GameCanvas.abs((objectX[i] / 32) - x) < 2 && GameCanvas.abs((objectY[i] / 32) - y) < 2) {
                return true;
            }
        }

        return false;
    }

    static final void updateShots() {
        for (int i = 0; i < 24; i++) {
            if (objectTarget[i] != 0) {
                if (objectLink[i] == 0 || objectLink[i] == 6 || objectLink[i] == 4 || objectLink[i] == 5) {
                    if (objectTimer[i] == 0) {
                        objectX[i] -= 9;
                    } else {
                        objectX[i] += 9;
                    }

                    if (objectLink[i] == 5) {
                        objectY[i] -= 7;
                    }

                    // The counter starts at 1, so a straight shot lasts until it passes 42 or
                    // meets a set tile.
                    objectTarget[i]++;

                    if (objectTarget[i] > 42) {
                        objectTarget[i] = 0;
                    }

                    if (isTileSet(objectX[i], objectY[i])) {
                        objectTarget[i] = 0;
                    }

                    // No new hit while gameState is 5, 7 or 8. The hit box is centred 24 pixels
                    // above playerY, within 20 vertically and 12 horizontally.
                    if (gameState != 8 && gameState != 5 && gameState != 7 &&
                            GameCanvas.abs((playerY - 24) - objectY[i]) < 20 && GameCanvas.abs(playerX - objectX[i]) < 12) {
                        objectTarget[i] = 0;
                        gameState = 7;

                        if (alarmTimer < 0) {
                            alarmTimer = 0;
                        }

                        if (facing == 0) {
                            knockback = 6;
                        } else {
                            knockback = -6;
                        }

                        GameState2.resetState();
                        stateTimer = 9;
                        applyScrollDelta(15);
                    }
                }

                // Arcing shot with horizontal speed objectType and vertical speed objectState. The
                // vertical speed starts at -6 and grows by 1 each pass, so the shot rises for six
                // passes and then falls.
                if (objectLink[i] == 1) {
                    objectX[i] += objectType[i];
                    objectY[i] += objectState[i];
                    objectState[i]++;

                    if (isTileSet(objectX[i], objectY[i])) {
                        objectLink[i] = 3;
                    }
                }

                if (objectLink[i] == 7) {
                    objectX[i] += objectType[i];
                    objectY[i] += objectState[i];
                    objectState[i]++;

                    if (isTileSet(objectX[i], objectY[i])) {
                        objectLink[i] = 8;
                    }
                }

                if (objectLink[i] == 8) {
                    objectTarget[i]++;
                    killNearbyEnemies(objectX[i], objectY[i]);

                    // The blast touches enemies on every pass until the counter reaches 14.
                    if (objectTarget[i] == 14) {
                        objectTarget[i] = 0;
                    }
                }

                if (objectLink[i] == 2) {
                    objectTarget[i]++;

                    if (objectTarget[i] == 54) {
                        objectTarget[i] = 0;
                    }
                }

                // A type 1 shot that hit a tile this pass was turned into type 3 above, so it
                // reaches this block in the same pass. Its counter goes from 1 to 2 at once and
                // the first type 2 shot spawns straight away.
                if (objectLink[i] == 3) {
                    objectTarget[i]++;

                    if (objectTarget[i] == 2) {
                        // Both spawns pass objectTarget & 1 as the direction, and 2 & 1 and 8 & 1
                        // are both 0.
                        spawnShot(objectX[i] - 4, objectY[i], objectTarget[i] & 1, 2);
                    }

                    if (objectTarget[i] == 8) {
                        spawnShot(objectX[i] + 4, objectY[i], objectTarget[i] & 1, 2);
                    }

                    if (objectTarget[i] == 60) {
                        objectTarget[i] = 0;
                    }
                }
            }
        }
    }

    static final boolean drawShots() {
        int mc = 0;
        int y = drawOffsetY;

        for (int i = 0; i < 24; i++) {
            if (objectTarget[i] != 0) {
                if (objectLink[i] == 0 || objectLink[i] == 6) {
                    drawSpriteFrame(14, objectX[i] + 0, objectY[i] + y, objectTimer[i], bulletSprite, doorTiles);
                }

                if (objectLink[i] == 4) {
                    // Types 4 and 5 use the flipped direction bit for their frame.
                    drawSpriteFrame(30, objectX[i] + 0, objectY[i] + y, objectTimer[i] ^ 1, bulletSprite, doorTiles);
                }

                if (objectLink[i] == 5) {
                    drawSpriteFrame(49, objectX[i] + 0, objectY[i] + y, objectTimer[i] ^ 1, bulletSprite, doorTiles);
                }

                if (objectLink[i] == 1 || objectLink[i] == 7) {
                    drawSpriteFrame(31, objectX[i] + 0, objectY[i] + y, objectTimer[i], bulletSprite, doorTiles);
                }

                // Drawn only on even animCounter values, so the blast flickers.
                if (objectLink[i] == 8 && (animCounter & 1) == 0) {
                    drawSpriteFrame(51, objectX[i] + 0, objectY[i] + y, objectTimer[i], bulletSprite, doorTiles);
                }

                if (objectLink[i] == 2) {
                    // The counter starts at 1, so the group frame runs from 0.
                    int frame = objectTarget[i] - 1;
                    drawSpriteGroup(frame, objectX[i] + 0, objectY[i] + y - 2, objectTimer[i], bulletSprite, smokeFrames, shotOffsets);
                }
            }
        }

        return false;
    }

    static final void killNearbyEnemies(int x, int y) {
        lastHitEnemy = -1;

        for (int i = 0; i < 13; i++) {
            // Only type 2 enemies that are alive, within 32 pixels on both axes, have the low
            // three flag bits clear and are not in action 4 or 7 are affected.
            if (enemyAlive[i] >= 0 && enemyType[i] == 2 && GameCanvas.abs(GameState2.enemyX[i] - x) < 32 && GameCanvas.abs(GameState2.enemyY[i] - y) < 32 &&
                    enemyAction[i] != 7 && (enemyFlags[i] & 7) == 0 && enemyAction[i] != 4) {
                GameState2.attacking[i] = 0;
                GameState2.enemyAction[i] = 7;
                GameState2.enemyAnim[i] = 98;
            }
        }
    }
}
