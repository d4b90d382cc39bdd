/*
 * Holds the whole game as static fields of one final class and runs it as a set of modes.
 * renderFrame dispatches each frame on currentMode to the splash, menu, loading-screen or level
 * code. nextMode and beginMode move pendingMode into currentMode, releasing the old mode's assets
 * and loading the new one's while busy is set. Resources come from packed NFO/DAT directories read
 * by loadPackedFile, loadTileMap and loadShortArray, and a level's entities live in buffer as
 * nine-byte records read through getType and its siblings. In a level, drawGame calls
 * tickEntities, updateInteraction, updatePlayer, updateEnemies and updateShots before drawing, and
 * all of them share the player, enemy-slot, shot-slot and message fields declared at the end.
 * flushScreen and showLoadingProgress repaint with currentMode briefly switched to 99 or 4, so a
 * load can show progress partway through a call.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


// Static game state together with saving and loading it, looking up packed
// resource files, and switching between the game's modes.
final class GameState2 {

    /**
     * Reads the fields in exactly the order saveState writes them: five ints, the six codesUsed
     * entries, then extrasUnlocked and hasExtras, which is 13 ints or 52 bytes in all. Any
     * exception, including a stream that ends early, is swallowed. Fields read before the failure
     * keep their new values and the rest keep whatever they held, so a short record gives a
     * partial restore rather than an error.
     */
    static final void loadState(DataInputStream is) throws IOException {
        try {
            selectedGadget = is.readInt();
            gadgetCount = is.readInt();
            hitFlag = is.readInt();
            gameInProgress = is.readInt();
            levelIndex = is.readInt();
            // Six entries, matching the length of codesUsed.
            for(int i = 0; i < 6; i++)
                codesUsed[i] = is.readInt();
            extrasUnlocked = is.readInt();
            hasExtras = is.readInt();
        } catch(Exception e) {
        }
    }

    /**
     * Writes the same 13 ints in the same order loadState reads them. Adding or reordering a field
     * means changing both methods together, or older saved data would be read into the wrong
     * fields. Exceptions from the writes are caught here, so the declared IOException never
     * reaches the caller from these writes.
     */
    static final void saveState(DataOutputStream os) throws IOException {
        try {
            os.writeInt(selectedGadget);
            os.writeInt(gadgetCount);
            os.writeInt(hitFlag);
            os.writeInt(gameInProgress);
            os.writeInt(levelIndex);
            for(int i = 0; i < 6; i++)
                os.writeInt(codesUsed[i]);
            os.writeInt(extrasUnlocked);
            os.writeInt(hasExtras);
        } catch(Exception e) {
        }
    }

    /**
     * Stops the five effect players and the menu tune, skipping null slots. Unlike reloadMusic it
     * keeps the player objects and leaves songsLoaded alone, so a later playSound can reuse them
     * without loading anything.
     */
    static final void stopMusic() {
        if(sounds[0] != null)
            GameCanvas.stopSound(sounds[0]);
        if(sounds[1] != null)
            GameCanvas.stopSound(sounds[1]);
        if(sounds[2] != null)
            GameCanvas.stopSound(sounds[2]);
        if(sounds[3] != null)
            GameCanvas.stopSound(sounds[3]);
        if(sounds[4] != null)
            GameCanvas.stopSound(sounds[4]);
        if(menuTune != null)
            GameCanvas.stopSound(menuTune);
    }

    /**
     * Clears songsLoaded first so the next loadMusic builds every player again. Each slot takes
     * the result of releaseSound rather than being left pointing at the freed player.
     */
    static final void reloadMusic() {
        songsLoaded = 0;
        if(sounds[0] != null)
            sounds[0] = GameCanvas.releaseSound(sounds[0]);
        if(sounds[1] != null)
            sounds[1] = GameCanvas.releaseSound(sounds[1]);
        if(sounds[2] != null)
            sounds[2] = GameCanvas.releaseSound(sounds[2]);
        if(sounds[3] != null)
            sounds[3] = GameCanvas.releaseSound(sounds[3]);
        if(sounds[4] != null)
            sounds[4] = GameCanvas.releaseSound(sounds[4]);
        if(menuTune != null)
            menuTune = GameCanvas.releaseSound(menuTune);
    }

    /**
     * Builds all six players once. songsLoaded keeps this from loading again until reloadMusic
     * clears it, so callers such as loadLevel, loadMenuAssets, runLoadingScreen and the pause menu
     * can call it freely. The flushScreen calls between pairs of loads repaint in mode 99, so the
     * loading dots move on while the files load.
     */
    static final void loadMusic() {
        if(songsLoaded == 0) {
            flushScreen();
            // How the slots are used: sounds[0] plays when a type 2 enemy dies, sounds[1] for a
            // type 0 shot and the landing in the level row 5, 2 cutscene, sounds[2] for damage
            // taken or dealt, sounds[3] at a locked door and sounds[4] when a type 6 entity
            // triggers a type 7.
            sounds[0] = GameCanvas.loadSound("/s/e.mid");
            sounds[1] = GameCanvas.loadSound("/s/s.mid");
            flushScreen();
            sounds[2] = GameCanvas.loadSound("/s/g.mid");
            sounds[3] = GameCanvas.loadSound("/s/c.mid");
            flushScreen();
            sounds[4] = GameCanvas.loadSound("/s/a.mid");
            menuTune = GameCanvas.loadSound("/s/tune.mid");
            songsLoaded = 1;
        }
    }

    /**
     * The values passed to showLoadingProgress rise from 10 to 100 between batches of loads.
     */
    static final void loadAssets() {
        // loadOperatorProperties sets hasOperatorMenu, which loadMenuAssets and the main menu's
        // item count read later. So it must run before the menu mode is first entered.
        loadOperatorProperties();
        GameCanvas.loadRecord("AR");
        // targetFps also caps the frame rate that drawRotatingGrid divides by. At this value the
        // grid advances by (224 << 5) / 14 = 512 each frame when the device runs at the cap.
        GameCanvas.targetFps = 14;
        GameCanvas.repaintCanvas();
        loadMusic();
        showLoadingProgress(10);
        animDataA = loadShortArray("/AMA");
        animDataD = loadShortArray("/AAD");
        showLoadingProgress(20);
        animDataU = loadShortArray("/AAU");
        swingAnim = loadShortArray("/S");
        showLoadingProgress(30);
        smokeAnim = loadShortArray("/sA");
        rocksAnim = loadShortArray("/R");
        showLoadingProgress(40);
        bossFrames = loadShortArray("/YH");
        loadShortArray("/YS");
        showLoadingProgress(50);
        mechaAttackAnim = loadShortArray("/SF");
        mechaAttackAnim2 = loadShortArray("/SF2");
        showLoadingProgress(60);
        bulletDefs = loadShortArray("/B");
        mechaWalkAnim = loadShortArray("/MW");
        mechaAttackWalkAnim = loadShortArray("/MFW");
        smallFrames = loadShortArray("/Sp");
        largeFrames = loadShortArray("/Sp2");
        showLoadingProgress(70);
        squidTrailAnim = loadShortArray("/L");
        squidAnim = loadShortArray("/H");
        dripAnim = loadShortArray("/W");
        showLoadingProgress(80);
        MathUtil.init();
        showLoadingProgress(100);
    }

    /**
     * Builds a little-endian int, with b0 as the lowest byte. Each byte is masked with 0xff before
     * shifting, so a negative byte does not sign-extend into the higher bits. Example: bytes 0xFF,
     * 0, 0, 0 give 255 rather than -1, and 0x10, 0x01, 0, 0 give 272.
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
        StringBuffer entryName = new StringBuffer(1);
        // nfoBuffer is a shared 51200-byte scratch area. It first holds the NFO directory and then
        // the whole DAT file, and it is set back to null before each return, so every call
        // allocates a fresh one.
        if (nfoBuffer == null)
            nfoBuffer = new byte[51200];
        // Directory layout as read below: the entry count sits in the first four bytes, and entry
        // k occupies bytes 4 + 56k to 59 + 56k. That is a four-byte offset, a four-byte size and a
        // name of up to 48 bytes that ends at the first zero byte, all little-endian.
        GameCanvas.readResource(dir + "/NFO", nfoBuffer);
        entryCount = bytesToInt(nfoBuffer[0], nfoBuffer[1], nfoBuffer[2], nfoBuffer[3]);
        for(pos = 0; pos < entryCount * 56; pos += 56) {
            offset = bytesToInt(nfoBuffer[pos + 0 + 4], nfoBuffer[pos + 1 + 4], nfoBuffer[pos + 2 + 4], nfoBuffer[pos + 3 + 4]);
            size = bytesToInt(nfoBuffer[pos + 0 + 8], nfoBuffer[pos + 1 + 8], nfoBuffer[pos + 2 + 8], nfoBuffer[pos + 3 + 8]);
            // Each entry's name is rebuilt from scratch. A zero byte ends it by pushing i past 48,
            // and backslashes become forward slashes, so stored names match callers' paths such as
            // "/Swim.d" or "/2_3.f".
            entryName.setLength(0);
            for(int i = 0; i < 48; i++)
                if (nfoBuffer[pos + 12 + i] == 0)
                    i = 999;
                else if ((char) nfoBuffer[pos + 12 + i] == '\\')
                    entryName.append('/');
                else
                    entryName.append((char) nfoBuffer[pos + 12 + i]);
            // On a match pos is set to a value other than entryCount * 56 and the loop is left, so
            // the not-found test below fails and offset and size keep this entry's values.
            if (entryName.toString().compareTo(name) == 0) {
                pos = 55944;
                break;
            }
        }
        // pos equals entryCount * 56 only when the loop ran to its end without a match. With
        // entryCount 0 that holds at once, so an empty directory also returns 0 bytes.
        if (pos == entryCount * 56) {
            nfoBuffer = null;
            return 0;
        }
        // The DAT file is read over the directory in the same buffer; offset and size were already
        // copied into locals. The copy then takes bytes offset to offset + size - 1, so bs must
        // hold at least size bytes and the entry must lie inside nfoBuffer.
        GameCanvas.readResource(dir + "/DAT", nfoBuffer);
        for(int i = 0; i < size; i++)
            bs[i] = nfoBuffer[i + offset];
        nfoBuffer = null;
        return size;
    }

    /**
     * Does the same NFO/DAT lookup as loadPackedFile, but always in /Defs, with a fresh 10240-byte
     * nfoBuffer, and returns null when the name is missing. The entry's bytes are read as
     * big-endian 16-bit values and packed eight to a row, so each row is one frame record.
     * drawSpriteFrame reads [0] to [3] as source x, y, width and height and [4], [5] as the draw
     * offset, and drawPlayer reads [6], [7] as the pivot.
     */
    static final short[][] loadTileMap(String name) {
        int entryCount = 0;
        int offset = 0;
        int pos = 0;
        int size = 0;
        StringBuffer entryName = new StringBuffer(1);
        nfoBuffer = new byte[10240];
        GameCanvas.readResource("/Defs/NFO", nfoBuffer);
        entryCount = bytesToInt(nfoBuffer[0], nfoBuffer[1], nfoBuffer[2], nfoBuffer[3]);
        for(pos = 0; pos < entryCount * 56; pos += 56) {
            offset = bytesToInt(nfoBuffer[pos + 0 + 4], nfoBuffer[pos + 1 + 4], nfoBuffer[pos + 2 + 4], nfoBuffer[pos + 3 + 4]);
            size = bytesToInt(nfoBuffer[pos + 0 + 8], nfoBuffer[pos + 1 + 8], nfoBuffer[pos + 2 + 8], nfoBuffer[pos + 3 + 8]);
            entryName.setLength(0);
            for(int i = 0; i < 48; i++)
                if (nfoBuffer[pos + 12 + i] == 0)
                    i = 999;
                else if ((char) nfoBuffer[pos + 12 + i] == '\\')
                    entryName.append('/');
                else
                    entryName.append((char) nfoBuffer[pos + 12 + i]);
            if (entryName.toString().compareTo(name) == 0) {
                pos = 55944;
                break;
            }
        }
        if (pos == entryCount * 56) {
            nfoBuffer = null;
            return null;
        }
        GameCanvas.readResource("/Defs/DAT", nfoBuffer);
        // Each row is 8 shorts of 2 bytes, so size >> 4 gives the row count: a 160-byte entry
        // gives 10 rows. i >> 3 picks the row and i & 7 the column, so value 11 lands in row 1,
        // column 3. With both bytes masked, bytes 0x01, 0x2C give 300.
        short[][] table = new short[size >> 4][8];
        for(int i = 0; i < size >> 1; i++)
            table[i >> 3][i & 0x7] = (short) ((nfoBuffer[(i << 1) + offset] & 0xff) << 8 | nfoBuffer[(i << 1) + offset + 1] & 0xff);
        nfoBuffer = null;
        return table;
    }

    /**
     * Another /Defs lookup, this time with its own local 10240-byte buffer instead of nfoBuffer,
     * returning null when the entry is missing. The result is an animation table for
     * drawSpriteGroup: [0] is the frame count, [1] the stride per frame, [2] the layout flag, and
     * the frame data starts at index 3.
     */
    static final short[] loadShortArray(String name) {
        int entryCount = 0;
        int offset = 0;
        int pos = 0;
        int size = 0;
        StringBuffer entryName = new StringBuffer(1);
        byte[] bs = new byte[10240];
        GameCanvas.readResource("/Defs/NFO", bs);
        entryCount = bytesToInt(bs[0], bs[1], bs[2], bs[3]);
        for(pos = 0; pos < entryCount * 56; pos += 56) {
            offset = bytesToInt(bs[pos + 0 + 4], bs[pos + 1 + 4], bs[pos + 2 + 4], bs[pos + 3 + 4]);
            size = bytesToInt(bs[pos + 0 + 8], bs[pos + 1 + 8], bs[pos + 2 + 8], bs[pos + 3 + 8]);
            entryName.setLength(0);
            for(int i = 0; i < 48; i++)
                if (bs[pos + 12 + i] == 0)
                    i = 999;
                else if ((char) bs[pos + 12 + i] == '\\')
                    entryName.append('/');
                else
                    entryName.append((char) bs[pos + 12 + i]);
            if (entryName.toString().compareTo(name) == 0) {
                pos = 55944;
                break;
            }
        }
        if (pos == entryCount * 56)
            return null;
        GameCanvas.readResource("/Defs/DAT", bs);
        // Values are big-endian shorts. The high byte is not masked, but the cast to short keeps
        // only the low 16 bits, so the result matches loadTileMap's decoding. Example: a 10-byte
        // entry gives 5 values, and bytes 0xFF, 0xFE give -2.
        short[] values = new short[size >> 1];
        for(int i = 0; i < size >> 1; i++)
            values[i] = (short) (bs[(i << 1) + offset] << 8 | bs[(i << 1) + offset + 1] & 0xff);
        return values;
    }

    /**
     * Commits pendingMode and loads that mode's assets with busy set, so renderFrame skips the
     * mode's per-frame logic while the load runs. Mode 1 loads the menu assets, 2 a level and 3
     * the title images. The one-second sleep comes before busy is cleared, so the mode's logic
     * stays off for a further second after loading ends.
     */
    static final void beginMode() {
        currentMode = pendingMode;
        busy = true;
        if (currentMode == 1)
            loadMenuAssets();
        if (currentMode == 2)
            loadLevel();
        if (currentMode == 3)
            loadTitleAssets();
        try {
            Thread.sleep(1000L);
        } catch(Exception e) {
        }
        busy = false;
    }

    /**
     * The per-frame entry point. Mode 99 draws the loading image with its dots. Modes 5 and 4 draw
     * the loading screen even while busy. Modes 1, 2 and 3 run only once busy is false. Because
     * flushScreen and showLoadingProgress switch currentMode to 99 or 4 around a repaint, this
     * method shows their screens while a load is still in progress.
     */
    static final void renderFrame() {
        Thread.yield();
        if (currentMode == 99) {
            GameCanvas.fillRect(0, 0, 176, 220, -16777216);
            // The image is loaded on the first mode 99 frame and then kept. Neither releaseLevel
            // nor unloadMenuAssets frees backgroundImage, so it stays loaded across modes.
            if (backgroundImage == null)
                backgroundImage = GameCanvas.loadImage("/hg");
            GameCanvas.drawImage(backgroundImage, 2, 2);
            // loadingDots cycles 0 to 3, so 1 to 4 dots are drawn at x = 20, 24, 28, 32.
            for(int i = 0; i < loadingDots + 1; i++)
                GameCanvas.fillRect(20 + (i << 2), 2, 2, 2, -6250336);
            // The dot counter advances once per mode 99 paint, which in practice means once per
            // flushScreen call.
            loadingDots++;
            loadingDots %= 4;
        } else {
            // Mode 5 is tested before the mode 2 branch. So when a select press in
            // runLoadingScreen switches currentMode to 2, drawGame already runs in the same frame,
            // provided busy is false.
            if (currentMode == 5)
                runLoadingScreen();
            if (currentMode == 4)
                drawLoadingScreen();
            if (!busy) {
                if (currentMode == 1)
                    runMenu();
                if (currentMode == 2)
                    drawGame();
                if (currentMode == 3)
                    runSplashScreen();
            }
        }
    }

    /**
     * Each branch sets only pendingMode, so at most one branch fires per call. Mode 1 leads to 2,
     * mode 3 leads to 1, and mode 2 leads to 1 unless nextLevel is 1, which repeats mode 2.
     */
    static final void nextMode() {
        if (currentMode == 1) {
            // unloadMenuAssets and releaseLevel set busy, and beginMode clears it after the next
            // mode has loaded. unloadTitleAssets leaves busy as it is.
            unloadMenuAssets();
            pendingMode = 2;
        }
        if (currentMode == 2) {
            releaseLevel();
            pendingMode = 1;
            // nextLevel is set by the level-exit paths: door 127, link 126, the level row 4, 9
            // hold and the row 5, 2 cutscene. So finishing a level goes straight to loading the
            // next one, while leaving from the pause menu, or ending on row 5, 3, returns to mode
            // 1.
            if (nextLevel == 1)
                pendingMode = 2;
        }
        if (currentMode == 3) {
            unloadTitleAssets();
            pendingMode = 1;
        }
    }

    /**
     * Only transitionType 1 does anything. It stops the music and, if a load is running, sleeps
     * six seconds; it then frees the players unless busy is still set. After that it pauses the
     * title mode, opens the pause menu at screen 10 for a running level, and pushes screen 3 in
     * the menu unless that screen is already showing. Screen 3's select reloads and restarts the
     * music.
     */
    static final void finishTransition(int transitionType) {
        if (transitionType == 1) {
            stopMusic();
            if (busy) {
                try {
                    Thread.sleep(6000L);
                } catch(Exception e) {
                }
            }
            Thread.yield();
            // Players freed here are rebuilt by the next loadMusic call. Screen 3, the pause
            // menu's resume item and runLoadingScreen all make that call.
            if (!busy)
                reloadMusic();
            if (currentMode == 3)
                paused = true;
            if (currentMode == 2 && !busy) {
                selectFont(0);
                paused = true;
                currentScreen = 10;
                screenDepth = 0;
            }
            if (currentMode == 1 && currentScreen != 3)
                pushScreen(3);
        }
    }



    /**
     * Runs one frame of a level. While paused it draws the pause menu over the rotating grid and
     * handles its keys: screen 10 and the screens 2 and 4 pushed from it. Otherwise it filters
     * input while a message shows, plays the curtain and level-end sequences, updates entities,
     * the player, enemies and shots, places the camera, and draws map, entities, enemies, player,
     * shots, message and HUD in that order. Each layer covers the ones drawn before it. The back
     * key pauses from the next frame on.
     */
    static final void drawGame() {

        // The fill colour -16777216 is 0xFF000000, the same value runMenu uses to clear its
        // background.
        GameCanvas.fillRect(0, 0, 176, 220, -16777216);

        if (paused) {

            GameCanvas.fillRect(0, 0, 176, 220, -16777216);

            // The help screen (4) gets a plain background. Every other pause screen draws the
            // rotating grid, which needs stripImage to be loaded.
            if (currentScreen != 4) {
                drawRotatingGrid();
            }

            if (currentScreen == 4) {
                // Two items. Item 1 leaves the screen; select on any other item advances textPage,
                // which wraps back to 0 at 4.
                drawMenuItems(11, 12, 2, 2);

                drawTextBox(8, 0, 160, 0, 1, 0, menuFont, pageTexts[findPageIndex(textPage + 55)]);
                // 65552 is 0x10010, the same select mask updatePlayer and tickEntities use, and 64
                // is the back mask. Both are tested on pressedKeys, the press set, whereas
                // updatePlayer reads held movement from currentKeys.
                if ((GameCanvas.pressedKeys & 65552) != 0) {
                    if (hoverItem == 1) {
                        popScreen();
                    } else {
                        textPage++;
                        if (textPage == 4) {
                            textPage = 0;
                        }
                    }
                }
                if ((GameCanvas.pressedKeys & 64) != 0) {

                    // Returning here ends the frame as soon as the screen is popped, so nothing
                    // below runs against the screen just left.
                    popScreen();
                    return;
                }
            } else if (currentScreen == 2) {
                // Screen 2 confirms leaving the level. Item 1 raises GameCanvas.modeDone, the same
                // flag the level-end path raises; item 0 goes back to the pause list.
                drawMenuItems(3, 4, 2, 0);

                if ((GameCanvas.pressedKeys & 65552) != 0) {
                    if (hoverItem == 1) {
                        GameCanvas.modeDone = true;

                        // flushScreen also zeroes pressedKeys, so the back test just below cannot
                        // fire on the same frame as the select.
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
                // Screen 10, the main pause list, has four items. Its labels start at 8 or at 36
                // depending on soundOn, so the sound item's text can show the current setting.
                if (soundOn == 0) {
                    drawMenuItems(7, 8, 4, 0);

                } else {
                    drawMenuItems(7, 36, 4, 0);

                }
                if ((GameCanvas.pressedKeys & 65552) != 0) {
                    // Item 0 resumes play. The players are rebuilt if the pause freed them, and
                    // clearing paused lets the next frame run the level update.
                    if (hoverItem == 0) {
                        loadMusic();
                        paused = false;
                    }
                    if (hoverItem == 2) {

                        textPage = 0;
                        pushScreen(4);

                    }
                    if (hoverItem == 3) {

                        pushScreen(2);

                    }
                    if (hoverItem == 1) {
                        // Toggling sound on builds the players. Toggling it off frees them with
                        // reloadMusic instead of only stopping them. Both branches return, so
                        // nothing else runs this frame.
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
            if (messageTimer != 0 || ((LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] == 3))) {
                // Level row 5, 3 is treated like an open message for input, so only select and
                // back reach the game there. resetKeys clears everything, and only the two saved
                // masks, 65552 and 64, are put back, which drops movement and action presses for
                // this frame.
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
            // Any nonzero phase drops all input for the frame. phase is set by a link target of
            // 125, by a type 5 enemy reaching a screen edge, or by the cutscene itself.
            if (phase >= 1) {
                GameCanvas.resetKeys();
            }
            // animTick is held while a message is shown or cutsceneTimer holds the camera on a
            // triggered type 12/15 entity.
            if (messageTimer == 0) {
                if (cutsceneTimer == 0) {
                    animTick++;
                }
            }
            // animCounter counts every unpaused level frame, message frames included. It also
            // serves as the level clock that the time rating reads, while animTick stops during
            // messages and only drives animations.
            animCounter++;

            // State 2 is the opening curtain. curtainStep counts from 7 down to 0 here, and the
            // bars drawn near the end of the frame narrow with it.
            if (curtainState == 2) {
                curtainStep--;
                if (curtainStep == 0) {
                    curtainState = 0;
                }
            }
            if (curtainState == 1) {
                // closing curtain transition
                curtainStep--;
                // Each bar grows from its side by 88 * (7 - curtainStep) / 7 px, so the two meet at
                // the screen centre (88 of 176) when curtainStep reaches 0; curtainStep 4 gives 37 px
                // each.
                GameCanvas.fillRect(0, 0, 88 * (7 - curtainStep) / 7, 220, -16777216);
                GameCanvas.fillRect(176 - 88 * (7 - curtainStep) / 7, 0, 88 * (7 - curtainStep) / 7, 220, -16777216);
                // At 0 the bars have met in the middle. Switching to state 2 with step 7 starts
                // the opening on the next frame. The level update is frozen during all seven
                // closing frames, because each of them returns early.
                if (curtainStep == 0) {
                    curtainStep = 7;
                    curtainState = 2;
                    return;
                }
                return;
            } else if (levelEnding != 0) {
                // The result screen appears only while a game is in progress and the player still
                // has energy and air. An ending that clears gameInProgress, as updateCutscene does
                // on row 5, 3, skips straight to modeDone.
                if (gameInProgress != 0 && energy > 0 && air > 0) {

                    // The mode (currentMode) is set to 6 only while the result is shown, then
                    // restored.
                    int savedMode = currentMode;
                    selectFont(0);
                    GameCanvas.fillRect(0, 0, 176, 220, -16777216);

                    // These waits spin on the wall clock inside one frame: three seconds with a
                    // par time, one second without. repaintCanvas is called once beforehand, so
                    // the black screen and the rating text stay visible during the wait.
                    long startTime = System.currentTimeMillis();
                    currentMode = 6;
                    // Column 4 of the row before levelIndex is read because levelIndex was already
                    // advanced when the exit fired. A value of -1 there means the level has no par
                    // time.
                    if (LevelTable.levelRows[levelIndex - 1][4] != -1) {
                        // rate the level time against its par time
                        GameState.align = 1;
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append((Object) pageTexts[findPageIndex(50)]);
                        // animCounter counts frames since runLoadingScreen reset it and is
                        // compared with the par at 100%, 150% and 200%. Example: par 300 gives
                        // limits 300, 450 and 600, so 520 frames picks text 52 and 700 frames
                        // picks text 51.
                        if (animCounter <= (LevelTable.levelRows[levelIndex - 1][4] * 100) / 100) {
                            GameCanvas.textBuffer.append((Object) pageTexts[findPageIndex(54)]);
                        } else if (animCounter <= (LevelTable.levelRows[levelIndex - 1][4] * 150) / 100) {
                            GameCanvas.textBuffer.append((Object) pageTexts[findPageIndex(53)]);
                        } else if (animCounter <= (LevelTable.levelRows[levelIndex - 1][4] * 200) / 100) {
                            GameCanvas.textBuffer.append((Object) pageTexts[findPageIndex(52)]);
                        } else {
                            GameCanvas.textBuffer.append((Object) pageTexts[findPageIndex(51)]);
                        }
                        GameCanvas.drawText(menuFont, 88, 110);
                        GameCanvas.repaintCanvas();
                        while (true) {
                            if (GameCanvas.abs((int) (startTime - System.currentTimeMillis())) >= 3000) {
                                break;
                            }
                        }
                    } else {
                        GameCanvas.repaintCanvas();
                        while (GameCanvas.abs((int) (startTime - System.currentTimeMillis())) < 1000) {
                        }
                    }
                    // During the wait currentMode is 6, which matches no branch in renderFrame, so
                    // the repaint shows the result without running drawGame again. Restoring the
                    // saved mode lets nextMode see mode 2 afterwards.
                    currentMode = savedMode;

                }


                // modeDone ends the level mode. levelEnding is cleared so that the next frame does
                // not run this block a second time.
                GameCanvas.modeDone = true;

                flushScreen();

                levelEnding = 0;
                return;
            } else {
                // The order matters. Entities update first, because they set doorTarget,
                // standingEntity and the anchors that updatePlayer reads. Pending links come next,
                // then the player (skipped once exitTriggered is set), then enemies, which rebuild
                // meleeTarget, then shots. The whole update waits while a message shows, and the
                // last three also wait while cutsceneTimer is positive.
                if (messageTimer == 0) {
                    tickEntities();
                    updateInteraction();
                    if (cutsceneTimer <= 0) {
                        if (!exitTriggered) {
                            updatePlayer(true);
                        }
                        updateEnemies(true);
                        updateShots();
                    }
                }
                // A non-zero skipDraw ends the frame after the update and skips drawing once.
                if (skipDraw != 0) {
                    skipDraw = 0;
                    return;
                }
                // Camera priority: with phase 2 or more the camera follows enemy slot 0, and a
                // type 1 message moves it to the message point with a second call. Only if neither
                // applies does the cutscene target or the player placement run, with the player
                // placement aimed 48 px above the feet.
                boolean cameraSet = false;
                if (phase >= 2) {
                    GameCanvas.moveCamera(enemyX[0], enemyY[0], 1);
                    // When enemy 0 is below y 280, a second call with y 280 follows the first,
                    // holding the camera's target height at 280.
                    if (enemyY[0] > 280) {
                        GameCanvas.moveCamera(enemyX[0], 280, 1);
                    }
                    cameraSet = true;
                }
                if (messageTimer != 0 && messageKinds[messageId] == 1) {
                    GameCanvas.moveCamera(messageX, messageY, 2);
                    cameraSet = true;
                }
                if (!cameraSet) {
                    if (cutsceneTimer != 0) {
                        GameCanvas.moveCamera(cutsceneCameraX, cutsceneCameraY, 1);
                    } else if (cameraShake == 0) {
                        GameCanvas.moveCamera(playerX, playerY - 48, 1);
                        // On level row 5, 2 the camera's target y is held at 280 once the player
                        // is more than 328 px down. The same stage kills the player below y 288 in
                        // updatePlayer.
                        if (LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] == 2 && (playerY - 48) > 280) {
                            GameCanvas.moveCamera(playerX, 280, 1);
                        }
                    } else {
                        // shake the camera
                        int shakeX = -4;
                        int shakeY = -2;
                        // Over four frames the shake offset runs (4, 2), (-4, 2), (4, -2), (-4,
                        // -2), for animCounter ending in binary 00, 01, 10 and 11.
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
                // cameraShake.
                cameraShake = 0;
                // The map is drawn from the camera position just set, and the world-space draws
                // that follow subtract the same cameraX and cameraY. So every moveCamera call must
                // come before the first draw of the frame.
                drawMap(GameCanvas.cameraX, GameCanvas.cameraY);
                drawEntities();
                for (int slot = 0; slot < 13; slot++) {
                    // A negative enemyHealth hides the slot; a killed enemy is clamped to 0 and
                    // still drawn.
                    if (enemyHealth[slot] >= 0) {
                        drawEntity(slot, enemyX[slot], enemyY[slot], enemyDir[slot], enemyAction[slot], enemyType[slot]);
                    }
                }
                // drawPlayer does more than draw. In state 9 it moves the whip tip, damages
                // enemies and toggles switches, so skipping this call would also skip those
                // effects.
                drawPlayer(playerX, playerY, facing, playerState);
                // updateCutscene draws the cutscene sprite over the player. It may also set
                // levelEnding and the closing curtain, which take effect on the next frame.
                updateCutscene();
                drawShots();
                drawMessage();
                // The HUD is hidden while a cutscene holds the camera. While deathDelay counts,
                // letterbox bars take its place.
                if (cutsceneTimer == 0) {
                    if (deathDelay == 0) {
                        drawHud();
                    } else {
                        // Letterbox bars are two pixels per deathDelay tick, capped at 22 px.
                        int barHeight = deathDelay << 1;
                        if (barHeight > 22) {
                            barHeight = 22;
                        }
                        GameCanvas.fillRect(0, 0, 176, barHeight, -16777216);
                        // The bottom bar mirrors the top one from barTop = 220 - barHeight. At
                        // deathDelay 5 each bar is 10 px tall, and the bottom one starts at y 210.
                        int barTop = 220 - barHeight;

                        GameCanvas.fillRect(0, barTop, 176, 220 - barTop, -16777216);


                    }
                }
                // The opening bars are drawn after the HUD, so they cover everything else. Their
                // width of 88 * curtainStep / 7 shrinks from 88 to 0 as the step counts down.
                if (curtainState == 2) {
                    // opening curtain transition
                    GameCanvas.fillRect(0, 0, 88 * curtainStep / 7, 220, -16777216);
                    GameCanvas.fillRect(176 - 88 * curtainStep / 7, 0, 88 * curtainStep / 7, 220, -16777216);
                }
                // Back pauses from the next frame. The music stops, the /sp2 set is loaded through
                // selectFont(0) for the menu, and the screen stack restarts at screen 10 with item
                // 0 hovered.
                if ((GameCanvas.pressedKeys & 64) != 0) {
                    paused = true;
                    stopMusic();
                    selectFont(0);
                    currentScreen = 10;
                    screenDepth = 0;
                    hoverItem = 0;
                }
                // The right soft-key icon is drawn only on frames that did not just pause.
                if (!paused) {
                    GameCanvas.drawRegion(softkeyIcons, 176 - LevelTable.rightIconWidth, 220 - LevelTable.rightIconHeight, LevelTable.rightIconWidth, LevelTable.rightIconHeight, LevelTable.rightIconX, LevelTable.rightIconY, 0);

                }
            }
        }
    }


    /**
     * Draws the active message and counts messageTimer down by one per frame; select ends it at
     * once. Kind 0 is a screen-space box near the top. Kind 1 is a world box with a tail, placed
     * near messageX, messageY, where drawGame also moves the camera. Any other kind is a world box
     * above the player. When messageTimer reaches 0, updateInteraction can follow pendingLink on
     * the next frame.
     */
    static final void drawMessage() {
        if (messageTimer != 0) {
            if (messageKinds[messageId] == 0) {
                drawTextBox(24, 14, 128, 1, 1, 0, textFont, messageLines[messageId]);
            } else if (messageKinds[messageId] == 1) {
                // (messageX - 64) - 8 places the 128-px box so that its centre sits 8 px left of
                // the message point. anchorTop 0 makes drawTextBox grow the box upward, so its
                // lower edge stays near messageY.
                drawTextBox((messageX - 64) - 8, messageY + 2, 128, 4, 0, 0, textFont, messageLines[messageId]);
            } else {
                drawTextBox(playerX - 64, playerY - 48, 128, 4, 0, 0, textFont, messageLines[messageId]);
            }
            // messageTimer starts at 14 * actionSpeed. With actionSpeed as declared (99999) that
            // is 1399986 frames, so select is normally what ends a message.
            messageTimer--;
            if ((GameCanvas.pressedKeys & 65552) != 0) {
                messageTimer = 0;
            }
        }
    }


    static final void drawTextBox(int x, int y, int boxWidth, int boxStyle, int anchorTop, int justify, GameState font, StringBuffer text) {
        // Sixteen line buffers are made, but the wrap returns as soon as lastLine reaches 15, so
        // only indices 0 to 14 ever hold drawn text.
        StringBuffer[] lineBuffers = new StringBuffer[16];
        int lastLine = 0;
        char ch = ' ';
        int lastBreak = 0;

        // With currentMode 2 the font set and font are switched here, so the font argument is
        // overridden.
        if (currentMode == 2) {
            if (!paused && !busy) {
                selectFont(1);
                font = textFont;
            } else {
                selectFont(0);
                font = menuFont;
            }
        }

        for (int index = 0; index < 16; index++) {
            lineBuffers[index] = new StringBuffer(1);
        }
        if (anchorTop == 0) {
            y -= 17;
        }
        // GameState.align is a global setting read by GameCanvas.drawText, and it stays set after
        // this method returns. Later drawText calls elsewhere set their own value before drawing.
        GameState.align = 3;
        // justify 0 selects align 1, which centres each line.
        if (justify == 0) {
            GameState.align = 1;
        }
        // lineWidth and spaceWidth are written onto the shared font object, so they remain set for
        // later drawText and measureText calls that use the same font.
        font.lineWidth = boxWidth - 12;
        font.spaceWidth = 3;
        lineBuffers[0].setLength(0);
        // word-wrap the text into lines that fit the box; '}' forces a line break
        int characterIndex = 0;
        // The loop runs one step past the end (characterIndex == length) to flush the last word.
        // On that extra step nothing is appended, and ch still holds the last character read.
        while (characterIndex <= text.length()) {
            if (characterIndex < text.length()) {
                ch = text.charAt(characterIndex);
                lineBuffers[lastLine].append(ch);
            }
            // A break point is a space, a '}' or the end of the text. The line so far is copied
            // into GameCanvas.textBuffer and measured. If it still fits, lastBreak moves here. If
            // it overflows, the line is cut back to lastBreak and scanning resumes from there, so
            // the word that did not fit starts the next line.
            if (ch == '}' || ch == ' ' || characterIndex == text.length()) {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append((Object) lineBuffers[lastLine]);
                // A '}' that fits ends the line. The '}' itself is removed from the line, and the
                // next line starts after it.
                if (ch == '}' && GameCanvas.measureText(font) < font.lineWidth) {
                    if (lineBuffers[lastLine].length() > 0) {
                        lineBuffers[lastLine].setLength(lineBuffers[lastLine].length() - 1);
                    }
                    lastLine++;
                    if (lastLine == 15) {

                        return;
                    }
                    lineBuffers[lastLine].setLength(0);
                    lastBreak = characterIndex + 1;
                } else if (GameCanvas.measureText(font) >= font.lineWidth) {
                    // trim counts the characters appended since lastBreak. At the end nothing new
                    // was appended this step; otherwise the character just added also goes, hence
                    // the + 1. Example: with lastBreak 10 on a space and an overflow at index 16,
                    // seven characters are removed, the line ends at index 9, and the next line
                    // begins at index 11.
                    if (characterIndex == text.length()) {
                        int trim = characterIndex - lastBreak;
                        if (trim >= 0) {
                            lineBuffers[lastLine].setLength(lineBuffers[lastLine].length() - trim);
                        }
                    } else {
                        int trim2 = (characterIndex - lastBreak) + 1;
                        if (trim2 >= 0) {
                            lineBuffers[lastLine].setLength(lineBuffers[lastLine].length() - trim2);
                        }
                    }
                    lastLine++;
                    if (lastLine == 15) {

                        return;
                    }
                    lineBuffers[lastLine].setLength(0);
                    characterIndex = lastBreak;
                } else {
                    lastBreak = characterIndex;
                }
            }
            characterIndex++;
        }

        // The box grows upward, so its bottom edge stays at the given y. Three lines (lastLine 2) move
        // y up by 17 + 22 = 39, which equals drawHeight.
        if (anchorTop == 0) {
            y -= lastLine * 11;
        }
        // 17 px covers one line plus padding, and each further line adds 11 px, so two lines give
        // 28 and three give 39.
        int drawHeight = 17 + (lastLine * 11);
        int textX;
        int textY;
        if (boxStyle <= 2) {
            // screen coordinates
            if (boxStyle != 0) {
                // Frames 23 to 26 are the four 6-px corners. The two white rectangles, -1 being
                // 0xFFFFFFFF, fill the cross between them so that the corners stay rounded.
                drawSpriteFrameScreen(23, x, y, 1, miscSheet, miscFrames);
                drawSpriteFrameScreen(24, (x + boxWidth) - 6, y, 1, miscSheet, miscFrames);
                drawSpriteFrameScreen(25, x, y + drawHeight - 6, 1, miscSheet, miscFrames);
                drawSpriteFrameScreen(26, (x + boxWidth) - 6, (y + drawHeight) - 6, 1, miscSheet, miscFrames);
                GameCanvas.fillRect(x + 6, y, boxWidth - 12, drawHeight, -1);
                GameCanvas.fillRect(x, y + 6, boxWidth, drawHeight - 12, -1);


                // The animated frames 33 to 40, one step every two animCounter frames, are drawn
                // unless the text equals page 59, the page updateCutscene shows. In world style
                // they are always drawn.
                if (pageTexts[findPageIndex(59)].toString().compareTo(text.toString()) != 0) {
                    drawSpriteFrameScreen(33 + ((animCounter >> 1) & 7), (x + boxWidth) - 9, (y + drawHeight) - 9, 1, miscSheet, miscFrames);
                }
                if (boxStyle == 2) {
                    drawSpriteFrameScreen(27, (x + (boxWidth >> 1)), y + drawHeight, 1, miscSheet, miscFrames);
                }
            }
            textX = x + 4;
            // With align 1 the text is anchored at the box's horizontal centre.
            if (GameState.align == 1) {
                // With align 1, the x passed to drawText is the box centre. A 160-px box at x 8
                // gives 8 + 4 + 76 = 88, the screen centre that the menus also use.
                textX = x + 4 + ((boxWidth - 8) >> 1);
            }
            textY = y + 3;
        } else {
            // world coordinates
            if (boxStyle != 0) {
                drawSpriteFrame(23, x, y, 1, miscSheet, miscFrames);
                drawSpriteFrame(24, (x + boxWidth) - 6, y, 1, miscSheet, miscFrames);
                drawSpriteFrame(25, x, y + drawHeight - 6, 1, miscSheet, miscFrames);
                drawSpriteFrame(26, (x + boxWidth) - 6, (y + drawHeight) - 6, 1, miscSheet, miscFrames);
                GameCanvas.fillRectWorld(x + 6, y, boxWidth - 12, drawHeight, -1);
                GameCanvas.fillRectWorld(x, y + 6, boxWidth, drawHeight - 12, -1);
                if (boxStyle == 4) {
                    drawSpriteFrame(27, (x + (boxWidth >> 1)), y + drawHeight, 1, miscSheet, miscFrames);
                }
                drawSpriteFrame(33 + ((animCounter >> 1) & 7), (x + boxWidth) - 9, (y + drawHeight) - 9, 1, miscSheet, miscFrames);
            }
            // drawText takes screen positions while the sprite and fillRectWorld calls here take
            // world ones, so the text position subtracts the camera.
            textX = (x - GameCanvas.cameraX) + 4;
            if (GameState.align == 1) {
                textX = (((boxWidth - 8) >> 1) + x - GameCanvas.cameraX) + 4;
            }
            textY = (y - GameCanvas.cameraY) + 3;
        }
        // lastLine counts the breaks taken, so a single line has lastLine 0, and the lines are
        // drawn from 0 to lastLine inclusive.
        for (int line = 0; line <= lastLine; line++) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append((Object) lineBuffers[line]);
            GameCanvas.drawText(font, textX, textY + (line * 11));
        }

    }


    /**
     * Applies one hit to an enemy slot. Types other than 2 lose 25, or 75 with featureFlags[3],
     * and enter action 7 with enemyAnim 4 unless already in it. Type 2 loses 15, or 60 with the
     * flag, and keeps its action. At zero health the value is clamped to 0, objects linked through
     * enemyTarget are triggered once, and the enemy goes to action 4. Callers that want an instant
     * kill set enemyHealth to 0 before calling.
     */
    static final void damageEnemy(int enemySlot) {
        // The hit sound plays only for types 0, 7, 5 and 3, and only with sound on.
        if (enemyType[enemySlot] == 0 || enemyType[enemySlot] == 7 || enemyType[enemySlot] == 5 || enemyType[enemySlot] == 3) {
            if (soundOn == 1) {
                GameCanvas.playSound(sounds[2], 1);
            }

        }
        if (enemyType[enemySlot] != 2) {
            enemyHealth[enemySlot] = enemyHealth[enemySlot] - 25;
            if (featureFlags[3] == 1) {
                enemyHealth[enemySlot] = enemyHealth[enemySlot] - 50;
            }
            if (enemyAction[enemySlot] != 7) {
                enemyAction[enemySlot] = 7;
                enemyAnim[enemySlot] = 4;
            }
        } else {
            enemyHealth[enemySlot] = enemyHealth[enemySlot] - 15;
            if (featureFlags[3] == 1) {
                enemyHealth[enemySlot] = enemyHealth[enemySlot] - 45;
            }
        }
        // Actions 11 and 4 skip the death handling, so an enemy already dying does not trigger its
        // links twice. enemyTarget is also cleared after use for the same reason.
        if (enemyHealth[enemySlot] <= 0) {
            enemyHealth[enemySlot] = 0;
            if (enemyAction[enemySlot] != 11 && enemyAction[enemySlot] != 4) {
                if (enemyTarget[enemySlot] > 0) {
                    // trigger every object linked to this enemy
                    for (int entity = 0; entity < entityCount; entity++) {
                        if (getId(entity) == enemyTarget[enemySlot]) {
                            // Linked types 8 and 3 flip their state. A linked type 13 starts its
                            // message once, and its own target chain is resolved into pendingLink
                            // for updateInteraction.
                            if (getType(entity) == 8) {
                                setState(entity, (byte) (getState(entity) ^ 1));
                            }
                            if (getType(entity) == 3) {
                                setState(entity, (byte) (getState(entity) ^ 1));
                            }
                            if (getType(entity) == 13 && getState(entity) == 0) {
                                setState(entity, (byte) 1);
                                messageTimer = 14 * actionSpeed;
                                messageX = getParam(entity) * 32;
                                messageY = getExtra(entity) * 32;
                                messageId = getSubtype(entity);
                                pendingLink = -1;
                                // pendingLink ends on the last type 13 or 15 object whose id
                                // matches the target; id 0 never matches, and -1 means none.
                                for (int linked = 0; linked < entityCount; linked++) {
                                    if (getTarget(entity) == getId(linked) && getId(linked) != 0) {
                                        if (getType(linked) == 13) {
                                            pendingLink = linked;
                                        } else if (getType(linked) == 15) {
                                            pendingLink = linked;
                                        }
                                    }
                                }
                            }

                        }
                    }
                    enemyTarget[enemySlot] = 0;
                }
                enemyAction[enemySlot] = 4;
                enemyFlags[enemySlot] = 4;
            }
            // Type 2 goes to action 4 whether or not the branch above ran. Its walk and firing
            // counters are zeroed because drawEntity draws the death from the walk group at
            // enemyFlags and the bulletDefs group at enemyFlag, and updateEnemies raises enemyFlag
            // once per tick from 0.
            if (enemyType[enemySlot] == 2) {
                enemyAction[enemySlot] = 4;
                enemyTarget[enemySlot] = 0;
                enemyFlag[enemySlot] = 0;
                enemyFlags[enemySlot] = 0;
                attacking[enemySlot] = 0;
                if (soundOn == 1) {
                    GameCanvas.playSound(sounds[0], 1);
                }
            }
        }
    }




	/**
	 * Loads all text strings and indices from a .T index file.
	 *
	 * @param path name of the .T entry in the language's Levels file.
	 */
	static final void loadMessages(String path) {
		// A negative languageIndex, as at start-up before screen 12 sets it, falls back to
		// directory 0.
		int lang = languageIndex;
		if (lang < 0) {
			lang = 0;
		}
		// The 5120-byte buffer bounds the size of a .T entry. It is set back to null at the end,
		// so every call allocates again.
		if (dataBytes == null) {
			dataBytes = new byte[5120];
		}
		int count = loadPackedFile(new StringBuffer().append(languageDirs[lang]).append("/Levels").toString(), path, dataBytes);
		int idx = 0;
		int inText = 0;
		// Line format: a kind digit, then text after ':', ending at a line feed, with carriage
		// returns dropped. Every character before ':' reassigns the kind, so the last one wins.
		// The nth line becomes message id n, so "1:Go" as the first line gives messageKinds[0] = 1
		// and text "Go".
		for (int i = 0; i < count; i++) {
			short ch = dataBytes[i];
			if (inText == 0) {
				if (ch == 58) {
					inText = 1;
					continue;
				}
				messageKinds[idx] = ch - 48;
				messageLines[idx] = new StringBuffer(1);
				messageLines[idx].setLength(0);
			}
			else if (ch != 13) {
				if (ch == 10) {
					// A line feed moves on to the next message id. The 64-entry messageKinds and
					// messageLines arrays limit how many lines a file can hold.
					idx++;
					inText = 0;
				}
				else {
					// Java bytes are signed, so values above 127 arrive negative and + 256
					// restores 128 to 255. Each byte then becomes the char with that code.
					if (ch < 0) {
						ch += 256;
					}
					if ((char) ch == '\u00c7') {
						ch = 231;
					}
					if (ch == 146) {
						ch = 39;
					}
					messageLines[idx].append((char) ch);
				}
			}
		}
		dataBytes = null;
	}


	/**
	 * Finds the text line with the given numeric ID.
	 *
	 * @param id the page number.
	 * @return the index into the page array, or 0 if none matches.
	 */
	static final int findPageIndex(int id) {
		for (int i = 0; i < 180; i++) {
			if (pageIds[i] == id) {
				return i;
			}
		}
		// Index 0 is also a valid slot, so a missing id silently shows whatever text sits in slot
		// 0 instead of failing.
		return 0;
	}


	/**
	 * Frees the text stored for each page.
	 */
	static final void clearPageTexts() {
		// Resetting textCount makes the next loadPageTexts write from slot 0 again.
		for (int i = 0; i < textCount; i++) {
			pageTexts[i] = null;
		}
		textCount = 0;
	}


	/**
	 * Parses the help / progression / text from a file.
	 *
	 * @param path full path and filename describing the lines.
	 */
	static final void loadPageTexts(String path) {
		// Appends to the page table starting at textCount, so several files can be loaded one
		// after another into one table, for example fetext, help, prolog and credits. Each line is
		// a two-digit decimal id, '#', then the text, so "07#Hello" stores id 7 with text "Hello".
		// A fresh 4096-byte buffer is used per file, and the loop covers the count readResource
		// returns.
		dataBytes = new byte[4096];
		int count = GameCanvas.readResource(path, dataBytes);
		int idx = textCount;
		int state = 1;
		pageIds[idx] = 0;
		for (int i = 0; i < count; i++) {
			short ch = dataBytes[i];
			if (state < 2) {
				if (ch == 35) {
					state = 2;
					continue;
				}
				// state 1 adds the digit as tens and state 0 as units, and '#' switches to text
				// whatever the count. So a one-digit prefix such as "7#" gives id 70, not 7.
				if (state == 1) {
					pageIds[idx] += (ch - 48) * 10;
				}
				else {
					pageIds[idx] += ch - 48;
				}
				state--;
				pageTexts[idx] = new StringBuffer(1);
				pageTexts[idx].setLength(0);
			}
			else if (ch != 13) {
				// A line feed moves to the next slot and zeroes its id. textCount becomes idx, so
				// a last line without a final line feed is not counted, and the next file's first
				// line overwrites that slot.
				if (ch == 10) {
					idx++;
					state = 1;
					pageIds[idx] = 0;
				}
				else {
					if (ch < 0) {
						ch += 256;
					}
					if ((char) ch == '\u00c7') {
						ch = 231;
					}
					if (ch == 146) {
						ch = 39;
					}
					pageTexts[idx].append((char) ch);
				}
			}
		}
		textCount = idx;
		dataBytes = null;
	}


	/**
	 * Repaints the loading screen with the given progress value.
	 *
	 * @param progress loading progress.
	 */
	static final void showLoadingProgress(int progress) {
		// Mode 4 makes renderFrame call drawLoadingScreen during the repaint, which draws a bar
		// 176 * progress / 100 px wide, for example 52 px at 30. The caller's mode is then
		// restored, so its own logic is unaffected.
		int savedMode = currentMode;
		currentMode = 4;
		loadingProgress = progress;
		GameCanvas.repaintCanvas();
		currentMode = savedMode;
	}


	/**
	 * Repaints the screen with the state temporarily set to 99.
	 */
	static final void flushScreen() {
		// Mode 99 draws the loading image and advances the dots, so each call also moves that
		// animation one step.
		int savedMode = currentMode;
		currentMode = 99;
		GameCanvas.repaintCanvas();
		currentMode = savedMode;
		// Called from a frame's logic, the repaint runs that logic once more before the keys are
		// latched again: the presses it acted on are spent.
		GameCanvas.pressedKeys = 0;
	}


	/**
	 * Frees the loaded fonts and loads the requested set.
	 *
	 * @param set 0 for the "/sp2" set, any other value for the "/sp" set.
	 */
	static final void selectFont(int set) {
		// fontSet records which set is loaded, so asking for the same set again does nothing.
		if (fontSet == set) {
			return;
		}
		// Both fonts are released but only the requested set's field gets a new font. The other
		// field still holds its released object, which is why drawTextBox reassigns its font
		// argument right after calling this.
		if (menuFont != null) {
			GameCanvas.releaseFont(menuFont);
		}
		if (textFont != null) {
			GameCanvas.releaseFont(textFont);
		}
		if (set == 0) {
			menuFont = GameCanvas.loadFont("/sp2");
			menuFont.spaceWidth = 3;
		}
		else {
			textFont = GameCanvas.loadFont("/sp");
			textFont.spaceWidth = 3;
		}
		fontSet = set;
	}


	/**
	 * Loads every asset necessary for the current
	 * level and prepares it for use at runtime.
	 */
	static final void loadLevel() {
		flushScreen();
		loadMusic();
		tilesetIndex = 0;
		// loadLevelFlags reads into this buffer, and its has* flags decide which images load
		// below. It must run before initLevelState, which restores states from startStates.
		buffer = new byte[1024];
		loadLevelFlags();
		flushScreen();
		fileBuffer = new byte[2048];
		// The map entry is named "/world_stage" from columns 0 and 1 of the level row, so a row
		// starting 2, 3 reads /2_3. Bytes 2 and 3 give the width and height in tiles, and from
		// byte 4 come the tile layer and then a collision layer of the same size, as drawMap and
		// getTileValue read them.
		loadPackedFile(new StringBuffer().append(languageDirs[languageIndex]).append("/Levels").toString(), new StringBuffer().append("/").append(LevelTable.levelRows[levelIndex][0]).append("_").append(LevelTable.levelRows[levelIndex][1]).toString(), fileBuffer);
		mapWidth = fileBuffer[2];
		mapHeight = fileBuffer[3];
		// initLevelState needs mapWidth and mapHeight for the camera bounds and the startStates
		// filled by loadLevelFlags, hence its place after both.
		initLevelState();
		loadMessages(new StringBuffer().append("/").append(LevelTable.levelRows[levelIndex][0]).append("_").append(LevelTable.levelRows[levelIndex][1]).append(".T").toString());
		loadPageTexts(new StringBuffer().append(languageDirs[languageIndex]).append("/gametext.txt").toString());
		loadPageTexts(new StringBuffer().append(languageDirs[languageIndex]).append("/prolog.txt").toString());
		flushScreen();
		// gameInProgress is set and the record saved before the images load, so the saved record
		// already shows a game in progress at this level.
		gameInProgress = 1;
		GameCanvas.saveRecord("AR");
		// Clears the record first so selectFont(0) always reloads the set.
		fontSet = -1;
		selectFont(0);
		stripImage = GameCanvas.loadImage("/g");
		// introPlaying makes drawLoadingScreen show this level's intro text while the rest loads.
		introPlaying = true;
		showLoadingProgress(10);

		// tileAnimMode selects which tiles drawMap animates: 1 for worlds 2 and 4, 2 for world 3.
		if (LevelTable.levelRows[levelIndex][0] == 2 || LevelTable.levelRows[levelIndex][0] == 4) {
			tileAnimMode = 1;
			tilesets[0] = GameCanvas.loadImage("/2ts");
		}
		else if (LevelTable.levelRows[levelIndex][0] == 3) {
			tileAnimMode = 2;
			tilesets[0] = GameCanvas.loadImage("/3ts");
		}
		else if (LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] == 1) {
			tileAnimMode = 0;
			tilesets[0] = GameCanvas.loadImage("/51ts");
		}
		else if (LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] >= 2) {
			tileAnimMode = 0;
			tilesets[0] = GameCanvas.loadImage("/52ts");
		}
		else {
			tileAnimMode = 0;
			// Any other row, world 1 included, uses the /ts sheet with no tile animation. Every
			// tileset goes into slot 0, the slot drawMap reads because tilesetIndex was reset to
			// 0.
			tilesets[0] = GameCanvas.loadImage("/ts");
		}
		avatarSprite = GameCanvas.loadImage("/a1");
		// Each optional sheet and its frame table load only when loadLevelFlags set the matching
		// flag. releaseLevel frees the swim and rocks sheets under the same flags.
		if (hasSwim != 0) {
			swimSheet = GameCanvas.loadImage("/a2");
			swimFrames = loadTileMap("/Swim.d");
		}
		showLoadingProgress(30);
		if (hasRocks != 0) {
			rocksSheet = GameCanvas.loadImage("/r");
			rocksFrames = loadTileMap("/Rocks.d");
		}
		miscSheet = GameCanvas.loadImage("/b");
		scenerySheet = GameCanvas.loadImage("/s1");
		showLoadingProgress(40);
		if (hasRobot != 0) {
			robotSheet = GameCanvas.loadImage("/r1");
			robotFrames = loadTileMap("/Robot.d");
		}
		if (hasEnemy != 0) {
			enemyFrames = loadTileMap("/Enemy.d");
			enemySheet = GameCanvas.loadImage("/so");
		}
		if (hasMecha != 0) {
			mechaFrames = loadTileMap("/Mecha.d");
			mechaSheet = GameCanvas.loadImage("/m");
		}
		if (hasSquid != 0) {
			squidFrames = loadTileMap("/Squid.d");
			squidSheet = GameCanvas.loadImage("/sq");
		}
		showLoadingProgress(60);
		if (hasSayle != 0) {
			sayleFrames = loadTileMap("/Sayle.d");
			sayleSheet = GameCanvas.loadImage("/s");
		}
		if (hasSayle2 != 0) {
			sayle2Frames = loadTileMap("/Sayle2.d");
			sayle2Sheet = GameCanvas.loadImage("/s2");
		}
		if (hasGrin != 0) {
			grinFrames = loadTileMap("/Grin.d");
			grinSheet = GameCanvas.loadImage("/mg");
		}
		if (hasVole != 0) {
			voleFrames = loadTileMap("/Vole.d");
			voleSheet = GameCanvas.loadImage("/v");
		}
		if (hasVole2 != 0) {
			vole2Frames = loadTileMap("/Vole2.d");
			vole2Sheet = GameCanvas.loadImage("/v2");
		}
		if (hasYassen != 0) {
			yassenFrames = loadTileMap("/Yassen.d");
			yassenSheet = GameCanvas.loadImage("/y");
		}
		softkeyIcons = GameCanvas.loadImage("/bk");
		showLoadingProgress(70);
		// These four frame tables load for every level because drawPlayer, drawEntities, drawHud
		// and drawShots index them unconditionally.
		avatarFrames = loadTileMap("/Avatar.d");
		sceneryFrames = loadTileMap("/Scenery.d");
		miscFrames = loadTileMap("/Misc.d");
		smokeFrames = loadTileMap("/Smoke.d");
		// help.txt is appended after gametext and prolog, so ids from all three files share the
		// table. The pause menu's help pages come from it.
		loadPageTexts(new StringBuffer().append(languageDirs[languageIndex]).append("/help.txt").toString());
		showLoadingProgress(100);
		paused = false;
		// Mode 5 leaves the loading screen waiting for select. The calls after it set up the first
		// frame: tickEntities finds the type 2 start entity and moves the player there,
		// drawEntities writes type 1 and 18 states into the map, and updatePlayer(false) settles
		// the player against the map without reading input.
		currentMode = 5;
		tickEntities();
		drawEntities();
		updatePlayer(false);
		GameCanvas.instance.serviceRepaints();
	}


	/**
	 * Reads the level's .f entity file and flags which
	 * kinds of enemies and objects the level needs.
	 */
	static final void loadLevelFlags() {
		// Entity file layout: byte 0 holds the entity count and each entity takes nine bytes from
		// byte 1, read through getType and its siblings. The 1024-byte buffer fits up to 113
		// records.
		int lang = languageIndex;
		if (lang < 0) {
			lang = 0;
		}
		loadPackedFile(new StringBuffer().append(languageDirs[lang]).append("/Levels").toString(), new StringBuffer().append("/").append(LevelTable.levelRows[levelIndex][0]).append("_").append(LevelTable.levelRows[levelIndex][1]).append(".f").toString(), buffer);
		// The count is a signed byte, so it reads correctly only from 0 to 127, which matches the
		// 128-entry startStates array.
		entityCount = buffer[0];
		hasSwim = 0;
		hasRocks = 0;
		hasRobot = 0;
		hasEnemy = 0;
		hasMecha = 0;
		hasSquid = 0;
		hasSayle = 0;
		hasSayle2 = 0;
		hasGrin = 0;
		hasVole = 0;
		hasVole2 = 0;
		hasYassen = 0;
		// World 3 and world 4 always load the swim sheet, as does stage 9 of any world (column 1
		// equal to 9).
		if (LevelTable.levelRows[levelIndex][0] == 3) {
			hasSwim = 1;
		}
		if (LevelTable.levelRows[levelIndex][0] == 4 || LevelTable.levelRows[levelIndex][1] == 9) {
			hasSwim = 1;
		}
		// startStates keeps every entity's state as loaded, so initLevelState can restore them
		// after a death without reading the file again.
		for (int i = 0; i < entityCount; i++) {
			startStates[i] = (byte) getState(i);
			// Type 20 needs the rocks sheet and type 10 the robot sheet. For type 16 the param is
			// the enemy type it passes to spawnEntity, so each param value raises the flag for the
			// sheet that drawEntity uses for that enemy type.
			if (getType(i) == 20) {
				hasRocks = 1;
			}
			if (getType(i) == 10) {
				hasRobot = 1;
			}
			if (getType(i) == 16) {
				if (getParam(i) == 0) {
					hasEnemy = 1;
				}
				if (getParam(i) == 7) {
					hasEnemy = 1;
				}
				if (getParam(i) == 2) {
					hasMecha = 1;
				}
				if (getParam(i) == 6) {
					hasSquid = 1;
				}
				if (getParam(i) == 11) {
					hasSayle = 1;
				}
				if (getParam(i) == 5) {
					hasSayle2 = 1;
				}
				if (getParam(i) == 3) {
					hasGrin = 1;
				}
				if (getParam(i) == 10) {
					hasGrin = 1;
				}
				if (getParam(i) == 9) {
					hasVole = 1;
				}
				if (getParam(i) == 4) {
					hasVole2 = 1;
				}
				if (getParam(i) == 8) {
					hasYassen = 1;
				}
				if (getParam(i) == 12) {
					hasYassen = 1;
				}
			}
		}
		// Level row 5 from stage 2 on always loads the yassenSheet, because updateCutscene draws
		// its sprite from it there.
		if (LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] >= 2) {
			hasYassen = 1;
		}
	}


	/**
	 * Sets up level state and begins the level, restoring
	 * object states and clearing the entity slots.
	 */
	static final void initLevelState() {
		// The camera bounds are the map size in pixels, at 32 px per tile.
		GameCanvas.setCamera(32 * mapWidth, 32 * mapHeight, 176, 220, 0, 0, 12, 256);
		// This method also runs after a death, when deathDelay reaches 70 in updatePlayer.
		// Restoring startStates then puts every switch, door and trigger back to its loaded state.
		for (int i = 0; i < entityCount; i++) {
			setState(i, startStates[i]);
		}
		prevEnergy = 100;
		energy = 100;
		regenTimer = 0;
		// Column 5 of the level row gives the starting facing: 0 left, 1 right.
		facing = LevelTable.levelRows[levelIndex][5];
		playerState = 1;
		verticalContact = true;
		prevVerticalContact = true;
		resetState();
		deathDelay = 0;
		actionTimer = 0;
		// All 13 enemy slots are freed and all 24 shots cleared. A type 16 entity whose restored
		// state is 0 spawns its enemy again on the next tickEntities.
		for (int i = 0; i < 13; i++) {
			freeEntity(i);
		}
		for (int i = 0; i < 24; i++) {
			shotAge[i] = 0;
		}
		messageTimer = 0;
		pendingLink = -1;
		phase = 0;
		cutsceneSpriteY = 0;
		// 144 is the start height for the sprite on row 5, 3. updateCutscene raises it 2 px per
		// frame in phase 1, so it goes below 0 on the 73rd frame.
		if (LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] == 3) {
			cutsceneSpriteY = 144;
		}
		boostTimer = 0;
		air = 252;
		// targetX -9999 places the anchor far away, so targetInReach is false until tickEntities
		// picks a real anchor.
		targetX = -9999;
		nextLevel = 0;
		levelEnding = 0;
		cutsceneTimer = 0;
		// animCounter restarts at 0. That resets the time-rating count and also keeps
		// updateEnemies idle for its first five frames.
		animCounter = 0;
	}


	/**
	 * Creates an entity in the level logic, with the
	 * parameters of the entity as the given arguments.
	 *
	 * @param x      x position of the tile.
	 * @param y      y position of the tile.
	 * @param dir    facing of the entity, 0 or 1.
	 * @param type   type of the entity.
	 * @param extra  special information used by entity.
	 * @param target target ID used by exits and objects in the world.
	 * @return the internal entity reference ID for the entity created, or -1 if all slots are used.
	 */
	static final int spawnEntity(int x, int y, int dir, int type, int extra, int target) {
		int offsetY = 32;
		for (int slot = 0; slot < 13; slot++) {
			// enemyHealth -1 marks a free slot. Any other value, including 0 for a dead enemy,
			// keeps the slot taken, so slots are reused only after freeEntity or initLevelState.
			if (enemyHealth[slot] == -1) {
				enemyDir[slot] = dir;
				enemyAnim[slot] = 0;
				enemyHealth[slot] = 100;
				enemyFlags[slot] = 0;
				enemyType[slot] = type;
				enemyAction[slot] = 1;
				enemyFlag[slot] = 0;
				enemyTarget[slot] = 0;
				attacking[slot] = 0;
				if (target > 0) {
					enemyTarget[slot] = target;
				}
				// Type 20 keeps the spawning entity's index (extra) in enemyFlags, which
				// updateEnemies uses to read and change that entity's state. It also sits 32 px
				// higher than other types, at the tile top.
				if (type == 20) {
					enemyFlags[slot] = extra;
					offsetY = 0;
				}
				// x + 16 centres the enemy on its tile, and y + 32 puts its feet on the tile's
				// bottom edge.
				enemyX[slot] = (x + 16);
				enemyY[slot] = (y + offsetY);
				// Type 6 keeps its spawn point in enemyFlags and enemyAnim, replacing the zeroes
				// set above.
				if (type == 6) {
					enemyFlags[slot] = enemyX[slot];
					enemyAnim[slot] = enemyY[slot];
				}
				return slot;
			}
		}
		return -1;
	}


	/**
	 * Frees an entity at the given slot in the entity array.
	 */
	static final void freeEntity(int slot) {
		// spawnEntity, updateEnemies, hasNearbyEnemy, findEnemyAt and drawGame all treat -1 as an
		// empty slot.
		enemyHealth[slot] = -1;
	}


	/**
	 * Releases level resources from memory.
	 */
	static final void releaseLevel() {
		// busy stays set until beginMode clears it after the next mode loads, so renderFrame runs
		// no mode logic against the assets freed here.
		busy = true;
		clearPageTexts();
		GameCanvas.releaseFont(menuFont);
		GameCanvas.releaseFont(textFont);
		stripImage = GameCanvas.releaseImage(stripImage);
		tilesets[0] = GameCanvas.releaseImage(tilesets[0]);
		avatarSprite = GameCanvas.releaseImage(avatarSprite);
		// The repaint in mode 99 uses only the loading image and the dots, none of the images
		// being released.
		flushScreen();
		if (hasSwim != 0) {
			swimSheet = GameCanvas.releaseImage(swimSheet);
		}
		if (hasRocks != 0) {
			rocksSheet = GameCanvas.releaseImage(rocksSheet);
		}
		scenerySheet = GameCanvas.releaseImage(scenerySheet);
		miscSheet = GameCanvas.releaseImage(miscSheet);
		softkeyIcons = GameCanvas.releaseImage(softkeyIcons);
		robotSheet = GameCanvas.releaseImage(robotSheet);
		enemySheet = GameCanvas.releaseImage(enemySheet);
		mechaSheet = GameCanvas.releaseImage(mechaSheet);
		squidSheet = GameCanvas.releaseImage(squidSheet);
		sayleSheet = GameCanvas.releaseImage(sayleSheet);
		sayle2Sheet = GameCanvas.releaseImage(sayle2Sheet);
		grinSheet = GameCanvas.releaseImage(grinSheet);
		voleSheet = GameCanvas.releaseImage(voleSheet);
		vole2Sheet = GameCanvas.releaseImage(vole2Sheet);
		yassenSheet = GameCanvas.releaseImage(yassenSheet);
		avatarFrames = null;
		swimFrames = null;
		enemyFrames = null;
		sceneryFrames = null;
		miscFrames = null;
		smokeFrames = null;
		robotFrames = null;
		squidFrames = null;
		mechaFrames = null;
		grinFrames = null;
		sayleFrames = null;
		sayle2Frames = null;
		voleFrames = null;
		vole2Frames = null;
		rocksFrames = null;
		yassenFrames = null;
		// fileBuffer and buffer are dropped too, so drawMap, getTileValue and the entity accessors
		// must not run again until loadLevel rebuilds them.
		fileBuffer = null;
		buffer = null;
	}


	/**
	 * Draws the visible tiles of the level map
	 * for the given scroll position.
	 */
	static final void drawMap(int posX, int posY) {
		// Draws the tile layer under the clip rectangle. Columns run from posX / 32 for the
		// visible width in tiles plus one, or plus two when the width is not a multiple of 32,
		// clamped to the world size, and rows likewise. Each tile is drawn at its grid offset
		// minus the scroll inside the first tile (pos & 31). Example: a 176-px clip gives 5 full
		// columns plus 2, so 7 columns are drawn.
		int drawX = 0;
		int drawY = 0;
		int startCol = posX / 32;
		int startRow = posY / 32;
		int extraCol = 1;
		int extraRow = 1;
		if ((GameCanvas.clipRight - GameCanvas.clipLeft) % 32 != 0) {
			extraCol = 2;
		}
		if ((GameCanvas.clipBottom - GameCanvas.clipTop) % 32 != 0) {
			extraRow = 2;
		}
		int endCol = startCol + (GameCanvas.clipRight - GameCanvas.clipLeft) / 32 + extraCol;
		int endRow = startRow + (GameCanvas.clipBottom - GameCanvas.clipTop) / 32 + extraRow;
		if (endCol > GameCanvas.worldWidth / 32) {
			endCol = GameCanvas.worldWidth / 32;
		}
		if (endRow > GameCanvas.worldHeight / 32) {
			endRow = GameCanvas.worldHeight / 32;
		}
		for (int col = startCol; col < endCol; col++) {
			drawY = 0;
			for (int row = startRow; row < endRow; row++) {
				// Tile bytes are stored as index + 1, so -1 here means an empty byte, which wraps
				// to 255 after the + 256. Type 1 entities write state + 1 into this layer each
				// frame.
				int tile = fileBuffer[4 + (mapWidth * row + col)] - 1;
				if (tile < 0) {
					tile += 256;
				}
				// tileAnimMode 1 cycles tile 2 over four frames and tiles 6 to 12 over two. Mode 2
				// cycles tiles 0 and 3 over three steps at half speed, and tile 6 with an offset
				// from row and column so neighbouring tiles are out of step.
				if (tileAnimMode == 1) {
					if (tile == 2) {
						tile += (animTick & 3);
					}
					if (tile >= 6 && tile <= 12) {
						tile += (animTick & 1);
					}
				}
				if (tileAnimMode == 2) {
					if (tile == 0) {
						tile += (animTick >> 1) % 3;
					}
					if (tile == 3) {
						tile += (animTick >> 1) % 3;
					}
					if (tile == 6) {
						tile += (animTick + row + col) / 3 % 3;
					}
				}
				// Tile t is taken from sheet column t >> 3 and row t & 7, so tileset images are
				// eight tiles tall. Tile 11, for example, comes from (32, 96).
				GameCanvas.drawRegion(tilesets[tilesetIndex], drawX - (posX & 31) + GameCanvas.viewX, drawY - (posY & 31) + GameCanvas.viewY, 32, 32, (tile >> 3) * 32, (tile & 7) * 32, 0);
				drawY += 32;
			}
			drawX += 32;
		}
	}


	/**
	 * Resolves the object at pendingLink once the current action has
	 * finished: 125 and 126 are special link values, otherwise a linked
	 * object of type 13 is activated and the link followed.
	 */
	static final void updateInteraction() {
		// Links are followed only once the current message has ended, so each step of a chain
		// shows one message at a time.
		if (messageTimer != 0 || pendingLink == -1) {
			return;
		}
		// 125 starts phase 1 of the scripted sequence that updateCutscene runs on the level row 5
		// stages.
		if (pendingLink == 125) {
			pendingLink = -1;
			phase = 1;
			return;
		}
		if (pendingLink == 126) {
			// nextLevel makes the exit fire once, so levelIndex is incremented only once.
			if (nextLevel == 0) {
				levelEnding = 1;
				curtainStep = 7;
				curtainState = 1;
				skipDraw = 1;
				levelIndex++;
				nextLevel = 1;
			}
			return;
		}
		// This step mirrors the type 13 trigger in tickEntities but follows the chain one link per
		// call: it shows this message and stores the next link, which the next call handles after
		// this message ends.
		if (getType(pendingLink) == 13 && getState(pendingLink) == 0) {
			setState(pendingLink, (byte) 1);
			messageTimer = 14 * actionSpeed;
			// Param and extra hold a tile position, scaled to pixels.
			messageX = getParam(pendingLink) * 32;
			messageY = getExtra(pendingLink) * 32;
			messageId = getSubtype(pendingLink);
			// The target test does not depend on i, so 125 and 126 return on the first pass. An
			// entity match returns the first, lowest-index type 13 or 15 whose id equals the
			// target, whereas tickEntities and damageEnemy keep the last match.
			for (int i = 0; i < entityCount; i++) {
				if (getTarget(pendingLink) == 126) {
					pendingLink = 126;
					return;
				}
				else if (getTarget(pendingLink) == 125) {
					pendingLink = 125;
					return;
				}
				else if (getTarget(pendingLink) == getId(i) && getId(i) != 0 && (getType(i) == 13 || getType(i) == 15)) {
					pendingLink = i;
					return;
				}
			}
		}
		// Reaching a type 15 ends the -1 cutscene hold that tickEntities set for it. Every path
		// that gets here clears the link.
		if (getType(pendingLink) == 15) {
			cutsceneTimer = 0;
		}
		pendingLink = -1;
	}


    /**
     * Advances the player one tick. With tick true it handles death timing, gadget cycling,
     * grapple starts, ground actions (walking, jumps, doors, exits, dashes, whip, melee, shooting)
     * and air steering; with tick false only the physics below run. Then come water, energy
     * regeneration, the rope swing (which returns early), gravity with pixel-stepped collision,
     * and finally the action timers, whose effects fire at fixed counts. All eight timers in the
     * repeated sum must be 0 before a new action can start.
     */
    static final void updatePlayer(boolean tick) {
        int sinkSpeed = 0;
        // featureFlags[5] refills energy and air on every call.
        if (featureFlags[5] == 1) {
            energy = 100;
            air = 252;
        }
        // On level row 5, 2 falling below y 288 sets energy to 0, which starts the death count.
        if (LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] == 2 && playerY > 288 && energy > 0) {
            energy = 0;
        }
        if (tick) {
            // deathDelay counts ticks while out of energy or air and also sizes the letterbox bars
            // in drawGame. At 70 the level restarts in place, and skipDraw hides that frame.
            if ((energy <= 0 || air <= 0)) {
                deathDelay++;
                if (deathDelay == 70) {
                    initLevelState();
                    tickEntities();
                    skipDraw = 1;
                    return;
                }
            } else {
                deathDelay = 0;
            }
            if (attackTimer + meleeTimer + hurtTimer + dashTimer + whipStep
                    + shootTimer + grabTimer + onRope == 0) {
                // selectedGadget -1 means no gadget. Otherwise 0x400000 steps through the gadgetCount
                // gadgets and wraps to 0.
                if (selectedGadget != -1) {
                    if ((GameCanvas.pressedKeys & 0x400000) != 0) {
                        selectedGadget++;
                        if (selectedGadget == gadgetCount) {
                            selectedGadget = 0;
                        }
                    }
                }
            }
            // Grapple from the air: jumping or falling (states 3 and 4) with an anchor in reach
            // switches to state 16, carrying the horizontal speed into the swing as velocityX <<
            // 8. aimAtTarget supplies the rope length and an angle index. The length is then
            // shortened by half the index, and the angle is scaled by 256 and negated when the
            // anchor is right of the player.
            if (swimming == 0 && (GameCanvas.pressedKeys & 0x10010) != 0) {
                if (targetInReach()) {
                    if ((playerState == 4) || (playerState == 3)) {
                        playerState = 16;
                        grabTimer = 9;
                        hookFrame = 0;
                        velocityY = 0;
                        ropeSpeed = 0;
                        angularVelocity = velocityX << 8;
                        aimAtTarget();
                        ropeLength -= GameCanvas.abs(angle) >> 1;
                        angle <<= 8;
                        if (targetX > playerX) {
                            angle = -angle;
                        }
                    }
                }
            }
            // A running hold (actionTimer from tickEntities) forces state 5 with attackTimer 1
            // every tick, which keeps every other ground action below from starting.
            if (actionTimer != 0) {
                playerState = 5;
                attackTimer = 1;
            }
            if (swimming == 0 && actionTimer == 0 && attackTimer + meleeTimer
                    + hurtTimer + dashTimer + whipStep + shootTimer + grabTimer + onRope == 0) {
                // verticalContact still holds last tick's result at this point, since it is
                // cleared further down. So the ground block runs only when a vertical move was
                // blocked last tick.
                if (verticalContact) {
                    velocityX = 0;
                    playerState = 1;
                    // Held 0x8004 and 0x20008 walk at 6 px per tick. The single presses 0x1000 and
                    // 0x4000, or 0x2001 together with a held direction, jump diagonally at 13 up
                    // and 7 across.
                    if ((GameCanvas.currentKeys & 0x8004) != 0) {
                        velocityX = -6;
                        facing = 0;
                        playerState = 2;
                    }
                    if ((GameCanvas.currentKeys & 0x20008) != 0) {

                        velocityX = 6;
                        facing = 1;
                        playerState = 2;
                    }
                    if ((GameCanvas.pressedKeys & 0x1000) != 0
                            || ((GameCanvas.pressedKeys & 0x2001) != 0 && (GameCanvas.currentKeys & 0x8004) != 0)) {
                        velocityY = -13;
                        facing = 0;
                        velocityX = -7;
                        playerState = 3;
                    }
                    if ((GameCanvas.pressedKeys & 0x4000) != 0
                            || ((GameCanvas.pressedKeys & 0x2001) != 0 && (GameCanvas.currentKeys & 0x20008) != 0)) {
                        velocityY = -13;
                        facing = 1;
                        velocityX = 7;
                        playerState = 3;
                    }
                    // doorTarget -1 means a plain jump, 127 means the level exit, and any other
                    // value is the id of a type 3 or 22 entity to move to. The directional jumps
                    // above have already set state 3, so the plain jump here does not repeat them.
                    if ((GameCanvas.pressedKeys & 0x2001) != 0) {
                        if (doorTarget == -1) {
                            if (playerState == 2 || playerState == 1) {
                                velocityY = -13;
                                velocityX = -7;
                                if (facing == 1) {
                                    velocityX = 7;
                                }
                                playerState = 3;
                            }
                        } else {
                            if (doorTarget != 127) {
                                // Setting spriteIndex to entityCount ends the search at the first
                                // match. State 6 is the fully open value that tickEntities caps
                                // doors at, and the curtain hides the jump.
                                for (int spriteIndex = 0; spriteIndex < entityCount; spriteIndex++) {
                                    if (getType(spriteIndex) == 3 || getType(spriteIndex) == 22) {
                                        if (doorTarget == getId(spriteIndex)) {
                                            playerX = getX(spriteIndex) * 32 + 16;
                                            playerY = getY(spriteIndex) * 32 - 1;
                                            setState(spriteIndex, (byte) 6);
                                            spriteIndex = entityCount;
                                            curtainStep = 7;
                                            curtainState = 1;
                                            skipDraw = 1;
                                        }
                                    }
                                }
                            } else {
                                // Exit 127 wraps levelIndex to 0 after index 21. The other exit
                                // paths only increment it.
                                levelIndex++;
                                nextLevel = 1;
                                if (levelIndex == 22) {
                                    levelIndex = 0;
                                }
                                levelEnding = 1;
                                curtainStep = 7;
                                curtainState = 1;
                                skipDraw = 1;
                            }
                        }
                    }
                    // Dash: dashStartX keeps the start X. Holding the key extends the dash only
                    // within 64 px of it.
                    if ((GameCanvas.pressedKeys & 0x40000) != 0) {
                        playerState = 8;
                        dashTimer = 7;
                        velocityX = -6;
                        facing = 0;
                        dashStartX = playerX;
                    }
                    if ((GameCanvas.pressedKeys & 0x100000) != 0) {
                        playerState = 8;
                        dashTimer = 7;
                        velocityX = 6;
                        facing = 1;
                        dashStartX = playerX;
                    }
                    // Rope grab only when no enemy is near. Within 24 px horizontally of the
                    // anchor the grab uses state 15 instead of 10. Otherwise the attack becomes
                    // state 6 with meleeTimer 7 when meleeTarget is on the facing side, and it
                    // lands at meleeTimer 3.
                    if (playerState == 1) {
                        if ((GameCanvas.pressedKeys & 0x10010) != 0) {
                            // hasNearbyEnemy is checked once per press. With an anchor in reach
                            // and no enemy close, the press starts a ground grab. Otherwise it
                            // starts the whip, state 9 with whipStep 10, and flashTimer 1 lets the
                            // tip toggle one switch.
                            boolean wasNearEnemy = hasNearbyEnemy();
                            if (targetInReach() && !wasNearEnemy) {
                                if (playerState == 1) {
                                    facing = 0;
                                    if (playerX < targetX) {
                                        facing = 1;
                                    }
                                    playerState = 10;
                                    if (GameCanvas.abs(playerX - targetX) < 24) {
                                        playerState = 15;
                                    }
                                    grabTimer = 7;
                                }
                            } else {
                                playerState = 9;
                                whipStep = 10;
                                flashTimer = 1;
                                if (meleeTarget != -1) {
                                    if ((playerX <= enemyX[meleeTarget] && facing == 1)
                                            || (playerX >= enemyX[meleeTarget] && facing == 0)) {
                                        playerState = 6;
                                        meleeTimer = 7;
                                    }
                                }
                            }
                        }
                    }
                    // Still idle with 0x80002 held, the player enters state 5. The countdown
                    // further down keeps attackTimer at 1 for as long as the key stays held.
                    if (playerState == 1) {
                        if (((GameCanvas.currentKeys) & 0x00080002) != 0) {
                            playerState = 5;
                            attackTimer = 1;
                        }
                    }
                }
            }
            // Air steering: each held direction changes velocityX by 2 up to 8 either way,
            // snapping to 0 when reversing. A jump at -7 with right held goes to 0, then 2, 4 and
            // so on.
            if (playerState == 3 || playerState == 4) {
                if ((GameCanvas.currentKeys & 0x8004) != 0) {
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
                if ((GameCanvas.currentKeys & 0x20008) != 0) {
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

            // Shots only from the ground with selectedGadget 0 or 3. The shot spawns at shootTimer 3, as
            // type 1 for selectedGadget 0 and type 7 otherwise.
            if ((GameCanvas.pressedKeys & 0x200000) != 0) {
                if (attackTimer + meleeTimer + hurtTimer + dashTimer + whipStep + shootTimer
                        + grabTimer + onRope == 0) {
                    if (verticalContact) {
                        if (selectedGadget == 0) {
                            playerState = 12;
                            shootTimer = 6;
                        }
                        if (selectedGadget == 3) {
                            playerState = 12;
                            shootTimer = 6;
                        }
                    }
                }
            }
        }
        // prevVerticalContact keeps last tick's contact flag. verticalContact is cleared so that only this
        // tick's vertical collisions set it, and the two together detect the landing tick at the
        // check further down.
        prevVerticalContact = verticalContact;
        verticalContact = false;
        // Water: a tile value of 2 or more at the head (playerY - 28) means swimming. Each tick in
        // water cancels all timers, halves the velocities and sets state 13, or 14 when within 6
        // px of the top of a value-2 tile, which also refills air.
        if (getTileValue(playerX, playerY - 28) >= 2) {
            resetState();

            playerState = 13;
            if (getTileValue(playerX, playerY - 26) == 2) {
                if ((playerY - 26) % 32 < 6) {
                    playerState = 14;
                    air = 252;
                }
            }
            // Halving every tick damps all movement in water: a velocityY of 8 falls to 4, 2, 1
            // and 0 unless a key sets it again.
            velocityX /= 2;
            velocityY /= 2;
            swimming = 1;
            if (energy > 0) {
                if ((GameCanvas.currentKeys & 0x8004) != 0) {
                    velocityX = -4;
                    facing = 0;
                }
                if ((GameCanvas.currentKeys & 0x20008) != 0) {
                    velocityX = 4;
                    facing = 1;
                }
                // 0x2001 rises at 4 px per tick unless the player is already at the surface line
                // of a value-2 tile. The block below stops any rise that would cross that line.
                if ((GameCanvas.currentKeys & 0x2001) != 0) {
                    if (getTileValue(playerX, playerY - 26) == 2) {
                        if ((playerY - 26) % 32 >= 6) {
                            velocityY = -4;
                        }
                    } else {
                        velocityY = -4;
                    }
                }
                if (velocityY < 0) {
                    if (getTileValue(playerX, playerY - 26) == 2) {
                        // A rise that would pass the surface line stops with the offset at 5.
                        // Example: offset 9 and velocityY -4 move the player up 4.
                        if ((playerY - 26) % 32 + velocityY < 6) {
                            playerY -= (playerY - 26) % 32 - 5;
                            velocityY = 0;
                        }
                    }
                }
                if ((GameCanvas.currentKeys & 0x80002) != 0) {
                    velocityY = 4;
                }
                // At the surface the jump keys leave the water with the ground jump values and
                // state 3.
                if (getTileValue(playerX, playerY - 26) == 2) {
                    if ((playerY - 26) % 32 < 6) {
                        if ((GameCanvas.pressedKeys & 0x2001) != 0) {
                            velocityY = -13;
                            if (facing == 0) {
                                velocityX = -7;
                            } else {
                                velocityX = 7;
                            }
                            playerState = 3;
                        }
                        if ((GameCanvas.pressedKeys & 0x1000) != 0
                                || ((GameCanvas.pressedKeys & 0x2001) != 0 && (GameCanvas.currentKeys & 0x8004) != 0)) {
                            velocityY = -13;
                            facing = 0;
                            velocityX = -7;
                            playerState = 3;
                        }
                        if ((GameCanvas.pressedKeys & 0x4000) != 0
                                || ((GameCanvas.pressedKeys & 0x2001) != 0 && (GameCanvas.currentKeys & 0x20008) != 0)) {
                            velocityY = -13;
                            facing = 1;
                            velocityX = 7;
                            playerState = 3;
                        }
                    }
                }
            }
            if (actionTimer != 0) {
                velocityX = 0;
                velocityY = 0;
            }
            // Tile value 7 sinks the player 6 px per tick, added to the vertical move later, and
            // takes 5 extra air. That makes 6 air per tick instead of 1, so a full 252 lasts 42
            // ticks instead of 252.
            if (getTileValue(playerX, playerY - 26) == 7) {
                sinkSpeed = 6;
                air -= 5;
            }
            air--;
            // Running out of air sets state 17 and returns before regeneration and movement. The
            // death count at the top of the method then restarts the level after 70 ticks.
            if (air <= 0) {
                playerState = 17;
                air = 0;
                velocityX = 0;
                velocityY = 1;
                return;
            }
        } else {
            // Out of the water air refills to full at once.
            swimming = 0;
            air = 252;
        }
        // Regeneration starts after regenTimer passes 112 ticks, or 14 with featureFlags[1], which
        // also doubles the gain. Any change in energy since last tick (prevEnergy) restarts the
        // count, and so does reaching 100.
        int regenDelay = 112;
        if (featureFlags[1] == 1) {
            regenDelay = 14;
        }
        // Once regenTimer passes the delay, energy rises 1 per tick (2 with the flag) until 100,
        // and reaching 100 resets the timer. Example: with delay 112, energy 60 and no damage,
        // regeneration starts at about tick 113 and needs 40 more ticks to fill.
        if (regenTimer > regenDelay) {
            if (energy > 0) {
                if (energy < 100) {
                    energy++;
                    if (featureFlags[1] == 1) {
                        energy++;
                    }
                } else {
                    regenTimer = 0;
                }
            }
        } else {
            if (energy != 100) {
                if (energy != prevEnergy) {
                    regenTimer = 0;
                }
            }
        }
        // prevEnergy and regenTimer move only on ticking calls, so a loss taken during a tick
        // shows up as a change at the next ticking call.
        if (tick) {
            prevEnergy = energy;
            regenTimer++;
        }
        if (attackTimer + meleeTimer + hurtTimer + dashTimer + whipStep + shootTimer
                + grabTimer + onRope == 0) {
            // At 0 energy the death state is entered once. The hurtTimer floor further down keeps
            // it from reaching 0, so controls stay locked.
            if (energy <= 0) {
                energy = 0;
                if (hurtTimer == 0) {
                    playerState = 7;
                    hurtTimer = 9;
                }
            }
        }
        // States 11 and 16 are the rope. The player's position follows from the anchor (targetX,
        // targetY), ropeLength and angle rather than from the velocities, and the method returns
        // at the end of this block.
        if (playerState == 11 || playerState == 16) {
            // Swinging on the rope: pendulum motion around the anchor point.
            int prevLength = ropeLength;
            int prevX = playerX;
            int prevY = playerY;
            prevTargetX = targetX;
            prevTargetY = targetY;
            // Pumping only works near the bottom of the arc. angle holds the index shifted left by
            // 8, so the limit is shifted the same way, e.g. ropeLength 48 gives 2048/64 = 32, so
            // pumping stops once |angle| reaches 8192.
            int angleLimit = 2048 / (ropeLength + 16);
            if (GameCanvas.abs(angle) < (angleLimit << 8)) {
                // Each push goes in the direction of current motion. A velocity of exactly 0 falls
                // into the second test and is pushed positive. Example: ropeLength 16 gives a push
                // of 20480/80 = 256.
                if (angularVelocity < 0 && angularVelocity <= 0) {
                    angularVelocity -= 20480 / (ropeLength + 64);
                }
                if (angularVelocity >= 0 && angularVelocity >= 0) {
                    angularVelocity += 20480 / (ropeLength + 64);
                }
            }
            // ropeSpeed changes the rope length by that much per tick: -16 reels in until the
            // release at ropeLength <= 4, and 2 lengthens it. The 144 cap bounds the rope length.
            ropeLength += ropeSpeed;
            if (ropeLength > 144) {
                ropeLength = 144;
            }
            if (ropeLength != 0) {
                // Gravity pull on the swing: the sine term (the >> 14 divides out its 2^14 scale)
                // times a factor that shrinks as the rope grows, e.g. ropeLength 48 gives -81920/80
                // = -1024. At ropeLength 0 the previous swingAccel is reused.
                swingAccel = (-81920 / (ropeLength + 32)) * MathUtil.sin(angle >> 8) >> 14;
            }
            // Damping keeps 248/256 of the swing speed each tick, about a 3% loss: 1000 becomes
            // 968.
            angularVelocity += swingAccel;
            angularVelocity = (angularVelocity * 248) >> 8;
            int prevAngle = angle;
            angle += angularVelocity;
            // A rope of 1 px or less pins the angle at 0, the rest position straight below the
            // anchor.
            if (ropeLength <= 1) {
                angle = 0;
            }
            // A short rope either ends a reel-in (ropeSpeed -16) as a jump in the held or stored
            // direction, or pins the player at length 4 with no swing until 0x2001 jumps off.
            if (ropeLength <= 4) {
                if (ropeSpeed == -16) {
                    onRope = 0;
                    velocityY = -18;
                    playerState = 3;
                    if ((GameCanvas.currentKeys & 0x8004) != 0) {
                        facing = 0;
                    }
                    if ((GameCanvas.currentKeys & 0x20008) != 0) {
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
                    ropeSpeed = 0;
                    ropeLength = 4;
                    angle = 0;
                    angularVelocity = 0;
                    if ((GameCanvas.currentKeys & 0x2001) != 0) {
                        onRope = 0;
                        velocityY = -15;
                        playerState = 3;
                        if ((GameCanvas.currentKeys & 0x8004) != 0) {
                            facing = 0;
                        }
                        if ((GameCanvas.currentKeys & 0x20008) != 0) {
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
            // During state 16 rope controls are ignored until grabTimer ends.
            if (playerState != 16) {
                // Facing follows the swing direction, or points toward the alternate anchor when
                // one is in reach. A jump that has already set state 3 is left as it is.
                if (playerState != 3) {
                    if (!altTargetInReach()) {
                        facing = 0;
                        if (angularVelocity > 0) {
                            facing = 1;
                        }
                    } else {
                        facing = 0;
                        if (prevTargetX < altTargetX) {
                            facing = 1;
                        }
                    }
                }
                // 0x80002 drops off the rope only while ropeSpeed is 2. The drop velocity is the
                // step from last tick's position to the rope position for the current angle, so
                // the swing's momentum carries over.
                if ((GameCanvas.pressedKeys & 0x00080002) != 0) {
                    if (ropeSpeed == 2) {
                        onRope = 0;
                        playerState = 4;
                        velocityX = -(prevX
                                - (targetX
                                + ((ropeLength * MathUtil.sin(angle >> 8)) >> 14)
                                - ropeHandX));
                        velocityY = -(prevY
                                - (targetY
                                + ((ropeLength * MathUtil.cos(angle >> 8)) >> 14)
                                - ropeHandY));
                    }
                }
                if ((GameCanvas.pressedKeys & 0x1000) != 0
                        || ((GameCanvas.pressedKeys & 0x2001) != 0 && (GameCanvas.currentKeys & 0x8004) != 0)) {
                    onRope = 0;
                    velocityY = -15;
                    facing = 0;
                    velocityX = -7;
                    playerState = 3;
                }
                if ((GameCanvas.pressedKeys & 0x4000) != 0
                        || ((GameCanvas.pressedKeys & 0x2001) != 0 && (GameCanvas.currentKeys & 0x20008) != 0)) {
                    onRope = 0;
                    velocityY = -15;
                    facing = 1;
                    velocityX = 7;
                    playerState = 3;
                }
                // Select throws the player off toward the alternate anchor if one is in reach,
                // otherwise in the swing direction, at 15 up and 7 across.
                if ((GameCanvas.pressedKeys & 0x10010) != 0) {
                    onRope = 0;
                    velocityY = -15;
                    if (!altTargetInReach()) {
                        facing = 0;
                        velocityX = -7;
                        if (angularVelocity > 0) {
                            velocityX = 7;
                            facing = 1;
                        }
                    } else {
                        facing = 0;
                        velocityX = -7;
                        if (prevTargetX < altTargetX) {
                            velocityX = 7;
                            facing = 1;
                        }
                    }
                    playerState = 3;
                }
                // Held 0x80002 lengthens the rope and held 0x2001 shortens it, 2 px per tick each,
                // and both are ignored during a reel-in. The 144 cap above applies on the next
                // tick.
                if ((GameCanvas.currentKeys & 0x00080002) != 0) {
                    if (ropeSpeed != -16) {
                        ropeLength += 2;
                    }
                }
                // 0x200000 starts a reel-in at 16 px per tick and records the facing side in
                // jumpDirection, which the reel-in's final jump uses.
                if ((GameCanvas.pressedKeys & 0x200000) != 0) {
                    ropeSpeed = -16;
                    if (facing == 0) {
                        jumpDirection = 1;
                    } else {
                        jumpDirection = 2;
                    }
                }
                if ((GameCanvas.currentKeys & 0x2001) != 0) {
                    if (ropeSpeed != -16) {
                        ropeLength -= 2;
                    }
                }
            }
            // The vertical position is placed first, then the horizontal, each tested at both
            // sides (±12 px) at the feet and 24 px up. A vertical hit while rising restores last
            // tick's rope length; a hit while falling drops off the rope into state 4. A
            // horizontal hit undoes the angle step and reverses the swing at the smallest speed.
            playerY = targetY + ((ropeLength * MathUtil.cos(angle >> 8)) >> 14) - ropeHandY;
            for (int sideOffset = -12; sideOffset <= 12; sideOffset += 24) {
                if (isTileSet(playerX + sideOffset, playerY)) {
                    if (playerY < prevY) {
                        ropeLength = prevLength;
                        ropeSpeed = 0;
                    } else {
                        onRope = 0;
                        playerState = 4;
                    }
                    playerY = prevY;
                }
                if (isTileSet(playerX + sideOffset, playerY - 24)) {
                    if (playerY < prevY) {
                        ropeLength = prevLength;
                        ropeSpeed = 0;
                    } else {
                        onRope = 0;
                        playerState = 4;
                    }
                    playerY = prevY;
                }
            }
            playerX = targetX + ((ropeLength * MathUtil.sin(angle >> 8)) >> 14) - ropeHandX;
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
            // The grab countdown also runs here during state 16. At 0 the player hangs in state
            // 11, and hookFrame restarts only when the grab did not come from state 16.
            if (grabTimer != 0) {
                grabTimer--;
                if (playerState == 16) {
                    if (grabTimer < 7) {
                        velocityY = 0;
                    }
                }
                if (grabTimer == 0) {
                    if (playerState != 16) {
                        hookFrame = 0;
                    }
                    playerState = 11;
                    onRope = 1;
                    ropeSpeed = 0;
                }
            }
            return;
        }
        // velocityY is the vertical speed here (negative is up). Gravity adds 2 per tick only
        // outside the swimming branch.
        if (swimming == 0) {
            velocityY += 2;
        }
        // Horizontal move, clamped to the map's pixel width, then tested at both foot corners and
        // at head height. A blocked move returns to oldX and steps one pixel at a time until the
        // next step would hit, ending next to the wall. headRoom is 28 in state 13, and horizontal
        // speed is dropped only while moving down.
        int oldX = playerX;
        playerX += velocityX;
        if (playerX < 0) {
            playerX = 0;
        }
        if (playerX > 32 * mapWidth - 1) {
            playerX = 32 * mapWidth - 1;
        }
        int headRoom = 24;
        if (playerState == 13) {
            headRoom = 28;
        }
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
                if (velocityY > 0) {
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
                if (velocityY > 0) {
                    velocityX = 0;
                }
            }
        }
        int oldY = playerY;
        // The same step-back is applied vertically. verticalContact marks any blocked vertical move,
        // ceiling included, and groundY records where it happened.
        playerY += velocityY;
        playerY += sinkSpeed;
        for (int sideX = -12; sideX <= 12; sideX += 24) {
            if (isTileSet(playerX + sideX, playerY)) {
                playerY = oldY;
                int stepDirY = 1;
                if ((velocityY + sinkSpeed) < 0) {
                    stepDirY = -1;
                }
                velocityY = 0;
                while (!isTileSet(playerX + sideX, playerY)) {
                    playerY += stepDirY;
                }
                playerY -= stepDirY;
                verticalContact = true;
                groundY = playerY;
            }
            // Out of water the head test is 24 px above the feet; in water it is 30.
            if (swimming == 0) {
                if (isTileSet(playerX + sideX, playerY - 24)) {
                    playerY = oldY;
                    int stepDirY = 1;
                    if ((velocityY + sinkSpeed) < 0) {
                        stepDirY = -1;
                    }
                    velocityY = 0;
                    while (!isTileSet(playerX + sideX, playerY - 24)) {
                        playerY += stepDirY;
                    }
                    playerY -= stepDirY;
                    verticalContact = true;
                    groundY = playerY;
                }
            } else {
                if (isTileSet(playerX + sideX, playerY - 30)) {
                    playerY = oldY;
                    int stepDirY = 1;
                    if ((velocityY + sinkSpeed) < 0) {
                        stepDirY = -1;
                    }
                    velocityY = 0;
                    while (!isTileSet(playerX + sideX, playerY - 30)) {
                        playerY += stepDirY;
                    }
                    playerY -= stepDirY;
                    verticalContact = true;
                    groundY = playerY;
                }
            }
        }
        // While swimming, the falling, landing and timer code below is skipped, so action timers
        // do not count in water; resetState already cleared them on entry.
        if (swimming != 0) {
            return;
        }
        // Moving down below the last blocked height with no grab running means falling, state 4.
        if (grabTimer == 0) {
            if (velocityY > 0) {
                if (playerY > groundY) {
                    if (energy > 0) {
                        playerState = 4;
                    }
                }
            }
        }
        // The landing tick, with no contact last tick and contact now, stops horizontal motion and
        // holds state 5 for two ticks.
        if (!prevVerticalContact) {
            if (verticalContact) {
                if (energy > 0) {
                    playerState = 5;
                    attackTimer = 2;
                    velocityX = 0;
                }
            }
        }
        if (attackTimer != 0) {
            attackTimer--;
            if (((GameCanvas.currentKeys) & 0x00080002) != 0) {
                if (attackTimer == 0) {
                    attackTimer = 1;
                }
            }
        }
        // The melee blow lands when meleeTimer reaches 3, on the enemy updateEnemies last recorded
        // in meleeTarget. Type 2 enemies are not damaged this way.
        if (meleeTimer != 0) {
            meleeTimer--;
            if (meleeTimer == 3) {
                if (meleeTarget != -1) {
                    if (enemyType[meleeTarget] != 2) {
                        damageEnemy(meleeTarget);
                    }
                }
            }
        }
        if (hurtTimer != 0) {
            hurtTimer--;
            // While energy is 0 hurtTimer is held at 2 or more. Knockback movement stops once it
            // falls below 6.
            if (energy <= 0) {
                if (hurtTimer < 2) {
                    hurtTimer = 2;
                }
            }
            if (hurtTimer < 6) {
                velocityX = 0;
            }
        }
        if (dashTimer != 0) {
            dashTimer--;
            if (GameCanvas.abs(playerX - dashStartX) < 64) {
                if (facing == 1) {
                    if (((GameCanvas.currentKeys) & 0x100000) != 0) {
                        if (dashTimer == 1) {
                            dashTimer = 2;
                        }
                    }
                }
                if (facing == 0) {
                    if (((GameCanvas.currentKeys) & 0x40000) != 0) {
                        if (dashTimer == 1) {
                            dashTimer = 2;
                        }
                    }
                }
            }
            // Dash contact: findEnemyAt tests the player's position against each enemy, and it
            // also resets meleeTarget as a side effect. An attacking type 0 wins half of these
            // contacts (nextRandom & 3 below 2) and knocks the player back for 15. Otherwise a
            // player in state 8 hits any enemy except type 2 that is not already in action 4.
            int enemyHit;
            if ((enemyHit = findEnemyAt(playerX, playerY)) != -1) {
                if ((GameCanvas.nextRandom() & 0x3) < 2 && enemyType[enemyHit] == 0
                        && attacking[enemyHit] == 1) {
                    enemyAction[enemyHit] = 10;
                    enemyAnim[enemyHit] = 8;
                    playerState = 7;
                    if (velocityY < 0) {
                        velocityY = 0;
                    }
                    velocityX = 3;
                    if (facing != 0) {
                        velocityX = -3;
                    }
                    resetState();
                    hurtTimer = 9;
                    takeDamage(15);
                } else if (playerState == 8) {
                    if (enemyType[enemyHit] != 2 && enemyAction[enemyHit] != 4) {
                        // A type 0 or 7 that is not attacking is killed outright: health 0, then
                        // damageEnemy. An attacking enemy of any type except 3 loses 25 here plus
                        // damageEnemy's own amount, 50 in all for a plain hit.
                        if (attacking[enemyHit] == 0) {
                            if (enemyType[enemyHit] == 0
                                    || enemyType[enemyHit] == 7) {
                                enemyHealth[enemyHit] = 0;
                                damageEnemy(enemyHit);
                            }
                        } else {
                            if (enemyType[enemyHit] != 3) {
                                enemyHealth[enemyHit] -= 25;
                                damageEnemy(enemyHit);
                            }
                        }
                        if (enemyHealth[enemyHit] <= 0) {
                            enemyHealth[enemyHit] = 0;
                        } else {
                            enemyFlag[enemyHit] = 4;
                        }
                        if (enemyType[enemyHit] == 0
                                || enemyType[enemyHit] == 7) {
                            enemyAction[enemyHit] = 4;
                            enemyFlags[enemyHit] = 4;
                        }
                        // Against types 0 and 7 the dash ends on the next tick (dashTimer 1).
                        // Against the other types except 3 it stops at once, and type 3 leaves the
                        // timer running.
                        if (enemyType[enemyHit] != 3) {
                            if (enemyType[enemyHit] != 0
                                    && enemyType[enemyHit] != 7) {
                                dashTimer = 0;
                            } else {
                                dashTimer = 1;
                            }
                        }
                    }
                }
            }
        }
        if (whipStep != 0) {
            whipStep--;
        }
        if (shootTimer != 0) {
            shootTimer--;
            if (shootTimer == 3) {
                if (selectedGadget == 0) {
                    spawnShot(playerX, playerY, facing, 1);
                } else {
                    spawnShot(playerX, playerY, facing, 7);
                }
            }
        }
        // A ground grab (states 10 and 15) ends here. At 0 the player hangs in state 11, and
        // select still held starts an immediate reel-in. The rope is aimed as for the air grab but
        // shortened by three quarters of the angle index, and the swing starts at 1 in the facing
        // direction.
        if (grabTimer != 0) {
            grabTimer--;
            if (playerState == 16) {
                if (grabTimer < 7) {
                    velocityY = 0;
                }
            }
            if (grabTimer == 0) {
                if (playerState != 16) {
                    hookFrame = 0;
                }
                playerState = 11;
                onRope = 1;
                ropeSpeed = 0;
                if ((GameCanvas.currentKeys & 0x10010) != 0) {
                    ropeSpeed = -16;
                    jumpDirection = 2;
                    if (facing == 0) {
                        jumpDirection = 1;
                    }
                }
                velocityX = 0;
                velocityY = 0;
                angularVelocity = 0;
                aimAtTarget();
                angularVelocity = 1;
                if (facing == 0) {
                    angularVelocity = -1;
                }
                ropeLength -= ((GameCanvas.abs(angle) * 3) >> 2);
                angle <<= 8;
                if (targetX > playerX) {
                    angle = -angle;
                }
            }
        }
    }


    /**
     * Sets the rope from the player to the target. ropeLength is the straight distance from the
     * target to the player plus the frame 26 offset. angle is the index for |dy|/dist scaled to
     * 0x7FFF, e.g. straight below gives 0x7FFF.
     */
    static final void aimAtTarget() {
        // Frame 26 is the frame drawPlayer uses in states 11 and 16. Its pivot minus its offset
        // gives the hand position relative to playerX and playerY, which every rope position
        // calculation subtracts.
        ropeHandX = avatarFrames[26][6] - avatarFrames[26][4];
        ropeHandY = avatarFrames[26][7] - avatarFrames[26][5];
        ropeLength = ((targetX - (playerX + ropeHandX))) * ((targetX - (playerX + ropeHandX)));
        ropeLength += (((targetY - (playerY + ropeHandY))) * ((targetY - (playerY + ropeHandY))));
        ropeLength = MathUtil.sqrt(ropeLength);
        swingAccel = 0;
        int[] delta;
        (delta = new int[3])[0] = targetX - playerX;
        delta[1] = targetY - playerY;
        int dist;
        int sineValue;
        // A zero distance would divide by zero, so it takes 0x4000, half of the 0x7FFF scale,
        // instead.
        if ((dist = MathUtil.sqrt((delta[0] * delta[0]) + (delta[1] * delta[1]))) == 0) {
            sineValue = 0x4000;
        } else {
            sineValue = ((GameCanvas.abs(delta[1]) * 0x7FFF) / dist);
        }
        // findAngleIndex returns 999 when no table step brackets the value; that case is treated
        // as angle 0.
        angle = findAngleIndex(sineValue);
        if (angle == 999) {
            angle = 0;
        }
    }


    /**
     * Checks only the first 13 slots, so each enemy array needs at least 13 entries. Only types 0,
     * 2, 3 and 5 with enemyHealth >= 0 and action other than 4 count, and only within 48 px
     * vertically and 80 px horizontally, both strict.
     */
    static final boolean hasNearbyEnemy() {
        for (int i = 0; i < 13; i++) {
            if (enemyHealth[i] >= 0
                    && (enemyType[i] == 0 || enemyType[i] == 5 || enemyType[i] == 2
                    || enemyType[i] == 3)) {
                if (enemyAction[i] != 4) {
                    if (GameCanvas.abs(enemyY[i] - playerY) < 48) {
                        if (GameCanvas.abs(enemyX[i] - playerX) < 80) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * aimAtTarget is the only caller here, and its 999 check turns a miss into angle 0. The
     * returned i counts table steps past index 128.
     */
    static final int findAngleIndex(int sineValue) {
        for (int i = 0; i < 127; i++) {
            // Reads the table from offset 128 and finds the first step i where the value falls
            // from at least sineValue to at most sineValue. The mask wraps each index into 0..511.
            if (MathUtil.sinTable[i + 128 & 511] >= sineValue && MathUtil.sinTable[i + 128 + 1 & 511] <= sineValue) {
                return i;
            }
        }

        return 999;
    }


    // Takes the first free shot slot; returns false when all 24 are in use
    static final boolean spawnShot(int x, int y, int direction, int type) {
        for (int i = 0; i < 24; i++) {
            // A zero shotAge marks a free slot. Setting it to 1 claims the slot and starts
            // its life counter.
            if (shotAge[i] == 0) {
                shotDir[i] = direction;
                shotType[i] = type;
                shotAge[i] = 1;

                // Types 0, 4 and 5 start 22 px ahead of x on the facing side (38 - 16) and 29 px
                // above y (45 - 16). Only type 0 plays the shot sound.
                if (type == 0 || type == 4 || type == 5) {
                    shotX[i] = x + 38 - 16;

                    if (direction == 0) {
                        shotX[i] = x - 38 + 16;
                    }

                    shotY[i] = y + 16 - 45;

                    if (type == 0 && soundOn == 1) {
                        GameCanvas.playSound(sounds[1], 1);
                    }
                }

                // Type 6 spawns exactly at the given point; updateEnemies already applies the
                // muzzle offsets when it calls this.
                if (type == 6) {
                    shotX[i] = x;
                    shotY[i] = y;

                    if (type == 0 && soundOn == 1) {
                        GameCanvas.playSound(sounds[1], 1);
                    }
                }

                // Arcing shots (types 1 and 7) start 22 px ahead and 30 px up, moving 2 px across
                // and 6 up per tick, and updateShots bends them into an arc.
                if (type == 1 || type == 7) {
                    shotX[i] = x + 38 - 16;
                    // shotSpeedX and shotSpeedY hold the arcing shot's horizontal and vertical
                    // speed.
                    shotSpeedX[i] = 2;

                    if (direction == 0) {
                        shotX[i] = x - 38 + 16;
                        shotSpeedX[i] = -2;
                    }

                    shotY[i] = y + 8 - 38;
                    shotSpeedY[i] = -6;
                }

                // Type 2 is the puff spawned by updateShots from a landed type 3 shot, so it takes
                // the given point unchanged.
                if (type == 2) {
                    shotX[i] = x;
                    shotY[i] = y;
                }

                if (type == 3) {
                    shotX[i] = x;
                    shotY[i] = y;
                }

                return true;
            }
        }

        return false;
    }


    /**
     * True when an active type 3 shot lies within one tile of the given tile column and row;
     * callers pass tile coordinates, so the shot's pixels are divided by 32. A near type 3 shot
     * freezes type 3 enemies and keeps type 6 entities from being triggered.
     */
    static final boolean isShotNear(int x, int y) {
        for (int i = 0; i < 24; i++) {
            if (shotAge[i] != 0 && shotType[i] == 3 && GameCanvas.abs((shotX[i] / 32) - x) < 2 && GameCanvas.abs((shotY[i] / 32) - y) < 2) {
                return true;
            }
        }

        return false;
    }


    /**
     * Moves every live shot by one tick. Straight shots (types 0, 4, 5 and 6) fly 9 px per tick,
     * type 5 also climbing 7, and end after age 42, on a solid tile, or on hitting the player for
     * 15. Arcing shots become type 3 or 8 on landing. Type 8 stuns type 2 enemies until its age
     * reaches 14, type 3 releases two type 2 puffs and ends at age 60, and type 2 ends at age 54.
     */
    static final void updateShots() {
        for (int i = 0; i < 24; i++) {
            if (shotAge[i] != 0) {
                if (shotType[i] == 0 || shotType[i] == 6 || shotType[i] == 4 || shotType[i] == 5) {
                    if (shotDir[i] == 0) {
                        shotX[i] -= 9;
                    } else {
                        shotX[i] += 9;
                    }

                    if (shotType[i] == 5) {
                        shotY[i] -= 7;
                    }

                    // For straight shots shotAge is the lifetime counter; a solid tile or a hit on
                    // the player ends it early.
                    shotAge[i]++;

                    if (shotAge[i] > 42) {
                        shotAge[i] = 0;
                    }

                    if (isTileSet(shotX[i], shotY[i])) {
                        shotAge[i] = 0;
                    }

                    // No new hit while playerState is 5, 7 or 8. The hit box is centred 24 pixels
                    // above playerY, within 20 vertically and 12 horizontally.
                    if (playerState != 8 && playerState != 5 && playerState != 7 &&
                            GameCanvas.abs((playerY - 24) - shotY[i]) < 20 && GameCanvas.abs(playerX - shotX[i]) < 12) {
                        shotAge[i] = 0;
                        playerState = 7;

                        if (velocityY < 0) {
                            velocityY = 0;
                        }

                        if (facing == 0) {
                            velocityX = 6;
                        } else {
                            velocityX = -6;
                        }

                        GameState2.resetState();
                        hurtTimer = 9;
                        takeDamage(15);
                    }
                }

                // Arcing shot with horizontal speed shotSpeedX and vertical speed shotSpeedY. The
                // vertical speed starts at -6 and grows by 1 each pass, so the shot rises for six
                // passes and then falls.
                if (shotType[i] == 1) {
                    shotX[i] += shotSpeedX[i];
                    shotY[i] += shotSpeedY[i];
                    shotSpeedY[i]++;

                    // The checks below are separate ifs, so a shot that lands this tick already
                    // runs its type 3 or type 8 block in the same pass.
                    if (isTileSet(shotX[i], shotY[i])) {
                        shotType[i] = 3;
                    }
                }

                if (shotType[i] == 7) {
                    shotX[i] += shotSpeedX[i];
                    shotY[i] += shotSpeedY[i];
                    shotSpeedY[i]++;

                    if (isTileSet(shotX[i], shotY[i])) {
                        shotType[i] = 8;
                    }
                }

                // stunNearbyEnemies runs on every tick the type 8 shot lives, so enemies that walk
                // into it later are stunned too.
                if (shotType[i] == 8) {
                    shotAge[i]++;
                    stunNearbyEnemies(shotX[i], shotY[i]);

                    if (shotAge[i] == 14) {
                        shotAge[i] = 0;
                    }
                }

                if (shotType[i] == 2) {
                    shotAge[i]++;

                    if (shotAge[i] == 54) {
                        shotAge[i] = 0;
                    }
                }

                if (shotType[i] == 3) {
                    shotAge[i]++;

                    if (shotAge[i] == 2) {
                        // Both spawns pass shotAge & 1 as the direction, and 2 & 1 and 8 & 1
                        // are both 0.
                        spawnShot(shotX[i] - 4, shotY[i], shotAge[i] & 1, 2);
                    }

                    if (shotAge[i] == 8) {
                        spawnShot(shotX[i] + 4, shotY[i], shotAge[i] & 1, 2);
                    }

                    if (shotAge[i] == 60) {
                        shotAge[i] = 0;
                    }
                }
            }
        }
    }


    /**
     * Draws each live shot at its world position shifted down by drawOffsetY. Types 4 and 5 flip
     * their facing with dir ^ 1, type 8 blinks by drawing on even animCounter frames only, and
     * type 2 plays the smoke group at frame shotAge - 1. The result is always false.
     */
    static final boolean drawShots() {
        int shiftY = drawOffsetY;

        for (int i = 0; i < 24; i++) {
            if (shotAge[i] != 0) {
                if (shotType[i] == 0 || shotType[i] == 6) {
                    drawSpriteFrame(14, shotX[i], shotY[i] + shiftY, shotDir[i], miscSheet, miscFrames);
                }

                if (shotType[i] == 4) {
                    drawSpriteFrame(30, shotX[i], shotY[i] + shiftY, shotDir[i] ^ 1, miscSheet, miscFrames);
                }

                if (shotType[i] == 5) {
                    drawSpriteFrame(49, shotX[i], shotY[i] + shiftY, shotDir[i] ^ 1, miscSheet, miscFrames);
                }

                if (shotType[i] == 1 || shotType[i] == 7) {
                    drawSpriteFrame(31, shotX[i], shotY[i] + shiftY, shotDir[i], miscSheet, miscFrames);
                }

                if (shotType[i] == 8 && (animCounter & 1) == 0) {
                    drawSpriteFrame(51, shotX[i], shotY[i] + shiftY, shotDir[i], miscSheet, miscFrames);
                }

                if (shotType[i] == 2) {
                    int frame = shotAge[i] - 1;
                    drawSpriteGroup(frame, shotX[i], shotY[i] + shiftY - 2, shotDir[i], miscSheet, smokeFrames, smokeAnim);
                }
            }
        }

        return false;
    }


    /**
     * Puts type 2 enemies within 32 px on both axes into action 7 with enemyAnim 98, unless they
     * are already stunned, dying (action 4) or mid-step (enemyFlags & 7 not 0). updateEnemies
     * counts enemyAnim down for 98 ticks before returning to action 1, and drawEntity draws the
     * stun groups at frame 98 - enemyAnim. meleeTarget is also cleared.
     */
    static final void stunNearbyEnemies(int x, int y) {
        meleeTarget = -1;

        for (int i = 0; i < 13; i++) {
            if (enemyHealth[i] >= 0 && enemyType[i] == 2 && GameCanvas.abs(GameState2.enemyX[i] - x) < 32 && GameCanvas.abs(GameState2.enemyY[i] - y) < 32 &&
                    enemyAction[i] != 7 && (enemyFlags[i] & 7) == 0 && enemyAction[i] != 4) {
                GameState2.attacking[i] = 0;
                GameState2.enemyAction[i] = 7;
                GameState2.enemyAnim[i] = 98;
            }
        }
    }

    /**
     * Runs one tick for every occupied enemy slot, dispatching on enemyType. Type 6 circles its
     * spawn point and drains air on contact, type 2 walks and fires bursts, type 3 jumps and
     * throws, types 0 and 7 fall under gravity and chase, shooting or striking, and type 5 chases
     * with heavier blows and starts the phase 1 cutscene. Type 20 walks from its bay to the player
     * and strikes. Timed actions continue to the next slot until they expire, and meleeTarget is
     * rebuilt from -1 each call.
     */
    static final void updateEnemies(boolean flag) {
        meleeTarget = -1;
        // Enemies hold still for the first five animCounter frames after a start or restart.
        if (animCounter < 5) {
            return;
        }
        for (int i = 0; i < 13; i++) {
            // A slot is active while enemyHealth is 0 or more.
            if (enemyHealth[i] >= 0) {
                // Type 6 uses enemyHealth as its orbit counter, running from 100 to 611, so
                // drawGame and the hit tests always see it as alive. The counter wraps back to 100
                // after 512 steps.
                if (enemyType[i] == 6) {
                    enemyHealth[i]++;
                    if (enemyHealth[i] == 612) {
                        enemyHealth[i] = 100;
                    }
                    // The angle enemyHealth-100 runs 0..511 before wrapping. Both offsets are added
                    // to the base stored in enemyFlags and enemyAnim. The Y offset goes through
                    // abs, so it never falls below the base Y.
                    enemyX[i] = enemyFlags[i] + (MathUtil.cos(enemyHealth[i] - 100) >> 8);
                    enemyY[i] = enemyAnim[i] + GameCanvas.abs(MathUtil.sin(enemyHealth[i] - 100) >> 9);
                    // squidContact is reset per type-6 enemy and only marks contact in state 13.
                    squidContact = 0;
                    if (playerState == 13) {
                        int dx = enemyX[i] - playerX;
                        // Two circles are tested against a point 6 px above the player's feet:
                        // radius 34 around the spot 20 px below the enemy, and radius 38 around
                        // the spot 34 px below, since 34² = 1156 and 38² = 1444.
                        int dy = (enemyY[i] + 20) - (playerY - 6);
                        if (dx * dx + dy * dy < 1156) {
                            squidContact = 1;
                        }
                        dx = enemyX[i] - playerX;
                        dy = (enemyY[i] + 34) - (playerY - 6);
                        if (dx * dx + dy * dy < 1444) {
                            squidContact = 1;
                        }
                        if (squidContact == 1) {
                            air -= 8;
                        }
                    }
                }
                if (enemyType[i] == 2) {
                    // Action 4 is type 2's death. Only the bullet group counter advances, and the
                    // slot is never freed here.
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
                    // Action 1 tries to start a walk step (action 2, enemyFlags + 1). It cancels
                    // when the player is in front, in sight and within 96 px. Otherwise it turns
                    // toward a visible player 64 to 160 px away and cancels if that player is
                    // within 96 px. So the walk goes ahead only when the player is not close and
                    // in view.
                    if (enemyAction[i] == 1) {
                        enemyAction[i] = 2;
                        enemyFlags[i]++;
                        if ((enemyDir[i] == 0 && enemyX[i] > playerX) || (enemyDir[i] == 1 && enemyX[i] < playerX)) {
                            if (hasClearLine(playerX, playerY, enemyX[i], enemyY[i]) && GameCanvas.abs(enemyX[i] - playerX) <= 96) {
                                enemyAction[i] = 1;
                                enemyFlags[i]--;
                            }
                        } else if (GameCanvas.abs(enemyX[i] - playerX) > 64 && GameCanvas.abs(enemyX[i] - playerX) < 160
                                && hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                            if (enemyX[i] < playerX) {
                                enemyDir[i] = 1;
                            } else {
                                enemyDir[i] = 0;
                            }
                            if (GameCanvas.abs(enemyX[i] - playerX) <= 96) {
                                enemyAction[i] = 1;
                                enemyFlags[i]--;
                            }
                        }
                    }
                    // enemyAnim counts down a 14-tick burst. Once it reaches 0, each tick has a 1
                    // in 28 chance of starting another burst when the enemy faces a visible
                    // player.
                    if (enemyAnim[i] != 0) {
                        enemyAnim[i]--;
                    } else {
                        attacking[i] = 0;
                        if (GameCanvas.nextRandom() % 28 == 0 && ((enemyDir[i] == 0 && enemyX[i] > playerX) || (enemyDir[i] == 1 && enemyX[i] < playerX))
                                && hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                            attacking[i] = 1;
                            enemyAnim[i] = 14;
                        }
                    }
                    // Walking lasts while enemyFlags is not a multiple of 8. The step size comes
                    // from mechaWalkAnim with stride mechaWalkAnim[1] and frame enemyFlags%16,
                    // so enemyFlags must stay within 0..15 at the lookup.
                    if (enemyFlags[i] % 8 != 0) {
                        if (enemyDir[i] == 0) {
                            // Before each step the enemy turns at a ledge (no solid floor 32 px
                            // ahead) or at a wall (solid 64 px up ahead).
                            if (!isTileSet(enemyX[i] - 32, enemyY[i])) {
                                enemyDir[i] = 1;
                            }
                            if (isTileSet(enemyX[i] - 32, enemyY[i] - 64)) {
                                enemyDir[i] = 1;
                            }
                        } else {
                            if (!isTileSet(enemyX[i] + 32, enemyY[i])) {
                                enemyDir[i] = 0;
                            }
                            if (isTileSet(enemyX[i] + 32, enemyY[i] - 64)) {
                                enemyDir[i] = 0;
                            }
                        }
                        if (enemyDir[i] == 1) {
                            enemyX[i] += mechaWalkAnim[3 + mechaWalkAnim[1] * (enemyFlags[i] % 16)];
                        } else {
                            enemyX[i] -= mechaWalkAnim[3 + mechaWalkAnim[1] * (enemyFlags[i] % 16)];
                        }
                        enemyFlags[i]++;
                        // The step ends when enemyFlags % 8 matches mechaWalkAnim[0] % 8, [0]
                        // being the group's frame count in drawSpriteGroup. enemyFlags wraps from
                        // 16 back to 0.
                        if (enemyFlags[i] % 8 == mechaWalkAnim[0] % 8) {
                            enemyAction[i] = 1;
                            if (enemyFlags[i] == 16) {
                                enemyFlags[i] = 0;
                            }
                        }
                    }
                    if (attacking[i] == 1) {
                        // shot height offsets per walking frame
                        int shotHeights[] = {30, 30, 39, 31, 28, 30, 38, 31};
                        // Standing, it fires every tick, 25 px or 29 px up in alternating pairs of
                        // frames. Walking, it fires on even enemyFlags at the height for walk
                        // frame enemyFlags >> 1. Shots start 25 px ahead on the facing side.
                        if (enemyAction[i] == 1) {
                            if ((animCounter & 3) < 2) {
                                if (enemyDir[i] == 1) {
                                    spawnShot(enemyX[i] + 25, enemyY[i] - 25, enemyDir[i], 6);
                                } else {
                                    spawnShot(enemyX[i] - 25, enemyY[i] - 25, enemyDir[i], 6);
                                }
                            } else if (enemyDir[i] == 1) {
                                spawnShot(enemyX[i] + 25, (enemyY[i] - 25) - 4, enemyDir[i], 6);
                            } else {
                                spawnShot(enemyX[i] - 25, (enemyY[i] - 25) - 4, enemyDir[i], 6);
                            }
                        } else if ((enemyFlags[i] & 1) == 0) {
                            if (enemyDir[i] == 1) {
                                spawnShot(enemyX[i] + 25, enemyY[i] - shotHeights[enemyFlags[i] >> 1], enemyDir[i], 6);
                            } else {
                                spawnShot(enemyX[i] - 25, enemyY[i] - shotHeights[enemyFlags[i] >> 1], enemyDir[i], 6);
                            }
                        }
                    }
                }
                // Type 3 is pinned to y 255 on its normal path and in death. Actions 6 (throw), 11
                // (jump), 7 (stun) and 4 (death) are timed states that skip the decision logic.
                if (enemyType[i] == 3) {
                    if (enemyAction[i] == 6) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    if (enemyAction[i] == 4) {
                        enemyFlags[i]--;
                        if (enemyFlags[i] < 1) {
                            enemyFlags[i] = 1;
                            enemyY[i] = 255;
                        }
                        continue;
                    }
                    // The jump lasts 22 ticks, moving on the 17 ticks while enemyAnim is above 4.
                    // It travels 5 px per tick toward enemyDir with vertical speed -8, -7 up to 8,
                    // so the rise and the fall cancel and it lands at its starting height.
                    if (enemyAction[i] == 11) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] > 4) {
                            enemyY[i] += enemyFlags[i];
                            enemyFlags[i]++;
                            if (enemyDir[i] == 1) {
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
                    enemyAction[i] = 1;
                    enemyY[i] = 255;
                    // A landed type 3 shot within a tile freezes this enemy until the shot
                    // expires.
                    if (isShotNear(enemyX[i]/32, enemyY[i]/32)) {
                        continue;
                    }
                    if (hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                        if (GameCanvas.abs(enemyX[i] - playerX) < 128) {
                            if (playerX < enemyX[i] && enemyDir[i] == 0) {
                                attacking[i] = 1;
                            }
                            if (playerX > enemyX[i] && enemyDir[i] == 1) {
                                attacking[i] = 1;
                            }
                        }
                        if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 42 && enemyAction[i] != 4) {
                            meleeTarget = i;
                        }
                        enemyDir[i] = 1;
                        if (enemyX[i] > playerX) {
                            enemyDir[i] = 0;
                        }
                        // With a 1 in 28 chance per tick it jumps toward the player, provided the
                        // span 80 px ahead at 32 px up is clear. A separate 1 in 28 chance throws:
                        // a rising type 5 shot when the player is at least 16 px higher, otherwise
                        // a flat type 4.
                        if (GameCanvas.nextRandom() % 28 == 0) {
                            int offset = 80;
                            if (enemyDir[i] == 0) {
                                offset = -80;
                            }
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
                            if (enemyY[i] - playerY >= 16) {
                                spawnShot(enemyX[i], enemyY[i], enemyDir[i], 5);
                            } else {
                                spawnShot(enemyX[i], enemyY[i], enemyDir[i], 4);
                            }
                        }
                    } else {
                        attacking[i] = 0;
                    }
                }
                // Types 0 and 7 fall 8 px per tick and are pushed back up onto solid ground before
                // any action logic runs.
                if (enemyType[i] == 0 || enemyType[i] == 7) {
                    enemyY[i] += 8;
                    if (isTileSet(enemyX[i], enemyY[i])) {
                        for (; isTileSet(enemyX[i], enemyY[i]); enemyY[i]--) {
                        }
                        // After the loop backs out of the solid tile, one more pixel puts Y back
                        // on the topmost solid pixel and the enemy rests on the ground.
                        enemyY[i]++;
                    }
                    // Action 10, set by a dash counter or by dodging the whip, waits until
                    // enemyAnim runs out.
                    if (enemyAction[i] == 10) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        continue;
                    }
                    if (enemyAction[i] == 5) {
                        // Action 5 ends at once when enemyFlag is set. Otherwise enemyHealth counts
                        // up until it reaches 100.
                        if (enemyHealth[i] == 100 || enemyFlag[i] != 0) {
                            enemyFlag[i] = 0;
                            enemyAction[i] = 1;
                            continue;
                        }
                        enemyHealth[i]++;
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
                    // When enemyFlags has counted down: enemyHealth 94 goes to action 5. Otherwise
                    // a nonzero enemyFlag counts down and enters action 5 at 1. Failing both,
                    // enemyHealth rises every other tick.
                    if (enemyAction[i] == 4) {
                        enemyFlags[i]--;
                        if (enemyFlags[i] < 1) {
                            enemyFlags[i] = 1;
                            if (enemyHealth[i] == 94) {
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
                                enemyHealth[i]++;
                            }
                        }
                        continue;
                    }
                    // A fresh decision each tick: the enemy goes back to action 1 and attacks only
                    // while a clear line shows the player within 128 px on the side it faces;
                    // losing sight clears attacking.
                    enemyAction[i] = 1;
                    if (hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                        if (GameCanvas.abs(enemyX[i] - playerX) < 128) {
                            if (playerX < enemyX[i] && enemyDir[i] == 0) {
                                attacking[i] = 1;
                            }
                            if (playerX > enemyX[i] && enemyDir[i] == 1) {
                                attacking[i] = 1;
                            }
                        }
                    } else {
                        attacking[i] = 0;
                    }
                    if (attacking[i] == 0) {
                        continue;
                    }
                    enemyDir[i] = 1;
                    if (enemyX[i] > playerX) {
                        enemyDir[i] = 0;
                    }
                    if (hasClearLine(playerX, playerY, enemyX[i], enemyY[i])) {
                        // In state 9 with whipStep 0..6 and whipTipX within 32 px, there is a 1
                        // in 4 chance of an 11-tick action 10.
                        if (playerState == 9 && whipStep >= 0 && whipStep < 7 && GameCanvas.abs(whipTipX - enemyX[i]) < 32
                                && (GameCanvas.nextRandom() & 3) == 0) {
                            enemyAction[i] = 10;
                            enemyAnim[i] = 11;
                        }
                        if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 42 && enemyAction[i] != 4) {
                            meleeTarget = i;
                        }
                        // Column 3 of the level row raises the divisor, making strikes and shots
                        // rarer: 28 + 12 gives a 1 in 40 chance per tick. Type 7 never strikes or
                        // shoots; it only chases.
                        if (GameCanvas.abs(enemyX[i] - playerX) < 80 && enemyType[i] != 7 && GameCanvas.nextRandom() % (28 + LevelTable.levelRows[levelIndex][3]) == 0) {
                            // meleeTarget is shared by all slots and only reset at the start of
                            // the tick. A contact found by an earlier enemy this tick also makes
                            // this enemy strike instead of shoot.
                            if (meleeTarget == -1) {
                                if (playerState != 5 && playerState != 7) {
                                    if (spawnShot(enemyX[i], enemyY[i], enemyDir[i], 0)) {
                                        enemyAction[i] = 3;
                                    }
                                }
                            } else if (playerState != 7) {
                                enemyAction[i] = 6;
                                enemyAnim[i] = 4;
                                playerState = 7;
                                velocityX = -6;
                                if (facing == 0) {
                                    velocityX = 6;
                                }
                                // A negative velocityY is raised to 0. A running one is left as
                                // is.
                                if (velocityY < 0) {
                                    velocityY = 0;
                                }
                                resetState();
                                hurtTimer = 9;
                                takeDamage(15);
                            }
                        }
                        // Between 80 and 192 px away, or beyond 32 px while the player is in state
                        // 5, it either shoots at 1 in (56 + column 3) odds or steps 4 px toward
                        // the player, and steps only when there is floor 32 px ahead.
                        if ((GameCanvas.abs(enemyX[i] - playerX) >= 80 || (playerState == 5 && GameCanvas.abs(enemyX[i] - playerX) >= 32))
                                && GameCanvas.abs(enemyX[i] - playerX) <= 192) {
                            if (GameCanvas.nextRandom() % (56 + LevelTable.levelRows[levelIndex][3]) == 0) {
                                if (enemyType[i] != 7 && playerState != 5 && playerState != 7 && spawnShot(enemyX[i], enemyY[i], enemyDir[i], 0)) {
                                    enemyAction[i] = 3;
                                }
                            } else {
                                boolean floorAhead;
                                if (enemyDir[i] == 0) {
                                    floorAhead = isTileSet(enemyX[i] - 32, enemyY[i]);
                                } else {
                                    floorAhead = isTileSet(enemyX[i] + 32, enemyY[i]);
                                }
                                if (floorAhead) {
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
                    // enemyHealth is forced to 999999 every tick.
                    enemyHealth[i] = 999999;
                    // Action 6 is the strike: the player is pushed 8 px per tick in the enemy's
                    // facing direction while enemyAnim is above 1.
                    if (enemyAction[i] == 6) {
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                        }
                        if (enemyAnim[i] > 1) {
                            if (enemyDir[i] == 1) {
                                playerX += 8;
                            } else {
                                playerX -= 8;
                            }
                        }
                        continue;
                    }
                    // Action 7, set by damageEnemy, recoils 4 px per tick against its facing.
                    if (enemyAction[i] == 7) {
                        enemyAnim[i]--;
                        if (enemyDir[i] == 0) {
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
                    // Action 4 is the phase 2 exit. enemyAnim goes -2, 0, 2, 4 and so on, so the
                    // enemy rises 2 px once and then falls faster each tick, while drifting
                    // sideways at a speed that decays from 7 to 0. drawGame's phase 2 camera
                    // follows slot 0 along this path.
                    if (enemyAction[i] == 4) {
                        enemyAnim[i] += 2;
                        enemyY[i] += enemyAnim[i];
                        if (enemyDir[i] == 0) {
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
                    // in cutsceneSpriteX.
                    if (enemyX[i] <= 40 || enemyX[i] >= 376) {
                        if (phase == 0) {
                            cutsceneSpriteX = enemyX[i];
                            phase = 1;
                        }
                        continue;
                    }
                    if (attacking[i] == 0) {
                        continue;
                    }
                    enemyDir[i] = 1;
                    if (enemyX[i] > playerX) {
                        enemyDir[i] = 0;
                    }
                    if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 42) {
                        meleeTarget = i;
                    }
                    if (GameCanvas.abs(enemyX[i] - playerX) < 80 && GameCanvas.nextRandom() % 28 == 0) {
                        if (meleeTarget == -1) {
                            if (playerState != 5 && playerState != 7 && spawnShot(enemyX[i], enemyY[i] - 8, enemyDir[i], 0)) {
                                enemyAction[i] = 3;
                                enemyAnim[i] = 3;
                            }
                        } else if (playerState != 7) {
                            enemyAction[i] = 6;
                            enemyAnim[i] = 6;
                            playerState = 7;
                            velocityX = -8;
                            if (facing == 0) {
                                velocityX = 8;
                            }
                            if (velocityY < 0) {
                                velocityY = 0;
                            }
                            resetState();
                            hurtTimer = 9;
                            takeDamage(25);
                        }
                    }
                    if ((GameCanvas.abs(enemyX[i] - playerX) >= 80 || (playerState == 5 && GameCanvas.abs(enemyX[i] - playerX) >= 32))
                            && GameCanvas.abs(enemyX[i] - playerX) <= 192) {
                        if (GameCanvas.nextRandom() % 56 == 0) {
                            if (playerState != 5 && playerState != 7 && spawnShot(enemyX[i], enemyY[i] - 8, enemyDir[i], 0)) {
                                enemyAction[i] = 3;
                                enemyAnim[i] = 3;
                            }
                        } else {
                            boolean floorAhead;
                            if (enemyDir[i] == 0) {
                                floorAhead = isTileSet(enemyX[i] - 32, enemyY[i]);
                            } else {
                                floorAhead = isTileSet(enemyX[i] + 32, enemyY[i]);
                            }
                            if (floorAhead) {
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
                // Type 20 works from the bay entity whose index is in enemyFlags. Action 8 walks
                // back to the bay's centre 1 px per tick, and action 9 winds the bay's state down
                // by 2 per tick, freeing the slot at 0. Meeting the player within 32 px on the way
                // back returns it to action 1.
                if (enemyType[i] == 20) {
                    if (enemyAction[i] == 9) {
                        if (getState(enemyFlags[i]) > 0) {
                            setState(enemyFlags[i], (byte) (getState(enemyFlags[i]) - 2));
                            if (getState(enemyFlags[i]) <= 0) {
                                setState(enemyFlags[i], (byte) 0);
                                freeEntity(i);
                            }
                        }
                    } else if (enemyAction[i] == 8) {
                        enemyDir[i] = 0;
                        if (enemyX[i] < getX(enemyFlags[i]) * 32 + 16) {
                            enemyDir[i] = 1;
                        }
                        if (enemyX[i] != getX(enemyFlags[i]) * 32 + 16) {
                            if (enemyDir[i] == 1) {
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
                        // The hit can start on any tick of action 3, but playerState 7 blocks
                        // repeats until the state changes. It needs the player in front within 48
                        // px.
                        if (playerState != 7 && playerState != 3 && GameCanvas.abs(enemyX[i] - playerX) < 48
                                && ((playerX < enemyX[i] && enemyDir[i] == 0) || (playerX > enemyX[i] && enemyDir[i] == 1))) {
                            takeDamage(16);
                            playerState = 7;
                            resetState();
                            hurtTimer = 9;
                            if (velocityY < 0) {
                                velocityY = 0;
                            }
                            if (GameCanvas.abs(enemyX[i] - playerX) > 32) {
                                facing = enemyDir[i] ^ 1;
                            }
                            velocityX = 3;
                            if (facing != 0) {
                                velocityX = -3;
                            }
                            // Below 50 energy the enemy goes to action 8 at once, both here and
                            // when the 28-tick action ends.
                            if (energy < 50) {
                                enemyAnim[i] = 0;
                                enemyAction[i] = 8;
                            }
                        }
                        enemyAnim[i]--;
                        if (enemyAnim[i] == 0) {
                            enemyAction[i] = 1;
                            if (energy < 50) {
                                enemyAction[i] = 8;
                            }
                        }
                    } else if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 128) {
                        enemyDir[i] = 0;
                        if (enemyX[i] < playerX) {
                            enemyDir[i] = 1;
                        }
                        if (GameCanvas.abs(enemyX[i] - playerX) < 48) {
                            enemyAction[i] = 3;
                            enemyAnim[i] = 28;
                        } else {
                            enemyAction[i] = 2;
                            boolean floorAhead;
                            if (enemyDir[i] == 0) {
                                floorAhead = isTileSet(enemyX[i] - 32, enemyY[i]);
                            } else {
                                floorAhead = isTileSet(enemyX[i] + 32, enemyY[i]);
                            }
                            if (floorAhead) {
                                if (enemyDir[i] == 1) {
                                    enemyX[i]++;
                                } else {
                                    enemyX[i]--;
                                }
                            }
                        }
                    } else {
                        enemyAction[i] = 1;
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
     * and y within enemyY-48..enemyY. Also clears meleeTarget.
     */
    static final int findEnemyAt(int x, int y) {
        meleeTarget = -1;
        for (int index = 0; index < 13; index++) {
            if (enemyHealth[index] >= 0) {
                if ((enemyType[index] == 5 || enemyType[index] == 3 || enemyType[index] == 0 || enemyType[index] == 7 || enemyType[index] == 2) && enemyAction[index] != 4 && GameCanvas.abs(y - (enemyY[index] - 24)) <= 24 && GameCanvas.abs(x - enemyX[index]) <= 14) {
                    return index;
                }
            }
        }

        return -1;
    }


    /**
     * An anchor counts as in reach when it is under 96 px across, more than 48 px and at most 144
     * px away vertically, and hasClearLine finds no solid tile on the way. Example: 60 px across
     * and 100 px up passes the range tests.
     */
    static final boolean targetInReach() {
        if (GameCanvas.abs(playerX - targetX) < 96 && GameCanvas.abs(playerY - targetY) > 48 && GameCanvas.abs(playerY - targetY) <= 144) {
            return hasClearLine(playerX, playerY, targetX, targetY);
        } else {
            return false;
        }
    }


    /**
     * The same test for the alternate anchor, used while on the rope for the second cursor and for
     * aiming the jumps off the rope.
     */
    static final boolean altTargetInReach() {
        if (GameCanvas.abs(playerX - altTargetX) < 96 && GameCanvas.abs(playerY - altTargetY) > 48 && GameCanvas.abs(playerY - altTargetY) <= 144) {
            return hasClearLine(playerX, playerY, altTargetX, altTargetY);
        } else {
            return false;
        }
    }


    // Samples 16 points along the segment and fails on the first solid tile.
    static final boolean hasClearLine(int x1, int y1, int x2, int y2) {
        // The start point counts as sample 0 and the last sample lies 15 steps along, so the end
        // point itself is never tested. Steps are (x2 - x1) >> 4, so a 100-px horizontal line
        // samples x1, x1 + 6, up to x1 + 90.
        int x = x1;
        int y = y1;
        if (GameCanvas.abs(y1 - y2) > 224) {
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


    /**
     * Draws the bottom panel (misc frame 19) centred and raised inside a 30-px strip, a bar up to
     * 64 px wide inside it, and the gadget icon to its left. The bar shows the hold countdown out
     * of 70, blinking yellow, when one is running; otherwise air out of 252 in states 13 and 17,
     * blue, flashing another colour while squidContact is 1; otherwise energy out of 100 in red.
     * Example: energy 50 fills 32 px.
     */
    static final void drawHud()
    {
        int barColor = 0xff000000;
        int barWidth = 0;
        int barMaxWidth = 0;
        GameCanvas.drawRegion(miscSheet, (176 - miscFrames[19][2]) >> 1, (220 - miscFrames[19][3] - 1)
                                          - ((30 - miscFrames[19][3]) >> 1), miscFrames[19][2], miscFrames[19][3], miscFrames[19][0],
                                          miscFrames[19][1], 0);
        if (actionTimer != 0)
        {
            barWidth = actionTimer;
            barMaxWidth = 70;
            if ((animCounter & 1) == 0)
                barColor = 0xffffff00;
        } else
            if ((playerState == 13) || (playerState == 17))
            {
                barWidth = air;
                barMaxWidth = 252;
                barColor = 0xff2f2fff;
                if ((squidContact == 1) && ((animCounter & 1) == 0)){
                    barColor = 0xffdf2fff;
                }
            } else
            {
                barWidth = energy;
                barMaxWidth = 100;
                barColor = 0xffff0000;
            }
        // The bar's y uses frame 15's height while the panel uses frame 19's; both sit 6 px inside
        // the panel.
        GameCanvas.fillRect(((176 - miscFrames[19][2]) >> 1) + 6, (220 - miscFrames[19][3] - 1)
                   - ((miscFrames[15][3] - miscFrames[19][3]) >> 1) + 6, (barWidth * 64) / barMaxWidth, 9, barColor);
        // selectedGadget -1 means no icon. Otherwise it indexes gadgetIcons, and the icon is centred in
        // the gap left of the panel.
        if (selectedGadget != -1)
            GameCanvas.drawRegion(miscSheet, (((176 - miscFrames[19][2]) >> 1) - miscFrames[gadgetIcons[selectedGadget]][2]) >> 1,
                              220 - miscFrames[gadgetIcons[selectedGadget]][3] - 1, miscFrames[gadgetIcons[selectedGadget]][2], miscFrames[gadgetIcons[selectedGadget]][3],
                              miscFrames[gadgetIcons[selectedGadget]][0], miscFrames[gadgetIcons[selectedGadget]][1], 0);
        // On the rope (state 11) the icon for gadgetIcons[4] is drawn in the same spot as the
        // gadget icon, over it.
        if (playerState == 11)
            GameCanvas.drawRegion(miscSheet, (((176 - miscFrames[19][2]) >> 1) - miscFrames[gadgetIcons[4]][2]) >> 1,
                              220 - miscFrames[gadgetIcons[4]][3] - 1, miscFrames[gadgetIcons[4]][2], miscFrames[gadgetIcons[4]][3],
                              miscFrames[gadgetIcons[4]][0], miscFrames[gadgetIcons[4]][1], 0);
        // At a locked door (type 17 in tickEntities) frame 18 blinks at the right, in the spot
        // that mirrors the gadget icon, four frames on and four off.
        if ((atLockedDoor) && ((animCounter & 7) < 4))
            GameCanvas.drawRegion(miscSheet, 176 - ((((176 - miscFrames[19][2]) >> 1) - miscFrames[18][2]) >> 1)
                    - miscFrames[18][2], 220 - miscFrames[18][3] - 1, miscFrames[18][2], miscFrames[18][3],
                    miscFrames[18][0], miscFrames[18][1], 0);
    }


    /**
     * Picks a frame from state and the player's timers, draws any rope or line effect for that
     * state, then draws the sprite. For state 9 it also runs the tip's hit tests and advances whipStep.
     */
    static final void drawPlayer(int x, int y, int dir, int state)
    {
        int shiftY = drawOffsetY;
        int frame = 0;
        // State 2 walks through frames 1 to 6, one step every two animTick ticks.
        if (state == 2)
            frame = (animTick >> 1) % 6 + 1;
        if (state == 1)
            frame = 7;
        if (state == 3)
            frame = 11;
        if (state == 4)
            frame = 12;
        if (state == 5)
            frame = 13;
        // The dash shows frame 23 while dashTimer is 6 or more, and frame 10 after that.
        if (state == 8)
        {
            frame = 23;
            if (dashTimer < 6)
                frame = 10;
        }
        if (state == 6)
        {
            frame = 14;
            // meleeTimer values 4 and 5 give frame 15, 2 and 3 give 16, 0 and 1 give 17, and any
            // other value keeps 14.
            if (meleeTimer >> 1 == 2)
                frame = 15;
            if (meleeTimer >> 1 == 1)
                frame = 16;
            if (meleeTimer >> 1 == 0)
                frame = 17;
        }
        if (state == 7)
        {
            frame = 18;
            if (hurtTimer == 7)
                frame = 19;
            if (hurtTimer == 6)
                frame = 20;
            // The checks run in order so the smaller thresholds win: hurtTimer below 2 gives
            // frame 22 and 2 to 5 gives 21.
            if (hurtTimer < 6)
                frame = 21;
            if (hurtTimer < 2)
                frame = 22;
        }
        // The whip and the throw share frames 7, 8 and 9. The first two counts of each timer after
        // it starts pick 7 and 8, then 9 holds for the rest.
        if (state == 9)
        {
            frame = 9;
            if (whipStep == 9)
                frame = 7;
            if (whipStep == 8)
                frame = 8;
        }
        if (state == 12)
        {
            frame = 9;
            if (shootTimer == 5)
                frame = 7;
            if (shootTimer == 4)
                frame = 8;
        }
        if (state == 16)
        {
            frame = 26;
        }
        if (state == 10)
        {
            frame = 37;
        }
        if (state == 15)
        {
            frame = 25;
        }
        if (state == 11)
        {
            frame = 26;
        }
        if (state == 13)
        {
            // Frames 1 to 4, each held for four animTick ticks.
            frame = (animTick >> 2) % 4 + 1;
        }
        if(state == 17){
            frame = 6;
        }
        if (state == 14)
        {
            frame = 0;
        }
        // The frame record gives [4], [5] as the draw offset and [6], [7] as the pivot, the hand
        // point from which the whip and rope lines start.
        int spriteX = -avatarFrames[frame][4];
        int spriteY = -avatarFrames[frame][5];
        short frameWidth = avatarFrames[frame][2];
        int pivotX = avatarFrames[frame][6];
        short pivotY = avatarFrames[frame][7];
        // mirror the sprite offsets when facing left
        if (dir == 0)
        {
            spriteX = -frameWidth - spriteX;
            pivotX = frameWidth - pivotX;
        }
        int baseX = x;
        int baseY = y + shiftY;
        // Only whipStep 0 to 6 index whipReach. Other values skip the tip logic entirely.
        if ((state == 9) && (whipStep >= 0) && (whipStep < 7))
        {
            // The tip reaches out from the hand by whipReach[whipStep] on the facing side.
            // whipStep counts down, so the tip goes out to 64 px at step 3 and comes back.
            if (dir == 1)
                whipTipX = baseX + spriteX + pivotX + whipReach[whipStep];
            else
                whipTipX = (baseX + spriteX + pivotX) - whipReach[whipStep];
            whipTipY = baseY + spriteY + pivotY;
            for (int i = 0; i < entityCount; i++)
            {
                // The grid uses 32-pixel cells. (whipTipY + 16) / 32 rounds the tip to the nearest
                // row and allows one row either side. The column centre must be within 16 pixels.
                if (GameCanvas.abs(getY(i) - ((whipTipY + 16) / 32)) <= 1 && GameCanvas.abs(getX(i) * 32 + 16 - whipTipX) < 16)
                {
                    if ((flashTimer == 1) && (getType(i) == 4))
                    {
                        // Only the first switch the tip touches in a lash toggles, because
                        // flashTimer is then cleared. Type 4 uses toggleCellsAt and type 5 uses
                        // toggleLinked, the same calls as stepping on them.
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
                GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, whipTipX, whipTipY, -1);
            else
                GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, whipTipX, whipTipY, -1);
            drawSpriteFrame(29, whipTipX, whipTipY, 0, miscSheet, miscFrames);
            // boostTimer from a hitFlag strike shows frame 90 at the tip for a single draw.
            if (boostTimer != 0)
            {
                drawSpriteFrame(90, whipTipX, whipTipY, 0, miscSheet, miscFrames);
                boostTimer = 0;
            }
            // On a set tile the tip moves to the state named by whipRebound, so that table must keep
            // every entry within the range whipReach accepts.
            if (isTileSet(whipTipX, whipTipY))
                whipStep = whipRebound[whipStep];
            int hit;
            if ((hit = findEnemyAt(whipTipX, whipTipY)) != -1 && enemyAction[hit] != 10)
            {
                // Non-type-2 enemies are always damaged, and enemyHealth is cleared first when they
                // are not attacking. Type 2 takes damage only when hitFlag is 1.
                if (enemyType[hit] != 2)
                {
                    if (attacking[hit] == 0)
                        enemyHealth[hit] = 0;
                    damageEnemy(hit);
                } else
                if (hitFlag == 1)
                    damageEnemy(hit);
                // whipStep advances after any enemy contact, even a type 2 hit that dealt no
                // damage.
                whipStep = whipRebound[whipStep];
                if (hitFlag == 1)
                    boostTimer = 1;
            }
        }
        // Ground grab: while grabTimer is 1 or 0 a line runs from the hand halfway to the anchor,
        // with the hook frame at the end. The >> 1 applies to the whole sum because shifts bind
        // looser than +, so the point is (hand + anchor) / 2.
        if (((state == 10) || (state == 15)) && grabTimer <= 1)
        {
            if (dir == 1)
                GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, baseX + spriteX + pivotX + targetX >> 1,
                        baseY + spriteY + pivotY + targetY >> 1, -1);
            else
                GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, baseX + spriteX + pivotX + targetX >> 1,
                        baseY + spriteY + pivotY + targetY >> 1, -1);
            drawSpriteFrame(29, baseX + spriteX + pivotX + targetX >> 1, baseY + spriteY + pivotY + targetY >> 1, 0, miscSheet, miscFrames);
        }

        if (state == 16){
            // In state 16 the first drawn tick (grabTimer 8) shows the hook halfway. Later ticks
            // draw the full line and play the hook frames from 42 on.
            if (grabTimer == 8){
                if (dir == 1)
                    GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, baseX + spriteX + pivotX + targetX >> 1,
                            baseY + spriteY + pivotY + targetY >> 1, -1);
                else
                    GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, baseX + spriteX + pivotX + targetX >> 1,
                            baseY + spriteY + pivotY + targetY >> 1, -1);
                drawSpriteFrame(29, baseX + spriteX + pivotX + targetX >> 1, baseY + spriteY + pivotY + targetY >> 1, 0, miscSheet, miscFrames);
            }else{
                if (dir == 1)
                    GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, targetX, targetY, -1);
                else
                    GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, targetX, targetY, -1);
                // hookFrame is capped at 5, so the frames run from 42 to 47 and then hold on 47.
                // States 16 and 11 both advance it once per draw.
                drawSpriteFrame(42 + hookFrame, targetX + 16, targetY - 16, 0, miscSheet, miscFrames);
                hookFrame++;
                if (hookFrame > 5)
                    hookFrame = 5;
            }
        }

        if (state == 11)
        {
            if (dir == 1)
                GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, targetX, targetY, -1);
            else
                GameCanvas.drawLineWorld(baseX + spriteX + pivotX, baseY + spriteY + pivotY, targetX, targetY, -1);
            drawSpriteFrame(42 + hookFrame, targetX + 16, targetY - 16, 0, miscSheet, miscFrames);
            hookFrame++;
            if (hookFrame > 5)
                hookFrame = 5;
        }
        // Water states draw from swimSheet. State 14 stacks frames 0 and 5 and bobs 1 px every two
        // animTick ticks.
        if (state == 13 || state == 14 || state == 17){
            if (state == 14) {
                drawSpriteFrame(0, baseX, baseY + (animTick >> 1 & 1), dir, swimSheet, swimFrames);
                drawSpriteFrame(5, baseX, baseY + (animTick >> 1 & 1), dir, swimSheet, swimFrames);
            } else {
                drawSpriteFrame(frame, baseX, baseY, dir, swimSheet, swimFrames);
            }
        }else if (state == 10)
        {
            // This is (6 - grabTimer) >> 1. Example: grabTimer 0 gives group 3, 2 gives 2, and 6
            // gives 0.
            drawSpriteGroup(6 - grabTimer >> 1, baseX, baseY, dir, avatarSprite, avatarFrames, animDataD);
        } else
        {
            if (state == 16)
            {
                // State 16 plays animDataA at group 8 - grabTimer, which is 0 on the first drawn
                // tick (grabTimer 8) and rises as the timer falls.
                drawSpriteGroup(8 - grabTimer, baseX, baseY, dir, avatarSprite, avatarFrames, animDataA);
            } else
            {
                if (state == 15)
                {
                    drawSpriteGroup(6 - grabTimer >> 1, baseX, baseY, dir, avatarSprite, avatarFrames, animDataU);
                } else
                {
                    if (state == 11)
                    {
                        // pick the aim frame from the current angle
                        int aimFrame = 0;
                        // The aim frame comes from the angle index (angle >> 8). Facing right, 10
                        // and up gives 3, 4 to 9 gives 2, -10 to 3 gives 1, and below -10 gives 0.
                        // Facing left the ranges mirror: -10 and below gives 3, -9 to -4 gives 2,
                        // -3 to 10 gives 1, and above 10 gives 0.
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
                        drawSpriteGroup(aimFrame, baseX, baseY, dir, avatarSprite, avatarFrames, swingAnim);
                    } else
                    {
                        drawSpriteFrame(frame, baseX, baseY, dir, avatarSprite, avatarFrames);
                    }
                }
            }
        }
    }


    /**
     * Drives two scripted stages chosen by level row. On row 5, 3 the bossFrames sprite is drawn
     * 64 px right of the player; in phase 1 it rises and shows page 59, then starts the closing
     * curtain, clears gameInProgress and saves the record. On row 5, 2, phase 1 lowers the sprite
     * until it lands, which sets phase 2 and plays a sound, and phase then counts up to move on to
     * the next level.
     */
    static final void updateCutscene(){
        if (LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] == 3) {
            if (phase == 1) {
                // The sprite rises 2 pixels per call. Once cutsceneSpriteY is negative the end block
                // below runs on every call, since nothing here changes phase.
                cutsceneSpriteY -= 2;
                drawTextBox(44, 110, 88, 1, 1, 0, textFont,
                        pageTexts[findPageIndex(59)]);
                if (cutsceneSpriteY < 0) {
                    levelEnding = 1;
                    curtainStep = 7;
                    curtainState = 1;
                    skipDraw = 1;
                    gameInProgress = 0;
                    GameCanvas.saveRecord("AR");
                }
            }
            // The sprite is re-anchored 64 pixels right of playerX on every call.
            cutsceneSpriteX = playerX + 64;
            drawSpriteGroup(0, cutsceneSpriteX, cutsceneSpriteY, 0, yassenSheet, yassenFrames, bossFrames);
        }
        if (LevelTable.levelRows[levelIndex][0] == 5 && LevelTable.levelRows[levelIndex][1] == 2) {
            // This counter is checked before phase 1 can become 2, so the count starts on the call
            // after the sprite lands. About 55 further calls pass before the stage ends.
            if (phase >= 2) {
                phase++;
                if (phase > 56) {
                    nextLevel = 1;
                    levelIndex++;
                    levelEnding = 1;
                    curtainStep = 7;
                    curtainState = 1;
                    skipDraw = 1;
                }
            }
            if (phase == 1) {
                // It descends 8 pixels per call, but only while playerY is under 200. It stops
                // once cutsceneSpriteY reaches 130.
                if (cutsceneSpriteY < 130) {
                    if (playerY < 200) cutsceneSpriteY += 8;
                } else {
                    phase = 2;
                    if (soundOn == 1)
                        GameCanvas.playSound(sounds[1], 1);

                }
            }
            if (phase != 0) {
                // The sprite is placed 80 pixels toward the screen centre side and mirrored when
                // cutsceneSpriteX is past 156.
                if (cutsceneSpriteX > 156) {
                    drawSpriteGroup(0, cutsceneSpriteX - 80, cutsceneSpriteY, 1, yassenSheet, yassenFrames, bossFrames);
                    return;
                }
                drawSpriteGroup(0, cutsceneSpriteX + 80, cutsceneSpriteY, 0, yassenSheet, yassenFrames, bossFrames);
            }
        }
    }


    /**
     * Up to three layers are drawn in order from frames[0] to frames[2]. A value of -1 skips a
     * layer, and useMiscSheet picks miscSheet (with miscFrames) for that layer.
     */
    static final void drawEntity(int index, int x, int y, int dir, int state, int type)
    {
        int shiftY = drawOffsetY;
        int frames[] = {
            0, -1, -1
        };
        int useMiscSheet[] = {
            0, 0, 0
        };
        // Types 12, 8, 10, 4, 9 and 11 each draw frame 0 from their sheet. The other types build
        // up to three layers in frames[] according to the action passed as state.
        if (type == 12 || type == 8) {
            drawSpriteFrame(0, x, y + shiftY, dir ^ 1, yassenSheet, yassenFrames);
        }
        if (type == 10) {
            drawSpriteFrame(0, x, y + shiftY, dir ^ 1, grinSheet, grinFrames);
        }
        // Type 3 shows frame 3 when standing, 5 plus 7 or just 4 while jumping (5 and 7 while
        // enemyAnim is 4 or more), 9 and then 10 when dying, 8 when stunned, and 1 to 3 while
        // throwing.
        if (type == 3)
        {
            frames[0] = 3;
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
                    drawSpriteFrame(frames[i], x, y + shiftY, dir ^ 1, grinSheet, grinFrames);
            // The health bar is 16 pixels at enemyHealth 100. Example: 50 gives 8 pixels, placed 55
            // above y and nudged by facing.
            if (enemyHealth[index] != 0)
            {
                // Misc frame 13 backs the red bar, which is offset 7 or 9 px to suit the mirrored
                // frame. Type 5 below always fills the full 16 px, since updateEnemies holds its
                // health at 999999.
                drawSpriteFrame(13, x, y, dir, miscSheet, miscFrames);
                if (dir == 0)
                    GameCanvas.fillRect(x - GameCanvas.cameraX - 7, y - GameCanvas.cameraY - 55,
                            (16 * enemyHealth[index]) / 100, 5, 0xffff0000);
                else
                    GameCanvas.fillRect(x - GameCanvas.cameraX - 9, y - GameCanvas.cameraY - 55,
                            (16 * enemyHealth[index]) / 100, 5, 0xffff0000);
            }
        }
        if (type == 4)
            drawSpriteFrame(0, x, y + shiftY, dir, vole2Sheet, vole2Frames);
        if (type == 9)
            drawSpriteFrame(0, x, y + shiftY, dir, voleSheet, voleFrames);
        if (type == 11)
            drawSpriteFrame(0, x, y + shiftY, dir, sayleSheet, sayleFrames);
        if (type == 5)
        {
            frames[0] = 0;
            if (state == 2)
                frames[0] = 1 + (animTick >> 1) % 5;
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
                    drawSpriteFrame(frames[i], x, y + shiftY, dir ^ 1, sayle2Sheet, sayle2Frames);
            if (enemyHealth[index] != 0)
            {
                drawSpriteFrame(13, x, y, dir, miscSheet, miscFrames);
                if (dir == 0)
                    GameCanvas.fillRect(x - GameCanvas.cameraX - 7, y - GameCanvas.cameraY - 55,
                            16, 5, 0xffff0000);
                else
                    GameCanvas.fillRect(x - GameCanvas.cameraX - 9, y - GameCanvas.cameraY - 55,
                            16, 5, 0xffff0000);
            }
        }
        // Type 6 draws its body from animCounter and four trail groups at offsets of 0, 3, 6 and 9
        // frames, shifted 0, -2, +2 and +4 px.
        if (type == 6)
        {
            drawSpriteGroup(animCounter, x, y + shiftY, dir, squidSheet, squidFrames, squidAnim);
            drawSpriteGroup(animCounter >> 1, x, y + shiftY, dir, squidSheet, squidFrames, squidTrailAnim);
            drawSpriteGroup((animCounter >> 1) + 3, x - 2, y + shiftY, dir, squidSheet, squidFrames, squidTrailAnim);
            drawSpriteGroup((animCounter >> 1) + 6, x + 2, y + shiftY, dir, squidSheet, squidFrames, squidTrailAnim);
            drawSpriteGroup((animCounter >> 1) + 9, x + 4, y + shiftY, dir, squidSheet, squidFrames, squidTrailAnim);
        }
        // Not attacking, type 2 uses the walk group at frame enemyFlags; in death it adds the
        // bulletDefs group at enemyFlag, and when stunned two overlay groups 32 px up. Attacking,
        // it stands in one of two firing loops chosen by whether enemyFlags is 0, or walks in the
        // firing walk group.
        if (type == 2)
        {
            if (attacking[index] == 0)
            {
                if (state == 4)
                {
                    drawSpriteGroup(enemyFlags[index], x, y + shiftY, dir, mechaSheet, mechaFrames, mechaWalkAnim);
                    drawSpriteGroup(enemyFlag[index], x, y + shiftY, dir, miscSheet, miscFrames, bulletDefs);
                }
                if (state == 1 || state == 7)
                    drawSpriteGroup(enemyFlags[index], x, y + shiftY, dir, mechaSheet, mechaFrames, mechaWalkAnim);
                if (state == 2)
                    drawSpriteGroup(enemyFlags[index], x, y + shiftY, dir, mechaSheet, mechaFrames, mechaWalkAnim);
                if (state == 7)
                {
                    drawSpriteGroup(98 - enemyAnim[index], x, (y + shiftY) - 32, dir, miscSheet, miscFrames, smallFrames);
                    drawSpriteGroup((98 - enemyAnim[index]) + 3, x, (y + shiftY) - 32, dir, miscSheet, miscFrames, largeFrames);
                }
            } else
            {
                if (state == 1)
                    if (enemyFlags[index] == 0)
                        drawSpriteGroup(animCounter & 3, x, y + shiftY, dir, mechaSheet, mechaFrames, mechaAttackAnim);
                    else
                        drawSpriteGroup(animCounter & 3, x, y + shiftY, dir, mechaSheet, mechaFrames, mechaAttackAnim2);
                if (state == 2)
                    drawSpriteGroup(enemyFlags[index], x, y + shiftY, dir, mechaSheet, mechaFrames, mechaAttackWalkAnim);
            }
            if (enemyHealth[index] != 0)
            {
                drawSpriteFrame(13, x, y, dir, miscSheet, miscFrames);
                if (dir == 0)
                    GameCanvas.fillRect(x - GameCanvas.cameraX - 7, y - GameCanvas.cameraY - 55,
                            (16 * enemyHealth[index]) / 100, 5, 0xffff0000);
                else
                    GameCanvas.fillRect(x - GameCanvas.cameraX - 9, y - GameCanvas.cameraY - 55,
                            (16 * enemyHealth[index]) / 100, 5, 0xffff0000);
            }
        }
        if (type == 0 || type == 7)
        {
            // For types 0 and 7, the bar's backing frame 13 is queued as layer 2 from miscSheet
            // instead of being drawn directly, so it comes after the body.
            if (enemyHealth[index] != 0)
            {
                frames[2] = 13;
                useMiscSheet[2] = 1;
            }
            if (state == 2)
                frames[0] = (animTick >> 1) % 5;
            if (state == 3)
            {
                frames[0] = 0;
                frames[1] = 5;
            }
            if (state == 4)
            {
                // enemyFlags 4 gives frame 7 and 1 gives frame 10. Frames 9 to 12 from miscSheet
                // and miscFrames cycle every tick once enemyFlags is 1 or less and enemyFlag is 0.
                frames[0] = 7 + (4 - enemyFlags[index]);
                if (enemyFlags[index] <= 1 && enemyFlag[index] == 0)
                {
                    frames[1] = 9 + (animTick & 3);
                    useMiscSheet[1] = 1;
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
            int drawX = x;
            int drawY = y + shiftY;
            for (int i = 0; i < 3; i++)
            {
                if (frames[i] != -1)
                {
                    if (useMiscSheet[i] == 0)
                        drawSpriteFrame(frames[i], drawX, drawY, dir, enemySheet, enemyFrames);
                    else
                        drawSpriteFrame(frames[i], drawX, drawY, dir, miscSheet, miscFrames);
                }
            }
            // Unlike other types, this bar is drawn even when enemyHealth is 0, at zero width.
            if (dir == 0)
                GameCanvas.fillRect(drawX - GameCanvas.cameraX - 7, drawY - GameCanvas.cameraY - 55,
                        (16 * enemyHealth[index]) / 100, 5, 0xffff0000);
            else
                GameCanvas.fillRect(drawX - GameCanvas.cameraX - 9, drawY - GameCanvas.cameraY - 55,
                        (16 * enemyHealth[index]) / 100, 5, 0xffff0000);
        }
        // Type 20 is not drawn in action 9, while its bay winds down. Walking and striking add
        // overlay layers 1 and 2 over frame 0 from robotSheet.
        if (type == 20)
        {
            if (state == 9)
                return;
            if (state == 1 || state == 2 || state == 8){
                frames[1] = 1 + (animTick >> 1) % 3;
            }
            if (state == 3)
            {
                frames[1] = 1 + (animTick >> 1) % 3;
                frames[2] = 4 + animTick % 3;
            }
            int drawX = x;
            int drawY = y + shiftY;
            for (int i = 0; i < 3; i++)
                if (frames[i] != -1)
                    if (useMiscSheet[i] == 0)
                        drawSpriteFrame(frames[i], drawX, drawY, dir, robotSheet, robotFrames);
                    else
                        drawSpriteFrame(frames[i], drawX, drawY, dir, miscSheet, miscFrames);

        }
    }


    /**
     * Draws the level's static entities from buffer. For types 1 and 18 it also writes their state
     * into the map each frame: type 1 into both the tile and the collision byte, type 18 into the
     * collision byte only. Most types pick up to three scenery or misc frames, while types 20 and
     * 21 play animation groups instead. Afterwards it draws the anchor cursor over the main
     * anchor, or over the alternate one while on the rope.
     */
    static final void drawEntities()
    {
        // These are refilled per entity. -1 means no frame. sheets 0 picks scenerySheet/sceneryFrames
        // and 1 picks miscSheet/miscFrames.
        int[] frames = new int[3]; //added frames
        int[] sheets = new int[3];  //added images
        for (int idx = 0; idx < entityCount; idx++)
        {
            for (int i = 0; i < 3; i++)
            {
                frames[i] = -1;
                sheets[i] = 0;
            }

            if (getType(idx) == 1)
            {
                // The index skips the first 4 bytes of fileBuffer and is row-major (width * y +
                // x). The second write lands mapHeight rows further on, in the second layer.
                fileBuffer[4 + mapWidth * getY(idx) + getX(idx)] = (byte) (getState(idx) + 1);
                fileBuffer[4 + (mapWidth * mapHeight) + (mapWidth * getY(idx)) + getX(idx)] = (byte) getState(idx);
            }
            else
            {
                if (getType(idx) == 18)
                {
                    fileBuffer[4 + (mapWidth * mapHeight) + (mapWidth * getY(idx)) + getX(idx)] = (byte) (getState(idx) ^ 1);
                    // A type 18 in state 0 is solid (collision byte 1) and shows frame 28; state 1
                    // clears it. On level row 4, 9 the drawing is skipped but the collision write
                    // still applies.
                    if (getState(idx) == 0)
                    {
                        frames[0] = 28;
                    }
                    if (LevelTable.levelRows[levelIndex][0] == 4 && LevelTable.levelRows[levelIndex][1] == 9)
                    {
                        continue;
                    }
                }

                // Type 2 is never drawn and neither are types 9 and 11 (checked further down). Type
                // 2 only places the player on the first tick.
                if (getType(idx) != 2)
                {
                    // Outside world 3, a type 3 in state 0 shows frames 0 and 2, and in states 1
                    // to 6 frames 14 + state and 20 + state, so it animates as tickEntities raises
                    // its state.
                    if (LevelTable.levelRows[levelIndex][0] != 3 && getType(idx) == 3)
                    {
                        if (getState(idx) == 0)
                        {
                            frames[2] = 2;
                            frames[0] = 0;
                        }
                        else
                        {
                            frames[2] = 1;
                            frames[0] = 14 + getState(idx);
                            frames[1] = 20 + getState(idx);
                        }
                    }
                    if (getType(idx) == 22)
                    {
                        frames[0] = 56;
                        if (getState(idx) == 0)
                        {
                            frames[0] = 55;
                        }
                    }
                    if (getType(idx) == 21)
                    {
                        drawSpriteGroup(animCounter, getX(idx) * 32, getY(idx) * 32, 1, scenerySheet, sceneryFrames, dripAnim);
                    }
                    else
                    {
                        if (getType(idx) == 19 && getState(idx) == 0)
                        {
                            frames[0] = 32;
                            // The subtype picks the pickup frame; subtypes 0 and 1, and any value
                            // not listed, keep frame 32.
                            if (getSubtype(idx) == 2) { frames[0] = 88; }
                            if (getSubtype(idx) == 3) { frames[0] = 89; }
                            if (getSubtype(idx) == 4) { frames[0] = 86; }
                            if (getSubtype(idx) == 5) { frames[0] = 87; }
                            sheets[0] = 1;
                        }

                        if (getType(idx) == 4)
                        {
                            frames[0] = 3;
                            if (getState(idx) != 0) { frames[1] = 5; }
                        }

                        if (getType(idx) == 5)
                        {
                            frames[0] = 4;
                            if (getState(idx) != 0)
                            {
                                frames[1] = 6;
                                // A running type 5 timer, counting up to 252 in tickEntities,
                                // shrinks frame 11 toward 7. State 1 gives 11, state 126 gives 11
                                // - 630 / 252 = 9, and state 252 would give 6, which is raised to
                                // 7.
                                frames[2] = 11 - 5 * (getState(idx) & 0xff) / 252;
                                if (frames[2] < 7) { frames[2] = 7; }
                            }
                        }

                        if (getType(idx) == 6)
                        {
                            frames[0] = 29;
                            if (isShotNear(getX(idx), getY(idx)))
                            {
                                frames[1] = 57;
                            }
                        }

                        if (getType(idx) == 7)
                        {
                            frames[0] = 30;
                            if (getState(idx) != 0) { frames[1] = 31 + (animCounter & 0x7); }
                        }

                        if (getType(idx) == 8)
                        {
                            if (getState(idx) != 0) { frames[0] = 12 + (animCounter % 3); }
                            else { frames[0] = 39; }
                        }

                        if (getType(idx) == 10)
                        {
                            frames[0] = 40 + getState(idx);
                        }

                        if (getType(idx) != 9 && getType(idx) != 11)
                        {
                            if (getType(idx) == 20)
                            {
                                if (getState(idx) < 18)
                                {
                                    int frame = getState(idx) - 7;
                                    if (frame < 0) { frame = 0; }
                                    // Type 20 plays frame state - 7 (0 until state 7) and is no
                                    // longer drawn from state 18 on.
                                    drawSpriteGroup(frame, getX(idx) * 32, getY(idx) * 32, 1, rocksSheet, rocksFrames, rocksAnim);
                                }
                            }
                            else
                            {
                                for (int s = 0; s < 3; s++)
                                {
                                    if (frames[s] != -1)
                                    {
                                        int dx = getX(idx) * 32;
                                        int dy = getY(idx) * 32;
                                        //sheets picks the sheet: scenerySheet or miscSheet
                                        if (sheets[s] == 0)
                                        {
                                            drawSpriteFrame(frames[s], dx, dy, 1, scenerySheet, sceneryFrames);
                                        }
                                        else
                                        {
                                            drawSpriteFrame(frames[s], dx, dy, 1, miscSheet, miscFrames);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // cursor over the nearest target
        if (playerState != 10 && playerState != 15 && playerState != 16 && playerState != 11)
        {
            if (targetInReach())
            {
                // The cursor cycles misc frames 20 to 22 and sits 3 px above the anchor point.
                frames[0] = 20 + (animTick % 3);
                drawSpriteFrame(frames[0], targetX, targetY - 3, 1, miscSheet, miscFrames);
            }
        }

        if (playerState == 11)
        {
            if (altTargetInReach())
            {
                frames[0] = 20 + (animTick % 3);
                drawSpriteFrame(frames[0], altTargetX, altTargetY - 3, 1, miscSheet, miscFrames);
            }
        }
    }


    static final void takeDamage(int damage)
    {
        // damage * 5 >> 1 scales by 2.5 rounding down, so 16 becomes 40 and 50 becomes 125.
        if (featureFlags[2] == 1) damage = damage * 5 >> 1;
        // Energy may fall below 0 here; updatePlayer clamps it to 0 and starts the death state.
        if (soundOn == 1) GameCanvas.playSound(sounds[2], 1);
        regenTimer = 0;
        energy -= damage;
        // Damage restarts the regeneration delay (regenTimer) and cancels any hold countdown
        // (actionTimer).
        actionTimer = 0;
    }


    /**
     * Entity record accessors: entity idx occupies buffer bytes 1 + 9 * idx to 9 + 9 * idx, with
     * fields in the order type, id, state, x, y, target, subtype, param, extra. Values come back
     * as signed bytes, so states above 127 read negative, and code that counts to 252 masks with
     * 0xff.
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



    /**
     * setState and setParam write straight into buffer. initLevelState restores states from
     * startStates after a death, but params changed during play keep their values until
     * loadLevelFlags reads the file again.
     */
    static final void setState(int idx,byte value)
    {buffer[1+idx*9+2] = value;}


    static final void setParam(int idx,byte value)
    {buffer[1+idx*9+7] = value;}



    /**
     * Runs the level's entity logic once per tick, before the player update. It applies
     * featureFlags[4], resets the door flags, tracks which entity the player stands on, picks the
     * anchors, spawns enemies for type 16 and advances the timed types 5, 3, 20, 6, 7 and 10. Then
     * it handles objects in the player's row and column: messages, cutscene triggers, pickups,
     * doors, switches, hazards, locked doors and hold points. Starting a message or cutscene
     * returns early and leaves the rest of the pass undone.
     */
    static final void tickEntities()
    {
        // featureFlags[4] forces every type 3 entity open on each tick.
        if (featureFlags[4] == 1)
        {
            for (int idx = 0; idx < entityCount; idx++)
            {
                if (getType(idx) == 3) { setState(idx, (byte) 1); }
            }
        }

        // doorTarget and atLockedDoor are rebuilt from the entities below every tick, so they only
        // ever describe the player's current cell.
        doorTarget = -1;
        atLockedDoor = false;

        if (playerState != 8)
        {
            // prevStandingEntity keeps last tick's entity under the player and standingEntity is
            // rebuilt below. When they differ the player has just stepped onto something, and the
            // prevStandingEntity != standingEntity edge triggers below rely on that. In playerState 8
            // both are frozen, so no edge fires.
            prevStandingEntity = standingEntity;
            standingEntity = -1; //reset the id
        }

        // 99980001 is 9999 squared, the starting distance for both nearest-anchor searches.
        int bestDist = 99980001;
        int altBestDist = 99980001;

        if (cutsceneTimer > 0)
        {
            // Triggering a type-12 entity below sets this to 28, and the whole tick is skipped
            // while it stays above 14. Keys 0x10010 can cut the pause short only once it is below
            // 14. A value of -1 (set for type 15) is never counted down and never pauses.
            cutsceneTimer--;
            if ((GameCanvas.pressedKeys & 0x10010) != 0 && cutsceneTimer < 14)
            {
                cutsceneTimer = 0;
                GameCanvas.resetKeys();
            }
        }

        if (cutsceneTimer > 14) return;

        // If no other type-11 entity is nearer, the alternate target stays on
        // prevTargetX/prevTargetY.
        altTargetX = prevTargetX;
        altTargetY = prevTargetY;

        for (int idx = 0; idx < entityCount; idx++)
        {
            if (getType(idx) == 2)
            {
                if (getState(idx) == 0)
                {
                    // Setting state 1 makes this run once. It puts playerX at the tile centre and
                    // playerY one pixel above the tile top, with the camera 48 px higher.
                    setState(idx, (byte) 1);
                    playerX = getX(idx) * 32 + 16;
                    playerY = getY(idx) * 32 - 1;
                    GameCanvas.moveCamera(playerX, playerY - 48, 1);
                }
            }
            else
            {
                // Distances are squared, from the player to the anchor tile's top-left corner. The
                // stored anchor point is the tile centre moved 3 px down.
                if (getType(idx) == 11)
                {
                    int dx = getX(idx) * 32 - playerX;
                    int mx = dx * dx;
                    int dy = getY(idx) * 32 - playerY;
                    int dist = mx + dy * dy;

                    // The main target is only picked when more than 64 px above the player, and
                    // never in playerState 11.
                    if (playerState != 11 && getY(idx) * 32 - playerY < -64 && dist < bestDist)
                    {
                        targetX = getX(idx) * 32 + 16;
                        targetY = getY(idx) * 32 + 16 + 3;
                        jumpDirection = 0;
                        bestDist = dist;
                    }

                    // The alternate target skips any tile whose centre is the current prevTargetX.
                    if (dist < altBestDist && prevTargetX != getX(idx) * 32 + 16)
                    {
                        altTargetX = getX(idx) * 32 + 16;
                        altTargetY = getY(idx) * 32 + 16 + 3;
                        altBestDist = dist;
                    }
                }

                // While exitTriggered is set, only targets are updated.
                if (!exitTriggered)
                {
                    if (getType(idx) == 16 && getState(idx) == 0)
                    {
                        // State stores the spawnEntity result plus 1, so 0 still means "not
                        // spawned yet" and readers index enemyHealth with state - 1.
                        setState(idx, (byte) (spawnEntity(getX(idx) * 32, getY(idx) * 32, getExtra(idx), getParam(idx), idx, getTarget(idx)) + 1));
                    }

                    // Column 2 of the level row gates everything below, both the timers and the
                    // player's row and column checks. With 0 there only the start position, the
                    // anchors and the type 16 spawns are handled.
                    if (LevelTable.levelRows[levelIndex][2] != 0)
                    {
                        // A running type 5 counts up to 252 ticks (masked with 0xff because the
                        // byte is signed), then stops and flips its targets. Type 16 toggles its
                        // enemy's health between 100 and 50, types other than 3, 16 and 12 flip
                        // state, and type 1 also clears its collision byte.
                        if (getType(idx) == 5 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) + 1)); //add to the counter
                            if ((getState(idx) & 0xff) >= 252)
                            {
                                setState(idx, (byte) 0);
                                for (int i = 0; i < entityCount; i++)
                                {
                                    if (getTarget(idx) == getId(i))
                                    {
                                        if (getType(i) == 3)
                                        {
                                            // A running type-3 entity is not flipped. It gets
                                            // param -1, which winds it down by 2 per tick in the
                                            // type-3 update below.
                                            if (getState(i) == 0) setState(i, (byte) 1);
                                            else setParam(i, (byte) -1);
                                        }
                                        else if (getType(i) == 16)
                                        {
                                            if (getState(i) > 0)
                                            {
                                                if (enemyHealth[getState(i) - 1] == 100)
                                                {enemyHealth[getState(i) - 1] = 50;}
                                                else
                                                {enemyHealth[getState(i) - 1] = 100;}
                                            }
                                        }
                                        else if (getType(i) != 12)
                                        {
                                            setState(i, (byte) (getState(i) ^ 1));
                                        }

                                        if (getType(i) == 1)
                                        {
                                            fileBuffer[4 + mapWidth * mapHeight + mapWidth * getY(i) + getX(i)] = 0x0;
                                        }
                                    }
                                }
                            }
                        }

                        // A type 3 with nonzero state decays by 1 per tick but not below 1, and
                        // standing on it adds 2 (1 with a param) up to 6 below, a net gain of 1
                        // per tick while stood on.
                        if (getType(idx) == 3 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) - 1));
                            if (getState(idx) < 1) { setState(idx, (byte) 1); }
                            if (getParam(idx) != 0)
                            {
                                setState(idx, (byte) (getState(idx) + getParam(idx)));
                                if (getState(idx) == 0) { setParam(idx, (byte) 0); }
                            }
                        }

                        // Once started, a type 20 counts from 1 up to 18 and stays there, which is
                        // where drawEntities stops drawing it.
                        if (getType(idx) == 20 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) + 1));
                            if (getState(idx) > 18) { setState(idx, (byte) 18); }
                            // Harm applies only in states 10..17, within 32 px of the point 32 px
                            // right of the tile. The playerState 7 check stops repeats while the
                            // hurt state lasts.
                            if (getState(idx) > 9 && getState(idx) < 18
                                    && GameCanvas.abs(getY(idx) * 32 - playerY) < 32
                                    && GameCanvas.abs(getX(idx) * 32 + 32 - playerX) < 32
                                    && playerState != 7)
                            {
                                resetState();
                                playerState = 7;
                                hurtTimer = 9;
                                takeDamage(50);
                            }
                            if (getState(idx) < 18) { cameraShake = 1; }
                        }

                        // Type 6 counts down from 112 once the player steps off. Type 7 counts
                        // down too and, on reaching 0, flips every type 8 that shares its id.
                        if (getType(idx) == 6 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) - 1));
                        }

                        if (getType(idx) == 7 && getState(idx) != 0)
                        {
                            setState(idx, (byte) (getState(idx) - 1));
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

                        // Type 10 counts from 1 to 5 once started and spawns a type 20 enemy from
                        // its tile at 5. Its state then stays at 5, so it spawns once until
                        // updateEnemies winds it back to 0.
                        if (getType(idx) == 10 && getState(idx) != 0 && getState(idx) < 5)
                        {
                            setState(idx, (byte) (getState(idx) + 1));
                            if (getState(idx) == 5)
                            {
                                spawnEntity(getX(idx) * 32, getY(idx) * 32, 1, 20, idx, getTarget(idx));
                            }
                        }

                        // object in the player's row
                        if (GameCanvas.abs(getY(idx) - (playerY + 8) / 32) <= 1)
                        {
                            if (getType(idx) == 20)
                            {
                                // Within 64 px it sets cameraShake and within 48 px it arms (state
                                // 1).
                                if (GameCanvas.abs(getX(idx) * 32 + 32 - playerX) < 64 && getState(idx) == 0)
                                {cameraShake = 1;}

                                if (GameCanvas.abs(getX(idx) * 32 + 32 - playerX) < 48 && getState(idx) == 0)
                                {setState(idx, (byte) 1);}
                            }

                            // object in the player's column
                            if (GameCanvas.abs(getX(idx) - playerX / 32) == 0)
                            {
                                // Type 13 fires once. It shows its message, queues its target
                                // chain keeping the last matching type 13 or 15 as pendingLink,
                                // and returns, ending this tick's pass. A target of 126 queues the
                                // level exit instead.
                                if (getType(idx) == 13 && getState(idx) == 0)
                                {
                                    setState(idx, (byte) 1);
                                    messageTimer = 14 * actionSpeed;
                                    messageX = getParam(idx) * 32;
                                    messageY = getExtra(idx) * 32;
                                    messageId = getSubtype(idx);
                                    pendingLink = -1;
                                    for (int i = 0; i < entityCount; i++)
                                    {
                                        if (getTarget(idx) == 126)
                                        {
                                            pendingLink = 126;
                                            return;
                                        }
                                        if (getTarget(idx) == getId(i) && getId(i) != 0
                                                && (getType(i) == 13 || getType(i) == 15))
                                        {
                                            pendingLink = i;
                                        }
                                    }
                                    return;
                                }

                                // A cell whose target is an unfired type 12 or 15 starts a
                                // cutscene: 28 ticks centred on that entity, or -1 for type 15,
                                // held until its chain ends. Type 16 cells never trigger, and type
                                // 17 only with doorOpen. If the cutscene entity targets an unfired
                                // message, that message starts and the tick ends; otherwise a
                                // 28-tick pause also ends the tick.
                                for (int i = 0; i < entityCount; i++)
                                {
                                    if (getTarget(idx) == getId(i)
                                            && (getType(i) == 12 || getType(i) == 15)
                                            && getType(idx) != 16
                                            && (getType(idx) != 17 || getType(idx) == 17 && doorOpen)
                                            && getState(i) == 0)
                                    {
                                        setState(i, (byte) 1);
                                        cutsceneTimer = 28;
                                        if (getType(i) == 15) { cutsceneTimer = -1; }
                                        cutsceneCameraX = getX(i) * 32;
                                        cutsceneCameraY = getY(i) * 32;
                                        for (int i2 = 0; i2 < entityCount; i2++)
                                        {
                                            if (getTarget(i) == getId(i2) && getType(i2) == 13 && getState(i2) == 0)
                                            {
                                                setState(i2, (byte) 1);
                                                messageTimer = 14 * actionSpeed;
                                                messageX = getParam(i2) * 32;
                                                messageY = getExtra(i2) * 32;
                                                messageId = getSubtype(i2);
                                                pendingLink = -1;
                                                for (int i3 = 0; i3 < entityCount; i3++)
                                                {
                                                    if (getTarget(i2) == getId(i3) && getId(i3) != 0
                                                            && (getType(i3) == 13 || getType(i3) == 15))
                                                    {
                                                        pendingLink = i3;
                                                    }
                                                }
                                                return;
                                            }
                                        }
                                        if (cutsceneTimer > 14)
                                        {
                                            return;
                                        }
                                    }
                                }

                                if (playerState != 8)
                                {
                                    // If several entities share the cell, the last one in the
                                    // buffer becomes standingEntity.
                                    standingEntity = idx;
                                }

                                // Type 19 pickups fire once: subtype 0 or 1 gives gadget 0,
                                // subtype 2 sets hitFlag, and subtype 3 raises gadgetCount to 4.
                                // loadState and saveState keep all three.
                                if (getType(idx) == 19 && getState(idx) == 0)
                                {
                                    setState(idx, (byte) 1);
                                    if (getSubtype(idx) <= 1) { selectedGadget = 0; }
                                    if (getSubtype(idx) == 2) { hitFlag = 1; }
                                    if (getSubtype(idx) == 3) { gadgetCount = 4; }
                                }

                                // An open door under the player sets doorTarget from its subtype,
                                // or 127 when its id is 127, for updatePlayer's 0x2001 press. It
                                // also opens further by 2 per tick, or 1 with a param, up to 6.
                                if ((getType(idx) == 3 || getType(idx) == 22) && getState(idx) != 0)
                                {
                                    doorTarget = getSubtype(idx);
                                    if (getId(idx) == 127) { doorTarget = 127; }
                                    if (getParam(idx) != 0)
                                    {
                                        setState(idx, (byte) (getState(idx) + 1));
                                    }
                                    else
                                    {
                                        setState(idx, (byte) (getState(idx) + 2));
                                    }
                                    if (getState(idx) > 6) { setState(idx, (byte) 6); }
                                }

                                // Type 4 and 5 switches fire on the tick the player steps onto
                                // them. Standing still does not retrigger them, and a dash (state
                                // 8) passes over them because standingEntity is frozen.
                                if (prevStandingEntity != standingEntity && playerState != 8 && getType(idx) == 4)
                                {
                                    toggleCellsAt(idx);
                                }

                                // Type 14 fires once, going from state 0 to 1 on step-on, and
                                // flips every one of its targets.
                                if (prevStandingEntity != standingEntity && getType(idx) == 14 && getState(idx) == 0)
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

                                if (prevStandingEntity != standingEntity && playerState != 8 && getType(idx) == 5)
                                {
                                    toggleLinked(idx);
                                }

                                // With no landed shot nearby, type 6 sets its targets: type 7 to
                                // 112, with a sound on the first step-on; type 10 to 1 if idle;
                                // any other type to 1.
                                if (getType(idx) == 6 && !isShotNear(getX(idx), getY(idx)))
                                {
                                    // The state is held at 112 each tick while stood on with no
                                    // shot near, then counts down in the type-6 update above.
                                    setState(idx, (byte) 112);
                                    for (int i = 0; i < entityCount; i++)
                                    {
                                        if (getTarget(idx) == getId(i))
                                        {
                                            if (getType(i) == 7)
                                            {
                                                if (getState(i) == 0 && prevStandingEntity != standingEntity && soundOn == 1)
                                                {
                                                    GameCanvas.playSound(sounds[4], 3);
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

                                // An active type 8 under the player deals 16 damage with a 3-px
                                // knockback, once per hurt state.
                                if (getType(idx) == 8 && getState(idx) == 1 && playerState != 7)
                                {
                                    takeDamage(16);
                                    playerState = 7;
                                    resetState();
                                    hurtTimer = 9;
                                    if (velocityY < 0) { velocityY = 0; }
                                    velocityX = 3;
                                    if (facing != 0) { velocityX = -3; }
                                }

                                if (getType(idx) == 17 && getState(idx) == 0)
                                {
                                    // atLockedDoor makes drawHud blink the lock icon. The sound
                                    // plays only on the step-on tick, and never while the loading
                                    // screen (mode 5) is up.
                                    atLockedDoor = true;
                                    if (prevStandingEntity != standingEntity && soundOn == 1 && currentMode != 5 && soundOn == 1)
                                    {
                                        GameCanvas.playSound(sounds[3], 1);
                                    }
                                    // The door opens only with selectedGadget 1 while key 0x200000 is
                                    // held. Unlike the type-13 step-on above, the tick continues.
                                    if (selectedGadget == 1 && (GameCanvas.currentKeys & 0x200000) != 0)
                                    {
                                        setState(idx, (byte) 1);
                                        doorOpen = true;
                                        for (int i = 0; i < entityCount; i++)
                                        {
                                            if (getTarget(idx) == getId(i) && getType(i) == 13 && getState(i) == 0)
                                            {
                                                setState(i, (byte) 1);
                                                messageTimer = 14 * actionSpeed;
                                                messageX = getParam(i) * 32;
                                                messageY = getExtra(i) * 32;
                                                messageId = getSubtype(i);
                                                pendingLink = -1;
                                                for (int i2 = 0; i2 < entityCount; i2++)
                                                {
                                                    if (getTarget(i) == getId(i2) && getId(i2) != 0
                                                            && (getType(i2) == 13 || getType(i2) == 15))
                                                    {
                                                        pendingLink = i2;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                if ((getType(idx) == 18 || getType(idx) == 22) && getState(idx) == 0)
                                {
                                    if (selectedGadget == 2)
                                    {
                                        if ((GameCanvas.currentKeys & 0x200000) != 0)
                                        {
                                            // holding counts down to activation
                                            if (actionTimer == 0)
                                            {
                                                // The countdown starts only in playerState 1 or 13. It
                                                // then takes 70 more held ticks. Releasing the key
                                                // or holding another item sets it back to 0.
                                                if (playerState == 1 || playerState == 13)
                                                {
                                                    actionTimer = 70;
                                                }
                                            }
                                            else
                                            {
                                                actionTimer--;
                                                if (actionTimer == 0)
                                                {
                                                    // At 0, every entity sharing this one's id is set to
                                                    // 1, itself included. That opens a type 18 wall,
                                                    // whose collision drawEntities then clears, or a
                                                    // type 22.
                                                    for (int i = 0; i < entityCount; i++)
                                                    {
                                                        if (getId(idx) == getId(i))
                                                        {
                                                            // On the level row with [0] == 4 and [1] == 9 the
                                                            // hold ends the level, if air > 0,
                                                            // instead of activating entities.
                                                            if (LevelTable.levelRows[levelIndex][0] == 4 && LevelTable.levelRows[levelIndex][1] == 9)
                                                            {
                                                                if (air > 0)
                                                                {
                                                                    nextLevel = 1;
                                                                    levelIndex++;
                                                                    levelEnding = 1;
                                                                    curtainStep = 7;
                                                                    curtainState = 1;
                                                                    skipDraw = 1;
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
                                            actionTimer = 0;
                                        }
                                    }
                                    else
                                    {
                                        actionTimer = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // doorOpen lasts only while the player stays on the same entity; stepping anywhere else
        // closes it.
        if (prevStandingEntity != standingEntity)
        {
            doorOpen = false;
        }
    }



    /**
     * Fires a type 5 switch once. While its state is 0 it flips every target, except that type 16
     * toggles its enemy's health between 100 and 50 and type 12 is left alone. It sets type 1
     * targets' collision byte to 1 and flips a type 3 named by its subtype. State 1 then starts
     * the 252-tick timer in tickEntities that flips the targets back.
     */
    static final void toggleLinked(int idx)
    {
        if (getState(idx) == 0)
            for (int i = 0; i < entityCount; i++) {

                if (getTarget(idx) == getId(i)) {
                    if (getType(i) != 16 && getType(i) != 12) { setState(i, (byte) (getState(i) ^ 1)); }
                    else if (getType(i) == 16) { if (getState(i) > 0) { if (enemyHealth[getState(i) - 1] == 100) { enemyHealth[getState(i) - 1] = 50; } else { enemyHealth[getState(i) - 1] = 100; } } }
                    if (getType(i) == 1) {
                        fileBuffer[4 + (mapWidth * mapHeight + mapWidth * getY(i) + getX(i))] = 0x1;
                    }
                }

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


   	/**
   	 * Flips a type 4 switch and all of its targets each time it is hit or stepped on. Unlike
   	 * toggleLinked there is no timer, and type 1 targets XOR their collision byte, so every second
   	 * activation puts the map back.
   	 */
   	static final void toggleCellsAt(int index) {
        setState(index, (byte)(getState(index) ^ 1));

        for(int l = 0; l < entityCount; l++){
            if(getTarget(index) == getId(l)){
                if(getType(l) != 16 && getType(l) != 12) 
                    setState(l, (byte)(getState(l) ^ 1));
                // A type 16 with state n > 0 drives enemyHealth[n - 1]: 100 becomes 50, and any
                // other value becomes 100.
                if(getType(l) == 16 && getState(l) > 0){
                    if(enemyHealth[getState(l) - 1] == 100)
                        enemyHealth[getState(l) - 1] = 50;
                    else
                         enemyHealth[getState(l) - 1] = 100;
                }
                
                if(getType(l) == 1){
                    fileBuffer[(4 + (mapWidth * mapHeight)) + (mapWidth * getY(l)) + getX(l)] ^= 1;
                }
            }

            if(getSubtype(index) == getId(l)){
                if(getType(l) == 3)
                    setState(l, (byte)(getState(l) ^ 1));
            }
        }

    }

    
    /**
     * Takes pixel coordinates, turns them into 32-pixel tiles, skips a 4-byte header and
     * mapHeight rows. With mapWidth 20 and mapHeight 3, pixel (70, 40) reads byte 4 + 60 + 20
     * + 2 = 86. Integer division truncates toward zero, so -31..31 all fall in tile 0.
     */
    static final int getTileValue(int x, int y) {
        return fileBuffer[4 + (mapWidth * mapHeight) + (mapWidth * (y / 32)) + (x / 32)];
    }


    /**
     * Only collision value 1 is solid. Values of 2 and above mean water to updatePlayer, and 7 is
     * the sinking water.
     */
    static final boolean isTileSet(int x, int y) {
        if(getTileValue(x, y) == 1) return true;
       
        return false;
    }

    
    /**
     * Draws one frame record in world coordinates: [0] and [1] give the source position, [2] and
     * [3] the size, and [4] and [5] the anchor offset. Facing 0 mirrors the offset across the
     * frame width, and dir ^ 1 goes to the canvas as the transform. Example: width 20 and offset 5
     * draw at x - 5 facing right and at x - 15 facing left. Frame -1 draws nothing.
     */
    static final void drawSpriteFrame(int frame, int x, int y, int dir, SpriteImage sheet, short data[][]) {
        if (frame == -1)
            return;

        int offsetX = -data[frame][4];
        int offsetY = -data[frame][5];

        short sx = data[frame][0];
        short sy = data[frame][1];
        short w = data[frame][2];
        short h = data[frame][3];

        if (dir == 0) {
            offsetX = -w - offsetX;
        }

        GameCanvas.drawSpriteWorld(sheet, x + offsetX, y + offsetY, w, h, sx, sy, dir ^ 1);

    }

    
    /**
     * Draws one frame of an animation table: [0] is the frame count, which frame is reduced
     * modulo, [1] the entries per frame and [2] the layout. Layout 0 lists frame indices only.
     * Other layouts start each frame with an x and y offset, the x mirrored for facing 0, followed
     * by [1] - 2 frame indices. Example: stride 4, count 3 and frame 5 picks frame 2, starting at
     * index 3 + 8.
     */
    static final void drawSpriteGroup(int frame, int x, int y, int dir, SpriteImage sheet, short frameTable[][], short data[]) {
        short len = data[0];
        int base = data[1] * (frame % len);
        if (data[2] == 0) {
            for (int k = 0; k < data[1]; k++)
                drawSpriteFrame(data[3 + base + k], x, y, dir, sheet, frameTable);

        } else {
            for (int l = 0; l < data[1] - 2; l++)
                if (dir == 0)
                    drawSpriteFrame(data[3 + base + 2 + l], x - data[3 + base + 0], y - data[3 + base + 1], dir, sheet, frameTable);
                else
                    drawSpriteFrame(data[3 + base + 2 + l], x + data[3 + base + 0], y - data[3 + base + 1], dir, sheet, frameTable);

        }

    }

    
    /**
     * Works like drawSpriteFrame but draws through drawRegion in screen coordinates; the text box
     * frame uses it.
     */
    static final void drawSpriteFrameScreen(int frame, int x, int y, int dir, SpriteImage sheet, short data[][]) {
        if (frame == -1)
            return;

        int offsetX = -data[frame][4];
        int offsetY = -data[frame][5];

        short sx = data[frame][0];
        short sy = data[frame][1];
        short w = data[frame][2];
        short h = data[frame][3];

        if (dir == 0) {
            offsetX = -w - offsetX;
        }

        GameCanvas.drawRegion(sheet, x + offsetX, y + offsetY, w, h, sx, sy, dir ^ 1);

    }

    
    /**
     * Loads the menu mode's images, fonts and four text files while advancing the loading bar. It
     * moves to screen 1 once soundOn has been chosen and plays the menu tune when sound is on.
     * While soundOn is still -1 the current screen is kept, so the first visit goes through
     * screens 12 and 0.
     */
    static final void loadMenuAssets(){
		int lang = languageIndex;
			
		if(languageIndex < 0) lang = 0;
				
		loadMusic();
		
		// operatorLogo is only loaded with the operator menu, so screen 13 and unloadMenuAssets
		// depend on the same flag.
		if(hasOperatorMenu == 1)
			operatorLogo = GameCanvas.loadImage("/orange_fr");

		loadPageTexts(languageDirs[lang] + "/fetext.txt");
		loadPageTexts(languageDirs[lang] + "/help.txt");
		loadPageTexts(languageDirs[lang] + "/prolog.txt");
		loadPageTexts(languageDirs[lang] + "/credits.txt");
		menuFont = GameCanvas.loadFont("/sp2");
		menuFont.spaceWidth = 3;
		// The /sp2 set is loaded: a loading-screen paint's selectFont(0) keeps both sets.
		fontSet = 0;
		stripImage = GameCanvas.loadImage("/g");
		softkeyIcons = GameCanvas.loadImage("/bk");
		introPlaying = false;

		showLoadingProgress(0);
			
		showLoadingProgress(20);
			
		textFont = GameCanvas.loadFont("/sp");
		textFont.spaceWidth = 3;
			
		showLoadingProgress(50);

		headerImage = GameCanvas.loadImage("/l");

        showLoadingProgress(80);
			
		miscSheet = GameCanvas.loadImage("/b");

		miscFrames = loadTileMap("/Misc.d");
		
		showLoadingProgress(100);
			
		hoverItem = 0;
		screenDepth = 0;

		if(soundOn != -1)
			currentScreen = 1;
		
		if(soundOn == 1)
			GameCanvas.playSound(menuTune, 31);
		
	}

		
	/**
	 * Releases what loadMenuAssets loaded, under the same hasOperatorMenu and soundOn conditions.
	 */
	static final void unloadMenuAssets(){
		// busy keeps renderFrame from running menu logic against the released images until
		// beginMode finishes loading the next mode.
		busy = true;
		
		if(soundOn == 1)
			GameCanvas.stopSound(menuTune);
		
		if(hasOperatorMenu == 1)
			operatorLogo = GameCanvas.releaseImage(operatorLogo);
		clearPageTexts();
		GameCanvas.releaseFont(textFont);
		GameCanvas.releaseFont(menuFont);
		headerImage = GameCanvas.releaseImage(headerImage);
		stripImage = GameCanvas.releaseImage(stripImage);
		flushScreen();
		miscSheet = GameCanvas.releaseImage(miscSheet);
		softkeyIcons = GameCanvas.releaseImage(softkeyIcons);
		miscFrames = null;
	}

		
	/**
	 * Loads the title mode: the fetext page from languageDirs[0] whatever languageIndex holds, the
	 * menu font, and four splash images that runSplashScreen shows in turn.
	 */
	static final void loadTitleAssets(){

		animCounter = 0;
		paused = false;
		
		showLoadingProgress(0);

		loadPageTexts(languageDirs[0] + "/fetext.txt");

		showLoadingProgress(10);
			
		menuFont = GameCanvas.loadFont("/sp2");
		
		showLoadingProgress(20);
			
		// splashImages needs at least four slots.
		splashImages[0] = GameCanvas.loadImage("/d");
	
		showLoadingProgress(30);

		splashImages[1] = GameCanvas.loadImage("/PX");
		splashImages[2] = GameCanvas.loadImage("/8");

		showLoadingProgress(60);
		
		splashImages[3] = GameCanvas.loadImage("/spl");
		showLoadingProgress(100);
	}

		
	/**
	 * Frees the four splash images and the menu font; unlike the other unload paths it does not
	 * set busy.
	 */
	static final void unloadTitleAssets(){
			
		for(int i = 0; i < 4; i++)
			splashImages[i] = GameCanvas.releaseImage(splashImages[i]);
		GameCanvas.releaseFont(menuFont);
		clearPageTexts();
	}

		
	/**
	 * The length of screenStack caps how many screens can be nested.
	 */
	static final void pushScreen(int screen) {
        // hoverItem returns to 0, so every screen opens on its first item.
        screenStack[screenDepth++] = currentScreen;
        currentScreen = screen;
        hoverItem = 0;
    }

    
    /**
     * Does nothing at depth 0. hoverItem resets to 0 instead of returning to the item that opened
     * the screen.
     */
    static final void popScreen(){
        if(screenDepth > 0){
            currentScreen = screenStack[screenDepth-1];
            screenDepth--;
            hoverItem = 0;
        }
    }

    
    /**
     * Runs one menu frame. It draws the grid and header image except on screens 0, 4, 8 and 12,
     * then handles the current screen: 12 picks languageIndex, 0 picks soundOn, 1 is the main
     * list, 5 toggles sound and opens 7, 7 takes unlock codes, 11 toggles featureFlags, 4 and 8
     * page through text, 9 starts a new game, 2 quits, 3 restarts the music and 13 shows the
     * operator image. Back pops the stack at the end.
     */
    static final void runMenu(){
        GameState2.animTick++;
        GameState2.animCounter++;
        GameCanvas.fillRect(0,0,176,220,0xFF000000);

        if(GameState2.currentScreen != 8 && GameState2.currentScreen != 4 && GameState2.currentScreen != 0 && GameState2.currentScreen != 12) {
            drawRotatingGrid();
            GameCanvas.drawImage(GameState2.headerImage, (176 - GameState2.headerImage.width) >> 1, 22);
        }
        
        if(GameState2.currentScreen == 0){
            drawMenuItems(1,2,2,0);
            // Item 0 turns sound off and item 1 turns it on. The depth is reset to 0, so back
            // cannot return to this screen.
            if((GameCanvas.pressedKeys & 65552) != 0) {
                soundOn = 1;
                if (GameState2.hoverItem == 0) soundOn = 0;
                if(soundOn == 1)
                    GameCanvas.playSound(GameState2.menuTune, 31);
                GameState2.currentScreen = 1;
                GameState2.screenDepth = 0;
                GameState2.hoverItem = 0;
                GameCanvas.resetKeys();
            }
        } else if(GameState2.currentScreen == 12) {
            drawMenuItems(90, 91, 5,0);
            if((GameCanvas.pressedKeys & 65552) != 0) {
                // hoverItem doubles as the language index, so the five items must follow
                // languageDirs order. All four text files are reloaded into a cleared table before
                // moving to screen 0.
                languageIndex = hoverItem;
                clearPageTexts();
                loadPageTexts(languageDirs[languageIndex] + "/fetext.txt");
                loadPageTexts(languageDirs[languageIndex] + "/help.txt");
                loadPageTexts(languageDirs[languageIndex] + "/credits.txt");
                loadPageTexts(languageDirs[languageIndex] + "/prolog.txt");
                GameState2.currentScreen = 0;
                GameState2.screenDepth = 0;
                GameState2.hoverItem = 0;
                GameCanvas.resetKeys();
            }
        } else if(GameState2.currentScreen == 1) {
	    	    
            // gameInProgress 1 adds screen 9 as item 1, which moves every later item down by one. The
            // operator item exists only when hasOperatorMenu is 1.
            if(gameInProgress == 0){
                drawMenuItems(5, 13, 5 + hasOperatorMenu,2);
            }else{
                drawMenuItems(5, 6, 6 + hasOperatorMenu,2);
            }
	    	    
            if((GameCanvas.pressedKeys & 65552) != 0) {
                // Item 0 starts play. With no game in progress levelIndex restarts at 0; otherwise
                // the saved levelIndex continues.
                if(gameInProgress == 0){
                    if (hoverItem == 0) {
                        GameCanvas.modeDone = true;
                        flushScreen();
                        levelIndex = 0;
                    }
                }else{
                    if (hoverItem == 0) {
                        GameCanvas.modeDone = true;
                        flushScreen();
                    }
	    	    
                    if (hoverItem == 1)pushScreen(9);
                }
                // Later items shift by gameInProgress, since the extra screen 9 item takes slot 1.
                // With a game in progress item 3 opens screen 8; without one item 2 does.
                if (hoverItem == 1 + gameInProgress) { textPage = 0;pushScreen(5);}
                if (hoverItem == 2 + gameInProgress) { textPage = 0;pushScreen(8);}
                if (hoverItem == 3 + gameInProgress) { textPage = 0;pushScreen(4);}
                if (hoverItem == 4 + gameInProgress) pushScreen(2);
                if(hoverItem == 5 + gameInProgress) {
                    pushScreen(13);
                    // Asks screen 13 to run its openOperatorUrl check, but only when operatorUrl is
                    // longer than one character.
                    if(operatorUrl != null){
                        if(operatorUrl.length()>1) operatorUrlPending = true;
                    }
                }
            }
        } else if(GameState2.currentScreen == 6) {

        } else if(GameState2.currentScreen == 5) {
	    	    
            // The label sets 35 and 34 differ with soundOn, so the first item's text can show the
            // current setting.
            if (soundOn == 0) {drawMenuItems(14, 35, 3,2);}
            else {drawMenuItems(14, 34, 3,2);}
	    	    
            if((GameCanvas.pressedKeys & 65552) != 0) {
                if (hoverItem == 0) {
                    // Turning sound off stops the tune and frees the players; turning it on
                    // rebuilds them and restarts the tune.
                    soundOn ^= 1;
                    if(soundOn==1) {
                        loadMusic();
                        GameCanvas.playSound(GameState2.menuTune, 31);
                    } else {
                        GameCanvas.stopSound(GameState2.menuTune);
                        reloadMusic();
                    }
                }
                if (hoverItem == 1) GameState2.pushScreen(7);
                if (hoverItem == 2) popScreen();
	    	    
            }
        } else if(GameState2.currentScreen == 7) {
	    	    
            // enteringCode 1 means code entry is active. The back key is then handled here rather
            // than at the end of the method.
            if(enteringCode == 1){
                GameState.align = 1;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(GameState2.pageTexts[findPageIndex(26)]);
                // The code field is a box from (16, 135) to (160, 152). The typed text is centred
                // at x 84, and a cursor blinks just right of half its measured width.
                GameCanvas.drawText(GameState2.menuFont, 88, 110);
                GameCanvas.drawLine(16, 135, 160, 135, 0xFFFFFFFF);
                GameCanvas.drawLine(16, 152, 160, 152, 0xFFFFFFFF);
                GameCanvas.drawLine(16, 135, 16, 152, 0xFFFFFFFF);
                GameCanvas.drawLine(160, 135, 160, 152, 0xFFFFFFFF);
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(GameState2.codeBuffer);
                // codeResultTimer 0 means typing. Any other value counts frames of the confirmation
                // shown after the code is entered.
                if(codeResultTimer == 0){
                    GameCanvas.drawText(GameState2.menuFont, 84, 138);
                    int baseX = 84 + (GameCanvas.measureText(GameState2.menuFont) >> 1);
                    if((animTick & 3) < 2)
                        GameCanvas.fillRect(baseX + 2, 138, 6, 12, 0xFFFFFFFF);
                }else{
                    // The result blinks four frames on and four off: the typed code, then label
                    // 27, replaced by label 39 when the code matches one of unlockCodes.
                    if((animTick & 7) < 4){
                        GameCanvas.drawText(GameState2.menuFont, 84, 138);
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append(GameState2.pageTexts[findPageIndex(27)]);
                        for(int i = 0; i < 5; i++){
                            // The comparison is exact and case-sensitive. Each code counts toward
                            // extrasUnlocked only once, through codesUsed.
                            if(GameState2.codeBuffer.toString().compareTo(GameState2.unlockCodes[i]) == 0){
                                if(codesUsed[i] == 0){
                                    codesUsed[i] = 1;
                                    extrasUnlocked += 1;
                                    hasExtras = 1;
                                }
                                GameCanvas.textBuffer.setLength(0);
                                GameCanvas.textBuffer.append(GameState2.pageTexts[findPageIndex(39)]);
                            }
                        }
                        GameCanvas.drawText(GameState2.menuFont, 84, 166);
                    }
                    // extrasUnlocked never rises above 5, which keeps screen 11 at six items or fewer.
                    if(extrasUnlocked >= 5) extrasUnlocked = 5;
                }
                // codeResultTimer counts from 1 to 28, then clears the buffer and returns to
                // typing.
                if(codeResultTimer != 0){
                    codeResultTimer++;
                    if(codeResultTimer >= 28){
                        enteringCode = 1;
                        codeResultTimer = 0;
                        GameState2.codeBuffer.setLength(0);
                    }
                }
                if(codeResultTimer == 0){
                    // Back with an empty code leaves entry and saves. With text in the buffer,
                    // back deletes a character in updateTextInput.
                    if((GameCanvas.pressedKeys & 64) != 0 && GameState2.codeBuffer.length() == 0){
                        enteringCode = 0;
                        hoverItem = 1;
                        GameCanvas.saveRecord("AR");
                        GameCanvas.resetKeys();
                    }
                    updateTextInput();
                    // Masks 16 and 32 submit the code; masks 4 and 64 delete characters inside
                    // updateTextInput.
                    if((GameCanvas.pressedKeys & 16) != 0 || (GameCanvas.pressedKeys & 32) != 0)
                        codeResultTimer = 1;
                }

                GameCanvas.drawRegion(GameState2.softkeyIcons, (176 - LevelTable.rightIconWidth), 220 - LevelTable.rightIconHeight, LevelTable.rightIconWidth, LevelTable.rightIconHeight, LevelTable.rightIconX, LevelTable.rightIconY, 0);
                GameCanvas.drawRegion(GameState2.softkeyIcons, 0, 220 - LevelTable.leftIconHeight, LevelTable.leftIconWidth, LevelTable.leftIconHeight, LevelTable.leftIconX, LevelTable.leftIconY, 0);

            }else{
                // Once a code has been accepted, an extra first item leads to screen 11. The other
                // item indices shift by hasExtras.
                if(hasExtras == 0)
                    drawMenuItems(21, 22, 2,2);
                else
                    drawMenuItems(21, 45, 3,2);
                if((GameCanvas.pressedKeys & 65552) != 0){
                    if(hasExtras == 1 && hoverItem == 0)
                        pushScreen(11);
                    if(hoverItem == 0 + hasExtras) {
                        enteringCode = 1;
                        codeResultTimer = 0;
                        GameState2.codeBuffer.setLength(0);
                    }
                    if(hoverItem == 1 + hasExtras)
                        GameState2.popScreen();
                }
            }
        } else if(GameState2.currentScreen == 11) {
	    	    
            // Item 0 closes the screen; every other item toggles featureFlags at the same index,
            // so featureFlags needs 1 + extrasUnlocked entries.
            drawCheckedItems(46, 47, 1 + extrasUnlocked,2,featureFlags);
	    	    
            if((GameCanvas.pressedKeys & 65552) != 0){
                if(hoverItem == 0)
                    GameState2.popScreen();
                else
                    featureFlags[hoverItem] ^= 1;
            }
        } else if(GameState2.currentScreen == 4) {
            drawMenuItems(11, 12, 2,2);
            // textPage cycles from 0 to 3, showing pages 55 to 58.
            drawTextBox(8, 0, 160, 1, 1, 0, GameState2.textFont, GameState2.pageTexts[findPageIndex(55 + textPage)]);
            if((GameCanvas.pressedKeys & 65552) != 0){
                if(hoverItem == 1)
                    GameState2.popScreen();
                else{
                    textPage++;
                    if(textPage == 4)
                        textPage = 0;
                }
            }
        } else if(GameState2.currentScreen == 8) {
            drawMenuItems(23, 12, 2,2);
            // Page 0 is text 25 followed by the application version from the MIDlet-Version
            // property. Pages 1 to 7 show texts 79 to 85.
            if(textPage == 0){
                drawTextBox(8, 0, 160, 1, 1, 0, GameState2.textFont, GameState2.pageTexts[findPageIndex(25 + textPage)]);
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append("Version " + MILEENTRY.instance.getAppProperty("MIDlet-Version"));
                GameCanvas.drawText(GameState2.textFont, 88, 14);
            }else{
                drawTextBox(8, 0, 160, 1, 1, 0, GameState2.textFont, GameState2.pageTexts[findPageIndex(79 + (textPage - 1))]);    
            }
	    	    
            if((GameCanvas.pressedKeys & 65552) != 0){
                if(hoverItem == 1)GameState2.popScreen();
                else{
                    textPage++;
                    if(textPage == 8)
                        textPage = 0;
                }
            }
        } else if(GameState2.currentScreen == 9) {
            drawMenuItems(40, 4, 2,2);
            drawTextBox(8, 96, 160, 1, 1, 0, GameState2.textFont, GameState2.pageTexts[findPageIndex(41)]);
            // Item 0 cancels. Item 1 ends the menu mode for a fresh game: level 0, no gadget, 3
            // gadgets and hitFlag 0, saved at once.
            if((GameCanvas.pressedKeys & 65552) != 0)
                if(hoverItem == 0)
                    GameState2.popScreen();
                else {
                GameCanvas.modeDone = true;
                flushScreen();
                levelIndex = 0;
                selectedGadget = -1;
                gadgetCount = 3;
                hitFlag = 0;
                GameCanvas.saveRecord("AR");
            }
        } else if(GameState2.currentScreen == 2) {
            // Item 1 raises both modeDone and GameCanvas.quit.
            drawMenuItems(3, 4, 2,2);
            if((GameCanvas.pressedKeys & 65552) != 0) {
                if(hoverItem == 1) {
                    GameCanvas.modeDone = true;
                    GameCanvas.quit = true;
                }
                if(hoverItem == 0) popScreen();
            }
        } else if(GameState2.currentScreen == 3) {
            // Resetting enteringCode lets the generic back handling at the end of the method work on
            // this screen.
            enteringCode = 0;
            // A single item: select rebuilds the players if they were freed and restarts the tune
            // before returning.
            drawMenuItems(9, 10, 1,2);
            if((GameCanvas.pressedKeys & 65552) != 0){
                loadMusic();
                if(soundOn == 1)
                    GameCanvas.playSound(GameState2.menuTune, 31);
                popScreen();
            }
        } else if(GameState2.currentScreen == 13) {
            boolean shouldClose = false;

            // openOperatorUrl runs only once per visit, because operatorUrlPending is cleared right away. A
            // true result closes the screen without drawing it.
            if(operatorUrlPending){
                shouldClose = openOperatorUrl();
                operatorUrlPending = false;
            }

            if(shouldClose){
                GameState2.popScreen();
            }else{
                GameCanvas.fillRect(0,0,176,220,0xFF000000);
                // Otherwise the operator image is centred on black until select is pressed.
                GameCanvas.drawImage(operatorLogo, (176 - operatorLogo.width) >> 1, (220 - operatorLogo.height) >> 1);
                if((GameCanvas.pressedKeys & 65552) != 0){
                    popScreen();
                }
            }
        }

	    // Back pops the stack on every screen except during code entry.
	    if(enteringCode == 0 && (GameCanvas.pressedKeys & 64) != 0){
	       	// Leaving screen 3 by back restarts the music just as select does.
	       	if(GameState2.currentScreen == 3){
    			loadMusic();
	       		if(soundOn == 1)
	       			GameCanvas.playSound(GameState2.menuTune, 31);
	       	}
            popScreen();
	    }
    }

    
    
    /**
     * Waits on the finished loading screen. loadingProgress 101 switches drawLoadingScreen to the
     * blinking page 28 text, and select enters play.
     */
    static final void runLoadingScreen() {
        animCounter++;

        loadingProgress = 101;
        drawLoadingScreen();
        if((GameCanvas.pressedKeys & 65552) != 0){
            currentMode = 2;
            // The level time that the rating reads starts here, not while the intro is read.
            animCounter = 0;
            // A call on this screen freed the sounds (finishTransition), so they are loaded again.
            loadMusic();
            GameCanvas.resetKeys();
        }
    }


    /**
     * Draws the strip image tiled across the top, then either the progress bar along the bottom (8
     * px tall, 176 * progress / 100 wide) or, at 101, page 28 blinking. With introPlaying and a
     * world above 0, stage 1 shows the world's intro page 29 + world - 1 in a box, and other
     * stages show page 42 while the load runs.
     */
    static final void drawLoadingScreen(){
        GameCanvas.fillRect(0,0,176,220,0xFF000000);
		
        selectFont(0);
		
        if(stripImage != null)
            for(int i = 0; i < (176 / stripImage.width) + 1; i++)
                GameCanvas.drawImage(stripImage, i * stripImage.width, 0);

        if(loadingProgress != 101){
            GameCanvas.fillRect(0, 212, (176 * loadingProgress) / 100, 8, 0xFF545665);
        }else{
            GameState.align = 1;
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(pageTexts[findPageIndex(28)]);
            if((animCounter & 7) < 4)
                GameCanvas.drawText(menuFont, 88, 204);
        }
		
        if(introPlaying && LevelTable.levelRows[levelIndex][0] > 0){
            if(LevelTable.levelRows[levelIndex][1] == 1)
                drawTextBox(8, 28, 160, 0, 1, 0, menuFont, pageTexts[findPageIndex(29 + (LevelTable.levelRows[levelIndex][0] - 1))]);
            else{
                GameState.align = 1;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(pageTexts[findPageIndex(42)]);
                if(loadingProgress != 101)
                    GameCanvas.drawText(menuFont, 88, 110);
            }
        }
    }


    /**
     * Shows the splash images for 28 frames each, the second on white, and the last until
     * animCounter passes 126, when modeDone is set. While paused (set by finishTransition) a
     * one-item resume menu takes over and the count stops.
     */
    static final void runSplashScreen(){
        GameCanvas.fillRect(0,0,176,220,0xFF000000);

        if(paused){
            drawMenuItems(9, 10, 1,2);
            if((GameCanvas.pressedKeys & 65552) != 0){
                paused = false;
            }

        }else{
            animCounter++;
            if(animCounter > 126)
                GameCanvas.modeDone = true;
            if(animCounter > 84)
                GameCanvas.drawImage(splashImages[3], (176 - splashImages[3].width) >> 1, (220 - splashImages[3].height) >> 1);
            else if(animCounter > 56)
                GameCanvas.drawImage(splashImages[2], (176 - splashImages[2].width) >> 1, (220 - splashImages[2].height) >> 1);
            else if(animCounter > 28){
                GameCanvas.fillRect(0,0,176,220,0xFFFFFFFF);
                GameCanvas.drawImage(splashImages[1], (176 - splashImages[1].width) >> 1, (220 - splashImages[1].height) >> 1);
            }else
                GameCanvas.drawImage(splashImages[0], (176 - splashImages[0].width) >> 1, (220 - splashImages[0].height) >> 1);
        }
    }


    /**
     * Multi-tap text entry into codeBuffer. Digit keys map to groups through digitKeyBits.
     * Pressing the same group again within the repeat window replaces the last character with the
     * group's next one, while a new group appends. Example: the group 2 key pressed three times
     * quickly gives A, then B, then C, and a press after the window closes appends another A.
     */
    static final void updateTextInput() {
        nameText = codeBuffer.toString();
        boolean pressed = false;
        // When several digit bits are set, the highest group wins, because later matches overwrite
        // keyGroup.
        for(int i = 0; i < 10; i++)
            if((GameCanvas.pressedKeys & digitKeyBits[i]) != 0)   {
                keyGroup = i;
                pressed = true;
        }
        // lastKeyGroup holds the key group from the previous call. Changing group ends the repeat
        // window, so the next press appends instead of replacing.
        if(lastKeyGroup != keyGroup){
            keyRepeatTimer = 0;
            keyRepeatIndex = 0;
        }
        if(pressed){
            if(keyRepeatTimer > 0)
                nameText = removeLastChar(nameText);
            nameText = new StringBuffer().append(nameText).append(keyGroupChars[keyGroup][keyRepeatIndex]).toString();
            keyRepeatIndex++;
            // Every entry of keyGroupSizes is 2 or more, so every press opens the repeat window.
            if(keyGroupSizes[keyGroup] > 1)
                keyRepeatTimer = 14;
        }
        if((GameCanvas.pressedKeys & 4) != 0 || (GameCanvas.pressedKeys & 64) != 0){
            nameText = removeLastChar(nameText);
            keyRepeatTimer = 0;
            keyRepeatIndex = 0;
        }
        // Codes are limited to 15 characters; a 16th is dropped.
        if(nameText.length() > 15)
            nameText = removeLastChar(nameText);
        codeBuffer.setLength(0);
        codeBuffer.append(nameText);
        nameText = null;
        // keyRepeatIndex wraps at the group size: group 2 has size 4, so the fifth tap comes back
        // to A.
        if(keyRepeatIndex == keyGroupSizes[keyGroup])
            keyRepeatIndex = 0;
        // The timer is decremented in the same call that sets it, so the window is 13 further
        // calls; the call that closes it also resets the letter, so the next press starts anew.
        if(keyRepeatTimer > 0)
            keyRepeatTimer--;
        if(keyRepeatTimer == 0)
            keyRepeatIndex = 0;
        lastKeyGroup = keyGroup;
    }


    /**
     * Returns text without its last character; an empty string comes back unchanged.
     */
    static final String removeLastChar(String text)
    {
        StringBuffer sb = new StringBuffer(text);
        int len = sb.length();
        if(len > 0)
        {
            sb.deleteCharAt(len - 1);
            text = sb.toString();
        }
        return text;
    }


    /**
     * Draws the menu background: the strip image across the top and a wireframe cube whose six
     * faces are each a six-by-six lattice, rotated about x and y by the same growing angle. Points
     * use 14-bit fixed point and go through MathUtil.transform. A segment is drawn only when both
     * ends' third coordinate after the transform exceeds 0x80000, 32.0 in this fixed point.
     */
    static final void drawRotatingGrid()
    {
        int point[] = new int[3];
        int neighbor[] = new int[3];
        // The cube's half-side, 175 << 14. The lattice points run from 0 to 350 in steps of 70,
        // minus 175, which gives -175..175 on each axis.
        int half = 2867200;
        int lineColor = -11250075;
        // 70 << 14 is the 70-unit lattice spacing, in the same fixed point as half.
        int spacing = 70 << 14;
        MathUtil.focalShift = 7;
        GameCanvas.fillRect(0, 0, 176, 220, -16777216);
        for(int tile = 0; tile < 176 / stripImage.width + 1; tile++)
            GameCanvas.drawImage(stripImage, tile * stripImage.width, 0);

        // reset to the identity matrix (fixed point, 1.0 == 16384)
        gridMatrix[0] = 16384;
        gridMatrix[1] = 0;
        gridMatrix[2] = 0;
        gridMatrix[3] = 0;
        gridMatrix[4] = 16384;
        gridMatrix[5] = 0;
        gridMatrix[6] = 0;
        gridMatrix[7] = 0;
        gridMatrix[8] = 16384;
        int fps;
        // The frame rate is clamped to between 1 and targetFps, and the step is 7168 / fps per
        // frame, so the turn per second stays roughly constant: 512 per frame at 14 fps, which
        // moves gridAngle >> 8 by 2.
        if((fps = (int)GameCanvas.currentFps) > GameCanvas.targetFps)
            fps = GameCanvas.targetFps;
        fps = fps >= 1 ? fps : 1;
        gridAngle += (224 << 5) / fps;
        // Only the angle accumulates across frames; the matrix is rebuilt from identity every
        // frame, so rounding errors in the rotations never build up. The angle is gridAngle with
        // its low 8 bits dropped.
        gridMatrix = MathUtil.rotateX(gridMatrix, gridAngle >> 8);
        gridMatrix = MathUtil.rotateY(gridMatrix, gridAngle >> 8);
        for(int row = 0; row < 6; row++)
        {
            for(int col = 0; col < 6; col++)
            {
                // Each face fixes one axis at plus or minus half and walks the other two. Every
                // lattice point draws a segment to its next neighbour in each direction, so edges
                // shared by two faces are drawn twice.
                point[0] = col * spacing - half;
                point[1] = row * spacing - half;
                point[2] = half;
                point = MathUtil.transform(gridMatrix, point);
                if(col < 5)
                {
                    neighbor[0] = (col + 1) * spacing - half;
                    neighbor[1] = row * spacing - half;
                    neighbor[2] = half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                if(row < 5)
                {
                    neighbor[0] = col * spacing - half;
                    neighbor[1] = (row + 1) * spacing - half;
                    neighbor[2] = half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                point[0] = col * spacing - half;
                point[1] = row * spacing - half;
                point[2] = -half;
                point = MathUtil.transform(gridMatrix, point);
                if(col < 5)
                {
                    neighbor[0] = (col + 1) * spacing - half;
                    neighbor[1] = row * spacing - half;
                    neighbor[2] = -half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                if(row < 5)
                {
                    neighbor[0] = col * spacing - half;
                    neighbor[1] = (row + 1) * spacing - half;
                    neighbor[2] = -half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                point[0] = col * spacing - half;
                point[2] = row * spacing - half;
                point[1] = half;
                point = MathUtil.transform(gridMatrix, point);
                if(col < 5)
                {
                    neighbor[0] = (col + 1) * spacing - half;
                    neighbor[2] = row * spacing - half;
                    neighbor[1] = half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                if(row < 5)
                {
                    neighbor[0] = col * spacing - half;
                    neighbor[2] = (row + 1) * spacing - half;
                    neighbor[1] = half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                point[0] = col * spacing - half;
                point[2] = row * spacing - half;
                point[1] = -half;
                point = MathUtil.transform(gridMatrix, point);
                if(col < 5)
                {
                    neighbor[0] = (col + 1) * spacing - half;
                    neighbor[2] = row * spacing - half;
                    neighbor[1] = -half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                if(row < 5)
                {
                    neighbor[0] = col * spacing - half;
                    neighbor[2] = (row + 1) * spacing - half;
                    neighbor[1] = -half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                point[2] = col * spacing - half;
                point[1] = row * spacing - half;
                point[0] = half;
                point = MathUtil.transform(gridMatrix, point);
                if(col < 5)
                {
                    neighbor[2] = (col + 1) * spacing - half;
                    neighbor[1] = row * spacing - half;
                    neighbor[0] = half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                if(row < 5)
                {
                    neighbor[2] = col * spacing - half;
                    neighbor[1] = (row + 1) * spacing - half;
                    neighbor[0] = half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                point[2] = col * spacing - half;
                point[1] = row * spacing - half;
                point[0] = -half;
                point = MathUtil.transform(gridMatrix, point);
                if(col < 5)
                {
                    neighbor[2] = (col + 1) * spacing - half;
                    neighbor[1] = row * spacing - half;
                    neighbor[0] = -half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
                if(row < 5)
                {
                    neighbor[2] = col * spacing - half;
                    neighbor[1] = (row + 1) * spacing - half;
                    neighbor[0] = -half;
                    neighbor = MathUtil.transform(gridMatrix, neighbor);
                    if(point[2] > 0x80000 && neighbor[2] > 0x80000)
                        GameCanvas.drawLine(point[0], point[1], neighbor[0], neighbor[1], lineColor);
                }
            }
        }
    }


    /**
     * Clears all eight action timers, whose sum updatePlayer tests before starting any new action.
     * Every hurt path calls it before setting hurtTimer to 9.
     */
    static final void resetState()
    {
        grabTimer = 0;
        shootTimer = 0;
        whipStep = 0;
        dashTimer = 0;
        hurtTimer = 0;
        meleeTimer = 0;
        attackTimer = 0;
        onRope = 0;
    }


    /**
     * Moves hoverItem with 0x2001 and 0x80002 presses and clamps it. It then places the menu:
     * menuAlign 0 centres it, 2 puts it at the bottom, and other values start at y 4. Finally it
     * draws the header bar with label menuHeader centred. Example: four items at align 2 give
     * menuTop 220 - 70 - 2 = 148.
     */
    static final void drawHeader()
    {
        menuTop = 4;
        frameCounter++;
        if((GameCanvas.pressedKeys & 0x2001) != 0)
            hoverItem--;
        if((GameCanvas.pressedKeys & 0x80002) != 0)
            hoverItem++;
        // The lower clamp runs before the upper one, so with menuItemCount 0 hoverItem ends as -1 and
        // no row is highlighted.
        if(hoverItem < 0)
            hoverItem = 0;
        if(hoverItem >= menuItemCount)
            hoverItem = menuItemCount - 1;
        if(menuAlign == 0)
            menuTop = 220 - (menuItemCount + 1) * 14 >> 1;
        if(menuAlign == 2)
            menuTop = 220 - (menuItemCount + 1) * 14 - 2;
        GameCanvas.fillRect(0, (menuTop - 2) + 0 - 3, 176, 14, -13684945);
        GameCanvas.fillRect(0, (menuTop - 2) + 0 - 3, 176, 1, -11579569);
        GameCanvas.fillRect(0, ((menuTop - 2) + 14) - 3, 176, 1, -11579569);
        GameState.align = 1;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(pageTexts[findPageIndex(menuHeader)]);
        GameCanvas.drawText(menuFont, 88, menuTop - 2);
    }


    /**
     * Draws count items, starting from label firstLabel, 14 px apart under the header. The hovered
     * row gets a 14-line colour pattern from LevelTable.highlightColors, scrolled by frameCounter,
     * between two separator lines. Labels are consecutive table slots from
     * findPageIndex(firstLabel), so their page lines must be stored in order. On the main list
     * (header 5) the last item shows operatorMenuLabel when the operator menu exists.
     */
    static final void drawMenuItems(int headerLabel, int firstLabel, int count, int align)
    {
        menuItemCount = count;
        menuHeader = headerLabel;
        menuAlign = align;
        drawHeader();
        for(int item = 0; item < count; item++)
        {
            if(item == hoverItem)
            {
                for(int line = 0; line < 14; line++)
                    if(LevelTable.highlightColors[(line + frameCounter) % 14] != 0)
                        GameCanvas.fillRect(0, (menuTop + (item + 1) * 14 - 3) + 1 + line, 176, 1, LevelTable.highlightColors[(line + frameCounter) % 14]);

                GameCanvas.fillRect(0, menuTop + (item + 1) * 14 - 3, 176, 1, -546268004);
                GameCanvas.fillRect(0, menuTop + (item + 2) * 14 - 3, 176, 1, -546268004);
            }
            GameCanvas.textBuffer.setLength(0);
            if(headerLabel == 5 && hasOperatorMenu == 1 && (count - 1) == item)
                GameCanvas.textBuffer.append(operatorMenuLabel);
            else
                GameCanvas.textBuffer.append(pageTexts[findPageIndex(firstLabel) + item]);
            GameCanvas.drawText(menuFont, 88, menuTop + (item + 1) * 14);
        }
        if(softkeyIcons != null && screenDepth > 0)
            GameCanvas.drawRegion(softkeyIcons, 176 - LevelTable.rightIconWidth, 220 - LevelTable.rightIconHeight, LevelTable.rightIconWidth, LevelTable.rightIconHeight, LevelTable.rightIconX, LevelTable.rightIconY, 0);
    }


    /**
     * Uses the same layout as drawMenuItems, with each label followed by one of two suffix labels
     * chosen by states[item]. runMenu passes featureFlags, whose slot 0 is -1, so the close item
     * gets no suffix.
     */
    static final void drawCheckedItems(int headerLabel, int firstLabel, int count, int align, int states[])
    {
        menuItemCount = count;
        menuHeader = headerLabel;
        menuAlign = align;
        drawHeader();
        for(int item = 0; item < count; item++)
        {
            if(item == hoverItem)
            {
                for(int line = 0; line < 14; line++)
                    if(LevelTable.highlightColors[(line + frameCounter) % 14] != 0)
                        GameCanvas.fillRect(0, (menuTop + (item + 1) * 14 - 3) + 1 + line, 176, 1, LevelTable.highlightColors[(line + frameCounter) % 14]);

                GameCanvas.fillRect(0, menuTop + (item + 1) * 14 - 3, 176, 1, -546268004);
                GameCanvas.fillRect(0, menuTop + (item + 2) * 14 - 3, 176, 1, -546268004);
            }
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(pageTexts[findPageIndex(firstLabel) + item]);
            // -1 means no suffix, 0 appends label 48, and any other value appends label 49. states
            // needs at least count entries.
            if(states[item] != -1)
                if(states[item] == 0)
                    GameCanvas.textBuffer.append(pageTexts[findPageIndex(48)]);
                else
                    GameCanvas.textBuffer.append(pageTexts[findPageIndex(49)]);
            GameCanvas.drawText(menuFont, 88, menuTop + (item + 1) * 14);
        }
        if(softkeyIcons != null && screenDepth > 0)
            GameCanvas.drawRegion(softkeyIcons, 176 - LevelTable.rightIconWidth, 220 - LevelTable.rightIconHeight, LevelTable.rightIconWidth, LevelTable.rightIconHeight, LevelTable.rightIconX, LevelTable.rightIconY, 0);
    }


    /**
     * Reads the operator properties through the MIDlet's getAppProperty. hasOperatorMenu becomes 1
     * when a menu label is present, which adds the last main menu item and makes loadMenuAssets
     * load the operator image.
     */
    static final void loadOperatorProperties()
    {
        operatorUrl = MILEENTRY.instance.getAppProperty("Operator-Url");
        operatorMenuLabel = MILEENTRY.instance.getAppProperty("Operator-Menu");
        MILEENTRY.instance.getAppProperty("Operator-Logo");
        if(operatorMenuLabel != null)
            hasOperatorMenu = 1;
    }


    /**
     * The result decides whether screen 13 closes at once: UrlValidator.check on the property
     * value, or false when the value is missing or empty.
     */
    static final boolean openOperatorUrl()
    {
        // This overwrites operatorUrl on every call. A null or empty value returns false before the
        // validator is reached.
        operatorUrl = MILEENTRY.instance.getAppProperty("Operator-Url");
        if(operatorUrl == null)
            return false;
        if(operatorUrl.length() == 0)
            return false;
        return UrlValidator.check(operatorUrl);
    }

    /**
     * Starts at -1 until screen 12 sets it; loaders that read it treat a negative value as 0.
     */
    static int languageIndex = -1;
    /**
     * Indexed by languageIndex and, on screen 12, by the hovered item, so the order of entries
     * matters.
     */
    static String languageDirs[] = {
        "/en",  // English
        "/fr",  // French
        "/it",  // Italian
        "/de",  // German
        "/es",  // Spanish
    };
    /**
     * selectFont(0) reloads menuFont from /sp2 and any other set reloads textFont from /sp;
     * fontSet records which set was loaded last.
     */
    static GameState menuFont;
    static GameState textFont;
    /** Current mode; 99 while loading. */
    static int currentMode = 99;
    /**
     * The mode beginMode enters next; it starts at 3, so the first mode loaded is the one using
     * loadTitleAssets.
     */
    static int pendingMode = 3;
    /**
     * Level map: a 4-byte header with the width at byte 2 and the height at byte 3, then the tile
     * layer, then the collision layer, each mapWidth * mapHeight bytes.
     */
    static byte[] fileBuffer;
    /**
     * Entity records from the level's .f file: the count at byte 0, then nine bytes per entity.
     */
    static byte[] buffer;
    static byte[] dataBytes;
    static int mapWidth;
    static int mapHeight;
    static int entityCount = 0;
    /**
     * Cutscene progress for the level row 5 stages: 0 idle, 1 active, and on row 5, 2 values from
     * 2 upward count the ticks after landing.
     */
    static int phase = 0;
    static int cutsceneSpriteX = 0;
    static int cutsceneSpriteY = 0;
    static String[] unlockCodes = {
        "ANNA MORROW", "TOM HARLOW", "NINA CROSS",
        "PAUL WESTBROOK", "290496"
    };
    static boolean operatorUrlPending = false;
    static int loadingDots = 0;
    static SpriteImage operatorLogo;
    static SpriteImage backgroundImage;
    static SpriteImage softkeyIcons;
    /**
     * loadLevel always fills slot 0 and resets tilesetIndex to 0, and drawMap reads the slot
     * tilesetIndex names.
     */
    static SpriteImage[] tilesets = new SpriteImage[5];
    static int tilesetIndex = 0;
    static SpriteImage avatarSprite;
    static SpriteImage swimSheet;
    static SpriteImage headerImage;
    static SpriteImage stripImage;
    static SpriteImage scenerySheet;
    static SpriteImage rocksSheet;
    static SpriteImage enemySheet;
    static SpriteImage[] splashImages = new SpriteImage[4];
    static SpriteImage miscSheet;
    static SpriteImage robotSheet;
    static SpriteImage mechaSheet;
    static SpriteImage squidSheet;
    static SpriteImage sayleSheet;
    static SpriteImage sayle2Sheet;
    static SpriteImage grinSheet;
    static SpriteImage voleSheet;
    static SpriteImage vole2Sheet;
    static SpriteImage yassenSheet;
    /**
     * One start state per entity, for up to 128 entities.
     */
    static byte[] startStates = new byte[128];
    /**
     * Parallel arrays with one slot per entity, all 13 long. The arrays shotX to shotType do
     * the same for 24 objects.
     */
    static int[] enemyX = new int[13];
    static int[] enemyY = new int[13];
    static int[] enemyDir = new int[13];
    static int[] enemyFlags = new int[13];
    static int[] enemyAnim = new int[13];
    static int[] enemyHealth = new int[13];
    static int[] enemyAction = new int[13];
    static int[] enemyTarget = new int[13];
    static int[] enemyType = new int[13];
    static int[] enemyFlag = new int[13];
    static int[] attacking = new int[13];
    /**
     * Main grapple anchor in pixels, picked by tickEntities as the nearest type 11 more than 64 px
     * above the player.
     */
    static int targetX = 0;
    static int targetY = 0;
    static int jumpDirection = 0;
    /**
     * The nearest anchor other than the one at prevTargetX, used while on the rope.
     */
    static int altTargetX = 0;
    static int altTargetY = 0;
    static int prevTargetX = 0;
    static int prevTargetY = 0;
    static int hasSwim = 0;
    static int hasRocks = 0;
    static int hasRobot = 0;
    static int hasEnemy = 0;
    static int hasMecha = 0;
    static int hasSquid = 0;
    static int hasSayle = 0;
    static int hasSayle2 = 0;
    static int hasGrin = 0;
    static int hasVole = 0;
    static int hasVole2 = 0;
    static int hasYassen = 0;
    static boolean atLockedDoor = false;
    static boolean doorOpen = false;
    /**
     * Added to world y when drawing shots, the player and enemies, so sprites appear 6 px lower
     * than their logic position.
     */
    static int drawOffsetY = 6;
    static int itemCount;
    static int currentTarget;
    static int ropeHandX;
    static int ropeHandY;
    /**
     * Rope state: ropeLength in pixels, angle as a sin-table index shifted left by 8, and
     * angularVelocity and swingAccel in the same units as angle.
     */
    static int ropeLength;
    static int angle;
    static int angularVelocity;
    static int swingAccel;
    /**
     * The entity under the player last tick and this tick, -1 for none; a difference between the
     * two marks a step-on.
     */
    static int prevStandingEntity;
    static int standingEntity;
    /**
     * The hold countdown from 70 on types 18 and 22. While nonzero it locks player actions and
     * shows the yellow HUD bar.
     */
    static int actionTimer;
    static int ropeSpeed;
    static int playerX;
    static int playerY;
    static int velocityX = 0;
    static int velocityY = 0;
    static int dashStartX = 0;
    static int cameraShake = 0;
    static int boostTimer = 0;
    static int levelTimer = 0;
    static int levelCounter = 0;
    static int levelStep = 0;
    static int levelTarget;
    static int levelPhase = 0;
    static int levelDelay = 0;
    static boolean exitTriggered = false;
    static int nextLevel = 0;
    final static int[] gadgetIcons = {
        15, 16, 17, 50, 91
    };
    static int swimming = 0;
    /**
     * -1 until the first pickup, then an index into gadgetIcons that 0x400000 cycles through
     * gadgetCount values.
     */
    static int selectedGadget = -1;
    static int gadgetCount = 3;
    static int hitFlag = 0;
    static int prevEnergy = 100;
    static int energy = 100;
    /**
     * Air supply; 252 is full, and the HUD bar scales against it.
     */
    static int air = 252;
    static int regenTimer = 0;
    /**
     * -1 for none, 127 for the exit, otherwise the id of the door to move to.
     */
    static int doorTarget = -1;
    static int facing = 1;
    /**
     * State numbers as used by drawPlayer and updatePlayer: 1 idle, 2 walk, 3 jump, 4 fall, 5 land
     * or hold, 6 melee, 7 hurt, 8 dash, 9 whip, 10 and 15 ground grab, 11 on the rope, 12 throw,
     * 13 swim, 14 at the surface, 16 air grab, 17 out of air.
     */
    static int playerState = 1;
    static int meleeTarget = -1;
    static int attackTimer = 0;
    static int meleeTimer = 0;
    static int hurtTimer = 0;
    static int deathDelay = 0;
    /**
     * Counts from 10 down to 0; drawPlayer uses it as the whipReach index from 6 down.
     */
    static int whipStep = 0;
    static int flashTimer = 0;
    static int grabTimer = 0;
    static int shootTimer = 0;
    static int onRope = 0;
    static int hookFrame = 0;
    static int dashTimer = 0;
    static boolean verticalContact = false;
    static boolean prevVerticalContact = false;
    static int groundY = 0;
    /**
     * Each entry equals 16 + 16 * whipRebound at the same position. For example, whipRebound 3 gives
     * 64.
     */
    static int[] whipReach = {
        16, 32, 48, 64, 48, 32, 16
    };
    static int[] whipRebound = {
        0, 1, 2, 3, 2, 1, 0
    };
    static int whipTipX;
    static int whipTipY;
    static int tileAnimMode = 0;
    static int skipDraw = 0;
    static boolean introPlaying = false;
    static int animTick = 0;
    static int animCounter = 0;
    static boolean paused = false;
    /**
     * True while a mode's assets are being loaded or released; renderFrame runs mode logic only
     * while it is false.
     */
    static boolean busy = true;
    static int menuSelection = 0;
    static int menuScroll = 0;
    /**
     * -1 before the player chooses on screen 0, then 0 for off or 1 for on.
     */
    static int soundOn = -1;
    static int hoverItem = 0;
    static int menuItemCount = 0;
    static int squidContact = 0;
    static int levelIndex = 0;
    static int loadingProgress = 0;
    /**
     * Starts at 12, the screen that sets languageIndex.
     */
    static int currentScreen = 12;
    static int[] screenStack = new int[16];
    static int screenDepth = 0;
    static int textPage = 0;
    /**
     * 28 for a type 12 cutscene, whose pause lasts while the value is above 14; -1 for type 15
     * until its chain ends; 0 for none.
     */
    static int cutsceneTimer = 0;
    static int cutsceneCameraX = 0;
    static int cutsceneCameraY = 0;
    static int messageTimer = 0;
    static int messageId = 0;
    static int messageX = 0;
    static int messageY = 0;
    static int pendingLink = -1;
    static int[] shotX = new int[24];
    static int[] shotY = new int[24];
    static int[] shotSpeedX = new int[24];
    static int[] shotSpeedY = new int[24];
    static int[] shotDir = new int[24];
    static int[] shotAge = new int[24];
    static int[] shotType = new int[24];
    static MusicPlayer menuTune;
    static MusicPlayer[] sounds = new MusicPlayer[5];
    static int actionSpeed = 99999;
    /**
     * Paired with messageLines by index. pageIds and pageTexts are paired the same way, 180
     * each.
     */
    static int[] messageKinds = new int[64];
    static StringBuffer[] messageLines = new StringBuffer[64];
    static int gameInProgress = 0;
    static int codeResultTimer = 0;
    static int enteringCode = 0;
    static StringBuffer codeBuffer = new StringBuffer(1);
    static int[] pageIds = new int[180];
    static StringBuffer[] pageTexts = new StringBuffer[180];
    static int textCount = 0;
    /**
     * 0 none, 1 closing, 2 opening; curtainStep counts from 7 to 0 in each.
     */
    static int curtainState = 0;
    static int curtainStep = 0;
    static int levelEnding = 0;
    static int hasExtras = 0;
    static int extrasUnlocked = 0;
    static int[] featureFlags = {-1, 0, 0, 0, 0, 0, 0};
    static int[] codesUsed = {0, 0, 0, 0, 0, 0};
    static short[][] avatarFrames;
    static short[][] swimFrames;
    static short[][] enemyFrames;
    static short[][] sceneryFrames;
    static short[][] miscFrames;
    static short[][] smokeFrames;
    static short[][] robotFrames;
    static short[][] squidFrames;
    static short[][] mechaFrames;
    static short[][] grinFrames;
    static short[][] sayleFrames;
    static short[][] sayle2Frames;
    static short[][] voleFrames;
    static short[][] vole2Frames;
    static short[][] rocksFrames;
    static short[][] yassenFrames;
    static short[] rocksAnim;
    static short[] bossFrames;
    static short[] mechaWalkAnim;
    static short[] mechaAttackWalkAnim;
    static short[] mechaAttackAnim;
    static short[] mechaAttackAnim2;
    static short[] squidTrailAnim;
    static short[] squidAnim;
    static short[] animDataA;
    static short[] animDataD;
    static short[] animDataU;
    static short[] swingAnim;
    static short[] dripAnim;
    static short[] bulletDefs;
    static short[] smallFrames;
    static short[] largeFrames;
    static short[] smokeAnim;
    static int songsLoaded = 0;
    static byte[] nfoBuffer;
    static int fontSet = -1;
    static int lastKeyGroup = 0;
    static int keyGroup = 0;
    static int keyRepeatTimer = 0;
    static int keyRepeatIndex = 0;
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
    final static int[] digitKeyBits = {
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
    static int[] gridMatrix = new int[9];
    static int gridAngle = 0;
    static int frameCounter = 0;
    static int menuAlign = 4;
    static int menuTop;
    static int menuHeader;
    static int hasOperatorMenu = 0;
    static String operatorUrl;
    static String operatorMenuLabel;

    static {
        // Names of the map object flags, in flag order.
        String[] flagNames = {"(null)", "FLAG_RECTRACTABLE_FLOOR", "FLAG_PLAYER_STARTPOS", "FLAG_DOOR", "FLAG_SWITCH",
                "FLAG_TSWITCH", "FLAG_CAMERA", "FLAG_ALARM", "FLAG_LASER", "FLAG_MINE", "FLAG_ROBOTBAY", "FLAG_ANCHOR",
                "FLAG_CUTSCENE", "FLAG_TEXTMESSAGE", "FLAG_TRIGGER", "FLAG_PERSISTANTCUT", "FLAG_ENEMYGENERATOR",
                "FLAG_TRACEMAKER", "FLAG_ZITCREAMFLOOR", "FLAG_PICKUP", "FLAG_ROCKS", "FLAG_DRIPS", "FLAG_AIRVENT"};
    }
}
