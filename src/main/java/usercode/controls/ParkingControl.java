/*
 * Runs a sliding-car parking puzzle as a grid control that draws an exit and a set of cars, and
 * lets the player pick and slide them with keys or pointer drags. The level is a byte array of
 * (cell index, type) pairs: the first pair is the exit and each later pair is a car. On a new
 * level the layout may be turned by a random quarter turn. Cars then move in pixel rectangles that
 * are clamped against other cars, the walls and the exit. On dispose, the current layout is
 * written back to General.peLevelInfo.
 */
package usercode.controls;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.Control;
import com.garsazo.utils.Utils;

import resources.IAni;

import usercode.General;

public class ParkingControl extends Control implements IEventProcessor {
    /**
     * A car whose rounded width is less than its rounded height is vertical; a square footprint
     * counts as horizontal.
     */
    private final byte DIRECTION_HORIZONTAL = 0;
    private final byte DIRECTION_VERTICAL = 1;
    /**
     * Pixel size of one grid cell, taken from the first frame of the exit animation in init.
     */
    public int cellWidth, cellHeight;
    /**
     * One sprite per car, in the same order as the car pairs in levelInfo.
     */
    private Sprite[] cars;
    /**
     * Two overlays per car: index 2i is drawn while the car is in move mode, and 2i+1 while it is
     * only highlighted.
     */
    private Sprite[] selections;
    /**
     * Each rectangle is shifted by one cell right and down from the level grid, with its size
     * rounded up to whole cells.
     */
    private Rectangle[] carsBounds;// muqttar mn el sprite 34an same el wi7da
    private Rectangle exitBounds;
    private Sprite exit;
    private Animation exitAni;
    /**
     * Number of grid columns, used to split a cell index into row (index / columnsNb) and column
     * (index % columnsNb).
     */
    private int columnsNb;// each column width is the same
    /**
     * Static, so a quarter turn picked for a new level is kept for later instances built with
     * isNewLevel false.
     */
    private static byte trans;
    private byte[] directions;
    /**
     * Flat pairs: [2k] is a cell index and [2k+1] a type. Pair 0 describes the exit.
     */
    private byte[] levelInfo;
    /**
     * False means arrows change which car is highlighted; true means arrows and drags move the
     * highlighted car.
     */
    private boolean isSelected;
    /**
     * Once set, all key and pointer input is ignored, leaving only the exit animation's end to be
     * handled.
     */
    private boolean isGameCompleted;
    public Event endEvent, movingEvent;
    /**
     * Last pointer position that a drag is measured from.
     */
    int x, y;
    /**
     * Quarter-turn codes in clockwise steps, matching the 0 to 3 range of the random pick in init.
     */
    private final byte TRANS_NONE = 0;
    private final byte TRNAS_ROT_90_CW = 1;
    private final byte TRANS_ROT_180_CW = 2;
    private final byte TRANS_ROT_270_CW = 3;

    public ParkingControl(Rectangle bounds, byte[] levelInfo, int[][] selectionTypes, int[][] carTypes,
            int[] exitTypes, boolean isNewLevel) {
        super(bounds);

        // Trims the stored array at its -1 terminator into a fresh array, which rotateViewPort and
        // the moves then change in place.
        this.levelInfo = loadLevelInfo(levelInfo);
        init(this.levelInfo, selectionTypes, carTypes, exitTypes, isNewLevel);
        // Must follow init, because init is what creates exitAni.
        exitAni.endEvent.addProcessor(this);
        exitAni.setVisible(false);
        addChildControl(exitAni);

        WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
        WindowManager.registerToPointerEvents(this);
    }

    /**
     * Stores a layout so loadLevelInfo can recover it. The cells after it are filled with -1,
     * which marks the end. The target must be at least as long as the input, or arraycopy throws.
     */
    public static void saveLevelInfo(byte[] levelInfo) {

        System.arraycopy(levelInfo, 0, General.peLevelInfo, 0, levelInfo.length);

        for (int i = levelInfo.length; i < General.peLevelInfo.length; i++) {
            General.peLevelInfo[i] = -1;
        }
    }

    /**
     * Counts bytes up to the first -1 and copies that prefix. If there is no -1, the whole array
     * is copied; if the first byte is -1, the result is empty.
     */
    public static byte[] loadLevelInfo(byte[] levelInfo) {
        int size = 0;
        for (int i = 0; i < levelInfo.length; i++) {
            if (levelInfo[i] == -1) {
                break;
            }
            size++;
        }
        byte[] result = new byte[size];
        System.arraycopy(levelInfo, 0, result, 0, size);
        return result;
    }

    /**
     * Builds sprites, rectangles and directions from levelInfo in place. It resets peSeletion to
     * the first car, and rebuilds endEvent and movingEvent.
     */
    public void init(byte[] levelInfo, int[][] selectionTypes, int[][] carTypes, int[] exitTypes,
            boolean isNewLevel) {

        endEvent = new Event();
        movingEvent = new Event();
        RawAnimation raw = (RawAnimation) ResourceManager.getResourceItem(IAni.EXIT_ANI);
        Rectangle aniBounds = raw.getControl(0, 0).getBounds();
        exitAni = new Animation(raw, aniBounds);
        // getting the cell size from the given indicator frame
        cellWidth = aniBounds.width;
        cellHeight = aniBounds.height;
        // Integer division drops any partial column, e.g. width 100 with cells of 16 gives 6
        // columns.
        columnsNb = bounds.width / cellWidth;

        // A new level draws a quarter turn of 0 to 3. Otherwise the static value from an earlier
        // level is reused.
        trans = isNewLevel ? (byte) Utils.getNextRandomInt(4) : trans;// r <- [0,4[
        // Layouts saved by dispose already hold rotated cells, so a resumed level passes
        // TRANS_NONE to avoid turning them a second time.
        rotateViewPort(levelInfo, columnsNb, General.fromResume ? TRANS_NONE : trans);

        // -1 for the exit sprite (first sprite)
        cars = new Sprite[(levelInfo.length >> 1) - 1];
        // Two overlay sprites per car, found through the car's type in selectionTypes.
        selections = new Sprite[cars.length << 1];
        carsBounds = new Rectangle[cars.length];
        directions = new byte[cars.length];
        int l, t, w, h;
        for (int i = 0; i < cars.length; i++) {
            // Reads the type byte of car i. Car i lives in pair i + 1, because pair 0 is the exit.
            int type = levelInfo[((i + 1) << 1) + 1];
            selections[i << 1] = (Sprite) ResourceManager.getResourceItem(selectionTypes[type][0]);
            selections[(i << 1) + 1] = (Sprite) ResourceManager.getResourceItem(selectionTypes[type][1]);

            if (isNewLevel) {
                // The car's skin is drawn at random only for a new level and kept in
                // General.peResIds, so a resumed level shows the same cars.
                General.peResIds[i] = carTypes[type][Utils.getNextRandomInt(carTypes[type].length)];
            }
            cars[i] = (Sprite) ResourceManager.getResourceItem(General.peResIds[i]);
            // `i + 1 << 1` parses as (i + 1) << 1, because + binds tighter than shift, so this
            // reads the same cell byte as the type lookup pair.
            l = (levelInfo[i + 1 << 1] % columnsNb) * cellWidth;
            t = (levelInfo[i + 1 << 1] / columnsNb) * cellHeight;
            w = cars[i].getWidth();
            // Rounds the width up to whole cells, e.g. a 40-pixel sprite with 16-pixel cells gets
            // a 48-pixel footprint.
            if (w % cellWidth != 0) {
                w = (w / cellWidth + 1) * cellWidth;
            }
            h = cars[i].getHeight();
            if (h % cellHeight != 0) {
                h = (h / cellHeight + 1) * cellHeight;
            }

            directions[i] = (w < h) ? DIRECTION_VERTICAL : DIRECTION_HORIZONTAL;
            // The extra cell right and down leaves a one-cell wall band around the play grid,
            // which moveCar and updateLevelInfo both rely on.
            carsBounds[i] = new Rectangle(l + cellWidth, t + cellHeight, w, h);

        }

        // setting the exit.
        l = (levelInfo[0] % columnsNb) * cellWidth;
        t = (levelInfo[0] / columnsNb) * cellHeight;
        // The exit starts as a single cell in unshifted grid coordinates, so the edge tests below
        // compare against 0 and the control size.
        exitBounds = new Rectangle(l, t, cellWidth, cellHeight);
        exit = (Sprite) ResourceManager.getResourceItem(exitTypes[levelInfo[1]]);

        // The exit is pushed half a cell outward from the edge it sits on. The left edge is tested
        // first, so a corner cell takes the left shift.
        if (exitBounds.left == 0) {
            exitBounds.left -= cellWidth >> 1;
        } else if (exitBounds.top == 0) {
            exitBounds.top -= cellHeight >> 1;
        } else if (exitBounds.getRight() == bounds.width) {
            exitBounds.left += cellWidth >> 1;
        } else if (exitBounds.getBottom() == bounds.height) {
            exitBounds.top += cellHeight >> 1;
        }
        // notice the last : the exit bounds should have the SAME size of a
        // frame
        exitBounds.move(cellWidth, cellHeight);
        bounds.zoom(cellWidth, cellHeight);
        // The exit animation plays at the exit's final position.
        exitAni.bounds.moveTo(exitBounds.left, exitBounds.top);
        General.peSeletion = 0;

    }

    // rotates the exit and the cars (cells and types) of the level by trans
    private void rotateViewPort(byte[] levelInfo, int columnsNb, byte trans) {

        // case trans none
        if (trans == TRANS_NONE) {
            return;
        }
        // 1- rotate the look up table of theslevel info
        int i = levelInfo[0] / columnsNb;
        int j = levelInfo[0] % columnsNb;
        int c = columnsNb - 1;

        switch (trans) {
        case TRNAS_ROT_90_CW:
            levelInfo[0] = (byte) ((j) * columnsNb + (c - i));
            // Exit types 0 to 3 advance one step per quarter turn and wrap round, so a 90-degree
            // turn adds 1 modulo 4.
            switch (levelInfo[1]) {
            case 0:
                levelInfo[1] = 1;
                break;
            case 1:
                levelInfo[1] = 2;
                break;
            case 2:
                levelInfo[1] = 3;
                break;
            case 3:
                levelInfo[1] = 0;
                break;
            default:
                break;
            }
            break;
        case TRANS_ROT_180_CW:
            // A half turn maps the exit cell to c - i, c - j and adds 2 modulo 4 to its type.
            levelInfo[0] = (byte) ((c - i) * columnsNb + (c - j));
            switch (levelInfo[1]) {
            case 0:
                levelInfo[1] = 2;
                break;
            case 1:
                levelInfo[1] = 3;
                break;
            case 2:
                levelInfo[1] = 0;
                break;
            case 3:
                levelInfo[1] = 1;
                break;
            default:
                break;
            }
            break;
        case TRANS_ROT_270_CW:
            // Three quarter turns send row i, column j to row c - j, column i and add 3 modulo 4
            // to the exit type.
            levelInfo[0] = (byte) ((c - j) * columnsNb + (i));
            switch (levelInfo[1]) {
            case 0:
                levelInfo[1] = 3;
                break;
            case 1:
                levelInfo[1] = 0;
                break;
            case 2:
                levelInfo[1] = 1;
                break;
            case 3:
                levelInfo[1] = 2;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // 2- rotate the cars
        for (int k = 1; k < levelInfo.length >> 1; k++) {
            // The loop starts at pair 1 so the exit pair is not turned twice.
            i = levelInfo[k << 1] / columnsNb;
            j = levelInfo[k << 1] % columnsNb;
            c = columnsNb - 1;

            switch (trans) {
            case TRNAS_ROT_90_CW:
                levelInfo[k << 1] = (byte) ((j) * columnsNb + (c - i));
                // A car's cell is the top-left of its footprint, but after turning that corner
                // generally is not the top-left any more. Each type therefore steps the index back
                // by columns (-1) or rows (-columnsNb) and may switch to the type whose footprint
                // has the turned shape.
                switch (levelInfo[(k << 1) + 1]) {
                case 0:
                    levelInfo[(k << 1) + 1] = 1;
                    break;
                case 1:
                    levelInfo[(k << 1) + 1] = 0;
                    levelInfo[(k << 1)]--;
                    break;
                case 2:
                    levelInfo[(k << 1) + 1] = 3;
                    break;
                case 3:
                    levelInfo[(k << 1) + 1] = 2;
                    levelInfo[(k << 1)] -= 2;
                    break;
                case 4:
                    levelInfo[(k << 1) + 1] = 5;
                    levelInfo[(k << 1)] -= 1;
                    break;
                case 5:
                    levelInfo[(k << 1) + 1] = 6;
                    break;
                case 6:
                    levelInfo[(k << 1) + 1] = 7;
                    levelInfo[(k << 1)]--;
                    break;
                case 7:
                    levelInfo[(k << 1) + 1] = 4;
                    break;
                default:
                    break;
                }
                break;
            case TRANS_ROT_180_CW:
                // A half turn makes the old top-left the bottom-right. For example, -1 suits a
                // footprint one row high and two columns wide, and -columnsNb suits one two rows
                // high and one column wide.
                levelInfo[k << 1] = (byte) ((c - i) * columnsNb + (c - j));
                switch (levelInfo[(k << 1) + 1]) {
                case 0:
                    levelInfo[(k << 1)]--;
                    break;
                case 1:
                    levelInfo[(k << 1)] -= columnsNb;
                    break;
                case 2:
                    levelInfo[(k << 1)] -= 2;
                    break;
                case 3:
                    levelInfo[(k << 1)] -= 2 * columnsNb;
                    break;

                case 4:
                    levelInfo[(k << 1) + 1] = 6;
                    levelInfo[(k << 1)] -= columnsNb;
                    break;
                case 5:
                    levelInfo[(k << 1) + 1] = 7;
                    levelInfo[(k << 1)]--;
                    break;
                case 6:
                    levelInfo[(k << 1) + 1] = 4;
                    levelInfo[(k << 1)] -= columnsNb;
                    break;
                case 7:
                    levelInfo[(k << 1) + 1] = 5;
                    levelInfo[(k << 1)]--;
                    break;
                default:
                    break;
                }
                break;
            case TRANS_ROT_270_CW:
                // Same corner correction for three quarter turns. Here the steps are whole rows,
                // because the old top-left lands on a lower row of the turned footprint.
                levelInfo[k << 1] = (byte) ((c - j) * columnsNb + (i));
                switch (levelInfo[(k << 1) + 1]) {
                case 0:
                    levelInfo[(k << 1) + 1] = 1;
                    levelInfo[(k << 1)] -= columnsNb;
                    break;
                case 1:
                    levelInfo[(k << 1) + 1] = 0;
                    break;
                case 2:
                    levelInfo[(k << 1) + 1] = 3;
                    levelInfo[(k << 1)] -= 2 * columnsNb;
                    break;
                case 3:
                    levelInfo[(k << 1) + 1] = 2;
                    break;
                case 4:
                    levelInfo[(k << 1) + 1] = 7;
                    break;
                case 5:
                    levelInfo[(k << 1) + 1] = 4;
                    levelInfo[(k << 1)] -= columnsNb;
                    break;
                case 6:
                    levelInfo[(k << 1) + 1] = 5;
                    break;
                case 7:
                    levelInfo[(k << 1) + 1] = 6;
                    levelInfo[(k << 1)] -= 1 * columnsNb;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    public void paint() {
        // The exit is drawn first so the cars paint over it.
        PaintHandler.drawSprite(exit, exitBounds.left, exitBounds.top);
        for (int i = 0; i < cars.length; i++) {
            // Centres the sprite in its rounded-up footprint, e.g. a 48-pixel box with a 40-pixel
            // sprite gives a 4-pixel offset.
            PaintHandler.drawSprite(cars[i], carsBounds[i].left
                    + ((carsBounds[i].width - cars[i].getWidth()) >> 1), carsBounds[i].top
                    + ((carsBounds[i].height - cars[i].getHeight()) >> 1));
            if (i == General.peSeletion) {
                // Only the highlighted car gets an overlay; which of its two overlays is shown
                // depends on isSelected.
                PaintHandler.drawSprite(isSelected ? selections[i << 1] : selections[(i << 1) + 1],
                        carsBounds[i].left, carsBounds[i].top);
            }
        }
    }

    public void processEvent(EventArgs args) {

        if (args.event == WindowManager.KEY_PRESSED_EVENT) {
            if (isGameCompleted) {
                return;
            }
            switch (args.keyCode) {
            case WindowManager.KEY_SELECT:
            case WindowManager.KEY_SOFT_LEFT:
                // Select or left soft key toggles between highlight mode and move mode for the
                // current car.
                isSelected = !isSelected;
                invalidate();
                break;
            case WindowManager.KEY_RIGHT:
            case WindowManager.KEY_LEFT:
            case WindowManager.KEY_DOWN:
            case WindowManager.KEY_UP:
                if (!isSelected) {
                    updateSelection(args.keyCode);
                } else {
                    // A key move steps by one whole cell, so the new cell can be written to
                    // levelInfo at once, with no snapping.
                    moveCar(args.keyCode);
                    updateLevelInfo();
                }
                break;
            default:
                break;
            }
        } else if (args.event == WindowManager.POINTER_PRESSED_EVENT) {
            if (isGameCompleted) {
                return;
            }
            for (int i = 0; i < carsBounds.length; i++) {
                // Tapping the highlighted car puts it in move mode. Tapping another car highlights
                // that car with move mode off. The first matching car wins.
                if (carsBounds[i].contains(args.pointerX, args.pointerY)) {
                    isSelected = General.peSeletion == i;
                    General.peSeletion = (byte) i;
                    General.peStartMotion = true;
                    invalidate();
                    break;
                }

            }
            // The drag start point is stored even when the press hit no car.
            x = args.pointerX;
            y = args.pointerY;
        } else if (args.event == WindowManager.POINTER_DRAGGED_EVENT) {
            if (isGameCompleted) {
                return;
            }

            // Drags count only after a press began motion and while the pointer stays inside the
            // chosen car's rectangle.
            if (General.peStartMotion
                    && carsBounds[General.peSeletion].contains(args.pointerX, args.pointerY)) {
                int dx = args.pointerX - x;
                int dy = args.pointerY - y;
                // Moves wait until the pointer has travelled a full cell on either axis. The car
                // then moves by the raw pixel distance along its own axis, and the reference point
                // is reset.
                if (Math.abs(dx) >= cellWidth || Math.abs(dy) >= cellHeight) {
                    isSelected = true;

                    if (directions[General.peSeletion] == DIRECTION_HORIZONTAL) {
                        moveCar(dx, 0);
                    } else {
                        moveCar(0, dy);
                    }
                    x = args.pointerX;
                    y = args.pointerY;
                }
            }

        } else if (args.event == WindowManager.POINTER_RELEASED_EVENT) {
            if (isGameCompleted) {
                return;
            }
            // A release snaps the chosen car to the nearest cell and writes that cell into
            // levelInfo.
            updateCarPos();
            updateLevelInfo();

            General.peStartMotion = false;

        } else if (args.event == exitAni.endEvent) {
            // The exit animation finishing is what signals the end of the level to endEvent
            // listeners.
            endEvent.raise();
        }

    }

    /**
     * Rounds the chosen car to the nearest cell along its axis. With 16-pixel cells, left 37
     * (remainder 5) becomes 32 and left 41 (remainder 9) becomes 48. A remainder of exactly half
     * rounds down.
     */
    private void updateCarPos() {
        if (directions[General.peSeletion] == DIRECTION_HORIZONTAL) {
            int remainder = carsBounds[General.peSeletion].left % cellWidth;
            carsBounds[General.peSeletion].left = carsBounds[General.peSeletion].left / cellWidth
                    * cellWidth;
            if (remainder > cellWidth >> 1) {
                carsBounds[General.peSeletion].left += cellWidth;
            }
        } else {
            int remainder = carsBounds[General.peSeletion].top % cellHeight;
            carsBounds[General.peSeletion].top = carsBounds[General.peSeletion].top / cellHeight
                    * cellHeight;
            if (remainder > cellHeight >> 1) {
                carsBounds[General.peSeletion].top += cellHeight;
            }
        }
        invalidate();
    }

    /**
     * Turns the car's top-left pixel back into a cell index, undoing the one-cell offset from
     * init. For example, left 48 and top 32 with 16-pixel cells and 6 columns give (2 - 1) * 6 + 3
     * - 1 = 8.
     */
    public void updateLevelInfo() {
        // update level info structure
        levelInfo[(General.peSeletion + 1) << 1] = (byte) ((carsBounds[General.peSeletion].top / cellHeight - 1)
                * columnsNb + carsBounds[General.peSeletion].left / cellWidth - 1);

    }

    /**
     * Expects one of dx and dy to be nonzero; a zero dx is handled as a vertical move. Each
     * obstacle can only shrink the step to the gap before it, keeping the smallest magnitude.
     */
    private void moveCar(int dx, int dy) {
        int xOffset = dx;
        int yOffset = dy;
        Rectangle destination = new Rectangle(carsBounds[General.peSeletion]);
        destination.move(dx, dy);
        int offset = 0;

        // calculate collision detection and correct offset

        for (int i = 0; i < carsBounds.length; i++) {
            // For a car in the path, the gap is the distance from the moving car's leading edge to
            // that car's near edge.
            if (i != General.peSeletion && destination.intersects(carsBounds[i])) {
                if (dx != 0) {
                    offset = dx > 0 ? carsBounds[i].left
                            - carsBounds[General.peSeletion].getRight() : carsBounds[i].getRight()
                            - carsBounds[General.peSeletion].left;
                    if (Utils.abs(xOffset) > Utils.abs(offset)) {
                        xOffset = offset;
                    }
                } else {
                    offset = dy > 0 ? carsBounds[i].top
                            - carsBounds[General.peSeletion].getBottom() : carsBounds[i]
                            .getBottom() - carsBounds[General.peSeletion].top;
                    if (Utils.abs(yOffset) > Utils.abs(offset)) {
                        yOffset = offset;
                    }
                }
            }
        }

        // check walls
        if (dx != 0) {
            // Keeps the car inside the one-cell wall band on each side.
            if (destination.left < cellWidth) {
                offset = cellWidth - carsBounds[General.peSeletion].left;
                if (Utils.abs(xOffset) > Utils.abs(offset)) {
                    xOffset = offset;
                }
            } else if (destination.getRight() > bounds.width - cellWidth) {
                offset = bounds.width - cellWidth - carsBounds[General.peSeletion].getRight();
                if (Utils.abs(xOffset) > Utils.abs(offset)) {
                    xOffset = offset;
                }
            }
        } else {
            if (destination.top < cellHeight) {
                offset = cellHeight - carsBounds[General.peSeletion].top;
                if (Utils.abs(yOffset) > Utils.abs(offset)) {
                    yOffset = offset;
                }
            } else if (destination.getBottom() > bounds.height - cellHeight) {
                offset = bounds.height - cellHeight - carsBounds[General.peSeletion].getBottom();
                if (Utils.abs(yOffset) > Utils.abs(offset)) {
                    yOffset = offset;
                }
            }
        }
        // check if the car can exit
        if (destination.intersects(exitBounds) && General.peSeletion == cars.length - 1) {
            if (dx != 0) {
                offset = dx > 0 ? exitBounds.left - carsBounds[General.peSeletion].getRight()
                        : exitBounds.getRight() - carsBounds[General.peSeletion].left;
                if (Utils.abs(xOffset) > Utils.abs(offset)) {
                    xOffset = offset;
                    isGameCompleted = true;
                    exitAni.setVisible(true);
                    exitAni.start(0, Animation.FORWARD, Animation.ONCE);
                }
            } else {
                offset = dy > 0 ? exitBounds.top - carsBounds[General.peSeletion].getBottom()
                        : exitBounds.getBottom() - carsBounds[General.peSeletion].top;
                if (Utils.abs(yOffset) > Utils.abs(offset)) {
                    yOffset = offset;
                    isGameCompleted = true;
                    exitAni.setVisible(true);
                    exitAni.start(0, Animation.FORWARD, Animation.ONCE);
                }
            }
        }

        // Listeners and a repaint fire only when some movement survived the clamps.
        if (xOffset != 0 || yOffset != 0) {
            // allow Movement
            carsBounds[General.peSeletion].move(xOffset, yOffset);
            movingEvent.raise();
            invalidate();
        }

    }

    /**
     * Turns an arrow key into a one-cell step. Arrows across the car's axis do nothing.
     */
    private void moveCar(int keyCode) {
        // calculate next bounds then send to update dynamic cord
        int xOffset = 0;
        int yOffset = 0;

        switch (keyCode) {
        case WindowManager.KEY_RIGHT:
        case WindowManager.KEY_LEFT:
            if (directions[General.peSeletion] != DIRECTION_HORIZONTAL) {
                return;
            }
            xOffset = keyCode == WindowManager.KEY_LEFT ? -cellWidth : cellWidth;
            break;
        case WindowManager.KEY_DOWN:
        case WindowManager.KEY_UP:
            if (directions[General.peSeletion] != DIRECTION_VERTICAL) {
                return;
            }
            yOffset = keyCode == WindowManager.KEY_UP ? -cellHeight : cellHeight;
            break;
        }

        moveCar(xOffset, yOffset);

    }

    /**
     * Only cars lying wholly past the current car's edge in the key's direction are candidates.
     * The nearest by centre distance wins, with ties going to the lower index. If there are no
     * candidates, the selection stays as it is.
     */
    private void updateSelection(int keyCode) {
        int minSqrDistance = -1;
        byte nextSelection = General.peSeletion;
        int sqrDistance;
        for (int i = 0; i < carsBounds.length; i++) {
            if (i != General.peSeletion) {
                // move based on the shortest distance between the two sprites
                switch (keyCode) {
                case WindowManager.KEY_RIGHT:
                    if (carsBounds[i].left < carsBounds[General.peSeletion].getRight()) {
                        continue;
                    }
                    break;
                case WindowManager.KEY_LEFT:
                    if (carsBounds[i].getRight() > carsBounds[General.peSeletion].left) {
                        continue;
                    }
                    break;
                case WindowManager.KEY_DOWN:
                    if (carsBounds[i].top < carsBounds[General.peSeletion].getBottom()) {
                        continue;
                    }
                    break;
                case WindowManager.KEY_UP:
                    if (carsBounds[i].getBottom() > carsBounds[General.peSeletion].top) {
                        continue;
                    }
                    break;
                }
                // loop and get min distance
                sqrDistance = sqrDistance(carsBounds[i].left + (carsBounds[i].width >> 1),
                        carsBounds[i].top + (carsBounds[i].height >> 1),
                        carsBounds[General.peSeletion].left + (carsBounds[General.peSeletion].width >> 1),
                        carsBounds[General.peSeletion].top + (carsBounds[General.peSeletion].height >> 1));
                if (minSqrDistance == -1 || sqrDistance < minSqrDistance) {
                    minSqrDistance = sqrDistance;
                    nextSelection = (byte) i;
                }
            }
        }
        General.peSeletion = nextSelection;
        invalidate();
    }

    /**
     * Squared distance keeps the comparison in integers; the square root is not needed to find the
     * minimum.
     */
    private int sqrDistance(int x1, int y1, int x2, int y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    public void dispose() {
        super.dispose();
        // Saves the current layout, turned and moved, for loadLevelInfo to read back later.
        saveLevelInfo(levelInfo);
        WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
        WindowManager.KEY_RELEASED_EVENT.removeProcessor(this);
        WindowManager.unregisterFromPointerEvents(this);
    }

}
