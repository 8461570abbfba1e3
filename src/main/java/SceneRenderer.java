/*
 * Holds one shared renderer, reachable through the static instance, that keeps sprite tables by
 * group and slot plus six text slots. Its draw and advance methods read a command from an int
 * params array: 0 and 1 pick the sprite, 2 and 3 the position, 7 and 9 the sequence and frame, 11
 * and 13 an optional colour and module map. drawSequence and advanceSequence share one engine;
 * each binds the sprite, works, then unbinds it, and writes results back into params.
 */
import javax.microedition.lcdui.Image;

public final class SceneRenderer {
   /**
    * Set by the constructor. MenuEntry reaches slots through it, so a SceneRenderer must exist
    * before any entry renders text.
    */
   public static SceneRenderer instance;
   /**
    * Slot counts per sprite group; group 0 gets one slot per Player.spriteResources entry.
    */
   private static int[] groupSizes = {Player.spriteResources.length, 9, 2, 131};
   public static int version = 1;
   private static Image[] images;
   /**
    * Indexed [group][slot] with sizes from groupSizes. Entries start null and are not filled here,
    * so draw calls need the slot loaded first.
    */
   public static TileLayer[][] sprites;
   public static boolean[][] loaded;
   public TileLayer[] slots;
   private SoundEngine engine;

   public SceneRenderer() {
      instance = this;
      this.engine = new SoundEngine();
      this.allocate(groupSizes);
      // Holds a single element, so drawImage can only use params[22] equal to 0.
      images = new Image[1];
   }

   private void allocate(int[] counts) {
      sprites = new TileLayer[counts.length][];
      loaded = new boolean[counts.length][];

      for(int i = 0; i < sprites.length; ++i) {
         sprites[i] = new TileLayer[counts[i]];
         loaded[i] = new boolean[counts[i]];
      }

      // Six text renderers, indexed by MenuEntry.fontSlot, so fontSlot must be 0..5.
      this.slots = new TileLayer[6];
   }

   public static void drawLayers(int[] params) {
      int x = params[15];
      // params[15] serves both as the scroll x and as the last argument to renderLayers.
      SoundEngine.setScroll(x, params[20], params[21]);
      SoundEngine.renderLayers(CodecConfig.screenGraphics, 0, 0, x);
   }

   public final void drawSequence(int[] params) {
      int kind = params[0];
      int index = params[1];
      TileLayer sprite = sprites[kind][index];
      this.engine.setLayerMap(sprite);
      CodecConfig.screenGraphics.setColor(16711680);
      int x = params[2];
      int y = params[3];
      this.engine.frameX = x;
      this.engine.frameY = y;
      int sequence = params[7];
      int frame = params[9];
      int colorIndex;
      // A negative params[11] leaves the sprite's current colour. params[13] works the same way
      // for the module map.
      if((colorIndex = params[11]) >= 0) {
         sprite.setColor(colorIndex);
      }

      int variant;
      if((variant = params[13]) >= 0) {
         sprite.setModuleMap(variant);
      }

      this.engine.setSequence(SoundEngine.NONE, 1);
      this.engine.setSequence(sequence, -1);
      this.engine.setFrame(frame);
      this.engine.render();
      int offsetX = sprite.getOffsetX(sequence, frame);
      int offsetY = sprite.getOffsetY(sequence, frame);
      // Offsets are stored shifted left by 8, so an offset of 3 becomes 768 in params[23].
      params[23] = offsetX << 8;
      params[24] = offsetY << 8;
      // Unbinding leaves the shared engine with no sprite between calls.
      this.engine.setLayerMap(null);
   }

   public static void paintSprite(int[] params) {
      int kind = params[0];
      int index = params[1];
      TileLayer sprite = sprites[kind][index];
      int animation = params[6];
      int colorIndex;
      if((colorIndex = params[11]) >= 0) {
         sprite.setColor(colorIndex);
      }

      int variant;
      if((variant = params[13]) >= 0) {
         sprite.setModuleMap(variant);
      }

      // params[6] is the tile that advanceSequence writes, so advancing first keeps the drawn
      // image on the current frame.
      sprite.drawSprite(CodecConfig.screenGraphics, animation, params[2], params[3], 0, 0, 0);
   }

   public static void drawImage(int[] params) {
      Image image = images[params[22]];
      int x = params[2];
      int y = params[3];
      // Anchor 20 is TOP | LEFT in MIDP Graphics, so x and y name the image's top-left corner.
      CodecConfig.drawImage(CodecConfig.screenGraphics, image, x, y, 20, true);
   }

   public final void drawText(String text, int fontSlot, int colorIndex, int lineSpacing, int charSpacing, int x, int y, int width, int alignment) {
      this.slots[fontSlot].lineSpacing = lineSpacing;
      // A negative colorIndex keeps whatever colour the slot already has.
      if(colorIndex >= 0) {
         this.slots[fontSlot].setColor(colorIndex);
      }

      this.slots[fontSlot].setCharSpacing(charSpacing);
      // The layout breaks the text to fit width before drawText uses it.
      short[] layout = this.slots[fontSlot].layoutText(text, width, false);
      this.slots[fontSlot].drawText(CodecConfig.screenGraphics, text, layout, x, y, 0, 9999, alignment, -1);
   }

   /**
    * Advances one animation by params[12] and repacks params[10]. Bits 0-11 hold frame time, 12-23 the
    * tile, 24-30 the frame index, and bit 31 the finished flag. Frame time 5, tile 3, frame 2,
    * finished gives 5 | 12288 | 33554432 | 0x80000000, a negative int. Returns the packed value
    * before the update.
    */
   public final int advanceSequence(int[] params) {
      int kind = params[0];
      int index = params[1];
      TileLayer sprite = sprites[kind][index];
      this.engine.setLayerMap(sprite);
      CodecConfig.screenGraphics.setColor(16711680);
      int sequence = params[7];
      // A non-zero params[8] repeats the sequence endlessly.
      int loops = params[8] != 0?-1:1;
      int packed;
      // Only frame and time are unpacked. The tile bits are recomputed by the engine and repacked
      // below.
      int frame = (packed = params[10]) >> 24 & 127;
      int time = packed & 4095;
      int delta = params[12];
      this.engine.setSequence(sequence, loops);
      this.engine.setFrame(frame);
      this.engine.frameTime = time;
      this.engine.advance(delta);
      int finished = this.engine.isFinished()?1:0;
      frame = this.engine.frameIndex;
      int tile = this.engine.getFrameId();
      params[10] = this.engine.frameTime & 4095 | tile << 12 | finished << 31 | frame << 24;
      params[9] = frame;
      params[6] = tile;
      this.engine.setLayerMap(null);
      return packed;
   }

   /**
    * Loads resource 12 and its 31 frame blocks into Player.scripts, then closes the archive.
    */
   public static void loadData() {
      // The archive must stay open while loadCompressed reads each block, and is closed only after
      // all 31 are read.
      CodecConfig.setArchive("/12");
      Player.scripts = new byte[31][];

      for(int i = 0; i < Player.scripts.length; ++i) {
         Player.scripts[i] = CodecConfig.loadCompressed(i);
      }

      CodecConfig.closeArchive();
   }
}
