/*
 * Stand-in for the maker's resource compiler, which is missing. The Maven build runs it
 * (java ResourceCompiler.java <source dir> <pack file>): it reads the plain-text resource
 * sources in src/main/res/ and writes the one resource pack that
 * com.garsazo.engine.ResourceManager reads, in the engine's own formats: chopped PNGs
 * with an aMAS sprite chunk or an aMAF font chunk, animation blobs, text bytes, sound bytes
 * and group member lists. The art is a placeholder: every sprite is a flat-colour rectangle
 * of its size and every sound is a short silent WAV; the fonts are drawn from the system
 * sans-serif typeface.
 *
 * Source lines (one per line, '#' starts a comment line; IDS is an id, a range a-b or a
 * stepped range a-b/step):
 *   sprite IDS WIDTH HEIGHT RRGGBB [frame]  frame: only the edge is drawn, the inside is transparent
 *   font ID SIZE RRGGBB [bold] [raised]     raised: l z x c v b n m j k are raised digits 0-9
 *   text ID the text, \n for a new line     (Latin-1; spaces at the end of the line belong to the text)
 *   sound IDS
 *   anim ID                                 then its frames:
 *     frame DURATION
 *     spr LEFT TOP SPRITE | fade LEFT TOP SPRITE OPACITY | full LEFT TOP SPRITE OPACITY
 *     rect LEFT TOP WIDTH HEIGHT | label LEFT TOP WIDTH HEIGHT FONT ALIGN
 *   group ID MEMBER-IDS...                  a group named again gets the new members too
 *
 * Pack: u16 n, n entries (u16 id, u8 kind, u32 offset from the data, u32 length), data.
 */

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;

public class ResourceCompiler {

	static final int SPRITE = 1, FONT = 2, TEXT = 3, SOUND = 4, ANIMATION = 5, GROUP = 6, LIBRARY = 7;
	static final int TYPE_SPRITE = 0, TYPE_FADE_SPRITE = 1, TYPE_RECTANGLE = 2, TYPE_LABEL = 3, TYPE_FULL_SPRITE = 7;
	static final String RAISED_LETTERS = "lzxcvbnmjk";

	record Item(int kind, byte[] data) {}

	final Map<Integer, Item> items = new TreeMap<>();
	final Map<Integer, Set<Integer>> groups = new TreeMap<>();
	final Map<Integer, List<int[]>> animations = new TreeMap<>();
	final List<String> errors = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		ResourceCompiler compiler = new ResourceCompiler();
		List<Path> sources;
		try (var files = Files.list(Path.of(args[0]))) {
			sources = files.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
		}
		for (Path source : sources) {
			compiler.parse(source);
		}
		byte[] pack = compiler.pack();
		if (!compiler.errors.isEmpty()) {
			compiler.errors.forEach(System.err::println);
			System.exit(1);
		}
		Path out = Path.of(args[1]);
		Files.createDirectories(out.getParent());
		Files.write(out, pack);
		System.out.println("resource pack: " + compiler.items.size() + " items, " + pack.length + " bytes");
	}

	void parse(Path source) throws IOException {
		List<int[]> frames = null;
		int lineNo = 0;
		for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) {
			lineNo++;
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}
			String[] w = trimmed.split("\\s+");
			try {
				switch (w[0]) {
				case "sprite" -> {
					for (int id : ids(w[1])) {
						define(id, SPRITE, sprite(num(w[2]), num(w[3]), Integer.parseInt(w[4], 16), w.length > 5 && w[5].equals("frame")));
					}
				}
				case "font" -> define(num(w[1]), FONT, font(num(w[2]), Integer.parseInt(w[3], 16),
						trimmed.contains(" bold"), trimmed.contains(" raised")));
				case "text" -> {
					// the text runs to the end of the line, spaces at its end included
					String rest = line.stripLeading().substring(w[0].length() + 1).stripLeading().substring(w[1].length());
					define(num(w[1]), TEXT, text(rest.isEmpty() ? "" : rest.substring(1)));
				}
				case "sound" -> {
					for (int id : ids(w[1])) {
						define(id, SOUND, silentWav());
					}
				}
				case "group" -> {
					Set<Integer> members = groups.computeIfAbsent(num(w[1]), k -> new LinkedHashSet<>());
					for (int i = 2; i < w.length; i++) {
						for (int id : ids(w[i])) {
							members.add(id);
						}
					}
				}
				case "anim" -> {
					frames = new ArrayList<>();
					if (animations.put(num(w[1]), frames) != null || items.containsKey(num(w[1]))) {
						throw new IllegalArgumentException("id " + w[1] + " defined twice");
					}
				}
				case "frame" -> frames.add(new int[] {-1, num(w[1])});
				case "spr" -> frames.add(new int[] {TYPE_SPRITE, num(w[1]), num(w[2]), num(w[3])});
				case "fade" -> frames.add(new int[] {TYPE_FADE_SPRITE, num(w[1]), num(w[2]), num(w[3]), num(w[4])});
				case "full" -> frames.add(new int[] {TYPE_FULL_SPRITE, num(w[1]), num(w[2]), num(w[3]), num(w[4])});
				case "rect" -> frames.add(new int[] {TYPE_RECTANGLE, num(w[1]), num(w[2]), num(w[3]), num(w[4])});
				case "label" -> frames.add(new int[] {TYPE_LABEL, num(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5]), num(w[6])});
				default -> throw new IllegalArgumentException("unknown directive " + w[0]);
				}
			} catch (RuntimeException e) {
				errors.add(source.getFileName() + ":" + lineNo + ": " + e.getMessage());
			}
		}
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	static List<Integer> ids(String s) {
		List<Integer> ids = new ArrayList<>();
		int step = s.contains("/") ? num(s.substring(s.indexOf('/') + 1)) : 1;
		String range = s.contains("/") ? s.substring(0, s.indexOf('/')) : s;
		int dash = range.indexOf('-');
		int first = num(dash < 0 ? range : range.substring(0, dash));
		int last = dash < 0 ? first : num(range.substring(dash + 1));
		for (int id = first; id <= last; id += step) {
			ids.add(id);
		}
		return ids;
	}

	void define(int id, int kind, byte[] data) {
		if (id <= 0 || id > 0x7FFF || items.put(id, new Item(kind, data)) != null || (kind != ANIMATION && animations.containsKey(id))) {
			throw new IllegalArgumentException("id " + id + " defined twice or out of range");
		}
	}

	byte[] pack() throws IOException {
		for (Map.Entry<Integer, List<int[]>> a : animations.entrySet()) {
			define(a.getKey(), ANIMATION, animation(a.getKey(), a.getValue()));
		}
		for (Map.Entry<Integer, Set<Integer>> g : groups.entrySet()) {
			ByteArrayOutputStream members = new ByteArrayOutputStream();
			for (int member : g.getValue()) {
				if (!items.containsKey(member) && !groups.containsKey(member)) {
					errors.add("group " + g.getKey() + ": member " + member + " is not defined");
				}
				members.write(member >> 8);
				members.write(member);
			}
			define(g.getKey(), GROUP, members.toByteArray());
		}
		// the animation library: no types, no entries (every control is written inline)
		items.put(0, new Item(LIBRARY, new byte[] {0, 0, 0}));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(out);
		index.writeShort(items.size());
		int offset = 0;
		for (Map.Entry<Integer, Item> e : items.entrySet()) {
			index.writeShort(e.getKey());
			index.writeByte(e.getValue().kind());
			index.writeInt(offset);
			index.writeInt(e.getValue().data().length);
			offset += e.getValue().data().length;
		}
		for (Item item : items.values()) {
			out.write(item.data());
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- texts and sounds

	static byte[] text(String source) {
		String text = source.replace("\\n", "\n").replace("\\\\", "\\");
		for (char c : text.toCharArray()) {
			if (c > 0xFF) {
				throw new IllegalArgumentException("text is not Latin-1: " + c);
			}
		}
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] silentWav() throws IOException {
		int samples = 2000; // a quarter of a second, 8 kHz, 8-bit mono
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // Sound.TYPE_WAV
		out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeIntLE(out, 36 + samples);
		out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeIntLE(out, 16);
		out.write(new byte[] {1, 0, 1, 0});
		writeIntLE(out, 8000);
		writeIntLE(out, 8000);
		out.write(new byte[] {1, 0, 8, 0});
		out.write("data".getBytes(StandardCharsets.US_ASCII));
		writeIntLE(out, samples);
		for (int i = 0; i < samples; i++) {
			out.write(0x80);
		}
		return out.toByteArray();
	}

	static void writeIntLE(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	// ---------------------------------------------------------------- chopped PNG

	static final int CHUNK_aMAS = 0x02, CHUNK_PLTE = 0x04, CHUNK_tRNS = 0x10, CHUNK_IDAT = 0x20, CHUNK_aMAF = 0x40;

	/** header: chunk flags, u16 width, u16 height; then each chunk in flag order as u32 length + data */
	static byte[] choppedPng(int width, int height, byte[] aMAS, int[] palette, byte[] alphas, byte[] pixels, byte[] aMAF)
			throws IOException {
		ByteArrayOutputStream plte = new ByteArrayOutputStream();
		for (int rgb : palette) {
			plte.write(rgb >> 16);
			plte.write(rgb >> 8);
			plte.write(rgb);
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
			for (int y = 0; y < height; y++) {
				z.write(0); // filter: none
				z.write(pixels, y * width, width);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeByte((aMAS != null ? CHUNK_aMAS : 0) | CHUNK_PLTE | CHUNK_tRNS | CHUNK_IDAT | (aMAF != null ? CHUNK_aMAF : 0));
		data.writeShort(width);
		data.writeShort(height);
		for (byte[] chunk : new byte[][] {aMAS, plte.toByteArray(), alphas, idat.toByteArray(), aMAF}) {
			if (chunk != null) {
				data.writeInt(chunk.length);
				data.write(chunk);
			}
		}
		return out.toByteArray();
	}

	/** a flat-colour rectangle with a darker edge, or a frame of that colour; palette index 0 is transparent */
	static byte[] sprite(int width, int height, int rgb, boolean frame) throws IOException {
		if (width < 1 || height < 1 || width > 1024 || height > 1024) {
			throw new IllegalArgumentException("sprite size " + width + "x" + height);
		}
		Color edge = new Color(rgb).darker();
		byte[] pixels = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean border = x == 0 || y == 0 || x == width - 1 || y == height - 1;
				boolean inside = x >= 4 && y >= 4 && x < width - 4 && y < height - 4;
				pixels[y * width + x] = (byte) (frame ? (inside ? 0 : 1) : border && width > 2 && height > 2 ? 2 : 1);
			}
		}
		Bits record = new Bits();
		record.put(8, 1).put(12, width).put(12, height); // one tile, sprite size
		record.put(10, 0).put(10, 0).put(10, width - 1).put(10, height - 1).put(10, 0).put(10, 0).put(4, 3);
		byte[] aMAS = new byte[1 + record.bytes().length];
		aMAS[0] = 1; // one sprite
		System.arraycopy(record.bytes(), 0, aMAS, 1, aMAS.length - 1);
		return choppedPng(width, height, aMAS, new int[] {0, rgb, edge.getRGB() & 0xFFFFFF},
				new byte[] {0, (byte) 255, (byte) 255}, pixels, null);
	}

	// ---------------------------------------------------------------- fonts

	static byte[] font(int size, int rgb, boolean bold, boolean raised) throws IOException {
		java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, bold ? java.awt.Font.BOLD : java.awt.Font.PLAIN, size);
		java.awt.Font small = face.deriveFont(size * 0.6f);
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		FontMetrics metrics = probe.getFontMetrics(face);
		FontMetrics smallMetrics = probe.getFontMetrics(small);
		int ascent = metrics.getAscent();
		int lineHeight = ascent + metrics.getDescent();
		if (lineHeight > 32) {
			throw new IllegalArgumentException("font size " + size + " is taller than 32 pixels");
		}

		final int atlasWidth = 512;
		BufferedImage atlas = new BufferedImage(atlasWidth, 1024, BufferedImage.TYPE_INT_ARGB);
		Bits glyphs = new Bits();
		// the paragraph mark, which a Label draws at the start of the line it begins: no ink, no width
		glyphs.put(1, 0).put(9, 0).put(6, 0).put(16, '\n');
		int count = 1, atlasX = 0, atlasY = 0;
		for (int c = 32; c <= 255; c++) {
			if (c > 126 && c < 160) {
				continue;
			}
			boolean digit = raised && RAISED_LETTERS.indexOf(c) >= 0;
			String shown = digit ? String.valueOf((char) ('0' + RAISED_LETTERS.indexOf(c))) : String.valueOf((char) c);
			FontMetrics m = digit ? smallMetrics : metrics;
			int advance = m.stringWidth(shown);
			BufferedImage cell = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = cell.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(digit ? small : face);
			g.setColor(Color.WHITE);
			g.drawString(shown, 0, digit ? smallMetrics.getAscent() : ascent);
			g.dispose();
			int left = 32, top = 32, right = -1, bottom = -1;
			for (int y = 0; y < 32; y++) {
				for (int x = 0; x < 32; x++) {
					if ((cell.getRGB(x, y) >>> 24) > 40) {
						left = Math.min(left, x);
						top = Math.min(top, y);
						right = Math.max(right, x);
						bottom = Math.max(bottom, y);
					}
				}
			}
			boolean ink = right >= 0;
			int w = right - left + 1, h = bottom - top + 1;
			if (ink && atlasX + w > atlasWidth) {
				atlasX = 0;
				atlasY += lineHeight + 1;
			}
			glyphs.put(1, 0).put(9, advance).put(6, ink ? 1 : 0).put(16, c);
			if (ink) {
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						atlas.setRGB(atlasX + x, atlasY + y, cell.getRGB(left + x, top + y));
					}
				}
				glyphs.put(10, atlasX).put(10, atlasY).put(5, w - 1).put(5, h - 1).put(5, left).put(5, top);
				atlasX += w + 1;
			}
			count++;
		}
		int atlasHeight = atlasY + lineHeight + 1;

		// palette: 0 transparent, then the font colour at rising opacity
		int[] palette = {0, rgb, rgb, rgb, rgb};
		byte[] alphas = {0, (byte) 64, (byte) 128, (byte) 192, (byte) 255};
		byte[] pixels = new byte[atlasWidth * atlasHeight];
		for (int y = 0; y < atlasHeight; y++) {
			for (int x = 0; x < atlasWidth; x++) {
				int a = atlas.getRGB(x, y) >>> 24;
				pixels[y * atlasWidth + x] = (byte) (a <= 40 ? 0 : Math.min(4, (a + 32) / 64));
			}
		}
		byte[] description = glyphs.bytes();
		byte[] aMAF = new byte[2 + description.length];
		aMAF[0] = (byte) count;
		aMAF[1] = (byte) lineHeight;
		System.arraycopy(description, 0, aMAF, 2, description.length);
		return choppedPng(atlasWidth, atlasHeight, null, palette, alphas, pixels, aMAF);
	}

	// ---------------------------------------------------------------- animations

	/** u16 count and ids of the sprites the animation uses, then the animation blob */
	byte[] animation(int id, List<int[]> lines) {
		List<List<int[]>> frames = new ArrayList<>();
		List<Integer> durations = new ArrayList<>();
		Set<Integer> sprites = new LinkedHashSet<>();
		for (int[] line : lines) {
			if (line[0] < 0) {
				frames.add(new ArrayList<>());
				durations.add(line[1]);
			} else if (frames.isEmpty()) {
				throw new IllegalArgumentException("animation " + id + ": control before its first frame");
			} else {
				frames.get(frames.size() - 1).add(line);
			}
		}
		Bits blob = new Bits();
		blob.put(8, frames.size());
		for (int f = 0; f < frames.size(); f++) {
			blob.put(16, durations.get(f)).put(8, frames.get(f).size());
			for (int[] c : frames.get(f)) {
				blob.put(4, c[0]).put(10, signMagnitude(c[1])).put(10, signMagnitude(c[2]));
				switch (c[0]) {
				case TYPE_SPRITE -> blob.put(16, c[3]);
				case TYPE_FADE_SPRITE, TYPE_FULL_SPRITE -> blob.put(16, c[3]).put(8, c[4]);
				case TYPE_RECTANGLE -> blob.put(9, c[3]).put(9, c[4]).put(6, 0);
				default -> blob.put(9, c[3]).put(9, c[4]).put(5, c[5]).put(3, c[6]).put(6, 0);
				}
				if (c[0] != TYPE_RECTANGLE && c[0] != TYPE_LABEL) {
					if (!items.containsKey(c[3]) || items.get(c[3]).kind() != SPRITE) {
						errors.add("animation " + id + ": sprite " + c[3] + " is not defined");
					}
					sprites.add(c[3]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(sprites.size() >> 8);
		out.write(sprites.size());
		for (int sprite : sprites) {
			out.write(sprite >> 8);
			out.write(sprite);
		}
		out.writeBytes(blob.bytes());
		return out.toByteArray();
	}

	static int signMagnitude(int v) {
		if (Math.abs(v) > 511) {
			throw new IllegalArgumentException("position " + v + " out of range");
		}
		return v < 0 ? 0x200 | -v : v;
	}

	/** a big-endian bit writer: the first bit written is the top bit of the first byte */
	static class Bits {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int current, used;

		Bits put(int bits, int value) {
			if (value < 0 || (bits < 31 && value >= 1 << bits)) {
				throw new IllegalArgumentException("value " + value + " does not fit " + bits + " bits");
			}
			for (int i = bits - 1; i >= 0; i--) {
				current = (current << 1) | ((value >> i) & 1);
				if (++used == 8) {
					out.write(current);
					current = 0;
					used = 0;
				}
			}
			return this;
		}

		byte[] bytes() {
			if (used != 0) {
				throw new IllegalStateException("record not byte aligned");
			}
			return out.toByteArray();
		}
	}
}
