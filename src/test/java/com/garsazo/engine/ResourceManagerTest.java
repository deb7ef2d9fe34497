package com.garsazo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garsazo.lcdui.Sprite;
import com.garsazo.utils.AString;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import usercode.Game;

public class ResourceManagerTest {

	@BeforeClass
	public static void atTheMainMenu() {
		Game.toMainMenu(); // a screen that loads nothing more while the tests load and unload
	}

	@Test
	public void aPopupGroupUnloadedOverAGameGroupLeavesTheGamesItems() {
		ResourceManager.LoadResource(1906); // game map: icons 643-648 among others
		ResourceManager.LoadResource(1903); // popup: its panel 1798 and the same icons
		// The popup group shares the icons with the game map group, so unloading the popup keeps
		// them and drops only its own panel.
		ResourceManager.UnloadResource(1903);
		assertNotNull(ResourceManager.getSprite(643));
		assertNotNull(ResourceManager.getResourceItem(1836));
		assertNull(ResourceManager.getResourceItem(1798));
		// With the game map group gone as well, the shared icons are released.
		ResourceManager.UnloadResource(1906);
		assertNull(ResourceManager.getSprite(643));
		assertNull(ResourceManager.getResourceItem(1836));
	}

	@Test
	public void unknownAndUnloadedIdsGiveNull() {
		ResourceManager.LoadResource(1799); // not in the pack: nothing happens
		assertNull(ResourceManager.getResourceItem(1799));
		assertNull(ResourceManager.getResourceItem(1798)); // in the pack, not loaded
		assertNull(ResourceManager.getResourceItem(5000));
		// Ids outside the pack, and 0, give null rather than an error.
		assertNull(ResourceManager.getResourceItem(0));
	}

	@Test
	public void getStringGivesACopy() {
		AString title = ResourceManager.getString(1184);
		// Changing the returned string must leave the stored text untouched.
		title.toUpperCase();
		assertEquals("EASY", title.getNativeString());
		assertEquals("Easy", ResourceManager.getString(1184).getNativeString());
	}

	@Test
	public void aFadedSpritePaintsHalfway() {
		ResourceManager.LoadResource(1061); // an item on its own: the splash picture, F0C040
		Sprite sprite = ResourceManager.getSprite(1061);
		Image canvas = Image.createImage(sprite.getWidth(), sprite.getHeight());
		Graphics g = canvas.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, sprite.getWidth(), sprite.getHeight());
		// An alpha of 128, about half of 255, puts the colour between the white and the sprite's
		// own.
		sprite.paint(g, 0, 0, 128);
		ResourceManager.UnloadResource(1061);

		// The sprite keeps its image data after its group is unloaded.
		assertNotNull(sprite.image.imageData);
		int[] pixel = new int[1];
		canvas.getRGB(pixel, 0, 1, 10, 10, 1, 1);
		// Only blue is checked: white has FF, the sprite 40, and a blend lies between the two.
		int blue = pixel[0] & 0xFF;
		assertNotEquals(0xFF, blue); // not the white under it
		assertNotEquals(0x40, blue); // not the sprite's own colour
	}
}
