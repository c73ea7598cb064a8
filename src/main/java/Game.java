/*
 * Runs the whole game on one MIDP canvas: a thread started by the constructor repaints at most
 * every 100 ms, and paint dispatches on screenState. Those states cover startup loading (0–10),
 * the intro menu (11), play (12), level loading (13–21), level select (23), text pages (24), the
 * briefing (25), the end-of-level screens (26–29), a full hint box (30) and a sector change (31).
 * Key handlers only set flags, cursors and states that the next paint acts on, and they hold
 * paused while they run so the thread does not repaint mid-update. Assets are counted with
 * lockResource and unlockResource, and only flushResources actually reads or drops them, so a lock
 * must be followed by a flush before the resource is used. A level is read from the map_, idx_ and
 * tiles_ files into unit, blocker and cell arrays, and initLevel turns its current 192x192 sector
 * into a 48x48 collision grid, a cached background image and a pool of Enemy objects. Progress
 * lives in a six-byte record in the record store named R6.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas, game loop thread and command listener in one object; every field is static, so all state
 * is shared by any instance and by the static helpers below.
 */
public class Game extends Canvas implements Runnable, CommandListener {

	/**
	 * Indexed by resource id 0..174; flushResources fills an entry with a String[], Image, Player
	 * or byte[] according to the entry's type byte, and sets it back to null when the resource is
	 * dropped.
	 */
	public static Object[] resources;
	/**
	 * One byte per resource id: bit 0 is set while some code holds a lock on it, bit 1 while its
	 * data is loaded; flushResources also sets bit 2 on load.
	 */
	private static byte[] resourceState;
	/**
	 * Slots 0..12 are fixed per-pack sizes, so resource ids are numbered pack by pack in order;
	 * slots 13..25 and 26..38 are the pending load and release counters that lockResource and
	 * unlockResource adjust.
	 */
	private static int[] packCounts;
	/**
	 * Output of spriteForTile: the draw offset, source position and size of the last tile asked
	 * for, read right after the call by buildMapCache when it clips and draws the sheet.
	 */
	private static int tileOffsetX;
	private static int tileOffsetY;
	private static int tileSrcX;
	private static int tileSrcY;
	private static int tileWidth;
	private static int tileHeight;
	/**
	 * Resource id of the last music player started, or -1 before any; playSound stops it before
	 * starting another.
	 */
	private static int currentMusic = -1;
	/**
	 * Set at the top of each paint; the static drawing helpers all draw through it, so they may
	 * only run after the first paint.
	 */
	public static Graphics graphics;
	/**
	 * Counts frames in run only while not paused; timed states store stateStartFrame and wait on
	 * the difference, so at 100 ms or more per frame a wait of 20 frames lasts at least 2 seconds.
	 */
	private static int frameCounter;
	private static int stateStartFrame;
	/**
	 * Reused for the HUD health and ammo text; renderWorld deletes the old contents before
	 * appending each time.
	 */
	private static StringBuffer valueBuffer = new StringBuffer(3);
	private static StringBuffer numberBuffer = new StringBuffer(2);
	/**
	 * Current state of the paint state machine; 0 is the first white screen and also makes
	 * showNotify do nothing.
	 */
	private static int screenState = 0;
	/**
	 * Last key pressed, cleared on release; updateGame keeps disarming only while it still equals
	 * KEY_NUM0.
	 */
	private static int lastKey;
	/**
	 * Set by renderWorld once a fade has closed far enough; state 26 and the sector transfer in
	 * updateGame wait on it.
	 */
	private static boolean fadeComplete;
	private static boolean running = true;
	/**
	 * True while keyPressed runs and after hideNotify; run skips repaints while it is set, and
	 * keyPressed ignores keys that arrive while it is set.
	 */
	private static boolean paused;
	/**
	 * While true, any key press sets advance; used on the result screen (state 28).
	 */
	private static boolean waitingInput;
	/**
	 * State entered when the player leaves the current text page (state 24).
	 */
	private static int nextScreen;
	/**
	 * Makes the next keyPressed leave the text page even without a navigation key; set when the
	 * help page is opened from the menu.
	 */
	private static boolean forceNext;
	private static boolean menuEnabled;
	private static boolean messageShown;
	private static boolean menuOpen;
	/**
	 * Mode of the last text page opened; only written in the shown code.
	 */
	private static int lastAction;
	/**
	 * Percent shown by the last drawLoading call; while it lies strictly between 0 and 100,
	 * keyPressed and keyReleased ignore input.
	 */
	private static int loadProgress;
	/**
	 * Frames left before a hidden canvas is shown again; hideNotify sets 32 and run calls
	 * showNotify when it reaches 0.
	 */
	private static int resumeDelay;
	/**
	 * Generic "go on" flag that key presses and showNotify set and each waiting state consumes.
	 */
	private static boolean advance;
	private static boolean confirmPressed;
	private static boolean selectPressed;
	/**
	 * Level highlighted on the level select screen, 1..3; becomes levelNo when chosen.
	 */
	private static int menuChoice;
	/**
	 * Top-left of the 128-pixel-wide view in sector coordinates; targetCamX and targetCamY are
	 * where it is easing towards.
	 */
	public static int cameraX;
	public static int cameraY;
	private static int targetCamX;
	private static int targetCamY;
	/**
	 * Time at which play started, used to compute elapsedSeconds for the result screen.
	 */
	private static long levelStartMillis;
	private static int elapsedSeconds;
	/**
	 * Forces the HUD strip to be redrawn on the next renderWorld; also stops renderWorld clipping
	 * to the playfield.
	 */
	private static boolean dirty;
	/**
	 * Makes paint redraw the menu overlay; cleared once it is drawn.
	 */
	private static boolean menuDirty;
	private static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Which of the two menuSets rings is shown: 0 for the intro and other screens, 1 during play.
	 */
	private static int menuSet;
	private static int menuCursor;
	/**
	 * Two rings of seven menu item codes; the item text is string 10682374 + code (table 163 from
	 * entry 6), and keyPressed acts on the code. Entry [0][1] cycles 11..13 for the stage choice,
	 * and [0][2] and [1][3] hold 3 or 4 for the sound switch.
	 */
	private static byte[][] menuSets = {{1, 11, 4, 6, 10, 7, 9}, {0, 2, 5, 4, 8, 6, 7}};
	private static boolean fading;
	/**
	 * Indexed by level number 1..3; entries 2 and 3 become true when the level before is finished
	 * and are saved.
	 */
	private static boolean[] levelUnlocked = {true, true, false, false};
	/**
	 * One byte per stage (stageIndex); bit levelNo is set when that level is finished, so bits
	 * 1..3 give 2, 4 and 8 and the value 14 means all three levels done.
	 */
	private static byte[] stageBits = new byte[3];
	/**
	 * The stage bits from before the level, kept while its reward screen is shown.
	 */
	private static byte rewardBits;
	private static boolean cleared2;
	private static boolean cleared0;
	private static boolean cleared1;
	/**
	 * Start offsets into text resource 165, read at startup as 11 little-endian shorts; 0 and 1
	 * are general pages and each level has three more at (levelNo - 1) * 3 + 2..4.
	 */
	private static short[] textOffsets = new short[11];
	/**
	 * Current read position in text resource 165 for the text page shown.
	 */
	private static int textPos;
	private static boolean centerText;
	public static int playerX;
	public static int playerY;
	/**
	 * Direction held by the player, 0..7 in dirOffsets order, or -1 when no direction key is held.
	 */
	private static int pendingDir = -1;
	/**
	 * Frames of the hit flash; while above 0 enemy shots pass through the player, and odd values
	 * draw the flash sprite.
	 */
	private static int hitFlash;
	public static int facingDir;
	/**
	 * Walk animation step; drawPlayer uses it modulo 5, and it resets to 0 when the player stands.
	 */
	private static int walkFrame;
	private static int playerHealth = 100;
	/**
	 * Selected weapon 0..2, used as the column in the ammo, range, damage, reload and sight
	 * tables.
	 */
	private static int weaponIndex;
	private static byte[] ammo = new byte[4];
	/**
	 * 48x48 cells of 4 pixels, covering one 192x192 sector. Bit 0 marks a wall; bits 1..6 hold a
	 * blocker id, where 63 means none.
	 */
	private static byte[][] collisionMap = new byte[48][48];
	/**
	 * Result of tryMove: the position and facing to take if the move is not blocked.
	 */
	public static int probeX;
	public static int probeY;
	public static int probeDir;
	/**
	 * Background of the current sector drawn once, 192x192; renderWorld draws it at minus the
	 * camera position each frame. hideNotify drops its graphics and buildMapCache makes a new one.
	 */
	private static Image offscreenImage = Image.createImage(192, 192);
	private static Graphics offscreenGraphics = offscreenImage.getGraphics();
	private static Command cmdNone = new Command("", Command.SCREEN, 1);
	private static Command cmdMenu = new Command("MENU", Command.SCREEN, 1);
	private static Command cmdNext = new Command("NEXT", Command.SCREEN, 1);
	private static Command cmdBack = new Command("BACK", Command.SCREEN, 1);
	private static Command cmdSelect = new Command("SELECT", Command.SCREEN, 1);
	/**
	 * Soft key mode whose commands are on the canvas now; updateCommands compares it with
	 * softKeyMode so the commands only change when the mode does.
	 */
	private static int lastSoftKey;
	/**
	 * Wanted soft keys: 0 none, 1 blank and MENU, 2 BACK and NEXT, 3 blank and NEXT, 4 blank and
	 * SELECT.
	 */
	private static int softKeyMode;
	/**
	 * Stage 0..2 chosen from the menu; selects the row of damageTable, reloadTable and
	 * sightRanges, and the alarm duration.
	 */
	public static int stageIndex;
	/**
	 * In scout mode direction keys pan the camera instead of moving the player, and the screen
	 * shows the scout frame.
	 */
	private static boolean scoutMode;
	/**
	 * Alarm fields are shared with Enemy: startAlarm sets level 3 and speed 2, resetAlarm clears
	 * them and refills alarmBar from alarmDurations.
	 */
	public static int alarmLevel;
	public static boolean alarmActive;
	public static int alarmBar;
	/**
	 * Index of the enemy that has spotted the player, or -1; while set, the alarm bar counts down
	 * towards startAlarm.
	 */
	public static int spotterId = -1;
	public static int alarmSpeed;
	/**
	 * Sector 0..sectorCount-1 the player is in; only units, blockers and spawns of this sector are
	 * built and drawn.
	 */
	private static int currentSector;
	private static int sectorCount;
	/**
	 * A transfer to a linked sector only starts while this is true; disarming a turret whose
	 * countdown runs sets it back to true.
	 */
	public static boolean detectable = true;
	private static boolean spritesLoaded;
	/**
	 * Background tile code of each of the six sectors, read from the end of the idx_ file.
	 */
	private static int[] sectorTiles = new int[6];
	private static boolean soundEnabled = true;
	/**
	 * Frames during which playSound ignores new sounds; paint decrements it once per frame.
	 */
	private static int soundCooldown;
	private static int cellCount;
	/**
	 * Four planes of 132 bytes, one entry per cell type: width at 0, height at 132, flags at 264
	 * and tile code at 396. Flag bit 0 makes the cell solid, bit 3 means it has no tile, and bits
	 * 5 and 6 pick the tile variant.
	 */
	private static byte[] cellData = new byte[528];
	/**
	 * Aim point of the hovered enemy, used by fireShot to aim when hoverEnemy is not 255.
	 */
	public static int shotTargetX;
	public static int shotTargetY;
	/**
	 * Squared distance limit for the target search; updateGame resets it from sightRanges each
	 * frame before the enemies update.
	 */
	public static int targetDistSq;
	public static int distSq;
	public static int targetFacingDiff;
	/**
	 * Enemy index currently targeted, 255 for none; reset each frame before the enemies update and
	 * then compared with the previous frame's value.
	 */
	public static int hoverEnemy;
	public static int tickCount;
	private static short[] turretX = new short[4];
	private static short[] turretY = new short[4];
	/**
	 * Per turret slot frames left before it triggers, 65535 when it is not counting; renderWorld
	 * decrements it and sets caught at 0.
	 */
	public static int[] turretCountdown = new int[4];
	/**
	 * Unit index of each turret slot, or 255 once the turret is disarmed.
	 */
	private static short[] turretUnit = new short[4];
	private static int turretCount;
	private static int disarmTimer;
	private static int disarmTarget;
	/**
	 * Up to 16 hints of the level: byte 0 is the line count, byte 1 the hint map kind plus one,
	 * then each line as a length byte and characters.
	 */
	private static byte[][] hintData = new byte[16][120];
	private static int unitCount;
	/**
	 * Per-unit tables of up to 132 map units, in file order; positions are sector-local after
	 * loading.
	 */
	private static byte[] unitSector = new byte[132];
	public static short[] unitX = new short[132];
	public static short[] unitY = new short[132];
	/**
	 * Four link slots per unit holding another unit index or -1; links are kept in both
	 * directions, which unlinkUnit relies on.
	 */
	public static byte[][] unitLinks = new byte[4][132];
	/**
	 * Turret slot of a unit in the current sector, -1 otherwise; findNearestUnit uses it for the
	 * turret proximity box.
	 */
	public static byte[] turretOf = new byte[132];
	public static byte[] unitWait = new byte[132];
	private static byte[] unitGroup = new byte[132];
	private static byte[] unitKind = new byte[132];
	private static byte[] unitFacing = new byte[132];
	/**
	 * Bit 0 counts a guard (kinds 1..3) as present, bit 1 makes the unit interactive for
	 * findNearestUnit by distance.
	 */
	private static byte[] unitFlags = new byte[132];
	/**
	 * Enemy objects made once at startup and reused for each sector; enemyCount says how many are
	 * in use.
	 */
	private static Enemy[] enemies = new Enemy[16];
	/**
	 * Frames left for the bottom message bar; showMessage and non-tip hints set 22.
	 */
	private static int messageTimer;
	/**
	 * Step per direction 0..7, starting with up and turning clockwise; diagonals move one pixel on
	 * each axis.
	 */
	public static final byte[][] dirOffsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0},
			{-1, -1}};
	/**
	 * World origin of each of the six sectors; sectors are 192 pixels square placed on a 256-pixel
	 * grid, so world positions 192..255 on either axis belong to none.
	 */
	private static final short[][] mapOrigins = {{0, 0}, {256, 0}, {512, 0}, {0, 256}, {256, 256}, {512, 256}};
	/**
	 * Per spawn type, the top inset and the height reduction used when a spawn object's cell is
	 * marked or cleared in the collision map.
	 */
	private static final int[][] spawnInsets = {{2, 8}, {6, 10}, {2, 4}, {2, 4}, {0, 16}, {0, 0}};
	private static int spawnCount;
	/**
	 * Set when opening a spawn object shows a hint, so updateDisarm does not overwrite it with its
	 * own count message.
	 */
	private static boolean suppressMessage;
	/**
	 * Up to 11 spawn objects built from units of kind 10..15, with their sector, position, type
	 * 0..5, opening state, unit index and cell type.
	 */
	private static byte[] spawnSector = new byte[11];
	private static short[] spawnX = new short[11];
	private static short[] spawnY = new short[11];
	private static byte[] spawnType = new byte[11];
	/**
	 * 0 closed, 1..4 opening one step per renderWorld, 5 open; renderWorld draws frame 100 + type
	 * * 3 + state / 2, so states 0..5 give frames 0, 0, 1, 1, 2, 2.
	 */
	private static byte[] spawnState = new byte[11];
	private static short[] spawnUnit = new short[11];
	/**
	 * Cell type index of the object: cellCount - 12 + type while closed, plus 6 once opened, so
	 * the last 12 cell types of a level describe the six kinds closed then open.
	 */
	private static short[] spawnFrame = new short[11];
	/**
	 * Up to 44 rectangular trigger areas; flag bit 0 makes one a sector transfer, and bit 1 hides
	 * it from blockerAt.
	 */
	private static int blockerCount;
	private static short[] blockerX = new short[44];
	private static short[] blockerY = new short[44];
	private static byte[] blockerW = new byte[44];
	private static byte[] blockerH = new byte[44];
	private static byte[] blockerFlags = new byte[44];
	private static byte[] blockerSector = new byte[44];
	/**
	 * Width in pixels of the black curtains; fadeStep is added each frame and fadeMask bit 0 draws
	 * side curtains, bit 1 top and bottom curtains.
	 */
	private static int fadeLevel;
	private static int fadeStep;
	private static int fadeMask;
	/**
	 * Ten shot slots; a slot is live while shotLife is above 0, and spawnShot takes the first free
	 * one.
	 */
	private static short[] shotReach = new short[10];
	private static short[] shotX = new short[10];
	private static short[] shotY = new short[10];
	private static short[] shotPrevX = new short[10];
	private static short[] shotPrevY = new short[10];
	private static short[] shotLife = new short[10];
	private static short[] shotOriginX = new short[10];
	private static short[] shotOriginY = new short[10];
	private static byte[] shotDx = new byte[10];
	private static byte[] shotDy = new byte[10];
	private static short[] shotOwner = new short[10];
	private static short[] shotDamage = new short[10];
	private static int[] shotRangeSq = new int[10];
	/**
	 * Bit masks of open goals: 8 civilians, 4 turrets, 2 guards and 1 the exit; missionGoal covers
	 * the level, sectorGoals the current sector, and the level ends when missionGoal is 0.
	 */
	private static int sectorGoals;
	private static int missionGoal;
	private static int enemyCount;
	private static int guardsTotal;
	private static int guardsLeft;
	private static int guardsActive;
	private static int turretsTotal;
	private static int turretsLeft;
	private static int turretsActive;
	private static int civiliansTotal;
	private static int civiliansLeft;
	private static int civiliansActive;
	/**
	 * Shots fired and hits by the player, for the accuracy on the result screen.
	 */
	private static int shotsFired;
	private static int hits;
	/**
	 * Unit index of the exit in the current sector; reaching it with no link clears goal bit 1.
	 */
	private static int exitIndex;
	/**
	 * Unit to move to when a transfer fade completes, or 255 when no transfer runs.
	 */
	private static int transferTarget;
	/**
	 * Ends the level as failed; caughtReason picks the message 10682388 + reason (0 turret, 1
	 * civilian hit, 2 health gone).
	 */
	private static boolean caught;
	/**
	 * Hint index for the special events: 0 all turrets disarmed, 1 all civilians rescued, 2 all
	 * guards down, 3 level start; 255 means the level has none.
	 */
	private static short[] hintMaps = new short[4];
	/**
	 * Frame counter for fire rate; a shot is allowed only once actionTick passes nextActionTick.
	 */
	private static int actionTick;
	private static int nextActionTick;
	private static int levelNo;
	public static int sightDir;
	private static int caughtReason;
	/**
	 * Up to five lines for the message bar or hint box; null lines are skipped when drawing.
	 */
	private static String[] messageLines = new String[5];
	/**
	 * True while initLevel builds the sector; fire is ignored meanwhile.
	 */
	private static boolean mapLoading;
	/**
	 * Initial alarm bar length for each stage.
	 */
	private static final byte[] alarmDurations = {15, 10, 7};
	/**
	 * Muzzle offset from the player position, by row and facing 0..7; fireShot uses row 0.
	 */
	public static final byte[][] shotOffsetX = {{9, 16, 18, 18, 5, -2, -2, 0}, {11, 16, 18, 17, 6, -2, -2, 0},
			{10, 16, 18, 18, 8, -2, -2, 0}, {7, 12, 14, 13, 7, 1, 0, 3}};
	public static final byte[][] shotOffsetY = {{-2, -1, 6, 12, 13, 12, 6, -1}, {-2, -1, 6, 12, 13, 12, 6, -1},
			{-1, -1, 5, 13, 15, 12, 5, -1}, {0, 2, 6, 9, 13, 9, 6, 1}};
	/**
	 * Rows are stageIndex. Columns 0..2 are player weapons and 3..5 enemy types 1..3.
	 */
	private static final int[][] damageTable = {{100, 50, 100, 8, 4, 12}, {100, 50, 100, 10, 6, 14},
			{100, 50, 100, 12, 8, 16}};
	/**
	 * Frames between shots, by stage and column in the same layout as damageTable.
	 */
	public static final int[][] reloadTable = {{6, 4, 10, 5, 10, 7}, {6, 4, 10, 5, 10, 7}, {6, 4, 10, 5, 10, 7}};
	/**
	 * Initial squared sight distance of the target search, by stage and weapon.
	 */
	public static final short[][] sightRanges = {{2900, 2500, 4800, 2800, 3000, 3300, 3200, 3400, 3500},
			{2900, 2500, 4800, 3000, 3200, 3400, 3300, 3400, 3500},
			{2900, 2500, 4800, 3000, 3200, 3400, 3300, 3400, 3500}};
	/**
	 * Squared shot ranges: entries 0..2 for the player weapons, 2 + enemy type + alarmLevel for
	 * enemies, so type 1 at alarm level 0 uses entry 3 (2000, about 44 pixels).
	 */
	private static final short[] rangeTable = {2500, 1800, 3969, 2000, 1600, 3025, 2000, 1600, 3025};
	/**
	 * Counts paints; bits 0..2 make the "Detected" and "Scout Mode" labels blink, shown for 4 of
	 * every 8 frames.
	 */
	private static int blinkTick;

	/**
	 * The high word selects the string table resource, the low word the string in it.
	 */
	public static String getString(int id) {
		// Example: 10682393 >>> 16 is 163 and 10682393 & 65535 is 25, so it reads entry 25 of
		// string table resource 163.
		return ((String[]) resources[id >>> 16])[id & 65535];
	}

	/**
	 * Maps a resource id to the index of the pack file that holds it.
	 */
	private static int slotOf(int resourceId) {
		// Subtracts the pack sizes in order until the id goes negative; with sizes 3 and 131, id 5
		// gives 5 - 3 = 2, then 2 - 131 < 0, so pack 1 (ids 0..2 are pack 0, ids 3..133 pack 1).
		int remaining = resourceId;
		int typeIndex = -1;
		do {
			typeIndex++;
			remaining -= packCounts[typeIndex];
		} while (remaining >= 0);
		return typeIndex;
	}

	/**
	 * Reads a variable-length integer: 7 bits per byte, continuation flagged by bit 7.
	 */
	private static int readVarInt(DataInputStream in) {
		// Groups are big-endian, the first byte giving the highest bits: bytes 0x81 0x05 give 1 <<
		// 7 | 5 = 133. A read error ends the loop and returns what was gathered so far.
		int value = 0;
		try {
			byte b;
			do {
				b = in.readByte();
				value = value << 7 | b & 127;
			} while (b < 0);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * The pack sizes add up to 175, which is why resources and resourceState have 175 entries; ids
	 * run 0..2 in pack 0, 3..133 in 1, 134..141 in 2, 142..159 in 3, 160..162 in 4, 163..165 in 5,
	 * then one or two per pack up to 174 in pack 12.
	 */
	public static void initTables() {
		// Resource counts per pack file; slots 13..25 count pending loads, 26..38 pending releases.
		resources = new Object[175];
		resourceState = new byte[175];
		packCounts = new int[39];
		packCounts[0] = 3;
		packCounts[1] = 131;
		packCounts[2] = 8;
		packCounts[3] = 18;
		packCounts[4] = 3;
		packCounts[5] = 3;
		packCounts[6] = 1;
		packCounts[7] = 2;
		packCounts[8] = 2;
		packCounts[9] = 1;
		packCounts[10] = 1;
		packCounts[11] = 1;
		packCounts[12] = 1;
	}

	/**
	 * State byte: bit0 = wanted, bit1 = loaded. Marking a resource as wanted either queues a load for
	 * its pack or cancels a pending release.
	 */
	public static void lockResource(int resourceId) {
		// Does nothing if the resource is already wanted, so repeated locks count once. Example:
		// an unloaded resource raises its pack's pending loads; a loaded one whose release was
		// pending cancels that release, so it stays in memory.
		if ((resourceState[resourceId] & 1) == 0) {
			resourceState[resourceId] |= 1;
			int typeIndex = slotOf(resourceId);
			if ((resourceState[resourceId] & 2) == 0) {
				packCounts[typeIndex + 13]++;
			} else {
				packCounts[typeIndex + 26]--;
			}
		}
	}

	/**
	 * Mirror of lockResource: a loaded resource gets a pending release, while an unloaded one that
	 * was waiting to load has that load cancelled.
	 */
	public static void unlockResource(int resourceId) {
		if ((resourceState[resourceId] & 1) != 0) {
			resourceState[resourceId] &= -2;
			int typeIndex = slotOf(resourceId);
			if ((resourceState[resourceId] & 2) != 0) {
				packCounts[typeIndex + 26]++;
			} else {
				packCounts[typeIndex + 13]--;
			}
		}
	}

	/**
	 * First drops loaded resources that are no longer wanted, then reads each pack file "/" + index
	 * that has pending loads. Each entry is [varint length][type byte][body]; type 3 is a string table,
	 * 4 an image, 6 a MIDI player and anything else a raw byte array.
	 */
	public static void flushResources() {
		// First pass: i counts the ids of the pack not yet walked, so after the release loop stops
		// early, id += i jumps to the first id of the next pack.
		int id = 0;
		int typeIndex;
		int i;
		for (typeIndex = 0; typeIndex < 13; ++typeIndex) {
			i = packCounts[typeIndex];
			while (packCounts[typeIndex + 26] > 0) {
				// State exactly 2 means loaded but no longer wanted; that entry is dropped and its
				// release counted off.
				if ((resourceState[id] & 3) == 2) {
					resources[id] = null;
					resourceState[id] &= -3;
					--packCounts[typeIndex + 26];
				}
				++id;
				--i;
			}
			id += i;
		}
		id = 0;
		for (typeIndex = 0; typeIndex < 13; ++typeIndex) {
			i = packCounts[typeIndex];
			// Packs with no pending loads are not opened at all; id still advances past them
			// below.
			if (packCounts[typeIndex + 13] > 0) {
				try {
					DataInputStream in = new DataInputStream(
							Game.class.getResourceAsStream("/" + typeIndex));
					// Entries are read in id order, so every entry before the last wanted one has
					// to be read or skipped.
					while (packCounts[typeIndex + 13] > 0) {
						int len = readVarInt(in);
						// State exactly 1 means wanted and not loaded; any other entry in the file
						// is skipped by its length.
						if ((resourceState[id] & 3) == 1) {
							int serialType = in.readUnsignedByte();
							// len includes the type byte just read, so the body is one byte
							// shorter.
							int bodyLen = len - 1;
							switch (serialType) {
								case 3: {
									// A string table.
									int count = readVarInt(in);
									String[] strings = new String[count];
									int j = 0;
									while (j < strings.length) {
										int strLen = readVarInt(in);
										byte[] strBuf = new byte[strLen];
										in.readFully(strBuf);
										strings[j] = new String(strBuf);
										++j;
									}
									resources[id] = strings;
									break;
								}
								case 4: {
									// An image.
									byte[] img = new byte[bodyLen];
									in.readFully(img);
									resources[id] = Image.createImage(img, 0, bodyLen);
									break;
								}
								case 6: {
									// MIDI player.
									byte[] data = new byte[bodyLen];
									in.readFully(data);
									// The player is realized and prefetched at load time, so
									// playSound only has to start it.
									Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
									player.realize();
									player.prefetch();
									resources[id] = player;
									break;
								}
								default: {
									// Any other type: a raw byte array.
									byte[] raw = new byte[bodyLen];
									in.readFully(raw);
									resources[id] = raw;
									break;
								}
							}
							// Sets the loaded bit (and bit 2); the wanted bit stays as it was.
							resourceState[id] |= 6;
							--packCounts[typeIndex + 13];
							// Lets other threads run between entries of a long pack.
							Thread.yield();
						} else {
							in.skip(len);
						}
						++id;
						--i;
					}
					in.close();
				} catch (Exception ex) {
				}
			}
			// Moves id past the entries of this pack that were not reached.
			id += i;
		}
	}

	/**
	 * Sets the source rect and draw offset of a map tile type and returns the resource id of its sheet,
	 * or -1 for an unknown tile.
	 */
	private static int spriteForTile(int tile, boolean a, boolean b) {
		// Resets the offsets and source position so each case only sets the values that differ
		// from 0; the returned sheet ids are 166..174, the flags a and b come from cell flag bits
		// 5 and 6, and tile 57 has no case and gives -1.
		tileOffsetX = 0;
		tileOffsetY = 0;
		tileSrcX = 0;
		tileSrcY = 0;
		switch (tile) {
			case 0:
				tileWidth = 12;
				tileHeight = 12;
				tileSrcY = 28;
				if (a) {
					tileSrcX = 60;
				} else {
					tileSrcX = 106;
				}
				return 171;
			case 1:
				tileWidth = 4;
				tileHeight = 4;
				tileSrcY = 60;
				if (a) {
					tileSrcX = 61;
					return 172;
				} else if (b) {
					tileSrcX = 78;
					tileSrcY = 28;
					return 171;
				} else {
					tileSrcX = 44;
					return 172;
				}
			case 2:
				tileOffsetX = 2;
				tileWidth = 8;
				tileHeight = 12;
				if (b) {
					tileSrcX = 53;
					tileSrcY = 52;
				} else {
					tileSrcX = 57;
					tileSrcY = 40;
				}
				return 172;
			case 3:
				tileOffsetX = 2;
				tileOffsetY = 1;
				tileSrcX = 40;
				tileSrcY = 24;
				tileWidth = 20;
				tileHeight = 11;
				return 171;
			case 4:
				tileOffsetX = 1;
				tileOffsetY = 1;
				tileSrcX = 72;
				tileWidth = 22;
				tileHeight = 22;
				return 171;
			case 5:
				tileSrcX = 119;
				tileSrcY = 28;
				tileWidth = 8;
				tileHeight = 12;
				return 171;
			case 6:
				tileSrcX = 24;
				tileSrcY = 36;
				tileWidth = 24;
				tileHeight = 24;
				return 172;
			case 7:
				tileOffsetY = 2;
				tileWidth = 8;
				tileHeight = 14;
				tileSrcX = 119;
				if (!a) {
					tileSrcY = 14;
				}
				return 171;
			case 8:
				tileSrcX = 15;
				tileSrcY = 68;
				tileWidth = 8;
				tileHeight = 8;
				return 172;
			case 9:
				tileSrcX = 48;
				tileSrcY = 64;
				tileWidth = 8;
				tileHeight = 4;
				return 172;
			case 10:
				tileOffsetX = 1;
				tileSrcX = 60;
				tileSrcY = 28;
				tileWidth = 3;
				tileHeight = 8;
				return 172;
			case 11:
				tileOffsetY = 1;
				tileSrcX = 23;
				tileSrcY = 68;
				tileWidth = 8;
				tileHeight = 7;
				return 172;
			case 12:
				tileOffsetX = 1;
				tileOffsetY = 1;
				tileSrcX = 31;
				tileSrcY = 68;
				tileWidth = 7;
				tileHeight = 7;
				return 172;
			case 13:
				tileOffsetX = 1;
				tileSrcX = 63;
				tileSrcY = 28;
				tileWidth = 2;
				tileHeight = 8;
				return 172;
			case 14:
				tileOffsetY = 1;
				tileSrcX = 56;
				tileSrcY = 64;
				tileWidth = 8;
				tileHeight = 2;
				return 172;
			case 15:
				tileSrcY = 64;
				tileWidth = 24;
				tileHeight = 4;
				return 172;
			case 16:
				tileOffsetX = 1;
				tileSrcX = 8;
				tileSrcY = 68;
				tileWidth = 7;
				tileHeight = 8;
				return 172;
			case 17:
				tileWidth = 40;
				tileHeight = 16;
				tileSrcY = 24;
				if (a) {
					return 168;
				}
				return 171;
			case 18:
				tileWidth = 22;
				tileHeight = 4;
				if (a) {
					tileOffsetX = 2;
					tileSrcX = 104;
					tileSrcY = 123;
					return 167;
				} else {
					tileSrcX = 60;
					tileSrcY = 24;
					return 171;
				}
			case 19:
				tileWidth = 5;
				tileHeight = 28;
				if (a) {
					tileOffsetX = 3;
					tileSrcX = 106;
					return 171;
				} else {
					tileSrcX = 48;
					tileSrcY = 36;
					return 172;
				}
			case 20:
				tileSrcX = 60;
				tileSrcY = 12;
				tileWidth = 7;
				tileHeight = 16;
				return 172;
			case 21:
				tileSrcX = 56;
				tileSrcY = 12;
				tileWidth = 4;
				tileHeight = 24;
				return 172;
			case 22:
				tileSrcX = 24;
				tileSrcY = 64;
				tileWidth = 24;
				tileHeight = 4;
				return 172;
			case 23:
				tileWidth = 56;
				tileHeight = 24;
				return 172;
			case 24:
				tileOffsetX = 2;
				tileSrcY = 24;
				tileWidth = 54;
				tileHeight = 12;
				return 172;
			case 25:
				tileOffsetX = 1;
				tileSrcY = 60;
				tileWidth = 42;
				tileHeight = 4;
				return 172;
			case 26:
				tileOffsetX = 2;
				tileSrcX = 82;
				tileSrcY = 22;
				tileWidth = 12;
				tileHeight = 20;
				return 171;
			case 27:
				tileSrcX = 61;
				tileSrcY = 56;
				tileWidth = 4;
				tileHeight = 4;
				return 172;
			case 28:
				tileSrcX = 53;
				tileSrcY = 36;
				tileWidth = 12;
				tileHeight = 4;
				return 172;
			case 29:
				tileSrcX = 72;
				tileSrcY = 28;
				tileWidth = 4;
				tileHeight = 4;
				return 171;
			case 30:
				tileSrcX = 48;
				tileWidth = 24;
				tileHeight = 24;
				return 171;
			case 31:
				tileSrcX = 53;
				tileSrcY = 40;
				tileWidth = 4;
				tileHeight = 12;
				return 172;
			case 32:
				tileSrcY = 36;
				tileWidth = 24;
				tileHeight = 24;
				return 172;
			case 33:
				tileSrcY = 64;
				tileWidth = 24;
				tileHeight = 24;
				return 166;
			case 34:
				tileWidth = 12;
				tileHeight = 36;
				if (a) {
					tileSrcX = 48;
					return 174;
				} else {
					tileSrcX = 94;
					return 171;
				}
			case 35:
				tileSrcX = 24;
				tileSrcY = 64;
				tileWidth = 24;
				tileHeight = 24;
				return 166;
			case 36:
				tileWidth = 24;
				tileHeight = 24;
				return 171;
			case 37:
				tileSrcX = 24;
				tileWidth = 24;
				tileHeight = 24;
				return 171;
			case 38:
				tileWidth = 11;
				tileHeight = 25;
				return 173;
			case 39:
				tileSrcX = 11;
				tileWidth = 12;
				tileHeight = 24;
				return 173;
			case 40:
				tileWidth = 48;
				tileHeight = 32;
				return 166;
			case 41:
				tileOffsetX = 1;
				tileSrcX = 40;
				tileSrcY = 44;
				tileWidth = 11;
				tileHeight = 17;
				return 166;
			case 42:
				tileSrcY = 25;
				tileWidth = 20;
				tileHeight = 15;
				return 173;
			case 43:
				tileOffsetX = 3;
				tileSrcX = 96;
				tileWidth = 22;
				tileHeight = 12;
				return 166;
			case 44:
				tileSrcX = 48;
				tileSrcY = 16;
				tileWidth = 36;
				tileHeight = 8;
				return 166;
			case 45:
				tileOffsetX = 2;
				tileSrcX = 93;
				tileSrcY = 50;
				tileWidth = 34;
				tileHeight = 4;
				return 166;
			case 46:
				tileWidth = 20;
				tileHeight = 32;
				tileSrcY = 32;
				if (a) {
					tileSrcX = 20;
				}
				return 166;
			case 47:
				tileWidth = 24;
				tileHeight = 12;
				if (a) {
					tileSrcX = 40;
					tileSrcY = 32;
				} else {
					tileSrcX = 96;
					tileSrcY = 12;
				}
				return 166;
			case 48:
				tileOffsetY = 3;
				tileSrcX = 92;
				tileSrcY = 24;
				tileWidth = 8;
				tileHeight = 25;
				return 166;
			case 49:
				tileOffsetY = 3;
				tileSrcX = 56;
				tileSrcY = 44;
				tileWidth = 8;
				tileHeight = 25;
				return 166;
			case 50:
				tileOffsetY = 1;
				tileSrcX = 100;
				tileSrcY = 40;
				tileWidth = 8;
				tileHeight = 7;
				return 166;
			case 51:
				tileOffsetY = 3;
				tileWidth = 4;
				tileHeight = 25;
				if (a) {
					tileSrcX = 51;
					tileSrcY = 44;
				} else {
					tileSrcX = 88;
					tileSrcY = 31;
				}
				return 166;
			case 52:
				tileOffsetY = 3;
				tileWidth = 4;
				tileHeight = 37;
				if (a) {
					tileSrcX = 120;
				} else {
					tileSrcX = 124;
				}
				return 166;
			case 53:
				tileOffsetX = 2;
				tileSrcX = 71;
				tileSrcY = 47;
				tileWidth = 3;
				tileHeight = 8;
				return 166;
			case 54:
				tileOffsetX = 2;
				tileWidth = 12;
				tileHeight = 16;
				tileSrcY = 31;
				if (a) {
					tileSrcX = 64;
				} else {
					tileSrcX = 76;
				}
				return 166;
			case 55:
				tileSrcX = 100;
				tileSrcY = 24;
				tileWidth = 20;
				tileHeight = 16;
				return 166;
			case 56:
				tileSrcX = 64;
				tileSrcY = 47;
				tileWidth = 7;
				tileHeight = 20;
				return 166;
			case 58:
				tileSrcX = 56;
				tileWidth = 12;
				tileHeight = 12;
				return 172;
			case 59:
				tileSrcX = 61;
				tileSrcY = 52;
				tileWidth = 4;
				tileHeight = 4;
				return 172;
			case 60:
				tileSrcY = 68;
				tileWidth = 8;
				tileHeight = 8;
				return 172;
			case 61:
				tileWidth = 4;
				tileHeight = 28;
				if (a) {
					tileSrcX = 111;
				} else {
					tileSrcX = 115;
				}
				return 171;
			case 62:
				tileWidth = 4;
				tileHeight = 4;
				if (a) {
					tileSrcX = 72;
					tileSrcY = 33;
					return 171;
				} else {
					tileSrcX = 44;
					tileSrcY = 20;
					return 174;
				}
			case 63:
				tileOffsetY = 1;
				tileWidth = 44;
				tileHeight = 7;
				if (a) {
					tileOffsetX = 3;
					tileSrcX = 48;
					tileSrcY = 24;
					return 166;
				} else {
					tileOffsetX = 1;
					tileSrcY = 16;
					return 174;
				}
			case 64:
				tileWidth = 43;
				tileHeight = 7;
				if (a) {
					tileOffsetX = 1;
					tileSrcX = 85;
					tileSrcY = 56;
					return 166;
				} else {
					tileOffsetX = 4;
					tileSrcY = 23;
					return 174;
				}
			case 65:
				tileWidth = 48;
				tileHeight = 16;
				if (a) {
					tileSrcX = 48;
					return 166;
				} else {
					return 174;
				}
			case 66:
				tileOffsetY = 2;
				tileOffsetX = 5;
				tileSrcX = 64;
				tileSrcY = 125;
				tileWidth = 16;
				tileHeight = 2;
				return 167;
			case 67:
				tileSrcX = 60;
				tileSrcY = 68;
				tileWidth = 32;
				tileHeight = 24;
				return 167;
			case 68:
				tileOffsetX = 1;
				tileSrcX = 48;
				tileSrcY = 116;
				tileWidth = 31;
				tileHeight = 8;
				return 167;
			case 69:
				tileSrcX = 48;
				tileSrcY = 92;
				tileWidth = 32;
				tileHeight = 24;
				return 167;
			case 70:
				tileWidth = 48;
				tileHeight = 7;
				if (a) {
					tileSrcY = 120;
					return 167;
				} else {
					tileSrcY = 40;
					return 168;
				}
			case 71:
				tileWidth = 40;
				tileHeight = 4;
				if (a) {
					tileSrcY = 47;
				} else {
					tileSrcY = 51;
				}
				return 168;
			case 72:
				tileOffsetX = 1;
				tileSrcX = 120;
				tileSrcY = 8;
				tileWidth = 7;
				tileHeight = 7;
				return 167;
			case 73:
				tileWidth = 48;
				tileHeight = 16;
				if (a) {
					tileSrcY = 104;
				} else {
					tileSrcY = 88;
				}
				return 167;
			case 74:
				tileSrcX = 48;
				tileSrcY = 44;
				tileWidth = 17;
				tileHeight = 8;
				return 168;
			case 75:
				tileSrcX = 40;
				tileSrcY = 68;
				tileWidth = 20;
				tileHeight = 14;
				return 167;
			case 76:
				tileSrcX = 24;
				tileWidth = 24;
				tileHeight = 24;
				return 168;
			case 77:
				tileSrcX = 24;
				tileSrcY = 30;
				tileWidth = 24;
				tileHeight = 24;
				return 174;
			case 78:
				tileSrcY = 30;
				tileWidth = 24;
				tileHeight = 24;
				return 174;
			case 79:
				tileWidth = 12;
				tileHeight = 43;
				if (a) {
					tileSrcX = 76;
				} else {
					tileSrcX = 64;
				}
				return 167;
			case 80:
				tileSrcX = 100;
				tileWidth = 12;
				tileHeight = 24;
				return 168;
			case 81:
				tileWidth = 20;
				tileHeight = 52;
				tileSrcY = 36;
				if (!a) {
					tileSrcX = 20;
				}
				return 167;
			case 82:
				tileWidth = 8;
				tileHeight = 51;
				if (a) {
					tileSrcX = 112;
				} else {
					tileSrcX = 104;
				}
				return 167;
			case 83:
				tileSrcX = 40;
				tileSrcY = 36;
				tileWidth = 24;
				tileHeight = 32;
				return 167;
			case 84:
				tileSrcX = 104;
				tileSrcY = 51;
				tileWidth = 24;
				tileHeight = 12;
				return 167;
			case 85:
				tileWidth = 20;
				tileHeight = 24;
				tileSrcY = 43;
				if (a) {
					tileSrcX = 64;
				} else {
					tileSrcX = 84;
				}
				return 167;
			case 86:
				tileWidth = 32;
				tileHeight = 36;
				if (!a) {
					tileSrcX = 32;
				}
				return 167;
			case 87:
				tileSrcX = 44;
				tileSrcY = 16;
				tileWidth = 4;
				tileHeight = 4;
				return 174;
			case 88:
				tileWidth = 24;
				tileHeight = 24;
				return 168;
			case 89:
				tileWidth = 12;
				tileHeight = 36;
				tileSrcY = 63;
				if (a) {
					tileSrcX = 116;
				} else {
					tileSrcX = 104;
				}
				return 167;
			case 90:
				tileSrcX = 104;
				tileSrcY = 99;
				tileWidth = 24;
				tileHeight = 24;
				return 167;
			case 91:
				tileSrcX = 72;
				tileWidth = 16;
				tileHeight = 24;
				return 168;
			case 92:
				tileSrcX = 84;
				tileSrcY = 24;
				tileWidth = 8;
				tileHeight = 20;
				return 168;
			case 93:
				tileSrcX = 72;
				tileSrcY = 24;
				tileWidth = 12;
				tileHeight = 20;
				return 168;
			case 94:
				tileSrcX = 88;
				tileWidth = 12;
				tileHeight = 24;
				return 168;
			case 95:
				tileSrcX = 60;
				tileSrcY = 20;
				tileWidth = 8;
				tileHeight = 20;
				return 174;
			case 96:
				tileSrcX = 60;
				tileWidth = 12;
				tileHeight = 20;
				return 174;
			case 97:
				tileSrcX = 112;
				tileWidth = 12;
				tileHeight = 24;
				return 168;
			case 98:
				tileWidth = 12;
				tileHeight = 24;
				if (a) {
					tileSrcX = 92;
					tileSrcY = 67;
				} else {
					tileSrcX = 88;
				}
				return 167;
			case 99:
				tileWidth = 12;
				tileHeight = 36;
				if (a) {
					tileSrcX = 60;
				} else {
					tileSrcX = 48;
				}
				return 168;
			case 100:
				tileSrcX = 120;
				tileWidth = 8;
				tileHeight = 8;
				return 167;
			case 101:
				tileOffsetY = 1;
				tileSrcX = 48;
				tileSrcY = 124;
				tileWidth = 16;
				tileHeight = 3;
				return 167;
			case 102:
				tileWidth = 8;
				tileHeight = 4;
				tileSrcX = 120;
				if (a) {
					tileSrcY = 23;
				} else {
					tileSrcY = 19;
				}
				return 167;
			case 103:
				tileWidth = 8;
				tileHeight = 4;
				tileSrcX = 120;
				if (a) {
					tileSrcY = 15;
				} else {
					tileSrcY = 27;
				}
				return 167;
			case 104:
				tileWidth = 4;
				tileHeight = 16;
				tileSrcY = 31;
				if (a) {
					tileSrcX = 120;
				} else {
					tileSrcX = 124;
				}
				return 167;
			case 105:
				tileSrcX = 40;
				tileSrcY = 82;
				tileWidth = 8;
				tileHeight = 4;
				return 167;
			case 106:
				tileOffsetX = 1;
				tileSrcX = 65;
				tileSrcY = 44;
				tileWidth = 14;
				tileHeight = 12;
				return 168;
			case 107:
				tileWidth = 12;
				tileHeight = 16;
				tileSrcY = 40;
				if (a) {
					tileSrcX = 105;
				} else {
					tileSrcX = 92;
				}
				return 168;
			case 108:
				tileSrcX = 88;
				tileSrcY = 24;
				tileWidth = 16;
				tileHeight = 16;
				return 167;
			case 109:
				tileSrcX = 80;
				tileSrcY = 92;
				tileWidth = 24;
				tileHeight = 32;
				return 167;
			case 110:
				tileWidth = 16;
				tileHeight = 16;
				tileSrcY = 24;
				if (a) {
					tileSrcX = 92;
				} else {
					tileSrcX = 109;
				}
				return 168;
			case 111:
				tileOffsetY = 2;
				tileSrcX = 48;
				tileSrcY = 40;
				tileWidth = 16;
				tileHeight = 2;
				return 174;
			case 112:
				tileSrcX = 52;
				tileSrcY = 82;
				tileWidth = 8;
				tileHeight = 8;
				return 167;
			case 113:
				tileSrcX = 48;
				tileSrcY = 36;
				tileWidth = 24;
				tileHeight = 8;
				return 168;
			case 114:
				tileSrcX = 23;
				tileSrcY = 92;
				tileWidth = 8;
				tileHeight = 32;
				return 169;
			case 115:
				tileSrcX = 120;
				tileSrcY = 67;
				tileWidth = 4;
				tileHeight = 32;
				return 169;
			case 116:
				tileSrcX = 12;
				tileSrcY = 28;
				tileWidth = 16;
				tileHeight = 4;
				return 170;
			case 117:
				tileOffsetX = 1;
				tileSrcY = 92;
				tileWidth = 23;
				tileHeight = 24;
				return 169;
			case 118:
				tileOffsetY = 2;
				tileWidth = 12;
				tileHeight = 30;
				return 170;
			case 119:
				tileOffsetY = 1;
				tileSrcX = 104;
				tileWidth = 24;
				tileHeight = 43;
				return 169;
			case 120:
				tileOffsetY = 3;
				tileSrcX = 76;
				tileSrcY = 68;
				tileWidth = 16;
				tileHeight = 37;
				return 169;
			case 121:
				tileOffsetY = 1;
				tileSrcX = 119;
				tileWidth = 8;
				tileHeight = 17;
				return 170;
			case 122:
				tileOffsetX = 1;
				tileOffsetY = 1;
				tileSrcY = 30;
				tileWidth = 11;
				tileHeight = 10;
				return 170;
			case 123:
				tileSrcX = 111;
				tileWidth = 8;
				tileHeight = 24;
				return 170;
			case 124:
				tileOffsetY = 3;
				tileSrcX = 96;
				tileSrcY = 24;
				tileWidth = 8;
				tileHeight = 13;
				return 169;
			case 125:
				tileSrcX = 92;
				tileSrcY = 68;
				tileWidth = 28;
				tileHeight = 23;
				return 169;
			case 126:
				tileWidth = 22;
				tileHeight = 36;
				tileSrcY = 68;
				if (a) {
					tileOffsetX = 2;
					tileSrcX = 32;
				} else {
					tileSrcX = 54;
				}
				return 169;
			case 127:
				tileWidth = 42;
				tileHeight = 40;
				if (a) {
					tileOffsetX = 2;
				} else {
					tileSrcX = 42;
				}
				return 169;
			case 128:
				tileWidth = 32;
				tileHeight = 24;
				if (a) {
					tileSrcY = 68;
				} else {
					tileSrcX = 96;
					tileSrcY = 43;
				}
				return 169;
			case 129:
				tileWidth = 48;
				tileHeight = 28;
				tileSrcY = 40;
				if (!a) {
					tileSrcX = 48;
				}
				return 169;
			case 130:
				tileSrcX = 12;
				tileWidth = 16;
				tileHeight = 28;
				return 170;
			case 131:
				tileOffsetX = 1;
				tileSrcX = 92;
				tileSrcY = 91;
				tileWidth = 22;
				tileHeight = 25;
				return 169;
			case 132:
				tileWidth = 16;
				tileHeight = 20;
				tileSrcY = 104;
				if (a) {
					tileSrcX = 47;
				} else {
					tileSrcX = 31;
				}
				return 169;
			case 133:
				tileWidth = 16;
				tileHeight = 12;
				if (a) {
					tileSrcX = 11;
					tileSrcY = 32;
				} else {
					tileSrcX = 27;
					tileSrcY = 36;
				}
				return 170;
			case 134:
				tileSrcX = 114;
				tileSrcY = 99;
				tileWidth = 12;
				tileHeight = 24;
				return 169;
			case 135:
				tileWidth = 12;
				tileHeight = 8;
				tileSrcY = 116;
				if (a) {
					tileSrcX = 99;
				} else {
					tileSrcX = 87;
				}
				return 169;
			case 136:
				tileSrcX = 75;
				tileWidth = 12;
				tileHeight = 24;
				return 170;
			case 137:
				tileSrcX = 28;
				tileWidth = 16;
				tileHeight = 24;
				return 170;
			case 138:
				tileOffsetY = 2;
				tileSrcX = 60;
				tileWidth = 15;
				tileHeight = 22;
				return 170;
			case 139:
				tileSrcX = 88;
				tileSrcY = 24;
				tileWidth = 8;
				tileHeight = 12;
				return 169;
			case 140:
				tileSrcX = 43;
				tileSrcY = 24;
				tileWidth = 12;
				tileHeight = 12;
				return 170;
			case 141:
				tileWidth = 12;
				tileHeight = 16;
				tileSrcY = 24;
				if (a) {
					tileSrcX = 91;
				} else {
					tileSrcX = 79;
				}
				return 170;
			case 142:
				tileOffsetY = 1;
				tileWidth = 12;
				tileHeight = 19;
				if (a) {
					tileSrcX = 63;
					tileSrcY = 104;
				} else {
					tileSrcX = 75;
					tileSrcY = 105;
				}
				return 169;
			case 143:
				tileWidth = 12;
				tileHeight = 16;
				tileSrcY = 24;
				if (a) {
					tileSrcX = 115;
				} else {
					tileSrcX = 103;
				}
				return 170;
			case 144:
				tileSrcX = 87;
				tileWidth = 12;
				tileHeight = 24;
				return 170;
			case 145:
				tileSrcX = 44;
				tileWidth = 16;
				tileHeight = 24;
				return 170;
			case 146:
				tileSrcX = 99;
				tileWidth = 12;
				tileHeight = 24;
				return 170;
			case 147:
				tileWidth = 12;
				tileHeight = 15;
				tileSrcY = 24;
				if (a) {
					tileSrcX = 67;
				} else {
					tileSrcX = 55;
				}
				return 170;
			case 148:
				tileSrcY = 116;
				tileWidth = 16;
				tileHeight = 8;
				return 169;
			case 149:
				tileSrcX = 84;
				tileWidth = 20;
				tileHeight = 24;
				return 169;
			case 150:
				tileSrcX = 31;
				tileSrcY = 24;
				tileWidth = 12;
				tileHeight = 12;
				return 170;
			case 151:
				tileWidth = 4;
				tileHeight = 8;
				tileSrcX = 84;
				if (a) {
					tileSrcY = 32;
				} else {
					tileSrcY = 24;
				}
				return 169;
		}
		return -1;
	}

	/**
	 * Stops the current music player and starts the given one; -1 only stops. While the cooldown runs,
	 * new sounds are ignored.
	 */
	public static void playSound(int soundId) {
		// The cooldown only blocks new sounds; a stop request with -1 always gets through.
		try {
			if (soundCooldown > 0 && soundId >= 0) {
				return;
			}
			if (currentMusic >= 0) {
				((Player) resources[currentMusic]).stop();
			}
			// The previous player is stopped even when sound is off, so turning sound off in the
			// menu silences the music at once.
			if (!soundEnabled || soundId < 0) {
				return;
			}
			((Player) resources[soundId]).start();
			// currentMusic only changes when a new player starts, so a later call stops that
			// player again.
			currentMusic = soundId;
		} catch (Exception ex) {
		}
	}

	private static void clearScreen() {
		// The screen is 128x127; the bottom 15 rows of it are the HUD during play.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 127);
	}

	/**
	 * If the canvas was hidden while a key was being handled, it is made the current display again
	 * before the screen is redrawn.
	 */
	public void show() {
		if (paused) {
			Display.getDisplay(r6Main.app).setCurrent(this);
		}
		showNotify();
	}

	/**
	 * Draws one page of text resource 165 starting at textPos; keyPressed moves textPos to change
	 * pages.
	 */
	private static void drawTextPage() {
		clearScreen();
		drawFrame();
		int y = 34;
		// Pages that lead to the reward screen (state 27) start with the same header image and
		// title as the result screen, so the text starts lower at y = 92.
		if (nextScreen == 27) {
			graphics.drawImage((Image) resources[1], 30, 32, Graphics.TOP | Graphics.LEFT);
			graphics.setFont(bigFont);
			graphics.setColor(255, 255, 0);
			graphics.drawString(getString(10682393), 64, 75, Graphics.TOP | Graphics.HCENTER);
			y = 92;
		}
		graphics.setFont(smallFont);
		graphics.setColor(0, 255, 0);
		int pos = textPos;
		byte[] arr = (byte[]) resources[165];
		// Byte 10 ends a line and byte 94 ends the page; each line is drawn 8 pixels below the
		// last.
		while (arr[pos] != 94) {
			String line = "";
			for (; arr[pos] != 10; ++pos) {
				line += (char) arr[pos];
			}
			++pos;
			if (line != null) {
				if (line.compareTo(getString(10682394)) == 0) {
					line = getString(10682394) + "1.2.3";
				}
				if (centerText) {
					graphics.drawString(line, 64, y, Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString(line, 8, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			y += 8;
		}
		graphics.setColor(0);
	}

	private static void drawLoading(int percent) {
		clearScreen();
		drawFrame();
		// Loading screens show no soft keys.
		softKeyMode = 0;
		graphics.setFont(bigFont);
		graphics.setColor(0, 255, 0);
		graphics.drawString(getString(10682395) + " (" + percent + "%)", 64, 83, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(16776960);
		// The bar is 80 pixels at 100%; 50% gives 80 * 50 / 100 = 40 pixels.
		graphics.fillRect(24, 100, 80 * percent / 100, 7);
		// Stored so that key handling stays off until 100 is reached and showNotify can redraw
		// this screen.
		loadProgress = percent;
	}

	private void updateCommands() {
		if (lastSoftKey == softKeyMode) {
			return;
		} else {
			// Nothing was added while the mode was 0, so there is nothing to remove then;
			// otherwise all five commands are removed because the old mode is not tracked per
			// command.
			if (lastSoftKey != 0) {
				removeCommand(cmdMenu);
				removeCommand(cmdNext);
				removeCommand(cmdSelect);
				removeCommand(cmdBack);
				removeCommand(cmdNone);
			}
			if (softKeyMode == 1) {
				addCommand(cmdNone);
				addCommand(cmdMenu);
			}
			if (softKeyMode == 2) {
				addCommand(cmdBack);
				addCommand(cmdNext);
			}
			if (softKeyMode == 3) {
				addCommand(cmdNone);
				addCommand(cmdNext);
			}
			if (softKeyMode == 4) {
				addCommand(cmdNone);
				addCommand(cmdSelect);
			}
			lastSoftKey = softKeyMode;
			return;
		}
	}

	private static void drawResult() {
		clearScreen();
		drawFrame();
		graphics.drawImage((Image) resources[1], 30, 32, Graphics.TOP | Graphics.LEFT);
		graphics.setFont(bigFont);
		graphics.setColor(255, 255, 0);
		graphics.drawString(getString(10682393), 64, 75, Graphics.TOP | Graphics.HCENTER);
		graphics.setFont(smallFont);
		graphics.setColor(0, 255, 0);
		int percent = 0;
		// Accuracy is an integer percent and stays 0 when no shot was fired; 7 hits of 9 shots
		// show 700 / 9 = 77.
		if (shotsFired != 0) {
			percent = 100 * hits / shotsFired;
		}
		graphics.drawString(getString(13), 14, 93, Graphics.TOP | Graphics.LEFT);
		// Example: 125 seconds show as 02:05.
		graphics.drawString(twoDigits(elapsedSeconds / 60) + ":" + twoDigits(elapsedSeconds % 60), 79, 93,
			Graphics.TOP | Graphics.LEFT);
		graphics.drawString(getString(14), 14, 103, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(twoDigits(percent) + "%", 79, 103, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(getString(10682391), 14, 113, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(twoDigits(guardsTotal - guardsLeft) + "/" + twoDigits(guardsTotal), 79, 113,
			Graphics.TOP | Graphics.LEFT);
	}

	public void paint(Graphics gfx) {
		// Must be stored first, since every static drawing helper uses this field.
		graphics = gfx;
		updateCommands();
		// While the menu is open nothing else is painted and the state machine does not run, so
		// play and timers stand still.
		if (menuOpen) {
			softKeyMode = 4;
			if (menuDirty) {
				graphics.setFont(bigFont);
				graphics.setColor(65280);
				graphics.drawRect(18, 25, 91, 81);
				graphics.setColor(0);
				graphics.fillRect(19, 26, 90, 80);
				graphics.setColor(65280);
				graphics.drawString("Menu", 21, 26, Graphics.TOP | Graphics.LEFT);
				graphics.drawLine(19, 39, 109, 39);
				// The ring of seven items is drawn with the cursor in the middle row: two items
				// above and two below, wrapping, so cursor 0 shows items 5 and 6 above and 1 and 2
				// below.
				int idx = menuCursor - 2;
				if (idx < 0) {
					idx += 7;
				}
				graphics.drawString(getString(10682374 + menuSets[menuSet][idx]), 21, 40, Graphics.TOP | Graphics.LEFT);
				idx = menuCursor - 1;
				if (idx < 0) {
					idx += 7;
				}
				graphics.drawString(getString(10682374 + menuSets[menuSet][idx]), 21, 53, Graphics.TOP | Graphics.LEFT);
				idx = menuCursor + 1;
				if (idx >= 7) {
					idx -= 7;
				}
				graphics.drawString(getString(10682374 + menuSets[menuSet][idx]), 21, 80, Graphics.TOP | Graphics.LEFT);
				idx = menuCursor + 2;
				if (idx >= 7) {
					idx -= 7;
				}
				graphics.drawString(getString(10682374 + menuSets[menuSet][idx]), 21, 93, Graphics.TOP | Graphics.LEFT);
				// The highlight bar at y = 67 is filled in the menu colour and the selected item
				// is drawn on it in black.
				graphics.fillRect(19, 67, 90, 13);
				graphics.setColor(0);
				graphics.drawString(getString(10682374 + menuSets[menuSet][menuCursor]), 21, 67, Graphics.TOP | Graphics.LEFT);
				graphics.setFont(smallFont);
				menuDirty = false;
			}
			return;
		}
		switch (screenState) {
			case 0:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 128, 127);
				screenState = 1;
				break;
			case 1:
				// Loads the three startup resources 160..162 (pack 4).
				initTables();
				lockResource(162);
				lockResource(161);
				lockResource(160);
				flushResources();
				screenState++;
				break;
			case 2:
				graphics.drawImage((Image) resources[162], 14, 55, Graphics.TOP | Graphics.LEFT);
				// Shows image 162 for 20 frames, then swaps it for string table 163.
				if (frameCounter - stateStartFrame >= 20) {
					unlockResource(162);
					lockResource(163);
					flushResources();
					stateStartFrame = frameCounter;
					screenState++;
				}
				break;
			case 3:
				// The text is drawn only on the first frame of the state, since the screen keeps
				// what was drawn.
				if (frameCounter - stateStartFrame == 1) {
					clearScreen();
					gfx.setFont(smallFont);
					gfx.setColor(0, 255, 0);
					int y = 3;
					// 10485760 is 160 << 16, so this draws entries 0..15 of string table 160, one
					// line each 7 pixels lower.
					for (int i2 = 10485760; i2 <= 10485775; i2++) {
						String s = getString(i2);
						y += 7;
						gfx.drawString(s, 64, y, Graphics.TOP | Graphics.HCENTER);
					}
				}
				if (frameCounter - stateStartFrame >= 30) {
					stateStartFrame = frameCounter;
					screenState++;
				}
				break;
			case 4:
				drawLoading(10);
				screenState++;
				break;
			case 5:
				// Loads resources 142..157 and releases the string table 160 that the previous
				// screen needed.
				for (int i = 142; i <= 157; i++) {
					lockResource(i);
				}
				unlockResource(160);
				flushResources();
				((Player) resources[143]).setLoopCount(-1);
				drawLoading(30);
				screenState++;
				break;
			case 6:
				drawLoading(40);
				screenState++;
				break;
			case 7:
				lockResource(164);
				lockResource(165);
				flushResources();
				drawLoading(50);
				screenState++;
				break;
			case 8: {
				int idx = 0;
				byte[] offsets = (byte[]) resources[164];
				// Two bytes per offset, low byte first: bytes 0x34, 0x12 give 0x1234.
				for (int i = 0; i < 11; i++) {
					textOffsets[i] = (short) (offsets[idx++] & 255 | (offsets[idx++] & 255) << 8);
				}
				// The enemy pool is made once here and reused by every initLevel.
				for (int i = 0; i < 16; i++) {
					enemies[i] = new Enemy();
				}
				drawLoading(60);
				screenState++;
				break;
			}
			case 9:
				// The offset table is no longer needed once parsed.
				unlockResource(164);
				flushResources();
				drawLoading(80);
				screenState++;
				break;
			case 10:
				drawLoading(100);
				startIntro();
				break;
			case 11:
				// Redraws the intro picture every 8 frames and draws the second image at the 4th
				// frame of each 8, so it blinks.
				if ((frameCounter - stateStartFrame & 7) == 0) {
					clearScreen();
					graphics.drawImage((Image) resources[158], 5, 0, Graphics.TOP | Graphics.LEFT);
				}
				if ((frameCounter - stateStartFrame & 7) == 4) {
					graphics.drawImage((Image) resources[159], 115, 118, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 12:
				softKeyMode = 1;
				updateGame();
				// updateGame can switch the state (end of level, sector change, tip box); the
				// world is only drawn while still in play.
				if (screenState == 12) {
					renderWorld();
				}
				break;
			case 13:
				menuEnabled = false;
				lastKey = 0;
				fadeComplete = false;
				playSound(143);
				// Empties the level counts so the loading steps start from nothing.
				clearLevelState();
				drawLoading(10);
				screenState++;
				break;
			case 14:
				loadLevelStep(0);
				drawLoading(40);
				screenState++;
				break;
			case 15:
				loadLevelStep(1);
				drawLoading(45);
				screenState++;
				break;
			case 16:
				loadLevelStep(2);
				drawLoading(50);
				screenState++;
				break;
			case 17:
				loadLevelStep(3);
				drawLoading(60);
				screenState++;
				break;
			case 18:
				loadLevelStep(4);
				drawLoading(85);
				screenState++;
				break;
			case 19:
				loadLevelStep(5);
				drawLoading(90);
				screenState++;
				break;
			case 20:
				loadLevelStep(6);
				drawLoading(95);
				screenState++;
				break;
			case 21:
				loadLevelStep(7);
				playSound(-1);
				drawLoading(100);
				// The intro images are released once a level is loaded; startIntro locks them
				// again.
				unlockResource(158);
				unlockResource(159);
				flushResources();
				screenState++;
				break;
			case 22:
				// Shows the level's first text page, which leads to the briefing (state 25).
				openTextPage(2, 25);
				break;
			case 23:
				// selectPressed is set by keyPressed; levelNo is taken from the highlighted entry
				// and loading starts at state 13.
				if (selectPressed) {
					unlockResource(1);
					unlockResource(2);
					unlockResource(0);
					flushResources();
					levelNo = menuChoice;
					screenState = 13;
					drawLoading(1);
				}
				break;
			case 25:
				if (advance) {
					// The briefing stays up at least 9 frames after it was drawn before a key can
					// start play.
					if (frameCounter - stateStartFrame >= 9) {
						confirmPressed = false;
						advance = false;
						screenState = 12;
						// Play uses menu set 1 and the level timer starts now.
						selectMenuSet(1);
						levelStartMillis = System.currentTimeMillis();
					}
				}
				break;
			case 26:
				renderWorld();
				// Waits for the closing fade that updateGame started when the level ended.
				if (fadeComplete) {
					softKeyMode = 3;
					clearLevelState();
					// Saved here so that levelUnlocked set at the end of updateGame is stored even
					// when the player is caught.
					saveProgress(true);
					advance = false;
					stateStartFrame = frameCounter;
					menuEnabled = false;
					if (caught) {
						clearScreen();
						drawFrame();
						graphics.setColor(255, 0, 0);
						graphics.setFont(bigFont);
						graphics.drawString(getString(10682392), 64, 47, Graphics.TOP | Graphics.HCENTER);
						graphics.setFont(smallFont);
						// Reason 0..2 selects strings 163:20..22.
						graphics.drawString(getString(10682388 + caughtReason), 64, 77, Graphics.TOP | Graphics.HCENTER);
						playSound(142);
						stateStartFrame = frameCounter;
						screenState = 29;
					} else {
						playSound(146);
						// Loads the header image, the reward piece image and string table 0 for
						// the result and reward screens.
						lockResource(1);
						lockResource(2);
						lockResource(0);
						flushResources();
						screenState = 28;
						waitingInput = true;
						stateStartFrame = frameCounter;
						advance = false;
						drawResult();
					}
				}
				break;
			case 27:
				if (confirmPressed || advance) {
					advance = false;
					confirmPressed = false;
					openLevelSelect();
				}
				break;
			case 28:
				if (advance || confirmPressed) {
					confirmPressed = false;
					waitingInput = false;
					openTextPage(3, 27);
				}
				break;
			case 29:
				// The caught screen leaves by key or after 29 frames.
				if (confirmPressed || advance || frameCounter - stateStartFrame >= 29) {
					openLevelSelect();
				}
				break;
			case 30:
				softKeyMode = 3;
				if (advance) {
					messageShown = false;
					advance = false;
					menuEnabled = true;
					pendingDir = -1;
					screenState = 12;
					break;
				}
				// The tip box is drawn once and stays on the screen until a key sets advance.
				if (!messageShown) {
					messageShown = true;
					renderWorld();
					int cnt = 0;
					for (int i = 0; i < 5; i++) {
						if (messageLines[i] != null) {
							cnt++;
						}
					}
					graphics.setColor(0);
					// The box is 11 pixels per non-null line; showHint set empty lines to
					// null.
					graphics.fillRect(5, 20, 118, cnt * 11);
					graphics.setColor(0, 255, 0);
					graphics.drawRect(5, 20, 118, cnt * 11);
					graphics.setFont(smallFont);
					graphics.setColor(0, 255, 0);
					int y = 24;
					for (int i = 0; i < 5; i++) {
						if (messageLines[i] != null) {
							graphics.setColor(0, 255, 0);
							graphics.drawString(messageLines[i], 8, y, Graphics.TOP | Graphics.LEFT);
							y += 10;
						}
					}
				}
				break;
			case 31:
				// Builds the new sector, then opens it with top and bottom curtains shrinking by 5
				// pixels a frame.
				initLevel();
				fadeStep = -5;
				fadeMask = 2;
				fadeComplete = false;
				screenState = 12;
				break;
		}
		if (soundCooldown > 0) {
			soundCooldown--;
		}
		blinkTick++;
	}

	public void commandAction(Command c, Displayable d) {
		// The commands are turned into key codes and handled as key presses; -7 and -6 are the
		// soft key codes keyPressed treats as menu/select and back.
		if (c == cmdMenu || c == cmdSelect) {
			keyPressed(-7);
		}
		if (c == cmdNext) {
			// NEXT on a text page acts as the down key, which turns the page.
			if (screenState == 24) {
				keyPressed(KEY_NUM8);
			} else {
				keyPressed(-7);
			}
		}
		if (c == cmdBack) {
			keyPressed(-6);
		}
	}

	private static void drawBriefing() {
		renderWorld();
		graphics.setColor(0);
		graphics.fillRect(6, 11, 115, 38);
		graphics.setFont(smallFont);
		graphics.setColor(0, 255, 0);
		// Level names for the briefing are strings 163:0..2.
		graphics.drawString(getString(10682368 + (levelNo - 1)), 12, 16, Graphics.TOP | Graphics.LEFT);
		graphics.drawRect(7, 12, 114, 35);
		graphics.drawLine(7, 24, 121, 24);
		String title = "";
		String body2 = "";
		// The fourth text offset of each level points at its briefing; the first line is read past
		// and the next two are drawn.
		int idx = textOffsets[(levelNo - 1) * 3 + 4];
		byte[] arr = (byte[]) resources[165];
		while (arr[idx] != 10) {
			title += (char) arr[idx++];
		}
		idx++;
		String body1 = "";
		while (arr[idx] != 10) {
			body1 += (char) arr[idx++];
		}
		idx++;
		// The third line may also end at byte 94, the end of the page.
		while (arr[idx] != 10 && arr[idx] != 94) {
			body2 += (char) arr[idx++];
		}
		graphics.drawString(body1, 9, 28, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(body2, 9, 38, Graphics.TOP | Graphics.LEFT);
		// Drawn once; state 25 then only waits for advance.
		screenState = 25;
		stateStartFrame = frameCounter;
		advance = false;
		menuEnabled = false;
	}

	public void keyPressed(int k) {
		// Keys that arrive while another key is handled, while hidden, or during loading are
		// dropped.
		if (paused || loadProgress > 0 && loadProgress < 100) {
			return;
		}
		int action = -1;
		int navigate = 0;
		// -10 sets confirmPressed, which several states accept instead of the select key.
		if (k == -10) {
			confirmPressed = true;
		}
		if (waitingInput) {
			advance = true;
		}
		// -12 ends the game loop; run then calls exitGame.
		if (k == -12) {
			running = false;
			return;
		}
		if (fading && k == KEY_NUM6) {
			return;
		}
		// Blocks repaints from the game thread until the key has been handled.
		paused = true;
		if (!menuOpen) {
			switch (k) {
				case KEY_NUM0:
					if (screenState == 12) {
						// Key 0 also starts a disarm through lastKey, which updateGame checks
						// while it stays held.
						interactAt(true);
					}
					break;
				case KEY_NUM1:
					if (screenState == 12) {
						action = 7;
					}
					break;
				case KEY_NUM2:
				case -1:
					if (screenState == 12) {
						action = 0;
					} else if (screenState == 23) {
						// Moves up only to an unlocked level; choice 1 is the top and
						// levelUnlocked[0] is never reached.
						if (menuChoice > 1 && levelUnlocked[menuChoice - 1]) {
							menuChoice--;
						}
						drawLevelSelect();
					} else if (screenState == 24) {
						byte[] arr = (byte[]) resources[165];
						// Going back: if the byte just before textPos is a line break, textPos is
						// at the start of a page, so it steps back past the end marker and scans
						// back for the previous byte 94 (end of a page) or 36 (end of a section).
						textPos--;
						if (textPos > 0 && arr[textPos] == 10) {
							textPos -= 2;
							while (textPos >= 0 && arr[textPos] != 94 && arr[textPos] != 36) {
								textPos--;
							}
							if (textPos >= 0) {
								// After byte 94 the page starts two bytes on, past the marker and
								// its line break; after byte 36 it starts right behind it.
								if (arr[textPos] == 94) {
									textPos += 2;
								} else if (arr[textPos] == 36) {
									textPos++;
								}
							} else {
								textPos = 0;
							}
						} else {
							// Not at a page start: textPos is restored and the same page is drawn
							// again.
							textPos++;
						}
						drawTextPage();
					}
					break;
				case KEY_NUM3:
					if (screenState == 12) {
						action = 1;
					}
					break;
				case KEY_NUM4:
				case -3:
				case -61:
					if (screenState == 12) {
						action = 6;
					}
					break;
				case KEY_NUM5:
				case -5:
					// In scout mode the fire key leaves it and snaps the camera target back to the
					// player.
					if (scoutMode) {
						scoutMode = false;
						targetCamX = playerX - 64;
						targetCamY = playerY - 56;
					} else if (screenState == 12 && !fading && !mapLoading && !interactAt(false)) {
						dirty = true;
						fireShot();
					} else if (screenState == 23) {
						selectPressed = true;
					}
					break;
				case KEY_NUM6:
				case -4:
				case -62:
					if (screenState == 12) {
						action = 2;
					}
					break;
				case KEY_NUM7:
					if (screenState == 12) {
						action = 5;
					}
					break;
				case KEY_NUM8:
				case -2:
					if (screenState == 12) {
						action = 4;
					} else if (screenState == 23) {
						if (menuChoice < 3 && levelUnlocked[menuChoice + 1]) {
							menuChoice++;
						}
						drawLevelSelect();
					} else if (screenState == 24) {
						byte[] arr = (byte[]) resources[165];
						// Scans forward to the page end marker 94 and starts the next page two
						// bytes past it.
						while (textPos < arr.length) {
							if (arr[textPos] == 94) {
								textPos += 2;
								break;
							}
							textPos++;
						}
						// Byte 36 marks the end of a section: from the help page the intro menu
						// opens again, other pages leave to nextScreen.
						if (arr[textPos] == 36) {
							if (nextScreen == 11) {
								startIntro();
								clearScreen();
								graphics.drawImage((Image) resources[158], 5, 0, Graphics.TOP | Graphics.LEFT);
								menuOpen = true;
								menuDirty = true;
								menuCursor = 0;
								selectPressed = false;
							} else {
								navigate = 1;
							}
						} else {
							drawTextPage();
						}
					}
					break;
				case KEY_NUM9:
					if (screenState == 12) {
						action = 3;
					}
					break;
				case KEY_POUND:
					if (screenState == 12) {
						if (!scoutMode) {
							scoutMode = true;
						} else {
							scoutMode = false;
							targetCamX = playerX - 64;
							targetCamY = playerY - 56;
						}
					}
					break;
				case KEY_STAR:
					if (screenState == 12) {
						// Weapons are cycled downwards; below 0 it wraps to 2, or to 1 while stage
						// 2 is not cleared, so weapon 2 is only reachable then.
						weaponIndex--;
						if (weaponIndex < 0) {
							weaponIndex = 2;
							if (!cleared2) {
								weaponIndex = 1;
							}
						}
						dirty = true;
					}
					break;
				case -6:
				case -7:
					// The soft keys open the menu wherever it is enabled; in the intro the picture
					// is redrawn first because the menu draws over it.
					if (menuEnabled) {
						if (screenState == 11) {
							clearScreen();
							graphics.drawImage((Image) resources[158], 5, 0, Graphics.TOP | Graphics.LEFT);
						}
						menuOpen = true;
						menuDirty = true;
						menuCursor = 0;
					} else if (screenState == 24 && !menuOpen && k == -6) {
						// clearLevelState sets blockerCount to 0, so a loaded level leaves the
						// page towards nextScreen and otherwise the back key returns to the intro
						// menu.
						if (blockerCount > 0) {
							navigate = 1;
						} else {
							startIntro();
							clearScreen();
							graphics.drawImage((Image) resources[158], 5, 0, Graphics.TOP | Graphics.LEFT);
							menuOpen = true;
							menuDirty = true;
							menuCursor = 0;
							selectPressed = false;
						}
					} else {
						// Either soft key leaves a text page; on level select the right key
						// chooses and the left key returns to the intro.
						navigate = screenState == 24 ? 1 : 0;
						if (screenState == 23) {
							if (k == -7) {
								selectPressed = true;
							} else {
								startIntro();
								clearScreen();
								graphics.drawImage((Image) resources[158], 5, 0, Graphics.TOP | Graphics.LEFT);
								menuOpen = true;
								menuDirty = true;
								menuCursor = 0;
								selectPressed = false;
							}
						}
					}
					break;
			}
			// A direction is kept as pendingDir until the key is released; the facing only follows
			// it outside scout mode.
			if (screenState == 12 && action >= 0) {
				pendingDir = action;
				if (!scoutMode) {
					facingDir = action;
				}
			}
			lastKey = k;
			if ((screenState == 28 || screenState == 29 || screenState == 27) && k == -7) {
				advance = true;
			}
			// The briefing accepts any key; the tip box only the fire and soft keys.
			if (screenState == 25 || (screenState == 30
				&& (k == KEY_NUM5 || k == -5 || k == -7 || k == -6))) {
				advance = true;
			}
			// Leaving a text page: the menu set matches the next screen, which is set up by the
			// helper for its state.
			if (navigate != 0 || forceNext || (screenState == 24 && confirmPressed)) {
				if (nextScreen == 12) {
					selectMenuSet(1);
				} else {
					selectMenuSet(0);
				}
				screenState = nextScreen;
				forceNext = false;
				confirmPressed = false;
				switch (screenState) {
					case 11:
						startIntro();
						break;
					case 23:
						openLevelSelect();
						break;
					case 25:
						drawBriefing();
						break;
					case 27:
						drawStageReward();
						break;
				}
			}
		} else {
			switch (k) {
				case -2:
				case KEY_NUM8:
					// Down and up move the cursor around the seven-item ring, wrapping at both
					// ends.
					menuCursor++;
					if (menuCursor >= 7) {
						menuCursor = 0;
					}
					menuDirty = true;
					break;
				case -1:
				case KEY_NUM2:
					menuCursor--;
					if (menuCursor < 0) {
						menuCursor = 6;
					}
					menuDirty = true;
					break;
				case -5:
				case -6:
				case -7:
				case KEY_NUM5:
					boolean keepOpen = false;
					switch (menuSets[menuSet][menuCursor]) {
						case 0:
						case 9:
							// Resume: in state 11 the next frame then has a difference of 0 from
							// stateStartFrame and redraws the intro picture at once.
							stateStartFrame = frameCounter + 1;
							break;
						case 1:
							openLevelSelect();
							break;
						case 2:
							screenState = 13;
							break;
						case 3:
						case 4:
							// 7 - code swaps 3 and 4, and the same code goes into both rings; 4
							// means sound on.
							menuSets[0][2] = (byte) (7 - menuSets[0][2]);
							menuSets[1][3] = menuSets[0][2];
							soundEnabled = menuSets[0][2] == 4;
							if (!soundEnabled) {
								playSound(-1);
							}
							keepOpen = true;
							break;
						case 5:
							forceNext = true;
							// forceNext makes the next key leave the help page back to the state
							// it was opened from.
							openTextPage(4, screenState);
							break;
						case 6:
							openTextPage(0, screenState);
							break;
						case 7:
							running = false;
							saveProgress(true);
							break;
						case 8:
							clearLevelState();
							startIntro();
							clearScreen();
							graphics.drawImage((Image) resources[158], 5, 0, Graphics.TOP | Graphics.LEFT);
							menuOpen = true;
							menuDirty = true;
							menuCursor = 0;
							menuEnabled = true;
							keepOpen = true;
							break;
						case 10:
							openTextPage(1, screenState);
							break;
						case 11:
						case 12:
						case 13:
							menuSets[0][1]++;
							// Only stages that have been unlocked can be chosen.
							if (menuSets[0][1] > 13 || menuSets[0][1] == 12 && !cleared0 || menuSets[0][1] == 13 && !cleared1) {
								menuSets[0][1] = 11;
							}
							// Codes 11..13 map to stageIndex 0..2.
							stageIndex = menuSets[0][1] - 11;
							keepOpen = true;
							break;
					}
					// Items that change a setting keep the menu open, redraw it and save the
					// setting right away.
					if (!keepOpen) {
						menuOpen = false;
					} else {
						menuDirty = true;
						saveProgress(true);
					}
			}
		}
		paused = false;
	}

	public void keyReleased(int k) {
		// Releases are ignored during loading, as presses are.
		if (loadProgress <= 0 || loadProgress >= 100) {
			if (!menuOpen) {
				lastKey = 0;
				if (screenState == 12) {
					// Releasing any key stops the player walking.
					pendingDir = -1;
				}
			}
		}
	}

	private static void renderWorld() {
		// After hideNotify dropped the cached background it is rebuilt before the first draw.
		if (offscreenGraphics == null) {
			buildMapCache();
		}
		// With nothing to draw over the HUD strip, drawing is clipped to the 112-pixel playfield
		// so the HUD from an earlier frame stays.
		if (fadeLevel == 0 && !dirty && !scoutMode && messageTimer == 0) {
			graphics.setClip(0, 0, 128, 112);
		}
		graphics.drawImage(offscreenImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
		int i;
		for (i = 0; i < spawnCount; i++) {
			if (currentSector == spawnSector[i]) {
				// Spawn type 0 is drawn 2 pixels lower and type 2 one pixel lower.
				int shift = 0;
				if (spawnType[i] == 0) {
					shift = 2;
				}
				if (spawnType[i] == 2) {
					shift = 1;
				}
				drawSprite(graphics, 100 + spawnType[i] * 3 + (spawnState[i] >> 1), spawnX[i] - cameraX,
					spawnY[i] - cameraY + shift);
				// An opening spawn advances one state per drawn frame and stops at 5.
				if (spawnState[i] > 0 && spawnState[i] < 5) {
					spawnState[i]++;
				}
			}
		}
		for (i = 0; i < turretCount; i++) {
			if (turretUnit[i] != 255) {
				drawSprite(graphics, 132 + (frameCounter >> 2 & 1), turretX[i] - cameraX - 5, turretY[i] - cameraY - 4);
				// The countdown runs as part of drawing, one step per paint; reaching 0 ends the
				// level as caught by a turret.
				if (turretCountdown[i] != 65535) {
					if (turretCountdown[i] == 0) {
						caught = true;
						caughtReason = 0;
					} else {
						turretCountdown[i]--;
					}
				}
			}
		}
		// Dead guards (type 100) are drawn first so the others appear on top of them.
		for (i = 0; i < enemyCount; i++) {
			if (enemies[i].type == 100) {
				enemies[i].render();
			}
		}
		for (i = 0; i < enemyCount; i++) {
			if (enemies[i].type != 100) {
				enemies[i].render();
			}
		}
		drawPlayer();
		for (i = 0; i < 10; i++) {
			if (shotLife[i] > 0) {
				// Owner 255 is the player; player shots and enemy shots are drawn in different
				// colours.
				if (shotOwner[i] == 255) {
					graphics.setColor(16732429);
				} else {
					graphics.setColor(255, 255, 0);
				}
				graphics.drawLine(shotX[i] - cameraX, shotY[i] - cameraY, shotPrevX[i] - cameraX, shotPrevY[i] - cameraY);
			}
		}
		graphics.setColor(0);
		fading = false;
		graphics.setFont(smallFont);
		if (alarmActive) {
			int barX = 41;
			int barY = 0;
			graphics.setColor(255, 0, 0);
			if ((blinkTick & 7) < 4) {
				graphics.drawString("Detected", 64, barY + 1, Graphics.TOP | Graphics.HCENTER);
			}
			// The alarm bar is two rows long alarmBar pixels, starting at x = 42.
			graphics.drawLine(barX + 1, 10, barX + 1 + alarmBar, 10);
			graphics.drawLine(barX + 1, 11, barX + 1 + alarmBar, 11);
		}
		for (i = 0; i < turretCount; i++) {
			if (turretUnit[i] != 255 && turretCountdown[i] != 65535) {
				graphics.setColor(0);
				graphics.fillRect(turretX[i] - cameraX - 5, turretY[i] - cameraY - 18, 17, 12);
				graphics.setColor(255, 0, 0);
				// The countdown is shown in tens of frames: 123 frames show as 12.
				graphics.drawString(twoDigits(turretCountdown[i] / 10), turretX[i] - cameraX - 3, turretY[i] - cameraY
					- 16, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Curtains grow by fadeStep each frame; with a positive step the fade is complete once the
		// width passes 70, so a transfer fade from 5 by 5 ends at 75 and an end fade from 1 by 2
		// at 71.
		if (fadeLevel > 0 && !fadeComplete) {
			fading = true;
			scoutMode = false;
			if ((fadeMask & 1) > 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, fadeLevel, 127);
				graphics.fillRect(128 - fadeLevel, 0, fadeLevel, 127);
			}
			if ((fadeMask & 2) > 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, fadeLevel);
				graphics.fillRect(0, 127 - fadeLevel, 128, fadeLevel);
			}
			// With a negative step (state 31) the curtains shrink until fadeLevel reaches 0, after
			// which this block stops running.
			if (fadeStep > 0 && fadeLevel > 70) {
				fadeComplete = true;
				dirty = true;
			} else {
				fadeLevel += fadeStep;
			}
		}
		if (!fading && messageTimer == 0 && !scoutMode && dirty) {
			graphics.setColor(0);
			graphics.fillRect(0, 112, 128, 15);
			graphics.setColor(0, 255, 0);
			graphics.drawRect(0, 112, 127, 14);
			graphics.drawRect(0, 112, 38, 14);
			graphics.drawLine(91, 112, 91, 126);
			graphics.setFont(bigFont);
			graphics.setColor(16777215);
			graphics.drawImage((Image) resources[141], 3, 116, Graphics.TOP | Graphics.LEFT);
			valueBuffer.delete(0, 3);
			// Health is padded to three characters: 75 shows as " 75".
			if (playerHealth < 100) {
				valueBuffer.append(' ');
			}
			valueBuffer.append(playerHealth);
			graphics.drawString(valueBuffer.toString(), 15, 114, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage((Image) resources[140], 96, 116, Graphics.TOP | Graphics.LEFT);
			numberBuffer.delete(0, 2);
			numberBuffer.append(ammo[weaponIndex]);
			graphics.drawString(numberBuffer.toString(), 112, 114, Graphics.TOP | Graphics.LEFT);
			int iconX = 0;
			int iconY = 0;
			if (weaponIndex == 0) {
				iconX = 2;
			}
			if (weaponIndex == 1) {
				iconX = 18;
				iconY = 1;
			}
			// Weapon icons are resources 137..139, the first two nudged into place.
			graphics.drawImage((Image) resources[137 + weaponIndex], 40 + iconX, 114 + iconY, Graphics.TOP | Graphics.LEFT);
			dirty = false;
		}
		if (!fading && messageTimer != 0) {
			int cnt = 0;
			// The message bar only shows the first three lines; showHint can fill five, which the
			// tip box uses.
			for (i = 0; i < 3; i++) {
				if (messageLines[i] != null) {
					cnt++;
				}
			}
			int barY = 127 - 11 * cnt;
			// A single line gets a taller box with extra space above it.
			if (cnt == 1) {
				graphics.setColor(0);
				graphics.fillRect(0, barY - 4, 128, 11 * cnt + 4);
				graphics.setColor(0, 255, 0);
				graphics.drawRect(0, barY - 5, 127, 11 * cnt + 4);
				barY--;
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, barY - 1, 128, 11 * cnt + 1);
				graphics.setColor(0, 255, 0);
				graphics.drawRect(0, barY - 2, 127, 11 * cnt + 1);
				barY++;
			}
			graphics.setFont(smallFont);
			graphics.setColor(0, 255, 0);
			for (i = 0; i < 3; i++) {
				if (messageLines[i] != null) {
					graphics.setColor(0, 255, 0);
					graphics.drawString(messageLines[i], 64, barY, Graphics.TOP | Graphics.HCENTER);
					barY += 10;
				}
			}
		}
		if (scoutMode) {
			// Scout mode redraws the HUD each frame so the corner frame does not leave marks.
			dirty = true;
			graphics.setColor(2817792);
			graphics.drawLine(1, 1, 15, 1);
			graphics.drawLine(1, 1, 1, 15);
			graphics.drawLine(112, 1, 126, 1);
			graphics.drawLine(126, 1, 126, 15);
			graphics.drawLine(1, 112, 1, 126);
			graphics.drawLine(1, 126, 15, 126);
			graphics.drawLine(112, 126, 126, 126);
			graphics.drawLine(126, 112, 126, 126);
			graphics.drawLine(48, 16, 78, 16);
			graphics.drawLine(48, 16, 48, 18);
			graphics.drawLine(79, 16, 79, 18);
			graphics.drawLine(48, 111, 79, 111);
			graphics.drawLine(48, 109, 48, 111);
			graphics.drawLine(79, 109, 79, 111);
			graphics.drawLine(16, 48, 16, 79);
			graphics.drawLine(16, 48, 18, 48);
			graphics.drawLine(16, 79, 18, 79);
			graphics.drawLine(111, 48, 111, 79);
			graphics.drawLine(109, 48, 111, 48);
			graphics.drawLine(109, 79, 111, 79);
			graphics.setFont(smallFont);
			if ((blinkTick & 7) < 4) {
				graphics.drawString("Scout Mode", 64, 22, Graphics.TOP | Graphics.HCENTER);
			}
			graphics.drawRect(48, 48, 31, 31);
		}
	}

	private static void drawLevelSelect() {
		softKeyMode = 2;
		clearScreen();
		drawFrame();
		graphics.setFont(smallFont);
		graphics.setColor(255, 255, 0);
		graphics.drawString(getString(10682396), 64, 45, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0, 255, 0);
		// Rows for levels 1..3 sit at y = 62, 74 and 86; a locked level shows string 163:29
		// instead of its name.
		for (int i = 1; i < 4; i++) {
			if (levelUnlocked[i]) {
				graphics.drawString(getString(10682371 + (i - 1)), 64, 50 + i * 12, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawString(getString(10682397), 64, 50 + i * 12, Graphics.TOP | Graphics.HCENTER);
			}
			int x = 24;
			int y = 50 + i * 12;
			// The highlight rectangle is drawn around the chosen row.
			if (menuChoice == i) {
				graphics.drawRect(x - 1, y - 4, 81, 12);
			}
		}
	}

	public void run() {
		frameCounter = 0;
		while (running) {
			long start = System.currentTimeMillis();
			// resumeDelay counts down even while paused, so a hidden canvas is shown again after
			// 32 loop passes.
			if (resumeDelay > 0) {
				resumeDelay--;
				if (resumeDelay == 0) {
					showNotify();
				}
			}
			if (!paused) {
				frameCounter++;
				repaint();
				serviceRepaints();
			}
			// Busy-waits with yield until 100 ms have passed since the frame began, so frames
			// never come faster than 10 per second.
			while (System.currentTimeMillis() - start < 100L) {
				Thread.yield();
			}
		}
		exitGame();
	}

	private void exitGame() {
		clearScreen();
		drawFrame();
		softKeyMode = 0;
		updateCommands();
		graphics.setFont(bigFont);
		graphics.setColor(0, 255, 0);
		graphics.drawString(getString(10682398), 64, 83, Graphics.TOP | Graphics.HCENTER);
		playSound(-1);
		// Releasing every id followed by a flush drops all loaded resources.
		for (int i = 174; i >= 0; i--) {
			unlockResource(i);
		}
		flushResources();
		r6Main.app.destroyApp(true);
	}

	private static void selectMenuSet(int set) {
		menuSet = set;
		menuCursor = 0;
		menuEnabled = true;
		// The sound item is set to 4 when sound is on, 3 when off, in both rings.
		if (soundEnabled) {
			menuSets[0][2] = 4;
			menuSets[1][3] = 4;
		} else {
			menuSets[0][2] = 3;
			menuSets[1][3] = 3;
		}
		// The stage item shows the current stage, 11 + stageIndex.
		menuSets[0][1] = (byte) (11 + stageIndex);
	}

	private static String twoDigits(int n) {
		// Example: 5 gives "05" and 42 gives "42"; values of 100 or more give more than two
		// digits.
		return String.valueOf(n / 10) + n % 10;
	}

	private static void openLevelSelect() {
		menuChoice = 1;
		selectPressed = false;
		screenState = 23;
		menuEnabled = false;
		drawLevelSelect();
	}

	private static void openTextPage(int mode, int nextScr) {
		nextScreen = nextScr;
		menuEnabled = false;
		advance = false;
		// Modes 0 and 1 get BACK and NEXT, the level pages only NEXT.
		if (mode != 1 && mode != 0) {
			softKeyMode = 3;
		} else {
			softKeyMode = 2;
		}
		dirty = true;
		// Modes 2..4 are per level, using the offset at (levelNo - 1) * 3 + mode; modes 0 and 1
		// use the general offsets.
		if (mode >= 2) {
			textPos = textOffsets[(levelNo - 1) * 3 + mode];
		} else {
			textPos = textOffsets[mode];
		}
		screenState = 24;
		// Only mode 1 is centred.
		if (mode != 1) {
			centerText = false;
		} else {
			centerText = true;
		}
		drawTextPage();
		lastAction = mode;
	}

	private static void drawStageReward() {
		boolean completedStage1 = false;
		boolean completedStage2 = false;
		boolean completedStage3 = false;
		// Takes the stage bits before this level's bit is set, so newly earned pieces can be told
		// apart.
		byte oldBits = stageBits[stageIndex];
		// The first draw comes with the menu enabled. A redraw, as on resume, keeps the bits from
		// before the level, so the same reward is shown again.
		if (!menuEnabled) {
			oldBits = rewardBits;
		}
		rewardBits = oldBits;
		// Marks level levelNo as done on this stage: level 2 sets bit 2 (value 4).
		stageBits[stageIndex] |= 1 << levelNo;
		byte newBits = stageBits[stageIndex];
		// A stage that was already cleared shows no reward on the first draw and goes to level
		// select.
		if (menuEnabled
			&& (cleared0 && stageIndex == 0 || cleared1 && stageIndex == 1 || cleared2 && stageIndex == 2)) {
			openLevelSelect();
			return;
		}
		// All three levels done (2 + 4 + 8) clears the stage.
		if (newBits == 14) {
			switch (stageIndex) {
				case 0:
					completedStage1 = true;
					cleared0 = true;
					break;
				case 1:
					completedStage2 = true;
					cleared1 = true;
					break;
				case 2:
					completedStage3 = true;
					cleared2 = true;
					break;
			}
		}
		saveProgress(true);
		clearScreen();
		drawFrame();
		graphics.setFont(smallFont);
		graphics.setColor(0, 255, 0);
		boolean newPiece = false;
		// Each of the three pieces is drawn as an image when its bit is set and as an empty box
		// otherwise; a bit set now but not before counts as a new piece.
		if ((newBits & 2) != 0) {
			if ((oldBits & 2) == 0) {
				newPiece = true;
			}
			graphics.drawImage((Image) resources[2], 43, 40, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawRect(43, 40, 7, 15);
		}
		if ((newBits & 4) != 0) {
			if ((oldBits & 4) == 0) {
				newPiece = true;
			}
			graphics.drawImage((Image) resources[2], 59, 40, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawRect(59, 40, 7, 15);
		}
		if ((newBits & 8) != 0) {
			if ((oldBits & 8) == 0) {
				newPiece = true;
			}
			graphics.drawImage((Image) resources[2], 75, 40, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawRect(75, 40, 7, 15);
		}
		// Three messages: nothing new, stage complete with a stage-specific note, or a new piece.
		if (!newPiece) {
			graphics.drawString(getString(0), 64, 60, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(getString(1), 64, 75, Graphics.TOP | Graphics.HCENTER);
		} else if (newBits == 14) {
			graphics.drawString(getString(2), 64, 60, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(getString(3), 64, 70, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(getString(4), 64, 80, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(255, 0, 0);
			if (completedStage1) {
				graphics.drawString(getString(6), 64, 90, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(getString(7), 64, 100, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(getString(8), 64, 110, Graphics.TOP | Graphics.HCENTER);
			}
			if (completedStage2) {
				graphics.drawString(getString(9), 64, 100, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(getString(10), 64, 110, Graphics.TOP | Graphics.HCENTER);
			}
			if (completedStage3) {
				graphics.drawString(getString(11), 64, 100, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(getString(12), 64, 110, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			graphics.drawString(getString(5), 64, 60, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(getString(0), 64, 75, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(getString(1), 64, 90, Graphics.TOP | Graphics.HCENTER);
		}
		screenState = 27;
		advance = false;
		menuEnabled = false;
	}

	private static void startIntro() {
		lockResource(158);
		lockResource(159);
		flushResources();
		// The next frame then has a difference of 0 from stateStartFrame, so state 11 draws the
		// intro picture at once.
		stateStartFrame = frameCounter + 1;
		selectMenuSet(0);
		screenState = 11;
		playSound(144);
		softKeyMode = 1;
	}

	private static void drawFrame() {
		// Shared border for the menu-style screens: header image 161 and two outlines.
		graphics.drawImage((Image) resources[161], 6, 2, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0, 255, 0);
		graphics.drawRect(0, 0, 127, 126);
		graphics.drawRect(5, 31, 117, 92);
	}

	/**
	 * Writes the progress record when save is true, otherwise reads it back.
	 */
	public static void saveProgress(boolean save) {
		byte[] data = new byte[6];
		try {
			// Opens or creates the store and only ever uses its first record; any failure is
			// ignored and leaves the values as they were.
			RecordStore store = RecordStore.openRecordStore("R6", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (save) {
				// Byte 0 packs levels 2 and 3 unlocked (bits 0, 1) and stages 0..2 cleared (bits
				// 2..4): level 2 unlocked and stage 0 cleared give 1 | 4 = 5.
				data[0] = (byte) ((levelUnlocked[2] ? 1 : 0) | (levelUnlocked[3] ? 2 : 0) | (cleared0 ? 4 : 0)
					| (cleared1 ? 8 : 0) | (cleared2 ? 16 : 0));
				data[1] = stageBits[0];
				data[2] = stageBits[1];
				data[3] = stageBits[2];
				data[4] = (byte) (soundEnabled ? 1 : 0);
				data[5] = (byte) stageIndex;
				if (records.hasNextElement()) {
					store.setRecord(records.nextRecordId(), data, 0, 6);
				} else {
					store.addRecord(data, 0, 6);
				}
			} else if (records.hasNextElement()) {
				byte[] record = store.getRecord(records.nextRecordId());
				levelUnlocked[2] = (record[0] & 1) != 0;
				levelUnlocked[3] = (record[0] & 2) != 0;
				cleared0 = (record[0] & 4) != 0;
				cleared1 = (record[0] & 8) != 0;
				cleared2 = (record[0] & 16) != 0;
				stageBits[0] = record[1];
				stageBits[1] = record[2];
				stageBits[2] = record[3];
				soundEnabled = (record[4] & 1) != 0;
				// Restores the sound item in both menu rings to match the loaded setting.
				menuSets[1][3] = menuSets[0][2] = (byte) (soundEnabled ? 4 : 3);
				stageIndex = record[5];
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public static void showMessage(String s1, String s2, String s3) {
		// Shows up to three lines for 22 frames; entries 3 and 4 are left as they were.
		messageTimer = 22;
		messageLines[0] = s1;
		messageLines[1] = s2;
		messageLines[2] = s3;
	}

	public static void drawSprite(Graphics g, int resourceId, int x, int y) {
		Image img = (Image) resources[resourceId];
		// Skips images entirely outside the screen; the bottom 16 rows belong to the HUD unless
		// scout mode is on.
		if (x + img.getWidth() >= 0 && x < 128 && y + img.getHeight() >= 0 && (y < 112 || scoutMode)) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static int regionAt(int worldX, int worldY) {
		// Returns the first sector whose 192x192 square holds the point: (300, 20) lies in sector
		// 1, local (44, 20); (200, 20) lies in none and gives -1.
		for (int region = 0; region < 6; region++) {
			if (worldX >= mapOrigins[region][0] && worldX < mapOrigins[region][0] + 192
				&& worldY >= mapOrigins[region][1] && worldY < mapOrigins[region][1] + 192) {
				return region;
			}
		}
		return -1;
	}

	private static void resetAlarm() {
		alarmActive = false;
		// The bar refills to the stage's value: 15, 10 or 7.
		alarmBar = alarmDurations[stageIndex];
		alarmLevel = 0;
		spotterId = -1;
		alarmSpeed = 0;
	}

	public static void startAlarm() {
		// A running alarm is not restarted, so the bar does not refill.
		if (alarmActive) {
			return;
		}
		alarmActive = true;
		// The bar starts at 40 and updateGame counts it down; at 0 the alarm is reset.
		alarmBar = 40;
		alarmLevel = 3;
		alarmSpeed = 2;
		playSound(147);
		soundCooldown = 10;
	}

	private static void loadMapData() {
		try {
			// Reads the level file in a fixed order: sector count, goal mask, cell types,
			// blockers, units and hints. Any read error stops loading with the arrays filled so
			// far.
			DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/map_" + levelNo));
			weaponIndex = 0;
			sectorCount = in.read();
			missionGoal = in.readUnsignedByte();
			cellCount = in.readUnsignedShort();
			for (int i = 0; i < cellCount; i++) {
				int packed = in.readUnsignedByte();
				// One byte holds width and height in 4-pixel units, high nibble first: 0x32 gives
				// width 12 and height 8.
				cellData[i] = (byte) (packed >> 4 << 2);
				cellData[i + 132] = (byte) ((packed & 15) << 2);
				cellData[i + 264] = (byte) in.read();
			}
			blockerCount = in.readUnsignedByte();
			for (int i = 0; i < blockerCount; i++) {
				// Blocker and unit coordinates are stored in 4-pixel units and turned into
				// sector-local pixels.
				blockerX[i] = (short) (in.readUnsignedByte() << 2);
				blockerY[i] = (short) (in.readUnsignedByte() << 2);
				blockerSector[i] = (byte) regionAt(blockerX[i], blockerY[i]);
				if (blockerSector[i] >= 0) {
					blockerX[i] -= mapOrigins[blockerSector[i]][0];
					blockerY[i] -= mapOrigins[blockerSector[i]][1];
				}
				blockerW[i] = (byte) (in.readUnsignedByte() << 2);
				blockerH[i] = (byte) (in.readUnsignedByte() << 2);
				blockerFlags[i] = (byte) in.readUnsignedByte();
			}
			// Kinds counted below: 4 civilian, 1..3 guard, 9 turret, 5 player start, 10..15 spawn
			// object.
			unitCount = in.readUnsignedByte();
			turretsLeft = 0;
			civiliansLeft = 0;
			guardsLeft = 0;
			enemyCount = 0;
			spawnCount = 0;
			turretCount = 0;
			for (int i = 0; i < unitCount; i++) {
				unitX[i] = (short) (in.readUnsignedByte() << 2);
				unitY[i] = (short) (in.readUnsignedByte() << 2);
				unitSector[i] = (byte) regionAt(unitX[i], unitY[i]);
				if (unitSector[i] >= 0) {
					unitX[i] -= mapOrigins[unitSector[i]][0];
					unitY[i] -= mapOrigins[unitSector[i]][1];
				}
				unitLinks[0][i] = (byte) in.readUnsignedByte();
				unitLinks[1][i] = (byte) in.readUnsignedByte();
				unitLinks[2][i] = (byte) in.readUnsignedByte();
				unitLinks[3][i] = (byte) in.readUnsignedByte();
				turretOf[i] = -1;
				int packed = in.readUnsignedByte();
				// The low nibble is a wait in 8-tick units. The high nibble is a group number
				// stored minus one, so 0 becomes -1, meaning none.
				unitWait[i] = (byte) ((packed & 15) << 3);
				unitGroup[i] = (byte) ((packed >>> 4) - 1);
				int w = in.readUnsignedByte();
				unitKind[i] = (byte) w;
				unitFacing[i] = (byte) in.readUnsignedByte();
				unitFlags[i] = (byte) in.readUnsignedByte();
				// On stages 1 and 2 every unit gets flag bit 0, so every guard counts as present.
				if (stageIndex > 0) {
					unitFlags[i] = 1;
				}
				if (w == 4) {
					civiliansLeft++;
				} else if (w >= 1 && w <= 3 && (unitFlags[i] & 1) != 0) {
					guardsLeft++;
				} else if (w == 9) {
					turretsLeft++;
				} else if (w == 5) {
					playerX = unitX[i];
					playerY = unitY[i];
				} else if (w >= 10 && w < 16) {
					spawnCount++;
				}
			}
			civiliansTotal = civiliansLeft;
			turretsTotal = turretsLeft;
			guardsTotal = guardsLeft;
			hits = 0;
			shotsFired = 0;
			int s = 0;
			// Second pass over the units builds the spawn objects; kinds 7 and 8 are only made
			// interactive.
			for (int i = 0; i < unitCount; i++) {
				int w = unitKind[i];
				if (w >= 10 && w < 16) {
					spawnX[s] = unitX[i];
					spawnY[s] = unitY[i];
					spawnSector[s] = unitSector[i];
					spawnType[s] = (byte) (w - 10);
					// The spawn starts on the closed cell type of its kind among the last 12 cell
					// types.
					spawnFrame[s] = (short) (cellCount - 12 + spawnType[s]);
					spawnState[s] = 0;
					spawnUnit[s] = (short) i;
					unitFlags[i] |= 2;
					s++;
				} else if (w == 7 || w == 8) {
					unitFlags[i] |= 2;
				}
			}
			for (int i = 0; i < 4; i++) {
				hintMaps[i] = 255;
			}
			int hintCount = in.readUnsignedByte();
			for (int i = 0; i < hintCount; i++) {
				int len = in.readUnsignedByte();
				in.readFully(hintData[i], 0, len);
				int k = hintData[i][1] - 1;
				// A hint whose byte 1 is 1..4 becomes one of the four special hints.
				if (k == 0 || k == 1 || k == 2 || k == 3) {
					hintMaps[k] = (short) i;
				}
			}
			in.close();
			in = new DataInputStream(Game.class.getResourceAsStream("/idx_" + levelNo));
			// The idx_ file starts with the number of tile bytes that follow; cells with flag bit
			// 3 have none.
			int rem = in.readUnsignedByte();
			for (int i = 0; i < cellCount; i++) {
				if ((cellData[i + 264] & 8) == 0) {
					cellData[i + 396] = (byte) in.readUnsignedByte();
					rem--;
					if (cellData[i + 396] != 57) {
						// Sheets are only marked here; loadLevelStep(4) loads them all with one
						// flush.
						lockResource(spriteForTile(cellData[i + 396] & 255, (cellData[i + 264] & 32) != 0,
							(cellData[i + 264] & 64) != 0));
					}
				}
			}
			// Tile bytes left over are skipped so the six sector tiles that follow are read from
			// the right place.
			if (rem > 0) {
				in.skip(rem);
			}
			for (int i = 0; i < 6; i++) {
				sectorTiles[i] = in.readUnsignedByte();
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	private static void buildMapCache() {
		// Remakes the image only when hideNotify dropped it; otherwise the old image is drawn
		// over.
		if (offscreenGraphics == null) {
			offscreenImage = null;
			offscreenImage = Image.createImage(192, 192);
			offscreenGraphics = offscreenImage.getGraphics();
		}
		try {
			// The sector background tile is repeated over the whole image, each copy clipped to
			// the tile's size.
			Image bgSprite = (Image) resources[spriteForTile(sectorTiles[currentSector], false, false)];
			for (int ty = 0; ty <= 192; ty += tileHeight) {
				for (int tx = 0; tx <= 192; tx += tileWidth) {
					offscreenGraphics.setClip(tx + tileOffsetX, ty + tileOffsetY, tileWidth, tileHeight);
					offscreenGraphics.drawImage(bgSprite, tx + tileOffsetX - tileSrcX, ty + tileOffsetY - tileSrcY,
						Graphics.TOP | Graphics.LEFT);
				}
			}
			DataInputStream tile = new DataInputStream(
					Game.class.getResourceAsStream("/tiles_" + levelNo));
			// The tiles_ file is read as records of a cell type followed by x and y lists; the
			// loop ends after len bytes of 255 have been read, or at a read error.
			int len = tile.readUnsignedByte();
			int used = 0;
			int start;
			int count;
			while (used < len) {
				start = tile.readUnsignedByte();
				if (start == 255) {
					++used;
					continue;
				}
				count = tile.readUnsignedByte();
				// A count byte of 255 is followed by the real count in two bytes, low byte first.
				if (count == 255) {
					count = tile.readUnsignedByte() | tile.readUnsignedByte() << 8;
				}
				int[] xs = new int[count];
				int[] ys = new int[count];
				int i;
				for (i = 0; i < count; ++i) {
					xs[i] = tile.readUnsignedByte() << 2;
				}
				for (i = 0; i < count; ++i) {
					ys[i] = tile.readUnsignedByte() << 2;
				}
				for (i = 0; i < count; ++i) {
					int tx = xs[i];
					int ty = ys[i];
					int sector = regionAt(tx, ty);
					// Only cells in the current sector whose tile differs from the sector
					// background are handled.
					if (sector == currentSector && (
						cellData[start + 396] & 255) != sectorTiles[sector]) {
						int lx = tx - mapOrigins[sector][0];
						int ly = ty - mapOrigins[sector][1];
						// Solid cells become walls in the collision map whatever tile they show.
						if ((cellData[start + 264] & 1) != 0) {
							markBlocked(lx, ly, cellData[start], cellData[start + 132]);
						}
						if ((cellData[start + 264] & 8) == 0 && cellData[start + 396] != 57) {
							Image cell = (Image) resources[spriteForTile(
								cellData[start + 396] & 255, (cellData[start + 264] & 32) != 0,
								(cellData[start + 264] & 64
									) != 0)];
							offscreenGraphics.setClip(lx + tileOffsetX, ly + tileOffsetY, tileWidth, tileHeight);
							offscreenGraphics
								.drawImage(cell, lx + tileOffsetX - tileSrcX, ly + tileOffsetY - tileSrcY,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
			tile.close();
		} catch (Exception ex) {
		}
		// Drawing the cache may run from paint, so the screen clip is restored to the whole
		// screen.
		graphics.setClip(0, 0, 128, 127);
	}

	private static void initLevel() {
		mapLoading = true;
		resetAlarm();
		disarmTarget = 255;
		detectable = true;
		for (int i = 0; i < 10; i++) {
			shotLife[i] = 0;
		}
		// Order matters: the grid is cleared, buildMapCache marks the solid cells, the spawn
		// objects add their walls, and the blockers are painted last with their ids, keeping the
		// wall bits.
		clearCollisionMap();
		buildMapCache();
		for (int i = 0; i < spawnCount; i++) {
			if (spawnSector[i] == currentSector) {
				short frame = spawnFrame[i];
				// Uses the spawn's current cell type, so after openSpawn added 6 it is the open
				// type's flags and size that count. spawnInsets shift the area: type 0 starts 2
				// pixels lower and is 8 pixels shorter.
				if ((cellData[frame + 264] & 1) != 0) {
					markBlocked(spawnX[i], spawnY[i] + spawnInsets[spawnType[i]][0], cellData[frame],
						cellData[frame + 132]
							- spawnInsets[spawnType[i]][1]);
				}
			}
		}
		for (int i = 0; i < blockerCount; i++) {
			if (blockerSector[i] == currentSector) {
				paintCollision(i, blockerX[i], blockerY[i], blockerW[i], blockerH[i]);
			}
		}
		enemyCount = 0;
		turretCount = 0;
		// sectorGoals starts as the level's remaining goals, and each goal with no unit in this
		// sector is removed from it. The sector-done message needs sectorGoals to reach 0.
		sectorGoals = missionGoal;
		civiliansActive = 0;
		turretsActive = 0;
		guardsActive = 0;
		// First pass counts what the sector holds so the goal bits for kinds it lacks can be
		// cleared.
		for (int i = 0; i < unitCount; i++) {
			if (currentSector == unitSector[i]) {
				byte w = unitKind[i];
				if (w == 4) {
					enemyCount++;
					civiliansActive++;
				} else if (w >= 1 && w <= 3 && (unitFlags[i] & 1) != 0) {
					enemyCount++;
					guardsActive++;
				} else if (w == 100) {
					enemyCount++;
				} else if (w == 9) {
					turretCount++;
					turretsActive++;
				}
			}
		}
		// Clears civilians (8), turrets (4) or guards (2) from sectorGoals when the sector has
		// none of them.
		if (civiliansActive == 0) {
			sectorGoals &= 7;
		}
		if (turretsActive == 0) {
			sectorGoals &= 11;
		}
		if (guardsActive == 0) {
			sectorGoals &= 13;
		}
		int ti = 0;
		int ei = 0;
		for (int i = 0; i < unitCount; i++) {
			if (currentSector == unitSector[i]) {
				byte w = unitKind[i];
				// Rescued or removed units (kind 101) are not rebuilt.
				if (w == 101) {
					continue;
				}
				if (w == 4 || w >= 1 && w <= 3 && (unitFlags[i] & 1) != 0) {
					enemies[ei].slot = ei;
					enemies[ei].worldX = unitX[i];
					enemies[ei].worldY = unitY[i];
					enemies[ei].dirX = 0;
					enemies[ei].dirY = 0;
					enemies[ei].type = w;
					// unitIndex is used to write back unitKind and the unit position.
					enemies[ei].unitIndex = i;
					if (w == 4) {
						// 1 hit point for civilians and 100 for guards.
						enemies[ei].hitPoints = 1;
					} else {
						// Guard type 1 starts with state 3 and not chasing, types 2 and 3 with
						// state 0 and chasing.
						if (w == 1) {
							enemies[ei].chasing = false;
							enemies[ei].state = 3;
						} else {
							enemies[ei].chasing = true;
							enemies[ei].state = 0;
						}
						enemies[ei].hitPoints = 100;
					}
					enemies[ei].prevIndex = i;
					enemies[ei].targetIndex = i;
					enemies[ei].frame = i;
					enemies[ei].gait = 0;
					enemies[ei].bestDist = 0;
					enemies[ei].stepSize = 1;
					enemies[ei].timer = 0;
					enemies[ei].facing = unitFacing[i];
					enemies[ei].wanderDir = unitFacing[i];
					enemies[ei].flashTimer = 0;
					ei++;
				} else if (w == 100) {
					enemies[ei].slot = ei;
					enemies[ei].worldX = unitX[i];
					enemies[ei].worldY = unitY[i];
					enemies[ei].type = w;
					enemies[ei].hitPoints = -1;
					enemies[ei].flashTimer = 0;
					enemies[ei].frame = 5;
					ei++;
				} else if (w == 9) {
					turretX[ti] = unitX[i];
					turretY[ti] = unitY[i];
					turretCountdown[ti] = 65535;
					turretUnit[ti] = (short) i;
					turretOf[i] = (byte) ti;
					ti++;
				} else if (w == 6) {
					exitIndex = i;
					unitFlags[i] |= 2;
				}
			}
		}
		// The camera starts centred on the player (64 by 56 pixels from the view's corner) and is
		// then clamped.
		targetCamX = cameraX = playerX - 64;
		targetCamY = cameraY = playerY - 56;
		updateCamera();
		mapLoading = false;
	}

	private static void checkTransfer() {
		// Looks up the blocker under the player; only blockers with flag bit 0 are transfers.
		int blocker = blockerAt(playerX, playerY);
		if (blocker != 255 && (blockerFlags[blocker] & 1) != 0) {
			int unit = findNearestUnit(blockerX[blocker], blockerY[blocker]);
			if (unit != 255) {
				// The first linked unit is the destination; the transfer only starts while
				// detectable is true.
				int target = findLink(unit, 255);
				if (target != 255 && detectable) {
					transferTarget = target;
					// Starts side curtains that close by 5 pixels a frame; updateGame moves the
					// player once they are closed.
					fadeLevel = 5;
					fadeStep = 5;
					fadeMask = 1;
					playSound(145);
				} else if (unit == exitIndex) {
					// Reaching the exit with no link clears exit goal bit 1.
					missionGoal &= 14;
				}
				// The group hint of the unit is shown; it is only used up when it was a
				// full-screen tip.
				if (unitGroup[unit] >= 0 && showHint(unitGroup[unit])) {
					unitGroup[unit] = -1;
				}
			}
		}
	}

	private static void checkRescue() {
		for (int i = 0; i < enemyCount; i++) {
			// The rescue box is relative to the civilian: one at (100, 50) is reached with the
			// player at x 92..100 and y 36..49.
			if (enemies[i].type == 4 && playerX >= enemies[i].worldX - 8 && playerX <= enemies[i].worldX + 0
				&& playerY >= enemies[i].worldY - 14 && playerY <= enemies[i].worldY - 1) {
				// The civilian leaves the sector for good: kind 101 is also written back to the
				// unit table so initLevel skips it.
				enemies[i].type = 101;
				unitKind[enemies[i].unitIndex] = 101;
				civiliansLeft--;
				civiliansActive--;
				playSound(155);
				unlinkUnit(enemies[i].prevIndex);
				if (civiliansLeft <= 0) {
					missionGoal &= 7;
				}
				if (civiliansActive <= 0) {
					sectorGoals &= 7;
				}
				// In the last sector with all its goals done but the level not finished, a fixed
				// message is shown; otherwise the all-rescued hint, the unit's group hint or the
				// count.
				if (currentSector == sectorCount - 1 && sectorGoals == 0 && missionGoal != 0) {
					showMessage(getString(10682401), getString(10682402), null);
				} else if (civiliansLeft == 0 && hintMaps[1] != 255) {
					showHint(hintMaps[1]);
				} else if (unitGroup[enemies[i].prevIndex] >= 0) {
					showHint(unitGroup[enemies[i].prevIndex]);
				} else {
					showMessage(getString(10682403) + (civiliansTotal - civiliansLeft) + "/" + civiliansTotal, null, null);
				}
				// Only one rescue per frame.
				break;
			}
		}
	}

	private static int blockerAt(int x, int y) {
		int id = readMapCell(x, y);
		// 63 is the empty id that clearCollisionMap writes; blockers with flag bit 1 are ignored
		// too.
		if (id != 63 && (blockerFlags[id] & 2) == 0) {
			return id;
		} else {
			return 255;
		}
	}

	public static int findLink(int unit, int exclude) {
		for (int t = 0; t < 4; t++) {
			byte slot = unitLinks[t][unit];
			// Returns the first link other than exclude; with 255 as exclude, 255 means the unit
			// has no link.
			if (slot >= 0 && slot != exclude) {
				return slot;
			}
		}
		return exclude;
	}

	public static void spawnShot(int x, int y, int reach, int dx, int dy, int owner) {
		// Takes the first free slot; with all 10 slots live the shot is dropped.
		for (int i = 0; i < 10; i++) {
			if (shotLife[i] > 0) {
				continue;
			}
			// Half the reach plus one is the vertical offset of the second wall test in
			// updateGame.
			shotReach[i] = (short) ((reach >> 1) + 1);
			shotX[i] = (short) x;
			shotY[i] = (short) y;
			shotPrevX[i] = shotX[i];
			shotPrevY[i] = shotY[i];
			// A slot counts as live while shotLife is above 0, and updateGame measures travel from
			// the start point.
			shotLife[i] = 1;
			shotOriginX[i] = (short) x;
			shotOriginY[i] = (short) y;
			shotDx[i] = (byte) dx;
			shotDy[i] = (byte) dy;
			shotOwner[i] = (short) owner;
			// Player shots use the weapon's range and damage; enemy shots use column 2 + type, so
			// a type-2 enemy on stage 1 does damageTable[1][4] = 6 damage.
			if (owner == 255) {
				playSound(151 + weaponIndex);
				shotRangeSq[i] = rangeTable[weaponIndex];
				shotDamage[i] = (short) damageTable[stageIndex][weaponIndex];
			} else {
				playSound(154);
				shotRangeSq[i] = rangeTable[2 + enemies[owner].type + alarmLevel];
				shotDamage[i] = (short) damageTable[stageIndex][2 + enemies[owner].type];
			}
			break;
		}
	}

	private static int findUnitAt(int x, int y, boolean includeCivilians) {
		for (int i = 0; i < enemyCount; i++) {
			// Civilians are hit in a 17x20 box from their position; guards in a smaller box inset
			// by 2 pixels. Dead and removed units are never hit.
			if (includeCivilians) {
				if (enemies[i].type == 4 && x >= enemies[i].worldX && x <= enemies[i].worldX + 16
					&& y >= enemies[i].worldY && y <= enemies[i].worldY + 19) {
					return i;
				}
			} else if (enemies[i].type != 4 && enemies[i].type != 100 && enemies[i].type != 101
				&& x >= enemies[i].worldX + 2 && x <= enemies[i].worldX + 13 && y >= enemies[i].worldY + 2
				&& y <= enemies[i].worldY + 16) {
				return i;
			}
		}
		return 255;
	}

	public static void unlinkUnit(int unit) {
		// Each link is removed from the other unit's slots as well, so neither end keeps a link to
		// the other.
		for (int t = 0; t < 4; t++) {
			byte slot = unitLinks[t][unit];
			if (slot >= 0) {
				for (int s = 0; s < 4; s++) {
					if (unitLinks[s][slot] == unit) {
						unitLinks[s][slot] = -1;
						break;
					}
				}
				unitLinks[t][unit] = -1;
			}
		}
	}

	private static void clearLevelState() {
		// blockerCount 0 also tells keyPressed that no level is loaded.
		currentSector = 0;
		cellCount = 0;
		unitCount = 0;
		blockerCount = 0;
		enemyCount = 0;
		spawnCount = 0;
		turretCount = 0;
	}

	private static void loadLevelStep(int step) {
		switch (step) {
			case 0:
				// The player sprites, resources 3..133 (all of pack 1), are only loaded once per
				// run.
				if (!spritesLoaded) {
					for (int i = 3; i <= 133; i++) {
						lockResource(i);
					}
					flushResources();
				}
				break;
			case 1:
				if (!spritesLoaded) {
					lockResource(134);
					lockResource(137);
					lockResource(138);
					lockResource(139);
					lockResource(141);
					lockResource(140);
					lockResource(136);
					lockResource(135);
					flushResources();
					spritesLoaded = true;
				}
				break;
			case 3:
				// Releases all tile sheets before loadMapData locks the ones this level uses; a
				// sheet locked again only has its release cancelled, so sheets shared with the
				// last level stay loaded without being read again.
				unlockResource(166);
				unlockResource(167);
				unlockResource(168);
				unlockResource(169);
				unlockResource(170);
				unlockResource(171);
				unlockResource(173);
				unlockResource(174);
				unlockResource(172);
				currentSector = 0;
				loadMapData();
				break;
			case 4:
				// Reads in one flush every tile sheet that loadMapData locked.
				flushResources();
				break;
			case 5:
			case 6:
				messageTimer = 0;
				tickCount = 0;
				targetDistSq = 1000;
				fadeLevel = 0;
				transferTarget = 255;
				actionTick = 0;
				nextActionTick = 0;
				hoverEnemy = 255;
				disarmTarget = 255;
				initLevel();
				// Starting ammo per weapon; stages 1 and 2 add more for weapons 0..2.
				ammo[0] = 34;
				ammo[1] = 60;
				ammo[2] = 20;
				ammo[3] = 10;
				if (stageIndex != 0) {
					ammo[0] += 13;
					ammo[1] += 10;
					ammo[2] += 15;
				}
				walkFrame = 0;
				// Health starts at 150 once stage 0 is cleared.
				playerHealth = cleared0 ? 150 : 100;
				facingDir = 2;
				hitFlash = 0;
				caught = false;
				scoutMode = false;
				// The level start hint, if the level has one.
				if (hintMaps[3] != 255) {
					showHint(hintMaps[3]);
				}
				break;
		}
	}

	public static boolean showHint(int hint) {
		for (int i = 0; i < 5; i++) {
			messageLines[i] = "";
		}
		boolean showTip = false;
		int idx = 2;
		// Byte 0 is the line count and byte 1 the kind; each line is a length byte followed by its
		// characters.
		for (int line = 0; line < hintData[hint][0]; line++) {
			byte len = hintData[hint][idx++];
			for (int c = idx; c < idx + len; c++) {
				char cc = (char) hintData[hint][c];
				// A '1' as the first character of the first line is not shown and makes the hint a
				// full-screen tip.
				if (cc == '1' && line == 0 && c == idx) {
					showTip = true;
				} else {
					messageLines[line] += cc;
				}
			}
			idx += len;
		}
		for (int i = 0; i < 5; i++) {
			// Empty lines become null so the drawing code skips them and sizes the box to the
			// lines left.
			if (messageLines[i].length() == 0) {
				messageLines[i] = null;
			}
		}
		// A tip switches to state 30 and waits for a key; other hints show in the bottom bar for
		// 22 frames.
		if (showTip) {
			messageTimer = 0;
			menuEnabled = false;
			screenState = 30;
		} else {
			messageTimer = 22;
		}
		return showTip;
	}

	private static boolean openSpawn(int unit) {
		// The argument is a spawn slot; 255 or a spawn that is already opening returns false.
		if (unit == 255 || spawnState[unit] != 0) {
			return false;
		}
		// Moves to the open cell type of the same kind.
		spawnFrame[unit] += 6;
		if (currentSector == spawnSector[unit]) {
			spawnState[unit] = 1;
			// Removes the closed object's wall from the collision map using the open type's size.
			clearBlocked(spawnX[unit], spawnY[unit] + spawnInsets[spawnType[unit]][0], cellData[spawnFrame[unit]],
				cellData[spawnFrame[unit] + 132]);
			if (unitGroup[spawnUnit[unit]] >= 0) {
				suppressMessage = true;
				showHint(unitGroup[spawnUnit[unit]]);
			}
		} else {
			// A spawn opened from another sector is set straight to open, and initLevel uses its
			// open cell type when the sector is entered.
			spawnState[unit] = 5;
		}
		return true;
	}

	private static int findNearestUnit(int px, int py) {
		int bestUnit = 255;
		int bestDist = 5000;
		for (int i = 0; i < unitCount; i++) {
			if (currentSector != unitSector[i]) {
				continue;
			}
			int dist = 5000;
			// Interactive units are ranked by squared distance; a turret (not interactive) within
			// a box around the point gets a fixed distance of 100.
			if ((unitFlags[i] & 2) != 0) {
				dist = (unitX[i] - px) * (unitX[i] - px) + (unitY[i] - py) * (unitY[i] - py);
			} else if (turretOf[i] >= 0 && px + 8 > unitX[i] && px - 16 < unitX[i] && py + 12 > unitY[i]
				&& py - 16 < unitY[i]) {
				dist = 100;
			}
			if (dist < bestDist) {
				bestDist = dist;
				bestUnit = i;
			}
		}
		// Only a unit closer than 12 pixels counts: offsets (8, 8) give 128 and are accepted, (12,
		// 0) gives 144 and is not.
		if (bestDist < 144) {
			return bestUnit;
		} else {
			return 255;
		}
	}

	private static boolean interactAt(boolean handOnly) {
		boolean handled = false;
		// The probe point is 8 pixels into the player sprite; every spawn object linked to the
		// nearest interactive unit is opened.
		int unit = findNearestUnit(playerX + 8, playerY + 8);
		if (unit != 255 && (unitFlags[unit] & 2) != 0) {
			for (int t = 0; t < 4; t++) {
				byte linked = unitLinks[t][unit];
				if (linked >= 0) {
					for (int i = 0; i < spawnCount; i++) {
						if (spawnUnit[i] == linked) {
							handled |= openSpawn(i);
							break;
						}
					}
				}
			}
		}
		// True when some spawn opened, so the fire key does not also shoot.
		return handled;
	}

	private static int countLinks(int unit) {
		int count = 0;
		for (int t = 0; t < 4; t++) {
			if (unitLinks[t][unit] >= 0) {
				count++;
			}
		}
		return count;
	}

	private static void updateCamera() {
		// x stays in 0..64 because the 192-pixel sector is 128 pixels wider than the view. y stays
		// in 0..80 normally and 0..65 in scout mode, where the HUD is not drawn.
		int lim = 15;
		if (scoutMode) {
			lim = 0;
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (targetCamX < 0) {
			targetCamX = 0;
		}
		if (targetCamY < 0) {
			targetCamY = 0;
		}
		if (cameraX > 64) {
			cameraX = 64;
		}
		if (cameraY > 65 + lim) {
			cameraY = 65 + lim;
		}
		if (targetCamX > 64) {
			targetCamX = 64;
		}
		if (targetCamY > 65 + lim) {
			targetCamY = 65 + lim;
		}
	}

	private static void moveCamera(int dir) {
		if (dir < 0) {
			return;
		}
		// Outside scout mode the target follows the player; in scout mode each direction pans the
		// target 16 pixels.
		if (!scoutMode) {
			targetCamX = playerX - 64;
			targetCamY = playerY - 56;
		} else {
			switch (dir) {
				case 0:
					targetCamY -= 16;
					break;
				case 1:
					targetCamY -= 16;
					targetCamX += 16;
					break;
				case 2:
					targetCamX += 16;
					break;
				case 3:
					targetCamY += 16;
					targetCamX += 16;
					break;
				case 4:
					targetCamY += 16;
					break;
				case 5:
					targetCamY += 16;
					targetCamX -= 16;
					break;
				case 6:
					targetCamX -= 16;
					break;
				case 7:
					targetCamY -= 16;
					targetCamX -= 16;
					break;
			}
		}
		updateCamera();
	}

	private static void movePlayer() {
		// Scouting or no direction held: the player stands and the walk animation resets.
		if (pendingDir < 0 || pendingDir > 7 || scoutMode) {
			walkFrame = 0;
			return;
		}
		facingDir = pendingDir;
		byte dx = dirOffsets[pendingDir][0];
		byte dy = dirOffsets[pendingDir][1];
		int step = 4;
		boolean blocked;
		// Moves 4 pixels a step; a guard at the destination stops the move before the wall test.
		if (!isGuardAt(playerX + dx * step, playerY + dy * step)) {
			blocked = tryMove(playerX, playerY, dx, dy, step, facingDir, false);
		} else {
			blocked = true;
		}
		if (!blocked) {
			// tryMove may slide the player sideways, so its direction and position are taken.
			facingDir = probeDir;
			if (screenState == 12) {
				updateCamera();
			}
			playerX = probeX;
			playerY = probeY;
		}
		if (playerY < 0) {
			playerY = 0;
		}
		if (!scoutMode) {
			walkFrame++;
		}
	}

	public static int scanLine(int x, int y, int dx, int dy, boolean isWall) {
		// Returns how far from the start the first pixel is that is blocked (isWall) or free
		// (!isWall), along one axis only; 16384 if none within the sector.
		int dist = 16384;
		if (dx != 0) {
			for (int px = x; px >= 0 && px < 192; px += dx) {
				if ((!isWall && !isBlocked(px, y)) || (isWall && isBlocked(px, y))) {
					dist = px - x;
					break;
				}
			}
		} else {
			for (int py = y; py >= 0 && py < 192; py += dy) {
				if ((!isWall && !isBlocked(x, py)) || (isWall && isBlocked(x, py))) {
					dist = py - y;
					break;
				}
			}
		}
		if (dist < 0) {
			dist = -dist;
		}
		return dist;
	}

	private static boolean isGuardAt(int x, int y) {
		for (int i = 0; i < enemyCount; i++) {
			Enemy u = enemies[i];
			// Overlap test of 10x18 boxes; only live guards (types 1..3) block.
			if (u.type >= 1 && u.type <= 3 && x < u.worldX + 10 && x + 10 >= u.worldX && y < u.worldY + 18
				&& y + 18 >= u.worldY) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBlocked(int x, int y) {
		// Positions too far outside the sector are blocked; inside, the body box starts 4 pixels
		// below the position and is 16x20.
		if (x < -2 || y < -6 || x + 17 > 192 || y + 16 > 192) {
			return true;
		} else {
			return hitsBlocked(x, y + 4, 16, 20);
		}
	}

	private static void drawPlayer() {
		int sx = playerX - cameraX;
		int sy = playerY - cameraY;
		// The flash sprite is drawn on odd hitFlash values, so it blinks for the 10 frames after a
		// hit.
		if ((hitFlash & 1) != 0 && playerHealth > 0) {
			drawSprite(graphics, 136, sx - 4, sy - 3);
		}
		// Body sprites 124..131 by facing, legs 3 + facing * 5 + step for five walk steps per
		// facing.
		drawSprite(graphics, 124 + facingDir, sx, sy + 1);
		drawSprite(graphics, 3 + facingDir * 5 + walkFrame % 5, sx, sy + 11);
		if (hitFlash > 0) {
			hitFlash--;
		}
	}

	private static void fireShot() {
		// A shot needs actionTick past nextActionTick; the reload time is added after each shot.
		if (actionTick <= nextActionTick) {
			return;
		}
		if (ammo[weaponIndex] == 0) {
			return;
		}
		if (hoverEnemy != 255) {
			// With a target the player turns towards it first, so the muzzle offset matches the
			// new facing.
			facingDir = stepDirection(facingDir, shotTargetX - playerX - 8, shotTargetY - playerY - 9, true);
		}
		int sx = playerX + shotOffsetX[0][facingDir];
		int sy = playerY + shotOffsetY[0][facingDir];
		int dx;
		int dy;
		if (hoverEnemy != 255) {
			int distX = shotTargetX - sx;
			int absX = distX >= 0 ? distX : -distX;
			int distY = shotTargetY - sy;
			int total = absX + (distY >= 0 ? distY : -distY);
			// The aimed speed is scaled so the x and y steps add up to 20 pixels: a target 30
			// right and 10 down gives steps of 15 and 5.
			dx = 20 * (shotTargetX - sx) / total;
			dy = 20 * (shotTargetY - sy) / total;
		} else {
			// Without a target the shot flies 10 pixels a frame on each moving axis of the facing.
			dx = dirOffsets[facingDir][0] * 10;
			dy = dirOffsets[facingDir][1] * 10;
		}
		spawnShot(sx, sy, playerY + 12 - sy, dx, dy, 255);
		ammo[weaponIndex]--;
		nextActionTick = actionTick + reloadTable[stageIndex][weaponIndex];
		hoverEnemy = 255;
		shotsFired++;
	}

	public static int stepDirection(int current, int dx, int dy, boolean snap) {
		if (snap) {
			int ax = dx >= 0 ? dx : -dx;
			int ay = dy >= 0 ? dy : -dy;
			// Also stores the squared distance plus one in distSq for callers.
			distSq = ax * ax + ay * ay + 1;
			int sum = ax + ay + 1;
			// Snapping drops an axis that is under a quarter of the total: dx 20, dy 3 gives sum
			// 24 and 12 < 24, so dy becomes 0 and the result is 2. dx 10, dy 8 keeps both and
			// gives 3.
			if (ax << 2 < sum) {
				dx = 0;
			}
			if (ay << 2 < sum) {
				dy = 0;
			}
		}
		if (dx > 0) {
			if (dy > 0) {
				return 3;
			}
			if (dy < 0) {
				return 1;
			}
			return 2;
		} else if (dx < 0) {
			if (dy > 0) {
				return 5;
			}
			if (dy < 0) {
				return 7;
			}
			return 6;
		}
		if (dy > 0) {
			return 4;
		} else if (dy < 0) {
			return 0;
		} else {
			// With no direction at all the current facing is kept.
			return current;
		}
	}

	private static void clearCollisionMap() {
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				// 126 is blocker id 63 with the wall bit clear, the "nothing here" value.
				collisionMap[y][x] = 126;
			}
		}
	}

	private static void markBlocked(int x, int y, int width, int height) {
		// Covers every cell the pixel rectangle touches: x 6 with width 8 gives cells 1..3. The
		// range is clamped into the grid.
		int x0 = x >> 2;
		int y0 = y >> 2;
		int x1 = x + width - 1 >> 2;
		int y1 = y + height - 1 >> 2;
		if (x0 < 0) {
			x0 = 0;
		} else if (x0 >= 48) {
			x0 = 47;
		}
		if (y0 < 0) {
			y0 = 0;
		} else if (y0 >= 48) {
			y0 = 47;
		}
		if (x1 < 0) {
			x1 = 0;
		} else if (x1 >= 48) {
			x1 = 47;
		}
		if (y1 < 0) {
			y1 = 0;
		} else if (y1 >= 48) {
			y1 = 47;
		}
		for (int yy = y0; yy <= y1; yy++) {
			for (int xx = x0; xx <= x1; xx++) {
				int code = collisionMap[yy][xx] & 126;
				// Sets the wall bit and keeps the blocker id.
				collisionMap[yy][xx] = (byte) (code | 1);
			}
		}
	}

	private static void clearBlocked(int x, int y, int width, int height) {
		int x0 = x >> 2;
		int y0 = y >> 2;
		int x1 = x + width - 1 >> 2;
		int y1 = y + height - 1 >> 2;
		if (x0 < 0) {
			x0 = 0;
		} else if (x0 >= 48) {
			x0 = 47;
		}
		if (y0 < 0) {
			y0 = 0;
		} else if (y0 >= 48) {
			y0 = 47;
		}
		if (x1 < 0) {
			x1 = 0;
		} else if (x1 >= 48) {
			x1 = 47;
		}
		if (y1 < 0) {
			y1 = 0;
		} else if (y1 >= 48) {
			y1 = 47;
		}
		for (int yy = y0; yy <= y1; yy++) {
			for (int xx = x0; xx <= x1; xx++) {
				// Clears the wall bit and keeps the blocker id.
				collisionMap[yy][xx] = (byte) (collisionMap[yy][xx] & 126);
			}
		}
	}

	private static void paintCollision(int id, int x, int y, int width, int height) {
		// Only ids 0..62 fit in the six id bits next to 63, the empty id.
		if (id < 0 || id > 62) {
			return;
		}
		int x0 = x >> 2;
		int y0 = y >> 2;
		// Unlike markBlocked the end is x + width, so the area reaches one pixel further and can
		// take one more cell.
		int x1 = x + width >> 2;
		int y1 = y + height >> 2;
		if (x0 < 0) {
			x0 = 0;
		} else if (x0 >= 48) {
			x0 = 47;
		}
		if (y0 < 0) {
			y0 = 0;
		} else if (y0 >= 48) {
			y0 = 47;
		}
		if (x1 < 0) {
			x1 = 0;
		} else if (x1 >= 48) {
			x1 = 47;
		}
		if (y1 < 0) {
			y1 = 0;
		} else if (y1 >= 48) {
			y1 = 47;
		}
		int code = id << 1;
		for (int yy = y0; yy <= y1; yy++) {
			for (int xx = x0; xx <= x1; xx++) {
				// Keeps the wall bit and replaces the id.
				collisionMap[yy][xx] = (byte) (collisionMap[yy][xx] & 1);
				collisionMap[yy][xx] = (byte) (collisionMap[yy][xx] | code);
			}
		}
	}

	private static int readMapCell(int x, int y) {
		// The test point is 8 pixels right and 6 down from the given position; outside the grid
		// the empty id 63 comes back.
		int x0 = x + 8 >> 2;
		int y0 = y + 6 >> 2;
		if (x0 < 0 || x0 >= 48) {
			return 63;
		}
		if (y0 < 0 || y0 >= 48) {
			return 63;
		}
		return collisionMap[y0][x0] >>> 1;
	}

	private static boolean isWallAt(int x, int y) {
		int x0 = x >> 2;
		int y0 = y >> 2;
		if (x0 < 0 || x0 >= 48) {
			return true;
		}
		if (y0 < 0 || y0 >= 48) {
			return true;
		}
		return (collisionMap[y0][x0] & 1) != 0;
	}

	private static boolean hitsBlocked(int x, int y, int width, int height) {
		int x0 = x >> 2;
		// Edge cells only count when the box covers at least half of them: start x 5 stays in cell
		// 1, start x 6 moves to cell 2, and end x 21 moves back to cell 4.
		if ((x & 3) >= 2) {
			x0++;
		}
		int y0 = y >> 2;
		if ((y & 3) >= 2) {
			y0++;
		}
		if (x0 < 0 || x0 >= 48) {
			return true;
		}
		if (y0 < 0 || y0 >= 48) {
			return true;
		}
		int right = x + width - 1;
		int x1 = right >> 2;
		if ((right & 3) <= 1) {
			x1--;
		}
		int bottom = y + height - 1;
		int y1 = bottom >> 2;
		if ((bottom & 3) <= 1) {
			y1--;
		}
		if (x1 < 0 || x1 >= 48) {
			return true;
		}
		if (y1 < 0 || y1 >= 48) {
			return true;
		}
		for (int yy = y0; yy <= y1; yy++) {
			for (int xx = x0; xx <= x1; xx++) {
				if ((collisionMap[yy][xx] & 1) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasLineOfSight(int ax, int ay, int bx, int by) {
		// Steps cell by cell along a Bresenham line from a's cell to b's cell; the start cell is
		// not tested, and any wall on the way, the end cell included, returns false.
		int x0 = ax >> 2;
		int y0 = ay >> 2;
		int x1 = bx >> 2;
		int y1 = by >> 2;
		if (x0 == x1 && y0 == y1) {
			return true;
		}
		int dy = y1 - y0;
		int dx = x1 - x0;
		int sy;
		if (dy < 0) {
			dy = -dy;
			sy = -1;
		} else {
			sy = 1;
		}
		int sx;
		if (dx < 0) {
			dx = -dx;
			sx = -1;
		} else {
			sx = 1;
		}
		int dy2 = dy << 1;
		int dx2 = dx << 1;
		if (dx2 > dy2) {
			int acc = dy2 - (dx2 >> 1);
			while (x0 != x1) {
				if (acc >= 0) {
					y0 += sy;
					acc -= dx2;
				}
				x0 += sx;
				acc += dy2;
				if ((collisionMap[y0][x0] & 1) != 0) {
					return false;
				}
			}
		} else {
			int acc = dx2 - (dy2 >> 1);
			while (y0 != y1) {
				if (acc >= 0) {
					x0 += sx;
					acc -= dy2;
				}
				y0 += sy;
				acc += dx2;
				if ((collisionMap[y0][x0] & 1) != 0) {
					return false;
				}
			}
		}
		return true;
	}

	public Game() {
		// The thread starts at once; its first paint is the white screen of state 0.
		setCommandListener(this);
		Display.getDisplay(r6Main.app).setCurrent(this);
		new Thread(this).start();
	}

	public void hideNotify() {
		paused = true;
		// Dropping the offscreen graphics makes renderWorld rebuild the background cache on the
		// next draw.
		resumeDelay = 32;
		offscreenGraphics = null;
	}

	public void showNotify() {
		// Nothing to restore before the first paint.
		if (screenState == 0) {
			return;
		}
		if (graphics != null) {
			graphics.setClip(0, 0, 128, 127);
		}
		menuDirty = true;
		// While the resume delay runs, only the clip and menu flag are reset; run calls this
		// method again when the delay ends.
		if (resumeDelay > 0) {
			return;
		}
		paused = false;
		if (screenState == 25) {
			dirty = true;
			drawBriefing();
			dirty = true;
			return;
		}
		// Play resumes with the menu open, so the game stays still until the player closes it.
		if (screenState == 12 || screenState == 30) {
			advance = true;
			menuOpen = true;
			menuCursor = 0;
			if (graphics != null) {
				dirty = true;
				renderWorld();
				dirty = true;
			}
		} else if (loadProgress <= 0 || loadProgress >= 100) {
			Image intro = (Image) resources[158];
			if (graphics != null && intro != null) {
				clearScreen();
				graphics.drawImage(intro, 5, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			drawLoading(loadProgress);
			repaint();
			serviceRepaints();
		}
		if (screenState == 23) {
			drawLevelSelect();
		}
		if (screenState == 28) {
			drawResult();
		}
		if (screenState == 27) {
			drawStageReward();
		}
		if (screenState == 24) {
			drawTextPage();
		}
	}

	public static boolean tryMove(int x, int y, int dx, int dy, int step, int dir, boolean horizontalFirst) {
		// Tries the full step first; on a wall it tries a half step sideways so a mover slides
		// along walls.
		probeX = x + dx * step;
		probeY = y + dy * step;
		probeDir = dir;
		boolean blocked = isBlocked(probeX, probeY);
		if (blocked) {
			int half = step / 2;
			if (dx == 0) {
				probeDir = dy > 0 ? 3 : 1;
				boolean sideways = false;
				// Going vertically the slide goes left or right: with horizontalFirst it goes
				// towards the player's side, otherwise towards the side with the nearer free
				// pixel. Example: moving up blocked with free space nearer on the left gives
				// probeDir 7 and x - 2.
				if (horizontalFirst) {
					sideways = playerX < x;
				} else {
					sideways = scanLine(x, probeY, -1, 0, false) < scanLine(x, probeY, 1, 0, false);
				}
				if (sideways) {
					probeDir = 8 - probeDir;
					half *= -1;
				}
				probeX = x + half;
				probeY = y;
				blocked = isBlocked(probeX, probeY);
			} else if (dy == 0) {
				probeDir = dx > 0 ? 3 : 5;
				boolean sideways = false;
				if (horizontalFirst) {
					sideways = playerY < y;
				} else {
					sideways = scanLine(probeX, y, 0, -1, false) < scanLine(probeX, y, 0, 1, false);
				}
				if (sideways) {
					probeDir = probeDir == 3 ? 1 : 7;
					half *= -1;
				}
				probeX = x;
				probeY = y + half;
				blocked = isBlocked(probeX, probeY);
			} else {
				probeX = x;
				probeY = y + dy * half;
				blocked = isBlocked(probeX, probeY);
				if (blocked) {
					probeX = x + dx * half;
					probeY = y;
					blocked = isBlocked(probeX, probeY);
				}
			}
		}
		return blocked;
	}

	private static void updateGame() {
		// While a transfer fade runs (transferTarget set), the player neither moves nor collects.
		if (transferTarget == 255) {
			movePlayer();
			checkTransfer();
			checkRescue();
		}
		// The camera target follows the held direction, then the camera moves a third of the way
		// towards it: from 0 towards 30 it goes 10, 16, 20.
		moveCamera(pendingDir);
		cameraX = (targetCamX + 2 * cameraX) / 3;
		cameraY = (targetCamY + 2 * cameraY) / 3;
		updateCamera();
		if (transferTarget != 255) {
			if (fadeComplete) {
				// Move to the linked sector and show the loading screen for it.
				currentSector = unitSector[transferTarget];
				playerX = unitX[transferTarget];
				playerY = unitY[transferTarget];
				drawFrame();
				graphics.setFont(smallFont);
				graphics.setColor(0, 255, 0);
				if (messageTimer != 0) {
					graphics.drawString(messageLines[0], 64, 41, Graphics.TOP | Graphics.HCENTER);
					if (messageLines[1] != null) {
						graphics.drawString(messageLines[1], 64, 50, Graphics.TOP | Graphics.HCENTER);
					}
				}
				graphics.setColor(255, 255, 0);
				graphics.drawString(getString(10682395), 64, 66, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0, 255, 0);
				graphics.drawString(getString(10682399) + (currentSector + 1) + getString(10682400) + sectorCount,
					64, 86, Graphics.TOP | Graphics.HCENTER);
				screenState = 31;
				return;
			}
			// The opening fade of state 31 ends at 0, which ends the transfer.
			if (fadeLevel == 0) {
				transferTarget = 255;
			}
		} else {
			// The target search restarts before the enemies update.
			targetDistSq = sightRanges[stageIndex][weaponIndex];
			targetFacingDiff = 3;
			int previousHover = hoverEnemy;
			hoverEnemy = 255;
			for (int i = 0; i < enemyCount; i++) {
				enemies[i].update();
			}
			// When the target changes, the old one stops flashing and the new one starts.
			if (hoverEnemy != previousHover) {
				if (previousHover != 255) {
					enemies[previousHover].flashTimer = 0;
				}
				if (hoverEnemy != 255) {
					enemies[hoverEnemy].flashTimer = 1;
				}
			}
			// Each live shot moves one step and is tested at the middle of its path.
			for (int i = 0; i < 10; i++) {
				if (shotLife[i] > 0) {
					shotPrevX[i] = shotX[i];
					shotPrevY[i] = shotY[i];
					shotX[i] += shotDx[i];
					shotY[i] += shotDy[i];
					int midX = shotPrevX[i] + (shotDx[i] >> 1);
					int midY = shotPrevY[i] + (shotDy[i] >> 1);
					// A shot is absorbed only when both the middle point and the point reach
					// pixels below it are walls.
					if (isWallAt(midX, midY) && isWallAt(midX, midY + shotReach[i])) {
						shotLife[i] = 0;
					} else {
						int hit;
						if (shotOwner[i] == 255) {
							// Player shots test the middle, new and old positions so fast shots do
							// not skip a guard.
							hit = findUnitAt(midX, midY, false);
							if (hit == 255) {
								hit = findUnitAt(shotX[i], shotY[i], false);
								if (hit == 255) {
									hit = findUnitAt(shotPrevX[i], shotPrevY[i], false);
								}
							}
							if (hit != 255) {
								hits++;
							}
						} else {
							// An enemy shot hurts the player unless the hit flash runs; the flash
							// then blocks hits for 10 frames. Once stage 1 is cleared each hit
							// costs one more point.
							if (midX > playerX && midX < playerX + 16 && midY > playerY && midY < playerY + 19
								&& hitFlash == 0) {
								hitFlash = 10;
								playerHealth -= shotDamage[i];
								if (cleared1) {
									playerHealth--;
								}
								shotLife[i] = 0;
								playSound(156);
								if (playerHealth <= 0) {
									caught = true;
									playerHealth = 0;
									caughtReason = 2;
								}
								dirty = true;
							}
							// Enemy shots can also hit civilians, tested at the middle point only.
							hit = findUnitAt(midX, midY, true);
						}
						if (hit != 255) {
							enemies[hit].hitPoints -= shotDamage[i];
							if (enemies[hit].hitPoints <= 0) {
								// Killing a civilian ends the level as caught with reason 1.
								if (enemies[hit].type == 4) {
									playSound(156);
									enemies[hit].type = 101;
									unitKind[enemies[hit].unitIndex] = 101;
									unlinkUnit(enemies[hit].prevIndex);
									caught = true;
									caughtReason = 1;
								} else {
									// A guard becomes a corpse (type 100), written back to the
									// unit table so initLevel rebuilds it as one.
									enemies[hit].type = 100;
									unitKind[enemies[hit].unitIndex] = 100;
									enemies[hit].frame = 0;
									enemies[hit].flashTimer = 0;
									enemies[hit].timer = -20;
									playSound(157);
									guardsLeft--;
									guardsActive--;
									if (guardsLeft > 0 && guardsLeft < 5) {
										showMessage(getString(10682391) + "    " + guardsLeft, null, null);
									}
									if (spotterId == hit) {
										spotterId = -1;
									}
								}
								// The unit table keeps the final position for when the sector is
								// built again.
								unitX[enemies[hit].unitIndex] = (short) enemies[hit].worldX;
								unitY[enemies[hit].unitIndex] = (short) enemies[hit].worldY;
								if (guardsLeft <= 0) {
									missionGoal &= 13;
								}
								if (guardsActive <= 0) {
									sectorGoals &= 13;
								}
								if (currentSector == sectorCount - 1 && sectorGoals == 0 && missionGoal != 0) {
									showMessage(getString(10682401), getString(10682402), null);
								} else if (guardsLeft == 0 && hintMaps[2] != 255) {
									showHint(hintMaps[2]);
								}
							} else {
								// A hit that does not kill sets the enemy's state to 4.
								enemies[hit].state = 4;
							}
							shotLife[i] = 0;
						}
					}
					int travelX = shotX[i] - shotOriginX[i];
					int travelY = shotY[i] - shotOriginY[i];
					// Shots end past their squared range: at 10 pixels a frame with range 2500, 50
					// pixels is still inside and the 6th step at 60 pixels ends it.
					if (travelX * travelX + travelY * travelY > shotRangeSq[i]) {
						shotLife[i] = 0;
					}
				}
			}
			// While the alarm or a spotter is active, the bar counts down each frame. At 0 a
			// spotter raises the alarm and a raised alarm is reset. With no active guards it
			// resets at once.
			if (alarmActive || spotterId != -1) {
				if (alarmBar <= 0) {
					if (alarmActive) {
						resetAlarm();
					} else {
						startAlarm();
					}
				} else {
					alarmBar--;
					// With no guards left in the sector the alarm is reset at once.
					if (guardsActive == 0) {
						resetAlarm();
					}
				}
			}
		}
		tickCount++;
		// Level over: the closing fade starts in state 26, and a finished level 1 or 2 unlocks the
		// next one.
		if (missionGoal == 0 || caught) {
			menuEnabled = false;
			screenState = 26;
			fadeStep = 2;
			fadeLevel = 1;
			fadeMask = 3;
			elapsedSeconds = (int) (System.currentTimeMillis() - levelStartMillis) / 1000;
			if (!caught && levelNo <= 2) {
				levelUnlocked[levelNo + 1] = true;
			}
		}
		actionTick++;
		// The HUD is redrawn each frame while a message shows, so it is restored when the message
		// ends.
		if (messageTimer != 0) {
			messageTimer--;
			dirty = true;
		}
		// Holding key 0 disarms. lastKey stays KEY_NUM0 until the key is released, and any other
		// key drops the target.
		if (lastKey == KEY_NUM0) {
			updateDisarm();
		} else {
			disarmTarget = 255;
		}
	}

	private static void updateDisarm() {
		suppressMessage = false;
		// The disarm target is picked once: the turret slot whose unit is nearest the player.
		if (disarmTarget == 255) {
			int unit = findNearestUnit(playerX + 8, playerY + 8);
			if (unit != 255) {
				for (int i = 0; i < turretCount; i++) {
					if (turretUnit[i] == unit) {
						disarmTarget = i;
						// The timer starts at 50 plus the countdown's last digit; a turret that is
						// not counting (65535) gives 55.
						disarmTimer = 50 + turretCountdown[disarmTarget] % 10;
						break;
					}
				}
			}
		}
		if (disarmTarget != 255) {
			disarmTimer--;
			// A tick sound every 10 frames.
			if (disarmTimer % 10 == 9) {
				playSound(150);
			}
			if (disarmTimer <= 0) {
				// Spawn objects linked only to this turret open when it is disarmed.
				for (int t = 0; t < 4; t++) {
					byte linked = unitLinks[t][turretUnit[disarmTarget]];
					if (linked >= 0) {
						for (int i = 0; i < spawnCount; i++) {
							if (spawnUnit[i] == linked && countLinks(linked) == 1) {
								openSpawn(i);
								break;
							}
						}
					}
				}
				// Disarming a turret whose countdown runs makes transfers possible again.
				if (turretCountdown[disarmTarget] != 65535) {
					detectable = true;
				}
				unlinkUnit(turretUnit[disarmTarget]);
				unitKind[turretUnit[disarmTarget]] = 101;
				turretsLeft--;
				turretsActive--;
				playSound(149);
				// Clears turret goal bit 4 when no turrets are left in the level or the sector.
				if (turretsLeft <= 0) {
					missionGoal &= 11;
				}
				if (turretsActive <= 0) {
					sectorGoals &= 11;
				}
				// Message choice as in checkRescue, except the count message is skipped when
				// opening a spawn already showed a hint.
				if (currentSector == sectorCount - 1 && sectorGoals == 0 && missionGoal != 0) {
					showMessage(getString(10682401), getString(10682402), null);
				} else if (turretsLeft == 0 && hintMaps[0] != 255) {
					showHint(hintMaps[0]);
				} else {
					short unit = turretUnit[disarmTarget];
					if (unitGroup[unit] >= 0) {
						showHint(unitGroup[unit]);
					} else if (!suppressMessage) {
						showMessage(getString(10682404) + (turretsTotal - turretsLeft) + "/" + turretsTotal, null, null);
					}
				}
				// 255 frees the turret slot, and renderWorld and the countdown checks skip it.
				turretUnit[disarmTarget] = 255;
				disarmTarget = 255;
			} else if (disarmTimer >= 0) {
				// Shows the remaining time in tens of frames while the key is held.
				showMessage(getString(10682405) + disarmTimer / 10, null, null);
			}
		}
	}
}
