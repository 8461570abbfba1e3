import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayerThread extends Thread
{
	// === Sound Engine State ===
	private Player[] players = null;
	private byte[][] soundData = null;
	private String[] mimeTypes = null;
	private short[] volumes = null;
	private boolean[] loaded = null;
	private boolean[] prepared = null;
	private int count; // Number of sound slots
	private boolean initialized = false;

	// === Playback State ===
	public int currentIndex = -1;
	private Player currentPlayer;
	public boolean enabled = true;

	private int lastPriority = -1; // Priority of the last accepted request
	private int pendingIndex = -1; // Index waiting to be played
	private int pendingLoop = 0; // Loop count for pending play

	// === Debug Timing (disabled by default) ===
	private boolean debugTiming = false;
	private long playTimeMs = 0;
	private long startTimeMs = 0;

	 /**
	  * Empty, so starting this thread does nothing; all playback runs on the caller's thread.
	  */
	 public final void run()
	{
	}

	/**
	 * Allocate sound buffer for soundCount slots.
	 */
	 public final void allocate(int soundCount)
	{
		// Only the first call sizes the slots; later calls are ignored even with a different
		// count.
		if (initialized) {
			return;
		}
		count = soundCount;
		loaded = new boolean[count];

		prepared = new boolean[count];
		volumes = new short[count];
		for (int i = 0; i < count; i++) {
			loaded[i] = false;
			prepared[i] = false;
			volumes[i] = 0;
		}
		soundData = new byte[count][];
		mimeTypes = new String[count];
		initialized = true;
	}

	/**
	 * Store sound data at given index.
	 * The prepared parameter is not used.
	 */
	 private void storeSound(byte[] soundBytes, String mimeType, int index, boolean prepared)
	{
		// Validate inputs
		if (soundBytes == null) {
			return;
		}
		if (soundBytes.length == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			return;
		}

		// Already loaded? Skip
		if (loaded[index]) {
			return;
		}

		// The slot is marked before storing, so the first store wins and later ones are dropped.
		loaded[index] = true;
		try {
			{

				if (!(this.prepared[index])) {
					soundData[index] = soundBytes;
					mimeTypes[index] = mimeType;
				}
				return;
			}
		} catch (Exception e) {
			logError(e);
			return;
		}
	}

	 private void storeSoundDefault(byte[] soundBytes, String mimeType, int index)
	{
		storeSound(soundBytes, mimeType, index, false);
	}

	/**
	 * Accepts the request unless a sound is playing and priority is not
	 * lower than the last accepted one; an accepted value is stored.
	 */
	 private boolean checkRequest(int priority)
	{
		// While a sound plays, only a lower value interrupts it: playing at 5, 3 is accepted, 5 or
		// 7 dropped.
		if (isCurrentPlaying()) {
			if (priority >= lastPriority) {
				return false;
			}
		}
		// With nothing playing every request is accepted and its value becomes the new bar.
		lastPriority = priority;
		return true;
	}

	/**
	 * Execute the pending playback request.
	 */
	 private void playPending()
	{
		if (pendingIndex < 0) {
			return;
		}
		if (debugTiming) {
			playTimeMs = System.currentTimeMillis();
		}
		playIndex(pendingIndex, pendingLoop);
		if (debugTiming) {
			playTimeMs = System.currentTimeMillis() - playTimeMs;
		}
		// Cleared after the attempt so the same request is not replayed.
		pendingIndex = -1;
	}

	/**
	 * Request sound playback with loop count; the last argument ranks the
	 * request against the sound already playing.
	 */
	 public final void requestPlay(int index, int loopCount, int priority)
	{
		// Drop requests that may not interrupt the current sound
		if (!checkRequest(priority)) {
			return;
		}

		pendingIndex = index;
		pendingLoop = loopCount;
		playPending();
	}

	/**
	 * Play sound at index with loop count.
	 */
	 private void playIndex(int index, int loopCount)
	{
		if (index < 0 || index >= count) {
			return;
		}
		if (!loaded[index]) {
			return;
		}
		if (!enabled) {
			return;
		}

		// Already this sound and playing?
		if (index != currentIndex) {
			createPlayer(index);
		} else if (isCurrentPlaying()) {
			return; // Don't restart same sound
		}

		// Normalize loop count
		if (loopCount == 0) {
			loopCount = 1; // 0 = one shot
		}

		try {
			if (currentPlayer == null) {
				currentPlayer = players[index];
			}
			// MMAPI rejects a loop count of 0, hence the mapping to 1; -1 loops forever.
			currentPlayer.setLoopCount(loopCount);
			if (debugTiming) {
				startTimeMs = System.currentTimeMillis();
			}
			currentPlayer.start();
			if (debugTiming) {
				startTimeMs = System.currentTimeMillis() - startTimeMs;
			}
		} catch (Exception e) {
			logError(e);
			reset();
		}
	}

	/**
	 * Check if player at index is currently playing.
	 */
	 private boolean isPlayingIndex(int index)
	{
		if (index < 0) {
			return false;
		}
		if (index >= count) {
			return false;
		}
		if (!loaded[index]) {
			return false;
		}
		if (currentPlayer == null) {
			return false;
		}
		if (index == currentIndex) {
			if (currentPlayer == null) {
				return false;
			}
			return (currentPlayer.getState() == Player.STARTED);
		}
		return false;
	}

	 private boolean isCurrentPlaying()
	{
		return isPlayingIndex(currentIndex);
	}

	 private void releaseCurrent()
	{
		if (currentPlayer != null) {
			if (currentPlayer.getState() == Player.STARTED) {
				try {
					currentPlayer.stop();
				} catch (Exception e) {
					logError(e);
				}
			}

			// With no cached player for the slot, the current player is owned here and is
			// deallocated and closed.
			if (players == null || players[currentIndex] == null) {
				currentPlayer.deallocate();
				currentPlayer.close();
			}

			currentPlayer = null;
		}
	}
	 public final void reset()
	{
		// releaseCurrent reads currentIndex, so it must run before clearPending sets it to -1.
		releaseCurrent();
		clearPending();
	}

	 private void clearPending()
	{
		pendingIndex = -1;
		// Resetting currentIndex makes the next play build a fresh player even for the same slot.
		currentIndex = -1;
	}

	 public final void pausePlayback()
	{
		if (enabled) {
			if (isCurrentPlaying()) {
				if (currentPlayer != null) {
					try {
						// stop keeps the player and its position so resumePlayback can continue
						// it.
						currentPlayer.stop();
					} catch (Exception e) {
						logError(e);
						reset();
					}
				}
			}
		}
	}

	 public final void resumePlayback()
	{
		if (enabled) {
			if (currentPlayer != null) {
				try {
					currentPlayer.start();
				} catch (Exception e) {
					logError(e);
				}
			}
		}
	}

	/**
	 * Create player for index from stored sound data.
	 */
	 private void createPlayer(int index)
	{
		// Only one Player is held at a time. On failure currentPlayer stays null and currentIndex
		// keeps its old value.
		releaseCurrent();
		if (!(prepared[index])) {
			try {
				currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[index]),
						mimeTypes[index]);
				currentIndex = index;
			} catch (Exception e) {
				logError(e);
			}
		}
	}

	/**
	 * Load the sound at the given index from the given resource file.
	 */
	 public final void loadSound(int index, String fileName)
	{
		// index is the slot number: it selects both the archive entry read and the slot
		// filled.
		if (index < 0 || index >= count) {
			return;
		}

		GameCanvas.loadImage(fileName);
		storeSoundDefault(GameCanvas.loadBytes(index),
				GameCanvas.getString2(GameCanvas.controlByte), index);
		GameCanvas.releaseArchive();
	}

	 private void logMessage(String msg)
	{
		new StringBuffer().append(currentIndex).append(msg);
	}

	 private void logError(Exception exception)
	{
		if (debugTiming) {
			logMessage(exception.toString());
		}
	}
}
