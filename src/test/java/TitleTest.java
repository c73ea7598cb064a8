/*
 * Checks the screens outside a level by driving the title menu with the soft key, 2, 8, 5 and
 * BACK, then reading the game's state: startup states 2 and 3 before the title (11), the text
 * screen (24), the sound and stage entries, the level select (23), saving progress and quitting.
 * title() and choose() are shared with LevelEndTest; choose relies on the menu cursor being on the
 * first entry whenever the menu opens.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens outside a level: start, title menu, texts, sound, stage, level select, progress, exit. */
public class TitleTest {
	static final int UP = 50, DOWN = 56, FIRE = 53, BACK = -6, SOFT = -7;

	static GameDriver title() throws Exception {
		GameDriver d = new GameDriver();
		d.waitState(11, 150);
		return d;
	}

	/** Opens the menu and chooses the entry at the given index. */
	static void choose(GameDriver d, int index) throws Exception {
		d.press(SOFT);
		for (int i = 0; i < index; i++) {
			d.press(DOWN);
		}
		d.press(FIRE);
	}

	@Test
	public void startShowsSplashLoadingAndTitle() throws Exception {
		GameDriver d = new GameDriver();
		d.waitState(2, 50);
		// Resources are loaded while the startup states run; slot 162 is filled by state 2, slot
		// 160 holds 16 strings by state 3, and slot 158 is filled by the time the title is shown.
		assertNotNull(((Object[]) d.get("resources"))[162]);
		d.waitState(3, 50);
		assertEquals(16, ((String[]) ((Object[]) d.get("resources"))[160]).length);
		d.waitState(11, 100);
		d.frames(2);
		assertEquals(100, d.num("loadProgress"));
		assertNotNull(((Object[]) d.get("resources"))[158]);
		assertEquals(1, d.num("lastSoftKey"));
		assertTrue(d.flag("menuEnabled"));
	}

	@Test
	public void titleMenuWrapsAndCloses() throws Exception {
		GameDriver d = title();
		d.press(SOFT);
		assertTrue(d.flag("menuOpen"));
		// The title menu has seven entries: seven moves down wrap back to 0, and one up from 0
		// wraps to 6.
		for (int i = 0; i < 7; i++) {
			d.press(DOWN);
		}
		assertEquals(0, d.num("menuCursor"));
		d.press(UP);
		assertEquals(6, d.num("menuCursor"));
		d.press(FIRE);
		assertFalse(d.flag("menuOpen"));
		assertEquals(11, d.num("screenState"));
	}

	@Test
	public void helpAndAboutPageAndReturn() throws Exception {
		GameDriver d = title();
		choose(d, 3);
		assertEquals(24, d.num("screenState"));
		int first = d.num("textPos");
		Method command = null;
		// Found by name, because its parameter types belong to the MIDlet's class loader and
		// cannot be named here.
		for (Method m : d.game.getMethods()) {
			if (m.getName().equals("commandAction")) {
				command = m;
			}
		}
		// The Next command moves to a later page; 2 goes back to the first page, and 8 on the last
		// page returns to the title with the menu open.
		command.invoke(d.canvas, d.get("cmdNext"), d.canvas);
		int second = d.num("textPos");
		assertTrue(second > first);
		d.press(UP);
		assertEquals(first, d.num("textPos"));
		d.press(DOWN);
		d.press(DOWN);
		assertEquals(11, d.num("screenState"));
		assertTrue(d.flag("menuOpen"));
		// Four moves down and FIRE open the about text, shown centred.
		d.press(DOWN);
		d.press(DOWN);
		d.press(DOWN);
		d.press(DOWN);
		d.press(FIRE);
		assertEquals(24, d.num("screenState"));
		assertTrue(d.flag("centerText"));
		byte[] text = (byte[]) ((Object[]) d.get("resources"))[165];
		// Takes 60 ASCII bytes of the about text at textPos and checks that they contain a line
		// holding string 26.
		String page = new String(text, d.num("textPos"), 60, "US-ASCII");
		String version = (String) d.game.getMethod("getString", int.class).invoke(null, 163 << 16 | 26);
		assertTrue(page.contains("\n" + version + "\n"));
		d.press(BACK);
		assertEquals(11, d.num("screenState"));
		assertTrue(d.flag("menuOpen"));
	}

	@Test
	public void soundEntryToggles() throws Exception {
		GameDriver d = title();
		choose(d, 2);
		// Sound starts on, so one toggle turns it off; the menu stays open so FIRE on the same
		// entry turns it on again.
		assertFalse(d.flag("soundEnabled"));
		assertTrue(d.flag("menuOpen"));
		assertEquals(3, ((byte[][]) d.get("menuSets"))[0][2]);
		d.press(FIRE);
		assertTrue(d.flag("soundEnabled"));
	}

	@Test
	public void stageEntryKeepsToUnlockedStages() throws Exception {
		GameDriver d = title();
		choose(d, 1);
		assertEquals(11, ((byte[][]) d.get("menuSets"))[0][1]);
		// With only stage 1 unlocked, choosing the stage entry leaves stageIndex at 0.
		assertEquals(0, d.num("stageIndex"));
		assertTrue(d.flag("menuOpen"));
	}

	@Test
	public void levelSelectMovesOnlyToUnlockedLevels() throws Exception {
		GameDriver d = title();
		choose(d, 0);
		assertEquals(23, d.num("screenState"));
		d.press(DOWN);
		assertEquals(1, d.num("menuChoice"));
		d.press(BACK);
		assertEquals(11, d.num("screenState"));
		assertTrue(d.flag("menuOpen"));
		// FIRE on the still-open menu takes the first entry to the level select, and FIRE there
		// starts level 1 at a screen numbered 13 or higher.
		d.press(FIRE);
		d.press(FIRE);
		d.frames(2);
		assertEquals(1, d.num("levelNo"));
		assertTrue(d.num("screenState") >= 13);
	}

	@Test
	public void progressIsReadBackOnTheNextStart() throws Exception {
		GameDriver d = GameDriver.saved(null);
		d.waitState(11, 150);
		choose(d, 2);
		assertFalse(d.flag("soundEnabled"));
		// The sound setting turned off before the restart is read back from the file store.
		d = new GameDriver("file");
		assertFalse(d.flag("soundEnabled"));
		assertEquals(3, ((byte[][]) d.get("menuSets"))[1][3]);
	}

	@Test
	public void exitReleasesAndDestroys() throws Exception {
		GameDriver d = title();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		d.press(SOFT);
		for (int i = 0; i < 5; i++) {
			d.press(DOWN);
		}
		// Only down, not press: press waits for a frame, and once the game has quit that wait
		// would fail.
		d.down(FIRE);
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(100);
		}
		assertFalse(d.flag("running"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// Quitting also sets every resource slot to null.
		for (Object o : (Object[]) d.get("resources")) {
			assertNull(o);
		}
	}
}
