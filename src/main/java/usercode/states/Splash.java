/*
 * Runs the startup splash. It initialises General and loads saved data from the record store,
 * writing defaults first if loading fails. Then it lays out an animated background, two robot
 * animations, the title and a problem sprite. Any key, any pointer press, or the single timeout
 * all open the main menu, choosing the variant by AMAMIDlet.hasIGA. updateChildsBounds sets the
 * vertical position of both robots and runs again when the screen size changes.
 */
package usercode.states;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.media.SoundManager;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.Utils;

import resources.IAni;
import resources.IGroup;
import resources.ISnd;

import usercode.General;

public class Splash extends State {
	public static int stateHandler = StateMachine.registerState(getStateCreator());
	
	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {			
			public State getState() {
				return new Splash();
			}
		};
	}
	

	protected void setResourceHandler() {
		resourceHandler = IGroup.SPLASH;
	}
	
	private int TIMEOUT_SPLASH = 9000;

	private Timer timeoutTimer;
	
	private RawAnimation raw;
	private Animation ani;
	private Animation leftRobo;
	private Animation rightRobo;
	private Title title;
	private SpriteControl problem;
	
	public void entryState() {
		General.init();
		// When nothing saved can be loaded, defaults are saved and read back, so later states
		// start from stored values.
		if (!General.loadFromRMS()) {
			General.saveToRMS();
			General.loadFromRMS();
		}
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;
		
		// The soft bar is hidden on the next line, so the content area is stretched to the full
		// screen height.
		parentControl.bounds.height = Utils.SCREEN_HEIGHT;
		softBarControl.setVisible(false);
		
		raw = (RawAnimation)ResourceManager.getResourceItem(IAni.SPLASH_BKG);
		ani = new Animation(raw, raw.getControl(0, 0).getBounds());
		parentControl.addChildControl(ani);
		ani.alignToParent(3, true);
		
		Sprite robo = (Sprite)ResourceManager.getResourceItem(1058);
		leftRobo = new Animation((RawAnimation)ResourceManager.getResourceItem(IAni.LEFT_ROBOT),
				new Rectangle(0, 0, robo.getWidth(), robo.getHeight()));
		parentControl.addChildControl(leftRobo);
		leftRobo.alignToParent(6, true);
		
		robo = (Sprite)ResourceManager.getResourceItem(1059);
		rightRobo = new Animation((RawAnimation)ResourceManager.getResourceItem(IAni.RIGHT_ROBOT),
				new Rectangle(0, 0, robo.getWidth(), robo.getHeight()));
		parentControl.addChildControl(rightRobo);
		rightRobo.alignToParent(10, true);
		
		title = new Title(new Rectangle(0, 0, Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT));
		parentControl.addChildControl(title);
		title.alignToParent(20, true);
		
		Sprite problemSprite = ResourceManager.getSprite(1061);
		problem = new SpriteControl(new Rectangle(0,0, problemSprite.width, problemSprite.height), problemSprite);
		parentControl.addChildControl(problem);
		problem.alignToParent(33, true);
		
		// The robots can only be positioned once the title exists, because their offset depends on
		// the title's height.
		updateChildsBounds(Utils.SCREEN_WIDTH);

		// The timer is built with TIMEOUT_SPLASH and false; its tick opens the menu just as a key
		// press would.
		timeoutTimer = new Timer(TIMEOUT_SPLASH, false);
		timeoutTimer.tickEvent.addProcessor(this);
		timeoutTimer.start();

		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		WindowManager.registerToPointerEvents(this);

		SoundManager.playSound(ISnd.IQ_THEME_SONG, -1);
	}
	
	public void processEvent(EventArgs args) {
		if(args.event == WindowManager.KEY_PRESSED_EVENT) {
			switch(args.keyCode) {
				// Only a default branch is present, so every key leads to the menu.
				default:
					Menu.goToMenu(AMAMIDlet.hasIGA ? Menu.TYPE_MAIN_MENU_MG : Menu.TYPE_MAIN_MENU);
					break;
			}
		} else if(args.event == WindowManager.POINTER_PRESSED_EVENT) {
			Menu.goToMenu(AMAMIDlet.hasIGA ? Menu.TYPE_MAIN_MENU_MG : Menu.TYPE_MAIN_MENU);
		
		} else if(args.event == timeoutTimer.tickEvent) {
			Menu.goToMenu(AMAMIDlet.hasIGA ? Menu.TYPE_MAIN_MENU_MG : Menu.TYPE_MAIN_MENU);
		}
	}
	
	public void screenSizeChanged(Rectangle oldRect, Rectangle newRect) {
		super.screenSizeChanged(oldRect, newRect);
		parentControl.bounds.height = Utils.SCREEN_HEIGHT;
		updateChildsBounds(newRect.width);
	}
	
	/**
	 * Update childs bounds for new screen size
	 */
	public void updateChildsBounds(int newRectWidth) {
		title.updateChildsBounds(newRectWidth);
		// Places a robot in the middle of the space below the title; with parent 320, title 100
		// and robot 80 the offset is 100 + (140 >> 1) = 170.
		int yOffset = title.bounds.height + ((parentControl.bounds.height - title.bounds.height - leftRobo.bounds.height) >> 1);
		leftRobo.bounds.moveTo(leftRobo.bounds.left, yOffset);
		yOffset = title.bounds.height + ((parentControl.bounds.height - title.bounds.height - rightRobo.bounds.height) >> 1);
		rightRobo.bounds.moveTo(rightRobo.bounds.left, yOffset);
		
	}

	/**
	 * Releases the timer and both input registrations made in entryState.
	 */
	public void disposeState() {
		timeoutTimer.kill();
		timeoutTimer = null;
		
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.unregisterFromPointerEvents(this);
	}
}
