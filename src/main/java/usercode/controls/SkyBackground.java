/*
 * Draws a sky sprite behind a clouds animation and a Hills child, and drifts the clouds sideways.
 * A repeating 60 ms timer moves each frame-0 cloud control by its own speed from SPEEDS. A cloud
 * is wrapped to the opposite side once it fully leaves the control, and every processed event
 * invalidates the control.
 */
package usercode.controls;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.Control;
import com.garsazo.utils.Utils;

import resources.IAni;

public class SkyBackground extends Control implements IEventProcessor {

	private final int TIME = 60;

	/**
	 * Movement per tick; zero is not among them, so every cloud moves.
	 */
	private final byte[] SPEEDS = { -2, -1, 1, 2 };

	Animation cloudsAni;
	Hills hills;
	AnimationControl[] clouds;
	Sprite sky;

	Timer updateCloudsTimer;
	byte[] cloudSpeed;

	public SkyBackground(Rectangle bounds) {
		super(bounds);

		RawAnimation raw = (RawAnimation) ResourceManager.getResourceItem(IAni.CLOUDS);
		int left = -1;
		int right = -1;
		AnimationControl cloud;
		// horizontal extent covered by all clouds
		for (int i = 0; i < raw.getControlsCount(0); i++) {
			cloud = raw.getControl(0, i);
			if (left > cloud.getLeft() || left == -1) {
				left = cloud.getLeft();
			}

			if (right < cloud.getLeft() + cloud.getWidth() || right == -1) {
				right = cloud.getLeft() + cloud.getWidth();
			}
		}

		cloudsAni = new Animation(IAni.CLOUDS, bounds);
		cloudsAni.bounds.width = right - left;
		generateClouds();
		sky = (Sprite) ResourceManager.getResourceItem(1053);

		addChildControl(cloudsAni);
		cloudsAni.alignToParent(20, true);

		hills = new Hills(this.bounds);
		addChildControl(hills);
		hills.alignToParent(32, true);

		updateCloudsTimer = new Timer(TIME, true);
		updateCloudsTimer.tickEvent.addProcessor(this);
		updateCloudsTimer.start();
	}

	/**
	 * Keeps the hills as wide as this control.
	 */
	public void updateChildsBounds() {
		hills.bounds.width = bounds.width;
	}

	private void generateClouds() {
		cloudSpeed = new byte[cloudsAni.data.getControlsCount(0)];

		clouds = new AnimationControl[cloudSpeed.length];

		for (int i = 0; i < cloudSpeed.length; i++) {
			clouds[i] = cloudsAni.data.getControl(0, i);
			// Each cloud gets an independent random speed and direction.
			cloudSpeed[i] = SPEEDS[Utils.getNextRandomInt(SPEEDS.length)];
		}
	}

	public void paint() {
		PaintHandler.drawSprite(sky, 0, 0);
	}

	public void processEvent(EventArgs args) {
		if (args.event == updateCloudsTimer.tickEvent) {
			updatePos();
		}

		invalidate();
	}

	private void updatePos() {
		for (int i = 0; i < clouds.length; i++) {
			clouds[i].setLeft(clouds[i].getLeft() + cloudSpeed[i]);

			// wrap clouds around once they leave the control
			if (clouds[i].getLeft() >= bounds.width && cloudSpeed[i] > 0) {
				clouds[i].setLeft(-clouds[i].getWidth());
			} else if (clouds[i].getLeft() + clouds[i].getWidth() <= 0 && cloudSpeed[i] < 0) {
				clouds[i].setLeft(bounds.width);
			}
		}
	}

	public void dispose() {
		super.dispose();
		// The timer is killed so no further ticks reach this control.
		updateCloudsTimer.kill();
		updateCloudsTimer = null;
	}
}
