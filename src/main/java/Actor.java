/**
 * 角色Actor类
 */
public class Actor {
	
	private boolean running = true;
	
	public int[] params = new int[25];

    // none (ignore)
    private static final int STATE_NONE = -1;		//未设定状态

    private static final int STATE_IMAGE = 0;
    private static final int STATE_SEQUENCE = 1;
    
    private static final int STATE_ANIM = 2;		//动画状态
    private static final int STATE_LAYERS = 3;

    private static final int LOOP = 8;
    private static final int FRAME = 9;
    private static final int ANIM_ID = 6;
    private static final int PALETTE = 11;
    private static final int DELTA = 12;
    
    private static final int VARIANT = 13;
    
	private static final int SEQUENCE = 7;
	private static final int SPEED = 14;
	
	// 负值表示运动结束
	private static final int PROGRESS = 10;
	
	boolean stopped = true;
	
    public boolean ready;
    public boolean enabled;
    public boolean dead;
    public boolean marked;
    public int scriptId;
    
    public int posX;
    public int posY;
    public int state = STATE_NONE;		// Actor 当前状态，见 STATE_*
    public int phase = -1;
    
	public static SoundEngine partOne = null;
	public static SoundEngine partTwo = null;
	public static SoundEngine partThree = null;
	public static SoundEngine partFour = null;

	public void render() {
		if (!enabled) {
			return;
		}
		// SceneRenderer's draws read the position from params[2] and params[3], so it is copied
		// before each draw.
		params[2] = posX;
		params[3] = posY;
		
		switch(state){
		case STATE_IMAGE:
			SceneRenderer.drawImage(params);
			break;
			
		case STATE_SEQUENCE:
			SceneRenderer.instance.drawSequence(params);
			break;
		
		case STATE_ANIM:
			if(dead){
				break;
			}
			/**
			 * phase 为 1 且模式为 2 或 3 时，绘制四个动画部件
			 */
			if (phase == 1 && (Player.sceneType == 3 || Player.sceneType == 2)) {
				// The four parts are static and shared by all actors. They are built only once, so
				// their positions come from whichever actor draws first and never follow later
				// moves.
				if (partOne == null) {
					partOne = new SoundEngine();
					partTwo = new SoundEngine();
					partThree = new SoundEngine();
					partFour = new SoundEngine();
					partOne.setLayerMap(SceneRenderer.sprites[0][2]);
					partTwo.setLayerMap(SceneRenderer.sprites[0][2]);
					partThree.setLayerMap(SceneRenderer.sprites[0][2]);
					partFour.setLayerMap(SceneRenderer.sprites[0][2]);
					
					partOne.setSequence(2, -1);
					partTwo.setSequence(3, -1);
					partThree.setSequence(4, -1);
					partFour.setSequence(5,  -1);
					
					partOne.frameX = params[2];
					partOne.frameY = params[3];
					partTwo.frameX = params[2] + 150;
					partTwo.frameY = params[3] - 150;
									
					partThree.frameX = params[2] + 130;
					partThree.frameY = params[3] - 120;
					partFour.frameX = params[2] + 180;
					partFour.frameY = params[3] - 100;	
				}

				partOne.advance(CodecConfig.frameDelta);
		        partOne.render();
		        
		        partTwo.advance(CodecConfig.frameDelta);
		        partTwo.render();
		        
		        partThree.advance(CodecConfig.frameDelta);
		        partThree.render();
		        
		        partFour.advance(CodecConfig.frameDelta);
		        partFour.render();
		        
		        CodecConfig.drawParticles();
		        CodecConfig.drawProgressBar();
    			if (Player.sceneType == 2) {
    				CodecConfig.layers[2].drawText(CodecConfig.screenGraphics, "© 2011 Example Studio", CodecConfig.screenWidth >> 1, CodecConfig.screenHeight - CodecConfig.layers[2].getLineHeight() - 5, 3);
    			}
			} else {
				SceneRenderer.paintSprite(params);
			}
			break;
			
		case STATE_LAYERS:
			SceneRenderer.drawLayers(params);
			break;
		
		case STATE_NONE:
		default:
			break;

		} 
	}
	

	/**
	 * 设置 params[6] 为 index，并且状态为动画
	 * @param index
	 */
	public final void setAnimation(int index) {
		// A negative tile or index leaves the state at STATE_NONE, so render draws nothing.
		if (params[0] < 0 || params[1] < 0 || index < 0) {
			state = STATE_NONE;
		} else {
			params[ANIM_ID] = index;
			state = STATE_ANIM;
		}
		stopped = true;
	}
	
	public final void setAnimationArg(int index, int palette){
		setAnimation(index);
		// The palette is stored even when setAnimation fell back to STATE_NONE.
		params[PALETTE] = palette;
	}
	
	/**
	 * 将参数重设为初始状态
	 */
	public final void assign(int kind, int index) {
		// The kind is always reset to 0. A negative index keeps the old sprite and its occupancy.
		if (index >= 0) {
			params[0] = 0;
			params[1] = index;
			SceneRenderer.loaded[0][index] = true;
		}
		
		params[ANIM_ID] = -1;
		params[PROGRESS] = -1;
		params[SEQUENCE] = -1;
		params[VARIANT] = -1;
		params[PALETTE] = 0;
		stopped = true;
		state = STATE_NONE;
	}

	/**
	 * 将参数设置为 STATE_SEQUENCE
	 */
	public final void startSequence(int sequence, boolean hasCoin, int speed) {
		if (params[0] < 0 || params[1] < 0 || sequence < 0) {
			state = STATE_NONE;
		} else {
			params[SEQUENCE] = sequence;
			params[PROGRESS] = 0;
			// Clearing stopped is what lets tick step the sequence; setAnimation and assign set it again,
			// which halts stepping.
			stopped = false;
			params[LOOP] = 1;
			state = STATE_SEQUENCE;
			params[FRAME] = 0;
			params[SPEED] = speed;
			// Records the frame delta that tick advances the sequence by on each step.
			params[DELTA] = CodecConfig.frameDelta;
		}
	}

	/**
	 * 运动未结束时推进一步，params[10] 为负时结束
	 */
	protected final void tick() {
		if (stopped || !running) {
			return;
		}
		SceneRenderer.instance.advanceSequence(params);
		// The sign bit of PROGRESS decides this: once the sequence makes it negative, stopped is
		// set and tick stops stepping until startSequence clears it.
		stopped = (params[PROGRESS] >> 31 & 1) != 0;
	}


	public final void setReady(boolean ready) {
		this.ready = ready;
	}


	public final void setVisible(boolean visible) {
		this.enabled = visible;
	}
}
