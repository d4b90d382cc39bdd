package MILE;

final class GameState2 {
    static Canvas canvas;
    static byte[] loader_byte_array;
    static int counter;
    static int cellCount = 0;
    static int cutsceneStep = 0;
    static int playerX = 0;
    static int cutsceneY = 0;
    static SpriteImage Image_2;
    static SpriteImage Image_7;
    static SpriteImage[] imageList;
    static SpriteImage Image_13;
    static SpriteImage Image_hud;
    static SpriteImage Image_10;
    static SpriteImage Image_11;
    static SpriteImage Image_12;
    static SpriteImage type0Image;
    static SpriteImage Image_Bullet;
    static SpriteImage type20Image;
    static SpriteImage type2Image;
    static SpriteImage type6Image;
    static SpriteImage type11Image;
    static SpriteImage type5Image;
    static SpriteImage type3Image;
    static SpriteImage type9Image;
    static SpriteImage type4Image;
    static SpriteImage type12Image;
    static int[] enemyX;
    static int[] enemyFlags;
    static int[] enemyAnim;
    static int[] enemyAlive;
    static int[] enemyAction;
    static int[] enemyType;
    static int[] enemyOverlay;
    static int[] attacking;
    static int targetX;
    static int targetY;
    static boolean warningOn;
    static int drawOffsetY;
    static int angle;
    static int actionTimer;
    static int anchorX;
    static int playerY;
    static int boostTimer;
    static int exitTriggered;
    static final int[] hudFrames;
    static int animFrame;
    static int hitFlag;
    static int energyMax;
    static int air;
    static int facing;
    static int gameState;
    static int diveTimer;
    static int bulletState;
    static int bombState;
    static int flashTimer;
    static int divePhase;
    static int kind12State;
    static int outroTimer;
    static int lifeCount;
    static int[] waveOffsets;
    static int[] nextIndex;
    static int bobPhase;
    static int bobTimer;
    static int bonusLevel;
    static int animFrame3;
    static int animCounter;
    static int soundOn;
    static int clickCount;
    static int stageIndex;
    static Label label;
    static Label[] labels;
    static int endCounter;
    static StringBuffer[] menuItems;
    static int cutsceneB;
    static int cutsceneC;
    static int cutsceneD;
    static short[][] objectFrames;
    static short[][] hudTiles;
    static short[][] type0Frames;
    static short[][] doorTiles;
    static short[][] type20Frames;
    static short[][] type6Frames;
    static short[][] type2Frames;
    static short[][] type3Frames;
    static short[][] type11Frames;
    static short[][] type5Frames;
    static short[][] type9Frames;
    static short[][] type4Frames;
    static short[][] type12Frames;
    static short[] cutsceneSeq;
    static short[] type2Seq;
    static short[] type2ActiveSeq;
    static short[] type2FlagClearSeq;
    static short[] type2FlagSetSeq;
    static short[] type6TrailSeq;
    static short[] type6Seq;
    static short[] kind16Seq;
    static short[] kind10Seq;
    static short[] kind15Seq;
    static short[] kind11Seq;
    static short[] type2OverlaySeq;
    static short[] type2TopSeq;
    static short[] type2TopSeqShifted;

    static final void drawHud()
    {
        int barColor = 0xff000000;
        int barWidth = 0;
        int barMaxWidth = 0;
        // Centres the HUD panel on the 176-pixel-wide screen and centres it vertically in a
        // 30-pixel band at the bottom of the 220-pixel screen. Example: a 120x24 panel lands at x
        // 28, y 192.
        Screen.drawRegion(Image_Bullet, (176 - doorTiles[19][2]) >> 1, (220 - doorTiles[19][3] - 1)
                                          - ((30 - doorTiles[19][3]) >> 1), doorTiles[19][2], doorTiles[19][3], doorTiles[19][0],
                                          doorTiles[19][1], 0);
        // Bar priority: a running actionTimer wins, then air in states 13 and 17, then energy.
        // Every branch sets a non-zero barMaxWidth, so the division below cannot be by zero.
        if (actionTimer != 0)
        {
            barWidth = actionTimer;
            barMaxWidth = 70;
            // The action bar flashes yellow on even animCounter ticks and stays black on odd ones.
            if ((animCounter & 1) == 0)
                barColor = 0xffffff00;
        } else
            if ((gameState == 13) || (gameState == 17))
            {
                barWidth = air;
                barMaxWidth = 252;
                barColor = 0xff2f2fff;
                if ((clickCount == 1) && ((animCounter & 1) == 0)){
                    barColor = 0xffdf2fff;
                }
            } else
            {
                barWidth = energyMax;
                barMaxWidth = 100;
                barColor = 0xffff0000;
            }
        // The fill is scaled to 64 pixels. Example: air 126 of 252 and energy 50 of 100 both give
        // a 32-pixel bar, 6 pixels in from the panel's left edge.
        Screen.fillRect(((176 - doorTiles[19][2]) >> 1) + 6, (220 - doorTiles[19][3] - 1)
                   - ((doorTiles[15][3] - doorTiles[19][3]) >> 1) + 6, (barWidth * 64) / barMaxWidth, 9, barColor);
        // animFrame -1 means no icon. Otherwise it indexes hudFrames, and the icon is centred in
        // the gap left of the panel.
        if (animFrame != -1)
            Screen.drawRegion(Image_Bullet, (((176 - doorTiles[19][2]) >> 1) - doorTiles[hudFrames[animFrame]][2]) >> 1,
                              220 - doorTiles[hudFrames[animFrame]][3] - 1, doorTiles[hudFrames[animFrame]][2], doorTiles[hudFrames[animFrame]][3],
                              doorTiles[hudFrames[animFrame]][0], doorTiles[hudFrames[animFrame]][1], 0);
        if (gameState == 11)
            Screen.drawRegion(Image_Bullet, (((176 - doorTiles[19][2]) >> 1) - doorTiles[hudFrames[4]][2]) >> 1,
                              220 - doorTiles[hudFrames[4]][3] - 1, doorTiles[hudFrames[4]][2], doorTiles[hudFrames[4]][3],
                              doorTiles[hudFrames[4]][0], doorTiles[hudFrames[4]][1], 0);
        // The warning icon shows for 4 ticks out of every 8 and sits in the gap right of the
        // panel, mirroring the left icon.
        if ((warningOn) && ((animCounter & 7) < 4))
            Screen.drawRegion(Image_Bullet, 176 - ((((176 - doorTiles[19][2]) >> 1) - doorTiles[18][2]) >> 1)
                    - doorTiles[18][2], 220 - doorTiles[18][3] - 1, doorTiles[18][2], doorTiles[18][3],
                    doorTiles[18][0], doorTiles[18][1], 0);
    }

    /**
     * Picks a frame from kind and its state fields, draws any rope or line effect for that kind,
     * then draws the sprite. For kind 9 it also runs the tip's hit tests and advances bombState.
     */
    static final void drawObject(int x, int y, int dir, int kind)
    {
        int pad = 0;
        int shiftY = drawOffsetY;
        int frame = 0;
        if (kind == 2)
            frame = (animFrame3 >> 1) % 6 + 1;
        if (kind == 1)
            frame = 7;
        if (kind == 3)
            frame = 11;
        if (kind == 4)
            frame = 12;
        if (kind == 5)
            frame = 13;
        if (kind == 8)
        {
            frame = 23;
            if (lifeCount < 6)
                frame = 10;
        }
        if (kind == 6)
        {
            frame = 14;
            // diveTimer values 4 and 5 give frame 15, 2 and 3 give 16, 0 and 1 give 17, and any
            // other value keeps 14.
            if (diveTimer >> 1 == 2)
                frame = 15;
            if (diveTimer >> 1 == 1)
                frame = 16;
            if (diveTimer >> 1 == 0)
                frame = 17;
        }
        if (kind == 7)
        {
            frame = 18;
            if (bulletState == 7)
                frame = 19;
            if (bulletState == 6)
                frame = 20;
            // The checks run in order so the smaller thresholds win: bulletState below 2 gives
            // frame 22 and 2 to 5 gives 21.
            if (bulletState < 6)
                frame = 21;
            if (bulletState < 2)
                frame = 22;
        }
        if (kind == 9)
        {
            frame = 9;
            if (bombState == 9)
                frame = 7;
            if (bombState == 8)
                frame = 8;
        }
        if (kind == 12)
        {
            frame = 9;
            if (kind12State == 5)
                frame = 7;
            if (kind12State == 4)
                frame = 8;
        }
        if (kind == 16)
        {
            frame = 26;
        }
        if (kind == 10)
        {
            frame = 37;
        }
        if (kind == 15)
        {
            frame = 25;
        }
        if (kind == 11)
        {
            frame = 26;
        }
        if (kind == 13)
        {
            // Frames 1 to 4, each held for four animFrame3 ticks.
            frame = (animFrame3 >> 2) % 4 + 1;
        }
        if(kind == 17){
            frame = 6;
        }
        if (kind == 14)
        {
            frame = 0;
        }
        // Multiplying by 32 and then dividing by 32 gives back the stored short offset unchanged.
        int spriteX = -((objectFrames[frame][4] * 32) / 32);
        int spriteY = -((objectFrames[frame][5] * 32) / 32);
        int offsetX = 0;
        int offsetY = 0;
        short frameWidth = objectFrames[frame][2];
        int frameHeight = 0;
        int pivotX = objectFrames[frame][6];
        short pivotY = objectFrames[frame][7];
        // mirror the sprite offsets when facing left
        if (dir == 0)
        {
            // When dir is 0, the offset and the pivot are reflected across the frame width, so the
            // pivot stays on the same visual point.
            spriteX = -((frameWidth * 32) / 32) - spriteX;
            pivotX = ((frameWidth * 32) / 32) - pivotX;
        }
        int baseX = x + offsetX;
        int baseY = y + shiftY;
        // Only bombState 0 to 6 index waveOffsets. Other values skip the tip logic entirely.
        if ((kind == 9) && (bombState >= 0) && (bombState < 7))
        {
            if (dir == 1)
                bobPhase = baseX + spriteX + pivotX + waveOffsets[bombState];
            else
                bobPhase = (baseX + spriteX + pivotX) - waveOffsets[bombState];
            bobTimer = baseY + spriteY + pivotY;
            for (int i = 0; i < cellCount; i++)
            {
                // The grid uses 32-pixel cells. (bobTimer + 16) / 32 rounds the tip to the nearest
                // row and allows one row either side. The column centre must be within 16 pixels.
                if (Screen.abs(getY(i) - ((bobTimer + 16) / 32)) <= 1 && Screen.abs(getX(i) * 32 + 16 - bobPhase) < 16)
                {
                    // flashTimer is cleared after the first toggle, so one flash toggles at most
                    // one cell, whichever type matches first in index order.
                    if ((flashTimer == 1) && (getType(i) == 4))
                    {
                        toggleCellsAt(i);
                        flashTimer = 0;
                    }
                    if ((flashTimer == 1) && (getType(i) == 5))
                    {
                        toggleLinked(i);
                        flashTimer = 0;
                    }
                }
            }
            if (dir == 1)
                Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, bobPhase, bobTimer, -1);
            else
                Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, bobPhase, bobTimer, -1);
            drawSpriteFrame(29, bobPhase, bobTimer, 0, Image_Bullet, doorTiles);
            // The boost frame is drawn once and then cleared. It is set further down after a hit,
            // so it shows on the next draw.
            if (boostTimer != 0)
            {
                drawSpriteFrame(90, bobPhase, bobTimer, 0, Image_Bullet, doorTiles);
                boostTimer = 0;
            }
            // On a set tile the tip moves to the state named by nextIndex, so that table must keep
            // every entry within the range waveOffsets accepts.
            if (isTileSet(bobPhase, bobTimer))
                bombState = nextIndex[bombState];
            int hit;
            // Enemies whose action is 10 are ignored by the tip.
            if ((hit = findEnemyAt(bobPhase, bobTimer)) != -1 && enemyAction[hit] != 10)
            {
                // Non-type-2 enemies are always damaged, and enemyAlive is cleared first when they
                // are not attacking. Type 2 takes damage only when hitFlag is 1.
                if (enemyType[hit] != 2)
                {
                    if (attacking[hit] == 0)
                        enemyAlive[hit] = 0;
                    damageEnemy(hit);
                } else
                if (hitFlag == 1)
                    damageEnemy(hit);
                // bombState advances after any enemy contact, even a type 2 hit that dealt no
                // damage.
                bombState = nextIndex[bombState];
                if (hitFlag == 1)
                    boostTimer = 1;
            }
        }
        // The + operators bind before >>, so these coordinates are the midpoint between the pivot
        // and the target. Example: pivot x 100 and targetX 140 give 120.
        if (((kind == 10) || (kind == 15)) && divePhase <= 1)
        {
            if (dir == 1)
                Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, baseX + spriteX + pivotX + targetX >> 1,
                        baseY + spriteY + pivotY + targetY >> 1, -1);
            else
                Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, baseX + spriteX + pivotX + targetX >> 1,
                        baseY + spriteY + pivotY + targetY >> 1, -1);
            drawSpriteFrame(29, baseX + spriteX + pivotX + targetX >> 1, baseY + spriteY + pivotY + targetY >> 1, 0, Image_Bullet, doorTiles);
        }

        if (kind == 16){
            if (divePhase == 8){
                if (dir == 1)
                    Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, baseX + spriteX + pivotX + targetX >> 1,
                            baseY + spriteY + pivotY + targetY >> 1, -1);
                else
                    Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, baseX + spriteX + pivotX + targetX >> 1,
                            baseY + spriteY + pivotY + targetY >> 1, -1);
                drawSpriteFrame(29, baseX + spriteX + pivotX + targetX >> 1, baseY + spriteY + pivotY + targetY >> 1, 0, Image_Bullet, doorTiles);
            }else{
                if (dir == 1)
                    Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, targetX, targetY, -1);
                else
                    Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, targetX, targetY, -1);
                // outroTimer is capped at 5, so the frames run from 42 to 47 and then hold on 47.
                // Kinds 16 and 11 both advance it once per draw.
                drawSpriteFrame(42 + outroTimer, targetX + 16, targetY - 16, 0, Image_Bullet, doorTiles);
                outroTimer++;
                if (outroTimer > 5)
                    outroTimer = 5;
            }
        }

        if (kind == 11)
        {
            if (dir == 1)
                Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, targetX, targetY, -1);
            else
                Screen.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, targetX, targetY, -1);
            drawSpriteFrame(42 + outroTimer, targetX + 16, targetY - 16, 0, Image_Bullet, doorTiles);
            outroTimer++;
            if (outroTimer > 5)
                outroTimer = 5;
        }
        if (kind == 13 || kind == 14 || kind == 17){
            if (kind == 14) {
                drawSpriteFrame(0, baseX, baseY + (animFrame3 >> 1 & 1), dir, Image_hud, hudTiles);
                drawSpriteFrame(5, baseX, baseY + (animFrame3 >> 1 & 1), dir, Image_hud, hudTiles);
            } else {
                drawSpriteFrame(frame, baseX, baseY, dir, Image_hud, hudTiles);
            }
        }else if (kind == 10)
        {
            // This is (6 - divePhase) >> 1. Example: divePhase 0 gives group 3, 2 gives 2, and 6
            // gives 0.
            drawSpriteGroup(6 - divePhase >> 1, baseX, baseY, dir, Image_13, objectFrames, kind10Seq);
        } else
        {
            if (kind == 16)
            {
                drawSpriteGroup(8 - divePhase, baseX, baseY, dir, Image_13, objectFrames, kind16Seq);
            } else
            {
                if (kind == 15)
                {
                    drawSpriteGroup(6 - divePhase >> 1, baseX, baseY, dir, Image_13, objectFrames, kind15Seq);
                } else
                {
                    if (kind == 11)
                    {
                        // pick the aim frame from the current angle
                        int aimFrame = 0;
                        // The aim frame is picked from angle >> 8, an arithmetic shift that rounds
                        // toward negative infinity. Facing 1: 10 and above gives 3, 4 to 9 gives
                        // 2, -10 to 3 gives 1, and below -10 gives 0. The other facing uses the
                        // negated bounds.
                        if (facing == 1)
                        {
                            aimFrame = 3;
                            if ((angle >> 8) < 10)
                                aimFrame = 2;
                            if ((angle >> 8) <= 3)
                                aimFrame = 1;
                            if ((angle >> 8) < -10)
                                aimFrame = 0;
                        } else
                        {
                            aimFrame = 3;
                            if ((angle >> 8) > -10)
                                aimFrame = 2;
                            if ((angle >> 8) >= -3)
                                aimFrame = 1;
                            if ((angle >> 8) > 10)
                                aimFrame = 0;
                        }
                        drawSpriteGroup(aimFrame, baseX, baseY, dir, Image_13, objectFrames, kind11Seq);
                    } else
                    {
                        drawSpriteFrame(frame, baseX, baseY, dir, Image_13, objectFrames);
                    }
                }
            }
        }
    }

    /**
     * Handles the two cutscenes for stage-table rows (5, 3) and (5, 2). It is called once per
     * frame and advances by fixed steps per call.
     */
    static final void updateCutscene(){
        if (MenuData.stageTable[stageIndex][0] == 5 && MenuData.stageTable[stageIndex][1] == 3) {
            if (cutsceneStep == 1) {
                // The sprite rises 2 pixels per call. Once cutsceneY is negative the end block
                // below runs on every call, since nothing here changes cutsceneStep.
                cutsceneY -= 2;
                drawTextBox(44, 110, 88, 1, 1, 0, canvas,
                        menuItems[findPageIndex(59)]);
                if (cutsceneY < 0) {
                    cutsceneD = 1;
                    cutsceneC = 7;
                    cutsceneB = 1;
                    bonusLevel = 1;
                    endCounter = 0;
                    Screen.saveRecord("AR");
                }
            }
            // The sprite is re-anchored 64 pixels right of anchorX on every call.
            playerX = anchorX + 64;
            drawSpriteGroup(0, playerX, cutsceneY, 0, type12Image, type12Frames, cutsceneSeq);
        }
        if (MenuData.stageTable[stageIndex][0] == 5 && MenuData.stageTable[stageIndex][1] == 2) {
            // This counter is checked before step 1 can become 2, so the count starts on the call
            // after the sprite lands. About 55 further calls pass before the stage ends.
            if (cutsceneStep >= 2) {
                cutsceneStep++;
                if (cutsceneStep > 56) {
                    exitTriggered = 1;
                    stageIndex++;
                    cutsceneD = 1;
                    cutsceneC = 7;
                    cutsceneB = 1;
                    bonusLevel = 1;
                }
            }
            if (cutsceneStep == 1) {
                // It descends 8 pixels per call, but only while playerY is under 200. It stops
                // once cutsceneY reaches 130.
                if (cutsceneY < 130) {
                    if (playerY < 200) cutsceneY += 8;
                } else {
                    cutsceneStep = 2;
                    if (soundOn == 1)
                        Screen.updateLabel(labels[1], 1);

                }
            }
            if (cutsceneStep != 0) {
                // The sprite is placed 80 pixels toward the screen centre side and mirrored when
                // playerX is past 156.
                if (playerX > 156) {
                    drawSpriteGroup(0, playerX - 80, cutsceneY, 1, type12Image, type12Frames, cutsceneSeq);
                    return;
                }
                drawSpriteGroup(0, playerX + 80, cutsceneY, 0, type12Image, type12Frames, cutsceneSeq);
            }
        }
    }

    /**
     * Up to three layers are drawn in order from frames[0] to frames[2]. A value of -1 skips a
     * layer, and useEffects picks the Image_Bullet sheet for that layer.
     */
    static final void drawEntity(int index, int x, int y, int dir, int state, int type)
    {
        int pad = 0;
        int shiftY = drawOffsetY;
        int frames[] = {
            0, -1, -1
        };
        int useEffects[] = {
            0, 0, 0
        };
        if (type == 12 || type == 8) {
            // These sheets face the other way, so dir is flipped.
            drawSpriteFrame(0, x + pad, y + shiftY, dir ^ 1, type12Image, type12Frames);
        }
        if (type == 10) {
            drawSpriteFrame(0, x + pad, y + shiftY, dir ^ 1, type3Image, type3Frames);
        }
        if (type == 3)
        {
            frames[0] = 3;
            // The later checks override earlier ones, so enemyAction 6 decides the frame whatever
            // the state is.
            if (state == 11)
            {
                if (enemyAnim[index] >= 4)
                {
                    frames[0] = 5;
                    frames[1] = 7;
                } else
                {
                    frames[0] = 4;
                }
            }
            if (state == 4)
            {
                frames[0] = 10;
                if (enemyFlags[index] > 1)
                    frames[0] = 9;
            }
            if (state == 7)
                frames[0] = 8;
            if (enemyAction[index] == 6)
            {
                frames[0] = 1;
                if (enemyAnim[index] == 3)
                    frames[0] = 2;
                if (enemyAnim[index] < 3)
                    frames[0] = 3;
            }
            for (int i = 0; i < 3; i++)
                if (frames[i] != -1)
                    drawSpriteFrame(frames[i], x + pad, y + shiftY, dir ^ 1, type3Image, type3Frames);
            // The health bar is 16 pixels at enemyAlive 100. Example: 50 gives 8 pixels, placed 55
            // above y and nudged by facing.
            if (enemyAlive[index] != 0)
            {
                drawSpriteFrame(13, x, y, dir, Image_Bullet, doorTiles);
                if (dir == 0)
                    Screen.fillRect(x - Screen.cameraX - 7, y - Screen.cameraY - 55,
                            (16 * enemyAlive[index]) / 100, 5, 0xffff0000);
                else
                    Screen.fillRect(x - Screen.cameraX - 9, y - Screen.cameraY - 55,
                            (16 * enemyAlive[index]) / 100, 5, 0xffff0000);
            }
        }
        if (type == 4)
            drawSpriteFrame(0, x + pad, y + shiftY, dir, type4Image, type4Frames);
        if (type == 9)
            drawSpriteFrame(0, x + pad, y + shiftY, dir, type9Image, type9Frames);
        if (type == 11)
            drawSpriteFrame(0, x + pad, y + shiftY, dir, type11Image, type11Frames);
        if (type == 5)
        {
            frames[0] = 0;
            if (state == 2)
                frames[0] = 1 + (animFrame3 >> 1) % 5;
            if (state == 4)
                frames[0] = 11;
            if (state == 3)
            {
                frames[0] = 0;
                frames[1] = 12;
                if (enemyAnim[index] == 2)
                    frames[1] = 13;
                if (enemyAnim[index] == 1)
                    frames[1] = 14;
            }
            if (state == 6)
            {
                frames[0] = 7;
                if (enemyAnim[index] < 5)
                    frames[0] = 8;
                if (enemyAnim[index] < 3)
                    frames[0] = 9;
                if (enemyAnim[index] == 1)
                    frames[0] = index;
            }
            if (state == 7)
                frames[0] = 10;
            for (int i = 0; i < 3; i++)
                if (frames[i] != -1)
                    drawSpriteFrame(frames[i], x + pad, y + shiftY, dir ^ 1, type5Image, type5Frames);
            if (enemyAlive[index] != 0)
            {
                drawSpriteFrame(13, x, y, dir, Image_Bullet, doorTiles);
                // This enemy's bar is always drawn at full width.
                if (dir == 0)
                    Screen.fillRect(x - Screen.cameraX - 7, y - Screen.cameraY - 55,
                            16, 5, 0xffff0000);
                else
                    Screen.fillRect(x - Screen.cameraX - 9, y - Screen.cameraY - 55,
                            16, 5, 0xffff0000);
            }
        }
        if (type == 6)
        {
            // The trail copies step 3 entries along the sequence and 2 pixels apart, at half the
            // animation rate.
            drawSpriteGroup(animCounter, x + pad, y + shiftY, dir, type6Image, type6Frames, type6Seq);
            drawSpriteGroup(animCounter >> 1, x + pad, y + shiftY, dir, type6Image, type6Frames, type6TrailSeq);
            drawSpriteGroup((animCounter >> 1) + 3, x + pad - 2, y + shiftY, dir, type6Image, type6Frames, type6TrailSeq);
            drawSpriteGroup((animCounter >> 1) + 6, x + pad + 2, y + shiftY, dir, type6Image, type6Frames, type6TrailSeq);
            drawSpriteGroup((animCounter >> 1) + 9, x + pad + 4, y + shiftY, dir, type6Image, type6Frames, type6TrailSeq);
        }
        if (type == 2)
        {
            if (attacking[index] == 0)
            {
                if (state == 4)
                {
                    drawSpriteGroup(enemyFlags[index], x + pad, y + shiftY, dir, type2Image, type2Frames, type2Seq);
                    drawSpriteGroup(enemyOverlay[index], x + pad, y + shiftY, dir, Image_Bullet, doorTiles, type2OverlaySeq);
                }
                // State 7 draws the body here and also the top overlay below.
                if (state == 1 || state == 7)
                    drawSpriteGroup(enemyFlags[index], x + pad, y + shiftY, dir, type2Image, type2Frames, type2Seq);
                if (state == 2)
                    drawSpriteGroup(enemyFlags[index], x + pad, y + shiftY, dir, type2Image, type2Frames, type2Seq);
                if (state == 7)
                {
                    // The overlay index counts up as enemyAnim counts down from 98.
                    drawSpriteGroup(98 - enemyAnim[index], x + pad, (y + shiftY) - 32, dir, Image_Bullet, doorTiles, type2TopSeq);
                    drawSpriteGroup((98 - enemyAnim[index]) + 3, x + pad, (y + shiftY) - 32, dir, Image_Bullet, doorTiles, type2TopSeqShifted);
                }
            } else
            {
                if (state == 1)
                    if (enemyFlags[index] == 0)
                        drawSpriteGroup(animCounter & 3, x + pad, y + shiftY, dir, type2Image, type2Frames, type2FlagClearSeq);
                    else
                        drawSpriteGroup(animCounter & 3, x + pad, y + shiftY, dir, type2Image, type2Frames, type2FlagSetSeq);
                if (state == 2)
                    drawSpriteGroup(enemyFlags[index], x + pad, y + shiftY, dir, type2Image, type2Frames, type2ActiveSeq);
            }
            if (enemyAlive[index] != 0)
            {
                drawSpriteFrame(13, x, y, dir, Image_Bullet, doorTiles);
                if (dir == 0)
                    Screen.fillRect(x - Screen.cameraX - 7, y - Screen.cameraY - 55,
                            (16 * enemyAlive[index]) / 100, 5, 0xffff0000);
                else
                    Screen.fillRect(x - Screen.cameraX - 9, y - Screen.cameraY - 55,
                            (16 * enemyAlive[index]) / 100, 5, 0xffff0000);
            }
        }
        if (type == 0 || type == 7)
        {
            if (enemyAlive[index] != 0)
            {
                frames[2] = 13;
                useEffects[2] = 1;
            }
            if (state == 2)
                frames[0] = (animFrame3 >> 1) % 5;
            if (state == 3)
            {
                frames[0] = 0;
                frames[1] = 5;
            }
            if (state == 4)
            {
                // enemyFlags 4 gives frame 7 and 1 gives frame 10. Frames 9 to 12 of the effect
                // sheet cycle every tick once flags are 1 or less and there is no overlay.
                frames[0] = 7 + (4 - enemyFlags[index]);
                if (enemyFlags[index] <= 1 && enemyOverlay[index] == 0)
                {
                    frames[1] = 9 + (animFrame3 & 3);
                    useEffects[1] = 1;
                }
            }
            if (state == 5)
                frames[0] = 11;
            if (state == 10)
                frames[0] = 11;
            if (state == 6)
                frames[0] = 12;
            if (state == 7)
            {
                frames[0] = 13;
                frames[1] = 14;
            }
            int drawX = x + pad;
            int drawY = y + shiftY;
            for (int i = 0; i < 3; i++)
            {
                if (frames[i] != -1)
                {
                    if (useEffects[i] == 0)
                        drawSpriteFrame(frames[i], drawX, drawY, dir, type0Image, type0Frames);
                    else
                        drawSpriteFrame(frames[i], drawX, drawY, dir, Image_Bullet, doorTiles);
                }
            }
            // Unlike other types, this bar is drawn even when enemyAlive is 0, at zero width.
            if (dir == 0)
                Screen.fillRect(drawX - Screen.cameraX - 7, drawY - Screen.cameraY - 55,
                        (16 * enemyAlive[index]) / 100, 5, 0xffff0000);
            else
                Screen.fillRect(drawX - Screen.cameraX - 9, drawY - Screen.cameraY - 55,
                        (16 * enemyAlive[index]) / 100, 5, 0xffff0000);
        }
        if (type == 20)
        {
            // State 9 draws nothing. In every other state layer 0 always draws frame 0.
            if (state == 9)
                return;
            if (state == 1 || state == 2 || state == 8){
                frames[1] = 1 + (animFrame3 >> 1) % 3;
            }
            if (state == 3)
            {
                frames[1] = 1 + (animFrame3 >> 1) % 3;
                // The frames from 4 to 6 change on every tick, unlike layer 1, which changes every
                // two ticks.
                frames[2] = 4 + animFrame3 % 3;
            }
            int drawX = x + pad;
            int drawY = y + shiftY;
            for (int i = 0; i < 3; i++)
                if (frames[i] != -1)
                    if (useEffects[i] == 0)
                        drawSpriteFrame(frames[i], drawX, drawY, dir, type20Image, type20Frames);
                    else
                        drawSpriteFrame(frames[i], drawX, drawY, dir, Image_Bullet, doorTiles);

        }
    }
}
