/*
 * Draws a grid maze from a per-cell bitmask array, reveals its walls one cell at a time, then lets
 * the player roll a ball through it with keys or a joystick. Items in the cells can block the
 * ball, be pushed, act as one-way gates or open quizzes. Each update splits elapsed time into
 * fixed steps, and each step moves the ball in fixed-point units and resolves item collisions,
 * then wall collisions. Quizzes and the exit pause the control until processFeedback applies a
 * quiz result and resumes play. dispose writes the maze layout and ball position back to shared
 * game state.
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
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;
import com.garsazo.utils.Utils;

import usercode.General;
import usercode.states.LabyrinthQuiz;

/**
 * Processes events for key presses and releases and for its own four timers, and listens for
 * per-frame updates that drive the ball simulation. The ball and the items are child controls
 * whose bounds this class moves directly.
 */
public class LabyrinthControl extends Control implements IEventProcessor, IUpdateListener {

   /**
    * Fixed-point scale for speeds and accumulated offsets: 100 units make one pixel, so a speed of
    * 50 moves the ball one pixel every second step.
    */
   private final int FACTOR = 100;

   /**
    * Speed clamp in fixed-point units per step; at 100 the ball moves exactly one pixel per step.
    */
   private final int MAX_BALL_SPEED = 100;

   /**
    * Length of one simulation step, in the units of update's elapsed argument; update runs one
    * updateBallPosition per full step.
    */
   private final int UPDATE_BALL_TIME = 10;

   /**
    * Speed gained per step while a direction is held. From rest the speeds run 9, 18, 27, 36, 45
    * and the offsets 9, 27, 54, 90, 135, so the first pixel moves on the fifth step. The clamp of
    * 100 is reached on the twelfth step, where 108 is cut to 100.
    */
   private final int ACC = 9;

   /**
    * Speed lost per step on an axis that is not driven; since speeds never exceed 100 in size, one
    * step always brings a speed to zero.
    */
   private final int DEC = 100;

   /**
    * Number of blink ticks that toggle the overlays; blink stops the timer on the tick after that.
    */
   private final int BLINK_NB = 8;

   private final int BLINK_TIME = 200;

   /**
    * Size of blinkItems: the touched exclamation item and its matching question item.
    */
   private final int BLINK_ITEMS_NB = 2;

   /**
    * Duration given to invertAxisTimer; its tick clears invertAxis.
    */
   private final int INVERT_AXIS_TIME = 3 * 1000;

   /**
    * Duration given to hiddenItemsTimer; its tick re-shows the items that processFeedback hid.
    */
   private final int HIDE_ALL_TIME = 3 * 1000;

   /**
    * Corner selectors for getIntersectionCell, naming which diagonal neighbour of the ball's cell
    * to inspect.
    */
   private final byte LEFT_TOP_CORNER  = 0;
   private final byte TOP_RIGHT_CORNER = 1;
   private final byte RIGHT_BOTTOM_CORNER = 2;
   private final byte BOTTOM_LEFT_CORNER = 3;

   /**
    * Interval of fillTimer; each tick reveals one more cell in paint.
    */
   private final int FILL_TIME = 20;

   /**
    * Movement directions derived from (dx, dy) by the collision checks; a non-zero dx always wins,
    * so a step that moves on both axes counts as horizontal.
    */
   private final byte LEFT_TO_RIGHT = 0;
   private final byte RIGHT_TO_LEFT = 1;
   private final byte TOP_TO_BOTTOM = 2;
   private final byte BOTTOM_TO_TOP = 3;

   /**
    * Ball frames by resource ID. Row 0 is used for vertical motion and row 1 for horizontal
    * motion. Both rows hold 19 IDs, so updateBallPosition can wrap both indices using the length
    * of one row.
    */
   private final int[][] BALL_SPRITES = new int[][] {
      { 712, 713, 714, 715, 716, 717, 718, 719, 720, 721, 722, 723, 724, 725, 726, 727, 728, 729, 730 },
      { 732, 733, 734, 735, 736, 737, 738, 739, 740, 741, 742, 743, 744, 745, 746, 747, 748, 749, 750 }
   };

   /* One entry per cell: bits 1, 2, 4, 8 are the left, top, right and bottom walls, higher bits mark items */
   private int[] labyrinthInfo;

   /**
    * Wall, corner and margin sprites; their sizes fix the cell size and the wall offsets in the
    * constructor.
    */
   private Sprite hWall;
   private Sprite vWall;
   private Sprite ltCorner;
   private Sprite trCorner;
   private Sprite rbCorner;
   private Sprite blCorner;
   private Sprite rightMargin;
   private Sprite bottomMargin;

   /**
    * Frame indices into the two BALL_SPRITES rows. They start at 0 and are always changed
    * together, so they stay equal.
    */
   private int vBallSpriteIdx;
   private int hBallSpriteIdx;
   private Ball ball;

   /**
    * Item children, in the same order as the first children of this control; blinkItems holds the
    * two items currently blinking.
    */
   private Item[] items;
   private Item[] blinkItems;

   /**
    * Cell pitch in pixels, taken from the horizontal wall's width and the vertical wall's height.
    */
   private int cellWidth;
   private int cellHeight;

   private int rowsNb;
   private int columnsNb;

   /**
    * Signed speeds in fixed-point units per step, kept within plus or minus MAX_BALL_SPEED.
    */
   private int xSpeed;
   private int ySpeed;

   /**
    * Accumulated sub-pixel motion. After each step its whole pixels are applied and the remainder
    * is kept, so its size stays below FACTOR.
    */
   private int xOffset;
   private int yOffset;

   /**
    * Half the thickness of the vertical and horizontal walls; cell contents are shifted by these
    * amounts so they sit inside the wall lines.
    */
   private int wallXOffset;
   private int wallYOffset;

   /**
    * Whether each axis is driven. The key and joystick handlers keep at most one of them true, so
    * the ball accelerates along only one axis at a time.
    */
   private boolean moveOnX;
   private boolean moveOnY;

   /**
    * Item the ball overlapped in the latest item check, or null; processFeedback acts on it.
    * lastCollisionItem and lastDirection keep the previous check's values so that a sticky brick
    * does not fire again while the ball keeps pressing into it.
    */
   private Item currentCollisionItem;
   private Item lastCollisionItem;
   private byte lastDirection;

   /**
    * Area to repaint after an update, in this control's coordinates. It starts as the ball's old
    * bounds and grows to cover pushed bricks and the ball's new bounds.
    */
   private Rectangle clip;

   /**
    * While true, update does nothing and every event is ignored, timer ticks included. showQuiz
    * and the exit set it; processFeedback clears it.
    */
   private boolean paused;

   /**
    * Static, so it is shared by all instances; each constructor replaces it with a new Event,
    * which is raised once the whole maze has been revealed.
    */
   public static Event generated;
   public Event finished;
   public Event movingEvent;

   /**
    * While invertAxis is true, updateOnX and updateOnY reverse the sign of acceleration.
    */
   private Timer invertAxisTimer;
   private boolean invertAxis = false;
   /**
    * itemsAreHidden stays true from a sticky-brick result until hiddenItemsTimer ticks, and stops
    * the item check from re-showing items in the meantime.
    */
   private Timer hiddenItemsTimer;
   private boolean itemsAreHidden;

   private Timer fillTimer;
   /**
    * Number of cells that paint draws; it grows by one per fillTimer tick up to
    * labyrinthInfo.length.
    */
   private int count;

   private Timer blinkTimer;
   /**
    * Blink ticks counted since the last setBlinkItems.
    */
   private int blinkCount;

   /**
    * Last joystick direction; updateOnX and updateOnY treat it like a held key.
    */
   private int joystickType = 0;

   public static int keycode = -1;

   /**
    * Takes a row-major cell bitmask array with its column and row counts, plus the ball's start
    * position. A value of -1 for either coordinate centres the ball in the start cell on that
    * axis. The array is copied, so later edits do not touch the caller's array.
    */
   public LabyrinthControl(Rectangle bounds, int[] labyrinthInfo, int columnsNb, int rowsNb, int ballX, int ballY) {
      super(bounds);
      this.labyrinthInfo = new int[labyrinthInfo.length];
      System.arraycopy(labyrinthInfo, 0, this.labyrinthInfo, 0, labyrinthInfo.length);
      this.columnsNb = columnsNb;
      this.rowsNb = rowsNb;
      this.lastDirection = -1;
      this.finished = new Event();
      this.generated = new Event();
      this.paused = false;
      this.initSprites();
      // The half wall thicknesses must be set before addItems and addBall, which use them to place
      // the children.
      this.wallXOffset = vWall.getWidth() >> 1;
      this.wallYOffset = hWall.getHeight() >> 1;
      this.moveOnX = this.moveOnY = false;
      // The cell pitch equals one wall sprite's length, so neighbouring wall sprites meet end to
      // end.
      this.cellWidth = hWall.getWidth();
      this.cellHeight = vWall.getHeight();
      // Sizes the control to the maze plus one extra wall thickness and the margins, then centres
      // it in the given bounds. Example: with a given width of 240 and a maze needing 200, left
      // grows by (240 - 200) >> 1 = 20.
      Rectangle realBounds = new Rectangle(bounds);
      realBounds.resize((this.cellWidth * columnsNb) + rightMargin.getWidth() + vWall.getWidth(), (this.cellHeight * rowsNb) + bottomMargin.getHeight() + hWall.getHeight());
      realBounds.left += (bounds.width - realBounds.width) >> 1;
      realBounds.top += (bounds.height - realBounds.height) >> 1;
      this.bounds = realBounds;
      this.xSpeed = this.ySpeed = this.xOffset = this.yOffset = 0;
      // Items must be added before the ball. addItems reads the items back as the first children,
      // and the ball then becomes the child after them.
      this.addItems();
      this.addBall(ballX, ballY);
      // The items and the ball stay hidden while the walls are revealed; processEvent shows them
      // when the fill finishes.
      this.showAll(false);
      this.count = 0;
      this.fillTimer = new Timer(FILL_TIME, true);
      this.fillTimer.tickEvent.addProcessor(this);
      this.fillTimer.start();
      this.blinkCount = 0;
      this.blinkTimer = new Timer(BLINK_TIME, true);
      this.blinkTimer.tickEvent.addProcessor(this);
      this.blinkItems = new Item[BLINK_ITEMS_NB];
      this.invertAxisTimer = new Timer(INVERT_AXIS_TIME, false);
      this.invertAxisTimer.tickEvent.addProcessor(this);
      this.hiddenItemsTimer = new Timer(HIDE_ALL_TIME, false);
      this.hiddenItemsTimer.tickEvent.addProcessor(this);
      this.clip = new Rectangle(0, 0, this.bounds.width, this.bounds.height);
      this.movingEvent = new Event();
      WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
      WindowManager.KEY_RELEASED_EVENT.addProcessor(this);
      Controller.addUpdateListener(this);
   }

   private void initSprites() {
      this.vWall = (Sprite)ResourceManager.getResourceItem(497);
      this.hWall = (Sprite)ResourceManager.getResourceItem(498);
      this.ltCorner = (Sprite)ResourceManager.getResourceItem(499);
      this.trCorner = (Sprite)ResourceManager.getResourceItem(500);
      this.rbCorner = (Sprite)ResourceManager.getResourceItem(501);
      this.blCorner = (Sprite)ResourceManager.getResourceItem(502);
      this.rightMargin = (Sprite)ResourceManager.getResourceItem(522);
      this.bottomMargin = (Sprite)ResourceManager.getResourceItem(523);
   }

   /**
    * Takes the first cell whose info has the 0x800000 bit as the start cell, or cell 0 if no cell
    * has it. The ball is centred there unless explicit coordinates were given.
    */
   private void addBall(int left, int top) {
      int ballPos = 0;
      for (int i = 0; i < this.labyrinthInfo.length; i++) {
         if ((this.labyrinthInfo[i] & 0x800000) != 0) {
            ballPos = i;
            break;
         }
      }
      this.vBallSpriteIdx = this.hBallSpriteIdx = 0;
      Sprite defaultBallSprite = (Sprite)ResourceManager.getResourceItem((this.BALL_SPRITES[0])[0]);
      if (left == -1) {
         // Centres the ball in its cell. With cellWidth 20, a ball width of 10, wallXOffset 2 and
         // start column 3, left = 3 * 20 + 2 + 5 = 67; top is worked out the same way from the
         // row.
         int xDiff = (this.cellWidth - defaultBallSprite.getWidth()) >> 1;
         left = ((ballPos % this.columnsNb) * this.cellWidth) + this.wallXOffset + xDiff;
      }
      if (top == -1) {
         int yDiff = (this.cellHeight - defaultBallSprite.getHeight()) >> 1;
         top = ((ballPos / this.columnsNb) * this.cellHeight) + this.wallYOffset + yDiff;
      }
      // The ball starts with the first vertical frame; updateBallPosition swaps its sprite frame
      // by frame.
      this.ball = new Ball(new Rectangle(left, top, defaultBallSprite.getWidth(), defaultBallSprite.getHeight()), this.BALL_SPRITES[0][0]);
      this.addChildControl(this.ball);
   }

   /**
    * Scans the cells in order and creates one Item child for each item bit found, so one cell can
    * hold several items. Each item is centred in its cell, shifted by the wall offsets; the exit
    * is centred horizontally and straddles the cell's bottom line.
    */
   private void addItems() {
      Sprite sprite1 = null;
      Sprite sprite2 = null;

      int itemsCount = 0;
      for (int i = 0; i < this.labyrinthInfo.length; i++) {
         int left = ((i % this.columnsNb) * this.cellWidth) + this.wallXOffset;
         int top = ((i / this.columnsNb) * this.cellHeight) + this.wallYOffset;
         // A colour's question and exclamation bits produce a single item, and if both bits are
         // set the question type wins. sprite1 is the coloured base and sprite2 is the mark drawn
         // over it.
         if ((this.labyrinthInfo[i] & Item.TYPE_BLUE_QUESTION_MARK) != 0 || (this.labyrinthInfo[i] & Item.TYPE_BLUE_EXCLAMATION_MARK) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(512);
            sprite2 = (Sprite)ResourceManager.getResourceItem((this.labyrinthInfo[i] & Item.TYPE_BLUE_QUESTION_MARK) != 0 ? 519 : 516);
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, (this.labyrinthInfo[i] & Item.TYPE_BLUE_QUESTION_MARK) != 0 ? Item.TYPE_BLUE_QUESTION_MARK : Item.TYPE_BLUE_EXCLAMATION_MARK));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_WHITE_QUESTION_MARK) != 0 || (this.labyrinthInfo[i] & Item.TYPE_WHITE_EXCLAMATION_MARK) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(513);
            sprite2 = (Sprite)ResourceManager.getResourceItem((this.labyrinthInfo[i] & Item.TYPE_WHITE_QUESTION_MARK) != 0 ? 518 : 517);
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, (this.labyrinthInfo[i] & Item.TYPE_WHITE_QUESTION_MARK) != 0 ? Item.TYPE_WHITE_QUESTION_MARK : Item.TYPE_WHITE_EXCLAMATION_MARK));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_GREEN_QUESTION_MARK) != 0 || (this.labyrinthInfo[i] & Item.TYPE_GREEN_EXCLAMATION_MARK) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(521);
            sprite2 = (Sprite)ResourceManager.getResourceItem((this.labyrinthInfo[i] & Item.TYPE_GREEN_QUESTION_MARK) != 0 ? 519 : 516);
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, (this.labyrinthInfo[i] & Item.TYPE_GREEN_QUESTION_MARK) != 0 ? Item.TYPE_GREEN_QUESTION_MARK : Item.TYPE_GREEN_EXCLAMATION_MARK));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_YELLOW_QUESTION_MARK) != 0 || (this.labyrinthInfo[i] & Item.TYPE_YELLOW_EXCLAMATION_MARK) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(520);
            sprite2 = (Sprite)ResourceManager.getResourceItem((this.labyrinthInfo[i] & Item.TYPE_YELLOW_QUESTION_MARK) != 0 ? 518 : 517);
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, (this.labyrinthInfo[i] & Item.TYPE_YELLOW_QUESTION_MARK) != 0 ? Item.TYPE_YELLOW_QUESTION_MARK : Item.TYPE_YELLOW_EXCLAMATION_MARK));
            itemsCount++;
         }
         // Arrows and bricks start without an overlay; white arrows get one on first contact in
         // the item check.
         if ((this.labyrinthInfo[i] & Item.TYPE_LEFT_WHITE_ARROW) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(511);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_LEFT_WHITE_ARROW));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_TOP_WHITE_ARROW) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(508);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_TOP_WHITE_ARROW));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_RIGHT_WHITE_ARROW) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(509);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_RIGHT_WHITE_ARROW));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_BOTTOM_WHITE_ARROW) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(510);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_BOTTOM_WHITE_ARROW));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_LEFT_RED_ARROW) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(507);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_LEFT_RED_ARROW));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_TOP_RED_ARROW) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(504);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_TOP_RED_ARROW));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_RIGHT_RED_ARROW) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(505);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_RIGHT_RED_ARROW));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_BOTTOM_RED_ARROW) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(506);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_BOTTOM_RED_ARROW));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_STICKY_BRICK) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(515);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_STICKY_BRICK));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_MOVABLE_BRICK) != 0) {
            sprite1 = (Sprite)ResourceManager.getResourceItem(514);
            sprite2 = null;
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + ((this.cellHeight - sprite1.getHeight()) >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_MOVABLE_BRICK));
            itemsCount++;
         }
         if ((this.labyrinthInfo[i] & Item.TYPE_EXIT_MARK) != 0) {
            /* exit, placed on the bottom edge of its cell */
            sprite1 = (Sprite)ResourceManager.getResourceItem(503);
            sprite2 = null;
            // Example: with a cell top of 22, cellHeight 20 and sprite height 8, the top becomes
            // 22 + 20 - 4 = 38, so the sprite spans 38 to 46 around the line at 42.
            Rectangle bounds = new Rectangle(left + ((this.cellWidth - sprite1.getWidth()) >> 1), top + this.cellHeight - (sprite1.getHeight() >> 1), sprite1.getWidth(), sprite1.getHeight());
            this.addChildControl(new Item(bounds, sprite1, sprite2, Item.TYPE_EXIT_MARK));
            itemsCount++;
         }
      }
      // Items are the only children added so far, so the first itemsCount children are exactly the
      // items, in creation order.
      this.items = new Item[itemsCount];
      for (int i = 0; i < itemsCount; i++) {
         this.items[i] = (Item)this.children[i];
      }
   }

   /**
    * Sets the visibility of every item and the ball; walls are painted either way.
    */
   public void showAll(boolean showAll) {
      int itemsCount = this.items.length;
      for (int i = 0; i < itemsCount; i++) {
         this.items[i].setVisible(showAll);
      }
      this.ball.setVisible(showAll);
   }

   /**
    * Draws walls only for the first count cells, which produces the reveal animation. Each cell
    * draws its own top and left walls, and right and bottom borders are drawn only for the last
    * column and last row. An interior wall therefore shows only when it is stored as the
    * neighbour's left or top bit. Bits 4 and 8 still select corner sprites and block the ball.
    */
   public void paint() {
      // These locals hold the same values as wallXOffset and wallYOffset and shadow the offset
      // fields.
      int xOffset = vWall.getWidth() >> 1;
      int yOffset = hWall.getHeight() >> 1;
      int bMarginHeight = bottomMargin.getHeight();
      int rMarginWidth = rightMargin.getWidth();
      for (int i = 0; i < count; i++) {
         // Cell position in local coordinates. Example with 10 columns, 20-pixel cells and an
         // offset of 2: cell 23 is column 3, row 2, so left = 62 and top = 42.
         int left = ((i % this.columnsNb) * cellWidth) + xOffset;
         int top = ((i / this.columnsNb) * cellHeight) + yOffset;
         if ((this.labyrinthInfo[i] & 2) != 0) {
            // Horizontal walls are shifted up by half their thickness so they centre on the cell's
            // top line; vertical walls are shifted left in the same way.
            PaintHandler.drawSprite(hWall, left, top - yOffset);
         }
         if ((this.labyrinthInfo[i] & 1) != 0) {
            PaintHandler.drawSprite(vWall, left - xOffset, top);
         }
         if (i % this.columnsNb == (this.columnsNb - 1)) {
            PaintHandler.drawSprite(vWall, (left + this.cellWidth) - xOffset, top);
         }
         if (i / this.columnsNb == (this.rowsNb - 1)) {
            PaintHandler.drawSprite(hWall, left, (top + this.cellHeight) - yOffset);
         }
         // A corner sprite covers the joint where two walls of the same cell meet.
         if (((this.labyrinthInfo[i] & 1) != 0) && ((this.labyrinthInfo[i] & 2) != 0)) {
            PaintHandler.drawSprite(ltCorner, left - xOffset, top - yOffset);
         }
         if (((this.labyrinthInfo[i] & 2) != 0) && ((this.labyrinthInfo[i] & 4) != 0)) {
            PaintHandler.drawSprite(trCorner, (left + this.cellWidth) - xOffset, top - yOffset);
         }
         if (((this.labyrinthInfo[i] & 4) != 0) && ((this.labyrinthInfo[i] & 8) != 0)) {
            PaintHandler.drawSprite(rbCorner, (left + this.cellWidth) - xOffset, (top + this.cellHeight) - yOffset);
         }
         if (((this.labyrinthInfo[i] & 8) != 0) && ((this.labyrinthInfo[i] & 1) != 0)) {
            PaintHandler.drawSprite(blCorner, left - xOffset, (top + this.cellHeight) - yOffset);
         }
      }
      // The margins are drawn along the right and bottom edges of the control.
      PaintHandler.drawSprite(this.rightMargin, this.bounds.width - rMarginWidth, 0);
      PaintHandler.drawSprite(this.bottomMargin, 0, this.bounds.height - bMarginHeight);
   }

   /**
    * Advances xSpeed by one step and adds it to xOffset. A driven axis gains ACC toward the held
    * direction, reversed while invertAxis is set, and is clamped to MAX_BALL_SPEED. An undriven
    * axis loses DEC toward zero without passing it. If moveOnX is set but neither left nor right
    * is seen, the speed is left as it is.
    */
   private void updateOnX() {
      if (this.moveOnX) {
         // Left is checked first, so with both left and right held the ball accelerates left.
         if (WindowManager.keyLeftPressed || (this.joystickType == JoystickControl.TYPE_LEFT)) {
            if (!this.invertAxis) {
               this.xSpeed -= ACC;
               if (this.xSpeed < -MAX_BALL_SPEED) {
                  this.xSpeed = -MAX_BALL_SPEED;
               }
            }
            else {
               this.xSpeed += ACC;
               if (this.xSpeed > MAX_BALL_SPEED) {
                  this.xSpeed = MAX_BALL_SPEED;
               }
            }
         }
         else if (WindowManager.keyRightPressed || (this.joystickType == JoystickControl.TYPE_RIGHT)) {
            if (!this.invertAxis) {
               this.xSpeed += ACC;
               if (this.xSpeed > MAX_BALL_SPEED) {
                  this.xSpeed = MAX_BALL_SPEED;
               }
            }
            else {
               this.xSpeed -= ACC;
               if (this.xSpeed < -MAX_BALL_SPEED) {
                  this.xSpeed = -MAX_BALL_SPEED;
               }
            }
         }
      }
      else {
         // Example: an undriven xSpeed of 70 becomes 70 - 100 = -30 and is clamped to 0.
         if (this.xSpeed > 0) {
            this.xSpeed -= DEC;
            if (this.xSpeed < 0) {
               this.xSpeed = 0;
            }
         }
         else if (this.xSpeed < 0) {
            this.xSpeed += DEC;
            if (this.xSpeed > 0) {
               this.xSpeed = 0;
            }
         }
      }
      // At top speed xOffset gains 100 units, one pixel, per step.
      this.xOffset += this.xSpeed;
   }

   /**
    * Vertical counterpart of updateOnX, with up taking priority over down; the same acceleration,
    * clamp and deceleration rules apply.
    */
   private void updateOnY() {
      if (this.moveOnY) {
         if (WindowManager.keyUpPressed || (this.joystickType == JoystickControl.TYPE_UP)) {
            if (!this.invertAxis) {
               this.ySpeed -= ACC;
               if (this.ySpeed < -MAX_BALL_SPEED) {
                  this.ySpeed = -MAX_BALL_SPEED;
               }
            }
            else {
               this.ySpeed += ACC;
               if (this.ySpeed > MAX_BALL_SPEED) {
                  this.ySpeed = MAX_BALL_SPEED;
               }
            }
         }
         else if (WindowManager.keyDownPressed || (this.joystickType == JoystickControl.TYPE_DOWN)) {
            if (!this.invertAxis) {
               this.ySpeed += ACC;
               if (this.ySpeed > MAX_BALL_SPEED) {
                  this.ySpeed = MAX_BALL_SPEED;
               }
            }
            else {
               this.ySpeed -= ACC;
               if (this.ySpeed < -MAX_BALL_SPEED) {
                  this.ySpeed = -MAX_BALL_SPEED;
               }
            }
         }
      }
      else {
         if (this.ySpeed > 0) {
            this.ySpeed -= DEC;
            if (this.ySpeed < 0) {
               this.ySpeed = 0;
            }
         }
         else if (this.ySpeed < 0) {
            this.ySpeed += DEC;
            if (this.ySpeed > 0) {
               this.ySpeed = 0;
            }
         }
      }
      this.yOffset += this.ySpeed;
   }

   /**
    * Zeroes the speed and the sub-pixel remainder and drops the drive flag. The ball stays stopped
    * on this axis, even with the key held, until a new key press, a joystick action or the release
    * of a vertical key sets moveOnX again.
    */
   private void stopOnX() {
      this.xSpeed = this.xOffset = 0;
      this.moveOnX = false;
   }

   /**
    * Same as stopOnX for the vertical axis.
    */
   private void stopOnY() {
      this.ySpeed = this.yOffset = 0;
      this.moveOnY = false;
   }

   /**
    * Resolves the control's overlap with the walls of the cell under its centre, and with wall
    * posts at that cell's corners. A wall is tested when the control spans its line; if the cell's
    * bit for that wall is set, the control is snapped back inside and that axis is stopped.
    * Spanning two open lines at once leads to a check of the diagonal neighbour for a post.
    * Returns true if any snap happened.
    */
   private boolean checkForWallCollisions(Control control, int dx, int dy) {
      /* compute direction */
      byte direction = (dx != 0) ? ((dx > 0) ? LEFT_TO_RIGHT : RIGHT_TO_LEFT) : ((dy > 0) ? TOP_TO_BOTTOM : BOTTOM_TO_TOP);
      int cellIdx = getCurrentCell(control.bounds);
      // Line positions for the cell. Example: column 1 with cellWidth 20 and wallXOffset 2 gives
      // rightWall = 2 * 20 + 2 = 42 and leftWall = 42 - 20 + 2 = 24. Rows work the same way with
      // cellHeight and wallYOffset.
      int rightWall = ((((cellIdx % this.columnsNb) + 1) * this.cellWidth) + this.wallXOffset);
      int leftWall = rightWall - this.cellWidth + this.wallXOffset;
      int bottomWall = ((((cellIdx / this.columnsNb) + 1) * this.cellHeight) + this.wallYOffset);
      int topWall = bottomWall - this.cellHeight + this.wallYOffset;
      boolean intersectsLeft = false;
      boolean intersectsTop = false;
      boolean intersectsRight = false;
      boolean intersectsBottom = false;
      boolean isColliding = false;

      boolean isBall = (control instanceof Ball);
      // The right wall is spanned when the control's right edge reaches it and its left edge is
      // before it. When blocked, a control of width 10 in the example above gets left = 42 - 10 -
      // 2 = 30.
      if ((control.bounds.getRight() >= rightWall) && (control.bounds.left < rightWall)) {
         intersectsRight = true;
         if ((this.labyrinthInfo[cellIdx] & 4) != 0) {
            control.bounds.left = rightWall - control.bounds.width - this.wallXOffset;
            this.stopOnX();
            intersectsRight = false;
            isColliding = true;
         }
      }
      else if ((control.bounds.left <= leftWall) && (control.bounds.getRight() > leftWall)) {
         intersectsLeft = true;
         if ((this.labyrinthInfo[cellIdx] & 1) != 0) {
            control.bounds.left = leftWall + this.wallXOffset;
            this.stopOnX();
            intersectsLeft = false;
            isColliding = true;
         }
      }
      // The same tests for bottom and top use bits 8 and 2. A snap clears the span flag, so only
      // open lines reach the corner checks below.
      if ((control.bounds.getBottom() >= bottomWall) && (control.bounds.top < bottomWall)) {
         intersectsBottom = true;
         if ((this.labyrinthInfo[cellIdx] & 8) != 0) {
            intersectsBottom = false;
            control.bounds.top = bottomWall - control.bounds.height - this.wallYOffset;
            this.stopOnY();
            isColliding = true;
         }
      }
      else if ((control.bounds.top <= topWall) && (control.bounds.getBottom() > topWall)) {
         intersectsTop = true;
         if ((this.labyrinthInfo[cellIdx] & 2) != 0) {
            intersectsTop = false;
            control.bounds.top = topWall + this.wallYOffset;
            this.stopOnY();
            isColliding = true;
         }
      }

      int intCell;
      // Spanning both the open left line and the open top line means the control reaches into the
      // upper-left diagonal cell; that cell's bottom or right wall forms a post at the shared
      // corner.
      if (intersectsLeft && intersectsTop) {
         intCell = this.getIntersectionCell(LEFT_TOP_CORNER);
         if (((this.labyrinthInfo[intCell] & 8) != 0) || ((this.labyrinthInfo[intCell] & 4) != 0)) {
            // Moving left into the post pushes the control back to the right of the line. For the
            // ball, if less than half its height reaches above topWall it is nudged one pixel down
            // to slide past the corner; if the nudge lands on a visible item it is undone and the
            // ball stops. Otherwise horizontal motion stops.
            if (direction == RIGHT_TO_LEFT) {
               control.bounds.left = leftWall + this.wallXOffset;
               if (isBall && ((topWall - control.bounds.top) < (control.bounds.height >> 1))) {
                  control.bounds.top++;
                  if (this.checkForCollisions(control, 0, 1)) {
                     this.stopOnX();
                  }
               }
               else {
                  this.stopOnX();
               }
            }
            else {
               control.bounds.top = topWall + this.wallYOffset;
               if (isBall && ((leftWall - control.bounds.left) < (control.bounds.width >> 1))) {
                  control.bounds.left++;
                  if (this.checkForCollisions(control, 1, 0)) {
                     this.stopOnY();
                  }
               }
               else {
                  this.stopOnY();
               }
            }
            isColliding = true;
         }
      }
      else if (intersectsTop && intersectsRight) {
         intCell = this.getIntersectionCell(TOP_RIGHT_CORNER);
         if (((this.labyrinthInfo[intCell] & 1) != 0) || ((this.labyrinthInfo[intCell] & 8) != 0)) {
            if (direction == LEFT_TO_RIGHT) {
               control.bounds.left = rightWall - control.bounds.width - this.wallXOffset;
               if (isBall && ((topWall - control.bounds.top) < (control.bounds.height >> 1))) {
                  control.bounds.top++;
                  if (this.checkForCollisions(control, 0, 1)) {
                     this.stopOnX();
                  }
               }
               else {
                  this.stopOnX();
               }
            }
            else {
               control.bounds.top = topWall + this.wallYOffset;
               if (isBall && ((rightWall - control.bounds.left) > (control.bounds.width >> 1))) {
                  control.bounds.left--;
                  if (this.checkForCollisions(control, -1, 0)) {
                     this.stopOnY();
                  }
               }
               else {
                  this.stopOnY();
               }
            }
            isColliding = true;
         }
      }
      else if (intersectsRight && intersectsBottom) {
         intCell = this.getIntersectionCell(RIGHT_BOTTOM_CORNER);
         if (((this.labyrinthInfo[intCell] & 1) != 0) || ((this.labyrinthInfo[intCell] & 2) != 0)) {
            if (direction == LEFT_TO_RIGHT) {
               control.bounds.left = rightWall - control.bounds.width - this.wallXOffset;
               if (isBall && ((bottomWall - control.bounds.top) > (control.bounds.height >> 1))) {
                  control.bounds.top--;
                  if (this.checkForCollisions(control, 0, -1)) {
                     this.stopOnX();
                  }
               }
               else {
                  this.stopOnX();
               }
            }
            else {
               control.bounds.top = bottomWall - control.bounds.height - this.wallYOffset;
               if (isBall && ((rightWall - control.bounds.left) > (control.bounds.width >> 1))) {
                  control.bounds.left--;
                  if (this.checkForCollisions(control, -1, 0)) {
                     this.stopOnY();
                  }
               }
               else {
                  this.stopOnY();
               }
            }
            isColliding = true;
         }
      }
      else if (intersectsLeft && intersectsBottom) {
         intCell = this.getIntersectionCell(BOTTOM_LEFT_CORNER);
         if (((this.labyrinthInfo[intCell] & 4) != 0) || ((this.labyrinthInfo[intCell] & 2) != 0)) {
            if (direction == RIGHT_TO_LEFT) {
               control.bounds.left = leftWall + this.wallXOffset;
               if (isBall && ((bottomWall - control.bounds.top) > (control.bounds.height >> 1))) {
                  control.bounds.top--;
                  if (this.checkForCollisions(control, 0, -1)) {
                     this.stopOnX();
                  }
               }
               else {
                  this.stopOnX();
               }
            }
            else {
               control.bounds.top = bottomWall - control.bounds.height - this.wallYOffset;
               if (isBall && ((leftWall - control.bounds.left) < (control.bounds.width >> 1))) {
                  control.bounds.left++;
                  if (this.checkForCollisions(control, 1, 0)) {
                     this.stopOnY();
                  }
               }
               else {
                  this.stopOnY();
               }
            }
            isColliding = true;
         }
      }

      return isColliding;
   }

   /**
    * Applies the effect of every visible item the control overlaps after a move of (dx, dy), and
    * re-shows hidden items it no longer overlaps. Only the ball is recorded as
    * currentCollisionItem; with several overlaps, the last one in items order is kept. Returns
    * true only when the control is the ball and it overlaps a visible item.
    */
   private boolean checkForItemCollisons(Control control, int dx, int dy) {
      /* compute direction */
      byte direction = (dx != 0)
         ? ((dx > 0) ? LEFT_TO_RIGHT : RIGHT_TO_LEFT)
         : ((dy > 0) ? TOP_TO_BOTTOM : BOTTOM_TO_TOP);

      this.currentCollisionItem = null;

      int itemsCount = this.items.length;
      for (int i = 0; i < itemsCount; i++) {
         if (control.bounds.intersects(this.items[i].bounds)) {
            if (this.items[i].isVisible) {
               if (control == this.ball) {
                  this.currentCollisionItem = this.items[i];
               }
               switch (this.items[i].type) {
                  case Item.TYPE_BLUE_QUESTION_MARK:
                  case Item.TYPE_BLUE_EXCLAMATION_MARK:
                  case Item.TYPE_WHITE_QUESTION_MARK:
                  case Item.TYPE_WHITE_EXCLAMATION_MARK:
                  case Item.TYPE_GREEN_QUESTION_MARK:
                  case Item.TYPE_GREEN_EXCLAMATION_MARK:
                  case Item.TYPE_YELLOW_QUESTION_MARK:
                  case Item.TYPE_YELLOW_EXCLAMATION_MARK:
                     // Coloured marks are solid: the control is placed flush against the side it
                     // came from and that axis is stopped. Example: moving right into an item
                     // whose left is 60, a ball of width 10 gets left 50.
                     switch (direction) {
                        case LEFT_TO_RIGHT:
                           control.bounds.left = this.items[i].bounds.left - control.bounds.width;
                           this.stopOnX();
                           break;
                        case RIGHT_TO_LEFT:
                           control.bounds.left = this.items[i].bounds.getRight();
                           this.stopOnX();
                           break;
                        case TOP_TO_BOTTOM:
                           control.bounds.top = this.items[i].bounds.top - control.bounds.height;
                           this.stopOnY();
                           break;
                        case BOTTOM_TO_TOP:
                           control.bounds.top = this.items[i].bounds.getBottom();
                           this.stopOnY();
                           break;
                     }
                     // Question marks open a quiz; exclamation marks instead start their pair
                     // blinking.
                     if ((this.items[i].type == Item.TYPE_BLUE_QUESTION_MARK) || (this.items[i].type == Item.TYPE_WHITE_QUESTION_MARK) || (this.items[i].type == Item.TYPE_GREEN_QUESTION_MARK) || (this.items[i].type == Item.TYPE_YELLOW_QUESTION_MARK)) {
                        this.showQuiz();
                     }
                     else {
                        this.setBlinkItems(this.items[i]);
                     }
                     break;
                  case Item.TYPE_LEFT_WHITE_ARROW:
                     // First contact attaches the overlay sprite; processFeedback removes it again
                     // when it flips the arrow.
                     if (this.items[i].sprite2 == null) {
                        this.items[i].setSprites((Sprite)ResourceManager.getResourceItem(511), (Sprite)ResourceManager.getResourceItem(518));
                     }
                     // A one-way gate that only checks entry while moving right. Undoing the step
                     // shows whether the ball has only just reached the item. If so, it is placed
                     // flush on the left, stopped, and a quiz is shown. If it already overlapped,
                     // it was inside, so the step is replayed and the ball passes through.
                     if (direction == LEFT_TO_RIGHT) {
                        control.bounds.left -= dx;
                        if (!control.bounds.intersects(this.items[i].bounds)) {
                           control.bounds.left = this.items[i].bounds.left - control.bounds.width;
                           this.stopOnX();
                           this.showQuiz();
                        }
                        else {
                           control.bounds.left += dx;
                        }
                     }
                     break;
                  // Top arrow: it blocks only entry while moving down, from above.
                  case Item.TYPE_TOP_WHITE_ARROW:
                     if (this.items[i].sprite2 == null) {
                        this.items[i].setSprites((Sprite)ResourceManager.getResourceItem(508), (Sprite)ResourceManager.getResourceItem(518));
                     }
                     if (direction == TOP_TO_BOTTOM) {
                        control.bounds.top -= dy;
                        if (!control.bounds.intersects(this.items[i].bounds)) {
                           control.bounds.top = this.items[i].bounds.top - control.bounds.height;
                           this.stopOnY();
                           this.showQuiz();
                        }
                        else {
                           control.bounds.top += dy;
                        }
                     }
                     break;
                  // Right arrow: it blocks only entry while moving left, from the right.
                  case Item.TYPE_RIGHT_WHITE_ARROW:
                     if (this.items[i].sprite2 == null) {
                        this.items[i].setSprites((Sprite)ResourceManager.getResourceItem(509), (Sprite)ResourceManager.getResourceItem(518));
                     }
                     if (direction == RIGHT_TO_LEFT) {
                        control.bounds.left -= dx;
                        if (!control.bounds.intersects(this.items[i].bounds)) {
                           control.bounds.left = this.items[i].bounds.getRight();
                           this.stopOnX();
                           this.showQuiz();
                        }
                        else {
                           control.bounds.left += dx;
                        }
                     }
                     break;
                  // Bottom arrow: it blocks only entry while moving up, from below.
                  case Item.TYPE_BOTTOM_WHITE_ARROW:
                     if (this.items[i].sprite2 == null) {
                        this.items[i].setSprites((Sprite)ResourceManager.getResourceItem(510), (Sprite)ResourceManager.getResourceItem(518));
                     }
                     if (direction == BOTTOM_TO_TOP) {
                        control.bounds.top -= dy;
                        if (!control.bounds.intersects(this.items[i].bounds)) {
                           control.bounds.top = this.items[i].bounds.getBottom();
                           this.stopOnY();
                           this.showQuiz();
                        }
                        else {
                           control.bounds.top += dy;
                        }
                     }
                     break;
                  // Red arrows gate movement the same way as white ones, but they never show a
                  // quiz or change.
                  case Item.TYPE_LEFT_RED_ARROW:
                     if (direction == LEFT_TO_RIGHT) {
                        control.bounds.left -= dx;
                        if (!control.bounds.intersects(this.items[i].bounds)) {
                           control.bounds.left = this.items[i].bounds.left - control.bounds.width;
                           this.stopOnX();
                        }
                        else {
                           control.bounds.left += dx;
                        }
                     }
                     break;
                  case Item.TYPE_TOP_RED_ARROW:
                     if (direction == TOP_TO_BOTTOM) {
                        control.bounds.top -= dy;
                        if (!control.bounds.intersects(this.items[i].bounds)) {
                           control.bounds.top = this.items[i].bounds.top - control.bounds.height;
                           this.stopOnY();
                        }
                        else {
                           control.bounds.top += dy;
                        }
                     }
                     break;
                  case Item.TYPE_RIGHT_RED_ARROW:
                     if (direction == RIGHT_TO_LEFT) {
                        control.bounds.left -= dx;
                        if (!control.bounds.intersects(this.items[i].bounds)) {
                           control.bounds.left = this.items[i].bounds.getRight();
                           this.stopOnX();
                        }
                        else {
                           control.bounds.left += dx;
                        }
                     }
                     break;
                  case Item.TYPE_BOTTOM_RED_ARROW:
                     if (direction == BOTTOM_TO_TOP) {
                        control.bounds.top -= dy;
                        if (!control.bounds.intersects(this.items[i].bounds)) {
                           control.bounds.top = this.items[i].bounds.getBottom();
                           this.stopOnY();
                        }
                        else {
                           control.bounds.top += dy;
                        }
                     }
                     break;
                  case Item.TYPE_STICKY_BRICK:
                     // A sticky brick stops the ball on both axes and opens a quiz. The exception
                     // is when the same brick was hit in the same direction on the previous check,
                     // which would otherwise repeat the quiz while the ball stays against it.
                     if ((this.currentCollisionItem == this.lastCollisionItem) && (direction == this.lastDirection)) {
                        /* Skip, already processed in last frame */
                        break;
                     }
                     else {
                        this.stopOnX();
                        this.stopOnY();
                        this.showQuiz();
                     }
                     break;
                  case Item.TYPE_MOVABLE_BRICK:
                     /* pushable item: moves along with the control unless blocked */
                     this.clip.expand(this.items[i].bounds);
                     int xOffset, yOffset;
                     // The brick moves in the push direction and is then checked against walls and
                     // other visible items. If it is blocked, by a wall snap or by an undone move,
                     // the control is placed flush against it and stopped. A rightward push moves
                     // it by dx; the other directions move it by the overlap. Example: a ball with
                     // left 30 against a brick whose right is 33 gives xOffset -3, so the brick's
                     // right edge becomes 30.
                     switch (direction) {
                        case LEFT_TO_RIGHT:
                           xOffset = control.bounds.getRight() - this.items[i].bounds.left;
                           this.items[i].bounds.left += dx;
                           if (this.checkForWallCollisions(this.items[i], xOffset, 0) || this.checkForCollisions(this.items[i], xOffset, 0)) {
                              control.bounds.left = this.items[i].bounds.left - control.bounds.width;
                              this.stopOnX();
                           }
                           break;
                        case RIGHT_TO_LEFT:
                           xOffset = control.bounds.left - this.items[i].bounds.getRight();
                           this.items[i].bounds.left += xOffset;
                           if (this.checkForWallCollisions(this.items[i], xOffset, 0) || this.checkForCollisions(this.items[i], xOffset, 0)) {
                              control.bounds.left = this.items[i].bounds.getRight();
                              this.stopOnX();
                           }
                           break;
                        case TOP_TO_BOTTOM:
                           yOffset = control.bounds.getBottom() - this.items[i].bounds.top;
                           this.items[i].bounds.top += yOffset;
                           if (this.checkForWallCollisions(this.items[i], 0, yOffset) || this.checkForCollisions(this.items[i], 0, yOffset)) {
                              control.bounds.top = this.items[i].bounds.top - control.bounds.height;
                              this.stopOnY();
                           }
                           break;
                        case BOTTOM_TO_TOP:
                           yOffset = control.bounds.top - this.items[i].bounds.getBottom();
                           this.items[i].bounds.top += yOffset;
                           if (this.checkForWallCollisions(this.items[i], 0, yOffset) || this.checkForCollisions(this.items[i], 0, yOffset)) {
                              control.bounds.top = this.items[i].bounds.getBottom();
                              this.stopOnY();
                           }
                           break;
                     }
                     break;
                  case Item.TYPE_EXIT_MARK:
                     // Touching the exit pauses the control and raises finished; nothing moves
                     // again until paused is cleared.
                     this.paused = true;
                     this.finished.raise();
                     break;
               }
            }
         }
         else {
            // Items hidden while the ball covered them come back once it leaves, unless a
            // sticky-brick result is hiding them all.
            if (!this.itemsAreHidden && !this.items[i].isVisible) {
               this.items[i].setVisible(true);
            }
         }
      }

      // These are stored on every call, null included, so leaving a sticky brick or changing
      // direction lets it fire again.
      this.lastCollisionItem = this.currentCollisionItem;
      this.lastDirection = direction;
      return this.currentCollisionItem != null;
   }

   /**
    * Tests the control against every visible item except itself. On the first overlap it undoes
    * the control's last move of (dx, dy) and returns true. Corner nudges and brick pushes use this
    * to back out.
    */
   private boolean checkForCollisions(Control control, int dx, int dy) {
      int itemsCount = this.items.length;
      for (int i = 0; i < itemsCount; i++) {
         if (control != this.items[i]) {
            if (control.bounds.intersects(this.items[i].bounds)) {
               if (this.items[i].isVisible) {
                  control.bounds.move(-dx, -dy);
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * One simulation step: update both speeds, turn the whole pixels in the fixed-point offsets
    * into a move, advance the rolling animation, then resolve items before walls. Horizontal
    * motion is applied before vertical motion, and the collision checks run only when the ball
    * moved at least one pixel.
    */
   public void updateBallPosition() {
      int oldCellIdx = this.getCurrentCell(this.ball.bounds);
      this.updateOnX();
      this.updateOnY();
      // Integer division truncates toward zero and % keeps the sign, so offsets of 135 and -135
      // give moves of 1 and -1 with remainders of 35 and -35.
      int dx = this.xOffset / FACTOR;
      if (Utils.abs(dx) > 0) {
         if (dx > 0) {
            // Frames step forward for positive motion and backward for negative motion, wrapping
            // at 19 frames.
            this.hBallSpriteIdx++;
            this.vBallSpriteIdx++;
            this.hBallSpriteIdx %= this.BALL_SPRITES[1].length;
            this.vBallSpriteIdx %= this.BALL_SPRITES[0].length;
         }
         else if (dx < 0) {
            this.hBallSpriteIdx--;
            this.vBallSpriteIdx--;
            if (this.hBallSpriteIdx < 0) {
               this.hBallSpriteIdx = this.BALL_SPRITES[1].length - 1;
               this.vBallSpriteIdx = this.BALL_SPRITES[0].length - 1;
            }
         }
         // Horizontal moves show a frame from row 1; vertical moves below show one from row 0.
         this.ball.updateBall(this.BALL_SPRITES[1][this.hBallSpriteIdx]);
         this.ball.bounds.left += dx;
         this.xOffset %= FACTOR;
      }
      int dy = this.yOffset / FACTOR;
      if (Utils.abs(dy) > 0) {
         if (dy > 0) {
            this.vBallSpriteIdx++;
            this.hBallSpriteIdx++;
            this.vBallSpriteIdx %= this.BALL_SPRITES[0].length;
            this.hBallSpriteIdx %= this.BALL_SPRITES[1].length;
         }
         else if (dy < 0) {
            this.vBallSpriteIdx--;
            this.hBallSpriteIdx--;
            if (this.vBallSpriteIdx < 0) {
               this.vBallSpriteIdx = this.BALL_SPRITES[0].length - 1;
               this.hBallSpriteIdx = this.BALL_SPRITES[1].length - 1;
            }
         }
         this.ball.updateBall(this.BALL_SPRITES[0][this.vBallSpriteIdx]);
         this.ball.bounds.top += dy;
         this.yOffset %= FACTOR;
      }

      // Items are resolved before walls. When the ball moved on both axes, both checks treat the
      // step as horizontal.
      if ((dx != 0) || (dy != 0)) {
         this.checkForItemCollisons(this.ball, dx, dy);
         this.checkForWallCollisions(this.ball, dx, dy);
      }

      if (oldCellIdx != this.getCurrentCell(this.ball.bounds)) {
      }
   }

   /**
    * Returns the diagonal neighbour of the ball's current cell for the given corner, whatever
    * control is being checked, found by stepping one row (columnsNb) and one column. Example with
    * 10 columns and the ball in cell 12: 1, 3, 23 and 21 for the four corners. Results outside the
    * array are clamped to its first or last cell.
    */
   private int getIntersectionCell(byte corner) {
      int intCell = 0;
      int cellIdx = this.getCurrentCell(this.ball.bounds);
      switch (corner) {
         case LEFT_TOP_CORNER:
            intCell = cellIdx - this.columnsNb - 1;
            break;
         case TOP_RIGHT_CORNER:
            intCell = cellIdx - this.columnsNb + 1;
            break;
         case RIGHT_BOTTOM_CORNER:
            intCell = cellIdx + this.columnsNb + 1;
            break;
         case BOTTOM_LEFT_CORNER:
            intCell = cellIdx + this.columnsNb - 1;
            break;
      }
      if (intCell < 0) {
         intCell = 0;
      }
      else if (intCell > (labyrinthInfo.length - 1)) {
         intCell = labyrinthInfo.length - 1;
      }
      return intCell;
   }

   /**
    * Returns the row-major cell under the centre of the given bounds. Example: with 20-pixel cells
    * and 10 columns, left 45 with width 10 and top 25 with height 10 give a centre of (50, 30),
    * which is column 2, row 1, cell 12. Results out of range are clamped to the first or last
    * cell.
    */
   private int getCurrentCell(Rectangle bounds) {
      int currentCell = (((bounds.top + (bounds.height >> 1)) / this.cellHeight) * this.columnsNb) + ((bounds.left + (bounds.width >> 1)) / this.cellWidth);

      if (currentCell < 0) {
         currentCell = 0;
      }
      else if (currentCell > (this.labyrinthInfo.length - 1)) {
         currentCell = this.labyrinthInfo.length - 1;
      }

      return currentCell;
   }

   /**
    * Pausing first stops ball updates and input until processFeedback runs.
    */
   private void showQuiz() {
      this.paused = true;
      LabyrinthQuiz.showQuiz();
   }

   /**
    * Dispatches key events and the ticks of the four timers; while paused, all of them are
    * dropped.
    */
   public void processEvent(EventArgs args) {
      if (this.paused) {
         return;
      }
      if (args.event == WindowManager.KEY_PRESSED_EVENT) {
         this.onKeyPressed(args.keyCode);
      }
      else if (args.event == WindowManager.KEY_RELEASED_EVENT) {
         this.onKeyReleased(args.keyCode);
      }
      else if (args.event == this.fillTimer.tickEvent) {
         // Each fill tick reveals one more cell. After the last cell, the items and the ball
         // appear, generated is raised, and input and updates are registered.
         this.count++;
         if (this.count == labyrinthInfo.length) {
            this.fillTimer.stop();
            this.showAll(true);
            this.generated.raise();
            WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
            WindowManager.KEY_RELEASED_EVENT.addProcessor(this);
            Controller.addUpdateListener(this);
         }
         // The whole control is repainted on each fill tick, so paint picks up the new count.
         this.invalidate();
      }
      else if (args.event == this.blinkTimer.tickEvent) {
         this.blink();
      }
      else if (args.event == this.invertAxisTimer.tickEvent) {
         // Ends the inverted controls started by processFeedback.
         this.invertAxis = false;
      }
      else if (args.event == this.hiddenItemsTimer.tickEvent) {
         // Re-shows every item except those under the ball; checkForItemCollisons shows those once
         // the ball moves off them.
         int itemsCount = this.items.length;
         for (int i = 0; i < itemsCount; i++) {
            if (!this.ball.bounds.intersects(this.items[i].bounds)) {
               this.items[i].setVisible(true);
            }
         }
         this.itemsAreHidden = false;
      }
   }

   /**
    * Pairs the touched exclamation item with the first item of the matching question type and
    * starts both blinking; other types are ignored. If no item has that type, the loop ends on the
    * last item, which then blinks instead.
    */
   private void setBlinkItems(Item item) {
      int t;
      switch (item.type) {
         case Item.TYPE_BLUE_EXCLAMATION_MARK:
            t = Item.TYPE_BLUE_QUESTION_MARK;
            break;
         case Item.TYPE_WHITE_EXCLAMATION_MARK:
            t = Item.TYPE_WHITE_QUESTION_MARK;
            break;
         case Item.TYPE_GREEN_EXCLAMATION_MARK:
            t = Item.TYPE_GREEN_QUESTION_MARK;
            break;
         case Item.TYPE_YELLOW_EXCLAMATION_MARK:
            t = Item.TYPE_YELLOW_QUESTION_MARK;
            break;
         default:
            return;
      }
      this.blinkItems[0] = item;
      int itemsCount = this.items.length;
      for (int i = 0; i < itemsCount; i++) {
         blinkItems[1] = this.items[i];
         if (blinkItems[1].type == t) {
            break;
         }
      }
      // Resetting the count lets a new touch replace a blink already in progress.
      this.blinkCount = 0;
      this.blinkTimer.start();
   }

   /**
    * Toggles both overlays on each tick for BLINK_NB ticks. That is an even number, so the
    * overlays end as they began. On the next tick the timer stops and both overlays are forced
    * visible.
    */
   private void blink() {
      this.blinkCount++;
      if (this.blinkCount > BLINK_NB) {
         this.blinkTimer.stop();
         blinkItems[0].sprite2Visible = true;
         blinkItems[1].sprite2Visible = true;
      }
      else {
         blinkItems[0].sprite2Visible = !blinkItems[0].sprite2Visible;
         blinkItems[1].sprite2Visible = !blinkItems[1].sprite2Visible;
      }
      blinkItems[0].invalidate();
      blinkItems[1].invalidate();
   }

   /**
    * Selects the axis for a joystick direction and clears the other; unknown types clear both. The
    * type is kept so updateOnX and updateOnY treat it as a held direction.
    */
   public void onJoystickAction(int type) {
      this.moveOnX = this.moveOnY = false;
      switch (type) {
         case JoystickControl.TYPE_UP:
         case JoystickControl.TYPE_DOWN:
            this.moveOnY = true;
            break;
         case JoystickControl.TYPE_RIGHT:
         case JoystickControl.TYPE_LEFT:
            this.moveOnX = true;
            break;
      }
      this.joystickType = type;
   }

   /**
    * The first axis pressed keeps control, and a perpendicular key is ignored while the other axis
    * is driven. Which way to accelerate is read from WindowManager's key flags in updateOnX and
    * updateOnY, not from this key code.
    */
   public void onKeyPressed(int keyCode) {
      switch (keyCode) {
         /* horizontal keys */
         case WindowManager.KEY_RIGHT:
            if (this.moveOnY) {
               return;
            }
            this.moveOnX = true;
            break;
         case WindowManager.KEY_LEFT:
            if (this.moveOnY) {
               return;
            }
            this.moveOnX = true;
            break;
         /* vertical keys */
         case WindowManager.KEY_DOWN:
            if (this.moveOnX) {
               return;
            }
            this.moveOnY = true;
            break;
         case WindowManager.KEY_UP:
            if (this.moveOnX) {
               return;
            }
            this.moveOnY = true;
            break;
      }
   }

   /**
    * Releasing one axis hands the drive to the other axis if one of its keys is still held.
    */
   public void onKeyReleased(int keyCode) {
      switch (keyCode) {
         case WindowManager.KEY_RIGHT:
         case WindowManager.KEY_LEFT:
            this.moveOnX = false;
            this.moveOnY = (WindowManager.keyDownPressed || WindowManager.keyUpPressed);
            break;
         case WindowManager.KEY_DOWN:
         case WindowManager.KEY_UP:
            this.moveOnY = false;
            this.moveOnX = (WindowManager.keyLeftPressed || WindowManager.keyRightPressed);
            break;
      }
   }

   /**
    * Resumes play and applies LabyrinthQuiz.feedback to currentCollisionItem, the item whose
    * contact opened the quiz; feedback values other than 0 and 1 only resume play.
    * currentCollisionItem must be non-null here.
    */
   public void processFeedback() {
      this.paused = false;
      if (LabyrinthQuiz.feedback == 0) {
         // Feedback 0: a question mark removes both items of its colour; a white arrow turns to
         // face the opposite way and loses its overlay; a sticky brick hides every item until
         // hiddenItemsTimer ticks.
         switch (this.currentCollisionItem.type) {
            case Item.TYPE_BLUE_QUESTION_MARK:
               this.removeQuizItems(Item.TYPE_BLUE_QUESTION_MARK, Item.TYPE_BLUE_EXCLAMATION_MARK);
               break;
            case Item.TYPE_WHITE_QUESTION_MARK:
               this.removeQuizItems(Item.TYPE_WHITE_QUESTION_MARK, Item.TYPE_WHITE_EXCLAMATION_MARK);
               break;
            case Item.TYPE_GREEN_QUESTION_MARK:
               this.removeQuizItems(Item.TYPE_GREEN_QUESTION_MARK, Item.TYPE_GREEN_EXCLAMATION_MARK);
               break;
            case Item.TYPE_YELLOW_QUESTION_MARK:
               this.removeQuizItems(Item.TYPE_YELLOW_QUESTION_MARK, Item.TYPE_YELLOW_EXCLAMATION_MARK);
               break;
            case Item.TYPE_LEFT_WHITE_ARROW:
               this.currentCollisionItem.setSprites((Sprite)ResourceManager.getResourceItem(509), null);
               currentCollisionItem.type = Item.TYPE_RIGHT_WHITE_ARROW;
               break;
            case Item.TYPE_TOP_WHITE_ARROW:
               this.currentCollisionItem.setSprites((Sprite)ResourceManager.getResourceItem(510), null);
               currentCollisionItem.type = Item.TYPE_BOTTOM_WHITE_ARROW;
               break;
            case Item.TYPE_RIGHT_WHITE_ARROW:
               this.currentCollisionItem.setSprites((Sprite)ResourceManager.getResourceItem(511), null);
               currentCollisionItem.type = Item.TYPE_LEFT_WHITE_ARROW;
               break;
            case Item.TYPE_BOTTOM_WHITE_ARROW:
               this.currentCollisionItem.setSprites((Sprite)ResourceManager.getResourceItem(508), null);
               currentCollisionItem.type = Item.TYPE_TOP_WHITE_ARROW;
               break;
            case Item.TYPE_STICKY_BRICK:
               int itemsCount = this.items.length;
               for (int i = 0; i < itemsCount; i++) {
                  this.items[i].setVisible(false);
               }
               this.itemsAreHidden = true;
               this.hiddenItemsTimer.start();
               break;
         }
      }
      else if (LabyrinthQuiz.feedback == 1) {
         // Feedback 1: a question mark takes 10 off General.lbTimeElapsed, floored at 0; a white
         // arrow inverts the controls until invertAxisTimer ticks; a sticky brick forgets the last
         // collision, so the next contact, even in the same direction, opens a quiz again.
         switch (this.currentCollisionItem.type) {
            case Item.TYPE_BLUE_QUESTION_MARK:
            case Item.TYPE_WHITE_QUESTION_MARK:
            case Item.TYPE_GREEN_QUESTION_MARK:
            case Item.TYPE_YELLOW_QUESTION_MARK:
               General.lbTimeElapsed -= 10;
               if (General.lbTimeElapsed < 0) {
                  General.lbTimeElapsed = 0;
               }
               break;
            case Item.TYPE_LEFT_WHITE_ARROW:
            case Item.TYPE_TOP_WHITE_ARROW:
            case Item.TYPE_RIGHT_WHITE_ARROW:
            case Item.TYPE_BOTTOM_WHITE_ARROW:
               this.invertAxis = true;
               this.invertAxisTimer.start();
               break;
            case Item.TYPE_STICKY_BRICK:
               this.lastCollisionItem = null;
               break;
         }
      }
   }

   /**
    * Disposes every item of either type, then rebuilds items from the first remainingCount
    * children. This is correct only if dispose takes each item out of children and the surviving
    * items still come before the ball.
    */
   public void removeQuizItems(int questionMarkType, int exclamationMarkType) {
      int itemsCount = this.items.length;
      int remainingCount = itemsCount;
      for (int i = 0; i < itemsCount; i++) {
         int type = this.items[i].type;
         if ((type == questionMarkType) || (type == exclamationMarkType)) {
            this.items[i].dispose();
            remainingCount--;
         }
      }
      this.items = new Item[remainingCount];
      for (int i = 0; i < remainingCount; i++) {
         this.items[i] = (Item)this.children[i];
      }
   }

   /**
    * Writes the current layout back. Every cell keeps only its four wall bits, losing the
    * ball-start and item bits. Each remaining item's type, which doubles as its item bit, is then
    * OR'ed into the cell holding the item's top-left corner, so pushed bricks and flipped arrows
    * are saved where they now are. Example: an item at left 47, top 25 with 20-pixel cells and 10
    * columns lands in cell 12.
    */
   private void updateLevelInfo() {
      int temp;
      for (int i = 0; i < this.labyrinthInfo.length; i++) {
         temp = 0;
         if ((labyrinthInfo[i] & 1) != 0) {
            temp |= 1;
         }
         if ((labyrinthInfo[i] & 2) != 0) {
            temp |= 2;
         }
         if ((labyrinthInfo[i] & 4) != 0) {
            temp |= 4;
         }
         if ((labyrinthInfo[i] & 8) != 0) {
            temp |= 8;
         }
         labyrinthInfo[i] = temp;
      }
      int itemsCount = this.items.length;
      for (int i = 0; i < itemsCount; i++) {
         int pos = (this.items[i].bounds.top / this.cellHeight * this.columnsNb) + (this.items[i].bounds.left / this.cellWidth);
         labyrinthInfo[pos] |= this.items[i].type;
      }
      // Assigns this array itself rather than a copy.
      General.lbLevelInfo = this.labyrinthInfo;
   }

   /**
    * Runs one updateBallPosition per whole UPDATE_BALL_TIME in elapsed, then repaints only the
    * area the ball and any pushed bricks covered. The loop needs elapsed to be strictly greater:
    * 35 gives three steps, 10 gives none, and the leftover is not carried to the next call.
    */
   public void update(int elapsed) {
      if (paused) {
         return;
      }
      this.clip = new Rectangle(this.ball.bounds);
      while (elapsed > UPDATE_BALL_TIME) {
         this.updateBallPosition();
         elapsed -= UPDATE_BALL_TIME;
      }
      // Nothing is repainted when the ball ends where it started.
      if (!this.clip.isEqual(this.ball.bounds)) {
         this.clip.expand(this.ball.bounds);
         this.invalidate(this.clip);
      }
   }

   /**
    * Publishes the layout through updateLevelInfo, and the ball's top-left, which the constructor
    * can take back as ballX and ballY, to General. It then kills all four timers, resets
    * LabyrinthQuiz.feedback to -1 and unregisters from key events and updates.
    */
   public void dispose() {
      super.dispose();
      this.updateLevelInfo();
      General.lbBallX = this.ball.bounds.left;
      General.lbBallY = this.ball.bounds.top;
      this.fillTimer.kill();
      this.fillTimer = null;
      this.blinkTimer.kill();
      this.blinkTimer = null;
      LabyrinthQuiz.feedback = -1;
      this.invertAxisTimer.kill();
      this.invertAxisTimer = null;
      this.hiddenItemsTimer.kill();
      this.hiddenItemsTimer = null;
      WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
      WindowManager.KEY_RELEASED_EVENT.removeProcessor(this);
      Controller.removeUpdateListener(this);
   }

}
