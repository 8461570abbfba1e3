/*
 * Runs as a full-screen MIDP Canvas that keeps nearly all game state in static fields shared with
 * Actor2, SoundEngine, Hud and Player, so any method can read or change it without passing
 * references. The constructor fills key lookup tables, creates the menu Player, and loads save
 * data and the archive "/1" before other work. The camera step does several things in order. It
 * follows activeSprite, clamps the target into a focus box or scroll limit, and adds shake. It
 * then eases player toward that target, pushes it out of blocking actors, and scrolls the tile
 * layers with parallax. Released keys drive the menu and title handlers and also advance several
 * key-sequence matchers.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class CodecConfig extends Canvas implements
        Constants, Runnable
{
    // INPUT
    private static int    pressedKey;
    private static int    releasedKey;
    public static int     exitState;
    private static boolean isRunning;
    private static boolean isReady;
    private static int    frameCount;
    private static int    elapsedTotal;

    // TRANSIENT VALS
    static boolean stateFlag;
    private static int mode;
    public static int     cursorX;
    public static int     cursorY;
    private static String pendingText;
    /**
     * Only slot 0 is touched here: the title screen clears it when key 19 is released.
     */
    private static int[]  eventFlags;

    private static boolean dirty;
    static int            cycleIndex;
    private static int[]  levelData;
    private static byte[] scriptData;
    private static byte[] bitmapData;
    private static int[]  cineStarts;
    private static int[]  counters;
    private static boolean canSkip;
    /**
     * The sprite the camera follows; while it is null, updateCamera does nothing.
     */
    static Actor2       activeSprite;
    static int            animTick;
    static int            cameraOffsetY;
    private static String currentResource;

    static boolean paused;

    /**
     * Holds layer 1's attribute 13 from before the camera scroll, so the scroll step can tell
     * whether it changed.
     */
    private static int    lastTileX;
    /**
     * Per-entry values for 64 entries, filled by initStarfield: rowsA and rowsB from ranges sized
     * to the 240x320 screen, rowsC from randomInRange(5, 18).
     */
    private static int[]  rowsA;
    private static int[]  rowsB;
    private static int[]  rowsC;
    private static int[]  rowTable;
    private static boolean sceneFlag;
    /**
     * Two rows of 4096 ints, each filled with rowTable[0] or rowTable[1] by initStarfield.
     */
    private static int[][] tileCache;

    /**
     * Each cheatCode array is a key sequence, and the matching cheatIndex counts how many of its
     * keys have matched so far.
     */
    public static boolean 	 cheatToggle;
    private static int  cheatIndexA;
    private static int[]  cheatCodeA;
    private static int  cheatIndexB;
    private static int[]  cheatCodeB;
    private static int  cheatIndexC;
    private static int[]  cheatCodeC;
    private static int  cheatIndexD;
    private static int[]  cheatCodeD;
    private static int  cheatIndexE;
    private static int[]  cheatCodeE;
    private static int  cheatIndexF;
    private static int[]  cheatCodeF;
    private static int     debugLevel;
    private static int  cheatIndexG;
    private static int[]  cheatCodeG;
    private static boolean	cheatToggleH;
    private static int  cheatIndexH;
    private static int[]  cheatCodeH;
    private static boolean debugOverlay;
    private static int  cheatIndexI;
    private static int[]  angleTable;
    private static int  cheatIndexJ;
    private static int[]  cheatCodeJ;
    private static boolean	cheatToggleF;
    static int         altMaxScore;
    static int         currentScore;
	public static boolean debugMode;

    /**
     * Subtracted from the followed sprite's position to turn it into the camera's top-left target,
     * in the same fixed-point units as posX and posY.
     */
    private static int centerXShifted;
    private static int centerYShifted;
    public static boolean followMode;
    /**
     * Title-screen blink state: blinkTimer counts down by frameDelta, and blinkPending asks for a
     * full redraw on the frame after blinking turns off.
     */
    private static boolean blinkOn;
    private static boolean blinkPending;
    private static int     blinkTimer;
	private static Image[]  images;
    public static TileLayer[] layers;
    private static SoundEngine     audioPlayer;
	public static boolean  	hasFocus;
    public static int         coinsTotal;
    private static boolean          dirtyBg;
    /**
     * Background offsets used by the parallax step outside the in-game states; mapWidth wraps by
     * pageWidth and pageTop stops at pageHeight - 320.
     */
    static int         mapWidth;
    static int         pageTop;
    static int         pageWidth;
    private static int         pageHeight;
    /**
     * Indexed by difficulty; when false, updateCamera leaves layer 0 and the background offsets
     * unscrolled.
     */
    public static boolean[] effectEnabled;

    /**
     * Horizontal camera limits used when there is no focus box: cameraTick is a lower bound in
     * followMode, and cameraTargetX minus the screen width is an upper bound otherwise.
     */
    static int cameraTargetX;
    static int cameraTick;
    private static boolean hudDirty;

    
    public static int         gameState;
    public static int         previousState;

    
    public static int         difficulty;
    public static int         difficulty2;

    /**
     * player is positioned as the camera: updateCamera and moveCamera move it, and layer 1 scrolls
     * to its position; playerSprite is the character the camera may follow.
     */
    public static Actor2        player;
    public static Actor2        playerSprite;

    /**
     * View width and height, in the units before the << 8 shift, that the focus box must contain.
     */
    public static int         playerSpeed;
    public static int         playerRange;

    /**
     * Save bytes; the title screen writes 3 to index 36 before saving.
     */
    public static byte[]      config;
    private static int         effectX;
    private static int         effectY;
    static Player            menu;
    public static Graphics        screenGraphics = null;
    
    static int                    lastKey;
    /**
     * Screen size in pixels; the camera code shifts these left by 8 to compare them with
     * fixed-point positions.
     */
    static int                    screenWidth = 240;
    static int                    screenHeight = 320;
    private static Display        display;
    private static boolean        painting;
    private static MIDlet         midlet;
    private long                  nextFrameTime;
    static int                    frameDelta;
    private static long           prevTime;
    static CodecConfig            instance;

    /**
     * Despite its name, maps key codes to small integers: the MIDP digit codes 48 to 57 plus '#'
     * (35) and '*' (42), along with -6 and -7. keyDefaults maps -1 to -5 onto 1 to 5.
     */
    private static Hashtable      imageCache;
    private static Hashtable      keyDefaults;

	/**
	 * Object 0 of archive "/1", read in the constructor; it stays null if loading throws.
	 */
	private static int[] mapLayout;
	private static String encoding;
    
    /**
     * Entering state 3, or the state already current, leaves previousState as it was. For example,
     * going from 1 to 2 stores 1, and a later switch to 3 still keeps 1. Entering 2 also starts
     * action 22 on player.
     */
    static void setGameState(int newState) {
        if (newState != 3 && gameState != newState) {
            previousState = gameState;
        }
        switch (newState) {
        case 2:
            player.setAction(22, -1, -1);
            break;
        }
        gameState = newState;
    }

    private static void updateCamera() {
        if (activeSprite == null) {
            return;
        }
        // Past this point, the camera moves only while paused or while shake frames remain.
        if (!paused && effectY <= 0) {
        	return;
        }
        int var1 = activeSprite.posX - centerXShifted;
        int var3 = activeSprite.posY - centerYShifted;
        // var2 is the vertical target; for the followed player sprite it is rebuilt below,
        // including altitude and a fixed offset.
        int var2 = var3;
        if(activeSprite == playerSprite) {
        	// In these states the vertical offset is only a tenth of the centre offset, so the
        	// sprite sits far nearer the top of the view.
        	if((playerSprite.state==107&& playerSprite.sprite.sequence != 271 && playerSprite.sprite.sequence != 272) || (playerSprite.state == 134) || (playerSprite.state == 5)) {
            	var3 = activeSprite.posY - (centerYShifted/10);
            }
            var2 = (var3 - activeSprite.altitude) - 0x05000;
            if(!(playerSprite.state == 101) && !(playerSprite.state == 131) && !(playerSprite.state == 102)) {
            	// In an active game, the horizontal lead depends on the lane and slot. Lanes 0 to
            	// 2 and slots 0 to 2 place the target a fixed distance behind the sprite, except
            	// lane 2 with debugDraw, which puts it ahead. Any other case pushes the centred
            	// target right by 0x07300.
            	if(isActiveGame()) {
                	if((Actor2.laneIndex == 0 && !Actor2.running) || Actor2.lastSlot == 0) {
                		var1 = activeSprite.posX - 0x0E100;
                	}else if((Actor2.laneIndex == 1 && !Actor2.musicEnabled) || Actor2.lastSlot == 1) {
                		var1 = activeSprite.posX - 0x0E100;
                	}else if((Actor2.laneIndex == 2 && !Actor2.enabled) || Actor2.lastSlot == 2) {
                		if (Actor2.debugDraw == false) {
                			var1 = activeSprite.posX - 0x0E100;
                		}
                		else {
                			var1 = activeSprite.posX - -12800;
                		}
                	} else {
                		var1 += 0x07300;
                	}
                	// Boss phase 3 adds a further rightward shift on top of the lane offset.
                	if(Actor2.bossPhase == 3) {
                		var1 += 0x0A800;
                	}
                } 
                else {
                	@SuppressWarnings("unused")
					boolean var5 = playerSprite.hidden;
                }
            }
        }
        // Clamps a view of playerSpeed by playerRange into focus.bounds, read as left, top, right,
        // bottom. For example, with right 0x10000 and playerSpeed 240, var1 is capped at 0x10000 -
        // 0xF000 = 0x1000. The right and bottom checks run last, so they win when the box is
        // smaller than the view.
        if (Actor2.focus != null) {
            if (var1 < Actor2.focus.bounds[0]) {
                var1 = Actor2.focus.bounds[0];
            }
            if (var1 + (playerSpeed << 8) > Actor2.focus.bounds[2]) {
                var1 = Actor2.focus.bounds[2] - (playerSpeed << 8);
            }
            if (var2 < Actor2.focus.bounds[1]) {
                var2 = Actor2.focus.bounds[1];
            }
            if (var2 + (playerRange << 8) > Actor2.focus.bounds[3]) {
                var2 = Actor2.focus.bounds[3] - (playerRange << 8);
            }
        } else {
            if (followMode) {
                if (var1 < cameraTick) {
                    var1 = cameraTick;
                }
            } else if (var1 > cameraTargetX - (screenWidth << 8)) {
                var1 = cameraTargetX - (screenWidth << 8);
            }
        }
        // random shake offset while the effect lasts
        int var6 = 0;
        int var7 = 0;
        // effectY counts remaining shake frames; each frame adds a random offset of about plus or
        // minus effectX on each axis, shifted into fixed point.
        if (effectY > 0) {
            effectY--;
            var6 = randomInRange(0, effectX << 1) - effectX;
            var6 = var6 << 8;
            var7 = randomInRange(0, effectX << 1) - effectX;
            var7 = var7 << 8;
        }
        // var4 is the speed handed to moveTo; it defaults to 0x15E00 in an active game and 0x0FA00
        // otherwise.
        if(isActiveGame()) {
        	// An active unit overrides the vertical target so its position lies at the bottom edge
        	// of the view.
        	if (Actor2.activeUnit != null) {
                var2 = Actor2.activeUnit.posY - (screenHeight << 8);
            }
        	int var4 = 0x15E00;
        	if(!Actor2.bossActive) {
        		// A fast sprite raises the speed to four thirds of its velocity. For example,
        		// velocityX 0x18000 gives 0x60000 / 3 = 0x20000.
        		if(playerSprite.velocityX > 0x15E00) {
        			var4 = (playerSprite.velocityX << 2) / 3;
        		}
        	}
        	// var8 is true when the shaken target lies left of the camera, so the catch-up speed
        	// omits the sprite's own velocity.
        	boolean var8 = false;
        	if((var1 + var6) < player.posX) {
        		var8 = true;
        	}
        	if(Actor2.active) {
        		var4 = var8 ? 0x4B00 : playerSprite.velocityX + 0x4B00;
        	}
        	// Overrides any earlier speed: a fixed speed while the camera is right of the sprite
        	// minus 0x6E00, otherwise the sprite's own velocity.
        	if(Actor2.active2) {
        		if(player.posX > activeSprite.posX - 0x6E00) {
        			var4 = 0x0FA00;
        		}else {
        			var4 = activeSprite.velocityX;
        		}
        	}
        	player.moveTo(var1 + var6, var2 + var7, var4);
        	// Catch-up mode ends once the camera is within 3840 units, which is 15 whole steps
        	// after the >> 8, of its shaken target.
        	if (Actor2.active && Math.abs(player.posX - (var1 + var6)) < 3840) {
        		Actor2.active = false;
        	}
        }else {
        	player.moveTo(var1 + var6, var2 + var7, 0x0FA00);
        }
        
        // keep the camera out of blocking regions
        for(Actor2 var4 = Actor2.actorBuckets[9]; var4 != null; var4=var4.next) {
        	if(var4.hidden == false && var4.dead == false) {
        		if(var4.bounds[0] < player.posX + (screenWidth << 8) && var4.bounds[2] > player.posX
        				&& var4.bounds[1] < player.posY + (screenHeight << 8) && var4.bounds[3] > player.posY) {
        			if(var4.bounds[2] - var4.bounds[0] > var4.bounds[3] - var4.bounds[1]) {
        				if(var4.bounds[1] < player.posY + ((screenHeight>>1) << 8)) {
        					player.posY = var4.bounds[3];
        				}else {
        					player.posY = var4.bounds[1] - (screenHeight << 8);
        				}
        			}else{
        				if(var4.bounds[0] < player.posX + ((screenWidth>>1) << 8)) {
        					player.posX = var4.bounds[2];
        				}else {
        					player.posX = var4.bounds[0] - (screenWidth << 8);
        				}
        				
        			}
        		}
        	}
        }

        // scroll layer 1 to the camera and move the other layers by part of the change
        lastTileX = SoundEngine.layerAttributes[1][13];
        // Both copies hold layer 1's attribute before scrolling, and var5 and newTileX hold it
        // after. Parallax therefore runs only when this horizontal value changes, and a purely
        // vertical move leaves the other layers alone.
        int oldTileX = SoundEngine.layerAttributes[1][13];
        int oldScrollY = SoundEngine.getScrollY(1);
        // Adding 128 before >> 8 rounds to the nearest whole unit. For example, 0x1280 becomes
        // (4736 + 128) >> 8 = 19.
        SoundEngine.setScroll(1, (player.posX + 128) >> 8,
                (player.posY + 128) >> 8);
        int var5 = SoundEngine.layerAttributes[1][13];
        int newTileX = SoundEngine.layerAttributes[1][13];
        int newScrollY = SoundEngine.getScrollY(1);
        int diffX = newTileX - oldTileX;
        int diffY = newScrollY - oldScrollY;
        if (var5 != lastTileX) {
            // In game, layer 0 moves by a quarter of layer 1's change and layer 3 by half, with
            // both clamped at 0. For example, diffX 8 moves them by 2 and 4. The arithmetic shift
            // rounds negatives down, so -3 >> 2 is -1.
            if (isInGame()) {
                int var8 = SoundEngine.layerAttributes[0][13]
                        + (diffX >> 2);
                int var9 = SoundEngine.getScrollY(0) + (diffY >> 2);
                int var10 = SoundEngine.layerAttributes[3][13]
                        + (diffX >> 1);
                int var11 = SoundEngine.getScrollY(3) + (diffY >> 1);
                if (var8 < 0) {
                    var8 = 0;
                }
                if (var9 < 0) {
                    var9 = 0;
                }
                if (var10 < 0) {
                    var10 = 0;
                }
                if (var11 < 0) {
                    var11 = 0;
                }
                if(effectEnabled[difficulty]){
                	SoundEngine.setScroll(0, var8, var9);
                }
                SoundEngine.setScroll(3, var10, var11);
                return;
            }
            // Outside the in-game states, the background offsets move at half rate. mapWidth wraps
            // modulo pageWidth once it passes pageWidth - 240, so 500 with pageWidth 480 becomes
            // 20. pageTop is capped at pageHeight - 320.
            if(effectEnabled[difficulty]){
	            int var8 = mapWidth + (diffX >> 1);
	            int var9 = pageTop + (diffY >> 1);
	            if (var8 < 0) {
	                var8 = 0;
	            }
	            if (var9 < 0) {
	                var9 = 0;
	            }
	            if (var8 > pageWidth - 240) {
	                var8 = var8 % pageWidth;
	            }
	            if (var9 > pageHeight - 320) {
	                var9 = pageHeight - 320;
	            }
	            mapWidth = var8;
	            pageTop = var9;
            }
        }
    }

    /**
     * Shifts the camera, the followed sprite and an optional extra actor by the same delta. Layer
     * 1 is rescrolled after the camera moves so the view matches. Every creature then refreshes
     * its tile position through updateTile.
     */
    static void moveCamera(int varX, int varY, Actor2 var3) {
        player.posX += varX;
        player.posY += varY;
        SoundEngine.setScroll(1, (player.posX + 128) >> 8,
                (player.posY + 128) >> 8);
        playerSprite.posX += varX;
        playerSprite.posY += varY;
        if (var3 != null) {
            var3.posX += varX;
            var3.posY += varY;
        }
        for (int var4 = 0; var4 < Actor2.creatureCount; var4++) {
            Actor2.allSprites[var4].updateTile();
        }
    }

    /**
     * Needs rowsA, rowsB and rowsC with at least 64 slots, and rowTable with at least 2, allocated
     * before the call; tileCache is rebuilt from scratch on every call.
     */
    private static void initStarfield() {
        for (int var1 = 0; var1 < 64; var1++) {
            rowsA[var1] = randomInRange(0, 241);
            rowsB[var1] = randomInRange(0, 321);
            rowsC[var1] = randomInRange(5, 18);
        }
        tileCache = new int[2][];
        for (int var2 = 0; var2 < 2; var2++) {
            tileCache[var2] = new int[4096];
            for (int var3 = 0; var3 < 4096; var3++) {
                tileCache[var2][var3] = rowTable[var2];
            }
        }
    }

    /**
     * Maps a key code to the Hud index that the menu handlers test, and returns 0 for any code not
     * listed. Codes share indices in pairs, for example 4 and 12 both give 24, and 5, 11 and 18
     * all give 25.
     */
    private static int keyToIndex(int varKey) {
        int var2 = 0;
        switch (varKey) {
        case 1:
        case 8:
            var2 = 21;
            break;
        case 19:
            var2 = 26;
            break;
        case 2:
        case 14:
            var2 = 32;
            break;
        case 3:
        case 10:
            var2 = 23;
            break;
        case 18:
            var2 = 25;
            break;
        case 4:
        case 12:
            var2 = 24;
            break;
        case 5:
        case 11:
            var2 = 25;
        }
        return var2;
    }

    /**
     * Works from the last pressed key rather than the released one, and clears keys on each match
     * so the key is consumed. -1 (no key) keeps progress; any other wrong key resets to 0 without
     * testing whether it starts the sequence again. Completing the sequence flips cheatToggle.
     */
    private static boolean matchCheatA() {
        int var1;
        if ((var1 = lastPressedKey()) == cheatCodeA[cheatIndexA]) {
            clearKeys();
            System.out
                    .println(new StringBuffer().append("key _____________ ")
                            .append(var1).toString());
            if (++cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                cheatToggle = !cheatToggle;
                return true;
            }
        }
        else {
            if (var1 != -1) {
                cheatIndexA = 0;
            }
        }
        return false;
    }

    // advances every key sequence with the last released key; a completed sequence triggers its action
    private static boolean matchCheatB() {
        int _key;
        // Completing sequence B runs command 114 with difficulty + 1. The method returns at the
        // first completed sequence, so the later matchers skip that key.
        if ((_key = lastReleasedKey()) == cheatCodeB[cheatIndexB]) {
            if (++cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                runCommand(114, difficulty + 1, -1, -1, -1);
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexB = 0;
            }
        }
        // Once sequence C is fully matched, the next released key is taken as a choice. 7, 8 and 9
        // set bonus to 1000, 2000 or 3000 and coinsTotal to 100, 200 or 300. Any other key just
        // resets, and the method still returns true.
        if (cheatIndexC == cheatCodeC.length) {
            if (_key != -1) {
                cheatIndexC = 0;
                if(_key==7){
                    Actor2.bonus = 1000;
                    coinsTotal = 100;
                }else if(_key==8){
                    Actor2.bonus = 2000;
                    coinsTotal = 200;
                }else if(_key==9){
                    Actor2.bonus = 3000;
                    coinsTotal = 300;
                }
                return true;
            }
            else {
                return false;
            }
        }
        if (_key == cheatCodeC[cheatIndexC]) {
            cheatIndexC++;
        }
        else {
            if (_key != -1) {
                cheatIndexC = 0;
            }
        }
        // Completing sequence D flips Actor2.cheat.
        if (_key == cheatCodeD[cheatIndexD]) {
            if (++cheatIndexD == cheatCodeB.length) {
                cheatIndexD = 0;
                if (Actor2.cheat) {
                    Actor2.cheat = false;
                }else {
                	Actor2.cheat = true;
                }
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexD = 0;
            }
        }
        // Completing sequence E calls Actor2.tickAll once.
        if (_key == cheatCodeE[cheatIndexE]) {
            if (++cheatIndexE == cheatCodeE.length) {
                cheatIndexE = 0;
                Actor2.tickAll();
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexE = 0;
            }
        }
        if (_key == cheatCodeF[cheatIndexF]) {
            if (++cheatIndexF == cheatCodeF.length) {
                cheatIndexF = 0;
                cheatToggleF = !cheatToggleF;
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexF = 0;
            }
        }
        // Completing sequence G steps debugLevel through 0, 1 and 2, then back to 0.
        if (_key == cheatCodeG[cheatIndexG]) {
            if (++cheatIndexG == cheatCodeG.length) {
                cheatIndexG = 0;
                if (++debugLevel >= 3) {
                    debugLevel = 0;
                }
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexG = 0;
            }
        }
        // Completing this sequence flips debugOverlay.
        if (_key == angleTable[cheatIndexI]) {
            if (++cheatIndexI == cheatCodeG.length) {
                cheatIndexI = 0;
                debugOverlay = !debugOverlay;
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexI = 0;
            }
        }
        if (_key == cheatCodeH[cheatIndexH]) {
            if (++cheatIndexH == cheatCodeH.length) {
                cheatIndexH = 0;
                cheatToggleH = !cheatToggleH;
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexH = 0;
            }
        }
        // Completing sequence J copies altMaxScore into currentScore outside the in-game states,
        // then runs command 178.
        if (_key == cheatCodeJ[cheatIndexJ]) {
            if (++cheatIndexJ == cheatCodeJ.length) {
                cheatIndexJ = 0;
                if (!isInGame())
                    currentScore = altMaxScore;
                runCommand(178, -1, -1, -1, -1);
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexJ = 0;
            }
        }
        return false;
    }

    
    
    /**
     * state 0 prepares the screen: it resets the blink, writes 3 into config[36] and Actor2.level,
     * and saves. State 1 reads a released key. Keys 18, 5 and 11 set cursorX to 4; key 19 plays
     * sequence 10, clears eventFlags[0] and sets the cursor to 3, 6. Both paths request state 4.
     * State 2 paints.
     */
    private void updateTitle(int state) {
        switch (state) {
        case 0:
            setTarget(2, 1, false);
            hudDirty = true;
            dirtyBg = true;
            blinkTimer = 0;
            blinkOn = true;
            config[36] = 3;
            Actor2.level = 3;
            writeSave();
            break;
        case 1:
            int _key;
            if ((_key = lastReleasedKey()) == 18 || _key == 5 || _key == 11) {
                cursorX = 4;
                requestState(4);
            } else if (_key == 19) {
            	audioPlayer.setSequence(10, 1);
        		eventFlags[0] = 0;
            	cursorX = 3;
                cursorY = 6;
            	requestState(4);
            }
            break;
        case 2:
            if (blinkPending) {
                blinkPending = false;
                renderFrame();
                dirtyBg = true;
                hudDirty = true;
            }
            if (dirtyBg) {
                clearPixelBuffer(0x50000000);
                paintBackground(0, 0, screenWidth, screenHeight);
                dirtyBg = false;
            }
            if (hudDirty) {
                hudDirty = false;
            }
            // With frameDelta 50, the timer falls from 500 to 0 over ten frames and flips on the
            // eleventh. Turning off returns early and sets blinkPending, so the next frame renders
            // a full frame and repaints the background.
            if (blinkTimer <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = 500;
                if (!blinkOn) {
                    blinkPending = true;
                    return;
                }
            } else {
                blinkTimer -= frameDelta;
            }
            break;
        }
    }

    /**
     * Same flow as updateMenuB except that entering sets Hud label 9 instead of clearing the Hud.
     * State 1 first unlocks the menu and then tests the released key's Hud index. If that index is
     * visible, the handler either sets screen 18 when screenId is 26, or opens pendingScreen,
     * requests state 6 and plays sound 0. In both cases it locks and enables the menu again.
     * States 4 and 5 hide and show the Hud.
     */
    private static void updateMenuA(int state) {
        switch (state) {
        case 0:
            setTarget(-1, -1, false);
            menu.setEnabled(false);
            menu.setLocked(false);
            Hud.setLabel(getLabel(9), 0);
            break;
        case 1:
            int _index;
            // An unlisted key maps to index 0, so whether Hud entry 0 is visible decides whether
            // that key acts.
            if (Hud.isVisible(_index = keyToIndex(lastReleasedKey()))) {
                if (Player.screenId == 26) {
                    menu.setScreen(18, null);
                } else {
                    menu.openScreen(Player.pendingScreen, 3, 0);
                    requestState(6);
                    playSound(0, 0, true);
                }
                menu.setLocked(true);
                menu.setEnabled(true);
            }
            break;
        case 2:
            Hud.paint(screenGraphics);
            break;
        case 4:
            Hud.setVisible(false);
            break;
        case 5:
            Hud.setVisible(true);
            break;
        }
    }

    /**
     * Entering clears the Hud and sets no label; every other state behaves as in updateMenuA.
     */
    private static void updateMenuB(int state) {
        switch (state) {
        case 0:
            setTarget(-1, -1, false);
            menu.setEnabled(false);
            menu.setLocked(false);
            Hud.clear();
            break;
        case 1:
            int _index;
            if (Hud.isVisible(_index = keyToIndex(lastReleasedKey()))) {
                if (Player.screenId == 26) {
                    menu.setScreen(18, null);
                } else {
                    menu.openScreen(Player.pendingScreen, 3, 0);
                    requestState(6);
                    playSound(0, 0, true);
                }
                menu.setLocked(true);
                menu.setEnabled(true);
            }
            break;
        case 2:
            Hud.paint(screenGraphics);
            break;
        case 4:
            Hud.setVisible(false);
            break;
        case 5:
            Hud.setVisible(true);
            break;
        }
    }

    /**
     * instance is set first so static code can reach this canvas. prevTime and nextFrameTime start
     * equal so the first frame delta is measured from construction. The SceneRenderer created here
     * is not stored.
     */
    CodecConfig(Object var1, Object var2) {
        instance = this;
        lastKey = -1;
        painting = true;
        midlet = (MIDlet) var1;
        display = (Display) var2;
        enterFullScreen();
        keyDefaults = new Hashtable();
        imageCache = new Hashtable();
        imageCache.put(new Integer(48), new Integer(6));
        imageCache.put(new Integer(49), new Integer(7));
        imageCache.put(new Integer(50), new Integer(1));
        imageCache.put(new Integer(51), new Integer(9));
        imageCache.put(new Integer(52), new Integer(3));
        imageCache.put(new Integer(53), new Integer(5));
        imageCache.put(new Integer(54), new Integer(4));
        imageCache.put(new Integer(55), new Integer(13));
        imageCache.put(new Integer(56), new Integer(2));
        imageCache.put(new Integer(57), new Integer(15));
        imageCache.put(new Integer(35), new Integer(17));
        imageCache.put(new Integer(42), new Integer(16));
        imageCache.put(new Integer(-6), new Integer(18));
        imageCache.put(new Integer(-7), new Integer(19));
        keyDefaults.put(new Integer(-5), new Integer(5));
        keyDefaults.put(new Integer(-1), new Integer(1));
        keyDefaults.put(new Integer(-2), new Integer(2));
        keyDefaults.put(new Integer(-3), new Integer(3));
        keyDefaults.put(new Integer(-4), new Integer(4));
        prevTime = System.currentTimeMillis();
        nextFrameTime = prevTime;
        new SceneRenderer();
        menu = new Player();
        putKeyValue(false, 50, 8);
        putKeyValue(false, 52, 10);
        putKeyValue(false, 54, 12);
        putKeyValue(false, 56, 14);
        putKeyValue(false, 53, 11);
        pressedKey = -1;
        releasedKey = -1;
        isRunning = false;
        isReady = true;
        frameCount = 0;
        elapsedTotal = 0;
        exitState = 4;
        mode = 0;
        cursorX = 0;
        cursorY = 2;
        menu.pageIndex = 0;
        menu.setLocked(true);
        menu.setEnabled(true);
        // Any exception from save or archive loading is swallowed and skips the remaining steps of
        // this block. In that case mapLayout stays null; the result of readObject(1) is not kept
        // either way.
        try {
            initSaveData();
            loadSave();
			String archiveName = "/1";
			setArchive(archiveName);
			mapLayout = (int[]) readObject(0);
			readObject(1);
			closeArchive();
        } catch (Exception e) {}
        encoding = "UTF-8";
		images = new Image[2];
		layers = new TileLayer[16];
		int cycleStart = 3;
		cycleIndex = cycleStart;
        debugMode = false;
    }

    /**
     * True only for difficulty 3 or 6, whether or not the canvas has focus.
     */
    public static boolean isInGame() {
    	if(difficulty == 3 || difficulty ==6) {
    		return true;
    	}
    	return false;
    }
    /**
     * Passes when the roll is at most 50, or at most 30 once difficulty2 is nonzero.
     */
    public static boolean rollChance() {
    	if(randomInRange(0, 100) <= (difficulty2 == 0 ? 50 : 30)) {
    		return true;
    	}
    	return false;
    }
    /**
     * True for difficulty 8 and every higher value.
     */
    public static boolean isLateState() {
    	if(difficulty >= 8) {
    		return true;
    	}
    	return false;
    }
    /**
     * Like isInGame, but also requires hasFocus, so losing focus stops the lane-based camera
     * offsets and the catch-up speed logic.
     */
    public static boolean isActiveGame() {
    	if(!hasFocus) {
    		return false;
    	}
    	if(difficulty == 3 || difficulty == 6) {
    		return true;
    	}
    	return false;
    }
    /**
     * True only for difficulty 6, which isInGame and isActiveGame also count as in game.
     */
    public static boolean isPaused() {
    	if(difficulty==6) {
    		return true;
    	}
    	return false;
    }
}
