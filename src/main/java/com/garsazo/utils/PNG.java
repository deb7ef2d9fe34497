/*
 * Rebuilds standard PNG byte arrays from a compact resource format, and reads the sprite and font
 * data stored beside the image. A compact resource starts with a flags byte whose bits 0 to 6 mark
 * which chunks follow, in that bit order. Next come an optional canvas count, a 16-bit width and a
 * 16-bit height, and then the chunks, each stored as a 4-byte big-endian length and its data with
 * no type or CRC. buildPNGArray measures the result in one pass and writes the signature, IHDR,
 * the chosen palette, tRNS and IDAT with fresh CRCs in a second. findOffset repeats the same walk
 * to locate the sprite and font chunks, and the CRC table is shared static state built on first
 * use.
 */
package com.garsazo.utils;

import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.Image;

public class PNG {

    // IHDR(int32 BE(width), int32 BE (height), byte (bpc), byte(ColorType),
    // byte(Compression Method), byte (Filter Method Byte(Adaptive filtering
    // with 5 basic filter types)), byte (interlace byte))
    // PLTE
    // tRNS
    // IDAT(byte CMF, byte FLG, byte BFINAL(00), byte LEN(AA), byte NLEN(NOT(AA)),
    // byte BLOCKSIZE(NOT(AA)), N bytes of data,IDAT(.., byte BFINAL(byte)
    // (1),int16 LEN, int16 NLEN, byte..., int32 ADLER32);
    // IEND

    private static final int CHUNK_IHDR_INT = 0x49484452;
    private static final int CHUNK_FONT_INT = 0x664f4e54;
    private static final int CHUNK_AMAS_INT = 0x614d4153;
    private static final int CHUNK_AMAF_INT = 0x614d4146;
    private static final int CHUNK_PLTE_INT = 0x504c5445;
    private static final int CHUNK_TRNS_INT = 0x74524e53;
    private static final int CHUNK_IDAT_INT = 0x49444154;
    private static final int CHUNK_IEND_INT = 0x49454e44;
    // crc for IEND chunk is allways the same ((int)0xAE426082)
    private static final int CHUNK_IEND_CRC = 0xae426082;
    // IEND chunk: 4 = size(0), CHUNK_IEND_INT, byte[] crc; size = 8 + 4;
    private static final int fONT_CHUNK = 0;
    private static final int aMAS_CHUNK = 1;
    private static final int PLTE_CHUNK = 2;
    private static final int myPLTE_CHUNK = 3;
    private static final int tRNS_CHUNK = 4;
    private static final int IDAT_CHUNK = 5;
    private static final int aMAF_CHUNK = 6;
    private static final int CHUNK_INFO_BYTE_OFFSET = 0;
    private static final int CHUNK_IHDR_SIZE = 13;
    private static final byte[] PNG_HEADER = new byte[] { (byte) 0x89, 0x50,
            0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
    private static final int PNG_CHOPPED_SIZE = 61;
    // PNG header + IHDR chunk (length, type, data, crc) + IEND chunk
    private static final int PNG_EXTRA_SIZE = 8 + 4 + 4 + CHUNK_IHDR_SIZE + 4 + 12;
    private static final int PALETTE_CHUNK_CHOPPED_SIZE = 8;
    private static final int TRNS_CHUNK_SIZE = 13;
    private static final int IDAT_MAX_BLOCK_LENGTH = 65497;
    private static final int IDAT_HEADER_LENGTH = 2;
    private static final int IDAT_BLOCK_HEADER_LENGTH = 5;
    private static final int IDAT_ADLER_LENGTH = 4;
    private static final int IDAT_EXTRA_DATA = 6;
    private static final int EXTRA_DATA_SIZE = IDAT_ADLER_LENGTH + 1;
    public static final int BUILD_PNG_NO_FLAGS = 0;
    public static final int BUILD_PNG_EXPAND_TRNS = 1;
    public static final int BUILD_PNG_UNCOMPRESS = 2;

    public static final int TRANS_NONE = 0;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_MIRROR_ROT90 = 7;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR_ROT270 = 4;
    private static final int TRANS_DECODE = 8;
    public static final int TRANS_ROTATE_MASK = 4; // The rotate bit is set for
                                                   // rotate transforms, i.e. 90
                                                   // 270, 5, 6

    public static final int TRANSPARENCY_COLOR = 0xff00ff;

    /**
     * Filled by initCRC on the first updateCrc call and null until then.
     */
    private static int[] crc_table;
     

    /**
     * Bit 1 of the flags byte, the aMAS_CHUNK position, marks a sprite chunk.
     */
    private static boolean hasSpriteChunk(byte[] array, int arrayOffset) {
        return (array[arrayOffset + CHUNK_INFO_BYTE_OFFSET] & 0x02) != 0;
    }

    /**
     * Splits the sprite chunk into one array per sprite, or returns null when the flags byte has
     * no sprite bit. After a count byte, each record is a tile-count byte, three bytes of packed
     * width and height, and eight bytes per tile.
     */
    public static byte[][] buildAllSpritesFromChunk(byte[] array,
            int arrayOffset, int arrayLength) {

        if (!hasSpriteChunk(array, arrayOffset)) {
            return null;
        }

        // findOffset returns the position of the chunk's length field, so adding 4 lands on the
        // sprite count byte.
        int spriteChunkOffset = findOffset(array, arrayOffset, arrayLength,
                aMAS_CHUNK) + 4;

        int rez = array[spriteChunkOffset++] & 0xff;
        byte[][] spriteChunk = new byte[rez][];
        int spriteLen;

        for (int i = 0; i < rez; i++) {
            // Record size from its tile-count byte: a sprite with 2 tiles takes 4 + 2*8 = 20
            // bytes.
            spriteLen = 4 + (array[spriteChunkOffset] & 0xff) * 8;
            spriteChunk[i] = new byte[spriteLen];
            System.arraycopy(array, spriteChunkOffset, spriteChunk[i], 0,
                    spriteLen);

            spriteChunkOffset += spriteLen;
        }

        return spriteChunk;
    }

    // ATENTIE: transformarile primite difera de cele MIDP!
    public static int convertToMIDPSpriteTrans(int trans) {
        // Maps the resource's 4-bit tile transform codes onto MIDP Sprite constants; code 3 and
        // every code not listed, 0 included, give TRANS_NONE.
        switch (trans) {
            case 1:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
            case 3:
                return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
            case 4:
                return javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
            case 6:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
            case 9:
                return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
            case 11:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            case 12:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
            case 14:
                return javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
        }

        return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    }

    // TileChunk
    // byte nrTile
    // unsigned12 width, unsigned12 height,
    // for (int i=0;i<nrTiles;i++) {
    // 64 bits per tile, ultimii 4 biti: unsigned4 trans
    // }

    public static final int getSpriteWidth(byte[] chunk) {
        // Width is 12 bits: all of byte 1, then the high nibble of byte 2; bytes 0x01 and 0x40
        // give (1 << 4) | 4 = 20.
        return ((chunk[1] & 0xFF) << 4) | ((chunk[2] & 0xF0) >> 4);
    }

    public static final int getSpriteHeight(byte[] chunk) {
        // Height is the low nibble of byte 2 followed by byte 3; bytes 0x40 and 0x20 give (0 << 8)
        // | 32 = 32.
        return ((chunk[2] & 0x0F) << 8) | (chunk[3] & 0xFF);
    }

    public static final int getSpriteTileNr(byte[] chunk) {
        // Byte 0 of a record from buildAllSpritesFromChunk is its tile count.
        return chunk[0] & 0xff;
    }

    public static final int getSpriteTileTrans(byte[] chunk, int tileNr) {
        // Bit offset 32 skips the 4-byte record header, and each tile takes 64 bits with the
        // transform in its last 4, so tile 1 reads bits 156 to 159.
        return readBits(4, chunk, 32 + 64 * tileNr + 60, false);
    }

    public static final boolean hasFontChunk(byte[] png) {
        // Bit 6 of the flags byte, the aMAF_CHUNK position, marks font data; the flags byte is
        // read at index 0, so png must start with it.
        return (png[CHUNK_INFO_BYTE_OFFSET] & 0x40) != 0;
    }

    /**
     * Builds the glyph image from the compact data with the given palette and no conversion flags,
     * then reads glyph codes, per-glyph layout and line height from the font chunk; buildPNGArray
     * drops that chunk, so it never reaches the image.
     */
    public static Font createFont(byte[] array, int arrayOffset,
            int arrayLength, int palette) {

        byte[] png = buildPNGArray(array, arrayOffset, arrayLength, palette,
                PNG.BUILD_PNG_NO_FLAGS);
        byte[] fontChunk = getFontChunk(array, arrayOffset, arrayLength);

        return new Font(new Image(png), getFontSymbols(fontChunk),
                getFontDescription(fontChunk), getFontHeight(fontChunk));
    }

    /**
     * Copies the font chunk's data, whose length is the 4-byte big-endian field at the offset
     * findOffset returns for the aMAF position.
     */
    public static byte[] getFontChunk(byte[] array, int arrayOffset,
            int arrayLength) {
        int startOffset = findOffset(array, arrayOffset, arrayLength, aMAF_CHUNK);

        int fontSize = Utils.bytesToInt(array, startOffset, true);
        byte[] font = new byte[fontSize];

        System.arraycopy(array, startOffset + 4, font, 0, fontSize);

        return font;
    }

    /**
     * Returns one byte per glyph holding its character code. Each glyph record starts with a flag
     * bit: when set, the header is 3 bytes with the 6-bit data count at bits 18 to 23; otherwise
     * it is 2 bytes with the count at bits 10 to 15. A 2-byte big-endian code and count*5 data
     * bytes follow, and the data is skipped here.
     */
    public static byte[] getFontSymbols(byte[] font) {
        int nch = (font[0] & 0xFF);
        byte[] symbols = new byte[nch];
        int rez = 0;

        int offset = 2;
        for (int chidx = 0; chidx < nch; ++chidx) {
            // Only the flag bit is needed here, to know the header size and where the count sits.
            rez = PNG.readBits(1, font, offset * 8, false);

            int len;

            if (rez > 0) {
                len = PNG.readBits(6, font, offset * 8 + 18, false);

                offset += 3;
            } else {
                len = PNG.readBits(6, font, offset * 8 + 10, false);

                offset += 2;
            }

            // citeste un sir de cifre, numar fara semn
            rez = (font[offset] >= 0) ? font[offset] << 8 : (font[offset] + 256) << 8;
            rez += (font[offset + 1] >= 0) ? font[offset + 1] : font[offset + 1]
                    + 256;

            offset += 2;

            // fontu contine coduri speciale, cum ar fi diacriticele (gen al-
            // fabetu cirilic). daca valoarea sugereaza ca face parte din el,
            // trebuie un mapping catre unicode.
            if ((rez & 0xFF00) != 0) {
                // Codes with a non-zero high byte go through ResourceManager.mapChar before being
                // stored.
                rez = ResourceManager.mapChar((char) rez);
            }

            // The cast keeps only the low 8 bits of the code, mapped or not.
            symbols[chidx] = (byte) rez;

            offset += len * 5;
        }

        return symbols;
    }

    /**
     * Byte 1 of the font chunk, read as a signed byte.
     */
    public static final int getFontHeight(byte[] font) {
        return font[1];
    }

    /**
     * Walks the same glyph records as getFontSymbols and returns, per glyph, an array of count,
     * height, beforeX, afterX and then the count*5 data bytes. The 3-byte header form packs a
     * 7-bit height and two 5-bit side values; the 2-byte form has a 9-bit height and leaves
     * beforeX and afterX at 0.
     */
    public static byte[][] getFontDescription(byte[] font) {
        int nch = (font[0] & 0xFF);
        byte[][] chars = new byte[nch][];
        int rez = 0;
        int height = 0;
        int beforeX = 0;
        int afterX = 0;

        int offset = 2;
        for (int chidx = 0; chidx < nch; ++chidx) {
            // Reset for each glyph because only the 3-byte header form sets them.
            beforeX = 0;
            afterX = 0;

            int len;

            rez = PNG.readBits(1, font, offset * 8, false);

            if (rez > 0) {
                height = PNG.readBits(7, font, offset * 8 + 1, false);
                beforeX = PNG.readBits(5, font, offset * 8 + 8, false);
                afterX = PNG.readBits(5, font, offset * 8 + 13, false);
                len = PNG.readBits(6, font, offset * 8 + 18, false);

                offset += 3;
            } else {
                height = PNG.readBits(9, font, offset * 8 + 1, false);
                len = PNG.readBits(6, font, offset * 8 + 10, false);

                offset += 2;
            }

            // citeste un sir de cifre, numar fara semn
            rez = (font[offset] > 0) ? font[offset] << 8 : (font[offset] + 256) << 8;
            rez += (font[offset + 1] > 0) ? font[offset + 1] : font[offset + 1]
                    + 256;

            offset += 2;

            // For a count of 2 the array is 4 + 2*5 = 14 bytes.
            chars[chidx] = new byte[4 + len * 5];
            chars[chidx][0] = (byte) len;
            chars[chidx][1] = (byte) height;
            chars[chidx][2] = (byte) beforeX;
            chars[chidx][3] = (byte) afterX;

            System.arraycopy(font, offset, chars[chidx], 4, len * 5);

            offset += len * 5;
        }

        return chars;
    }
    
    /**
     * Works on a finished PNG such as buildPNGArray returns. It steps over chunks by their length
     * plus 12 bytes of length, type and CRC until it finds tRNS, then sets every non-zero alpha
     * entry to alpha; fully transparent entries stay 0. Returns without change when there is no
     * tRNS chunk.
     */
    public static void changeAlphaOnPngArray(byte[] png, byte alpha) {
        int crt = PNG_HEADER.length;
        int len = 1;
        
        while (crt < png.length) {
            // len holds the chunk type here, read 4 bytes after the length field.
            len = Utils.bytesToInt(png, crt + 4, true);
            if (len == CHUNK_TRNS_INT) {
                break;
            }
            crt += (Utils.bytesToInt(png, crt, true) + 12);
        }
        if (crt >= png.length) {
            return; // nu are canale transparente
        }

        len = Utils.bytesToInt(png, crt, true);
        crt += 8;
        for (int i = 0; i < len; i++) {
            if (png[crt + i] != 0) {
                png[crt + i] = alpha;
            }
        }
        
        // The CRC covers type and data, len + 4 bytes starting at crt - len - 4, and replaces the
        // old CRC that follows the data.
        crt += len;
        System.arraycopy(Utils.intToBytes(updateCrc(png, len + 4, crt - len - 4)), 0, png, crt, 4);
    }

    public static javax.microedition.lcdui.Image createImage(byte[] array) {
        // Decodes the whole array through the MIDP image decoder.
        return javax.microedition.lcdui.Image.createImage(array, 0, array.length);
    }

    /**
     * Returns a complete indexed-colour PNG built from compact data using only the palette
     * numbered palette, or null when the written size differs from the size measured first. Font,
     * sprite, aMAF and unchosen palette chunks are dropped; with BUILD_PNG_EXPAND_TRNS the tRNS
     * chunk is padded to one entry per palette colour.
     */
    public static byte[] buildPNGArray(byte[] array, int arrayOffset,
            int arrayLength, int palette, int conversionFlags) {

        int pData = arrayOffset;
        int pImage = 0;

        int chunkType = 0;
        int chunkPlteCnt = 0;
        int length = 0;
        int nrOfCanvases = 0;
        int currentChunk = 0;
        int nextChunkType = -1;
        // Header bytes before the first chunk: flags, width and height make 5, plus 1 when a
        // canvas count is present.
        int extraData = EXTRA_DATA_SIZE;
        int width = 0;
        int height = 0;
        int nbColors = 0;
        int trnsColorId = -1; // -1 inseamna ca nu s-a setat vreun alpha

        byte[] tempArray = null;

        currentChunk = array[pData++] & 0xFF;

        // Bit 3, the myPLTE_CHUNK position, means several palettes, one per canvas; without it
        // only palette 0 exists, so the requested index is forced to 0.
        if ((currentChunk & 8) != 0) {
            nrOfCanvases = (array[pData++] & 0xFF);
            extraData++;
        } else {
            nrOfCanvases = 1;
            palette = 0;
        }

        width = ((array[pData++] & 0xFF) << 8) | (array[pData++] & 0xFF);
        height = ((array[pData++] & 0xFF) << 8) | (array[pData++] & 0xFF);

        // Starts from the input size minus its header, plus 45 bytes for the signature, IHDR and
        // IEND; the first pass then adjusts this for each chunk.
        int imageDataLength = arrayLength - extraData + PNG_EXTRA_SIZE;

        int parseOffset = arrayOffset + extraData;
        int chunkCnt = 0;
        int currentPalette = 0;
        int endOffset = arrayOffset + arrayLength;
        
        // First pass: measures the output and finds the transparent palette index before anything
        // is written, because PLTE precedes tRNS in the output but its colours depend on tRNS.
        while (parseOffset < endOffset) {
            if ((currentChunk & (1 << chunkCnt)) != 0) {
                length = Utils.bytesToInt(array, parseOffset, true);

                // A kept chunk grows by 8 bytes for type and CRC; a dropped one removes its 4-byte
                // length and its data.
                if ((chunkCnt == tRNS_CHUNK) || (chunkCnt == IDAT_CHUNK)
                        || ((chunkCnt == PLTE_CHUNK || chunkCnt == myPLTE_CHUNK) && currentPalette == palette)) {
                    imageDataLength += 8; // toate au header si trailer
                } else {
                    imageDataLength = imageDataLength - length - 4;
                }

                if (chunkCnt == PLTE_CHUNK) {
                    // Three bytes per colour, so a 48-byte PLTE gives 16 colours.
                    nbColors = length / 3;
                } else if (chunkCnt == tRNS_CHUNK) {
                    if ((conversionFlags & BUILD_PNG_EXPAND_TRNS) != 0) {
                        // Padding grows tRNS to one byte per colour; 16 colours and a 3-byte tRNS
                        // add 13 bytes.
                        imageDataLength += (nbColors - length);
                    }

                    trnsColorId = 0; // trebuie sa se stie ca are laturi alfa, sa fie specificat singurul color key pe care il are. 
                    // trnsColorId becomes the first entry with alpha 0, or stays 0 if there is
                    // none.
                    for (int i = 0; i < length; ++i) {
                        if (array[parseOffset + 4 + i] == 0) {
                            trnsColorId = i;
                            break;
                        }
                    }
                }
                if (chunkCnt == PLTE_CHUNK || chunkCnt == myPLTE_CHUNK) {
                    ++currentPalette;
                }

                parseOffset += length + 4;
            }
            // Stays on the myPLTE position until nrOfCanvases palettes are counted, the first of
            // them under PLTE; every other position is visited once.
            if (chunkCnt != myPLTE_CHUNK || currentPalette == nrOfCanvases) {
                ++chunkCnt;
            }
        }

        tempArray = new byte[imageDataLength];

        // Second pass: the first iteration writes the signature and IHDR without consuming input,
        // and each later one handles the next present chunk.
        while (pData < endOffset) {
            if (pImage == 0) {
                length = CHUNK_IHDR_SIZE;

                // chunk IHDR BEGIN
                System.arraycopy(PNG_HEADER, 0, tempArray, 0, PNG_HEADER.length);

                pImage += PNG_HEADER.length;
                System.arraycopy(Utils.intToBytes(CHUNK_IHDR_SIZE), 0, tempArray,
                        pImage, 4);
                System.arraycopy(Utils.intToBytes(CHUNK_IHDR_INT), 0, tempArray,
                        pImage + 4, 4);
                System.arraycopy(Utils.intToBytes(width), 0, tempArray,
                        pImage + 8, 4);
                System.arraycopy(Utils.intToBytes(height), 0, tempArray,
                        pImage + 12, 4);
                pImage += 16;
                tempArray[pImage] = 8; // bpc
                tempArray[pImage + 1] = 3; // colortype (paleta)
                tempArray[pImage + 2] = 0; // compress method
                tempArray[pImage + 3] = 0; // filter method
                tempArray[pImage + 4] = 0; // interlace
                pImage += 5;
                // chunk IHDR END
            } else {
                boolean skipChunk = false;

                // Advances to the next set flag bit, except while the palettes counted so far are
                // fewer than nrOfCanvases at the myPLTE position.
                if (nextChunkType != myPLTE_CHUNK || chunkPlteCnt == nrOfCanvases) {
                    nextChunkType++;
                    while ((currentChunk & (1 << nextChunkType)) == 0) {
                        nextChunkType++;
                    }
                }

                length = Utils.bytesToInt(array, pData, true);

                switch (nextChunkType) {
                    case fONT_CHUNK:
                        chunkType = CHUNK_FONT_INT;
                        skipChunk = true;
                        break;
                    case aMAS_CHUNK:
                        chunkType = CHUNK_AMAS_INT;
                        skipChunk = true;
                        break;
                    case PLTE_CHUNK:
                    case myPLTE_CHUNK:
                        chunkType = CHUNK_PLTE_INT;
                        // Only the palette whose place in input order equals palette is copied;
                        // chunkPlteCnt counts every palette, copied or not.
                        if (palette != chunkPlteCnt) {
                            skipChunk = true;
                        }
                        chunkPlteCnt++;
                        break;
                    case tRNS_CHUNK:
                        chunkType = CHUNK_TRNS_INT;
                        break;
                    case IDAT_CHUNK:
                        chunkType = CHUNK_IDAT_INT;
                        break;
                    case aMAF_CHUNK:
                        chunkType = CHUNK_AMAF_INT;
                        skipChunk = true;
                        break;
                }

                // Dropped chunks consume their length field and data but emit nothing, not even a
                // CRC.
                if (skipChunk) {
                    pData += length + 4;
                    continue;
                }

                // copiaza length-ul (doar length-ul datei, fara type si CRC)
                System.arraycopy(array, pData, tempArray, pImage, 4);
                pData += 4;
                pImage += 4;

                // tipul chunk-ului
                System.arraycopy(Utils.intToBytes(chunkType), 0, tempArray,
                        pImage, 4);
                pImage += 4;
                System.arraycopy(array, pData, tempArray, pImage, length);
                pData += length;
                pImage += length;

                // culoarea transparenta din paleta devine TRANSPARENCY_COLOR
                if (chunkType == CHUNK_PLTE_INT && trnsColorId >= 0) {
                    // pColor is the start of the palette data just copied, and entry n sits at
                    // 3*n.
                    int pColor = pImage - length;
                    tempArray[pColor + 3 * trnsColorId] = (byte) 255; // r
                    tempArray[pColor + 3 * trnsColorId + 1] = (byte) 0; // g
                    tempArray[pColor + 3 * trnsColorId + 2] = (byte) 255; // b
                }

                if (chunkType == CHUNK_TRNS_INT && (conversionFlags & BUILD_PNG_EXPAND_TRNS) != 0) {
                    // Backs up over the data, type and length to rewrite the length field.
                    int pTrans = pImage - length - 8;

                    // Refacem dimensiunea chunk-ului
                    System.arraycopy(Utils.intToBytes(nbColors), 0, tempArray, pTrans, 4);

                    length = nbColors;

                    int trnsEndOffset = pTrans + 8 + nbColors;
                    
                    // Padding entries are opaque; length now equals nbColors, so the CRC below
                    // covers them.
                    while (pImage < trnsEndOffset) {
                        tempArray[pImage++] = ((byte) 255); // opacu
                    }
                }
            }

            // CRC BEGIN
            // crc peste type + data
            System.arraycopy(Utils.intToBytes(updateCrc(tempArray, length + 4,
                    pImage - length - 4)), 0, tempArray, pImage, 4);
            pImage += 4;
            // CRC END
        }

        // chunk IEND BEGIN
        // length 0, fara date, crc constant
        System.arraycopy(Utils.intToBytes(0), 0, tempArray, pImage, 4);
        System.arraycopy(Utils.intToBytes(CHUNK_IEND_INT), 0, tempArray,
                pImage + 4, 4);
        System.arraycopy(Utils.intToBytes(CHUNK_IEND_CRC), 0, tempArray, pImage
                + 8, 4);

        pImage += 12;
        // chunk IEND END

        if (pImage != tempArray.length) {
            // Size check between the measuring pass and the writing pass; any difference returns
            // null.
            return null;
        }

        return tempArray;
    }

    /**
     * Width is the 16-bit big-endian value after the flags byte, one byte later when bit 3 adds a
     * canvas count; flags 0x08 puts it at offsets 2 and 3.
     */
    public static int getImageWidth(byte[] array, int arrayOffset) {
        int chunkInfo = array[arrayOffset] & 0xFF;

        int pWidth = 0;

        if ((chunkInfo & 8) != 0) {
            pWidth = arrayOffset + 2;
        } else {
            pWidth = arrayOffset + 1;
        }

        pWidth = ((array[pWidth++] & 0xFF) << 8) | (array[pWidth] & 0xFF);

        return pWidth;
    }

    /**
     * Height follows width, at offset 3, or at offset 4 with a canvas count.
     */
    public static int getImageHeight(byte[] array, int arrayOffset) {
        int chunkInfo = array[arrayOffset] & 0xFF;

        int pHeight = 0;

        if ((chunkInfo & 8) != 0) {
            pHeight = arrayOffset + 4;
        } else {
            pHeight = arrayOffset + 3;
        }

        pHeight = ((array[pHeight++] & 0xFF) << 8) | (array[pHeight] & 0xFF);

        return pHeight;
    }

    // metoda asta se foloseste pentru a gasi offsetul chunkurilor care
    // contin date sprite-uri / canvasuri, folosind array ca sursa de
    // informatie.
    private static int findOffset(byte[] array, int arrayOffset,
            int arrayLength, int chunkType) {

        // Returns the offset of the requested chunk's 4-byte length field, found with the same
        // flag-bit walk as buildPNGArray, or -1 when the walk ends without reaching it.
        int nrOfCanvases = 0;
        int parseOffset = arrayOffset + 5; // 5 = chunkInfo + width + height

        int currentChunk = array[arrayOffset] & 0xFF;

        if ((currentChunk & 8) != 0) {
            nrOfCanvases = array[arrayOffset + 1] & 0xFF;
            ++parseOffset;
        } else {
            nrOfCanvases = 1;
        }

        int chunkCnt = 0;
        int currentPalette = 0;
        int length = 0;
        int endOffset = arrayOffset + arrayLength;
        
        while (parseOffset < endOffset) {
            if ((currentChunk & (1 << chunkCnt)) != 0) {
                // Checked before the length is read, so the returned offset points at the length
                // field itself.
                if (chunkCnt == chunkType) {
                    return parseOffset;
                }
                length = Utils.bytesToInt(array, parseOffset, true);

                parseOffset += length + 4;

                if (chunkCnt == PLTE_CHUNK || chunkCnt == myPLTE_CHUNK) {
                    ++currentPalette;
                }
            }
            if (chunkCnt != myPLTE_CHUNK || currentPalette == nrOfCanvases) {
                ++chunkCnt;
            }
        }

        return -1;
    }

    /**
     * Standard CRC-32 as used by PNG, over len bytes from start_idx: it starts from all ones and
     * inverts the result at the end.
     */
    public static int updateCrc(byte[] buf, int len, int start_idx) {

        if (crc_table == null)
            initCRC();

        int c = 0xFFFFFFFF;

        len += start_idx;
        for (int i = start_idx; i < len; i++) {
            // Masking after the signed shift gives the same result as an unsigned shift, and the &
            // 0xFF after the xor removes the sign extension of buf[i].
            c = crc_table[(c ^ buf[i]) & 0xFF] ^ ((c >> 8) & 0x00FFFFFF);
        }

        return ~c;
    }

    /**
     * Builds the 256-entry table for the reflected CRC-32 polynomial 0xEDB88320, with eight shift
     * steps per byte value.
     */
    private static void initCRC() {
        int i;
        crc_table = new int[256];

        byte k;
        int c;

        for (i = 0; i < 256; i++) {
            c = i;
            for (k = 0; k < 8; k++) {
                boolean rshift = (c & 1) == 1;
                // Clearing bit 31 turns the signed shift into an unsigned one.
                c = (c >> 1) & 0x7FFFFFFF;
                if (rshift) {
                    c = c ^ 0xEDB88320;
                }
            }
            crc_table[i] = c;
        }
    }

    /**
     * Reads bits bits, most significant first, from bit offset, where bit i is bit 7 - i%8 of byte
     * i/8. With includeSemn the top bit is a two's complement sign: the 4 bits 1110 read 14, then
     * ~14 & 15 = 1 and -1 - 1 = -2.
     */
    public static int readBits(int bits, byte[] v, int offset, boolean includeSemn) {

        int rez = 0;

        for (int i = offset; i < offset + bits; ++i) {
            if ((v[i / 8] & (1 << (8 - 1 - (i % 8)))) != 0) {
                rez |= (1 << ((bits - 1) - (i - offset)));
            }
        }

        if (includeSemn) {
            if ((rez & (1 << (bits - 1))) != 0) { // cu semn
                rez = ~rez & ((1 << bits) - 1);
                rez = -rez - 1;
            }
        }

        return rez;
    }

}
