/*
 * Checks the game's rules by calling the game's own methods: tile and map collision, trigger
 * lookup, sprite overlap and draw order, energy, combo scoring, the clock text, key snapshots, the
 * save and load round trip, and sprite sequences and movement. The class setup builds one shared
 * canvas after the emulated device has been started. It then opens the bbfijo pack, which the
 * sprite tests read. Most methods are reached by name through Phone.call, with the shared game or
 * GameCanvas2.class as the target. Tests that need fresh key or save state make their own canvas,
 * and tests that change static GameEngine fields set them back afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through the game's own methods. */
public class RulesTest {

	/**
	 * Shared by every test that does not build its own canvas. The energy and combo tests set
	 * score, energy and difficulty themselves before reading them, because JUnit does not fix the
	 * order of tests.
	 */
	private static GameCanvas2 game;

	@BeforeClass
	public static void phone() throws Exception {
		// the emulator's device must exist before a canvas can be made
		Phone.start();
		Phone.stop();
		game = new GameCanvas2();
		GameEngine.resources = new ResourceReader();
		// The name and the size 25904 match the first pack that PackGen writes, packs[0]. That
		// pack holds the entries with ids below 32.
		GameEngine.resources.open("bbfijo", 25904);
		Sprite.listener = game;
	}

	@AfterClass
	public static void done() {
		Phone.stop();
	}

	/**
	 * Arguments run offsetY, offsetX, span, type, elevation. offsetX and span give the run of
	 * pixel columns inside a 16-pixel tile that the check covers.
	 */
	private static boolean blocks(int offsetY, int offsetX, int span, int type, int elevation) throws Exception {
		return (Boolean) Phone.call(GameCanvas2.class, "tileBlocks", offsetY, offsetX, span, type, elevation);
	}

	@Test
	public void wallShapesBlockTheirPartOfTheTile() throws Exception {
		// Type 0 blocks nothing and type 1 blocks the whole tile. The pairs at the boundary rows
		// show that type 2 blocks rows 0..5 and type 6 blocks rows 0..8. Type 7 blocks only the
		// left half, so a run starting at column 8 is clear.
		assertTrue(blocks(15, 0, 1, 1, 0));
		assertFalse(blocks(0, 0, 16, 0, 0));
		assertTrue(blocks(5, 0, 1, 2, 0));
		assertFalse(blocks(6, 0, 1, 2, 0));
		assertTrue(blocks(8, 0, 16, 6, 0));
		assertFalse(blocks(9, 0, 16, 6, 0));
		assertTrue(blocks(15, 7, 1, 7, 0));
		assertFalse(blocks(0, 8, 8, 7, 0));
		// the diagonals: type 3 blocks where the covered run passes offsetY
		assertTrue(blocks(10, 8, 3, 3, 0));
		assertFalse(blocks(12, 8, 3, 3, 0));
		// Type 4 blocks row 9 at column 6 but leaves row 10 clear at column 7. Type 5 blocks row
		// 14 but not row 15 over columns 4..5. Type 8 blocks row 15 only up to column 9.
		assertTrue(blocks(9, 6, 1, 4, 0));
		assertFalse(blocks(10, 7, 1, 4, 0));
		assertTrue(blocks(14, 4, 2, 5, 0));
		assertFalse(blocks(15, 4, 2, 5, 0));
		assertTrue(blocks(15, 9, 1, 8, 0));
		assertFalse(blocks(15, 10, 1, 8, 0));
		// 9 and 10 let raised sprites pass over them
		assertTrue(blocks(14, 4, 2, 9, 2));
		assertFalse(blocks(14, 4, 2, 9, 3));
		assertTrue(blocks(0, 7, 1, 10, 0));
		assertFalse(blocks(0, 7, 1, 10, 3));
		assertFalse(blocks(0, 0, 16, 11, 0));
	}

	@Test
	public void collisionsCoverEveryColumnTheSpriteSpansAndTheMapEdge() throws Exception {
		// The map has two rows of three 16-pixel cells, read as mapCells[row][column]. Floor cells
		// point at tileImageData[1][0], which is type 0. The wall cell at row 0, column 2 points
		// at tileImageData[0][1], which is type 1.
		TileMap map = new TileMap();
		short[] floor = { 1, 0, 1, 1 }, wall = { 0, 1, 1, 1 };
		map.mapCells = new short[][][] { { floor, floor, wall }, { floor, floor, floor } };
		map.tileImageData = new byte[][] { { 0, 1 }, { 0, 0 } };
		Sprite s = new Sprite();
		s.containerWidth = 17;
		// With width 17, a sprite at x 5 covers x 5..21, which is columns 0 and 1, both floor.
		at(s, 5, 8);
		assertFalse((Boolean) Phone.call(game, "collidesWithMap", s, map));
		// 15 + 17 reaches into the wall column
		at(s, 15, 8);
		assertTrue((Boolean) Phone.call(game, "collidesWithMap", s, map));
		// From x 31 the sprite reaches past x 47, the last pixel of the map, so leaving the map
		// counts as a collision. x -1 counts the same way, and so does y 32, which lies just below
		// the two 16-pixel rows.
		at(s, 31, 20);
		assertTrue("the right edge of the map", (Boolean) Phone.call(game, "collidesWithMap", s, map));
		at(s, -1, 20);
		assertTrue("the left edge", (Boolean) Phone.call(game, "collidesWithMap", s, map));
		at(s, 5, 32);
		assertTrue("below the map", (Boolean) Phone.call(game, "collidesWithMap", s, map));
		// the trigger id of the first covered cell that has one
		map.mapCells[1][1] = new short[] { 1, 1, 1, 1, 127, 4 };
		at(s, 5, 20);
		assertEquals((short) 4, Phone.call(GameCanvas2.class, "tileAt", s, map));
		at(s, 5, 8);
		assertEquals((short) -1, Phone.call(GameCanvas2.class, "tileAt", s, map));
	}

	private static void at(Sprite s, int x, int y) {
		s.posX = x;
		s.posY = y;
	}

	private static boolean overlaps(Sprite a, Sprite b, int above, int below) throws Exception {
		return (Boolean) Phone.call(GameCanvas2.class, "overlaps", a, b, above, below);
	}

	/**
	 * Only drawX, posY and the frame size are set. Overlap and sorting compare posY.
	 */
	private static Sprite box(int drawX, int posY, int width, int height) {
		Sprite s = new Sprite();
		s.posY = posY;
		s.drawX = drawX;
		s.frameWidth = width;
		s.frameHeight = height;
		return s;
	}

	@Test
	public void spritesOverlapWithinTheirTolerancesAndBelowTheirHeight() throws Exception {
		// a covers x 10..29 and b covers x 25..44, and b's posY is 4 greater. Whether they overlap
		// therefore depends on the vertical tolerances. With b 4 below a, below must be at least
		// 4; with the arguments swapped, above must be at least 4.
		Sprite a = box(10, 100, 20, 30), b = box(25, 104, 20, 30);
		assertTrue(overlaps(a, b, 0, 4));
		assertFalse(overlaps(a, b, 10, 3));
		assertTrue(overlaps(b, a, 4, 0));
		assertFalse(overlaps(b, a, 3, 10));
		// drawX 30 starts exactly where a's 20-pixel frame ends, at 10 + 20, so frames that only
		// touch do not overlap.
		b.drawX = 30;
		assertFalse("frames only touching", overlaps(a, b, 10, 10));
		b.drawX = 25;
		// An elevation of 31 lifts a above b's 30-pixel frame height, so even wide tolerances
		// report no overlap.
		a.elevation = 31;
		assertFalse("raised over the other's head", overlaps(a, b, 10, 10));
		// sprites are drawn in the order of their feet
		Sprite[] row = { box(0, 2, 1, 1), box(0, 3, 1, 1), box(0, 1, 1, 1) };
		// Only the first three entries are sorted by posY, so posY 1 and 2 come first.
		GameEngine.sortSprites(row, 3);
		assertEquals(1, row[0].posY);
		assertEquals(2, row[1].posY);
	}

	@Test
	public void energyIsScaledCappedAndPaidOutAsScore() throws Exception {
		// At difficulty 2 a loss of 200 takes 134 from 500, leaving 366. At difficulty 1 a gain of
		// 180 adds 155, giving 521, and a loss of 1000 stops at 0 instead of going negative. At
		// difficulty 0, 1000 plus 100 caps at 1024, and the 76 past the cap goes to the score.
		game.score = 0;
		game.energy = 500;
		game.difficulty = 2;
		Phone.call(game, "addEnergy", -200);
		assertEquals(366, game.energy);
		game.difficulty = 1;
		Phone.call(game, "addEnergy", 180);
		assertEquals(521, game.energy);
		Phone.call(game, "addEnergy", -1000);
		assertEquals(0, game.energy);
		game.difficulty = 0;
		game.energy = 1000;
		Phone.call(game, "addEnergy", 100);
		assertEquals(1024, game.energy);
		assertEquals(76, game.score);
	}

	@Test
	public void newKindsBuildTheComboWhichMultipliesOneAward() throws Exception {
		// Kind 75 starts the combo at 1, repeating it changes nothing, and kind 78 raises it to 2
		// with the text "x2". Two awards of 150 then give 450: the first is doubled to 300 and the
		// second counts once. Resetting sets the multiplier to 0 and clears all five recent kinds.
		Phone.call(game, "resetCombo");
		game.score = 0;
		Phone.call(game, "recordKill", 75);
		assertEquals(1, game.multiplier);
		Phone.call(game, "recordKill", 75);
		assertEquals("a repeated kind earns nothing", 1, game.multiplier);
		Phone.call(game, "recordKill", 78);
		assertEquals(2, game.multiplier);
		assertEquals("x2", game.comboText);
		Phone.call(game, "addScore", 150);
		Phone.call(game, "addScore", 150);
		assertEquals(450, game.score);
		Phone.call(game, "resetCombo");
		assertEquals(0, game.multiplier);
		assertArrayEquals(new int[5], game.recentKills);
	}

	@Test
	public void theClockShowsMinutesAndSecondsAndReportsOnlyChanges() throws Exception {
		// 307200 is 300 × 1024, and an elapsed 1024 shows 4:59, so in these calls 1024 units count
		// as one second. A call returns true only when the shown text changes: 1000 changes
		// nothing, while 1024 × 61 leaves 239 seconds, shown as 3:59.
		assertTrue((Boolean) Phone.call(game, "updateTimeDisplay", 1024, 307200));
		assertEquals("4:59", new String(game.timeText));
		assertFalse((Boolean) Phone.call(game, "updateTimeDisplay", 1000, 307200));
		assertTrue((Boolean) Phone.call(game, "updateTimeDisplay", 2048, 307200));
		assertTrue((Boolean) Phone.call(game, "updateTimeDisplay", 1024 * 61, 307200));
		assertEquals("3:59", new String(game.timeText));
	}

	@Test
	public void theKeySnapshotKeepsAQuickTapForOneFrame() throws Exception {
		// RIGHT is pressed and released between two snapshots, yet it still shows as 0x10 in the
		// next snapshot. isPressed keeps reporting it for that frame, and the snapshot after that
		// is empty. Below, FIRE gives 0x20 and key -6 gives 0x40.
		GameCanvas2 c = new GameCanvas2();
		c.keyPressed(Phone.RIGHT);
		c.keyReleased(Phone.RIGHT);
		assertEquals(0x10, c.consumeKeys());
		assertTrue(c.isPressed(0x10));
		assertEquals(0, c.consumeKeys());
		c.keyPressed(Phone.FIRE);
		c.keyPressed(-6);
		assertEquals(0x60, c.consumeKeys());
		// Taking 0x40 leaves the current snapshot as it was, 0x60. It removes that key from the
		// next snapshot, where only the held FIRE remains, as 0x20.
		assertTrue(c.takeKeyPress(0x40));
		assertEquals("a taken key stays for this frame", 0x60, c.consumeKeys());
		assertEquals(0x20, c.consumeKeys());
		// ZERO and key -2 add 0x104 to FIRE's 0x20, since FIRE has not been released.
		c.keyPressed(Phone.ZERO);
		c.keyPressed(-2);
		assertEquals(0x124, c.consumeKeys());
		// the soft keys some phones report as 6 and 7 are let go too
		c = new GameCanvas2();
		c.keyPressed(7);
		c.keyReleased(7);
		assertEquals(0x80, c.consumeKeys());
		assertEquals(0, c.consumeKeys());
	}

	@Test
	public void aPressCountsOnlyAfterTheKeyWasUp() throws Exception {
		// The engine's screen is swapped for this canvas and restored in finally, so later tests
		// see the screen that was shown before.
		GameCanvas2 c = new GameCanvas2();
		GameScreen shown = GameEngine.gameScreen;
		GameEngine.gameScreen = c;
		try {
			c.keyPressed(Phone.FIRE);
			// Mask 32 is FIRE's bit, 0x20. FIRE is already down when the mask is set, so nothing
			// counts until FIRE has been released and pressed again. LEFT lies outside the mask
			// and does not count.
			GameEngine.setKeyMask(32);
			assertFalse("held when the mask was set", GameEngine.keyPressed());
			c.keyReleased(Phone.FIRE);
			assertFalse(GameEngine.keyPressed());
			assertFalse(GameEngine.keyPressed());
			c.keyPressed(Phone.LEFT);
			assertFalse("outside the mask", GameEngine.keyPressed());
			c.keyPressed(Phone.FIRE);
			assertTrue(GameEngine.keyPressed());
		} finally {
			GameEngine.gameScreen = shown;
		}
	}

	@Test
	public void saveWritesSettingsScoresAndTheRoundAndLoadReadsThemBack() throws Exception {
		// Statics and canvas fields get distinct values and are saved. The statics are then
		// flipped, so loadState on a fresh canvas has to restore them itself. firstRun reads false
		// after a load.
		GameCanvas2 c = new GameCanvas2();
		GameEngine.musicEnabled = false;
		GameEngine.hintsEnabled = true;
		c.highScoreEasy = 111;
		c.highScoreHard = 222;
		c.inGame = true;
		c.elapsed = 5000;
		c.helpPagesShown = 5;
		c.energy = 640;
		c.score = 333;
		c.currentScreen = 124;
		c.gameMode = 1;
		c.multiplier = 3;
		Phone.call(c, "saveState");
		GameEngine.musicEnabled = true;
		GameEngine.hintsEnabled = false;
		GameCanvas2 d = new GameCanvas2();
		Phone.call(d, "loadState");
		assertFalse(GameEngine.musicEnabled);
		assertTrue(GameEngine.hintsEnabled);
		assertEquals(111, d.highScoreEasy);
		assertEquals(222, d.highScoreHard);
		assertTrue(d.inGame);
		assertFalse(d.firstRun);
		assertEquals(5000, d.elapsed);
		assertEquals(5, d.helpPagesShown);
		assertEquals(640, d.energy);
		assertEquals(333, d.score);
		assertEquals(124, d.currentScreen);
		assertEquals(1, d.gameMode);
		assertEquals(3, d.multiplier);
		// out of a round only the settings and the scores are kept
		c.inGame = false;
		// With inGame false the round is not read back: e keeps its own score of 9, while the high
		// scores still load. musicEnabled is switched back on at the end for the tests that
		// follow.
		Phone.call(c, "saveState");
		GameCanvas2 e = new GameCanvas2();
		e.score = 9;
		Phone.call(e, "loadState");
		assertFalse(e.inGame);
		assertEquals(9, e.score);
		assertEquals(222, e.highScoreHard);
		GameEngine.musicEnabled = true;
	}

	@Test
	public void aSpriteRunsItsSequenceThenTakesItsTransition() throws Exception {
		// Ids 14 and 15 are the player's data and strip entries as written by PackGen. Sequence 0
		// walks along +x; its header ends in move code 1, and its frame list starts at frame 1,
		// with each frame lasting 120. Trace: 121 passes the first frame and 50 more stays in the
		// second. 71 more makes 242, which passes the 240 total and ends in standing, sequence 4.
		Sprite p = Sprite.create(14, 15);
		p.setSequence(0);
		assertEquals(1, p.seqHeader[3]);
		assertEquals("walk frames in turn", 1, p.frameIndex);
		p.update(121);
		assertEquals(0, p.frameIndex);
		p.update(50);
		assertEquals(0, p.seqIndex);
		p.update(71);
		assertEquals("the end leads to standing", 4, p.seqIndex);
		// The standing row of transitions has entries only up to action 6, so action 8 is refused.
		// Action 2 selects walk 1 along -x. Action 6 selects 24 + 1 = 25, knocked down, whose row
		// holds only its end sequence, so actions 6 and 1 are then refused.
		assertFalse("no throw with empty hands", p.tryAction(8));
		assertTrue(p.tryAction(2));
		assertEquals(1, p.seqIndex);
		assertEquals(2, p.flip);
		assertFalse("the same walk is skipped", p.tryTransition(2, true));
		assertTrue(p.tryAction(6));
		assertEquals(25, p.seqIndex);
		assertFalse("down already", p.tryAction(6));
		assertFalse(p.tryAction(1));
		// a held item turns with the player
		Sprite q = Sprite.create(14, 15);
		// The held item's entries 61 and 62 have ids of 32 or more, so they live in the second
		// pack. bb is opened to create the child, and bbfijo is reopened before the player's
		// sequences are used again.
		GameEngine.resources.open("bb", 61506);
		q.child = Sprite.create(61, 62);
		GameEngine.resources.open("bbfijo", 25904);
		// Sequences 8 and 9 are the carrying walks along +x and -x. Switching between them must
		// place the child at the same x each time.
		q.setSequence(8);
		int right = q.child.posX;
		q.setSequence(9);
		q.syncChild();
		int left = q.child.posX;
		q.setSequence(8);
		assertEquals(right, q.child.posX);
		q.setSequence(9);
		assertEquals(left, q.child.posX);
	}

	@Test
	public void spritesMoveBySixteenthsAndAlongPaths() throws Exception {
		// The test treats speed 24 as sixteenths of a pixel. One move along +x brings posX to 1,
		// and the next move along +y leaves posY at 2.
		Sprite p = Sprite.create(14, 15);
		p.setSequence(0);
		p.setPosition(0, 0);
		p.speed = 24;
		p.moveDirection(0);
		assertEquals(1, p.posX);
		p.moveDirection(2);
		assertEquals(2, p.posY);
		// The path target is x 20, y 0, and moveTowards returns true on arrival. At 4 per step it
		// returns false five times first and ends within 8 of x 20.
		p.setPath(new short[] { 20, 0 });
		int steps = 0;
		while (!p.moveTowards(4) && steps < 20) steps++;
		assertTrue(GameEngine.abs(p.posX - 20) < 8);
		assertEquals("four pixels a step", 5, steps);
		// Sequence 4 is standing, whose header carries move code 0.
		p.setSequence(4);
		p.setPath(new short[] { 60, 0 });
		int x = p.posX;
		p.moveTowards(4);
		assertEquals("standing does not walk", x, p.posX);
	}
}
