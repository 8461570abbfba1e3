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
	
	private boolean dirty = true;
	
    public boolean locked;
    public boolean visible;
    public boolean dead;
    
    public int posX;
    public int posY;
    public int state = STATE_NONE;		// Actor 当前状态，见 STATE_*
    public int phase = -1;
    
	public static AnimSprite partOne = null;
	public static AnimSprite partTwo = null;
	public static AnimSprite partThree = null;
	public static AnimSprite partFour = null;

	public void render() {
		if (!visible) {
			return;
		}
		// The Stage draw calls read the position from params[2] and params[3], so it is copied
		// before each draw.
		params[2] = posX;
		params[3] = posY;
		
		switch(state){
		case STATE_MOVE:
			Stage.drawMoving(params);
			break;
			
		case STATE_FALLING:
			Stage.motion.draw(params);
			break;
		
		case STATE_ANIM:
			if(dead){
				break;
			}
			/**
			 * phase 为 1 且模式为 2 或 3 时，绘制四个动画部件
			 */
			if (phase == 1 && (GameState.mode == 3 || GameState.mode == 2)) {
				// The four parts are static and shared by all actors. They are built only once, so
				// their positions come from whichever actor draws first and never follow later
				// moves.
				if (partOne == null) {
					partOne = new AnimSprite();
					partTwo = new AnimSprite();
					partThree = new AnimSprite();
					partFour = new AnimSprite();
					partOne.setSprite(Stage.sprites[0][2]);
					partTwo.setSprite(Stage.sprites[0][2]);
					partThree.setSprite(Stage.sprites[0][2]);
					partFour.setSprite(Stage.sprites[0][2]);
					
					partOne.setAnimation(2, -1);
					partTwo.setAnimation(3, -1);
					partThree.setAnimation(4, -1);
					partFour.setAnimation(5,  -1);
					
					partOne.x = params[2];
					partOne.y = params[3];
					partTwo.x = params[2] + 150;
					partTwo.y = params[3] - 150;
									
					partThree.x = params[2] + 130;
					partThree.y = params[3] - 120;
					partFour.x = params[2] + 180;
					partFour.y = params[3] - 100;	
				}

				partOne.update(Game.time);
		        partOne.paint();
		        
		        partTwo.update(Game.time);
		        partTwo.paint();
		        
		        partThree.update(Game.time);
		        partThree.paint();
		        
		        partFour.update(Game.time);
		        partFour.paint();
		        
		        Game.drawTitle();
		        Game.drawMenu();
    			if (GameState.mode == 2) {
    				Game.fonts[2].drawString(Game.graphics, "© 2011 Example Studio", Screen.width >> 1, Screen.height - Game.fonts[2].getHeight() - 5, 3);
    			}
			} else {
				Stage.drawAnimated(params);
			}
			break;
			
		case STATE_POWERED:
			Stage.drawPowered(params);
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
	public final void setTarget(int index) {
		// A negative tile or index leaves the state at STATE_NONE, so render draws nothing.
		if (params[0] < 0 || params[1] < 0 || index < 0) {
			state = STATE_NONE;
		} else {
			params[ANIM_ID] = index;
			state = STATE_ANIM;
		}
		dirty = true;
	}
	
	public final void setTargetAndLevel(int index, int level){
		setTarget(index);
		// The level is stored even when setTarget fell back to STATE_NONE.
		params[LEVEL] = level;
	}
	
	/**
	 * 将参数重设为初始状态
	 */
	public final void reset(int tileX, int tileY) {
		// The column is always reset to 0. A negative tileY keeps the old tile and its occupancy.
		if (tileY >= 0) {
			params[0] = 0;
			params[1] = tileY;
			Stage.occupied[0][tileY] = true;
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
			// Clearing dirty is what lets tick step the motion; setTarget and reset set it again,
			// which halts stepping.
			dirty = false;
			params[CUR_FRAME] = 1;
			state = STATE_FALLING;
			params[FRAME_COUNT] = 0;
			params[MOVE_SPEED] = 0;
			// Records the start time of the fall.
			params[FALLING_OFFSET] = Game.time;
		}
	}

	/**
	 * 运动未结束时推进一步，params[10] 为负时结束
	 */
	protected final void tick() {
		if (dirty || !running) {
			return;
		}
		Stage.motion.step(params);
		// The sign bit of MOVE_PROGRESS decides this: once the motion makes it negative, dirty is
		// set and tick stops stepping until startMove clears it.
		dirty = (params[MOVE_PROGRESS] >> 31 & 1) != 0;
	}


	public final void setLocked(boolean locked) {
		this.locked = locked;
	}


	public final void setVisible(boolean visible) {
		this.visible = visible;
	}
}
