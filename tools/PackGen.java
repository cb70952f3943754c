/*
 * Generates the game's data: two fixed-size resource packs, bbfijo and bb, plus three PNG images.
 * Each generator turns its entries into bytes, using Out for tables or the indexed-colour PNG
 * encoder for pictures. It then hands them to put, which places them at the entry's OffsetTable
 * offset in the pack chosen by id and marks those bytes in taken. An oversized or overlapping
 * entry therefore stops the run with an exception. Because every offset is fixed, the order of the
 * generator calls in main does not change the layout, and bytes that no entry writes stay zero.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resource packs that GameCanvas2 reads, bbfijo and bb, and the images sp.png, ge.png
 * and be.png. Every entry lies at its OffsetTable offset and is padded up to the next one. The art
 * is placeholder: plain rectangles, and font strips drawn from a standard font.
 *
 * Run from the project root: mvn -q compile && java -cp target/classes tools/PackGen.java src/main/resources
 */
public class PackGen {

	/**
	 * The sizes match those that RulesTest opens: 25904 for bbfijo and 61506 for bb. taken holds
	 * one flag per pack byte.
	 */
	static final byte[][] packs = { new byte[25904], new byte[61506] };
	static final boolean[][] taken = { new boolean[25904], new boolean[61506] };

	public static void main(String[] args) throws Exception {
		// The output folder is the first argument, or src/main/resources if none is given, and is
		// created if missing.
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		texts();
		fonts();
		art();
		sprites();
		maps();
		sounds();
		// Files are written only after every generator has run, so a put that throws stops main
		// before any file is written.
		write(new File(dir, "bbfijo"), packs[0]);
		write(new File(dir, "bb"), packs[1]);
		write(new File(dir, "sp.png"), title());
		write(new File(dir, "ge.png"), endImage(0xffe8c040, 0xff60a0e0));
		write(new File(dir, "be.png"), endImage(0xff505050, 0xff303038));
	}

	// ---------------------------------------------------------------- pack layout

	/** Writes data at the entry's offset; it may run on into the entries up to lastId. */
	static void put(int id, int lastId, byte[] data) {
		// Ids below 32 go to bbfijo and the rest to bb. OffsetTable offsets are therefore byte
		// positions inside the chosen pack.
		byte[] pack = packs[id < 32 ? 0 : 1];
		boolean[] used = taken[id < 32 ? 0 : 1];
		int start = OffsetTable.offsets[id];
		// The room ends where entry lastId + 1 begins, so one block may fill several consecutive
		// slots. For example, put(26, 27, ...) gives the shared enemy tables the room of entries
		// 26 and 27 together.
		int end = OffsetTable.offsets[lastId + 1];
		if (start + data.length > end) {
			throw new IllegalStateException("entry " + id + " needs " + data.length + " bytes, has " + (end - start));
		}
		for (int i = 0; i < data.length; i++) {
			// Any byte already written by another entry fails the run, even when only the tail of
			// the new data overlaps.
			if (used[start + i]) throw new IllegalStateException("entry " + id + " overlaps another");
			used[start + i] = true;
			pack[start + i] = data[i];
		}
	}

	/**
	 * The common case: the data must fit in the entry's own slot.
	 */
	static void put(int id, byte[] data) {
		put(id, id, data);
	}

	/**
	 * Text entries are padded with spaces to their full size, after a capital: capitals are not
	 * drawn and end the run that is measured, so the padding does not shift a centred line.
	 */
	static void text(int id, String s) {
		// Example: an entry of size 10 holding "help" becomes "help", then an E, then five spaces.
		// A string exactly as long as its entry gets no E, and a longer one fails in put. getBytes
		// uses the default charset, and these texts are ASCII, so each character is one byte.
		int size = OffsetTable.offsets[id + 1] - OffsetTable.offsets[id];
		StringBuilder b = new StringBuilder(s);
		if (b.length() < size) b.append('E');
		while (b.length() < size) b.append(' ');
		put(id, b.toString().getBytes());
	}

	/**
	 * FileOutputStream replaces any existing file of that name.
	 */
	static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	// ---------------------------------------------------------------- short arrays

	static final class Out {
		/**
		 * Builds the length-prefixed arrays that the sprite, map and path entries are made of. All
		 * values are big-endian, as DataOutputStream writes them.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(bytes);

		/**
		 * Writes a one-byte length, then each value: one byte for type 1, a two-byte short
		 * otherwise. A null array writes length 0. writeByte keeps only the low eight bits, so a
		 * length must stay under 256 and type 1 values must fit in a byte; -1, for instance, is
		 * written as 0xff.
		 */
		Out arr(int type, short[] a) throws Exception {
			data.writeByte(a == null ? 0 : a.length);
			if (a != null) for (short v : a) {
				if (type == 1) data.writeByte(v); else data.writeShort(v);
			}
			return this;
		}

		/**
		 * A matrix is a one-byte row count followed by each row as written by arr. A null row
		 * writes just 0.
		 */
		Out mat(int type, short[][] m) throws Exception {
			data.writeByte(m == null ? 0 : m.length);
			if (m != null) for (short[] a : m) arr(type, a);
			return this;
		}

		byte[] get() {
			return bytes.toByteArray();
		}
	}

	/**
	 * Each cast keeps the low 16 bits of the value.
	 */
	static short[] s(int... v) {
		short[] r = new short[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (short) v[i];
		return r;
	}

	/**
	 * All n rows are the same array object. This does no harm because the rows are only read when
	 * written out.
	 */
	static short[][] rep(short[] row, int n) {
		short[][] m = new short[n][];
		for (int i = 0; i < n; i++) m[i] = row;
		return m;
	}

	// ---------------------------------------------------------------- images

	static final class Pic {
		/**
		 * Pixels are ARGB ints stored row by row, so pixel (x, y) is p[y * w + x].
		 */
		final int w, h;
		final int[] p;

		Pic(int w, int h) {
			this.w = w;
			this.h = h;
			p = new int[w * h];
		}

		/**
		 * Clips the rectangle to the image: a negative origin or a size past the edge fills only
		 * the part inside, and a zero or negative width fills nothing.
		 */
		Pic fill(int x, int y, int fw, int fh, int c) {
			for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++)
				for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++) p[j * w + i] = c;
			return this;
		}

		/** A filled box with a darker one-pixel border. */
		Pic box(int x, int y, int bw, int bh, int c) {
			// The inner fill is 2 smaller in each direction, so a box 2 pixels or narrower is
			// border only.
			fill(x, y, bw, bh, dark(c));
			return fill(x + 1, y + 1, bw - 2, bh - 2, c);
		}

		byte[] png() throws Exception {
			return PackGen.png(w, h, p);
		}
	}

	/**
	 * Halves each colour channel and forces full alpha. For example, 0xff3060d0 becomes
	 * 0xff183068.
	 */
	static int dark(int c) {
		return 0xff000000 | ((c >> 1) & 0x7f7f7f);
	}

	static byte[] png(int w, int h, int[] argb) throws Exception {
		// Index 0 is kept for transparency: every pixel with alpha 0 maps to key 0, and other
		// colours get indices in order of first appearance. Only index 0 is made transparent, so
		// any partial alpha is dropped and such colours come out opaque.
		LinkedHashMap<Integer, Integer> pal = new LinkedHashMap<>();
		pal.put(0, 0);
		for (int c : argb) pal.putIfAbsent((c >>> 24) == 0 ? 0 : c, pal.size());
		int n = pal.size();
		// Bit depth is the smallest of 1, 2, 4 and 8 that can index the palette. For example, 3
		// entries need 2 bits.
		int bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			// Each row starts with filter byte 0, meaning no filter. Pixels are packed most
			// significant bits first, and a partly filled last byte is shifted left. With 2 bits
			// and width 5, the fifth pixel lands in the top two bits of the row's second byte.
			raw.write(0);
			int acc = 0, used = 0;
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				acc = acc << bits | pal.get((c >>> 24) == 0 ? 0 : c);
				used += bits;
				if (used == 8) {
					raw.write(acc);
					acc = 0;
					used = 0;
				}
			}
			if (used > 0) raw.write(acc << (8 - used));
		}
		// Deflater's default output is a zlib stream, which is the form PNG expects inside IDAT.
		Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream plte = new ByteArrayOutputStream();
		ByteArrayOutputStream trns = new ByteArrayOutputStream();
		// PLTE follows the map's insertion order, so each palette position matches the index
		// written above. Key 0 becomes black at position 0.
		for (int c : pal.keySet()) {
			plte.write(c >> 16 & 255);
			plte.write(c >> 8 & 255);
			plte.write(c & 255);
		}
		// A one-byte tRNS gives index 0 alpha 0, and PNG treats every entry it leaves out as
		// opaque.
		trns.write(0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		// Bit depth, then colour type 3 (indexed), then compression, filter and interlace methods,
		// all 0.
		hd.write(new byte[] { (byte) bits, 3, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "PLTE", plte.toByteArray());
		chunk(out, "tRNS", trns.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	/**
	 * Each chunk is its data length, its type, its data, then a CRC-32 over the type and data.
	 */
	static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
		out.writeInt(data.length);
		byte[] t = type.getBytes();
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	/**
	 * Frame strips side by side, each a box of {width, height, colour} standing on the image's
	 * bottom edge, with a light mark near its top right so that flipping shows the facing.
	 */
	static final class Strips {
		/**
		 * x holds one more entry than there are strips, so strip i spans x[i] up to x[i + 1]. y
		 * holds each strip's top row, which is the image height minus the strip's own height.
		 */
		short[] x, y;
		byte[] png;

		/**
		 * Example: strips {17, 30} and {22, 28} give a 39 by 30 image with x = {0, 17, 39} and y =
		 * {0, 2}. A colour of 0 gives a transparent inside with a black border, since dark(0) is
		 * opaque black.
		 */
		Strips(int[]... strips) throws Exception {
			int w = 0, h = 0;
			for (int[] st : strips) {
				w += st[0];
				h = Math.max(h, st[1]);
			}
			Pic pic = new Pic(w, h);
			x = new short[strips.length + 1];
			y = new short[strips.length];
			int at = 0;
			for (int i = 0; i < strips.length; i++) {
				int[] st = strips[i];
				x[i] = (short) at;
				y[i] = (short) (h - st[1]);
				pic.box(at, h - st[1], st[0], st[1], st[2]);
				// Strips 5 pixels or smaller in either direction get no mark.
				if (st[0] > 5 && st[1] > 5) pic.fill(at + st[0] - 4, h - st[1] + 2, 2, 2, 0xffffffff);
				at += st[0];
			}
			x[strips.length] = (short) at;
			png = pic.png();
		}
	}

	// ---------------------------------------------------------------- texts

	static void texts() {
		text(2, "press 5");
		text(3, "hints off");
		text(4, "hints on");
		text(5, "sound off");
		text(6, "sound on");
		text(7, "new gameNcontinueN#0N#1NhelpNhigh scoresNcreditsNexit");
		text(8, "resumeN#0N#1Nmain menuNexit");
		text(9, "easyNhard");
		text(32, "game over");
		text(33, "welcome to the yard!NNthe neighbour is after youNand the yard is full of pests.NNkeep out of his reach, takeNwhat you find and throw it.R"
				+ "every hit gives you energy.Nthe clock keeps running andNyour energy runs down.NNlast until the time is upNfor a big bonus.NNpress 5 to go on.");
		text(34, "high scores");
		text(35, "easy");
		text(36, "hard");
		text(39, "it was a quietNafternoon in theNyard.NNthe kid had aNnew ball and aNpocket full ofNpebbles.R"
				+ "everybody wasNhome, and nobodyNwanted noise.");
		text(40, "then the ballNhit the wrongNwindow.NNthe neighbourNcame out, redNin the face.");
		text(41, "now he wants toNcatch the kid,Nand the petsNof the yard areNon his side.");
		text(42, "stay out of hisNreach until theNclock runs out.NNpress 0 to skipNthe story.");
		text(43, "the throwing gameNleft and rightNto step, 5 throwsNdown leaves");
		text(44, "a ball!Npress 5 to throw");
		text(45, "a heavy ball!Nhold it aboveNyour head and runNinto him");
		text(46, "a banana peel!Npress 5 to drop itNhe slips on it");
		text(47, "a tomato!Npress 5 to throw");
		text(48, "the bike!Nride into himNwalls stop the ride");
		text(49, "a shoe!Npress 5 to throw");
		text(50, "a fight!N5 hits, up and downNdodge, left leaves");
		text(51, "coins!Nfour throwsNpress 5 to throw");
		text(52, "paint!Nit marks him");
		text(53, "creditsNNgame designNthe yard teamNNprogrammingNthe yard teamNNartNthe yard teamNNmusicNthe yard teamNNthanks for playing!");
		text(54, "keys 2 4 6 8Nwalk, 5 usesNwhat you stand onRthe arrow showsNwhere he isRthe bar showsNyour energyR"
				+ "stand on a matNto find thingsRpress 5 to pickNit up, 5 againNto throw itRhit him to scoreNand to gain energyRlast until theNclock runs out");
		text(55, "help");
		text(56, "result");
		text(57, "scoreNtime bonus");
		text(58, "survival");
		text(59, "total");
		text(60, "new record!");
	}

	// ---------------------------------------------------------------- fonts

	static final String SMALL = "abcdefghijklmnopqrstuvwxyz0123456789!?.\"-><,&:";
	/**
	 * LARGE has 42 characters, so the arrow appended after them is glyph 42, the index the aimer's
	 * comment gives.
	 */
	static final String LARGE = "abcdefghijklmnopqrstuvwxyz\"!.?:,0123456789";

	static void fonts() throws Exception {
		// Each font writes its strip at id and its offset table at id + 1. Entries 22 and 23 hold
		// the small white font; 24 and 25 hold the large yellow one, with padding 1 and the arrow.
		// If the named font is not installed, Java substitutes a default font, which changes the
		// glyph widths.
		font(22, SMALL, new Font("DejaVu Sans", Font.PLAIN, 8), 0, 0xffffffff, false);
		font(24, LARGE, new Font("DejaVu Sans", Font.BOLD, 11), 1, 0xffffe070, true);
	}

	/** Renders the glyphs side by side and writes the strip and its offset table after it. */
	static void font(int id, String chars, Font font, int pad, int color, boolean arrow) throws Exception {
		// Each character is drawn on a square twice the point size, for example 16 for 8-point,
		// with the baseline three quarters down and x at 2.
		int n = chars.length() + (arrow ? 1 : 0);
		BufferedImage[] glyphs = new BufferedImage[n];
		int size = font.getSize() * 2;
		int top = size, bottom = 0;
		int[][] span = new int[n][2];
		for (int i = 0; i < chars.length(); i++) {
			BufferedImage g = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gr = g.createGraphics();
			// With anti-aliasing off, every inked pixel takes the one colour, so each strip's
			// palette holds two entries.
			gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			gr.setFont(font);
			gr.setColor(Color.WHITE);
			gr.drawString(String.valueOf(chars.charAt(i)), 2, size * 3 / 4);
			gr.dispose();
			glyphs[i] = g;
			// left and right are kept per glyph, but top and bottom are shared across all glyphs,
			// so every glyph is cut to one common height h.
			int left = size, right = -1;
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++)
					if ((g.getRGB(x, y) >>> 24) > 0) {
						left = Math.min(left, x);
						right = Math.max(right, x);
						top = Math.min(top, y);
						bottom = Math.max(bottom, y);
					}
			span[i][0] = left;
			span[i][1] = right - left + 1;
		}
		int h = bottom - top + 1;
		int w = 0;
		// Each glyph takes its inked width plus pad on both sides, and its ink is drawn pad pixels
		// in. The offset table therefore includes the padding.
		for (int i = 0; i < chars.length(); i++) w += span[i][1] + 2 * pad;
		int arrowW = 9;
		if (arrow) w += arrowW + 2 * pad;
		Pic pic = new Pic(w, h);
		// There are n + 1 offsets, so glyph i's width is offsets[i + 1] - offsets[i].
		short[] offsets = new short[n + 1];
		int at = 0;
		for (int i = 0; i < chars.length(); i++) {
			offsets[i] = (short) at;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < span[i][1]; x++)
					if ((glyphs[i].getRGB(span[i][0] + x, top + y) >>> 24) > 0) pic.p[y * w + at + pad + x] = color;
			at += span[i][1] + 2 * pad;
		}
		if (arrow) {
			// the aimer: an arrow pointing down
			offsets[n - 1] = (short) at;
			// The arrow head is five rows narrowing by 2, from 9 pixels down to 1, and ends 2 rows
			// above the bottom. Above it, a 3-pixel shaft runs from the top.
			for (int y = 0; y < 5; y++) pic.fill(at + pad + y, h - 7 + y, arrowW - 2 * y, 1, 0xffff4020);
			pic.fill(at + pad + 3, 0, 3, h - 7, 0xffff4020);
			at += arrowW + 2 * pad;
		}
		offsets[n] = (short) at;
		put(id, pic.png());
		put(id + 1, new Out().arr(2, offsets).get());
	}

	// ---------------------------------------------------------------- screens and tiles

	static void art() throws Exception {
		// Entry 1 is the same picture with a red box added after entry 0 was encoded, so the order
		// of these two puts matters.
		Pic splash = new Pic(128, 64).box(0, 0, 128, 64, 0xff2060c0).box(8, 8, 112, 48, 0xffe0c040);
		put(0, splash.png());
		put(1, splash.box(40, 20, 48, 24, 0xffc03020).png());
		// HUD: 0..48 bottom left, 0..16 bottom bar, 48..96 top right, 80..96 top bar
		Pic hud = new Pic(96, 16).box(0, 0, 48, 16, 0xff305080).fill(48, 0, 48, 16, 0xff203860).fill(48, 15, 48, 1, 0xff101c30);
		put(21, hud.png());
		// Entries 138..141 are four 64 by 96 scenes that differ only in the colour of the centre
		// box.
		for (int i = 0; i < 4; i++) {
			int c = new int[] { 0xff80a040, 0xffc04040, 0xff4080c0, 0xffc0a040 }[i];
			put(138 + i, new Pic(64, 96).box(0, 0, 64, 96, 0xff6090d0).fill(1, 60, 62, 35, 0xff608040).box(20, 40, 24, 30, c).png());
		}
		// atlas 0, shared by every screen: tile t has collision type t
		Pic atlas = new Pic(11 * 16, 16);
		// Tile t of the 176-pixel strip is drawn from solid(t), and entry 12 lists type t for tile
		// t. Atlas 0's tile index therefore equals its collision type, matching RulesTest's
		// tileImageData[0][1] = 1.
		short[] types = new short[11];
		for (int t = 0; t < 11; t++) {
			types[t] = (short) t;
			atlas.fill(t * 16, 0, 16, 16, 0xff9a9a8a);
			// Blocked pixels are brown, and every eighth diagonal is darker.
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 16; x++)
					if (solid(t, x, y)) atlas.p[y * atlas.w + t * 16 + x] = (x + y) % 8 == 0 ? 0xff5a4030 : 0xff7a5a40;
		}
		put(11, atlas.png());
		put(12, new Out().arr(1, types).get());
	}

	/** Roughly the part of a tile that its collision type blocks, for the atlas art. */
	static boolean solid(int type, int x, int y) {
		switch (type) {
		case 1: return true;
		// For example, type 3 at row 12 marks columns 4 and up, while type 4 at row 12 marks
		// columns 0 to 12.
		case 2: return y <= 5;
		case 3: case 5: case 9: return x >= y - 8;
		case 4: case 8: return 16 - x >= y - 8;
		case 6: return y <= 8;
		case 7: case 10: return x < 8;
		default: return false;
		}
	}

	/**
	 * A 176 by 208 scene of sky over grass with four bordered boxes.
	 */
	static byte[] title() throws Exception {
		Pic p = new Pic(176, 208).fill(0, 0, 176, 120, 0xff70a8e0).fill(0, 120, 176, 88, 0xff608040);
		p.box(20, 50, 60, 80, 0xffd0a070).box(96, 60, 60, 70, 0xffc08060).box(60, 150, 20, 30, 0xff3050c0).box(110, 146, 22, 34, 0xffc03030);
		return p.png();
	}

	/**
	 * ge.png and be.png differ only in their sky and ground colours.
	 */
	static byte[] endImage(int sky, int ground) throws Exception {
		return new Pic(120, 90).fill(0, 0, 120, 50, sky).fill(0, 50, 120, 40, ground).box(50, 40, 20, 30, 0xff3050c0).png();
	}

	// ---------------------------------------------------------------- sprites

	static final class Spr {
		/**
		 * One sprite's tables, held in the order get writes them. Whatever reads the entry has to
		 * take them in that same order.
		 */
		short[] frameX, frameY, palette;
		short[][] frames, offsets, anchors, frameLists, durations, headers, transitions;

		/**
		 * frameX is written as shorts; frameY and every matrix except durations are written as
		 * bytes. Durations are shorts because values such as 600 and 1000 do not fit in a byte.
		 * Fields left null write length 0.
		 */
		byte[] get() throws Exception {
			return new Out().arr(2, frameX).arr(1, frameY).mat(1, frames).mat(1, offsets).mat(1, anchors).mat(1, frameLists)
					.mat(2, durations).mat(1, headers).mat(1, transitions).arr(1, palette).get();
		}

		/** Frame i shows strip i. */
		Spr strips(Strips st) {
			// Frame i uses s(0, i), meaning strip i, with offset (0, 0). Anchors, frame lists,
			// durations, headers and transitions still have to be set by the caller.
			frameX = st.x;
			frameY = st.y;
			frames = new short[st.y.length][];
			offsets = new short[st.y.length][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = s(0, i);
				offsets[i] = s(0, 0);
			}
			return this;
		}
	}

	/**
	 * Writes the data at id and the strip picture at id + 1; a null st skips the picture.
	 */
	static void sprite(int id, Spr spr, Strips st) throws Exception {
		put(id, spr.get());
		if (st != null) put(id + 1, st.png);
	}

	/**
	 * Only direction 1, along -x, is flipped.
	 */
	static int flip(int d) {
		return d == 1 ? 1 : 0;
	}

	/**
	 * The characters: sequences 0..3 walk in direction d (+x, -x, +y, -y) with move code d + 1,
	 * 4..7 stand; actions 1..4 walk, 5 stops, 6 is a hit. Walking uses seqIds 0..2 (side, down,
	 * up) and standing 3..5.
	 */
	static short[] walkHeader(int d, boolean walk) {
		// For example, d = 3 gives s(2, 0, 0, 4) when walking and s(5, 0, 0, 0) when standing.
		int side = d < 2 ? 0 : d - 1;
		return walk ? s(side, flip(d), 0, d + 1) : s(side + 3, flip(d), 0, 0);
	}

	static void sprites() throws Exception {
		// player: strips stand, walk, front, back, throw, knocked down, walk front, walk back
		int pc = 0xff3060d0;
		// The eight strips become frames 0..7. The frame list for a seqId names them by index; for
		// example, seqId 1 (down) uses s(6, 2), which alternates frames 6 and 2.
		Strips ps = new Strips(new int[] { 17, 30, pc }, new int[] { 17, 29, pc }, new int[] { 17, 30, pc }, new int[] { 17, 30, 0xff2040a0 },
				new int[] { 22, 28, pc }, new int[] { 28, 12, pc }, new int[] { 17, 29, pc }, new int[] { 17, 29, 0xff2040a0 });
		Spr player = new Spr().strips(ps);
		player.anchors = new short[][] { s(0, 11, 14), s(0, 11, 14), s(0, 5, 14), s(0, 5, 18), s(0, 15, 20), s(0, 8, 4), s(0, 5, 14), s(0, 5, 18) };
		player.frameLists = new short[][] { s(1, 0), s(6, 2), s(7, 3), s(0), s(2), s(3), s(4), s(0), s(5, 5) };
		// Durations pair one for one with the frame lists. A walk takes 120 + 120 = 240, the total
		// RulesTest traces.
		player.durations = new short[][] { s(120, 120), s(120, 120), s(120, 120), s(600), s(600), s(600), s(250), s(200), s(500, 500) };
		// There are 28 sequences in blocks of four directions: 0 walk, 4 stand, 8 walk while
		// carrying, 12 stand while carrying, 16 throw, 20 after the throw, 24 knocked down.
		player.headers = new short[28][];
		player.transitions = new short[28][];
		for (int d = 0; d < 4; d++) {
			player.headers[d] = player.headers[8 + d] = walkHeader(d, true);
			player.headers[4 + d] = player.headers[12 + d] = walkHeader(d, false);
			player.headers[16 + d] = s(6, flip(d), 5 + d, 0); // throw, then action 5..8 lets go
			player.headers[20 + d] = s(7, flip(d), 9, 0); // after the throw, action 9 drops the child
			player.headers[24 + d] = s(8, flip(d), 0, 0); // knocked down
			// empty hands have no action 8, so fire means "use"
			player.transitions[d] = s(4 + d, 0, 1, 2, 3, 4 + d, 24 + d);
			player.transitions[4 + d] = s(4 + d, 0, 1, 2, 3, 4 + d, 24 + d);
			// a take leaves the player walking with it (8 + d), which throws nothing: the tap that took can't throw too,
			// and the throw goes from 12 + d, where the walk ends
			player.transitions[8 + d] = s(12 + d, 8, 9, 10, 11, 12 + d, 24 + d);
			player.transitions[12 + d] = s(12 + d, 8, 9, 10, 11, 12 + d, 24 + d, -1, 16 + d);
			// In the throw and after-throw rows every action except 6 is -1. The knocked-down row
			// has only its end entry, which returns to standing.
			player.transitions[16 + d] = s(4 + d, -1, -1, -1, -1, -1, 24 + d);
			player.transitions[20 + d] = s(4 + d, -1, -1, -1, -1, -1, 24 + d);
			player.transitions[24 + d] = s(4 + d);
		}
		player.palette = s(0);
		sprite(14, player, ps);

		// carrier: the player's strips and sequence headers, its own frames, looping walks and the ball held up
		Spr carrier = new Spr();
		// Five frames pick player strips 0, 1, 2, 3 and 5. Its frameX, frameY and headers are
		// never set, so they are written with length 0.
		carrier.frames = new short[][] { s(0, 0), s(0, 1), s(0, 2), s(0, 3), s(0, 5) };
		carrier.anchors = rep(s(0, 4, 30), 5);
		carrier.frameLists = new short[][] { s(1, 0), s(2), s(3), s(0), s(2), s(3), s(0), s(0), s(4) };
		carrier.durations = new short[][] { s(120, 120), s(300), s(300), s(300), s(300), s(300), s(300), s(300), s(500) };
		carrier.transitions = new short[4][];
		// Each walk row names itself as its end, so the walk loops until an action changes it.
		for (int d = 0; d < 4; d++) carrier.transitions[d] = s(d, 0, 1, 2, 3, -1, 24 + d);
		carrier.palette = s(2);
		put(92, carrier.get());

		// opponent: strips stand, walk, front, back, strike, hit, walk front, walk back
		int oc = 0xffd03030;
		// 16 sequences, each in four directions: 0 walk, 4 stand, 8 strike, 12 hit. Action 8 from
		// walking or standing strikes.
		Strips os = new Strips(new int[] { 20, 32, oc }, new int[] { 20, 31, oc }, new int[] { 20, 32, oc }, new int[] { 20, 32, 0xffa02020 },
				new int[] { 26, 30, oc }, new int[] { 24, 24, 0xffe07070 }, new int[] { 20, 31, oc }, new int[] { 20, 31, 0xffa02020 });
		Spr opp = new Spr().strips(os);
		opp.anchors = rep(s(0, 7, 30), 8);
		opp.frameLists = new short[][] { s(1, 0), s(6, 2), s(7, 3), s(0), s(2), s(3), s(4, 4), s(5, 5) };
		opp.durations = new short[][] { s(150, 150), s(150, 150), s(150, 150), s(600), s(600), s(600), s(300, 300), s(500, 500) };
		opp.headers = new short[16][];
		opp.transitions = new short[16][];
		for (int d = 0; d < 4; d++) {
			opp.headers[d] = walkHeader(d, true);
			opp.headers[4 + d] = walkHeader(d, false);
			opp.headers[8 + d] = s(6, flip(d), 0, 0); // strike
			opp.headers[12 + d] = s(7, flip(d), 14, 0); // hit; its end sheds the mark and resumes the default mode
			opp.transitions[d] = s(d, 0, 1, 2, 3, 4 + d, 12 + d, -1, 8 + d);
			opp.transitions[4 + d] = s(4 + d, 0, 1, 2, 3, 4 + d, 12 + d, -1, 8 + d);
			opp.transitions[8 + d] = s(4 + d, -1, -1, -1, -1, -1, 12 + d);
			opp.transitions[12 + d] = s(4 + d);
		}
		opp.palette = s(0);
		sprite(16, opp, os);

		// hint marker over trigger tiles, bobbing
		Strips ms = new Strips(new int[] { 9, 9, 0xffffe040 });
		Spr marker = new Spr().strips(ms);
		marker.frames = new short[][] { s(0, 0), s(0, 0) };
		// Two frames of the same strip, 2 pixels apart vertically and shown for 200 each, make the
		// marker bob.
		marker.offsets = new short[][] { s(4, 0), s(4, -2) };
		marker.frameLists = new short[][] { s(0, 1) };
		marker.durations = new short[][] { s(200, 200) };
		marker.headers = new short[][] { s(0, 0, 0, 0) };
		marker.transitions = new short[][] { s(0) };
		marker.palette = s(0);
		sprite(18, marker, ms);

		// aimer: one frame whose strip becomes glyph 42 of the large font
		Spr aimer = new Spr();
		// Only the data goes to entry 20; the aimer's picture comes from the large font.
		aimer.frames = new short[][] { s(0, 0) };
		aimer.frameLists = new short[][] { s(0) };
		aimer.durations = new short[][] { s(1000) };
		aimer.headers = new short[][] { s(0, 0, 0, 0) };
		aimer.transitions = new short[][] { s(0) };
		put(20, aimer.get());

		// enemies share these transitions and frame lists: 0..3 walk, 4 and 5 stand, 6 hit
		short[][] enemyTransitions = new short[7][];
		// A walk ends in stand 4 or 5 according to its facing: walking along -x ends in 5, whose
		// header has flip 1.
		for (int d = 0; d < 4; d++) enemyTransitions[d] = s(d, 0, 1, 2, 3, 4 + flip(d), 6);
		enemyTransitions[4] = s(4, 0, 1, 2, 3, 4, 6);
		enemyTransitions[5] = s(5, 0, 1, 2, 3, 5, 6);
		enemyTransitions[6] = s(4);
		// The transition matrix and the frame lists (walk s(1, 0), stand s(0), hit s(2, 2)) share
		// the room of entries 26 and 27.
		put(26, 27, new Out().mat(1, enemyTransitions).mat(1, new short[][] { s(1, 0), s(0), s(2, 2) }).get());
		int[] enemyColors = { 0xff806040, 0xffe0e0e0, 0xff404040, 0xffe08030, 0xff40a040, 0xffa040c0 };
		int[][] enemySizes = { { 14, 12 }, { 12, 10 }, { 16, 14 }, { 12, 12 }, { 10, 8 }, { 14, 10 } };
		// Enemy k has its data at 93 + 2k and its strips at 94 + 2k, so the data ids run 93, 95 …
		// 103. The third strip is 2 wider and 4 shorter, in the darker colour, and it is the hit
		// frame.
		for (int k = 0; k < 6; k++) {
			int w = enemySizes[k][0], h = enemySizes[k][1], c = enemyColors[k];
			Strips es = new Strips(new int[] { w, h, c }, new int[] { w, h - 1, c }, new int[] { w + 2, h - 4, dark(c) });
			Spr enemy = new Spr().strips(es);
			enemy.durations = new short[][] { s(150, 150), s(500), s(300, 300) };
			enemy.headers = new short[7][];
			for (int d = 0; d < 4; d++) enemy.headers[d] = s(0, flip(d), 0, d + 1);
			enemy.headers[4] = s(1, 0, 0, 0);
			enemy.headers[5] = s(1, 1, 0, 0);
			enemy.headers[6] = s(2, 0, 0, 0);
			// kinds 93 and 97 react to what the player holds
			enemy.palette = s(k == 0 || k == 2 ? 2 : 3);
			sprite(93 + 2 * k, enemy, es);
		}

		// guards of 130 and 134: walk and stand, catching the player throws it out
		for (int g = 0; g < 2; g++) {
			// The two guards have data at 105 and 107 and strips at 106 and 108.
			int c = g == 0 ? 0xff8040a0 : 0xff406080, w = g == 0 ? 20 : 15;
			Strips gs = new Strips(new int[] { w, 30, c }, new int[] { w, 29, c }, new int[] { w, 30, c }, new int[] { w, 30, dark(c) });
			Spr guard = new Spr().strips(gs);
			// The walks pair strip 1 with strips 0, 2 and 3 for side, down and up.
			guard.frameLists = new short[][] { s(1, 0), s(2, 1), s(3, 1), s(0), s(2), s(3) };
			guard.durations = new short[][] { s(150, 150), s(150, 150), s(150, 150), s(500), s(500), s(500) };
			guard.headers = new short[8][];
			guard.transitions = new short[8][];
			for (int d = 0; d < 4; d++) {
				guard.headers[d] = walkHeader(d, true);
				guard.headers[4 + d] = walkHeader(d, false);
				guard.transitions[d] = s(d, 0, 1, 2, 3, 4 + d);
				guard.transitions[4 + d] = s(4 + d, 0, 1, 2, 3, 4 + d);
			}
			guard.palette = s(1);
			sprite(105 + 2 * g, guard, gs);
		}

		// items: data, held image, thrown image; palette [kind, 0 placed | 1 thrown, speed or width, fall start, energy, score]
		int[][] items = { { 61, 1, 1, 80, -4, 6, 10, 0xffe03020 }, { 64, 3, 1, 72, -4, 8, 12, 0xff20c0c0 }, { 67, 4, 1, 96, -3, 10, 15, 0xff604020 },
				{ 70, 0, 0, 16, 0, 0, 0, 0xfff0e040 }, { 73, 2, 1, 80, -4, 6, 10, 0xffffffff }, { 76, 5, 1, 112, -2, 4, 8, 0xffe0c000 } };
		// Each row is {data id, then the six palette values, then colour}. For example, the first
		// gives data 61, held picture 62, thrown picture 63 and palette s(1, 1, 80, -4, 6, 10).
		for (int[] it : items) {
			// The Strips object only supplies frameY and the frame tables; its picture is never
			// written, and frameX is replaced by s(0, 0). The pictures come from the two puts
			// below.
			Spr item = new Spr().strips(new Strips(new int[] { 8, 8, it[7] }));
			item.frameX = s(0, 0);
			item.anchors = new short[][] { s(0, 0, 0) };
			item.frameLists = new short[][] { s(0) };
			item.durations = new short[][] { s(1000) };
			item.headers = new short[4][];
			// Move codes 10..13, one per direction, instead of the walk codes 1..4.
			for (int d = 0; d < 4; d++) item.headers[d] = s(0, flip(d), 0, 10 + d);
			item.palette = s(it[1], it[2], it[3], it[4], it[5], it[6]);
			put(it[0], item.get());
			put(it[0] + 1, new Pic(8, 8).box(0, 0, 8, 8, it[7]).png());
			put(it[0] + 2, new Pic(6, 6).box(0, 0, 6, 6, it[7]).png());
		}
		// thrown items and pickups: one strip, the whole image
		Spr thrown = new Spr();
		thrown.frameX = s(0, 0);
		thrown.frameY = s(0);
		thrown.frames = new short[][] { s(0, 0) };
		thrown.offsets = new short[][] { s(0, 0) };
		thrown.frameLists = new short[][] { s(0) };
		thrown.durations = new short[][] { s(1000) };
		// Move code 10 and transitions s(-1), the same end entry the hit icons use.
		thrown.headers = new short[][] { s(0, 0, 0, 10) };
		thrown.transitions = new short[][] { s(-1) };
		thrown.palette = s(0, 0);
		put(84, thrown.get());
		// Entry 85 is a 23 by 14 bike with two dark wheels, and 128 is two overlapping coins.
		put(85, new Pic(23, 14).box(0, 0, 23, 14, 0xff30a030).box(2, 8, 6, 6, 0xff202020).box(15, 8, 6, 6, 0xff202020).png());
		put(128, new Pic(12, 8).box(0, 0, 6, 6, 0xffe0c000).box(6, 2, 6, 6, 0xffe0c000).png());

		// hit icons play sequence 0 once and end on transition -1
		for (int id : new int[] { 79, 81 }) {
			// A strip colour of 0 gives a transparent square inside a black border. Only the data
			// is put for 79 and 81; their pictures are drawn separately at 80 and 82.
			Spr icon = new Spr().strips(new Strips(new int[] { 12, 12, 0 }));
			icon.frameX = s(0, 0);
			// The offset of -6 is half the 12-pixel frame width.
			icon.offsets = new short[][] { s(-6, 0) };
			icon.frameLists = new short[][] { s(0, 0) };
			icon.durations = new short[][] { s(150, 150) };
			icon.headers = new short[][] { s(0, 0, 0, 0) };
			icon.transitions = new short[][] { s(-1) };
			icon.palette = s(0);
			put(id, icon.get());
		}
		// 80 and 82 follow icon data 79 and 81; 83 is a plain green square.
		put(80, new Pic(12, 12).box(0, 0, 12, 12, 0xffffffff).png());
		put(82, new Pic(12, 12).box(0, 0, 12, 12, 0xffffe040).box(3, 3, 6, 6, 0xffff6020).png());
		put(83, new Pic(12, 12).box(0, 0, 12, 12, 0xff60ff60).png());

		// rider: 0..3 ride in direction d and loop, 4..7 crash
		Strips rs = new Strips(new int[] { 28, 22, 0xff30a030 }, new int[] { 20, 24, 0xff30a030 }, new int[] { 20, 24, 0xff208020 });
		Spr rider = new Spr().strips(rs);
		rider.frameLists = new short[][] { s(0), s(1), s(2) };
		rider.durations = new short[][] { s(300), s(300), s(300) };
		rider.headers = new short[8][];
		rider.transitions = new short[8][];
		for (int d = 0; d < 4; d++) {
			// Picks the side, down or up strip the same way as walkHeader. Each riding row ends in
			// itself, and action 6 crashes into 4 + d, whose row keeps it there.
			rider.headers[d] = s(d < 2 ? 0 : d - 1, flip(d), 0, d + 1);
			rider.headers[4 + d] = s(d < 2 ? 0 : d - 1, flip(d), 0, 0);
			rider.transitions[d] = s(d, 0, 1, 2, 3, -1, 4 + d);
			rider.transitions[4 + d] = s(4 + d);
		}
		rider.palette = s(1);
		sprite(86, rider, rs);

		// children: the mark on the opponent, the ball, the fight gear
		child(88, 0xff20c0c0, 8, 6);
		child(90, 0xffffffff, 10, 10);
		child(112, 0xff404040, 8, 8);

		// the mini-game player: 0 idle, 1 and 2 step, 3 hit (walks its path), 4 throw showing frame 2
		Strips mg = new Strips(new int[] { 17, 30, pc }, new int[] { 17, 32, pc }, new int[] { 22, 30, pc });
		Spr mini = new Spr().strips(mg);
		// From idle, actions 1 and 2 step into sequences 1 and 2, which differ only in flip, and
		// action 5 throws in sequence 4. Sequence 3 carries move code 3 and ends in itself.
		mini.frameLists = new short[][] { s(0), s(1), s(0), s(1, 2, 0) };
		mini.durations = new short[][] { s(500), s(150), s(400), s(100, 150, 100) };
		mini.headers = new short[][] { s(0, 0, 0, 0), s(1, 0, 0, 0), s(1, 1, 0, 0), s(2, 0, 0, 3), s(3, 0, 0, 0) };
		mini.transitions = new short[][] { s(0, 1, 2, -1, -1, 4), s(0), s(0), s(3), s(0) };
		mini.palette = s(0);
		sprite(110, mini, mg);
		// Entry 109 is a 6 by 6 white square.
		put(109, new Pic(6, 6).box(0, 0, 6, 6, 0xffffffff).png());

		// the fight: the player faces right, the opponent left
		Strips fp = new Strips(new int[] { 17, 30, pc }, new int[] { 17, 29, pc }, new int[] { 24, 30, pc }, new int[] { 17, 26, 0xff8090e0 }, new int[] { 20, 22, pc });
		Spr fighter = new Spr().strips(fp);
		fighter.anchors = rep(s(0, 10, 16), 5);
		// seqIds: idle, step, recover, attack, hurt, leap, duck
		fighter.frameLists = new short[][] { s(0), s(1), s(0), s(2, 2), s(3), s(4), s(4) };
		fighter.durations = new short[][] { s(400), s(150), s(200), s(150, 150), s(400), s(300), s(300) };
		fighter.headers = new short[][] { s(0, 0, 0, 0), s(1, 0, 0, 0), s(1, 0, 0, 0), s(2, 0, 0, 0), s(3, 0, 0, 0), s(4, 0, 0, 0), s(0, 0, 0, 0),
				s(0, 0, 0, 0), s(5, 0, 0, 0), s(6, 0, 0, 0) };
		// actions: 1 forward, 2 back, 3 duck, 4 leap, 5 attack, 6 high blow, 7 low blow
		short[] free = s(0, 1, 2, 9, 8, 4, 5, 5);
		// Action 5 selects sequence 4 (seqId 3, attack), and actions 6 and 7 select 5 (hurt).
		// While leaping (row 8) only action 6 leads to hurt, and while ducking (row 9) only action
		// 7 does, so each stance dodges the other blow.
		fighter.transitions = new short[][] { free, free, free, s(0, -1, -1, -1, -1, -1, 5, 5), s(3, -1, -1, -1, -1, -1, 5, 5), s(0), s(0), s(0),
				s(0, -1, -1, -1, -1, -1, 5, -1), s(0, -1, -1, -1, -1, -1, -1, 5) };
		fighter.palette = s(0);
		sprite(114, fighter, fp);
		Strips fo = new Strips(new int[] { 20, 32, oc }, new int[] { 20, 31, oc }, new int[] { 20, 31, 0xffe06040 }, new int[] { 20, 28, 0xffe07070 },
				new int[] { 26, 30, oc }, new int[] { 20, 32, 0xffa02020 });
		Spr foe = new Spr().strips(fo);
		foe.anchors = rep(s(0, 10, 18), 6);
		// seqIds: idle, step, hurt, windup, blow, taunt
		foe.frameLists = new short[][] { s(0), s(1), s(3), s(2), s(4), s(5) };
		foe.durations = new short[][] { s(700), s(150), s(400), s(400), s(250), s(500) };
		// Every header has flip 1, so the foe faces left throughout.
		foe.headers = new short[][] { s(0, 1, 0, 0), s(1, 1, 0, 0), s(1, 1, 0, 0), s(2, 1, 0, 0), s(3, 1, 0, 0), s(4, 1, 0, 0), s(3, 1, 0, 0),
				s(4, 1, 0, 0), s(5, 1, 0, 0), s(1, 1, 0, 0) };
		// actions: 1 back off, 2 close in, 3 blow high, 4 blow low, 5 hop back, 6 hurt
		short[] ready = s(0, 1, 2, 4, 6, 9, 3);
		// Actions 1 and 2 step into sequences 1 and 2. Action 3 winds up in 4, which ends in blow
		// 5; action 4 winds up in 6, which ends in blow 7. Action 5 hops to 9, and action 6 goes
		// to hurt 3. Idle (row 0) ends in taunt 8 instead of itself, and taunt ends back in idle.
		foe.transitions = new short[][] { s(8, 1, 2, 4, 6, 9, 3), ready, ready, s(0), s(5, -1, -1, -1, -1, -1, 3), s(0, -1, -1, -1, -1, -1, 3),
				s(7, -1, -1, -1, -1, -1, 3), s(0, -1, -1, -1, -1, -1, 3), ready, s(0) };
		foe.palette = s(0);
		sprite(116, foe, fo);
	}

	/** A sprite held by another: one frame, anchored at its own origin. */
	static void child(int id, int color, int w, int h) throws Exception {
		// Data goes at id and the strip at id + 1: the children use 88 and 89, 90 and 91, 112 and
		// 113.
		Strips st = new Strips(new int[] { w, h, color });
		Spr c = new Spr().strips(st);
		c.anchors = new short[][] { s(0, 0, 0) };
		c.palette = s(0);
		sprite(id, c, st);
	}

	// ---------------------------------------------------------------- maps

	/*
	 * '#' wall (atlas 0), '.' floor (atlas 1), 'T' floor under an overlay tile that is drawn in
	 * front of sprites, '0'..'9' and 'a' trigger ids 0..10 on a mat.
	 */
	static final String[] MAP_119 = {
			"##########################",
			"######......##############",
			"######..a...##############",
			"######......##############",
			"######000000##..33.#####.#",
			"#....###11###......66....#",
			"#.....22.................#",
			"#....................TT..#",
			"#.##.................TT..#",
			"#.##.....................4",
			"#...............TT.......4",
			"#...............TT.......4",
			"#......................9.#",
			"#..........88............#" };
	static final String[] MAP_124 = {
			"#####################",
			"#####################",
			"#####################",
			"#####################",
			"#...................#",
			"#...TT..............#",
			"#...TT..............#",
			"#...................#",
			"0...............66..#",
			"0...................#",
			"0...................#",
			"#.......###.........#",
			"#22.....534.........#",
			"#.................11#" };
	static final String[] MAP_130 = {
			"############",
			"#..........#",
			"........TT.#",
			"........TT.#",
			"...........#",
			"...........#",
			"...........#",
			"00.........#",
			"...........#",
			"...........#",
			"######1111##" };
	static final String[] MAP_134 = {
			"############",
			"#..........#",
			"#..TT......#",
			"#..TT......#",
			"#.........0#",
			"#..........#",
			"#..........#",
			"#..........#",
			"#..........#",
			"#..........#",
			"######1111##" };

	/**
	 * Entry 13 holds four paths, each a list of x, y points written as shorts.
	 */
	static void maps() throws Exception {
		// paths: into the mini-game, out of it, the opponent into 124 and into 119
		put(13, new Out().mat(2, new short[][] { s(132, 60, 132, 40), s(132, 100, 132, 130), s(0, 150, 40, 150), s(400, 170, 360, 170) }).get());
		// front lists x0, y0, x1, y1 pixel boxes around each 2 by 2 'T' block. In MAP_119 the
		// block at columns 16..17, rows 10..11 gives 256, 160, 288, 192, and the block at columns
		// 21..22, rows 7..8 gives 336, 112, 368, 144.
		map(119, 118, 0xff88b060, MAP_119, s(256, 160, 288, 192), s(336, 112, 368, 144));
		map(124, 123, 0xffb0a070, MAP_124, s(64, 80, 96, 112));
		map(130, 129, 0xffa08070, MAP_130, s(128, 32, 160, 64));
		// Map 134 has no overlay, so overlayId -1 skips the bush picture.
		map(134, -1, 0xff8090a0, MAP_134, s(48, 32, 80, 64));
	}

	static void map(int id, int overlayId, int floor, String[] rows, short[]... front) throws Exception {
		Out out = new Out();
		// One byte holds the row count and one byte per row holds its width, so a map stays under
		// 256 cells each way. The check below rejects rows of unequal length.
		out.data.writeByte(rows.length);
		for (String row : rows) if (row.length() != rows[0].length()) throw new IllegalStateException("map " + id + " rows differ");
		for (String row : rows) {
			out.data.writeByte(row.length());
			for (char c : row.toCharArray()) {
				// Wall cells point at atlas 0, tile 1 (type 1); floor cells point at atlas 1, tile
				// 0. Trigger cells use atlas 1, tile 1 (the mat), followed by 127 and the id
				// parsed as a hex digit, so 'a' gives 10. A character that is not a hex digit
				// would give -1.
				if (c == '#') out.arr(1, s(0, 1, 1, 1));
				else if (c == '.') out.arr(1, s(1, 0, 1, 1));
				else if (c == 'T') out.arr(1, s(1, 0, 1, 1, 0));
				else out.arr(1, s(1, 1, 1, 1, 127, Character.digit(c, 16)));
			}
		}
		out.mat(2, front);
		// The map data may also use the room of id + 1. Its atlas picture goes at id + 2 and its
		// type table at id + 3.
		put(id, id + 1, out.get());
		// atlas 1: floor and mat, both walkable
		put(id + 2, new Pic(32, 16).fill(0, 0, 16, 16, floor).fill(1, 7, 1, 1, dark(floor)).fill(9, 12, 1, 1, dark(floor))
				.box(16, 0, 16, 16, 0xffa03030).png());
		// Both atlas 1 tiles, the floor at x 0..15 and the red mat at 16..31, get type 0.
		put(id + 3, new Out().arr(1, s(0, 0)).get());
		if (overlayId > 0) {
			Pic bush = new Pic(16, 16);
			// Bush pixels are kept where (7x + 5y) mod 6 is under 3.
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 16; x++)
					if ((x * 7 + y * 5) % 6 < 3) bush.p[y * 16 + x] = (x + y) % 3 == 0 ? 0xff205010 : 0xff307020;
			put(overlayId, bush.png());
		}
	}

	// ---------------------------------------------------------------- sounds

	static void sounds() throws Exception {
		// slot 0: a short MIDI tune
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// Delta 0, then a program change on channel 0 to program 11.
		track.write(new byte[] { 0, (byte) 0xc0, 11 });
		int[] notes = { 60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 65, 62 };
		for (int note : notes) {
			// Each note is a note-on at velocity 90 and a note-off 96 ticks later, half of the 192
			// ticks per quarter note. 96 fits in a one-byte variable-length delta.
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 90 });
			track.write(new byte[] { 96, (byte) 0x80, (byte) note, 0 });
		}
		// The end-of-track meta event, at delta 0.
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		Out midi = new Out();
		midi.data.writeBytes("MThd");
		midi.data.writeInt(6);
		// Format 0, one track, 192 ticks per quarter note.
		midi.data.writeShort(0);
		midi.data.writeShort(1);
		midi.data.writeShort(192);
		midi.data.writeBytes("MTrk");
		midi.data.writeInt(track.size());
		midi.data.write(track.toByteArray());
		put(28, midi.get());
		// slots 1 and 2: short beeps
		put(29, wav(220, 1600));
		// At 8000 samples per second, 1600 samples play for 0.2 s and 800 for 0.1 s.
		put(30, wav(880, 800));
	}

	static byte[] wav(int hz, int samples) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeBytes("RIFF");
		// WAV fields are little-endian, so each value is byte-reversed before DataOutputStream
		// writes it big-endian. The RIFF size is 36 header bytes plus the samples.
		o.writeInt(Integer.reverseBytes(36 + samples));
		o.writeBytes("WAVEfmt ");
		o.writeInt(Integer.reverseBytes(16));
		// PCM format 1, one channel, 8000 Hz, byte rate 8000, block align 1, 8 bits per sample.
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeInt(Integer.reverseBytes(8000));
		o.writeInt(Integer.reverseBytes(8000));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeShort(Short.reverseBytes((short) 8));
		o.writeBytes("data");
		o.writeInt(Integer.reverseBytes(samples));
		// A square wave around the unsigned midpoint 128 whose amplitude falls linearly from 60
		// toward 0, so samples stay within 68..188.
		for (int i = 0; i < samples; i++) o.writeByte(128 + (int) (60 * (1 - i / (double) samples) * Math.signum(Math.sin(2 * Math.PI * hz * i / 8000.0))));
		return b.toByteArray();
	}
}
