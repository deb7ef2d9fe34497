package usercode.controls;

import com.garsazo.engine.Rectangle;
import com.garsazo.utils.AString;

/**
 * The framed text of the help and about screens, scrolled with the keys or a drag.
 */
public class TextScreenPopup extends HintControl {

	public TextScreenPopup(Rectangle bounds, AString text) {
		super(bounds, text);
	}
}
