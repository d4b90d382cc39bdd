package MILE;

final class GameState2 {
    /**
     * Per-tick update of the 13 enemy slots. Nothing moves until animCounter reaches 5.
     */
    static final void updateEnemies(boolean flag) {
        lastHitEnemy = -1;
        if (animCounter < 5) {
            return;
        }
        for (int i = 0; i < 13; i++) {
            // A slot is active while enemyAlive is 0 or more.
            if (enemyAlive[i] >= 0) {
                if (enemyType[i] == 6) {
                    enemyAlive[i]++;
                    if (enemyAlive[i] == 612) {
                        enemyAlive[i] = 100;
                    }
                    // The angle enemyAlive-100 runs 0..511 before wrapping. Both offsets are added
                    // to the base stored in enemyFlags and enemyAnim. The Y offset goes through
                    // abs, so it never falls below the base Y.
                    enemyX[i] = enemyFlags[i] + (MathUtil.cos(enemyAlive[i] - 100 << 0) >> 8);
                    enemyY[i] = enemyAnim[i] + GameCanvas.abs(MathUtil.sin(enemyAlive[i] - 100 << 0) >> 9);
                    // clickCount is reset per type-6 enemy and only marks contact in state 13.
                    clickCount = 0;
                    if (gameState == 13) {
                        int dx = enemyX[i] - playerX;
                        int dy = (enemyY[i] + 20) - (playerY - 6);
                        // 1156 is 34 squared and 1444 below is 38 squared: two circles of contact
                        // around the enemy. Hitting both still drains air only once per enemy per
                        // tick.
                        if (dx * dx + dy * dy < 1156) {
                            clickCount = 1;
                        }
                        dx = enemyX[i] - playerX;
                        dy = (enemyY[i] + 34) - (playerY - 6);
                        if (dx * dx + dy * dy < 1444) {
                            clickCount = 1;
                        }
                        if (clickCount == 1) {
                            air -= 8;
                        }
                    }
                }
                if (enemyType[i] == 2) {
                    // Action 4 only counts enemyFlag up. Action 7 counts enemyAnim down to 0 and
                    // then stands.
                    if (enemyAction[i] == 4) {
                        enemyFlag[i]++;
                        continue;
                    }
                    if (enemyAction[i] == 7) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    // Tentatively walk. Revert to standing when already facing the player with a
                    // clear line within 96. When the player is 64..160 away, turn toward them
                    // instead.
                    if (enemyAction[i] == 1) {
                        enemyAction[i] = 2;
                        enemyFlags[i]++;
                        if ((enemyW[i] == 0 && enemyX[i] > playerX) || (enemyW[i] == 1 && enemyX[i] < playerX)) {
                            if (hasClearLine(playerX, playerY, enemyX[i], enemyY[i]) && GameCanvas.abs(enemyX[i] - playerX) <= 96) {
                                enemyAction[i] = 1;
                                enemyFlags[i]--;
                            }
                        } else if (GameCanvas.abs(enemyX[i] - playerX) > 64 && GameCanvas.abs(enemyX[i] - playerX) < 160
                                && hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                            if (enemyX[i] < playerX) {
                                enemyW[i] = 1;
                            } else {
                                enemyW[i] = 0;
                            }
                            if (GameCanvas.abs(enemyX[i] - playerX) <= 96) {
                                enemyAction[i] = 1;
                                enemyFlags[i]--;
                            }
                        }
                    }
                    if (enemyAnim[i] != 0) {
                        enemyAnim[i]--;
                    } else {
                        attacking[i] = 0;
                        // A new 14-tick attack starts only after the previous one has counted
                        // down, with a 1 in 28 chance, and only while facing the player in clear
                        // line.
                        if (GameCanvas.nextRandom() % 28 == 0 && ((enemyW[i] == 0 && enemyX[i] > playerX) || (enemyW[i] == 1 && enemyX[i] < playerX))
                                && hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                            attacking[i] = 1;
                            enemyAnim[i] = 14;
                        }
                    }
                    // Walking lasts while enemyFlags is not a multiple of 8. The step size comes
                    // from creatureFrameA with stride creatureFrameA[1] and frame enemyFlags%16,
                    // so enemyFlags must stay within 0..15 at the lookup.
                    if (enemyFlags[i] % 8 != 0) {
                        // Turn back when there is no floor tile one tile ahead, or when a tile is
                        // set 64 above it.
                        if (enemyW[i] == 0) {
                            if (!isTileSet(enemyX[i] - 32, enemyY[i])) {
                                enemyW[i] = 1;
                            }
                            if (isTileSet(enemyX[i] - 32, enemyY[i] - 64)) {
                                enemyW[i] = 1;
                            }
                        } else {
                            if (!isTileSet(enemyX[i] + 32, enemyY[i])) {
                                enemyW[i] = 0;
                            }
                            if (isTileSet(enemyX[i] + 32, enemyY[i] - 64)) {
                                enemyW[i] = 0;
                            }
                        }
                        if (enemyW[i] == 1) {
                            enemyX[i] += creatureFrameA[3 + creatureFrameA[1] * (enemyFlags[i] % 16) + 0];
                        } else {
                            enemyX[i] -= creatureFrameA[3 + creatureFrameA[1] * (enemyFlags[i] % 16) + 0];
                        }
                        enemyFlags[i]++;
                        if (enemyFlags[i] % 8 == creatureFrameA[0] % 8) {
                            enemyAction[i] = 1;
                            // enemyFlags returns to 0 only when a stop lands exactly on 16.
                            if (enemyFlags[i] == 16) {
                                enemyFlags[i] = 0;
                            }
                        }
                    }
                    if (attacking[i] == 1) {
                        // shot height offsets per walking frame
                        int shotHeights[] = {30, 30, 39, 31, 28, 30, 38, 31};
                        if (enemyAction[i] == 1) {
                            // Standing shots alternate height: two ticks at Y-25, then two at
                            // Y-29.
                            if ((animCounter & 3) < 2) {
                                if (enemyW[i] == 1) {
                                    spawnShot(enemyX[i] + 25, enemyY[i] - 25, enemyW[i], 6);
                                } else {
                                    spawnShot(enemyX[i] - 25, enemyY[i] - 25, enemyW[i], 6);
                                }
                            } else if (enemyW[i] == 1) {
                                spawnShot(enemyX[i] + 25, (enemyY[i] - 25) - 4, enemyW[i], 6);
                            } else {
                                spawnShot(enemyX[i] - 25, (enemyY[i] - 25) - 4, enemyW[i], 6);
                            }
                        } else if ((enemyFlags[i] & 1) == 0) {
                            if (enemyW[i] == 1) {
                                // enemyFlags>>1 indexes the 8-entry table. For example enemyFlags
                                // 6 gives index 3 and a height of 31.
                                spawnShot(enemyX[i] + 25, enemyY[i] - shotHeights[enemyFlags[i] >> 1], enemyW[i], 6);
                            } else {
                                spawnShot(enemyX[i] - 25, enemyY[i] - shotHeights[enemyFlags[i] >> 1], enemyW[i], 6);
                            }
                        }
                    }
                }
                if (enemyType[i] == 3) {
                    if (enemyAction[i] == 6) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    if (enemyAction[i] == 4) {
                        // enemyFlags counts down and is clamped at 1 while Y stays pinned to 255.
                        enemyFlags[i]--;
                        if (enemyFlags[i] < 1) {
                            enemyFlags[i] = 1;
                            enemyY[i] = 255;
                        }
                        continue;
                    }
                    if (enemyAction[i] == 11) {
                        // The jump lasts 22 ticks. Only the 17 ticks with enemyAnim 21..5 move it.
                        // Y moves by -8, -7 ... +8, which sums to 0, and X moves 85 px in total.
                        enemyAnim[i]--;
                        if (enemyAnim[i] > 4) {
                            enemyY[i] += enemyFlags[i];
                            enemyFlags[i]++;
                            if (enemyW[i] == 1) {
                                enemyX[i] += 5;
                            } else {
                                enemyX[i] -= 5;
                            }
                        }
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                            enemyFlags[i] = 0;
                        }
                        continue;
                    }
                    if (enemyAction[i] == 7) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    // Every idle tick pins Y to 255. isShotNear takes tile coordinates, hence the
                    // division by 32.
                    enemyAction[i] = 1;
                    enemyY[i] = 255;
                    if (isShotNear(enemyX[i]/32, enemyY[i]/32)) {
                        continue;
                    }
                    if (hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                        if (GameCanvas.abs(enemyX[i] - playerX) < 128) {
                            if (playerX < enemyX[i] && enemyW[i] == 0) {
                                attacking[i] = 1;
                            }
                            if (playerX > enemyX[i] && enemyW[i] == 1) {
                                attacking[i] = 1;
                            }
                        }
                        if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 42 && enemyAction[i] != 4) {
                            lastHitEnemy = i;
                        }
                        enemyW[i] = 1;
                        if (enemyX[i] > playerX) {
                            enemyW[i] = 0;
                        }
                        if (GameCanvas.nextRandom() % 28 == 0) {
                            int offset = 80;
                            if (enemyW[i] == 0) {
                                offset = -80;
                            }
                            // Jump only when the line 80 px ahead at Y-32 is clear.
                            if (hasClearLine(enemyX[i] + offset, enemyY[i] - 32, enemyX[i], enemyY[i] - 32)) {
                                enemyAction[i] = 11;
                                enemyAnim[i] = 22;
                                enemyFlags[i] = -8;
                                continue;
                            }
                        }
                        if (GameCanvas.nextRandom() % 28 == 0) {
                            enemyAction[i] = 6;
                            enemyAnim[i] = 6;
                            // Shot kind 5 when the enemy's Y exceeds the player's by 16 or more,
                            // otherwise kind 4.
                            if (enemyY[i] - playerY >= 16) {
                                spawnShot(enemyX[i], enemyY[i], enemyW[i], 5);
                            } else {
                                spawnShot(enemyX[i], enemyY[i], enemyW[i], 4);
                            }
                        }
                    } else {
                        attacking[i] = 0;
                    }
                }
                if (enemyType[i] == 0 || enemyType[i] == 7) {
                    // Gravity of 8 per tick. A landing inside a solid tile is pushed back up
                    // below.
                    enemyY[i] += 8;
                    if (isTileSet(enemyX[i], enemyY[i])) {
                        for (; isTileSet(enemyX[i], enemyY[i]); enemyY[i]--) {
                        }
                        // Subtracting -1 adds one, so after the loop backs out of the solid tile,
                        // Y lands back on the topmost solid pixel and the enemy rests on the
                        // ground.
                        enemyY[i] -= -1;
                    }
                    if (enemyAction[i] == 10) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    if (enemyAction[i] == 5) {
                        // Action 5 ends at once when enemyFlag is set. Otherwise enemyAlive counts
                        // up until it reaches 100.
                        if (enemyAlive[i] == 100 || enemyFlag[i] != 0) {
                            enemyFlag[i] = 0;
                            enemyAction[i] = 1;
                            continue;
                        }
                        enemyAlive[i]++;
                        continue;
                    }
                    if (enemyAction[i] == 6) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    if (enemyAction[i] == 7) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    // When enemyFlags has counted down: enemyAlive 94 goes to action 5. Otherwise
                    // a nonzero enemyFlag counts down and enters action 5 at 1. Failing both,
                    // enemyAlive rises every other tick.
                    if (enemyAction[i] == 4) {
                        enemyFlags[i]--;
                        if (enemyFlags[i] < 1) {
                            enemyFlags[i] = 1;
                            if (enemyAlive[i] == 94) {
                                enemyAction[i] = 5;
                                continue;
                            }
                            if (enemyFlag[i] != 0) {
                                enemyFlag[i]--;
                                if (enemyFlag[i] == 1) {
                                    enemyAction[i] = 5;
                                }
                                continue;
                            }
                            if ((animCounter & 1) == 0) {
                                enemyAlive[i]++;
                            }
                        }
                        continue;
                    }
                    enemyAction[i] = 1;
                    // attacking is only set while facing the player within 128 px. It is cleared
                    // only when the line is blocked.
                    if (hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                        if (GameCanvas.abs(enemyX[i] - playerX) < 128) {
                            if (playerX < enemyX[i] && enemyW[i] == 0) {
                                attacking[i] = 1;
                            }
                            if (playerX > enemyX[i] && enemyW[i] == 1) {
                                attacking[i] = 1;
                            }
                        }
                    } else {
                        attacking[i] = 0;
                    }
                    if (attacking[i] == 0) {
                        continue;
                    }
                    enemyW[i] = 1;
                    if (enemyX[i] > playerX) {
                        enemyW[i] = 0;
                    }
                    if (hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                        // In state 9 with bombState 0..6 and bobPhase within 32 px, there is a 1
                        // in 4 chance of an 11-tick action 10.
                        if (gameState == 9 && bombState >= 0 && bombState < 7 && GameCanvas.abs(bobPhase - enemyX[i]) < 32
                                && (GameCanvas.nextRandom() & 3) == 0) {
                            enemyAction[i] = 10;
                            enemyAnim[i] = 11;
                        }
                        if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 42 && enemyAction[i] != 4) {
                            lastHitEnemy = i;
                        }
                        // The shot chance is 1 in 28 plus the level's fourth column, so a larger
                        // value means fewer shots. Type 7 never shoots.
                        if (GameCanvas.abs(enemyX[i] - playerX) < 80 && enemyType[i] != 7 && GameCanvas.nextRandom() % (28 + LevelTable.levelRows[levelIndex][3]) == 0) {
                            // lastHitEnemy is shared by all slots and only reset at the start of
                            // the tick. A contact found by an earlier enemy this tick also makes
                            // this enemy strike instead of shoot.
                            if (lastHitEnemy == -1) {
                                if (gameState != 5 && gameState != 7) {
                                    if (spawnShot(enemyX[i], enemyY[i], enemyW[i], 0)) {
                                        enemyAction[i] = 3;
                                    }
                                }
                            } else if (gameState != 7) {
                                enemyAction[i] = 6;
                                enemyAnim[i] = 4;
                                gameState = 7;
                                // Knockback points away from the way the player faces.
                                knockback = -6;
                                if (facing == 0) {
                                    knockback = 6;
                                }
                                // A negative alarmTimer is raised to 0. A running one is left as
                                // is.
                                if (alarmTimer < 0) {
                                    alarmTimer = 0;
                                }
                                resetState();
                                stateTimer = 9;
                                applyScrollDelta(15);
                            }
                        }
                        // Mid range is 80..192, or 32..192 while in state 5. Here shots are rarer.
                        // Otherwise the enemy advances 4 px toward the player, but only when a
                        // tile is set one tile ahead.
                        if ((GameCanvas.abs(enemyX[i] - playerX) >= 80 || (gameState == 5 && GameCanvas.abs(enemyX[i] - playerX) >= 32))
                                && GameCanvas.abs(enemyX[i] - playerX) <= 192) {
                            if (GameCanvas.nextRandom() % (56 + LevelTable.levelRows[levelIndex][3]) == 0) {
                                if (enemyType[i] != 7 && gameState != 5 && gameState != 7 && spawnShot(enemyX[i], enemyY[i], enemyW[i], 0)) {
                                    enemyAction[i] = 3;
                                }
                            } else {
                                boolean flag1;
                                if (enemyW[i] == 0) {
                                    flag1 = isTileSet(enemyX[i] - 32, enemyY[i]);
                                } else {
                                    flag1 = isTileSet(enemyX[i] + 32, enemyY[i]);
                                }
                                if (flag1) {
                                    enemyAction[i] = 2;
                                    if (enemyX[i] > playerX) {
                                        enemyX[i] -= 4;
                                    } else {
                                        enemyX[i] += 4;
                                    }
                                }
                            }
                        }
                    }
                }
                if (enemyType[i] == 5) {
                    // enemyAlive is forced to 999999 every tick.
                    enemyAlive[i] = 999999;
                    if (enemyAction[i] == 6) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        // The player is pushed 8 px per tick in the enemy's facing direction,
                        // except on the last tick.
                        if (enemyAnim[i] > 1) {
                            if (enemyW[i] == 1) {
                                playerX += 8;
                            } else {
                                playerX -= 8;
                            }
                        }
                        continue;
                    }
                    if (enemyAction[i] == 7) {
                        enemyAnim[i]--;
                        if (enemyW[i] == 0) {
                            enemyX[i] += 4;
                        } else {
                            enemyX[i] -= 4;
                        }
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    if (enemyAction[i] == 3) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    if (enemyAction[i] == 4) {
                        // Falling: enemyAnim starts at -4, so Y moves -2, 0, +2, +4 ... per tick.
                        // The X drift of 7, 6 ... 1 then 0 adds up to 28 px. No branch here leaves
                        // action 4.
                        enemyAnim[i] += 2;
                        enemyY[i] += enemyAnim[i];
                        if (enemyW[i] == 0) {
                            enemyX[i] += enemyFlag[i];
                        } else {
                            enemyX[i] -= enemyFlag[i];
                        }
                        if (enemyFlag[i] != 0) {
                            enemyFlag[i]--;
                        }
                        continue;
                    }
                    attacking[i] = 1;
                    enemyAction[i] = 1;
                    if (phase == 2) {
                        enemyAction[i] = 4;
                        enemyAnim[i] = -4;
                        enemyFlag[i] = 7;
                        continue;
                    }
                    // Near either edge the enemy idles. The first arrival in phase 0 records its X
                    // in hitCount2.
                    if (enemyX[i] <= 40 || enemyX[i] >= 376) {
                        if (phase == 0) {
                            hitCount2 = enemyX[i];
                            phase = 1;
                        }
                        continue;
                    }
                    if (attacking[i] == 0) {
                        continue;
                    }
                    enemyW[i] = 1;
                    if (enemyX[i] > playerX) {
                        enemyW[i] = 0;
                    }
                    if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 42) {
                        lastHitEnemy = i;
                    }
                    if (GameCanvas.abs(enemyX[i] - playerX) < 80 && GameCanvas.nextRandom() % 28 == 0) {
                        if (lastHitEnemy == -1) {
                            if (gameState != 5 && gameState != 7 && spawnShot(enemyX[i], enemyY[i] - 8, enemyW[i], 0)) {
                                enemyAction[i] = 3;
                                enemyAnim[i] = 3;
                            }
                        } else if (gameState != 7) {
                            enemyAction[i] = 6;
                            enemyAnim[i] = 6;
                            gameState = 7;
                            knockback = -8;
                            if (facing == 0) {
                                knockback = 8;
                            }
                            if (alarmTimer < 0) {
                                alarmTimer = 0;
                            }
                            resetState();
                            stateTimer = 9;
                            applyScrollDelta(25);
                        }
                    }
                    if ((GameCanvas.abs(enemyX[i] - playerX) >= 80 || (gameState == 5 && GameCanvas.abs(enemyX[i] - playerX) >= 32))
                            && GameCanvas.abs(enemyX[i] - playerX) <= 192) {
                        if (GameCanvas.nextRandom() % 56 == 0) {
                            if (gameState != 5 && gameState != 7 && spawnShot(enemyX[i], enemyY[i] - 8, enemyW[i], 0)) {
                                enemyAction[i] = 3;
                                enemyAnim[i] = 3;
                            }
                        } else {
                            boolean flag2;
                            if (enemyW[i] == 0) {
                                flag2 = isTileSet(enemyX[i] - 32, enemyY[i]);
                            } else {
                                flag2 = isTileSet(enemyX[i] + 32, enemyY[i]);
                            }
                            if (flag2) {
                                enemyAction[i] = 2;
                                if (enemyX[i] > playerX) {
                                    enemyX[i] -= 4;
                                } else {
                                    enemyX[i] += 4;
                                }
                            }
                        }
                    }
                }
                if (enemyType[i] == 20) {
                    if (enemyAction[i] == 9) {
                        // enemyFlags holds the index passed to getState and getX. The state drops
                        // 2 per tick, is clamped at 0, and the slot is then freed.
                        if (getState(enemyFlags[i]) > 0) {
                            setState(enemyFlags[i], (byte) (getState(enemyFlags[i]) - 2));
                            if (getState(enemyFlags[i]) <= 0) {
                                setState(enemyFlags[i], (byte) 0);
                                freeEntity(i);
                            }
                        }
                    } else if (enemyAction[i] == 8) {
                        enemyW[i] = 0;
                        // Walk 1 px per tick to the centre of tile column getX*32+16, then switch
                        // to action 9. A player within 32 px interrupts this.
                        if (enemyX[i] < getX(enemyFlags[i]) * 32 + 16) {
                            enemyW[i] = 1;
                        }
                        if (enemyX[i] != getX(enemyFlags[i]) * 32 + 16) {
                            if (enemyW[i] == 1) {
                                enemyX[i]++;
                            } else {
                                enemyX[i]--;
                            }
                        } else {
                            enemyAction[i] = 9;
                        }
                        if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 32) {
                            enemyAction[i] = 1;
                        }
                    } else if (enemyAction[i] == 3) {
                        // The hit can start on any tick of action 3, but gameState 7 blocks
                        // repeats until the state changes. It needs the player in front within 48
                        // px.
                        if (gameState != 7 && gameState != 3 && GameCanvas.abs(enemyX[i] - playerX) < 48
                                && ((playerX < enemyX[i] && enemyW[i] == 0) || (playerX > enemyX[i] && enemyW[i] == 1))) {
                            applyScrollDelta(16);
                            gameState = 7;
                            resetState();
                            stateTimer = 9;
                            if (alarmTimer < 0) {
                                alarmTimer = 0;
                            }
                            // facing is turned toward the enemy only when the player is more than
                            // 32 px away.
                            if (GameCanvas.abs(enemyX[i] - playerX) > 32) {
                                facing = enemyW[i] ^ 1;
                            }
                            knockback = 3;
                            if (facing != 0x0) {
                                knockback = -3;
                            }
                            // Below 50 energyMax the enemy goes to action 8 at once, both here and
                            // when the 28-tick action ends.
                            if (energyMax < 50) {
                                enemyAnim[i] = 0;
                                enemyAction[i] = 8;
                            }
                        }
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                            if (energyMax < 50) {
                                enemyAction[i] = 8;
                            }
                        }
                    } else if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 128) {
                        enemyW[i] = 0;
                        if (enemyX[i] < playerX) {
                            enemyW[i] = 1;
                        }
                        if (GameCanvas.abs(enemyX[i] - playerX) < 48) {
                            enemyAction[i] = 3;
                            enemyAnim[i] = 28;
                        } else {
                            enemyAction[i] = 2;
                            boolean flag3;
                            if (enemyW[i] == 0) {
                                flag3 = isTileSet(enemyX[i] - 32, enemyY[i]);
                            } else {
                                flag3 = isTileSet(enemyX[i] + 32, enemyY[i]);
                            }
                            if (flag3) {
                                if (enemyW[i] == 1) {
                                    enemyX[i]++;
                                } else {
                                    enemyX[i]--;
                                }
                            }
                        }
                    } else {
                        enemyAction[i] = 1;
                        // A player more than 160 px across or 64 px vertically sends the enemy
                        // back to its tile column.
                        if (GameCanvas.abs(enemyX[i] - playerX) > 160) {
                            enemyAction[i] = 8;
                        }
                        if (GameCanvas.abs(enemyY[i] - playerY) > 64) {
                            enemyAction[i] = 8;
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the first active slot of types 0, 2, 3, 5 or 7, not in action 4, with x within 14
     * and y within enemyY-48..enemyY. Also clears lastHitEnemy.
     */
    static final int findEnemyAt(int x, int y) {
        lastHitEnemy = -1;
        for (int index = 0; index < 13; index++) {
            if (enemyAlive[index] >= 0) {
                if ((enemyType[index] == 5 || enemyType[index] == 3 || enemyType[index] == 0 || enemyType[index] == 7 || enemyType[index] == 2) && enemyAction[index] != 4 && GameCanvas.abs(y - (enemyY[index] - 24)) <= 24 && GameCanvas.abs(x - enemyX[index]) <= 14) {
                    return index;
                }
            }
        }

        return -1;
    }

    static final boolean checkLeftTarget() {
        // True when the player is within 96 px horizontally, 49..144 px vertically, and in clear
        // line.
        if (GameCanvas.abs(playerX - targetX) < 96 && GameCanvas.abs(playerY - targetY) > 48 && GameCanvas.abs(playerY - targetY) <= 144) {
            return hasClearLine(playerX, playerY, targetX, targetY);
        } else {
            return false;
        }
    }

    static final boolean checkRightTarget() {
        if (GameCanvas.abs(playerX - altCheckX) < 96 && GameCanvas.abs(playerY - altCheckY) > 48 && GameCanvas.abs(playerY - altCheckY) <= 144) {
            return hasClearLine(playerX, playerY, altCheckX, altCheckY);
        } else {
            return false;
        }
    }

    // Samples 16 points along the segment and fails on the first solid tile.
    static final boolean hasClearLine(int x1, int y1, int x2, int y2) {
        int x = x1;
        int y = y1;
        if (GameCanvas.abs(x1 - x2) > 224) {
            return false;
        }
        if (GameCanvas.abs(x1 - x2) > 192) {
            return false;
        }
        int stepX = x2 - x1 >> 4;
        int stepY = y2 - y1 >> 4;
        for (int step = 0; step < 16; step++) {
            if (isTileSet(x, y)) {
                return false;
            }
            x += stepX;
            y += stepY;
        }

        return true;
    }

    static String[] languageDirs = {"/en", "/fr", "/it", "/de", "/es"};
    static GameState assets;
    static byte[] dataBytes;
    static int mapWidth;
    static int phase = 0;
    static int hitCount2 = 0;
    static SpriteImage titleImage;
    static SpriteImage backgroundImage;
    static SpriteImage[] enemyBoxes;
    static SpriteImage avatarSprite;
    static SpriteImage effectSheet;
    static SpriteImage buttonImage;
    static int[] enemyX;
    static int[] enemyY;
    /**
     * Facing: 0 toward decreasing X, 1 toward increasing X.
     */
    static int[] enemyW;
    static int[] enemyFlags;
    static int[] enemyAnim;
    static int[] enemyAlive;
    static int[] enemyAction;
    static int[] enemyType;
    static int[] enemyFlag;
    static int[] attacking;
    static int targetX;
    static int targetY;
    static int altCheckX;
    static int altCheckY;
    static int hitCount;
    static int playerX;
    static int playerY;
    static int knockback;
    static int alarmTimer;
    static int energyMax;
    static int air;
    static int facing;
    static int gameState;
    static int lastHitEnemy;
    static int stateTimer;
    static int bombState;
    static int bobPhase;
    static int animCounter;
    static int clickCount;
    static int levelIndex;
    static short[] creatureFrameA;
}
