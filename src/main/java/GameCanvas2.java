/*
 * Runs a tile-map game on a MIDP canvas: run loads resources and loops over the main menu,
 * startLevel builds a map and its sprites, and playLoop advances the player, opponent, enemies and
 * projectiles once per frame until an end condition or the pause menu stops it. Player input and
 * AI both go through updateSprite, which turns animation action codes into movement via
 * handleSpriteAction and undoes moves that collidesWithMap rejects. interactWithTile reacts to the
 * trigger value of the tile under the player and can swap maps, player forms or modes. A
 * three-column throwing game and a side-on fight replace player and opponent with their own
 * sprites and put defaultPlayer and defaultOpponent back on exit. Energy, score, combo and
 * help-page state go to a record store through saveState and come back through loadState, while
 * paint draws the screen chosen by setScreen, with showPopup laying a one-line menu on top.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends GameScreen {
    /**
     * The MIDlet passed to GameEngine.init; run calls destroyApp on it after the main menu loop
     * ends or throws.
     */
    public Chavo midlet;
    public Viewport viewport;
    /**
     * Current level map; startLevel reloads tileImages slots 1 and 2 for each map, while slot 0 is
     * loaded once in run and kept.
     */
    public TileMap level;
    /**
     * When set, paint redraws the whole HUD (both bars, score, time and combo) instead of only the
     * parts that changed, and then clears it.
     */
    public boolean needsRedraw;
    /**
     * Loaded from resource entry 84 by initSprites; every pool slot starts as a copy of it, and
     * mini-game throws are cloned from it.
     */
    public Sprite projectileTemplate;
    /**
     * The sprite under player control. Vehicles, the mini-game and the fight replace it with other
     * sprites, so code must read this field each time rather than keep a copy.
     */
    public Sprite player;
    /**
     * Chase code reads its target from parent, so hitPlayer and interactWithTile point
     * opponent.parent at the new player sprite whenever they swap it.
     */
    public Sprite opponent;
    /**
     * Marker over a usable spot; it is visible only on frames where interactWithTile called
     * showHintAt.
     */
    public Sprite hintMarker;
    /**
     * Edge pointer toward its parent when that sprite is off screen; run builds it from the large
     * font image, and clampToViewport positions it.
     */
    public Sprite aimer;
    /**
     * The sprites created in run. Every form change ends by restoring these, and cleanupGame
     * resets player and opponent to them.
     */
    public Sprite defaultPlayer;
    public Sprite defaultOpponent;
    /**
     * A takeable sprite on some maps; state 6 in updateSprite also treats it as an obstacle, and
     * interactWithTile consumes it and sets it to null.
     */
    public Sprite pickup;
    /**
     * Animation tables read in run and shared by every enemy that spawnSprite creates.
     */
    public short[][] enemyFrameLists;
    public short[][] enemyTransitions;
    public String titleText;
    public String musicOnLabel;
    public String musicOffLabel;
    public String hintsOnLabel;
    public String hintsOffLabel;
    public String mainMenu;
    public String pauseMenu;
    /**
     * Index picked in the mode menu; playLoop derives timeLimit and the difficulty ramp from
     * values 0 and 1, and showResult picks the high score to update from it.
     */
    public int gameMode;
    /**
     * Recomputed every frame by playLoop from elapsed: 0 to 2 in mode 0, 1 to 2 in mode 1. It
     * scales energy changes, AI speeds and the odds in the mini-game and fight.
     */
    public int difficulty;
    /**
     * Length of one difficulty stage, in the same units as elapsed.
     */
    public int difficultyStep;
    /**
     * Score value drawn last; an incremental paint redraws the score area only when score differs
     * from it.
     */
    public int lastScore;
    public int score;
    public int highScoreEasy;
    public int highScoreHard;
    /**
     * Game length in the 1024-per-second units of elapsed: 307200 in mode 0 shows 5:00, and 430080
     * in mode 1 shows 7:00.
     */
    public int timeLimit;
    /**
     * Game time so far, summed from frameDelta and clamped to timeLimit; saved with the game.
     */
    public int elapsed;
    /**
     * Bar fill width drawn by the previous paint, so an incremental paint fills only the strip
     * between it and the new width.
     */
    public int lastBarWidth;
    /**
     * Kept from 0 to 1024 by addEnergy. It drains with time and grows with hits on the opponent,
     * and at 0 playLoop starts checking the end conditions.
     */
    public int energy;
    /**
     * Room for seven; addEnemy ignores any beyond that, and clearEnemies nulls the used slots.
     */
    public Sprite[] enemies;
    public int enemyCount;
    /**
     * Point lists read from resource entry 13; entries 0 and 1 are walks for the player and 2 and
     * 3 for the opponent, started with setPath and mode 7.
     */
    public short[][] paths;
    /**
     * Strip image for the HUD and background tiles; paint cuts 16-pixel squares from it by
     * clipping and offsetting.
     */
    public Image tileset;
    public Image opponentThrowImage;
    public Image playerThrowImage;
    /**
     * Shared counter whose meaning depends on the screen: shake strength on the splash, page
     * number in the story, scroll phase in the credits and, on the help screen, the index paint
     * reached in overlayText.
     */
    public int animFrame;
    /**
     * Text for the current screen, where 'N' starts a new line and 'R' ends a page; null when
     * nothing is shown.
     */
    public String overlayText;
    /**
     * Fixed pool of six projectile sprites: the first spriteCount entries are live, the rest are
     * free, and removeSprite keeps that split by swapping.
     */
    public Sprite[] sprites;
    public int spriteCount;
    public int helpPagesShown;
    public final int[] helpTextIds;
    /**
     * While set, paint draws overlayText in a banner over the game screen; showHelpPage sets and
     * clears it around a key wait.
     */
    public boolean showingOverlay;
    /**
     * The one impact icon, reused while its type in auxA stays the same. playLoop takes it off the
     * viewport once its seqIndex is -1 and marks it -2, which updateMiniGame treats as free to
     * show again.
     */
    public Sprite hitIcon;
    /**
     * Cleared at the start of each player state-6 step and set by showHintAt, so the marker stays
     * visible only while the player stands on a hint tile.
     */
    public boolean showHint;
    public boolean running;
    /**
     * Set when playLoop starts and cleared only when a game ends by its end conditions, so leaving
     * through the pause menu keeps it for continue; saveState writes the game fields only while it
     * is set.
     */
    public boolean inGame;
    /**
     * Map id last passed to startLevel; interactWithTile and updateOpponentBehavior branch on it,
     * and saveState stores it.
     */
    public int currentScreen;
    /**
     * Left edges of a 4 by 4 grid that startLevel lays over maps 119 and 124; with rowY, colWidth
     * and rowHeight, behaviour 2 uses it to steer away from its target's cell.
     */
    public int[] columnX;
    public int[] rowY;
    public int colWidth;
    public int rowHeight;
    public final int[] spawnPoints;
    /**
     * Mini-game slot positions: slotX[row][column] with row 0 for the player and row 1 for the
     * opponent, and slotY[row]. Null outside the mini-game.
     */
    public short[][] slotX;
    public short[] slotY;
    /**
     * Mini-game throw destinations: entries 0 to 2 for the player's columns and 3 to 5 for the
     * opponent's.
     */
    public short[][] throwTargets;
    public boolean inMiniGame;
    /**
     * Set when the player's throw action is accepted; the projectile is created only once the
     * animation reaches frame 2, then the flag clears.
     */
    public boolean wantsToFire;
    public boolean inFight;
    /**
     * Event codes sent from updateSprite to handleEvent: NEAR within 50, CLOSE within 19
     * (Manhattan distance to the parent), WAIT_OVER after a wait and STRIKE during an attack.
     */
    public static int EVENT_NEAR = 3;
    public static int EVENT_CLOSE = 4;
    public static int EVENT_WAIT_OVER = 5;
    public static int EVENT_STRIKE = 6;
    /**
     * Mode passed to nudgeCamera: 1 for direction-led scrolling whenever the alert level is below
     * 3, 0 for plain margin scrolling.
     */
    public int cameraMode;
    /**
     * Time of the last frame from GameEngine.elapsedMillis, capped at 500 so a stall does not move
     * everything a long way at once.
     */
    public int frameDelta;
    /**
     * Time not yet turned into energy drain; only the part below 64 is kept between frames.
     */
    public int timeAccumulator;
    /**
     * When false the opponent is hidden and playLoop skips its updates; startLevel turns it on
     * only for maps 119 and 124.
     */
    public boolean followEnabled;
    public final int[][] moveTable;
    /**
     * Four characters M:SS drawn in the HUD; updateTimeDisplay rewrites indices 0, 2 and 3.
     */
    public byte[] timeText;
    public boolean timeDirty;
    /**
     * Set by recordKill once the multiplier passes 1; the next addScore multiplies its points and
     * clears it.
     */
    public boolean comboPending;
    public int multiplier;
    public int recentIndex;
    /**
     * Ring of the last five distinct kill ids; recordKill raises the multiplier only for ids not
     * in it.
     */
    public int[] recentKills;
    public String comboText;
    /**
     * Hit-immunity countdowns. While at or above 0, playLoop lowers them by frameDelta and blinks
     * the sprite; hitPlayer needs the player timer at 0 or below.
     */
    public int playerBlinkTimer;
    public int opponentBlinkTimer;
    public int flashTimer;
    /**
     * Colour of the empty part of the energy bar; playLoop switches it between two values to flash
     * low energy and sets needsRedraw whenever it changes.
     */
    public int fillColor;
    /**
     * Time counted while energy is 0 and the opponent is hidden or outside the map; past 3000 on
     * maps other than 119 it ends the game.
     */
    public int idleTimer;
    public boolean firstRun;
    /**
     * Reused timer: the title text blink cycle in run, the visible time on the game-over screen,
     * and in showResult a flag set to 1 for a new high score.
     */
    public int overlayTimer;
    /**
     * Screen id last passed to setScreen and the case paint draws; -1 until the first call, so
     * that call always takes effect.
     */
    public int lastScreen;
    public Image screenImage;
    /**
     * Makes paint clear the whole screen once before drawing; setScreen sets it on each screen
     * change.
     */
    public boolean repaintNeeded;
    /**
     * Index into overlayText where the next page starts, or on the credits screen the y of the
     * first text line.
     */
    public int textPos;
    /**
     * 0 for no popup, otherwise the style passed to showPopup; style 2 also draws a banner behind
     * the line.
     */
    public int popupState;
    public String popupText;
    /**
     * Two strings shown by popup lines of the form "#0" and "#1"; showHelp and showResult also
     * reuse them for their own text.
     */
    public String[] labelLines;
    /**
     * Centre of the popup line; the mode menu reuses the main menu's position.
     */
    public int popupX;
    public int popupY;
    public int popupSelection;
    public int popupItemCount;

    /**
     * Sets fields only; viewport, level, player and the other sprites stay null until run creates
     * them.
     */
    public GameCanvas2() {
        this.enemies = new Sprite[7];
        this.sprites = new Sprite[6];
        this.spriteCount = 0;
        this.helpPagesShown = 0;
        // Text ids for the one-time help pages. The index is also the bit used in helpPagesShown,
        // so there are ten pages for a 32-bit mask.
        this.helpTextIds = new int[] { 44, 52, 49, 51, 46, 47, 50, 43, 45, 48 };
        this.showingOverlay = false;
        this.inGame = false;
        this.currentScreen = 0;
        this.columnX = new int[] { 0, 0, 0, 0 };
        this.rowY = new int[] { 0, 0, 0, 0 };
        this.spawnPoints = new int[] { 50, 200, 120, 220, 170, 150, 180, 190 };
        this.inMiniGame = false;
        this.inFight = false;
        // Rows are alert levels 0 to 3 from getAlertLevel and columns are opponent behaviours 0 to
        // 5; each entry is the mode updateOpponentBehavior applies, with -1 for none.
        this.moveTable = new int[][] { { 5, 5, 5, -1, -1, 5 }, { 2, 2, -1, -1, -1, 1 }, { 2, 2, -1, -1, -1, 1 }, { -1, -1, 1, -1, -1, 1 } };
        // Starts as "0:00"; paint builds the HUD time String from these bytes.
        this.timeText = new byte[] { '0', ':', '0', '0' };
        this.recentKills = new int[] { 0, 0, 0, 0, 0 };
        this.comboText = "";
        this.playerBlinkTimer = 0;
        this.opponentBlinkTimer = 0;
        this.flashTimer = 0;
        this.fillColor = 5921370;
        this.idleTimer = 0;
        this.firstRun = true;
        this.lastScreen = -1;
        this.repaintNeeded = true;
        this.popupState = 0;
    }

    /**
     * Stops the aimer from tracking anything; clampToViewport dereferences aimer.parent, so it
     * needs selectSprite to have set one.
     */
    private void clearSelection() {
        this.aimer.parent = null;
    }

    /**
     * Points the aimer at parent and restarts its first sequence.
     */
    private void selectSprite(final Sprite parent) {
        this.aimer.setSequence(0);
        this.aimer.parent = parent;
    }

    /**
     * For each side where the parent's drawn frame lies wholly outside the view, moves the aimer 5
     * pixels inside that edge, keeping the parent's coordinate on the other axis. Example: scrollX
     * 100 and a parent at drawX 40 with width 20 give 60 < 100, so the aimer goes to x 105.
     * Returns whether the aimer is shown.
     */
    private boolean clampToViewport() {
        final Sprite parent = this.aimer.parent;
        int posX = parent.posX;
        int posY = parent.posY;
        boolean offScreen = false;
        if (parent.drawX + parent.frameWidth < this.viewport.scrollX) {
            posX = this.viewport.scrollX + 5;
            offScreen = true;
        }
        if (parent.drawY + parent.frameHeight < this.viewport.scrollY) {
            posY = this.viewport.scrollY + this.aimer.frameHeight + 5;
            offScreen = true;
        }
        if (parent.drawX > this.viewport.scrollX + GameEngine.screenWidth) {
            posX = this.viewport.scrollX + GameEngine.screenWidth - 5 - this.aimer.frameWidth;
            offScreen = true;
        }
        if (parent.drawY > this.viewport.scrollY + GameEngine.screenHeight) {
            posY = this.viewport.scrollY + GameEngine.screenHeight - 5 - this.aimer.frameHeight;
            offScreen = true;
        }
        if (offScreen) {
            this.aimer.setVisible(true);
            this.aimer.setPosition(posX, posY);
        }
        else if (this.aimer.visible) {
            this.aimer.setVisible(false);
        }
        return offScreen;
    }

    /**
     * Nulls the used slots so removed enemies are no longer referenced.
     */
    private void clearEnemies() {
        for (int i = 0; i < this.enemyCount; ++i) {
            this.enemies[i] = null;
        }
        this.enemyCount = 0;
    }

    private void addEnemy(final Sprite sprite) {
        if (this.enemyCount < 7) {
            this.enemies[this.enemyCount++] = sprite;
        }
    }

    /**
     * Builds an enemy from data id and image id id + 1, sharing the enemy animation tables and
     * starting in mode 4 at speed 7. auxD keeps id, which updateEnemies reads as the enemy kind.
     * An id of -1 gives null.
     */
    private Sprite spawnSprite(final int id) {
        Sprite sprite = null;
        if (id != -1) {
            sprite = Sprite.create(id, id + 1);
            sprite.frameLists = this.enemyFrameLists;
            sprite.transitions = this.enemyTransitions;
            sprite.setVisible(true);
            sprite.setSequence(0);
            sprite.setMode(4);
            sprite.speed = 7;
            // Collision width equals the frame width, truncated to a byte.
            sprite.containerWidth = (byte) sprite.frameWidth;
            sprite.auxD = (short) id;
        }
        return sprite;
    }

    private void resetHelpPages() {
        this.helpPagesShown = 0;
    }

    /**
     * Each help page is shown at most once per game; its helpPagesShown bit is saved with the game
     * and cleared by resetHelpPages. The page shows only while GameEngine.hintsEnabled is set.
     */
    private void showHelpPage(final int index) {
        if (GameEngine.hintsEnabled && !GameEngine.testBit(this.helpPagesShown, index)) {
            this.showingOverlay = true;
            this.overlayText = ResourceReader.readString(this.helpTextIds[index]);
            this.repaintAndWait();
            this.helpPagesShown = GameEngine.setBit(this.helpPagesShown, index, true);
            this.waitForKey(32767, 0);
            this.showingOverlay = false;
            this.overlayText = null;
            this.needsRedraw = true;
            this.viewport._redraw = true;
            this.repaintAndWait();
            GameEngine.clearKeys();
        }
    }

    /**
     * Shows the impact icon of type 2 to 5 at x, y and ignores other types. The existing icon is
     * taken off the viewport first and reused when its type matches; types 3 and 5 share resources
     * 81 and 82.
     */
    private void spawnIcon(final int type, final int x, final int y) {
        if (type < 2 || type > 5) {
            return;
        }
        if (this.hitIcon != null) {
            this.viewport.removeSprite(this.hitIcon);
            if (this.hitIcon.auxA != type) {
                this.hitIcon = null;
            }
        }
        if (this.hitIcon == null) {
            switch (type) {
                case 2:
                    this.hitIcon = Sprite.create(79, 80);
                    break;
                case 3:
                case 5:
                    this.hitIcon = Sprite.create(81, 82);
                    break;
                case 4:
                    this.hitIcon = Sprite.create(81, 83);
                    break;
            }
        }
        // Sound 2 plays for every icon shown.
        GameEngine.playSound(2);
        this.hitIcon.auxA = (short) type;
        this.hitIcon.setSequence(0);
        this.hitIcon.setVisible(true);
        this.hitIcon.setPosition(x, y);
        this.viewport.addSprite(this.hitIcon);
    }

    /**
     * Fills the pool once at startup: each slot copies the template and then has frameX replaced
     * by its own two-element array.
     */
    private void initSprites() throws Exception {
        this.projectileTemplate = new Sprite();
        GameEngine.resources.seekEntry(84);
        this.projectileTemplate.load(GameEngine.resources);
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = new Sprite();
            this.sprites[i].copyFrom(this.projectileTemplate);
            this.sprites[i].frameX = new short[] { 0, 0 };
        }
    }

    /**
     * removeSprite swaps the last live sprite into slot 0, so removing slot 0 repeatedly empties
     * the pool.
     */
    private void clearSprites() {
        while (this.spriteCount > 0) {
            this.removeSprite(this.sprites[0]);
        }
    }

    /**
     * Takes the next free pool slot without checking for room, so callers such as updateMiniGame
     * test hasSpaceFor first. It shares the source's animation tables, and when no image is given
     * reuses one from a live sprite with the same palette[0] before loading one from the table.
     * auxD ends up as the image id, which recordKill uses to tell kinds apart.
     */
    private Sprite cloneSprite(final Sprite sprite, Image image) {
        final Sprite clone = this.sprites[this.spriteCount];
        clone.palette = sprite.palette;
        clone.frameLists = sprite.frameLists;
        clone.transitions = sprite.transitions;
        clone.durations = sprite.durations;
        clone.seqHeaders = sprite.seqHeaders;
        if (image == null) {
            for (int i = 0; i < this.spriteCount; ++i) {
                if (this.sprites[i].palette[0] == sprite.palette[0]) {
                    image = this.sprites[i].image;
                    clone.auxD = this.sprites[i].auxD;
                    break;
                }
            }
            if (image == null) {
                // Indexed by palette[0]; example: palette[0] 2 loads image 75 and stores 75 in
                // auxD.
                final byte[] imageIds = { 72, 63, 75, 66, 69, 78 };
                final byte imageId = imageIds[sprite.palette[0]];
                image = GameEngine.resources.tryLoadImage(imageId);
                clone.auxD = imageId;
            }
        }
        clone.setImage(image);
        this.viewport.addSprite(clone);
        ++this.spriteCount;
        return clone;
    }

    /**
     * True when more than count slots are free, so hasSpaceFor(0) needs one free slot and
     * hasSpaceFor(1) two. Example: six slots with four live leave two, so hasSpaceFor(1) is true
     * and hasSpaceFor(2) false.
     */
    private boolean hasSpaceFor(final int count) {
        return this.sprites.length - this.spriteCount > count;
    }

    /**
     * Takes a live pool sprite off the viewport and out of the live range by swapping it with the
     * last live entry, then marks it empty with frameIndex and seqIndex -1 and no image. Palette
     * and position stay, so showImpact can still read them afterwards. Returns false when the
     * sprite is not live.
     */
    private boolean removeSprite(final Sprite sprite) {
        boolean removed = false;
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i] == sprite) {
                this.viewport.removeSprite(sprite);
                --this.spriteCount;
                if (i != this.spriteCount) {
                    this.sprites[i] = this.sprites[this.spriteCount];
                    this.sprites[this.spriteCount] = sprite;
                }
                sprite.frameIndex = -1;
                sprite.seqIndex = -1;
                sprite.image = null;
                removed = true;
                break;
            }
        }
        return removed;
    }

    private void detachChild(final Sprite sprite) {
        if (sprite.child != null) {
            this.viewport.removeSprite(sprite.child);
            sprite.child = null;
        }
    }

    /**
     * cause is 0 for tile, mini-game and vehicle crashes, 1 for enemy contact and 2 for strikes
     * and a lost fight. The player's palette[0] decides whether it counts: forms 0 and 2 always,
     * form 1 only for cause 0. A counted hit also needs the blink timer run out and action 6
     * accepted.
     */
    private void hitPlayer(final int cause) {
        boolean drop = false;
        if (this.player.palette[0] == 0) {
            drop = true;
        }
        else if (this.player.palette[0] == 1 && cause == 0) {
            drop = true;
        }
        else if (this.player.palette[0] == 2) {
            drop = true;
        }
        if (drop && this.playerBlinkTimer <= 0 && this.player.tryAction(6)) {
            // A non-default form is swapped back to defaultPlayer at the same place, flip and
            // sequence, and action 6 is repeated on the new sprite.
            if (this.player.palette != null && this.player.palette[0] != 0) {
                final int seqIndex = this.player.seqIndex;
                this.detachChild(this.player);
                this.viewport.removeSprite(this.player);
                this.defaultPlayer.setPosition(this.player.posX, this.player.posY);
                this.defaultPlayer.setFlip(this.player.flip);
                this.player = this.defaultPlayer;
                this.viewport.addSprite(this.player);
                this.player.setSequence(seqIndex);
                this.player.setVisible(true);
                this.player.tryAction(6);
                this.opponent.parent = this.player;
                GameEngine.collectGarbage();
            }
            // Any carried item is removed without being thrown.
            if (this.player.child != null) {
                this.viewport.removeSprite(this.player.child);
                this.player.child = null;
            }
            // Only strikes and a lost fight cost energy, start a 4000 immunity period and end the
            // combo.
            if (cause == 2) {
                GameEngine.playSound(1);
                this.playerBlinkTimer = 4000;
                this.addEnergy(-200);
                this.resetCombo();
            }
            if (cause == 0 || cause == 2) {
                GameEngine.vibrate(170);
            }
        }
    }

    /**
     * An item is only attached to a player without a child and in a basic sequence (seqIndex below
     * 8). The child is set before setFacing so the +8 sequence offset applies.
     */
    private boolean attachItem(final int dataId, final int imageId) {
        if (this.player.child == null && this.player.seqIndex < 8) {
            final Sprite item = Sprite.create(dataId, imageId);
            this.viewport.addSprite(item);
            item.seqIndex = -1;
            this.player.child = item;
            this.setFacing(this.player, this.player.seqIndex, false);
            this.player.syncChild();
            return true;
        }
        return false;
    }

    /**
     * Example: a sprite at 10, 20 and the point 13, 16 give 3 + 4 = 7.
     */
    private static int manhattanDistance(final Sprite sprite, final int x, final int y) {
        return GameEngine.abs(sprite.posX - x) + GameEngine.abs(sprite.posY - y);
    }

    private int distanceBetween(final Sprite sprite, final Sprite sprite2) {
        return manhattanDistance(sprite, sprite2.posX, sprite2.posY);
    }

    /**
     * Sequence = direction%4, plus 8 with a child and 4 when standing. Example: direction 2 with a
     * child and standing gives sequence 14. Non-default player forms keep their own sequences.
     */
    private void setFacing(final Sprite sprite, final int direction, final boolean standing) {
        int sequence = direction % 4;
        if (sprite.child != null) {
            sequence += 8;
        }
        if (standing) {
            sequence += 4;
        }
        if (sprite == this.player && this.player.palette[0] != 0) {
            return;
        }
        sprite.setSequence(sequence);
    }

    /**
     * Works only while the player carries nothing. The marker is placed only when currently
     * hidden, so standing on the tile does not restart its animation each frame; its y is offset
     * by its elevation.
     */
    private void showHintAt(final int posX, final int posY) {
        if (this.player.child == null) {
            if (!this.hintMarker.visible) {
                this.hintMarker.setSequence(0);
                this.hintMarker.setPosition(posX, posY + this.hintMarker.elevation);
            }
            this.showHint = true;
        }
    }

    /**
     * Decides whether a tile of the given type blocks a sprite whose base line sits at offsetY
     * inside the 16 by 16 tile and covers offsetX to offsetX + span. Type 1 is solid, 2 and 6
     * block a base line in the top 6 or 9 rows, 7 the left half, 3, 4, 5 and 8 diagonal edges, and
     * 9 and 10 act like 5 and 7 only for elevation below 3. Other types never block. Example for
     * type 3: offsetX 4, span 10, offsetY 12 give 14 > 12, so it blocks.
     */
    private static boolean tileBlocks(final int offsetY, final int offsetX, final int span, final int type, final int elevation) {
        switch (type) {
            case 1: {
                return true;
            }
            case 2: {
                if (offsetY <= 5) {
                    return true;
                }
                break;
            }
            case 3: {
                if (offsetX + span > offsetY) {
                    return true;
                }
                break;
            }
            case 4: {
                if (16 - offsetX > offsetY) {
                    return true;
                }
                break;
            }
            case 5: {
                if (offsetX + span >= offsetY - 8) {
                    return true;
                }
                break;
            }
            case 6: {
                if (offsetY <= 8) {
                    return true;
                }
                break;
            }
            case 7: {
                if (offsetX < 8) {
                    return true;
                }
                break;
            }
            case 8: {
                if (16 - offsetX >= offsetY - 8) {
                    return true;
                }
                break;
            }
            case 9: {
                if (elevation < 3 && offsetX + span >= offsetY - 8) {
                    return true;
                }
                break;
            }
            case 10: {
                if (elevation < 3 && offsetX < 8) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Returns element 5 of the first cell, scanning left to right across containerWidth on the
     * sprite's base row, that has one; -1 when off the map or no cell has one. Example: posX 30
     * with width 17 gives offset 14 and (14 + 17) / 16 = 1 extra column, so columns 1 and 2 are
     * checked.
     */
    private static short tileAt(final Sprite sprite, final TileMap tileMap) {
        final byte containerWidth = sprite.containerWidth;
        final int posX = sprite.posX;
        final int posY = sprite.posY;
        int column = posX / 16;
        final int row = posY / 16;
        final int extraColumns = (posX % 16 + containerWidth) / 16;
        if (column < 0 || row < 0 || row >= tileMap.mapCells.length || column + extraColumns >= tileMap.mapCells[row].length) {
            return -1;
        }
        for (int i = 0; i <= extraColumns; ++i) {
            if (tileMap.mapCells[row][column].length > 5) {
                return tileMap.mapCells[row][column][5];
            }
            ++column;
        }
        return -1;
    }

    /**
     * Tests only the tile row holding posY, across every column the sprite's width covers; leaving
     * the map counts as a collision. Tile types come from tileImageData indexed by the cell's
     * first two values.
     */
    private boolean collidesWithMap(final Sprite sprite, final TileMap tileMap) {
        int remaining = sprite.containerWidth;
        final int posX = sprite.posX;
        final int posY = sprite.posY;
        int column = posX / 16;
        final int row = posY / 16;
        int offsetX = posX % 16;
        final int offsetY = posY % 16;
        final int extraColumns = (offsetX + remaining) / 16;
        if (posX < 0 || posY < 0 || row >= tileMap.mapCells.length || column + extraColumns >= tileMap.mapCells[row].length) {
            return true;
        }
        for (int i = 0; i <= extraColumns; ++i) {
            // width of the sprite that falls into the current tile column
            final int span = (offsetX + remaining > 16) ? (16 - offsetX) : remaining;
            // Example: posX 30 and width 17 give span 2 in the first column and then span 15 with
            // offsetX reset to 0.
            remaining -= span;
            if (tileBlocks(offsetY, offsetX, span, tileMap.tileImageData[tileMap.mapCells[row][column][0]][tileMap.mapCells[row][column][1]], sprite.elevation)) {
                return true;
            }
            ++column;
            offsetX = 0;
        }
        return false;
    }

    /**
     * Two-part hit test. First the posY values must be close: with above 10 and below 0, sprite's
     * posY may be up to 10 more than sprite2's but not less. Then sprite's elevation must not
     * exceed sprite2's frameHeight, and their drawn x ranges must overlap.
     */
    private static boolean overlaps(final Sprite sprite, final Sprite sprite2, final int above, final int below) {
        if (sprite.posY > sprite2.posY) {
            if (sprite.posY - sprite2.posY > above) {
                return false;
            }
        }
        else if (sprite2.posY - sprite.posY > below) {
            return false;
        }
        if (sprite.elevation > sprite2.frameHeight) {
            return false;
        }
        if (sprite.drawX < sprite2.drawX) {
            return sprite.drawX + sprite.frameWidth > sprite2.drawX;
        }
        return sprite2.drawX + sprite2.frameWidth > sprite.drawX;
    }

    /**
     * Centres the player's frame horizontally and sets y = posY - (frameHeight + clipHeight) / 2.
     * Example: drawX 200, frame width 20 and clip width 176 give scroll x 200 + (20 - 176 >> 1) =
     * 122.
     */
    private void centerCamera() {
        this.viewport.setScroll(this.player.drawX + (this.player.frameWidth - Viewport.g_clipWidth >> 1), this.player.posY - (this.player.frameHeight + Viewport.g_clipHeight >> 1));
    }

    /**
     * Clears per-level state and frees both map tile images before loading, so the old and new
     * images are not held together. Loads the shared tiles, then the map, then the map's own tiles
     * at mapId + 2, resets the viewport's sprites and adds player, opponent, hint marker, aimer
     * and any carried item. Any exception is swallowed; currentScreen is still set and the result
     * is always true.
     */
    private boolean startLevel(final int mapId, final int tilesId) {
        try {
            this.playerBlinkTimer = 0;
            this.opponentBlinkTimer = 0;
            this.player.setVisible(true);
            this.opponent.setVisible(true);
            this.clearSelection();
            this.clearEnemies();
            this.hitIcon = null;
            this.pickup = null;
            this.level.tileImages[2] = null;
            this.level.tileImages[1] = null;
            GameEngine.collectGarbage();
            this.level.loadTileImage(tilesId, 2, false);
            this.level.loadMap(mapId);
            this.level.loadTileImage(mapId + 2, 1, true);
            this.viewport.updateBounds();
            this.viewport.initSprites();
            this.clearSprites();
            this.viewport.addSprite(this.player);
            this.viewport.addSprite(this.opponent);
            this.viewport.addSprite(this.hintMarker);
            this.viewport.addSprite(this.aimer);
            if (this.player.child != null) {
                this.viewport.addSprite(this.player.child);
            }
            this.repaintNeeded = true;
            boolean follow;
            if (mapId != 119 && mapId != 124) {
                if (mapId == 130) {
                    this.pickup = Sprite.create(84, 128);
                    this.viewport.addSprite(this.pickup);
                    this.pickup.setSequence(0);
                    this.pickup.setVisible(true);
                    this.pickup.setPosition(2, 103);
                }
                follow = false;
            }
            else {
                // Maps 119 and 124 get random enemies: a type is kept only when greater than the
                // last kept one, so types ascend and each appears at most once. Example: drawn
                // types 2, 1, 4 spawn sprites 97 and 101 and skip 1.
                final int count = GameEngine.randomRange(0, 7, true);
                int lastType = -1;
                for (int i = 0; i < count; ++i) {
                    final int type = GameEngine.randomRange(0, 6, true);
                    if (type > lastType) {
                        final Sprite enemy = this.spawnSprite(93 + type * 2);
                        if (enemy != null) {
                            this.viewport.addSprite(enemy);
                            this.addEnemy(enemy);
                        }
                        lastType = type;
                    }
                }
                if (mapId == 119) {
                    int slot = 0;
                    // spawnPoints holds x,y pairs. With 8 values there are four spots, and a
                    // fifth enemy wraps to the first spot.
                    GameEngine.shufflePairs(this.spawnPoints, 10);
                    for (int i = 0; i < this.enemyCount; ++i) {
                        this.enemies[i].setPosition(this.spawnPoints[slot], this.spawnPoints[slot + 1]);
                        slot += 2;
                        slot %= this.spawnPoints.length;
                    }
                }
                else {
                    // On map 124 every enemy starts at the same spot, and the pickup appears only
                    // if the player is not already in behaviour 50.
                    for (int i = 0; i < this.enemyCount; ++i) {
                        this.enemies[i].setPosition(250, 180);
                    }
                    if (this.player.behavior != 50) {
                        this.pickup = Sprite.create(84, 85);
                        this.viewport.addSprite(this.pickup);
                        this.pickup.setSequence(0);
                        this.pickup.setVisible(true);
                        this.pickup.containerWidth = 23;
                        this.pickup.setPosition(24, 215);
                    }
                }
                // Four grid lines each way: columns at 35 + 111k, and rows from 125 down with
                // height (mapHeight - 125) / 3. Example: map height 245 gives row height 40 and
                // rows at 125, 165, 205 and 245.
                final int worldHeight = this.viewport._mapHeight;
                this.colWidth = 111;
                this.rowHeight = (worldHeight - 125) / 3;
                for (int k = 0; k < 4; ++k) {
                    this.columnX[k] = 35 + k * this.colWidth;
                    this.rowY[k] = 125 + k * this.rowHeight;
                }
                // The aimer tracks the opponent, which is shown and updated only on these two
                // maps.
                this.selectSprite(this.opponent);
                follow = true;
            }
            this.setFollowEnabled(follow);
            this.needsRedraw = true;
            this.centerCamera();
        }
        catch (Exception ex) {}
        this.currentScreen = mapId;
        return true;
    }

    /**
     * Performs one action code for a sprite and reports whether the code was known; tryMove relies
     * on false for unknown codes. Codes come from seqHeader[3] of the current sequence or from
     * callers.
     */
    public final boolean handleSpriteAction(final Sprite sprite, final int action) {
        boolean handled = true;
        switch (action) {
            case 1:
            case 2:
            case 3:
            case 4: {
                // Codes 1 to 4 step in direction code - 1, matching the codes quadrantOf returns.
                sprite.moveDirection(action - 1);
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8: {
                // Codes 5 to 8 release the carried item as a pool sprite: palette[1] 0 leaves it
                // on the ground, removes the child and sets mode 6, while palette[1] 1 launches it
                // with speed palette[2] and a start height of 17 or 25.
                if (sprite.child != null) {
                    final Sprite projectile = this.cloneSprite(sprite.child, null);
                    if (projectile.palette[1] == 0) {
                        projectile.setSequence((sprite.flip == 0) ? 0 : 1);
                        projectile.containerWidth = (byte) projectile.palette[2];
                        this.viewport.removeSprite(sprite.child);
                        sprite.child = null;
                        sprite.setMode(6);
                        projectile.elevation = -2;
                    }
                    else if (projectile.palette[1] == 1) {
                        projectile.auxA = projectile.palette[3];
                        projectile.setSequence(sprite.seqIndex % 4);
                        projectile.speed = projectile.palette[2];
                        if (projectile.palette[0] == 5) {
                            projectile.elevation = 17;
                            this.player.auxC--;
                            if (this.player.auxC < 0) {
                                this.viewport.removeSprite(sprite.child);
                                sprite.child = null;
                            }
                            this.setFacing(sprite, sprite.seqIndex, true);
                        }
                        else {
                            projectile.elevation = 25;
                            // Switches to the standing variant of the current sequence, as
                            // setFacing adds 4 for standing.
                            sprite.setSequence(sprite.seqIndex + 4);
                        }
                        if (projectile.speed < 0) {
                            projectile.speed = 255 - projectile.speed;
                        }
                    }
                    projectile.setPosition(sprite.posX, sprite.posY);
                    projectile.setVisible(true);
                }
                break;
            }
            case 9: {
                this.viewport.removeSprite(sprite.child);
                sprite.child = null;
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13: {
                // Codes 10 to 13 move with a falling height: auxA grows by one each step and is
                // taken off the elevation, so the fall speeds up. Example from height 25 with auxA
                // 0: 24, 22, 19, 15, 10, 4, then 0, which updateProjectiles treats as landed.
                ++sprite.auxA;
                sprite.elevation -= sprite.auxA;
                if (sprite.elevation < 0) {
                    sprite.elevation = 0;
                }
                sprite.moveDirection(action - 10);
                break;
            }
            case 14: {
                if (sprite.child != null) {
                    this.viewport.removeSprite(sprite.child);
                    sprite.child = null;
                }
                // Code 14 removes any item and returns to the default mode.
                sprite.setMode(sprite.defaultMode);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Runs the effect of trigger value tile on the current map. button is 0 for plain contact and
     * 1 when fire was pressed but the player's action 8 was refused. Returns 1 only when a
     * scripted walk starts on map 119, which stops updateSprite's state 6 from undoing the move
     * that reached the tile.
     */
    private int interactWithTile(final int tile, final int button) {
        int result = 0;
        if (this.currentScreen == 119) {
            if (button == 0) {
                switch (tile) {
                    case 0:
                        result = 1;
                        // Tiles 0 and 1 walk the player along a path in mode 7 and then back to
                        // its behaviour; tile 1 only while energy remains.
                        this.player.setPath(this.paths[1]);
                        this.player.queueMode(7, this.player.behavior);
                        break;
                    case 1:
                        if (this.energy > 0) {
                            result = 1;
                            this.player.setPath(this.paths[0]);
                            this.player.queueMode(7, this.player.behavior);
                        }
                        break;
                    case 2:
                        this.showHintAt(116, 90);
                        break;
                    case 3:
                        this.showHintAt(250, 66);
                        break;
                    // Exit to map 124. The width of map 119 is read before startLevel replaces it,
                    // and the opponent is shifted by it so its position relative to the player
                    // carries over.
                    case 4: {
                        this.player.setPosition(17, 150);
                        this.setFacing(this.player, 0, false);
                        final int width = this.level.getWidth();
                        this.startLevel(124, 123);
                        this.opponent.translate(-width, 0);
                        // An opponent still left of the new map walks in along paths[2] when
                        // energy remains; otherwise it is moved to 250, 220 if it would sit in a
                        // wall and resumes its default mode.
                        if (this.opponent.posX < 0) {
                            if (this.energy > 0) {
                                this.opponent.setSequence(0);
                                this.opponent.setPath(this.paths[2]);
                                this.opponent.queueMode(7, this.opponent.defaultMode);
                            }
                        }
                        else {
                            if (this.collidesWithMap(this.opponent, this.level)) {
                                this.opponent.setPosition(250, 220);
                            }
                            this.opponent.setMode(this.opponent.defaultMode);
                        }
                        // Each map change is saved, so a restart resumes on this map.
                        this.saveState();
                        break;
                    }
                    case 6:
                        this.showHintAt(311, 90);
                        break;
                    case 8:
                        if (this.hasSpaceFor(1)) {
                            this.showHintAt(185, 207);
                        }
                        break;
                    case 9:
                        this.showHintAt(372, 174);
                        break;
                    case 10:
                        if (!this.inMiniGame) {
                            this.setInMiniGame(true);
                            this.showHelpPage(7);
                        }
                        break;
                }
            }
            if (button == 1) {
                switch (tile) {
                    case 2:
                        // Pick-ups are offered only while the pool has room, since releasing an
                        // item later takes a pool slot.
                        if (this.hasSpaceFor(0) && this.attachItem(73, 74)) {
                            this.showHelpPage(0);
                        }
                        break;
                    case 3:
                    case 6: {
                        int dataId;
                        int imageId;
                        // Tiles 3 and 6 lead to maps 130 and 134. A guard that chases the player
                        // is created, the aimer tracks it and its speed grows with difficulty.
                        // Example: tile 3 at difficulty 2 gives 44 + 8 = 52.
                        if (tile == 3) {
                            this.startLevel(130, 129);
                            dataId = 105;
                            imageId = 106;
                        }
                        else {
                            this.startLevel(134, 129);
                            dataId = 107;
                            imageId = 108;
                        }
                        final Sprite guard = Sprite.create(dataId, imageId);
                        this.selectSprite(guard);
                        this.player.setPosition(128, this.viewport._mapHeight - 17);
                        this.setFacing(this.player, 3, true);
                        guard.setSequence(0);
                        guard.setVisible(true);
                        guard.setMode(1);
                        guard.parent = this.player;
                        if (tile == 3) {
                            guard.containerWidth = 20;
                        }
                        else {
                            guard.containerWidth = 15;
                        }
                        this.viewport.addSprite(guard);
                        this.centerCamera();
                        final int bonusSpeed = this.difficulty * 4;
                        int baseSpeed;
                        if (tile == 3) {
                            guard.setPosition(34, 70);
                            baseSpeed = 44;
                        }
                        else {
                            guard.setPosition(128, 95);
                            baseSpeed = 40;
                        }
                        guard.speed = baseSpeed + bonusSpeed;
                        this.addEnemy(guard);
                        break;
                    }
                    case 8:
                        if (this.hasSpaceFor(1) && this.attachItem(70, 71)) {
                            this.showHelpPage(4);
                        }
                        break;
                    case 9:
                        // Tile 9 swaps the player for a mode-65 sprite loaded from entry 92 that
                        // reuses the player's frames and image and carries a new child from data
                        // 90 and image 91. auxD 91 is the id recordKill gets for hits made in this
                        // form.
                        try {
                            this.detachChild(this.player);
                            this.viewport.removeSprite(this.player);
                            final Sprite ball = Sprite.create(90, 91);
                            ball.setVisible(true);
                            final Sprite carrier = new Sprite();
                            this.playerBlinkTimer = 0;
                            GameEngine.resources.seekEntry(92);
                            carrier.load(GameEngine.resources);
                            carrier.frameX = this.player.frameX;
                            carrier.seqHeaders = this.player.seqHeaders;
                            carrier.frameY = this.player.frameY;
                            carrier.offsets = this.player.offsets;
                            carrier.setImage(this.player.image);
                            carrier.setVisible(true);
                            carrier.setMode(65);
                            carrier.child = ball;
                            carrier.speed = this.player.speed;
                            carrier.containerWidth = this.player.containerWidth;
                            carrier.setSequence(1);
                            carrier.setPosition(this.player.posX, this.player.posY);
                            this.viewport.addSprite(carrier);
                            this.viewport.addSprite(ball);
                            carrier.syncChild();
                            this.player = carrier;
                            this.opponent.parent = this.player;
                            this.showHelpPage(8);
                            this.player.auxD = 91;
                        }
                        catch (Exception ex) {
                        }
                        break;
                }
            }
        }
        else if (this.currentScreen == 124) {
            if (button == 0) {
                switch (tile) {
                    case 0: {
                        // Exit back to map 119: the opponent is shifted by the new map's width,
                        // and if that puts it past the right edge it walks in along paths[3].
                        this.player.setPosition(360, 175);
                        this.setFacing(this.player, 1, false);
                        this.startLevel(119, 118);
                        this.opponent.translate(this.level.getWidth(), 0);
                        if (this.opponent.posX > this.level.getWidth()) {
                            this.opponent.setSequence(1);
                            this.opponent.setPath(this.paths[3]);
                            this.opponent.queueMode(7, this.opponent.defaultMode);
                        }
                        else {
                            if (this.collidesWithMap(this.opponent, this.level)) {
                                this.opponent.setPosition(320, 180);
                            }
                            this.opponent.setMode(this.opponent.defaultMode);
                        }
                        this.saveState();
                        break;
                    }
                    case 1:
                        this.showHintAt(300, 215);
                        break;
                    case 2:
                        if (this.pickup != null) {
                            this.showHintAt(33, 190);
                        }
                        break;
                    case 3:
                        if (this.hasSpaceFor(1)) {
                            this.showHintAt(157, 179);
                        }
                        break;
                    case 4:
                        if (this.hasSpaceFor(1)) {
                            this.showHintAt(174, 173);
                        }
                        break;
                    case 5:
                        if (this.hasSpaceFor(1)) {
                            this.showHintAt(142, 173);
                        }
                        break;
                    case 6:
                        if (this.energy > 0) {
                            this.showHintAt(267, 110);
                        }
                        break;
                }
            }
            if (button == 1) {
                switch (tile) {
                    case 1:
                        if (this.hasSpaceFor(0) && this.attachItem(67, 68)) {
                            this.showHelpPage(2);
                        }
                        break;
                    case 2:
                        // Taking the pickup turns the player into a mode-50 sprite at the pickup's
                        // place; auxD 85 is its kill id.
                        if (this.pickup != null) {
                            this.detachChild(this.player);
                            this.viewport.removeSprite(this.pickup);
                            final int pickupX = this.pickup.posX;
                            final int pickupY = this.pickup.posY;
                            this.pickup = null;
                            this.playerBlinkTimer = 0;
                            this.viewport.removeSprite(this.player);
                            this.player = Sprite.create(86, 87);
                            this.player.setVisible(true);
                            this.player.setSequence(0);
                            this.player.setPosition(pickupX, pickupY);
                            this.player.speed = 70;
                            this.player.containerWidth = 20;
                            this.player.setMode(50);
                            this.opponent.parent = this.player;
                            this.viewport.addSprite(this.player);
                            this.showHelpPage(9);
                            this.player.auxD = 85;
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        if (this.hasSpaceFor(1) && this.attachItem(61, 62)) {
                            this.showHelpPage(5);
                        }
                        break;
                    case 6:
                        // Starts the fight once, only while energy remains.
                        if (!this.inFight && this.energy > 0) {
                            this.setInFight(true);
                            this.showHelpPage(6);
                        }
                        break;
                }
            }
        }
        else if (this.currentScreen == 130) {
            if (button == 0) {
                switch (tile) {
                    case 0:
                        if (this.pickup != null) {
                            this.showHintAt(5, 90);
                        }
                        break;
                    // Tiles 1 and 2 return to map 119 at the matching exit; tile 2 also counts as
                    // a crash through hitPlayer(0). The opponent is placed unless it is in
                    // behaviour 5, and its target is reset to where it stands.
                    case 1:
                    case 2: {
                        this.player.setPosition(245, 114);
                        if (tile == 2) {
                            this.player.setSequence(0);
                            this.hitPlayer(0);
                        }
                        else {
                            this.setFacing(this.player, 2, true);
                        }
                        this.startLevel(119, 118);
                        if (this.opponent.behavior != 5) {
                            this.opponent.setPosition(200, 177);
                        }
                        this.opponent.targetX = this.opponent.posX;
                        this.opponent.targetY = this.opponent.posY;
                        this.opponent.setMode(this.opponent.defaultMode);
                        this.saveState();
                        break;
                    }
                }
            }
            else if (tile == 0 && this.pickup != null) {
                // Fire on tile 0 swaps the pickup for a carried item and shows help page 3.
                this.viewport.removeSprite(this.pickup);
                this.pickup = null;
                this.attachItem(76, 77);
                // auxC counts the throws left with this item. handleSpriteAction drops the item
                // once it goes below 0.
                this.player.auxC = 3;
                this.showHelpPage(3);
            }
        }
        else if (this.currentScreen == 134) {
            if (button == 0) {
                switch (tile) {
                    case 0:
                        this.showHintAt(163, 53);
                        break;
                    case 1:
                    case 2: {
                        this.player.setPosition(293, 134);
                        if (tile == 2) {
                            this.player.setSequence(1);
                            this.hitPlayer(0);
                        }
                        else {
                            this.setFacing(this.player, 1, true);
                        }
                        this.startLevel(119, 118);
                        if (this.opponent.behavior != 5) {
                            this.opponent.setPosition(200, 177);
                        }
                        this.opponent.targetX = this.opponent.posX;
                        this.opponent.targetY = this.opponent.posY;
                        this.opponent.setMode(this.opponent.defaultMode);
                        this.saveState();
                        break;
                    }
                }
            }
            if (button == 1 && tile == 0 && this.hasSpaceFor(0)) {
                this.attachItem(64, 65);
                this.showHelpPage(1);
            }
        }
        return result;
    }

    /**
     * Maps a displacement to the action code that moves along its larger axis: 1 for positive x, 2
     * for negative x, 3 for positive y and 4 otherwise. Ties go to the y axis; example: dx 5, dy
     * -5 gives 4.
     */
    private static int quadrantOf(final int dx, final int dy) {
        if (GameEngine.abs(dx) > GameEngine.abs(dy)) {
            if (dx > 0) {
                return 1;
            }
            return 2;
        }
        else {
            if (dy > 0) {
                return 3;
            }
            return 4;
        }
    }

    /**
     * auxC records the column so later moves and throws know it.
     */
    private void placeInSlot(final Sprite sprite, final int row, final int column) {
        sprite.setPosition(this.slotX[row][column], this.slotY[row]);
        sprite.auxC = (short) column;
    }

    /**
     * Entering the mini-game replaces the player and rebuilds the three slot columns. The
     * lower row sits 17 below the view but never below 170, and coin targets are 30 below it.
     * Leaving restores defaultPlayer and frees the mini-game images.
     */
    private void setInMiniGame(final boolean inMiniGame) {
        if (inMiniGame) {
            final int top = this.viewport.scrollY + Viewport.g_clipHeight + 17;
            final short y = (top < 170) ? (short) top : 170;
            this.slotX = new short[][] { { 110, 132, 154 }, { 100, 132, 164 } };
            this.slotY = new short[] { 38, y };
            this.throwTargets = new short[][] { { 107, (short)(y + 30) }, { 139, (short)(y + 30) }, { 171, (short)(y + 30) }, { 115, 8 }, { 137, 8 }, { 166, 8 } };
            // The current player and any item leave the viewport and the pool is emptied before
            // the mini-game's own sprites and images are set up.
            this.viewport.removeSprite(this.player);
            if (this.player.child != null) {
                this.viewport.removeSprite(this.player.child);
                this.player.child = null;
            }
            this.clearSprites();
            this.opponentThrowImage = GameEngine.resources.tryLoadImage(78);
            this.playerThrowImage = GameEngine.resources.tryLoadImage(109);
            this.player = Sprite.create(110, 111);
            this.viewport.addSprite(this.player);
            this.player.setSequence(0);
            this.opponent.setSequence(7);
            this.player.setVisible(true);
            // Both sides start in the middle column.
            this.placeInSlot(this.player, 0, 1);
            this.placeInSlot(this.opponent, 1, 1);
            this.centerCamera();
            this.opponent.setMode(0);
            this.opponent.tryAction(4);
            this.opponent.tryAction(5);
            this.wantsToFire = false;
            this.aimer.setVisible(false);
            this.opponent.auxD = 0;
        }
        else {
            // Leaving drops the mini-game arrays and images and puts defaultPlayer where the
            // mini-game player stands.
            this.slotX = null;
            this.slotY = null;
            this.throwTargets = null;
            this.opponentThrowImage = null;
            this.playerThrowImage = null;
            this.viewport.removeSprite(this.player);
            this.defaultPlayer.setPosition(this.player.posX, this.player.posY);
            this.player = this.defaultPlayer;
            this.player.setSequence(4);
            this.opponent.setSequence(5);
            this.opponent.queueMode(0, 1);
            this.viewport.addSprite(this.player);
            this.aimer.setVisible(true);
            if (this.collidesWithMap(this.opponent, this.level)) {
                this.opponent.setPosition(320, 180);
            }
        }
        this.inMiniGame = inMiniGame;
    }

    /**
     * A three-column throwing game: auxC is each side's column 0..2. Player throws target
     * throwTargets[column] and the opponent's throws target throwTargets[3 + player column].
     */
    private void updateMiniGame() {
        // Sequence 3 is set when an opponent throw reaches the player. An icon shows once, the
        // player walks paths[1] out, and on arrival the mini-game ends with a crash.
        if (this.player.seqIndex == 3) {
            if (this.hitIcon == null || this.hitIcon.seqIndex == -2) {
                this.spawnIcon(5, this.player.posX, this.player.posY);
                GameEngine.vibrate(150);
            }
            if (this.player.moveTowards(7)) {
                this.setInMiniGame(false);
                this.hitPlayer(0);
                this.player.update(1000);
            }
            this.nudgeCamera(this.player, 0);
            return;
        }
        // Higher difficulty makes the opponent throw more and dodge more: a throw needs a random
        // draw below shotChance, and a dodge needs one above dodgeChance.
        int shotChance = 4;
        int dodgeChance = 30;
        if (this.difficulty == 1) {
            shotChance = 7;
            dodgeChance = 15;
        }
        if (this.difficulty == 2) {
            shotChance = 15;
            dodgeChance = 0;
        }
        if (this.isPressed(G_FIRE)) {
            if (this.player.tryAction(5)) {
                this.wantsToFire = true;
            }
        }
        else if (this.isPressed(G_LEFT) && this.player.auxC > 0 && this.player.tryAction(2)) {
            this.player.auxC--;
            this.placeInSlot(this.player, 0, this.player.auxC);
        }
        else if (this.isPressed(G_RIGHT) && this.player.auxC < 2 && this.player.tryAction(1)) {
            this.player.auxC++;
            this.placeInSlot(this.player, 0, this.player.auxC);
        }
        else if (this.isPressed(G_DOWN) && this.player.auxC == 0) {
            // Down in the left column leaves the mini-game and walks paths[1] away.
            this.setInMiniGame(false);
            this.player.tryAction(3);
            this.player.setPath(this.paths[1]);
            this.player.queueMode(7, this.player.behavior);
        }
        // palette {4, 1, 0, 0} makes it a thrown projectile shown with impact icon 4; auxB 0 marks
        // the player's side, auxC its column and auxA 1 a dodge check still pending.
        if (this.player.frameIndex == 2 && this.wantsToFire) {
            if (this.hasSpaceFor(1)) {
                final short[] properties = { 4, 1, 0, 0 };
                final Sprite thrown = this.cloneSprite(this.projectileTemplate, this.playerThrowImage);
                thrown.elevation = 10;
                thrown.palette = properties;
                thrown.setSequence(0);
                thrown.setVisible(true);
                thrown.setPosition(this.player.posX, this.player.posY);
                thrown.setPath(this.throwTargets[this.player.auxC]);
                thrown.auxB = 0;
                thrown.auxC = this.player.auxC;
                thrown.auxA = 1;
            }
            this.wantsToFire = false;
        }
        // auxB 1 marks an opponent throw, which is tested only against the player.
        if (this.throwTargets != null && GameEngine.randomRange(0, 100, true) < shotChance && this.hasSpaceFor(1) && this.opponent.tryAction(8)) {
            final short[] properties = { 1, 1, 0, 0 };
            final Sprite thrown = this.cloneSprite(this.projectileTemplate, this.opponentThrowImage);
            thrown.palette = properties;
            thrown.setSequence(0);
            thrown.setVisible(true);
            thrown.elevation = 20;
            thrown.setPosition(this.opponent.posX, this.opponent.posY);
            thrown.setPath(this.throwTargets[this.player.auxC + 3]);
            thrown.auxB = 1;
        }
        if (this.opponent.auxD == 1 && this.opponent.seqIndex >= 12 && this.opponent.ticks > 0) {
            this.opponent.update(GameEngine.randomRange(0, 1100 * (this.difficulty + 1), true));
            this.opponent.auxD = 0;
        }
        for (int i = 0; i < this.spriteCount; ++i) {
            final Sprite projectile = this.sprites[i];
            boolean expired = false;
            // A projectile that finishes its path expires. A player throw scores when it reaches
            // the opponent, and otherwise triggers one dodge attempt while it is in the opponent's
            // column.
            if (projectile.moveTowards(8)) {
                expired = true;
            }
            else if (projectile.auxB == 0) {
                if (overlaps(projectile, this.opponent, 10, 0)) {
                    if (this.opponent.tryAction(6)) {
                        this.addScore(50);
                        this.addEnergy(150);
                        this.recordKill(111);
                        this.opponent.auxD = 1;
                    }
                    expired = true;
                }
                else {
                    // Legal dodges per column: column 0 only action 1 (to column 1), column 2 only
                    // action 2, the middle either. A refused move sets auxA back to 1 so the check
                    // repeats next frame.
                    final short[][] dodgeMoves = { { 1 }, { 1, 2 }, { 2 } };
                    if (projectile.auxC == this.opponent.auxC && projectile.auxA == 1) {
                        projectile.auxA = 0;
                        if (GameEngine.randomRange(0, 100, true) > dodgeChance) {
                            final short[] moves = dodgeMoves[this.opponent.auxC];
                            final short move = moves[GameEngine.randomRange(0, moves.length, true)];
                            if (this.opponent.tryAction(move)) {
                                this.opponent.tryAction(4);
                                this.opponent.tryAction(5);
                                this.opponent.auxC += (move == 1) ? 1 : -1;
                                this.placeInSlot(this.opponent, 1, this.opponent.auxC);
                            }
                            else {
                                projectile.auxA = 1;
                            }
                        }
                    }
                }
            }
            else if (overlaps(projectile, this.player, 10, 0)) {
                // An opponent throw reaching the player ends the exchange: emptying the pool also
                // ends this loop, and the sequence 3 branch takes over next frame.
                this.resetCombo();
                this.clearSprites();
                this.player.setSequence(3);
                this.player.setPath(this.paths[1]);
                if (this.collidesWithMap(this.opponent, this.level)) {
                    this.opponent.setPosition(320, 180);
                }
            }
            if (expired) {
                this.showImpact(projectile);
                this.removeSprite(projectile);
                // removeSprite moved the last sprite to i, so i is checked again
                --i;
            }
        }
    }

    private void setInFight(final boolean inFight) {
        // Entering builds fight sprites for both sides, each with its own child from data 112 and
        // image 113, places them 70 apart and gives each 5 health in auxC. Calling it again while
        // fighting changes nothing.
        if (inFight) {
            if (!this.inFight) {
                if (this.hitIcon != null) {
                    this.viewport.removeSprite(this.hitIcon);
                    this.hitIcon = null;
                }
                this.viewport.removeSprite(this.player);
                this.viewport.removeSprite(this.opponent);
                final Sprite playerGear = Sprite.create(112, 113);
                final Sprite opponentGear = new Sprite();
                opponentGear.copyFrom(playerGear);
                playerGear.setVisible(true);
                opponentGear.setVisible(true);
                this.player = Sprite.create(114, 115);
                this.opponent = Sprite.create(116, 117);
                this.opponent.containerWidth = this.defaultOpponent.containerWidth;
                this.player.containerWidth = this.defaultPlayer.containerWidth;
                this.viewport.addSprite(this.player);
                this.viewport.addSprite(this.opponent);
                this.viewport.addSprite(playerGear);
                this.viewport.addSprite(opponentGear);
                this.player.setSequence(0);
                this.opponent.setSequence(0);
                this.player.setVisible(true);
                this.opponent.setVisible(true);
                this.player.setPosition(170, 150);
                this.opponent.setPosition(240, 150);
                this.player.child = playerGear;
                this.opponent.child = opponentGear;
                this.opponent.syncChild();
                this.player.syncChild();
                this.player.auxC = 5;
                this.opponent.auxC = 5;
            }
        }
        else if (this.inFight) {
            // Health is read before the defaults replace the fight sprites; a lost fight then
            // costs the player like a strike, and a won fight plays a hit on the opponent.
            final short playerHealth = this.player.auxC;
            final short opponentHealth = this.opponent.auxC;
            this.viewport.removeSprite(this.player);
            this.viewport.removeSprite(this.opponent);
            this.viewport.removeSprite(this.player.child);
            this.viewport.removeSprite(this.opponent.child);
            this.defaultPlayer.setPosition(this.player.posX, this.player.posY);
            this.defaultOpponent.setPosition(this.opponent.posX, this.opponent.posY);
            this.player = this.defaultPlayer;
            this.opponent = this.defaultOpponent;
            this.player.setSequence(4);
            this.opponent.setSequence(5);
            this.opponent.queueMode(0, 1);
            this.viewport.addSprite(this.player);
            this.viewport.addSprite(this.opponent);
            if (playerHealth <= 0) {
                this.hitPlayer(2);
            }
            if (opponentHealth <= 0) {
                GameEngine.playSound(2);
                this.opponent.tryAction(6);
            }
        }
        this.inFight = inFight;
    }

    private void updateFight() {
        // Opponent moves per situation: 0 far, 1 mid range, 2 close, 3 close with the player in
        // sequence 3, and 4 close while player sequence 0 meets opponent sequence 8. Values are
        // action codes, -1 means stand still, and the weights go to GameEngine.pickWeighted.
        final byte[][] moveSets = { { 2, -1, 1 }, { 2, 3, -1, 1 }, { 3, 4, 1, -1, 2 }, { 5, 1, -1 }, { 4, 3, -1 } };
        final int[][] moveWeights = { { 60, 30, 10 }, { 60, 10, 20, 10 }, { 28, 27, 15, 20, 10 }, { 60, 30, 10 }, { 40, 40, 20 } };
        // Extra random delay after opponent sequences 4 and 6 at higher difficulty.
        int stunTime = 0;
        if (this.difficulty == 1) {
            stunTime = 100;
        }
        if (this.difficulty == 2) {
            stunTime = 200;
        }
        // Positive while the opponent stands to the player's right; walking right is blocked once
        // the gap is 25 or less.
        final int distance = this.opponent.posX - this.player.posX;
        if (this.isPressed(G_FIRE)) {
            this.player.tryAction(5);
            // Fire zeroes the opponent's decision delay, so it chooses a new move in this same
            // frame.
            this.opponent.auxA = 0;
        }
        else if (this.isPressed(G_LEFT) && this.player.posX > 0) {
            if (this.player.tryAction(2)) {
                this.player.translate(-6, 0);
            }
        }
        else if (this.isPressed(G_RIGHT) && distance > 25) {
            if (this.player.tryAction(1)) {
                this.player.translate(6, 0);
            }
        }
        else if (this.isPressed(G_UP) ? this.player.tryAction(4) : (this.isPressed(G_DOWN) && this.player.tryAction(3))) {
            // On a fight sprite the child's auxA is a push-back amount; up or down sets 4 on the
            // player's child.
            this.player.child.auxA = 4;
        }
        int situation = -1;
        // A new decision is made only when the delay in auxA has run out. Moves 1, 2 and -1 from
        // the table start a new delay, while others leave it at 0 so the next frame decides again.
        if (this.opponent.auxA <= 0) {
            if (distance <= 35) {
                situation = 2;
                if (this.player.seqIndex == 3) {
                    situation = 3;
                }
                if (this.player.seqIndex == 0 && this.opponent.seqIndex == 8) {
                    this.opponent.setSequence(0);
                    situation = 4;
                }
            }
            else {
                situation = (distance <= 50) ? 1 : 0;
            }
        }
        if (situation >= 0) {
            final int choice = GameEngine.pickWeighted(moveWeights[situation]);
            // An index past the move list means no move this time.
            if (choice >= moveSets[situation].length) {
                this.opponent.auxB = -1;
            }
            else {
                this.opponent.auxB = moveSets[situation][choice];
                if (this.opponent.auxB == 2 || this.opponent.auxB == 1 || this.opponent.auxB == -1) {
                    this.opponent.auxA = (short) GameEngine.randomRange(500, 500, true);
                }
            }
        }
        else {
            this.opponent.auxA = (short) (this.opponent.auxA - this.frameDelta);
        }
        // The chosen move is tried only if it stays legal, with no approach within 25 and no
        // retreat while in a wall; a move into a wall is undone.
        if (this.opponent.auxB != -1 && (this.opponent.auxB != 2 || distance > 25) && (this.opponent.auxB != 1 || !this.collidesWithMap(this.opponent, this.level)) && this.opponent.tryAction(this.opponent.auxB)) {
            if ((this.opponent.seqIndex == 4 || this.opponent.seqIndex == 6) && stunTime > 0) {
                this.opponent.update(GameEngine.randomRange(0, stunTime, true));
            }
            if (this.opponent.auxB == 5) {
                this.opponent.child.auxA = 4;
            }
            if (this.opponent.auxB == 2) {
                this.opponent.translate(-6, 0);
            }
            if (this.opponent.auxB == 1) {
                this.opponent.translate(6, 0);
            }
            if (this.collidesWithMap(this.opponent, this.level)) {
                this.opponent.revertPosition();
            }
        }
        // Opponent attack sequences 5 and 7 hurt the player within 30 and 32 when the player takes
        // the hit action and ends in sequence 5: one health, a push-back of 5 and 50 energy before
        // scaling.
        if (this.opponent.seqIndex == 5 && distance < 30 && this.player.tryAction(6) && this.player.seqIndex == 5) {
            this.player.auxC--;
            this.player.child.auxA = 5;
            this.addEnergy(-50);
            GameEngine.vibrate(150);
        }
        if (this.opponent.seqIndex == 7 && distance < 32 && this.player.tryAction(7) && this.player.seqIndex == 5) {
            this.player.auxC--;
            this.player.child.auxA = 5;
            this.addEnergy(-50);
            GameEngine.vibrate(150);
        }
        // The player's attack sequence 4 within 28 hurts the opponent the same way and scores 150
        // with 180 energy.
        if (this.player.seqIndex == 4 && distance < 28 && this.opponent.tryAction(6) && this.opponent.seqIndex == 3) {
            this.opponent.auxC--;
            this.opponent.child.auxA = 5;
            this.addScore(150);
            this.addEnergy(180);
        }
        // Push-back moves the sprite by its child's auxA and lowers it by one per frame: 5 gives 5
        // + 4 + 3 + 2 + 1 = 15 pixels. The player moves left and the opponent right.
        if ((this.player.seqIndex == 5 || this.player.seqIndex == 8 || this.player.seqIndex == 9) && this.player.child.auxA > 0) {
            this.player.translate(-this.player.child.auxA, 0);
            this.player.child.auxA--;
        }
        if ((this.opponent.seqIndex == 3 || this.opponent.seqIndex == 9) && this.opponent.child.auxA > 0) {
            this.opponent.translate(this.opponent.child.auxA, 0);
            this.opponent.child.auxA--;
            if (this.collidesWithMap(this.opponent, this.level)) {
                this.opponent.revertPosition();
            }
        }
        this.opponent.syncChild();
        this.player.syncChild();
        // The view scrolls 2 pixels a frame when either fighter is within 30 of its side's edge.
        if (this.viewport.scrollX + 30 > this.player.posX) {
            this.viewport.scrollBy(-2, 0);
        }
        if (this.viewport.scrollX + GameEngine.screenWidth - 30 < this.opponent.posX) {
            this.viewport.scrollBy(2, 0);
        }
        // Being pushed left of x 100 ends the fight with the current health values.
        if (this.player.posX < 100) {
            this.setInFight(false);
        }
    }

    /**
     * True when the current sequence carries no movement action in seqHeader[3].
     */
    private static boolean isStanding(final Sprite sprite) {
        return sprite.seqHeader[3] <= 0;
    }

    /**
     * Keeps a sprite that has stopped walking in the direction of its last displacement.
     */
    private void continueMoving(final Sprite sprite) {
        if (isStanding(sprite)) {
            sprite.tryAction(quadrantOf(sprite.posX - sprite.prevPosX, sprite.posY - sprite.prevPosY));
        }
    }

    /**
     * Runs one frame of a sprite's state machine after refreshing its target from its behaviour,
     * and always returns 0. Behaviour numbers double as state numbers, so states that give up set
     * state back to behavior.
     */
    private int updateSprite(final Sprite sprite) {
        final Sprite target = sprite.parent;
        switch (sprite.behavior) {
            // Behaviour 1 chases the parent directly.
            case 1:
                sprite.targetX = target.posX;
                sprite.targetY = target.posY;
                break;
            case 2: {
                // pick a grid cell away from the target when both share a column or row
                final int targetColumn = target.posX > this.columnX[2] ? 2 : (target.posX > this.columnX[1] ? 1 : 0);
                final int targetRow = target.posY > this.rowY[2] ? 2 : (target.posY > this.rowY[1] ? 1 : 0);
                final int column = sprite.posX > this.columnX[2] ? 2 : (sprite.posX > this.columnX[1] ? 1 : 0);
                final int row = sprite.posY > this.rowY[2] ? 2 : (sprite.posY > this.rowY[1] ? 1 : 0);
                // Example: with target and sprite both in column 1, the target x becomes the
                // middle of column 2 or of column 0, whichever side the sprite is on.
                if (targetColumn == column) {
                    final int halfWidth = this.colWidth >> 1;
                    if (targetColumn == 0) {
                        sprite.targetX = this.columnX[2];
                    }
                    if (targetColumn == 1) {
                        sprite.targetX = this.columnX[(sprite.posX > target.posX) ? 2 : 0] + halfWidth;
                    }
                    if (targetColumn == 2) {
                        sprite.targetX = this.columnX[1];
                    }
                }
                if (targetRow == row) {
                    final int halfHeight = this.rowHeight >> 1;
                    if (targetRow == 0) {
                        sprite.targetY = this.rowY[2];
                    }
                    if (targetRow == 1) {
                        sprite.targetY = this.rowY[(sprite.posY > target.posY) ? 2 : 0] + halfHeight;
                    }
                    if (targetRow == 2) {
                        sprite.targetY = this.rowY[1];
                    }
                }
                break;
            }
            default:
                break;
        }
        switch (sprite.state) {
            // State 0 starts a wait: auxA is its length and auxB the time passed, counted in state
            // 10.
            case 0:
                sprite.auxA = (short) GameEngine.randomRange(2000, 1200, true);
                sprite.auxB = 0;
                sprite.state = 10;
                return 0;
            case 1:
            case 2:
            case 5: {
                // Chase states 1, 2 and 5 steer toward the target. Behaviour 2 beyond 135 only
                // turns toward the target and takes action 5.
                final int dx = sprite.targetX - sprite.posX;
                final int dy = sprite.targetY - sprite.posY;
                final int distance = this.distanceBetween(sprite, target);
                if (sprite.behavior == 2 && distance > 135) {
                    sprite.tryTransition(quadrantOf(target.posX - sprite.posX, target.posY - sprite.posY), true);
                    sprite.tryAction(5);
                    return 0;
                }
                // Direction changes only when one axis clearly dominates, when standing, or in
                // state 1 when within 5 of the target along the current walking axis.
                boolean aligned = false;
                if (sprite.state == 1) {
                    final int direction = sprite.seqIndex % 4;
                    if (direction == 0 || direction == 1) {
                        aligned = GameEngine.abs(dx) < 5;
                    }
                    else if (direction == 2 || direction == 3) {
                        aligned = GameEngine.abs(dy) < 5;
                    }
                }
                if (GameEngine.abs(GameEngine.abs(dx) - GameEngine.abs(dy)) > 15 || isStanding(sprite) || aligned) {
                    sprite.tryTransition(quadrantOf(dx, dy), true);
                }
                // A blocked step switches to the detour state 8; otherwise closeness raises CLOSE
                // under 19 and NEAR under 50.
                if (this.tryMove(sprite, sprite.seqHeader[3], false) == 2) {
                    sprite.state = 8;
                    return 0;
                }
                if (distance < 19) {
                    this.handleEvent(sprite, EVENT_CLOSE);
                }
                else if (distance < 50) {
                    this.handleEvent(sprite, EVENT_NEAR);
                }
                return 0;
            }
            case 3:
                // State 3 aims at a point 20 pixels ahead of where a target in a basic sequence
                // below 4 faces, then starts the lunge in state 13.
                sprite.targetX = target.posX;
                sprite.targetY = target.posY;
                if (target.seqIndex < 4) {
                    final int direction = target.seqIndex % 4;
                    sprite.targetX += (direction == 0) ? 20 : ((direction == 1) ? -20 : 0);
                    sprite.targetY += (direction == 2) ? 20 : ((direction == 3) ? -20 : 0);
                }
                sprite.setPath(null);
                sprite.state = 13;
                return 0;
            case 4:
            case 24: {
                // States 4 and 24 choose a random wander: auxA is its time, auxB the x step and
                // auxC = 4 - |auxB| the y step. State 4 also turns the x step back toward the view
                // when the sprite is outside it.
                sprite.auxA = (short) GameEngine.randomRange(1000, 3000, true);
                sprite.auxB = (short) GameEngine.randomRange(1, 4, false);
                sprite.auxC = (short) (4 - GameEngine.abs(sprite.auxB));
                if (sprite.state == 4 && (sprite.posX < this.viewport.scrollX && sprite.auxB < 0 || sprite.posX > this.viewport.scrollX + GameEngine.screenWidth && sprite.auxB > 0)) {
                    sprite.auxB = (short) -sprite.auxB;
                }
                sprite.tryAction(5);
                if (GameEngine.randomRange(0, 10, false) < 0) {
                    sprite.auxC = (short) -sprite.auxC;
                }
                sprite.state = 14;
                return 0;
            }
            case 6: {
                // State 6 reads the keys for the player. Fire tries action 8; if that is refused,
                // button 1 goes to the tile under the player.
                int button = 0;
                if (this.isPressed(G_FIRE)) {
                    if (!sprite.tryAction(8)) {
                        button = 1;
                    }
                }
                else if (this.isPressed(G_LEFT)) {
                    sprite.tryAction(2);
                }
                else if (this.isPressed(G_RIGHT)) {
                    sprite.tryAction(1);
                }
                else if (this.isPressed(G_UP)) {
                    sprite.tryAction(4);
                }
                else if (this.isPressed(G_DOWN)) {
                    sprite.tryAction(3);
                }
                final boolean moved = this.handleSpriteAction(sprite, sprite.seqHeader[3]);
                final short tile = tileAt(sprite, this.level);
                int handled = 0;
                this.showHint = false;
                if (tile >= 0) {
                    handled = this.interactWithTile(tile, button);
                }
                this.hintMarker.setVisible(this.showHint);
                // A wall undoes the move unless a tile started a scripted walk.
                if (handled == 0 && moved && this.collidesWithMap(sprite, this.level)) {
                    sprite.revertPosition();
                    sprite.tryAction(5);
                }
                // The pickup blocks movement like a wall.
                if (moved && this.pickup != null && overlaps(this.pickup, sprite, 10, 0)) {
                    sprite.revertPosition();
                    sprite.tryAction(5);
                }
                if (sprite.child != null) {
                    sprite.syncChild();
                }
                return 0;
            }
            // State 7 follows the path set by setPath and returns to the default mode at its end.
            case 7:
                this.continueMoving(sprite);
                if (sprite.moveTowards(4)) {
                    sprite.setMode(sprite.defaultMode);
                }
                if (sprite.child != null) {
                    sprite.syncChild();
                }
                return 0;
            case 8: {
                // State 8 starts a detour around a wall: it saves the blocked sequence, keeps its
                // action code in auxA and turns across it toward the target's side. Example:
                // blocked in direction 2 with the target to the right tries action 1.
                final int direction = sprite.seqIndex % 4;
                final int dx = sprite.targetX - sprite.posX;
                final int dy = sprite.targetY - sprite.posY;
                sprite.savedSeqHeader = sprite.seqHeader;
                sprite.auxA = (short) (direction + 1);
                sprite.auxB = 0;
                sprite.auxC = 0;
                if (direction != 0 && direction != 1) {
                    if (dx > 0) {
                        sprite.tryAction(1);
                    }
                    else {
                        sprite.tryAction(2);
                    }
                }
                else if (dy > 0) {
                    sprite.tryAction(3);
                }
                else {
                    sprite.tryAction(4);
                }
                sprite.state = 18;
                return 0;
            }
            // State 10 counts waiting time and raises WAIT_OVER once it reaches auxA.
            case 10:
                sprite.auxB += this.frameDelta;
                if (sprite.auxB >= sprite.auxA) {
                    this.handleEvent(sprite, EVENT_WAIT_OVER);
                }
                return 0;
            case 13: {
                // State 13 lunges with moveTowards(8 + difficulty); a wall switches to the detour,
                // and on arrival or within 12 of the target action 8 starts the strike state 23.
                sprite.tryAction(quadrantOf(sprite.posX - sprite.prevPosX, sprite.posY - sprite.prevPosY));
                final boolean finished = sprite.moveTowards(8 + this.difficulty);
                if (this.collidesWithMap(sprite, this.level)) {
                    sprite.revertPosition();
                    sprite.state = 8;
                    return 0;
                }
                if (!finished && this.distanceBetween(sprite, target) >= 12) {
                    return 0;
                }
                if (sprite.tryAction(8)) {
                    sprite.state = 23;
                    return 0;
                }
                sprite.setMode(sprite.defaultMode);
                return 0;
            }
            case 14:
                // State 14 steps by auxB, auxC while in a sequence below 4, picks a new direction
                // after a wall (state 24) and pauses in state 34 when its time runs out.
                if (sprite.seqIndex < 4) {
                    sprite.moveStep(sprite.auxB, sprite.auxC);
                }
                if (this.collidesWithMap(sprite, this.level)) {
                    sprite.revertPosition();
                    sprite.state = 24;
                }
                else if (sprite.auxA <= 0) {
                    sprite.tryAction(5);
                    sprite.state = 34;
                    sprite.auxA = (short) GameEngine.randomRange(500, 1500, true);
                }
                else if (sprite.auxB > 0) {
                    sprite.tryAction(1);
                }
                else {
                    sprite.tryAction(2);
                }
                sprite.auxA -= this.frameDelta;
                return 0;
            // State 18 walks across the blocked direction while probing it each frame: a free
            // probe counts in auxB and a blocked one in auxC. If the side is blocked the sprite
            // turns the other way in state 28; after 6 free or 51 blocked probes it tries the old
            // direction in state 38.
            case 18:
                if (this.tryMove(sprite, sprite.seqHeader[3], false) == 2) {
                    if (sprite.seqIndex == 3) {
                        sprite.tryAction(3);
                    }
                    else if (sprite.seqIndex == 2) {
                        sprite.tryAction(4);
                    }
                    else if (sprite.seqIndex == 0) {
                        sprite.tryAction(2);
                    }
                    else if (sprite.seqIndex == 1) {
                        sprite.tryAction(1);
                    }
                    sprite.state = 28;
                }
                else if (this.tryMove(sprite, sprite.savedSeqHeader[3], true) != 2) {
                    sprite.auxB++;
                }
                else {
                    sprite.auxC++;
                }
                if (sprite.auxB <= 5 && sprite.auxC <= 50) {
                    return 0;
                }
                sprite.auxB = 0;
                sprite.state = 38;
                return 0;
            // State 23 raises STRIKE each frame while the opponent shows sequence 8 to 11 and this
            // sprite has ticks left, then returns to the default mode.
            case 23:
                if (this.opponent.seqIndex >= 8 && this.opponent.seqIndex < 12) {
                    if (sprite.ticks > 0) {
                        this.handleEvent(sprite, EVENT_STRIKE);
                    }
                    return 0;
                }
                sprite.setMode(sprite.defaultMode);
                return 0;
            case 28:
                // State 28 counts probes like 18 and hands back to the behaviour when the reverse
                // side is also blocked.
                if (this.tryMove(sprite, sprite.savedSeqHeader[3], true) != 2) {
                    sprite.auxB++;
                }
                else {
                    sprite.auxC++;
                }
                if (this.tryMove(sprite, sprite.seqHeader[3], false) == 2) {
                    sprite.state = sprite.behavior;
                }
                if (sprite.auxB <= 5 && sprite.auxC <= 50) {
                    return 0;
                }
                sprite.auxB = 0;
                sprite.state = 38;
                return 0;
            case 34:
                sprite.auxA -= this.frameDelta;
                if (sprite.auxA <= 0) {
                    sprite.state = 4;
                }
                return 0;
            // State 38 walks the saved direction for up to 6 steps or until blocked, then returns
            // to the behaviour.
            case 38:
                sprite.auxB++;
                sprite.tryAction(sprite.auxA);
                if (this.tryMove(sprite, sprite.seqHeader[3], false) != 2 && sprite.auxB <= 5) {
                    return 0;
                }
                sprite.state = sprite.behavior;
                return 0;
            // States 50 and 65 are vehicle controls. Tiles are used only with button 0, and any
            // wall hit dismounts via hitPlayer(0).
            case 50:
            case 65: {
                if (this.isPressed(G_LEFT)) {
                    sprite.tryAction(2);
                }
                else if (this.isPressed(G_RIGHT)) {
                    sprite.tryAction(1);
                }
                else if (this.isPressed(G_UP)) {
                    sprite.tryAction(4);
                }
                else if (this.isPressed(G_DOWN)) {
                    sprite.tryAction(3);
                }
                final short tile = tileAt(sprite, this.level);
                if (tile >= 0) {
                    this.interactWithTile(tile, 0);
                }
                this.handleSpriteAction(sprite, sprite.seqHeader[3]);
                if (this.collidesWithMap(sprite, this.level)) {
                    sprite.revertPosition();
                    this.hitPlayer(0);
                    if (sprite.state == 50) {
                        this.spawnIcon(3, this.player.posX + 7, this.player.posY);
                    }
                }
                sprite.syncChild();
                return 0;
            }
            default:
                return 0;
        }
    }

    /**
     * For palette 0 sprites, EVENT_STRIKE resolves a strike. Enemies in range are hit first, and
     * the player is hit only when no enemy was. Palette 1 sprites next to their parent trigger
     * tile 2.
     */
    private void handleEvent(final Sprite sprite, final int event) {
        if (sprite.palette[0] == 0) {
            if (event == EVENT_STRIKE) {
                boolean hitEnemy = false;
                // Every enemy in reach takes a hit if it accepts action 6.
                for (int i = 0; i < this.enemyCount; ++i) {
                    if (overlaps(sprite, this.enemies[i], 8, 4) && this.enemies[i].tryAction(6)) {
                        GameEngine.playSound(1);
                        hitEnemy = true;
                    }
                }
                if (!hitEnemy && overlaps(sprite, this.player, 10, 10)) {
                    this.hitPlayer(2);
                }
                sprite.setMode(0);
                return;
            }
            // Behaviour 1 lunges on NEAR or CLOSE and behaviour 2 only on CLOSE; behaviour 3 drops
            // back to its default mode once more than 50 from its parent.
            if (sprite.behavior == 1) {
                if (event == EVENT_NEAR || event == EVENT_CLOSE) {
                    sprite.queueMode(3, 1);
                }
            }
            else if (sprite.behavior == 2) {
                if (event == EVENT_CLOSE) {
                    sprite.queueMode(3, 2);
                }
            }
            else if (sprite.behavior == 3) {
                if (this.distanceBetween(sprite, sprite.parent) > 50) {
                    sprite.setMode(sprite.defaultMode);
                }
            }
            else if (sprite.behavior == 0 && event == EVENT_WAIT_OVER) {
                sprite.setMode(sprite.defaultMode);
            }
        }
        else if (sprite.palette[0] == 1 && event == EVENT_CLOSE && GameEngine.abs(sprite.posX - sprite.parent.posX) < 14 && GameEngine.abs(sprite.posY - sprite.parent.posY) < 7) {
            this.interactWithTile(2, 0);
        }
    }

    /**
     * Returns 0 for an unknown action code, 1 for a move kept and 2 for a move undone by a wall.
     * With probe set, a free move is undone too, so only the answer remains.
     */
    private int tryMove(final Sprite sprite, final int moveCode, final boolean probe) {
        int result = 0;
        if (this.handleSpriteAction(sprite, moveCode)) {
            result = 1;
            if (this.collidesWithMap(sprite, this.level)) {
                sprite.revertPosition();
                result = 2;
            }
            else if (probe) {
                sprite.revertPosition();
            }
        }
        return result;
    }

    /**
     * The icon type is the projectile's palette[0], drawn at its height above the ground point.
     */
    private void showImpact(final Sprite sprite) {
        this.spawnIcon(sprite.palette[0], sprite.posX, sprite.posY - sprite.elevation);
    }

    /**
     * Difficulty shrinks gains and losses alike, by a seventh at 1 and a third at 2, with integer
     * division. Example at difficulty 2: -200 becomes -200 - (-66) = -134.
     */
    private void addEnergy(int amount) {
        if (this.difficulty == 1) {
            amount -= amount / 7;
        }
        if (this.difficulty == 2) {
            amount -= amount / 3;
        }
        this.energy += amount;
        if (this.energy < 0) {
            this.energy = 0;
        }
        // Energy over 1024 becomes score: 1100 stores 1024 and adds 76 points.
        if (this.energy > 1024) {
            this.addScore(this.energy % 1024);
            this.energy = 1024;
        }
    }

    /**
     * A pending combo multiplies only this one award.
     */
    private void addScore(final int points) {
        if (this.comboPending) {
            this.score += points * this.multiplier;
            this.comboPending = false;
            return;
        }
        this.score += points;
    }

    /**
     * Advances thrown pool sprites (palette[1] 1) by their animation's action code and lands them
     * at height 0 or on a wall; dropped items stay where they are. Returns how many landed.
     */
    private int updateProjectiles() {
        int removed = 0;
        for (int i = 0; i < this.spriteCount; ++i) {
            final Sprite projectile = this.sprites[i];
            if (projectile.palette[1] == 1) {
                this.handleSpriteAction(projectile, projectile.seqHeader[3]);
                if (projectile.elevation <= 0 || this.collidesWithMap(projectile, this.level)) {
                    ++removed;
                    this.removeSprite(projectile);
                    this.showImpact(projectile);
                    // removeSprite moved the last sprite to i, so i is checked again
                    --i;
                }
            }
        }
        return removed;
    }

    /**
     * The opponent cannot be hit while opponentBlinkTimer is 0 or more; each hit restarts it at
     * 4000. A player in a non-default form also hits by contact, but a palette 2 player can hit the
     * opponent that way only while it is in state 10.
     */
    private int checkHits(final Sprite target) {
        if (target == this.opponent && this.opponentBlinkTimer >= 0) {
            return 0;
        }
        for (int i = 0; i < this.spriteCount; ++i) {
            final Sprite projectile = this.sprites[i];
            // Each pool sprite touching the target that accepts the hit is used up.
            if (overlaps(projectile, target, 4, 4) && target.tryAction(6)) {
                if (projectile.palette[1] == 1) {
                    // Items with more than four palette entries carry their own rewards:
                    // palette[4] times 14 energy and palette[5] times 10 points.
                    if (projectile.palette.length > 4) {
                        if (target == this.opponent) {
                            this.recordKill(projectile.auxD);
                            this.addEnergy(projectile.palette[4] * 14);
                            this.opponentBlinkTimer = 4000;
                            // A hit from kind 66 leaves a marker child on the opponent.
                            if (projectile.auxD == 66) {
                                final Sprite mark = Sprite.create(88, 89);
                                this.viewport.addSprite(mark);
                                this.opponent.child = mark;
                                this.opponent.syncChild();
                            }
                        }
                        this.addScore(projectile.palette[5] * 10);
                    }
                    this.showImpact(projectile);
                }
                else {
                    // Dropped items give fixed rewards.
                    if (target == this.opponent) {
                        this.recordKill(projectile.auxD);
                        this.addEnergy(180);
                        this.opponentBlinkTimer = 4000;
                    }
                    this.addScore(150);
                }
                this.removeSprite(projectile);
            }
        }
        // A contact hit places the icon 15 above the target and gives 180 points, plus 210 energy
        // on the opponent.
        if (this.player.palette[0] != 0 && !this.inFight && (target != this.opponent || this.player.palette[0] != 2 || target.state == 10) && overlaps(this.player, target, 7, 2) && target.tryAction(6)) {
            this.spawnIcon(5, target.posX, target.posY - 15);
            if (target == this.opponent) {
                this.recordKill(this.player.auxD);
                this.addEnergy(210);
                this.opponentBlinkTimer = 4000;
            }
            this.addScore(180);
        }
        return 0;
    }

    private void setFollowEnabled(final boolean followEnabled) {
        this.opponent.setVisible(followEnabled);
        this.followEnabled = followEnabled;
    }

    /**
     * Mode 1 scrolls by facing: direction 0 scrolls right by 3 or 4 once the sprite is more than
     * 30 from the left edge, direction 1 mirrors that, and directions 2 and 3 recentre
     * horizontally with a 15-pixel dead zone. Mode 0 keeps 30 pixels of margin. Both keep 50
     * pixels vertically.
     */
    private void nudgeCamera(final Sprite sprite, final int mode) {
        if (mode == 1) {
            final int direction = sprite.seqIndex % 4;
            int step = 0;
            switch (direction) {
                case 0: {
                    final int gap = sprite.posX - this.viewport.scrollX;
                    if (gap > 30) {
                        step = (gap > 40) ? 4 : 3;
                    }
                    break;
                }
                case 1: {
                    final int gap = this.viewport.scrollX + GameEngine.screenWidth - sprite.posX - sprite.frameWidth;
                    if (gap > 30) {
                        step = (gap > 40) ? -4 : -3;
                    }
                    break;
                }
                case 2:
                case 3: {
                    final int center = this.viewport.scrollX + GameEngine.centerX;
                    if (sprite.posX > center + 15) {
                        step = 4;
                    }
                    if (sprite.posX < center - 15) {
                        step = -2;
                    }
                    break;
                }
                default:
                    break;
            }
            if (step != 0) {
                this.viewport.scrollBy(step, 0);
            }
        }
        else if (sprite.posX < this.viewport.scrollX + 30) {
            this.viewport.scrollBy(-3, 0);
        }
        else if (sprite.posX + sprite.containerWidth > this.viewport.scrollX + Viewport.g_clipWidth - 30) {
            this.viewport.scrollBy(3, 0);
        }
        if (sprite.posY - sprite.frameHeight < this.viewport.scrollY + 50) {
            this.viewport.scrollBy(0, -3);
        }
        else if (sprite.posY > this.viewport.scrollY + Viewport.g_clipHeight - 50) {
            this.viewport.scrollBy(0, 3);
        }
    }

    /**
     * 0 with no energy, 1 while the player is in form 1, 2 while a throwable item (palette[1] 1)
     * is held or in flight, and 3 otherwise.
     */
    private int getAlertLevel() {
        if (this.energy <= 0) {
            return 0;
        }
        if (this.player.palette[0] == 1) {
            return 1;
        }
        if (this.player.child != null && this.player.child.palette != null && this.player.child.palette.length > 1 && this.player.child.palette[1] == 1) {
            return 2;
        }
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i].palette[1] == 1) {
                return 2;
            }
        }
        return 3;
    }

    /**
     * Only palette 2 enemies react, and each now targets the current player. At level 1 kind 93
     * chases directly and kind 97 uses the grid; at level 2 only kind 97 does, slower; at level 3
     * all return to wandering at speed 7. Level 0 changes only the parent.
     */
    private void updateEnemies() {
        final int alert = this.getAlertLevel();
        for (int i = 0; i < this.enemyCount; ++i) {
            final Sprite enemy = this.enemies[i];
            if (enemy.palette[0] == 2) {
                final short kind = enemy.auxD;
                enemy.parent = this.player;
                if (alert == 1) {
                    if (kind == 93) {
                        enemy.speed = 45;
                        enemy.queueMode(1, 1);
                    }
                    else if (kind == 97) {
                        enemy.speed = 40;
                        enemy.queueMode(2, 2);
                    }
                }
                if (alert == 2 && kind == 97) {
                    enemy.speed = 30;
                    enemy.queueMode(2, 2);
                }
                if (alert == 3) {
                    enemy.speed = 7;
                    enemy.setMode(4);
                }
            }
        }
    }

    /**
     * Camera mode follows the alert level, then the opponent's behaviour is mapped through
     * moveTable. Example: alert 0 and behaviour 0 give mode 5, which sends the opponent to a fixed
     * target on maps 119 and 124 at speed 28 + 5 × difficulty.
     */
    private void updateOpponentBehavior() {
        final int alert = this.getAlertLevel();
        if (alert == 2 || alert == 1 || alert == 0) {
            this.cameraMode = 1;
        }
        if (alert == 3) {
            this.cameraMode = 0;
        }
        // Behaviours below 6 are remapped through moveTable[alert]. Others reach the switch
        // unchanged, and -1 or unlisted values leave the opponent alone.
        int mode = this.opponent.behavior;
        if (mode < this.moveTable[alert].length) {
            mode = this.moveTable[alert][mode];
        }
        final int bonus = this.difficulty * 5;
        switch (mode) {
            case 1:
                this.opponent.speed = 38 + bonus;
                this.opponent.queueMode(1, 1);
                return;
            case 2:
                this.opponent.speed = 33 + bonus;
                this.opponent.queueMode(2, 2);
                return;
            case 5:
                this.opponent.speed = 28 + bonus;
                if (this.currentScreen == 119) {
                    this.opponent.targetX = 385;
                    this.opponent.targetY = 217;
                }
                else if (this.currentScreen == 124) {
                    this.opponent.targetX = 10;
                    this.opponent.targetY = 150;
                }
                this.opponent.setMode(5);
                break;
            default:
                break;
        }
    }

    private boolean updateTimeDisplay(final int start, final int end) {
        // The clock runs in 1024-unit seconds. timeText becomes the remaining time as one minute
        // digit and two second digits, each stored as the digit's character. Example: start 0 and
        // end 307200 give 300 seconds, which shows 5 minutes and 00 seconds. Index 1 is never
        // rewritten.
        final int seconds = end - start >> 10;
        final int minutesDigit = '0' + seconds / 60;
        final int remainder = seconds % 60;
        final int tensDigit = '0' + remainder / 10;
        final int onesDigit = '0' + remainder % 10;
        this.timeText[0] = (byte) minutesDigit;
        this.timeText[2] = (byte) tensDigit;
        // Only the ones digit is compared, so true comes at most once per displayed second, and
        // paint then redraws the time.
        if (this.timeText[3] != onesDigit) {
            this.timeText[3] = (byte) onesDigit;
            return true;
        }
        return false;
    }

    private void resetCombo() {
        for (int i = 0; i < this.recentKills.length; ++i) {
            this.recentKills[i] = 0;
        }
        this.multiplier = 0;
        this.comboPending = false;
        this.needsRedraw = true;
    }

    /**
     * Example: ids 66, 72, 66 in a row raise the multiplier to 2 and set "x2"; the second 66 is
     * ignored. The first id goes to index 1, since recentIndex advances before writing.
     */
    private void recordKill(final int id) {
        boolean known = false;
        for (int i = 0; i < this.recentKills.length; ++i) {
            if (this.recentKills[i] == id) {
                known = true;
                break;
            }
        }
        if (!known) {
            this.recentIndex++;
            this.recentIndex %= this.recentKills.length;
            this.recentKills[this.recentIndex] = id;
            this.multiplier++;
            if (this.multiplier > 1) {
                this.comboText = "x" + this.multiplier;
                this.comboPending = true;
            }
        }
    }

    /**
     * Runs one game session frame by frame and returns 1 when it ends by the energy conditions, 0
     * when left through the pause menu or an exception. Every exit passes through cleanupGame.
     */
    private int playLoop() {
        int result = 0;
        this.setScreen(1);
        // The view leaves 16 pixels at top and bottom for the HUD bars.
        Viewport.setClipArea(0, 16, GameEngine.screenWidth, GameEngine.screenHeight - 32);
        // Mode 0 lasts 5:00 in three difficulty stages; mode 1 lasts 7:00 in two.
        if (this.gameMode == 0) {
            this.timeLimit = 307200;
            this.difficultyStep = this.timeLimit / 3;
        }
        if (this.gameMode == 1) {
            this.timeLimit = 430080;
            this.difficultyStep = this.timeLimit >> 1;
        }
        this.opponent.parent = this.player;
        this.player.setSequence(4);
        this.player.setMode(6);
        this.opponent.speed = 40;
        this.opponent.queueMode(0, 1);
        this.opponent.tryAction(5);
        this.centerCamera();
        try {
            this.inGame = true;
            while (true) {
                this.consumeKeys();
                // Either soft key, or the canvas being hidden, opens the pause menu instead of
                // running a frame.
                if (!this.takeKeyPress(G_KEY_SOFT_RIGHT) && !this.takeKeyPress(G_KEY_SOFT_LEFT) && this.isShown()) {
                    if (this.gameMode == 0) {
                        // Example in mode 0: a stage is 102400, so elapsed 150000 gives difficulty
                        // 1.
                        if (this.elapsed < this.difficultyStep) {
                            this.difficulty = 0;
                        }
                        else if (this.elapsed < this.difficultyStep << 1) {
                            this.difficulty = 1;
                        }
                        else {
                            this.difficulty = 2;
                        }
                    }
                    else if (this.gameMode == 1) {
                        if (this.elapsed < this.difficultyStep) {
                            this.difficulty = 1;
                        }
                        else {
                            this.difficulty = 2;
                        }
                    }
                    this.player.update(this.frameDelta);
                    this.opponent.update(this.frameDelta);
                    // Below 500 energy the empty bar colour flashes on a 1500 cycle; at 0 it stays
                    // on the second colour, and idleTimer runs while the opponent is hidden or off
                    // the map.
                    if (this.energy < 500) {
                        if (this.energy == 0) {
                            if (this.fillColor == 5921370) {
                                this.fillColor = 9079434;
                                this.needsRedraw = true;
                            }
                            if (!this.opponent.visible || this.opponent.posX < 0 || this.opponent.posY < 0 || this.opponent.posX > this.viewport._mapWidth || this.opponent.posY > this.viewport._mapHeight) {
                                this.idleTimer += this.frameDelta;
                            }
                        }
                        else {
                            this.idleTimer = 0;
                            this.flashTimer += this.frameDelta;
                            if (this.flashTimer % 1500 < 750) {
                                if (this.fillColor == 5921370) {
                                    this.fillColor = 9079434;
                                    this.needsRedraw = true;
                                }
                            }
                            else if (this.fillColor == 9079434) {
                                this.fillColor = 5921370;
                                this.needsRedraw = true;
                            }
                        }
                    }
                    else {
                        this.flashTimer = 0;
                        if (this.fillColor == 9079434) {
                            this.fillColor = 5921370;
                            this.needsRedraw = true;
                        }
                    }
                    // Mini-game and fight frames cancel blinking and hide the edge pointer.
                    if (this.inMiniGame) {
                        this.playerBlinkTimer = 0;
                        this.opponentBlinkTimer = 0;
                        this.player.setVisible(true);
                        this.opponent.setVisible(true);
                        this.updateMiniGame();
                        this.aimer.setVisible(false);
                    }
                    else {
                        if (this.inFight) {
                            this.playerBlinkTimer = 0;
                            this.opponentBlinkTimer = 0;
                            this.player.setVisible(true);
                            this.opponent.setVisible(true);
                            this.aimer.setVisible(false);
                            this.updateFight();
                            // A fight ends when either side's health reaches 0: a win counts as
                            // kill 113, and a loss ends the combo.
                            if (this.player.auxC <= 0 || this.opponent.auxC <= 0) {
                                if (this.opponent.auxC <= 0) {
                                    this.recordKill(113);
                                }
                                else if (this.player.auxC <= 0) {
                                    this.resetCombo();
                                }
                                this.setInFight(false);
                            }
                        }
                        else {
                            this.updateOpponentBehavior();
                            this.updateSprite(this.player);
                            // Blinking shows the sprite for 200 of every 300 units of the timer;
                            // player sequences from 24 up and opponent sequences from 12 up stay
                            // visible.
                            if (this.playerBlinkTimer >= 0) {
                                this.playerBlinkTimer -= this.frameDelta;
                                if (this.player.seqIndex < 24) {
                                    final boolean blinkOn = this.playerBlinkTimer % 300 < 200;
                                    this.player.setVisible(blinkOn);
                                    if (this.player.child != null) {
                                        this.player.child.setVisible(blinkOn);
                                    }
                                }
                                else {
                                    this.player.setVisible(true);
                                }
                            }
                            if (this.followEnabled) {
                                this.updateSprite(this.opponent);
                                if (this.opponentBlinkTimer >= 0) {
                                    this.opponentBlinkTimer -= this.frameDelta;
                                    if (this.opponent.seqIndex < 12) {
                                        this.opponent.setVisible(this.opponentBlinkTimer % 300 < 200);
                                    }
                                    else {
                                        this.opponent.setVisible(true);
                                    }
                                }
                            }
                            this.nudgeCamera(this.player, this.cameraMode);
                            // The game ends with no energy after 3000 idle units away from map
                            // 119, or once a behaviour-5 opponent is within 15 of its target.
                            if (this.energy <= 0 && (this.idleTimer > 3000 && this.currentScreen != 119 || this.opponent.behavior == 5 && manhattanDistance(this.opponent, this.opponent.targetX, this.opponent.targetY) < 15)) {
                                this.inGame = false;
                                result = 1;
                                break;
                            }
                            this.clampToViewport();
                        }
                        this.checkHits(this.opponent);
                        this.updateProjectiles();
                    }
                    // The frame time is measured after the updates, so it drives the next frame.
                    this.frameDelta = GameEngine.elapsedMillis();
                    if (this.frameDelta > 500) {
                        this.frameDelta = 500;
                    }
                    this.elapsed += this.frameDelta;
                    // Running out of time empties the energy, which leads to the end checks.
                    if (this.elapsed > this.timeLimit) {
                        this.elapsed = this.timeLimit;
                        this.energy = 0;
                    }
                    if (this.updateTimeDisplay(this.elapsed, this.timeLimit)) {
                        this.timeDirty = true;
                    }
                    // One energy is drained per 64 time units; example: 150 accumulated drains 2
                    // and keeps 22.
                    this.timeAccumulator += this.frameDelta;
                    this.addEnergy(-(this.timeAccumulator >> 6));
                    this.timeAccumulator &= 0x3f;
                    if (this.hintMarker.visible) {
                        this.hintMarker.update(this.frameDelta);
                    }
                    // An icon whose seqIndex is -1 is taken off the view once and marked -2.
                    if (this.hitIcon != null) {
                        if (this.hitIcon.seqIndex >= 0) {
                            this.hitIcon.update(this.frameDelta);
                        }
                        else if (this.hitIcon.seqIndex == -1) {
                            this.viewport.removeSprite(this.hitIcon);
                            this.hitIcon.seqIndex = -2;
                        }
                    }
                    this.updateEnemies();
                    // Each enemy thinks, animates and can be hit. Outside the sub-modes, touching
                    // the player counts as enemy contact for hitPlayer, and touching the opponent
                    // gives both action 6.
                    for (int i = 0; i < this.enemyCount; ++i) {
                        final Sprite enemy = this.enemies[i];
                        this.updateSprite(enemy);
                        enemy.update(this.frameDelta);
                        this.checkHits(enemy);
                        if (!this.inMiniGame && !this.inFight) {
                            if (overlaps(this.player, enemy, 4, 2) && enemy.tryAction(6)) {
                                this.hitPlayer(1);
                            }
                            if (overlaps(this.opponent, enemy, 4, 2) && enemy.tryAction(6)) {
                                this.opponent.tryAction(6);
                            }
                        }
                    }
                    this.repaintAndWait();
                    GameEngine.syncFrame(this.frameDelta);
                    continue;
                }
                int choice = 0;
                // Pause menu: items 1 and 2 toggle music and hints and reopen it, 0 resumes, 3
                // leaves to the main menu, and 4 also ends run's menu loop.
                while (true) {
                    this.labelLines[0] = GameEngine.musicEnabled ? this.musicOnLabel : this.musicOffLabel;
                    this.labelLines[1] = GameEngine.hintsEnabled ? this.hintsOnLabel : this.hintsOffLabel;
                    choice = this.showPopup(this.pauseMenu, choice, GameEngine.centerX, GameEngine.centerY, 2);
                    if (choice == 1) {
                        GameEngine.musicEnabled = !GameEngine.musicEnabled;
                        continue;
                    }
                    if (choice != 2) {
                        break;
                    }
                    GameEngine.hintsEnabled = !GameEngine.hintsEnabled;
                }
                this.viewport._redraw = true;
                this.needsRedraw = true;
                // Reading the clock discards the time spent paused.
                GameEngine.elapsedMillis();
                GameEngine.clearKeys();
                if (choice == 3) {
                    break;
                }
                if (choice == 4) {
                    this.running = false;
                    break;
                }
            }
        }
        catch (Exception ex) {
        }
        catch (Error error) {
            error.printStackTrace();
        }
        this.cleanupGame();
        this.screenImage = null;
        GameEngine.collectGarbage();
        return result;
    }

    /**
     * Puts the default sprites back and drops level data, including mapCells, so startLevel must
     * run before collision tests are used again.
     */
    private void cleanupGame() {
        this.viewport.initSprites();
        this.clearSprites();
        this.clearEnemies();
        this.player = this.defaultPlayer;
        this.opponent = this.defaultOpponent;
        this.inMiniGame = false;
        this.inFight = false;
        this.player.child = null;
        this.hitIcon = null;
        this.pickup = null;
        this.level.tileImages[1] = null;
        this.level.tileImages[2] = null;
        this.level.mapCells = null;
    }

    /**
     * Record layout: music, hints, the easy and hard high scores and inGame, then, only while in a
     * game, elapsed, helpPagesShown, energy as a short, score, currentScreen as a short, gameMode
     * as a byte and multiplier. The store is deleted and recreated so the single record gets id 1,
     * and any failure leaves the state unsaved without notice.
     */
    private void saveState() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(GameEngine.musicEnabled);
            out.writeBoolean(GameEngine.hintsEnabled);
            out.writeInt(this.highScoreEasy);
            out.writeInt(this.highScoreHard);
            out.writeBoolean(this.inGame);
            if (this.inGame) {
                out.writeInt(this.elapsed);
                out.writeInt(this.helpPagesShown);
                out.writeShort(this.energy);
                out.writeInt(this.score);
                out.writeShort(this.currentScreen);
                out.writeByte(this.gameMode);
                out.writeInt(this.multiplier);
            }
            final byte[] data = bytes.toByteArray();
            out.close();
            try {
                RecordStore.deleteRecordStore("st");
            }
            catch (Exception ex) {}
            final RecordStore store = RecordStore.openRecordStore("st", true);
            try {
                store.addRecord(data, 0, data.length);
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Reads record 1 in saveState's order. The combo is rebuilt by feeding ids 1 to n to
     * recordKill, which gives multiplier n; example: 3 gives "x3" with a combo pending. A missing
     * store leaves the defaults.
     */
    private void loadState() {
        RecordStore store = null;
        DataInputStream in = null;
        try {
            store = RecordStore.openRecordStore("st", false);
            final byte[] record = store.getRecord(1);
            in = new DataInputStream(new ByteArrayInputStream(record));
            GameEngine.musicEnabled = in.readBoolean();
            GameEngine.hintsEnabled = in.readBoolean();
            this.highScoreEasy = in.readInt();
            this.highScoreHard = in.readInt();
            this.inGame = in.readBoolean();
            // Reaching this point clears firstRun, so the first-game help is skipped once settings
            // have been saved.
            this.firstRun = false;
            if (this.inGame) {
                this.elapsed = in.readInt();
                this.helpPagesShown = in.readInt();
                this.energy = in.readShort();
                this.score = in.readInt();
                this.currentScreen = in.readShort();
                this.gameMode = in.readByte();
                this.resetCombo();
                final int comboCount = in.readInt();
                for (int i = 0; i < comboCount; ++i) {
                    this.recordKill(i + 1);
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Startup, then the main menu loop until running is false; any throwable ends it, after which
     * music is closed and the MIDlet destroyed.
     */
    @Override
    public final void run() {
        try {
            this.applyFullScreen(true);
            GameEngine.init(this, this.midlet);
            GameEngine.resources.open("bbfijo", 25904);
            final Image splash = GameEngine.resources.tryLoadImage(0);
            this.screenImage = splash;
            // Painting screen 2 also measures the display and sets the screen size used from here
            // on.
            this.setScreen(2);
            this.repaintAndWait();
            final Image splashEnd = GameEngine.resources.tryLoadImage(1);
            this.titleText = ResourceReader.readString(2);
            this.hintsOffLabel = ResourceReader.readString(3);
            this.hintsOnLabel = ResourceReader.readString(4);
            this.musicOffLabel = ResourceReader.readString(5);
            this.musicOnLabel = ResourceReader.readString(6);
            this.mainMenu = ResourceReader.readString(7);
            this.pauseMenu = ResourceReader.readString(8);
            final String modeMenu = ResourceReader.readString(9);
            this.viewport = new Viewport();
            this.level = new TileMap();
            Sprite.listener = this;
            GameEngine.resources.seekEntry(13);
            this.paths = GameEngine.resources.readShortMatrix(2);
            this.level.loadTileImage(11, 0, true);
            this.player = Sprite.create(14, 15);
            this.player.setSequence(0);
            this.defaultPlayer = this.player;
            this.opponent = Sprite.create(16, 17);
            this.opponent.setSequence(0);
            this.defaultOpponent = this.opponent;
            this.hintMarker = Sprite.create(18, 19);
            this.hintMarker.elevation = 40;
            // The aimer is built from the large font: its frames use the font glyph offsets with
            // zero offsets and flags, and the second value of frame 0 is set to 42.
            this.aimer = new Sprite();
            this.aimer.collidable = false;
            GameEngine.resources.seekEntry(20);
            this.aimer.load(GameEngine.resources);
            this.aimer.elevation = 22;
            this.tileset = GameEngine.resources.tryLoadImage(21);
            GameEngine.loadFonts();
            this.aimer.frameX = GameEngine.fontLargeOffsets;
            this.aimer.setImage(GameEngine.fontLargeImage);
            this.aimer.frames[0][1] = 42;
            final int frameCount = this.aimer.frameX.length;
            final short[] zeroOffset = { 0, 0 };
            final short[][] offsets = new short[frameCount][];
            final short[] flags = new short[frameCount];
            for (int i = 0; i < frameCount; ++i) {
                offsets[i] = zeroOffset;
                flags[i] = 0;
            }
            this.aimer.offsets = offsets;
            this.aimer.frameY = flags;
            GameEngine.resources.seekEntry(26);
            this.enemyTransitions = GameEngine.resources.readShortMatrix(1);
            this.enemyFrameLists = GameEngine.resources.readShortMatrix(1);
            GameEngine.music.load(GameEngine.resources.readData(28), 0, 0);
            GameEngine.music.load(GameEngine.resources.readData(29), 1, 1);
            GameEngine.music.load(GameEngine.resources.readData(30), 1, 2);
            GameEngine.resources.open("bb", 61506);
            this.running = true;
            this.showSplash(splash, splashEnd);
            this.screenImage = null;
            this.showWelcome();
            this.initSprites();
            this.viewport.setTileMap(this.level);
            this.player.setVisible(true);
            this.opponent.setVisible(true);
            this.player.containerWidth = 17;
            this.opponent.containerWidth = 20;
            this.player.speed = 52;
            this.labelLines = new String[2];
            GameEngine.resetClock();
            final int menuY = GameEngine.screenHeight - 21;
            int choice = 0;
            this.highScoreEasy = 0;
            this.highScoreHard = 0;
            // Saved settings and game are loaded after the defaults, so they override them.
            this.loadState();
            this.cleanupGame();
            int savedScreen = this.currentScreen;
            while (this.running) {
                GameEngine.playSound(0);
                // The title screen is skipped after toggling music or hints, so the menu reopens
                // on that item.
                if (choice != 2 && choice != 3) {
                    this.setScreen(4);
                    GameEngine.setKeyMask(G_FIRE);
                    // The title text is drawn while overlayTimer is at most 1000, so after the
                    // first pass it shows for two of every four 500 steps.
                    do {
                        this.repaintAndWait();
                        GameEngine.sleep(500);
                        if (this.overlayTimer >= 2000) {
                            this.overlayTimer = 0;
                        }
                        this.overlayTimer += 500;
                    } while (!GameEngine.keyPressed());
                    // The menu opens on continue while a game is in progress.
                    choice = !this.inGame ? 0 : 1;
                }
                this.overlayTimer = 2000;
                this.labelLines[0] = GameEngine.musicEnabled ? this.musicOnLabel : this.musicOffLabel;
                this.labelLines[1] = GameEngine.hintsEnabled ? this.hintsOnLabel : this.hintsOffLabel;
                choice = this.showPopup(this.mainMenu, choice, GameEngine.screenWidth - 35, menuY, 1);
                GameEngine.music.stop();
                // Menu items: 0 new game, 1 continue, 2 music, 3 hints, 4 help, 5 high scores, 6
                // credits, 7 exit.
                switch (choice) {
                    case 0:
                    case 1:
                        // Continue restarts the saved map at fixed spots; the other game fields
                        // come from loadState or the previous session.
                        if (this.inGame && choice != 0) {
                            this.cleanupGame();
                            if (savedScreen == 124) {
                                this.startLevel(124, 123);
                                this.player.setPosition(82, 160);
                                this.opponent.setPosition(250, 220);
                            }
                            else {
                                this.startLevel(119, 118);
                                this.player.setPosition(135, 180);
                                this.opponent.setPosition(320, 180);
                            }
                        }
                        else {
                            // New game: the mode menu opens at the main menu's place, help runs
                            // before the very first game, then the story, and the game starts
                            // fresh with score 0, energy 768 and time 0 on map 119.
                            this.gameMode = this.showPopup(modeMenu, 0, this.popupX, this.popupY, 1);
                            this.cleanupGame();
                            this.resetCombo();
                            if (this.firstRun) {
                                this.showHelp();
                                this.cleanupGame();
                                this.firstRun = false;
                            }
                            this.showStory();
                            this.score = 0;
                            this.energy = 768;
                            this.elapsed = 0;
                            this.startLevel(119, 118);
                            this.player.setPosition(100, 160);
                            this.opponent.setPosition(300, 220);
                            this.resetHelpPages();
                        }
                        // Only a game ended by its end conditions shows results; the save after
                        // them stores any new high score, and the second save records the
                        // session's map and inGame flag.
                        if (this.playLoop() == 1) {
                            this.showResult();
                            this.saveState();
                            this.showGameOver();
                        }
                        savedScreen = this.currentScreen;
                        this.saveState();
                        continue;
                    case 2:
                        GameEngine.musicEnabled = !GameEngine.musicEnabled;
                        if (GameEngine.musicEnabled) {
                            GameEngine.music.play(0);
                        }
                        else {
                            GameEngine.music.stop();
                        }
                        this.saveState();
                        continue;
                    case 3:
                        GameEngine.hintsEnabled = !GameEngine.hintsEnabled;
                        this.saveState();
                        continue;
                    case 4:
                        this.showHelp();
                        continue;
                    case 5:
                        this.setScreen(5);
                        this.repaintAndWait();
                        this.waitForKey(32767, 0);
                        continue;
                    case 6:
                        this.showCredits();
                        continue;
                    case 7:
                        this.running = false;
                        continue;
                    default:
                        continue;
                }
            }
        }
        catch (Throwable t) {
        }
        GameEngine.music.close();
        this.midlet.destroyApp(false);
    }

    /**
     * Demonstration screen: map 119 in a clipped band with the player in state 6, where each key
     * press moves to the next page of overlayText. paint sets animFrame to where the drawn page
     * ended, a key press copies it to textPos, and the loop ends past the end of the text.
     */
    private void showHelp() {
        this.setScreen(10);
        Viewport.setClipArea(0, 48, GameEngine.screenWidth, GameEngine.screenHeight - 96);
        this.overlayText = ResourceReader.readString(54);
        this.labelLines[0] = ResourceReader.readString(55);
        this.startLevel(119, 118);
        this.player.setPosition(180, 125);
        this.player.setMode(-1);
        this.player.setMode(6);
        this.player.setSequence(4);
        this.player.child = null;
        this.viewport.initSprites();
        this.viewport.addSprite(this.player);
        this.viewport.addSprite(this.hintMarker);
        GameEngine.resetClock();
        GameEngine.setKeyMask(G_FIRE);
        this.centerCamera();
        this.animFrame = 0;
        this.textPos = 0;
        int page = 0;
        int step = 0;
        do {
            final int delta = GameEngine.elapsedMillis();
            this.player.update(delta);
            if (this.hintMarker.visible) {
                this.hintMarker.update(delta);
            }
            GameEngine.clearKeys();
            this.updateSprite(this.player);
            if (this.hitIcon != null) {
                if (this.hitIcon.seqIndex >= 0) {
                    this.hitIcon.update(delta);
                }
                else {
                    this.viewport.removeSprite(this.hitIcon);
                    this.hitIcon = null;
                }
            }
            this.repaintAndWait();
            GameEngine.syncFrame(delta);
            this.updateProjectiles();
            if (GameEngine.keyPressed()) {
                this.textPos = this.animFrame;
                page++;
            }
            // scripted demonstration moves tied to the help pages
            if (page == 4 && step == 0) {
                this.player.tryAction(2);
                step = 2;
            }
            if (page == 5 && step == 2) {
                this.player.tryAction(1);
                this.attachItem(73, 74);
                this.player.tryAction(5);
                step = 3;
            }
            if (page == 6 && step == 3) {
                this.player.tryAction(8);
                step = 4;
            }
        } while (this.textPos < this.overlayText.length());
        this.overlayText = null;
    }

    /**
     * Ignores repeats. Leaving screen 4 frees the title image, entering it loads the image, and
     * entering screen 1 forces a full HUD redraw.
     */
    private void setScreen(final int screen) {
        if (screen == this.lastScreen) {
            return;
        }
        this.repaintNeeded = true;
        if (this.lastScreen == 4) {
            this.screenImage = null;
        }
        if (screen == 1) {
            this.needsRedraw = true;
        }
        else if (screen == 4) {
            this.screenImage = GameEngine.resources.loadImage("sp.png");
        }
        this.lastScreen = screen;
        GameEngine.collectGarbage();
    }

    /**
     * Fills the area by drawing the image once per cell, offset so that its region at srcX,srcY
     * lands in the cell. The clip is reset per cell because clipRect only narrows it.
     */
    private static void tileImage(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY, final int tileWidth, final int tileHeight) {
        for (int tileX = x; tileX < x + width; tileX += tileWidth) {
            for (int tileY = y; tileY < y + height; tileY += tileHeight) {
                graphics.setClip(x, y, width, height);
                graphics.clipRect(tileX, tileY, tileWidth, tileHeight);
                graphics.drawImage(image, tileX - srcX, tileY - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Lines end at 'N' and a page ends at 'R'. With align VCENTER the text block is centred in
     * y..y+height. Otherwise the return value is the top y at which the block ends at y. Example
     * for VCENTER: 3 lines, lineHeight 14, fontHeight 10, y 0, height 220 gives 110 - 19 = 91.
     */
    private static int measureText(final String text, final int font, final int start, final int y, final int height, final int lineHeight, final int align) {
        int lines = 1;
        for (int i = start; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c == 'N') {
                ++lines;
            }
            if (c == 'R') {
                break;
            }
        }
        final int fontHeight = GameEngine.fontHeight(font);
        if (align == Graphics.VCENTER) {
            return y + (height >> 1) - (lines * lineHeight - lineHeight + fontHeight >> 1);
        }
        return y - lines * lineHeight + lineHeight - fontHeight;
    }

    /**
     * Draws with the whole screen height as the clip and returns the index where drawing stopped.
     */
    private int drawText(final Graphics graphics, final String text, final int start, final int x, final int y, final int anchor, final int font, final int lineHeight) {
        return drawWrappedText(graphics, text, start, 0, GameEngine.screenHeight, x, y, anchor, font, lineHeight);
    }

    /**
     * Draws from start, one line per 'N', until 'R' or until y passes the clip's bottom; lines
     * that would end above clipTop are skipped. Returns the index of the stopping character, or
     * the length. Example: "ABNCDREF" from 0 draws "AB" and "CD" and returns 5, so callers adding
     * one start the next page at "EF".
     */
    private static int drawWrappedText(final Graphics graphics, final String text, int start, final int clipTop, final int clipHeight, final int x, int y, final int anchor, final int font, final int lineHeight) {
        final int length = text.length();
        int lineStart = start;
        final int fontHeight = GameEngine.fontHeight(font);
        for (; start < length && y <= clipTop + clipHeight; ++start) {
            if (text.charAt(start) == 'N') {
                if (y + fontHeight > clipTop) {
                    GameEngine.drawSubstring(font, graphics, text, lineStart, start - lineStart, x, y, anchor, 0);
                }
                lineStart = start + 1;
                y += lineHeight;
            }
            if (text.charAt(start) == 'R') {
                break;
            }
        }
        if (y <= clipTop + clipHeight) {
            GameEngine.drawSubstring(font, graphics, text, lineStart, start - lineStart, x, y, anchor, 0);
        }
        return start;
    }

    /**
     * Scripted intro in phases 0 to 7: the player walks in and stops, the opponent follows, and
     * once the opponent's action 8 is refused with ticks left an icon, a shake and the second
     * image appear before both walk off. Any key returns at once.
     */
    private void showSplash(final Image firstImage, final Image secondImage) {
        this.screenImage = firstImage;
        this.player.setSequence(0);
        this.opponent.setSequence(0);
        final int groundY = GameEngine.centerY + (this.player.frameHeight >> 1);
        this.player.setPosition(-12, groundY);
        this.opponent.setPosition(-22, groundY);
        int phase = 0;
        int waited = 0;
        GameEngine.resetClock();
        this.setScreen(9);
        GameEngine.setKeyMask(G_FIRE);
        this.animFrame = 0;
        while (true) {
            final int delta = GameEngine.elapsedMillis();
            this.player.update(delta);
            this.opponent.update(delta);
            if (this.hitIcon != null) {
                this.hitIcon.update(delta);
            }
            if (phase == 0) {
                this.player.translate(3, 0);
                if (this.player.posX >= GameEngine.centerX - this.player.frameWidth / 2) {
                    this.player.tryAction(5);
                    phase = 1;
                    waited = 0;
                }
            }
            if (phase == 1 && (waited += delta) > 1000) {
                phase = 2;
            }
            if (phase == 2) {
                this.opponent.translate(3, 0);
                if (this.opponent.posX >= 32) {
                    this.opponent.tryAction(5);
                    waited = 0;
                    phase = 3;
                }
            }
            if (phase == 3 && (waited += delta) > 1000) {
                phase = 4;
            }
            if (phase == 4 && !this.opponent.tryAction(8) && this.opponent.ticks > 0) {
                this.spawnIcon(5, this.opponent.posX + 20, this.opponent.posY - 18);
                // animFrame 7 starts a shake that paint applies and this loop lowers by one per
                // frame.
                this.animFrame = 7;
                GameEngine.vibrate(500);
                this.screenImage = secondImage;
                waited = 0;
                phase = 5;
            }
            if (phase == 5 && (waited += delta) > 1500) {
                this.player.tryAction(1);
                phase = 6;
            }
            if (phase == 6) {
                this.player.translate(4, 0);
                if (this.player.posX >= GameEngine.screenWidth - 50) {
                    this.opponent.tryAction(1);
                    phase = 7;
                    waited = 0;
                }
            }
            if (phase == 7) {
                this.player.translate(4, 0);
                this.opponent.translate(4, 0);
                if (this.opponent.posX >= GameEngine.screenWidth) {
                    return;
                }
            }
            if (GameEngine.keyPressed()) {
                return;
            }
            this.repaintAndWait();
            if (this.animFrame > 0) {
                this.animFrame--;
            }
            GameEngine.syncFrame(delta);
        }
    }

    /**
     * Scrolls overlayText upward 2 pixels a frame from near the screen bottom until it reaches
     * endY or a key is pressed; animFrame 0 to 15 moves the background tiles.
     */
    private void showCredits() {
        this.setScreen(8);
        this.overlayText = ResourceReader.readString(53);
        final int endY = measureText(this.overlayText, 1, 32, 0, 0, 15, Graphics.BOTTOM);
        this.textPos = GameEngine.screenHeight - 32;
        GameEngine.setKeyMask(G_FIRE);
        this.animFrame = 0;
        while (this.textPos > endY) {
            this.repaintAndWait();
            if (GameEngine.keyPressed()) {
                break;
            }
            this.textPos -= 2;
            this.animFrame++;
            this.animFrame %= 16;
            GameEngine.syncFrame(GameEngine.elapsedMillis());
        }
        this.overlayText = null;
    }

    /**
     * Four pages with images 138 to 141 and texts 39 to 42; each repaint draws one text page and
     * paint moves textPos past it. Key 0 skips the rest by forcing animFrame to 4.
     */
    private void showStory() {
        this.setScreen(6);
        for (this.animFrame = 0; this.animFrame < 4; this.animFrame++) {
            this.overlayText = ResourceReader.readString(39 + this.animFrame);
            this.screenImage = GameEngine.resources.tryLoadImage(138 + this.animFrame);
            this.textPos = 0;
            while (this.textPos < this.overlayText.length()) {
                this.repaintAndWait();
                if (this.waitForKey(32767, G_KEY_0 | G_FIRE) == G_KEY_0) {
                    this.animFrame = 4;
                    break;
                }
            }
        }
        this.overlayText = null;
        this.screenImage = null;
    }

    /**
     * Each repaint draws one text page and advances textPos, and the loop waits for a key between
     * pages.
     */
    private void showWelcome() {
        this.setScreen(7);
        this.overlayText = ResourceReader.readString(33);
        this.textPos = 0;
        while (this.textPos < this.overlayText.length()) {
            this.repaintAndWait();
            if (this.waitForKey(32767, G_FIRE) == G_KEY_0) {
                this.animFrame = 4;
                break;
            }
        }
        this.overlayText = null;
    }

    /**
     * Total = score + elapsed / 64, plus 10000 when the full time was survived. Example: elapsed
     * 307200 and score 2000 give 2000 + 4800 + 10000 = 16800. An equal total also counts as a new
     * record.
     */
    private void showResult() {
        final boolean survived = this.timeLimit <= this.elapsed;
        final int timeBonus = this.elapsed >> 6;
        int total = this.score + timeBonus;
        if (survived) {
            total += 10000;
        }
        this.overlayText = ResourceReader.readString(56);
        String labels = ResourceReader.readString(57);
        if (survived) {
            labels = labels + "N" + ResourceReader.readString(58);
        }
        final String labelText = labels + "NN" + ResourceReader.readString(59);
        String values = this.score + "N" + timeBonus;
        if (survived) {
            values = values + "N10000";
        }
        final String valueText = values + "NN" + total;
        this.overlayTimer = 0;
        if (this.gameMode == 0 && total >= this.highScoreEasy) {
            this.highScoreEasy = total;
            this.overlayTimer = 1;
        }
        if (this.gameMode == 1 && total >= this.highScoreHard) {
            this.highScoreHard = total;
            this.overlayTimer = 1;
        }
        // Labels and values form two right-aligned columns on screen 12.
        this.labelLines[0] = labelText;
        this.labelLines[1] = valueText;
        this.setScreen(12);
        this.repaintAndWait();
        this.waitForKey(32767, 0);
        this.overlayText = null;
        this.labelLines[0] = null;
        this.labelLines[1] = null;
    }

    /**
     * Shows the outcome image for up to 15000 units or until a key is pressed.
     */
    private void showGameOver() {
        final boolean survived = this.timeLimit <= this.elapsed;
        this.screenImage = GameEngine.resources.loadImage(survived ? "ge.png" : "be.png");
        this.setScreen(11);
        this.overlayTimer = 0;
        this.overlayText = ResourceReader.readString(32);
        GameEngine.clearKeys();
        while (this.overlayTimer <= 15000) {
            final int delta = GameEngine.elapsedMillis();
            this.repaintAndWait();
            if (GameEngine.keyPressed()) {
                break;
            }
            this.overlayTimer += delta;
            GameEngine.syncFrame(delta);
        }
        this.screenImage = null;
        this.overlayText = null;
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.repaintNeeded) {
            GameEngine.clearScreen(graphics);
            this.repaintNeeded = false;
        }
        switch (this.lastScreen) {
            case 1: {
                this.viewport.paint(graphics);
                // Bar geometry: with width 176 there are 176 / 16 - 5 = 6 tiles, so the bar is 6 ×
                // 16 - 9 = 87 wide. fill grows with the square of energy: energy 512 fills 512 ×
                // 512 × 87 / 1048576 = 21.
                final int barTiles = (GameEngine.screenWidth >> 4) - 5;
                final int barWidth = barTiles * 16 - 9;
                final int bottomY = GameEngine.screenHeight - 16;
                final int barY = bottomY + 5;
                final int fill = this.energy * this.energy * barWidth / 1048576;
                // Full redraw: the bottom bar from the tileset's first columns, the energy bar
                // outline and fill, the top bar, then score, time and combo.
                if (this.needsRedraw) {
                    for (int x = 48; x < GameEngine.screenWidth; x += 16) {
                        graphics.setClip(0, bottomY, GameEngine.screenWidth, 16);
                        graphics.clipRect(x, bottomY, 16, 16);
                        graphics.drawImage(this.tileset, x, bottomY, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, bottomY, GameEngine.screenWidth, 16);
                    graphics.clipRect(0, bottomY, 48, 16);
                    graphics.drawImage(this.tileset, 0, bottomY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(48, bottomY, GameEngine.screenWidth, 16);
                    graphics.clipRect(48, bottomY, GameEngine.screenWidth, 16);
                    graphics.setColor(0);
                    graphics.drawRect(47, barY, barTiles * 16 + 1 - 9, 7);
                    GameEngine.resetClip(graphics);
                    graphics.setColor(15667200);
                    graphics.fillRect(48, barY + 1, fill, 6);
                    graphics.setColor(this.fillColor);
                    graphics.fillRect(48 + fill, barY + 1, barWidth - fill, 6);
                    // The top bar takes tile column 80 and its right 48 pixels from columns 48 to
                    // 95.
                    final int topWidth = GameEngine.screenWidth - 48;
                    for (int x = 0; x < topWidth; x += 16) {
                        graphics.setClip(0, 0, GameEngine.screenWidth, 16);
                        graphics.clipRect(x, 0, 16, 16);
                        graphics.drawImage(this.tileset, x - 80, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, GameEngine.screenWidth, 16);
                    graphics.clipRect(topWidth, 0, 48, 16);
                    graphics.drawImage(this.tileset, topWidth - 48, 0, Graphics.TOP | Graphics.LEFT);
                    GameEngine.drawString(1, graphics, String.valueOf(this.score), 80, 3, Graphics.TOP | Graphics.RIGHT, 8);
                    GameEngine.drawString(1, graphics, new String(this.timeText), GameEngine.screenWidth - 1, GameEngine.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT, 8);
                    if (this.multiplier > 1) {
                        GameEngine.drawString(1, graphics, this.comboText, 2, 3, Graphics.TOP | Graphics.LEFT, 8);
                    }
                }
                else {
                    // Otherwise only changed parts are redrawn: the score area when the score
                    // changed, the bar strip between the old and new fill, and the time when
                    // timeDirty is set.
                    if (this.score != this.lastScore) {
                        for (int x = 0; x < 80; x += 16) {
                            graphics.setClip(0, 0, GameEngine.screenWidth, 16);
                            graphics.clipRect(x, 0, 16, 16);
                            graphics.drawImage(this.tileset, x - 80, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        GameEngine.drawString(1, graphics, String.valueOf(this.score), 80, 3, Graphics.TOP | Graphics.RIGHT, 8);
                    }
                    GameEngine.resetClip(graphics);
                    if (fill > this.lastBarWidth) {
                        graphics.setColor(15667200);
                        graphics.fillRect(48 + this.lastBarWidth, barY + 1, fill - this.lastBarWidth, 6);
                    }
                    else if (fill < this.lastBarWidth) {
                        graphics.setColor(this.fillColor);
                        graphics.fillRect(48 + fill, barY + 1, this.lastBarWidth - fill, 6);
                    }
                    if (this.timeDirty) {
                        for (int x = GameEngine.screenWidth - 32; x < GameEngine.screenWidth; x += 16) {
                            graphics.setClip(0, bottomY, GameEngine.screenWidth, 16);
                            graphics.clipRect(x, bottomY, 16, 16);
                            graphics.drawImage(this.tileset, x, bottomY, Graphics.TOP | Graphics.LEFT);
                        }
                        GameEngine.drawString(1, graphics, new String(this.timeText), GameEngine.screenWidth - 1, GameEngine.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT, 8);
                        this.timeDirty = false;
                    }
                    if (this.multiplier > 1) {
                        GameEngine.drawString(1, graphics, this.comboText, 2, 3, Graphics.TOP | Graphics.LEFT, 8);
                    }
                }
                this.needsRedraw = false;
                this.lastScore = this.score;
                this.lastBarWidth = fill;
                if (this.showingOverlay) {
                    final int textY = measureText(this.overlayText, 1, 0, 0, GameEngine.screenHeight, 14, Graphics.VCENTER);
                    this.drawBanner(graphics, 10, textY - 20);
                    this.drawText(graphics, this.overlayText, 0, GameEngine.centerX, textY, Graphics.TOP | Graphics.HCENTER, 1, 14);
                }
                break;
            }
            case 2:
                // Screen 2 takes width and height from the clip, caps the height at 220 and
                // derives the centre from them.
                GameEngine.screenWidth = graphics.getClipWidth();
                GameEngine.screenHeight = graphics.getClipHeight();
                GameEngine.resetClip(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                if (GameEngine.screenHeight > 220) {
                    GameEngine.screenHeight = 220;
                }
                GameEngine.centerX = GameEngine.screenWidth / 2;
                GameEngine.centerY = GameEngine.screenHeight / 2;
                graphics.drawImage(this.screenImage, GameEngine.centerX, GameEngine.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4:
                graphics.drawImage(this.screenImage, GameEngine.centerX, GameEngine.centerY, Graphics.HCENTER | Graphics.VCENTER);
                // Example: a title image 200 high gives margin 15 + 10 = 25.
                if (this.overlayTimer <= 1000) {
                    int margin = 15;
                    if (this.screenImage.getHeight() < 220) {
                        margin = 15 + (220 - this.screenImage.getHeight()) / 2;
                    }
                    GameEngine.drawString(1, graphics, this.titleText, GameEngine.screenWidth - 30, GameEngine.screenHeight - margin, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
                break;
            case 5:
                tileImage(graphics, this.tileset, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 80, 0, 16, 16);
                this.drawPanel(graphics, -2, -2, 34);
                this.drawPanel(graphics, 16, 53, 59);
                this.drawPanel(graphics, 16, 128, 59);
                GameEngine.drawString(1, graphics, ResourceReader.readString(34), GameEngine.centerX, 12, Graphics.TOP | Graphics.HCENTER, 0);
                GameEngine.drawString(1, graphics, ResourceReader.readString(35), GameEngine.centerX, 65, Graphics.TOP | Graphics.HCENTER, 0);
                GameEngine.drawString(1, graphics, String.valueOf(this.highScoreEasy), GameEngine.centerX, 85, Graphics.TOP | Graphics.HCENTER, 0);
                GameEngine.drawString(1, graphics, ResourceReader.readString(36), GameEngine.centerX, 140, Graphics.TOP | Graphics.HCENTER, 0);
                GameEngine.drawString(1, graphics, String.valueOf(this.highScoreHard), GameEngine.centerX, 160, Graphics.TOP | Graphics.HCENTER, 0);
                break;
            case 6: {
                final int imageY = (GameEngine.screenHeight - this.screenImage.getHeight()) / 2;
                int anchor;
                int imageX;
                int textX;
                // Story pages put the image left or right by page parity, with the text beside it,
                // bottom-aligned with the image but no lower than 5 above the screen edge.
                if (this.animFrame % 2 == 0) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                    imageX = 8;
                    textX = 8 + this.screenImage.getWidth() + 8;
                }
                else {
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    imageX = GameEngine.screenWidth - 8;
                    textX = imageX - this.screenImage.getWidth() - 8;
                }
                int bottom = imageY + this.screenImage.getHeight();
                if (bottom >= GameEngine.screenHeight - 5) {
                    bottom = GameEngine.screenHeight - 5;
                }
                GameEngine.clearScreen(graphics);
                graphics.drawImage(this.screenImage, imageX, imageY, anchor);
                // Stepping one past the returned stop character selects the next page on the next
                // repaint.
                final int textY = measureText(this.overlayText, 0, this.textPos, bottom, 0, 12, Graphics.BOTTOM);
                this.textPos = this.drawText(graphics, this.overlayText, this.textPos, textX, textY, anchor, 0, 12);
                this.textPos++;
                tileImage(graphics, this.tileset, 0, 0, GameEngine.screenWidth, 16, 80, 0, 16, 16);
                tileImage(graphics, this.tileset, 0, GameEngine.screenHeight - 16, GameEngine.screenWidth, 16, 0, 0, 16, 16);
                break;
            }
            case 7:
                GameEngine.clearScreen(graphics);
                this.textPos = this.drawText(graphics, this.overlayText, this.textPos, GameEngine.centerX, measureText(this.overlayText, 0, 0, 0, GameEngine.screenHeight, 8, Graphics.VCENTER), Graphics.TOP | Graphics.HCENTER, 0, 8);
                this.textPos++;
                break;
            case 8:
                // The background shifts with animFrame, and the black bands afterwards hide text
                // scrolled outside the middle area.
                tileImage(graphics, this.tileset, -16 + this.animFrame, -16 + this.animFrame + 32, GameEngine.screenWidth + 16, GameEngine.screenHeight + 16 - 64, 80, 0, 16, 16);
                drawWrappedText(graphics, this.overlayText, 0, 32, GameEngine.screenHeight - 64, GameEngine.centerX, this.textPos, Graphics.TOP | Graphics.HCENTER, 1, 15);
                GameEngine.resetClip(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameEngine.screenWidth, 32);
                graphics.fillRect(0, GameEngine.screenHeight - 32, GameEngine.screenWidth, 32);
                break;
            case 9: {
                GameEngine.clearScreen(graphics);
                // The player is drawn behind the image, and the opponent and icon in front of it;
                // the image shakes by random offsets bounded by animFrame.
                this.player.draw(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 0, 0);
                GameEngine.resetClip(graphics);
                int shakeX = 0;
                int shakeY = 0;
                if (this.animFrame > 0) {
                    shakeX = GameEngine.randomRange(0, this.animFrame, false);
                    shakeY = GameEngine.randomRange(0, this.animFrame, false);
                }
                graphics.drawImage(this.screenImage, GameEngine.centerX + shakeX, GameEngine.centerY + shakeY, Graphics.HCENTER | Graphics.VCENTER);
                this.opponent.draw(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 0, 0);
                if (this.hitIcon != null && this.hitIcon.seqIndex >= 0) {
                    this.hitIcon.draw(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 0, 0);
                }
                break;
            }
            case 10: {
                this.viewport.paint(graphics);
                this.drawPanel(graphics, -2, -2, 52);
                this.drawPanel(graphics, -2, GameEngine.screenHeight - 48, 50);
                GameEngine.resetClip(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameEngine.screenWidth, 48);
                graphics.fillRect(0, GameEngine.screenHeight - 48 + 2, GameEngine.screenWidth, 48);
                // animFrame receives the page end, which showHelp copies to textPos on a key
                // press.
                final int textY = measureText(this.overlayText, 1, this.textPos, GameEngine.screenHeight - 48, 48, 14, Graphics.VCENTER);
                this.animFrame = this.drawText(graphics, this.overlayText, this.textPos, GameEngine.centerX, textY, Graphics.TOP | Graphics.HCENTER, 1, 14);
                this.animFrame++;
                GameEngine.drawString(1, graphics, this.labelLines[0], GameEngine.centerX, 24, Graphics.HCENTER | Graphics.VCENTER, 8);
                break;
            }
            case 11: {
                tileImage(graphics, this.tileset, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 80, 0, 16, 16);
                GameEngine.resetClip(graphics);
                if (this.screenImage != null) {
                    graphics.drawImage(this.screenImage, GameEngine.centerX, GameEngine.centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
                else {
                    this.drawBanner(graphics, 16, 32);
                }
                // With an image present, the text appears only once overlayTimer reaches 2000.
                if (this.overlayTimer < 2000 && this.screenImage != null) {
                    break;
                }
                final int textY = measureText(this.overlayText, 0, 0, GameEngine.centerY, 0, 15, Graphics.VCENTER);
                this.drawText(graphics, this.overlayText, 0, GameEngine.centerX, textY, Graphics.TOP | Graphics.HCENTER, 1, 15);
                break;
            }
            case 12:
                tileImage(graphics, this.tileset, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 0, 0, 16, 16);
                this.drawBanner(graphics, 16, 32);
                GameEngine.drawString(1, graphics, this.overlayText, GameEngine.centerX, 45, Graphics.TOP | Graphics.HCENTER, 0);
                this.drawText(graphics, this.labelLines[0], 0, 108, 80, Graphics.TOP | Graphics.RIGHT, 1, 14);
                this.drawText(graphics, this.labelLines[1], 0, 155, 80, Graphics.TOP | Graphics.RIGHT, 1, 14);
                // overlayTimer 1 is the new-record flag from showResult.
                if (this.overlayTimer == 1) {
                    this.drawText(graphics, ResourceReader.readString(60), 0, GameEngine.centerX, GameEngine.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER, 1, 14);
                }
                break;
            default:
                break;
        }
        // The popup shows only the selected line, with "<" and ">" when more items lie before or
        // after it.
        if (this.popupState > 0) {
            if (this.popupState == 2) {
                this.drawBanner(graphics, -3, GameEngine.centerY - 25);
            }
            final int lineStart = findLineStart(this.popupText, this.popupSelection);
            int lineEnd = this.popupText.indexOf('N', lineStart);
            if (lineEnd == -1) {
                lineEnd = this.popupText.length();
            }
            final int lineLength = lineEnd - lineStart;
            if (this.popupText.charAt(lineStart) == '#') {
                // "#n" lines show the n-th entry of labelLines
                final int labelIndex = this.popupText.charAt(lineStart + 1) - '0';
                GameEngine.drawString(1, graphics, this.labelLines[labelIndex], this.popupX, this.popupY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            else {
                GameEngine.drawSubstring(1, graphics, this.popupText, lineStart, lineLength, this.popupX, this.popupY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            if (this.popupSelection > 0) {
                GameEngine.drawString(0, graphics, "<", this.popupX, this.popupY - 14, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            if (this.popupSelection < this.popupItemCount - 1) {
                GameEngine.drawString(0, graphics, ">", this.popupX, this.popupY + 12, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }
        GameEngine.paintCount++;
        this.repaintDone = true;
    }

    /**
     * Three layers: an outer outline, an inner outline one pixel in, and a fill two pixels in.
     */
    private static void drawFrame(final Graphics graphics, int x, int y, int width, int height) {
        GameEngine.resetClip(graphics);
        graphics.setColor(4877080);
        graphics.drawRect(x, y, width, height);
        x++;
        y++;
        width -= 2;
        height -= 2;
        graphics.setColor(2705920);
        graphics.drawRect(x, y, width, height);
        x++;
        y++;
        width--;
        height--;
        graphics.setColor(1585408);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Full-width panel inset by x on both sides.
     */
    private void drawPanel(final Graphics graphics, final int x, final int y, final int height) {
        drawFrame(graphics, x, y, GameEngine.screenWidth - 2 * x, height);
    }

    /**
     * Panel inset by x and y on all sides.
     */
    private void drawBanner(final Graphics graphics, final int x, final int y) {
        drawFrame(graphics, x, y, GameEngine.screenWidth - 2 * x, GameEngine.screenHeight - 2 * y);
    }

    /**
     * Items are 'N'-separated lines, one more than the number of N's. Returns the selected index
     * when fire is pressed after being released; heldKeys starts with the keys down on entry, so
     * the press that opened the menu does not select at once. Each up or down press moves one
     * item.
     */
    private int showPopup(final String text, final int selection, final int x, final int y, final int style) {
        this.popupState = style;
        this.popupText = text;
        this.popupItemCount = 1;
        this.popupSelection = selection;
        this.popupX = x;
        this.popupY = y;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == 'N') {
                ++this.popupItemCount;
            }
        }
        int heldKeys = this.consumeKeys();
        int keys = 0;
        this.needsRedraw = true;
        while ((heldKeys & G_FIRE) != 0 || (keys & G_FIRE) == 0) {
            if (this.viewport != null) {
                this.viewport._redraw = true;
            }
            if ((keys & G_UP) != 0) {
                if (heldKeys != G_UP) {
                    this.popupSelection--;
                    if (this.popupSelection < 0) {
                        this.popupSelection = 0;
                    }
                    else if (text.charAt(findLineStart(text, this.popupSelection)) == 'I') {
                        // Lines starting with 'I' are skipped: continue repeats the move with the
                        // same keys without setting heldKeys.
                        continue;
                    }
                    heldKeys = G_UP;
                }
            }
            else if (heldKeys == G_UP) {
                heldKeys = 0;
            }
            if ((keys & G_DOWN) != 0) {
                if (heldKeys != G_DOWN) {
                    this.popupSelection++;
                    if (this.popupSelection >= this.popupItemCount) {
                        this.popupSelection = this.popupItemCount - 1;
                    }
                    else if (text.charAt(findLineStart(text, this.popupSelection)) == 'I') {
                        continue;
                    }
                    heldKeys = G_DOWN;
                }
            }
            else if (heldKeys == G_DOWN) {
                heldKeys = 0;
            }
            this.repaintAndWait();
            keys = this.consumeKeys();
            if ((heldKeys & G_FIRE) != 0 && (keys & G_FIRE) == 0) {
                heldKeys = 0;
            }
            GameEngine.sleep(2);
        }
        this.popupState = 0;
        this.popupText = null;
        return this.popupSelection;
    }

    private static int findLineStart(final String text, final int line) {
        int index = 0;
        for (int i = 0; i < line && index != -1; ++i) {
            if ((index = text.indexOf('N', index)) != -1) {
                ++index;
            }
        }
        return index;
    }
}
