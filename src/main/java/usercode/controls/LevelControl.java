/*
 * Shows one centred label whose text is chosen by the static General.level and the shared
 * GameMap.selLanguage, and sizes the control to that text.
 */
package usercode.controls;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.Font;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.utils.AString;

import usercode.General;
import usercode.states.GameMap;

public class LevelControl extends Control {
//================================================================
	// private members
//================================================================
	
	Label info;
	
//================================================================
	/**
	 * Constructor
	 * @param level level number
	 * @param round round number
	 */
//================================================================	
	public LevelControl(int level, int round) {
		super(new Rectangle(0, 0, 0, 0));
		
		setInfo(level, round);
	}
	
	public void setInfo(int level, int round) {
		AString str;
		
		// String ids step by two per level with selLanguage added, so each level has two language
		// variants; a level outside 0 to 3 gives an empty label.
		switch (General.level) {
		  case 0: str = ResourceManager.getString(1184 + GameMap.selLanguage); break;
		  case 1: str = ResourceManager.getString(1186 + GameMap.selLanguage); break;
		  case 2: str = ResourceManager.getString(1188 + GameMap.selLanguage); break;
		  case 3: str = ResourceManager.getString(1190 + GameMap.selLanguage); break;
		  default: str = new AString(""); break;
		}
		
		Font font = (Font) ResourceManager.getResourceItem(1074);
		
		Rectangle infoBounds = new Rectangle(0, 0, font.getStringWidth(str), font.getHeight());
		
		// setInfo may be called again after construction; the label from the earlier call is
		// disposed first.
		if (info != null)
			info.dispose();
		
		info = new Label(infoBounds, str, font, 18);
		
		// The control takes the label's size, so aligning it to its parent places a box exactly as
		// large as the text.
		bounds = infoBounds;
		
		addChildControl(info);
		info.alignToParent(17, true);
		
		alignToParent(17, true);
	}
}
