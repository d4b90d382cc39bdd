package MILE;

final class GameState2 {

	static int languageIndex = -1;

	static String[] languageDirs = {"/en", "/fr", "/it", "/de", "/es"};
	static Assets currentScene;
	static Assets assets;
	static int currentMusic = 99;
	static byte[] fileBuffer;
	static byte[] buffer;
	static byte[] dataBytes;
	static int mapWidth;
	static int layerOffset;
	static int entityCount = 0;
	static int phase = 0;
	static int auxCounter = 0;
	static int frameIndex = 0;
	static int auxValue;
	static SpriteImage backdropImage;
	static SpriteImage[] enemyBoxes;
	static int cameraY;
	static SpriteImage avatarSprite;

	static SpriteImage effectSheet;

	static SpriteImage ballSheet;
	static SpriteImage brickSheet;
	static SpriteImage digitImage;
	static SpriteImage barImage;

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
	static byte[] cellFlags;
	static int[] enemyX2;
	static int[] enemyY2;
	static int[] enemyW2;
	static int[] enemyFlags;
	static int[] enemyAnim2;
	static int[] enemyAlive;
	static int[] enemyAction;
	static int[] enemyTarget;
	static int[] enemyType;
	static int[] enemyFlag;
	static int[] attacking;
	static int targetX;
	static int hasSwim;
	static int hasRocks;
	static int cameraX2;
	static int cameraY2;
	static int hasMecha;
	static int hasSquid;
	static int hasSayle;
	static int hasSayle2;
	static int cameraX;
	static int buttonBits;
	static int hasVole2;
	static int hasYassen;
	static int hitCount;
	static int actionTimer;
	static int boostTimer;
	static int exitTriggered;
	static int healthCur;
	static int energyMax;
	static int air;
	static int coinCount;

	static int facing;

	static int gameState;
	static int inputDelay;
	static boolean gameOver;
	static boolean inputEnabled;
	static boolean introPlaying;
	static int scrollPhase;
	static int bonusLevel;

	static boolean isLoading;
	static boolean levelReleased;
	static int animFrame3;
	static int animCounter;
	static int levelIndex;
	static int loadingProgress;
	static int deathTimer;
	static int actionTimer2;
	static int actionTarget;
	static int actionX;
	static int actionY;

	static int lastPointer;

	static int[] objectTarget;

	static int actionSpeed;

	static int[] messageKinds;
	static StringBuffer[] messageLines;

	static int aimValue;
	static int[] pageIds;
	static StringBuffer[] labelStrings;
	static int textCount;
	static int cutsceneB;
	static int cutsceneC;
	static int cutsceneD;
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
	static int activeSong;



	/**
	 * Loads all text strings and indices from a .T index file.
	 *
	 * @param path name of the .T entry in the language's Levels file.
	 */
	static final void loadLevelNames(String path) {
		// Clamps an unset language (-1) to the first entry so a name file can still be read before
		// a language is chosen.
		int lang = languageIndex;
		if (lang < 0) {
			lang = 0;
		}
		if (dataBytes == null) {
			dataBytes = new byte[5120];
		}
		int count = readFileEntry(new StringBuffer().append(languageDirs[lang]).append("/Levels").toString(), path, dataBytes);
		int idx = 0;
		int c = 0;
		for (int i = 0; i < count; i++) {
			short ch = (short) dataBytes[i];
			// A line is a kind digit, then ':', then text up to LF. Each character before ':'
			// resets the line, so the last one sets the kind.
			if (c == 0) {
				if (ch == 58) {
					c = 1;
					continue;
				}
				// ASCII digit to number, e.g. '3' (51) gives kind 3.
				messageKinds[idx] = ch - 48;
				messageLines[idx] = new StringBuffer(1);
				messageLines[idx].setLength(0);
			}
			else if (ch != 13) {
				if (ch == 10) {
					idx++;
					c = 0;
				}
				else {
					// Bytes are signed, so this maps them back to 0..255 before the Latin-1
					// checks.
					if (ch < 0) {
						ch += 256;
					}
					// Upper-case C-cedilla (199) becomes lower-case (231).
					if ((char) ch == '\u00c7') {
						ch = 231;
					}
					// Byte 146 (a curly quote in Windows-1252) becomes a plain ASCII apostrophe
					// (39).
					if (ch == 146) {
						ch = 39;
					}
					messageLines[idx].append((char) ch);
				}
			}
		}
		// The buffer is dropped after each read, so the next call allocates a fresh one.
		dataBytes = null;
	}

	/**
	 * Finds the text line with the given numeric ID.
	 *
	 * @param id the page number.
	 * @return the index into the page array, or 0 if none matches.
	 */
	static final int findPageIndex(int id) {
		int unused = 0;
		// Scans all 180 slots, not just textCount. A miss also returns 0, the same as a match in
		// slot 0.
		for (int i = 0; i < 180; i++) {
			if (pageIds[i] == id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Frees the text stored for each page.
	 */
	static final void clearPageTexts() {
		for (int i = 0; i < textCount; i++) {
			labelStrings[i] = null;
		}
		textCount = 0;
	}

	/**
	 * Parses the help / progression / text from a file.
	 *
	 * @param path full path and filename describing the lines.
	 */
	static final void loadPageTexts(String path) {
		// Appends after the existing textCount entries, so several files can share one page table
		// until clearPageTexts runs.
		dataBytes = new byte[4096];
		int count = Engine.readResource(path, dataBytes);
		int idx = textCount;
		int state = 1;
		pageIds[idx] = 0;
		for (int i = 0; i < count; i++) {
			short ch = (short) dataBytes[i];
			// A line starts with a two-digit ID, then '#', then text. For example "07#Go" stores
			// ID 7.
			if (state < 2) {
				if (ch == 35) {
					state = 2;
					continue;
				}
				if (state == 1) {
					pageIds[idx] += (ch - 48) * 10;
				}
				else {
					pageIds[idx] += ch - 48;
				}
				state--;
				labelStrings[idx] = new StringBuffer(1);
				labelStrings[idx].setLength(0);
			}
			else if (ch != 13) {
				if (ch == 10) {
					idx++;
					state = 1;
					// Zeroes the next slot's ID before its digits are added.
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
					labelStrings[idx].append((char) ch);
				}
			}
		}
		// Only lines ended by LF are counted in textCount.
		textCount = idx;
		dataBytes = null;
	}

	/**
	 * Repaints the loading screen with the given progress value.
	 *
	 * @param p loading progress.
	 */
	static final void setPendingScene(int p) {
		// The temporary value is in effect for this one repaint only. The caller's value is put
		// back afterwards.
		int savedMusic = currentMusic;
		currentMusic = 4;
		loadingProgress = p;
		Engine.repaintScreen();
		currentMusic = savedMusic;
	}

	/**
	 * Repaints the screen with the state temporarily set to 99.
	 */
	static final void flushScreen() {
		int savedMusic = currentMusic;
		currentMusic = 99;
		Engine.repaintScreen();
		currentMusic = savedMusic;
	}

	/**
	 * Frees the loaded sprite sets and loads the requested one.
	 *
	 * @param p 0 for the "/sp2" set, any other value for the "/sp" set.
	 */
	static final void setSpriteSet(int p) {
		// activeSong records which set is loaded, so asking for the same set again does nothing.
		if (activeSong == p) {
			return;
		}
		// Both sets are freed, so at most one is loaded after this call.
		if (currentScene != null) {
			Engine.freeAssets(currentScene);
		}
		if (assets != null) {
			Engine.freeAssets(assets);
		}
		if (p == 0) {
			currentScene = Engine.loadAssets("/sp2");
			currentScene.mode = 3;
		}
		else {
			assets = Engine.loadAssets("/sp");
			assets.mode = 3;
		}
		activeSong = p;
	}

	/**
	 * Loads every asset necessary for the current
	 * level and prepares it for use at runtime.
	 */
	static final void loadLevel() {
		flushScreen();
		loadMusic();
		cameraY = 0;
		// loadLevelFlags reads into this buffer, and its has* flags decide which images load
		// below. It must run before initLevelState, which restores states from cellFlags.
		buffer = new byte[1024];
		loadLevelFlags();
		flushScreen();
		fileBuffer = new byte[2048];
		// Unlike the name loaders, this uses languageIndex directly, so it must already be 0 or
		// more here.
		readFileEntry(new StringBuffer().append(languageDirs[languageIndex]).append("/Levels").toString(), new StringBuffer().append("/").append(MenuData.levelInfo[levelIndex][0]).append("_").append(MenuData.levelInfo[levelIndex][1]).toString(), fileBuffer);
		// Header bytes 2 and 3 are the map's width and height in 32-pixel tiles. Tile bytes start
		// at offset 4, row by row.
		mapWidth = fileBuffer[2];
		layerOffset = fileBuffer[3];
		initLevelState();
		loadLevelNames(new StringBuffer().append("/").append(MenuData.levelInfo[levelIndex][0]).append("_").append(MenuData.levelInfo[levelIndex][1]).append(".T").toString());
		// These two calls and the help file below all append to the same page table.
		loadPageTexts(new StringBuffer().append(languageDirs[languageIndex]).append("/gametext.txt").toString());
		loadPageTexts(new StringBuffer().append(languageDirs[languageIndex]).append("/prolog.txt").toString());
		flushScreen();
		aimValue = 1;
		Engine.loadPack("AR");
		// Clears the record first so setSpriteSet(0) always reloads the set.
		activeSong = -1;
		setSpriteSet(0);
		ballSheet = Engine.loadImage("/g");
		introPlaying = true;
		setPendingScene(10);

		// scrollPhase selects which tiles drawMap animates: 1 for worlds 2 and 4, 2 for world 3.
		scrollPhase = 1;
		if (MenuData.levelInfo[levelIndex][0] == 2 || MenuData.levelInfo[levelIndex][0] == 4) {
			scrollPhase = 1;
			enemyBoxes[0] = Engine.loadImage("/2ts");
		}
		else if (MenuData.levelInfo[levelIndex][0] == 3) {
			scrollPhase = 2;
			enemyBoxes[0] = Engine.loadImage("/3ts");
		}
		else if (MenuData.levelInfo[levelIndex][0] == 5 && MenuData.levelInfo[levelIndex][1] == 1) {
			scrollPhase = 0;
			enemyBoxes[0] = Engine.loadImage("/51ts");
		}
		else if (MenuData.levelInfo[levelIndex][0] == 5 && MenuData.levelInfo[levelIndex][1] >= 2) {
			scrollPhase = 0;
			enemyBoxes[0] = Engine.loadImage("/52ts");
		}
		else {
			scrollPhase = 0;
			enemyBoxes[0] = Engine.loadImage("/ts");
		}
		avatarSprite = Engine.loadImage("/a1");
		// Each optional sheet and its frame table load only when loadLevelFlags found a matching
		// entity.
		if (hasSwim != 0) {
			effectSheet = Engine.loadImage("/a2");
			effectTable = loadTileMap("/Swim.d");
		}
		setPendingScene(30);
		if (hasRocks != 0) {
			digitImage = Engine.loadImage("/r");
			enemyFrames2 = loadTileMap("/Rocks.d");
		}
		bulletSprite = Engine.loadImage("/b");
		brickSheet = Engine.loadImage("/s1");
		setPendingScene(40);
		if (cameraX2 != 0) {
			helpImage = Engine.loadImage("/r1");
			alarmTiles = loadTileMap("/Robot.d");
		}
		if (cameraY2 != 0) {
			enemyFrames = loadTileMap("/Enemy.d");
			barImage = Engine.loadImage("/so");
		}
		if (hasMecha != 0) {
			creatureTable = loadTileMap("/Mecha.d");
			creatureSheet = Engine.loadImage("/m");
		}
		if (hasSquid != 0) {
			blockTable = loadTileMap("/Squid.d");
			blockSheet = Engine.loadImage("/sq");
		}
		setPendingScene(60);
		if (hasSayle != 0) {
			cameraTiles = loadTileMap("/Sayle.d");
			coinSheet = Engine.loadImage("/s");
		}
		if (hasSayle2 != 0) {
			monsterTable = loadTileMap("/Sayle2.d");
			hudImageC = Engine.loadImage("/s2");
		}
		if (cameraX != 0) {
			grinFrames = loadTileMap("/Grin.d");
			deathSprite = Engine.loadImage("/mg");
		}
		if (buttonBits != 0) {
			dripTiles = loadTileMap("/Vole.d");
			explosionImage = Engine.loadImage("/v");
		}
		if (hasVole2 != 0) {
			pipeTable = loadTileMap("/Vole2.d");
			bulletImage = Engine.loadImage("/v2");
		}
		if (hasYassen != 0) {
			cutsceneTiles = loadTileMap("/Yassen.d");
			hudImageF = Engine.loadImage("/y");
		}
		backdropImage = Engine.loadImage("/bk");
		setPendingScene(70);
		avatarFrames = loadTileMap("/Avatar.d");
		itemTiles = loadTileMap("/Scenery.d");
		doorTiles = loadTileMap("/Misc.d");
		smokeFrames = loadTileMap("/Smoke.d");
		loadPageTexts(new StringBuffer().append(languageDirs[languageIndex]).append("/help.txt").toString());
		setPendingScene(100);
		// One full update and draw pass runs before the first repaint, so the level appears
		// already set up.
		isLoading = false;
		currentMusic = 5;
		tickEntities();
		drawEntities();
		updatePlayer(false);
		Engine.serviceRepaints();
	}

	/**
	 * Reads the level's .f entity file and flags which
	 * kinds of enemies and objects the level needs.
	 */
	static final void loadLevelFlags() {
		int lang = languageIndex;
		if (lang < 0) {
			lang = 0;
		}
		readFileEntry(new StringBuffer().append(languageDirs[lang]).append("/Levels").toString(), new StringBuffer().append("/").append(MenuData.levelInfo[levelIndex][0]).append("_").append(MenuData.levelInfo[levelIndex][1]).append(".f").toString(), buffer);
		// Byte 0 of the .f file is the entity count.
		entityCount = buffer[0];
		// The flags persist from the last level, so they are all cleared before scanning.
		hasSwim = 0;
		hasRocks = 0;
		cameraX2 = 0;
		cameraY2 = 0;
		hasMecha = 0;
		hasSquid = 0;
		hasSayle = 0;
		hasSayle2 = 0;
		cameraX = 0;
		buttonBits = 0;
		hasVole2 = 0;
		hasYassen = 0;
		if (MenuData.levelInfo[levelIndex][0] == 3) {
			hasSwim = 1;
		}
		// Swimming is also enabled in world 4 and in any level numbered 9.
		if (MenuData.levelInfo[levelIndex][0] == 4 || MenuData.levelInfo[levelIndex][1] == 9) {
			hasSwim = 1;
		}
		for (int i = 0; i < entityCount; i++) {
			// Saves each entity's start state so initLevelState can restore it when the level
			// restarts.
			cellFlags[i] = (byte) getState(i);
			if (getType(i) == 20) {
				hasRocks = 1;
			}
			if (getType(i) == 10) {
				cameraX2 = 1;
			}
			if (getType(i) == 16) {
				// Some pairs of subtypes share one flag: 0/7, 3/10 and 8/12.
				if (getSubtype(i) == 0) {
					cameraY2 = 1;
				}
				if (getSubtype(i) == 7) {
					cameraY2 = 1;
				}
				if (getSubtype(i) == 2) {
					hasMecha = 1;
				}
				if (getSubtype(i) == 6) {
					hasSquid = 1;
				}
				if (getSubtype(i) == 11) {
					hasSayle = 1;
				}
				if (getSubtype(i) == 5) {
					hasSayle2 = 1;
				}
				if (getSubtype(i) == 3) {
					cameraX = 1;
				}
				if (getSubtype(i) == 10) {
					cameraX = 1;
				}
				if (getSubtype(i) == 9) {
					buttonBits = 1;
				}
				if (getSubtype(i) == 4) {
					hasVole2 = 1;
				}
				if (getSubtype(i) == 8) {
					hasYassen = 1;
				}
				if (getSubtype(i) == 12) {
					hasYassen = 1;
				}
			}
		}
		if (MenuData.levelInfo[levelIndex][0] == 5 && MenuData.levelInfo[levelIndex][1] >= 2) {
			hasYassen = 1;
		}
	}

	/**
	 * Sets up level state and begins the level, restoring
	 * object states and clearing the entity slots.
	 */
	static final void initLevelState() {
		// The view size is in pixels: 32 per tile.
		Engine.initView(32 * mapWidth, 32 * layerOffset, 176, 220, 0, 0, 12, 256);
		for (int i = 0; i < entityCount; i++) {
			// Restores object states saved by loadLevelFlags.
			setState(i, cellFlags[i]);
		}
		healthCur = 100;
		energyMax = 100;
		coinCount = 0;
		facing = MenuData.levelInfo[levelIndex][5];
		gameState = 1;
		gameOver = true;
		inputEnabled = true;
		resetState();
		inputDelay = 0;
		actionTimer = 0;
		// 13 matches the slot count scanned by spawnEntity.
		for (int i = 0; i < 13; i++) {
			freeEntity(i);
		}
		for (int i = 0; i < 24; i++) {
			objectTarget[i] = 0;
		}
		actionTimer2 = 0;
		lastPointer = -1;
		phase = 0;
		frameIndex = 0;
		if (MenuData.levelInfo[levelIndex][0] == 5 && MenuData.levelInfo[levelIndex][1] == 3) {
			frameIndex = 144;
		}
		boostTimer = 0;
		air = 252;
		targetX = -9999;
		exitTriggered = 0;
		cutsceneD = 0;
		deathTimer = 0;
		animCounter = 0;
	}

	/**
	 * Creates an entity in the level logic, with the
	 * parameters of the entity as the given arguments.
	 *
	 * @param x      x position of the tile.
	 * @param y      y position of the tile.
	 * @param w      tile type of the entity.
	 * @param type   type of the entity.
	 * @param extra  special information used by entity.
	 * @param target target ID used by exits and objects in the world.
	 * @return the internal entity reference ID for the entity created, or -1 if all slots are used.
	 */
	static final int spawnEntity(int x, int y, int w, int type, int extra, int target) {
		int zero = 0;
		int offsetY = 32;
		for (int slot = 0; slot < 13; slot++) {
			// -1 marks a free slot, and the first free one is used.
			if (enemyAlive[slot] == -1) {
				enemyW2[slot] = w;
				enemyAnim2[slot] = zero;
				enemyAlive[slot] = 100;
				enemyFlags[slot] = zero;
				enemyType[slot] = type;
				enemyAction[slot] = 1;
				enemyFlag[slot] = zero;
				enemyTarget[slot] = zero;
				attacking[slot] = 0;
				// A target of zero or less leaves enemyTarget at 0.
				if (target > 0) {
					enemyTarget[slot] = target;
				}
				// Type 20 keeps y as given and stores extra. Every other type ignores extra.
				if (type == 20) {
					enemyFlags[slot] = extra;
					offsetY = 0;
				}
				// Centres the entity on its 32-pixel tile and anchors it at the tile's bottom. For
				// example, a tile at 64,96 gives 80,128.
				enemyX2[slot] = (x + 16);
				enemyY2[slot] = (y + offsetY);
				// Type 6 keeps its spawn point in enemyFlags and enemyAnim2, replacing the zeroes
				// set above.
				if (type == 6) {
					enemyFlags[slot] = enemyX2[slot];
					enemyAnim2[slot] = enemyY2[slot];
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
		enemyAlive[slot] = -1;
	}

	/**
	 * Releases level resources from memory.
	 */
	static final void releaseLevel() {
		levelReleased = true;
		clearPageTexts();
		Engine.freeAssets(currentScene);
		Engine.freeAssets(assets);
		ballSheet = Engine.freeImage(ballSheet);
		enemyBoxes[0] = Engine.freeImage(enemyBoxes[0]);
		avatarSprite = Engine.freeImage(avatarSprite);
		flushScreen();
		if (hasSwim != 0) {
			effectSheet = Engine.freeImage(effectSheet);
		}
		if (hasRocks != 0) {
			digitImage = Engine.freeImage(digitImage);
		}
		brickSheet = Engine.freeImage(brickSheet);
		bulletSprite = Engine.freeImage(bulletSprite);
		backdropImage = Engine.freeImage(backdropImage);
		helpImage = Engine.freeImage(helpImage);
		barImage = Engine.freeImage(barImage);
		creatureSheet = Engine.freeImage(creatureSheet);
		blockSheet = Engine.freeImage(blockSheet);
		coinSheet = Engine.freeImage(coinSheet);
		hudImageC = Engine.freeImage(hudImageC);
		deathSprite = Engine.freeImage(deathSprite);
		explosionImage = Engine.freeImage(explosionImage);
		bulletImage = Engine.freeImage(bulletImage);
		hudImageF = Engine.freeImage(hudImageF);
		avatarFrames = (short[][]) null;
		effectTable = (short[][]) null;
		enemyFrames = (short[][]) null;
		itemTiles = (short[][]) null;
		doorTiles = (short[][]) null;
		smokeFrames = (short[][]) null;
		alarmTiles = (short[][]) null;
		blockTable = (short[][]) null;
		creatureTable = (short[][]) null;
		grinFrames = (short[][]) null;
		cameraTiles = (short[][]) null;
		monsterTable = (short[][]) null;
		dripTiles = (short[][]) null;
		pipeTable = (short[][]) null;
		enemyFrames2 = (short[][]) null;
		cutsceneTiles = (short[][]) null;
		// drawMap reads tiles from fileBuffer, so it must not run after this.
		fileBuffer = null;
		buffer = null;
	}

	/**
	 * Draws the visible tiles of the level map
	 * for the given scroll position.
	 */
	static final void drawMap(int posX, int posY) {
		int drawX = 0;
		int drawY = 0;
		int startCol = posX / 32;
		int startRow = posY / 32;
		// One extra column or row covers the tile partly scrolled in. A view size that is not a
		// multiple of 32 needs two. For example, a width of 176 gives 5 + 2 = 7 columns.
		int extraCol = 1;
		int extraRow = 1;
		if ((Engine.viewRight - Engine.viewLeft) % 32 != 0) {
			extraCol = 2;
		}
		if ((Engine.viewBottom - Engine.viewTop) % 32 != 0) {
			extraRow = 2;
		}
		int endCol = startCol + (Engine.viewRight - Engine.viewLeft) / 32 + extraCol;
		int endRow = startRow + (Engine.viewBottom - Engine.viewTop) / 32 + extraRow;
		// Clamped so the loop never reads past the map's last column or row.
		if (endCol > Engine.mapWidthPx / 32) {
			endCol = Engine.mapWidthPx / 32;
		}
		if (endRow > Engine.mapHeightPx / 32) {
			endRow = Engine.mapHeightPx / 32;
		}
		for (int col = startCol; col < endCol; col++) {
			drawY = 0;
			for (int row = startRow; row < endRow; row++) {
				// Stored values count from 1. A stored 0 wraps to 255, and stored 128 becomes 127.
				int tile = fileBuffer[4 + (mapWidth * row + col)] - 1;
				if (tile < 0) {
					tile += 256;
				}
				if (scrollPhase == 1) {
					// Tile 2 cycles through 2..5, and tiles 6..12 alternate with the next index.
					if (tile == 2) {
						tile += (animFrame3 & 3);
					}
					if (tile >= 6 && tile <= 12) {
						tile += (animFrame3 & 1);
					}
				}
				if (scrollPhase == 2) {
					if (tile == 0) {
						// These cycle through three frames, changing every second tick.
						tile += (animFrame3 >> 1) % 3;
					}
					if (tile == 3) {
						tile += (animFrame3 >> 1) % 3;
					}
					if (tile == 6) {
						// Adding row and column puts neighbouring tiles out of step, so the
						// animation does not move in lockstep.
						tile += (animFrame3 + row + col) / 3 % 3;
					}
				}
				// Source offsets are (tile >> 3) * 32 and (tile & 7) * 32, so tile 10 gives 32 and
				// 64. The (pos & 31) terms shift the grid by the part-tile scroll.
				Engine.drawRegion(enemyBoxes[cameraY], drawX - (posX & 31) + Engine.viewX, drawY - (posY & 31) + Engine.viewY, 32, 32, (tile >> 3) * 32, (tile & 7) * 32, 0);
				drawY += 32;
			}
			drawX += 32;
		}
	}

	/**
	 * Resolves the object at lastPointer once the current action has
	 * finished: 125 and 126 are special link values, otherwise a linked
	 * object of type 13 is activated and the link followed.
	 */
	static final void updateInteraction() {
		// Waits until the current action's timer runs out before resolving the next link.
		if (actionTimer2 != 0 || lastPointer == -1) {
			return;
		}
		Engine.serviceRepaints();
		if (lastPointer == 125) {
			lastPointer = -1;
			phase = 1;
			return;
		}
		if (lastPointer == 126) {
			// exitTriggered makes the exit fire once, so levelIndex is incremented only once.
			if (exitTriggered == 0) {
				cutsceneD = 1;
				cutsceneC = 7;
				cutsceneB = 1;
				bonusLevel = 1;
				levelIndex++;
				exitTriggered = 1;
			}
			return;
		}
		if (getType(lastPointer) == 13 && getState(lastPointer) == 0) {
			// Setting the state to 1 makes each type 13 object fire only once.
			setState(lastPointer, (byte) 1);
			actionTimer2 = 14 * actionSpeed;
			// Subtype and extra hold a tile position, scaled to pixels.
			actionX = getSubtype(lastPointer) * 32;
			actionY = getExtra(lastPointer) * 32;
			actionTarget = getParam(lastPointer);
			for (int i = 0; i < entityCount; i++) {
				// The 125 and 126 checks do not depend on i, so they end the loop on the first
				// pass.
				if (getTarget(lastPointer) == 126) {
					lastPointer = 126;
					return;
				}
				else if (getTarget(lastPointer) == 125) {
					lastPointer = 125;
					return;
				}
				else if (getTarget(lastPointer) == getId(i) && getId(i) != 0 && (getType(i) == 13 || getType(i) == 15)) {
					lastPointer = i;
					return;
				}
			}
		}
		if (getType(lastPointer) == 15) {
			deathTimer = 0;
		}
		lastPointer = -1;
	}
}
