/*
 * Shows the text "IQ Score: " followed by Score.getIQValue() over a white full-screen background,
 * and goes to the features menu when the right soft key is pressed. entryState builds the controls
 * and registers for key events, after which processEvent handles only that key.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import resources.IGroup;

import usercode.Score;

public class IQResult extends State {
	
    /**
     * Assigned when the class is initialised; the factory below builds a new IQResult on each
     * getState call.
     */
    public static int stateHandler = StateMachine.registerState(getStateCreator()); 
	public Label label;

	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {	
			public State getState() {
				return new IQResult();
			}
		};
	}
	
	protected void setResourceHandler() {
		resourceHandler = IGroup.SPLASH;
	}

	public void entryState(){

        // 0xFFFFFF fills the screen with white behind the label.
        final SpriteControl back = new SpriteControl(Utils.screenBounds, 0xFFFFFF);
        parentControl.addChildControl(back);
        back.alignToParent(60, true);

		Font f= (Font)ResourceManager.getResourceItem(1073);
		AString str=new AString( new StringBuffer().append("IQ Score: ").append( Score.getIQValue() ).toString() );
		label= new Label( Utils.activeBounds, str, f, 18 );
		parentControl.addChildControl(label);
		
		// The right soft key text id adds GameMap.selLanguage like GameMap's own texts;
		// processEvent handles only that key.
		setSoftButtons(-1, 1102 + GameMap.selLanguage);
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
	}
	
	public void processEvent(EventArgs e) {
		if (e.event == WindowManager.KEY_PRESSED_EVENT) {
			switch(e.keyCode) {
			case WindowManager.KEY_SOFT_RIGHT:	
				Menu.goToMenu(Menu.TYPE_FEATURES_MENU);
			break;
			}
		}
	}
}
