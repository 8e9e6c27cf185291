package ObneTia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator headless, 176x208, running PoolMIDlet once for the whole
 * run. The game's own loop is stopped, and the tests step its frames and press its keys.
 */
final class Phone {

	static PoolMIDlet midlet;
	static PoolGame game;
	static Graphics g;
	static int up, down, left, right, fire;

	private Phone() {
	}

	/** Starts the phone once, picks Italiano and goes to the main menu. */
	static synchronized void start() throws Exception {
		// Start runs once per JVM; every later test class reuses the same emulator and game.
		if (game != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "176", "208", "--propertiesjad", "target/pool.jad",
				"ObneTia.PoolMIDlet" });
		// Polls up to 100 times at 50 ms, five seconds, for the MIDlet; if it never shows, game
		// stays null and the line after the loop throws.
		for (int i = 0; i < 100 && game == null; ++i) {
			Thread.sleep(50);
			if (MIDletBridge.getMIDletContext() != null && MIDletBridge.getMIDletContext().getMIDlet() instanceof PoolMIDlet) {
				midlet = (PoolMIDlet) MIDletBridge.getMIDletContext().getMIDlet();
				game = (PoolGame) Display.getDisplay(midlet).getCurrent();
			}
		}
		// Clearing gameThread stops the game's loop; the sleep gives it time to run out before the
		// tests step frames themselves.
		game.gameThread = null;
		Thread.sleep(300);
		g = Image.createImage(176, 208).getGraphics();
		// Key codes come from the game, so they match the emulated device's mapping.
		up = game.getKeyCode(Canvas.UP);
		down = game.getKeyCode(Canvas.DOWN);
		left = game.getKeyCode(Canvas.LEFT);
		right = game.getKeyCode(Canvas.RIGHT);
		fire = game.getKeyCode(Canvas.FIRE);
		// Italiano, the third language.
		press(down);
		press(down);
		boot();
	}

	/** Starts the MIDlet's game again, as a new start of the app does, up to the main menu. */
	static void restart() throws Exception {
		final Field field = PoolMIDlet.class.getDeclaredField("game");
		field.setAccessible(true);
		field.set(midlet, null);
		// With the field cleared, startApp makes the game afresh, and it is read back from the
		// same field.
		midlet.startApp();
		game = (PoolGame) field.get(midlet);
		game.gameThread = null;
		Thread.sleep(300);
		boot();
	}

	/** From the language picker: the language, loading, the splash and the title's left soft key. */
	private static void boot() throws Exception {
		press(fire);
		until("screen", 3);
		frame();
		// The splash runs on the wall clock, so the test waits it out.
		Thread.sleep(3100);
		// -6 is the code this device gives the left soft key.
		press(-6);
		until("screen", 4);
	}

	/** Back to the main menu, as the title's left soft key goes there. */
	static void home() throws Exception {
		set("screenMode", Integer.valueOf(0));
		call("clearPending");
		call("handleAction", Integer.valueOf(-17));
		frame();
	}

	/** An 8-ball rack with every object ball taken off; the tests put back the ones they use. */
	static PoolTable emptyTable() {
		final PoolTable table = new PoolTable(16);
		// reset racks by classicColors, so it is set first; false gives the 9-ball diamond.
		PoolTable.classicColors = true;
		table.reset();
		for (int i = 1; i < 16; ++i) {
			table.balls[i].onTable = false;
		}
		return table;
	}

	/** One frame of the game's loop: a match ticks, then the screen is painted. */
	static void frame() throws Exception {
		// Only screenMode 1 is a match; other screens are painted without a tick.
		if (((Integer) get("screenMode")).intValue() == 1) {
			call("tick");
		}
		game.paint(g);
	}

	/** Presses and releases a key as the phone does, a frame in between. */
	static void press(final int keyCode) throws Exception {
		game.keyPressed(keyCode);
		frame();
		game.keyReleased(keyCode);
		Thread.sleep(80);
		frame();
	}

	/** Steps frames until the field holds the value; fails after ten seconds. */
	static void until(final String field, final Object value) throws Exception {
		// The deadline is wall-clock time, not a frame count.
		final long end = System.currentTimeMillis() + 10000L;
		while (!value.equals(get(field))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(field + " is " + get(field) + ", not " + value);
			}
			frame();
			Thread.sleep(10);
		}
	}

	/** Goes down to the menu item and fires it, and waits for the screen it opens. */
	static void choose(final int item, final int screen) throws Exception {
		for (int i = 0; i < item; ++i) {
			press(down);
		}
		press(fire);
		until("screen", Integer.valueOf(screen));
	}

	static Object get(final String name) throws Exception {
		final Field f = field(name);
		// A static field is read with a null receiver, an instance field from the current game.
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game);
	}

	static void set(final String name, final Object value) throws Exception {
		final Field f = field(name);
		f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game, value);
	}

	static int i(final String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static Object call(final String name, final Object... args) throws Exception {
		for (Class c = PoolGame.class; c != null; c = c.getSuperclass()) {
			for (final Method m : c.getDeclaredMethods()) {
				// Methods match by name and argument count only; the first found, from PoolGame
				// upward, wins.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// invoke wraps anything the method throws in an InvocationTargetException.
					return m.invoke(game, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(final String name) throws Exception {
		for (Class c = PoolGame.class; c != null; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (final NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
