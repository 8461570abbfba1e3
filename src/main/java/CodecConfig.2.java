/*
 * Runs the game's resource loading and unloading as a series of small numbered steps, one step per
 * call to runStep, so other code can spread the work across frames. The pair (mode, listCount)
 * picks the step: mode 0 loads the first splash widgets and the shared sprite bank, mode 1 loads
 * common text, sprites, animations and sound, mode 2 builds one level chosen by index2, and modes
 * 3 and 4 tear a level down. Many steps depend on earlier ones, because they reuse widgets created
 * before or read from an archive that an earlier step opened. All state lives in static fields
 * that other classes read through the class name.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CodecConfig extends Canvas implements Constants, Runnable {

	public static int exitState;
	/**
	 * Selects which step table runStep follows; mode 4 switches itself to mode 2 partway through
	 * so that a level is unloaded and then rebuilt.
	 */
	private static int mode;
	/**
	 * Index of the step that runStep runs next. It normally rises by one per call, but some steps
	 * move it further themselves.
	 */
	private static int listCount;
	/**
	 * Step count that ends the sequence: once listCount reaches it, fireDown is set.
	 */
	private static int listTotal;
	public static int menuState;
	public static int difficulty;
	/**
	 * Set when the step sequence ends; while it stays true, runStep runs the current step again
	 * and no longer advances listCount.
	 */
	public static boolean fireDown;
	private static String assetFolder;
	private static int[] menuValues;
	private static byte[] packData;
	private static byte[] packIndex;
	private static byte[] packBuffer;
	private static int[] colorTable;
	static int stageTimer;
	static int frameCount;
	static int ubgx;
	static int ubgy;
	private static boolean resourcesReady;
	public static boolean optionEnabled;
	private static int[] offsets;
	static int awardTimer;
	private static int hitCount;
	private static int killCount;
	private static int scoreDelta;
	private static boolean bossActive;
	private static int isIngame;
	public static boolean debugMode;
	private static boolean menuOpen;
	private static boolean overlayShown;
	private static int centerX;
	private static int centerY;
	private static boolean pendingReset;
	private static int[] viewBounds;
	public static TileLayer[] spriteBank;
	private static TileLayer baseTileset;
	private static TileLayer backTileset;
	private static TileLayer overlayTileset;
	private static SoundEngine fxAnim;
	private static SoundEngine menuLayer;
	public static SoundEngine markerAnim;
	private static SoundEngine fireAnim;
	private static SoundEngine explodeLogo;
	public static SoundEngine splashAnim;
	private static SoundEngine panelAnim;
	public static SoundEngine popupAnim;
	public static SoundEngine introAnim;
	public static SoundEngine titleAnim;
	public static SoundEngine logoAnim;
	public static SoundEngine loadingAnim;
	public static SoundEngine bannerAnim;
	public static SoundEngine textAnim;
	private static Actor2[] entitySlots;
	private static String[] levelArchives;
	private static String[] txt_effect;
	private static int[] mmap2;
	static Image itemDelay;
	private static Graphics InvItemState;
	static int bufferX;
	static int bufferY;
	static int bufferWidth;
	private static int bufferHeight;
	public static final boolean[] hasBackLayer;
	private static boolean[] hasOverlay;
	private static int[] backTilesetIds;
	private static String[] backArchives;
	private static int[] baseTilesetIds;
	private static boolean flagV;
	public static boolean inTransition;
	/**
	 * Level number; it indexes the per-level tables hasBackLayer, hasOverlay, baseTilesetIds,
	 * backTilesetIds, backArchives and levelArchives during mode 2.
	 */
	public static int index2;
	public static Actor2 playerSprite;
	public static Actor2 ghostActor;
	public static Actor2 cachedBoss;
	public static Actor2 hook;
	public static int ww;
	public static int hh;
	public static byte[] config;
	private static SoundEngine cursor2;
	static int entityIds;
	public static SoundEngine cineTable;
	public static int gameKeys;
	public static boolean levelDone;
	public static boolean playerHit;
	public static SoundEngine particleAnim;
	private static Actor2 selectedActor;
	private static int[] igpKeyMap;
	static MenuScreen menu;
	private static int[][] gridCells;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static CodecConfig instance;
	/**
	 * Open stream of the current archive; in mode 1 step 0 the string table is read from it
	 * directly when packedFlag is false.
	 */
	private static InputStream resourceStream;
	/**
	 * When true, archive entries must go through loadCompressed before use instead of being read
	 * from resourceStream.
	 */
	private static boolean packedFlag;
	static int spawnCount;
	private static int spawnTimer;

	/**
	 * Runs one loading step of the current mode and advances the step counter.
	 */
	public final void runStep() {
		// Mode 0 does its real work in steps 1 to 4; step 0 and any later step do nothing here and
		// only advance the counter.
		if (CodecConfig.mode == 0) {
			switch (CodecConfig.listCount) {
				case 1:
					// Each group of createWidget calls runs while an archive opened by setArchive
					// is in use, and closeArchive follows the last one in the group.
					setArchive("/4");
					Renderer.Bitmaps[0][0] = createWidget(0, 1, true, true);
					Renderer.Bitmaps[0][17] = createWidget(1, 1, true, true);
					Renderer.Bitmaps[0][21] = createWidget(2, 1, true, true);
					Renderer.Bitmaps[0][23] = createWidget(3, 1, true, true);
					closeArchive();
					// Create splash animation
					CodecConfig.splashAnim = new SoundEngine(Renderer.Bitmaps[0][0], 0, 0);
					CodecConfig.splashAnim.setSequence(0, 1);
					// Center in screen
					CodecConfig.splashAnim.x = screenWidth >> 1;
					CodecConfig.splashAnim.y = screenHeight >> 1;
					break;
				case 2:
					setArchive("/2");
					CodecConfig.spriteBank[2] = createWidget(1, 7, false, true);
					CodecConfig.spriteBank[4] = createWidget(4, 1, false, true);
					CodecConfig.spriteBank[5] = createWidget(5, 3, false, true);
					CodecConfig.spriteBank[6] = createWidget(6, 1, false, true);
					// A single table from archive entry 0 is shared by the four sprite-bank layers
					// created just above.
					short[] anim = (short[]) readObject(0);
					CodecConfig.spriteBank[2].setData(anim);
					CodecConfig.spriteBank[4].setData(anim);
					CodecConfig.spriteBank[5].setData(anim);
					CodecConfig.spriteBank[6].setData(anim);
					// Only layers 2 and 4 get a count of 7; layers 5 and 6 keep the counts given
					// at creation.
					CodecConfig.spriteBank[2].setCount(7);
					CodecConfig.spriteBank[4].setCount(7);
					TileLayer layer = CodecConfig.spriteBank[2];
					layer.frameRate = 4;
					layer = CodecConfig.spriteBank[4];
					layer.frameRate = 10;
					layer = CodecConfig.spriteBank[5];
					layer.frameRate = 3;
					closeArchive();
					// Renderer slots 0 and 2 point at the same layer, and slot 1 is left as it
					// was.
					Renderer.instance.slots[0] = CodecConfig.spriteBank[2];
					Renderer.instance.slots[2] = CodecConfig.spriteBank[2];
					Renderer.instance.slots[3] = CodecConfig.spriteBank[4];
					Renderer.instance.slots[4] = CodecConfig.spriteBank[5];
					Renderer.instance.slots[5] = CodecConfig.spriteBank[6];
					CodecConfig.flagV = true;
					break;
				case 3:
					Renderer.init();
					break;
				case 4:
					CodecConfig.viewBounds = new int[4];
					break;
				default:
					break;
			}
		} else if (CodecConfig.mode == 1) {
			switch (CodecConfig.listCount) {
				case 0:
					// assetFolder only holds a label for the current step; later steps overwrite
					// it.
					CodecConfig.assetFolder = "COMMON TEXT --";
					try {
						String language;
						// config[0] picks a two-letter folder name, and the string table is read
						// from entry 0 of that archive.
						switch (config[0]) {
							case 0: language = "EN"; break;
							case 1: language = "DE"; break;
							case 2: language = "FR"; break;
							case 3: language = "IT"; break;
							case 4: language = "ES"; break;
							case 5: language = "BR"; break;
							case 6: language = "PT"; break;
							case 7: language = "JP"; break;
							case 8: language = "CN"; break;
							case 9: language = "KR"; break;
							case 10: language = "RU"; break;
							case 11: language = "TR"; break;
							case 12: language = "PL"; break;
							case 13: language = "CZ"; break;
							case 14: language = "NL"; break;
							default: language = null; break;
						}
						String file = new StringBuffer().append("/").append(language).toString();
						loadStringCache();
						setArchive(file);
						seekEntry(0);
						// Packed archives go through loadCompressed into a memory stream.
						// Otherwise the table is read straight from the open archive stream after
						// seekEntry(0).
						if (CodecConfig.packedFlag) readStringTable(new ByteArrayInputStream(loadCompressed(0)));
						else readStringTable(CodecConfig.resourceStream);
						closeArchive();
						clearStringCache();
					}
					catch (Exception e) {}
					break;
				case 1:
					CodecConfig.assetFolder = "OPEN SYSTEM PACK --";
					// Archive "/6" stays open from here through step 8 and is closed only in step
					// 9, so steps 2 to 8 read their widgets from it.
					setArchive("/6");
					Renderer.Bitmaps[0][4] = createWidget(10, 1, true, true);
					Renderer.Bitmaps[0][3] = createWidget(9, 1, true, true);
					Renderer.Bitmaps[0][6] = createWidget(12, 1, true, true);
					Renderer.Bitmaps[0][30] = createWidget(30, 1, true, true);
					Renderer.Bitmaps[0][31] = createWidget(31, 1, true, true);
					Renderer.Bitmaps[0][32] = createWidget(32, 1, true, true);
					break;
				case 2:
					Renderer.Bitmaps[0][13] = createWidget(17, 3, true, true);
					Renderer.Bitmaps[0][14] = createWidget(18, 3, true, true);
					Renderer.Bitmaps[0][15] = createWidget(19, 3, true, true);
					Renderer.Bitmaps[0][16] = createWidget(20, 3, true, true);
					break;
				case 3:
					CodecConfig.assetFolder = "SPRITES --";
					CodecConfig.spriteBank[7] = createWidget(0, 1, true, true);
					CodecConfig.spriteBank[8] = createWidget(13, 1, true, true);
					CodecConfig.spriteBank[9] = createWidget(1, 1, true, true);
					break;
				case 4:
					CodecConfig.spriteBank[11] = createWidget(3, 1, true, true);
					CodecConfig.spriteBank[12] = createWidget(4, 1, true, true);
					CodecConfig.spriteBank[13] = createWidget(14, 1, true, true);
					// Created with a count of 255 where the other widgets in this step use 1.
					CodecConfig.spriteBank[15] = createWidget(6, 255, true, true);
					break;
				case 5:
					Renderer.Bitmaps[0][12] = createWidget(16, 1, true, true);
					break;
				case 6:
					Renderer.Bitmaps[0][2] = createWidget(8, 1, true, true);
					Renderer.Bitmaps[0][5] = createWidget(11, 3, true, true);
					// Steps 3 and 4 must run before this step because three of these bitmap slots
					// reuse sprite-bank layers created there.
					Renderer.Bitmaps[0][8] = CodecConfig.spriteBank[13];
					Renderer.Bitmaps[0][7] = CodecConfig.spriteBank[8];
					Renderer.Bitmaps[0][10] = CodecConfig.spriteBank[12];
					Renderer.Bitmaps[0][11] = createWidget(15, 1, true, true);
					break;
				case 7:
					Renderer.Bitmaps[0][18] = createWidget(22, 1, true, true);
					Renderer.Bitmaps[0][24] = createWidget(28, 1, true, true);
					break;
				case 8:
					CodecConfig.assetFolder = "PARTICLES TABLE --";
					// Both objects start at the screen centre: with 240 by 320 that is (120, 160).
					CodecConfig.cineTable = new SoundEngine(CodecConfig.spriteBank[12], screenWidth >> 1,
						screenHeight >> 1);
					CodecConfig.particleAnim = new SoundEngine(CodecConfig.spriteBank[12], screenWidth >> 1,
						screenHeight >> 1);
					// Entry 7 is still read from "/6", which step 9 closes.
					initSprites(loadCompressed(7));
					break;
				case 9:
					CodecConfig.assetFolder = "CLOSE SYSTEM PACK --";
					closeArchive();
					CodecConfig.fxAnim = new SoundEngine(CodecConfig.spriteBank[8], screenWidth >> 1,
						screenHeight >> 1);
					CodecConfig.fireAnim = new SoundEngine(CodecConfig.spriteBank[8],
						screenWidth >> 1, screenHeight >> 1);
					// Each of these objects gets a fixed sequence on the shared layer
					// spriteBank[8]; cursor2 and fxAnim keep the one set by the constructor.
					CodecConfig.fireAnim.setSequence(15, -1);
					CodecConfig.explodeLogo = new SoundEngine(CodecConfig.spriteBank[8],
						screenWidth >> 1, screenHeight >> 1);
					CodecConfig.explodeLogo.setSequence(20, -1);
					CodecConfig.cursor2 = new SoundEngine(CodecConfig.spriteBank[8],
						screenWidth >> 1, screenHeight >> 1);
					CodecConfig.markerAnim = new SoundEngine(CodecConfig.spriteBank[8], 0, 0);
					CodecConfig.markerAnim.setSequence(11, -1);
					break;
				case 10:
					setArchive("/9");
					Renderer.Bitmaps[0][9] = createWidget(0, 1, true, false);
					closeArchive();
					break;
				case 11:
					CodecConfig.assetFolder = "LOAD ANIM SPLASH DATA --";
					setArchive("/7");
					Renderer.Bitmaps[0][19] = createWidget(7, 1, true, true);
					Renderer.Bitmaps[0][20] = createWidget(1, 1, true, true);
					Renderer.Bitmaps[0][25] = createWidget(0, 1, true, true);
					closeArchive();
					break;
				case 12:
					CodecConfig.assetFolder = "LOAD ANIM SPLASH DATA --";
					setArchive("/8");
					Renderer.Bitmaps[0][22] = createWidget(52, 1, true, true);
					closeArchive();
					break;
				case 13:
					// Wraps bitmaps filled by mode 0 step 1 and by this mode's steps 6, 7, 11 and
					// 12, so all of them must have run first.
					CodecConfig.popupAnim = new SoundEngine(Renderer.Bitmaps[0][18], 0, 0);
					CodecConfig.introAnim = new SoundEngine(Renderer.Bitmaps[0][19], 0, 0);
					CodecConfig.titleAnim = new SoundEngine(Renderer.Bitmaps[0][20], 0, 0);
					CodecConfig.logoAnim = new SoundEngine(Renderer.Bitmaps[0][25], 0, 0);
					CodecConfig.loadingAnim = new SoundEngine(Renderer.Bitmaps[0][22], 0, 0);
					CodecConfig.bannerAnim = new SoundEngine(Renderer.Bitmaps[0][17], 0, 0);
					CodecConfig.textAnim = new SoundEngine(Renderer.Bitmaps[0][2], 0, 0);
					// Twenty rows of four ints, all starting at zero.
					CodecConfig.gridCells = new int[20][4];
					break;
				case 15:
					CodecConfig.assetFolder = "-- LOAD SOUND ENGINE --";
					try {
						// The sound setup runs in one block, and a failure at any call skips the
						// rest of it while the step still advances.
						openSoundArchive("/0");
						SoundEngine.configureSound(45);
						SoundEngine.setVolume(100);
						SoundEngine.loadSound("/3", 0, true);
					} catch (Exception e) {}
					break;
				case 60:
					CodecConfig.assetFolder = "LOAD SPLASH IMAGE --";
					CodecConfig.assetFolder = "LOAD ARROW IMAGE --";
					// Step 60 only queries Igp; its two labels overwrite each other at once.
					Igp.isEnabled();
					break;
				case 61:
					CodecConfig.assetFolder = "INITIALIZE IGP --";
					Igp.init(GloftLEGO.instance, CodecConfig.instance, screenWidth,
						screenHeight);
					if (Igp.isEnabled()) {
						// Only the indices listed below get a value; every other entry of the 24
						// stays zero.
						CodecConfig.igpKeyMap = new int[24];
						CodecConfig.igpKeyMap[0] = 0;
						CodecConfig.igpKeyMap[1] = 21;
						CodecConfig.igpKeyMap[2] = 32;
						CodecConfig.igpKeyMap[3] = 23;
						CodecConfig.igpKeyMap[4] = 24;
						CodecConfig.igpKeyMap[5] = 25;
						CodecConfig.igpKeyMap[16] = 0;
						CodecConfig.igpKeyMap[18] = 25;
						CodecConfig.igpKeyMap[19] = 26;
					}
					break;
				default:
					try {
						// Remaining steps load one sound track each
						int trackIndex = CodecConfig.listCount - 15;
						SoundEngine.loadSound("/3", trackIndex, true);
					} catch (Exception e) {}
					break;
			}
		} else if (CodecConfig.mode == 2) {
			switch (CodecConfig.listCount) {
				case 3:
					// Mode 2 steps 0 to 2 do nothing. Mode 4 re-enters at step 3 after its unload,
					// so the whole level build from here is repeated.
					Actor2.initSpriteTables();
					Actor2.dirty[0] = true;
					Actor2.altAnimations[0] = Renderer.Bitmaps[0][9];
					// Both coordinates are set far outside any screen position.
					CodecConfig.ubgx = -99999;
					CodecConfig.ubgy = -99999;
					break;
				case 4:
					setArchive("/7");
					// The level's tileset ids come from tables indexed by index2; a back tileset
					// is loaded only when the level has a back layer.
					CodecConfig.baseTileset = createWidget(CodecConfig.baseTilesetIds[CodecConfig.index2], 1, false,
						false);
					CodecConfig.baseTileset.setMode(0);
					if (CodecConfig.hasBackLayer[CodecConfig.index2]) {
						CodecConfig.backTileset = createWidget(CodecConfig.backTilesetIds[CodecConfig.index2], 1, false,
							false);
						CodecConfig.backTileset.setMode(0);
					}
					// The overlay tileset, entry 8 of "/7", exists only during gameplay; step 5
					// passes it as layer 3.
					if (isInGame()) CodecConfig.overlayTileset = createWidgetFull(8, 1, 0, 0,
							true, true, true);
					closeArchive();
					break;
				case 5:
					// When a back layer exists, the base layer in the next block is given
					// ownsTiles false.
					boolean ownsTiles = true;
					if (CodecConfig.hasBackLayer[CodecConfig.index2]) {
						ownsTiles = false;
						// Renderer setup happens here when a back layer exists, and only after
						// this does the level code call it when there is none.
						SoundEngine.initRenderer(240, 320, 16, 16);
						setArchive(CodecConfig.backArchives[CodecConfig.index2]);
						SoundEngine
							.setLayerData(0, loadCompressed(5),
								loadCompressed(6),
								loadCompressed(7), CodecConfig.backTileset, true,
								isInGame() ? 32 : 16, 1, 0);
						SoundEngine.setScroll(0, 0, 0);
						closeArchive();
						setupPanel(CodecConfig.backTileset, 0);
						if (!isInGame()) {
							// Pre-render the back layer into an off-screen image
							CodecConfig.bufferWidth = SoundEngine.layerAttributes[0][5];
							CodecConfig.bufferHeight = SoundEngine.layerAttributes[0][6];
							CodecConfig.itemDelay = Image.createImage(CodecConfig.bufferWidth, CodecConfig.bufferHeight);
							CodecConfig.InvItemState = CodecConfig.itemDelay.getGraphics();
							int row = 0;
							// Integer division drops any part-tile edge. A buffer 250 pixels wide
							// gives 250 / 16 = 15 columns.
							while (row < CodecConfig.bufferHeight / 16) {
								int column = 0;
								while (column < CodecConfig.bufferWidth / 16) {
									// Offset of 16 pixels per set flag bit
									int offsetX = 0;
									int offsetY = 0;
									int flags;
									if (((flags = SoundEngine.getTileIndex(0,
										column, row)) & 1) != 0) offsetX = 16;
									if ((flags & 2) != 0) offsetY = 16;
									try {
										CodecConfig.backTileset.drawTile(CodecConfig.InvItemState,
											SoundEngine.getTileAt(0, column,
												row), (column << 4) + offsetX, (row << 4)
												+ offsetY, flags, 0, 0);
									}
									catch (Exception e1) {}
									++column;
								}
								++row;
							}
							// Once baked, the back tileset and layer 0 are released, so outside
							// gameplay only the itemDelay image keeps the back layer.
							CodecConfig.backTileset.release();
							CodecConfig.backTileset = null;
							SoundEngine.clearLayer(0);
						}
					}
					// The level archive stays open through steps 6 and 7; step 7 closes it.
					setArchive(CodecConfig.levelArchives[CodecConfig.index2]);
					try {
						CodecConfig.ww = screenWidth;
						CodecConfig.hh = screenHeight;
						// Centre in fixed point with 8 fractional bits: 240 >> 1 = 120, and 120 <<
						// 8 = 30720.
						CodecConfig.centerX = (CodecConfig.ww >> 1) << 8;
						CodecConfig.centerY = (CodecConfig.hh >> 1) << 8;
						// With a 240 by 320 screen this gives 5, 5, 230 and 310.
						CodecConfig.viewBounds[0] = 5;
						CodecConfig.viewBounds[1] = 5;
						CodecConfig.viewBounds[2] = CodecConfig.ww - 10;
						CodecConfig.viewBounds[3] = CodecConfig.hh - 10;
						if (!CodecConfig.hasBackLayer[CodecConfig.index2]) SoundEngine.initRenderer(240, 320, 16, 16);
						if (isInGame()) {
							SoundEngine
								.setLayerData(1, loadCompressed(0),
									loadCompressed(1),
									loadCompressed(2), CodecConfig.baseTileset, ownsTiles, 16,
									1, 0);
							SoundEngine.setScroll(1, 0, 0);
							SoundEngine
								.setLayerData(3, loadCompressed(8),
									loadCompressed(9),
									loadCompressed(10), CodecConfig.overlayTileset,
									false, 32, 1, 0);
							SoundEngine.setScroll(3, 0, 0);
							int baseRows = SoundEngine.layerAttributes[0][3];
							int overlayRows = SoundEngine.layerAttributes[3][3];
							// Subtraction binds before the shift, so this is the row difference
							// times 16. For example, 30 and 20 rows give 160.
							if (baseRows > overlayRows) Actor2.counter2 = baseRows - overlayRows << 4;
						} else {
							SoundEngine
								.setLayerData(1, loadCompressed(0),
									loadCompressed(1),
									loadCompressed(2), CodecConfig.baseTileset, ownsTiles, 16,
									0, 0);
							SoundEngine.setScroll(1, 0, 0);
						}
						// Layer 2 gets no tileset, and isIngame records 2 or 0 depending on
						// whether this level has that layer.
						if (CodecConfig.hasOverlay[CodecConfig.index2]) {
							SoundEngine
								.setLayerData(2, loadCompressed(5),
									loadCompressed(6),
									loadCompressed(7), null, false, 16,
									0, 0);
							SoundEngine.setScroll(2, 0, 0);
							CodecConfig.isIngame = 2;
							SoundEngine.setOverlay(1, 2, CodecConfig.isIngame);
						} else {
							CodecConfig.isIngame = 0;
							SoundEngine.setOverlay(-1, -1, CodecConfig.isIngame);
						}
						setupPanel(CodecConfig.baseTileset, 0);
					}
					catch (Exception e) { }
					break;
				case 6:
					// The four actor references are cleared before the level records are parsed,
					// so none is carried over from a previous level.
					CodecConfig.playerSprite = null;
					CodecConfig.ghostActor = null;
					CodecConfig.cachedBoss = null;
					CodecConfig.hook = null;
					parseTileRecords(loadCompressed(3));
					break;
				case 7:
					// Entry 4 is the last one read from the level archive that step 5 opened.
					parseCinematics(loadCompressed(4));
					closeArchive();
					break;
				case 8:
					break;
				case 9:
					// The menu layer is placed at the fixed point (215, 70) on sprite layer 7.
					CodecConfig.menuLayer = new SoundEngine(CodecConfig.spriteBank[7], 215, 70);
					CodecConfig.menuLayer.setSequence(29, -1);
					break;
				case 10:
					setArchive("/8");
					// Step 10 opens "/8" and loads sprite 0. The default branch then handles steps
					// 11 to 140 with that archive still open.
					Actor2.loadSprite(CodecConfig.listCount - 10);
					break;
				case 141:
					// Step 141 switches from "/8" to "/9" and loads effect 0; step 142 in the
					// default branch loads effect 1 from the same archive.
					closeArchive();
					setArchive("/9");
					new StringBuffer().append("load char sprite step ").append(CodecConfig.listCount - 141);
					Actor2.loadEffect(CodecConfig.listCount - 141); 
					break;
				case 143: {
					closeArchive();
					// Step 143 handles slot 0. The default branch handles slot 1 at step 144,
					// because step 145 has its own case.
					int slot = CodecConfig.listCount - 143;
					new StringBuffer().append("load char mmap step ").append(slot);
					// A slot is rebuilt only when both flags are set; step 3 marks slot 0 dirty.
					if (Actor2.keyPressed[slot]) {
						if (Actor2.dirty[slot]) {
							setArchive(CodecConfig.txt_effect[slot]);
							int record = 0;
							// Record i comes from archive entry i, for mmap2[slot] records.
							while (record < CodecConfig.mmap2[slot]) {
								Actor2.altAnimations[slot].loadRecord(record,
									loadCompressed(record));
								++record;
							}
							closeArchive();
							int group = 0;
							while (group < 10) {
								int bit = 0;
								// Each set bit of a group's value triggers setTile for that bit. A
								// value of 5 (binary 101) calls it for bits 0 and 2, and the loop
								// ends when the shifted value reaches zero.
								while (Actor2.mapCounts[slot][group] >> bit != 0) {
									if ((Actor2.mapCounts[slot][group] >> bit & 1) != 0)
										Actor2.altAnimations[slot].setTile(bit,
											0, -1, group);
									++bit;
								}
								++group;
							}
						}
					}
					break;
				}
				case 145:
					// Step 145 finishes the level: it links and updates the actors, then resets
					// the per-stage counters and flags.
					Actor2.mapAnimCount = 0;
					Actor2.cursorSet = false;
					Actor2.mapField = null;
					layoutDirty();
					Actor2.linkGroups();
					Actor2.updateAll();
					Actor2.focusSprite = new SoundEngine(CodecConfig.spriteBank[12], 0, 0);
					CodecConfig.selectedActor = null;
					if (!isNotLoaded()) Actor2.resetWorld();
					CodecConfig.gameKeys = 0;
					CodecConfig.playerHit = false;
					CodecConfig.levelDone = false;
					CodecConfig.stageTimer = 0;
					CodecConfig.hitCount = 0;
					CodecConfig.killCount = 0;
					CodecConfig.scoreDelta = 0;
					CodecConfig.bossActive = false;
					Actor2.pickupCount = 0;
					// The level value comes from config[36] and is multiplied by 100 during
					// gameplay.
					Actor2.level = CodecConfig.config[36];
					switch (CodecConfig.index2) {
						case 1:
						case 5:
						// Levels 1, 5 and 7 add 50 to awardTimer each time they load.
						case 7: CodecConfig.awardTimer += 50; break;
					}
					if (isInGame()) {
						Actor2.stageActive = true;
						Actor2.scrolling = true;
						Actor2.enabled = true;
						Actor2.lastSlot = -1;
						Actor2.laneIndex = -1;
						Actor2.paused2 = false;
						Actor2.facingRight2 = true;
						Actor2.active2 = false;
						Actor2.lockedCamera = false;
						Actor2.alarm = false;
						Actor2.level *= 100;
						// The actors below copy playerSprite's position and screen coordinates, so
						// parseTileRecords in step 6 must have set playerSprite during gameplay.
						if (CodecConfig.ghostActor == null) { 
							CodecConfig.ghostActor = new Actor2();
							CodecConfig.ghostActor.serial = CodecConfig.entityIds++;
							CodecConfig.ghostActor.posX = CodecConfig.playerSprite.posX;
							CodecConfig.ghostActor.posY = CodecConfig.playerSprite.posY;
							CodecConfig.ghostActor.depth = CodecConfig.playerSprite.depth + 1;
							CodecConfig.ghostActor.kind = 2;
							CodecConfig.ghostActor.spriteId = 127;
							CodecConfig.ghostActor.variant = 0;
							CodecConfig.ghostActor.createSprite();
							CodecConfig.ghostActor.sprite.x = CodecConfig.playerSprite.screenX;
							CodecConfig.ghostActor.sprite.y = CodecConfig.playerSprite.screenY;
							CodecConfig.ghostActor.attachAnim(0);
						}
						// The boss and hook actors are created together, and only when isLateState
						// holds.
						if (CodecConfig.cachedBoss == null && isLateState()) {
							CodecConfig.cachedBoss = new Actor2();
							CodecConfig.cachedBoss.serial = CodecConfig.entityIds++;
							CodecConfig.cachedBoss.posX = CodecConfig.playerSprite.posX;
							CodecConfig.cachedBoss.posY = CodecConfig.playerSprite.posY;
							CodecConfig.cachedBoss.depth = CodecConfig.playerSprite.depth + 1;
							CodecConfig.cachedBoss.kind = 2;
							CodecConfig.cachedBoss.spriteId = 129;
							CodecConfig.cachedBoss.variant = 0;
							CodecConfig.cachedBoss.createSprite();
							CodecConfig.cachedBoss.sprite.x = CodecConfig.playerSprite.screenX;
							CodecConfig.cachedBoss.sprite.y = CodecConfig.playerSprite.screenY;
							CodecConfig.cachedBoss.setupBoss(0);
							CodecConfig.hook = new Actor2();
							CodecConfig.hook.serial = CodecConfig.entityIds++;
							CodecConfig.hook.posX = CodecConfig.playerSprite.posX;
							CodecConfig.hook.posY = CodecConfig.playerSprite.posY;
							CodecConfig.hook.depth = CodecConfig.playerSprite.depth + 1;
							CodecConfig.hook.kind = 2;
							CodecConfig.hook.spriteId = 130;
							CodecConfig.hook.variant = 0;
							CodecConfig.hook.createSprite();
							CodecConfig.hook.sprite.x = CodecConfig.playerSprite.screenX;
							CodecConfig.hook.sprite.y = CodecConfig.playerSprite.screenY;
						}
						// Gameplay starts with the coin count set to 20.
						Actor2.coins = 20;
					}
					// Levels 8 and above are prepared and started here, whether or not the game is
					// in progress.
					if (CodecConfig.index2 >= 8) {
						Actor2.prepareStage();
						Actor2.startStage();
					}
					break;
				case 146:
					// Eight slots are created, filled, and slot 0 is selected.
					CodecConfig.entitySlots = new Actor2[8];
					initEntitySlots();
					selectEntitySlot(0);
					break;
				default:
					// Steps with nothing to load are passed over within the same call. At step 11,
					// if loadSprite(1) fails and loadSprite(2) succeeds, listCount stops at 12 and
					// the final increment makes it 13. The skipping stops at 140.
					if (CodecConfig.listCount > 10 && CodecConfig.listCount < 141) {
						// Skip sprite steps that have nothing to load
						while (!Actor2
							.loadSprite(CodecConfig.listCount - 10))
							if (CodecConfig.listCount < 140) ++CodecConfig.listCount;
							else break;
					} else if (CodecConfig.listCount > 141 && CodecConfig.listCount < 143) {
						// Step 142 loads effect 1 from "/9", which step 141 opened.
						new StringBuffer().append("*load char sprite step ").append(CodecConfig.listCount - 141);
						Actor2.loadEffect(CodecConfig.listCount - 141);
					} else if (CodecConfig.listCount > 143 && CodecConfig.listCount < 146) {
						// This branch runs only for step 144 (slot 1); unlike step 143, it also
						// marks the slot ready.
						int slot = CodecConfig.listCount - 143;
						new StringBuffer().append("load char mmap step ").append(slot);
						if (Actor2.keyPressed[slot]) {
							if (Actor2.dirty[slot]) {
								setArchive(CodecConfig.txt_effect[slot]);
								int record = 0;
								while (record < CodecConfig.mmap2[slot]) {
									Actor2.altAnimations[slot].loadRecord(record,
										loadCompressed(record));
									++record;
								}
								closeArchive();
								int group = 0;
								while (group < 10) {
									int bit = 0;
									while (Actor2.mapCounts[slot][group] >> bit != 0) {
										if ((Actor2.mapCounts[slot][group] >> bit & 1) != 0)
											Actor2.altAnimations[slot].setTile(bit,
												0, -1, group);
										++bit;
									}
									++group;
								}
								Actor2.altAnimations[slot].setReady(true);
							}
						}
					}
					break;
			}
		} else if (CodecConfig.mode == 3 || CodecConfig.mode == 4) {
			// Steps 21 to 59 reload menu widgets only when difficulty is 6 or 27.
			boolean reloadMenu = CodecConfig.difficulty == 6;
			if (CodecConfig.difficulty == 27) reloadMenu = true;
			switch (CodecConfig.listCount) {
				case 0:
					CodecConfig.assetFolder = "ENTITIES --";
					try {
						// Step 0 clears the actors, the entity slots and the car list. Any
						// exception is ignored, so the unload still advances.
						Actor2.clearAll();
						Actor2.init();
						int slot = 0;
						while (slot < 8) {
							CodecConfig.entitySlots[slot] = null;
							++slot;
						}
						// Mode 2 step 146 creates the eight slots again.
						CodecConfig.entitySlots = null;
						Actor2.activeTarget = null;
						Actor2.activeBoss = null;
						if (Actor2.cars != null) {
							int car = 0;
							while (car < Actor2.cars.length) {
								Actor2.cars[car] = null;
								++car;
							}
							Actor2.cars = null;
						}
						CodecConfig.spawnCount = 0;
						CodecConfig.spawnTimer = 0;
						clearMenuBackground();
					}
					catch (Exception ex) {
					}
					break;
				case 1:
					CodecConfig.assetFolder = "SPRITES --";
					Actor2.releaseTables();
					CodecConfig.menuLayer = null;
					break;
				case 2:
					CodecConfig.assetFolder = "TILESETS --";
					CodecConfig.InvItemState = null;
					CodecConfig.itemDelay = null;
					CodecConfig.bufferX = 0;
					CodecConfig.bufferY = 0;
					CodecConfig.bufferWidth = 0;
					CodecConfig.bufferHeight = 0;
					// Step 2 assumes a base tileset is loaded; the back and overlay tilesets are
					// released only if present.
					CodecConfig.baseTileset.release();
					CodecConfig.baseTileset = null;
					SoundEngine.clearLayer(1);
					if (CodecConfig.backTileset != null) {
						CodecConfig.backTileset.release();
						CodecConfig.backTileset = null;
						SoundEngine.clearLayer(0);
					}
					if (CodecConfig.overlayTileset != null) {
						CodecConfig.overlayTileset.release();
						CodecConfig.overlayTileset = null;
						SoundEngine.clearLayer(3);
					}
					CodecConfig.panelAnim = null;
					// Mode 4 jumps back into the level build: listCount 2 plus the final increment
					// makes the next call run mode 2 step 3.
					if (CodecConfig.mode == 4) {
						CodecConfig.mode = 2;
						CodecConfig.listCount = 2;
					}
					break;
				case 21:
					// Archive "/6" opened at step 21 stays open until step 57 closes it, and steps
					// 43, 51 and 54 read from it.
					if (reloadMenu) {
						CodecConfig.debugMode = false;
						CodecConfig.inTransition = false;
						setArchive("/6");
						Renderer.Bitmaps[0][2] = createWidget(8, 1, true, true);
						layoutDirty();
					}
					break;
				case 43:
					if (reloadMenu) {
						Renderer.Bitmaps[0][13] = createWidget(17, 3, true, true);
					}
					break;
				case 51:
					if (reloadMenu) {
						Renderer.Bitmaps[0][14] = createWidget(18, 3, true, true);
					}
					break;
				case 54:
					if (reloadMenu) {
						Renderer.Bitmaps[0][15] = createWidget(19, 3, true, true);
					}
					break;
				case 57:
					if (reloadMenu) {
						Renderer.Bitmaps[0][16] = createWidget(20, 3, true, true);
						closeArchive();
					}
					break;
				case 58:
					// Step 58 asks for garbage collection after the widgets above are replaced.
					System.gc();
					break;
				case 59:
					// Step 59 calls loadWidget only for difficulty 6, not for 27.
					if (reloadMenu && CodecConfig.difficulty != 27) loadWidget(0, 0, true, 8);
					break;
				default:
					break;
			}
		}
		// The counter advances only while fireDown is false. Reaching listTotal sets fireDown, and
		// when exitState is 4 the menu is stopped and started again.
		if (!CodecConfig.fireDown) {
			CodecConfig.listCount += 1;
			if (CodecConfig.listCount >= CodecConfig.listTotal) {
				CodecConfig.fireDown = true;
				if (CodecConfig.exitState == 4) {
					CodecConfig.menu.stop(false);
					CodecConfig.menu.start(false);
				}
			}
		}
	}
}
