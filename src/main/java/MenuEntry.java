/**
 * A menu item that draws either a sprite animation (mode 2) or a text line (mode 4). Text can be
 * static, a left-running marquee, or a back-and-forth scroll.
 */
public final class MenuEntry extends Actor {
   public int index = -1;
   public int baseAnimation;
   public MenuEntry parent;
   public Player menu;
   public MenuEntry[] previous;
   public MenuEntry[] next;
   public int parentId = -1;
   public int posX;
   public int posY;
   public int width;
   public int height;
   private int startPos;
   private int endPos;
   private int scrollX;
   public int scrollLength;
   public int lineSpacing;
   public int charSpacing;
   public int alignment;
   public int fontSlot;
   public int colorIndex;
   public String text;
   protected int actionId;
   private boolean confirmed;
   public boolean blinking;
   public boolean scrollFromLeft;
   public boolean scrollFromRight;
   private boolean bounceDown;
   private boolean selected;
   public boolean active;

   public MenuEntry(Player menu) {
      // scrollLength -1 marks the text as not yet measured, so the scroll setup runs on the first text
      // render.
      this.confirmed = this.selected = this.active = false;
      this.colorIndex = -1;
      this.fontSlot = -1;
      this.lineSpacing = -1;
      this.charSpacing = -1;
      this.scrollLength = -1;
      this.alignment = 0;
      this.actionId = -1;
      this.bounceDown = super.enabled = this.ready = true;
      this.menu = menu;
      this.previous = new MenuEntry[1];
      this.next = new MenuEntry[1];
   }

   public final void render() {
      if(super.enabled) {
         // On screen state 3, entries of scriptId 3001 hide whenever animFrame % 6 < 3, giving a
         // 3-frames-on, 3-frames-off flicker.
         if(Player.sceneType == 3 && this.scriptId == 3001 && CodecConfig.animFrame % 6 < 3) {
            return;
         }

         super.render();
         if(super.state == 4) {
            // blinking entries skip drawing for half of each ~1 s cycle
            if(this.blinking && (System.currentTimeMillis() & 512L) == 0L) {
               return;
            }

            if(this.scrollFromLeft) {
               // First frame only: compute the clip band from the alignment bits (8 = right edge
               // at posX, 1 = centred) and measure the text. The measured width is stored in
               // scrollLength.
               if(this.scrollLength == -1) {
                  this.startPos = this.posX;
                  this.endPos = this.posX + this.width;
                  if((this.alignment & 8) != 0) {
                     this.startPos = this.posX - this.width;
                     this.endPos = this.posX;
                  } else if((this.alignment & 1) != 0) {
                     this.startPos = this.posX - this.width / 2;
                     this.endPos = this.posX + this.width / 2;
                  }

                  SceneRenderer.instance.slots[this.fontSlot].lineSpacing = this.lineSpacing;
                  SceneRenderer.instance.slots[this.fontSlot].setColor(this.colorIndex);
                  SceneRenderer.instance.slots[this.fontSlot].setCharSpacing(this.charSpacing);
                  SceneRenderer.instance.slots[this.fontSlot].measureText(this.text, null);
                  this.scrollLength = TileLayer.textWidth;
                  // Starting 10 px inside the band lets the first characters appear before they
                  // scroll off.
                  this.scrollX = this.startPos + 10;
               }

               // The clip is a band height pixels above and below posY across the entry width, so
               // the marquee cannot draw outside it. It is reset to the full screen right after.
               CodecConfig.setClip(CodecConfig.screenGraphics, this.startPos, this.posY - this.height, this.width, this.height << 1);
               SceneRenderer.instance.slots[this.fontSlot].setColor(this.colorIndex);
               SceneRenderer.instance.slots[this.fontSlot].drawText(CodecConfig.screenGraphics, this.text, this.scrollX, this.posY, 6);
               CodecConfig.setClip(CodecConfig.screenGraphics, 0, 0, CodecConfig.screenWidth, CodecConfig.screenHeight);
               // Text moves left 2 px per frame. Once its right end passes startPos it restarts at
               // endPos. For example, startPos 20 and width 80 wrap when scrollX < -60.
               this.scrollX -= 2;
               if(this.scrollX + this.scrollLength < this.startPos) {
                  this.scrollX = this.endPos;
               }
            } else if(this.scrollFromRight) {
               if(this.scrollLength == -1) {
                  if((this.alignment & 8) != 0) {
                     this.startPos = this.posX - this.width;
                     this.endPos = this.posX;
                  } else if((this.alignment & 1) != 0) {
                     this.startPos = this.posX - this.width / 2;
                     this.endPos = this.posX + this.width / 2;
                  } else {
                     this.startPos = this.posX;
                     this.endPos = this.posX + this.width;
                  }

                  SceneRenderer.instance.slots[this.fontSlot].lineSpacing = this.lineSpacing;
                  SceneRenderer.instance.slots[this.fontSlot].setColor(this.colorIndex);
                  SceneRenderer.instance.slots[this.fontSlot].setCharSpacing(this.charSpacing);
                  SceneRenderer.instance.slots[this.fontSlot].measureText(this.text, null);
                  // scrollLength holds how far the text overflows the box, or -2 if it fits. Text 140 px
                  // wide in a 100 px box gives scrollLength 40, so the scroll runs until scrollX + 40 <
                  // startPos.
                  this.scrollLength = TileLayer.textWidth > this.width?TileLayer.textWidth - this.width:-2;
                  this.scrollX = this.startPos + 10;
                  this.bounceDown = true;
               }

               if(this.scrollLength == -2) {
                  SceneRenderer.instance.drawText(this.text, this.fontSlot, this.colorIndex, this.lineSpacing, this.charSpacing, this.posX, this.posY, this.width, this.alignment);
               } else {
                  // Unselected entries stay parked at the start, so only the focused item scrolls.
                  if(!this.selected) {
                     this.scrollX = this.startPos;
                  }

                  CodecConfig.setClip(CodecConfig.screenGraphics, this.startPos, this.posY - this.height, this.width, this.height << 1);
                  SceneRenderer.instance.slots[this.fontSlot].setColor(this.colorIndex);
                  SceneRenderer.instance.slots[this.fontSlot].drawText(CodecConfig.screenGraphics, this.text, this.scrollX, this.posY, 6);
                  CodecConfig.setClip(CodecConfig.screenGraphics, 0, 0, CodecConfig.screenWidth, CodecConfig.screenHeight);
                  // Scrolls left 1 px per frame until the overflow is shown, then right 2 px per
                  // frame back to startPos + 10, then reverses again.
                  if(this.bounceDown) {
                     --this.scrollX;
                     if(this.scrollX + this.scrollLength < this.startPos) {
                        this.bounceDown = !this.bounceDown;
                     }
                  } else {
                     this.scrollX += 2;
                     if(this.scrollX >= this.startPos + 10) {
                        this.bounceDown = !this.bounceDown;
                     }
                  }
               }
            } else {
               SceneRenderer.instance.drawText(this.text, this.fontSlot, this.colorIndex, this.lineSpacing, this.charSpacing, this.posX, this.posY, this.width, this.alignment);
            }
         }

      }
   }

   public final void update() {
      if(this.ready) {
         // A sprite entry whose state[1] is 5 with state[11] == 1 forces its parent selected,
         // independent of the menu cursor.
         if(super.state == 2 && this.parent != null && super.params[1] == 5 && super.params[11] == 1) {
            this.parent.selected = true;
         }

         if(this.active) {
            if(super.state == 2) {
               this.selected = this.menu.cursor == this.index;
               // Animation baseAnimation + 1 is the highlighted variant of the base animation.
               this.setAnimation(this.selected?this.baseAnimation + 1:this.baseAnimation);
               // Selection propagates to the parent unless the parent's text equals string 43.
               if(this.parent != null && !this.parent.text.equals(CodecConfig.getLabel(43))) {
                  this.parent.selected = this.selected;
               }
            }

            if(super.state == 4) {
               this.selected = this.menu.cursor == this.index;
               if(this.index != -1) {
                  this.colorIndex = this.selected?1:0;
               }

               if(this.selected) {
                  MenuEntry entry;
                  (entry = this.menu.findEntry(100, 0)).setPosition(entry.posX, this.posY + 15);
               }
            }

            this.confirmed = this.menu.confirmPressed;
            // The action fires only when the entry is selected and its menu has focus. While
            // Player.firstRun is set, it fires only on screen state 1.
            if(this.selected && this.confirmed && this.actionId >= 0 && (!Player.firstRun || Player.sceneType == 1)) {
               this.menu.onAction(this.actionId, this);
            }
         }

         // Advances the sprite animation after the selection logic has chosen it.
         this.tick();
      }
   }

   /**
    * Keeps the menu coordinates and the Actor draw coordinates in step.
    */
   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      super.posX = x;
      super.posY = y;
   }

   /**
    * Assigning text switches the entry to text mode; null disables drawing.
    */
   public final void setText(String text) {
      this.text = text;
      if(text != null) {
         super.state = 4;
      } else {
         super.state = -1;
      }

   }
}
