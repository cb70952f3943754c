import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Core game screen extending GameCanvas.
 * Owns the rendering loop and input handling.
 * Subclasses override paint() and run() for specific game states.
 */
public class GameScreen extends GameCanvas implements Runnable {

	// Raw key codes of the soft keys.
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_LEFT_ALT = 6;
	private static final int KEY_SOFT_RIGHT = -7;
	private static final int KEY_SOFT_RIGHT_ALT = 7;

	// Bits of the key state masks.
	static final int G_UP = 0x02;
	static final int G_DOWN = 0x04;
	static final int G_LEFT = 0x08;
	static final int G_RIGHT = 0x10;
	static final int G_FIRE = 0x20;
	static final int G_KEY_SOFT_LEFT = 0x40;
	static final int G_KEY_SOFT_RIGHT = 0x80;
	static final int G_KEY_0 = 0x100;

	public boolean repaintDone;

	/** Currently held key bitmask (G_LEFT, G_RIGHT, G_KEY_*, etc.) */
	public int heldKeys;

	/** Key bitmask pending release (deferred for frame-accurate consumption) */
	public int pendingReleases;

	/** Stable snapshot of held keys, updated once per frame via consumeKeys() */
	public int stableKeys;

	public GameScreen() {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		heldKeys = 0;
		pendingReleases = 0;
		stableKeys = 0;
	}

	/**
	 * Override in subclasses to render the game state.
	 */
	public void paint(Graphics g) {}

	/**
	 * Override in subclasses to run the main loop.
	 */
	public void run() {}

	/**
	 * Simulates pressing the left soft key (used on app pause/focus loss).
	 */
	public static void pressSoftKeyLeft() {
		GameEngine.simulateKey(KEY_SOFT_LEFT);
	}

	/**
	 * Toggles full-screen mode.
	 */
	public final void applyFullScreen(boolean enable) {
		setFullScreenMode(enable);
	}

	/**
	 * Reads the current held-key state and removes keys that have already
	 * been consumed by pending releases.  The returned state is kept in
	 * stableKeys for isPressed() and takeKeyPress().
	 */
	public final int consumeKeys() {
		// The value returned still holds keys released since the last call, so a press and release
		// within one frame is seen for one frame.
		int pressed = heldKeys;
		heldKeys &= ~pendingReleases;
		pendingReleases = 0;
		stableKeys = pressed;
		return pressed;
	}

	/**
	 * Called when the screen is hidden.  Simulates a left soft key press.
	 */
	public void hideNotify() {
		pressSoftKeyLeft();
	}

	/**
	 * Checks if a key is currently held in the stable (frame-synced) snapshot.
	 */
	public final boolean isPressed(int key) {
		return (stableKeys & key) != 0;
	}

	/**
	 * Consumes a key press: returns true if the key was held in the stable
	 * snapshot, and marks it for release at the next consumeKeys() call.
	 */
	public final boolean takeKeyPress(int key) {
		// The release is queued even if the key was not held.
		boolean result = (stableKeys & key) != 0;
		pendingReleases |= key;
		return result;
	}

	/**
	 * Maps soft keys, number keys and game actions onto the held-key bits.
	 */
	public void keyPressed(int keycode) {
		switch (keycode) {
		case KEY_NUM2:     heldKeys |= G_UP;          return;
		case KEY_NUM4:     heldKeys |= G_LEFT;        return;
		case KEY_NUM6:     heldKeys |= G_RIGHT;       return;
		case KEY_NUM8:     heldKeys |= G_DOWN;        return;
		case KEY_NUM5:     heldKeys |= G_FIRE;        return;
		case KEY_NUM0:     heldKeys |= G_KEY_0;       return;
		case KEY_SOFT_RIGHT:
		case KEY_SOFT_RIGHT_ALT:
			heldKeys |= G_KEY_SOFT_RIGHT; return;
		case KEY_SOFT_LEFT:
		case KEY_SOFT_LEFT_ALT:
			heldKeys |= G_KEY_SOFT_LEFT; return;
		default:
			// Standard game-action via device mapping
			int action = 0;
			// getGameAction can throw for a code it does not know; action then stays 0 and no bit
			// is set.
			try { action = getGameAction(keycode); } catch (Exception e) {}
			switch (action) {
			case LEFT:  heldKeys |= G_LEFT;  return;
			case RIGHT: heldKeys |= G_RIGHT; return;
			case UP:    heldKeys |= G_UP;    return;
			case DOWN:  heldKeys |= G_DOWN;  return;
			case FIRE:  heldKeys |= G_FIRE;  return;
			default: break;
			}
			return;
		}
	}

	/**
	 * Marks released keys for removal at the next consumeKeys() call.
	 */
	public void keyReleased(int keycode) {
		switch (keycode) {
		case KEY_NUM2:     pendingReleases |= G_UP;          return;
		case KEY_NUM4:     pendingReleases |= G_LEFT;        return;
		case KEY_NUM6:     pendingReleases |= G_RIGHT;       return;
		case KEY_NUM8:     pendingReleases |= G_DOWN;        return;
		case KEY_NUM5:     pendingReleases |= G_FIRE;        return;
		case KEY_NUM0:     pendingReleases |= G_KEY_0;       return;
		case KEY_SOFT_RIGHT:
		case KEY_SOFT_RIGHT_ALT:
			pendingReleases |= G_KEY_SOFT_RIGHT; return;
		case KEY_SOFT_LEFT:
		case KEY_SOFT_LEFT_ALT:
			pendingReleases |= G_KEY_SOFT_LEFT; return;
		default:
			int action = 0;
			try { action = getGameAction(keycode); } catch (Exception e) {}
			switch (action) {
			case LEFT:  pendingReleases |= G_LEFT;  return;
			case RIGHT: pendingReleases |= G_RIGHT; return;
			case UP:    pendingReleases |= G_UP;    return;
			case DOWN:  pendingReleases |= G_DOWN;  return;
			case FIRE:  pendingReleases |= G_FIRE;  return;
			default: break;
			}
			return;
		}

	}

	/**
	 * Repaints the screen and yields until paint reports completion,
	 * at most five times.
	 */
	public final void repaintAndWait() {
		// A subclass's paint must set repaintDone; without it the wait gives up after five yields.
		repaintDone = false;
		try {
			repaint();
			serviceRepaints();
			int tries = 0;
			while (tries < 5 && !repaintDone) {
				try { Thread.yield(); tries++; } catch (Exception e) {}
			}
		} catch (Exception e) {}
	}

	/**
	 * Waits until the key is pressed after being released, or until the
	 * timeout runs out (0 waits without limit).
	 * Returns the pressed key bit, or 0 if timeout expired.
	 */
	public final int waitForKey(int timeout, int keyBit) {
		int lastState = consumeKeys();
		int currentState = 0;
		// A keyBit of 0 means fire.
		if (keyBit == 0) keyBit = G_FIRE;

		GameEngine.resetClock();

		// A key held on entry must first be released, then pressed again, before the loop ends.
		while (timeout >= 0 && ((lastState & keyBit) != 0 || (currentState & keyBit) == 0)) {

			GameEngine.sleep(10);
			currentState = consumeKeys();
			if ((currentState & keyBit) == 0) lastState = 0;

			// A countdown landing exactly on 0 is pushed to -1 so it ends the loop instead of
			// meaning no limit, e.g. 20 ms less two 10 ms frames.
			if (timeout != 0 && (timeout -= GameEngine.elapsedMillis()) == 0) timeout--;
		}

		// 0 means the timeout ran out.
		return (currentState & keyBit) != 0 && lastState == 0 ? currentState & keyBit : 0;
	}
}
