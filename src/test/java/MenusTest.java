/*
 * These tests drive the real MIDlet through the Phone helper. Each test starts it, taps keys until
 * a condition on the canvas's public fields holds, then checks fields, labels or painted pixels.
 * The shared GameEngine statics are reset by every Phone.start. Every start but the one after
 * Phone.restart gets an empty record store, so first-run flags, high scores and settings begin
 * fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start, the menus, the scripted screens and saving, each driven through the real MIDlet. */
public class MenusTest {

	/**
	 * Runs after every test, passed or failed, so no earlier game thread is left pressing on the
	 * statics the next start reuses.
	 */
	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void startShowsSplashWelcomeTitleAndMenu() throws Exception {
		GameCanvas2 g = Phone.start();
		// lastScreen 9 is waited for as the splash, 7 as the welcome text and 4 as the title.
		Phone.waitUntil("the splash", 5000, () -> g.lastScreen == 9);
		Phone.waitUntil("the player walking in", 5000, () -> g.player.posX > 20);
		// Screen 7 is accepted too, so a strike frame that passes between two polls cannot time
		// the wait out.
		Phone.waitUntil("the strike on the second image", 15000, () -> g.animFrame > 0 || g.lastScreen == 7);
		Phone.waitUntil("the welcome text", 15000, () -> g.lastScreen == 7 && g.overlayText != null);
		assertTrue(g.overlayText.startsWith("welcome"));
		Phone.waitUntil("the first page drawn", 2000, () -> g.textPos > 0);
		// textPos grows as pages are drawn, so the first page's value is the baseline for the next
		// page.
		int firstPage = g.textPos;
		// The title is accepted as well, in case the welcome text has only one more page.
		Phone.tapUntil(Phone.FIRE, "the second page", () -> g.textPos > firstPage + 1 || g.lastScreen == 4);
		Phone.tapUntil(Phone.FIRE, "the title", () -> g.lastScreen == 4);
		// overlayTimer rising past 1000 and then falling back shows one full blink cycle of the
		// title.
		Phone.waitUntil("the title to blink", 3000, () -> g.overlayTimer > 1000);
		Phone.waitUntil("the title to blink back", 3000, () -> g.overlayTimer <= 1000);
		Phone.tapUntil(Phone.FIRE, "the main menu", () -> g.popupState == 1);
		assertSame(g.mainMenu, g.popupText);
		// Later tests pick items by index: 0 new game, 1 continue, 2 sound, 3 hints, 4 help, 5
		// high scores, 6 credits and 7 exit.
		assertEquals(8, g.popupItemCount);
	}

	@Test
	public void mainMenuMovesAndShowsTheSettingLabels() throws Exception {
		GameCanvas2 g = Phone.toMenu();
		assertEquals(0, g.popupSelection);
		Phone.tapUntil(Phone.UP, "the top", () -> true);
		assertEquals(0, g.popupSelection);
		Phone.tapUntil(Phone.DOWN, "item 2", () -> g.popupSelection == 1);
		Phone.tapUntil(Phone.DOWN, "item 3", () -> g.popupSelection == 2);
		// labelLines hold the labels the menu shows for the sound and hints settings, in that
		// order.
		assertEquals(g.musicOnLabel, g.labelLines[0]);
		assertEquals(g.hintsOnLabel, g.labelLines[1]);
		Phone.tapUntil(Phone.FIRE, "sound turned off", () -> !GameEngine.musicEnabled);
		// After the toggle the menu comes back on the same item, so the hints item is one DOWN
		// away.
		Phone.waitUntil("the menu again on the same item", 3000, () -> g.popupState == 1 && g.popupSelection == 2);
		assertEquals(g.musicOffLabel, g.labelLines[0]);
		Phone.tapUntil(Phone.DOWN, "the hints item", () -> g.popupSelection == 3);
		Phone.tapUntil(Phone.FIRE, "hints turned off", () -> !GameEngine.hintsEnabled);
		Phone.waitUntil("the hints label", 3000, () -> g.popupState == 1 && g.hintsOffLabel.equals(g.labelLines[1]));
	}

	@Test
	public void newGameAsksTheModeShowsTheDemoAndTheStoryThenPlays() throws Exception {
		GameCanvas2 g = Phone.toMenu();
		// A fresh store sets firstRun, which puts the help demo (screen 10) between the mode menu
		// and the story.
		assertTrue(g.firstRun);
		// The mode menu is recognised as an open popup whose text is no longer the main menu's.
		Phone.choose(g, 0, "the mode menu", () -> g.popupState == 1 && g.popupText != g.mainMenu);
		Phone.tapUntil(Phone.DOWN, "hard", () -> g.popupSelection == 1);
		Phone.tapUntil(Phone.FIRE, "the help demo", () -> g.lastScreen == 10);
		// Item 1 of the mode menu is hard, so gameMode holds the chosen item's index.
		assertEquals(1, g.gameMode);
		Phone.tapUntil(Phone.FIRE, "the story", () -> g.lastScreen == 6);
		assertFalse(g.firstRun);
		Phone.waitUntil("the first story page", 2000, () -> g.overlayText != null && g.screenImage != null);
		Phone.tapUntil(Phone.FIRE, "the second story page", () -> g.animFrame >= 1);
		// ZERO skips the rest of the story and opens the round on screen 119 with a zero score and
		// nearly full energy.
		Phone.tapUntil(Phone.ZERO, "the round", () -> g.lastScreen == 1 && g.inGame);
		assertEquals(119, g.currentScreen);
		assertEquals(0, g.score);
		assertTrue(g.energy > 700);
	}

	@Test
	public void pauseTogglesSettingsAndReturnsToTheTitle() throws Exception {
		GameCanvas2 g = Phone.round();
		Phone.tapUntil(Phone.SOFT_LEFT, "the pause menu", () -> g.popupState == 2);
		assertSame(g.pauseMenu, g.popupText);
		Phone.tapUntil(Phone.DOWN, "sound", () -> g.popupSelection == 1);
		Phone.tapUntil(Phone.FIRE, "sound off", () -> !GameEngine.musicEnabled);
		Phone.waitUntil("the pause menu again", 3000, () -> g.popupState == 2);
		Phone.tapUntil(Phone.DOWN, "hints", () -> g.popupSelection == 2);
		Phone.tapUntil(Phone.FIRE, "hints off", () -> !GameEngine.hintsEnabled);
		Phone.waitUntil("the pause menu again", 3000, () -> g.popupState == 2);
		Phone.tapUntil(Phone.UP, "resume", () -> g.popupSelection == 0);
		Phone.tapUntil(Phone.FIRE, "the round again", () -> g.popupState == 0);
		// A clock that still advances shows that resume really restarted the round.
		int elapsed = g.elapsed;
		Phone.waitUntil("the clock running", 3000, () -> g.elapsed > elapsed);
		// the canvas hidden and the MIDlet paused open the same menu
		g.hideNotify();
		// Hiding the canvas opens the pause menu, popupState 2.
		Phone.waitUntil("the pause menu on hide", 3000, () -> g.popupState == 2);
		Phone.tapUntil(Phone.FIRE, "resumed", () -> g.popupState == 0);
		// The emulator's pause notice is followed by a direct pauseApp call, and both must lead to
		// the pause menu.
		Phone.midlet().notifyPaused();
		((Chavo) Phone.midlet()).pauseApp();
		Phone.waitUntil("the pause menu on pause", 3000, () -> g.popupState == 2);
		// Pause item 3 leaves the round for the title. The main menu then opens on item 1, since a
		// round is still going.
		Phone.tapUntil(Phone.DOWN, "menu", () -> g.popupSelection == 3);
		Phone.tapUntil(Phone.FIRE, "the title", () -> g.lastScreen == 4);
		Phone.tapUntil(Phone.FIRE, "the main menu with continue", () -> g.popupState == 1);
		assertEquals(1, g.popupSelection);
	}

	@Test
	public void popupsSkipMarkedItemsAndStopAtTheEnds() throws Exception {
		GameCanvas2 g = Phone.start();
		Phone.waitUntil("the splash", 5000, () -> g.lastScreen == 9);
		Phone.tapUntil(Phone.FIRE, "the title", () -> g.lastScreen == 4);
		// The menu text is set before FIRE opens the menu. It makes three items, and the middle
		// one is the marked item the cursor must jump.
		g.mainMenu = "aNIbNc";
		Phone.tapUntil(Phone.FIRE, "the menu", () -> g.popupState == 1);
		assertEquals(3, g.popupItemCount);
		Phone.tapUntil(Phone.DOWN, "past the marked item", () -> g.popupSelection == 2);
		// One more DOWN at the last item must leave the selection alone. The sleep gives the game
		// time to act on the key.
		Phone.tap(Phone.DOWN);
		Phone.sleep(200);
		assertEquals(2, g.popupSelection);
		Phone.tapUntil(Phone.UP, "back past the marked item", () -> g.popupSelection == 0);
		Phone.tap(Phone.UP);
		Phone.sleep(200);
		assertEquals(0, g.popupSelection);
	}

	@Test
	public void aRoundCutShortHasNoSurvivalBonusNoRecordAndTheBadEnd() throws Exception {
		GameCanvas2 g = Phone.round();
		// The easy record is set too high to beat, so the result must keep it.
		g.highScoreEasy = 999999;
		g.score = 500;
		g.energy = 0;
		Phone.place(g.opponent, 330, 217);
		Phone.waitUntil("the result", 20000, () -> g.lastScreen == 12);
		// Time bonus: elapsed >> 6, so with elapsed 640 the bonus is 10 and the line reads
		// "500N10NN510", with no survival bonus between the last two N.
		int bonus = g.elapsed >> 6;
		assertTrue(g.elapsed < g.timeLimit);
		assertEquals("500N" + bonus + "NN" + (500 + bonus), g.labelLines[1]);
		// overlayTimer 0 selects the bad end, drawn dark gray at (30,67).
		assertEquals(0, g.overlayTimer);
		assertEquals(999999, g.highScoreEasy);
		Phone.tapUntil(Phone.FIRE, "the game over screen", () -> g.lastScreen == 11);
		Phone.sleep(300);
		assertEquals(0x505050, Phone.screen().getRGB(30, 67) & 0xffffff);
	}

	@Test
	public void exitFromThePauseMenuEndsTheGame() throws Exception {
		GameCanvas2 g = Phone.round();
		Phone.tapUntil(Phone.SOFT_LEFT, "the pause menu", () -> g.popupState == 2);
		Phone.tapUntil(Phone.DOWN, "exit", () -> g.popupSelection == 4);
		Phone.tap(Phone.FIRE);
		Phone.waitUntil("the MIDlet to end", 5000, () -> !Phone.running());
		assertFalse(g.running);
	}

	@Test
	public void roundEndAddsTheBonusesMarksTheRecordAndShowsTheGoodEnd() throws Exception {
		GameCanvas2 g = Phone.round();
		g.score = 2000;
		// With elapsed just short of the limit, energy drains to zero as time runs out, which
		// counts as surviving.
		g.elapsed = g.timeLimit - 300;
		Phone.waitUntil("energy gone with the time", 3000, () -> g.energy == 0);
		Phone.place(g.opponent, 330, 217);
		Phone.waitUntil("the result", 20000, () -> g.lastScreen == 12);
		// With timeLimit 6400 this is 2000 + 100 + 10000 = 12100, which becomes the easy record,
		// and overlayTimer 1 selects the gold end.
		int total = 2000 + (g.timeLimit >> 6) + 10000;
		assertEquals(1, g.overlayTimer);
		assertEquals(total, g.highScoreEasy);
		assertTrue(g.labelLines[1], g.labelLines[1].endsWith("N10000NN" + total));
		Phone.tapUntil(Phone.FIRE, "the game over screen", () -> g.lastScreen == 11);
		Phone.sleep(300);
		assertEquals(0xe8c040, Phone.screen().getRGB(30, 67) & 0xffffff);
		Phone.tapUntil(Phone.FIRE, "the title", () -> g.lastScreen == 4);
		assertFalse(g.inGame);
	}

	@Test
	public void saveKeepsSettingsScoresAndTheRoundAcrossARestart() throws Exception {
		GameCanvas2 g = Phone.round();
		// Set before the save, this record must come back from the store after the restart.
		g.highScoreHard = 4321;
		Phone.walkTo124(g);
		g.score = 1234;
		Phone.tapUntil(Phone.SOFT_LEFT, "the pause menu", () -> g.popupState == 2);
		Phone.tapUntil(Phone.DOWN, "sound", () -> g.popupSelection == 1);
		Phone.tapUntil(Phone.FIRE, "sound off", () -> !GameEngine.musicEnabled);
		Phone.tapUntil(Phone.DOWN, "menu", () -> g.popupSelection == 3);
		Phone.tapUntil(Phone.FIRE, "the title", () -> g.lastScreen == 4);
		// what the restart shows must come from the store, not from this JVM's statics
		GameEngine.musicEnabled = true;
		GameCanvas2 again = Phone.restart();
		// The restart builds a new canvas, so every value checked on it has been read back.
		assertNotEquals(g, again);
		Phone.waitUntil("the splash", 5000, () -> again.lastScreen == 9);
		Phone.tapUntil(Phone.FIRE, "the title", () -> again.lastScreen == 4);
		assertFalse(GameEngine.musicEnabled);
		assertEquals(4321, again.highScoreHard);
		// inGame set right after the restart shows the saved round was loaded. The menu therefore
		// opens on continue, which resumes on screen 124 with score 1234.
		assertTrue(again.inGame);
		Phone.tapUntil(Phone.FIRE, "the main menu", () -> again.popupState == 1);
		assertEquals(1, again.popupSelection);
		Phone.tapUntil(Phone.FIRE, "the saved round", () -> again.lastScreen == 1);
		assertEquals(124, again.currentScreen);
		assertEquals(1234, again.score);
	}

	@Test
	public void highScoresShowBothModes() throws Exception {
		GameCanvas2 g = Phone.toMenu();
		g.highScoreEasy = 777;
		g.highScoreHard = 888;
		Phone.choose(g, 5, "the high scores", () -> g.lastScreen == 5);
		Phone.sleep(300);
		// Two pixels on the same row must differ after the scores are drawn.
		assertNotEquals(Phone.screen().getRGB(88, 87), Phone.screen().getRGB(4, 87));
		Phone.tapUntil(Phone.FIRE, "the title", () -> g.lastScreen == 4);
	}

	@Test
	public void creditsScrollUntilAKey() throws Exception {
		GameCanvas2 g = Phone.toMenu();
		Phone.choose(g, 6, "the credits", () -> g.lastScreen == 8);
		int start = g.textPos;
		// The credits scroll upward, so textPos falls. A drop of more than 10 shows scrolling
		// without key presses.
		Phone.waitUntil("the credits to scroll", 3000, () -> g.textPos < start - 10);
		Phone.tapUntil(Phone.FIRE, "the title", () -> g.lastScreen == 4);
		// A key during the credits clears their text on the way back to the title.
		assertEquals(null, g.overlayText);
	}

	@Test
	public void helpFromTheMenuPlaysTheScriptedMoves() throws Exception {
		GameCanvas2 g = Phone.toMenu();
		Phone.choose(g, 4, "the help screen", () -> g.lastScreen == 10 && g.textPos == 0);
		// The first four FIRE taps only turn pages. The fifth page starts the walk left (seqIndex
		// 1), the sixth puts an item in hand and the seventh throws it.
		for (int page = 0; page < 4; page++) {
			final int from = g.textPos;
			Phone.tapUntil(Phone.FIRE, "the next page", () -> g.textPos > from);
		}
		Phone.waitUntil("the walk to the left", 3000, () -> g.player.seqIndex == 1);
		final int p5 = g.textPos;
		Phone.tapUntil(Phone.FIRE, "page 6", () -> g.textPos > p5);
		Phone.waitUntil("the item in hand", 3000, () -> g.player.child != null);
		final int p6 = g.textPos;
		Phone.tapUntil(Phone.FIRE, "page 7", () -> g.textPos > p6);
		Phone.waitUntil("the throw", 3000, () -> g.player.child == null);
		Phone.tapUntil(Phone.FIRE, "the title", () -> g.lastScreen == 4);
	}

	@Test
	public void soundSettingStartsAndStopsTheMusic() throws Exception {
		GameCanvas2 g = Phone.toMenu();
		SoundPlayer music = GameEngine.music;
		// Music index 0 is set by the title. Later, -1 is written as a marker that playSound(0)
		// must leave alone while sound is off.
		assertEquals("the title starts the music", 0, music.current);
		Phone.choose(g, 2, "sound off", () -> !GameEngine.musicEnabled);
		Phone.waitUntil("the menu again", 3000, () -> g.popupState == 1);
		music.current = -1;
		GameEngine.playSound(0);
		assertEquals("sounds follow the setting", -1, music.current);
		Phone.tapUntil(Phone.FIRE, "sound on", () -> GameEngine.musicEnabled);
		// Turning sound back on restarts tune 0.
		Phone.waitUntil("the music", 3000, () -> music.current == 0);
	}

	@Test
	public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
		GameCanvas2 g = Phone.toMenu();
		// Exit is item 7, and it ends the MIDlet and the game loop together.
		Phone.choose(g, 7, "the MIDlet to end", () -> !Phone.running());
		assertFalse(g.running);
	}
}
