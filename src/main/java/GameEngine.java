/*
 * Keeps the game's shared state in static fields and supplies the helpers the screens use: frame
 * timing, key polling, random picks, bit tests, a sprite depth sort and bitmap-font text. init
 * must run first, because it creates the random source, resource reader and sound player, stores
 * the GameScreen and Display, and sizes tileMarks from the screen. Key polling goes through
 * GameScreen.consumeKeys, so each poll also applies pending releases. Text drawing needs loadFonts
 * to have filled the font images and their column offset tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static utility layer owning the game's globals.
 * Configured through {@link #init}.
 */
public final class GameEngine {

	public static int screenWidth, centerX;
	public static int screenHeight, centerY;

	public static Random random;
	public static ResourceReader resources;
	public static SoundPlayer music;

	public static boolean musicEnabled = true;
	public static boolean hintsEnabled = true;

	/**
	 * Mark for the current frame. TileMap treats a tileMarks cell equal to it as already drawn,
	 * indexing tileMarks by tile row and column relative to the first visible tile.
	 */
	public static byte currentTileMark;
	public static byte[][] tileMarks;

	public static long frameStartTime = 0;
	public static long lastFrameTime;
	public static int lastKeyState;
	public static int keyMask;

	public static boolean vibrateEnabled;

	/** Raised by every paint of the game canvas. */
	public static int paintCount;

	public static void playSound(int id) {
		if (musicEnabled) music.play(id);
	}

	/**
	 * Sorts the first length sprites by ascending posY in place. After a swap, i drops by two and
	 * the loop's i++ rechecks the moved sprite against its new neighbour. Only a strictly greater
	 * posY swaps, so equal entries keep their order. Example: 5,3,1 becomes 3,5,1, then 3,1,5,
	 * then 1,3,5.
	 */
	public static void sortSprites(Sprite[] arr, int length) {
		// Sort by posY, stepping back after each swap.
		for (int i = 0; i < length - 1; i++) {
			if (arr[i].posY > arr[i + 1].posY) {
				Sprite tmp = arr[i];
				arr[i] = arr[i + 1];
				arr[i + 1] = tmp;
				i -= 2;
				if (i < -1) i = -1;
			}
		}
	}

	public static final int abs(int i) {
		return i < 0 ? -i : i;
	}

	public static final int roundToNearest1024(int i) {
		// Keeps the low ten bits, the distance past the last multiple of 1024; a remainder of 511
		// or more rounds up. Example: 1535 gives 2048, and 1534 gives 1024.
		int r = i & 1023;
		return r >= 511 ? i + (1024 - r) : i - r;
	}

	public static GameScreen gameScreen;  // set during init

	public static void simulateKey(int keyCode) {
		gameScreen.keyPressed(keyCode);
		gameScreen.keyReleased(keyCode);
	}

	public static void resetClock() {
		frameStartTime = System.currentTimeMillis();
		lastFrameTime = frameStartTime;
	}

	/**
	 * Milliseconds since the previous call or resetClock; moving lastFrameTime counts each
	 * interval once.
	 */
	public static int elapsedMillis() {
		long now = System.currentTimeMillis();
		int delta = (int) (now - lastFrameTime);
		lastFrameTime = now;
		return delta;
	}

	/**
	 * Records the keys held right now so keyPressed ignores a press that was already down
	 * when the mask was set.
	 */
	public static void setKeyMask(int mask) {
		keyMask = mask;
		// consumeKeys is unmasked here, so any key held at this moment, masked or not, makes
		// lastKeyState nonzero and blocks keyPressed.
		lastKeyState = gameScreen.consumeKeys();
	}

	public static void vibrate(int ms) {
		if (vibrateEnabled) GameEngine.display.vibrate(ms);
	}

	public static boolean keyPressed() {
		// A press counts only once lastKeyState is zero, which happens on a poll that sees no
		// masked key. After that, a held masked key returns true on every poll.
		int k = gameScreen.consumeKeys() & keyMask;
		if (k != 0) {
			if (lastKeyState == 0) return true;
		} else {
			lastKeyState = 0;
		}
		return false;
	}

	public static void clearKeys() {
		gameScreen.heldKeys = 0;
		gameScreen.stableKeys = 0;
	}
	public static Display display;

	// ========================
	//  Initialization
	// ========================

	/**
	 * Must be called once at startup before any other usage.
	 */
	public static void init(GameScreen gs, MIDlet midlet) {
		random = new Random();
		music = new SoundPlayer();
		gameScreen = gs;
		resources = new ResourceReader();

		screenWidth = gs.getWidth();
		screenHeight = gs.getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;

		// Per-frame marks of tiles already drawn.
		currentTileMark = 1;
		// Holds one mark per tile the screen spans, plus two for partly visible edge tiles; a 176
		// by 208 screen gives 15 rows of 13.
		tileMarks = new byte[screenHeight / 16 + 2][screenWidth / 16 + 2];

		// Vibration support.
		display = Display.getDisplay(midlet);
		vibrateEnabled = true;
	}

	// ========================
	//  Bit manipulation
	// ========================

	public static boolean testBit(int value, int bit) {
		return (value & (1 << bit)) != 0;
	}

	public static int setBit(int value, int bit, boolean on) {
		return on ? (value | (1 << bit)) : (value & ~(1 << bit));
	}

	// ========================
	//  Timing
	// ========================

	public static void sleep(int ms) {
		try { Thread.sleep(ms); } catch (Exception ignored) {}
	}

	public static void syncFrame(int elapsed) {
		// Pads each frame to 100 ms: 30 ms of work sleeps 70, and a frame at or over 100 ms still
		// sleeps 2.
		sleep(elapsed < 100 ? 100 - elapsed : 2);
	}

	// ========================
	//  Memory management
	// ========================

	public static void collectGarbage() {
		System.gc();
		sleep(100);
	}

	// ========================
	//  Random number generation
	// ========================

	public static int randomRange(int base, int range, boolean negate) {
		// nextInt() % range lies strictly between -range and range, and negate mirrors negative
		// values. So range 100 with base 0 gives 0 to 99; for example, -37 becomes 37.
		int val = range > 0 ? random.nextInt() % range : base;
		if (val >= 0) return val + base;
		return negate ? -val + base : val - base;
	}

	/**
	 * Pick a random weighted index from the given array.
	 * Weights must sum to 100 for meaningful distribution.
	 */
	public static int pickWeighted(int[] weights) {
		// r runs from 0 to 99, and the first index whose running sum reaches r wins. Weights 50,
		// 30, 20 give index 0 for r 0 to 50, 1 for 51 to 80 and 2 for 81 to 99; 0 is returned if
		// the sum never reaches r.
		int r = randomRange(0, 100, true);
		int sum = 0;
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i];
			if (sum >= r) return i;
		}
		return 0;
	}

	/**
	 * Randomly swaps two-element entries of the array (shuffle).
	 */
	public static void shufflePairs(int[] pairs, int swapCount) {
		for (int i = 0; i < swapCount; i++) {
			int src = randomRange(0, pairs.length >> 1, true) << 1;
			int dst = randomRange(0, pairs.length >> 1, true) << 1;
			int tmp = pairs[src];
			pairs[src] = pairs[dst];
			pairs[dst] = tmp;
			tmp = pairs[src + 1];
			pairs[src + 1] = pairs[dst + 1];
			pairs[dst + 1] = tmp;
		}
	}


	// ========================
	//  Image resource loading
	// ========================

	public static Image fontSmallImage;
	public static short[] fontSmallOffsets;

	public static Image fontLargeImage;
	public static short[] fontLargeOffsets;

	public static final void loadFonts() throws Exception {
		// readImage leaves readPos just past the image entry, so each readShortArray reads the
		// big-endian offset table stored right after its image. Glyph g spans columns offsets[g]
		// to offsets[g+1].
		fontSmallImage = resources.readImage(22);
		fontSmallOffsets = resources.readShortArray(2);
		fontLargeImage = resources.readImage(24);
		fontLargeOffsets = resources.readShortArray(2);
	}

	// ========================
	//  Graphics helpers
	// ========================

	public static void clearScreen(Graphics g) {
		resetClip(g);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(0, 0, screenWidth, screenHeight);
	}

	public static int drawString(int fontId, Graphics g, String text, int x, int y, int align, int spacing) {
		return drawSubstring(fontId, g, text, 0, text.length(), x, y, align, spacing);
	}

	private static int getGlyphIndex(int fontId, int ch) {
		int glyph = -1;
		// Capital letters and unmapped characters give -1. Capitals also end a drawn run, while
		// other unmapped characters only advance the pen.
		if (ch >= 'A' && ch <= 'Z') return glyph;
		if (fontId == 0) {
			if (ch >= 'a' && ch <= 'z') {
				glyph = ch - 'a';
			} else if (ch >= '0' && ch <= '9') {
				glyph = ch - '0' + 26;
			} else {
				switch (ch) {
				case '?': glyph = 37; break;
				case '.': glyph = 38; break;
				case '!': glyph = 36; break;
				case '&': glyph = 44; break;
				case '-': glyph = 40; break;
				case ':': glyph = 45; break;
				case ',': glyph = 43; break;
				case '"': glyph = 39; break;
				case '<': glyph = 42; break;
				case '>': glyph = 41; break;
				}
			}
		} else if (fontId == 1) {
			if (ch >= 'a' && ch <= 'z') {
				glyph = ch - 'a';
			} else if (ch >= '0' && ch <= '9') {
				glyph = ch - '0' + 32;
			} else {
				switch (ch) {
				case '.': glyph = 28; break;
				case '?': glyph = 29; break;
				case ',': glyph = 31; break;
				case ':': glyph = 30; break;
				case '!': glyph = 27; break;
				case '"': glyph = 26; break;
				}
			}
		}
		return glyph;
	}

	public static int fontHeight(int fontId) {
		if (fontId == 0) return fontSmallImage.getHeight();
		else if (fontId == 1) return fontLargeImage.getHeight();
		return 0;
	}

	private static int countLeadingNonCaps(String text, int offset, int len) {
		int count = 0;
		for (int i = offset; i < offset + len && i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch < 'A' || ch > 'Z') count++;
			else break;
		}
		return count;
	}

	/**
	 * Measures the rendered width of a text string for the given font.
	 * Does not perform any drawing - purely computational.
	 */
	private static int measureText(String text, int fontId, int offset, int len) {
		int totalWidth = 0;
		short[] offsets = fontSmallOffsets;
		if (fontId == 1) { offsets = fontLargeOffsets; }

		for (int i = offset; i < offset + len; i++) {
			int ch = text.charAt(i);
			int glyph = getGlyphIndex(fontId, ch);
			if (glyph >= 0) {
				// Small-font glyphs advance by width plus one pixel and large-font glyphs by width
				// minus one; unmapped characters advance 3 or 6, matching drawSubstring's advance.
				if (fontId == 0) totalWidth += offsets[glyph + 1] - offsets[glyph] + 1;
				else totalWidth += offsets[glyph + 1] - offsets[glyph] - 1;
			} else {
				if (fontId == 0) totalWidth += 3; else totalWidth += 6;
			}
		}
		if (fontId == 1) totalWidth++;
		return totalWidth;
	}
	public static int drawSubstring(int fontId, Graphics g, String text, int offset, int len, int x, int y, int anchor, int letterSpacing) {
		Image fontImg = fontSmallImage;
		int h = fontImg.getHeight();
		short[] offsets = fontSmallOffsets;
		if (fontId == 1) { fontImg = fontLargeImage; offsets = fontLargeOffsets; h = fontImg.getHeight(); }

		int drawLen = countLeadingNonCaps(text, offset, len);
		int totalWidth = 0;
		if (letterSpacing == 0) {
			totalWidth = measureText(text, fontId, offset, drawLen);
		} else {
			totalWidth = letterSpacing * drawLen;
		}

		// HCENTER with a width of 40 at x 88 starts drawing at 68; VCENTER and BOTTOM lift y by
		// half or all of the font height.
		if ((anchor & Graphics.HCENTER) != 0) x -= totalWidth / 2;
		if ((anchor & Graphics.RIGHT) != 0) x -= totalWidth;
		if ((anchor & Graphics.VCENTER) != 0) y -= fontImg.getHeight() / 2;
		if ((anchor & Graphics.BOTTOM) != 0) y -= fontImg.getHeight();

		for (int i = offset; i < offset + drawLen; i++) {
			int ch = text.charAt(i);
			int glyph = getGlyphIndex(fontId, ch);
			int w = 0;
			if (glyph >= 0) {
				w = offsets[glyph + 1] - offsets[glyph];
				int pad = 0;
				if (letterSpacing > 0) {
					// Centres the glyph in its fixed cell: spacing 10 and width 6 give a pad of 2,
					// undone afterwards so x advances by exactly the spacing.
					pad = (letterSpacing - w) / 2;
					x += pad;
				}
				g.setClip(x, y, w, h);
				g.clipRect(x, y, w, h);
				// The clip exposes only this glyph's columns of the font strip, which is drawn
				// shifted left by its offset. The clip stays set afterwards, and resetClip
				// restores the full screen.
				g.drawImage(fontImg, x - offsets[glyph], y, Graphics.LEFT | Graphics.TOP);
				if (letterSpacing > 0) x -= pad;
			} else {
				if (fontId == 0) w = 2; else w = 7;
			}
			if (letterSpacing > 0) x += letterSpacing; else if (fontId == 0) x += w + 1; else x += w - 1;
		}
		// Drawing stops at the first capital letter, at offset plus len, or at the end of the
		// text, and the returned index of the first undrawn character lets a caller resume there.
		return offset + drawLen;
	}


}
