/*
 * Draws one game frame onto the shared static screenGraphics. The world and actors are drawn
 * through Actor2 first, then targeting marks, particle animations and, in some game states, a HUD
 * with bars, counters and a letterbox. After that comes the screen transition chosen by
 * effectKind, and last an optional smear of the pixel buffer. All state is static and shared with
 * the rest of the program. Timers such as effectDuration, dimTimer, alertTimer and animTick only
 * move when renderFrame runs, so it must be called once per frame for transitions and blinks to
 * finish.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas whose static fields hold the whole render and HUD state; the clip is often narrowed
 * to crop a sprite into a partial bar and then always reset to the full screen so later drawing is
 * not cut off.
 */
public final class CodecConfig extends Canvas implements Constants, Runnable
{
	public static int exitState;
	static boolean dirty;
	public static int cursorX;
	public static int cursorY;
	public static boolean isActive;
	private static int[] eventFlags;
	private static int[] pixelBuffer;
	private static boolean fireDown;

	static final int[] COLOR_TABLE;

	private static int[] levelData;
	private static byte[] cinematicFlags;
	private static byte[] cineData;
	private static int[] counters;
	static int animTick;

	private static int textX2;

	private static String currentResource;

	private static Actor2 gameState2;

	private static int menuCount;

	public static boolean targetLocked;
	private static int[] cheatCodeD;
	private static int[] cheatCodeG;
	static int viewX;
	static int viewY;
	static int viewScreenX;
	static int viewScreenY;

	private static int dimTimer;

	private static int alertArg;

	private static boolean inputLocked;
	public static boolean followMode;
	public static int alertTimer;
	public static boolean focusActive;
	public static TileLayer[] layers;

	private static TileLayer focusedItem;

	public static int coinsTotal;
	/**
	 * Letterbox state: 0 means the HUD is shown and no bars are drawn, 1 means bars are growing
	 * and 2 means bars are shrinking; resetB is the bar step, held in the range 0 to 5.
	 */
	private static int resetA;

	private static int resetB;
	public static int playerHealth;
	public static int scoreValue;
	public static int pendingEffect;
	private static int effectIds[];
	private static String labels[];

	static boolean fxActive;
	static int rank;
	public static int gameState;
	public static int difficulty;

	public static Actor2 playerSprite;

	public static byte[] config;
	private static SoundEngine cursor2;
	public static int textColor;
	public static String statusText;
	private static short[] textWidths;
	public static int hintX;
	public static int direction;
	public static int stage;

	/**
	 * Selects the transition case in renderFrame; it is set to -1 when a transition ends, and -1
	 * falls into the default branch, which draws nothing.
	 */
	private static int effectKind;
	private static int effectDuration;
	/**
	 * Total length of the current transition in frames; effectDuration counts down from it, and
	 * each case turns the pair into a progress value.
	 */
	private static int effectTicks;
	private static int effectTarget;
	/**
	 * One band of 8 rows of ARGB pixels, allocated on first fade using the screenWidth of that
	 * moment and refilled with the tint each frame.
	 */
	private static int fadeBuffer[];
	public static SoundEngine particleLayerA;
	public static boolean gameOver2;
	private static Actor2 dialog;
	/**
	 * Must be set before renderFrame runs, because every draw call goes through it.
	 */
	public static Graphics screenGraphics = null;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int frameDelta;
	static int animFrame;

	static int effectFlags;
	private static int[] effectParams[];

	private static int bufferWidth;

	private static int bufferHeight;

	/**
	 * Draws in a fixed order: world, overlays, HUD, letterbox, text box, transition, background,
	 * smear. Because the transition is drawn after the HUD, a closing transition covers the HUD
	 * too.
	 */
	private void renderFrame()
	{
		int width = screenWidth;
		int height = screenHeight;
		setClip(screenGraphics, 0, 0, width, height);

		// In this state only the Actor2 instance is painted and the method returns, so no HUD or
		// transition is drawn and no timer is advanced.
		if (gameState == 8 && exitState == 14)
		{
			Actor2 actor = Actor2.getInstance();
			actor.paint();
			return;
		}

		Actor2.updateAll2();

		if (dialog != null)
		{
			// Loops animation 5 of layer 12 at the screen centre; animFrame modulo the frame count
			// cycles the frame, so that count must not be zero.
			int timePhase = layers[12].getFrameCount(5);
			TileLayer layer = layers[12];
			int frameIdx = animFrame % timePhase;
			int centerX = screenWidth >> 1;
			int centerY = screenHeight >> 1;
			layer.drawAnimFrame(screenGraphics, 5, frameIdx, centerX, centerY, 0, 0, 0);
		}

		// Draws sprite 171 in full, then draws 172 clipped to a window barWidth wide that starts
		// at the sprite's left edge, so 172 covers only part of it. For example, a width of 40 and
		// tileX 100 give a window starting at x 80. scrollPos counts down one per frame.
		if (Actor2.scrollPos > 0)
		{
			int tileX = Actor2.toTileX(playerSprite.posX);
			int baseY = Actor2.toTileY(playerSprite.posY) - 80;
			int halfW = layers[8].getSpriteWidth(171) >> 1;
			TileLayer layer = layers[8];
			layer.drawSprite(screenGraphics, 171, tileX, baseY, 0, 0, 0);
			int barW = Actor2.barWidth;
			int sh2 = screenHeight;
			setClip(screenGraphics, tileX - halfW, 0, barW, sh2);
			TileLayer layer2 = layers[8];
			layer2.drawSprite(screenGraphics, 172, tileX, baseY, 0, 0, 0);
			int sw2 = screenWidth;
			int sh3 = screenHeight;
			setClip(screenGraphics, 0, 0, sw2, sh3);
			Actor2.scrollPos--;
		}
		else if (Actor2.hasTarget != null)
		{
			// Places the shared animation 80 pixels above the target's screen position before
			// rendering it.
			SoundEngine min = Actor2.currentAnim;
			int x = Actor2.hasTarget.screenX;
			int y = Actor2.hasTarget.screenY - 80;
			min.frameX = x;
			min.frameY = y;
			Actor2.currentAnim.render();
		}

		Actor2.drawCamera();
		// While gameOver2 is set, the animation runs every frame and animTick is forced to 0, so
		// the next block cannot advance it a second time in the same frame.
		if (particleLayerA != null && gameOver2)
		{
			SoundEngine pl = particleLayerA;
			pl.frameX = screenWidth >> 1;
			pl.frameY = screenHeight >> 1;
			particleLayerA.advance(frameDelta);
			particleLayerA.render();
			animTick = 0;
		}
		if (particleLayerA != null)
		{
			if (animTick > 0)
			{
				animTick -= frameDelta;
				SoundEngine pl = particleLayerA;
				pl.frameX = screenWidth >> 1;
				pl.frameY = screenHeight >> 1;
				particleLayerA.advance(frameDelta);
				particleLayerA.render();
			}
		}
		if (gameState == 0 || gameState == 2 || gameState == 1
				|| gameState == 5 || gameState == 7)
		{
			if (exitState == 14)
			{
				int w = screenWidth;
				int h = screenHeight;
				setClip(screenGraphics, 0, 0, w, h);
				// States 2, 1 and 5 push resetA to 1 and grow resetB up to 5. State 0 moves it
				// from 1 to 2 and shrinks resetB to 0, then returns resetA to 0. State 7 leaves
				// both unchanged.
				if (gameState != 2 && gameState != 1 && gameState != 5)
				{
					if (gameState == 0)
					{
						if (resetA == 1)
							resetA = 2;
						if (resetA == 2)
						{
							if (resetB > 0)
								resetB = resetB - 1;
							else
								resetA = 0;
						}
					}
				}
				else
				{
					if (resetA == 0)
						resetA = 1;
					if (resetA == 1 && resetB < 5)
						resetB = resetB + 1;
				}

				if (resetA == 0)
				{
					TileLayer layer = layers[8];
					layer.drawSprite(screenGraphics, 136, 55, 32, 0, 0, 0);
					int barW = layers[8].getSpriteWidth(136);
					// Scales the full sprite width by health over maxHealth: a width of 100 with
					// 30 of 120 gives 25 pixels. maxHealth must not be zero.
					barW = barW * playerSprite.health / playerSprite.maxHealth;
					int sh3 = screenHeight;
					setClip(screenGraphics, 55, 0, barW, sh3);
					TileLayer layer2 = layers[8];
					layer2.drawSprite(screenGraphics, 135, 55, 32, 0, 0, 0);

					int sw3 = screenWidth;
					int sh4 = screenHeight;
					setClip(screenGraphics, 0, 0, sw3, sh4);
					TileLayer layer4 = layers[8];
					layer4.drawSprite(screenGraphics, 147, 65, 20, 0, 0, 0);
					String s1 = formatNumber(playerHealth, config[0]);
					layers[6].drawString(screenGraphics, s1, 80, 18, 6);
					if (difficulty != 3)
					{
						// Up to three segments, one per 100 of coinsTotal, each showing up to 1000
						// energy; for example, 2500 energy gives segment values 1000, 1000 and
						// 500.
						int sv = Actor2.energy;
						int i = 50;
						int j = coinsTotal / 100;
						if (j > 3)
							j = 3;
						for (int k = 0; k < j; k++)
						{
							int n;
							if ((k + 1) * 1000 <= sv)
								n = 1000;
							else
							{
								n = sv - k * 1000;
								if (n < 0)
									n = 0;
							}
							// Maps a segment value onto 0 to 40 pixels: 1000 gives 40, 250 gives
							// 10, and 0 gives ((-1 % 1000) + 1) * 40 / 1000 = 0.
							int t = ((n - 1) % 1000 + 1) * 40 / 1000;
							w = screenWidth;
							h = screenHeight;
							setClip(screenGraphics, 0, 0, w, h);
							if (k == 0)
							{
								screenGraphics.setColor(51666);
								fillRect(screenGraphics, i + 1, 33, t - 42 - 2, 4);
								setClip(screenGraphics, i + 1, 32, 40, 6);
							}
							// The first segment advances x by 38 and the later ones by 43.
							if (k > 0)
								i = i + 40 + 3;
							else
								i = i + 40 - 2;
						}

						sw3 = screenWidth;
						sh4 = screenHeight;
						setClip(screenGraphics, 0, 0, sw3, sh4);
					}

					// blink the warning marker
					boolean numV = (System.currentTimeMillis() & 0x40L) != 0L;
					// Bit 0x40 of the clock flips every 64 ms, so the marker is on and off for
					// equal spans.
					if (numV)
					{
						Actor2.updateActiveUnit();
						if (Actor2.activeUnit != null)
						{
							if (Actor2.activeUnit.hidden)
							{
								int ac = playerSprite.state;
								// The marker is withheld while the player is in any of these four
								// states.
								if (ac != 101 && ac != 131
										&& ac != 102 && ac != 4)
								{
									screenGraphics.setColor(16776960);
									int mid = screenWidth >> 1;
									screenGraphics.setColor(16776960);
									fillTriangle(screenGraphics, mid, 253, mid - 12, 274,
											mid + 12, 274);

									// Any exception from drawing the glyph is swallowed so the
									// rest of the HUD still draws.
									try
									{
										drawMenuItem(2, 0, "!",
												(screenWidth >> 1) - 2, 263, 17);
									}
									catch (Exception ignored)
									{
									}
								}
							}
						}
					}

					TileLayer layer6 = layers[8];
					layer6.drawSprite(screenGraphics, 134, 8, 8, 0, 0, 0);
				}

				// alertTimer only counts down while this HUD branch runs, and it may go below
				// zero.
				if (alertTimer > 0)
					alertTimer -= frameDelta;
				// Draws effectIds[k], then effectIds[k-1] and so on, one per frame, stopping once
				// pendingEffect reaches -1.
				if (pendingEffect >= 0)
				{
					TileLayer layer = layers[8];
					int eid = effectIds[pendingEffect];
					int midX = screenWidth >> 1;
					int midY = screenHeight >> 1;
					layer.drawSprite(screenGraphics, eid, midX, midY, 0, 0, 0);
					pendingEffect--;
				}
				isActiveGame();
				if (gameState2 != null && gameState == 0)
				{
					// Segment bar centred on textX2 with menuCount / 2 segments; the filled extent
					// is width times health halved. For example, a width of 10, menuCount 8 and
					// health 5 give 4 segments starting at textX2 - 20, and the fill is clipped to
					// 25 pixels from that start.
					int count = menuCount >> 1;
					int n = layers[8].getSpriteWidth(164);
					int k = textX2 - (n * count >> 1);
					int extent = n * gameState2.health >> 1;
					int posX = k;

					for (int c = 0; c < count; c++)
					{
						TileLayer layer = layers[8];
						layer.drawSprite(screenGraphics, 164, posX, 65, 0, 0, 0);
						if (posX <= k + extent)
						{
							int sh3 = screenHeight;
							setClip(screenGraphics, k, 0, extent, sh3);
							TileLayer layer2 = layers[8];
							layer2.drawSprite(screenGraphics, 163, posX, 65, 0, 0, 0);
							int sw3 = screenWidth;
							int sh4 = screenHeight;
							setClip(screenGraphics, 0, 0, sw3, sh4);
						}
						posX += n;
					}

					try
					{
						drawMenuItem(2, 0, currentResource, textX2, 60, 33);
					}
					catch (Exception ignored)
					{
					}
				}
				// Cleared every frame, so the bar only shows while other code sets gameState2
				// again before each frame.
				gameState2 = null;
			}
		}
		if (resetA != 0 && inputLocked)
		{
			// Bar height follows resetB: step 3 gives 40 * 3 / 5 = 24 pixels, top and bottom.
			int j = 40 * resetB / 5;
			screenGraphics.setColor(0);
			int w = screenWidth;
			fillRect(screenGraphics, 0, 0, w, j);
			int k = screenHeight - j;
			int sw2 = screenWidth;
			fillRect(screenGraphics, 0, k, sw2, j);
		}

		if (gameState == 1)
		{
			cursor2.render();
			layers[2].setPalette(0);
			TileLayer tile = layers[2];
			Graphics graphics2 = screenGraphics;
			String box_text2 = statusText;
			short[] box_image2 = textWidths;
			int box_x = textColor;
			int box_y = hintX;
			tile.drawTextBox(graphics2, box_text2, box_image2, 20, 239, box_x, box_y, 20, -1);
		}

		if (gameState == 2)
		{
			Actor2.cameraTick = 0;
			Actor2.cameraStep = 0;
		}

		// Reads as (fxActive and no focus) or dimTimer > 0. Label 125 blinks on 4 of every 6
		// frames, on the right when followMode is set and on the left otherwise; state 6 clears
		// both flags instead.
		if (fxActive && Actor2.focus == null || dimTimer > 0)
		{
			if (gameState != 6)
			{
				dimTimer -= frameDelta;
				if (dimTimer < 0)
					dimTimer = 0;
				if (animFrame % 6 < 4)
					if (followMode)
						layers[4].drawString(screenGraphics, getLabel(125), 215, 70, 10);
					else
						layers[4].drawString(screenGraphics, getLabel(125), 25, 70, 6);
			}
			else
			{
				dimTimer = 0;
				fxActive = false;
			}
		}

		Graphics gEff = screenGraphics;
		// Every case counts effectDuration down once per frame and divides by effectTicks or a
		// value derived from it, so effectTicks must be large enough to avoid a division by zero.
		switch (effectKind)
		{
		default:
			break;

		case 0:
			effectKind = -1;
			break;

		// Clears the screen every frame; nothing here changes effectKind, so the black screen
		// holds until other code replaces it.
		case 1:
			clearScreen(gEff);
			break;

		case 14: // fall through

		case 4: // fall through

		case 3:
		{
			// Bars closing from the top and bottom: with ticks 10, duration 7, height 320, kind 3
			// gives n = 3 * 160 / 10 = 48. Kind 3 then stays black by switching to 1, while 4 and
			// 14 end.
			int n = effectKind == 4 ? effectDuration : effectTicks - effectDuration;
			n *= screenHeight >> 1;
			n /= effectTicks;
			gEff.setColor(0);
			gEff.fillRect(0, 0, screenWidth, n);
			gEff.fillRect(0, screenHeight - n, screenWidth, n);
			effectDuration--;
			if (effectDuration == 0)
				if (effectKind == 3)
					effectKind = 1;
				else
					effectKind = -1;
			break;
		}

		case 6: // '\006'

		case 5:
		{
			// Alpha fade to black: ticks 20 with duration 5 for kind 5 gives alpha 255 * 5 / 20 =
			// 63. The 8-row band is drawn down the screen with alpha processing on.
			int n = effectKind == 6 ? effectTicks - effectDuration : effectDuration;
			n = 255 * n / effectTicks;
			effectDuration--;
			int tint = n << 24;
			if (fadeBuffer == null)
				fadeBuffer = new int[screenWidth << 3];
			for (int i = 0; i < screenWidth << 3; i++)
				fadeBuffer[i] = tint;

			for (int i = 0; i < screenHeight; i += 8)
				gEff.drawRGB(fadeBuffer, 0, screenWidth, 0, i, screenWidth, 8,
						true);

			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 9: // '\t'

		case 10: // '\n'
		{
			int n = effectKind == 10 ? effectDuration : effectTicks
					- effectDuration;
			// Kind 9 divides by ticks - 1 so that its last frame, where n = ticks - 1, covers the
			// full width: ticks 10 give 9 * 240 / 9 = 240.
			n = n * screenWidth
					/ (effectTicks - (effectKind != 10 ? 1 : 0));
			gEff.setColor(0);
			gEff.fillRect(0, 0, n, screenHeight);
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 11:
		{
			// At the midpoint the screen is cleared and effectTarget is decremented instead of
			// effectDuration, so black is held for effectTarget extra frames before the bars
			// reopen. Example: ticks 20, duration 15 gives 5 * 160 / 10 = 80.
			if (effectDuration == effectTicks >> 1 && effectTarget > 0)
			{
				clearScreen(gEff);
				effectTarget--;
			}
			else
			{
				int n;
				if (effectDuration > effectTicks >> 1)
				{
					n = effectTicks - effectDuration;
					n *= screenHeight >> 1;
					n /= effectTicks >> 1;
				}
				else
				{
					n = effectDuration;
					n *= screenHeight >> 1;
					n /= effectTicks >> 1;
				}
				gEff.setColor(0);
				gEff.fillRect(0, 0, screenWidth, n);
				gEff.fillRect(0, screenHeight - n, screenWidth, n);
				effectDuration--;
				if (effectDuration == 0)
				{
					effectKind = -1;
					effectTarget = 0;
				}
			}
			break;
		}

		case 13: // '\r'

		case 12:
		{
			int n = effectKind == 13 ? effectDuration : effectTicks
					- effectDuration;
			n = n * screenHeight
					/ (effectTicks - (effectKind != 13 ? 1 : 0));
			if (effectKind == 13 && effectDuration == effectTicks
					|| effectKind == 12 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				int posX = (screenWidth >> 1) - (n >> 1);
				int posY = (screenHeight >> 1) - (n >> 1);
				// A round rect whose arc equals its size is a circle of diameter n at the centre;
				// its first or last frame clears the screen instead.
				gEff.fillRoundRect(posX, posY, n, n, n, n);
			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 16: // '\020'

		case 15:
		{
			int n = effectKind == 16 ? effectDuration : effectTicks
					- effectDuration;
			n = n * screenWidth
					/ (effectTicks - (effectKind != 16 ? 1 : 0));
			if (effectKind == 16 && effectDuration == effectTicks
					|| effectKind == 15 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				// Eight strips of 40 pixels, alternately from the left and the right edge; 8 * 40
				// matches the 320 height.
				for (int i = 0; i < 8; i++)
				{
					gEff.setColor(0);
					if (i % 2 == 0)
						gEff.fillRect(0, i * 40, n, 40);
					else
						gEff.fillRect(screenWidth - n, i * 40, n, 40);
				}

			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 18: // '\022'

		case 17:
		{
			int n = effectKind == 18 ? effectDuration : effectTicks
					- effectDuration;
			int n2 = n * screenWidth
					/ (effectTicks - (effectKind != 18 ? 1 : 0));
			int m = n * screenHeight
					/ (effectTicks - (effectKind != 18 ? 1 : 0));
			if (effectKind == 18 && effectDuration == effectTicks
					|| effectKind == 17 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				// Legs twice the scaled size put the hypotenuse through (n2, m), so at full
				// progress it passes the bottom-right corner and covers the screen.
				gEff.fillTriangle(0, 0, n2 << 1, 0, 0, m << 1);
			}

			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 20: // '\024'

		case 19:
		{
			int n = effectKind == 20 ? effectDuration : effectTicks
					- effectDuration;
			int n2 = n * screenWidth
					/ (effectTicks - (effectKind != 20 ? 1 : 0));
			int m = n * screenHeight
					/ (effectTicks - (effectKind != 20 ? 1 : 0));
			int l = n2 / 6;
			int m2 = m / 8;
			if (effectKind == 20 && effectDuration == effectTicks
					|| effectKind == 19 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				for (int k = 0; k < 6; k++)
				{
					for (int j = 0; j < 8; j++)
					{
						// Forty-eight cells of 40 pixels on a 6 by 8 grid, each a rectangle of
						// size n2/6 by m/8 growing around its cell centre.
						int posX = k * 40 + 20;
						posX -= l >> 1;
						int posY = j * 40 + 20;
						posY -= m2 >> 1;
						gEff.fillRect(posX, posY, l, m2);
					}

				}

			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 22: // '\026'

		case 21:
		{
			int n = effectKind == 22 ? effectDuration : effectTicks
					- effectDuration;
			int n2 = n * screenWidth
					/ (effectTicks - (effectKind != 22 ? 1 : 0));
			int m = n * screenHeight
					/ (effectTicks - (effectKind != 22 ? 1 : 0));
			int n2_2 = n2 >> 1;
			int m_2 = m >> 1;
			if (effectKind == 22 && effectDuration == effectTicks
					|| effectKind == 21 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				// Four corner rectangles, each half the scaled width and height.
				gEff.fillRect(0, 0, n2_2, m_2);
				gEff.fillRect(screenWidth - n2_2, 0, n2_2, m_2);
				gEff.fillRect(0, screenHeight - m_2, n2_2, m_2);
				gEff.fillRect(screenWidth - n2_2, screenHeight - m_2, n2_2, m_2);
			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 24: // '\030'

		case 23:
		{
			if (effectKind == 24 && effectDuration == effectTicks
					|| effectKind == 23 && effectDuration == 0)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				// Redraws every step from 0 to the current progress each frame, so 40-pixel tiles
				// build up; alternate rows fill from opposite ends.
				for (int i = 0; i <= effectTicks - effectDuration; i++)
					if (i < effectTicks / 2)
					{
						for (int k = 0; k < 8; k += 2)
						{
							int j = i * 2 * 40;
							int h = k * 40;
							gEff.fillRect(j, h, 40, 40);
							j = effectTicks / 2 - i;
							j *= 2;
							j--;
							j *= 40;
							h = (k + 1) * 40;
							gEff.fillRect(j, h, 40, 40);
						}

					}
					else
						for (int k = 0; k < 8; k += 2)
						{
							int j = i - effectTicks / 2;
							j = j * 2 * 40;
							j += 40;
							int h = k * 40;
							gEff.fillRect(j, h, 40, 40);
							j = effectTicks - i - 1;
							j *= 2;
							j *= 40;
							h = (k + 1) * 40;
							gEff.fillRect(j, h, 40, 40);
						}

			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 26: // '\032'

		case 25:
		{
			int n = effectKind == 26 ? effectDuration : effectTicks
					- effectDuration;
			int i2 = screenWidth + screenHeight;
			// Sweep angle per step is 360 / ticks, truncated: ticks 7 give 51 degrees. The square
			// of side width + height, offset by (-H/2, -W/2), is centred on the screen: with 240
			// by 320 its centre is (120, 160) and its radius 280 exceeds the half-diagonal 200.
			int angle = (n + (effectKind != 25 ? 0 : 1)) * (360 / effectTicks);
			int i = screenWidth / 2;
			int k = screenHeight / 2;
			if (effectKind == 26 && effectDuration == effectTicks
					|| effectKind == 25 && effectDuration == 0)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				gEff.fillArc(-k, -i, i2, i2, 90, angle);
			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 102:

		case 100:
		{
			int n = effectKind == 102 ? effectDuration : effectTicks
					- effectDuration;
			// White overlay whose alpha is clamped to 0..255 and placed above the 0xffffff colour.
			n = n * 255 / effectTicks;
			if (n > 255)
				n = 255;
			if (n < 0)
				n = 0;
			int dvp_color2 = n << 24 | 0xffffff;
			fillBufferWith(dvp_color2);
			fillTintedRect(gEff, 0, 0, screenWidth, screenHeight);

			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 101:
		{
			// Solid white held for effectDuration frames.
			int dvp_color = 0xffffff;
			gEff.setColor(dvp_color);
			gEff.fillRect(0, 0, screenWidth, screenHeight);
			effectDuration--;
			if (effectDuration == 0)
			{
				effectKind = -1;
				break;
			}
			break;
		}
		}
		if (exitState != 14)
		{
			paintBackground(0, 0, screenWidth, screenHeight);

		}

		// The smear runs only when alertArg is positive and bit 0 of effectFlags is set; when
		// alertArg is not positive, disableEffect runs every frame.
		if (alertArg > 0)
		{
			Graphics gc = screenGraphics;
			if ((effectFlags & 1) != 0)
			{
				int pixels[] = TileLayer.getPixelBuffer((int[]) null);
				if (pixels != null)
				{
					int w = bufferWidth;
					int h = bufferHeight;
					int mode = effectParams[0][0];
					// Blend weight out of 128: each pixel becomes clr + (prev - clr) * value /
					// 128, so a value of 64 mixes them half and half. Red and blue share one
					// masked word and green uses another, so three channels take two operations
					// and the masks drop bits that spill between channels.
					int value = effectParams[0][2] >> 10;
					int count = pixels.length / w;
					boolean done = false;
					int pixelRef = 0;

					// smear each row band towards the colour carried over from the previous pixel
					if (mode == 0)
					{
						// Top-down bands of count - 1 rows, with the last one trimmed. With h 320
						// and count 51, bands start at 0, 50, and so on, then 300 with 20 rows.
						// pixelRef carries the blend across band edges.
						int cy = 0;
						int blockH = count - 1;
						while (!done)
						{
							if (h - cy < count)
							{
								blockH = h - cy;
								done = true;
							}

							drawBufferRegion(pixels, 0, w, 0, cy, w, blockH);
							if (cy == 0)
								pixelRef = pixels[0];
							int area = w * blockH;
							int rb = pixelRef & 0xff00ff;
							int g2 = pixelRef & 0xff00;
							for (int p1 = 0; p1 < area; p1++)
							{
								int clr = pixels[p1];
								int r2 = clr & 0xff00ff;
								int g = clr & 0xff00;
								rb = r2 + ((rb - r2) * value >> 7) & 0xff00ff;
								g2 = g + ((g2 - g) * value >> 7) & 0xff00;
								pixels[p1] = 0xff000000 | rb | g2;
							}

							pixelRef = rb | g2;
							drawPixelRegion(gc, pixels, 0, w, 0, cy, w, blockH, false);
							cy += blockH;
						}
					}
					else if (mode == 1)
					{
						// Bottom-up bands processed from the last pixel backwards. With h 320 and
						// count 51, bands start at 270, 220, down to 20, then the start goes to
						// -30 and a final band of 20 rows at 0 is drawn.
						int blockH = h - (count - 1);
						int blocks = count - 1;
						while (!done)
						{
							if (blockH < 0)
							{
								blocks = (count - 1) + blockH;
								blockH = 0;
								done = true;
							}

							drawBufferRegion(pixels, 0, w, 0, blockH, w, blocks);

							if (blockH == h - (count - 1))
								pixelRef = pixels[(w * blocks) - 1];
							int end = w * blocks;
							int rb = pixelRef & 0xff00ff;
							int g2 = pixelRef & 0xff00;
							for (int p1 = end - 1; p1 >= 0; p1--)
							{
								int clr = pixels[p1];
								int r2 = clr & 0xff00ff;
								int g = clr & 0xff00;
								rb = r2 + ((rb - r2) * value >> 7) & 0xff00ff;
								g2 = g + ((g2 - g) * value >> 7) & 0xff00;
								pixels[p1] = 0xff000000 | rb | g2;
							}

							pixelRef = rb | g2;
							drawPixelRegion(gc, pixels, 0, w, 0, blockH, w, blocks, false);
							blockH -= blocks;
						}
					}
				}
			}
		}
		else
			disableEffect(0, false);
	}

}
