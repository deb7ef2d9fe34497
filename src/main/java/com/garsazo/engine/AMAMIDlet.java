/*
 * Builds the app's startup state, then hands control to a separate loop thread and the platform's
 * lifecycle calls. The constructor first reads the bundled "/gmg.txt" resource into three parallel
 * lists of texts, urls and image paths. It keeps only complete entries whose image resource
 * exists, and loads each kept image's bytes into gmg_images. It then fills the shared statics
 * theMidlet, winManager and control, starts the Controller on its own thread and registers the
 * WindowManager for key events. startApp shows the WindowManager full screen, pauseApp only
 * records the state, and destroyApp stops sound before notifying the platform.
 */
package com.garsazo.engine;

import com.garsazo.media.SoundManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.rim.device.api.system.Application;

/**
 * @ingroup EngineGroup
 * The App's main MIDlet class. This class is the starting point of the AMA program. You do not instanciate it directly.
 */
public class AMAMIDlet extends MIDlet {

	/**
	 * The current MIDlet. Only one instance exists.
	 */
	public static AMAMIDlet theMidlet;

	/**
	 * The current MIDlet State. Possible values are :
	 * <ul>
	 * 		<li>STATE_CREATED
	 * 		<li>STATE_ACTIVE
	 * 		<li>STATE_PAUSED
	 * 		<li>STATE_DESTROYED
	 * </ul>
	 */
	public static int midletState;

	// Possible State of the MIDlet.
	static final int STATE_CREATED =  -1;
	static final int STATE_ACTIVE = 0;
	static final int STATE_PAUSED = 1;
	static final int STATE_DESTROYED = 2;
	/**
	 * Starts true and is cleared by readGMGFile when the resource is missing or no complete entry
	 * survives its checks.
	 */
	public static boolean hasIGA = true;
	/**
	 * Set to the number of entries left after readGMGFile's checks; stays 0 when hasIGA is false.
	 */
	public static int GMG_NO = 0;
	public static int GMG_CURRENT = 0;
	/**
	 * images, texts and urls are parallel: index i of each describes one entry, so every removal
	 * must hit all three at the same index.
	 */
	public static Vector images = new Vector();
	public static Vector texts = new Vector();
	public static Vector urls = new Vector();
	public static Vector gmg_images = new Vector();

	/**
	 * Only instance reference of the Controller.
	 */
	public static Controller control;
	/**
	 * Only instance reference of the WindowManager.
	 */
	public static WindowManager winManager;

	/**
	 * Copies a whole classpath resource into a byte array in 1 KB chunks, and returns null if
	 * opening or reading throws.
	 */
	private byte[] loadFromApp(String imgPath) {
		byte[] imgBytes = null;
		ByteArrayOutputStream baos = null;
		InputStream in = null;

		try {
			baos = new ByteArrayOutputStream();
			in = getClass().getResourceAsStream(imgPath);

			byte[] buffer = new byte[1024];
			int n = 0;

			// A missing resource leaves in null, so this read throws; the catch below handles it
			// and the method returns null.
			while ((n = in.read(buffer)) != -1) {
				baos.write(buffer, 0, n);
			}

			imgBytes = baos.toByteArray();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// clean up
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception ex) { }
			}

			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) { }
			}
		}

		return imgBytes;
	}
	
	private void readGMGFile() {
		InputStream is = getClass().getResourceAsStream("/gmg.txt");
		if (is == null) {
			System.out.println("stream null");
			hasIGA = false;
		} else {
			StringBuffer sb = new StringBuffer();
			try {
				int chars;
				while ((chars = is.read()) != -1) {
					// Bytes 13 and 10 end a row, so a CR LF pair yields an empty row in between,
					// which matches no key and is dropped.
					if (chars != 13 && chars != 10) {
						sb.append((char) chars);
					} else {
						// add row to the matching list
						String current = new String(sb);
						current = current.trim();
						if (current.startsWith("apptext")
								|| current.indexOf("apptext") != -1) {
							// The value starts two characters after the key, e.g. "apptext: Hello"
							// gives 0 + 2 + 7 = 9, so substring yields "Hello".
							texts
									.addElement(current
											.substring((current
													.indexOf("apptext") + 2 + "apptext"
													.length())));

						} else if (current.startsWith("appurl")
								|| current.indexOf("appurl") != -1) {
							urls
									.addElement(current
											.substring((current
													.indexOf("appurl") + 2 + "appurl"
													.length())));
						} else if (current.startsWith("appimg")
								|| current.indexOf("appimg") != -1) {
							images
									.addElement(current
											.substring((current
													.indexOf("appimg") + 2 + "appimg"
													.length())));
						}
						// Empties the buffer so the next row starts fresh.
						sb.delete(0, sb.length());
					}
				}
				// then add the last row
				if ((chars = is.read()) == -1) {
					// add row to the matching list
					String current = new String(sb);
					// Text after the final line break never reached the else branch above, so it
					// is classified here the same way.
					current = current.trim();
					if (current.startsWith("apptext")
							|| current.indexOf("apptext") != -1) {
						texts
								.addElement(current
										.substring((current
												.indexOf("apptext") + 2 + "apptext"
												.length())));
					} else if (current.startsWith("appurl")
							|| current.indexOf("appurl") != -1) {
						urls
								.addElement(current
										.substring((current
												.indexOf("appurl") + 2 + "appurl"
												.length())));
					} else if (current.startsWith("appimg")
							|| current.indexOf("appimg") != -1) {
						images
								.addElement(current
										.substring((current
												.indexOf("appimg") + 2 + "appimg"
												.length())));
					}
					sb.delete(0, sb.length());
				}
				is.close();
			} catch (Exception ex) {

			}

			// an entry needs an image, a text and a url: drop what a longer list has beyond the shortest
			int entries = Math.min(images.size(), Math.min(texts.size(), urls.size()));
			// Truncates the longer lists, e.g. 3 images, 2 texts and 2 urls keep 2 entries and
			// drop the third image.
			images.setSize(entries);
			texts.setSize(entries);
			urls.setSize(entries);

			// checks for integrity
			for (int i = 0; i < images.size(); i++)
				if (images.elementAt(i) == null
						|| getClass()
								.getResourceAsStream(
										"/" + images.elementAt(i).toString()) == null) {
					texts.removeElementAt(i);
					urls.removeElementAt(i);
					// Decrementing i re-examines the entry that slid into slot i after the
					// removal.
					images.removeElementAt(i--);
				}

			for (int i = 0; i < texts.size(); i++)
				if (texts.elementAt(i) == null
						|| texts.elementAt(i).toString().length() == 0) {
					texts.removeElementAt(i);
					urls.removeElementAt(i);
					images.removeElementAt(i--);
				}

			for (int i = 0; i < urls.size(); i++)
				if (urls.elementAt(i) == null
						|| urls.elementAt(i).toString().length() == 0) {
					texts.removeElementAt(i);
					urls.removeElementAt(i);
					images.removeElementAt(i--);
				}

			// Any empty list means no usable entry, so the feature is switched off instead of
			// setting GMG_NO.
			if (urls.size() == 0 || images.size() == 0 || texts.size() == 0) {
				hasIGA = false;
			} else {
				GMG_NO = urls.size();
				System.out.println("GMG APPS = " + GMG_NO);
			}
		}

		if (hasIGA) {
			for (int i = 0; i < images.size(); i++) {
				try {
					Image.createImage("/"
							+ images.elementAt(GMG_CURRENT).toString());
					// Reads the same path again as raw bytes, wrapped in the engine's own Image
					// type.
					gmg_images.addElement(new com.garsazo.lcdui.Image(loadFromApp("/"
							+ images.elementAt(i).toString())));
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

	}

	/**
	 * Constructs an AMA MIDlet;
	 */
	public AMAMIDlet() {
		// Runs first, so the lists and hasIGA are final before the Controller thread starts.
		readGMGFile();
		midletState = STATE_CREATED;
		theMidlet = this;
		winManager = WindowManager.getInstance();
		control = Controller.getInstance();
		// The main loop runs on its own thread, so the constructor returns to the platform at
		// once.
		new Thread(control).start();
		// enableKeyUpEvents makes the platform deliver key releases as well as presses to
		// winManager.
		Application.getApplication().addKeyListener(winManager);
		Application.getApplication().enableKeyUpEvents(true);
	}

	/**
	 * Starts the MIDlet.
	 */
	public void startApp() {

		midletState = STATE_ACTIVE;

		Display.getDisplay(this).setCurrent(winManager);
		// Set after the canvas is made current on this MIDlet's display.
		winManager.setFullScreenMode(true);
	}

	/**
	 * Marks the MIDlet as paused.
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
		midletState = STATE_PAUSED;
	}

	/**
	 * Terminates the MIDlet.
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean) 
	 */
	public void destroyApp(boolean unconditional) {

		midletState = STATE_DESTROYED;
		// Sound is stopped before notifyDestroyed tells the platform the MIDlet has ended.
		SoundManager.stopSound();
		notifyDestroyed();
	}


}
