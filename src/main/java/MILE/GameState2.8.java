package MILE;

import javax.microedition.midlet.MIDlet;

// Tile and sprite drawing, the screen stack and menus, name entry, and the loading and splash screens.
final class GameState2 {

    static int languageIndex = -1;

    static String languageDirs[] = {
        "/en", "/fr", "/it", "/de", "/es"
    };

    static Assets currentScene;
    
    static Assets assets;

    static int currentMusic = 99;
    
	static byte[] fileBuffer;
	    
	static int mapWidth;
		
	static int layerOffset;
		
	static int entityCount = 0;
		
	static int hitCount2 = 0;

    static int frameIndex = 0;

    // Codes that unlock extras when entered as a name
    static String[] highScoreNames = {"ANNA KOWAL", "PETER MOSS", "SAM HOLT", "MARK FENWICK", "290496"};

    static boolean collided = false;
    
    static Sprite titleImage; 
    
    static Sprite backgroundImage;
    
    static Sprite backdropImage; 

    static Sprite effectSheet; 

    static Sprite buttonImage;
    
    static Sprite ballSheet;
    
    static Sprite brickSheet;
    
    static Sprite digitImage;
    
    static Sprite[] cursorImages;
    
    static Sprite bulletSprite;
    
    static byte[] cellFlags;
    
    static int[] enemyAnim;
    
    static int[] enemyAlive;
    
    static int hasMecha;
    
    static int hasSquid;
    
    static int hasSayle;
    
    static int hasSayle2;
    
    static int cameraX;
    
    static int buttonBits;
    
    static int hasVole2;
    
    static int hasYassen;
    
    static int drawOffsetY;
    
    static int enemyCount;
    
    static int enemyIndex;
    
    static int animFrame;
	
    static int animLength;
    
    static int hitFlag;
    
    static boolean introPlaying;
    
    static boolean isLoading;
    
    static boolean busy;
    
	static int animFrame3;
	
    static int animCounter;
    
    static int soundOn;
    
    static int hoverItem;
    
    static int levelIndex;
    
    static int loadingProgress;
    
    static int currentScreen;
    
    static int[] paletteColors;
    
    static int overlayCount;
    
    static int animFrame2;
    
    static Dialog dialogBox;
    
    static Dialog[] dialogs; 

    static int aimValue;
    
    static int dialogPage;
    
    static int dialogLine;

    static StringBuffer nameBuffer; 
    
    static StringBuffer[] labelStrings; 
    
    static int newHighScoreRank;
    
    static int savedSpawn;
    
    static int[] featureFlags;
    
    static int[] savedFlags;
    
    static short[][] doorTiles;

   	/**
   	 * Flips this entity's state, then every entity whose id equals this entity's target, and type
   	 * 3 entities whose id equals its subtype. The loop can reach index itself, and a type 3 entity
   	 * matched by both target and subtype flips twice, so it ends unchanged.
   	 */
   	static final void toggleCellsAt(int index) {
        setState(index, (byte)(getState(index) ^ 1));

        for(int l = 0; l < entityCount; l++){
            if(getTarget(index) == getId(l)){
                // Types 16 and 12 keep their state here; type 1 also falls through to the tile
                // toggle below.
                if(getType(l) != 16 && getType(l) != 12) 
                    setState(l, (byte)(getState(l) ^ 1));
                // A type 16 with state n > 0 drives enemyAlive[n - 1]: 100 becomes 50, and any
                // other value becomes 100.
                if(getType(l) == 16 && getState(l) > 0){
                    if(enemyAlive[getState(l) - 1] == 100)
                        enemyAlive[getState(l) - 1] = 50;
                    else
                         enemyAlive[getState(l) - 1] = 100;
                }
                
                if(getType(l) == 1){
                    // Same cell layout as getTileValue, but with tile coordinates instead of
                    // pixels.
                    fileBuffer[(4 + (mapWidth * layerOffset)) + (mapWidth * getY(l)) + getX(l)] ^= 1;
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
     * layerOffset rows. With mapWidth 20 and layerOffset 3, pixel (70, 40) reads byte 4 + 60 + 20
     * + 2 = 86. Integer division truncates toward zero, so -31..31 all fall in tile 0.
     */
    static final int getTileValue(int i, int j) {
        return fileBuffer[4 + (mapWidth * layerOffset) + (mapWidth * (j / 32)) + (i / 32)];
    }

    /**
     * Only the value 1 counts as set; every other tile value is false.
     */
    static final boolean isTileSet(int i, int j) {
        if(getTileValue(i, j) == 1) return true;
       
        return false;
    }
    
    /**
     * Each frame row is {sx, sy, w, h, anchorX, anchorY}. A frame of -1 draws nothing.
     */
    static final void drawSpriteFrame(int frame, int x, int y, int dir, Sprite sheet, short data[][]) {
        if (frame == -1)
            return;

        // (-(a*32))/32 is just -a for short values.
        int l = (-(data[frame][4] * 32)) / 32;
        int i1 = (-(data[frame][5] * 32)) / 32;

        short sx = data[frame][0];
        short sy = data[frame][1];
        short w = data[frame][2];
        short h = data[frame][3];

        // Direction 0 mirrors the anchor across the frame width. With w 20 and anchorX 5,
        // direction 1 draws at x - 5 and direction 0 at x - 15.
        if (dir == 0) {
            l = -(w * 32 / 32) - l;
        }

        // The sheet transform passed on is dir ^ 1, so direction 0 and 1 swap here.
        GameCanvas.drawSpriteWorld(sheet, x + l, y + i1, w, h, sx, sy, dir ^ 1);

    }
    
    /**
     * data holds {frame count, entries per frame, mode, entries...}. frame must not be negative,
     * because % keeps the sign. With 4 frames of 3 entries, frame 6 uses entry block 2, which is
     * data[9..11].
     */
    static final void drawSpriteGroup(int frame, int x, int y, int dir, Sprite sheet, short aframeData[][], short data[]) {
        short len = data[0];
        int i2 = data[1] * (frame % len);
        if (data[2] == 0) {
            for (int k = 0; k < data[1]; k++)
                drawSpriteFrame(data[3 + i2 + k], x, y, dir, sheet, aframeData);

        } else {
            // In non-zero mode the first two entries of a block are an x/y offset and the rest are
            // frame indices. The x offset is mirrored when dir is 0.
            for (int l = 0; l < data[1] - 2; l++)
                if (dir == 0)
                    drawSpriteFrame(data[3 + i2 + 2 + l], x - data[3 + i2 + 0], y - data[3 + i2 + 1], dir, sheet, aframeData);
                else
                    drawSpriteFrame(data[3 + i2 + 2 + l], x + data[3 + i2 + 0], y - data[3 + i2 + 1], dir, sheet, aframeData);

        }

    }
    
    /**
     * Same anchor and mirroring math as drawSpriteFrame, drawn with drawRegion instead of
     * drawSpriteWorld.
     */
    static final void drawSpriteFrameAlt(int frame, int x, int y, int dir, Sprite sheet, short data[][]) {
        if (frame == -1)
            return;

        int l = (-(data[frame][4] * 32)) / 32;
        int i1 = (-(data[frame][5] * 32)) / 32;

        short sx = data[frame][0];
        short sy = data[frame][1];
        short w = data[frame][2];
        short h = data[frame][3];

        if (dir == 0) {
            l = -(w * 32 / 32) - l;
        }

        GameCanvas.drawRegion(sheet, x + l, y + i1, w, h, sx, sy, dir ^ 1);

    }
    
    static final void loadLevelAssets(){
		int lang = languageIndex;
			
		// A languageIndex of -1 means no language has been chosen, so the first directory is used.
		if(languageIndex < 0) lang = 0;
				
		loadMusic();
		
		// titleImage is only loaded with the operator menu, so screen 13 and unloadLevelAssets
		// depend on the same flag.
		if(hasOperatorMenu == 1)
			titleImage = GameCanvas.loadImage("/orange_fr");

		loadPageTexts(languageDirs[lang] + "/fetext.txt");
		loadPageTexts(languageDirs[lang] + "/help.txt");
		loadPageTexts(languageDirs[lang] + "/prolog.txt");
		loadPageTexts(languageDirs[lang] + "/credits.txt");
		currentScene = GameCanvas.loadFont("/sp2");
		currentScene.spacing = 3;
		ballSheet = GameCanvas.loadImage("/g");
		backdropImage = GameCanvas.loadImage("/bk");
		introPlaying = false;

		// The values passed rise from 0 to 100 as loading proceeds.
		setPendingScene(0);
			
		setPendingScene(20);
			
		assets = GameCanvas.loadFont("/sp");
		assets.spacing = 3;
			
		setPendingScene(50);

		buttonImage = GameCanvas.loadImage("/l");

        setPendingScene(80);
			
		bulletSprite = GameCanvas.loadImage("/b");

		doorTiles = loadTileMap("/Misc.d");
		
		setPendingScene(100);
			
		hoverItem = 0;
		overlayCount = 0;

		// While soundOn is still -1 the current screen is left as is, so screen 0 can ask about
		// sound first.
		if(soundOn != -1)
			currentScreen = 1;
		
		if(soundOn == 1)
			GameCanvas.updateLabel(dialogBox, 31);
		
	}
		
	/**
	 * Releases what loadLevelAssets loaded, under the same hasOperatorMenu and soundOn conditions.
	 */
	static final void unloadLevelAssets(){
		busy = true;
		
		if(soundOn == 1)
			GameCanvas.dismissLabel(dialogBox);
		
		if(hasOperatorMenu == 1)
			titleImage = GameCanvas.releaseImage(titleImage);
		clearPageTexts();
		GameCanvas.releaseFont(assets);
		GameCanvas.releaseFont(currentScene);
		buttonImage = GameCanvas.releaseImage(buttonImage);
		ballSheet = GameCanvas.releaseImage(ballSheet);
		flushScreen();
		bulletSprite = GameCanvas.releaseImage(bulletSprite);
		backdropImage = GameCanvas.releaseImage(backdropImage);
		doorTiles = null;
	}
		
	static final void loadTitleAssets(){

		animCounter = 0;
		isLoading = false;
		
		setPendingScene(0);

		// The title stage always reads page texts from the first language directory.
		loadPageTexts(languageDirs[0] + "/fetext.txt");

		setPendingScene(10);
			
		currentScene = GameCanvas.loadFont("/sp2");
		
		setPendingScene(20);
			
		// cursorImages needs at least four slots.
		cursorImages[0] = GameCanvas.loadImage("/d");
	
		setPendingScene(30);

		cursorImages[1] = GameCanvas.loadImage("/PX");
		cursorImages[2] = GameCanvas.loadImage("/8");

		setPendingScene(60);
		
		cursorImages[3] = GameCanvas.loadImage("/spl");
		setPendingScene(100);
	}
		
	static final void reloadMenuAssets(){
			
		for(int i = 0; i < 4; i++)
			cursorImages[i] = GameCanvas.releaseImage(cursorImages[i]);
			// This runs once, after the loop, despite its indentation.
			GameCanvas.releaseFont(currentScene);
		clearPageTexts();
	}
		
	/**
	 * paletteColors is the screen stack. Its length caps how many screens can be nested.
	 */
	static final void pushScreen(int j) {
        paletteColors[overlayCount++] = currentScreen;
        currentScreen = j;
        hoverItem = 0;
    }
    
    static final void popScreen(){
        // Popping an empty stack changes nothing.
        if(overlayCount > 0){
            currentScreen = paletteColors[overlayCount-1];
            overlayCount--;
            hoverItem = 0;
        }
    }
    
    static final void updateAndRender(){
        GameState2.animFrame3++;
        GameState2.animCounter++;
        GameCanvas.fillRect(0,0,176,220,0xFF000000);

        // Screens 8, 4, 0 and 12 are drawn without the rotating grid and the top image.
        if(GameState2.currentScreen != 8 && GameState2.currentScreen != 4 && GameState2.currentScreen != 0 && GameState2.currentScreen != 12) {
            drawRotatingGrid();
            GameCanvas.drawImage(GameState2.buttonImage, (176 - GameState2.buttonImage.width) >> 1, 22);
        }
        
        if(GameState2.currentScreen == 0){
            drawMenuItems(1,2,2,0);
            // 65552 is 0x10010, so either bit 16 or bit 65536 counts as select.
            if((GameCanvas.pressedKeys & 65552) != 0) {
                soundOn = 1;
                // Item 0 turns sound off and any other item turns it on. Selecting clears the
                // screen stack.
                if (GameState2.hoverItem == 0) soundOn = 0;
                if(soundOn == 1)
                    GameCanvas.updateLabel(GameState2.dialogBox, 31);
                GameState2.currentScreen = 1;
                GameState2.overlayCount = 0;
                GameState2.hoverItem = 0;
                GameCanvas.resetKeys();
            }
        } else if(GameState2.currentScreen == 12) {
            drawMenuItems(90, 91, 5,0);
            if((GameCanvas.pressedKeys & 65552) != 0) {
                // The hovered item indexes languageDirs directly, so this menu must not offer more
                // than five items.
                languageIndex = hoverItem;
                clearPageTexts();
                loadPageTexts(languageDirs[languageIndex] + "/fetext.txt");
                loadPageTexts(languageDirs[languageIndex] + "/help.txt");
                loadPageTexts(languageDirs[languageIndex] + "/credits.txt");
                loadPageTexts(languageDirs[languageIndex] + "/prolog.txt");
                GameState2.currentScreen = 0;
                GameState2.overlayCount = 0;
                GameState2.hoverItem = 0;
                GameCanvas.resetKeys();
            }
        } else if(GameState2.currentScreen == 1) {
	    	    
            // aimValue 1 adds screen 9 as item 1, which moves every later item down by one. The
            // operator item exists only when hasOperatorMenu is 1.
            if(aimValue == 0){
                drawMenuItems(5, 13, 5 + hasOperatorMenu,2);
            }else{
                drawMenuItems(5, 6, 6 + hasOperatorMenu,2);
            }
	    	    
            if((GameCanvas.pressedKeys & 65552) != 0) {
                if(aimValue == 0){
                    if (hoverItem == 0) {
                        GameCanvas.frameDone = true;
                        flushScreen();
                        levelIndex = 0;
                    }
                }else{
                    if (hoverItem == 0) {
                        GameCanvas.frameDone = true;
                        flushScreen();
                    }
	    	    
                    if (hoverItem == 1)pushScreen(9);
                }
                if (hoverItem == 1 + aimValue) { animFrame2 = 0;pushScreen(5);}
                if (hoverItem == 2 + aimValue) { animFrame2 = 0;pushScreen(8);}
                if (hoverItem == 3 + aimValue) { animFrame2 = 0;pushScreen(4);}
                if (hoverItem == 4 + aimValue) pushScreen(2);
                if(hoverItem == 5 + aimValue) {
                    pushScreen(13);
                    // Asks screen 13 to run its hasOperatorUrl check, but only when playerName is
                    // longer than one character.
                    if(playerName != null){
                        if(playerName.length()>1) collided = true;
                    }
                }
            }
        } else if(GameState2.currentScreen == 6) {

        } else if(GameState2.currentScreen == 5) {
	    	    
            if (soundOn == 0) {drawMenuItems(14, 35, 3,2);}
            else {drawMenuItems(14, 34, 3,2);}
	    	    
            if((GameCanvas.pressedKeys & 65552) != 0) {
                if (hoverItem == 0) {
                    soundOn ^= 1;
                    if(soundOn==1) {
                        loadMusic();
                        GameCanvas.updateLabel(GameState2.dialogBox, 31);
                    } else {
                        GameCanvas.dismissLabel(GameState2.dialogBox);
                        reloadMusic();
                    }
                }
                if (hoverItem == 1) GameState2.pushScreen(7);
                if (hoverItem == 2) popScreen();
	    	    
            }
        } else if(GameState2.currentScreen == 7) {
	    	    
            // dialogLine 1 means name entry is active. The back key is then handled here rather
            // than at the end of the method.
            if(dialogLine == 1){
                Assets.mode = 1;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(GameState2.labelStrings[findPageIndex(26)]);
                GameCanvas.drawText(GameState2.currentScene, 88, 110);
                GameCanvas.drawLine(16, 135, 160, 135, 0xFFFFFFFF);
                GameCanvas.drawLine(16, 152, 160, 152, 0xFFFFFFFF);
                GameCanvas.drawLine(16, 135, 16, 152, 0xFFFFFFFF);
                GameCanvas.drawLine(160, 135, 160, 152, 0xFFFFFFFF);
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(GameState2.nameBuffer);
                // dialogPage 0 means typing. Any other value counts frames of the confirmation
                // shown after the name is entered.
                if(dialogPage == 0){
                    GameCanvas.drawText(GameState2.currentScene, 84, 138);
                    // The text is centred at 84, so half its width gives its right edge for the
                    // cursor.
                    int baseX = 84 + (GameCanvas.measureText(GameState2.currentScene) >> 1);
                    // The cursor blinks, shown for 2 frames out of every 4.
                    if((animFrame3 & 3) < 2)
                        GameCanvas.fillRect(baseX + 2, 138, 6, 12, 0xFFFFFFFF);
                }else{
                    // The confirmation flashes, shown for 4 frames out of every 8.
                    if((animFrame3 & 7) < 4){
                        boolean found = false;
                        GameCanvas.drawText(GameState2.currentScene, 84, 138);
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append(GameState2.labelStrings[findPageIndex(27)]);
                        for(int i = 0; i < 5; i++){
                            // The comparison is exact and case-sensitive. Each code counts toward
                            // savedSpawn only once, through savedFlags.
                            if(GameState2.nameBuffer.toString().compareTo(GameState2.highScoreNames[i]) == 0){
                                if(savedFlags[i] == 0){
                                    savedFlags[i] = 1;
                                    savedSpawn += 1;
                                    newHighScoreRank = 1;
                                }
                                GameCanvas.textBuffer.setLength(0);
                                GameCanvas.textBuffer.append(GameState2.labelStrings[findPageIndex(39)]);
                            }
                        }
                        GameCanvas.drawText(GameState2.currentScene, 84, 166);
                    }
                    // savedSpawn never rises above 5, which keeps screen 11 at six items or fewer.
                    if(savedSpawn >= 5) savedSpawn = 5;
                }
                if(dialogPage != 0){
                    dialogPage++;
                    // The confirmation lasts 27 frames; then the buffer is cleared for another
                    // entry.
                    if(dialogPage >= 28){
                        dialogLine = 1;
                        dialogPage = 0;
                        GameState2.nameBuffer.setLength(0);
                    }
                }
                if(dialogPage == 0){
                    // Back with an empty name leaves entry and saves. With text in the buffer,
                    // back deletes a character in updateTextInput.
                    if((GameCanvas.pressedKeys & 64) != 0 && GameState2.nameBuffer.length() == 0){
                        dialogLine = 0;
                        hoverItem = 1;
                        GameCanvas.saveRecord("AR");
                        GameCanvas.resetKeys();
                    }
                    updateTextInput();
                    // Bit 16 or bit 32 confirms the entry.
                    if((GameCanvas.pressedKeys & 16) != 0 || (GameCanvas.pressedKeys & 32) != 0)
                        dialogPage = 1;
                }

                GameCanvas.drawRegion(GameState2.backdropImage, (176 - MenuData.boxWidth), 220 - MenuData.boxHeight, MenuData.boxWidth, MenuData.boxHeight, MenuData.boxX, MenuData.boxY, 0);
                GameCanvas.drawRegion(GameState2.backdropImage, 0, 220 - MenuData.hintHeight, MenuData.hintWidth, MenuData.hintHeight, MenuData.hintX, MenuData.hintY, 0);

            }else{
                // Once a code has been accepted, an extra first item leads to screen 11. The other
                // item indices shift by newHighScoreRank.
                if(newHighScoreRank == 0)
                    drawMenuItems(21, 22, 2,2);
                else
                    drawMenuItems(21, 45, 3,2);
                if((GameCanvas.pressedKeys & 65552) != 0){
                    if(newHighScoreRank == 1 && hoverItem == 0)
                        pushScreen(11);
                    if(hoverItem == 0 + newHighScoreRank) {
                        dialogLine = 1;
                        dialogPage = 0;
                        GameState2.nameBuffer.setLength(0);
                    }
                    if(hoverItem == 1 + newHighScoreRank)
                        GameState2.popScreen();
                }
            }
        } else if(GameState2.currentScreen == 11) {
	    	    
            // Item 0 closes the screen; every other item toggles featureFlags at the same index,
            // so featureFlags needs 1 + savedSpawn entries.
            drawCheckedItems(46, 47, 1 + savedSpawn,2,featureFlags);
	    	    
            if((GameCanvas.pressedKeys & 65552) != 0){
                if(hoverItem == 0)
                    GameState2.popScreen();
                else
                    featureFlags[hoverItem] ^= 1;
            }
        } else if(GameState2.currentScreen == 4) {
            drawMenuItems(11, 12, 2,2);
            // animFrame2 cycles from 0 to 3, showing pages 55 to 58.
            drawTextBox(8, 0, 160, 1, 1, 0, GameState2.assets, GameState2.labelStrings[findPageIndex(55 + animFrame2)]);
            if((GameCanvas.pressedKeys & 65552) != 0){
                if(hoverItem == 1)
                    GameState2.popScreen();
                else{
                    animFrame2++;
                    if(animFrame2 == 4)
                        animFrame2 = 0;
                }
            }
        } else if(GameState2.currentScreen == 8) {
            drawMenuItems(23, 12, 2,2);
            if(animFrame2 == 0){
                drawTextBox(8, 0, 160, 1, 1, 0, GameState2.assets, GameState2.labelStrings[findPageIndex(25 + animFrame2)]);
                GameCanvas.textBuffer.setLength(0);
                // The property is appended as is, so a missing attribute shows as "null".
                GameCanvas.textBuffer.append("Version " + ((MIDlet) MILEENTRY.instance).getAppProperty("MIDlet-Version"));
                GameCanvas.drawText(GameState2.assets, 88, 14);
            }else{
                // Pages 1 to 7 show labels 79 to 85.
                drawTextBox(8, 0, 160, 1, 1, 0, GameState2.assets, GameState2.labelStrings[findPageIndex(79 + (animFrame2 - 1))]);    
            }
	    	    
            if((GameCanvas.pressedKeys & 65552) != 0){
                if(hoverItem == 1)GameState2.popScreen();
                else{
                    animFrame2++;
                    if(animFrame2 == 8)
                        animFrame2 = 0;
                }
            }
        } else if(GameState2.currentScreen == 9) {
            drawMenuItems(40, 4, 2,2);
            drawTextBox(8, 96, 160, 1, 1, 0, GameState2.assets, GameState2.labelStrings[findPageIndex(41)]);
            // The else belongs to the inner if: item 0 goes back and any other item starts over
            // from level 0.
            if((GameCanvas.pressedKeys & 65552) != 0)
                if(hoverItem == 0)
                    GameState2.popScreen();
                else {
                GameCanvas.frameDone = true;
                flushScreen();
                levelIndex = 0;
                animFrame = -1;
                animLength = 3;
                hitFlag = 0;
                GameCanvas.saveRecord("AR");
            }
        } else if(GameState2.currentScreen == 2) {
            drawMenuItems(3, 4, 2,2);
            if((GameCanvas.pressedKeys & 65552) != 0) {
                if(hoverItem == 1) {
                    GameCanvas.frameDone = true;
                    GameCanvas.quit = true;
                }
                if(hoverItem == 0) popScreen();
            }
        } else if(GameState2.currentScreen == 3) {
            // Resetting dialogLine lets the generic back handling at the end of the method work on
            // this screen.
            dialogLine = 0;
            drawMenuItems(9, 10, 1,2);
            if((GameCanvas.pressedKeys & 65552) != 0){
                loadMusic();
                if(soundOn == 1)
                    GameCanvas.updateLabel(GameState2.dialogBox, 31);
                popScreen();
            }
        } else if(GameState2.currentScreen == 13) {
            boolean shouldClose = false;

            // hasOperatorUrl runs only once per visit, because collided is cleared right away. A
            // true result closes the screen without drawing it.
            if(collided){
                shouldClose = hasOperatorUrl();
                collided = false;
            }

            if(shouldClose){
                GameState2.popScreen();
            }else{
                GameCanvas.fillRect(0,0,176,220,0xFF000000);
                GameCanvas.drawImage(titleImage, (176 - titleImage.width) >> 1, (220 - titleImage.height) >> 1);
                if((GameCanvas.pressedKeys & 65552) != 0){
                    popScreen();
                }
            }
        }

	    // Back pops the stack on every screen except during name entry.
	    if(dialogLine == 0 && (GameCanvas.pressedKeys & 64) != 0){
	       	if(GameState2.currentScreen == 3){
    			loadMusic();
	       		if(soundOn == 1)
	       			GameCanvas.updateLabel(GameState2.dialogBox, 31);
	       	}
            popScreen();
	    }
    }
    
    
    static final void runLoadingScreen() {
        animCounter++;

        // 101 marks loading as finished: a blinking prompt replaces the progress bar.
        loadingProgress = 101;
        drawLoadingScreen();
        if((GameCanvas.pressedKeys & 65552) != 0){
            currentMusic = 2;
            GameCanvas.resetKeys();
        }
    }

    static final void drawLoadingScreen(){
        GameCanvas.fillRect(0,0,176,220,0xFF000000);
		
        setSpriteSet(0);
		
        if(ballSheet != null)
            for(int i = 0; i < (176 / ballSheet.width) + 1; i++)
                GameCanvas.drawImage(ballSheet, i * ballSheet.width, 0);

        if(loadingProgress != 101){
            // The bar width scales with progress, so 50 gives 88 of 176 pixels.
            GameCanvas.fillRect(0, 212, (176 * loadingProgress) / 100, 8, 0xFF545665);
        }else{
            Assets.mode = 1;
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(labelStrings[findPageIndex(28)]);
            if((animCounter & 7) < 4)
                GameCanvas.drawText(currentScene, 88, 204);
        }
		
        // The first entry of a level row is a 1-based page offset from label 29, and 0 shows no
        // intro text.
        if(introPlaying && MenuData.levels[levelIndex][0] > 0){
            if(MenuData.levels[levelIndex][1] == 1)
                drawTextBox(8, 28, 160, 0, 1, 0, currentScene, labelStrings[findPageIndex(29 + (MenuData.levels[levelIndex][0] - 1))]);
            else{
                Assets.mode = 1;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(labelStrings[findPageIndex(42)]);
                if(loadingProgress != 101)
                    GameCanvas.drawText(currentScene, 88, 110);
            }
        }
    }

    static final void runSplashScreen(){
        GameCanvas.fillRect(0,0,176,220,0xFF000000);

        if(isLoading){
            drawMenuItems(9, 10, 1,2);
            if((GameCanvas.pressedKeys & 65552) != 0){
                isLoading = false;
            }

        }else{
            // Each splash image lasts 28 frames. The screen ends once the counter passes 126, and
            // the last image is still drawn on that frame.
            animCounter++;
            if(animCounter > 126)
                GameCanvas.frameDone = true;
            if(animCounter > 84)
                GameCanvas.drawImage(cursorImages[3], (176 - cursorImages[3].width) >> 1, (220 - cursorImages[3].height) >> 1);
            else if(animCounter > 56)
                GameCanvas.drawImage(cursorImages[2], (176 - cursorImages[2].width) >> 1, (220 - cursorImages[2].height) >> 1);
            else if(animCounter > 28){
                GameCanvas.fillRect(0,0,176,220,0xFFFFFFFF);
                GameCanvas.drawImage(cursorImages[1], (176 - cursorImages[1].width) >> 1, (220 - cursorImages[1].height) >> 1);
            }else
                GameCanvas.drawImage(cursorImages[0], (176 - cursorImages[0].width) >> 1, (220 - cursorImages[0].height) >> 1);
        }
    }

    /**
     * Multi-tap entry. If several of the ten key bits are pressed, the highest group wins.
     */
    static final void updateTextInput() {
        nameText = new StringBuffer().append("").append(nameBuffer).toString();
        boolean flag = false;
        for(int i = 0; i < 10; i++)
            if((GameCanvas.pressedKeys & flagBits[i]) != 0)   {
                keyGroup = i;
                flag = true;
        }
        // songVolume holds the key group from the previous call. Changing group ends the repeat
        // window, so the next press appends instead of replacing.
        if(songVolume != keyGroup){
            keyRepeatTimer = 0;
            keyRepeatIndex = 0;
        }
        if(flag){
            // Inside the repeat window, the last character is replaced by the next one in the same
            // group.
            if(keyRepeatTimer > 0)
                nameText = removeLastChar(nameText);
            nameText = new StringBuffer().append(nameText).append(keyGroupChars[keyGroup][keyRepeatIndex]).toString();
            keyRepeatIndex++;
            // Single-character groups set no window, so every press appends.
            if(keyGroupSizes[keyGroup] > 1)
                keyRepeatTimer = 14;
        }
        // Bits 4 and 64 delete the last character and end any repeat.
        if((GameCanvas.pressedKeys & 4) != 0 || (GameCanvas.pressedKeys & 64) != 0){
            nameText = removeLastChar(nameText);
            keyRepeatTimer = 0;
            keyRepeatIndex = 0;
        }
        // Names are limited to 15 characters; a 16th is dropped.
        if(nameText.length() > 15)
            nameText = removeLastChar(nameText);
        nameBuffer.setLength(0);
        nameBuffer.append(nameText);
        nameText = null;
        // Cycling past the last character of a group wraps back to its first.
        if(keyRepeatIndex == keyGroupSizes[keyGroup])
            keyRepeatIndex = 0;
        // The timer is decremented in the same call that sets it, so the window is 13 further
        // calls.
        if(keyRepeatTimer > 0)
            keyRepeatTimer--;
        else
            keyRepeatIndex = 0;
        songVolume = keyGroup;
    }

    static final String removeLastChar(String text)
    {
        StringBuffer newtext = new StringBuffer(text);
        int len = newtext.length();
        // An empty string is returned unchanged.
        if(len > 0)
        {
            newtext.deleteCharAt(len - 1);
            text = newtext.toString();
        }
        return text;
    }
    
    static int[] keyGroupSizes;
    static char keyGroupChars[][];
    static String nameText;
    static int flagBits[];

    static int keyGroup;
    static int keyRepeatTimer;
    static int keyRepeatIndex;
    static int songVolume;

    static int hasOperatorMenu;
    static String playerName;
}
