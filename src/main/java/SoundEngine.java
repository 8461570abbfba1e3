/*
 * Drives three things through static and instance state: frame-by-frame animation over a
 * TileLayer, a three-channel sound player, and a scrolling tile-map layer renderer. For sound,
 * callers queue commands per channel into small ring buffers, and a worker thread polls every 66
 * ms to drain them and drive MIDP Players, so a play or stop takes effect only on the next poll.
 * init must run before the sound calls do anything, because the enabled flag stays false until
 * then. For tiles, initRenderer must run before setLayerData and renderLayers. Buffered layers
 * keep an offscreen image used as a ring; only newly exposed rows and columns are drawn into it,
 * and it is then copied to the screen in up to four pieces.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Each instance is an animation cursor over one TileLayer sequence; one extra instance also serves
 * as the Runnable for the sound worker thread.
 */
final class SoundEngine implements Runnable {

   /**
    * Screen position that render passes to drawFrame.
    */
   int frameX;
   int frameY;
   /**
    * Passed unchanged as the flags argument of drawFrame.
    */
   int frameFlags;
   TileLayer tileLayer;
   /**
    * Sequence index within tileLayer; NONE or any negative value means nothing plays, and render,
    * advance and getFrameCount all test for it.
    */
   int sequence;
   int frameIndex;
   /**
    * Time spent on the current frame, in the units advance receives; it is compared with the frame
    * duration multiplied by timeScale.
    */
   public int frameTime;
   /**
    * Repeats still to play after the current pass: setSequence stores loops - 1, so loops 1 gives
    * 0 (play once), and loops 0 gives -1, which advance never decrements, so the sequence loops
    * forever.
    */
   int repeatCount;
   private boolean finished;
   /**
    * drawAlpha and drawScale stay -1 after reset; render applies an effect only when one of them
    * is not -1.
    */
   private int drawAlpha;
   private int drawScale;
   /**
    * Multiplier for frame durations read from the layer, e.g. a stored duration of 2 lasts 124
    * time units.
    */
   static int timeScale = 62;
   /**
    * When not -1, render swaps the layer to this palette for the draw only.
    */
   int paletteIndex;
   public static int NONE = -1;
   private static final int playerCount;
   /**
    * Percent applied to each channel volume when its level is set; applyVolume resets it to 100.
    */
   private static int volumeScale;
   private static int soundCount;
   /**
    * False until init; playSound, stopChannel, loadSound, applyVolume and the queries return early
    * while it is false, so calls made before init never reach the null arrays.
    */
   private static boolean enabled;
   /**
    * Raw bytes per sound id, plus the type code given to getMimeType; the bytes are dropped once a
    * cached player exists for that id.
    */
   private static byte[][] soundData;
   private static int[] soundTypes;
   private static boolean initialized = false;
   /**
    * The Player bound to each of the three channels, either a cached one or a temporary one built
    * from soundData.
    */
   private static Player[] activePlayers = null;
   /**
    * Prefetched players indexed by sound id; they outlive channels and are never closed by
    * releasePlayer.
    */
   private static Player[] cachedPlayers = null;
   private static int[] playerSoundIds = null;
   private static int[] playerPriorities = null;
   /**
    * Channel state: 0 released, 1 prepared or stopped, 2 playing, 3 paused by command 5.
    */
   private static int[] playerStates = null;
   private static int[] playerVolumes = null;
   private static int[] playerLoops = null;
   private static Thread workerThread = null;
   private static SoundEngine worker = null;
   /**
    * Entry at channel * 35 + slot * 5 holds command, soundId, priority, volume, loops; command 1
    * prepares, 2 releases, 3 plays, 4 stops, 5 pauses, 6 resumes, and 0 marks a cancelled entry
    * that the switch in processCommands skips.
    */
   private static int[] commandQueue = null;
   private static int[] queueHead = null;
   private static int[] queueCount = null;
   private static boolean processing = false;
   /**
    * Slots 0-4 receive a dequeued entry; slot 5 receives the queue count taken before removal, so
    * a value above 0 means slots 0-4 are fresh.
    */
   private static int[] currentCommand = null;
   private static short[] stepIndexTable;
   private static short[] stepSizeTable;
   /**
    * Set by initRenderer; setupLayer, allocateLayer and renderLayers return at once while it is
    * false.
    */
   private static boolean rendererReady = false;
   private static int layerCount;
   /**
    * Cells of overlayBase also draw the same cell of secondaryLayer on top in overlayMode; -1 in
    * either disables this.
    */
   private static int overlayBase;
   private static int secondaryLayer;
   private static int overlayMode;
   private static final int SPRITE_SLOTS;
   /**
    * Index 0 and 1 hold the view width and height, and index 2 and 5 hold the tile width and
    * height.
    */
   private static int[] screenSize;
   /**
    * Per layer: [0],[1] must both be 1 to draw; [2],[3] map size in tiles; [5],[6] map size in
    * pixels; [7],[8] buffer size; [9]-[12] first column, first row, last column and last row held
    * in the buffer (-1 for none); [13],[14] scroll; [15] flags; [16],[17] offsets added to the
    * scroll.
    */
   static int[][] layerAttributes;
   /**
    * Plane 0 holds two bytes per cell with the tile index; plane 1 holds one flag byte per cell
    * and may be null.
    */
   private static byte[][][] layerTiles;
   /**
    * One offscreen buffer per layer; a layer set up with another layer as bufferSource shares that
    * layer's image and Graphics.
    */
   private static Image[][] layerImages;
   private static Graphics[][] layerGraphics;
   private static TileLayer[] layerRenderers;


   /**
    * Builds an idle cursor; init uses this form for the worker.
    */
   SoundEngine() {
      this.reset();
   }

   /**
    * Places the cursor and binds the layer; the sequence stays NONE until setSequence picks one.
    */
   SoundEngine(TileLayer layer, int x, int y) {
      this.reset();
      this.frameX = x;
      this.frameY = y;
      this.setLayerMap(layer);
   }

   /**
    * finished starts true, so the next setSequence restarts even when it names the same sequence.
    */
   final void reset() {
      this.frameX = 0;
      this.frameY = 0;
      this.sequence = NONE;
      this.frameIndex = 0;
      this.tileLayer = null;
      this.frameFlags = 0;
      this.frameTime = 0;
      this.repeatCount = 1;
      this.paletteIndex = -1;
      this.finished = true;
      this.drawScale = -1;
      this.drawAlpha = -1;
   }

   /**
    * With a layer, this goes through setSequence(NONE, -1), which keeps sequence NONE but clears
    * finished and sets repeatCount to -2; any later different sequence still restarts.
    */
   final void setLayerMap(TileLayer layer) {
      this.tileLayer = layer;
      if(layer != null) {
         this.setSequence(NONE, -1);
      } else {
         this.sequence = NONE;
      }
   }

   /**
    * A restart happens only when the old run is finished or the sequence differs, so calling this
    * every tick with the running sequence does not rewind it; loops 3 gives repeatCount 2, three
    * passes in all.
    */
   final void setSequence(int newSequence, int loops) {
      if(this.finished || newSequence != this.sequence) {
         this.sequence = newSequence;
         this.setFrame(0);
         this.repeatCount = loops - 1;
         this.finished = false;
      }
   }

   /**
    * Folds a frame number down by the frame count while it is larger, e.g. 9 with 4 frames becomes
    * 5 and then 1, and zeroes the frame timer; returns -1 when no sequence is set.
    */
   final int setFrame(int frame) {
      if(this.sequence < 0) {
         return -1;
      } else {
         for(int count = this.getFrameCount(); frame > count; frame -= count) {
            ;
         }

         this.frameIndex = frame;
         this.frameTime = 0;
         return frame;
      }
   }

   /**
    * -1 when no layer is bound or no sequence is set.
    */
   final int getFrameId() {
      return this.tileLayer != null && this.sequence != NONE?this.tileLayer.getFrameId(this.sequence, this.frameIndex):-1;
   }

   /**
    * Tests only the sequence, so a non-negative sequence needs a bound tileLayer.
    */
   final int getFrameCount() {
      return this.sequence >= 0?this.tileLayer.getFrameCount(this.sequence):-1;
   }

   /**
    * No sequence counts as finished; an endless run (repeatCount below 0) never does.
    */
   final boolean isFinished() {
      return this.sequence < 0?true:(this.repeatCount < 0?false:this.finished);
   }

   /**
    * Draws the current frame at frameX, frameY using the shared screen Graphics from CodecConfig.
    */
   final void render() {
      if(this.sequence < 0) {
         return;
      }

      // drawScale takes precedence and selects effect 13, with the alpha going into its third
      // parameter; alpha alone selects effect 12.
      if(this.drawScale != -1) {
         CodecConfig.enableEffect(13, false);
         CodecConfig.setStrength(this.drawScale);
         if(this.drawAlpha != -1) {
            CodecConfig.effectParams[13][2] = this.drawAlpha;
         }
      } else if(this.drawAlpha != -1) {
         CodecConfig.enableEffect(12, false);
         CodecConfig.effectParams[12][1] = this.drawAlpha;
      }

      if(this.paletteIndex != -1) {
         // The previous palette is restored after the draw, so other users of the shared layer
         // keep theirs.
         int previousPalette = this.tileLayer.getPalette();
         this.tileLayer.setColor(this.paletteIndex);
         this.tileLayer.drawFrame(CodecConfig.screenGraphics, this.sequence, this.frameIndex, this.frameX, this.frameY, this.frameFlags, 0, 0);
         this.tileLayer.setColor(previousPalette);
      } else {
         this.tileLayer.drawFrame(CodecConfig.screenGraphics, this.sequence, this.frameIndex, this.frameX, this.frameY, this.frameFlags, 0, 0);
      }

      CodecConfig.effectFlags &= ~0xf7e0;
   }

   /**
    * Steps frames using the time already stored, then adds elapsed, so time passed in now is used
    * by the next call. With timeScale 62 and a stored duration of 2 (124 units), a frameTime of
    * 130 moves one frame ahead and leaves 6.
    */
   final void advance(int elapsed) {
      if(!this.finished && this.sequence >= 0) {
         int duration = this.sequence >= 0?this.tileLayer.getFrameDuration(this.sequence, this.frameIndex) * timeScale:0;
         // A zero-length frame holds the animation where it is.
         if(duration == 0) {
            return;
         }

         // Loops so that a long gap can skip several frames in one call.
         while(this.frameTime >= duration) {
            this.frameTime -= duration;
            if(this.frameIndex < this.tileLayer.getFrameCount(this.sequence) - 1) {
               ++this.frameIndex;
            } else {
               // On the last frame with no repeats left, the cursor stays on that frame and is
               // marked finished.
               if(this.repeatCount == 0) {
                  this.finished = true;
                  break;
               }

               // Negative counts are not decremented, which is what keeps loops 0 endless.
               if(this.repeatCount > 0) {
                  --this.repeatCount;
               }

               this.frameIndex = 0;
            }

            duration = this.sequence >= 0?this.tileLayer.getFrameDuration(this.sequence, this.frameIndex) * timeScale:0;
            if(duration == 0) {
               break;
            }
         }

         this.frameTime += elapsed;
         return;
      }

   }

   /**
    * Maps any int onto ring slots 0-6: head 5 plus count 3 gives 1, and -1 gives 6.
    */
   private static final int wrapIndex7(int value) {
      while(value >= 7) {
         value -= 7;
      }

      while(value < 0) {
         value += 7;
      }

      return value;
   }

   /**
    * Synchronized together with dequeueCommand, so the game thread and the worker never interleave
    * on a channel's head and count. The new entry goes at the tail, head + count.
    */
   private static synchronized void queueCommand(int channel, int command, int soundId, int priority, int volume, int loops) {
      if(!enabled) {
         return;
      }
      int head = queueHead[channel];
      int count = queueCount[channel];
      int tail = wrapIndex7(head + count);

      // cancel queued commands of the same kind that the new one supersedes
      for(int n = 0; n < count; ++n) {
         // Walks back from the newest entry; cancelled entries stay in place and still count.
         int slot = wrapIndex7(tail - n - 1);
         int offset = channel * 7 * 5 + slot * 5;
         // Stop, release, pause and resume cancel every queued entry of the same kind. Prepare and
         // play cancel only queued entries whose priority is at least the new one: a queued play
         // at priority 2 is cancelled by a new one at 1 but kept for a new one at 3.
         if(commandQueue[offset] == command && (command != 3 && command != 1 || commandQueue[offset + 2] >= priority)) {
            commandQueue[offset] = 0;
         }
      }

      int entry = channel * 7 * 5 + tail * 5;
      commandQueue[entry] = command;
      commandQueue[entry + 1] = soundId;
      commandQueue[entry + 2] = priority;
      commandQueue[entry + 3] = volume;
      commandQueue[entry + 4] = loops;
      ++queueCount[channel];
   }

   private static void enqueueCommand(int channel, int command, int soundId, int priority, int volume, int loops) {
      queueCommand(channel, command, soundId, priority, volume, loops);
   }

   /**
    * When the queue is empty, slots 0-4 of target keep their old values, so callers must test
    * target[5] first.
    */
   private static synchronized void dequeueCommand(int channel, int[] target) {
      target[5] = queueCount[channel];
      if(queueCount[channel] > 0) {
         int offset = channel * 7 * 5 + queueHead[channel] * 5;
         System.arraycopy(commandQueue, offset, target, 0, 5);
         queueHead[channel] = wrapIndex7(queueHead[channel] + 1);
         --queueCount[channel];
      }

   }

   /**
    * Allocates three channels and 45 sound slots, enables sound, and starts the worker; the
    * argument is not read.
    */
   static void init(int reserved) {
      activePlayers = new Player[3];
      cachedPlayers = new Player[45];
      playerSoundIds = new int[3];
      playerPriorities = new int[3];
      playerStates = new int[3];
      playerVolumes = new int[3];
      playerLoops = new int[3];
      // 3 channels, each a ring buffer of 7 commands of 5 ints
      commandQueue = new int[105];
      queueHead = new int[3];
      queueCount = new int[3];
      currentCommand = new int[6];

      for(int channel = 0; channel < 3; ++channel) {
         playerSoundIds[channel] = -1;
         queueHead[channel] = 0;
         queueCount[channel] = 0;
      }

      soundCount = 45;
      soundData = new byte[45][];
      soundTypes = new int[soundCount];
      volumeScale = 100;
      enabled = true;
      // Kept so that resumeThread can restart the same Runnable.
      worker = new SoundEngine();
      (workerThread = new Thread(worker)).start();
   }

   /**
    * The sound index doubles as the entry index in the archive, and the type is taken from
    * CodecConfig.packedByte right after the read.
    */
   static void loadSound(String archive, int index, boolean reserved) throws IOException, MediaException {
      if(!enabled) {
         return;
      } else if(index < 0) {
         return;
      } else {
         CodecConfig.setArchive(archive);
         byte[] data = CodecConfig.readCompressed(index);
         int type = CodecConfig.packedByte;
         // Fixed at 1, so every successful load builds a cached, prefetched player.
         byte preload = 1;
         // enabled is checked again after the read, before anything is stored.
         if(!enabled) {
            return;
         } else if(data != null && data.length > 0) {
            soundData[index] = data;
            soundTypes[index] = type;
            if(preload != 0) {
               // keep a prefetched player so the raw bytes can be dropped
               cachedPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), CodecConfig.getMimeType(soundTypes[index]));
               cachedPlayers[index].realize();
               cachedPlayers[index].prefetch();
               soundData[index] = null;
            }

         }
      }
   }

   /**
    * Queues a play at volume 100; negative ids are dropped before they reach the queue, and loops
    * 0 later means endless.
    */
   static void playSound(int channel, int soundId, int loops, int reserved, int priority) {
      if(soundId < 0) {
         return;
      } else {
         enqueueCommand(channel, 3, soundId, priority, 100, loops);
      }
   }

   /**
    * Only queues the stop; it takes effect when processCommands next runs.
    */
   static final void stopChannel(int channel) {
      enqueueCommand(channel, 4, -1, -1, -1, -1);
   }

   /**
    * Binds a player for soundId to the channel. A channel that is playing keeps its sound when its
    * priority number is lower than the requested one (playing at 1, request at 2), and a channel
    * already holding the same id keeps its player. If neither a cached player nor bytes exist, it
    * returns with the channel released (state 0), and the play case then skips.
    */
   private static void preparePlayer(int channel, int soundId, int priority) throws IOException, MediaException {
      if(playerStates[channel] == 2 && playerPriorities[channel] < priority) {
         return;
      } else if(playerSoundIds[channel] == soundId && playerStates[channel] != 0) {
         return;
      } else {
         int previousId = playerSoundIds[channel];
         releasePlayer(channel);
         activePlayers[channel] = cachedPlayers[soundId];
         if(activePlayers[channel] == null) {
            if(soundData[soundId] == null) {
               return;
            }

            activePlayers[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), CodecConfig.getMimeType(soundTypes[soundId]));
         }

         if(activePlayers[channel] == null) {
            return;
         }

         playerStates[channel] = 1;
         playerSoundIds[channel] = soundId;
         if(previousId >= 0 && previousId < soundCount) {
            int state = !enabled?-1:(previousId >= 0 && previousId < soundCount && cachedPlayers != null && cachedPlayers[previousId] != null?cachedPlayers[previousId].getState():-1);
            // The previous cached player is stopped because the cached player outlives the
            // channel.
            if(state == Player.STARTED) {
               cachedPlayers[previousId].stop();
            }
         }

      }
   }

   /**
    * Reapplies the stored channel volumes; the level is volume * volumeScale / 100, e.g. 80 at
    * scale 100 gives 80. Failures, including a player without a VolumeControl, are swallowed per
    * channel.
    */
   static void applyVolume(int reserved) {
      if(!enabled) {
         return;
      } else {
         volumeScale = 100;
         byte channel = 0;

         try {
            while(channel < 3) {
               int volume = playerVolumes[channel];
               if(enabled && activePlayers[channel] != null) {
                  try {
                     if(activePlayers[channel] != null) {
                        ((VolumeControl)activePlayers[channel].getControl("VolumeControl")).setLevel(volume * volumeScale * 100 / 10000);
                     }
                  } catch (Exception ignored) {
                     ;
                  }
               }

               ++channel;
            }

         } catch (Exception ignored) {
            ;
         }
      }
   }

   /**
    * Starts a new thread on the same worker when the previous one has ended.
    */
   static void resumeThread() {
      if(workerThread != null && !workerThread.isAlive()) {
         (workerThread = new Thread(worker)).start();
      }

   }

   /**
    * Drains every channel's queue in order of arrival and drives its Player.
    */
   private static void processCommands() {
      if(!enabled) {
         return;
      } else if(processing) {
         return;
      } else {
         // This is a re-entry guard, because both the worker thread and stopAll call this
         // method.
         processing = true;

         for(int channel = 0; channel < 3; ++channel) {
            int[] buffer = currentCommand;
            dequeueCommand(channel, buffer);
            if(currentCommand[5] > 0) {
               // A channel marked playing whose player has stopped by itself drops back to 1, so
               // the priority guard in preparePlayer no longer keeps the finished sound.
               if(playerStates[channel] == 2) {
                  boolean playing = false;

                  try {
                     playing = isPlaying(channel);
                  } catch (Exception ignored) {
                     playing = false;
                  }

                  if(!playing) {
                     playerStates[channel] = 1;
                  }
               }

               // Each command runs under its own catch, so one failing Player call does not stop
               // the rest of the queue.
               while(currentCommand[5] > 0) {
                  try {
                     switch(currentCommand[0]) {
                     case 1:
                        preparePlayer(channel, currentCommand[1], currentCommand[2]);
                        break;
                     case 2:
                        releasePlayer(channel);
                        break;
                     case 3:
                        int soundId = currentCommand[1];
                        int priority = currentCommand[2];
                        int loops = currentCommand[4];
                        int volume = currentCommand[3];
                        // While suspended, plays are dropped, not deferred.
                        if(CodecConfig.suspended) {
                           break;
                        }

                        preparePlayer(channel, soundId, priority);
                        if(CodecConfig.suspended || playerStates[channel] != 1 || activePlayers[channel] == null) {
                           break;
                        }

                        // Loop count 0 from playSound maps to -1, the MIDP value for endless
                        // playback.
                        if(loops == 0) {
                           activePlayers[channel].setLoopCount(-1);
                        } else {
                           activePlayers[channel].setLoopCount(loops);
                        }

                        ((VolumeControl)activePlayers[channel].getControl("VolumeControl")).setLevel(volume * volumeScale * 100 / 10000);
                        // Rewinds, because a cached player may have played before.
                        activePlayers[channel].setMediaTime(0L);
                        activePlayers[channel].start();
                        playerStates[channel] = 2;
                        playerVolumes[channel] = volume;
                        playerLoops[channel] = loops;
                        playerPriorities[channel] = priority;
                        playerSoundIds[channel] = soundId;
                        break;
                     case 4:
                        if(activePlayers[channel] == null) {
                           break;
                        }

                        activePlayers[channel].stop();
                        // releasePlayer then stops again and resets the state to 0 and the id to
                        // -1.
                        playerStates[channel] = 1;
                        releasePlayer(channel);
                        break;
                     case 5:
                        if(playerStates[channel] != 2 || activePlayers[channel] == null) {
                           break;
                        }

                        // Stopping without releasing keeps the media position, so command 6
                        // resumes from there.
                        activePlayers[channel].stop();
                        playerStates[channel] = 3;
                        break;
                     case 6:
                        if(playerStates[channel] != 3 || activePlayers[channel] == null) {
                           break;
                        }

                        activePlayers[channel].start();
                        playerStates[channel] = 2;
                     }
                  } catch (Exception ignored) {
                     ;
                  }

                  // Loads the next entry; the loop ends when the dequeue finds the queue empty.
                  int[] next = currentCommand;
                  dequeueCommand(channel, next);
               }
            }
         }

         processing = false;
      }
   }

   /**
    * Polls the queues every 66 ms for as long as workerThread is set.
    */
   public final void run() {
      while(workerThread != null) {
         processCommands();

         try {
            Thread.sleep(66L);
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * Asks the Player itself instead of playerStates, so sounds that have ended on their own report
    * false.
    */
   protected static boolean isPlaying(int channel) {
      if(!enabled) {
         return false;
      } else if(channel < 3 && activePlayers[channel] != null) {
         return activePlayers[channel].getState() == Player.STARTED;
      } else {
         return false;
      }
   }

   /**
    * Stops the channel's player and closes it only if it is temporary. A MediaException from stop
    * reaches the caller before the state is reset; with no player bound, the channel is simply
    * marked released.
    */
   private static void releasePlayer(int channel) throws MediaException {
      if(!enabled) {
         return;
      } else {
         if(activePlayers[channel] != null) {
            activePlayers[channel].stop();
            int soundId = playerSoundIds[channel];
            // cached players are reused, only temporary ones are closed
            if(soundId < 0 || cachedPlayers[soundId] == null) {
               activePlayers[channel].close();
            }

            activePlayers[channel] = null;
            System.gc();
         }

         playerStates[channel] = 0;
         playerSoundIds[channel] = -1;
         return;
      }
   }

   /**
    * -1 before init, when sound is disabled, or when the channel holds no sound.
    */
   static int getSoundId(int channel) {
      if(!enabled) {
         return -1;
      } else {
         return playerSoundIds != null?playerSoundIds[channel]:-1;
      }
   }

   /**
    * Queues a stop on all three channels; while suspended, it also drains the queues directly
    * instead of waiting for the worker.
    */
   static void stopAll() {
      try {
         for(int channel = 0; channel < 3; ++channel) {
            stopChannel(channel);
         }

         if(CodecConfig.suspended) {
            processCommands();
         }

         if(CodecConfig.suspended) {
            processCommands();
         }

      } catch (Exception ignored) {
         ;
      }
   }

   /**
    * Sets 16x16 tiles on a 240x320 view and allocates per-layer storage for layerCount layers; the
    * arguments are not read.
    */
   static void initRenderer(int reserved1, int reserved2, int reserved3, int reserved4) {
      screenSize = new int[8];
      layerAttributes = new int[layerCount][18];
      layerImages = new Image[layerCount][1];
      layerGraphics = new Graphics[layerCount][1];
      layerTiles = new byte[layerCount][2][];
      layerRenderers = new TileLayer[layerCount];
      screenSize[2] = 16;
      screenSize[4] = 0;
      screenSize[5] = 16;
      screenSize[7] = 0;
      screenSize[0] = 240;
      screenSize[1] = 320;
      rendererReady = true;
   }

   /**
    * Sets or clears bits in a layer's flag word, attribute [15].
    */
   private static final void setFlag(int layer, int flag, boolean set) {
      if(set) {
         layerAttributes[layer][15] |= flag;
      } else {
         layerAttributes[layer][15] &= ~flag;
      }

   }

   /**
    * ownBuffer gives the layer its own offscreen buffer; otherwise bufferSource -1 leaves it
    * unbuffered, so renderLayers draws its tiles straight to the target each time. The vertical
    * mode passed on is always 0, which sets the vertical clamp flag.
    */
   static void setLayerData(int layer, byte[] header, byte[] tiles, byte[] tileAttributes, TileLayer renderer, boolean ownBuffer, int orientation, int horizontalMode, int reserved) {
      if(ownBuffer) {
         setupLayer(layer, header, tiles, tileAttributes, renderer, layer, orientation, horizontalMode, 0, false);
      } else {
         setupLayer(layer, header, tiles, tileAttributes, renderer, -1, orientation, horizontalMode, 0, false);
      }

   }

   /**
    * bufferSource equal to the layer creates that layer's own buffer, another index shares that
    * layer's buffer, and -1 means none.
    */
   private static void setupLayer(int layer, byte[] header, byte[] tiles, byte[] tileAttributes, TileLayer renderer, int bufferSource, int orientation, int horizontalMode, int verticalMode, boolean reserved) {
      if(!rendererReady) {
         return;
      } else {
         // The images are kept, so a later setup with the same buffer size reuses the existing
         // image.
         allocateLayer(layer, false);
         layerTiles[layer][0] = tiles;
         layerTiles[layer][1] = tileAttributes;
         // The first two shorts of the header give the map width and height in tiles.
         layerAttributes[layer][2] = CodecConfig.readShort(header, 0);
         layerAttributes[layer][3] = CodecConfig.readShort(header, 2);
         layerAttributes[layer][5] = layerAttributes[layer][2] * screenSize[2];
         layerAttributes[layer][6] = layerAttributes[layer][3] * screenSize[5];
         layerRenderers[layer] = renderer;
         if(bufferSource >= 0) {
            // The buffer is one or two tiles larger than the view, so partly visible tiles fit:
            // 240 with 16-pixel tiles gives 256, and 250 would give 240 + 32 = 272.
            int restX = screenSize[0] % screenSize[2];
            layerAttributes[layer][7] = screenSize[0] - restX + (1 + (restX != 0?1:0)) * screenSize[2];
            int restY = screenSize[1] % screenSize[5];
            layerAttributes[layer][8] = screenSize[1] - restY + (1 + (restY != 0?1:0)) * screenSize[5];
            if(bufferSource == layer) {
               if(layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerAttributes[layer][7] || layerImages[layer][0].getHeight() != layerAttributes[layer][8]) {
                  try {
                     layerImages[layer][0] = Image.createImage(layerAttributes[layer][7], layerAttributes[layer][8]);
                     layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
                  } catch (Exception ignored) {
                     ;
                  }
               }
            } else {
               layerImages[layer][0] = layerImages[bufferSource][0];
               layerGraphics[layer][0] = layerGraphics[bufferSource][0];
            }

            setFlag(layer, 4, true);
         }

         // -1 marks the buffer as holding nothing, so the first renderLayers redraws every visible
         // row.
         layerAttributes[layer][9] = -1;
         layerAttributes[layer][10] = -1;
         layerAttributes[layer][11] = -1;
         layerAttributes[layer][12] = -1;
         // Both must be 1 for renderLayers to draw the layer.
         layerAttributes[layer][0] = 1;
         layerAttributes[layer][1] = 1;
         layerAttributes[layer][13] = 0;
         layerAttributes[layer][14] = 0;
         layerAttributes[layer][16] = 0;
         layerAttributes[layer][17] = 0;
         // flag bits: 1/2 wrap, 16/32 clamp, 4 buffered, 8 vertically flipped
         setFlag(layer, 1, horizontalMode == 1);
         setFlag(layer, 16, horizontalMode == 0);
         setFlag(layer, 2, verticalMode == 1);
         setFlag(layer, 32, verticalMode == 0);
         setFlag(layer, 8, orientation == 32);
      }
   }

   /**
    * Drops the layer's attributes, tiles, renderer and buffers; with [0] back at 0, renderLayers
    * skips it.
    */
   static void clearLayer(int layer) {
      allocateLayer(layer, true);
   }

   /**
    * Replaces the layer's attribute row, tile planes and renderer; the buffer images are replaced
    * only when resetBuffers is set.
    */
   private static void allocateLayer(int layer, boolean resetBuffers) {
      if(!rendererReady) {
         return;
      } else {
         layerAttributes[layer] = new int[18];
         if(resetBuffers) {
            layerImages[layer] = new Image[1];
            layerGraphics[layer] = new Graphics[1];
         }

         layerTiles[layer] = new byte[2][];
         layerRenderers[layer] = null;
      }
   }

   /**
    * Draws one layer, or every layer in index order when layer is -1. Buffered layers first
    * refresh the newly exposed tiles in their ring buffer and then copy the view from it;
    * unbuffered layers draw the visible tiles directly, at x, y minus the scroll.
    */
   static void renderLayers(Graphics g, int x, int y, int layer) {
      if(!rendererReady) {
         return;
      } else {
         int viewWidth = screenSize[0];
         int viewHeight = screenSize[1];
         if(layer == -1) {
            for(int index = 0; index < layerCount; ++index) {
               // The secondary layer is skipped here because it is drawn cell by cell as the
               // overlay of overlayBase.
               if(index != secondaryLayer) {
                  renderLayers(g, x, y, index);
               }
            }

         } else {
            int[] attrs;
            if((attrs = layerAttributes[layer])[0] == 1 && attrs[1] == 1) {
               // The view origin is the scroll plus the extra offset in [16],[17].
               int viewX = attrs[13] + attrs[16];
               int viewY = attrs[14] + attrs[17];
               if((layerAttributes[layer][15] & 4) != 0) {
                  int clipX = 0;
                  int clipY = 0;
                  int clipWidth = 0;
                  int clipHeight = 0;
                  if(g != null) {
                     clipX = CodecConfig.getClipX(g);
                     clipY = CodecConfig.getClipY(g);
                     clipWidth = CodecConfig.getClipWidth(g);
                     clipHeight = CodecConfig.getClipHeight(g);
                  }

                  // Integer division truncates toward zero, so a negative origin is moved back by
                  // one tile first: viewX -5 gives -21 / 16 = -1.
                  int flooredX = viewX;
                  int flooredY = viewY;
                  if(viewX < 0) {
                     flooredX = viewX - screenSize[2];
                  }

                  if(viewY < 0) {
                     flooredY = viewY - screenSize[5];
                  }

                  int firstCol = flooredX / screenSize[2];
                  int firstRow = flooredY / screenSize[5];
                  // The last column is set by the buffer width: a 256-pixel buffer holds 16
                  // columns, so firstCol 3 gives lastCol 18.
                  int lastCol = firstCol + attrs[7] / screenSize[2] - 1;
                  int lastRow = firstRow + attrs[8] / screenSize[5] - 1;
                  int newRowStart = 0;
                  int newRowEnd = 0;
                  // only the rows and columns that scrolled into view are redrawn into the buffer
                  if(attrs[10] != firstRow || attrs[12] != lastRow) {
                     if(attrs[10] >= firstRow && attrs[12] >= lastRow) {
                        if(attrs[10] > lastRow) {
                           newRowStart = firstRow;
                           newRowEnd = lastRow;
                        } else {
                           newRowStart = firstRow;
                           newRowEnd = attrs[10] - 1;
                        }
                     } else if(attrs[12] < firstRow) {
                        newRowStart = firstRow;
                        newRowEnd = lastRow;
                     } else {
                        newRowStart = attrs[12] + 1;
                        newRowEnd = lastRow;
                     }
                  }

                  // New columns are worked out the same way, but they are drawn only across rows
                  // already held, because new rows are drawn across all columns below.
                  if(attrs[9] != firstCol || attrs[11] != lastCol) {
                     int newColStart;
                     int newColEnd;
                     if(attrs[9] >= firstCol && attrs[11] >= lastCol) {
                        if(attrs[9] > lastCol) {
                           newColStart = firstCol;
                           newColEnd = lastCol;
                        } else {
                           newColStart = firstCol;
                           newColEnd = attrs[9] - 1;
                        }
                     } else if(attrs[11] < firstCol) {
                        newColStart = firstCol;
                        newColEnd = lastCol;
                     } else {
                        newColStart = attrs[11] + 1;
                        newColEnd = lastCol;
                     }

                     // Spans count as last offsets, as drawLayerRegion expects; when scrolling up,
                     // the new rows are at the top, so the start moves past them.
                     int rowSpan = lastRow - firstRow;
                     int rowFrom = firstRow;
                     if(attrs[10] != firstRow || attrs[12] != lastRow) {
                        if(attrs[10] >= firstRow && attrs[12] >= lastRow) {
                           rowSpan = rowSpan - (newRowEnd - newRowStart + 1);
                           rowFrom = firstRow + (newRowEnd - newRowStart + 1);
                        } else {
                           rowSpan -= newRowEnd - newRowStart + 1;
                        }
                     }

                     if(rowSpan >= 0) {
                        drawLayerRegion(layerGraphics[layer][0], layer, newColStart, rowFrom, newColEnd - newColStart, rowSpan, 0, 0);
                     }

                     attrs[9] = firstCol;
                     attrs[11] = lastCol;
                  }

                  if(attrs[10] != firstRow || attrs[12] != lastRow) {
                     drawLayerRegion(layerGraphics[layer][0], layer, firstCol, newRowStart, lastCol - firstCol, newRowEnd - newRowStart, 0, 0);
                     attrs[10] = firstRow;
                     attrs[12] = lastRow;
                  }

                  if(g != null) {
                     // Mask 273 tests bits 1, 16 and 256. With none of them set, the view is
                     // pinned to the map edges by shifting the destination instead: for a
                     // 640-pixel map and a 240-pixel view, viewX 500 moves x left by 100 and
                     // becomes 400.
                     if((layerAttributes[layer][15] & 273) == 0) {
                        if(viewX < 0) {
                           x -= viewX;
                           viewX = 0;
                        } else if(viewX > attrs[5] - viewWidth) {
                           x -= viewX - (attrs[5] - viewWidth);
                           viewX = attrs[5] - viewWidth;
                        }
                     } else {
                        // Adding buffer widths makes the origin non-negative, so the modulo below
                        // gives a position inside the buffer.
                        while(viewX < 0) {
                           viewX += attrs[7];
                        }
                     }

                     if((layerAttributes[layer][15] & 290) == 0) {
                        if(viewY < 0) {
                           y -= viewY;
                           viewY = 0;
                        } else if(viewY > attrs[6] - viewHeight) {
                           y -= viewY - (attrs[6] - viewHeight);
                           viewY = attrs[6] - viewHeight;
                        }
                     } else {
                        while(viewY < 0) {
                           viewY += attrs[8];
                        }
                     }

                     // When an end does not lie past its start, the view wraps across the buffer
                     // edge: with a 256-pixel buffer, viewX 100 gives srcX 100 and endX 84, so 156
                     // pixels come from the right and 84 from the left.
                     int srcX = viewX % attrs[7];
                     int srcY = viewY % attrs[8];
                     int endX = (viewX + viewWidth) % attrs[7];
                     int endY = (viewY + viewHeight) % attrs[8];
                     // The clip is restored before each piece because drawLayerClip narrows it.
                     CodecConfig.setClip(g, clipX, clipY, clipWidth, clipHeight);
                     // the buffer is a ring, so the view may wrap into up to four pieces
                     if(endX > srcX) {
                        if(endY > srcY) {
                           drawLayerClip(g, layer, srcX, srcY, viewWidth, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                        } else {
                           drawLayerClip(g, layer, srcX, srcY, viewWidth, viewHeight - endY, x, y, clipX, clipY, clipWidth, clipHeight);
                           CodecConfig.setClip(g, clipX, clipY, clipWidth, clipHeight);
                           drawLayerClip(g, layer, srcX, 0, viewWidth, endY, x, y + viewHeight - endY, clipX, clipY, clipWidth, clipHeight);
                        }
                     } else if(endY > srcY) {
                        drawLayerClip(g, layer, srcX, srcY, viewWidth - endX, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                        CodecConfig.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawLayerClip(g, layer, 0, srcY, endX, viewHeight, x + viewWidth - endX, y, clipX, clipY, clipWidth, clipHeight);
                     } else {
                        drawLayerClip(g, layer, srcX, srcY, viewWidth - endX, viewHeight - endY, x, y, clipX, clipY, clipWidth, clipHeight);
                        CodecConfig.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawLayerClip(g, layer, srcX, 0, viewWidth - endX, endY, x, y + viewHeight - endY, clipX, clipY, clipWidth, clipHeight);
                        CodecConfig.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawLayerClip(g, layer, 0, srcY, endX, viewHeight - endY, x + viewWidth - endX, y, clipX, clipY, clipWidth, clipHeight);
                        CodecConfig.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawLayerClip(g, layer, 0, 0, endX, endY, x + viewWidth - endX, y + viewHeight - endY, clipX, clipY, clipWidth, clipHeight);
                     }

                     CodecConfig.setClip(g, clipX, clipY, clipWidth, clipHeight);
                  }
               } else if(g != null) {
                  int flooredX = viewX;
                  int flooredY = viewY;
                  if(viewX < 0) {
                     flooredX = viewX - screenSize[2];
                  }

                  if(viewY < 0) {
                     flooredY = viewY - screenSize[5];
                  }

                  int firstCol = flooredX / screenSize[2];
                  int firstRow = flooredY / screenSize[5];
                  int visibleCols;
                  if((visibleCols = viewWidth / screenSize[2]) * screenSize[2] < viewWidth) {
                     ++visibleCols;
                  }

                  int visibleRows;
                  if((visibleRows = viewHeight / screenSize[5]) * screenSize[5] < viewHeight) {
                     ++visibleRows;
                  }

                  drawLayerRegion(g, layer, firstCol, firstRow, visibleCols, visibleRows, firstCol * screenSize[2] - viewX + x, firstRow * screenSize[5] - viewY + y);
               }

            }
         }
      }
   }

   /**
    * Skips pieces wholly outside the saved clip; otherwise it clips to the piece and draws the
    * whole buffer offset so that srcX, srcY lands on destX, destY, with anchor 20 being TOP |
    * LEFT.
    */
   private static void drawLayerClip(Graphics g, int layer, int srcX, int srcY, int width, int height, int destX, int destY, int clipX, int clipY, int clipWidth, int clipHeight) {
      if(destX <= clipX + clipWidth && destY <= clipY + clipHeight && destX + width >= clipX && destY + height >= clipY) {
         CodecConfig.clipRect(g, destX, destY, width, height);
         Image buffer = layerImages[layer][0];
         int imageY = destY - srcY;
         int imageX = destX - srcX;
         CodecConfig.drawImage(g, buffer, imageX, imageY, 20, true);
      }
   }

   /**
    * cols and rows are last offsets, so the loops draw cols + 1 by rows + 1 cells, and cols 0
    * draws one column. Each cell is placed at a fixed slot in a buffered layer's ring, which the
    * copy in renderLayers relies on.
    */
   private static void drawLayerRegion(Graphics g, int layer, int col, int row, int cols, int rows, int x, int y) {
      int buffered = (layerAttributes[layer][15] & 4) != 0?1:0;
      int wrapX = (layerAttributes[layer][15] & 1) != 0?1:0;
      int wrapY = (layerAttributes[layer][15] & 2) != 0?1:0;
      int mapWidth = layerAttributes[layer][2];
      int mapHeight = layerAttributes[layer][3];
      int tileWidth = screenSize[2];
      int tileHeight = screenSize[5];
      int tileCount = mapWidth * mapHeight;
      int startX;
      int startY;
      if(buffered != 0) {
         // Using the cell position modulo the buffer size puts a tile in the same buffer slot
         // whatever the scroll is; negative remainders are moved up by one buffer size.
         startX = col * screenSize[2] % layerAttributes[layer][7] + x;
         startY = row * screenSize[5] % layerAttributes[layer][8] + y;
         if(startX < 0) {
            startX += layerAttributes[layer][7];
         }

         if(startY < 0) {
            startY += layerAttributes[layer][8];
         }
      } else {
         startX = x;
         startY = y;
      }

      // Wrapping layers fold the start column into the map.
      if(wrapX != 0) {
         while(col < 0) {
            col += mapWidth;
         }

         while(col >= mapWidth) {
            col -= mapWidth;
         }
      } else if((layerAttributes[layer][15] & 16) == 0) {
         if(col < 0) {
            startX -= col * tileWidth;
            cols += col;
            col = 0;
            if(buffered != 0 && startX >= layerAttributes[layer][7]) {
               startX = 0;
            }
         }

         if(col + cols >= mapWidth) {
            cols = mapWidth - col - 1;
         }

         if(cols < 0) {
            return;
         }
      }

      if(wrapY != 0) {
         while(row < 0) {
            row += mapHeight;
         }

         while(row >= mapHeight) {
            row -= mapHeight;
         }
      } else if((layerAttributes[layer][15] & 32) == 0) {
         if(row < 0) {
            startY -= row * tileHeight;
            rows += row;
            row = 0;
            if(buffered != 0 && startY >= layerAttributes[layer][8]) {
               startY = 0;
            }
         }

         if(row + rows >= mapHeight) {
            rows = mapHeight - row - 1;
         }

         if(rows < 0) {
            return;
         }
      }

      int drawY = startY;

      while(rows-- >= 0) {
         int drawX = startX;
         int remaining = cols;
         int column = col;

         while(remaining-- >= 0) {
            int cell;
            // Cells past the end of the map are skipped.
            if((cell = column + row * mapWidth) < tileCount) {
               int tile;
               // 0xFFFF marks an empty cell.
               if((tile = readTile(layer, 0, cell, true)) != '\uffff') {
                  int flags = 0;
                  if(getTileBytes(layer, 1, cell) != null) {
                     flags = readTile(layer, 1, cell, false);
                  }

                  // Renderers in draw mode 0 draw plain tiles; other modes draw sprites, with the
                  // origin moved one tile right or down when flag bit 1 or 2 is set.
                  if(layerRenderers[layer].getDrawMode() == 0) {
                     layerRenderers[layer].drawTile(g, tile, drawX, drawY, flags);
                  } else {
                     int tileX = drawX;
                     int tileY = drawY;
                     if((flags & 1) != 0) {
                        tileX = drawX + tileWidth;
                     }

                     if((flags & 2) != 0) {
                        tileY = drawY + tileHeight;
                     }

                     layerRenderers[layer].drawSprite(g, tile, tileX, tileY, flags, 0, 0);
                  }

                  int overlayTile;
                  // Only cells that hold a base tile get the secondary layer's tile drawn on top.
                  if(layer == overlayBase && secondaryLayer >= 0 && (overlayTile = readTile(secondaryLayer, 0, cell, true)) != '\uffff') {
                     flags = 0;
                     if(getTileBytes(secondaryLayer, 1, cell) != null) {
                        flags = readTile(secondaryLayer, 1, cell, false);
                     }

                     if(layerRenderers[secondaryLayer].getDrawMode() != 0) {
                        overlayTile = layerRenderers[secondaryLayer].mapTile(overlayTile, 0);
                     }

                     // Modes 2 to 5 blend against the base layer's buffer, mode 1 draws plainly,
                     // and other modes draw nothing.
                     if(overlayMode == 2 || overlayMode == 3 || overlayMode == 4 || overlayMode == 5) {
                        layerRenderers[secondaryLayer].drawBlended(g, overlayTile, layerImages[layer][0], overlayMode, drawX, drawY, tileWidth, tileHeight, flags);
                     } else if(overlayMode == 1) {
                        layerRenderers[secondaryLayer].drawTile(g, overlayTile, drawX, drawY, flags);
                     }
                  }
               }
            }

            drawX += tileWidth;
            ++column;
            // At the map's right edge, the row ends unless the layer wraps.
            if(column >= mapWidth) {
               if(wrapX == 0) {
                  break;
               }

               column = 0;
            }

            // Buffered drawing wraps back to the left edge of the ring.
            if(buffered != 0 && drawX >= layerAttributes[layer][7]) {
               drawX = 0;
            }
         }

         drawY += tileHeight;
         ++row;
         if(row >= mapHeight) {
            if(wrapY == 0) {
               return;
            }

            row = 0;
         }

         if(buffered != 0 && drawY >= layerAttributes[layer][8]) {
            drawY = 0;
         }
      }

   }

   /**
    * For layers with flag 8, y counts from the bottom: a 640-pixel-high map with a 320-pixel view
    * turns 0 into 320.
    */
   private static final int mirrorOffset(int layer, int y) {
      return (layerAttributes[layer][15] & 8) != 0?layerAttributes[layer][6] - screenSize[1] - y:y;
   }

   /**
    * The same mirroring for tile rows.
    */
   private static final int mirrorRow(int layer, int row) {
      // A tile row mirrors within the map's row count: with 40 rows, row 0 becomes row 39.
      return (layerAttributes[layer][15] & 8) != 0?layerAttributes[layer][3] - 1 - row:row;
   }

   /**
    * Clamp flags keep the view inside the map: with a 640-pixel map width and a 240-pixel view,
    * scrollX stays within 0 and 399.
    */
   static final void setScroll(int layer, int scrollX, int scrollY) {
      layerAttributes[layer][13] = scrollX;
      layerAttributes[layer][14] = mirrorOffset(layer, scrollY);
      if((layerAttributes[layer][15] & 16) != 0) {
         if(layerAttributes[layer][13] < 0) {
            layerAttributes[layer][13] = 0;
         } else if(layerAttributes[layer][13] + screenSize[0] >= layerAttributes[layer][5]) {
            layerAttributes[layer][13] = layerAttributes[layer][5] - screenSize[0] - 1;
         }
      }

      if((layerAttributes[layer][15] & 32) != 0) {
         if(layerAttributes[layer][14] < 0) {
            layerAttributes[layer][14] = 0;
         } else if(layerAttributes[layer][14] + screenSize[1] >= layerAttributes[layer][6]) {
            layerAttributes[layer][14] = layerAttributes[layer][6] - screenSize[1] - 1;
         }
      }

   }

   /**
    * Undoes mirrorOffset, so it returns the value setScroll stored, before any mirroring.
    */
   static final int getScrollY(int layer) {
      return (layerAttributes[layer][15] & 8) != 0?layerAttributes[layer][6] - screenSize[1] - layerAttributes[layer][14]:layerAttributes[layer][14];
   }

   /**
    * Returns the raw 16-bit tile index, 0xFFFF for an empty cell, with rows mirrored as in
    * setScroll.
    */
   static final int getTileAt(int layer, int column, int row) {
      return readTileAt(layer, 0, column, mirrorRow(layer, row), true);
   }

   /**
    * Returns 0 when the layer has no flag plane.
    */
   static final int getTileFlags(int layer, int column, int row) {
      row = mirrorRow(layer, row);
      if(layerTiles[layer][1] == null) {
         return 0;
      } else {
         int value = readTileAt(layer, 1, column, row, false);
         return value;
      }
   }

   /**
    * Takes effect on the next draw of baseLayer; renderLayers(-1) then skips the secondary layer
    * itself.
    */
   static void setOverlay(int baseLayer, int layer, int mode) {
      overlayBase = baseLayer;
      secondaryLayer = layer;
      overlayMode = mode;
   }

   /**
    * Returns the layer's flag plane; callers use it only to test whether that plane exists.
    */
   private static final byte[] getTileBytes(int layer, int plane, int cell) {
      return layerTiles[layer][1];
   }

   /**
    * Wide reads take two bytes at cell * 2 (cell 5 reads bytes 10 and 11), masked to 0-65535;
    * narrow reads take one byte, masked to 0-255.
    */
   private static int readTile(int layer, int plane, int cell, boolean wide) {
      return wide?CodecConfig.readShort(layerTiles[layer][plane], cell << 1) & '\uffff':layerTiles[layer][plane][cell] & 255;
   }

   /**
    * Planes are row-major, with width taken from the map width in [2].
    */
   private static int readTileAt(int layer, int plane, int column, int row, boolean wide) {
      return readTile(layer, plane, row * layerAttributes[layer][2] + column, wide);
   }

   static {
      playerCount = 3;
      stepIndexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
      stepSizeTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
      rendererReady = false;
      // Set at class load, before initRenderer sizes the per-layer arrays from it.
      layerCount = 4;
      overlayBase = -1;
      secondaryLayer = -1;
      overlayMode = 0;
      SPRITE_SLOTS = 6;
   }
}
