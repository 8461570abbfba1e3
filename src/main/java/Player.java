/**
 * Runs the menu screens: it builds a linked list of entries from a scene's script bytes, turns the
 * last released key into action flags, moves the cursor, and calls each entry's update and render.
 * loadScene replaces the list and resets the per-scene flags, and it must run before updateScene
 * or renderEntries has anything to walk. updateScene is the per-frame driver. It reads input,
 * handles cancel, back and hint, updates the entries, and then runs the flow selected by
 * CodecConfig.screenState: the title sequence, the main menu slide-in, the unlock screen, the results
 * screen, the help pages and the ending. onAction maps action ids to scene loads, save changes or
 * Game state requests. Actions that hand control to the game clear updating and inputEnabled so
 * this class stops processing. The static fields (firstRun, deltaStep, slotOrder, the scroll
 * position, savedLevel) outlive single scenes and are shared by all these paths.
 */
public final class Player {

	// entities
	private MenuEntry[] entries;		// all root entries of the scene
	/**
	 * When false, updateScene returns at once. Every action that hands control to another game
	 * state clears it.
	 */
	private boolean inputEnabled;
	/**
	 * Gates renderEntries. It is set together with inputEnabled after each scene load.
	 */
	private boolean updating;
	/**
	 * Number of separate entry lists. The constructor sets it to 1, and every call in this class
	 * uses root 0.
	 */
	private int rootCount;
	/**
	 * Counts loaded items whose index is 0 or more. With labelCount it bounds the cursor in
	 * clampCursor.
	 */
	private int activeCount;		// selectable item entries
	/**
	 * Counts loaded labels whose index is 0 or more; this is the bound clampCursor uses when
	 * called with true.
	 */
	private int labelCount;			// selectable label entries
	/**
	 * Holds the index of the selected entry, as matched by findByIndex. In the main menu it holds
	 * the row (0 to 3) inside the visible window instead.
	 */
	public int cursor;
	/**
	 * Id of the loaded scene. Static, and switched on throughout to pick per-scene behaviour.
	 */
	public static int sceneType;
	/**
	 * Wraps within 0 to 3 and selects which of the four unlock flags, labels and images the unlock
	 * screen shows.
	 */
	public int menuColumn = 0;		// selected column on the unlock screen

	// action
	private int pageIndex = 0;		// current help page
	/**
	 * True for one update only when key 18, 5 or 11 was released and the scene has a
	 * confirm-capable entry.
	 */
	public boolean confirmPressed;
	/**
	 * Set by loadScene when an item has action 0 or a label has action 0. The unlock and results
	 * screens also force it on.
	 */
	private boolean confirmEnabled;
	/**
	 * Like confirmPressed, this is recomputed from lastKey on every updateScene. It is true on a
	 * release of key 19 only when cancelEnabled is set.
	 */
	private boolean cancelPressed;
	private boolean cancelEnabled;
	/**
	 * Shares key 18 with confirmPressed, so a single release can set both. It only counts when
	 * backEnabled is set.
	 */
	private boolean backPressed;
	private boolean backEnabled;
	/**
	 * Shares key 19 with cancelPressed, and it only counts when hintEnabled is set.
	 */
	private boolean hintPressed;
	private boolean hintEnabled;
	/**
	 * Left and right are not gated by any scene flag, so any scene may read them.
	 */
	private boolean rightPressed;
	private boolean leftPressed;

	/**
	 * The label loaded with message 36. Actions 14 and 23 rewrite its text after changing the
	 * mode, so it must have been loaded before those actions run.
	 */
	private static MenuEntry soundEntry;

	// cache
	private boolean needsRebuild;

	// results screen timer
	public boolean timerActive;
	/**
	 * When true, confirm on the results screen opens the ending scene instead of advancing to the
	 * next level.
	 */
	public boolean finalLevel;
	/**
	 * Milliseconds the results screen keeps its entries hidden. It is counted down by
	 * CodecConfig.frameDelta while timerActive is set.
	 */
	public int timer;

	// scenes
	private static int stage;        		// temporal state for title screen
	/**
	 * Code of the key released in the current update. It is set to -1 after every scene load so a
	 * stale key is not acted on.
	 */
	private static int lastKey;         	// for menu screens
	/**
	 * Scene scripts indexed by scene id. Every loadScene call in this class passes this array.
	 */
	public static byte[][] scripts;
	/**
	 * While true, the main menu rows slide in frame by frame and ignore scroll keys. It stays
	 * false once the slide finishes, so the slide runs only once per run.
	 */
	public static boolean firstRun = true;

	// per-step vertical offsets of the main menu rows
	private static int[] deltas4 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 40, 40, 40, 40, -3, 0, 0, 0, 0,
			0, 0, 0, 0, 1, 2, 0, 0, 0, 0, -38, 8};

	/**
	 * Row i of the slide-in adds entry deltaStep of table i to its y each frame. Starting from y 0
	 * after resetPositions, the sums place rows 0 to 3 at 185, 219, 253 and 287, which is 34
	 * apart. Row 4 is not reset, so it moves by a net 160.
	 */
	private static int[] deltas0 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 40, 40, 40, 40, 40, -3, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 1, 0, 1, 0, 0, 0, 0, -24, 5};

	private static int[] deltas1 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 40, 40, 40, 40, 40, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -10, 2};

	private static int[] deltas2 = {0, 0, 0, 0, 0, 15, 40, 40, 40, 40, 40, 40, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, -1, 0, -1, 0, 0, 0, 0, 5, -2};

	private static int[] deltas3 = {0, 40, 40, 40, 40, 40, 40, 40, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, -1, -2, 0, 0, 0, 0, 18, -5};

	/**
	 * All five tables are 39 entries long, so this is 38 and serves as the stop index for the
	 * slide.
	 */
	private static int lastDeltaIndex = deltas0.length - 1;
	/**
	 * Starts at -1 because it is incremented before use, so the first frame reads index 0.
	 */
	private static int deltaStep = -1;

	// levels
	private static int savedLevel = 0;
	/**
	 * Label id for each main menu slot. The last entry (slot 10) is used only as a replacement for
	 * slot 0 when saveData[9] is positive.
	 */
	private static int[] labelIds = {4, 14, 16, 43, 123, 29, 35, 39, 40, 44, 13};

	/**
	 * Action id that action 30 runs for each slot, in step with labelIds. For example, slot 5 maps
	 * to action 3, which loads scene 25.
	 */
	private static int[] slotActions = {28, 9, 10, 26, 35, 3, 4, 25, 24, 5, 8};

	/**
	 * Evaluates to 10, the index of the spare last slot; it is also the most rows the list can
	 * show.
	 */
	private static int slotCount = labelIds.length - 1;

	/**
	 * Maps a position in the scrolling list to a slot index into labelIds and slotActions. It exists
	 * only while scene 3 is loaded and is null otherwise.
	 */
	private static int[] slotOrder;
	/**
	 * Length of slotOrder, which is 8, 9 or 10 depending on which optional slots are shown.
	 */
	private static int visibleSlots;
	/**
	 * Selected position in slotOrder. It stays within 0 to visibleSlots - 1.
	 */
	private static int scrollPos;
	/**
	 * First list position drawn among the four visible rows. The code keeps scrollBase <=
	 * scrollPos <= scrollBase + 3.
	 */
	private static int scrollBase;

	/**
	 * Looked up with a pane's bitmap id during loading. Panes whose bitmap maps to 15 can be
	 * hidden.
	 */
	public static final int[] spriteResources = {0, -1, 8, 9, 10, 11, 12, 13, 14, 0, 4, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
			26, 27, 28, 29, -1, -1, -1, -1, 30, 31, 32};

	// scene to return to on cancel
	private static int[] cancelScenes = {-1, -1, -1, -1, -1, -1, 3, 13, 3, 4, 4, 4, -1, 3, 3, 3, 3, 4, -1, -1, -1, -1, -1, 8, 3,
			3, -1, -1, -1, -1, 25};

	// index state
	public int menuState = -1;
	/**
	 * Step of the menu flow under screenState 6: 0 loads the main menu, then 1 runs the slide-in.
	 * Action 18 and title step 10 set it back to 0.
	 */
	public int subState = -1;
	/**
	 * Milliseconds left in the current title sequence step, counted down by CodecConfig.frameDelta.
	 */
	private int countdown = 0;	// ms

	/**
	 * Starts with one empty root. Rendering is a no-op until loadScene fills it, because updating
	 * starts false.
	 */
	public Player() {
		rootCount = 1;
		allocateRoots();
	}

	/**
	 * Walks the list from the root through next and returns the first entry whose scriptId (its
	 * script id) equals index, or null. Many callers dereference the result directly, so the
	 * loaded scene must contain the ids they ask for.
	 */
	public final MenuEntry findEntry(int index, int indexRoot) {

		MenuEntry entry = entries[indexRoot];
		while (entry != null) {
			if (entry.scriptId == index) {
				return entry;
			}
			entry = entry.next[indexRoot];
		}
		return null;
	}

	/**
	 * Always walks root 0, whatever indexRoot is, and matches entry.index, the number the cursor
	 * refers to. Entries that loading gave index -1 are never matched for a cursor of 0 or more.
	 */
	private MenuEntry findByIndex(int index, int indexRoot) {
		MenuEntry entry = entries[0];
		while (entry != null) {
			if (entry.index == index) {
				return entry;
			}
			entry = entry.next[0];
		}
		return null;
	}

	private void allocateRoots() {
		entries = new MenuEntry[rootCount];
	}

	// Tree list functions
	private void addEntry(MenuEntry entry, int indexRoot) {
		if (entries[indexRoot] == null) {
			entries[indexRoot] = entry;
			return;
		}
		MenuEntry last = entries[indexRoot];
		for (; last.next[indexRoot] != null; last = last.next[indexRoot]) {
			;
		}
		last.next[indexRoot] = entry;
		entry.previous[indexRoot] = last;
		entry.next[indexRoot] = null;
	}

	// Entry enable and update state
	public final void setInputEnabled(boolean v) {
		inputEnabled = v;
	}

	public final void setUpdating(boolean v) {
		updating = v;
	}

	public final boolean isInputEnabled() {
		return inputEnabled;
	}

	public final boolean isUpdating() {
		return updating;
	}

	// Entry management
	private MenuEntry newEntry() {
		return new MenuEntry(this);
	}

	/**
	 * Replaces the current list with the entries of scene newSceneID, recomputes the selectable
	 * counts and action flags, clears pending input and then applies per-scene fixes. Callers that
	 * want a different start selection set cursor after this returns.
	 */
	public final void loadScene(byte[][] scenes, int newSceneID, int oldSceneID) {

		// cancelScenes holds -1 for scenes with no cancel target, so a cancel from those scenes does
		// nothing here.
		if (newSceneID < 0) {
			return;
		}

		// reset entry counting variables
		activeCount = 0;
		labelCount = 0;
		cursor = 0;

		sceneType = newSceneID;
		confirmEnabled = false;
		cancelEnabled = false;
		backEnabled = false;
		hintEnabled = false;

		// slot
		boolean moreGames = false;
		boolean extraGames = false;
		// Builds the main menu list. Slot 3 is shown only when the flag is set and slot 4 only in
		// half mode with saveData[0] equal to 4. With neither, visibleSlots is 10 - 1 - 1 = 8 and
		// the order is 0,1,2,5,6,7,8,9. With only the flag it is 0,1,2,3,5,...,9.
		if (sceneType == 3) {
			moreGames = Hud.isFlagSet();
			extraGames = Hud.isHalfMode()
					&& CodecConfig.saveData[0] == 4;
			cursor = scrollPos = (scrollBase = 0);
			visibleSlots = moreGames ? slotCount : (slotCount - 1);
			visibleSlots = extraGames ? visibleSlots : (visibleSlots - 1);
			slotOrder = new int[visibleSlots];
			for (int i = 0; i < visibleSlots; i++) {
				if (!moreGames && !extraGames) {
					if (i > 2) {
						slotOrder[i] = i + 2;
					} else {
						slotOrder[i] = i;
					}
				} else if (moreGames && !extraGames) {
					if (i > 3) {
						slotOrder[i] = i + 1;
					} else {
						slotOrder[i] = i;
					}
				} else if (!moreGames && extraGames) {
					if (i > 2) {
						slotOrder[i] = i + 1;
					} else {
						slotOrder[i] = i;
					}
				} else {
					slotOrder[i] = i;
				}
			}
			// The first row becomes the spare slot 10 instead of slot 0 when saveData[9] is
			// positive.
			slotOrder[0] = (CodecConfig.saveData[9] > 0) ? slotCount : 0;
		} else {
			slotOrder = null;
		}

		// In scenes 23 and 24, items with index above 0 become unselectable unless saveData[8]
		// equals 1.
		boolean gameCompleted = true;
		if (newSceneID == 24
				|| newSceneID == 23) {
			gameCompleted = CodecConfig.saveData[8] == 1;
		}

		// clean tree and reset root entries
		for (int indexRoot = 0; indexRoot < rootCount; indexRoot++) {
			for (MenuEntry entry = entries[indexRoot]; entry != null;) {
				MenuEntry next = entry.next[indexRoot];
				entry.menu = null;
				entry.text = null;
				entry = next;
			}
			entries[indexRoot] = null;
		}

		allocateRoots();

		// Lets the entry loop in updateScene notice that an entry's update replaced the whole
		// scene.
		needsRebuild = true;

		// load new entries
		byte[] scene = scenes[newSceneID];
		int ptr = 0;
		while (ptr < scene.length) {
			// Records are 16-bit little-endian words. Bytes 8 and 9 (word 4) hold the number of
			// words after the 5-word header. For example, bytes 12 and 0 give 17 words, which is
			// 34 bytes.
			int entryLength = scene[ptr + 8] & 0xff | (scene[ptr + 8 + 1] & 0xff) << 8;
			entryLength += 5;
			int record[] = new int[entryLength];
			for (int i = 0; i < entryLength; i++) {
				// Only the low byte is masked; the high byte keeps its sign, so each word is a
				// signed 16-bit value and stored -1 values load as -1.
				record[i] = (scene[ptr] & 0xff | scene[ptr + 1] << 8);
				ptr += 2;
			}

			// Header words 0 to 3 hold the type, the script id matched by findEntry, and x and y.
			// Unknown types are skipped.
			int entryType = record[0];
			int entryID = record[1];
			int entryX = record[2];
			int entryY = record[3];

			// create a new entry
			MenuEntry entry;
			switch (entryType) {

				case 301: { // Item
					boolean active = record[5] == 1;
					boolean enable = record[6] == 1;

					int bitmapId = record[7];
					int animId = record[8];
					int index = record[9];
					int action = record[10];
					int parentId = record[14];
					int color = record[15];
					boolean marked = record[16] == 1;

					// set actions
					if (action == 0) {
						confirmEnabled = true;
					} else if (action == 1) {
						cancelEnabled = true;
					}

					// create entry
					entry = newEntry();
					entry.scriptId = entryID;

					entry.ready = active;
					entry.enabled = enable;

					entry.setPosition(entryX, entryY);
					entry.assign(0, bitmapId);
					entry.index = index;
					entry.baseAnimation = animId;
					entry.parentId = parentId;
					entry.colorIndex = color;
					entry.marked = marked;

					// With the game unfinished, the item becomes unselectable (index -1) and shows
					// alternate palette 1 of its animation.
					if (!gameCompleted && index > 0) {
						entry.index = -1;
						entry.colorIndex = 1;
						entry.setAnimationArg(animId, entry.colorIndex);
					} else {
						entry.setAnimation(animId);
					}

					// Only entries with an index count toward activeCount and keep their action id
					// for onAction.
					if (entry.index >= 0) {
						entry.active = true;
						entry.actionId = action;
						activeCount++;
					}

					// demo
					if (newSceneID == 8
							&& CodecConfig.saveData[7] <= 0
							&& (100 == entry.scriptId || action == 0)
							&& !CodecConfig.allLevelsOpen) {
						// In scene 8 with saveData[7] at 0 or below and no cheat, item 100 and
						// confirm items are shown disabled. Their index is kept, so they still
						// count toward activeCount.
						entry.enabled = false;
					}

					addEntry(entry, 0);
					break;
				}

				case 300: { // Pane
					boolean active = record[5] == 1;
					boolean enable = record[6] == 1;

					int bitmapId = record[7];
					int animId = record[8];

					entry = newEntry();
					entry.scriptId = entryID;

					entry.ready = active;
					entry.enabled = enable;

					entry.setPosition(entryX, entryY);
					entry.assign(0, bitmapId);

					// start the pane animation
					if (entry.params[0] >= 0 && entry.params[1] >= 0 && animId >= 0) {
						entry.params[7] = animId;
						entry.params[10] = 0;
						entry.stopped = false;
						entry.params[8] = 1;
						entry.state = 1;
						entry.params[9] = 0;
						entry.params[14] = 0;
						entry.params[12] = CodecConfig.frameDelta;
					} else {
						entry.state = -1;
					}

					addEntry(entry, 0);

					// hide flag when no-hud
					if (!moreGames
							|| CodecConfig.archiveMode == 1) {
						// moreGames is computed only for scene 3, so in every other scene panes whose
						// bitmap maps to 15 are always hidden.
						if (spriteResources[bitmapId] == 15) {
							entry.ready = false;
							entry.enabled = false;
						}
					}

					break;
				}

				case 302: { // Label
					boolean active = record[5] == 1;
					boolean enable = record[6] == 1;

					int width = record[7];
					int height = record[8];

					// The % 1000 keeps only the last three digits, so 1036 and 36 both give
					// message 36. A negative word stays negative under Java's %, and the label
					// then gets no text.
					int messageId = record[9] % 1000;
					int fontSlot = record[10];
					int color = record[11];
					int lineSpacing = record[12];
					int charSpacing = record[13];
					int align = record[14];
					int action = record[15];
					int index = record[19];
					boolean scrollLeft = record[20] == 1;

					// slot alignment
					int anchor;
					int labelY;
					// The point is moved from the box's top-left corner to an anchor point. With
					// width 100 and height 20 at (10, 50), align 0 gives (60, 60), align 1 gives
					// (10, 60) and align 2 gives (110, 60).
					switch (align) {
						case 0: {
							anchor = 3;
							entryX += width >> 1;
							labelY = entryY + (height >> 1);
							break;
						}
						case 1: {
							anchor = 6;
							labelY = entryY + (height >> 1);
							break;
						}
						case 2: {
							anchor = 10;
							entryX += width;
							labelY = entryY + (height >> 1);
							break;
						}
						default: {
							anchor = 3;
							entryX += width >> 1;
							labelY = entryY + (height >> 1);
							break;
						}
					}
					if (fontSlot == 3) {
						labelY -= 3;
					}

					// set actions
					if (action == 0) {
						confirmEnabled = true;
					} else if (action == 1) {
						cancelEnabled = true;
					}
					if (index == 101) {
						backEnabled = true;
					}
					if (index == 102) {
						hintEnabled = true;
					}

					// create entry
					entry = newEntry();
					entry.scriptId = entryID;

					entry.ready = active;
					entry.enabled = enable;

					entry.setPosition(entryX, labelY);
					entry.scrollFromLeft = scrollLeft;
					entry.width = width;
					entry.height = height;
					if (messageId >= 0) {
						String text = CodecConfig.getLabel(messageId);

						// Appends the name of the current mode. Actions 14 and 23 build the same
						// string after changing the mode.
						if (messageId == 36) {
							text = text + ": " + CodecConfig.getLabel(CodecConfig.soundModeLabels[CodecConfig.soundMode]);
							soundEntry = entry;
						}

						entry.setText(text);

						if (messageId == 3 || messageId == 10) {
							entry.blinking = true;
						}
					}
					entry.fontSlot = fontSlot;
					entry.colorIndex = color;
					entry.lineSpacing = lineSpacing;
					entry.charSpacing = charSpacing;
					entry.alignment = anchor;
					entry.index = index;

					// The label's fontSlot selects a shared renderer slot. If several labels use
					// the same fontSlot, the last one loaded decides that slot's settings.
					SceneRenderer.instance.slots[fontSlot].lineSpacing = lineSpacing;
					SceneRenderer.instance.slots[fontSlot].setColor(color);
					SceneRenderer.instance.slots[fontSlot].setCharSpacing(charSpacing);
					SceneRenderer.instance.slots[fontSlot].measureText(entry.text, null);

					// Word 20 also drives scrollFromLeft above: 1 means from the left and 2 from
					// the right.
					entry.scrollFromRight = record[20] == 2;

					// In scene 8 without the cheat, labels at or above saveData[7] are locked. For
					// example, with saveData[7] equal to 3, indexes 0 to 2 stay selectable and 3 and
					// up become index -1 with colorIndex 2.
					if (newSceneID == 8
							&& CodecConfig.saveData[7] <= index
							&& !CodecConfig.allLevelsOpen) {
						entry.index = -1;
						index = -1;
						entry.colorIndex = 2;
					}

					if (index >= 0) {
						entry.active = true;
						entry.actionId = action;
						labelCount++;
					}

					addEntry(entry, 0);
					break;
				}

				default:
					break;
			}
		}

		// clean inputs
		CodecConfig.clearKeys();
		lastKey = -1;
		confirmPressed = false;
		cancelPressed = false;

		// link parents
		linkParents(0);

		updating = true;
		inputEnabled = true;

		MenuEntry entry;
		switch (sceneType) {
			default:
				break;

			// The page counter starts at page 1 of 29, which matches updatePage's page range of 0
			// to 28.
			case 17: {
				entry = findEntry(1006, 0);
				entry.setText("1/" + 29);
				break;
			}
			case 16: {
				entry = findEntry(1006, 0);
				entry.setText("1/" + 29);
				break;
			}

			case 3: {
				// Fills the four visible rows. On the first run the rows are collapsed to y 0 so
				// the slide-in in updateScene can move them down.
				buildLabels();
				if (firstRun) {
					resetPositions();
				}
				if (CodecConfig.saveData[9] > 0) {
					break;
				}
				cursor = 0;
				break;
			}

			case 13: {
				// With a fresh save, entry 6002 shows its empty frame and is removed from the
				// selectable count.
				if (CodecConfig.isFreshSave()) {
					entry = findEntry(6002, 0);
					entry.setAnimationArg(entry.params[6], 1); // show empty save slot image
					entry.index = -1;
					activeCount--;
				}
				break;
			}

			case 25: {
				// Shows either the unlocked artwork or the locked artwork with price for the
				// current column. The title uses labels 85 to 88.
				boolean unlocked = false;
				switch (menuColumn) {
					case 0:
						unlocked = CodecConfig.level8Unlocked == 1;
						break;
					case 1:
						unlocked = CodecConfig.level9Unlocked == 1;
						break;
					case 2:
						unlocked = CodecConfig.level10Unlocked == 1;
						break;
					case 3:
						unlocked = CodecConfig.level11Unlocked == 1;
						break;
					default:
						break;
				}
				if (unlocked) {
					// handle unlocked images
					entry = findEntry(301, 0);
					entry.enabled = false;
					entry = findEntry(304, 0);
					entry.enabled = false;
					entry = findEntry(305, 0);
					entry.enabled = false;
					entry = findEntry(306, 0);
					entry.enabled = false;
					entry = findEntry(302, 0);
					entry.assign(0, 13 + menuColumn);
					entry.setAnimationArg(0, 0);
					entry = findEntry(308, 0);
					entry.enabled = true;
				} else {
					// handle locked images
					entry = findEntry(302, 0);
					entry.assign(0, 13 + menuColumn);
					entry.setAnimationArg(0, 1);
				}

				// handle title
				entry = findEntry(309, 0);
				entry.setText(CodecConfig.getLabel(85 + menuColumn));

				// handle available points
				entry = findEntry(303, 0);
				entry.setText(CodecConfig.formatNumber(CodecConfig.pointsLeft, CodecConfig.saveData[0]));

				break;
			}

			case 12: {
				// At levelNumber 7, entry 405 is hidden on the results screen.
				if (CodecConfig.levelNumber == 7) {
					entry = findEntry(405, 0);
					entry.enabled = false;
				}
				break;
			}
		}
	}

	// Update entry tree
	private void linkParents(int indexRoot) {
		MenuEntry entry = entries[indexRoot];
		while (entry != null) {
			if (entry.parentId != -1) {
				entry.parent = findEntry(entry.parentId, indexRoot);
			}
			entry = entry.next[indexRoot];
		}
	}

	/**
	 * Dispatches an action id from an entry or an internal call. Several actions set cursor after
	 * loadScene because loadScene resets it to 0. Actions 11, 12 and 27 read entry.index, so they
	 * need a non-null entry.
	 */
	public final void onAction(int action, MenuEntry entry) {
		switch (action) {
			default:
				break;

			case 3: {
				loadScene(scripts, 25, 0);
				break;
			}

			case 4: {
				loadScene(scripts, 13, 0);
				break;
			}

			case 5: {
				loadScene(scripts, 6, 0);
				cursor = 1;
				break;
			}

			case 6: {
				// Yes in the exit questions (scenes 6 and 11): the run loop stops and the MIDlet ends.
				CodecConfig.runState = -1;
				break;
			}

			case 7: {
				// From scene 26 this leaves through action 18. Otherwise it returns to the scene's
				// cancel target, for example scene 7 to scene 13 or scene 23 to scene 8.
				if (sceneType == 26) {
					onAction(18, null);
					inputEnabled = false;
					updating = false;
				} else {
					CodecConfig.introActive = false;
					CodecConfig.layers[5].lineSpacing = 3;
					loadScene(scripts, cancelScenes[sceneType], 0);
				}
				break;
			}

			case 8: {
				// bonus levels are stored as 8 and played as 7
				CodecConfig.levelNumber = (CodecConfig.saveData[9] == 8) ? 7 : CodecConfig.saveData[9];
				CodecConfig.chosenDifficulty = CodecConfig.saveData[6];

				clearSceneRefs(false);
				// Any exception from the volume change is ignored so the state request below still
				// happens.
				try {
					CodecConfig.stopSoundChannel(0);
				} catch (Exception exception) {
				}

				CodecConfig.afterLoadScreen = 14;
				CodecConfig.nextLoadMode = 2;
				CodecConfig.requestState(4);
				updating = false;
				inputEnabled = false;

				break;
			}

			case 9: {
				// With no progress stored in saveData[9], the flow goes to scene 24; otherwise it
				// goes to scene 14 with the second entry selected.
				if (CodecConfig.saveData[9] <= 0) {
					loadScene(scripts, 24, 0);
					break;
				}
				loadScene(scripts, 14, 0);
				cursor = 1;
				break;
			}

			case 10: {
				loadScene(scripts, 8, 0);
				break;
			}

			case 11: {
				// keep saveData[8] across the save reset
				byte gameCompleted = CodecConfig.saveData[8];

				CodecConfig.rewriteSave();
				CodecConfig.saveData[9] = 0;
				CodecConfig.saveData[8] = gameCompleted;

				CodecConfig.levelNumber = 0;
				clearSceneRefs(false);
				CodecConfig.chosenDifficulty = entry.index;
				CodecConfig.saveData[9] = 0;

				CodecConfig.saveData[6] = (byte) entry.index;

				CodecConfig.writeSave();

				try {
					CodecConfig.stopSoundChannel(0);
				} catch (Exception exception) {
				}

				CodecConfig.afterLoadScreen = 14;
				CodecConfig.nextLoadMode = 2;
				CodecConfig.requestState(4);
				updating = false;
				inputEnabled = false;
				break;
			}

			case 12: {
				// savedLevel was stored by action 27 when the level was picked in scene 8. From
				// scene 23 the level is played in single level mode and progress is not saved.
				CodecConfig.levelNumber = savedLevel;
				CodecConfig.chosenDifficulty = entry.index;
				clearSceneRefs(false);
				if (sceneType != 23) {
					CodecConfig.saveData[9] = (byte) CodecConfig.levelNumber;
					CodecConfig.writeSave();
				} else {
					CodecConfig.replaying = true;
				}
				try {
					CodecConfig.stopSoundChannel(0);
				} catch (Exception exception) {
				}

				CodecConfig.afterLoadScreen = 14;
				CodecConfig.nextLoadMode = 2;
				CodecConfig.requestState(4);
				updating = false;
				inputEnabled = false;
				break;
			}

			case 13: {
				CodecConfig.playPaused = false;
				updating = false;
				inputEnabled = false;
				if (CodecConfig.isInGame()) {
					CodecConfig.playSound(0, 1, true);
				}
				break;
			}

			case 14: {
				// Cycles to the next sound mode, plays a cue on whichever output is now on, and
				// rewrites the remembered sound label with the new mode name.
				int mode = CodecConfig.nextSoundMode();
				if (CodecConfig.canUseFirstChannels()) {
					CodecConfig.playSound(0, 11, false);
				} else if (CodecConfig.canUseSecondChannels()) {
					CodecConfig.playSound(1, 11, false);
				}

				String text = CodecConfig.getLabel(36)
						+ ": "
						+ CodecConfig.getLabel(CodecConfig.soundModeLabels[mode]);

				soundEntry.setText(text);
				soundEntry.scrollLength = -1;
				break;
			}

			case 15: {
				pageIndex = 0;
				loadScene(scripts, 17, 0);
				break;
			}

			case 16: {
				loadScene(scripts, 9, 0);
				cursor = 1;
				break;
			}

			case 17: {
				loadScene(scripts, 10, 0);
				cursor = 1;
				break;
			}

			case 18: {
				// Hands control to game state 4. subState 0 makes the menu flow reload the main
				// menu when screenState 6 runs again.
				CodecConfig.nextLoadMode = 3;
				CodecConfig.afterLoadScreen = 6;

				CodecConfig.isActive = false;

				CodecConfig.requestState(4);
				updating = false;
				inputEnabled = false;
				subState = 0;

				break;
			}

			case 19: {
				CodecConfig.setSoundMode(0);
				if (sceneType == 1) {
					CodecConfig.playSound(0, 0, true);
					CodecConfig.playClickSound();
				}
				break;
			}

			case 20: {
				CodecConfig.setSoundMode(3);
				break;
			}

			case 21: {
				loadScene(scripts, 11, 0);
				cursor = 1;
				break;
			}

			case 22: {
				CodecConfig.nextLoadMode = 4;
				CodecConfig.afterLoadScreen = 14;
				CodecConfig.requestState(4);
				CodecConfig.revealCount = 0;
				// Starts a typed text from label 101 + levelNumber at character 0, shown 10 lines
				// (visibleLines) at a time.
				CodecConfig.textLen = (CodecConfig.statusText = CodecConfig.getLabel(101 + CodecConfig.levelNumber)).length();
				CodecConfig.visibleLines = 10;
				CodecConfig.topLine = 0;
				updating = false;
				inputEnabled = false;
				break;
			}

			case 23: {
				// Like action 14, but it also starts or stops the channel depending on whether
				// sound is now on.
				int mode = CodecConfig.nextSoundMode();
				if (CodecConfig.canUseFirstChannels()) {
					CodecConfig.playSound(0, 0, true);
					if (!CodecConfig.canUseSecondChannels()) {
						CodecConfig.playSound(2, 11, false);
					}
				} else {
					CodecConfig.stopSoundChannel(0);
				}
				if (CodecConfig.canUseSecondChannels()) {
					CodecConfig.playSound(1, 11, false);
				}

				String text = CodecConfig.getLabel(36)
						+ ": "
						+ CodecConfig.getLabel(CodecConfig.soundModeLabels[mode]);

				soundEntry.setText(text);
				soundEntry.scrollLength = -1;
				break;
			}

			// go to select difficulty
			case 24: {
				CodecConfig.introActive = true;
				CodecConfig.scrollTextState = 1;
				CodecConfig.textPadding = 156;
				CodecConfig.scrollTextY = 260;
				CodecConfig.textX = 20;
				CodecConfig.textY = 104;

				loadScene(scripts, 15, 0);
				break;
			}

			case 25: {
				pageIndex = 0;
				loadScene(scripts, 16, 0);
				break;
			}

			case 26: {
				// Leaves either to state 4 or to state 27. The first time it runs, it also
				// switches archiveMode from 0 to 1 and saves.
				if (sceneType == 26) {
					CodecConfig.nextLoadMode = 3;
					CodecConfig.afterLoadScreen = 27;
					CodecConfig.requestState(4);
				} else {
					CodecConfig.requestState(27);
				}

				updating = false;
				inputEnabled = false;

				CodecConfig.stopSoundChannel(0);

				if (CodecConfig.archiveMode == 0) {
					CodecConfig.archiveMode = 1;
					CodecConfig.writeSave();
				}
				break;
			}

			case 27: {
				// From scene 14 it wipes progress and goes to scene 24. From scene 8 it opens
				// scene 23; entry is still readable after the load because the clearing loop
				// leaves index intact.
				if (sceneType == 14) {
					// keep saveData[8] across the save reset
					byte gameCompleted = CodecConfig.saveData[8];

					CodecConfig.rewriteSave();
					CodecConfig.saveData[8] = gameCompleted;

					// restore game values
					CodecConfig.levelNumber = 0;
					CodecConfig.saveData[9] = 0;
					CodecConfig.writeSave();
					loadScene(scripts, 24, 0);
					break;
				}

				if (sceneType == 8) {
					loadScene(scripts, 23, 0);
					savedLevel = entry.index;
				}

				break;
			}

			case 28: {
				// Starts a new game at level 0 and level variant 0, and stores level 0 as the
				// saved progress.
				CodecConfig.inTransition = true;

				CodecConfig.levelNumber = 0;
				CodecConfig.chosenDifficulty = 0;
				clearSceneRefs(false);
				CodecConfig.saveData[9] = (byte) CodecConfig.levelNumber;
				CodecConfig.writeSave();

				try {
					CodecConfig.stopSoundChannel(0);
				} catch (Exception exception) {
				}

				CodecConfig.afterLoadScreen = 14;
				CodecConfig.nextLoadMode = 2;
				CodecConfig.requestState(4);

				updating = false;
				inputEnabled = false;
				break;
			}

			// Turns the selected list position into an action. For example, with neither optional
			// slot shown, scrollPos 3 gives slot 5 and action 3, which loads scene 25. It passes
			// null, which the actions in slotActions never read.
			case 30:
				onAction(slotActions[slotOrder[scrollPos]], null);
				break;

			case 31: {
				loadScene(scripts, 7, 0);
				cursor = 1;
				break;
			}

			case 33: {
				// keep saveData[8] across the save reset
				byte gameCompleted = CodecConfig.saveData[8];

				// The save is wiped in both cases. saveData[8] is kept unless the cancel target is
				// scene 13.
				if (cancelScenes[sceneType] != 13) {
					CodecConfig.rewriteSave();
					CodecConfig.saveData[8] = gameCompleted;
					CodecConfig.writeSave();
				} else {
					CodecConfig.rewriteSave();
				}

				CodecConfig.introActive = false;
				CodecConfig.layers[5].lineSpacing = 3;
				loadScene(scripts, cancelScenes[sceneType], 0);
				break;
			}

			case 34: {
				// Buys the current column's unlock for 1500 points when affordable. For example,
				// 2000 points become 500 and the flag becomes 1. It then saves and returns, from
				// scene 30, to scene 25.
				switch (menuColumn) {
					case 0:
						if (1500 <= CodecConfig.pointsLeft) {
							CodecConfig.level8Unlocked = 1;
							CodecConfig.pointsLeft -= 1500;
						}

						break;
					case 1:
						if (1500 <= CodecConfig.pointsLeft) {
							CodecConfig.level9Unlocked = 1;
							CodecConfig.pointsLeft -= 1500;
						}

						break;
					case 2:
						if (1500 <= CodecConfig.pointsLeft) {
							CodecConfig.level10Unlocked = 1;
							CodecConfig.pointsLeft -= 1500;
						}

						break;
					case 3:
						if (1500 <= CodecConfig.pointsLeft) {
							CodecConfig.level11Unlocked = 1;
							CodecConfig.pointsLeft -= 1500;
						}

						break;
					default:
						break;
				}

				// update file
				CodecConfig.writeSave();
				loadScene(scripts, cancelScenes[sceneType], 0);
				break;
			}

			case 35: {
				CodecConfig.requestState(28);
				updating = false;
				inputEnabled = false;
				CodecConfig.stopSoundChannel(0);
				break;
			}
		}
	}

	/**
	 * Keeps cursor inside 0 to count - 1. Most scenes wrap: with count equal to 3, cursor 3 becomes 0 and
	 * cursor -1 becomes 2. The listed scenes clamp instead: cursor 3 becomes 2 and cursor -1
	 * becomes 0.
	 */
	private void clampCursor(boolean labels) {
		boolean wrap = true;
		switch (sceneType) {
			default:
				break;

			case 24:
			case 23:
			case 11:
			case 10:
			case 9:
			case 14:
			case 6:
			case 1:
				wrap = false;
				break;
		}

		int count = labels ? labelCount : activeCount;
		if (cursor >= 0) {
			if (cursor < count) {
				return;
			}
			if (wrap) {
				cursor = 0;
				return;
			}
		} else {
			if (!wrap) {
				cursor = 0;
				return;
			}
		}

		cursor = count - 1;
	}

	/**
	 * Draws entries in list order, so later entries draw over earlier ones. Then it draws the
	 * scene-specific extras: the page strip, or the stage of the title sequence selected by
	 * menuState.
	 */
	public final void renderEntries() {

		if (!updating) {
			return;
		}

		for (int indexRoot = 0; indexRoot < entries.length; indexRoot++) {
			if (updating) {
				MenuEntry next;
				for (MenuEntry entry = entries[indexRoot]; entry != null; entry = next) {
					// The next link is read before rendering, so the walk keeps its place if
					// rendering changes the entry's link.
					next = entry.next[indexRoot];
					entry.render();
				}
			}
		}

		switch (sceneType) {
			default:
				break;

			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				CodecConfig.drawProgressBar();

				break;

			case 29:
				switch (menuState) {
					case 4:
						CodecConfig.drawLoadingScreen();
						break;
					case 5:
						CodecConfig.drawIntroLayers();
						break;
					case 6:
						CodecConfig.drawIntroScene();
						break;
					case 7:
						CodecConfig.drawIntroOverlay();
						break;
					case 8:
						CodecConfig.drawIntroCenter();
						break;
					case 9:
						CodecConfig.drawIntroFade();
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Called once per frame. In order, it handles the justResumed sound and cursor resets, derives
	 * the action flags, handles cancel, moves the cursor, dispatches back and hint, updates
	 * entries, and then runs the flow for CodecConfig.screenState.
	 */
	public final void updateScene() {

		if (!inputEnabled) {
			return;
		}

		switch (sceneType) {
			default:
				break;

			case 29:
			case 25:
			case 24:
			case 23:
			case 16:
			case 15:
			case 13:
			case 8:
			case 3:
			case 2:
				// When CodecConfig.justResumed is set, these scenes replay channel 0, and some also move the
				// cursor to a fixed entry.
				if (CodecConfig.justResumed) {
					CodecConfig.queueSound(0, 0, true, 8);
				}
				break;

			case 14:
			case 7:
			case 6:
				if (CodecConfig.justResumed) {
					cursor = 1;
					CodecConfig.queueSound(0, 0, true, 8);
				}
				break;

			case 11:
			case 10:
			case 9:
				if (CodecConfig.justResumed) {
					cursor = 1;
				}
				break;

			case 1: {
				if (CodecConfig.justResumed) {
					cursor = 0;
				}
				break;
			}
		}

		// update action flags
		lastKey = CodecConfig.lastReleasedKey();
		// Key codes used here: confirm is 18, 5 or 11; cancel is 19; left is 3 or 10; right is 4
		// or 12. Up and down (1/8 and 2/14) are read later.
		confirmPressed = (lastKey == 18
				|| lastKey == 5
				|| lastKey == 11)
				&& confirmEnabled;
		cancelPressed = (lastKey == 19)
				&& cancelEnabled;
		backPressed = (lastKey == 18)
				&& backEnabled;
		hintPressed = (lastKey == 19)
				&& hintEnabled;
		leftPressed = lastKey == 3 || lastKey == 10;
		rightPressed = lastKey == 4 || lastKey == 12;

		// play sound
		if (confirmPressed) {

			// no click sound for these buttons
			if ((sceneType != 4 || cursor != 2)
					&& (sceneType != 13 || cursor != 0)) {
				CodecConfig.playClickSound();
			}
		} else if (cancelPressed) {

			// Cancel in scene 4 closes the menu instead of changing scene. Elsewhere it loads the
			// cancel target, which is a no-op where cancelScenes holds -1.
			if (sceneType == 4) {
				CodecConfig.playPaused = false;
				updating = false;
				inputEnabled = false;
				CodecConfig.playClickSound();

				if (CodecConfig.isInGame()) {
					CodecConfig.playSound(0, 1, true);
				}
			} else {
				CodecConfig.playBackSound();
				CodecConfig.introActive = false;
				CodecConfig.layers[5].lineSpacing = 3;
				loadScene(scripts, cancelScenes[sceneType], 0);
			}
		}

		if (sceneType != 3) {
			adjustCursor();
		} else {
			// scrolling list of the main menu
			boolean scroll = false;
			if (!firstRun) {
				if (lastKey == 1
						|| lastKey == 8) {
					if (scrollPos > 0) {
						scrollPos--;
						CodecConfig.playMoveSound();
						if (scrollBase > scrollPos) {
							scrollBase--;
							scroll = true;
						} else {
							cursor--;
						}
					}
				} else if ((lastKey == 2
						|| lastKey == 14)
						&& scrollPos < visibleSlots - 1) {
					scrollPos++;
					CodecConfig.playMoveSound();
					if (scrollBase + 4 - 1 < scrollPos) {
						scrollBase++;
						scroll = true;
					} else {
						cursor++;
					}
				}
				// Arrow 3002 shows while rows are hidden above and 3003 while rows are hidden
				// below. With 8 visible slots, the down arrow stays until scrollBase reaches 4.
				MenuEntry arrow = findEntry(3002, 0);
				if (scrollBase > 0) {
					arrow.enabled = true;
				} else {
					arrow.enabled = false;
				}
				arrow = findEntry(3003, 0);
				if (scrollBase < visibleSlots - 4) {
					arrow.enabled = true;
				} else {
					arrow.enabled = false;
				}
			}
			if (scroll) {
				// Entry 3001 is hidden first because buildLabels shows it again only beside a row
				// that holds label 43.
				MenuEntry badge = findEntry(3001, 0);
				badge.enabled = false;
				buildLabels();
			}
		}

		// Scenes 12 and 27 handle back and hint in their own flows further down. Everywhere else
		// the keys run the action of the entry with index 101 or 102.
		if (sceneType != 27 && sceneType != 12) {
			if (backPressed) {
				MenuEntry entry = findByIndex(101, 0);
				onAction(entry.actionId, entry);
			} else if (hintPressed) {
				MenuEntry entry = findByIndex(102, 0);
				onAction(entry.actionId, entry);
			}
		}

		// If an update loads a new scene, loadScene sets needsRebuild. The walk then restarts at
		// the new root instead of following a link into the discarded list, and the cursor is
		// re-checked.
		for (int indexRoot = 0; indexRoot < entries.length; indexRoot++) {
			if (inputEnabled) {
				needsRebuild = false;
				MenuEntry entry = entries[indexRoot];
				while (entry != null) {
					MenuEntry next = entry.next[indexRoot];
					entry.update();
					if (needsRebuild) {
						// tree changed: restart from the root
						entry = entries[indexRoot];
						adjustCursor();
						needsRebuild = false;
						continue;
					}
					entry = next;
				}
			}
		}

		switch (CodecConfig.screenState) {
			// title sequence
			case 2: {
				switch (menuState) {
					case 0: {
						loadScene(scripts, 0, 0);
						updating = true;
						inputEnabled = true;
						menuState = 1;
						stage = 0;
						countdown = 8000;
						CodecConfig.nextLoadMode = 1;
						CodecConfig.afterLoadScreen = 2;
						CodecConfig.setLoadMode(CodecConfig.nextLoadMode);
						return;
					}

					// Counts down from 8000 ms. When the countdown first falls under 6000, 4000
					// and then 2000, it snaps to that boundary and entry 1 switches to bitmap 23,
					// 21 and then 17, so each step lasts at least 2000 ms. Below 0 it loads scene
					// 28 for 4000 ms.
					case 1: {
						if (!CodecConfig.loadDone) {
							GloftLEGO.engine.runStep();
						}
						countdown -= CodecConfig.frameDelta;
						if (countdown < 2000) {
							if (stage != 3) {
								stage = 3;
								countdown = 2000;
							}
							MenuEntry entry = findEntry(1, 0);
							entry.assign(0, 17);
							entry.setAnimation(0);
						} else if (countdown < 4000) {
							if (stage != 2) {
								stage = 2;
								countdown = 4000;
							}
							MenuEntry entry = findEntry(1, 0);
							entry.assign(0, 21);
							entry.setAnimation(0);
						} else if (countdown < 6000) {
							if (stage != 1) {
								stage = 1;
								countdown = 6000;
							}
							MenuEntry entry = findEntry(1, 0);
							entry.assign(0, 23);
							entry.setAnimation(0);
						}
						if (countdown < 0) {
							menuState = 2;
							countdown = 4000;
							loadScene(scripts, 28, 0);
						}
						return;
					}

					// After the 4000 ms of scene 28 run out, it loads scene 1 and waits for
					// confirm.
					case 2: {
						if (!CodecConfig.loadDone) {
							GloftLEGO.engine.runStep();
						}
						updating = true;
						inputEnabled = true;
						countdown -= CodecConfig.frameDelta;
						if (countdown < 0) {
							if (stage != 4) {
								stage = 4;
								countdown = 4000;
							}
							loadScene(scripts, 1, 0);
							cursor = 0;
							menuState = 3;
						}
						return;
					}

					case 3: {
						if (!CodecConfig.loadDone) {
							GloftLEGO.engine.runStep();
						}
						// If loading is still running, step 4 keeps stepping the loader before the
						// gauges are prepared.
						if (confirmPressed) {
							loadScene(scripts, 29, 0);
							if (!CodecConfig.loadDone) {
								menuState = 4;
								return;
							}
							menuState = 5;
							CodecConfig.startIntro();
						}
						return;
					}

					case 4: {
						if (!CodecConfig.loadDone) {
							GloftLEGO.engine.runStep();
							return;
						}
						menuState = 5;
						CodecConfig.startIntro();
						return;
					}

					// Steps 5 to 9 run in sequence. Each one advances when a particular layer
					// reports done, and each prepares the drawing that renderEntries shows for the
					// next step.
					case 5: {
						CodecConfig.keyLayer.advance(CodecConfig.frameDelta);
						CodecConfig.doorLayer.advance(CodecConfig.frameDelta);
						CodecConfig.bombLayer.advance(CodecConfig.frameDelta);
						CodecConfig.labelLayer.advance(CodecConfig.frameDelta);
						if (CodecConfig.labelLayer.isFinished()) {
							menuState = 6;
							CodecConfig.startIntroScene();
						}
						return;
					}

					case 6: {
						CodecConfig.keyLayer.advance(CodecConfig.frameDelta);
						CodecConfig.doorLayer.advance(CodecConfig.frameDelta);
						CodecConfig.bombLayer.advance(CodecConfig.frameDelta);
						CodecConfig.labelLayer.advance(CodecConfig.frameDelta);
						CodecConfig.sceneLayer.advance(CodecConfig.frameDelta);
						if (CodecConfig.sceneLayer.isFinished()) {
							menuState = 7;
							CodecConfig.startIntroOverlay();
						}
						return;
					}

					case 7: {
						CodecConfig.keyLayer.advance(CodecConfig.frameDelta);
						CodecConfig.doorLayer.advance(CodecConfig.frameDelta);
						CodecConfig.bombLayer.advance(CodecConfig.frameDelta);
						CodecConfig.labelLayer.advance(CodecConfig.frameDelta);
						CodecConfig.sceneLayer.advance(CodecConfig.frameDelta);
						CodecConfig.overlayLayer.advance(CodecConfig.frameDelta);
						if (CodecConfig.labelLayer.isFinished()) {
							menuState = 8;
							CodecConfig.startIntroCenter();
						}
						return;
					}

					case 8: {
						CodecConfig.updateParticles();
						CodecConfig.sceneLayer.advance(CodecConfig.frameDelta);
						CodecConfig.centerLayer.advance(CodecConfig.frameDelta);
						if (CodecConfig.sceneLayer.isFinished()) {
							menuState = 9;
							CodecConfig.startIntroFade();
						}
						return;
					}

					case 9: {
						CodecConfig.updateParticles();
						CodecConfig.sceneLayer.advance(CodecConfig.frameDelta);
						CodecConfig.centerLayer.advance(CodecConfig.frameDelta);
						if (CodecConfig.centerLayer.isFinished()) {
							loadScene(scripts, 2, 0);
							menuState = 10;
						}
						return;
					}

					case 10: {
						// Only keys 11 and 5 leave the title, not 18, even though 18 also counts
						// as confirm.
						if (lastKey != 11 && lastKey != 5) {
							return;
						}
						CodecConfig.requestState(6);
						CodecConfig.playClickSound();
						subState = 0;
						return;
					}

					default:
						break;
				}
				return;
			}

			case 6: {
				// Unlock screen. It refreshes the current column's title and buy button, handles
				// left and right column changes, and on confirm either plays the unlocked level or
				// opens the purchase scene 30.
				if (sceneType == 25) {

					// unlock screen
					MenuEntry buyButton = findEntry(308, 0);
					int cost = 0;
					boolean unlocked = false;
					switch (menuColumn) {
						case 0:
							unlocked = CodecConfig.level8Unlocked == 1;
							cost = 1500;
							findEntry(309, 0).setText(CodecConfig.getLabel(85));
							break;
						case 1:
							unlocked = CodecConfig.level9Unlocked == 1;
							cost = 1500;
							findEntry(309, 0).setText(CodecConfig.getLabel(86));
							break;
						case 2:
							unlocked = CodecConfig.level10Unlocked == 1;
							cost = 1500;
							findEntry(309, 0).setText(CodecConfig.getLabel(87));
							break;
						case 3:
							unlocked = CodecConfig.level11Unlocked == 1;
							cost = 1500;
							findEntry(309, 0).setText(CodecConfig.getLabel(88));
							break;
						default:
							break;
					}
					// The buy button is usable when the item can be played (unlocked) or can be
					// bought (enough points).
					if (unlocked) {
						buyButton.enabled = true;
					} else if (CodecConfig.pointsLeft >= cost) {
						buyButton.enabled = true;
					} else {
						buyButton.enabled = false;
					}

					confirmEnabled = true;
					if (leftPressed) {
						CodecConfig.playMoveSound();
						menuColumn = (menuColumn != 0) ? (menuColumn - 1) : 3;
					}
					if (rightPressed) {
						CodecConfig.playMoveSound();
						menuColumn = (menuColumn != 3) ? (menuColumn + 1) : 0;
					}
					if (confirmPressed) {
						if (unlocked) {
							// An unlocked column starts level 8 + column, which is 8 to 11, played
							// on its own like a level picked from scene 23.
							CodecConfig.levelNumber = 8 + menuColumn;
							CodecConfig.replaying = true;

							clearSceneRefs(false);
							try {
								CodecConfig.stopSoundChannel(0);
							} catch (Exception exception) {
							}
							CodecConfig.afterLoadScreen = 14;
							CodecConfig.nextLoadMode = 2;
							CodecConfig.requestState(4);
							updating = false;
							inputEnabled = false;
						} else {
							switch (menuColumn) {
								case 0:
									if (!unlocked
											&& 1500 <= CodecConfig.pointsLeft) {
										// Scene 30 opens on the second entry. Action 34 there
										// performs the purchase.
										loadScene(scripts, 30, 0);
										cursor = 1;
										return;
									}
									break;
								case 1:
									if (!unlocked
											&& 1500 <= CodecConfig.pointsLeft) {
										loadScene(scripts, 30, 0);
										cursor = 1;
										return;
									}
									break;
								case 2:
									if (!unlocked
											&& 1500 <= CodecConfig.pointsLeft) {
										loadScene(scripts, 30, 0);
										cursor = 1;
										return;
									}
									break;
								case 3:
									if (!unlocked
											&& 1500 <= CodecConfig.pointsLeft) {
										loadScene(scripts, 30, 0);
										cursor = 1;
										return;
									}
									break;
								default:
									break;
							}
						}
					}
					// Reread after left or right so the entries below match the new column in this
					// same frame.
					switch (menuColumn) {
						case 0:
							unlocked = CodecConfig.level8Unlocked == 1;
							findEntry(309, 0).setText(CodecConfig.getLabel(85));
							break;
						case 1:
							unlocked = CodecConfig.level9Unlocked == 1;
							findEntry(309, 0).setText(CodecConfig.getLabel(86));
							break;
						case 2:
							unlocked = CodecConfig.level10Unlocked == 1;
							findEntry(309, 0).setText(CodecConfig.getLabel(87));
							break;
						case 3:
							unlocked = CodecConfig.level11Unlocked == 1;
							findEntry(309, 0).setText(CodecConfig.getLabel(88));
							break;
						default:
							break;
					}
					MenuEntry entry1 = findEntry(301, 0); // points icon
					MenuEntry entry2 = findEntry(302, 0); // image
					MenuEntry entry3 = findEntry(303, 0); // available
					MenuEntry entry4 = findEntry(304, 0); // pay
					MenuEntry entry5 = findEntry(305, 0);
					MenuEntry entry6 = findEntry(306, 0); // unlock
					entry3.setText(CodecConfig.formatNumber(CodecConfig.pointsLeft, CodecConfig.saveData[0]));
					entry2.assign(0, 13 + menuColumn);
					if (unlocked) {
						entry1.enabled = false;
						entry2.setAnimationArg(0, 0);
						entry4.enabled = false;
						entry5.enabled = false;
						entry6.enabled = false;
						return;
					}
					entry4.setText(CodecConfig.formatNumber(cost, CodecConfig.saveData[0]));
					entry1.enabled = true;
					entry2.setAnimationArg(0, 1);
					entry4.enabled = true;
					entry5.enabled = true;
					entry6.enabled = true;
					return;
				}

				// Scene 15 breaks out of the switch so held keys still set the scroll speed at the
				// end of the method.
				if (sceneType == 15) {
					break;
				}

				if (sceneType == 16) {
					updatePage();
					return;
				}

				if (sceneType == 30) {
					return;
				}

				// The main menu is loaded only in step 0. Step 1 then runs the slide-in on every
				// frame and does nothing once it has finished.
				switch (subState) {
					default:
						break;

					// load menu
					case 0: {
						loadScene(scripts, 3, 0);

						subState = 1;

						updating = true;
						inputEnabled = true;
						CodecConfig.replaying = false;
						clearSceneRefs(true);
						return;
					}

					// slide the menu rows in
					case 1: {
						if (firstRun) {
							// Each frame moves rows 0 to 4 and their labels (the entries named by
							// each row's parentId) by the next table value. After the frame that reads
							// index 38, firstRun ends and the labels are rebuilt.
							deltaStep++;
							for (int i = 0; i < 5; i++) {
								MenuEntry row = findByIndex(i, 0);
								MenuEntry label = findEntry(row.parentId, 0);
								int delta = 0;
								switch (i) {
									default:
										break;

									case 0: {
										delta = deltas0[deltaStep];
										break;
									}
									case 1: {
										delta = deltas1[deltaStep];
										break;
									}
									case 2: {
										delta = deltas2[deltaStep];
										break;
									}
									case 3: {
										delta = deltas3[deltaStep];
										break;
									}
									case 4: {
										delta = deltas4[deltaStep];
										break;
									}
								}
								row.setPosition(row.posX, row.posY + delta);
								label.setPosition(label.posX, label.posY + delta);
							}
							if (deltaStep == lastDeltaIndex) {
								firstRun = false;
								buildLabels();
							}
						}
						break;
					}
				}
				return;
			}

			case 14: {
				if (sceneType == 12) {
					// level results screen
					backEnabled = true;
					hintEnabled = true;

					// While the timer runs, every entry is hidden except 401 and 402. When it
					// reaches zero, all entries are shown and those two are hidden.
					if (timer > 0
							&& timerActive) {
						timer -= CodecConfig.frameDelta;

						for (MenuEntry entry = entries[0]; entry != null; entry = entry.next[0]) {
							entry.enabled = false;
						}

						if (timerActive) {
							MenuEntry entry = findEntry(401, 0);
							entry.enabled = true;
							entry = findEntry(402, 0);
							entry.enabled = true;
						}

						if (timer <= 0) {
							for (MenuEntry entry = entries[0]; entry != null; entry = entry.next[0]) {
								entry.enabled = true;
							}

							timerActive = false;
							MenuEntry entry = findEntry(401, 0);
							entry.enabled = false;
							entry = findEntry(402, 0);
							entry.enabled = false;
						}
						return;
					}

					if (confirmPressed) {

						// The final level leads to the ending text scene. A single-level play
						// leaves through action 18. Otherwise the next level loads through state
						// 4.
						if (finalLevel) {
							// setup text for the ending screen
							CodecConfig.introActive = true;
							CodecConfig.scrollTextState = 1;
							CodecConfig.textPadding = 251;
							CodecConfig.scrollTextY = 287;
							CodecConfig.textX = 20;
							CodecConfig.textY = 36;

							loadScene(scripts, 27, 0);
							return;
						}

						inputEnabled = false;
						updating = false;

						if (CodecConfig.replaying) {
							onAction(18, null);
							inputEnabled = false;
							updating = false;
						} else {
							// pass to next level
							CodecConfig.levelNumber++;
							CodecConfig.loading = true;
							CodecConfig.afterLoadScreen = 14;
							CodecConfig.nextLoadMode = 4;
							CodecConfig.requestState(4);
						}
						// Key state is cleared so this confirm is not read again by the next
						// state.
						CodecConfig.clearKeys();
						return;
					}

					if (!finalLevel) {

						// exit to main menu
						if (hintPressed) {
							onAction(18, null);
							inputEnabled = false;
							updating = false;
							return;
						}

					} else {
						MenuEntry entry = findEntry(405, 0);
						entry.enabled = false;
					}

					confirmEnabled = true;

					// count up the score
					MenuEntry entry = findEntry(2, 0);

					// Star i switches to animation 165 once starProgress reaches scorePerStar * i, and
					// starProgress grows by 21 each frame. With scorePerStar 100 and starProgress starting at
					// 0, star 1 appears on the fifth frame (at 105).
					for (int i = 0; i < CodecConfig.rank; i++) {
						if (CodecConfig.starProgress >= CodecConfig.scorePerStar * i) {
							findEntry(i + 200, 0).setAnimation(165);
						}
					}
					CodecConfig.starProgress += 21;

					// CodecConfig.shownScore holds the displayed score, which climbs by 21 per frame up
					// to currentScore. A score of 0 is turned into -1 so this branch runs only
					// once. A full count where resultCollected equals resultTotal grants a bonus of 100.
					entry.setText(CodecConfig.formatNumber(CodecConfig.shownScore, CodecConfig.saveData[0]));
					if (CodecConfig.shownScore < CodecConfig.currentScore) {
						CodecConfig.shownScore += 21;
						if (CodecConfig.shownScore >= CodecConfig.currentScore) {
							CodecConfig.shownScore = CodecConfig.currentScore;

							if (CodecConfig.resultCollected == CodecConfig.resultTotal
									&& CodecConfig.resultCollected != 0) {
								CodecConfig.bonusLeft = 100;
							}
						}
					} else {
						if (CodecConfig.currentScore == 0) {
							CodecConfig.currentScore = -1;

							if (CodecConfig.resultCollected == CodecConfig.resultTotal
									&& CodecConfig.resultCollected != 0) {
								CodecConfig.bonusLeft = 100;
								entry = findEntry(1008, 0);
								entry.enabled = false;
							}
						}
					}

					// count up the bonus
					if (CodecConfig.bonusLeft != 0) {
						entry = findEntry(404, 0);
						entry.fontSlot = 5;
						entry.setText("+" + CodecConfig.bonusLeft);
						CodecConfig.bonusLeft -= 5;
						CodecConfig.shownScore += 5;

						if (CodecConfig.bonusLeft == 0) {
							entry.fontSlot = 4;
							entry.setText(CodecConfig.resultCollected + "/" + CodecConfig.resultTotal);
							entry = findEntry(1008, 0);
							entry.enabled = true;
						}
					}
					return;
				}

				if (sceneType == 26) {
					// Scene 26 reacts to key 11 being pressed or key 5 being released.
					if (CodecConfig.lastPressedKey() == 11
							|| CodecConfig.lastReleasedKey() == 5) {
						onAction(26, null);
					}
					return;
				}

				if (sceneType == 17) {
					updatePage();
					return;
				}

				if (sceneType == 27) {
					backEnabled = true;
					// In the ending, back goes to scene 26 if the flag is set, otherwise to the
					// game state behind action 18. The break lets held keys change the text speed.
					if (backPressed) {
						CodecConfig.introActive = false;
						CodecConfig.layers[5].lineSpacing = 3;

						if (Hud.isFlagSet()) {
							loadScene(scripts, 26, 0);
						} else {
							onAction(18, null);
							inputEnabled = false;
							updating = false;
						}
					}
					break;
				}
				return;
			}

			default:
				return;
		}

		// Reached only from scenes 15 and 27; every other path returns earlier.
		updateScrollSpeed();
	}

	/**
	 * Moves the cursor with up and down keys, or with left and right keys in the listed scenes. It
	 * clamps the cursor and then steps over disabled entries in the direction of travel: forward
	 * after a down or right key, backward otherwise. Items are handled first, then labels.
	 */
	private void adjustCursor() {
		boolean forward = false;
		if (activeCount > 0) {
			switch (sceneType) {
				default:

					if (lastKey == 1
							|| lastKey == 8) {
						CodecConfig.playMoveSound();
						cursor--;
						forward = false;
					} else if (lastKey == 2
							|| lastKey == 14) {
						CodecConfig.playMoveSound();
						cursor++;
						forward = true;
					}
					break;

				case 11:
				case 10:
				case 9:
				case 14:
				case 7:
				case 6:
				case 1:
				case 30:
				case 26:
					if (lastKey == 3
							|| lastKey == 10) {
						CodecConfig.playMoveSound();
						cursor--;
						forward = false;
					} else if (lastKey == 4
							|| lastKey == 12) {
						CodecConfig.playMoveSound();
						cursor++;
						forward = true;
					}
					break;
			}
			clampCursor(false);
			// skip disabled entries
			for (MenuEntry entry = findByIndex(cursor, 0); !entry.enabled; entry = findByIndex(cursor, 0)) {
				if (forward) {
					cursor++;
				} else {
					cursor--;
				}

				clampCursor(false);
			}
		}
		if (labelCount <= 0) {
			return;
		}

		switch (sceneType) {
			default:

				if (lastKey == 1
						|| lastKey == 8) {
					CodecConfig.playMoveSound();
					cursor--;
				} else if (lastKey == 2
						|| lastKey == 14) {
					CodecConfig.playMoveSound();
					cursor++;
				}
				break;

			case 11:
			case 10:
			case 9:
			case 6:
			case 1:
				if (lastKey == 3
						|| lastKey == 10) {
					CodecConfig.playMoveSound();
					cursor--;
				} else if (lastKey == 4
						|| lastKey == 12) {
					CodecConfig.playMoveSound();
					cursor++;
				}
				break;
		}

		// Labels use labelCount as the bound. forward is kept from the item pass, so when no key
		// moved the cursor the skip goes backward.
		clampCursor(true);

		for (MenuEntry entry = findByIndex(cursor, 0); !entry.enabled; entry = findByIndex(cursor, 0)) {
			if (forward) {
				cursor++;
			} else {
				cursor--;
			}

			clampCursor(true);
		}
	}

	/**
	 * Drops the game's references to these layers and sprites. The second group is kept in a late
	 * state and when the main menu itself is being loaded.
	 */
	private static void clearSceneRefs(boolean mainMenu) {
		CodecConfig.layers[0] = null;
		CodecConfig.heroLayer = null;
		SceneRenderer.sprites[0][0] = null;
		SceneRenderer.sprites[0][17] = null;
		SceneRenderer.sprites[0][21] = null;
		SceneRenderer.sprites[0][19] = null;
		SceneRenderer.sprites[0][20] = null;
		SceneRenderer.sprites[0][25] = null;
		SceneRenderer.sprites[0][22] = null;
		SceneRenderer.sprites[0][18] = null;
		SceneRenderer.sprites[0][23] = null;
		CodecConfig.sceneLayer = null;
		CodecConfig.keyLayer = null;
		CodecConfig.doorLayer = null;
		CodecConfig.bombLayer = null;
		CodecConfig.labelLayer = null;
		CodecConfig.overlayLayer = null;
		CodecConfig.centerLayer = null;
		if (!CodecConfig.isBonusLevel()
				&& !mainMenu) {
			SceneRenderer.sprites[0][2] = null;
			SceneRenderer.sprites[0][13] = null;
			SceneRenderer.sprites[0][14] = null;
			SceneRenderer.sprites[0][15] = null;
			SceneRenderer.sprites[0][16] = null;
		}
	}

	/**
	 * Pages run from 0 to 28 and stop at both ends instead of wrapping. The arrows 1001 and 1002
	 * hide at the ends, and the title 1003 shows label 51 plus the page index.
	 */
	private void updatePage() {
		String text = CodecConfig.getLabel(51 + pageIndex);

		// update items page
		if (leftPressed) {
			CodecConfig.playMoveSound();
			pageIndex = (pageIndex != 0) ? (pageIndex - 1) : pageIndex;

			// set current page
			MenuEntry entry = findEntry(1006, 0);
			entry.setText((pageIndex + 1) + "/" + 29);

		} else if (rightPressed) {
			CodecConfig.playMoveSound();
			pageIndex = (pageIndex != 28) ? (pageIndex + 1) : pageIndex;

			// set current page
			MenuEntry entry = findEntry(1006, 0);
			entry.setText((pageIndex + 1) + "/" + 29);
		}

		// update visibility
		MenuEntry left = findEntry(1001, 0);
		MenuEntry right = findEntry(1002, 0);
		MenuEntry title = findEntry(1003, 0);

		// first page
		if (pageIndex == 0) {
			left.enabled = false;
			right.enabled = true;
		} else
			// last page
			if (pageIndex == 28) {
				left.enabled = true;
				right.enabled = false;
			} else {
				left.enabled = true;
				right.enabled = true;
			}

		// set page label text
		title.setText(text);
	}

	/**
	 * Fills the four visible rows. Row i's label is the entry named by that row's parentId, and its
	 * text is labelIds[slotOrder[scrollBase + i]]; visibleSlots is at least 8, so the index stays
	 * in range. Label 43 scrolls from the left and may get entry 3001 placed beside it at x 204.
	 */
	private void buildLabels() {
		for (int i = 0; i < 4; i++) {
			MenuEntry entry = findEntry(findByIndex(i, 0).parentId, 0);
			int id = labelIds[slotOrder[scrollBase + i]];
			entry.setText(CodecConfig.getLabel(id));

			entry.scrollLength = -1;
			if (id == 43) {
				entry.scrollFromLeft = true;
				entry.colorIndex = 1;
				if (CodecConfig.archiveMode != 0
						|| firstRun) {
					continue;
				}
				MenuEntry badge = findEntry(3001, 0);
				badge.enabled = true;
				badge.setPosition(204, entry.posY - 2);
			} else if (id == 123) {
				entry.scrollFromLeft = false;
				entry.colorIndex = 1;
			} else {
				entry.scrollFromLeft = false;
				entry.colorIndex = 0;
			}
		}
	}

	/**
	 * Moves rows 0 to 3 to y 0 and keeps each label's offset from its row. For example, a row at y
	 * 120 with its label at 130 becomes 0 and 10; the slide-in then adds the table offsets.
	 */
	private void resetPositions() {
		for (int i = 0; i < 4; i++) {
			MenuEntry row = findByIndex(i, 0);
			MenuEntry label = findEntry(row.parentId, 0);
			label.setPosition(label.posX, label.posY - row.posY);
			row.setPosition(row.posX, 0);
		}
	}

	/**
	 * Held up keys give speed 1, held down keys give 10, and otherwise it is 2.
	 */
	private static void updateScrollSpeed() {
		if (CodecConfig.isKeyHeld(8)
				|| CodecConfig.isKeyHeld(1)) {
			CodecConfig.scrollTextSpeed = 1;
		} else if (CodecConfig.isKeyHeld(14)
				|| CodecConfig.isKeyHeld(2)) {
			CodecConfig.scrollTextSpeed = 10;
		} else {
			CodecConfig.scrollTextSpeed = 2;
		}
	}
}
