/*
 * Decodes animations stored as bit-packed bytes into flat short arrays, then paints their frames
 * or hands out single controls. createAnimationLibrary has to run first: it keeps a shared library
 * of controls that frames may point into and allocates the static CACHE_CONTROL scratch array. The
 * constructor calls getFrames, which sizes the frames and passes the control and reference totals
 * back through CACHE_CONTROL. It then calls decode to fill the arrays, and resolves resource ids
 * through ResourceManager. paintFrame and getControl read each control back through the offsets
 * held in frames. All decoding shares the one static scratch array.
 */
package com.garsazo.lcdui;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import javax.microedition.lcdui.Graphics;

/*
 * This class holds an animation in raw format. 
 */
public class RawAnimation {
	/**
	 * Indices of the shorts that make up one decoded control, with the bit widths of the packed
	 * form in the *_SIZE constants. Indices 3 and above mean different things per type: image and
	 * opacity for sprites, width and height for rectangles and labels.
	 */
	public static final int FIELDS_COUNT		= 6;
	public static final int FIELD_TYPE			= 0;
	private static final int FIELD_TYPE_SIZE	= 4;
	public static final int FIELD_LEFT			= 1;
	// the size is kept one bit more for negative numbers
	// the msb is put the negative flag (0x200)
	private static final int FIELD_LEFT_SIZE	= 10;
	public static final int FIELD_TOP			= 2;
	// the size is kept one bit more for negative numbers
	// the msb is put the negative flag (0x200)
	private static final int FIELD_TOP_SIZE		= 10;
	public static final int FIELD_IMAGE			= 3;
	private static final int FIELD_IMAGE_SIZE	= 16;
	public static final int FIELD_OPACITY		= 4;
	private static final int FIELD_OPACITY_SIZE	= 8;
	
	/**
	 * Byte sizes of inline controls, rounded up from bits: a sprite is 4+10+10+16 = 40 bits = 5
	 * bytes, and a fade sprite adds 8 bits of opacity for 6 bytes.
	 */
	private static final int SPRITE_SIZE		= 5;
	private static final int FADE_SPRITE_SIZE	= 6;
	
	/**
	 * These share indices 3 and 4 with FIELD_IMAGE and FIELD_OPACITY, so read them only for
	 * rectangles and labels.
	 */
	public static final int FIELD_WIDTH			= 3;
	private static final int FIELD_WIDTH_SIZE	= 9;
	public static final int FIELD_HEIGHT		= 4;
	private static final int FIELD_HEIGHT_SIZE	= 9;
	public static final int FIELD_LABEL_FONTID	= 5;
	private static final int FIELD_LABEL_FONTID_SIZE= 5;
	public static final int FIELD_LABEL_ALIGNMENT= 6;
	private static final int FIELD_LABEL_ALIGNMENT_SIZE= 3;
	public static final int FIELD_LABEL_Z		= 8;
	public static final int FIELD_LABEL_TEXT	= 7;
	/**
	 * A label packs 4+10+10+9+9+5+3 = 50 bits into 7 bytes, and a rectangle packs 4+10+10+9+9 = 42
	 * bits into 6 bytes.
	 */
	private static final int LABEL_SIZE			= 7;
	public static final int LEFT_ALIGNMENT		= 0;
	public static final int CENTER_ALIGNMENT	= 1;
	public static final int RIGHT_ALIGNMENT	    = 2;
	
	/**
	 * The colour is COLOR1 as the high 16 bits and COLOR2 as the low 16 bits. decodeControl sets
	 * both to 0xff, which gives 0xff00ff, and paintFrame skips that value, so a freshly decoded
	 * rectangle is not painted until these fields change.
	 */
	public static final int FIELD_RECT_COLOR1	= 5;
	public static final int FIELD_RECT_COLOR2	= 6;
	public static final int FIELD_RECT_Z		= 7;
	private static final int RECT_SIZE			= 6;
	
	public static final int TYPE_SPRITE			= 0;
	public static final int TYPE_FADE_SPRITE	= 1;
	public static final int TYPE_RECTANGLE		= 2;
	public static final int TYPE_LABEL			= 3;
	public static final int TYPE_ATOM			= 6;
	public static final int TYPE_FULL_SPRITE		= 7;
	
	// how many references to other .p.png-s does a certain type have
	public static final int[] typeRefCount      = { 1, 1, 0, 2, 0, 0, 0, 1};
	// how many fields a all control types have
	public static final int[] typeFieldCount	= { FIELDS_COUNT - 2,
	                                        	FIELDS_COUNT - 1,  
	                                        	FIELDS_COUNT + 3,
	                                        	FIELDS_COUNT + 3,
	                                        	FIELDS_COUNT + 3,
	                                        	FIELDS_COUNT + 3,
	                                        	FIELDS_COUNT + 3,
	                                        	FIELDS_COUNT - 1 };
	// size in bytes of an inline control of each type
	public static final int[] typeSize			= {	SPRITE_SIZE,
        											FADE_SPRITE_SIZE, 
        											RECT_SIZE, 
        											LABEL_SIZE,
        											7,
        											8,
        											7,
        											6 };
	/**
	 * Equals the largest entry of typeFieldCount (FIELDS_COUNT + 3), so CACHE_CONTROL can hold any
	 * single decoded control.
	 */
	public static final int MAX_FIELD_COUNT			= 9;
	/**
	 * Scratch for the control being decoded, reused by getFrames to return two int totals split
	 * into high and low shorts. CACHE_CONTROL_LENGTH is how many of its shorts the last decoded
	 * control uses.
	 */
	private static short[] CACHE_CONTROL;
	private static int CACHE_CONTROL_LENGTH;
	/**
	 * Offsets in rawLibraryOffsets are measured from the start offset given to
	 * createAnimationLibrary, and rawLibrary is copied from that same offset, so each offset
	 * indexes rawLibrary directly.
	 */
	public static byte[] rawLibrary;
	public static int[] rawLibraryOffsets;


	/**
	 * frames[i][0] holds the frame duration as an unsigned 16-bit value, and frames[i][1..] hold
	 * the offset in controls where each control's first short lies.
	 */
	public short[][] frames;
	public short[] controls;
	/**
	 * After decode, the image, font and text fields of a control hold indices into these parallel
	 * arrays: refsIndex keeps the resource id, and references keeps the resolved object or null.
	 */
	public Object[] references;
	public short[] refsIndex;
	
	/**
	 * Reused by paintFrame to test bounds against the dirty rectangle, and allocated the first
	 * time a dirty rectangle is passed.
	 */
	public static Rectangle cacheRect;

	/**
	 * getFrames must run before the arrays below are allocated, because the two totals reach this
	 * constructor only through CACHE_CONTROL.
	 */
	public RawAnimation(byte[] rawData, int offset) {
		frames = getFrames(rawData, offset);
		// getFrames passes the controls and references sizes through CACHE_CONTROL
		int controlsSize = ((CACHE_CONTROL[0] & 0xffff) << 16) | (CACHE_CONTROL[1] & 0xffff);
		int referencesSize  = ((CACHE_CONTROL[2] & 0xffff) << 16) | (CACHE_CONTROL[3] & 0xffff);
		controls = new short[controlsSize];
		references = new Object[referencesSize];
		refsIndex = new short[referencesSize];
		decode(rawData, offset, controls, frames, refsIndex);
		Object[] resources = ResourceManager.resources;
		for (int i = 0; i < refsIndex.length; i++) {
			// A resource that is not loaded leaves its references slot null, and paintFrame skips
			// controls whose sprite, font or text is null.
			if (resources[refsIndex[i]] != null) {
				references[i] = resources[refsIndex[i]];
			}
		}
	}
	
	public RawAnimation() { }
	
	/**
	 * Gives fresh arrays for controls, frames and indices, but the reference arrays are copied
	 * element by element, so the copy shares the same resource objects.
	 */
	public static RawAnimation createCopy(RawAnimation ani) {
		RawAnimation ani2 = new RawAnimation();
		ani2.controls = new short[ani.controls.length];
		System.arraycopy(ani.controls, 0, ani2.controls, 0, ani.controls.length);
		ani2.frames = new short[ani.frames.length][];
		for (int i = 0; i < ani.frames.length; i++) {
			ani2.frames[i] = new short[ani.frames[i].length];
			System.arraycopy(ani.frames[i], 0, ani2.frames[i], 0, ani.frames[i].length);
		}
		ani2.references = new Object[ani.references.length];
		System.arraycopy(ani.references, 0, ani2.references, 0, ani.references.length);
		ani2.refsIndex = new short[ani.refsIndex.length];
		System.arraycopy(ani.refsIndex, 0, ani2.refsIndex, 0, ani.refsIndex.length);
		return ani2;
	}
	
	/**
	 * Each frame is a big-endian 2-byte duration and a 1-byte control count, followed by its
	 * controls. A control is either inline, sized by typeSize for its type, or a 3-byte library
	 * reference: a set top bit, a 15-bit index and a z byte. For example, 0x80 0x05 0x03 means
	 * library entry 5 with z 3.
	 */
	public static void decode(byte[] rawData, int startOffset, short[] localControls, short[][] localFrames, short[] localObjIndex) {
	
		// first we get the number frames
		int index = startOffset;
		byte numFrames = rawData[index++];
		int duration;
		int frameControlsCount;
		int refOffset = 0;
		int controlsIndex = 0;
		// next we pass through each frame
		try {
			for (int i = 0; i < numFrames; i++) {
				duration = 0;
				int high = rawData[index + 0] & 0xff;
				int low = rawData[index + 1] & 0xff;
				duration = (high << 8) | low;
				index += 2;
				localFrames[i][0] = (short) duration;
				frameControlsCount = rawData[index++];
				for (int k = 0; k < frameControlsCount; k++) {
					// The offset is recorded before the control's shorts are copied, so it points
					// at that control's FIELD_TYPE short.
					localFrames[i][k + 1] = (short) controlsIndex;
					byte flag = rawData[index];
					int indexOfControl;
					short zIndex;
					if ((flag & 0x80) != 0) {
						// the control is a reference into the library
						indexOfControl = 0;
						low = rawData[index + 1] & 0xff;
						high = (rawData[index + 0] & 0x7F) << 8;
						indexOfControl = high + low;
						index += 2;
						zIndex = rawData[index++];
						decodeControl(rawLibrary, rawLibraryOffsets[indexOfControl]);
					} else {
						decodeControl(rawData, index);
						// decodeControl has just stored the type, so this advance matches the
						// inline size of the control that was read.
						index += typeSize[CACHE_CONTROL[FIELD_TYPE]];
					}
					
					// here we mark the references 
					switch (CACHE_CONTROL[FIELD_TYPE]) {
					case TYPE_ATOM:
						break;
					case TYPE_LABEL:
						// we mark both label font and label text for resources
						localObjIndex[refOffset] 		= CACHE_CONTROL[FIELD_LABEL_FONTID];
						CACHE_CONTROL[FIELD_LABEL_FONTID]	= (short) refOffset;
						
						// The text slot gets resource id 0, and the control's text field points at
						// its own reference slot.
						localObjIndex[refOffset + 1] 	= 0; 
						CACHE_CONTROL[FIELD_LABEL_TEXT]= (short) (refOffset + 1); 
						break;
					case TYPE_SPRITE:
					case TYPE_FADE_SPRITE:
					case TYPE_FULL_SPRITE:
						localObjIndex[refOffset] 		= CACHE_CONTROL[FIELD_IMAGE];
						CACHE_CONTROL[FIELD_IMAGE]		= (short) refOffset;
						break;
					default:
						
						
					} // end of references
					// Only typeFieldCount shorts are copied per control, which matches what
					// getFrames added up when sizing controls.
					System.arraycopy(CACHE_CONTROL, 0, localControls, controlsIndex, CACHE_CONTROL_LENGTH);
					controlsIndex += CACHE_CONTROL_LENGTH;
					refOffset += typeRefCount[CACHE_CONTROL[FIELD_TYPE]];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void decodeControl(byte[] control, int localOffset) {
		// parse out the control
		localOffset <<= 3;
		short type = (short) Utils.readBits(FIELD_TYPE_SIZE, control, localOffset);
		localOffset += FIELD_TYPE_SIZE;
		CACHE_CONTROL_LENGTH = typeFieldCount[type];
		CACHE_CONTROL[FIELD_TYPE]	= type;
		CACHE_CONTROL[FIELD_LEFT]	= (short) Utils.readBits(FIELD_LEFT_SIZE, control, localOffset);
		localOffset += FIELD_LEFT_SIZE;
		CACHE_CONTROL[FIELD_TOP]	= (short) Utils.readBits(FIELD_TOP_SIZE, control, localOffset);
		localOffset += FIELD_TOP_SIZE;
		// Left and top are sign-magnitude: bit 0x200 is the sign. For example, 0x205 decodes to
		// -5.
		if ((CACHE_CONTROL[FIELD_LEFT] & 0x200) != 0) {
			CACHE_CONTROL[FIELD_LEFT] &= ~0x200;
			CACHE_CONTROL[FIELD_LEFT] = (short) -CACHE_CONTROL[FIELD_LEFT];
		}
		if ((CACHE_CONTROL[FIELD_TOP] & 0x200) != 0) {
			CACHE_CONTROL[FIELD_TOP] &= ~0x200;
			CACHE_CONTROL[FIELD_TOP] = (short) -CACHE_CONTROL[FIELD_TOP];
		}
		switch (type) {
		case RawAnimation.TYPE_SPRITE:
			CACHE_CONTROL[FIELD_IMAGE]		= (short) Utils.readBits(FIELD_IMAGE_SIZE, control, localOffset); 
			localOffset += FIELD_IMAGE_SIZE;
			break;
		case RawAnimation.TYPE_FULL_SPRITE:
		case RawAnimation.TYPE_FADE_SPRITE:
			CACHE_CONTROL[FIELD_IMAGE]		= (short) Utils.readBits(FIELD_IMAGE_SIZE, control, localOffset); 
			localOffset += FIELD_IMAGE_SIZE;
			CACHE_CONTROL[FIELD_OPACITY]	= (short) Utils.readBits(FIELD_OPACITY_SIZE, control, localOffset);
			localOffset += FIELD_OPACITY_SIZE;
			// Partial opacity flags the image for alpha processing. At this point FIELD_IMAGE
			// still holds the resource id, because decode rewrites it only afterwards.
			if (CACHE_CONTROL[FIELD_OPACITY] > 0 && CACHE_CONTROL[FIELD_OPACITY] < 255) {
				ResourceManager.markResourceForAlphaProcessing(CACHE_CONTROL[FIELD_IMAGE]);
			}
			break;
		case RawAnimation.TYPE_RECTANGLE:
			CACHE_CONTROL[FIELD_WIDTH]	= (short) Utils.readBits(FIELD_WIDTH_SIZE, control, localOffset);
			localOffset += FIELD_WIDTH_SIZE;
			CACHE_CONTROL[FIELD_HEIGHT]	= (short) Utils.readBits(FIELD_HEIGHT_SIZE, control, localOffset);
			localOffset += FIELD_HEIGHT_SIZE;
			CACHE_CONTROL[FIELD_RECT_COLOR1] = (short) 0xff;
			CACHE_CONTROL[FIELD_RECT_COLOR2] = (short) 0xff;
			break;
		case RawAnimation.TYPE_LABEL:
			CACHE_CONTROL[FIELD_WIDTH]		= (short) Utils.readBits(FIELD_WIDTH_SIZE, control, localOffset);
			localOffset += FIELD_WIDTH_SIZE;
			CACHE_CONTROL[FIELD_HEIGHT]		= (short) Utils.readBits(FIELD_HEIGHT_SIZE, control, localOffset);
			localOffset += FIELD_HEIGHT_SIZE;
			CACHE_CONTROL[FIELD_LABEL_FONTID]= (short) Utils.readBits(FIELD_LABEL_FONTID_SIZE, control, localOffset);
			localOffset += FIELD_LABEL_FONTID_SIZE;
			CACHE_CONTROL[FIELD_LABEL_ALIGNMENT]	= (short) Utils.readBits(FIELD_LABEL_ALIGNMENT_SIZE, control, localOffset); 
			localOffset += FIELD_LABEL_ALIGNMENT_SIZE;
			CACHE_CONTROL[FIELD_LABEL_TEXT] = 0;
			break;
		// Types without a case get only type, left and top. Their remaining scratch shorts keep
		// whatever the previous control left there.
		default:
			System.out.println("CONTROL ANIMATIE NEIMPLEMENTAT: " + type);
			break;
		}
	}
	
	public void paintFrame(int frame) {
		paintFrame(frame, null);
	}
	
	/**
	 * With a non-null dirtyRect, controls whose bounds miss it are skipped. Atoms and sprites that
	 * are not loaded are also skipped, since they have no size.
	 */
	public void paintFrame(int frame, Rectangle dirtyRect) {
		if (frame < 0 || frame >= frames.length) {
			return;
		}
		if (dirtyRect != null && cacheRect == null) {
			cacheRect = new Rectangle(0, 0, 0, 0);
		}
		short[] currentFrame = frames[frame];
		// Slot 0 holds the duration, so the control offsets run from 1 to length - 1.
		int controlsCount = currentFrame.length - 1;
		for (int i = 1; i <= controlsCount; i++) {
			int currentOffset = currentFrame[i];
			
			int type = controls[currentOffset + FIELD_TYPE];
			int left = controls[currentOffset + FIELD_LEFT];
			int top = controls[currentOffset + FIELD_TOP];
		
			if (dirtyRect != null) {
				// here we check if this is within the dirty rectangle
				int width = 0;
				int height = 0;
				if (type == RawAnimation.TYPE_LABEL || 
					type == RawAnimation.TYPE_RECTANGLE) {
					width = controls[currentOffset + FIELD_WIDTH];
					height = controls[currentOffset + FIELD_HEIGHT];
				} else {
					// an atom has no size, and a missing sprite paints nothing
					Sprite tempSprite = (type == RawAnimation.TYPE_ATOM) ? null : (Sprite) references[controls[currentOffset + FIELD_IMAGE]];
					if (tempSprite == null) {
						continue;
					}
					width = tempSprite.getWidth();
					height = tempSprite.getHeight();
				}
				cacheRect.copy(left, top, width, height);
				if (!cacheRect.intersects(dirtyRect)) {
					continue;
				}
			}
			switch (type) {
			case RawAnimation.TYPE_SPRITE:
			case RawAnimation.TYPE_FULL_SPRITE:
			case RawAnimation.TYPE_FADE_SPRITE:
				Sprite tempSprite = (Sprite)references[controls[currentOffset + FIELD_IMAGE]];
				if (tempSprite != null) {
					// Only fade and full sprites use their stored opacity, and plain sprites are
					// drawn at 0xff.
					PaintHandler.drawSprite(tempSprite, left, top, type == RawAnimation.TYPE_FADE_SPRITE || type == RawAnimation.TYPE_FULL_SPRITE ? (int)controls[currentOffset + FIELD_OPACITY] : 0xff);
				}
				break;
			case RawAnimation.TYPE_LABEL:
				Font font = ((Font)references[controls[currentOffset + FIELD_LABEL_FONTID]]);
				AString text = (AString)references[controls[currentOffset + FIELD_LABEL_TEXT]];
				int align = controls[currentOffset + FIELD_LABEL_ALIGNMENT];
				int width = controls[currentOffset + FIELD_WIDTH];
				if (font != null && text != null) {
					// Alignment moves left inside the label box. With width 100 and a string 40
					// wide, centring adds 30 and right alignment adds 60.
					switch (align) {
					case LEFT_ALIGNMENT:
						break;
					case CENTER_ALIGNMENT:
						left += (width - font.getStringWidth(text)) >> 1;
						break;
					case RIGHT_ALIGNMENT:
						width = controls[currentOffset + FIELD_WIDTH];
						left += width - font.getStringWidth(text);
					}
					PaintHandler.printString(text, font, left, top, Graphics.LEFT);
				}
				break;
			case RawAnimation.TYPE_RECTANGLE:
				int color = (controls[currentOffset + FIELD_RECT_COLOR1] & 0xffff) << 16 | (controls[currentOffset + FIELD_RECT_COLOR2] & 0xffff);
				// magenta marks a rectangle that is not painted
				if (color == 0xff00ff) { 
					break;
				} 
				PaintHandler.setColor(color);
				PaintHandler.fillRect(
						left, 
						top, 
						controls[currentOffset + FIELD_WIDTH], 
						controls[currentOffset + FIELD_HEIGHT]
								);
				break;
			case RawAnimation.TYPE_ATOM:
				break;
			}
		}
	}
	
	/**
	 * Returns -1 for an invalid frame, otherwise the frame's length minus the duration slot.
	 */
	public int getControlsCount(int frameID) {
		if (frameID < 0 || frameID >= frames.length) {
			return -1;
		}
		return frames[frameID].length - 1;
	}
	
	public AnimationControl getControl(int indexFrame, int indexControl) {
		if (indexFrame < 0 || indexFrame >= frames.length ||
			indexControl < 0 || indexControl + 1 >= frames[indexFrame].length) {
			return null;
		}
		// The +1 skips the duration slot. controls[offsetControl] is the type because FIELD_TYPE
		// is 0.
		int offsetControl = frames[indexFrame][indexControl + 1];
		int type = controls[offsetControl];
		return new AnimationControl(type, this, offsetControl);
	}

	/**
	 * Layout: a type-count byte, then ceil(count / 2) bytes of type data (3 bytes for 5 types),
	 * then a 2-byte entry count, then the entries, each sized by typeSize for its leading 4-bit
	 * type.
	 */
	public static void createAnimationLibrary(byte[] rawData, int startOffset) {
		int index = startOffset;
		// number of different types
		int typeCount = rawData[index++];
		int typeDataSize = typeCount % 2 != 0 ? (typeCount / 2) + 1 : typeCount / 2;
		byte[] typeData = new byte[typeDataSize];
		System.arraycopy(rawData, index, typeData, 0, typeDataSize);
		// the type data is copied but not used further
		index += typeDataSize;
		// number of entries inside the library
		int libraryCount = ((rawData[index] & 0xff) << 8) | (rawData[index + 1] & 0xff);
		index += 2;
		rawLibraryOffsets = new int[libraryCount];
		try {
			// then we pass through all the raw array to see the offsets of the library controls 
			for (int i = 0; i < libraryCount; i++) {
				rawLibraryOffsets[i] = index - startOffset;
				// The 4-bit type at the entry's first bit decides how far to step to the next
				// entry.
				index += typeSize[Utils.readBits(FIELD_TYPE_SIZE, rawData, index << 3)];
			}
			rawLibrary = new byte[index - startOffset];
			System.arraycopy(rawData, startOffset, rawLibrary, 0, rawLibrary.length);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// The scratch array is allocated here, so this method must run before any RawAnimation is
		// built from raw data.
		CACHE_CONTROL_LENGTH = 0;
		CACHE_CONTROL = new short[MAX_FIELD_COUNT];
	}
	
	/**
	 * A first pass that only counts. It allocates each frame's slots and adds up typeFieldCount
	 * and typeRefCount per control, and it fills no control data.
	 */
	public static short[][] getFrames(byte[] rawData, int startOffset) {
		int controlsSize		= 0;
		int referencesSize		= 0;
		int rawOffset			= startOffset;
		// first we get the number frames
		byte numFrames = rawData[rawOffset++];
		int numberOfControls;
		short[][] localFrames = new short[numFrames][];
		// next we pass through each frame
		for (int i = 0; i < numFrames; i++) {
			rawOffset += 2;
			numberOfControls = rawData[rawOffset++];
			// next we pass through each frame control
			for (int k = 0; k < numberOfControls; k++) {
				int type;
				byte b = rawData[rawOffset];
				if ((b & 0x80) != 0) {
					int indexOfControl = ((rawData[rawOffset] & 0x7f) << 8) | (rawData[rawOffset + 1] & 0xff);
					// A library reference takes its type from the library entry, but uses only 3
					// bytes in the frame.
					type =  Utils.readBits(FIELD_TYPE_SIZE, rawLibrary, rawLibraryOffsets[indexOfControl] << 3);
					rawOffset += 3;
				} else {
					type =  Utils.readBits(FIELD_TYPE_SIZE, rawData, rawOffset << 3);
					rawOffset += typeSize[type];
				}
					
				controlsSize 	+= typeFieldCount[type];
				referencesSize 	+= typeRefCount[type];
			}
			// One extra slot for the duration, which decode fills later.
			localFrames[i] = new short[numberOfControls + 1];
		} // end of frames
		CACHE_CONTROL[0] = (short) ((controlsSize >> 16) & 0xffff);
		CACHE_CONTROL[1] = (short) (controlsSize & 0xffff);
		CACHE_CONTROL[2] = (short) ((referencesSize >> 16) & 0xffff);
		CACHE_CONTROL[3] = (short) (referencesSize & 0xffff);
		return localFrames;
	}
	
	public int getCountFrames(){
		return frames.length;
	}
	
	public int getFrameDuration(int indexFrame) {
		if (indexFrame < 0 || indexFrame >= frames.length) {
			return 0;
		} 
		// The mask reads the duration as unsigned, so a stored short of -25536 gives 40000.
		return frames[indexFrame][0] & 0xffff;
	}
}
