package com.garsazo.engine;

import com.garsazo.lcdui.Image;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.media.Sound;
import com.garsazo.utils.AString;
import com.garsazo.utils.PNG;
import com.garsazo.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * @ingroup EngineGroup
 * Loads the game's resources from the resource pack (/res.pack) and keeps them, indexed by their id,
 * in resources[]. A group id loads or unloads all of its members; every item counts how many loads
 * hold it, and it is built on the first load and dropped on the last unload.
 */
public class ResourceManager {

	/**
	 * The loaded items by id: Sprite, Font, RawAnimation, Sound, or the bytes of a text. Slot 0 stays null.
	 */
	public static Object[] resources;

	/**
	 * The placeholder in a text that is replaced at run time (the version in the About text).
	 */
	public static final byte[] TXT_REPLACE_TOKEN = {'{', 'v', '}'};

	// kinds of the items in the pack
	private static final byte KIND_SPRITE = 1;
	private static final byte KIND_FONT = 2;
	private static final byte KIND_TEXT = 3;
	private static final byte KIND_SOUND = 4;
	private static final byte KIND_ANIMATION = 5;
	private static final byte KIND_GROUP = 6;
	private static final byte KIND_LIBRARY = 7;

	private static final int RESOURCES_COUNT = 1920;

	private static byte[] pack;
	private static byte[] kinds;
	private static int[] offsets;
	private static int[] lengths;
	private static int[] loadCounts;

	private static int[] alphaMarks = new int[16];
	private static int alphaMarksCount;

	private ResourceManager() {
	}

	/**
	 * Reads the resource pack and builds the animation library. Called once, by the Controller.
	 */
	public static void Initialize() {
		pack = readPack("/res.pack");
		resources = new Object[RESOURCES_COUNT];
		kinds = new byte[RESOURCES_COUNT];
		offsets = new int[RESOURCES_COUNT];
		lengths = new int[RESOURCES_COUNT];
		loadCounts = new int[RESOURCES_COUNT];

		int count = readShort(0);
		int data = 2 + count * 11;
		for (int i = 0; i < count; i++) {
			int entry = 2 + i * 11;
			int id = readShort(entry);
			kinds[id] = pack[entry + 2];
			offsets[id] = data + Utils.bytesToInt(pack, entry + 3, true);
			lengths[id] = Utils.bytesToInt(pack, entry + 7, true);
			if (kinds[id] == KIND_LIBRARY) {
				RawAnimation.createAnimationLibrary(pack, offsets[id]);
			}
		}
	}

	private static byte[] readPack(String name) {
		try {
			InputStream in = ResourceManager.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("cannot read the resource pack " + name);
		}
	}

	private static int readShort(int offset) {
		return ((pack[offset] & 0xFF) << 8) | (pack[offset + 1] & 0xFF);
	}

	private static boolean isKnown(int id) {
		return id > 0 && id < RESOURCES_COUNT && kinds[id] != 0;
	}

	/**
	 * Loads an item, or all the members of a group. Id 0 and unknown ids do nothing.
	 */
	public static void LoadResource(int id) {
		load(id);
		processResourcesMarkedForAlpha();
	}

	private static void load(int id) {
		if (!isKnown(id)) {
			return;
		}
		if (kinds[id] == KIND_GROUP) {
			for (int m = offsets[id]; m < offsets[id] + lengths[id]; m += 2) {
				load(readShort(m));
			}
		} else if (loadCounts[id]++ == 0) {
			resources[id] = build(id);
		}
	}

	/**
	 * Releases an item, or all the members of a group; an item is dropped when no load holds it any more.
	 */
	public static void UnloadResource(int id) {
		if (!isKnown(id)) {
			return;
		}
		if (kinds[id] == KIND_GROUP) {
			for (int m = offsets[id]; m < offsets[id] + lengths[id]; m += 2) {
				UnloadResource(readShort(m));
			}
		} else if (loadCounts[id] > 0 && --loadCounts[id] == 0) {
			resources[id] = null;
			if (kinds[id] == KIND_ANIMATION) {
				for (int i = 0; i < readShort(offsets[id]); i++) {
					UnloadResource(readShort(offsets[id] + 2 + (i << 1)));
				}
			}
		}
	}

	private static Object build(int id) {
		int offset = offsets[id];
		int length = lengths[id];
		switch (kinds[id]) {
			case KIND_SPRITE: {
				Image image = new Image(PNG.buildPNGArray(pack, offset, length, 0, PNG.BUILD_PNG_NO_FLAGS));
				image.handle = id;
				image.rawHandle = id;
				Sprite sprite = new Sprite(image, PNG.buildAllSpritesFromChunk(pack, offset, length)[0]);
				sprite.handle = id;
				return sprite;
			}
			case KIND_FONT:
				return PNG.createFont(pack, offset, length, 0);
			case KIND_TEXT:
				return copy(offset, length);
			case KIND_SOUND:
				return new Sound(copy(offset + 1, length - 1), pack[offset]);
			case KIND_ANIMATION: {
				// the sprites of an animation are in resources[] before it is built
				int spritesCount = readShort(offset);
				for (int i = 0; i < spritesCount; i++) {
					load(readShort(offset + 2 + (i << 1)));
				}
				return new RawAnimation(pack, offset + 2 + (spritesCount << 1));
			}
			default:
				return null;
		}
	}

	private static byte[] copy(int offset, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(pack, offset, bytes, 0, length);
		return bytes;
	}

	/**
	 * Gets a loaded item, or null if it is not loaded.
	 */
	public static Object getResourceItem(int id) {
		return id > 0 && id < RESOURCES_COUNT ? resources[id] : null;
	}

	public static Sprite getSprite(int id) {
		return (Sprite) getResourceItem(id);
	}

	/**
	 * Gets a new string with the text of that id, or null if the text is not loaded.
	 */
	public static AString getString(int id) {
		byte[] text = getTextByte(id);
		if (text == null) {
			return null;
		}
		byte[] bytes = new byte[text.length];
		System.arraycopy(text, 0, bytes, 0, text.length);
		return new AString(bytes);
	}

	public static byte[] getTextByte(int id) {
		Object text = getResourceItem(id);
		return text instanceof byte[] ? (byte[]) text : null;
	}

	/**
	 * Maps a font glyph's character to the 8-bit code the texts use (Latin-1).
	 */
	public static byte mapChar(char c) {
		return c <= 0xFF ? (byte) c : (byte) '?';
	}

	/**
	 * Marks a sprite (or its image, which has the same id) to get the data it needs to be painted translucent.
	 */
	public static void markResourceForAlphaProcessing(int id) {
		for (int i = 0; i < alphaMarksCount; i++) {
			if (alphaMarks[i] == id) {
				return;
			}
		}
		if (alphaMarksCount == alphaMarks.length) {
			int[] marks = new int[alphaMarksCount << 1];
			System.arraycopy(alphaMarks, 0, marks, 0, alphaMarksCount);
			alphaMarks = marks;
		}
		alphaMarks[alphaMarksCount++] = id;
	}

	/**
	 * Gives every marked sprite that is loaded the PNG data its image fades with; marks of items that are
	 * not loaded yet are kept.
	 */
	public static void processResourcesMarkedForAlpha() {
		int kept = 0;
		for (int i = 0; i < alphaMarksCount; i++) {
			int id = alphaMarks[i];
			Object item = getResourceItem(id);
			if (item instanceof Sprite) {
				Image image = ((Sprite) item).image;
				image.createAlphaDependencies(null, pack, offsets[id], lengths[id], 0);
			} else {
				alphaMarks[kept++] = id;
			}
		}
		alphaMarksCount = kept;
	}
}
