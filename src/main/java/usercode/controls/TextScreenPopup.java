package usercode.controls;

import com.garsazo.engine.Rectangle;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

/**
 * The framed text of the help and about screens, scrolled with the keys or a drag.
 */
public class TextScreenPopup extends HintControl {

	// height of the soft bar at the bottom of the screen (SoftBar)
	private static final int SOFT_BAR_HEIGHT = 30;

	public TextScreenPopup(Rectangle bounds, AString text) {
		super(onScreen(bounds), text);
	}

	/**
	 * The part of the area that shows above the soft bar, so that the whole frame and its arrows are seen
	 * whatever the size of the screen.
	 */
	private static Rectangle onScreen(Rectangle area) {
		Rectangle shown = new Rectangle(area);
		shown.intersect(new Rectangle(0, 0, Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT - SOFT_BAR_HEIGHT));
		return shown;
	}
}
