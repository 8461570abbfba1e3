import javax.microedition.lcdui.Image;

public final class SceneRenderer {
   public static SceneRenderer instance;
   /**
    * Slot counts per sprite group; group 0 gets one slot per Player.tileMap entry.
    */
   private static int[] config = {Player.tileMap.length, 9, 2, 131};
   public static int version = 1;
   private static Image[] images;
   public static TileLayer[][] sprites;
   public static boolean[][] loaded;
   public TileLayer[] slots;
   private SoundEngine engine;

   public SceneRenderer() {
      instance = this;
      this.engine = new SoundEngine();
      this.allocate(config);
      images = new Image[1];
   }

   private void allocate(int[] counts) {
      sprites = new TileLayer[counts.length][];
      loaded = new boolean[counts.length][];

      for(int i = 0; i < sprites.length; ++i) {
         sprites[i] = new TileLayer[counts[i]];
         loaded[i] = new boolean[counts[i]];
      }

      // Six text renderers, indexed by MenuEntry.slotIndex, so slotIndex must be 0..5.
      this.slots = new TileLayer[6];
   }

   public static void drawFrame(int[] slot) {
      int x = slot[15];
      SoundEngine.setScroll(x, slot[20], slot[21]);
      SoundEngine.renderLayers(CodecConfig.screenGraphics, 0, 0, x);
   }

   public final void layoutSprite(int[] slot) {
      int kind = slot[0];
      int index = slot[1];
      TileLayer map = sprites[kind][index];
      this.engine.setLayerMap(map);
      CodecConfig.screenGraphics.setColor(16711680);
      int x = slot[2];
      int y = slot[3];
      this.engine.frameX = x;
      this.engine.frameY = y;
      int sequence = slot[7];
      int frame = slot[9];
      int colorIndex;
      if((colorIndex = slot[11]) >= 0) {
         map.setColor(colorIndex);
      }

      int variant;
      if((variant = slot[13]) >= 0) {
         map.setVariant(variant);
      }

      // Resetting to NONE first forces the engine to restart the sequence instead of continuing
      // the previous one.
      this.engine.setSequence(SoundEngine.NONE, 1);
      this.engine.setSequence(sequence, -1);
      this.engine.setFrame(frame);
      this.engine.render();
      int offsetX = map.getOffsetX(sequence, frame);
      int offsetY = map.getOffsetY(sequence, frame);
      // Offsets are stored as fixed point with 8 fraction bits. An offset of 3 px is stored as
      // 768.
      slot[23] = offsetX << 8;
      slot[24] = offsetY << 8;
      this.engine.setLayerMap((TileLayer)null);
   }

   public static void paintSprite(int[] slot) {
      int kind = slot[0];
      int index = slot[1];
      TileLayer map = sprites[kind][index];
      int animation = slot[6];
      int colorIndex;
      if((colorIndex = slot[11]) >= 0) {
         map.setColor(colorIndex);
      }

      int variant;
      if((variant = slot[13]) >= 0) {
         map.setVariant(variant);
      }

      map.drawSprite(CodecConfig.screenGraphics, animation, slot[2], slot[3], 0, 0, 0);
   }

   public static void drawImage(int[] slot) {
      Image image = images[slot[22]];
      int x = slot[2];
      int y = slot[3];
      CodecConfig.drawImage(CodecConfig.screenGraphics, image, x, y, 20, true);
   }

   public final void drawText(String text, int slotIndex, int colorIndex, int fontIdx, int style, int x, int y, int width, int alignment) {
      this.slots[slotIndex].pendingState = fontIdx;
      if(colorIndex >= 0) {
         this.slots[slotIndex].setColor(colorIndex);
      }

      this.slots[slotIndex].setStyle(style);
      short[] layout = this.slots[slotIndex].layoutText(text, width, false);
      this.slots[slotIndex].drawText(CodecConfig.screenGraphics, text, layout, x, y, 0, 9999, alignment, -1);
   }

   /**
    * Advances one animation by slot[12] and repacks slot[10]. Bits 0-11 hold frame time, 12-23 the
    * tile, 24-30 the frame index, and bit 31 the finished flag. Frame time 5, tile 3, frame 2,
    * finished gives 5 | 12288 | 33554432 | 0x80000000, a negative int. Returns the packed value
    * before the update.
    */
   public final int processSprite(int[] slot) {
      int kind = slot[0];
      int index = slot[1];
      TileLayer map = sprites[kind][index];
      this.engine.setLayerMap(map);
      CodecConfig.screenGraphics.setColor(16711680);
      int sequence = slot[7];
      // A non-zero slot[8] plays the sequence backwards.
      int direction = slot[8] != 0?-1:1;
      int packed;
      // The & 127 and & 4095 masks strip the neighbouring fields, so the frame index must stay
      // below 128 and frame time below 4096.
      int elapsed = (packed = slot[10]) >> 24 & 127;
      int counter = packed & 4095;
      int delta = slot[12];
      this.engine.setSequence(sequence, direction);
      this.engine.setFrame(elapsed);
      this.engine.frameTime = counter;
      this.engine.advance(delta);
      int flags = this.engine.isFinished()?1:0;
      elapsed = this.engine.frameIndex;
      int tile = this.engine.getFrameId();
      slot[10] = this.engine.frameTime & 4095 | tile << 12 | flags << 31 | elapsed << 24;
      slot[9] = elapsed;
      slot[6] = tile;
      this.engine.setLayerMap((TileLayer)null);
      return packed;
   }

   /**
    * Loads resource 12 and its 31 frame blocks into Player.scripts, then closes the archive.
    */
   public static void loadData() {
      CodecConfig.setArchive("/12");
      Player.scripts = new byte[31][];

      for(int i = 0; i < Player.scripts.length; ++i) {
         Player.scripts[i] = CodecConfig.loadCompressed(i);
      }

      CodecConfig.closeArchive();
   }
}
