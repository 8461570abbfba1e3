/**
 * Text widget that draws as a static, marquee, ping-pong or wrapped and auto-scrolled label. Only
 * drawMode 4 is painted by draw.
 */
public final class ScrollingLabel extends Widget {
    
    /**
     * Copied from screen.confirmPressed on every update of a selectable label.
     */
    private boolean pressed;
    /**
     * Set by update from screen.selection, or by another label through its link. In vertical
     * scroll mode an unselected label is redrawn at its left edge each frame.
     */
    private boolean selected;
    
    public boolean selectable;
    /**
     * -1 until assigned. It is compared with screen.selection in update.
     */
    public int selectIndex;
    
    /**
     * In drawMode 2, update passes this frame to setLayerFrame, or this frame plus one while
     * selected.
     */
    public int baseFrame;
    public int x;
    public int y;
    public int width;
    public int height;
    public int anchor;
    
    /**
     * Another label whose selected flag update sets from this label.
     */
    public ScrollingLabel link;
    
    public String text;
    
    /**
     * Bits read by draw: 8 places the box to the left of x, and 1 centers it on x. Bit 1 wins over
     * 8 in every mode. Bit 2 without bit 16 centers the wrapped clip vertically on y.
     */
    public int alignFlags;
    
    /**
     * Index into Game.instance.textSprites. It stays -1 until set, and draw uses it as an index
     * without checking it.
     */
    public int font;
    public int frame;
    public int spacing;
    public int mode;
    
    private Screen screen;
    
    public boolean blinking;
    
    public ScrollingLabel[] next;
    public ScrollingLabel[] prev;
    
    protected int action;
    
    private boolean scrollDown;
    private boolean horizontalScroll;
    private boolean verticalScroll;
    private boolean wrapping;
    
    /**
     * Recomputed on every wrapped draw from y, height and alignFlags.
     */
    private int clipTop;
    private int clipBottom;
    /**
     * Pixel offset added to y for wrapped text that scrolls. It is reset to 0 when the text
     * changes or setWrapping is called.
     */
    private int scrollPos;
    /**
     * Text seen at the last wrapped draw. Because it starts empty, the first non-empty text resets
     * scrollPos.
     */
    private String lastText;
    
    /**
     * Static, so every label shares it. It gives the pixels scrollPos moves per wrapped draw, and
     * setWrapping on any label sets it back to 3.
     */
    private static int scrollStep = 3;
    
    /**
     * -1 means not measured yet. Horizontal mode stores the measured pixel width. Vertical mode
     * stores how far the text overflows width, or -2 when it fits.
     */
    public int textWidth;
    
    /**
     * Horizontal bounds of the label box, derived from x, width and alignFlags.
     */
    private int left, right;
    /**
     * Current x of the scrolling text in the two scroll modes.
     */
    private int textX;

    public ScrollingLabel(Screen screen) {
    	
        this.pressed = false;
        this.selected = false;
        this.selectable = false;
        this.selectIndex = -1;
        this.font = -1;
        this.frame = -1;
        this.spacing = -1;
        this.mode = -1;
        this.alignFlags = 0;
        this.action = -1;
        this.scrollDown = true;
        this.lastText = "";
        // With -1 here, the first horizontal or vertical draw measures the text.
        this.textWidth = -1;
        this.screen = screen;
        this.enabled = true;
        this.visible = true;
        this.anchor = -1;
        // Single-slot arrays that start with a null entry.
        this.next = new ScrollingLabel[1];
        this.prev = new ScrollingLabel[1];
    }
    
    /**
     * After this, update must not run on a selectable label, because update reads screen.
     */
    public final void release() {
    	
        this.screen = null;
        this.text = null;
    }

    /**
     * Paints only when visible, and always calls super.draw first. In drawMode 4 it picks one text
     * style, checked in this order: horizontal scroll, vertical scroll, wrapping, then plain text.
     * The scroll styles keep their position in textX and scrollPos between calls, so each call
     * advances the animation by one step.
     */
    public final void draw() {
    	
        if (!this.visible) {
            return;
        }
        // On screen type 3, widget 3001 is drawn only when frameCounter % 6 is 3, 4 or 5, so it
        // shows on half the frames.
        if (Screen.screenType == 3 && id == 3001) {
        	
            if (Display.frameCounter % 6 < 3) {
                return;
            }
        }
        super.draw();
        switch (this.drawMode) {
            case 4: {
                // blinking labels are skipped during every other 512 ms period
                if (this.blinking && (!this.blinking || (System.currentTimeMillis() & 512L) == 0)) {
                    break;
                }
                if (this.horizontalScroll) {
                	
                    // Measures once. For example, x 160, width 100 and flag 1 give left 110 and
                    // right 210.
                    if (this.textWidth == -1) {
                    	
                        this.left = this.x;
                        this.right = this.x + this.width;
                        
                        if ((this.alignFlags & 8) != 0) {
                        	
                            this.left = this.x - this.width;
                            this.right = this.x;
                            
                        } else if ((this.alignFlags & 1) != 0) {
                        	
                            this.left = this.x - this.width / 2;
                            this.right = this.x + this.width / 2;
                        }
                        
                        // Sets the shared sprite's gap, frame and mode, then lays out the text.
                        // The width is read back from the static TextSprite.lastWidth.
                        Game.instance.textSprites[this.font].lineGap = this.spacing;
                        Game.instance.textSprites[this.font].setFrame(this.frame);
                        Game.instance.textSprites[this.font].setMode(this.mode);
                        Game.instance.textSprites[this.font].setText(this.text, null);
                        this.textWidth = TextSprite.lastWidth;
                        // The text starts 10 px inside the left edge.
                        this.textX = this.left + 10;
                    }
                    // The clip runs from y - height to y + height across the box width, so text
                    // drawn at y stays inside it.
                    Display.setClip(Display.canvas, this.left, this.y - this.height, this.width, this.height << 1);
                    Game.instance.textSprites[this.font].setFrame(this.frame);
                    Game.instance.textSprites[this.font].drawText(Display.canvas, this.text, this.textX, this.y, 6);
                    // Restores the full-screen clip so later drawing is not cut off.
                    Display.setClip(Display.canvas, 0, 0, Display.screenWidth, Display.screenHeight);
                    final ScrollingLabel self = this;
                    // The text moves 2 px left per draw. Once its right end passes left, it
                    // restarts at the right edge. With left 110 and width 300, textX drops from
                    // 120 until it is below -190, then jumps to 210.
                    self.textX -= 2;
                    if (this.textX + this.textWidth < this.left) {
                        this.textX = this.right;
                    }
                }
                else if (this.verticalScroll) {
                	
                    if (this.textWidth == -1) {
                    	
                        if ((this.alignFlags & 8) != 0) {
                        	
                            this.left = this.x - this.width;
                            this.right = this.x;
                            
                        } else if ((this.alignFlags & 1) != 0) {
                        	
                            this.left = this.x - this.width / 2;
                            this.right = this.x + this.width / 2;
                            
                        } else {
                        	
                            this.left = this.x;
                            this.right = this.x + this.width;
                        }
                        Game.instance.textSprites[this.font].lineGap = this.spacing;
                        Game.instance.textSprites[this.font].setFrame(this.frame);
                        Game.instance.textSprites[this.font].setMode(this.mode);
                        Game.instance.textSprites[this.font].setText(this.text, null);
                        // A text width of 250 in a 200 px box stores 50. Text no wider than the
                        // box stores -2.
                        this.textWidth = (TextSprite.lastWidth > this.width) ? (TextSprite.lastWidth - this.width) : -2;
                        this.textX = this.left + 10;
                        this.scrollDown = true;
                    }
                    // Text that fits is drawn still, like plain mode, and the return skips the
                    // bounce.
                    if (this.textWidth == -2) {
                    	
                        Game.instance.drawText(this.text, this.font, this.frame, this.spacing, this.mode, this.x, this.y, this.width, this.alignFlags);
                        return;
                    }
                    // Unselected labels are put back at left on every draw, so only selected
                    // labels move visibly.
                    if (!this.selected) {
                        this.textX = this.left;
                    }
                    Display.setClip(Display.canvas, this.left, this.y - this.height, this.width, this.height << 1);
                    Game.instance.textSprites[this.font].setFrame(this.frame);
                    Game.instance.textSprites[this.font].drawText(Display.canvas, this.text, this.textX, this.y, 6);
                    Display.setClip(Display.canvas, 0, 0, Display.screenWidth, Display.screenHeight);
                    // Bounces: the text moves 1 px left per draw until textX + overflow drops
                    // below left, then 2 px right until textX reaches left + 10. With left 100 and
                    // overflow 50, it turns at 49 and again at 110.
                    if (this.scrollDown) {
                    	
                        final ScrollingLabel self = this;
                        self.textX--;
                        if (this.textX + this.textWidth < this.left) {
                            this.scrollDown = !this.scrollDown;
                        }
                    }
                    else {
                    	
                        final ScrollingLabel self = this;
                        self.textX += 2;
                        if (this.textX >= this.left + 10) {
                            this.scrollDown = !this.scrollDown;
                        }
                    }
                }
                else if (this.wrapping) {
                	
                    // A change of text restarts scrolling from the top. Null text keeps the old
                    // position.
                    if (this.text != null && !this.text.equals(this.lastText)) {
                    	
                        this.lastText = this.text.toString();
                        this.scrollPos = 0;
                    }
                    
                    if ((this.alignFlags & 16) == 0 && (this.alignFlags & 2) != 0) {
                    	
                        this.clipTop = this.y - this.height / 2;
                        this.clipBottom = this.y + this.height / 2;
                        
                    } else {
                    	
                        this.clipTop = this.y;
                        this.clipBottom = this.y + this.height;
                    }
                    
                    // Bit 1 overrides bit 8 here, since it is checked afterwards.
                    this.left = (this.alignFlags & 8) != 0 ? this.x - this.width : this.x;
                    this.right = this.left + this.width;
                    if ((this.alignFlags & 1) != 0) {
                    	
                        this.left = this.x - this.width / 2;
                        this.right = this.x + this.width / 2;
                    }
                    
                    // The clip is 4 px wider than the box.
                    Display.setClip(Display.canvas, this.left, this.clipTop, this.right - this.left + 4, this.clipBottom - this.clipTop);
                    
                    final TextSprite textSprite = Game.instance.textSprites[this.font];
                    textSprite.lineGap = this.spacing;
                    textSprite.setFrame(this.frame);
                    
                    // Wrapping leaves a margin of four character widths. Element 0 of the result
                    // is the line count.
                    final short[] lines = textSprite.wrap(this.text, this.width - 4 * textSprite.getCharWidth(), false);
                    final short lineCount = lines[0];
                    // For example, a height of 48 with a spacing of 2 and a line height of 14
                    // gives 48 / 16 = 3 rows.
                    final int visibleLines = this.height / (this.spacing + textSprite.getLineHeight());
                    this.scrollDown = false;
                    int y = this.y;
                    // When the lines fill the visible rows, the text starts half a line below
                    // clipTop and moves up scrollStep px per draw. With 5 lines and a 16 px step,
                    // scrollPos drops past -64 and then resets to 32, so the text re-enters from
                    // below.
                    if (lineCount >= visibleLines) {
                        this.scrollDown = true;
                        y = this.clipTop + (this.spacing + textSprite.getLineHeight() >> 1);
                        this.scrollPos -= ScrollingLabel.scrollStep;
                        if (this.scrollPos < -((lineCount - 1) * (this.spacing + textSprite.getLineHeight()))) {
                            this.scrollPos = (visibleLines - 1) * (this.spacing + textSprite.getLineHeight());
                        }
                    }
                    
                    // Scrolling text is drawn at y + scrollPos with alignment 17. Otherwise it
                    // uses the label's own alignFlags at y.
                    if (this.scrollDown) {
                        Game.instance.drawText(this.text, this.font, this.frame, this.spacing, textSprite.getCharWidth(), this.x, y + this.scrollPos, this.width, 17);
                    } else {
                        Game.instance.drawText(this.text, this.font, this.frame, this.spacing, textSprite.getCharWidth(), this.x, y, this.width, this.alignFlags);
                    }
                    
                    Display.setClip(Display.canvas, 0, 0, Display.screenWidth, Display.screenHeight);
                    
                }
                else {
                    // Plain mode draws at x, y with no clip of its own.
                    Game.instance.drawText(this.text, this.font, this.frame, this.spacing, this.mode, this.x, this.y, this.width, this.alignFlags);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Does nothing while disabled. For selectable labels, it works out selection from
     * screen.selection and sets frames and linked labels from it. It then fires the action while
     * confirm is held, and in every case ends with syncState.
     */
    public final void update() {
    	
        if (!this.enabled) {
            return;
        }
        
        final ScrollingLabel self = this;
        
        // A matching drawMode-2 child forces its link into the selected state.
        if (this.drawMode == 2 && self.link != null && self.stateSlots[1] == 5 && self.stateSlots[11] == 1) {
        	
            self.link.selected = true;
        }
        
        if (self.selectable) {
            
            if (self.drawMode == 2) {
            	
            	// The label is selected when the screen selection is its selectIndex, and its frame
            	// is raised by one while selected.
            	self.selected = screen.selection == self.selectIndex;
            	self.setLayerFrame(self.selected ? this.baseFrame + 1 : this.baseFrame);
            	
                // link.text must be non-null here. The link mirrors the child's selection
                // unless its text equals that string.
                if (self.link != null && !self.link.text.equals(Display.getText(43))) {
                	
                	self.link.selected = self.selected;
                }
            }
            
            if (self.drawMode == 4) {
            	
            	self.selected = screen.selection == self.selectIndex;
                
                // Labels with selectIndex -1 keep their own frame. Indexed ones use frame 1 when
                // selected and 0 otherwise.
                if (self.selectIndex != -1) {
                	
                	self.frame = (self.selected ? 1 : 0);
                }
                
                if (self.selected) {
                	
                    // The screen label 100 keeps its x and is moved 15 px below the selected
                    // label.
                    final ScrollingLabel other = screen.findWidget(100, 0);
                    // findWidget's result is used without a null check, so widget 100 must exist
                    // on the screen.
                    other.setPosition(other.x, self.y + 15);
                }
            }
            
            self.pressed = self.screen.confirmPressed;
            // This runs on every update while the label is selected and pressed, not just once per
            // press.
            if (self.selected && self.pressed && self.action >= 0) {
            	
            	// The screen receives this label along with the action code.
            	self.screen.handleAction(self.action, self);
            }
        }

        // This runs for every enabled label, selectable or not.
        syncState();
    }
    
    /**
     * Moves both the current and the base coordinates, so syncState works from the new place.
     */
    public final void setPosition(int x, int y) {
    	
        this.x = x;
        this.y = y;
        baseX = x;
        super.baseY = y;
    }
    
    /**
     * A null text sets drawMode to -1, so draw paints nothing. textWidth is not reset, so scrolling
     * modes keep their earlier measurement.
     */
    public final void setText(String text) {
    	
        this.text = text;
        
        if (text != null) {
        	
            super.drawMode = 4;
            
        } else {
        	
            super.drawMode = -1;
        }
    }
    
    /**
     * In draw, horizontal scrolling is checked first and overrides vertical scrolling and
     * wrapping.
     */
    public final void setHorizontalScroll(boolean horizontalScroll) {
    	
        this.horizontalScroll = horizontalScroll;
    }
    
    /**
     * Takes effect in draw only when horizontal scrolling is off.
     */
    public final void setVerticalScroll(boolean verticalScroll) {
    	
        this.verticalScroll = verticalScroll;
    }
    
    public final void setWrapping(boolean wrapping) {
    	
        this.wrapping = wrapping;
        // Restarts the wrapped scroll from offset 0. It also resets the shared step for every
        // label.
        this.scrollPos = 0;
        ScrollingLabel.scrollStep = 3;
    }
}
