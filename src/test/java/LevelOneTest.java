/*
 * Checks the rules of play in level 1 by walking routes, firing and reading the game's fields
 * after each action. The shared helpers are also used by LevelEndTest: sectorOne and toSectorOne
 * bring the player through the switch door to the pad for sector 1, fireUntil repeats 5 until a
 * counter reaches a value, and string, message and guard read game text and enemy fields through
 * reflection. Each test starts its own game with a memory store, so every test begins from the
 * level's start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of play, in level 1. */
public class LevelOneTest {
	static final int UP = 50, LEFT = 52, RIGHT = 54, FIRE = 53, ZERO = 48, STAR = 42, HASH = 35;

	/** Opens the door by its switch and takes the pad to sector 1. */
	static GameDriver sectorOne() throws Exception {
		GameDriver d = new GameDriver();
		d.play(1);
		toSectorOne(d);
		return d;
	}

	static void toSectorOne(GameDriver d) throws Exception {
		// (72, 100) is the switch square. The door beyond it must open before the walk through
		// (72, 76) can pass.
		d.walkTo(72, 100);
		d.press(ZERO);
		d.press(FIRE);
		d.walkTo(72, 76);
		d.walkTo(128, 76);
		d.walkTo(140, 140);
		waitSector(d, 1);
	}

	static void waitSector(GameDriver d, int sector) throws Exception {
		// A transfer has finished only when the sector has changed and transferTarget is back at
		// 255; the wait is up to 60 frames.
		for (int i = 0; i < 60 && (d.num("currentSector") != sector || d.num("transferTarget") != 255); i++) {
			d.frames(1);
		}
		assertEquals(sector, d.num("currentSector"));
		assertEquals(12, d.num("screenState"));
	}

	static void fireUntil(GameDriver d, String field, int value) throws Exception {
		// Up to 30 shots. The assert after the loop reports the value actually reached if the
		// target is never met.
		for (int i = 0; i < 30 && d.num(field) != value; i++) {
			d.press(FIRE);
		}
		assertEquals(value, d.num(field));
	}

	static String string(GameDriver d, int id) throws Exception {
		// Packs 163 into the upper 16 bits and the string id into the lower 16; for id 23 the
		// argument is 163 × 65536 + 23 = 10682391.
		return (String) d.game.getMethod("getString", int.class).invoke(null, 163 << 16 | id);
	}

	static String message(GameDriver d) throws Exception {
		return ((String[]) d.get("messageLines"))[0];
	}

	/**
	 * i indexes the enemies array.
	 */
	static int guard(GameDriver d, int i, String field) throws Exception {
		Object e = ((Object[]) d.get("enemies"))[i];
		// Enemy objects come from the game's class loader, so their public int fields are read
		// through their own runtime class.
		return e.getClass().getField(field).getInt(e);
	}

	@Test
	public void loadingIntroAndBriefingLeadToPlay() throws Exception {
		GameDriver d = new GameDriver();
		d.waitState(11, 150);
		d.press(-7);
		d.press(FIRE);
		d.press(FIRE);
		d.waitState(24, 60);
		assertEquals(100, d.num("loadProgress"));
		// The first briefing page is text entry 2. Two presses of 8 page through it to the start
		// screen (25).
		assertEquals(((short[]) d.get("textOffsets"))[2], d.num("textPos"));
		d.press(56);
		assertEquals(24, d.num("screenState"));
		d.press(56);
		assertEquals(25, d.num("screenState"));
		d.frames(9);
		d.press(FIRE);
		d.waitState(12, 5);
		assertTrue(d.num("messageTimer") > 0);
		assertNotNull(message(d));
	}

	@Test
	public void movingStopsAtWallsSlidesAndPansInScoutMode() throws Exception {
		GameDriver d = new GameDriver();
		d.play(1);
		// Key 3 moves up and right; x goes from 28 to 32.
		d.step(51);
		assertEquals(32, d.num("playerX"));
		assertEquals(128, d.num("playerY"));
		while (d.step(UP)) {
		}
		assertTrue("the guard's box, not the wall", d.num("playerY") > 30);
		// The step up stopped on the guard's box, whose lower edge lies 18 below his worldY; the
		// player's top is taken as playerY − 4.
		assertTrue(d.num("playerY") - 4 < guard(d, 0, "worldY") + 18);
		assertTrue(d.num("cameraY") < 76);
		d.walkTo(80, 100);
		d.step(RIGHT);
		assertEquals(80, d.num("playerX"));
		assertEquals(98, d.num("playerY"));
		// # enters scout mode. Keys then pan targetCamX without moving the player, and FIRE leaves
		// scout mode and brings the camera back to 16.
		d.press(HASH);
		assertTrue(d.flag("scoutMode"));
		d.down(RIGHT);
		d.frames(2);
		d.up(RIGHT);
		assertEquals(80, d.num("playerX"));
		assertTrue(d.num("targetCamX") > 16);
		d.press(FIRE);
		assertFalse(d.flag("scoutMode"));
		assertEquals(16, d.num("targetCamX"));
		d.walkTo(28, 98);
		// From x 28 the first step left reaches 24. The second is blocked in x but still moves y
		// from 98 to 100, sliding along the wall.
		d.step(LEFT);
		assertEquals(24, d.num("playerX"));
		d.step(LEFT);
		assertEquals("the wall stops him; he slides along it", 24, d.num("playerX"));
		assertEquals(100, d.num("playerY"));
	}

	@Test
	public void weaponsCycleAimFireReloadAndFellTheGuard() throws Exception {
		GameDriver d = new GameDriver();
		d.play(1);
		d.press(STAR);
		assertEquals(1, d.num("weaponIndex"));
		d.press(STAR);
		assertEquals(0, d.num("weaponIndex"));
		// Facing the wall on the left, the shot brings ammo from 34 to 33, and after one frame no
		// shot is still alive.
		d.step(LEFT);
		d.press(FIRE);
		assertEquals(33, ((byte[]) d.get("ammo"))[0]);
		d.frames(1);
		for (short life : (short[]) d.get("shotLife")) {
			assertEquals("a shot into the wall stops there", 0, life);
		}
		d.walkTo(52, 84);
		d.step(UP);
		// Waits for the aim to settle on guard 0 (hoverEnemy 0) before firing.
		for (int i = 0; i < 30 && d.num("hoverEnemy") != 0; i++) {
			d.frames(1);
		}
		assertEquals(0, d.num("hoverEnemy"));
		d.down(FIRE);
		// Two presses with no frame between them fire only once, because of the reload delay: 33
		// becomes 32.
		d.down(FIRE);
		assertEquals("the reload delay holds", 32, ((byte[]) d.get("ammo"))[0]);
		fireUntil(d, "guardsLeft", 2);
		assertTrue(message(d).startsWith(string(d, 23)));
	}

	@Test
	public void switchOpensItsDoor() throws Exception {
		GameDriver d = new GameDriver();
		d.play(1);
		d.walkTo(72, 100);
		// Bit 0 of this cell is the door's blocking bit; it is set before the switch is used and
		// clear once spawnState[0] reaches 5.
		assertEquals(1, ((byte[][]) d.get("collisionMap"))[19][26] & 1);
		d.press(FIRE);
		// Beside the switch, 5 uses it instead of firing, so ammo stays at 34.
		assertEquals("5 works the switch instead of firing", 34, ((byte[]) d.get("ammo"))[0]);
		for (int i = 0; i < 10 && ((byte[]) d.get("spawnState"))[0] < 5; i++) {
			d.frames(1);
		}
		assertEquals(5, ((byte[]) d.get("spawnState"))[0]);
		assertEquals(0, ((byte[][]) d.get("collisionMap"))[19][26] & 1);
		d.walkTo(72, 76);
		d.walkTo(128, 76);
	}

	@Test
	public void hostageIsFreedByWalkingUpToIt() throws Exception {
		GameDriver d = sectorOne();
		d.walkTo(28, 56);
		d.step(RIGHT);
		fireUntil(d, "guardsLeft", 2);
		d.walkTo(80, 24);
		assertEquals(0, d.num("civiliansLeft"));
		// Freeing the hostage clears bit 8 of missionGoal.
		assertEquals(0, d.num("missionGoal") & 8);
		assertTrue(d.num("messageTimer") > 0);
	}

	@Test
	public void guardWarnsThenShootsHisHostageAndTheLevelIsLost() throws Exception {
		GameDriver d = sectorOne();
		d.walkTo(92, 88);
		// Stepping toward the guard until the warning text (id 39) shows; after that the guard
		// fires and the lost screen gives reason 1.
		for (int i = 0; i < 5 && !string(d, 39).equals(message(d)); i++) {
			d.step(UP);
		}
		assertEquals(string(d, 39), message(d));
		d.waitState(29, 80);
		assertEquals(1, d.num("caughtReason"));
	}

	@Test
	public void bombIsDefusedByHoldingZeroAndOpensItsDoor() throws Exception {
		GameDriver d = sectorOne();
		d.walkTo(28, 128);
		d.step(RIGHT);
		fireUntil(d, "guardsLeft", 2);
		d.walkTo(76, 120);
		// Zero is held down instead of pressed, since defusing runs only while the key stays down;
		// text 37 shows while it does.
		d.down(ZERO);
		d.frames(20);
		assertTrue(message(d).startsWith(string(d, 37)));
		for (int i = 0; i < 50 && d.num("turretsLeft") > 0; i++) {
			d.frames(1);
		}
		d.up(ZERO);
		assertEquals(0, d.num("turretsLeft"));
		// Defusing clears bit 4 of missionGoal, and spawnState[1] reaching 5 shows the door has
		// opened.
		assertEquals(0, d.num("missionGoal") & 4);
		d.frames(5);
		assertEquals(5, ((byte[]) d.get("spawnState"))[1]);
	}

	@Test
	public void bombGuardStartsTheCountdownPadsStopAndTheLevelIsLost() throws Exception {
		GameDriver d = sectorOne();
		d.walkTo(28, 108);
		d.walkTo(92, 108);
		// turretCountdown[0] stays at 65535 until the bomb guard sees the player; once started it
		// must already be below 110.
		for (int i = 0; i < 10 && ((int[]) d.get("turretCountdown"))[0] == 65535; i++) {
			d.frames(1);
		}
		assertTrue(((int[]) d.get("turretCountdown"))[0] < 110);
		assertFalse(d.flag("detectable"));
		d.walkTo(28, 108);
		d.walkTo(28, 140);
		// With the countdown running, stepping on the pad at (28, 140) starts no transfer, so
		// transferTarget stays 255.
		d.frames(3);
		assertEquals(255, d.num("transferTarget"));
		d.walkTo(28, 80);
		d.waitState(29, 120);
		assertEquals(0, d.num("caughtReason"));
	}

	@Test
	public void guardPatrolsSpotsRaisesTheAlarmAndShoots() throws Exception {
		GameDriver d = new GameDriver();
		d.play(1);
		d.walkTo(80, 100);
		assertEquals(28, guard(d, 0, "worldX"));
		// Guard 0 patrols from x 28 to the waypoint at 72 within 150 frames and still stands there
		// ten frames later.
		for (int i = 0; i < 150 && guard(d, 0, "worldX") != 72; i++) {
			d.frames(1);
		}
		assertEquals(72, guard(d, 0, "worldX"));
		d.frames(10);
		assertEquals("waits at the waypoint", 72, guard(d, 0, "worldX"));
		assertEquals(-1, d.num("spotterId"));
		// spotterId moves from −1 to the index of the guard who saw the player. The alarm follows,
		// with alarmSpeed 2, and then the loss with reason 2 at zero health.
		for (int i = 0; i < 10 && d.num("spotterId") == -1; i++) {
			d.step(UP);
		}
		assertEquals(0, d.num("spotterId"));
		for (int i = 0; i < 20 && !d.flag("alarmActive"); i++) {
			d.frames(1);
		}
		assertTrue(d.flag("alarmActive"));
		assertEquals(2, d.num("alarmSpeed"));
		d.waitState(29, 300);
		assertEquals(2, d.num("caughtReason"));
		assertEquals(0, d.num("playerHealth"));
	}

	@Test
	public void padsLeadToTheOtherSectorAndBack() throws Exception {
		GameDriver d = sectorOne();
		// The pad from sector 0 sets the player down at (28, 88). The pad at (28, 140) leads back
		// to (128, 108) in sector 0.
		assertEquals(28, d.num("playerX"));
		assertEquals(88, d.num("playerY"));
		d.walkTo(28, 140);
		waitSector(d, 0);
		assertEquals(128, d.num("playerX"));
		assertEquals(108, d.num("playerY"));
	}
}
