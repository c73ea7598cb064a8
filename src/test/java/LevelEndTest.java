/*
 * Plays levels to their end and checks what follows: the result screen (28), the debrief and
 * reward texts (24, 27), the level select (23), the lost screen (29), the in-game menu, pausing
 * and stage unlocking. The winLevel helpers repeat a fixed route of walks and shots that depends
 * on the level layouts and on the reflective helpers in GameDriver and LevelOneTest. Tests about
 * progress start from GameDriver.saved so the file store begins in a known state, and they restart
 * the game to check what was kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** What happens around a level: its end, the in-game menu, pause, and the three stages. */
public class LevelEndTest {
	/**
	 * MIDP key codes: 48–57 are the keypad digits, so 50, 56 and 54 are 2, 8 and 6 and 53 is 5.
	 * The negative codes are the soft keys used by the game.
	 */
	static final int UP = 50, DOWN = 56, RIGHT = 54, FIRE = 53, ZERO = 48, SOFT = -7, BACK = -6;

	/**
	 * Downs all three guards, defuses the bomb and walks out of the last exit; step(...) after
	 * each walkTo turns the player toward the next guard before firing.
	 */
	static void winLevelOne(GameDriver d) throws Exception {
		d.walkTo(52, 84);
		d.step(UP);
		LevelOneTest.fireUntil(d, "guardsLeft", 2);
		LevelOneTest.toSectorOne(d);
		d.walkTo(28, 56);
		d.step(RIGHT);
		LevelOneTest.fireUntil(d, "guardsLeft", 1);
		d.walkTo(80, 24);
		d.walkTo(28, 128);
		d.step(RIGHT);
		LevelOneTest.fireUntil(d, "guardsLeft", 0);
		d.walkTo(76, 120);
		// Zero is kept held while frames pass, because defusing goes on only while the key is
		// down. Up to 70 frames are allowed.
		d.down(ZERO);
		for (int i = 0; i < 70 && d.num("turretsLeft") > 0; i++) {
			d.frames(1);
		}
		d.up(ZERO);
		d.walkTo(100, 76);
		d.walkTo(132, 80);
		d.step(RIGHT);
		d.waitState(28, 60);
	}

	static void winLevelTwo(GameDriver d) throws Exception {
		d.walkTo(28, 56);
		d.step(RIGHT);
		LevelOneTest.fireUntil(d, "guardsLeft", 0);
		d.walkTo(80, 24);
		d.walkTo(136, 24);
		d.walkTo(136, 136);
		d.step(DOWN);
		d.waitState(28, 60);
	}

	/**
	 * Walking onto (28, 24) must already free the only hostage; the assert checks that this does
	 * not depend on bit 0 of its flags.
	 */
	static void winLevelThree(GameDriver d) throws Exception {
		d.walkTo(28, 24);
		assertEquals("a hostage without flag bit 0 is freed too", 0, d.num("civiliansLeft"));
		d.walkTo(76, 24);
		d.step(RIGHT);
		LevelOneTest.fireUntil(d, "guardsLeft", 0);
		d.walkTo(136, 120);
		d.walkTo(136, 136);
		d.step(DOWN);
		d.waitState(28, 60);
	}

	/** From the result screen: debrief, reward, level select. */
	static void leaveResult(GameDriver d) throws Exception {
		// Each press is followed by waitState, so a screen that changes a frame late does not fail
		// the test.
		d.press(FIRE);
		d.waitState(24, 5);
		d.press(DOWN);
		d.waitState(27, 5);
		d.press(SOFT);
		d.waitState(23, 5);
	}

	@Test
	public void levelWonShowsResultDebriefRewardAndUnlocksTheNext() throws Exception {
		GameDriver d = GameDriver.saved(null);
		d.play(1);
		winLevelOne(d);
		assertTrue(d.num("elapsedSeconds") > 0);
		// Three hits for three guards, so every shot on the route struck.
		assertEquals(3, d.num("hits"));
		assertEquals(3, d.num("guardsTotal"));
		d.press(FIRE);
		assertEquals(24, d.num("screenState"));
		// The debrief starts at text entry 3.
		assertEquals(((short[]) d.get("textOffsets"))[3], d.num("textPos"));
		d.press(DOWN);
		assertEquals(27, d.num("screenState"));
		assertEquals(2, ((byte[]) d.get("stageBits"))[0]);
		d.press(SOFT);
		assertEquals(23, d.num("screenState"));
		d.press(DOWN);
		assertEquals(2, d.num("menuChoice"));
		// Restarting on the same file store shows that the unlock of level 2 and the stage bits
		// were saved.
		d = new GameDriver("file");
		assertTrue(((boolean[]) d.get("levelUnlocked"))[2]);
		assertEquals(2, ((byte[]) d.get("stageBits"))[0]);
	}

	@Test
	public void levelLostShowsTheReasonThenTheLevelSelect() throws Exception {
		// Walking up to the guard near his hostage gets him to fire; the loop stops as soon as the
		// screen leaves play.
		GameDriver d = LevelOneTest.sectorOne();
		d.walkTo(92, 88);
		for (int i = 0; i < 20 && d.num("screenState") == 12; i++) {
			d.step(UP);
		}
		d.waitState(29, 60);
		assertEquals(1, d.num("caughtReason"));
		d.waitState(23, 35);
		// Choosing level 1 again must reset the level: the player is back at x 28 in sector 0.
		d.select(1);
		assertEquals(28, d.num("playerX"));
		assertEquals(0, d.num("currentSector"));
	}

	@Test
	public void inGameMenuEntriesWork() throws Exception {
		GameDriver d = new GameDriver();
		d.play(1);
		d.press(SOFT);
		assertTrue(d.flag("menuOpen"));
		assertEquals(1, d.num("menuSet"));
		d.press(FIRE);
		assertFalse("resume", d.flag("menuOpen"));
		// A step before opening the menu again shows that play really resumed.
		d.step(RIGHT);
		TitleTest.choose(d, 1);
		d.waitState(24, 60);
		// Paging the objectives text twice ends on the briefing screen, and FIRE there starts the
		// same level again.
		d.press(DOWN);
		d.press(DOWN);
		d.frames(9);
		d.press(FIRE);
		d.waitState(12, 5);
		assertEquals("restarted", 28, d.num("playerX"));
		TitleTest.choose(d, 2);
		assertEquals(24, d.num("screenState"));
		assertEquals(((short[]) d.get("textOffsets"))[4], d.num("textPos"));
		d.press(DOWN);
		assertEquals("objectives return to play", 12, d.num("screenState"));
		TitleTest.choose(d, 3);
		// Entry 3 of the in-game menu turns sound off and keeps the menu open. Two moves down and
		// FIRE then open help, and BACK returns to play.
		assertFalse(d.flag("soundEnabled"));
		d.press(DOWN);
		d.press(DOWN);
		d.press(FIRE);
		assertEquals("help", 24, d.num("screenState"));
		d.press(BACK);
		assertEquals(12, d.num("screenState"));
		// Quitting from the in-game menu goes to the title with the title menu (set 0) already
		// open.
		TitleTest.choose(d, 4);
		assertEquals("title", 11, d.num("screenState"));
		assertTrue(d.flag("menuOpen"));
		assertEquals(0, d.num("menuSet"));
	}

	@Test
	public void pauseStopsTheGameAndResumeShowsTheMenu() throws Exception {
		GameDriver d = new GameDriver();
		d.play(1);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		midlet.getClass().getMethod("pauseApp").invoke(midlet);
		// Taken after pauseApp. The key pressed next and the one-second wait check that no frame
		// is painted and that the key is ignored while paused.
		int frame = d.num("frameCounter");
		d.down(RIGHT);
		d.up(RIGHT);
		Thread.sleep(1000);
		assertEquals(frame, d.num("frameCounter"));
		assertEquals(28, d.num("playerX"));
		midlet.getClass().getMethod("startApp").invoke(midlet);
		// startApp may open the menu a little later, so the flag is polled for up to 5 s.
		for (int i = 0; i < 50 && !d.flag("menuOpen"); i++) {
			Thread.sleep(100);
		}
		assertTrue(d.flag("menuOpen"));
		assertFalse(d.flag("paused"));
		d.frames(2);
		assertSame(d.canvas, javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).getCurrent());
	}

	@Test
	public void clearingAStageUnlocksTheNextAndItsEffectHolds() throws Exception {
		// Starts from a prepared saved game in which level 2 can be chosen.
		GameDriver d = GameDriver.saved(new byte[] {1, 2, 0, 0, 1, 0});
		d.play(2);
		winLevelTwo(d);
		leaveResult(d);
		d.select(3);
		winLevelThree(d);
		d.press(FIRE);
		d.press(DOWN);
		assertEquals(27, d.num("screenState"));
		assertTrue(d.flag("cleared0"));
		d.press(SOFT);
		d.press(BACK);
		d.press(DOWN);
		d.press(FIRE);
		// FIRE on the stage entry moves to the next stage only if it is unlocked: stage 2 is
		// unlocked, stage 3 is not, so the index goes back to 0.
		assertEquals("stage 2 can be chosen", 1, d.num("stageIndex"));
		d.press(FIRE);
		assertEquals("stage 3 cannot", 0, d.num("stageIndex"));
		d.press(FIRE);
		// After a restart the chosen stage and the cleared flag are read back, and level 1 still
		// begins with 150 health.
		d = new GameDriver("file");
		assertTrue(d.flag("cleared0"));
		assertEquals(1, d.num("stageIndex"));
		d.play(1);
		assertEquals(150, d.num("playerHealth"));
	}

	@Test
	public void laterStagesCostAPointAHitAndAddTheThirdWeapon() throws Exception {
		GameDriver d = GameDriver.saved(new byte[] {31, 14, 14, 14, 1, 0});
		d.play(1);
		// 42 is the * key. On this saved stage the cycle reaches a third weapon, index 2.
		d.press(42);
		assertEquals(2, d.num("weaponIndex"));
		for (int i = 0; i < 30 && d.num("playerHealth") == 150; i++) {
			d.step(UP);
		}
		// One guard hit costs 8 at this stage plus one more point, so health goes from 150 to 141.
		assertEquals(150 - 8 - 1, d.num("playerHealth"));
	}
}
