import javax.microedition.lcdui.Graphics;

/**
 * A game entity: the camera, the player, enemies, pickups, zones and effects. The canvas builds
 * them from the level's actor records, updates them once per play frame, draws them after the
 * tile layers and forwards script commands to them.
 *
 * Actor record (level archive entry 3 through CodecConfig.loadScript; the objects table through
 * CodecConfig.loadObjects, whose other records become templates in list 5): 16-bit little-endian
 * words, read unsigned, records back to back, no count and no terminator.
 *   w0  kind, signed 16 bits: 2 decoration, 4 zone, 5 player, 6 enemy, 7 pickup, 8 spawner,
 *       19 pushable, -4 effect that plays its animation once and goes, -11 the actor of game
 *       state 8 (list 0); any other kind only animates
 *   w1  key, signed 16 bits (-1 = none); findByKey and the scripts look actors up by it
 *   w2  x, w3 y: world position in pixels, the sprite's origin (the feet)
 *   w4  N, the number of words after w4: at least 8 (the canvas's camera record alone has 0)
 *   w5  list: 1 world actor (updated, drawn back to front), 4 zone, 6 zone whose tiles are
 *       drawn over the actors standing in it, 8 solid block (stops the player; its tiles are
 *       drawn over the player behind it), 9 camera blocker; for a template, the list of its copies
 *   w6  flags: 0x1000 enabled (a zone fires, cinematic opcode 25 runs the actor)
 *   w7  sprite: 0..130 the entry of archive "/8" loaded for the level, for kind 5 the character
 *       slot 0 or 1 (archive "/9"); 0xFFFF none
 *   w8  first animation sequence   w9 depth (larger is drawn later)   w10 health (the player's > 0)
 *   w11 width, w12 height: the actor's box in pixels, centred on (x, y)
 *   w13 on: stats[0], stats[1] ... by kind:
 *       4 zone     stats[0]: 0 runs runCommand(100, stats[1], stats[2]) once when the player steps
 *                  in, 1 boxes the camera while it is the focus, 20 only tested by command 176;
 *                  14 stats words (command 126 writes stats[13])
 *       6 enemy    stats[0] damage to the player on contact; 17 stats words (w29 = 1: the
 *                  cinematics leave it under script control)
 *       7 pickup   stats[0] points      8 spawner stats[0] the key of the template it copies
 *       platform (commands 125, 129): stats[0] 0 lets the player through solid blocks, stats[1]
 *                  and stats[2] the lowest and highest y (8.8) of an actor standing on it
 *       command 170 source: stats[0..7] the x, y pairs of the ends of its two spawn edges
 * A layer 1 cell whose attribute has bit 0x80 set is solid.
 */
final class Actor2 {

    // the actor lists by number (see w5), the depth-sorted visible actors of list 1
    static Actor2[] actorBuckets = new Actor2[10];
    static Actor2[] visibleActors = new Actor2[16];
    static int visibleCount;
    // sprite slots of the level ("/8"), character slots ("/9"), their use and load flags; per
    // character slot and module map, the palettes built through that map (bit p: palette p)
    static TileLayer[] levelSprites, characterSprites;
    static boolean[] spriteLoaded, spriteUsed, characterUsed, characterLoaded;
    static int[][] paletteMasks;
    static Actor2 lastPlayer, focus, markedActor, platform, returnPlatform, trackedUnit, activeBoss;
    static SoundEngine markerAnim;
    static int invulnTimer, counter, bonus, level, coins, pickupCount, difficulty, scrollPos, barWidth;
    static int updateCount, paintCount, kills, removedCount, hitCount, frameDelta;
    static boolean paused, cheat, fastForward, isMovingFlag, bannerOn;
    // fields the scripts and the camera set or read; this class itself only resets the lane and
    // boss ones
    static boolean active, active2, alarm, allowDrag, bossActive, bossActive2, bridgeRight, crashed,
            cursorSet, cutscene, debugDraw, enabled, facingRight2, fireHeld, flagZ, linkActive,
            lockedCamera, musicEnabled, paused2, running, scrolling, shiftPending, showHud, soundOn,
            stageActive;
    static int baseSpeed, bossPhase, returnY, cameraStep, cameraTick, countdown2, counter2, laneIndex,
            laneTimer, returnX, lastSlot, linkDuration, linkMode, linkRange, linkSpeed, linkTargetX,
            linkTargetY, mapAnimCount, shiftY, shiftX, stepCount, viewLayer;
    static Actor2[] cars;
    static Object mapField;

    int kind, serial, posX, posY, altitude, depth, facing, state, flags, behaviorFlags, health,
            maxHealth, timer, recoverTimer, pendingDamage, velocityX, screenX, screenY, spriteId,
            variant, animStep, platformKey;
    boolean dead, hidden;
    int[] record, stats, path;
    // worldBox: the box in world pixels; bounds: the same in 8.8 (screen pixels for lists 6 and 8,
    // which the canvas rebuilds every frame)
    int[] worldBox = new int[4], bounds = new int[4];
    SoundEngine sprite;
    Actor2 next, rider;

    // ---- spawning --------------------------------------------------------------------------

    static Actor2 create(int[] f) {
        Actor2 a = new Actor2();
        a.init(f);
        register(a, f.length > 5 ? f[5] : 0);
        return a;
    }

    void init(int[] f) {
        record = f;
        kind = (short) f[0];
        serial = (short) f[1];
        posX = f[2] << 8;
        posY = f[3] << 8;
        if (f.length > 5) {
            flags = f[6];
            spriteId = f[7];
            variant = f[8];
            depth = f[9];
            health = maxHealth = f[10];
            worldBox[0] = f[2] - (f[11] >> 1);
            worldBox[1] = f[3] - (f[12] >> 1);
            worldBox[2] = worldBox[0] + f[11];
            worldBox[3] = worldBox[1] + f[12];
            System.arraycopy(f, 13, stats = path = new int[f.length - 13], 0, f.length - 13);
            // the level's sprites are loaded after its records (loader steps 10 to 142)
            if (spriteUsed != null && spriteId < 131) {
                (kind == 5 ? characterUsed : spriteUsed)[spriteId] = true;
            }
        }
    }

    static void resetScript() {
        clearAll();
        init();
        lastPlayer = null;
        CodecConfig.collectedCount = CodecConfig.collectableTotal = 0;
    }

    /**
     * The first player record becomes the canvas's playerSprite, the last one lastPlayer; the
     * camera starts centred on the player and follows it.
     */
    static void finishScript() {
        Actor2 camera = CodecConfig.player;
        CodecConfig.maxScore = 0;
        for (int l = 0; l < actorBuckets.length; l++) {
            for (Actor2 a = actorBuckets[l]; a != null && l != 5; a = a.next) {
                if (a.kind == 5) {
                    CodecConfig.playerSprite = a;
                    lastPlayer = lastPlayer == null ? a : lastPlayer;
                }
                if (a.kind == 6 || a.kind == 7) {
                    CodecConfig.maxScore++;
                }
                if (a.kind == 7) {
                    CodecConfig.collectableTotal++;
                }
                if (a.kind == 8) {
                    markTemplateUsed((short) a.serial, (short) -1, (short) a.stats[0]);
                }
            }
        }
        // the results divide by altMaxScore outside the in-game levels
        CodecConfig.altMaxScore = CodecConfig.maxScore;
        if (CodecConfig.playerSprite != null) {
            camera.posX = CodecConfig.playerSprite.posX - (CodecConfig.screenWidth << 7);
            camera.posY = CodecConfig.playerSprite.posY - (CodecConfig.screenHeight << 7);
        }
        SoundEngine.setScroll(1, camera.posX + 128 >> 8, camera.posY + 128 >> 8);
        CodecConfig.paused = true;
    }

    /**
     * Cinematic opcode 25 at parse time: actor engine will spawn template key, so the template's
     * sprite is loaded with the level.
     */
    static void markTemplateUsed(short engine, short entry, short key) {
        Actor2 t = findInList(key, 5);
        if (t != null && t.spriteId < 131) {
            spriteUsed[t.spriteId] = true;
        }
    }

    /** Level build: every actor gets its sprite, now that the sprites are loaded. */
    static void createSprites() {
        for (int l = 0; l < actorBuckets.length; l++) {
            for (Actor2 a = actorBuckets[l]; a != null && l != 5; a = a.next) {
                if (a.spriteId < 131 && a.sprite == null) {
                    a.createSprite();
                    a.changeState(0);
                }
            }
        }
    }

    /** Level build: places every actor on the screen before the first frame. */
    static void placeAll() {
        for (int l = 0; l < actorBuckets.length; l++) {
            for (Actor2 a = actorBuckets[l]; a != null; a = a.next) {
                a.updatePosition();
            }
        }
    }

    static void resetWorld() {
        init();
    }

    /** A kind is a weapon kind when the objects table has a weapon row for it. */
    static boolean isWeaponKind(int k) {
        return CodecConfig.weaponStats != null && k >= 0 && k < CodecConfig.weaponStats.length
                && CodecConfig.weaponStats[k][0] != 0;
    }

    /** Spawns a copy of template key (list 5) at x, y (8.8) in the given state. */
    void spawn(int key, int x, int y, int newState) {
        Actor2 t = findInList(key, 5);
        if (t != null) {
            Actor2 a = create(t.record);
            a.serial = CodecConfig.entityIds++;
            a.posX = x;
            a.posY = y;
            if (a.spriteId < 131) {
                a.createSprite();
            }
            a.changeState(newState);
            a.updatePosition();
        }
    }

    void spawnGroup(short key, int unused, int[] states) {
        spawn(key, posX, posY, states.length > 1 ? states[0] : 0);
    }

    void startSpawn() {
        spawn(stats[0], posX, posY, 0);
    }

    void createSprite() {
        sprite = new SoundEngine(kind == 5 ? characterSprites[spriteId] : levelSprites[spriteId], screenX, screenY);
        sprite.setSequence(variant, kind == -4 ? 1 : -1);
    }

    void attachAnim(int sequence) {
        sprite.setSequence(sequence, -1);
    }

    static void fromArray(int[] h) {
        create(new int[] {h[0], h[1], h[2], h[3], 0});
    }

    /** The actor that runs game state 8, made by fromArray. */
    static Actor2 getRunner() {
        for (Actor2 a = actorBuckets[0]; a != null; a = a.next) {
            if (a.kind == -11) {
                return a;
            }
        }
        return null;
    }

    // ---- lists and lookup -------------------------------------------------------------------

    static void register(Actor2 a, int list) {
        a.next = actorBuckets[list];
        actorBuckets[list] = a;
    }

    void unlink() {
        for (int l = 0; l < actorBuckets.length; l++) {
            if (actorBuckets[l] == this) {
                actorBuckets[l] = next;
                return;
            }
            for (Actor2 a = actorBuckets[l]; a != null; a = a.next) {
                if (a.next == this) {
                    a.next = next;
                    return;
                }
            }
        }
    }

    static Actor2 findInList(int key, int list) {
        for (Actor2 a = actorBuckets[list]; a != null; a = a.next) {
            if (a.serial == key) {
                return a;
            }
        }
        return null;
    }

    static Actor2 findByKey(int key) {
        for (int l = 0; l < actorBuckets.length; l++) {
            Actor2 a = findInList(key, l);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /** Command 122: puts actor key at x, y (8.8). */
    static Actor2 placeByKey(int key, int x, int y) {
        Actor2 a = findByKey(key);
        if (a != null) {
            a.posX = x;
            a.posY = y;
        }
        return a;
    }

    /** Empties every list but the templates. */
    static void clearAll() {
        for (int l = 0; l < actorBuckets.length; l++) {
            actorBuckets[l] = l == 5 ? actorBuckets[5] : null;
        }
        visibleCount = 0;
    }

    static void init() {
        focus = markedActor = platform = returnPlatform = trackedUnit = null;
        invulnTimer = counter = 0;
    }

    /** Removes the actors whose kind was set to -1. */
    static void pruneRemoved() {
        for (int l = 0; l < actorBuckets.length; l++) {
            for (Actor2 a = actorBuckets[l]; a != null; a = a.next) {
                if (a.kind == -1) {
                    a.unlink();
                    removedCount++;
                    focus = focus == a ? null : focus;
                    platform = platform == a ? null : platform;
                }
            }
        }
    }

    /** Sorts the list by depth, then by y, back to front. */
    static void sortByDepth(int list) {
        Actor2 sorted = null;
        for (Actor2 a = actorBuckets[list], n; a != null; a = n) {
            n = a.next;
            if (sorted == null || a.depth < sorted.depth || a.depth == sorted.depth && a.posY < sorted.posY) {
                a.next = sorted;
                sorted = a;
            } else {
                Actor2 p = sorted;
                while (p.next != null && (p.next.depth < a.depth || p.next.depth == a.depth && p.next.posY <= a.posY)) {
                    p = p.next;
                }
                a.next = p.next;
                p.next = a;
            }
        }
        actorBuckets[list] = sorted;
    }

    static void buildVisible(int list) {
        visibleCount = 0;
        for (Actor2 a = actorBuckets[list]; a != null; a = a.next) {
            if (!a.dead && !a.hidden) {
                if (visibleCount == visibleActors.length) {
                    Actor2[] t = new Actor2[visibleCount * 2];
                    System.arraycopy(visibleActors, 0, t, 0, visibleCount);
                    visibleActors = t;
                }
                visibleActors[visibleCount++] = a;
            }
        }
    }

    // ---- sprites of the level ---------------------------------------------------------------

    static void initSpriteTables() {
        levelSprites = new TileLayer[131];
        spriteLoaded = new boolean[131];
        spriteUsed = new boolean[131];
        characterSprites = new TileLayer[2];
        characterUsed = new boolean[2];
        characterLoaded = new boolean[2];
        paletteMasks = new int[2][10];
        // the particle of command 170 and the three helper actors of the level build
        spriteUsed[2] = spriteUsed[127] = spriteUsed[129] = spriteUsed[130] = true;
    }

    /** Loader steps 10 to 140: sprite slot i from the open archive "/8", if the level uses it. */
    static boolean loadSprite(int i) {
        if (spriteUsed[i]) {
            levelSprites[i] = CodecConfig.createWidget(i, 1, true, true);
            spriteLoaded[i] = true;
        }
        return spriteUsed[i];
    }

    /** Loader steps 141, 142: character slot s from the open archive "/9", if a player uses it. */
    static boolean loadCharacter(int s) {
        if (characterUsed[s] && characterSprites[s] == null) {
            characterSprites[s] = CodecConfig.createWidget(s, 1, true, false);
            characterLoaded[s] = true;
        }
        return characterSprites[s] != null;
    }

    static void releaseTables() {
        for (int i = 0; i < 131; i++) {
            if (levelSprites[i] != null) {
                levelSprites[i].release();
            }
        }
        // slot 0 is the title's character sprite, which stays loaded
        if (characterSprites[1] != null) {
            characterSprites[1].release();
        }
        initSpriteTables();
    }

    boolean usesCharacterSprite() {
        return sprite != null && (sprite.tileLayer == characterSprites[0] || sprite.tileLayer == characterSprites[1]);
    }

    // ---- per-frame update -------------------------------------------------------------------

    static void countDownTimers() {
        if (invulnTimer > 0) {
            invulnTimer -= CodecConfig.frameDelta;
        }
        if (counter > 0) {
            counter -= CodecConfig.frameDelta;
        }
    }

    static void updateObjects() {
        for (int l = 0; l < actorBuckets.length; l++) {
            for (Actor2 a = actorBuckets[l]; a != null && l != 5; a = a.next) {
                if (!a.dead) {
                    a.update();
                }
            }
        }
    }

    /** One frame of this actor: animation, its kind's rules, its screen position. */
    void update() {
        Actor2 p = CodecConfig.playerSprite;
        int dt = CodecConfig.frameDelta;
        updateCount++;
        if (sprite != null) {
            sprite.advance(dt);
        }
        if (timer > 0) {
            timer -= dt;
        }
        boolean touched = p != null && p != this && !p.dead && p.state != 2 && pointInRect(p.posX >> 8, p.posY >> 8, worldBox);
        if ((flags & 0x8000) == 0) {
            switch (kind) {
                case 4:
                    if (touched && (flags & 0x5000) == 0x1000 && stats[0] != 20) {
                        flags |= 0x4000;
                        if (stats[0] == 1) {
                            focus = this;
                        } else {
                            CodecConfig.runCommand(100, stats[1], stats[2], -1, -1);
                        }
                    }
                    break;
                case 5:
                    if (this != p) {
                        break;
                    }
                    if (state == 2) {
                        // the canvas ends the game when state 3 finds sequence 222 or 223
                        if ((sprite == null || sprite.isFinished()) && CodecConfig.gameState != 3 && !CodecConfig.gameOver) {
                            CodecConfig.setGameState(3);
                        }
                        break;
                    }
                    if (pendingDamage > 0 && invulnTimer <= 0) {
                        applyHit(pendingDamage);
                        pendingDamage = 0;
                    }
                    if (state == 102 && timer <= 0 || state == 63 && (sprite == null || sprite.isFinished())) {
                        changeState(0);
                    }
                    if (state == 115) {
                        // game state 7: walk to the target of command 159, then back to the state before
                        Actor2 t = CodecConfig.targetSprite;
                        facing = t.posX < posX ? 1 : 0;
                        moveTo(t.posX, t.posY, 100 << 8);
                        if (posX == t.posX && posY == t.posY) {
                            changeState(0);
                            CodecConfig.setGameState(CodecConfig.previousState);
                        }
                    }
                    if (state != 0 || CodecConfig.gameState != 0) {
                        break;
                    }
                    int dx = CodecConfig.isDeviceKey(8256) ? 1 : CodecConfig.isDeviceKey(4112) ? -1 : 0;
                    int dy = CodecConfig.isDeviceKey(2304) ? 1 : CodecConfig.isDeviceKey(1028) ? -1 : 0;
                    int step = (100 << 8) * dt >> 10;
                    facing = dx < 0 ? 1 : dx > 0 ? 0 : facing;
                    velocityX = dx * (100 << 8);
                    // each axis moves on its own, so the player slides along a wall
                    for (int axis = 0; axis < 2; axis++) {
                        int x = posX + (axis == 0 ? dx * step : 0);
                        int y = posY + (axis == 1 ? dy * step : 0);
                        int[] map = SoundEngine.layerAttributes[1];
                        boolean solid = x < 0 || y < 0 || x >> 12 >= map[2] || y >> 12 >= map[3]
                                || (SoundEngine.getTileFlags(1, x >> 12, y >> 12) & 0x80) != 0;
                        for (Actor2 b = platform != null && platform.stats[0] == 0 ? null : actorBuckets[8]; b != null; b = b.next) {
                            solid |= !b.dead && pointInRect(x >> 8, y >> 8, b.worldBox);
                        }
                        if (!solid) {
                            posX = x;
                            posY = y;
                        }
                    }
                    if (sprite != null) {
                        sprite.setSequence((dx | dy) != 0 ? 146 + facing : 1 + facing, -1);
                    }
                    if (CodecConfig.isKeyPressed(5) || CodecConfig.isKeyPressed(11)) {
                        // attack: every enemy up to 40 pixels ahead on about the same line is hit
                        changeState(63);
                        for (Actor2 e = actorBuckets[1]; e != null; e = e.next) {
                            int ahead = facing == 1 ? posX - e.posX : e.posX - posX;
                            if (e.kind == 6 && !e.dead && ahead >= 0 && ahead <= 40 << 8 && Math.abs(e.posY - posY) <= 5888) {
                                e.applyHit(1);
                            }
                        }
                    }
                    break;
                case 6:
                    if (touched && timer <= 0 && invulnTimer <= 0) {
                        p.applyHit(stats[0]);
                    }
                    break;
                case 7:
                    if (touched) {
                        CodecConfig.playerHealth += stats[0];
                        CodecConfig.collectedCount++;
                        CodecConfig.currentScore++;
                        kind = -1;
                    }
                    break;
                case 19:
                    posX += velocityX * dt >> 10;
                    velocityX = velocityX * 7 / 8;
                    break;
                case -11:
                    // the levels from 8 on start in game state 8; with no game of its own the
                    // runner hands play to state 0
                    if (CodecConfig.gameState == 8) {
                        CodecConfig.setGameState(0);
                    }
                    break;
                case -4:
                    if (sprite == null || sprite.isFinished()) {
                        kind = -1;
                    }
                    break;
                case -10:
                    // the particle of command 170 flies until it reaches its landing y
                    posX += stats[1] * dt >> 10;
                    posY += stats[0] * dt >> 10;
                    if (stats[0] >= 0 ? posY >= stats[2] : posY <= stats[2]) {
                        kind = -1;
                    }
                    break;
            }
        }
        updatePosition();
    }

    /** Recomputes the box and the screen position from posX, posY and altitude. */
    void updatePosition() {
        int w = worldBox[2] - worldBox[0];
        int h = worldBox[3] - worldBox[1];
        worldBox[0] = (posX >> 8) - (w >> 1);
        worldBox[1] = (posY >> 8) - (h >> 1);
        worldBox[2] = worldBox[0] + w;
        worldBox[3] = worldBox[1] + h;
        for (int i = 0; i < 4; i++) {
            bounds[i] = worldBox[i] << 8;
        }
        screenX = toScreenX(posX);
        screenY = toScreenY(posY - altitude);
        if (sprite != null) {
            sprite.frameX = screenX;
            sprite.frameY = screenY;
        }
    }

    static void stopMovement() {
        for (int l = 0; l < actorBuckets.length; l++) {
            for (Actor2 a = actorBuckets[l]; a != null; a = a.next) {
                a.velocityX = 0;
            }
        }
        if (CodecConfig.playerSprite != null && CodecConfig.playerSprite.state == 0) {
            CodecConfig.playerSprite.changeState(0);
        }
    }

    /** Command 185: enemies more than a screen away from the view are removed. */
    static void killFarEntities() {
        for (Actor2 a = actorBuckets[1]; a != null; a = a.next) {
            if (a.kind == 6 && (Math.abs(a.screenX - (CodecConfig.screenWidth >> 1)) > CodecConfig.screenWidth
                    || Math.abs(a.screenY - (CodecConfig.screenHeight >> 1)) > CodecConfig.screenHeight)) {
                a.kind = -1;
            }
        }
    }

    /** Cheat: every enemy is struck down. */
    static void strikeEnemies() {
        for (Actor2 a = actorBuckets[1]; a != null; a = a.next) {
            if (a.kind == 6) {
                a.strike();
            }
        }
    }

    /** Leaving or building a late level: no lane, no boss. */
    static void reset() {
        laneIndex = lastSlot = -1;
        bossPhase = 0;
        bossActive = paused2 = false;
    }

    static void startStage() {
        laneIndex = 0;
    }

    // ---- camera -----------------------------------------------------------------------------

    /** Moves toward x, y (8.8) by at most speed * frameDelta / 1024 on each axis. */
    void moveTo(int x, int y, int speed) {
        int step = speed * CodecConfig.frameDelta >> 10;
        posX += Math.max(-step, Math.min(step, x - posX));
        posY += Math.max(-step, Math.min(step, y - posY));
    }

    /** Command 120: the camera leaves the zone's box; false also disables the zone. */
    void endChase(boolean keep) {
        focus = null;
        if (!keep) {
            flags &= ~0x1000;
        }
    }

    static int toScreenX(int x) {
        return (x + 128 >> 8) - SoundEngine.layerAttributes[1][13];
    }

    static int toScreenY(int y) {
        return (y + 128 >> 8) - SoundEngine.getScrollY(1);
    }

    static boolean pointInRect(int x, int y, int[] r) {
        return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    /** The HUD warns while the platform the player is on is off the screen. */
    static void updatePlatform() {
        if (platform != null) {
            platform.hidden = platform.screenX < 0 || platform.screenX > CodecConfig.screenWidth
                    || platform.screenY < 0 || platform.screenY > CodecConfig.screenHeight;
        }
    }

    // ---- drawing ----------------------------------------------------------------------------

    /** The background, the tile layers, then the visible actors back to front. */
    static void drawScene() {
        Graphics g = CodecConfig.screenGraphics;
        if (CodecConfig.backdropImage != null) {
            // outside the game levels the back layer is a prerendered page that wraps sideways
            g.drawImage(CodecConfig.backdropImage, -CodecConfig.backdropX, -CodecConfig.backdropY, 20);
            g.drawImage(CodecConfig.backdropImage, CodecConfig.backdropWidth - CodecConfig.backdropX, -CodecConfig.backdropY, 20);
        }
        SoundEngine.renderLayers(g, 0, 0, 0);
        SoundEngine.renderLayers(g, 0, 0, 3);
        SoundEngine.renderLayers(g, 0, 0, 1);
        for (int i = 0; i < visibleCount; i++) {
            if ((visibleActors[i].flags & 0x100) == 0) {
                visibleActors[i].paint();
            }
        }
    }

    /** Actors flagged 0x100 (the particles of command 170) are drawn over the scene. */
    static void drawOverlayActors() {
        for (Actor2 a = actorBuckets[1]; a != null; a = a.next) {
            if ((a.flags & 0x100) != 0 && !a.dead) {
                a.paint();
            }
        }
    }

    /** Draws the sprite, then the tiles of the zones in front of it over it. */
    void paint() {
        if (hidden || sprite == null) {
            return;
        }
        sprite.render();
        paintCount++;
        int w = worldBox[2] - worldBox[0] >> 1;
        int[] box = {screenX - w, screenY - worldBox[3] + worldBox[1], screenX + w, screenY};
        CodecConfig.collideAt(box[0], box[1], box[2], box[3], false, this);
        CodecConfig.collideRects(box, true, this);
    }

    /** collideRects redraws tiles over an actor: the whole screen is the clip. */
    static void refreshFrameGraphics() {
        CodecConfig.setClip(CodecConfig.screenGraphics, 0, 0, CodecConfig.screenWidth, CodecConfig.screenHeight);
    }

    // ---- commands and states ----------------------------------------------------------------

    /**
     * Script commands: 10 re-arms a zone, 11 enables, 12 disables, 20/21 wake or put to sleep,
     * 22/23 hand the actor to a script and back, 24 removes it, 25 sets its depth. Other
     * commands do nothing.
     */
    void onCommand(int command, int value, int unused) {
        switch (command) {
            case 10: flags &= ~0x4000; break;
            case 11: flags = flags & ~0x4000 | 0x1000; break;
            case 12: flags &= ~0x1000; break;
            case 20: dead = false; break;
            case 21: dead = true; break;
            case 22: flags |= 0x8000; break;
            case 23: flags &= ~0x8000; break;
            case 24: kind = -1; break;
            case 25: depth = value; break;
        }
    }

    /**
     * Sets the state and its animation. The player: 0 stand (1 + facing), 2 die (222 + facing,
     * once), 63 attack (3 + facing, once), 115 walk (146 + facing), 101 and 131 the variant; other
     * states keep the running animation. Other kinds play their variant.
     */
    void changeState(int s) {
        state = s;
        timer = 0;
        int seq = kind != 5 || s == 101 || s == 131 ? variant : s == 0 ? 1 + facing : s == 2 ? 222 + facing
                : s == 63 ? 3 + facing : s == 115 ? 146 + facing : -1;
        if (sprite != null && seq >= 0) {
            sprite.setSequence(seq, s == 2 || s == 63 ? 1 : -1);
        }
    }

    /** Sets the state and leaves the animation as it is. */
    void setStateOnly(int s) {
        state = s;
        timer = 0;
    }

    void stopInState(int s) {
        velocityX = 0;
        changeState(s);
    }

    void queueIdle() {
        changeState(0);
    }

    /** Plays sequence seq loops times for time milliseconds (command 165's revival). */
    void playSequence(int time, int seq, int loops) {
        timer = time;
        sprite.setSequence(seq, loops);
    }

    void applyHit(int damage) {
        if (this == CodecConfig.playerSprite && cheat) {
            return;
        }
        health -= damage;
        hitCount++;
        if (this == CodecConfig.playerSprite) {
            invulnTimer = 500;
        }
        if (health <= 0) {
            health = 0;
            if (kind == 5) {
                changeState(2);
            } else {
                if (kind == 6) {
                    kills++;
                    CodecConfig.currentScore++;
                }
                kind = -1;
            }
        }
    }

    /** Pushes the actor by dx, dy pixels; a delayed hit lands once invulnerability is over. */
    void applyHitWithDelay(int damage, int dx, int dy, boolean delayed) {
        posX += dx << 8;
        posY += dy << 8;
        if (delayed) {
            pendingDamage = damage;
        } else {
            applyHit(damage);
        }
    }

    void strike() {
        applyHit(health);
    }

    /** Command 148 on kind 19: a push of v (8.8 per second) to the left or the right. */
    void applyImpulse(int v, boolean left) {
        velocityX = left ? -v : v;
    }

    void adjustHeight(int h) {
        altitude = h;
    }

    void detachRider() {
        rider = null;
    }

    static void releaseAll() {
        if (CodecConfig.playerSprite != null) {
            CodecConfig.playerSprite.detachRider();
        }
        platform = null;
    }

    // ---- keys: the canvas's key slots (1 up, 2 down, 3 left, 4 right, 6 + d the digit d) ----

    static int slotUp() { return 1; }
    static int slotNum2() { return 8; }
    static int slotRight() { return 4; }
    static int slotNum6() { return 12; }
    static int slotLeft() { return 3; }
    static int slotNum4() { return 10; }
    static int slotNum1() { return 7; }
    static int slotDown() { return 2; }
    static int slotNum8() { return 14; }
    static int slotNum3() { return 9; }
    static int slotNum7() { return 13; }
    static int slotNum9() { return 15; }
}
