/*
 * Drives the game for tests by starting r6Main in MicroEmulator's headless runner inside the test
 * JVM, then reading the game's static fields and calling its key handlers through reflection. The
 * constructor stops any game left running by an earlier test, starts a new one, and keeps the Game
 * class and canvas from the new MIDlet's class loader. Every read and key press goes through those
 * two. The waits poll frameCounter, screenState or the player position with short sleeps, so a
 * stalled game fails with an AssertionError and does not hang. saved() runs the game twice: once
 * to reach the file record store, and once more so the new start reads the prepared record.
 */
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts r6Main in MicroEmulator headless, in-process, and presses keys on its Canvas as a player
 * would. The MIDlet's classes come from MicroEmulator's own class loader, so Game is reached
 * through it.
 */
public class GameDriver {
	/**
	 * Game as loaded by the running MIDlet's class loader; a Game class named in test code would
	 * be a different class, and its static fields would not be the ones the game uses.
	 */
	final Class<?> game;
	/**
	 * Value of the MIDlet class's public static field game; keyPressed, keyReleased and
	 * commandAction are invoked on it.
	 */
	final Object canvas;

	GameDriver() throws Exception {
		this("memory");
	}

	/** rms is "memory" (a new empty store each start) or "file" (kept under user.home). */
	GameDriver(String rms) throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		if (before != null) {
			// An earlier test's game would go on repainting through its own event thread, which then
			// paints the new game too, racing its frames; it is ended first.
			Class<?> old = Class.forName("Game", true, before.getClass().getClassLoader());
			Field running = old.getDeclaredField("running");
			running.setAccessible(true);
			running.set(null, false);
			// Waits up to 500 × 20 ms = 10 s for the old MIDlet to stop being current; if it never
			// stops, the new start goes ahead anyway.
			for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == before; i++) {
				Thread.sleep(20);
			}
		}
		// The new MIDlet may show up only after main returns, so the loop below polls for up to 10
		// s until the current MIDlet is neither null nor the old one.
		Headless.main(new String[] {"--rms", rms, "r6Main"});
		long end = System.currentTimeMillis() + 10000;
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		while (midlet == null || midlet == before) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("r6Main did not start");
			}
			Thread.sleep(20);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		game = Class.forName("Game", true, midlet.getClass().getClassLoader());
		// Passing null works only because game is a static field.
		canvas = midlet.getClass().getField("game").get(null);
	}

	/**
	 * Reads static fields only, private ones included; getDeclaredField throws if the name is not
	 * declared on Game itself.
	 */
	Object get(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	boolean flag(String name) throws Exception {
		return (Boolean) get(name);
	}

	void down(int key) throws Exception {
		game.getMethod("keyPressed", int.class).invoke(canvas, key);
	}

	void up(int key) throws Exception {
		game.getMethod("keyReleased", int.class).invoke(canvas, key);
	}

	/**
	 * The frame wait gives the game a chance to act on the press before the caller reads any
	 * state.
	 */
	void press(int key) throws Exception {
		down(key);
		up(key);
		frames(1);
	}

	/** Waits for n painted frames. */
	void frames(int n) throws Exception {
		// Waits for n + 1 increments of frameCounter, so at least n whole frames pass even if one
		// was already being painted when this was called.
		int end = num("frameCounter") + n + 1;
		// Allows one second per frame plus five seconds; for n = 9 that is 14 s.
		long limit = System.currentTimeMillis() + 1000L * n + 5000;
		while (num("frameCounter") < end) {
			if (System.currentTimeMillis() > limit) {
				throw new AssertionError("the game stopped painting");
			}
			Thread.sleep(10);
		}
	}

	/** Waits, up to the given frames, until screenState is the given one. */
	void waitState(int state, int maxFrames) throws Exception {
		// A state already reached costs no frames; otherwise one frame is checked at a time, up to
		// maxFrames.
		for (int i = 0; i < maxFrames && num("screenState") != state; i++) {
			frames(1);
		}
		if (num("screenState") != state) {
			throw new AssertionError("screenState " + num("screenState") + ", not " + state);
		}
	}

	/** From a fresh start: chooses the level on the level select and starts play after its briefing. */
	void play(int level) throws Exception {
		// Waits for the title (11), opens the menu with the left soft key and picks its first
		// entry, which leads to the level select.
		waitState(11, 150);
		press(-7);
		press(53);
		select(level);
	}

	/** On the level select: chooses the level and starts play after its briefing. */
	void select(int level) throws Exception {
		// Moves down level − 1 times from the first level, then confirms with 5. Screen 24 shows
		// the briefing text and is paged with 8 until the game moves on to 25.
		for (int i = 1; i < level; i++) {
			press(56);
		}
		press(53);
		waitState(24, 100);
		while (num("screenState") == 24) {
			press(56);
		}
		waitState(25, 5);
		frames(9);
		press(53);
		waitState(12, 20);
		frames(2);
	}

	/** Holds a direction key for one step of the player; returns whether he moved. */
	boolean step(int key) throws Exception {
		int x = num("playerX");
		int y = num("playerY");
		down(key);
		// The key is held until the position changes or 400 ms pass, so one call moves at most
		// about one step.
		long end = System.currentTimeMillis() + 400;
		while (x == num("playerX") && y == num("playerY") && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		up(key);
		return x != num("playerX") || y != num("playerY");
	}

	/** Walks the player to (x, y) in the current sector with the eight direction keys. */
	void walkTo(int x, int y) throws Exception {
		// Keypad 1–9 laid out as a 3×3 grid indexed by [dy + 1][dx + 1]. Example: a target to the
		// right and above gives dx = 1, dy = −1 and so keys[0][2] = 51, the 3 key. The centre is
		// never used because the loop returns first.
		int[][] keys = {{49, 50, 51}, {52, 0, 54}, {55, 56, 57}};
		for (int i = 0; i < 200; i++) {
			int dx = Integer.signum(x - num("playerX"));
			int dy = Integer.signum(y - num("playerY"));
			if (dx == 0 && dy == 0) {
				return;
			}
			// Stops on leaving play (12) or when a step does not move the player, for example at a
			// wall or a guard; reaching the 200-step limit also ends in the error below.
			if (num("screenState") != 12 || !step(keys[dy + 1][dx + 1])) {
				break;
			}
		}
		throw new AssertionError("walking to " + x + "," + y + " stopped at " + num("playerX") + "," + num("playerY")
			+ " on screen " + num("screenState") + ", caught " + flag("caught") + " for " + num("caughtReason"));
	}

	/** Starts with the given saved game, or none, on a file record store under a new home. */
	static GameDriver saved(byte[] record) throws Exception {
		// A fresh temporary home gives each call an empty file store, so earlier runs leave no
		// progress behind.
		System.setProperty("user.home", Files.createTempDirectory("r6").toString());
		// This first start exists only so the record store manager can be reached; its game is
		// stopped by the next constructor.
		new GameDriver("file");
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("R6", true);
		// Deletes every record, so the store holds only the one written below, or none.
		for (RecordEnumeration old = store.enumerateRecords(null, null, false); old.hasNextElement();) {
			store.deleteRecord(old.nextRecordId());
		}
		if (record != null) {
			// Writes exactly the first six bytes, so the array must have at least six.
			store.addRecord(record, 0, 6);
		}
		store.closeRecordStore();
		// The restart is needed so the game reads the saved record as it starts.
		return new GameDriver("file");
	}
}
