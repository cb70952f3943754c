import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the Chavo MIDlet headless in MicroEmulator inside the test JVM, with a file
 * record store in a new temp dir. Keys go in through the device's input method, as the host's
 * keyboard delivers them; the game is read back from its public fields.
 */
final class Phone {
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, ZERO = 48, SOFT_LEFT = -6;

	private static MIDlet midlet;
	private static Display display;
	private static final Set<Integer> held = new LinkedHashSet<>();
	private static volatile AssertionError crash;
	private static volatile Thread eventThread;

	static {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			if (running() && (t == eventThread || !t.getName().equals("event-thread"))) {
				crash = new AssertionError("uncaught in thread " + t.getName() + ": " + e, e);
			}
		});
	}

	/** Starts the MIDlet on an empty record store and waits for its canvas. */
	static GameCanvas2 start() throws Exception {
		stop();
		Field home = Config.class.getDeclaredField("meHome");
		home.setAccessible(true);
		home.set(null, Files.createTempDirectory("microemu-rms").toFile());
		// statics outlive a MIDlet in this JVM: give each start the values a new phone has
		GameEngine.musicEnabled = true;
		GameEngine.hintsEnabled = true;
		return launch();
	}

	/** Ends the MIDlet and starts it again on the same record store. */
	static GameCanvas2 restart() {
		stop();
		return launch();
	}

	private static GameCanvas2 launch() {
		crash = null;
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "Chavo" });
		midlet = MIDletBridge.getCurrentMIDlet();
		if (!(midlet instanceof Chavo)) throw new IllegalStateException("Chavo did not start: " + midlet);
		display = Display.getDisplay(midlet);
		display.callSerially(() -> eventThread = Thread.currentThread());
		waitUntil("the canvas", 5000, () -> display.getCurrent() instanceof GameCanvas2);
		return (GameCanvas2) display.getCurrent();
	}

	static MIDlet midlet() {
		return midlet;
	}

	static boolean running() {
		try {
			return MIDletBridge.getCurrentMIDlet() == midlet && MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null;
		} catch (NullPointerException destroyed) {
			return false;
		}
	}

	static void stop() {
		for (Integer k : new ArrayList<>(held)) {
			up(k);
			sleep(80);
		}
		if (midlet == null) return;
		GameCanvas2 game = ((Chavo) midlet).game;
		if (running()) {
			MIDletContext ctx = MIDletBridge.getMIDletContext(midlet);
			MIDletBridge.getMicroEmulator().notifyDestroyed(ctx);
			MIDletBridge.destroyMIDletContext(ctx);
		}
		poll("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet, false);
		// The emulator leaves the game's thread alive, and it shares GameEngine's statics with the
		// next start: fire is pressed on the old canvas until that thread waits for a repaint that
		// never comes.
		for (int i = 0; i < 100 && !gameThreadsParked(); i++) {
			if (game != null) {
				game.keyPressed(FIRE);
				sleep(30);
				game.keyReleased(FIRE);
			}
			sleep(30);
		}
	}

	private static boolean gameThreadsParked() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			boolean game = false, parked = false;
			for (StackTraceElement e : stack) {
				game |= e.getClassName().equals("GameCanvas2") && e.getMethodName().equals("run");
				parked |= e.getMethodName().equals("serviceRepaints");
			}
			if (game && !parked) return false;
		}
		return true;
	}

	static void press(int keyCode) {
		held.add(keyCode);
		input().buttonPressed(button(keyCode), '\0');
		sync();
	}

	static void release(int keyCode) {
		up(keyCode);
		sleep(80);
		sync();
	}

	static void tap(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	/** Holds the key for the given time. */
	static void hold(int keyCode, int ms) {
		press(keyCode);
		sleep(ms);
		release(keyCode);
	}

	/** Holds the key until the condition holds. */
	static void holdUntil(int keyCode, String what, int ms, BooleanSupplier condition) {
		press(keyCode);
		try {
			waitUntil(what, ms, condition);
		} finally {
			release(keyCode);
		}
	}

	/** Taps the key, again and again, until the condition holds. */
	static void tapUntil(int keyCode, String what, BooleanSupplier condition) {
		for (int i = 0; i < 12 && !condition.getAsBoolean(); i++) {
			tap(keyCode);
			long end = System.currentTimeMillis() + 700;
			while (!condition.getAsBoolean() && System.currentTimeMillis() < end) sleep(10);
		}
		waitUntil(what, 10, condition);
	}

	private static void up(int keyCode) {
		held.remove(keyCode);
		input().buttonReleased(button(keyCode), '\0');
	}

	static void sync() {
		if (!running()) return;
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(done::countDown);
		waitUntil("the event thread", 5000, () -> done.getCount() == 0 || !running());
	}

	static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
		poll(what, timeoutMs, condition, true);
	}

	private static void poll(String what, long timeoutMs, BooleanSupplier condition, boolean failOnCrash) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (failOnCrash && crash != null) throw crash;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
			sleep(10);
		}
		if (failOnCrash && crash != null) throw crash;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen as last painted. */
	static BufferedImage screen() {
		J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int w = img.getWidth(), h = img.getHeight(), px[] = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, w, h, px, 0, w);
		return out;
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(int keyCode) {
		for (Object o : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) o).getKeyCode() == keyCode) return (J2SEButton) o;
		}
		throw new IllegalArgumentException("no button with key code " + keyCode);
	}

	/** Calls one of the game's own private methods. */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	// ---------------------------------------------------------------- the way through the game

	/** From a new start through the splash, the welcome text and the title to the main menu. */
	static GameCanvas2 toMenu() throws Exception {
		GameCanvas2 g = start();
		waitUntil("the splash", 5000, () -> g.lastScreen == 9);
		tapUntil(FIRE, "the title", () -> g.lastScreen == 4);
		tapUntil(FIRE, "the main menu", () -> g.popupState == 1);
		return g;
	}

	/** Picks a main menu item, until it has the effect given. */
	static void choose(GameCanvas2 g, int item, String what, BooleanSupplier effect) {
		while (g.popupSelection < item) {
			final int from = g.popupSelection;
			tapUntil(DOWN, "the next item", () -> g.popupSelection > from);
		}
		tapUntil(FIRE, what, effect);
	}

	/**
	 * From the main menu into a new easy round on screen 119, past the story. The seed gives screen
	 * 119 three enemies, of kinds 93, 97 and 103.
	 */
	static void newRound(GameCanvas2 g) {
		g.firstRun = false;
		GameEngine.random.setSeed(86);
		choose(g, 0, "the mode menu", () -> g.popupState == 1 && g.popupText != g.mainMenu);
		tapUntil(FIRE, "the story", () -> g.lastScreen == 6);
		tapUntil(ZERO, "the round", () -> g.lastScreen == 1 && g.inGame);
	}

	/** A new game straight to a round, for the play tests. */
	static GameCanvas2 round() throws Exception {
		GameCanvas2 g = toMenu();
		newRound(g);
		return g;
	}

	/** Walks off the right edge of screen 119 onto 124. */
	static void walkTo124(GameCanvas2 g) {
		place(g.player, 370, 160);
		holdUntil(RIGHT, "screen 124", 5000, () -> g.currentScreen == 124);
	}

	/** Puts the player on a spot, as from the game thread's point of view between two frames. */
	static void place(Sprite s, int x, int y) {
		s.setPosition(x, y);
		s.setPosition(x, y);
	}
}
