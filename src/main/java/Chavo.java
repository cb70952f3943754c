/*
 * The first startApp builds the game canvas, links it back to this MIDlet, shows it and starts its
 * thread; any throwable during that ends the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Chavo extends MIDlet {
	public GameCanvas2 game = null;

	public void startApp() {
		if (game == null) {
			try {
				game = new GameCanvas2();
				game.midlet = this;

				Display display = Display.getDisplay(this);
				display.setCurrent(game);

				// Start the game thread.
				Thread gameThread = new Thread(game);
				gameThread.start();
			} catch (Throwable e) {
				destroyApp(false);
				notifyDestroyed();
			}
		}
	}

	public void pauseApp() {
		// Pausing feeds a left soft key press and release to the screen stored in GameEngine.
		GameScreen.pressSoftKeyLeft();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
