import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts r6Main in MicroEmulator headless, in-process, and presses keys on its Canvas as a player
 * would. The MIDlet's classes come from MicroEmulator's own class loader, so Game is reached
 * through it.
 */
public class GameDriver {
	final Class<?> game;
	final Object canvas;

	GameDriver() throws Exception {
		this("memory");
	}

	/** rms is "memory" (a new empty store each start) or "file" (kept under user.home). */
	GameDriver(String rms) throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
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
		canvas = midlet.getClass().getField("game").get(null);
	}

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

	void press(int key) throws Exception {
		down(key);
		up(key);
		frames(1);
	}

	/** Waits for n painted frames. */
	void frames(int n) throws Exception {
		int end = num("frameCounter") + n + 1;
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
		for (int i = 0; i < maxFrames && num("screenState") != state; i++) {
			frames(1);
		}
		if (num("screenState") != state) {
			throw new AssertionError("screenState " + num("screenState") + ", not " + state);
		}
	}
}
