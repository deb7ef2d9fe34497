/*
 * Builds and runs the level map screen. entryState loads the background, header, footer and a
 * brain gauge, adds each of the six mini-game scores for General.level, and lays six GameIcon
 * controls out in a grid beside the gauge. processEvent moves focus over that grid from keys or
 * taps. On select it either returns to a menu, re-enters this same state one level higher, or
 * switches to the focused mini-game's state. GAME_ICONS_IDX, minigameStateHandlers and the scores
 * array in entryState share one index order, so position i is the same game in all three.
 * entryState must run before screenSizeChanged, and disposeState removes the listeners that
 * entryState adds.
 */
package usercode.states;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.media.SoundManager;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import javax.microedition.midlet.MIDlet;

import resources.IAni;
import resources.IGroup;
import resources.ISnd;

import usercode.General;
import usercode.Score;
import usercode.controls.GameIcon;
import usercode.controls.MenuControl;

/**
 * GameMap displays the 6 games icons inside a map like form,
 * it displays the grade the player has earned for each game and allow the user to play any of the games
 */
public class GameMap extends State implements IEventProcessor {                
	// The icons indexes
	private final int[] GAME_ICONS_IDX = new int[] { 646, 
			                                         645, 
			                                         648, 
			                                         647, 
			                                         644, 
			                                         643 };
    
	// Difficulty text ids (already including which language we're using)
    private final int[] difficultyTextIdx = new int[] { 1184 + selLanguage, 
    		                                            1186 + selLanguage, 
    		                                            1188 + selLanguage, 
    		                                            1190 + selLanguage };

	// Delegates handlers for the games 
	private final int[] minigameStateHandlers = new int[]{ RoadBlocks.stateHandler, 
			                                              ParkingEscape.stateHandler, 
			                                              SkyMath.stateHandler,
			                                              Sequence.stateHandler,
			                                              Links.stateHandler,
			                                              Labyrinth.stateHandler };

	/**
	 * Constants
	 */	
	private final int DIFFICULTY_TEXT_IDX = 0; private final int RESULT_TEXT_IDX = 2;  
	private final int RANGE = 20;	                               // Range the Score is divided in
	private final int SPACER = 10;	                               // Size of the gap between icons

	public static int selLanguage = 0;                             // Selected Language	
    private GameIcon icons[] = new GameIcon[GAME_ICONS_IDX.length];// The icons themselves
    private Rectangle iconBounds;	                               // A Rectangle to size the icons
	private Sprite hSprite;	                                       // The header sprite
	private Sprite fSprite;	                                       // The footer sprite
	/**
	 * brainFull holds sprite 479 and is aligned on the parent; brainLevel is its child, and its
	 * sprite id drops by one for every RANGE points of the level score.
	 */
	private SpriteControl brainFull;
	private SpriteControl brainLevel;
	private int BRAIN_WIDTH;	                                   // The width of the brain image
	private int iconWidth;	                                       // More on the rectangle sizing
	private int iconHeight;	                                       // More on the rectangle sizing
	/**
	 * Index into icons, kept within 0..5 by the modulo steps in processEvent; written to
	 * General.currentMinigame when a game is launched.
	 */
	private byte focusedItem = 0;	                               // Which item is currently focused on
	public static AString titleStr;	                               // The title
	private final byte DIRECTION_NONE = -1;	                       // The possible directions for scrolling
	private final byte DIRECTION_UP = 0;
	private final byte DIRECTION_DOWN = 1;
	private final byte DIRECTION_LEFT = 2;
	private final byte DIRECTION_RIGHT = 3;
	private byte scrollDirection = DIRECTION_NONE;
	/**
	 * Reset to 0 in entryState and incremented per icon added; bounds the pointer hit-test loop.
	 */
	public int visibleOptionsNb;
	public MenuControl menuc;
	public Control[] children;
	/**
	 * Assigned when the class is initialised; processEvent passes it to transitTo to rebuild this
	 * map for the next level.
	 */
	public static int stateHandler = StateMachine.registerState(getStateCreator());
	private int cols;	                                           // Amount of columns
	private int rows;	                                           // Amount of rows
	public int xOffset;	                                           // Horizontal gap between icons
	public int yOffset;	                                           // Vertical gap between icons
		

	/**
	 * Factory handed to registerState; each getState call builds a new GameMap, so fields such as
	 * focusedItem start from their initialisers every time.
	 */
	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {
			public State getState() {
				return new GameMap();
			}
		};
	}

	protected void setResourceHandler() {		
		resourceHandler = IGroup.GAME_MAP;
	}

	public void entryState() {
		
		StateMachine.lastRegisteredStateForFlip = GameMap.stateHandler;
		visibleOptionsNb = 0;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;
		// Each grid cell is the sprite 486 size plus SPACER; for example, a 40x30 sprite gives
		// 50x40 cells.
		iconWidth = ResourceManager.getSprite(486).getWidth() + SPACER;
		iconHeight = ResourceManager.getSprite(486).getHeight() + SPACER;

		// Score of each game for the current level
		int[] scores = new int[]{ 
				Score.getRBLevelBonus(General.level) + Score.getRBLevelScore(General.level), 
				Score.getPELevelBonus(General.level) + Score.getPELevelScore(General.level), 
				Score.getSMLevelBonus(General.level) + Score.getSMLevelScore(General.level), 
				Score.getSELevelBonus(General.level) + Score.getSELevelScore(General.level), 
				Score.getLNLevelBonus(General.level) + Score.getLNLevelScore(General.level), 
				Score.getLBLevelBonus(General.level) + Score.getLBLevelScore(General.level) };

		// Compute level score
		int levelScore = 0;		
		// Each entry already combines the game's level score and bonus, so the average below
		// includes bonuses.
		for(int i = 0; i < scores.length; ++i) {
			levelScore += scores[i];
		}
		// Integer division: scores 80, 60, 90, 70, 50 and 100 sum to 450, which gives 75 when
		// MINI_GAMES_NB is 6.
		levelScore /= General.MINI_GAMES_NB;
		
		// Background control
		final SpriteControl bkg = new SpriteControl(Utils.screenBounds,ResourceManager.getSprite(489));
		parentControl.addChildControl(bkg);
		bkg.alignToParent(60, true);
		
		// Header control
		hSprite = ResourceManager.getSprite(490);
		final SpriteControl header = new SpriteControl(new Rectangle(0, 0, hSprite.getWidth(), hSprite.getHeight()), hSprite);
		parentControl.addChildControl(header);
		header.alignToParent(16, true);

		RawAnimation raw = (RawAnimation)ResourceManager.getResourceItem(IAni.GAMEMAP_HEADER);  
		
		// Animation control
		final Animation headerAni = new Animation(raw, Utils.activeBounds);
		
		// Title label
		Font font = (Font) ResourceManager.getResourceItem(1074); 
		// difficultyTextIdx was filled when this instance was built, so the title uses the
		// language selected at that moment; General.level must be 0..3 to index its four entries.
		titleStr = ResourceManager.getString(difficultyTextIdx[General.level]);
		titleStr.toUpperCase();
		Label title = new Label(raw.getControl(0, DIFFICULTY_TEXT_IDX).getBounds(), titleStr, font , 18);
		headerAni.addChildControl(title);
				
		// The percentage label is added only when all six mini-games are marked completed.
		if (isLevelComplete()) {
			// Result label
			Label result = new Label(raw.getControl( 0, RESULT_TEXT_IDX ).getBounds() , 
									 new AString(new StringBuffer().append("").append(levelScore).append("%").toString()), 
									 font , 18);
			headerAni.addChildControl(result);		
		}

		parentControl.addChildControl(headerAni);
		headerAni.alignToParent(17, true);

		fSprite = ResourceManager.getSprite(485);
		final SpriteControl footer = new SpriteControl(new Rectangle(0, 0, fSprite.getWidth(), fSprite.getHeight()), fSprite);
		parentControl.addChildControl(footer);
		footer.alignToParent(32, true);
		
		Sprite brain = ResourceManager.getSprite(479);		
		
		// Brain image
		BRAIN_WIDTH = brain.width;
		brainFull = new SpriteControl(new Rectangle(0, 0, brain.width, brain.height), brain);
		parentControl.addChildControl(brainFull);
		brainFull.alignToParent(10, true);
		
		// The sprite id falls by one per RANGE points: a level score of 75 gives 75/20 = 3 and
		// sprite 481, 0 gives 484, and 100 gives 479.
		brainLevel = new SpriteControl(new Rectangle(0, 0, brain.width, brain.height), ResourceManager.getSprite(484 - levelScore/RANGE ));
		brainFull.addChildControl(brainLevel);
		
		// Computing the grid size
		cols = (Utils.SCREEN_WIDTH - BRAIN_WIDTH) / iconWidth; 
		// cols counts whole cells in the width left beside the brain image, and rows counts whole
		// cells in the full parent height. For example, a 240-wide screen, a 40-wide brain and
		// 50-wide cells give cols 4, so the six icons fill a row of 4 and a row of 2. cols must be
		// at least 1, or the i % cols below throws.
		rows = parentControl.bounds.height / iconHeight;

		// get the values of xOffset and yOffset to give the maximum freedom to the icons
		xOffset = ((Utils.SCREEN_WIDTH - BRAIN_WIDTH) - (cols * iconWidth)) / (cols + 1);
		// Leftover space is split into cols+1 and rows+1 equal gaps, so the outer margins match
		// the gaps between icons; 200 free pixels minus 4*50 leaves 0, so xOffset is 0. Only the
		// vertical leftover subtracts the header height.
		yOffset = (parentControl.bounds.height - hSprite.getHeight() - (rows * iconHeight)) / (rows + 1);

		// Creating our icons
		for (int i = 0; i < GAME_ICONS_IDX.length; ++i) {
			// Compute the corners location
			int left = (xOffset * ((i % cols) + 1)) + (i % cols) * iconWidth;
			// Icon i sits in column i % cols and row i / cols, below the header. With cols 4 and
			// 50x40 cells, icon 5 is column 1, row 1, with left = 2*xOffset + 50 and top = header
			// + 2*yOffset + 40.
			int top = hSprite.getHeight() + (yOffset * ((i / cols) + 1)) + (i / cols) * iconHeight;
			iconBounds = new Rectangle( left , top, iconWidth, iconHeight);						
			// Icon i gets the completion flag and combined score of the game at the same index in
			// the parallel arrays.
			icons[i] = new GameIcon(iconBounds, General.getMGCompleted((byte) i), GAME_ICONS_IDX[i], scores[i]); 
			parentControl.addChildControl(icons[i]);
			visibleOptionsNb++;
		}
		icons[focusedItem].focus(true);

		// Both registrations are undone in disposeState.
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		WindowManager.registerToPointerEvents(this);

		// The left soft key text depends on whether every game is completed; each text id adds
		// selLanguage like the other texts here.
		setSoftButtons(isLevelComplete() ? (1102 + selLanguage) : (1108 + selLanguage) , 1098 + selLanguage);
		SoundManager.playSound(ISnd.IQ_THEME_SONG, -1);
	}

	/**
	 * Runs the base disposal first, then detaches the key and pointer listeners that entryState
	 * registered.
	 */
	public void disposeState() {
		super.disposeState();
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.unregisterFromPointerEvents(this);
	}

	public void processEvent(EventArgs args) {
				
		if (args.event == WindowManager.KEY_PRESSED_EVENT) {
			switch (args.keyCode) {
				case WindowManager.KEY_SELECT:
				case WindowManager.KEY_SOFT_LEFT:								
					
				    // Select and the left soft key share one outcome. At the hardest level, when
				    // every game meets the unlock threshold, the map goes to a main menu chosen by
				    // AMAMIDlet.hasIGA. At lower levels, meeting the threshold raises
				    // General.level and re-enters this state; otherwise the focused game starts.
				    if( General.level==General.LEVEL_VERY_HARD && unlockNextLevel()) {
				    	Menu.goToMenu(AMAMIDlet.hasIGA ? Menu.TYPE_MAIN_MENU_MG : Menu.TYPE_MAIN_MENU); 
				    }
				    else {
						if (unlockNextLevel()) {
							++General.level;
							StateMachine.transitTo(stateHandler, true);
						} 
						else {
	 						// Stored before the transition, using the same index that picks the
	 						// state from minigameStateHandlers.
	 						General.currentMinigame = focusedItem;
							StateMachine.transitTo(minigameStateHandlers[focusedItem], true);
						}			
				   	}
					break;
				case WindowManager.KEY_RIGHT:
					icons[focusedItem].focus(false);
					// Wraps from the last icon to the first: with six icons, 5 becomes 0.
					focusedItem = (byte)((focusedItem + 1) % icons.length);
					icons[focusedItem].focus(true);
					break;
				case WindowManager.KEY_LEFT:
					icons[focusedItem].focus(false);
					// Adding length - 1 instead of subtracting 1 keeps the operand non-negative,
					// because Java's % keeps the sign: 0 becomes (0 + 5) % 6 = 5.
					focusedItem = (byte)((focusedItem + icons.length - 1) % icons.length);
					icons[focusedItem].focus(true);
					break;
				case WindowManager.KEY_DOWN:
					icons[focusedItem].focus(false);
					// Moves one grid row down and wraps over all six icons; with cols 4, icon 3
					// goes to 7 % 6 = 1.
					focusedItem = (byte)((focusedItem + cols) % icons.length);
					icons[focusedItem].focus(true);
					break;
				case WindowManager.KEY_UP:
					icons[focusedItem].focus(false);
					// Moves one row up using the same non-negative trick; with cols 4, icon 1 goes
					// to (1 + 2) % 6 = 3.
					focusedItem = (byte)((focusedItem + icons.length - cols) % icons.length);
					icons[focusedItem].focus(true);
					break;
				case WindowManager.KEY_SOFT_RIGHT:
					Menu.goToMenu(Menu.TYPE_FEATURES_MENU);
					break;
			}
		}
		else if (args.event == WindowManager.POINTER_PRESSED_EVENT) {
			
			// A tap on an unfocused icon only moves focus, and a tap on the focused icon acts like
			// select; only the first icon containing the point is handled.
			for (int i = 0; i < visibleOptionsNb; ++i) {				
				if (icons[i].bounds.contains(args.pointerX, args.pointerY)) {
					if (focusedItem != i) {	
						icons[focusedItem].focus(false);
						focusedItem = (byte)i;
						icons[focusedItem].focus(true);
						return;
					}

					// Same three-way decision as the select key.
					if( General.level==General.LEVEL_VERY_HARD && unlockNextLevel()) {
				    	Menu.goToMenu(AMAMIDlet.hasIGA ? Menu.TYPE_MAIN_MENU_MG : Menu.TYPE_MAIN_MENU); 
				    }
				    else {
						if (unlockNextLevel()) {
							++General.level;
							StateMachine.transitTo(stateHandler, true);
						} 
						else {
	 						General.currentMinigame = focusedItem;
							StateMachine.transitTo(minigameStateHandlers[focusedItem], true);
						}
				   }
				return;
				}
			}
		}
	}

	/**
	 * Recomputes the grid from the new sizes and moves each icon's top-left corner; icon width and
	 * height stay as entryState set them. It reuses iconWidth, iconHeight, BRAIN_WIDTH, hSprite
	 * and icons, so entryState must have run first.
	 */
	public void screenSizeChanged( Rectangle sc, Rectangle ac) {
		super.screenSizeChanged( sc, ac);
		
		cols = (Utils.SCREEN_WIDTH - BRAIN_WIDTH) / iconWidth; 
		rows = parentControl.bounds.height / iconHeight;
		
		// get the values of xOffset and yOffset to give the maximum freedom to the icons
		final int xOffset = ((Utils.SCREEN_WIDTH - BRAIN_WIDTH) - (cols * iconWidth)) / (cols + 1);
		final int yOffset = (parentControl.bounds.height - hSprite.getHeight() - (rows * iconHeight)) / (rows + 1);
		
		// Top down, left right
		for (int i = 0; i < GAME_ICONS_IDX.length; ++i) {
			// Compute the corners location
			int left = (xOffset * ((i % cols) + 1)) + (i % cols) * iconWidth;
			int top = hSprite.getHeight() + (yOffset * ((i / cols) + 1)) + (i / cols) * iconHeight; 
			icons[i].bounds.top = top; 
			icons[i].bounds.left = left;					
		}
	}
	
	/**
	 * True only when General reports each game index 0 through 5 as completed; the first
	 * incomplete game ends the scan with false.
	 */
	private boolean isLevelComplete() {
		// Run the array for all are complete states
		for( byte index = 0; index <= 5 ; index++ )
			if( !General.getMGCompleted( index ) )
				return false;
		return true;						
	}

	/**
	 * Checks each game's base level score, without the bonus that entryState adds. All six must be
	 * at least 30, so 30 passes and 29 in any game fails. It reads General.level, so it tests the
	 * level currently shown.
	 */
	public static boolean unlockNextLevel(){
	
		int scoreLimit=30;
		
		if(Score.getLBLevelScore(General.level)<scoreLimit)
			return false;
		
		if(Score.getLNLevelScore(General.level)<scoreLimit)
			return false;
		
		if(Score.getPELevelScore(General.level)<scoreLimit)
			return false;
		
		if(Score.getRBLevelScore(General.level)<scoreLimit)
			return false;
		
		if(Score.getSELevelScore(General.level)<scoreLimit)
			return false;
	
		if(Score.getSMLevelScore(General.level)<scoreLimit)
			return false;
		
		return true;
	}
	
	/**
	 * Returns the bytes of a text id and fills a replacement token for one text. Subtracting
	 * selLanguage gives the base id; only base id 1136 gets a substitution, using the
	 * MIDlet-Version application property or the literal 1.0.0 when that property is absent. Any
	 * other id returns the resource bytes unchanged.
	 */
	public static byte[] getTextBytes(int textID){
		byte[] text = ResourceManager.getTextByte(textID);

		byte[][] newText = null;

		switch (textID- GameMap.selLanguage){ //ajuste do textId por causa do language
			case 1136:
				String version = ((MIDlet) AMAMIDlet.theMidlet).getAppProperty("MIDlet-Version");
				newText = new byte[][]{version != null ? AString.getBytes(version) : AString.getBytes("1.0.0")};
				break;
		}

		//Substitui as strings no texto caso exita
		if(newText != null){
			text = AString.replace(text, ResourceManager.TXT_REPLACE_TOKEN, newText);
		}

		newText = null;

		return text;
	}
	

}
