/**
 * 角色Actor类
 */
public class Actor {
	
	private boolean running = true;
	
	public int[] params = new int[25];

    // none (ignore)
    private static final int STATE_NONE = -1;		//未设定状态

    private static final int STATE_MOVE = 0;
    private static final int STATE_FALLING = 1;
    
    private static final int STATE_ANIM = 2;		//动画状态
    private static final int STATE_POWERED = 3;

    private static final int CUR_FRAME = 8;
    private static final int FRAME_COUNT = 9;
    private static final int ANIM_ID = 6;
    private static final int LEVEL = 11;
    private static final int FALLING_OFFSET = 12;
    
    private static final int TARGET_POINT = 13;
    
	private static final int MOVE_MODE = 7;
	private static final int MOVE_SPEED = 14;
	
	// 负值表示运动结束
	private static final int MOVE_PROGRESS = 10;
	
	boolean dirty = true;
	
    public boolean ready;
    public boolean enabled;
    public boolean dead;
    public boolean marked;
    public int subType;
    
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
		case STATE_MOVE:
			SceneRenderer.drawImage(params);
			break;
			
		case STATE_FALLING:
			SceneRenderer.instance.layoutSprite(params);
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
    				CodecConfig.layers[2].drawText(CodecConfig.screenGraphics, "© 2011 Example Studio", CodecConfig.screenWidth >> 1, CodecConfig.screenHeight - CodecConfig.layers[2].getState() - 5, 3);
    			}
			} else {
				SceneRenderer.paintSprite(params);
			}
			break;
			
		case STATE_POWERED:
			SceneRenderer.drawFrame(params);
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
		dirty = true;
	}
	
	public final void setAnimationArg(int index, int level){
		setAnimation(index);
		// The level is stored even when setAnimation fell back to STATE_NONE.
		params[LEVEL] = level;
	}
	
	/**
	 * 将参数重设为初始状态
	 */
	public final void assign(int tileX, int tileY) {
		// The column is always reset to 0. A negative tileY keeps the old tile and its occupancy.
		if (tileY >= 0) {
			params[0] = 0;
			params[1] = tileY;
			SceneRenderer.loaded[0][tileY] = true;
		}
		
		params[ANIM_ID] = -1;
		params[MOVE_PROGRESS] = -1;
		params[MOVE_MODE] = -1;
		params[TARGET_POINT] = -1;
		params[LEVEL] = 0;
		dirty = true;
		state = STATE_NONE;
	}

	/**
	 * 将参数设置为 STATE_FALLING
	 */
	public final void startMove(int level, boolean hasCoin, int speed) {
		if (params[0] < 0 || params[1] < 0 || level < 0) {
			state = STATE_NONE;
		} else {
			params[MOVE_MODE] = level;
			params[MOVE_PROGRESS] = 0;
			// Clearing dirty is what lets tick step the motion; setAnimation and assign set it again,
			// which halts stepping.
			dirty = false;
			params[CUR_FRAME] = 1;
			state = STATE_FALLING;
			params[FRAME_COUNT] = 0;
			params[MOVE_SPEED] = speed;
			// Records the frame delta that tick advances the fall by on each step.
			params[FALLING_OFFSET] = CodecConfig.frameDelta;
		}
	}

	/**
	 * 运动未结束时推进一步，params[10] 为负时结束
	 */
	protected final void tick() {
		if (dirty || !running) {
			return;
		}
		SceneRenderer.instance.processSprite(params);
		// The sign bit of MOVE_PROGRESS decides this: once the motion makes it negative, dirty is
		// set and tick stops stepping until startMove clears it.
		dirty = (params[MOVE_PROGRESS] >> 31 & 1) != 0;
	}


	public final void setLocked(boolean locked) {
		this.ready = locked;
	}


	public final void setVisible(boolean visible) {
		this.enabled = visible;
	}
}
