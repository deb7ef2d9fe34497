/*
 * Runs a sliding-ball puzzle on a level animation: loadLevel sorts the level's pieces into bricks,
 * glass, teleports, blinking squares and one goal, and finds the ball's start. A key press or
 * joystick action picks a direction, and the ball then slides each frame through update until
 * check reports that something stopped it. processEvent also serves three timers that play the
 * glass-break frames, blink the squares and cycle the teleport sprites. Ball position, direction,
 * moving flag and broken glass are mirrored into General.rbResumeStatus so the constructor can
 * restore a game. winEvent and looseEvent report the outcome, and dispose stops the timers and
 * listeners.
 */
package usercode.controls;

import com.garsazo.engine.Controller;
import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.IUpdateListener;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.Control;
import com.garsazo.utils.Utils;

import usercode.General;

public class RoadBlocksControl extends Control implements IEventProcessor,
		IUpdateListener {
	/**
	 * Direction codes: direction / 2 picks the ball sprite row (DOWN and UP share row 0, RIGHT and
	 * LEFT row 1), and direction % 2 picks forward or backward frame stepping.
	 */
	final private byte DOWN = 0;
	final private byte UP = 1;
	final private byte LEFT = 3;
	final private byte RIGHT = 2;
	final private byte STEP = 1;

	/**
	 * Speed is PPS * elapsed / FACTOR in integer pixels, so 50 ms gives 750 / 100 = 7 pixels, and
	 * under 7 ms gives 0.
	 */
	final private byte PPS = 15;
	final private byte FACTOR = 100;

	final private byte TYPE_BRICK = 0;
	final private byte TYPE_FINAL = 1;
	final private byte TYPE_GLASS = 2;
	final private byte TYPE_TELEPORT = 3;
	final private byte TYPE_SPASMODIC_SQUARE = 4;
	final private int EXPLOSION_TIME = 100;
	final private int SPASM_TIME = 1000;

	/**
	 * Slots of General.rbResumeStatus; from slot 4 on, the array holds indexes of broken glass
	 * controls, ended by a 0 entry.
	 */
	final private int BALL_LEFT = 0;
	final private int BALL_TOP = 1;
	final private int DIRECTION = 2;
	final private int IS_MOVING = 3;

	/**
	 * Pre-incremented before each write in the break handler, so the first broken glass goes to
	 * slot 4, where the constructor's restore loop starts reading.
	 */
	private int resumeGlassBrokenIndex = 3;// we have to know where to
											// start storing glass
											// indexes in the resume table!

	public Event winEvent;

	public Event looseEvent;

	private int[][] ballSprites = { { 712, 713, 714, 715, 716, 717, 718,
			719, 720, 721, 722, 723, 724, 725, 726, 727, 728, 729, 730 },
			{ 732, 733, 734, 735, 736, 737, 738, 739, 740, 741, 742, 743,
					744, 745, 746, 747, 748, 749, 750 } };

	private int[] teleportSprites = { 752, 753, 754, 755, 756, 757, 758, 759 };
	private byte teleportSpriteIndex = 0;

	private byte ballSpriteIndex = 0;
	/**
	 * Static, so it is shared by every instance of this control.
	 */
	public static boolean isMoving;
	private int direction;

	private Rectangle ball;
	private Rectangle clip;
	private RawAnimation levelRawAni;
	private Timer breakTimer;
	private Timer spasmodicTimer;
	private Timer teleportTimer;

	private AnimationControl[] teleportControls = new AnimationControl[2];

	private Rectangle[] itemBounds;
	private byte[] itemTypes;
	private byte[] teleports = new byte[2];

	private byte finalDirection;
	private int level;

	private int resetPosX;
	private int resetPosY;

	/**
	 * Replaced in the constructor by the offset between the active area and this control's bounds,
	 * which turns level coordinates into the coordinates held in itemBounds.
	 */
	private int xOffset = Utils.activeBounds.left;
	private int yOffset = Utils.activeBounds.top;

	private int breakGlassSpriteIndex;
	private byte breakGlassControlIndex;
	/**
	 * Holds up to 10 blinking-square control indexes; a 0 entry marks the end of the list.
	 */
	private byte[] spasmodicSquareControls = new byte[10];
	private boolean visible;

	private int snapXOffset = 0;
	private int snapYOffset = 0;

	private int joystickType = 0;
	public int offset;

	public RoadBlocksControl(Rectangle bounds, int levelAni, boolean resume) {
		super(bounds);

		level = levelAni;

		winEvent = new Event();
		looseEvent = new Event();

		// Must be set before loadLevel, which moves every item's bounds and the ball start by
		// these offsets.
		xOffset = Utils.activeBounds.left - bounds.left;
		yOffset = Utils.activeBounds.top - bounds.top;

		loadLevel(level);

		if (resume) {
			ball.moveTo(General.rbResumeStatus[BALL_LEFT],
					General.rbResumeStatus[BALL_TOP]);
			direction = General.rbResumeStatus[DIRECTION];
			isMoving = General.rbResumeStatus[IS_MOVING] == 0 ? false : true;
			// Broken glass is restored by nulling its bounds, so collision checks skip it, and
			// hiding its control; resumeGlassBrokenIndex is advanced so later breaks append after
			// the restored ones.
			for (int i = 4; i < General.rbResumeStatus.length; i++) {
				if (General.rbResumeStatus[i] == 0)
					break;
				itemBounds[General.rbResumeStatus[i]] = null;
				resumeGlassBrokenIndex = i;
				levelRawAni.getControl(0, General.rbResumeStatus[i])
						.setVisible(false);
			}
			// A ball saved mid-slide restarts sliding at once.
			if (isMoving)
				Controller.addUpdateListener(this);
		}

		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);

	}

	public void loadLevel(int levelAni) {
		byte j = 0;
		byte k = 0;
		// Only type-0 controls of frame 0 take part in play; each is classified by its resource
		// ref, and refs not matched get no bounds and so never collide.
		ResourceManager.LoadResource(levelAni);

		Sprite ballSprite = (Sprite) ResourceManager
				.getResourceItem(ballSprites[0][0]);
		ball = new Rectangle(0, 0, ballSprite.getWidth(), ballSprite
				.getHeight());

		levelRawAni = RawAnimation.createCopy((RawAnimation) ResourceManager
				.getResourceItem(levelAni));

		// Arrays are indexed by control index, so itemBounds[i] and itemTypes[i] describe control
		// i of frame 0.
		itemBounds = new Rectangle[levelRawAni.refsIndex.length];
		itemTypes = new byte[levelRawAni.refsIndex.length];
		for (byte i = 0; i < levelRawAni.refsIndex.length; i++) {
			AnimationControl control = levelRawAni.getControl(0, i);

			if (control == null)
				continue;

			if (control.getType() == 0) {
				if (levelRawAni.refsIndex[i] != 699
						&& levelRawAni.refsIndex[i] != 700
						&& levelRawAni.refsIndex[i] != 701
						&& levelRawAni.refsIndex[i] != 702) {
					// Each of the four goal refs sets which direction the ball must be moving in
					// to win.
					if (levelRawAni.refsIndex[i] == 703
							|| levelRawAni.refsIndex[i] == 704
							|| levelRawAni.refsIndex[i] == 705
							|| levelRawAni.refsIndex[i] == 706) {
						itemBounds[i] = new Rectangle(control.getBounds());
						itemTypes[i] = TYPE_FINAL;
						switch (levelRawAni.refsIndex[i]) {
						case 703:
							finalDirection = UP;
							break;
						case 704:
							finalDirection = RIGHT;
							break;
						case 705:
							finalDirection = LEFT;
							break;
						case 706:
							finalDirection = DOWN;
							break;
						}
					} else {
						if (levelRawAni.refsIndex[i] == 752) {
							itemBounds[i] = new Rectangle(control.getBounds());
							itemTypes[i] = TYPE_TELEPORT;
							// j counts teleports; only two fit, and check sends the ball from one
							// to the other.
							teleports[j] = i;
							teleportControls[j++] = levelRawAni
									.getControl(0, i);
						} else if (levelRawAni.refsIndex[i] == 710) {
							itemBounds[i] = new Rectangle(control.getBounds());
							itemTypes[i] = TYPE_GLASS;
						} else if (levelRawAni.refsIndex[i] == 751) {
							itemBounds[i] = new Rectangle(control.getBounds());
							itemTypes[i] = TYPE_SPASMODIC_SQUARE;
							spasmodicSquareControls[k++] = i;
						} else if (levelRawAni.refsIndex[i] >= 712
								&& levelRawAni.refsIndex[i] <= 750) {
							// A ball frame placed in the level marks the start position; it is
							// recorded for reset() and hidden because paint draws the ball itself.
							reset(xOffset + control.getLeft(), yOffset
									+ control.getTop());
							control.setVisible(false);
						}
					}
				} else {
					itemBounds[i] = new Rectangle(control.getBounds());
					itemTypes[i] = TYPE_BRICK;
				}
				if (itemBounds[i] != null) {
					itemBounds[i].move(xOffset, yOffset);
				}
			}
		}

		Animation ani = new Animation(levelRawAni, Utils.activeBounds);
		ani.start(0, Animation.FORWARD, Animation.ONCE);

		// Index 0 in slot 0 means no blinking square or teleport was found, so their timers are
		// not started.
		if (spasmodicSquareControls[0] > 0) {
			spasmodicTimer = new Timer(SPASM_TIME, true);
			spasmodicTimer.tickEvent.addProcessor(this);
			spasmodicTimer.start();
		}

		if (teleports[0] > 0) {
			teleportTimer = new Timer(EXPLOSION_TIME, true);
			teleportTimer.tickEvent.addProcessor(this);
			teleportTimer.start();
		}
		addChildControl(ani);
	}

	public void paint() {
		// The sprite row follows the axis of motion and ballSpriteIndex gives the rolling frame.
		PaintHandler.drawSprite(
				(Sprite) ResourceManager.getResourceItem(ballSprites[direction / 2][ballSpriteIndex]),
				ball.left, ball.top);
	}

	public void processEvent(EventArgs args) {
		if (args.event == WindowManager.KEY_PRESSED_EVENT) {
			// Input is ignored while the ball slides, so a direction can only be chosen from rest.
			if (!isMoving) {
				switch (args.keyCode) {
				case WindowManager.KEY_RIGHT:
					direction = RIGHT;
					break;
				case WindowManager.KEY_LEFT:
					direction = LEFT;
					break;
				case WindowManager.KEY_DOWN:
					direction = DOWN;
					break;
				case WindowManager.KEY_UP:
					direction = UP;
					break;
				default:
					return;
				}

				isMoving = true;
				Controller.addUpdateListener(this);
				General.rbResumeStatus[DIRECTION] = direction;
				General.rbResumeStatus[IS_MOVING] = 1;
			}
		} else if (breakTimer != null && args.event == breakTimer.tickEvent) {
			// breakGlass starts the index at 707, so frames 707 and 708 play, one per tick, and
			// the tick that reaches 709 hides the glass and ends the break.
			if (breakGlassSpriteIndex < 709) {
				Sprite sp = (Sprite) ResourceManager
						.getResourceItem(breakGlassSpriteIndex++);
				AnimationControl explosion = levelRawAni.getControl(0,
						breakGlassControlIndex);
				explosion.setSprite(sp);
				// Centers the explosion frame over the glass, subtracting the offsets because
				// control positions are in level coordinates while itemBounds are not.
				explosion.setTop((-yOffset) + itemBounds[breakGlassControlIndex].top
						- ((explosion.getHeight() - itemBounds[breakGlassControlIndex].height) >> 1));
				explosion.setLeft((-xOffset) + itemBounds[breakGlassControlIndex].left
						- ((explosion.getWidth() - itemBounds[breakGlassControlIndex].width) >> 1));
			} else {
				levelRawAni.getControl(0, breakGlassControlIndex)
						.setVisible(false);
				itemBounds[breakGlassControlIndex] = null;
				breakTimer.kill();
				breakTimer = null;
				// The ball stopped when it hit the glass, so the saved state is set to at rest
				// along with the new broken index.
				General.rbResumeStatus[IS_MOVING] = 0;
				General.rbResumeStatus[++resumeGlassBrokenIndex] = breakGlassControlIndex;
			}
			invalidate();
		} else if (spasmodicTimer != null
				&& args.event == spasmodicTimer.tickEvent) {
			visible = !visible;
			spasmSquares(visible);
			invalidate();
		} else if (teleportTimer != null
				&& args.event == teleportTimer.tickEvent) {
			// The index runs past the array length by one before wrapping; the modulo keeps both
			// lookups in range.
			if (++teleportSpriteIndex > teleportSprites.length)
				teleportSpriteIndex = 0;
			// The two teleports show frames half a cycle apart: with 8 frames, the first is 4
			// ahead of the second.
			teleportControls[0].setSprite(ResourceManager
					.getSprite(teleportSprites[((teleportSpriteIndex
							+ (teleportSprites.length >> 1)) % teleportSprites.length)]));
			teleportControls[1].setSprite(ResourceManager
					.getSprite(teleportSprites[teleportSpriteIndex
							% teleportSprites.length]));
			invalidate();
		}
	}

	public void update(int elapsed) {
		offset = PPS * elapsed / FACTOR;
		// clip starts as the old ball area and is grown to the new one, so only the swept region
		// is repainted.
		clip = new Rectangle(ball);
		// check may itself move the ball, snapping it against an obstacle or placing it at a
		// teleport exit, before the offset is applied below.
		isMoving = check(direction, offset);

		General.rbResumeStatus[IS_MOVING] = isMoving ? 1 : 0;
		General.rbResumeStatus[BALL_LEFT] = ball.left;
		General.rbResumeStatus[BALL_TOP] = ball.top;

		if (isMoving) {
			switch (direction) {
			case DOWN:
				ball.move(0, offset);
				break;
			case UP:
				ball.move(0, -offset);
				break;
			case RIGHT:
				ball.move(offset, 0);
				break;
			case LEFT:
				ball.move(-offset, 0);
				break;
			}

			// Even directions step frames forward, odd ones backward; adding the row length keeps
			// the sum non-negative, e.g. length 19, index 2, offset 3 moving UP gives (19 + 2 - 3)
			// % 19 = 18.
			ballSpriteIndex = (byte) (((direction % 2 == 0) ? (ballSpriteIndex + offset)
					: (ballSprites[direction / 2].length + ballSpriteIndex - offset)) % ballSprites[direction / 2].length);
			ballSpriteIndex = (byte) Utils.abs(ballSpriteIndex);
		} else
			Controller.removeUpdateListener(this);

		clip.expand(ball);
		invalidate(clip);
	}

	/**
	 * Records the position as both the ball's place and the target of the public reset().
	 */
	private void reset(int left, int top) {
		ball.left = left;
		resetPosX = left;
		ball.top = top;
		resetPosY = top;
	}

	public void reset() {
		ball.left = resetPosX;
		ball.top = resetPosY;
		General.rbResumeStatus[BALL_LEFT] = ball.left;
		General.rbResumeStatus[BALL_TOP] = ball.top;
		invalidate();
	}

	/**
	 * Dead only when the rectangle lies fully outside the screen on some side; the lose event
	 * carries a copy of the ball and its direction.
	 */
	private boolean isDead(Rectangle rect) {
		if (rect.top + rect.height < 0
				|| rect.top > Utils.screenBounds.height
				|| rect.left + rect.width < 0
				|| rect.left > Utils.screenBounds.width) {
			System.out.println("You're DEAD! top:" + rect.top + " left:"
					+ rect.left);
			invalidate();
			isMoving = false;
			looseEvent.args.info = new Object[] { new Rectangle(ball),
					new Integer(direction) };
			looseEvent.raise();
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the ball keeps moving this frame; the first item the ball would hit decides
	 * the result and the rest are not checked.
	 */
	private boolean check(int dir, int offset) {
		if (isDead(ball))
			return false;

		for (int i = 0; i < itemBounds.length; i++) {
			rectTouch(ball, itemBounds[i], dir, offset);
			if (snapXOffset != 0 || snapYOffset != 0) {
				switch (itemTypes[i]) {
				case TYPE_TELEPORT:
					System.out.println("spooooof!");
					// the ball leaves through the other teleport of the pair
					switch (direction) {
					case DOWN:
						// The ball leaves the partner teleport on the side it was travelling
						// toward, centered on it across the travel axis; returning true lets
						// update still apply the move.
						ball.centerHorizontally(itemBounds[i == teleports[0] ? teleports[1]
								: teleports[0]], false);
						ball.top = itemBounds[i == teleports[0] ? teleports[1]
								: teleports[0]].top
								+ itemBounds[i == teleports[0] ? teleports[1]
										: teleports[0]].height;
						break;
					case UP:
						ball.centerHorizontally(itemBounds[i == teleports[0] ? teleports[1]
								: teleports[0]], false);
						ball.top = itemBounds[i == teleports[0] ? teleports[1]
								: teleports[0]].top
								- ball.height;
						break;
					case RIGHT:
						ball.centerVertically(itemBounds[i == teleports[0] ? teleports[1]
								: teleports[0]], false);
						ball.left = itemBounds[i == teleports[0] ? teleports[1]
								: teleports[0]].left
								+ itemBounds[i == teleports[0] ? teleports[1]
										: teleports[0]].width;
						break;
					case LEFT:
						ball.centerVertically(itemBounds[i == teleports[0] ? teleports[1]
								: teleports[0]], false);
						ball.left = itemBounds[i == teleports[0] ? teleports[1]
								: teleports[0]].left
								- ball.width;
						break;
					}
					return true;
				case TYPE_SPASMODIC_SQUARE:
					// A visible blinking square blocks like a brick; a hidden one lets the ball
					// pass and pauses blinking so it cannot reappear over the ball.
					if (levelRawAni.getControl(0, i).getVisible()) {
						ball.move(snapXOffset, snapYOffset);
						return false;
					} else {
						if (spasmodicTimer.isActive())
							spasmodicTimer.pause();
						return true;
					}
				case TYPE_GLASS:
					// While a break is still playing, another glass hit just stops the ball
					// without starting a second break.
					if (breakTimer == null || !breakTimer.isActive()) {
						ball.move(snapXOffset, snapYOffset);
						breakGlass((byte) i);
						breakTimer = new Timer(EXPLOSION_TIME, true);
						breakTimer.tickEvent.addProcessor(this);
						breakTimer.start();
					}
					return false;
				case TYPE_BRICK:
					ball.move(snapXOffset, snapYOffset);
					return false;
				case TYPE_FINAL:
					// Reaching the goal from the wrong direction only stops the ball; a win
					// centers it and stops further key input.
					if (finalDirection == direction) {
						System.out.println("you win!");
						ball.center(itemBounds[i]);
						invalidate();
						winEvent.raise();
						WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
						return false;
					}
					ball.move(snapXOffset, snapYOffset);
					return false;
				}
			}
			// Blinking is resumed once an item is checked without contact.
			if (spasmodicTimer != null && !spasmodicTimer.isActive())
				spasmodicTimer.resume();
		}
		return true;
	}

	private void breakGlass(byte controlIndex) {
		breakGlassControlIndex = controlIndex;
		breakGlassSpriteIndex = 707;
	}

	/**
	 * Sets snapXOffset or snapYOffset to the gap between r1 and r2 along the travel axis, or
	 * leaves both 0 when r2 is null or the moved r1 would not intersect it; e.g. moving DOWN with
	 * bottom 40, top of r2 45 and offset 7 gives snapYOffset 5.
	 */
	public void rectTouch(Rectangle r1, Rectangle r2, int direction, int offset) {
		snapXOffset = 0;
		snapYOffset = 0;

		Rectangle newPos = new Rectangle(r1);

		if (r2 == null)
			return;

		// find the proper direction and move it.
		switch (direction) {
		case DOWN:
			newPos.move(0, offset);
			snapYOffset = r2.top - r1.getBottom();
			break;
		case UP:
			newPos.move(0, -offset);
			snapYOffset = r2.getBottom() - r1.top;
			break;
		case RIGHT:
			newPos.move(offset, 0);
			snapXOffset = r2.left - r1.getRight();
			break;
		case LEFT:
			newPos.move(-offset, 0);
			snapXOffset = r2.getRight() - r1.left;
			break;
		}

		// now check for collision
		if (!newPos.intersects(r2)) {
			snapXOffset = 0;
			snapYOffset = 0;
		}
	}

	/**
	 * Stops at the first 0 entry, the end of the recorded list.
	 */
	private void spasmSquares(boolean vis) {
		for (int i = 0; i < spasmodicSquareControls.length; i++) {
			if (spasmodicSquareControls[i] == 0)
				return;
			levelRawAni.getControl(0, spasmodicSquareControls[i])
					.setVisible(vis);
		}
	}

	/**
	 * Same rules as the key handler: a direction is only taken from rest, and other types are
	 * ignored.
	 */
	public void onJoystickAction(int type) {
		if (!isMoving) {
			switch (type) {
			case JoystickControl.TYPE_UP:
				direction = UP;
				break;
			case JoystickControl.TYPE_RIGHT:
				direction = RIGHT;
				break;
			case JoystickControl.TYPE_DOWN:
				direction = DOWN;
				break;
			case JoystickControl.TYPE_LEFT:
				direction = LEFT;
				break;
			default:
				return;
			}
			isMoving = true;
			Controller.addUpdateListener(this);
			General.rbResumeStatus[DIRECTION] = direction;
			General.rbResumeStatus[IS_MOVING] = 1;
		}
	}

	/**
	 * Kills every timer and detaches from input and updates, and clears the shared static
	 * isMoving.
	 */
	public void dispose() {
		super.dispose();

		isMoving = false;

		if (spasmodicTimer != null) {
			spasmodicTimer.kill();
			spasmodicTimer = null;
		}
		if (breakTimer != null) {
			breakTimer.kill();
			breakTimer = null;
		}
		if (teleportTimer != null) {
			teleportTimer.kill();
			teleportTimer = null;
		}

		ResourceManager.UnloadResource(level);
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.KEY_RELEASED_EVENT.removeProcessor(this);
		Controller.removeUpdateListener(this);
	}
}
