package ObneTia;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Quitting ends the MIDlet, so it has a phone of its own. */
public class QuitTest extends OnThePhone {

	@Test
	public void quitAsksAndThenEndsTheMidlet() throws Exception {
		Phone.choose(5, 18);
		Phone.press(Phone.down);
		Phone.press(Phone.fire);
		Phone.until("quitRequested", Boolean.TRUE);
		// run() is driven on the test thread, marked as the game's thread; quitting must clear it.
		Phone.game.gameThread = Thread.currentThread();
		Phone.game.run();
		assertNull(Phone.game.gameThread);
	}
}
