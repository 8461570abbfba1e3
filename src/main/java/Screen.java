// Screen navigation and input-to-action dispatch for menu screens.
public final class Screen implements ScreenListener {
   /**
    * Head of each slot's widget list. Every ScrollingLabel carries its own next and prev arrays
    * indexed by slot, so the links live in the widgets and this array holds only the first
    * element. resetSlots replaces the whole array, which is why loadScreen releases every widget
    * before calling it.
    */
   private ScrollingLabel[] widgets;
   /**
    * Together with drawing, this gates the whole of processFrame and draw. Every action that hands
    * control to another scene clears both flags so the menu stops ticking until something sets
    * them again.
    */
   private boolean updating;
   private boolean drawing;
   /**
    * Set to 1 by the constructor and never changed in the shown code, so only slot 0 ever exists
    * and loadScreen adds every widget to slot 0.
    */
   private int slotCount;
   /**
    * Number of selectable sprite buttons (record kind 301) on the current screen. moveSelection
    * and clampSelection use it as the upper bound of selection when the screen has buttons.
    */
   private int buttonCount;
   /**
    * Number of selectable text labels (record kind 302). It is used as the bound instead of
    * buttonCount when clampSelection is asked about labels.
    */
   private int labelCount;
   /**
    * Position of the highlighted entry. It is matched against widgets' selectIndex through
    * findWidgetByIndex, not against their list order. loadScreen resets it to 0, so callers that
    * want another default set it after loading.
    */
   public int selection;
   /**
    * Id of the screen most recently passed to loadScreen. It is static and is written before
    * it parses, so every screenType switch in handleAction, draw, processFrame, clampSelection and
    * moveSelection sees the new screen as soon as a reload begins.
    */
   public static int screenType;
   /**
    * Current shop entry on screen 25, kept within 0..3 with wraparound by processFrame. It picks
    * the unlocked flag, the caption text 85 + index, the preview sprite 13 + index and, when
    * played, the level 8 + index.
    */
   public int unlockIndex = 0;
   /**
    * Hint page shown on screens 16 and 17, kept within 0..28. It reads text id 51 + page and is
    * displayed as page + 1 over 29.
    */
   private int hintPage = 0;
   /**
    * Press flags recomputed once per frame from cursorState in processFrame. Each one is true only
    * if the matching has* flag was set while the screen's records were parsed, so a screen without
    * a confirm or back widget ignores those keys.
    */
   public boolean confirmPressed;
   private boolean hasConfirm;
   private boolean backPressed;
   private boolean hasBack;
   private boolean leftSoftPressed;
   private boolean hasLeftSoft;
   private boolean rightSoftPressed;
   private boolean hasRightSoft;
   private boolean rightPressed;
   private boolean leftPressed;
   /**
    * The label whose text id is 36 on the last screen that had one. Actions 14 and 23 rewrite its
    * text after the held item changes; being static, it keeps pointing at that widget after a
    * reload.
    */
   private static ScrollingLabel itemLabel;
   /**
    * Set by loadScreen. The update loop in processFrame clears it before walking the list and
    * checks it after every widget update to detect that the update reloaded the screen and
    * replaced the list under it.
    */
   private boolean listChanged;
   /**
    * While this is set and lockTimer is positive on screen 12 in mode 14, every widget except 401
    * and 402 is disabled. Input handling on that screen is skipped until the timer runs out.
    */
   public boolean lockActive;
   public boolean gameFinished;
   /**
    * Countdown in the same units as Display.deltaTime. When it reaches zero or below, all widgets
    * are re-enabled and lockActive is cleared.
    */
   public int lockTimer;
   /**
    * Guards the intro timer windows in processFrame. When the timer first falls into a new window,
    * this lets it snap the timer up to that window's bound exactly once.
    */
   private static int introStage;
   /**
    * Read from Display.getCursorState once per frame and then shared by processFrame and
    * moveSelection. loadScreen sets it to -1, so a moveSelection call right after a reload matches
    * no direction and only clamps.
    */
   private static int cursorState;
   /**
    * Byte records per screen, indexed by screen id. Every loadScreen call in this class reads from
    * it.
    */
   public static byte[][] screenData;
   public static boolean DEBUG = false;
   private static int[] slideFrom17 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 40, 40, 40, 40, -3, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, -38, 8};
   private static int[] slideFrom13 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 40, 40, 40, 40, 40, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, -24, 5};
   private static int[] slideFrom9 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 40, 40, 40, 40, 40, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -10, 2};
   private static int[] slideFrom5 = new int[]{0, 0, 0, 0, 0, 15, 40, 40, 40, 40, 40, 40, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, 0, 0, 0, 0, 5, -2};
   private static int[] slideFrom1 = new int[]{0, 40, 40, 40, 40, 40, 40, 40, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -2, 0, 0, 0, 0, 18, -5};
   /**
    * Last valid index of the slide tables, taken from slideFrom13, so it matches the other tables
    * only while they all have the same length.
    */
   private static int slideLastIndex = slideFrom13.length - 1;
   private static int noSelection = -1;
   /**
    * Level chosen on screen 8. Action 27 stores the source widget's selectIndex here after opening
    * screen 23, and action 12 later copies it into Display.levelIndex.
    */
   private static int pendingLevel = 0;
   /**
    * Parallel to menuActions: main-menu entry i shows text menuTextIds[i] and runs action
    * menuActions[i]. Both are reached through menuOrder, never by row number directly.
    */
   private static int[] menuTextIds = new int[]{4, 14, 16, 43, 123, 29, 35, 39, 40, 44, 13};
   private static int[] menuActions = new int[]{28, 9, 10, 26, 35, 3, 4, 25, 24, 5, 8};
   private static int menuLastIndex = menuTextIds.length - 1;
   /**
    * Maps each position in the main menu (0..menuCount-1) to an entry index in the two tables
    * above. It is null on every screen except 3, and action 30 and refreshMenuLabels index it
    * without a check.
    */
   private static int[] menuOrder;
   private static int menuCount;
   /**
    * Absolute position of the cursor in menuOrder. menuScroll is the position shown in the top one
    * of the four visible rows, so selection equals menuCursor - menuScroll.
    */
   private static int menuCursor;
   private static int menuScroll;
   /**
    * Looked up with a widget's sprite number while kind 300 records are parsed. A value of 15
    * hides the widget when the full menu is unavailable or menuState is 1.
    */
   public static final int[] spriteCodes = new int[]{0, -1, 8, 9, 10, 11, 12, 13, 14, 0, 4, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, -1, -1, -1, -1, 30, 31, 32};
   /**
    * Screen to open when back is hit, indexed by screenType and covering screens 0..30. Entries of
    * -1 make loadScreen return at once, so on those screens back reloads nothing.
    */
   private static int[] backScreens = new int[]{-1, -1, -1, -1, -1, -1, 3, 13, 3, 4, 4, 4, -1, 3, 3, 3, 3, 4, -1, -1, -1, -1, -1, 8, 3, 3, -1, -1, -1, -1, 25};
   /**
    * Step of the intro sequence run in mode 2. With -1 no case of that switch matches, so the
    * intro does nothing until the value is set to 0.
    */
   public int introState = -1;
   /**
    * When 0 in mode 6, the next processFrame loads screen 3 and moves it to 1, so the menu is
    * rebuilt only once. Actions 18 and intro step 10 reset it to 0.
    */
   public int menuStage = -1;
   /**
    * True only for the length of the Display.select call in action 14 on the held path.
    */
   public static boolean selectingHeld = false;
   /**
    * Countdown for intro steps 1 and 2, decreased by Display.deltaTime every frame.
    */
   private int introTimer = 0;

   public Screen() {
      // slotCount must be set before resetSlots, because that method sizes the head array from it;
      // the list stays empty until loadScreen runs.
      this.slotCount = 1;
      this.resetSlots();
   }

   /**
    * Walks the list of the given slot from the head and returns the first widget with this id, or
    * null when none matches. Most callers dereference the result at once, so the ids they ask for
    * are expected to appear in the screen's records.
    */
   public final ScrollingLabel findWidget(int id, int slot) {
      ScrollingLabel w;
      for(w = this.widgets[slot]; w != null; w = w.next[slot]) {
         if (w.id == id) {
            return w;
         }
      }

      return null;
   }

   /**
    * Returns the first widget on the slot-0 list whose selectIndex equals index, or null. Widgets
    * made unselectable carry -1, so they are never matched by a valid selection.
    */
   private ScrollingLabel findWidgetByIndex(int index, int slot) {
      ScrollingLabel w;
      for(w = this.widgets[0]; w != null; w = w.next[0]) {
         if (w.selectIndex == index) {
            return w;
         }
      }

      return null;
   }

   private void resetSlots() {
      // Allocates slotCount empty heads. The old heads are simply dropped, so loadScreen releases
      // each widget beforehand.
      this.widgets = new ScrollingLabel[this.slotCount];
   }

   /**
    * Appends to the tail, which makes list order equal to parse order; that order is also the
    * drawing and update order. A widget placed into an empty slot becomes the head without its
    * links being touched.
    */
   private void addWidget(ScrollingLabel widget, int slot) {
      if (this.widgets[slot] == null) {
         this.widgets[slot] = widget;
      } else {
         ScrollingLabel last;
         for(last = this.widgets[slot]; last.next[slot] != null; last = last.next[slot]) {
            ;
         }

         last.next[slot] = widget;
         widget.prev[slot] = last;
         widget.next[slot] = null;
      }

   }

   private ScrollingLabel createWidget() {
      // The screen passes itself to the new widget. The widget list is the only place the screen
      // keeps it.
      ScrollingLabel w = new ScrollingLabel(this);
      return w;
   }

   public final void setUpdating(boolean updating) {
      this.updating = updating;
   }

   public final void setDrawing(boolean drawing) {
      this.drawing = drawing;
   }

   public final boolean isUpdating() {
      return this.updating;
   }

   public final boolean isDrawing() {
      return this.drawing;
   }

   /**
    * Rebuilds the screen from the records in data[screen]: resets counters and flags, builds the
    * main-menu order for screen 3, releases the old widgets, parses records into new widgets,
    * links them and finally applies per-screen fixes. A negative screen returns before anything
    * changes, which is how -1 entries in backScreens turn into no-ops.
    */
   public final void loadScreen(byte[][] data, int screen, int reserved) {
      if (screen < 0) {
         return;
      }

      // These counters and has* flags are set again only by what the new records contain, so they
      // must start cleared.
      this.buttonCount = 0;
      this.labelCount = 0;
      this.selection = 0;
      screenType = screen;
      this.hasConfirm = false;
      this.hasBack = false;
      this.hasLeftSoft = false;
      this.hasRightSoft = false;
      boolean fullMenu = false;
      // Screen 3 is the main menu. Its rows come from menuOrder rather than from the records, so
      // the order is rebuilt here on every load.
      if (screenType == 3) {
         fullMenu = Features.hasAll();
         boolean extra = Features.hasExtra() && Display.state[0] == 4;
         this.selection = 0;
         menuCursor = 0;
         menuScroll = 0;
         // Worked count with menuLastIndex 10: both features give 10 positions, only one of them
         // gives 9, and neither gives 8. Entry 10 is never included by the loop below.
         menuCount = fullMenu ? menuLastIndex : menuLastIndex - 1;
         menuCount = extra ? menuCount : menuCount - 1;
         menuOrder = new int[menuCount];

         // Skip the menu entries that are not available on this build.
         for(int i = 0; i < menuCount; ++i) {
            // Worked mapping. With neither feature, positions 0..2 map to entries 0..2 and
            // positions 3..7 to entries 5..9, skipping entries 3 and 4. With the full menu only,
            // entry 4 is skipped; with the extra only, entry 3 is skipped; with both, the mapping
            // is the identity.
            if (!fullMenu && !extra) {
               if (i > 2) {
                  menuOrder[i] = i + 2;
               } else {
                  menuOrder[i] = i;
               }
            } else if (fullMenu && !extra) {
               if (i > 3) {
                  menuOrder[i] = i + 1;
               } else {
                  menuOrder[i] = i;
               }
            } else if (!fullMenu && extra) {
               if (i > 2) {
                  menuOrder[i] = i + 1;
               } else {
                  menuOrder[i] = i;
               }
            } else {
               menuOrder[i] = i;
            }
         }

         // The first row is overwritten. When Display.state[9] is above 0 it shows entry 10, whose
         // action 8 resumes at the saved level. Otherwise it shows entry 0, whose action 28 starts
         // a new game at level 0.
         menuOrder[0] = Display.state[9] > 0 ? menuLastIndex : 0;
      } else {
         // Cleared here so that no other screen can drive the menu rows through a stale order.
         menuOrder = null;
      }

      // Screens 23 and 24 allow entries past index 0 only when Display.state[7] equals 8.
      // Otherwise the parser below marks those buttons unselectable with variant 1.
      boolean levelsOpen = true;
      if (screen == 24 || screen == 23) {
         levelsOpen = Display.state[7] == 8;
      }

      for(int slot = 0; slot < this.slotCount; ++slot) {
         ScrollingLabel next;
         // The next link is read before release, so the walk does not depend on the state of a
         // widget after it has been released.
         for(ScrollingLabel w = this.widgets[slot]; w != null; w = next) {
            next = w.next[slot];
            w.release();
         }

         this.widgets[slot] = null;
      }

      this.resetSlots();
      // Tells an update loop that may be running in processFrame that this list replaced the one
      // it was walking.
      this.listChanged = true;
      byte[] bytes = data[screen];
      int pos = 0;

      // Records are consumed back to back until the byte array ends. The kind in values[0] selects
      // 301 (sprite button), 300 (animated sprite) or 302 (text label); any other kind is read and
      // skipped.
      while(pos < bytes.length) {
         // Records are little-endian 16-bit values; the fifth value holds the extra length.
         int count = ((bytes[pos + 8 + 1] & 255) << 8 | bytes[pos + 8] & 255) + 5;
         int[] values = new int[count];

         for(int k = 0; k < count; ++k) {
            // The high byte is not masked, so it is sign-extended and values range from -32768 to
            // 32767. For example, bytes 0xFF 0xFF give -1, which is how a missing link or an
            // unselectable index is written.
            values[k] = bytes[pos + 1] << 8 | bytes[pos] & 255;
            pos += 2;
         }

         int kind = values[0];
         int id = values[1];
         int x = values[2];
         int y = values[3];
         // Sprite button layout: visibility, enabled state, sprite, frame, selection index,
         // action, link id, variant and mark, read from the fixed slots shown.
         if (kind == 301) {
            boolean visible = values[5] == 1;
            boolean enabled = values[6] == 1;
            int sprite = values[7];
            int frame = values[8];
            int index = values[9];
            int action = values[10];
            int link = values[14];
            int variant = values[15];
            boolean marked = values[16] == 1;
            // Action 0 marks the screen as having a confirm widget and action 1 a back widget.
            // Only then do the matching cursor codes in processFrame set confirmPressed or
            // backPressed.
            if (action == 0) {
               this.hasConfirm = true;
            } else if (action == 1) {
               this.hasBack = true;
            }

            ScrollingLabel w = this.createWidget();
            w.id = id;
            w.visible = visible;
            w.enabled = enabled;
            w.setPosition(x, y);
            w.resetTo(0, sprite);
            w.selectIndex = index;
            w.frame = frame;
            w.linkId = link;
            w.variant = variant;
            w.marked = marked;
            // A locked level button keeps its frame but has its index cleared to -1 and is
            // switched to variant 1, so it is drawn in its locked form and is never counted or
            // matched by selection.
            if (!levelsOpen && index > 0) {
               w.selectIndex = -1;
               w.variant = 1;
               w.setLayerFrameAndPalette(frame, w.variant);
            } else {
               w.setLayerFrame(frame);
            }

            // Only buttons that still have a non-negative index become selectable and take their
            // action. buttonCount grows with them, so it counts exactly the widgets selection can
            // reach.
            if (w.selectIndex >= 0) {
               w.selectable = true;
               w.action = action;
               ++this.buttonCount;
            }

            // On screen 8, when Display.state[7] is 0 or less and unlockAll is off, widget 100 and
            // every confirm-action button are disabled but remain in the list.
            if (screen == 8 && Display.state[7] <= 0 && (100 == w.id || action == 0) && !Display.unlockAll) {
               w.enabled = false;
            }

            this.addWidget(w, 0);
            // Sprite 6 frame 8 marks a spot on screen. Its position plus that frame's offsets, and
            // the size of frame 9, are published to Display.
            if (sprite == 6 && frame == 8) {
               Display.markerX = x;
               Display.markerY = y;
               Display.markerX += Game.spriteGrid[0][6].getOffsetX(8, 0);
               Display.markerY += Game.spriteGrid[0][6].getOffsetY(8, 0);
               Display.markerWidth = Game.spriteGrid[0][6].getWidth(9);
               Display.markerHeight = Game.spriteGrid[0][6].getHeight(9);
            }
            continue;
         }

         if (kind == 300) {
            boolean visible = values[5] == 1;
            boolean enabled = values[6] == 1;
            int sprite = values[7];
            int frame = values[8];
            ScrollingLabel w = this.createWidget();
            w.id = id;
            w.visible = visible;
            w.enabled = enabled;
            w.setPosition(x, y);
            w.resetTo(0, sprite);
            // Animation is primed only when the widget's first two state slots and the record's
            // frame are all non-negative. Otherwise drawMode is set to -1.
            if (w.stateSlots[0] >= 0 && w.stateSlots[1] >= 0 && frame >= 0) {
               w.stateSlots[7] = frame;
               w.stateSlots[10] = 0;
               w.animFinished = false;
               w.stateSlots[8] = 1;
               w.drawMode = 1;
               w.stateSlots[9] = 0;
               w.stateSlots[14] = 0;
               w.stateSlots[12] = Display.deltaTime;
            } else {
               w.drawMode = -1;
            }

            this.addWidget(w, 0);
            // fullMenu is computed only for screen 3 and stays false everywhere else, so on any
            // other screen this hides every widget whose sprite maps to 15 in spriteCodes.
            if ((!fullMenu || Display.menuState == 1) && spriteCodes[sprite] == 15) {
               w.visible = false;
               w.enabled = false;
            }
            continue;
         }

         if (kind == 302) {
            boolean visible = values[5] == 1;
            boolean enabled = values[6] == 1;
            int width = values[7];
            int height = values[8];
            // The text id is kept modulo 1000, so 1036 becomes 36. Java's remainder keeps the
            // sign, so -1 stays -1 and the label gets no text.
            int textId = values[9] % 1000;
            int font = values[10];
            int textWidth = values[11];
            int color = screen != 28 || Display.state[0] == 0 ? values[12] : values[12];
            int textHeight = values[13];
            int align = values[14];
            int action = values[15];
            int index = values[19];
            boolean horizontalScroll = values[20] == 1;
            int anchor;
            int labelY;
            // The alignment picks the anchor and the reference x. For example, with align 0, x 10,
            // width 100, y 20 and height 30, x becomes 60 and labelY 35. Align 1 keeps the left x
            // and align 2 moves x to the right edge; every case centres vertically.
            switch(align) {
            case 0:
               anchor = 3;
               x += width >> 1;
               labelY = y + (height >> 1);
               break;
            case 1:
               anchor = 6;
               labelY = y + (height >> 1);
               break;
            case 2:
               anchor = 10;
               x += width;
               labelY = y + (height >> 1);
               break;
            default:
               anchor = 3;
               x += width >> 1;
               labelY = y + (height >> 1);
            }

            // Labels using font 3 are drawn 3 pixels higher than the box centre.
            if (font == 3) {
               labelY -= 3;
            }

            if (action == 0) {
               this.hasConfirm = true;
            } else if (action == 1) {
               this.hasBack = true;
            }

            // Indices 101 and 102 mark the left and right soft-key labels. processFrame later
            // finds them again by these indices and runs their actions.
            if (index == 101) {
               this.hasLeftSoft = true;
            }

            if (index == 102) {
               this.hasRightSoft = true;
            }

            ScrollingLabel w = this.createWidget();
            w.id = id;
            w.visible = visible;
            w.enabled = enabled;
            w.setPosition(x, labelY);
            w.setHorizontalScroll(horizontalScroll);
            w.width = width;
            w.height = height;
            if (textId >= 0) {
               String text = Display.getText(textId);
               // Text 36 is extended with the name of Display's current item, and this widget is
               // remembered as itemLabel so later item changes can rewrite it.
               if (textId == 36) {
                  text = text + ": " + Display.getText(Display.itemIds[Display.currentItem]);
                  itemLabel = w;
               }

               w.setText(text);
               if (textId == 3 || textId == 10) {
                  w.highlighted = true;
               }

               // Display.labelX starts at this label's x and is advanced by TextSprite.lineGap + 5
               // only after textLabels[4] has received caption 9. The setText call comes first so
               // the gap is read afterwards.
               if (textId == 9) {
                  Display.labelX = x;
                  TextSprite label = Display.textLabels[4];
                  String caption = Display.getText(9);
                  label.setText(caption, null);
                  Display.labelX = Display.labelX + TextSprite.lineGap + 5;
               }
            }

            w.font = font;
            // For text labels the variant field stores the record's text width. Screen 8 later
            // overwrites it with 2 for locked labels.
            w.variant = textWidth;
            w.color = color;
            w.textHeight = textHeight;
            w.anchor = anchor;
            w.selectIndex = index;
            // The TextSprite for this font is shared by every label using it, so the last label
            // parsed with a given font leaves its colour, size and text there.
            Game.instance.textSprites[font].color = color;
            Game.instance.textSprites[font].setWidth(textWidth);
            Game.instance.textSprites[font].setHeight(textHeight);
            Game.instance.textSprites[font].setText(w.text, null);
            // values[20] selects the scrolling mode: 1 is horizontal, 2 vertical, 3 wrapping, and
            // any other value leaves all three off.
            w.setVerticalScroll(values[20] == 2);
            w.setWrapping(values[20] == 3);
            // On screen 8, labels whose index is at or above Display.state[7] become unselectable
            // with variant 2 unless unlockAll is set. For example, with state[7] equal to 3,
            // indices 0..2 stay selectable.
            if (screen == 8 && Display.state[7] <= index && !Display.unlockAll) {
               w.selectIndex = -1;
               index = -1;
               w.variant = 2;
            }

            if (index >= 0) {
               w.selectable = true;
               w.action = action;
               ++this.labelCount;
            }

            this.addWidget(w, 0);
         }
      }

      // After parsing, cursorState and the confirm and back flags are cleared so the key press
      // that caused this load is not acted on again by the new screen.
      Display.resetScene();
      cursorState = -1;
      this.confirmPressed = false;
      this.backPressed = false;
      // Links are resolved only now, because a linkId may name a widget that appears later in the
      // records.
      this.linkWidgets(0);
      this.drawing = true;
      this.updating = true;
      // Per-screen fixes run after linking, because the menu rows of screen 3 reach their labels
      // through the link ids.
      if (screen == 17) {
         ScrollingLabel pageLabel = this.findWidget(1006, 0);
         pageLabel.setText("1/29");
      } else if (screen == 16) {
         ScrollingLabel pageLabel = this.findWidget(1006, 0);
         pageLabel.setText("1/29");
      } else if (screen == 3) {
         this.refreshMenuLabels();
         if (Display.state[9] <= 0) {
            this.selection = 0;
         }
      } else if (screen == 13) {
         // With items present, widget 6002 is shown in its alternate frame and taken out of
         // selection, so buttonCount drops by one to keep the selection bound exact.
         if (Display.hasItems()) {
            ScrollingLabel item = this.findWidget(6002, 0);
            item.setLayerFrameAndPalette(item.stateSlots[6], 1);
            item.selectIndex = -1;
            --this.buttonCount;
         }
      } else if (screen == 25) {
         // The shop opens on the entry in unlockIndex. An entry that is already unlocked hides the
         // arrows and cost widgets, shows the preview in frame set 0 and enables play button 308;
         // otherwise the preview uses frame set 1.
         boolean unlocked = false;
         switch(this.unlockIndex) {
         case 0:
            unlocked = Display.unlocked0 == 1;
            break;
         case 1:
            unlocked = Display.unlocked1 == 1;
            break;
         case 2:
            unlocked = Display.unlocked2 == 1;
            break;
         case 3:
            unlocked = Display.unlocked3 == 1;
         }

         ScrollingLabel w;
         if (unlocked) {
            w = this.findWidget(301, 0);
            w.enabled = false;
            w = this.findWidget(304, 0);
            w.enabled = false;
            w = this.findWidget(305, 0);
            w.enabled = false;
            w = this.findWidget(306, 0);
            w.enabled = false;
            w = this.findWidget(302, 0);
            w.resetTo(0, 13 + this.unlockIndex);
            w.setLayerFrameAndPalette(0, 0);
            w = this.findWidget(308, 0);
            w.enabled = true;
         } else {
            w = this.findWidget(302, 0);
            w.resetTo(0, 13 + this.unlockIndex);
            w.setLayerFrameAndPalette(0, 1);
         }

         w = this.findWidget(309, 0);
         w.setText(Display.getText(85 + this.unlockIndex));
         w = this.findWidget(303, 0);
         // The coin count is formatted with Display.state[0], as are the other numbers on this
         // screen.
         w.setText(Display.formatValue(Display.coins, Display.state[0]));
      } else if (screen != 4) {
         if (screen == 12) {
            if (Display.levelIndex == 7) {
               ScrollingLabel w = this.findWidget(405, 0);
               w.enabled = false;
            }
         } else if (screen == 8) {
            ScrollingLabel w = this.findWidget(100, 0);
            // On screen 8, widget 100 is moved 10 pixels left after it has been created.
            w.x -= 10;
         }
      }

   }

   /**
    * Turns each widget's linkId into a direct reference found with findWidget in the same slot. A
    * linkId of -1 is left without a link.
    */
   private void linkWidgets(int slot) {
      for(ScrollingLabel w = this.widgets[slot]; w != null; w = w.next[slot]) {
         if (w.linkId != -1) {
            w.link = this.findWidget(w.linkId, slot);
         }
      }

   }

   /**
    * Central dispatcher for widget and menu actions. Most cases either load another screen or
    * switch Display to a game scene. loadScreen resets selection to 0, so cases that set selection
    * afterwards choose the second entry on purpose.
    */
   public final void handleAction(int action, ScrollingLabel source) {
      int item;
      TextSprite popup;
      switch(action) {
      case 3:
         this.loadScreen(screenData, 25, 0);
         break;
      case 4:
         this.loadScreen(screenData, 13, 0);
         break;
      case 5:
         this.loadScreen(screenData, 6, 0);
         this.selection = 1;
         break;
      case 6:
         Display.pendingAction = -1;
         break;
      case 7:
         // On screen 26 the back action leaves the menu entirely through action 18; elsewhere it
         // closes any popup and opens the screen named in backScreens.
         if (screenType == 26) {
            this.handleAction(18, null);
            this.updating = false;
            this.drawing = false;
         } else {
            Display.popupShown = false;
            popup = Display.textLabels[5];
            popup.align = 3;
            this.loadScreen(screenData, backScreens[screenType], 0);
         }

         Display.clearInput();
         break;
      case 8:
         // A saved level of 8 resumes at level 7; any other saved byte is used as it is.
         Display.levelIndex = Display.state[9] == 8 ? 7 : (int)Display.state[9];
         Display.lastLevel = Display.state[6];
         // Every level start below follows the same order: release menu and intro graphics, call
         // Display.begin with its exceptions ignored, set scene 14 of type 2, switch to state 4
         // and stop this screen.
         releaseScreenRefs(false);

         try {
            Display.begin(0);
         } catch (Exception e) {
         }

         Display.sceneId = 14;
         Display.sceneType = 2;
         Display.setState(4);
         this.drawing = false;
         this.updating = false;
         break;
      case 9:
         if (Display.state[9] <= 0) {
            this.loadScreen(screenData, 24, 0);
         } else {
            this.loadScreen(screenData, 14, 0);
            this.selection = 1;
         }
         break;
      case 10:
         this.loadScreen(screenData, 8, 0);
         break;
      case 11:
         // A level picked from a list starts fresh: Display is reset, the saved resume level is
         // cleared, the chosen index is written to state[6] and saved before the scene switch.
         Display.reset();
         Display.state[9] = 0;
         Display.levelIndex = 0;
         releaseScreenRefs(false);
         Display.lastLevel = source.selectIndex;
         Display.state[9] = 0;
         Display.state[6] = (byte)source.selectIndex;
         Display.flush();

         try {
            Display.begin(0);
         } catch (Exception e) {
         }

         Display.sceneId = 14;
         Display.sceneType = 2;
         Display.setState(4);
         this.drawing = false;
         this.updating = false;
         break;
      case 12:
         Display.levelIndex = pendingLevel;
         Display.lastLevel = source.selectIndex;
         releaseScreenRefs(false);
         // From screen 23 the progress is not saved and skipCheck is set instead. On the result
         // screen skipCheck makes confirm return to the menu through action 18 rather than advance
         // to the next level.
         if (screenType != 23) {
            Display.state[9] = (byte)Display.levelIndex;
            Display.flush();
         } else {
            Display.skipCheck = true;
         }

         try {
            Display.begin(0);
         } catch (Exception e) {
         }

         Display.sceneId = 14;
         Display.sceneType = 2;
         Display.setState(4);
         this.drawing = false;
         this.updating = false;
         break;
      case 13:
         Display.confirmFlag = false;
         this.drawing = false;
         this.updating = false;
         // The scene is only reselected when Display reports it can go back; the screen is stopped
         // either way.
         if (Display.canGoBack()) {
            Display.select(0, 1, true);
         }
         break;
      case 14:
         Display.inMenu = true;
         item = Display.getSelection();
         // When the selection is held, selectingHeld is raised for the duration of the select
         // call; when Display is busy the same select runs without the flag.
         if (Display.isHeld()) {
            selectingHeld = true;
            Display.select(0, 11, false);
            selectingHeld = false;
         } else if (Display.isBusy()) {
            Display.select(0, 11, false);
         }

         // The item index was read before select ran, so the label names the item that was current
         // when the action started.
         String heldText = Display.getText(36) + ": " + Display.getText(Display.itemIds[item]);
         itemLabel.setText(heldText);
         itemLabel.scrollPos = -1;
         break;
      case 15:
         this.hintPage = 0;
         this.loadScreen(screenData, 17, 0);
         break;
      case 16:
         this.loadScreen(screenData, 9, 0);
         this.selection = 1;
         break;
      case 17:
         this.loadScreen(screenData, 10, 0);
         this.selection = 1;
         break;
      case 18:
         // Returns to the menu scene. menuStage 0 makes the next mode-6 frame rebuild screen 3.
         Display.sceneType = 3;
         Display.sceneId = 6;
         Display.gameActive = false;
         Display.setState(4);
         this.drawing = false;
         this.updating = false;
         this.menuStage = 0;
         break;
      case 19:
         Display.showInfo(0);
         if (screenType == 1) {
            Display.select(0, 0, true);
         }
         break;
      case 20:
         Display.showInfo(2);
         break;
      case 21:
         this.loadScreen(screenData, 11, 0);
         this.selection = 1;
         break;
      case 22:
         Display.sceneType = 4;
         Display.sceneId = 14;
         Display.setState(4);
         Display.textPos = 0;
         // Story text for the current level is text 101 + levelIndex; the character position,
         // length and cell size are prepared for it.
         Display.textValue = Display.getText(101 + Display.levelIndex);
         Display.textLen = Display.textValue.length();
         Display.charW = 8;
         Display.charH = 0;
         this.drawing = false;
         this.updating = false;
         break;
      case 23:
         item = Display.getSelection();
         if (Display.isHeld()) {
            Display.select(0, 0, true);
         } else {
            Display.begin(0);
         }

         if (Display.isBusy()) {
            Display.select(0, 0, true);
         }

         String itemText = Display.getText(36) + ": " + Display.getText(Display.itemIds[item]);
         itemLabel.setText(itemText);
         itemLabel.scrollPos = -1;
         break;
      case 24:
         Display.popupShown = true;
         Display.scrollSpeed = 1;
         Display.bgWidth = 156;
         Display.bgHeight = 260;
         Display.marginX = 20;
         Display.marginY = 104;
         this.loadScreen(screenData, 15, 0);
         break;
      case 25:
         this.hintPage = 0;
         this.loadScreen(screenData, 16, 0);
         break;
      case 26:
         if (screenType == 26) {
            Display.sceneType = 3;
            Display.sceneId = 27;
            Display.setState(4);
         } else {
            Display.setState(27);
         }

         this.drawing = false;
         this.updating = false;
         Display.begin(0);
         // The first time this runs, menuState goes from 0 to 1 and is saved. From then on menu
         // badge 3001 is no longer shown and widgets whose sprites map to 15 stay hidden.
         if (Display.menuState == 0) {
            Display.menuState = 1;
            Display.flush();
         }
         break;
      case 27:
         // From screen 14 this wipes progress and opens screen 24. From screen 8 it opens screen
         // 23 and only then stores the chosen level, since pendingLevel is not touched by
         // loadScreen.
         if (screenType == 14) {
            Display.reset();
            Display.levelIndex = 0;
            Display.state[9] = 0;
            Display.flush();
            this.loadScreen(screenData, 24, 0);
         } else if (screenType == 8) {
            this.loadScreen(screenData, 23, 0);
            pendingLevel = source.selectIndex;
         }
         break;
      case 28:
         Display.newGame = true;
         Display.levelIndex = 0;
         Display.lastLevel = 0;
         releaseScreenRefs(false);
         Display.state[9] = (byte)Display.levelIndex;
         Display.flush();

         try {
            Display.begin(0);
         } catch (Exception e) {
         }

         Display.sceneId = 14;
         Display.sceneType = 2;
         Display.setState(4);
         this.drawing = false;
         this.updating = false;
         break;
      case 30:
         // The cursor position is translated through menuOrder into an entry, and that entry's
         // action is run by recursion. For example, with neither feature, cursor 3 gives entry 5,
         // action 3, which opens screen 25.
         this.handleAction(menuActions[menuOrder[menuCursor]], null);
         break;
      case 31:
         this.loadScreen(screenData, 7, 0);
         this.selection = 1;
         break;
      case 33:
         Display.reset();
         Display.popupShown = false;
         popup = Display.textLabels[5];
         popup.align = 3;
         this.loadScreen(screenData, backScreens[screenType], 0);
         break;
      case 34:
         // Each entry costs 500 coins. Its flag is set and the coins are deducted only when the
         // balance covers the cost; the data is saved and the previous screen opened either way.
         switch(this.unlockIndex) {
         case 0:
            if (500 <= Display.coins) {
               Display.unlocked0 = 1;
               Display.coins -= 500;
            }
            break;
         case 1:
            if (500 <= Display.coins) {
               Display.unlocked1 = 1;
               Display.coins -= 500;
            }
            break;
         case 2:
            if (500 <= Display.coins) {
               Display.unlocked2 = 1;
               Display.coins -= 500;
            }
            break;
         case 3:
            if (500 <= Display.coins) {
               Display.unlocked3 = 1;
               Display.coins -= 500;
            }
         }

         Display.flush();
         this.loadScreen(screenData, backScreens[screenType], 0);
         break;
      case 35:
         Display.setState(28);
         this.drawing = false;
         this.updating = false;
         Display.begin(0);
         break;
      default:
         break;
      }

   }

   /**
    * Keeps selection within 0..count-1, where count is labelCount or buttonCount. The listed
    * screen types clamp at both ends; all others wrap. For example, with count 4 a wrapping screen
    * turns 4 into 0 and -1 into 3, while a clamping one turns 4 into 3 and -1 into 0.
    */
   private void clampSelection(boolean labels) {
      boolean wrap = true;
      switch(screenType) {
      case 1:
      case 6:
      case 9:
      case 10:
      case 11:
      case 14:
      case 23:
      case 24:
         wrap = false;
         break;
      default:
         break;
      }

      // With a count of 0, a clamping screen ends with selection -1 after an overflow, which
      // matches no widget index.
      int count = labels ? this.labelCount : this.buttonCount;
      if (this.selection < 0) {
         if (!wrap) {
            this.selection = 0;
            return;
         }
      } else {
         if (this.selection < count) {
            return;
         }

         if (wrap) {
            this.selection = 0;
            return;
         }
      }

      this.selection = count - 1;
   }

   public final void draw() {
      // All widgets are drawn in list order first, then any overlay for the current screen. A
      // widget is drawn only while drawing is still set at the start of its slot.
      if (this.drawing) {
         for(int slot = 0; slot < this.widgets.length; ++slot) {
            if (this.drawing) {
               ScrollingLabel next;
               for(ScrollingLabel w = this.widgets[slot]; w != null; w = next) {
                  next = w.next[slot];
                  w.draw();
               }
            }
         }

         // Screens 18..22 draw the game on top; screen 29 draws the intro stage picked by
         // introState, matching the stages run in processFrame.
         switch(screenType) {
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
            Display.updateGame();
            return;
         case 29:
            switch(this.introState) {
            case 4:
               Display.drawIntroStage4();
               return;
            case 5:
               Display.drawIntroStage5();
               return;
            case 6:
               Display.drawIntroStage6();
               return;
            case 7:
               Display.drawIntroStage7();
               return;
            case 8:
               Display.drawIntroStage8();
               return;
            case 9:
               Display.drawIntroStage9();
               return;
            default:
               return;
            }
         default:
         }
      }
   }

   /**
    * One menu frame: handle an interruption, read the cursor once, derive the press flags, act on
    * confirm and back, move the selection or menu cursor, run soft keys, update every widget, then
    * run the logic for Display.mode. Each step may reload the screen, and later steps see the new
    * screenType.
    */
   public final void processFrame() {
      if (this.updating) {
         if (Display.interrupted) {
            // When Display reports an interruption, some screens move to their second entry and
            // others call Display.select(0, 0, true, 8), depending on the screen type.
            switch(screenType) {
            case 1:
               this.selection = 1;
               break;
            case 2:
            case 3:
            case 8:
            case 13:
            case 15:
            case 16:
            case 23:
            case 24:
            case 25:
            case 29:
               Display.select(0, 0, true, 8);
               break;
            case 6:
            case 7:
            case 14:
               this.selection = 1;
               Display.select(0, 0, true, 8);
               break;
            case 9:
            case 10:
            case 11:
               this.selection = 1;
               break;
            default:
               break;
            }
         }

         cursorState = Display.getCursorState();
         // Cursor codes 18, 5 and 11 count as confirm, 19 as back, 18 and 19 also as left and
         // right soft keys, 3 and 10 as left, and 4 and 12 as right. The same code can raise two
         // flags at once.
         this.confirmPressed = (cursorState == 18 || cursorState == 5 || cursorState == 11) && this.hasConfirm;
         this.backPressed = cursorState == 19 && this.hasBack;
         this.leftSoftPressed = cursorState == 18 && this.hasLeftSoft;
         this.rightSoftPressed = cursorState == 19 && this.hasRightSoft;
         this.leftPressed = cursorState == 3 || cursorState == 10;
         this.rightPressed = cursorState == 4 || cursorState == 12;
         if (screenType == 1) {
            Display.setState(Display.lastState);
         }

         if (this.confirmPressed) {
            // Confirm is not forwarded to Display on screen 4 with selection 2 or on screen 13
            // with selection 0.
            if ((screenType != 4 || this.selection != 2) && (screenType != 13 || this.selection != 0)) {
               Display.confirm();
            }
         } else if (this.backPressed) {
            // Back on screen 4 behaves like action 13. On other screens it closes the popup,
            // restores the popup alignment and opens the screen from backScreens.
            if (screenType == 4) {
               Display.confirmFlag = false;
               this.drawing = false;
               this.updating = false;
               Display.clearInput();
               if (Display.canGoBack()) {
                  Display.select(0, 1, true);
               }
            } else {
               Display.clearInput();
               Display.popupShown = false;
               TextSprite popup = Display.textLabels[5];
               popup.align = 3;
               this.loadScreen(screenData, backScreens[screenType], 0);
            }
         }

         // The main menu moves through menuOrder with its own cursor; every other screen uses
         // moveSelection.
         if (screenType != 3) {
            this.moveSelection();
         } else {
            boolean scrolled = false;
            if (cursorState != 1 && cursorState != 8) {
               // Worked step: with menuCount 8, scroll 0 and cursor 3 on the bottom row, moving
               // down gives cursor 4, and since 0 + 3 < 4 the scroll becomes 1 while selection
               // stays 3. Moving up from cursor 1 with scroll 1 gives cursor 0 and scroll 0.
               if ((cursorState == 2 || cursorState == 14) && menuCursor < menuCount - 1) {
                  ++menuCursor;
                  Display.playTick();
                  // Four menu rows are visible at once.
                  if (menuScroll + 4 - 1 < menuCursor) {
                     ++menuScroll;
                     scrolled = true;
                  } else {
                     ++this.selection;
                  }
               }
            } else if (menuCursor > 0) {
               --menuCursor;
               Display.playTick();
               if (menuScroll > menuCursor) {
                  --menuScroll;
                  scrolled = true;
               } else {
                  --this.selection;
               }
            }

            // Arrow 3002 shows while rows are hidden above. Arrow 3003 shows while menuScroll is
            // below menuCount - 4; with 8 entries it turns off once the scroll reaches 4.
            ScrollingLabel arrow = this.findWidget(3002, 0);
            if (menuScroll > 0) {
               arrow.enabled = true;
            } else {
               arrow.enabled = false;
            }

            arrow = this.findWidget(3003, 0);
            if (menuScroll < menuCount - 4) {
               arrow.enabled = true;
            } else {
               arrow.enabled = false;
            }

            // The rows are relabelled only when the window scrolls. Badge 3001 is hidden first and
            // refreshMenuLabels shows it again if text 43 is still visible.
            if (scrolled) {
               ScrollingLabel badge = this.findWidget(3001, 0);
               badge.enabled = false;
               this.refreshMenuLabels();
            }
         }

         // Screens 27 and 12 are excluded here because their soft keys are handled in the mode 14
         // block below.
         if (screenType != 27 && screenType != 12) {
            if (this.leftSoftPressed) {
               ScrollingLabel soft = this.findWidgetByIndex(101, 0);
               this.handleAction(soft.action, soft);
            } else if (this.rightSoftPressed) {
               ScrollingLabel soft = this.findWidgetByIndex(102, 0);
               this.handleAction(soft.action, soft);
            }
         }

         // Widgets update in list order. next is captured before each update so the walk can go on
         // after it.
         for(int slot = 0; slot < this.widgets.length; ++slot) {
            if (this.updating) {
               this.listChanged = false;
               ScrollingLabel w = this.widgets[slot];

               while(w != null) {
                  ScrollingLabel next = w.next[slot];
                  w.update();
                  if (this.listChanged) {
                     // The screen was reloaded by the widget, restart from the new list.
                     w = this.widgets[slot];
                     // After a reload cursorState is -1, so this call only clamps selection and
                     // skips disabled entries on the new list. It does not move the cursor a
                     // second time.
                     this.moveSelection();
                     this.listChanged = false;
                     continue;
                  }

                  w = next;
               }
            }
         }

         ScrollingLabel w;
         // Mode 2 runs the intro sequence, mode 6 the menus and shop, and mode 14 the screens
         // shown during and after play.
         switch(Display.mode) {
         case 2:
            switch(this.introState) {
            case 0:
               // Step 0 shows screen 0, starts the scene and gives the first phase 8000 time
               // units.
               this.loadScreen(screenData, 0, 0);
               this.drawing = true;
               this.updating = true;
               this.introState = 1;
               introStage = 0;
               this.introTimer = 8000;
               Display.sceneType = 1;
               Display.sceneId = 2;
               Display.startScene(Display.sceneType);
               break;
            case 1:
               if (!Display.loaded) {
                  GloftLEGO.engine.update();
               }

               this.introTimer -= Display.deltaTime;
               Display.setState(Display.lastState);
               // The timer runs down through three windows showing sprites 23, 21 and 17. Entering
               // a window snaps the timer to that window's upper bound, so each one lasts at least
               // 2000 even when deltaTime is large; for example 5500 becomes 6000 on entering the
               // first.
               if (this.introTimer < 2000) {
                  if (introStage != 3) {
                     introStage = 3;
                     this.introTimer = 2000;
                  }

                  w = this.findWidget(1, 0);
                  w.resetTo(0, 17);
                  w.setLayerFrame(0);
               } else if (this.introTimer < 4000) {
                  if (introStage != 2) {
                     introStage = 2;
                     this.introTimer = 4000;
                  }

                  w = this.findWidget(1, 0);
                  w.resetTo(0, 21);
                  w.setLayerFrame(0);
               } else if (this.introTimer < 6000) {
                  if (introStage != 1) {
                     introStage = 1;
                     this.introTimer = 6000;
                  }

                  w = this.findWidget(1, 0);
                  w.resetTo(0, 23);
                  w.setLayerFrame(0);
               }

               // Once the last window runs out, step 2 opens screen 28 for another 4000.
               if (this.introTimer < 0) {
                  this.introState = 2;
                  this.introTimer = 4000;
                  this.loadScreen(screenData, 28, 0);
               }
               break;
            case 2:
               if (!Display.loaded) {
                  GloftLEGO.engine.update();
               }

               this.drawing = true;
               this.updating = true;
               this.introTimer -= Display.deltaTime;
               if (this.introTimer < 0) {
                  if (introStage != 4) {
                     introStage = 4;
                     this.introTimer = 4000;
                  }

                  // Screen 1 is opened and step 3 waits for confirm before moving on.
                  this.loadScreen(screenData, 1, 0);
                  Display.setState(Display.lastState);
                  this.selection = 0;
                  this.introState = 3;
               }
               break;
            case 3:
               if (!Display.loaded) {
                  GloftLEGO.engine.update();
               }

               // Confirm opens screen 29. If Display has not finished loading, step 4 keeps
               // calling the engine update until it has; otherwise stage 5 starts at once.
               if (this.confirmPressed) {
                  this.loadScreen(screenData, 29, 0);
                  if (!Display.loaded) {
                     this.introState = 4;
                  } else {
                     this.introState = 5;
                     Display.startIntroStage5();
                  }
               }
               break;
            case 4:
               if (!Display.loaded) {
                  GloftLEGO.engine.update();
               } else {
                  this.introState = 5;
                  Display.startIntroStage5();
               }
               break;
            case 5:
               // Steps 5 to 9 tick layers that grow in number and move on when one chosen layer
               // reports isDone. draw() renders the matching stage for the same introState.
               Display.introLayerBack.tick(Display.deltaTime);
               Display.introLayerMiddle.tick(Display.deltaTime);
               Display.introLayerFront.tick(Display.deltaTime);
               Display.introLayerTitle.tick(Display.deltaTime);
               if (Display.introLayerTitle.isDone()) {
                  this.introState = 6;
                  Display.startIntroStage6();
               }
               break;
            case 6:
               Display.introLayerBack.tick(Display.deltaTime);
               Display.introLayerMiddle.tick(Display.deltaTime);
               Display.introLayerFront.tick(Display.deltaTime);
               Display.introLayerTitle.tick(Display.deltaTime);
               Display.introLayerLogo.tick(Display.deltaTime);
               if (Display.introLayerLogo.isDone()) {
                  this.introState = 7;
                  Display.startIntroStage7();
               }
               break;
            case 7:
               Display.introLayerBack.tick(Display.deltaTime);
               Display.introLayerMiddle.tick(Display.deltaTime);
               Display.introLayerFront.tick(Display.deltaTime);
               Display.introLayerTitle.tick(Display.deltaTime);
               Display.introLayerLogo.tick(Display.deltaTime);
               Display.introLayerShine.tick(Display.deltaTime);
               if (Display.introLayerTitle.isDone()) {
                  this.introState = 8;
                  Display.startIntroStage8();
               }
               break;
            case 8:
               Display.tickIntroBackdrop();
               Display.introLayerLogo.tick(Display.deltaTime);
               Display.introLayerText.tick(Display.deltaTime);
               if (Display.introLayerLogo.isDone()) {
                  this.introState = 9;
                  Display.startIntroStage9();
               }
               break;
            case 9:
               Display.tickIntroBackdrop();
               Display.introLayerLogo.tick(Display.deltaTime);
               Display.introLayerText.tick(Display.deltaTime);
               if (Display.introLayerText.isDone()) {
                  // When the last text layer ends, screen 2 is opened and step 10 waits for cursor
                  // code 11 or 5 to enter state 6 and rebuild the menu.
                  this.loadScreen(screenData, 2, 0);
                  this.introState = 10;
               }
               break;
            case 10:
               if (cursorState == 11 || cursorState == 5) {
                  Display.setState(6);
                  Display.confirm();
                  this.menuStage = 0;
               }
               break;
            default:
               break;
            }
            return;
         case 6:
            // Shop logic runs every frame on screen 25: it refreshes the caption, works out
            // whether the entry can be bought or played, handles left, right and confirm, then
            // redraws the preview and cost widgets.
            if (screenType == 25) {
               ScrollingLabel buyButton = this.findWidget(308, 0);
               int cost = 0;
               boolean unlocked = false;
               switch(this.unlockIndex) {
               case 0:
                  unlocked = Display.unlocked0 == 1;
                  cost = 500;
                  this.findWidget(309, 0).setText(Display.getText(85));
                  break;
               case 1:
                  unlocked = Display.unlocked1 == 1;
                  cost = 500;
                  this.findWidget(309, 0).setText(Display.getText(86));
                  break;
               case 2:
                  unlocked = Display.unlocked2 == 1;
                  cost = 500;
                  this.findWidget(309, 0).setText(Display.getText(87));
                  break;
               case 3:
                  unlocked = Display.unlocked3 == 1;
                  cost = 500;
                  this.findWidget(309, 0).setText(Display.getText(88));
               }

               // Button 308 is enabled for an entry already unlocked, so it can be played, or for
               // one the coins can pay for.
               if (unlocked) {
                  buyButton.enabled = true;
               } else if (Display.coins >= cost) {
                  buyButton.enabled = true;
               } else {
                  buyButton.enabled = false;
               }

               // Forced true so confirm works on this screen whatever its records declared.
               this.hasConfirm = true;
               if (this.leftPressed) {
                  Display.playTick();
                  // Left and right wrap within 0..3; for example left from 0 goes to 3.
                  this.unlockIndex = this.unlockIndex != 0 ? this.unlockIndex - 1 : 3;
               }

               if (this.rightPressed) {
                  Display.playTick();
                  this.unlockIndex = this.unlockIndex != 3 ? this.unlockIndex + 1 : 0;
               }

               // The unlocked flag here was read before the index changed this frame. An unlocked
               // entry starts level 8 + unlockIndex; a locked one the player can afford opens
               // confirmation screen 30 on its second entry and stops this frame.
               if (this.confirmPressed) {
                  if (unlocked) {
                     Display.levelIndex = 8 + this.unlockIndex;
                     releaseScreenRefs(false);

                     try {
                        Display.begin(0);
                     } catch (Exception e) {
                     }

                     Display.sceneId = 14;
                     Display.sceneType = 2;
                     Display.setState(4);
                     this.drawing = false;
                     this.updating = false;
                  } else {
                     switch(this.unlockIndex) {
                     case 0:
                        if (!unlocked && 500 <= Display.coins) {
                           this.loadScreen(screenData, 30, 0);
                           this.selection = 1;
                           return;
                        }
                        break;
                     case 1:
                        if (!unlocked && 500 <= Display.coins) {
                           this.loadScreen(screenData, 30, 0);
                           this.selection = 1;
                           return;
                        }
                        break;
                     case 2:
                        if (!unlocked && 500 <= Display.coins) {
                           this.loadScreen(screenData, 30, 0);
                           this.selection = 1;
                           return;
                        }
                        break;
                     case 3:
                        if (!unlocked && 500 <= Display.coins) {
                           this.loadScreen(screenData, 30, 0);
                           this.selection = 1;
                           return;
                        }
                     }
                  }
               }

               // Read again because left or right may have changed unlockIndex since the first
               // read.
               switch(this.unlockIndex) {
               case 0:
                  unlocked = Display.unlocked0 == 1;
                  this.findWidget(309, 0).setText(Display.getText(85));
                  break;
               case 1:
                  unlocked = Display.unlocked1 == 1;
                  this.findWidget(309, 0).setText(Display.getText(86));
                  break;
               case 2:
                  unlocked = Display.unlocked2 == 1;
                  this.findWidget(309, 0).setText(Display.getText(87));
                  break;
               case 3:
                  unlocked = Display.unlocked3 == 1;
                  this.findWidget(309, 0).setText(Display.getText(88));
               }

               ScrollingLabel leftArrow = this.findWidget(301, 0);
               ScrollingLabel preview = this.findWidget(302, 0);
               ScrollingLabel coinsLabel = this.findWidget(303, 0);
               ScrollingLabel costLabel = this.findWidget(304, 0);
               ScrollingLabel costIcon = this.findWidget(305, 0);
               ScrollingLabel rightArrow = this.findWidget(306, 0);
               coinsLabel.setText(Display.formatValue(Display.coins, Display.state[0]));
               preview.resetTo(0, 13 + this.unlockIndex);
               // Unlocked entries hide both arrows and the cost widgets and show the preview in
               // frame set 0; locked ones show them with the cost formatted for Display.state[0].
               if (unlocked) {
                  leftArrow.enabled = false;
                  preview.setLayerFrameAndPalette(0, 0);
                  costLabel.enabled = false;
                  costIcon.enabled = false;
                  rightArrow.enabled = false;
                  return;
               }

               costLabel.setText(Display.formatValue(cost, Display.state[0]));
               leftArrow.enabled = true;
               preview.setLayerFrameAndPalette(0, 1);
               costLabel.enabled = true;
               costIcon.enabled = true;
               rightArrow.enabled = true;
               return;
            }

            // In mode 6, screen 15 falls through to updateHintCode, screen 16 pages hints, screen
            // 30 does nothing, and any other screen rebuilds the main menu once while menuStage is
            // 0.
            if (screenType != 15) {
               if (screenType == 16) {
                  this.updateHints();
                  return;
               }

               if (screenType != 30) {
                  switch(this.menuStage) {
                  case 0:
                     this.loadScreen(screenData, 3, 0);
                     this.menuStage = 1;
                     this.drawing = true;
                     this.updating = true;
                     Display.skipCheck = false;
                     // Passing true keeps the sprites released only when keepMenu is false, since
                     // the main menu is about to use them again.
                     releaseScreenRefs(true);
                     return;
                  case 1:
                  default:
                     return;
                  }
               }
               return;
            }
            break;
         case 14:
            // Result screen: the soft keys are always live here, a running lock blocks all input,
            // confirm moves on, and otherwise the score tally animates one step per frame.
            if (screenType == 12) {
               this.hasLeftSoft = true;
               this.hasRightSoft = true;
               if (this.lockTimer > 0 && this.lockActive) {
                  this.lockTimer -= Display.deltaTime;

                  for(ScrollingLabel item = this.widgets[0]; item != null; item = item.next[0]) {
                     item.enabled = false;
                  }

                  if (this.lockActive) {
                     w = this.findWidget(401, 0);
                     w.enabled = true;
                     w = this.findWidget(402, 0);
                     w.enabled = true;
                  }

                  if (this.lockTimer <= 0) {
                     for(ScrollingLabel item = this.widgets[0]; item != null; item = item.next[0]) {
                        item.enabled = true;
                     }

                     this.lockActive = false;
                     w = this.findWidget(401, 0);
                     w.enabled = false;
                     w = this.findWidget(402, 0);
                     w.enabled = false;
                  }
                  return;
               }

               // After a finished game, confirm opens popup screen 27 with its own layout.
               // Otherwise it advances to the next level unless skipCheck sent the level here from
               // screen 23, in which case it returns to the menu.
               if (this.confirmPressed) {
                  if (this.gameFinished) {
                     Display.popupShown = true;
                     Display.scrollSpeed = 1;
                     Display.bgWidth = 251;
                     Display.bgHeight = 287;
                     Display.marginX = 20;
                     Display.marginY = 36;
                     this.loadScreen(screenData, 27, 0);
                     return;
                  }

                  this.updating = false;
                  this.drawing = false;
                  if (!Display.skipCheck) {
                     ++Display.levelIndex;
                     Display.reloadLevel = true;
                     Display.sceneId = 14;
                     Display.sceneType = 4;
                     Display.setState(4);
                     return;
                  }

                  this.handleAction(18, null);
                  this.updating = false;
                  this.drawing = false;
               } else {
                  if (!this.gameFinished) {
                     if (this.rightSoftPressed) {
                        this.handleAction(18, null);
                        this.updating = false;
                        this.drawing = false;
                        return;
                     }
                  } else {
                     w = this.findWidget(405, 0);
                     w.enabled = false;
                  }

                  this.hasConfirm = true;
                  ScrollingLabel scoreLabel = this.findWidget(2, 0);

                  // Columns fill as the tally passes them: column c (widget 200 + c) is set once
                  // scoreTotal reaches scoreStep * c. For example, with step 100 and a total of
                  // 250, columns 0, 1 and 2 are set.
                  for(int column = 0; column < Display.columnCount; ++column) {
                     if (Display.scoreTotal >= Display.scoreStep * column) {
                        this.findWidget(column + 200, 0).setLayerFrame(165);
                     }
                  }

                  Display.scoreTotal += 21;
                  scoreLabel.setText(Display.formatValue(Display.scoreValue, Display.state[0]));
                  // The displayed score climbs by 21 per frame and is clamped to the target. When
                  // it arrives and bestA equals a non-zero bestB, a bonus of 100 starts. A target
                  // of 0 is turned into -1 so that case is handled only once.
                  if (Display.scoreValue < Display.scoreTarget) {
                     Display.scoreValue += 21;
                     if (Display.scoreValue >= Display.scoreTarget) {
                        Display.scoreValue = Display.scoreTarget;
                        if (Display.bestA == Display.bestB && Display.bestA != 0) {
                           Display.bonus = 100;
                        }
                     }
                  } else if (Display.scoreTarget == 0) {
                     Display.scoreTarget = -1;
                     if (Display.bestA == Display.bestB && Display.bestA != 0) {
                        Display.bonus = 100;
                        w = this.findWidget(1008, 0);
                        w.enabled = false;
                     }
                  }

                  // The bonus drains 5 per frame into the score, so a bonus of 100 adds 100 over
                  // 20 frames. At zero the label returns to font 4 and shows bestA over bestB, and
                  // widget 1008 is enabled again.
                  if (Display.bonus != 0) {
                     ScrollingLabel bonusLabel = this.findWidget(404, 0);
                     bonusLabel.font = 5;
                     bonusLabel.setText("+" + Display.bonus);
                     Display.bonus -= 5;
                     Display.scoreValue += 5;
                     if (Display.bonus == 0) {
                        bonusLabel.font = 4;
                        bonusLabel.setText(Display.bestA + "/" + Display.bestB);
                        w = this.findWidget(1008, 0);
                        w.enabled = true;
                     }
                  }
               }
               return;
            }

            if (screenType == 26) {
               // Screen 26 checks the last key and the cursor state directly instead of
               // confirmPressed.
               if (Display.getLastKey() == 11 || Display.getCursorState() == 5) {
                  this.handleAction(26, null);
               }
               return;
            }

            if (screenType == 17) {
               this.updateHints();
               return;
            }

            // The left soft key closes the popup. With all features the next screen is 26;
            // otherwise the game returns to the menu through action 18.
            if (screenType == 27) {
               this.hasLeftSoft = true;
               if (this.leftSoftPressed) {
                  Display.popupShown = false;
                  TextSprite popup = Display.textLabels[5];
                  popup.align = 3;
                  if (Features.hasAll()) {
                     this.loadScreen(screenData, 26, 0);
                     break;
                  }

                  this.handleAction(18, null);
                  this.updating = false;
                  this.drawing = false;
               }
               break;
            }
            return;
         default:
            return;
         }

         // Reached only through a break: mode 6 on screen 15 and mode 14 on screen 27.
         updateHintCode();
      }
   }

   /**
    * Moves selection one step on key input and then skips disabled entries. The listed screen
    * types move with left and right codes, the others with up and down codes. Buttons are handled
    * first, then labels, each bounded by its own count.
    */
   private void moveSelection() {
      boolean forward = false;
      if (this.buttonCount > 0) {
         switch(screenType) {
         case 1:
         case 6:
         case 7:
         case 9:
         case 10:
         case 11:
         case 14:
         case 26:
         case 30:
            if (cursorState != 3 && cursorState != 10) {
               if (cursorState != 4 && cursorState != 12) {
                  break;
               }

               Display.playTick();
               ++this.selection;
               forward = true;
               break;
            }

            Display.playTick();
            --this.selection;
            forward = false;
            break;
         default:
            if (cursorState != 1 && cursorState != 8) {
               if (cursorState != 2 && cursorState != 14) {
                  break;
               }

               Display.playTick();
               ++this.selection;
               forward = true;
               break;
            }

            Display.playTick();
            --this.selection;
            forward = false;
         }

         // Clamping runs even when no key moved the selection, so a reload or a count change pulls
         // selection back into range.
         this.clampSelection(false);

         // Skip disabled entries in the direction of movement.
         for(ScrollingLabel w = this.findWidgetByIndex(this.selection, 0); !w.enabled; w = this.findWidgetByIndex(this.selection, 0)) {
            // Every step is clamped again, so on a wrapping screen a run of disabled entries at
            // the end continues from index 0.
            if (forward) {
               ++this.selection;
            } else {
               --this.selection;
            }

            this.clampSelection(false);
         }
      }

      // Labels move on fewer horizontal screen types than buttons do; screens 7, 14, 26 and 30 use
      // up and down for labels.
      if (this.labelCount > 0) {
         switch(screenType) {
         case 1:
         case 6:
         case 9:
         case 10:
         case 11:
            if (cursorState != 3 && cursorState != 10) {
               if (cursorState != 4 && cursorState != 12) {
                  break;
               }

               Display.playTick();
               ++this.selection;
               forward = true;
               break;
            }

            Display.playTick();
            --this.selection;
            break;
         default:
            if (cursorState != 1 && cursorState != 8) {
               if (cursorState != 2 && cursorState != 14) {
                  break;
               }

               Display.playTick();
               ++this.selection;
               forward = true;
               break;
            }

            Display.playTick();
            --this.selection;
         }

         this.clampSelection(true);

         for(ScrollingLabel w = this.findWidgetByIndex(this.selection, 0); !w.enabled; w = this.findWidgetByIndex(this.selection, 0)) {
            if (forward) {
               ++this.selection;
            } else {
               --this.selection;
            }

            this.clampSelection(true);
         }
      }

   }

   /**
    * Clears Display and Game references to menu and intro graphics before a level starts, so
    * nothing here holds on to them. Sprites 2 and 13..16 are kept when keepMenu is true or Display
    * says the menu graphics stay.
    */
   private static void releaseScreenRefs(boolean keepMenu) {
      Display.textLabels[0] = null;
      Display.menuImage = null;
      Game.spriteGrid[0][0] = null;
      Game.spriteGrid[0][17] = null;
      Game.spriteGrid[0][21] = null;
      Game.spriteGrid[0][19] = null;
      Game.spriteGrid[0][20] = null;
      Game.spriteGrid[0][25] = null;
      Game.spriteGrid[0][22] = null;
      Game.spriteGrid[0][18] = null;
      Game.spriteGrid[0][23] = null;
      Display.introLayerLogo = null;
      Display.introLayerBack = null;
      Display.introLayerMiddle = null;
      Display.introLayerFront = null;
      Display.introLayerTitle = null;
      Display.introLayerShine = null;
      Display.introLayerText = null;
      if (!Display.keepsMenuGraphics() && !keepMenu) {
         Game.spriteGrid[0][2] = null;
         Game.spriteGrid[0][13] = null;
         Game.spriteGrid[0][14] = null;
         Game.spriteGrid[0][15] = null;
         Game.spriteGrid[0][16] = null;
      }

   }

   private void updateHints() {
      // The text is fetched before the page changes, so after a page turn the counter updates at
      // once and the hint text follows on the next call.
      String hint = Display.getText(51 + this.hintPage);
      if (this.leftPressed) {
         if (this.hintPage != 0) {
            Display.playTick();
         }

         // The page stops at 0 and at 28 without wrapping, and the tick sound plays only when it
         // actually moves.
         this.hintPage = this.hintPage != 0 ? this.hintPage - 1 : this.hintPage;
         ScrollingLabel pageLabel = this.findWidget(1006, 0);
         pageLabel.setText(this.hintPage + 1 + "/" + 29);
      } else if (this.rightPressed) {
         if (this.hintPage != 28) {
            Display.playTick();
         }

         this.hintPage = this.hintPage != 28 ? this.hintPage + 1 : this.hintPage;
         ScrollingLabel pageLabel = this.findWidget(1006, 0);
         pageLabel.setText(this.hintPage + 1 + "/" + 29);
      }

      ScrollingLabel prevArrow = this.findWidget(1001, 0);
      ScrollingLabel nextArrow = this.findWidget(1002, 0);
      ScrollingLabel hintLabel = this.findWidget(1003, 0);
      // The previous arrow is hidden on the first page and the next arrow on the last; both show
      // in between.
      if (this.hintPage == 0) {
         prevArrow.enabled = false;
         nextArrow.enabled = true;
      } else if (this.hintPage == 28) {
         prevArrow.enabled = true;
         nextArrow.enabled = false;
      } else {
         prevArrow.enabled = true;
         nextArrow.enabled = true;
      }

      hintLabel.setText(hint);
   }

   /**
    * Fills the four visible menu rows. For each row it finds the button whose selectIndex is the
    * row, follows that button's linkId to its label and writes the text of entry
    * menuOrder[menuScroll + row]. The scroll position is reset so every new text starts from the
    * beginning.
    */
   private void refreshMenuLabels() {
      for(int row = 0; row < 4; ++row) {
         ScrollingLabel label = this.findWidget(this.findWidgetByIndex(row, 0).linkId, 0);
         int textId;
         label.setText(Display.getText(textId = menuTextIds[menuOrder[menuScroll + row]]));
         label.scrollPos = -1;
         // Text 43 scrolls horizontally with variant 1 and, while menuState is 0, places badge
         // 3001 at x 204, 2 pixels above the row. Text 123 uses variant 1 without scrolling, and
         // all other rows use variant 0.
         if (textId == 43) {
            label.setHorizontalScroll(true);
            label.variant = 1;
            if (Display.menuState == 0) {
               ScrollingLabel badge = this.findWidget(3001, 0);
               badge.enabled = true;
               badge.setPosition(204, label.y - 2);
            }
         } else if (textId == 123) {
            label.setHorizontalScroll(false);
            label.variant = 1;
         } else {
            label.setHorizontalScroll(false);
            label.variant = 0;
         }
      }

   }

   /**
    * Sets Display.hintCode from the keys held: key 8 or 1 gives -10, otherwise key 14 or 2 gives
    * 10, and no such key gives 2.
    */
   private static void updateHintCode() {
      if (!Display.isPressed(8) && !Display.isPressed(1)) {
         if (!Display.isPressed(14) && !Display.isPressed(2)) {
            Display.hintCode = 2;
         } else {
            Display.hintCode = 10;
         }
      } else {
         Display.hintCode = -10;
      }
   }

}
