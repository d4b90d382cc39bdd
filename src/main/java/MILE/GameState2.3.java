package MILE;

/**
 * All player and enemy state lives in static fields that updatePlayer reads and changes in place,
 * so the order of steps inside it decides the result.
 */
final class GameState2 {

    static String[] languageDirs = {"/en", "/fr", "/it", "/de", "/es"};
    static Assets assets;
    static int currentMusic = 99;
    static byte[] dataBytes;
    static int mapWidth;
    static int entityCount = 0;
    static String[] highScoreNames = {"MARA VOSS", "TOBY HALE", "NINA CROFT", "OWEN PARKS", "290496"};
    static boolean collided;
    static Picture backgroundImage;
    static Picture backdropImage;
    static Picture[] enemyBoxes;
    static Picture avatarSprite;
    static Picture buttonImage;
    static Picture helpImage;
    static Picture deathSprite;
    static byte[] cellFlags;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyFlags;
    static int[] enemyAnim;
    static int[] enemyAlive;
    static int[] enemyAction;
    static int[] enemyType;
    static int[] enemyFlag;
    static int[] attacking;
    static int targetX;
    static int targetY;
    static int jumpDirection;
    static int altCheckX;
    static int prevTargetX;
    static int prevTargetY;
    static int cameraY2;
    static int cameraX;
    static int buttonBits;
    static int enemyCount;
    static int enemyIndex;
    static int hitCount;
    static int angle;
    static int angularVelocity;
    static int bossPhase;
    static int actionTimer;
    static int doorIndex;
    static int playerX;
    static int playerY;
    static int velocityX;
    static int alarmTimer;
    static int laserCount;
    static int exitTriggered;
    static int dialogIndex;
    static int animFrame;
    static int animLength;
    static int healthCur;
    static int energyMax;
    static int air;
    static int coinCount;
    static int keyColor;
    static int facing;
    static int gameState;
    static int lastHitEnemy;
    static int attackTimer;
    static int bigState;
    static int stateTimer;
    static int inputDelay;
    static int bombState;
    static int flashTimer;
    static int divePhase;
    static int diveTimer;
    static int introTimer;
    static int outroTimer;
    static int lifeCount;
    static boolean gameOver;
    static boolean inputEnabled;
    static int groundY;
    static int bonusLevel;
    static int levelIndex;
    static int cutsceneB;
    static int cutsceneC;
    static int cutsceneD;
    static int[] featureFlags;
    static short[][] avatarFrames;

    /**
     * Advances the player one step. With tick false, input, the death countdown and the
     * regeneration counter are skipped, but physics, swimming and the rope still run.
     */
    static final void updatePlayer(boolean tick) {
        int unusedA = 0;
        int slopeOffset = 0;
        // featureFlags[5] refills energy and air on every call.
        if (featureFlags[5] == 1) {
            energyMax = 100;
            air = 252;
        }
        // In the level whose table entry is 5,2, going below y 288 empties energy.
        if (LevelTable.levelInfo[levelIndex][0] == 5 && LevelTable.levelInfo[levelIndex][1] == 2 && playerY > 288 && energyMax > 0) {
            energyMax = 0;
        }
        if (tick) {
            // Once energy or air is gone, the level reloads after 70 calls with tick set. Any
            // living tick resets the count.
            if ((energyMax <= 0 || air <= 0)) {
                inputDelay++;
                if (inputDelay == 70) {
                    initLevelState();
                    tickEntities();
                    bonusLevel = 1;
                    return;
                }
            } else {
                inputDelay = 0;
            }
            // These timers count as idle only when they sum to 0. This relies on none of them
            // being negative.
            if (attackTimer + bigState + stateTimer + lifeCount + bombState
                    + diveTimer + divePhase + introTimer == 0) {
                // animFrame -1 turns cycling off. Otherwise 0x400000 steps through animLength
                // frames and wraps to 0.
                if (animFrame != -1) {
                    if ((MainCanvas.pressedKeys & 0x400000) != 0) {
                        animFrame++;
                        if (animFrame == animLength) {
                            animFrame = 0;
                        }
                    }
                }
            }
            // Grabbing a rope in mid-air (states 3/4): horizontal speed becomes angular velocity
            // (<< 8), the rope is shortened by half the angle index, e.g. index 20 takes 10 off,
            // and then the angle is scaled to fixed point. A target to the right flips its sign.
            if (dialogIndex == 0 && (MainCanvas.pressedKeys & 0x10010) != 0) {
                if (checkLeftTarget()) {
                    if ((gameState == 4) || (gameState == 3)) {
                        gameState = 16;
                        divePhase = 9;
                        outroTimer = 0;
                        alarmTimer = 0;
                        doorIndex = 0;
                        angularVelocity = velocityX << 8;
                        aimAtTarget();
                        hitCount -= MainCanvas.abs(angle) >> 1;
                        angle <<= 8;
                        if (targetX > playerX) {
                            angle = -angle;
                        }
                    }
                }
            }
            if (actionTimer != 0) {
                gameState = 5;
                attackTimer = 1;
            }
            if (dialogIndex == 0 && actionTimer == 0 && attackTimer + bigState
                    + stateTimer + lifeCount + bombState + diveTimer + divePhase + introTimer == 0) {
                if (gameOver) {
                    velocityX = 0;
                    gameState = 1;
                    if ((MainCanvas.currentKeys & 0x8004) != 0) {
                        velocityX = -6;
                        facing = 0;
                        gameState = 2;
                    }
                    if ((MainCanvas.currentKeys & 0x20008) != 0) {

                        velocityX = 6;
                        facing = 1;
                        gameState = 2;
                    }
                    if ((MainCanvas.pressedKeys & 0x1000) != 0
                            || ((MainCanvas.pressedKeys & 0x2001) != 0 && (MainCanvas.currentKeys & 0x8004) != 0)) {
                        alarmTimer = -13;
                        facing = 0;
                        velocityX = -7;
                        gameState = 3;
                    }
                    if ((MainCanvas.pressedKeys & 0x4000) != 0
                            || ((MainCanvas.pressedKeys & 0x2001) != 0 && (MainCanvas.currentKeys & 0x20008) != 0)) {
                        alarmTimer = -13;
                        facing = 1;
                        velocityX = 7;
                        gameState = 3;
                    }
                    // keyColor -1 means a plain jump, 127 means the level exit, and any other
                    // value is the id of a type 3 or 22 entity to move to. The directional jumps
                    // above have already set state 3, so the plain jump here does not repeat them.
                    if ((MainCanvas.pressedKeys & 0x2001) != 0) {
                        if (keyColor == -1) {
                            if (gameState == 2 || gameState == 1) {
                                alarmTimer = -13;
                                velocityX = -7;
                                if (facing == 1) {
                                    velocityX = 7;
                                }
                                gameState = 3;
                            }
                        } else {
                            if (keyColor != 127) {
                                // Setting spriteIndex to entityCount ends the loop after the first
                                // matching door. The player lands centred on that tile and 1 px
                                // above its top row, e.g. tile (3,5) gives (112,159).
                                for (int spriteIndex = 0; spriteIndex < entityCount; spriteIndex++) {
                                    if (getType(spriteIndex) == 3 || getType(spriteIndex) == 22) {
                                        if (keyColor == getId(spriteIndex)) {
                                            playerX = getX(spriteIndex) * 32 + 16;
                                            playerY = getY(spriteIndex) * 32 - 1;
                                            setState(spriteIndex, (byte) 6);
                                            spriteIndex = entityCount;
                                            cutsceneC = 7;
                                            cutsceneB = 1;
                                            bonusLevel = 1;
                                        }
                                    }
                                }
                            } else {
                                // levelIndex wraps from 22 back to 0.
                                levelIndex++;
                                exitTriggered = 1;
                                if (levelIndex == 22) {
                                    levelIndex = 0;
                                }
                                cutsceneD = 1;
                                cutsceneC = 7;
                                cutsceneB = 1;
                                bonusLevel = 1;
                            }
                        }
                    }
                    // Dash: laserCount keeps the start X. Holding the key extends the dash only
                    // within 64 px of it.
                    if ((MainCanvas.pressedKeys & 0x40000) != 0) {
                        gameState = 8;
                        lifeCount = 7;
                        velocityX = -6;
                        facing = 0;
                        laserCount = playerX;
                    }
                    if ((MainCanvas.pressedKeys & 0x100000) != 0) {
                        gameState = 8;
                        lifeCount = 7;
                        velocityX = 6;
                        facing = 1;
                        laserCount = playerX;
                    }
                    // Rope grab only when no enemy is near. Within 24 px horizontally of the
                    // anchor the grab uses state 15 instead of 10. Otherwise the attack becomes
                    // state 6 with bigState 7 when lastHitEnemy is on the facing side, and it
                    // lands at bigState 3.
                    if (gameState == 1) {
                        if ((MainCanvas.pressedKeys & 0x10010) != 0) {
                            boolean wasNearEnemy = hasNearbyEnemy();
                            if (checkLeftTarget() && !wasNearEnemy) {
                                if (gameState == 1) {
                                    facing = 0;
                                    if (playerX < targetX) {
                                        facing = 1;
                                    }
                                    gameState = 10;
                                    if (MainCanvas.abs(playerX - targetX) < 24) {
                                        gameState = 15;
                                    }
                                    divePhase = 7;
                                }
                            } else {
                                gameState = 9;
                                bombState = 10;
                                flashTimer = 1;
                                if (lastHitEnemy != -1) {
                                    if ((playerX <= enemyX[lastHitEnemy] && facing == 1)
                                            || (playerX >= enemyX[lastHitEnemy] && facing == 0)) {
                                        gameState = 6;
                                        bigState = 7;
                                    }
                                }
                            }
                        }
                    }
                    if (gameState == 1) {
                        if (((MainCanvas.currentKeys) & 0x00080002) != 0) {
                            gameState = 5;
                            attackTimer = 1;
                        }
                    }
                }
            }
            // Air control: reversing first snaps speed to 0. The cap is tested before adding 2, so
            // speed can reach ±9, e.g. -7 becomes -9.
            if (gameState == 3 || gameState == 4) {
                if ((MainCanvas.currentKeys & 0x8004) != 0) {
                    if (velocityX > -8) {
                        velocityX -= 2;
                        if (velocityX > 0) {
                            velocityX = 0;
                        }
                        if (velocityX <= 0) {
                            facing = 0;
                        }
                    }
                }
                if ((MainCanvas.currentKeys & 0x20008) != 0) {
                    if (velocityX < 8) {
                        velocityX += 2;
                        if (velocityX < 0) {
                            velocityX = 0;
                        }
                        if (velocityX >= 0) {
                            facing = 1;
                        }
                    }
                }
            }

            // Shots only from the ground with animFrame 0 or 3. The shot spawns at diveTimer 3, as
            // type 1 for frame 0 and type 7 otherwise.
            if ((MainCanvas.pressedKeys & 0x200000) != 0) {
                if (attackTimer + bigState + stateTimer + lifeCount + bombState + diveTimer
                        + divePhase + introTimer == 0) {
                    if (gameOver) {
                        if (animFrame == 0) {
                            gameState = 12;
                            diveTimer = 6;
                        }
                        if (animFrame == 3) {
                            gameState = 12;
                            diveTimer = 6;
                        }
                    }
                }
            }
        }
        // inputEnabled keeps last tick's contact flag. gameOver is cleared so that only this
        // tick's vertical collisions set it, and the two together detect the landing tick at the
        // check further down.
        inputEnabled = gameOver;
        gameOver = false;
        // A head tile of value 2 or more switches to the swimming rules. Value 2 within the top 6
        // px of a 32 px row is the surface (state 14), which refills air. Example: playerY 60
        // gives 34 % 32 = 2.
        if (getTileValue(playerX, playerY - 28) >= 2) {
            resetState();

            gameState = 13;
            if (getTileValue(playerX, playerY - 26) == 2) {
                if ((playerY - 26) % 32 < 6) {
                    gameState = 14;
                    air = 252;
                }
            }
            // Halving on every tick acts as drag while the head is in such a tile.
            velocityX /= 2;
            alarmTimer /= 2;
            dialogIndex = 1;
            if (energyMax > 0) {
                if ((MainCanvas.currentKeys & 0x8004) != 0) {
                    velocityX = -4;
                    facing = 0;
                }
                if ((MainCanvas.currentKeys & 0x20008) != 0) {
                    velocityX = 4;
                    facing = 1;
                }
                if ((MainCanvas.currentKeys & 0x2001) != 0) {
                    if (getTileValue(playerX, playerY - 26) == 2) {
                        if ((playerY - 26) % 32 >= 6) {
                            alarmTimer = -4;
                        }
                    } else {
                        alarmTimer = -4;
                    }
                }
                if (alarmTimer < 0) {
                    if (getTileValue(playerX, playerY - 26) == 2) {
                        // A rise that would pass the surface line stops with the offset at 5.
                        // Example: offset 9 and alarmTimer -4 move the player up 4.
                        if ((playerY - 26) % 32 + alarmTimer < 6) {
                            playerY -= (playerY - 26) % 32 - 5;
                            alarmTimer = 0;
                        }
                    }
                }
                if ((MainCanvas.currentKeys & 0x80002) != 0) {
                    alarmTimer = 4;
                }
                if (getTileValue(playerX, playerY - 26) == 2) {
                    if ((playerY - 26) % 32 < 6) {
                        if ((MainCanvas.pressedKeys & 0x2001) != 0) {
                            alarmTimer = -13;
                            if (facing == 0) {
                                velocityX = -7;
                            } else {
                                velocityX = 7;
                            }
                            gameState = 3;
                        }
                        if ((MainCanvas.pressedKeys & 0x1000) != 0
                                || ((MainCanvas.pressedKeys & 0x2001) != 0 && (MainCanvas.currentKeys & 0x8004) != 0)) {
                            alarmTimer = -13;
                            facing = 0;
                            velocityX = -7;
                            gameState = 3;
                        }
                        if ((MainCanvas.pressedKeys & 0x4000) != 0
                                || ((MainCanvas.pressedKeys & 0x2001) != 0 && (MainCanvas.currentKeys & 0x20008) != 0)) {
                            alarmTimer = -13;
                            facing = 1;
                            velocityX = 7;
                            gameState = 3;
                        }
                    }
                }
            }
            if (actionTimer != 0) {
                velocityX = 0;
                alarmTimer = 0;
            }
            // Tile value 7 pulls the player down 6 px per tick and drains air 6 per tick in total.
            if (getTileValue(playerX, playerY - 26) == 7) {
                slopeOffset = 6;
                air -= 5;
            }
            // Full air is 252. On running out the player enters state 17 and the rest of the
            // method is skipped.
            air--;
            if (air <= 0) {
                gameState = 17;
                air = 0;
                velocityX = 0;
                alarmTimer = 1;
                return;
            }
        } else {
            dialogIndex = 0;
            air = 252;
        }
        // Regeneration starts after coinCount passes 112 ticks, or 14 with featureFlags[1], which
        // also doubles the gain. Any change in energy since last tick (healthCur) restarts the
        // count, and so does reaching 100.
        int coinLimit = 112;
        if (featureFlags[1] == 1) {
            coinLimit = 14;
        }
        if (coinCount > coinLimit) {
            if (energyMax > 0) {
                if (energyMax < 100) {
                    energyMax++;
                    if (featureFlags[1] == 1) {
                        energyMax++;
                    }
                } else {
                    coinCount = 0;
                }
            }
        } else {
            if (energyMax != 100) {
                if (energyMax != healthCur) {
                    coinCount = 0;
                }
            }
        }
        if (tick) {
            healthCur = energyMax;
            coinCount++;
        }
        if (attackTimer + bigState + stateTimer + lifeCount + bombState + diveTimer
                + divePhase + introTimer == 0) {
            // At 0 energy the death state is entered once. The stateTimer floor further down keeps
            // it from reaching 0, so controls stay locked.
            if (energyMax <= 0) {
                energyMax = 0;
                if (stateTimer == 0) {
                    gameState = 7;
                    stateTimer = 9;
                }
            }
        }
        if (gameState == 11 || gameState == 16) {
            // Swinging on the rope: pendulum motion around the anchor point.
            int prevH = hitCount;
            int prevX = playerX;
            int prevY = playerY;
            prevTargetX = targetX;
            prevTargetY = targetY;
            int unusedC = 0;
            // Pumping only works near the bottom of the arc. angle holds the index shifted left by
            // 8, so the limit is shifted the same way, e.g. hitCount 48 gives 2048/64 = 32, so
            // pumping stops once |angle| reaches 8192.
            int angleLimit = 2048 / (hitCount + 16);
            if (MainCanvas.abs(angle) < (angleLimit << 8)) {
                // Each push goes in the direction of current motion. A velocity of exactly 0 falls
                // into the second test and is pushed positive. Example: hitCount 16 gives a push
                // of 20480/80 = 256.
                if (angularVelocity < 0 && angularVelocity <= 0) {
                    angularVelocity -= 20480 / (hitCount + 64);
                }
                if (angularVelocity >= 0 && angularVelocity >= 0) {
                    angularVelocity += 20480 / (hitCount + 64);
                }
            }
            // doorIndex changes the rope length by that much per tick: -16 reels in until the
            // release at hitCount <= 4, and 2 lengthens it. The 144 cap bounds the rope length.
            hitCount += doorIndex;
            if (hitCount > 144) {
                hitCount = 144;
            }
            if (hitCount != 0) {
                // Gravity pull on the swing: the sine term (the >> 14 divides out its 2^14 scale)
                // times a factor that shrinks as the rope grows, e.g. hitCount 48 gives -81920/80
                // = -1024. At hitCount 0 the previous bossPhase is reused.
                bossPhase = (-81920 / (hitCount + 32)) * FixedMath.sin(angle >> 8) >> 14;
            }
            angularVelocity += bossPhase;
            // Damping of 248/256, about 3% per tick, e.g. 1000 becomes 968, so a swing dies out
            // unless pumped.
            angularVelocity = (angularVelocity * 248) >> 8;
            int prevAngle = angle;
            angle += angularVelocity;
            if (hitCount <= 1) {
                angle = 0;
            }
            // A short rope either ends a reel-in (doorIndex -16) as a jump in the held or stored
            // direction, or pins the player at length 4 with no swing until 0x2001 jumps off.
            if (hitCount <= 4) {
                if (doorIndex == -16) {
                    introTimer = 0;
                    alarmTimer = -18;
                    gameState = 3;
                    if ((MainCanvas.currentKeys & 0x8004) != 0) {
                        facing = 0;
                    }
                    if ((MainCanvas.currentKeys & 0x20008) != 0) {
                        facing = 1;
                    }
                    if (facing == 0) {
                        velocityX = -6;
                    } else {
                        velocityX = 6;
                    }
                    if (jumpDirection == 1) {
                        velocityX = -6;
                        facing = 0;
                    }
                    if (jumpDirection == 2) {
                        velocityX = 6;
                        facing = 1;
                    }
                } else {
                    doorIndex = 0;
                    hitCount = 4;
                    angle = 0;
                    angularVelocity = 0;
                    if ((MainCanvas.currentKeys & 0x2001) != 0) {
                        introTimer = 0;
                        alarmTimer = -15;
                        gameState = 3;
                        if ((MainCanvas.currentKeys & 0x8004) != 0) {
                            facing = 0;
                        }
                        if ((MainCanvas.currentKeys & 0x20008) != 0) {
                            facing = 1;
                        }
                        if (facing == 0) {
                            velocityX = -7;
                        } else {
                            velocityX = 7;
                        }
                    }
                }
            }
            // During state 16 rope controls are ignored until divePhase ends.
            if (gameState != 16) {
                if (gameState != 3) {
                    if (!checkRightTarget()) {
                        facing = 0;
                        if (angularVelocity > 0) {
                            facing = 1;
                        }
                    } else {
                        facing = 0;
                        if (prevTargetX < altCheckX) {
                            facing = 1;
                        }
                    }
                }
                if ((MainCanvas.pressedKeys & 0x00080002) != 0) {
                    if (doorIndex == 2) {
                        introTimer = 0;
                        gameState = 4;
                        // Launch speed is the displacement this tick, from the previous position
                        // to where the current angle and length put the player, so the swing's
                        // momentum carries into the fall.
                        velocityX = -(prevX
                                - (targetX
                                + ((hitCount * FixedMath.sin(angle >> 8)) >> 14)
                                - enemyCount));
                        alarmTimer = -(prevY
                                - (targetY
                                + ((hitCount * FixedMath.cos(angle >> 8)) >> 14)
                                - enemyIndex));
                    }
                }
                if ((MainCanvas.pressedKeys & 0x1000) != 0
                        || ((MainCanvas.pressedKeys & 0x2001) != 0 && (MainCanvas.currentKeys & 0x8004) != 0)) {
                    introTimer = 0;
                    alarmTimer = -15;
                    facing = 0;
                    velocityX = -7;
                    gameState = 3;
                }
                if ((MainCanvas.pressedKeys & 0x4000) != 0
                        || ((MainCanvas.pressedKeys & 0x2001) != 0 && (MainCanvas.currentKeys & 0x20008) != 0)) {
                    introTimer = 0;
                    alarmTimer = -15;
                    facing = 1;
                    velocityX = 7;
                    gameState = 3;
                }
                if ((MainCanvas.pressedKeys & 0x10010) != 0) {
                    introTimer = 0;
                    alarmTimer = -15;
                    if (!checkRightTarget()) {
                        facing = 0;
                        velocityX = -7;
                        if (angularVelocity > 0) {
                            velocityX = 7;
                            facing = 1;
                        }
                    } else {
                        facing = 0;
                        velocityX = -7;
                        if (prevTargetX < altCheckX) {
                            velocityX = 7;
                            facing = 1;
                        }
                    }
                    gameState = 3;
                }
                // Holding 0x80002 lengthens the rope by 2 and 0x2001 shortens it by 2, except
                // during a reel-in.
                if ((MainCanvas.currentKeys & 0x00080002) != 0) {
                    if (doorIndex != -16) {
                        hitCount += 2;
                    }
                }
                if ((MainCanvas.pressedKeys & 0x200000) != 0) {
                    doorIndex = -16;
                    if (facing == 0) {
                        jumpDirection = 1;
                    } else {
                        jumpDirection = 2;
                    }
                }
                if ((MainCanvas.currentKeys & 0x2001) != 0) {
                    if (doorIndex != -16) {
                        hitCount -= 2;
                    }
                }
            }
            // Y is resolved before X, and the X probe uses the corrected Y. Moving up into a tile
            // restores the rope length and stops reeling. Moving down into one drops the player
            // into falling state 4.
            playerY = targetY + ((hitCount * FixedMath.cos(angle >> 8)) >> 14) - enemyIndex;
            for (int sideOffset = -12; sideOffset <= 12; sideOffset += 24) {
                if (isTileSet(playerX + sideOffset, playerY)) {
                    if (playerY < prevY) {
                        hitCount = prevH;
                        doorIndex = 0;
                    } else {
                        introTimer = 0;
                        gameState = 4;
                    }
                    playerY = prevY;
                }
                if (isTileSet(playerX + sideOffset, playerY - 24)) {
                    if (playerY < prevY) {
                        hitCount = prevH;
                        doorIndex = 0;
                    } else {
                        introTimer = 0;
                        gameState = 4;
                    }
                    playerY = prevY;
                }
            }
            // A side hit restores the angle and sets a speed of 1 in the opposite direction, so
            // the swing reverses instead of sticking in the wall.
            playerX = targetX + ((hitCount * FixedMath.sin(angle >> 8)) >> 14) - enemyCount;
            for (int sideOffset = -12; sideOffset <= 12; sideOffset += 24) {
                if (isTileSet(playerX + sideOffset, playerY)) {
                    playerX = prevX;
                    angle = prevAngle;
                    if (angularVelocity < 0) {
                        angularVelocity = 1;
                    } else {
                        angularVelocity = -1;
                    }
                }
                if (isTileSet(playerX + sideOffset, playerY - 24)) {
                    playerX = prevX;
                    angle = prevAngle;
                    if (angularVelocity < 0) {
                        angularVelocity = 1;
                    } else {
                        angularVelocity = -1;
                    }
                }
            }
            // This countdown repeats the one at the end of the method because the rope branch
            // returns before reaching it.
            if (divePhase != 0) {
                divePhase--;
                if (gameState == 16) {
                    if (divePhase < 7) {
                        alarmTimer = 0;
                    }
                }
                if (divePhase == 0) {
                    if (gameState != 16) {
                        outroTimer = 0;
                    }
                    gameState = 11;
                    introTimer = 1;
                    doorIndex = 0;
                }
            }
            // Rope states skip gravity and the tile collision below, since the position comes only
            // from the anchor, length and angle.
            return;
        }
        // alarmTimer is the vertical speed here (negative is up). Gravity adds 2 per tick only
        // outside the swimming branch.
        if (dialogIndex == 0) {
            alarmTimer += 2;
        }
        int oldX = playerX;
        playerX += velocityX;
        if (playerX < 0) {
            playerX = 0;
        }
        // Clamp to the map in pixels at 32 per tile, e.g. mapWidth 40 allows 0..1279.
        if (playerX > 32 * mapWidth - 1) {
            playerX = 32 * mapWidth - 1;
        }
        // The swimming state (13) probes 28 px up instead of 24.
        int headRoom = 24;
        if (gameState == 13) {
            headRoom = 28;
        }
        // On a hit at foot or head height, either side ±12, X is put back and walked 1 px at a
        // time toward the wall, then backed off 1 px. The walk ends because the tile just found
        // lies in that direction. Speed is dropped only while falling.
        for (int footX = -12; footX <= 12; footX += 24) {
            if (isTileSet(playerX + footX, playerY)) {
                playerX = oldX;
                int stepDir = 1;
                if (velocityX < 0) {
                    stepDir = -1;
                }
                while (!isTileSet(playerX + footX, playerY)) {
                    playerX += stepDir;
                }
                playerX -= stepDir;
                if (alarmTimer > 0) {
                    velocityX = 0;
                }
            }
            if (isTileSet(playerX + footX, playerY - headRoom)) {
                playerX = oldX;
                int stepDir = 1;
                if (velocityX < 0) {
                    stepDir = -1;
                }
                while (!isTileSet(playerX + footX, playerY - headRoom)) {
                    playerX += stepDir;
                }
                playerX -= stepDir;
                if (alarmTimer > 0) {
                    velocityX = 0;
                }
            }
        }
        int oldY = playerY;
        // The same step-back is applied vertically. gameOver marks any blocked vertical move,
        // ceiling included, and groundY records where it happened.
        playerY += alarmTimer;
        playerY += slopeOffset;
        for (int sideX = -12; sideX <= 12; sideX += 24) {
            if (isTileSet(playerX + sideX, playerY)) {
                playerY = oldY;
                int stepDirY = 1;
                if ((alarmTimer + slopeOffset) < 0) {
                    stepDirY = -1;
                }
                alarmTimer = 0;
                while (!isTileSet(playerX + sideX, playerY)) {
                    playerY += stepDirY;
                }
                playerY -= stepDirY;
                gameOver = true;
                groundY = playerY;
            }
            // In the swimming branch the head probe is 30 px up.
            if (dialogIndex == 0) {
                if (isTileSet(playerX + sideX, playerY - 24)) {
                    playerY = oldY;
                    int stepDirY = 1;
                    if ((alarmTimer + slopeOffset) < 0) {
                        stepDirY = -1;
                    }
                    alarmTimer = 0;
                    while (!isTileSet(playerX + sideX, playerY - 24)) {
                        playerY += stepDirY;
                    }
                    playerY -= stepDirY;
                    gameOver = true;
                    groundY = playerY;
                }
            } else {
                if (isTileSet(playerX + sideX, playerY - 30)) {
                    playerY = oldY;
                    int stepDirY = 1;
                    if ((alarmTimer + slopeOffset) < 0) {
                        stepDirY = -1;
                    }
                    alarmTimer = 0;
                    while (!isTileSet(playerX + sideX, playerY - 30)) {
                        playerY += stepDirY;
                    }
                    playerY -= stepDirY;
                    gameOver = true;
                    groundY = playerY;
                }
            }
        }
        // In the swimming branch the timers below do not run.
        if (dialogIndex != 0) {
            return;
        }
        // Falling state is entered only once below the last contact height, so small drops do not
        // trigger it.
        if (divePhase == 0) {
            if (alarmTimer > 0) {
                if (playerY > groundY) {
                    if (energyMax > 0) {
                        gameState = 4;
                    }
                }
            }
        }
        // No contact last tick and contact now means this is the landing tick.
        if (!inputEnabled) {
            if (gameOver) {
                if (energyMax > 0) {
                    gameState = 5;
                    attackTimer = 2;
                    velocityX = 0;
                }
            }
        }
        // Holding 0x80002 keeps attackTimer at 1, so state 5 lasts as long as the key is held.
        if (attackTimer != 0) {
            attackTimer--;
            if (((MainCanvas.currentKeys) & 0x00080002) != 0) {
                if (attackTimer == 0) {
                    attackTimer = 1;
                }
            }
        }
        if (bigState != 0) {
            bigState--;
            if (bigState == 3) {
                if (lastHitEnemy != -1) {
                    if (enemyType[lastHitEnemy] != 2) {
                        damageEnemy(lastHitEnemy);
                    }
                }
            }
        }
        if (stateTimer != 0) {
            stateTimer--;
            // While energy is 0 stateTimer is held at 2 or more. Knockback movement stops once it
            // falls below 6.
            if (energyMax <= 0) {
                if (stateTimer < 2) {
                    stateTimer = 2;
                }
            }
            if (stateTimer < 6) {
                velocityX = 0;
            }
        }
        if (lifeCount != 0) {
            lifeCount--;
            if (MainCanvas.abs(playerX - laserCount) < 64) {
                if (facing == 1) {
                    if (((MainCanvas.currentKeys) & 0x100000) != 0) {
                        if (lifeCount == 1) {
                            lifeCount = 2;
                        }
                    }
                }
                if (facing == 0) {
                    if (((MainCanvas.currentKeys) & 0x40000) != 0) {
                        if (lifeCount == 1) {
                            lifeCount = 2;
                        }
                    }
                }
            }
            int enemyHit;
            // Enemy contact during a dash: a 1-in-2 roll (values 0–1 of 0–3) lets an attacking
            // type 0 enemy knock the player back. Otherwise, in state 8, a non-attacking type 0 or
            // 7 dies at once, and other types except 3 lose 25. Type 2 and action-4 enemies are
            // ignored. The dash ends on types other than 0, 3 and 7.
            if ((enemyHit = findEnemyAt(playerX, playerY)) != -1) {
                if ((MainCanvas.nextRandom() & 0x3) < 2 && enemyType[enemyHit] == 0
                        && attacking[enemyHit] == 1) {
                    enemyAction[enemyHit] = 10;
                    enemyAnim[enemyHit] = 8;
                    gameState = 7;
                    if (alarmTimer < 0) {
                        alarmTimer = 0;
                    }
                    velocityX = 3;
                    if (facing != 0) {
                        velocityX = -3;
                    }
                    resetState();
                    stateTimer = 9;
                    applyScrollDelta(15);
                } else if (gameState == 8) {
                    if (enemyType[enemyHit] != 2 && enemyAction[enemyHit] != 4) {
                        if (attacking[enemyHit] == 0) {
                            if (enemyType[enemyHit] == 0
                                    || enemyType[enemyHit] == 7) {
                                enemyAlive[enemyHit] = 0;
                                damageEnemy(enemyHit);
                            }
                        } else {
                            if (enemyType[enemyHit] != 3) {
                                enemyAlive[enemyHit] -= 25;
                                damageEnemy(enemyHit);
                            }
                        }
                        if (enemyAlive[enemyHit] <= 0) {
                            enemyAlive[enemyHit] = 0;
                        } else {
                            enemyFlag[enemyHit] = 4;
                        }
                        if (enemyType[enemyHit] == 0
                                || enemyType[enemyHit] == 7) {
                            enemyAction[enemyHit] = 4;
                            enemyFlags[enemyHit] = 4;
                        }
                        if (enemyType[enemyHit] != 3) {
                            if (enemyType[enemyHit] != 0
                                    && enemyType[enemyHit] != 7) {
                                lifeCount = 0;
                            } else {
                                lifeCount = 1;
                            }
                        }
                    }
                }
            }
        }
        if (bombState != 0) {
            bombState--;
        }
        if (diveTimer != 0) {
            diveTimer--;
            if (diveTimer == 3) {
                if (animFrame == 0) {
                    spawnShot(playerX, playerY, facing, 1);
                } else {
                    spawnShot(playerX, playerY, facing, 7);
                }
            }
        }
        // On attach, a held 0x10010 starts a reel-in at once. angularVelocity gets a sign from
        // facing so the first pump has a direction. The rope is shortened by 3/4 of the angle
        // index, e.g. 16 takes 12 off.
        if (divePhase != 0) {
            divePhase--;
            if (gameState == 16) {
                if (divePhase < 7) {
                    alarmTimer = 0;
                }
            }
            if (divePhase == 0) {
                if (gameState != 16) {
                    outroTimer = 0;
                }
                gameState = 11;
                introTimer = 1;
                doorIndex = 0;
                if ((MainCanvas.currentKeys & 0x10010) != 0) {
                    doorIndex = -16;
                    jumpDirection = 2;
                    if (facing == 0) {
                        jumpDirection = 1;
                    }
                }
                velocityX = 0;
                alarmTimer = 0;
                angularVelocity = 0;
                aimAtTarget();
                angularVelocity = 1;
                if (facing == 0) {
                    angularVelocity = -1;
                }
                hitCount -= ((MainCanvas.abs(angle) * 3) >> 2);
                angle <<= 8;
                if (targetX > playerX) {
                    angle = -angle;
                }
            }
        }
    }

    /**
     * Sets the rope from the player to the target. hitCount is the straight distance from the
     * target to the player plus the frame 26 offset. angle is the index for |dy|/dist scaled to
     * 0x7FFF, e.g. straight below gives 0x7FFF.
     */
    static final void aimAtTarget() {
        enemyCount = avatarFrames[26][6] - avatarFrames[26][4] * 32 / 32;
        enemyIndex = avatarFrames[26][7] - avatarFrames[26][5] * 32 / 32;
        hitCount = ((targetX - (playerX + enemyCount))) * ((targetX - (playerX + enemyCount)));
        hitCount += (((targetY - (playerY + enemyIndex))) * ((targetY - (playerY + enemyIndex))));
        hitCount = FixedMath.sqrt(hitCount);
        bossPhase = 0;
        int[] delta;
        (delta = new int[3])[0] = targetX - playerX;
        delta[1] = targetY - playerY;
        int dist;
        int angleValue;
        // Zero distance uses 0x4000 so no division by zero occurs. An index of 999 falls back to
        // 0.
        if ((dist = FixedMath.sqrt((delta[0] * delta[0]) + (delta[1] * delta[1]))) == 0) {
            angleValue = 0x4000;
        } else {
            angleValue = ((MainCanvas.abs(delta[1]) * 0x7FFF) / dist);
        }
        angle = findAngleIndex(angleValue);
        if (angle == 999) {
            angle = 0;
        }
    }

    /**
     * Checks only the first 13 slots, so each enemy array needs at least 13 entries. Only types 0,
     * 2, 3 and 5 with enemyAlive >= 0 and action other than 4 count, and only within 48 px
     * vertically and 80 px horizontally, both strict.
     */
    static final boolean hasNearbyEnemy() {
        for (int i = 0; i < 13; i++) {
            if (enemyAlive[i] >= 0
                    && (enemyType[i] == 0 || enemyType[i] == 5 || enemyType[i] == 2
                    || enemyType[i] == 3)) {
                if (enemyAction[i] != 4) {
                    if (MainCanvas.abs(enemyY[i] - playerY) < 48) {
                        if (MainCanvas.abs(enemyX[i] - playerX) < 80) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
