/*
 * Shows a modal intro or round popup for the mini-games. Callers use one of the static ShowPopup
 * overloads, which store the next state, text, type and optional icon list in static fields and
 * then switch to this state; entryState reads those fields to build the content. For most types
 * the content is a scrolling Label. Roadblocks and labyrinth intros use an ImageTextControl built
 * from icons and labels. Scroll arrows appear only when the content can scroll. Their pressed look
 * is reset by a short timer, and the popup leaves to nextStateHandler after one or two selects.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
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
import usercode.controls.ImageTextControl;

public class Popup extends State
{

	public Popup()
	{
		ICON_IDX = 3;
		TEXT_RECT_IDX = 4;
		// Icon sprite ids indexed by the TYPE_ constants 0 to 5, in order from parking to sky
		// math.
		MINIGAME_ICONS = new int[]{645, 643, 644, 646, 647, 648};
		ARROW_CHANGE_TIME = 200;
		scrollDirection = DIRECTION_NONE;
	}

	public static int stateHandler = StateMachine.registerState(getStateCreator());
	private final int ICON_IDX;
	private final int TEXT_RECT_IDX;
	private final int[] MINIGAME_ICONS;

	public static final int TYPE_PARKING_MG = 0;
	public static final int TYPE_LABYRINTH_MG = 1;
	public static final int TYPE_LINKS_MG = 2;
	public static final int TYPE_ROADBLOCKS_MG = 3;
	public static final int TYPE_SEQUENCE_MG = 4;
	public static final int TYPE_SKYMATH_MG = 5;
	public static final int TYPE_ROUND = 6;
	
	private final int ARROW_CHANGE_TIME;
	private Animation ani;
	private Label introText;
	private ImageTextControl introImgText;
	private SpriteControl uArrow;
	private SpriteControl dArrow;
	private Timer arrowTimer;
	/**
	 * These are static because the state builder returns a new Popup instance, so ShowPopup has to
	 * pass its parameters to that instance through class fields.
	 */
	private static int type;
	private static int textId;
	private static int nextStateHandler;
	private static int[] icons;
	private static AString[] labels;
	private static boolean isRoundType;
	
	
	public static IStateBuilder getStateCreator()
	{
		return new IStateBuilder() {

			public State getState()
			{
				return new usercode.states.Popup();
			}
		};
	}

	@Override
	protected void setResourceHandler()
	{
		resourceHandler = IGroup.POPUP;
	}
	private RawAnimation raw;

	@Override
	public void entryState()
	{
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;

		//Load background sprite		
		SpriteControl bkg = new SpriteControl(Utils.screenBounds,
				ResourceManager.getSprite(660));
		parentControl.addChildControl(bkg);

		//Load animation that contains the different parts of the Popup
		raw = ((RawAnimation) (ResourceManager.getResourceItem(IAni.POPUP)));

		// Works out the right and bottom edges of all controls in frame 0, so the animation's
		// rectangle, anchored at (0, 0), covers every part of the popup.
		int right = 0;
		int bottom = 0;
		int controlsCount = raw.getControlsCount(0);
		for (int i = 0; i < controlsCount; i++){
			Rectangle controlBounds = raw.getControl(0, i).getBounds();
			if (right < controlBounds.getRight()){
				right = controlBounds.getRight();
			}
			if (bottom < controlBounds.getBottom()){
				bottom = controlBounds.getBottom();
			}
		}

		ani = new Animation(raw, new Rectangle(0, 0, right, bottom));
		Sprite minigameIcon = ResourceManager.getSprite(MINIGAME_ICONS[type]);
		// The type's icon is written into control ICON_IDX of the loaded RawAnimation resource
		// itself, not into a copy made here.
		raw.getControl(0, ICON_IDX).setSprite(minigameIcon);

		//Add different labels according to the type of the popup
		if(type == Popup.TYPE_PARKING_MG || type == Popup.TYPE_SEQUENCE_MG ||
				type == Popup.TYPE_SKYMATH_MG || type == Popup.TYPE_LINKS_MG)
		{
			// Round captions use font 1075 and intro texts use font 1073. In both cases the arrows
			// are added only when the label has a non-zero scroll range.
			if(isRoundType)
			{
				introText = new Label(raw.getControl(0,TEXT_RECT_IDX).getBounds(),				// Coordenates of the Label.
					ResourceManager.getString(textId),											//Text
					(Font) ResourceManager.getResourceItem(1075), 				//Font
					18);									//Alignment
	
				ani.addChildControl(introText);
				hideArrows();
				if(introText.getScrollRange() != 0)
					addArrows();
			}
			else
			{
				introText = new Label(raw.getControl(0,TEXT_RECT_IDX).getBounds(),			// Coordenates of the Label.
					ResourceManager.getString(textId), 										//Text
					(Font) ResourceManager.getResourceItem(1073), 			//Font
					18);									//Alignment
	
				ani.addChildControl(introText);
	
				if(introText.getScrollRange() != 0)
					addArrows();
			}
		}
		else if(type == Popup.TYPE_ROADBLOCKS_MG || type == Popup.TYPE_LABYRINTH_MG)
		{
			if(isRoundType)
			{
				introText = new Label(raw.getControl(0,TEXT_RECT_IDX).getBounds(),				// Coordenates of the Label.
					ResourceManager.getString(textId),											//Text
					(Font) ResourceManager.getResourceItem(1075), 				//Font
					18);									//Alignment
	
				ani.addChildControl(introText);
				hideArrows();
				if(introText.getScrollRange() != 0)
					addArrows();
				
			}
			else
			{
				// Non-round roadblocks and labyrinth popups show the icon and label arrays passed
				// to the third ShowPopup overload, not textId.
				introImgText = new ImageTextControl(raw.getControl(0, TEXT_RECT_IDX).getBounds(), icons, labels);
				ani.addChildControl(introImgText);
				
				if(introImgText.isScrollable())
					addArrows();
			}
		}

		parentControl.addChildControl(ani);
		ani.alignToParent(3, true);
		softBarControl.setLabels(1102 + GameMap.selLanguage, -1);
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		WindowManager.KEY_REPEATED_EVENT.addProcessor(this);
		WindowManager.registerToPointerEvents(this);

	}

	public void processEvent(EventArgs args)
	{
		if (args.event == WindowManager.KEY_PRESSED_EVENT||
				args.event == WindowManager.KEY_REPEATED_EVENT)
		{
			switch (args.keyCode)
			{
				case WindowManager.KEY_DOWN:
					// Scrolling goes to introText for the text-based types and to introImgText
					// otherwise, and each scroll also shows the pressed arrow.
					if(type != Popup.TYPE_ROADBLOCKS_MG && type != Popup.TYPE_LABYRINTH_MG && introText != null)
					{
						introText.scrollDown();
						introText.invalidate();
						updateArrows(WindowManager.KEY_DOWN, true);
					}
					else if(introImgText != null)
					{
						introImgText.scrollDown();
						introImgText.invalidate();
						updateArrows(WindowManager.KEY_DOWN, true);
					}
					break;
				case WindowManager.KEY_UP:
					if(type != Popup.TYPE_ROADBLOCKS_MG && type != Popup.TYPE_LABYRINTH_MG && introText != null)
					{
						introText.scrollUp();
						introText.invalidate();
						updateArrows(WindowManager.KEY_UP, true);
					}
					else if(introImgText != null)
					{
						introImgText.scrollUp();
						introImgText.invalidate();
						updateArrows(WindowManager.KEY_UP, true);
					}
					break;
				case WindowManager.KEY_SELECT:
				case WindowManager.KEY_SOFT_LEFT:
					// On the first select of an intro popup, the current round of that mini-game
					// is looked up. Types with no round counter here (labyrinth, links) get -1 and
					// leave at once. Otherwise the intro is hidden and replaced in place by round
					// caption 1176 plus the round (for example, parking round 2 uses 1176+2), and
					// isRoundType is set so that the next select leaves.
					if(!isRoundType)
					{
						int round = 0;
						switch (type)
						{
							case Popup.TYPE_PARKING_MG:
								round = General.peRound;
								break;
							case Popup.TYPE_SEQUENCE_MG:
								round = General.seRound;
								break;
							case Popup.TYPE_SKYMATH_MG:
								round = General.smRound;
								break;
							case Popup.TYPE_ROADBLOCKS_MG:
								round = General.rbRound;
								break;
							default:
								round = -1;
								break;
						}
						
						if(round == -1)
							StateMachine.transitTo(nextStateHandler, true);
						else
						{
							if(introImgText != null)
								introImgText.setVisible(false);
							else if (introText != null)
								introText.setVisible(false);
							
							Label roundText = new Label(raw.getControl(0,TEXT_RECT_IDX).getBounds(),	// Coordenates of the Label.
							ResourceManager.getString(1176 + round),		//Text
							(Font) ResourceManager.getResourceItem(1075), 				//Font
							18);									//Alignment

							ani.addChildControl(roundText);
							isRoundType = true;
							hideArrows();
							
						}
					}
					else
					{
						StateMachine.transitTo(nextStateHandler, true);
					}
					break;
				default:
					break;
			}
		}
		else if(args.event == WindowManager.POINTER_DRAGGED_EVENT)
		{
			// A drag inside a scrollable text restarts the arrow timer and clears the direction,
			// so this drag chooses it again. If the text cannot scroll, the event is dropped,
			// which also keeps arrowTimer from being used when addArrows never created it.
			if(introText != null)
			{
				for(int i=0; i<introText.getNumberOfLines(); i++)
				{
					Rectangle lineRect = introText.bounds;
					if(lineRect.contains(args.pointerX,args.pointerY))
					{
						if(i == introText.getNumberOfLines()) 
							break;
						else if(introText.getScrollRange() == 0)
							return;

						arrowTimer.start();
						scrollDirection = DIRECTION_NONE;
					}
				}
			}
			else if(introImgText != null)
			{
				for(int i=0; i<introImgText.bounds.height; i++)
				{
					Rectangle lineRect = introImgText.bounds;
					if(lineRect.contains(args.pointerX,args.pointerY))
					{
						if(i == introImgText.toString().length()) 
							break;
						else if(!introImgText.isScrollable())
							return;
						
						arrowTimer.start();
						scrollDirection = DIRECTION_NONE;
					}
				}
			}
			
			// The first drag event's vertical sign fixes the direction: positive dy means DOWN.
			// With DOWN, a downward drag scrolls the content up, so the text follows the finger.
			// With UP, every drag event scrolls down.
			if(scrollDirection == DIRECTION_NONE)
				scrollDirection =  (args.pointerDragDifY > 0)?DIRECTION_DOWN:DIRECTION_UP;
			
			if(args.pointerDragDifY > 0 && scrollDirection == DIRECTION_DOWN)
			{
				if(type != Popup.TYPE_ROADBLOCKS_MG && type != Popup.TYPE_LABYRINTH_MG && introText != null) 
				{
					introText.scrollUp();
					introText.invalidate();
				}
				else if(introImgText != null)
				{
					introImgText.scrollUp();
					introImgText.invalidate();
				}
				updateArrows(WindowManager.KEY_DOWN, true);

			}
			else if(scrollDirection == DIRECTION_UP)
			{
				if(type != Popup.TYPE_ROADBLOCKS_MG && type != Popup.TYPE_LABYRINTH_MG && introText != null) 
				{
					introText.scrollDown();
					introText.invalidate();
				}
				else if(introImgText != null)
				{
					introImgText.scrollDown();
					introImgText.invalidate();
				}
				updateArrows(WindowManager.KEY_UP, true);
			}
		}
		else if(arrowTimer != null && args.event == arrowTimer.tickEvent)
		{
			updateArrows(0, false);
		}
	}
	
	/**
	 * The isRoundType flag is cleared, so the popup opens as an intro and the first select may
	 * switch it to the round caption.
	 */
	public static void ShowPopup(int nextState, int txtId, int _type)
	{
		nextStateHandler = nextState;
		textId = txtId;
		type = _type;
		isRoundType = false;
		
		StateMachine.transitTo(stateHandler, false);
	}
	
	/**
	 * Passing true opens the round caption directly, so a single select leaves.
	 */
	public static void ShowPopup(int nextState, int txtId, int _type, boolean isRound)
	{
		nextStateHandler = nextState;
		textId = txtId;
		type = _type;
		isRoundType = isRound;
		
		StateMachine.transitTo(stateHandler, false);
	}
	
	/**
	 * Only the icon and label arrays are stored, and textId is left unchanged; types other than
	 * roadblocks and labyrinth still read textId in entryState.
	 */
	public static void ShowPopup(int nextState, int[] iconIdx, AString[] labelTexts, int _type)
	{
		nextStateHandler = nextState;
		type = _type;
		icons = iconIdx;
		labels = labelTexts;
		isRoundType = false;
		
		StateMachine.transitTo(stateHandler, false);
	}
	
	private void addArrows()
	{
		Sprite upArrow = ResourceManager.getSprite(565);
		Sprite downArrow = ResourceManager.getSprite(567);
		
		// Both arrows are centred horizontally using the up sprite's size. The up arrow sits 20
		// pixels above the popup's middle and the down arrow at its bottom.
		uArrow = new SpriteControl(new Rectangle((ani.bounds.width - upArrow.width) >> 1, (ani.bounds.height/2) - 20, upArrow.getWidth() ,upArrow.getHeight()),upArrow);
		dArrow = new SpriteControl(new Rectangle((ani.bounds.width - upArrow.width) >> 1, ani.bounds.height - upArrow.height,upArrow.getWidth() , upArrow.getHeight()),downArrow);
		
		ani.addChildControl(uArrow);
		ani.addChildControl(dArrow);
		
		// The timer is created here, so it exists only when the content can scroll.
		arrowTimer = new Timer(ARROW_CHANGE_TIME , false);
		arrowTimer.tickEvent.addProcessor(this);
	}
	
	private void hideArrows()
	{
		if(uArrow != null)
			uArrow.setVisible(false);
		if(dArrow != null)
			dArrow.setVisible(false);
	}
	
	/**
	 * Kills the arrow timer if one was created, then runs the base disposal and removes the key,
	 * repeat and pointer subscriptions made in entryState.
	 */
	public  void disposeState()
	{
		if(arrowTimer != null){
			arrowTimer.kill();
			arrowTimer = null;
		}
		super.disposeState();
		
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.KEY_REPEATED_EVENT.removeProcessor(this);
		WindowManager.unregisterFromPointerEvents(this);
	}
	/**
	 * Drag direction states: NONE means the next drag event chooses UP or DOWN.
	 */
	private final byte DIRECTION_NONE = -1;
	private final byte DIRECTION_UP = 0;
	private final byte DIRECTION_DOWN = 1;
	private byte scrollDirection = DIRECTION_NONE;
	
	/**
	 * Has no effect when the content cannot scroll, which also covers the case where the arrows
	 * and timer were never created. A press starts the timer and swaps in the pressed sprite (564
	 * up, 566 down); a timer tick restores both normal sprites (565, 567).
	 */
	private void updateArrows(int key, boolean pressed)
	{
		if(introText != null && introText.getScrollRange() == 0)
			return;
		if(introImgText != null && !introImgText.isScrollable())
			return;
		
		if(pressed)
		{
			arrowTimer.start();
			if(key == WindowManager.KEY_UP)
			{
				uArrow.sprite = ResourceManager.getSprite(564);
			}
			else if (key == WindowManager.KEY_DOWN)
			{
				dArrow.sprite = ResourceManager.getSprite(566);
			}
		}
		else
		{
			uArrow.sprite = ResourceManager.getSprite(565);
			dArrow.sprite = ResourceManager.getSprite(567);
		}
		parentControl.invalidate();
	}
}
