import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Play on the four screens, driven through the real MIDlet's keys. */
public class PlayTest {

	@After
	public void stop() {
		Phone.stop();
	}

	/** Closes the help page if one is showing. */
	private static void closeHelpPage(GameCanvas2 g) {
		if (g.showingOverlay) Phone.tapUntil(Phone.FIRE, "the help page closed", () -> !g.showingOverlay);
	}

	/** Takes what the trigger under the player gives and closes its help page. */
	private static void take(GameCanvas2 g) {
		Phone.tapUntil(Phone.FIRE, "the item", () -> g.player.child != null || g.showingOverlay);
		closeHelpPage(g);
	}

	/** Goes through the door the player stands at, until the room's guard is there. */
	private static void enter(GameCanvas2 g, int screen) {
		Phone.tapUntil(Phone.FIRE, "screen " + screen, () -> g.currentScreen == screen);
		Phone.waitUntil("the guard", 2000, () -> g.enemyCount > 0 && g.enemies[g.enemyCount - 1].palette[0] == 1);
	}

	/**
	 * Throws what the player holds at the opponent, kept just out of its lunging reach in front
	 * until the throw lets go.
	 */
	private static void throwAtOpponent(GameCanvas2 g) {
		int score = g.score;
		// a walk or a take throws nothing until the player stands
		Phone.waitUntil("the player standing", 1000, () -> g.player.seqIndex >= 12 && g.player.seqIndex < 16);
		Phone.place(g.opponent, g.player.posX + 24, g.player.posY);
		Phone.tapUntil(Phone.FIRE, "the throw", () -> g.player.seqIndex >= 16 && g.player.seqIndex < 24);
		while (g.spriteCount == 0 && g.score == score && g.player.seqIndex >= 16 && g.player.seqIndex < 20) {
			Phone.place(g.opponent, g.player.posX + 24, g.player.posY);
			Phone.sleep(5);
		}
		Phone.waitUntil("the hit", 3000, () -> g.score > score);
	}

	@Test
	public void roundWalksStopsAtWallsAndTheOpponentStrikes() throws Exception {
		GameCanvas2 g = Phone.round();
		int x = g.player.posX;
		Phone.hold(Phone.RIGHT, 600);
		assertTrue(g.player.posX > x + 5);
		// row 4 above x 40 is wall
		Phone.place(g.player, 40, 100);
		Phone.hold(Phone.UP, 1500);
		assertTrue("stopped below the wall: " + g.player.posY, g.player.posY >= 80 && g.player.posY < 100);
		// the enemies wander
		assertEquals(3, g.enemyCount);
		int ex = g.enemies[0].posX + g.enemies[0].posY;
		Phone.waitUntil("an enemy to move", 5000, () -> g.enemies[0].posX + g.enemies[0].posY != ex);
		// energy drains with time
		int energy = g.energy;
		Phone.waitUntil("energy to drain", 3000, () -> g.energy < energy - 10);
		// the HUD: the filled part of the bar and the clock
		Phone.waitUntil("the clock", 3000, () -> g.timeText[0] == '4');
		assertEquals(0xef1000, Phone.screen().getRGB(49, 210) & 0xffffff);
		// the opponent waits, chases, lunges and strikes
		Phone.place(g.player, 250, 200);
		int before = g.energy;
		Phone.waitUntil("the opponent to chase", 8000, () -> g.opponent.behavior == 1 || g.opponent.behavior == 3);
		Phone.waitUntil("the strike", 15000, () -> g.playerBlinkTimer > 0);
		assertTrue(g.energy < before - 150);
		Phone.waitUntil("the player to blink", 3000, () -> !g.player.visible);
		// out of energy the opponent makes for its spot, and with energy back it chases again;
		// energy is set at each look, as the game's drain writes it too
		Phone.waitUntil("the opponent to leave", 5000, () -> (g.energy = 0) == 0 && g.opponent.behavior == 5);
		Phone.waitUntil("the chase again", 3000, () -> (g.energy = 500) > 0 && g.opponent.behavior == 1);
	}

	@Test
	public void screensJoinAndGuardsThrowThePlayerOut() throws Exception {
		GameCanvas2 g = Phone.round();
		Phone.walkTo124(g);
		assertEquals("the opponent walks in along its path", 7, g.opponent.behavior);
		Phone.waitUntil("the opponent in view", 8000, () -> g.opponent.posX >= 0 && g.opponent.behavior != 7);
		Phone.holdUntil(Phone.LEFT, "screen 119", 5000, () -> g.currentScreen == 119);
		// the door to 130 and out at the bottom
		Phone.place(g.player, 245, 72);
		enter(g, 130);
		assertEquals(1, g.enemies[g.enemyCount - 1].palette[0]);
		assertFalse(g.opponent.visible);
		Phone.holdUntil(Phone.DOWN, "back on 119", 5000, () -> g.currentScreen == 119);
		assertEquals(245, g.player.posX);
		// the door to 134, where the guard catches the player and throws it out
		Phone.place(g.player, 305, 88);
		enter(g, 134);
		Sprite guard = g.enemies[g.enemyCount - 1];
		Phone.waitUntil("the guard to come", 10000, () -> guard.posY > 120);
		Phone.waitUntil("thrown out", 10000, () -> g.currentScreen == 119);
		assertTrue(g.player.seqIndex >= 24);
	}

	@Test
	public void itemsAreTakenThrownAndScoreOnTheOpponent() throws Exception {
		GameCanvas2 g = Phone.round();
		Phone.place(g.player, 100, 104);
		take(g);
		assertEquals(2, g.player.child.palette[0]);
		// enemy 97 keeps away while a throwable is held
		Phone.waitUntil("enemy 97 to react", 3000, () -> g.enemies[1].behavior == 2);
		throwAtOpponent(g);
		assertEquals(100, g.score);
		assertEquals(1, g.multiplier);
		Phone.waitUntil("the hit icon", 1000, () -> g.hitIcon != null);
		assertTrue(g.opponent.seqIndex >= 12);
		// the coins of 130 give several throws, and a second kind builds the combo
		Phone.place(g.player, 245, 72);
		enter(g, 130);
		Phone.place(g.player, 8, 120);
		take(g);
		assertEquals(5, g.player.child.palette[0]);
		assertEquals(3, g.player.auxC);
		Phone.place(g.player, 100, 150);
		Phone.holdUntil(Phone.DOWN, "back on 119", 5000, () -> g.currentScreen == 119);
		Phone.waitUntil("the opponent hittable", 6000, () -> g.opponentBlinkTimer < 0);
		Phone.tapUntil(Phone.RIGHT, "facing right", () -> g.player.seqIndex % 4 == 0);
		int score = g.score;
		throwAtOpponent(g);
		assertEquals(2, g.multiplier);
		assertEquals("x2", g.comboText);
		assertEquals(score + 160, g.score);
		assertNotNull(g.player.child);
	}

	@Test
	public void theItemOf134MarksTheOpponent() throws Exception {
		GameCanvas2 g = Phone.round();
		Phone.place(g.player, 305, 88);
		enter(g, 134);
		Phone.place(g.player, 161, 72);
		take(g);
		assertEquals(3, g.player.child.palette[0]);
		Phone.place(g.player, 128, 150);
		Phone.holdUntil(Phone.DOWN, "back on 119", 5000, () -> g.currentScreen == 119);
		Phone.tapUntil(Phone.RIGHT, "facing right", () -> g.player.seqIndex % 4 == 0);
		throwAtOpponent(g);
		assertNotNull(g.opponent.child);
	}

	@Test
	public void theCarrierAndTheRiderHitByContactAndWallsDismount() throws Exception {
		GameCanvas2 g = Phone.round();
		Phone.place(g.player, 368, 200);
		take(g);
		assertEquals(2, g.player.palette[0]);
		assertEquals(65, g.player.behavior);
		Phone.place(g.opponent, g.player.posX - 30, g.player.posY);
		Phone.waitUntil("the contact hit", 5000, () -> g.score > 0);
		assertEquals(180, g.score);
		Phone.waitUntil("the wall", 15000, () -> g.player == g.defaultPlayer);
		assertTrue(g.player.seqIndex >= 24);
		// the rider on 124
		Phone.waitUntil("standing up", 3000, () -> g.player.seqIndex < 24);
		Phone.walkTo124(g);
		Phone.place(g.player, 18, 200);
		take(g);
		assertEquals(1, g.player.palette[0]);
		assertNull(g.pickup);
		Phone.waitUntil("the ride into the wall", 15000, () -> g.player == g.defaultPlayer);
		assertTrue(g.player.posX > 250);
	}

	@Test
	public void theThrowingGameStepsThrowsAndLeavesDownwards() throws Exception {
		GameCanvas2 g = Phone.round();
		Phone.place(g.player, 128, 92);
		Phone.waitUntil("the walk in", 8000, () -> g.inMiniGame || g.showingOverlay);
		closeHelpPage(g);
		assertTrue(g.inMiniGame);
		assertNotSame(g.defaultPlayer, g.player);
		assertEquals(1, g.player.auxC);
		Phone.tapUntil(Phone.RIGHT, "a step right", () -> g.player.auxC == 2);
		Phone.tapUntil(Phone.FIRE, "a throw", () -> g.spriteCount > 0);
		Phone.tapUntil(Phone.LEFT, "a step left", () -> g.player.auxC == 1);
		Phone.sleep(300);
		Phone.tapUntil(Phone.LEFT, "the left column", () -> g.player.auxC == 0 || !g.inMiniGame);
		Phone.tapUntil(Phone.DOWN, "out of the game", () -> !g.inMiniGame);
		assertSame(g.defaultPlayer, g.player);
		Phone.waitUntil("the walk out", 8000, () -> g.player.behavior == 6);
		assertTrue(g.player.posY > 100);
	}

	/** Closes in on the fight opponent and strikes, again and again. */
	private static void blowsUntil(GameCanvas2 g, java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (g.opponent.posX - g.player.posX > 27) Phone.holdUntil(Phone.RIGHT, "close in", 5000, () -> g.opponent.posX - g.player.posX <= 27 || done.getAsBoolean());
			Phone.tap(Phone.FIRE);
			Phone.sleep(100);
		}
		Phone.waitUntil("the blow", 10, done);
	}

	@Test
	public void theFightHitsAndLeavesAndTheLoserTakesItsDefeat() throws Exception {
		GameCanvas2 g = Phone.round();
		Phone.walkTo124(g);
		Phone.place(g.player, 258, 140);
		Phone.tapUntil(Phone.FIRE, "the fight", () -> g.inFight);
		closeHelpPage(g);
		assertNotSame(g.defaultOpponent, g.opponent);
		blowsUntil(g, () -> g.opponent.auxC < 5 || g.player.auxC < 5);
		Phone.holdUntil(Phone.LEFT, "walking off", 10000, () -> !g.inFight);
		assertSame(g.defaultOpponent, g.opponent);
		assertTrue(g.opponent.seqIndex < 12);
		// a second fight, down to the last blow
		Phone.place(g.player, 258, 140);
		Phone.tapUntil(Phone.FIRE, "the fight again", () -> g.inFight);
		g.opponent.auxC = 1;
		g.player.auxC = 50;
		blowsUntil(g, () -> !g.inFight);
		assertTrue(g.opponent.seqIndex >= 12);
		assertEquals(113, g.recentKills[g.recentIndex]);
	}

	@Test
	public void helpPagesShowOncePerGameWhileHintsAreOn() throws Exception {
		GameCanvas2 g = Phone.round();
		Phone.place(g.player, 100, 104);
		Phone.tapUntil(Phone.FIRE, "the help page", () -> g.showingOverlay);
		assertEquals(1, g.helpPagesShown);
		Phone.tapUntil(Phone.FIRE, "the help page closed", () -> !g.showingOverlay);
		Phone.tapUntil(Phone.FIRE, "the throw", () -> g.player.child == null);
		Phone.waitUntil("the throw done", 3000, () -> g.player.seqIndex < 8);
		Phone.tapUntil(Phone.FIRE, "the item again", () -> g.player.child != null);
		Phone.sleep(300);
		assertFalse(g.showingOverlay);
		// with hints off no page shows
		Phone.tapUntil(Phone.SOFT_LEFT, "the pause menu", () -> g.popupState == 2);
		Phone.tapUntil(Phone.DOWN, "sound", () -> g.popupSelection == 1);
		Phone.tapUntil(Phone.DOWN, "hints", () -> g.popupSelection == 2);
		Phone.tapUntil(Phone.FIRE, "hints off", () -> !GameEngine.hintsEnabled);
		Phone.tapUntil(Phone.UP, "resume", () -> g.popupSelection == 0);
		Phone.tapUntil(Phone.FIRE, "resumed", () -> g.popupState == 0);
		Phone.tapUntil(Phone.FIRE, "the throw", () -> g.player.child == null);
		Phone.waitUntil("the throw done", 3000, () -> g.player.seqIndex < 8);
		// one tap takes, the next one throws
		Phone.place(g.player, 100, 104);
		// a frame first takes the last tap's release, which would cut the next press short
		Phone.sleep(200);
		Phone.hold(Phone.FIRE, 100);
		Phone.sleep(400);
		assertNotNull(g.player.child);
		Phone.hold(Phone.FIRE, 100);
		Phone.waitUntil("the throw", 3000, () -> g.player.child == null);
		Phone.place(g.player, 178, 218);
		Phone.tapUntil(Phone.FIRE, "the peel", () -> g.player.child != null);
		Phone.sleep(300);
		assertFalse(g.showingOverlay);
		assertEquals(1, g.helpPagesShown);
	}
}
