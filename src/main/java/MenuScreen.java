/**
 * Runs a menu whose screens are built from byte-coded layouts: loadLayout parses one screen's
 * records into Label nodes chained in per-bucket linked lists, update reads one key per frame,
 * moves the selection among selectable nodes, ticks every node and then runs screen-specific
 * logic, and draw renders the lists plus per-screen overlays. Node actions come back through
 * onAction, which either reloads another layout or changes GameScreen state and save data and
 * clears ready and active so control passes to the requested screen. Static fields (screenType,
 * order, cursorRow, scrollOffset, shiftStep, firstRun) outlive a single layout, and loadLayout
 * must run before update or draw does anything, since buckets start empty and ready and active
 * start false.
 */
public final class MenuScreen
    implements Constants
{

    /**
     * Heads of linked node lists, one per bucket; a node's links[j] and prevLinks[j] hold its
     * neighbours in list j. initialBucketCount returns 1, so every caller here works on bucket 0.
     */
    public Label[] buckets;
    /**
     * active gates update and tickList, while ready gates draw and drawList; loadLayout sets both,
     * and every action that hands control to another screen clears both.
     */
    public boolean active;
    public boolean ready;
    public int bucketCount;
    /**
     * buttonCount counts type-301 records whose kind stays non-negative and labelCount counts
     * type-302 records whose kind stays non-negative; clampSelection uses one of them as the upper
     * bound for selected.
     */
    public int buttonCount;
    public int labelCount;
    /**
     * Index of the highlighted entry, matched against node kind by findByKind rather than against
     * list position.
     */
    public int selected;
    /**
     * Layout index last passed to loadLayout; screenGroup and every per-screen branch in update,
     * draw and onAction key off it.
     */
    public static int screenType;
    /**
     * tab cycles 0..3 in updateTabs, and page runs 0..28 in updatePage.
     */
    public int tab = 0;
    public int page = 0;
    /**
     * Recomputed on every update from inputKey, and only true when the loaded layout declared the
     * matching link (hasConfirm, hasBack, hasBonus, hasSpecial).
     */
    public boolean confirmPressed;
    public boolean hasConfirm;
    public boolean backPressed;
    /**
     * Set by loadLayout from record link values: 0 sets hasConfirm, 1 sets hasBack; kind 101 sets
     * hasBonus and kind 102 sets hasSpecial.
     */
    public boolean hasBack;
    public boolean bonusPressed;
    public boolean hasBonus;
    public boolean specialPressed;
    public boolean hasSpecial;
    public boolean rightPressed;
    public boolean leftPressed;
    public static Label messageLabel;
    /**
     * Set to true by loadLayout; when a node's tick triggers a reload mid-walk, tickList sees the
     * flag and restarts from the new list head instead of following a pointer into the discarded
     * list.
     */
    public boolean refreshing;
    /**
     * countdown is reduced by BaseCanvas.frameTime while countingDown holds; isRetry chooses the
     * confirm path in updateCountdown.
     */
    public boolean countingDown;
    public boolean isRetry;
    public int countdown;
    /**
     * Current stage of the timed splash in runPhase phase 1; it is compared before the timer is
     * snapped, so each stage resets the timer only once.
     */
    public static int stage;
    /**
     * Key read this frame from BaseCanvas.pollKey; resetState sets it to -1 so a freshly loaded
     * layout never reacts to the key that loaded it.
     */
    public static int inputKey;
    /**
     * Layout byte arrays indexed by screen number; each onAction branch passes this table back
     * into loadLayout.
     */
    public static byte data[][];
    /**
     * True until advanceShift plays the last step of the shift tables; while true, scrollList
     * ignores keys and loading screen 3 moves the rows to their starting offsets.
     */
    public static boolean firstRun = true;
    /**
     * Per-step vertical offsets for the rows whose kind is 4; shiftA to shiftD serve kinds 0 to 3.
     * advanceShift reads all five with the same step index, so the tables must keep equal lengths.
     */
    public static final int shiftE[] = {
        0, 0, 0, -15, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 30, 40, 40, 
        40, 40, -3, 0, 0, 0, 0, 0, 0, 0, 
        0, 1, 2, 0, 0, 0, 0, -38, 8
    };
    /**
     * Offsets for the row with kind 0; its length also fixes lastShiftIndex.
     */
    public static final int shiftA[] = {
        0, 0, 0, -17, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 3, 27, 27, 27, 27, 27, -2, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        1, 0, 1, 0, 0, 0, 0, -16, 3
    };
    public static final int shiftB[] = {
        0, 0, 0, -15, 0, 0, 0, 0, 0, 20, 
        27, 27, 27, 27, 27, -2, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, -7, 1
    };
    public static final int shiftC[] = {
        0, 0, 0, -15, 0, 10, 27, 27, 27, 27, 
        27, 27, -2, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        -1, 0, -1, 0, 0, 0, 0, 3, -1
    };
    public static final int shiftD[] = {
        0, 27, 27, 12, 27, 27, 27, 27, -2, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, -1, -1, 0, 0, 0, 0, 12, -3
    };
    /**
     * Derived in the static block as shiftA.length - 1, which is 38 for the 39-entry tables.
     */
    public static final int lastShiftIndex;
    /**
     * Starts at -1 because advanceShift increments before reading, so the first step uses index 0.
     */
    public static int shiftStep = -1;
    /**
     * Kind of the node chosen on screen 8, stored by action 27 and copied into
     * GameScreen.bestLevel by action 12.
     */
    public static int chosenLevel = 0;
    /**
     * Message id for each menu row, read by refreshRow through order; the last entry is only
     * reached when buildMenuOrder puts menuLength into order[0].
     */
    public static final int textIds[] = {
        4, 14, 16, 43, 123, 29, 35, 39, 40, 44, 
        13
    };
    /**
     * Action id for each menu row, parallel to textIds; action 30 dispatches
     * menuIds[order[cursorRow]].
     */
    public static final int menuIds[] = {
        28, 9, 10, 26, 35, 3, 4, 25, 24, 5, 
        8
    };
    /**
     * textIds.length - 1, which is 10; buildMenuOrder derives the row count from it and uses it
     * as the index of the extra first-row entry.
     */
    public static final int menuLength;
    /**
     * Maps a visible row to an index into textIds and menuIds, so rows can be left out without
     * changing those tables; null whenever the layout is not screen 3.
     */
    private static int order[];
    /**
     * Number of entries in order; cursorRow stays in 0..rowCount-1.
     */
    private static int rowCount;
    private static int cursorRow;
    /**
     * First row shown in the four-row window of screen 3.
     */
    private static int scrollOffset;
    /**
     * Indexed by the sprite value of a type-300 record; an entry of 15 marks an image that
     * loadLayout hides and disables when IgpSetup reports disabled or saveFlagsByte is 1.
     */
    public static final int typeCodes[] = {
        0, -1, 8, 9, 10, 11, 12, 13, 14, 0, 
        4, 15, 16, 17, 18, 19, 20, 21, 22, 23, 
        24, 25, 26, 27, 28, 29, -1, -1, -1, -1, 
        30, 31, 32
    };
    /**
     * Screen reached by going back from each screenType; -1 entries make loadLayout return at
     * once, so back does nothing there. The table has 31 entries, so screenGroup only works for
     * screenType 0..30.
     */
    public static final int screenGroups[] = {
        -1, -1, -1, -1, -1, -1, 3, 13, 3, 4, 
        4, 4, -1, 3, 3, 3, 3, 4, -1, -1, 
        -1, -1, -1, 8, 3, 3, -1, -1, -1, -1, 
        25
    };
    /**
     * State of the runPhase sequence; the constructor's -1 falls into the default branch, so
     * runPhase does nothing until phase is given a handled value.
     */
    public int phase;
    /**
     * 0 makes runSubPhase load screen 3, and 1 steps the row shift animation on every update.
     */
    public int subPhase;
    /**
     * Millisecond countdown for runPhase, reduced by BaseCanvas.frameTime on each frame.
     */
    public int timer;

    /**
     * Starts with phase and subPhase at -1, which neither state machine handles, and one empty
     * bucket; nothing runs or draws until loadLayout sets ready and active.
     */
    public MenuScreen()
    {
        phase = -1;
        subPhase = -1;
        timer = 0;
        bucketCount = initialBucketCount();
        allocateBuckets();
    }

    /**
     * Returns the first node in the list whose id equals id, or null when none does; callers here
     * dereference the result directly, so the loaded layout must contain every id they ask for.
     */
    public final Label findById(int id, int list)
    {
        for(Label node = buckets[list]; node != null; node = node.links[list])
            if(node.id == id)
                return node;

        return null;
    }

    /**
     * Same walk as findById but matches kind, which is how entries are addressed by selection
     * index; moveSelection casts the result to Button.
     */
    private Label findByKind(int kind, int list)
    {
        for(Label node = buckets[list]; node != null; node = node.links[list])
            if(node.kind == kind)
                return node;

        return null;
    }

    /**
     * Replacing the array drops every list head, so it must follow clearList for each bucket if
     * nodes are to be released.
     */
    private void allocateBuckets()
    {
        buckets = new Label[bucketCount];
    }

    /**
     * Appends at the tail by walking the whole list, so building a list of n nodes costs O(n
     * squared); a node that becomes the head keeps whatever prevLinks it had, and only later nodes
     * get a back link.
     */
    private void appendNode(Label node, int list)
    {
        if(buckets[list] == null)
        {
            buckets[list] = node;
            return;
        }
        Label tail;
        for(tail = buckets[list]; tail.links[list] != null; tail = tail.links[list]);
        tail.links[list] = node;
        node.prevLinks[list] = tail;
        // Terminates the list at the new node, so a reused node cannot drag an old chain along.
        node.links[list] = null;
    }

    /**
     * Releases every node in the list; the next pointer is read before release so the walk never
     * depends on the released node, and the head is cleared last.
     */
    private void clearList(int list)
    {
        Label next;
        for(Label node = buckets[list]; node != null; node = next)
        {
            next = node.links[list];
            node.release();
        }

        buckets[list] = null;
    }

    /**
     * Releases all nodes in every bucket and then allocates fresh empty lists, so the previous
     * screen's nodes never mix into the new layout.
     */
    private void resetBuckets()
    {
        for(int i = 0; i < bucketCount; i++)
            clearList(i);

        allocateBuckets();
    }

    /**
     * Ticks each node of the list once; the next node is kept before tick because a tick can reload
     * the layout through onAction.
     */
    private void tickList(int list)
    {
        if(!active)
            return;
        refreshing = false;
        for(Label node = buckets[list]; node != null;)
        {
            Label next = node.links[list];
            node.tick();
            // A reload during tick left refreshing true and replaced the list, so the saved next
            // pointer belongs to the discarded nodes; the walk restarts at the new head and
            // re-clamps the selection for the new counts.
            if(refreshing)
            {
                node = buckets[list];
                moveSelection();
                refreshing = false;
            } else
            {
                node = next;
            }
        }

    }

    /**
     * Draws the list head to tail, so later records in a layout draw over earlier ones.
     */
    private void drawList(int list)
    {
        if(!ready)
            return;
        for(Label node = buckets[list]; node != null; node = node.links[list])
            node.draw();

    }

    private Label createNode()
    {
        Label node;
        return node = new Label(this);
    }

    /**
     * Puts the screen in bucket list from layouts[screen], that is a run of records made of signed
     * 16-bit little-endian words: word 0 is the record type (300, 301 or 302), word 1 the id,
     * words 2 and 3 the position, word 4 the payload length, then type-specific fields. A negative
     * screen leaves everything unchanged. Before parsing it resets counters and link flags; after
     * parsing it clears input, resolves target links, sets ready and active, then patches nodes
     * for certain screens.
     */
    public final void loadLayout(byte layouts[][], int screen, int list)
    {
        if(screen < 0)
            return;
        buttonCount = 0;
        labelCount = 0;
        selected = 0;
        screenType = screen;
        hasConfirm = false;
        hasBack = false;
        hasBonus = false;
        hasSpecial = false;
        boolean igpEnabled = false;
        // Screen 3 rebuilds the row order from the IGP state; every other screen drops order so no
        // stale mapping survives.
        if(screenType == 3) {
            igpEnabled = IgpSetup.isEnabled();
            buildMenuOrder(igpEnabled, IgpSetup.isAvailable() && GameScreen.saveData[0] == 4);
        } else
        {
            clearOrder();
        }
        boolean levelsOpen = true;
        // On screens 24 and 23 selectable button records stay selectable only when saveData[7]
        // equals 8; otherwise they are turned into non-selectable nodes below.
        if(screen == 24 || screen == 23)
            levelsOpen = GameScreen.saveData[7] == 8;
        resetBuckets();
        // Tells tickList that the node list was replaced, in case this load happened inside a
        // tick.
        refreshing = true;
        byte bytes[] = layouts[screen];
        int pos = 0;
        while(pos < bytes.length)
        {
            // record length (little-endian short at offset 8) plus the 5 header words
            int count = (bytes[pos + 8 + 1] & 0xff) << 8 | bytes[pos + 8] & 0xff;
            // Example: bytes 0x0C,0x00 at offsets 8 and 9 give a payload of 12 words, so 17 words
            // (34 bytes) are read and pos moves to the next record.
            count += 5;
            int values[] = new int[count];
            for(int word = 0; word < count; word++)
            {
                // The high byte is not masked, so it sign-extends: bytes 0xFF,0xFF read as -1, and
                // bytes 0x2D,0x01 read as 301.
                values[word] = bytes[pos + 1] << 8 | bytes[pos] & 0xff;
                pos += 2;
            }

            int type = values[0];
            int id = values[1];
            int x = values[2];
            int y = values[3];
            // Type 301 makes a button that joins the selection when its kind is non-negative.
            if(type == 301)
            {
                boolean visible = values[5] == 1;
                boolean enabled = values[6] == 1;
                int sprite = values[7];
                int frame = values[8];
                int index = values[9];
                int action = values[10];
                int link = values[14];
                int style = values[15];
                boolean blink = values[16] == 1;
                // Link value 0 lets confirm keys act on this screen and 1 lets the back key act,
                // which update checks through hasConfirm and hasBack.
                if(action == 0)
                    hasConfirm = true;
                else
                if(action == 1)
                    hasBack = true;
                Label node;
                (node = createNode()).id = id;
                node.visible = visible;
                node.enabled = enabled;
                node.setPos(x, y);
                node.setSize(0, sprite);
                node.kind = index;
                node.size = frame;
                node.targetId = link;
                node.style = style;
                node.blink = blink;
                // On screens 23 and 24 without the saveData[7] condition, the button keeps its
                // size but is forced to kind -1 and style 1, so it is shown but cannot be selected
                // or counted.
                if(!levelsOpen && index > 0)
                {
                    node.kind = -1;
                    node.style = 1;
                    node.setKind(frame, node.style);
                } else
                {
                    node.setKind(frame);
                }
                // Only non-negative kinds are selectable; buttonCount then covers kinds
                // 0..buttonCount-1, so a layout's selectable kinds must be numbered without gaps
                // for moveSelection.
                if(node.kind >= 0)
                {
                    node.linked = true;
                    node.linkIndex = action;
                    buttonCount++;
                }
                // On screen 8 with saveData[7] at zero or below, the node with id 100 and any node
                // whose link value is 0 are disabled unless GameScreen.cheatFlagA is set.
                if(screen == 8 && GameScreen.saveData[7] <= 0 && (100 == node.id || action == 0) && !GameScreen.cheatFlagA)
                    node.enabled = false;
                appendNode(node, list);
                // A button with sprite 6 and frame 8 also sets the shared grid: its position plus
                // offsets from Icon.cells[0][6] become GameScreen.gridBaseX/Y, and that cell's
                // step and stagger become the grid spacing.
                if(sprite == 6 && frame == 8)
                {
                    GameScreen.gridBaseX = x;
                    GameScreen.gridBaseY = y;
                    GameScreen.gridBaseX += Icon.cells[0][6].getX(8, 0);
                    GameScreen.gridBaseY += Icon.cells[0][6].getY(8, 0);
                    GameScreen.gridStepX = Icon.cells[0][6].getStep(9);
                    GameScreen.gridStaggerY = Icon.cells[0][6].getStagger(9);
                }
            } else
            if(type == 300)
            {
                boolean visible = values[5] == 1;
                boolean enabled = values[6] == 1;
                int sprite = values[7];
                int frame = values[8];
                Label node;
                (node = createNode()).id = id;
                node.visible = visible;
                node.enabled = enabled;
                node.setPos(x, y);
                node.setSize(0, sprite);
                node.setIcon(frame, true, Icon.defaultIcon);
                appendNode(node, list);
                // Done after appendNode, so the hidden node still stays in the list and keeps its
                // place in draw order.
                if((!igpEnabled || GameScreen.saveFlagsByte == 1) && typeCodes[sprite] == 15)
                {
                    node.visible = false;
                    node.enabled = false;
                }
            } else
            if(type == 302)
            {
                boolean visible = values[5] == 1;
                boolean enabled = values[6] == 1;
                int width = values[7];
                int height = values[8];
                // Only the last three decimal digits of the field are kept as the message id, so
                // 1036 and 36 both read as 36.
                int textId = values[9] % 1000;
                int colorIndex = values[10];
                int style = values[11];
                int offsetX = 0;
                // Both branches read the same field, so on screen 28 the value does not depend on
                // saveData[0].
                if(screen == 28 && GameScreen.saveData[0] != 0)
                    offsetX = values[12] + 0;
                else
                    offsetX = values[12];
                int offsetY = values[13];
                int alignMode = values[14];
                int action = values[15];
                int index = values[19];
                boolean wrap = values[20] == 1;
                int anchor = 0;
                // The alignment field moves the anchor inside the box before the node is
                // positioned: 0 and unknown values move it to the middle horizontally and
                // vertically, 1 only vertically, 2 to the right edge and vertical middle. Example:
                // box 60 by 20 at (10,10) with value 0 gives anchor (40,20) and align 3.
                switch(alignMode)
                {
                case 0: // '\0'
                    anchor = 3;
                    x += width >> 1;
                    y += height >> 1;
                    break;

                case 1: // '\001'
                    anchor = 6;
                    y += height >> 1;
                    break;

                case 2: // '\002'
                    anchor = 10;
                    x += width;
                    y += height >> 1;
                    break;

                default:
                    anchor = 3;
                    x += width >> 1;
                    y += height >> 1;
                    break;
                }
                // Text using colour entry 3 sits three pixels higher.
                if(colorIndex == 3)
                    y -= 3;
                if(action == 0)
                    hasConfirm = true;
                else
                if(action == 1)
                    hasBack = true;
                // Kinds 101 and 102 are the targets applyPending looks up when the matching keys
                // are pressed.
                if(index == 101)
                    hasBonus = true;
                if(index == 102)
                    hasSpecial = true;
                Label node;
                (node = createNode()).id = id;
                node.visible = visible;
                node.enabled = enabled;
                node.setPos(x, y);
                node.wrap = wrap;
                node.span = width;
                node.sizeAlt = height;
                if(textId >= 0)
                {
                    String text = GameScreen.getMessageText(textId);
                    // Message 36 gets the current track name appended, and this node becomes
                    // messageLabel so actions 23 and 14 can rewrite it when the track changes.
                    if(textId == 36)
                    {
                        text = (new StringBuffer()).append(text).append(": ").append(GameScreen.getMessageText(GameScreen.trackMask[GameScreen.currentTrack])).toString();
                        messageLabel = node;
                    }
                    node.setText(text);
                    if(textId == 3 || textId == 10)
                        node.highlight = true;
                    if(textId == 9)
                    {
                        // Message 9 sets GameScreen.attackTimer to the text's x plus the width
                        // measured from sprite 4 plus 5 pixels.
                        GameScreen.attackTimer = x;
                        GameScreen.sprites[4].setText(GameScreen.getMessageText(9));
                        GameScreen.attackTimer += Sprite.getWidth() + 5;
                    }
                }
                node.col = colorIndex;
                node.style = style;
                node.dx = offsetX;
                node.dy = offsetY;
                node.align = anchor;
                node.kind = index;
                // Icon.group.items is shared by colour index, so the last record using a given
                // colour sets that entry's origin, index and frame.
                Icon.group.items[colorIndex].originX = offsetX;
                Icon.group.items[colorIndex].setIndex(style);
                Icon.group.items[colorIndex].originY = offsetY;
                Icon.group.items[colorIndex].setFrame(node.frame);
                // Field 20 is a single mode value: 1 turns on wrap, 2 inverts the node and 3 sets
                // its flag.
                node.inverted = values[20] == 2;
                node.setFlag(values[20] == 3);
                // On screen 8 a text entry whose kind is at least saveData[7] is locked with style
                // 2 and removed from the selection, unless cheatFlagA is set; index is reset too so
                // the next check does not count it.
                if(screen == 8 && GameScreen.saveData[7] <= index && !GameScreen.cheatFlagA)
                {
                    node.style = 2;
                    node.kind = -1;
                    index = -1;
                }
                if(index >= 0)
                {
                    node.linked = true;
                    node.linkIndex = action;
                    labelCount++;
                }
                appendNode(node, list);
            }
        }
        // Input is cleared only after parsing, so the key that triggered this load cannot also act
        // on the new screen during the same update.
        resetState();
        linkTargets(list);
        ready = true;
        active = true;
        // Screens 17 and 16 start their page counter at the first of 29 pages, matching
        // updatePage.
        if(screenType == 17)
        {
            Label pageLabel = findById(1006, 0);
            pageLabel.setText("1/29");
            return;
        }
        if(screenType == 16)
        {
            Label pageLabel = findById(1006, 0);
            pageLabel.setText("1/29");
            return;
        }
        if(screenType == 3)
        {
            // Screen 3 fills its four visible rows from order; on the first run the rows are also
            // moved to the start positions used by advanceShift, and the selection is reset to 0
            // when saveData[9] shows no progress.
            refreshRows();
            if(firstRun)
                resetRows();
            if(GameScreen.saveData[9] > 0)
            {
                return;
            } else
            {
                selected = 0;
                return;
            }
        }
        if(screenType == 13)
        {
            // When GameScreen.isSaveClean reports true, node 6002 is redrawn with its sixth
            // argument and style 1, and removed from the selection by kind -1 and one less
            // buttonCount.
            if(GameScreen.isSaveClean())
            {
                Label item = findById(6002, 0);
                item.setKind(item.args[6], 1);
                item.kind = -1;
                buttonCount--;
                return;
            }
            return;
        }
        // Screen 25 shows the entry for the current tab; once that entry's saved count is 1 the
        // purchase controls are disabled, node 302 is limited to range 0..0 and node 308 is
        // enabled; otherwise node 302 allows range 0..1.
        if(screenType == 25)
        {
            boolean owned = false;
            switch(tab)
            {
            case 0: // '\0'
                owned = GameScreen.savedCountA == 1;
                break;

            case 1: // '\001'
                owned = GameScreen.savedCountB == 1;
                break;

            case 2: // '\002'
                owned = GameScreen.savedCountC == 1;
                break;

            case 3: // '\003'
                owned = GameScreen.savedCountD == 1;
                break;
            }
            if(owned)
            {
                Button button = (Button)findById(301, 0);
                button.enabled = false;
                button = (Button)findById(304, 0);
                button.enabled = false;
                button = (Button)findById(305, 0);
                button.enabled = false;
                button = (Button)findById(306, 0);
                button.enabled = false;
                button = (Button)findById(302, 0);
                button.setSize(0, 13 + tab);
                button.setRange(0, 0);
                button = (Button)findById(308, 0);
                button.enabled = true;
            } else
            {
                Button button = (Button)findById(302, 0);
                button.setSize(0, 13 + tab);
                button.setRange(0, 1);
            }
            Label title = findById(309, 0);
            // Tab 0..3 selects messages 85..88 for the title, and node 303 shows the remaining
            // pendingPoints.
            title.setText(GameScreen.getMessageText(85 + tab));
            Label pointsLabel = findById(303, 0);
            pointsLabel.setText(BaseCanvas.formatPoints(GameScreen.pendingPoints, GameScreen.saveData[0]));
            return;
        }
        if(screenType == 4)
            return;
        // On screen 12 button 405 is disabled once GameScreen.bestLevel reaches 7.
        if(screenType == 12 && GameScreen.bestLevel == 7)
        {
            Button button = (Button)findById(405, 0);
            button.enabled = false;
        }
    }

    /**
     * Clears BaseCanvas key state as well as this screen's latched key and confirm/back flags.
     */
    private void resetState()
    {
        BaseCanvas.reset();
        inputKey = -1;
        confirmPressed = false;
        backPressed = false;
    }

    /**
     * Turns each node's targetId into a direct target reference by an id lookup in the same list,
     * so callers such as advanceShift and resetRow can reach the paired node; buckets[list] may
     * be empty.
     */
    private void linkTargets(int list)
    {
        for(Label node = buckets[list]; node != null; node = node.links[list])
            if(node.targetId != -1)
                node.target = findById(node.targetId, list);

    }

    /**
     * Every list index used in this code is 0, so one bucket is enough.
     */
    private static int initialBucketCount()
    {
        return 1;
    }

    /**
     * Back target of the current screen, -1 where there is none.
     */
    private static int screenGroup()
    {
        return screenGroups[screenType];
    }

    /**
     * Runs the action; source is the node that fired it and is only read by actions 27, 12 and
     * 11, which use its kind, so those need a non-null node. Most actions load another layout into
     * bucket 0; the ones that leave the menu update GameScreen and save data, request another
     * screen and clear ready and active.
     */
    public final void onAction(int action, Label source)
    {
        switch(action)
        {
        default:
            break;

        // New game: progress goes back to level 0 and is saved, menu assets are released, and
        // screen 4 is requested with menuPhase 2 and cursorIndex 14, the same path actions 8, 12
        // and 11 use.
        case 28: // '\034'
            GameScreen.escapeEnabled = true;
            GameScreen.bestLevel = 0;
            GameScreen.loadTarget = 0;
            releaseAll();
            GameScreen.saveData[9] = (byte)GameScreen.bestLevel;
            GameScreen.writeSaveData();
            try
            {
                GameScreen.stopChannel(0);
            }
            catch(Exception exception1) { }
            GameScreen.cursorIndex = 14;
            GameScreen.menuPhase = 2;
            GameScreen.requestScreen(4);
            ready = false;
            active = false;
            break;

        // Sets the intro box geometry before loading screen 15.
        case 24: // '\030'
            GameScreen.introActive = true;
            GameScreen.introState = 1;
            GameScreen.boxHeight = 120;
            GameScreen.scrollY = 260;
            GameScreen.boxX = 20;
            GameScreen.bonusA = 74;
            loadLayout(data, 15, 0);
            break;

        case 16: // '\020'
            loadLayout(data, 9, 0);
            selected = 1;
            break;

        case 5: // '\005'
            loadLayout(data, 6, 0);
            selected = 1;
            break;

        case 8: // '\b'
            // Continue resumes from the saved level, except that a saved 8 resumes at 7; for
            // example saveData[9] = 3 gives bestLevel 3 and saveData[9] = 8 gives 7.
            GameScreen.bestLevel = GameScreen.saveData[9] != 8 ? GameScreen.saveData[9] : 7;
            GameScreen.loadTarget = GameScreen.saveData[6];
            releaseAll();
            try
            {
                GameScreen.stopChannel(0);
            }
            catch(Exception exception) { }
            GameScreen.cursorIndex = 14;
            GameScreen.menuPhase = 2;
            GameScreen.requestScreen(4);
            ready = false;
            active = false;
            break;

        // With no saved progress this goes to screen 24, otherwise to screen 14 with entry 1
        // selected.
        case 9: // '\t'
            if(GameScreen.saveData[9] <= 0)
            {
                loadLayout(data, 24, 0);
            } else
            {
                loadLayout(data, 14, 0);
                selected = 1;
            }
            break;

        case 35: // '#'
            GameScreen.requestScreen(28);
            ready = false;
            active = false;
            GameScreen.stopChannel(0);
            break;

        case 25: // '\031'
            page = 0;
            loadLayout(data, 16, 0);
            break;

        case 15: // '\017'
            page = 0;
            loadLayout(data, 17, 0);
            break;

        // From screen 26 this goes through screen 4 with menuPhase 3; from any other screen it
        // requests screen 27. The first time it runs, saveFlagsByte changes from 0 to 1 and is
        // saved, which also hides typeCodes-15 images on later loads.
        case 26: // '\032'
            if(screenType == 26)
            {
                GameScreen.menuPhase = 3;
                GameScreen.cursorIndex = 27;
                GameScreen.requestScreen(4);
            } else
            {
                GameScreen.requestScreen(27);
            }
            ready = false;
            active = false;
            GameScreen.stopChannel(0);
            if(GameScreen.saveFlagsByte == 0)
            {
                GameScreen.saveFlagsByte = 1;
                GameScreen.writeSaveData();
            }
            break;

        case 18: // '\022'
            GameScreen.menuPhase = 3;
            GameScreen.cursorIndex = 6;
            GameScreen.flagE = false;
            GameScreen.requestScreen(4);
            ready = false;
            active = false;
            subPhase = 0;
            break;

        case 3: // '\003'
            loadLayout(data, 25, 0);
            break;

        case 4: // '\004'
            loadLayout(data, 13, 0);
            break;

        case 6: // '\006'
            BaseCanvas.clearScreen();
            break;

        // On screen 14 this clears saved progress and returns to screen 24; on screen 8 it opens
        // screen 23 and remembers the chosen node's kind for action 12.
        case 27: // '\033'
            if(screenType == 14)
            {
                GameScreen.restoreSave();
                GameScreen.bestLevel = 0;
                GameScreen.saveData[9] = 0;
                GameScreen.writeSaveData();
                loadLayout(data, 24, 0);
            } else
            if(screenType == 8)
            {
                loadLayout(data, 23, 0);
                chosenLevel = source.kind;
            }
            break;

        // Starts the level kept in chosenLevel at the node's kind; from screen 23 progress is not
        // saved and hintShown is set instead, which later sends updateCountdown to action 18
        // rather than to the next level.
        case 12: // '\f'
            GameScreen.bestLevel = chosenLevel;
            GameScreen.loadTarget = source.kind;
            releaseAll();
            if(screenType != 23)
            {
                GameScreen.saveData[9] = (byte)GameScreen.bestLevel;
                GameScreen.writeSaveData();
            } else
            {
                GameScreen.hintShown = true;
            }
            try
            {
                GameScreen.stopChannel(0);
            }
            catch(Exception exception2) { }
            GameScreen.cursorIndex = 14;
            GameScreen.menuPhase = 2;
            GameScreen.requestScreen(4);
            ready = false;
            active = false;
            break;

        // Restores the save, clears level progress and records the node's kind in saveData[6]
        // before saving, then starts at level 0.
        case 11: // '\013'
            GameScreen.restoreSave();
            GameScreen.saveData[9] = 0;
            GameScreen.bestLevel = 0;
            releaseAll();
            GameScreen.loadTarget = source.kind;
            GameScreen.saveData[9] = 0;
            GameScreen.saveData[6] = (byte)source.kind;
            GameScreen.writeSaveData();
            try
            {
                GameScreen.stopChannel(0);
            }
            catch(Exception exception3) { }
            GameScreen.cursorIndex = 14;
            GameScreen.menuPhase = 2;
            GameScreen.requestScreen(4);
            ready = false;
            active = false;
            break;

        case 13: // '\r'
            GameScreen.exiting = false;
            ready = false;
            active = false;
            if(GameScreen.hasHero())
                GameScreen.playSound(0, 1, true);
            break;

        // Shows the story text for the current level: message 101 plus bestLevel, shown from the
        // start with delay 10.
        case 22: // '\026'
            GameScreen.menuPhase = 4;
            GameScreen.cursorIndex = 14;
            GameScreen.requestScreen(4);
            GameScreen.textOffset = 0;
            GameScreen.fullText = GameScreen.getMessageText(101 + GameScreen.bestLevel);
            GameScreen.textLength = GameScreen.fullText.length();
            GameScreen.textDelay = 10;
            GameScreen.textOffset2 = 0;
            GameScreen.textRepeat = 0;
            GameScreen.textScroll = 0;
            ready = false;
            active = false;
            break;

        case 19: // '\023'
            GameScreen.setCurrentTrack(0);
            break;

        case 20: // '\024'
            GameScreen.setCurrentTrack(3);
            break;

        // Moves to the next track, restarts or stops music for the new slot and rewrites
        // messageLabel; this relies on a layout with message 36 having been loaded, since that is
        // what sets messageLabel.
        case 23: // '\027'
            int track = GameScreen.advanceTrack();
            if(GameScreen.isSoundSlotAOrB())
            {
                GameScreen.playSound(0, 0, true);
                if(!GameScreen.isTrackZeroOrTwo())
                    GameScreen.playSound(2, 11, false);
            } else
            {
                GameScreen.stopChannel(0);
            }
            if(GameScreen.isTrackZeroOrTwo())
                GameScreen.playSound(1, 11, false);
            String trackText = (new StringBuffer()).append(GameScreen.getMessageText(36)).append(": ").append(GameScreen.getMessageText(GameScreen.trackMask[track])).toString();
            messageLabel.setText(trackText);
            messageLabel.anchor = -1;
            break;

        // Same track cycling as action 23 but only plays a sound instead of restarting music.
        case 14: // '\016'
            int nextTrack = GameScreen.advanceTrack();
            if(GameScreen.isSoundSlotAOrB())
                GameScreen.playSound(0, 11, false);
            else
            if(GameScreen.isTrackZeroOrTwo())
                GameScreen.playSound(1, 11, false);
            String nextText = (new StringBuffer()).append(GameScreen.getMessageText(36)).append(": ").append(GameScreen.getMessageText(GameScreen.trackMask[nextTrack])).toString();
            messageLabel.setText(nextText);
            messageLabel.anchor = -1;
            break;

        case 21: // '\025'
            loadLayout(data, 11, 0);
            selected = 1;
            break;

        case 17: // '\021'
            loadLayout(data, 10, 0);
            selected = 1;
            break;

        // Runs the action of the row under the cursor on screen 3 through the order mapping; for
        // example with order {0,1,2,5} and cursorRow 3 it dispatches menuIds[5].
        case 30: // '\036'
            onAction(menuIds[order[cursorRow]], null);
            break;

        // From screen 26 this behaves like action 18; elsewhere it closes the intro and returns to
        // the screen group, which does nothing when that group is -1.
        case 7: // '\007'
            if(screenType == 26)
            {
                onAction(18, null);
                active = false;
                ready = false;
            } else
            {
                GameScreen.introActive = false;
                GameScreen.sprites[5].mode = 3;
                loadLayout(data, screenGroup(), 0);
            }
            break;

        case 31: // '\037'
            loadLayout(data, 7, 0);
            selected = 1;
            break;

        case 33: // '!'
            GameScreen.restoreSave();
            GameScreen.introActive = false;
            GameScreen.sprites[5].mode = 3;
            loadLayout(data, screenGroup(), 0);
            break;

        // Buys the current tab's entry for 1500 points: with pendingPoints 2000 the count becomes
        // 1 and 500 points remain; with 1000 nothing changes. The save is written and the screen
        // reloaded in both cases.
        case 34: // '"'
            switch(tab)
            {
            case 0: // '\0'
                if(1500 <= GameScreen.pendingPoints)
                {
                    GameScreen.savedCountA = 1;
                    GameScreen.pendingPoints -= 1500;
                }
                break;

            case 1: // '\001'
                if(1500 <= GameScreen.pendingPoints)
                {
                    GameScreen.savedCountB = 1;
                    GameScreen.pendingPoints -= 1500;
                }
                break;

            case 2: // '\002'
                if(1500 <= GameScreen.pendingPoints)
                {
                    GameScreen.savedCountC = 1;
                    GameScreen.pendingPoints -= 1500;
                }
                break;

            case 3: // '\003'
                if(1500 <= GameScreen.pendingPoints)
                {
                    GameScreen.savedCountD = 1;
                    GameScreen.pendingPoints -= 1500;
                }
                break;
            }
            GameScreen.writeSaveData();
            loadLayout(data, screenGroup(), 0);
            break;

        case 10: // '\n'
            loadLayout(data, 8, 0);
            break;
        }
    }

    /**
     * Keeps selected within 0..count-1, where count is labelCount if labels is set and buttonCount
     * otherwise. Most screens wrap: with count 3, -1 becomes 2 and 3 becomes 0. The listed screens
     * clamp instead: -1 becomes 0 and 3 becomes 2.
     */
    private void clampSelection(boolean labels)
    {
        boolean wrap = true;
        switch(screenType)
        {
        case 1: // '\001'
        case 6: // '\006'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 14: // '\016'
        case 23: // '\027'
        case 24: // '\030'
            wrap = false;
            break;
        }
        int count = labels ? labelCount : buttonCount;
        if(selected < 0)
        {
            if(wrap)
                selected = count - 1;
            else
                selected = 0;
        } else
        if(selected >= count)
            if(wrap)
                selected = 0;
            else
                selected = count - 1;
    }

    /**
     * Draws every list and then the overlay for the current screen; screen 29 picks its overlay
     * from the runPhase phase, so phases 4 to 9 each draw their own animation step.
     */
    public final void draw()
    {
        if(!ready)
            return;
        for(int i = 0; i < buckets.length; i++)
            drawList(i);

        switch(screenType)
        {
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
            GameScreen.drawHealthBar();
            return;

        case 29: // '\035'
            switch(phase)
            {
            case 4: // '\004'
                GameScreen.drawLoading();
                return;

            case 5: // '\005'
                GameScreen.drawScrollLayers();
                return;

            case 6: // '\006'
                GameScreen.colTable();
                return;

            case 7: // '\007'
                GameScreen.drawFadeBar();
                return;

            case 9: // '\t'
                GameScreen.drawTrack();
                return;

            case 8: // '\b'
                GameScreen.drawCountdown();
                return;
            }
            break;
        }
    }

    /**
     * Frame order matters: the fast-mode shortcut runs first, then one key is read, the key flags
     * are derived, the selection moves, pending bonus keys are applied, nodes tick, and last the
     * screen logic chosen by GameScreen.loadMode runs with the same key.
     */
    public final void update()
    {
        if(!active)
            return;
        applyFastMode();
        inputKey = BaseCanvas.pollKey();
        // Keys 18, 5 and 11 confirm only when the layout has a link-0 entry; for example key 5 on
        // a screen without one leaves confirmPressed false.
        confirmPressed = (inputKey == 18 || inputKey == 5 || inputKey == 11) && hasConfirm;
        backPressed = inputKey == 19 && hasBack;
        bonusPressed = inputKey == 18 && hasBonus;
        specialPressed = inputKey == 19 && hasSpecial;
        leftPressed = inputKey == 3 || inputKey == 10;
        rightPressed = inputKey == 4 || inputKey == 12;
        if(confirmPressed)
        {
            // The confirm cue is skipped for entry 2 on screen 4 and entry 0 on screen 13.
            if((screenType != 4 || selected != 2) && (screenType != 13 || selected != 0))
                GameScreen.startCueB();
        } else
        if(backPressed)
            if(screenType == 4)
            {
                GameScreen.exiting = false;
                ready = false;
                active = false;
                GameScreen.startCueC();
                if(GameScreen.hasHero())
                    GameScreen.playSound(0, 1, true);
            } else
            {
                GameScreen.startCueC();
                GameScreen.introActive = false;
                GameScreen.sprites[5].mode = 3;
                loadLayout(data, screenGroup(), 0);
            }
        // Screen 3 moves through its scrolling window instead of by node kind.
        if(screenType != 3)
            moveSelection();
        else
            scrollList();
        // Screens 27 and 12 handle the bonus and special keys in their own logic, so the generic
        // dispatch is skipped there.
        if(screenType != 27 && screenType != 12)
            applyPending();
        for(int i = 0; i < buckets.length; i++)
            tickList(i);

        // loadMode 2 runs the startup sequence, 6 and 14 run the per-screen logic; other modes
        // only get the generic handling above.
        switch(GameScreen.loadMode)
        {
        case 2: // '\002'
            runPhase();
            return;

        case 6: // '\006'
            if(screenType == 25)
            {
                updateTabs();
                return;
            }
            if(screenType == 15)
            {
                updateScrollSpeed();
                return;
            }
            if(screenType == 16)
            {
                updatePage();
                return;
            }
            if(screenType == 30)
                return;
            runSubPhase();
            return;

        case 14: // '\016'
            if(screenType == 12)
            {
                updateCountdown();
                return;
            }
            if(screenType == 26)
            {
                checkTrigger();
                return;
            }
            if(screenType == 17)
            {
                updatePage();
                return;
            }
            if(screenType == 27)
                confirmBack();
            break;
        }
    }

    /**
     * In BaseCanvas.fastMode some screens force entry 1 as the selection; the screens that fall
     * out of the switch schedule cue 0 on every frame, while all others return first.
     */
    private void applyFastMode()
    {
        if(BaseCanvas.fastMode)
        {
            switch(screenType)
            {
            case 1: // '\001'
                selected = 1;
                return;

            case 2: // '\002'
            case 3: // '\003'
            case 8: // '\b'
            case 13: // '\r'
            case 15: // '\017'
            case 16: // '\020'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
            case 29: // '\035'
                break;

            case 6: // '\006'
            case 7: // '\007'
            case 14: // '\016'
                selected = 1;
                break;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
                selected = 1;
                return;

            default:
                return;
            }
            GameScreen.scheduleCue(0, 0, true, 8);
        }
    }

    /**
     * Moves selected with the key pair used by the screen, clamps or wraps it by clampSelection,
     * then keeps stepping the same way until it reaches an enabled node. This needs a node for
     * every kind in range and at least one enabled one, because findByKind's result is cast and
     * read without a check.
     */
    private void moveSelection()
    {
        // true when the last move went forward; used to skip disabled entries in that direction
        boolean forward = false;
        if(buttonCount > 0)
        {
            switch(screenType)
            {
            default:
                if(inputKey == 1 || inputKey == 8)
                {
                    GameScreen.startCueA();
                    selected--;
                    forward = false;
                } else
                if(inputKey == 2 || inputKey == 14)
                {
                    GameScreen.startCueA();
                    selected++;
                    forward = true;
                }
                break;

            case 1: // '\001'
            case 6: // '\006'
            case 7: // '\007'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 14: // '\016'
            case 26: // '\032'
            case 30: // '\036'
                if(inputKey == 3 || inputKey == 10)
                {
                    GameScreen.startCueA();
                    selected--;
                    forward = false;
                } else
                if(inputKey == 4 || inputKey == 12)
                {
                    GameScreen.startCueA();
                    selected++;
                    forward = true;
                }
                break;
            }
            clampSelection(false);
            Button button;
            for(button = (Button)findByKind(selected, 0); !button.enabled; button = (Button)findByKind(selected, 0))
            {
                if(forward)
                    selected++;
                else
                    selected--;
                clampSelection(false);
            }

        }
        // Text entries use the same scheme with labelCount, but the skip direction still comes
        // from the button block above, so when buttonCount is 0 disabled text entries are always
        // skipped backwards.
        if(labelCount > 0)
        {
            switch(screenType)
            {
            default:
                if(inputKey == 1 || inputKey == 8)
                {
                    GameScreen.startCueA();
                    selected--;
                } else
                if(inputKey == 2 || inputKey == 14)
                {
                    GameScreen.startCueA();
                    selected++;
                }
                break;

            case 1: // '\001'
            case 6: // '\006'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
                if(inputKey == 3 || inputKey == 10)
                {
                    GameScreen.startCueA();
                    selected--;
                } else
                if(inputKey == 4 || inputKey == 12)
                {
                    GameScreen.startCueA();
                    selected++;
                }
                break;
            }
            clampSelection(true);
            Button button;
            for(button = (Button)findByKind(selected, 0); !button.enabled; button = (Button)findByKind(selected, 0))
            {
                if(forward)
                    selected++;
                else
                    selected--;
                clampSelection(true);
            }

        }
    }

    /**
     * Key 18 on a layout with a kind-101 node, or key 19 with a kind-102 node, runs that node's
     * link action as if it had been chosen.
     */
    private void applyPending()
    {
        if(bonusPressed)
        {
            Label node = findByKind(101, 0);
            onAction(node.linkIndex, node);
        } else
        if(specialPressed)
        {
            Label node = findByKind(102, 0);
            onAction(node.linkIndex, node);
        }
    }

    /**
     * Startup state machine: 0 loads the splash, 1 plays three timed stages, 2 waits on screen 28,
     * 3 waits for confirm on screen 1, 4 waits for assets, 5 to 9 advance intro layers until each
     * finishes, and 10 waits for the start key.
     */
    private void runPhase()
    {
        switch(phase)
        {
        default:
            break;

        // Starts the splash with 8000 ms and puts GameScreen into menu mode 1.
        case 0: // '\0'
            loadLayout(data, 0, 0);
            ready = true;
            active = true;
            phase = 1;
            stage = 0;
            timer = 8000;
            GameScreen.menuPhase = 1;
            GameScreen.cursorIndex = 2;
            GameScreen.setScreenMode(GameScreen.menuPhase);
            break;

        case 1: // '\001'
            // Asset loading is advanced on each frame of the early phases until
            // GameScreen.assetsReady is set.
            if(!GameScreen.assetsReady)
                GloftLEGO.game.init();
            timer -= BaseCanvas.frameTime;
            Button button;
            // Each stage snaps the timer to its boundary only once, because stage is checked
            // first: at 5980 the stage becomes 1 and the timer 6000, at 3990 stage 2 and 4000, at
            // 1990 stage 3 and 2000; button 1 shows frames 23, 21 and 17 in turn.
            if(timer < 2000)
            {
                if(stage != 3)
                {
                    stage = 3;
                    timer = 2000;
                }
                button = (Button)findById(1, 0);
                button.setSize(0, 17);
                button.setState(0);
            } else
            if(timer < 4000)
            {
                if(stage != 2)
                {
                    stage = 2;
                    timer = 4000;
                }
                button = (Button)findById(1, 0);
                button.setSize(0, 21);
                button.setState(0);
            } else
            if(timer < 6000)
            {
                if(stage != 1)
                {
                    stage = 1;
                    timer = 6000;
                }
                button = (Button)findById(1, 0);
                button.setSize(0, 23);
                button.setState(0);
            }
            // Below zero the stage-3 branch has already run in this frame, then the sequence moves
            // to phase 2 with a fresh 8000 ms and loads screen 28.
            if(timer < 0)
            {
                phase = 2;
                timer = 8000;
                loadLayout(data, 28, 0);
            }
            break;

        case 2: // '\002'
            if(!GameScreen.assetsReady)
                GloftLEGO.game.init();
            ready = true;
            active = true;
            timer -= BaseCanvas.frameTime;
            // After 8000 ms it loads screen 1 and waits for confirm; setting stage 4 and resetting
            // the timer do not delay the move to phase 3.
            if(timer < 0)
            {
                if(stage != 4)
                {
                    stage = 4;
                    timer = 8000;
                }
                loadLayout(data, 1, 0);
                selected = 0;
                phase = 3;
            }
            break;

        case 3: // '\003'
            if(!GameScreen.assetsReady)
                GloftLEGO.game.init();
            if(confirmPressed)
            {
                // Confirm loads screen 29 and goes straight to the layer animation when assets are
                // ready, or to phase 4 to wait for them first.
                loadLayout(data, 29, 0);
                if(!GameScreen.assetsReady)
                {
                    phase = 4;
                    break;
                }
                phase = 5;
                GameScreen.cellTable();
            }
            break;

        case 4: // '\004'
            if(!GameScreen.assetsReady)
            {
                GloftLEGO.game.init();
                break;
            }
            phase = 5;
            GameScreen.cellTable();
            break;

        case 10: // '\n'
            pollSubPhase();
            break;

        // Each animation phase advances a set of GameScreen layers by the frame time and moves on
        // once a chosen layer reports complete, calling the setup for the next step at that
        // moment.
        case 5: // '\005'
            GameScreen.playSound(0, 0, true);
            GameScreen.startCueB();
            GameScreen.bgLayerA.advance(BaseCanvas.frameTime);
            GameScreen.bgLayerB.advance(BaseCanvas.frameTime);
            GameScreen.bgLayerC.advance(BaseCanvas.frameTime);
            GameScreen.fgLayer.advance(BaseCanvas.frameTime);
            if(GameScreen.fgLayer.isComplete())
            {
                phase = 6;
                GameScreen.setupScroll();
            }
            break;

        case 6: // '\006'
            GameScreen.bgLayerA.advance(BaseCanvas.frameTime);
            GameScreen.bgLayerB.advance(BaseCanvas.frameTime);
            GameScreen.bgLayerC.advance(BaseCanvas.frameTime);
            GameScreen.fgLayer.advance(BaseCanvas.frameTime);
            GameScreen.progressLayer.advance(BaseCanvas.frameTime);
            if(GameScreen.progressLayer.isComplete())
            {
                phase = 7;
                GameScreen.fontWidths();
            }
            break;

        case 7: // '\007'
            GameScreen.bgLayerA.advance(BaseCanvas.frameTime);
            GameScreen.bgLayerB.advance(BaseCanvas.frameTime);
            GameScreen.bgLayerC.advance(BaseCanvas.frameTime);
            GameScreen.fgLayer.advance(BaseCanvas.frameTime);
            GameScreen.progressLayer.advance(BaseCanvas.frameTime);
            GameScreen.fadeLayer.advance(BaseCanvas.frameTime);
            if(GameScreen.fgLayer.isComplete())
            {
                phase = 8;
                GameScreen.cellOffsets();
            }
            break;

        case 8: // '\b'
            GameScreen.updateBonus();
            GameScreen.progressLayer.advance(BaseCanvas.frameTime);
            GameScreen.resultLayer.advance(BaseCanvas.frameTime);
            if(GameScreen.progressLayer.isComplete())
            {
                phase = 9;
                GameScreen.startTransition();
            }
            break;

        case 9: // '\t'
            GameScreen.updateBonus();
            GameScreen.progressLayer.advance(BaseCanvas.frameTime);
            GameScreen.resultLayer.advance(BaseCanvas.frameTime);
            if(GameScreen.resultLayer.isComplete())
            {
                // Once the result layer finishes the menu moves to screen 2, and phase 10 waits
                // for key 11 or 5.
                loadLayout(data, 2, 0);
                phase = 10;
            }
            break;
        }
    }

    /**
     * Drops references to the splash and intro graphics and layers. Cells 2 and 13 to 16 are
     * dropped only when keepMenu is false and GameScreen.frameTableReady reports false, so
     * startSubPhase, which passes true, always keeps them.
     */
    private static void releaseAssets(boolean keepMenu)
    {
        GameScreen.clearSprite(0);
        GameScreen.playerLayer = null;
        Icon.cells[0][0] = null;
        Icon.cells[0][17] = null;
        Icon.cells[0][21] = null;
        Icon.cells[0][19] = null;
        Icon.cells[0][20] = null;
        Icon.cells[0][25] = null;
        Icon.cells[0][22] = null;
        Icon.cells[0][18] = null;
        Icon.cells[0][23] = null;
        GameScreen.progressLayer = null;
        GameScreen.bgLayerA = null;
        GameScreen.bgLayerB = null;
        GameScreen.bgLayerC = null;
        GameScreen.fgLayer = null;
        GameScreen.fadeLayer = null;
        GameScreen.resultLayer = null;
        if(!GameScreen.frameTableReady() && !keepMenu)
        {
            Icon.cells[0][2] = null;
            Icon.cells[0][13] = null;
            Icon.cells[0][14] = null;
            Icon.cells[0][15] = null;
            Icon.cells[0][16] = null;
        }
    }

    private void releaseAll()
    {
        releaseAssets(false);
    }

    /**
     * Only subPhase 0 and 1 do anything; action 18 sets 0, and startSubPhase moves it to 1.
     */
    private void runSubPhase()
    {
        switch(subPhase)
        {
        case 0: // '\0'
            startSubPhase();
            break;

        case 1: // '\001'
            advanceShift();
            break;
        }
    }

    /**
     * Loads screen 3 before releasing assets, so the new menu exists before the intro graphics go
     * away.
     */
    private void startSubPhase()
    {
        loadLayout(data, 3, 0);
        subPhase = 1;
        ready = true;
        active = true;
        GameScreen.hintShown = false;
        releaseAssets(true);
    }

    /**
     * Plays one step per call while firstRun holds: each row node of kind 0..4 and its target move
     * from their base positions by that step's table value. For example at step 3 the kind-0 row
     * and its target sit 17 pixels above their bases.
     */
    private void advanceShift()
    {
        if(firstRun)
        {
            shiftStep++;
            for(int row = 0; row < 5; row++)
            {
                Label button = findByKind(row, 0);
                Label label = findById(button.targetId, 0);
                int offset = 0;
                switch(row)
                {
                case 0: // '\0'
                    offset = shiftA[shiftStep];
                    break;

                case 1: // '\001'
                    offset = shiftB[shiftStep];
                    break;

                case 2: // '\002'
                    offset = shiftC[shiftStep];
                    break;

                case 3: // '\003'
                    offset = shiftD[shiftStep];
                    break;

                case 4: // '\004'
                    offset = shiftE[shiftStep];
                    break;
                }
                button.setPos(button.baseX, button.baseY + offset);
                label.setPos(label.baseX, label.baseY + offset);
            }

            // At the last step the animation ends, so firstRun turns false and scrolling is
            // allowed; refreshRows then runs with firstRun false, which can enable button 3001.
            if(shiftStep == lastShiftIndex)
            {
                firstRun = false;
                refreshRows();
            }
        }
    }

    /**
     * Key 11 or 5 requests screen 6 and sets subPhase to 0, so that runSubPhase later loads the
     * main menu again.
     */
    private void pollSubPhase()
    {
        if(inputKey == 11 || inputKey == 5)
        {
            GameScreen.requestScreen(6);
            GameScreen.startCueB();
            subPhase = 0;
        }
    }

    /**
     * Key 11 or 5 leaves screen 26 through action 26.
     */
    private void checkTrigger()
    {
        if(inputKey == 11 || inputKey == 5)
            onAction(26, null);
    }

    /**
     * Refreshes screen 25 for the current tab, with each entry costing 1500 points: button 308 is
     * enabled if the entry is owned or affordable, left and right wrap the tab through 0..3, and
     * confirm either starts the owned entry as level 8 plus tab or opens confirmation screen 30
     * when it can be bought.
     */
    private void updateTabs()
    {
        int price = 0;
        boolean owned = false;
        Label buyButton = findById(308, 0);
        switch(tab)
        {
        case 0: // '\0'
            owned = GameScreen.savedCountA == 1;
            price = 1500;
            Label title0 = findById(309, 0);
            title0.setText(GameScreen.getMessageText(85));
            break;

        case 1: // '\001'
            owned = GameScreen.savedCountB == 1;
            price = 1500;
            Label title1 = findById(309, 0);
            title1.setText(GameScreen.getMessageText(86));
            break;

        case 2: // '\002'
            owned = GameScreen.savedCountC == 1;
            price = 1500;
            Label title2 = findById(309, 0);
            title2.setText(GameScreen.getMessageText(87));
            break;

        case 3: // '\003'
            owned = GameScreen.savedCountD == 1;
            price = 1500;
            Label title3 = findById(309, 0);
            title3.setText(GameScreen.getMessageText(88));
            break;
        }
        setButtonEnabled(owned, price, buyButton);
        hasConfirm = true;
        if(leftPressed)
        {
            GameScreen.startCueA();
            tab = tab != 0 ? tab - 1 : 3;
        }
        if(rightPressed)
        {
            GameScreen.startCueA();
            tab = tab != 3 ? tab + 1 : 0;
        }
        // An owned entry is started directly, without showing screen 30.
        if(confirmPressed)
            if(owned)
            {
                GameScreen.bestLevel = 8 + tab;
                releaseAll();
                try
                {
                    GameScreen.stopChannel(0);
                }
                catch(Exception exception2) { }
                GameScreen.cursorIndex = 14;
                GameScreen.menuPhase = 2;
                GameScreen.requestScreen(4);
                ready = false;
                active = false;
            } else
            {
                switch(tab)
                {
                case 0: // '\0'
                    if(owned || 1500 > GameScreen.pendingPoints)
                        break;
                    // fall through
                    
                case 1: // '\001'
                    if(owned || 1500 > GameScreen.pendingPoints)
                        break;
                    // fall through
                    
                case 2: // '\002'
                    if(owned || 1500 > GameScreen.pendingPoints)
                        break;
                    // fall through
                    
                case 3: // '\003'
                    if(owned || 1500 > GameScreen.pendingPoints)
                        break;
                    loadLayout(data, 30, 0);
                    selected = 1;
                    return;
                }
            }
        // The tab may have changed above, so its owned state and title are read again before the
        // controls are updated.
        switch(tab)
        {
        case 0: // '\0'
            owned = GameScreen.savedCountA == 1;
            Label title0 = findById(309, 0);
            title0.setText(GameScreen.getMessageText(85));
            break;

        case 1: // '\001'
            owned = GameScreen.savedCountB == 1;
            Label title1 = findById(309, 0);
            title1.setText(GameScreen.getMessageText(86));
            break;

        case 2: // '\002'
            owned = GameScreen.savedCountC == 1;
            Label title2 = findById(309, 0);
            title2.setText(GameScreen.getMessageText(87));
            break;

        case 3: // '\003'
            owned = GameScreen.savedCountD == 1;
            Label title3 = findById(309, 0);
            title3.setText(GameScreen.getMessageText(88));
            break;
        }
        Button leftArrow = (Button)findById(301, 0);
        Button preview = (Button)findById(302, 0);
        Label pointsLabel = findById(303, 0);
        Label priceLabel = findById(304, 0);
        Button priceIcon = (Button)findById(305, 0);
        Button rightArrow = (Button)findById(306, 0);
        // Owned entries hide the price and disable the purchase controls; otherwise node 304 shows
        // the price formatted with saveData[0] and the controls are enabled.
        pointsLabel.setText(BaseCanvas.formatPoints(GameScreen.pendingPoints, GameScreen.saveData[0]));
        preview.setSize(0, 13 + tab);
        if(owned)
        {
            leftArrow.enabled = false;
            preview.setRange(0, 0);
            priceLabel.enabled = false;
            priceIcon.enabled = false;
            rightArrow.enabled = false;
        } else
        {
            priceLabel.setText(BaseCanvas.formatPoints(price, GameScreen.saveData[0]));
            leftArrow.enabled = true;
            preview.setRange(0, 1);
            priceLabel.enabled = true;
            priceIcon.enabled = true;
            rightArrow.enabled = true;
        }
    }

    /**
     * Screen 12 runs in three modes: while the countdown runs only buttons 401 and 402 stay
     * enabled, on confirm it either retries through screen 27 or moves on, and otherwise each
     * frame counts up the score and bonus shown on screen.
     */
    private void updateCountdown()
    {
        hasBonus = true;
        hasSpecial = true;
        if(countdown > 0 && countingDown)
        {
            countdown -= BaseCanvas.frameTime;
            for(Label node = buckets[0]; node != null; node = node.links[0])
                node.enabled = false;

            if(countingDown)
            {
                Button button = (Button)findById(401, 0);
                button.enabled = true;
                button = (Button)findById(402, 0);
                button.enabled = true;
            }
            // When the countdown ends every node is enabled again and only 401 and 402 are turned
            // off.
            if(countdown <= 0)
            {
                for(Label node = buckets[0]; node != null; node = node.links[0])
                    node.enabled = true;

                countingDown = false;
                Button button = (Button)findById(401, 0);
                button.enabled = false;
                button = (Button)findById(402, 0);
                button.enabled = false;
            }
        } else
        if(confirmPressed)
        {
            // Without a retry the next level follows, or action 18 when the level was started from
            // screen 23 and hintShown is set.
            if(isRetry)
            {
                GameScreen.introActive = true;
                GameScreen.introState = 1;
                GameScreen.boxHeight = 150;
                GameScreen.scrollY = 287;
                GameScreen.boxX = 20;
                GameScreen.bonusA = 36;
                loadLayout(data, 27, 0);
            } else
            {
                active = false;
                ready = false;
                if(GameScreen.hintShown)
                {
                    onAction(18, null);
                    active = false;
                    ready = false;
                } else
                {
                    GameScreen.bestLevel++;
                    GameScreen.canEnter = true;
                    GameScreen.cursorIndex = 14;
                    GameScreen.menuPhase = 4;
                    GameScreen.requestScreen(4);
                }
            }
        } else
        {
            if(isRetry)
            {
                Button button = (Button)findById(405, 0);
                button.enabled = false;
            } else
            if(specialPressed)
            {
                onAction(18, null);
                active = false;
                ready = false;
                return;
            }
            hasConfirm = true;
            Label scoreLabel = findById(2, 0);
            // Markers 200 onwards switch to frame 165 once hitStreak reaches their share of
            // comboTimer2; hitStreak then grows by 21 on each frame, so the markers light one
            // after another.
            for(int i = 0; i < GameScreen.animStep; i++)
                if(GameScreen.hitStreak >= GameScreen.comboTimer2 * i)
                {
                    Label marker = findById(200 + i, 0);
                    marker.setKind(165);
                }

            GameScreen.hitStreak += 21;
            scoreLabel.setText(BaseCanvas.formatPoints(GameScreen.animFrame, GameScreen.saveData[0]));
            // The shown score rises by 21 per frame and is clamped: with bestScore 50 it shows 0,
            // 21, 42 and then 50. When every shot counted, streak is set to 100 as a bonus.
            if(GameScreen.animFrame < GameScreen.bestScore)
            {
                GameScreen.animFrame += 21;
                if(GameScreen.animFrame >= GameScreen.bestScore)
                {
                    GameScreen.animFrame = GameScreen.bestScore;
                    if(GameScreen.shotCount == GameScreen.games && GameScreen.shotCount != 0)
                        GameScreen.streak = 100;
                }
            } else
            if(GameScreen.bestScore == 0)
            {
                GameScreen.bestScore = -1;
                if(GameScreen.shotCount == GameScreen.games && GameScreen.shotCount != 0)
                {
                    GameScreen.streak = 100;
                    Button button = (Button)findById(1008, 0);
                    button.enabled = false;
                }
            }
            // The bonus moves 5 points per frame from streak into animFrame, so 100 takes 20
            // frames; then node 404 shows shots over games and button 1008 is enabled again.
            if(GameScreen.streak != 0)
            {
                Label bonusLabel = findById(404, 0);
                bonusLabel.col = 5;
                bonusLabel.setText((new StringBuffer()).append("+").append(GameScreen.streak).toString());
                GameScreen.streak -= 5;
                GameScreen.animFrame += 5;
                if(GameScreen.streak == 0)
                {
                    bonusLabel.col = 4;
                    bonusLabel.setText((new StringBuffer()).append(GameScreen.shotCount).append("/").append(GameScreen.games).toString());
                    Button button = (Button)findById(1008, 0);
                    button.enabled = true;
                }
            }
        }
    }

    /**
     * Pages through 29 text pages, messages 51 to 79; left and right stop at the ends without
     * wrapping, the counter shows page plus one over 29, and buttons 1001 and 1002 are disabled at
     * the first and last page.
     */
    private void updatePage()
    {
        String pageText = GameScreen.getMessageText(51 + page);
        if(leftPressed)
        {
            if(page != 0)
                GameScreen.startCueA();
            if(page != 0)
                page--;
            Label pageLabel = findById(1006, 0);
            pageLabel.setText((new StringBuffer()).append(page + 1).append("/").append(29).toString());
        } else
        if(rightPressed)
        {
            if(page != 28)
                GameScreen.startCueA();
            if(page != 28)
                page++;
            Label pageLabel = findById(1006, 0);
            pageLabel.setText((new StringBuffer()).append(page + 1).append("/").append(29).toString());
        }
        Button prevArrow = (Button)findById(1001, 0);
        Button nextArrow = (Button)findById(1002, 0);
        Label textLabel = findById(1003, 0);
        if(page == 0)
        {
            prevArrow.enabled = false;
            nextArrow.enabled = true;
        } else
        if(page == 28)
        {
            prevArrow.enabled = true;
            nextArrow.enabled = false;
        } else
        {
            prevArrow.enabled = true;
            nextArrow.enabled = true;
        }
        textLabel.setText(pageText);
    }

    /**
     * On screen 27 the bonus key leaves either to screen 26 when IGP is enabled or through action
     * 18; the held-key scroll speed is set on every frame either way.
     */
    private void confirmBack()
    {
        hasBonus = true;
        if(bonusPressed)
        {
            GameScreen.introActive = false;
            GameScreen.sprites[5].mode = 3;
            if(IgpSetup.isEnabled())
                loadLayout(data, 26, 0);
            else
            {
                onAction(18, null);
                active = false;
                ready = false;
            }
        }
        updateScrollSpeed();
    }

    /**
     * Enables the button when the entry is owned or pendingPoints covers the price; for example
     * price 1500 with 1499 points disables it.
     */
    private static void setButtonEnabled(boolean owned, int price, Label node)
    {
        if(owned)
        {
            Button button = (Button)node;
            button.enabled = true;
        } else
        if(GameScreen.pendingPoints >= price)
        {
            Button button = (Button)node;
            button.enabled = true;
        } else
        {
            Button button = (Button)node;
            button.enabled = false;
        }
    }

    /**
     * Builds the screen-3 row mapping over menuLength 10 entries: with both flags set it is 0..9;
     * without extra index 4 is cut out; without fullMenu index 3 is cut out; without both, 3 and 4
     * are left out, leaving 8 rows. Row 0 then points at index 10 when saveData[9] shows progress,
     * and cursor, window and selection start at the top.
     */
    private void buildMenuOrder(boolean fullMenu, boolean extra)
    {
        selected = 0;
        cursorRow = 0;
        scrollOffset = 0;
        rowCount = fullMenu ? menuLength : menuLength - 1;
        rowCount = extra ? rowCount : rowCount - 1;
        order = new int[rowCount];
        for(int i = 0; i < rowCount; i++)
            if(!fullMenu && !extra)
            {
                if(i > 2)
                    order[i] = i + 2;
                else
                    order[i] = i;
            } else
            if(fullMenu && !extra)
            {
                if(i > 3)
                    order[i] = i + 1;
                else
                    order[i] = i;
            } else
            if(!fullMenu && extra)
            {
                if(i > 2)
                    order[i] = i + 1;
                else
                    order[i] = i;
            } else
            {
                order[i] = i;
            }

        order[0] = GameScreen.saveData[9] <= 0 ? 0 : menuLength;
    }

    private static void clearOrder()
    {
        order = null;
    }

    /**
     * Moves the cursor through rowCount rows, showing a four-row window; selected follows the
     * cursor's position within the window. Example: with rowCount 8, cursorRow 3 and scrollOffset
     * 0, moving down puts cursorRow at 4, scrollOffset at 1 and leaves selected unchanged, and the
     * rows are redrawn.
     */
    private void scrollList()
    {
        boolean scrolled = false;
        if(!firstRun)
        {
            if(inputKey == 1 || inputKey == 8)
            {
                if(cursorRow > 0)
                {
                    cursorRow--;
                    GameScreen.startCueA();
                    if(scrollOffset > cursorRow)
                    {
                        scrollOffset--;
                        scrolled = true;
                    } else
                    {
                        selected--;
                    }
                }
            } else
            if((inputKey == 2 || inputKey == 14) && cursorRow < rowCount - 1)
            {
                cursorRow++;
                GameScreen.startCueA();
                if(scrollOffset + 4 - 1 < cursorRow)
                {
                    scrollOffset++;
                    scrolled = true;
                } else
                {
                    selected++;
                }
            }
            // Buttons 3002 and 3003 are enabled only when rows exist above or below the window;
            // for example 3003 is enabled while scrollOffset is below rowCount - 4.
            Button arrow = (Button)findById(3002, 0);
            if(scrollOffset > 0)
                arrow.enabled = true;
            else
                arrow.enabled = false;
            arrow = (Button)findById(3003, 0);
            if(scrollOffset < rowCount - 4)
                arrow.enabled = true;
            else
                arrow.enabled = false;
        }
        // Scrolling disables button 3001 and lets refreshRows show it again if the row for message
        // 43 is still visible.
        if(scrolled)
        {
            Button badge = (Button)findById(3001, 0);
            badge.enabled = false;
            refreshRows();
        }
    }

    /**
     * Refreshes the four visible rows from order starting at scrollOffset; order must hold at
     * least scrollOffset + 4 entries.
     */
    private void refreshRows()
    {
        for(int i = 0; i < 4; i++)
            refreshRow(i);

    }

    private void resetRows()
    {
        for(int i = 0; i < 4; i++)
            resetRow(i);

    }

    /**
     * Moves the row to y 0 and keeps its target at the same gap from the row: a row at base 100
     * with its target at 110 ends at 0 and 10.
     */
    private void resetRow(int row)
    {
        Label button = findByKind(row, 0);
        Label label = findById(button.targetId, 0);
        label.setPos(label.baseX, label.baseY - button.baseY);
        button.setPos(button.baseX, 0);
    }

    /**
     * Text for the visible row comes from textIds through order; message 43 wraps with style 1 and
     * puts button 3001 two pixels above it once the first run is over and saveFlagsByte is 0,
     * message 123 uses style 1, and every other message uses style 0.
     */
    private void refreshRow(int row)
    {
        Label node = findByKind(row, 0);
        node = findById(node.targetId, 0);
        int textId = textIds[order[scrollOffset + row]];
        node.setText(GameScreen.getMessageText(textId));
        node.anchor = -1;
        if(textId == 43)
        {
            node.wrap = true;
            node.style = 1;
            if(GameScreen.saveFlagsByte == 0 && !firstRun)
            {
                Label badge = findById(3001, 0);
                badge.enabled = true;
                badge.setPos(148, node.baseY - 2);
            }
        } else
        if(textId == 123)
        {
            node.wrap = false;
            node.style = 1;
        } else
        {
            node.wrap = false;
            node.style = 0;
        }
    }

    /**
     * Held keys 8 or 1 scroll back at -10, keys 14 or 2 scroll forward at 10, and otherwise the
     * text drifts at 2.
     */
    private static void updateScrollSpeed()
    {
        if(BaseCanvas.isKeyHeld(8) || BaseCanvas.isKeyHeld(1))
            GameScreen.scrollSpeed = -10;
        else
        if(BaseCanvas.isKeyHeld(14) || BaseCanvas.isKeyHeld(2))
            GameScreen.scrollSpeed = 10;
        else
            GameScreen.scrollSpeed = 2;
    }

    /**
     * Derives lastShiftIndex (38) and menuLength (10) from the table lengths, so changing a table
     * changes these limits too.
     */
    static 
    {
        lastShiftIndex = shiftA.length - 1;
        menuLength = textIds.length - 1;
    }
}
