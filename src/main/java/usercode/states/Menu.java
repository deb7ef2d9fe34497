/*
 * Shows all of the game's menus from one state. The static type picks a row of text ids from TXT
 * to build a MenuControl, or, for TYPE_MORE_GAMES, shows the current entry's picture, text and
 * link from AMAMIDlet. goToMenu sets type before it transits, because both the resource group and
 * the layout read it on entry. A chosen row's text id, minus the language offset, names the
 * option, and optionSelected turns it into a transition, another menu type or the end of the game.
 */
package usercode.states;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.Controller;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.Image;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import resources.IAni;
import resources.IGroup;

import usercode.General;
import usercode.controls.MenuControl;

public class Menu extends State {

	public Menu(){
		// Index of the control, in frame 0 of the menu background, whose bounds hold the menu or
		// the more-games entry.
		MENU_BACK_IDX = 3;
		
		int l = GameMap.selLanguage;
		// Each row belongs to the menu type of the same index, and each id is an even base id plus
		// the language offset. TYPE_MORE_GAMES has no row; it never indexes TXT, because that type
		// builds no MenuControl.
		TXT = new int[][]{
				{PLAY + l, OPTIONS + l, HELP + l, ABOUT + l, EXIT + l},
				{PLAY + l, OPTIONS + l, HELP + l, ABOUT + l, MORE_GAMES + l, EXIT + l},
				{CONTINUE + l, GAME_MAP + l, IQ_SCORE + l, MAIN_MENU + l},
				{SOUND + l, RESET + l},
		};
	}
	
	public static int stateHandler = StateMachine.registerState(getStateCreator());
	
	// types of menus
	public static final byte TYPE_MAIN_MENU = 0;
	public static final byte TYPE_MAIN_MENU_MG = 1;
	public static final byte TYPE_FEATURES_MENU = 2;
	public static final byte TYPE_OPTIONS_MENU = 3;
	public static final byte TYPE_MORE_GAMES = 4;
	
	// texts of the options
	private static final int PLAY = 1142;
	private static final int OPTIONS = 1144;
	private static final int HELP = 1146;
	private static final int ABOUT = 1148;
	private static final int MORE_GAMES = 1150;
	private static final int EXIT = 1152;
	private static final int CONTINUE = 1154;
	private static final int GAME_MAP = 1156;
	private static final int IQ_SCORE = 1158;
	private static final int MAIN_MENU = 1160;
	private static final int SOUND = 1162;
	private static final int RESET = 1164;
	
	// indexes of background's items
	private final int MENU_BACK_IDX;
	
	// text to show in each menu
	private final int[][] TXT;
	
	// the games, in the order of General.MG_*
	private final int[] minigameStateHandlers = new int[]{ RoadBlocks.stateHandler, 
			ParkingEscape.stateHandler, 
			SkyMath.stateHandler,
			Sequence.stateHandler,
			Links.stateHandler,
			Labyrinth.stateHandler };
	
	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {
			public State getState() {
				return new Menu();
			}
		};
	}

	protected void setResourceHandler() {
		
		// Reads the static type, so the group matches the menu that goToMenu asked for.
		resourceHandler = type == TYPE_MORE_GAMES ? IGroup.GMG : IGroup.MENU; // menu resources handler
		
	}
	
	// currently active menu
	public static byte type;
	
	/**
	 * Null in more-games mode, which is why processEvent checks it before comparing events.
	 */
	MenuControl menu;
	
	public void entryState()
	{
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;
		
		// the progress is kept whenever the player comes back to a menu
		General.saveToRMS();
		
		RawAnimation bkgAniData = (RawAnimation)ResourceManager.getResourceItem(IAni.MENU_BACK);
		Rectangle bkgRect = bkgAniData.getControl(0, 0).getBounds();
		// Centres the background on the screen by half the size difference, as the game screens
		// do.
		int xOffset = (bkgRect.width - Utils.SCREEN_WIDTH)>>1;
		int yOffset = (bkgRect.height - Utils.SCREEN_HEIGHT)>>1;
		bkgRect.move(-xOffset, -yOffset);
		Animation bkgAni = new Animation(bkgAniData, bkgRect);
		
		parentControl.addChildControl(bkgAni);
		bkgAni.alignToParent(3, true);
		
		softBarControl.setFont(1075);
		softBarControl.setBackgroundColor(0xFFFFFFFF);
		
		if(type == TYPE_MORE_GAMES)
		{
			showMoreGames(bkgAniData.getControl(0, MENU_BACK_IDX).getBounds());
		}
		else
		{
			menu = new MenuControl(bkgAniData.getControl(0, MENU_BACK_IDX).getBounds(), TXT[type]);
			parentControl.addChildControl(menu);
			menu.alignToParent(3, true);
			menu.optionSelected.addProcessor(this);
			
			// The right soft button shows only for the features and options menus; the main menus
			// have none.
			setSoftButtons(1108 + GameMap.selLanguage, type >= TYPE_FEATURES_MENU ? 1098 + GameMap.selLanguage : -1);
		}
		
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
	}
	
	/**
	 * Shows the current "more games" entry: its picture, its text, and the key that opens its link.
	 */
	private void showMoreGames(Rectangle area)
	{
		Image picture = (Image)AMAMIDlet.gmg_images.elementAt(AMAMIDlet.GMG_CURRENT);
		SpriteControl pictureControl = new SpriteControl(new Rectangle(0, 0, picture.width, picture.height), picture);
		parentControl.addChildControl(pictureControl);
		pictureControl.bounds.align(1, area);
		// The picture is aligned across the area and then pinned to its top. The text label fills
		// the rest below: a 200-high area with an 80-high picture leaves 120 for the text.
		pictureControl.bounds.top = area.top;
		
		Font font = (Font)ResourceManager.getResourceItem(1073);
		Label text = new Label(new Rectangle(area.left, area.top + picture.height, area.width, area.height - picture.height),
				new AString((String)AMAMIDlet.texts.elementAt(AMAMIDlet.GMG_CURRENT)), font, Label.ALIGNMENT_DEFAULT);
		parentControl.addChildControl(text);
		
		setSoftButtons(1102 + GameMap.selLanguage, 1098 + GameMap.selLanguage);
	}
	
	public void processEvent(EventArgs args)
	{
		if(args.event == WindowManager.KEY_PRESSED_EVENT)
		{
			switch(args.keyCode)
			{
				case WindowManager.KEY_SOFT_RIGHT:
				{
					// Only the sub menus and the more-games page go back; a main menu ignores the
					// key. hasIGA chooses the main menu that includes the More games row.
					if(type >= TYPE_FEATURES_MENU)
						goToMenu(AMAMIDlet.hasIGA ? TYPE_MAIN_MENU_MG : TYPE_MAIN_MENU);
					break;
				}
				case WindowManager.KEY_SELECT:
				case WindowManager.KEY_SOFT_LEFT:
				{
					// On other menus, a selection reaches this state through menu.optionSelected
					// instead.
					if(type == TYPE_MORE_GAMES)
						Controller.platformRequest((String)AMAMIDlet.urls.elementAt(AMAMIDlet.GMG_CURRENT));
					break;
				}
				default:
					break;
			}
		}
		else if(menu != null && args.event == menu.optionSelected)
		{
			// Removing the language offset gives the base id that the switch matches: with
			// language 1, OPTIONS shows as 1145 and comes back as 1144.
			optionSelected(TXT[type][menu.getSelected()] - GameMap.selLanguage);
		}
	}
	
	private void optionSelected(int option)
	{
		switch(option)
		{
			case PLAY:
			case GAME_MAP:
				StateMachine.transitTo(GameMap.stateHandler, true);
				break;
			case OPTIONS:
				goToMenu(TYPE_OPTIONS_MENU);
				break;
			case HELP:
				TextScreen.showTextScreen(TextScreen.TYPE_HELP);
				break;
			case ABOUT:
				TextScreen.showTextScreen(TextScreen.TYPE_ABOUT);
				break;
			case MORE_GAMES:
				goToMenu(TYPE_MORE_GAMES);
				break;
			case EXIT:
				Controller.terminate = true;
				break;
			case CONTINUE:
				// Continue resumes the recorded mini-game only if one is recorded and resumeGame
				// succeeds. fromResume tells that game's state to keep its saved clock and status;
				// otherwise the map is shown.
				if(General.currentMinigame >= 0 && General.resumeGame(General.currentMinigame))
				{
					General.fromResume = true;
					StateMachine.transitTo(minigameStateHandlers[General.currentMinigame], true);
				}
				else
				{
					StateMachine.transitTo(GameMap.stateHandler, true);
				}
				break;
			case IQ_SCORE:
				StateMachine.transitTo(IQResult.stateHandler, true);
				break;
			case MAIN_MENU:
				goToMenu(AMAMIDlet.hasIGA ? TYPE_MAIN_MENU_MG : TYPE_MAIN_MENU);
				break;
			case SOUND:
				SoundsScreen.goToSoundsScreen(stateHandler);
				break;
			case RESET:
				ResetScreen.goToResetScreen(stateHandler);
				break;
			default:
				break;
		}
	}
	
	public static void goToMenu(byte _type)
	{
		// type must be set before transitTo, because setResourceHandler and entryState of the next
		// Menu read it.
		type = _type;
		StateMachine.transitTo(stateHandler, true);
	}
	
	public void disposeState()
	{
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
	}
	
}
