/*
 * Checks the whole game through Phone from the main menu: menus, matches against the computer and
 * between two players, a cup, every option, help, about, pausing and a restart. Phone.choose is
 * given a menu item and a screen number, press sends a key, frame steps the loop and home goes
 * back to the menu. startMatch, settle and shoot are steps the tests share. records() reads what
 * was saved, indexed by slot.
 */
package ObneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test a job, driven by the keys from the main menu, as PoolMIDlet starts the game. */
public class JobsTest extends OnThePhone {

	/**
	 * Opens a new RecordStorage on each call, so the tests read the saved strings rather than the
	 * fields PoolGame holds.
	 */
	private static String[] records() {
		final RecordStorage store = new RecordStorage();
		store.open();
		return store.readAll();
	}

	/** Quick match or two players, 8 or 9 ball, from the main menu to the table. */
	static void startMatch(final int players, final int game) throws Exception {
		// Main-menu item 1 goes to screen 14, where item 0 picks a quick match and 1 picks two
		// players. A quick match passes screen 28 and needs one more fire before the table, screen
		// 5.
		Phone.choose(1, 14);
		Phone.choose(players, 7);
		if (players == 0) {
			Phone.choose(game, 6);
			Phone.press(Phone.fire);
			Phone.until("screen", Integer.valueOf(28));
		} else {
			Phone.choose(game, 9);
		}
		Phone.press(Phone.fire);
		Phone.until("screen", Integer.valueOf(5));
	}

	/** Steps frames until the shot in play has been resolved and the next turn waits. */
	static void settle() throws Exception {
		// Thirty seconds of wall time bound the wait. The loop ends only when no ball moves, no
		// shot or turn change is pending, no banner shows and the intro is done.
		final long end = System.currentTimeMillis() + 30000L;
		do {
			Phone.frame();
			Thread.sleep(5);
			assertTrue("the table settles", System.currentTimeMillis() < end);
		} while (((Boolean) Phone.get("ballsMoving")).booleanValue() || ((Boolean) Phone.get("shotInProgress")).booleanValue()
				|| ((Boolean) Phone.get("turnPending")).booleanValue() || ((Boolean) Phone.get("bannerActive")).booleanValue()
				|| !((Boolean) Phone.get("introDone")).booleanValue());
	}

	/** The player at the keys places the cue ball, then fire for spin, power and the shot. */
	static void shoot() throws Exception {
		// Placing the cue ball takes one extra fire. The three presses that follow are spin, power
		// and the shot, and powerLevel is set to 70 just before the last so every shot is played
		// at the same power.
		if (PoolGame.placingCueBall) {
			Phone.press(Phone.fire);
		}
		Phone.press(Phone.fire);
		Phone.press(Phone.fire);
		Phone.set("powerLevel", Integer.valueOf(70));
		Phone.press(Phone.fire);
	}

	@Test
	public void startRunsLoadingAndTheTitleToTheMainMenu() throws Exception {
		// Screen 4 is the main menu, and step 13 must be reached by the end of start-up.
		assertEquals(4, Phone.game.screen);
		assertEquals(13, PoolGame.loadStep);
		assertTrue(PoolGame.started);
	}

	@Test
	public void theLanguageChosenInThePickerIsLoadedAndEveryFileIsComplete() throws Exception {
		// The language chosen in the picker is 2, and its text 5 is SCEGLI. Each of the five
		// languages must then fill slots 1 to 134, with slot 25 the only one allowed to be empty.
		assertEquals(2, PoolGame.languageIndex);
		assertEquals("SCEGLI", Phone.game.texts[5]);
		for (int language = 0; language < 5; ++language) {
			final String[] texts = new String[135];
			Phone.call("loadText", texts, Integer.valueOf(language));
			for (int i = 1; i < 135; ++i) {
				assertTrue(language + ":" + i, i == 25 || texts[i].length() > 0);
			}
		}
	}

	private static void computerBreaks(final int game) throws Exception {
		startMatch(0, game);
		// Putting player 1 at the table lets the computer take the break. The rack's y positions
		// are kept to measure how far the balls spread.
		Phone.set("currentPlayer", Integer.valueOf(1));
		final PoolTable table = (PoolTable) Phone.get("table");
		final int[] rack = new int[16];
		for (int i = 1; i < 16; ++i) {
			rack[i] = table.balls[i].position.y;
		}
		final int shots = Phone.i("aiShotCount");
		// Frames are stepped until aiShotCount changes. The cue ball's velocity is read in that
		// frame, while it still runs up the table in +y.
		while (Phone.i("aiShotCount") == shots) {
			Phone.frame();
			Thread.sleep(5);
		}
		assertTrue("the break goes up the table into the rack", table.balls[0].velocity.y > 1000);
		settle();
		assertEquals(1, Phone.i("shotCount"));
		int spread = 0;
		for (int i = 1; i < 16; ++i) {
			spread = Math.max(spread, Math.abs(table.balls[i].position.y - rack[i]));
		}
		// 1536 is six table units of 256, two ball radii, so some ball must have moved at least
		// that far along y.
		assertTrue("the rack is broken", spread > 1536);
	}

	@Test
	public void quickMatchAgainstTheComputerIn8Ball() throws Exception {
		computerBreaks(0);
		assertTrue(PoolGame.eightBall && PoolTable.classicColors);
	}

	@Test
	public void quickMatchAgainstTheComputerIn9Ball() throws Exception {
		computerBreaks(1);
		assertFalse(PoolGame.eightBall);
		assertFalse("balls 10 to 15 are not racked", ((PoolTable) Phone.get("table")).balls[12].onTable);
	}

	@Test
	public void twoPlayersTakeTheirShotsFromTheKeys() throws Exception {
		final int computerShots = Phone.i("aiShotCount");
		startMatch(1, 0);
		// Mode 29 is the two-player match. Each of the two turns must add one to shotCount, and
		// the computer's shot count must not change.
		assertEquals(29, Phone.i("gameMode"));
		for (int turn = 0; turn < 2; ++turn) {
			settle();
			final int shots = Phone.i("shotCount");
			shoot();
			assertEquals("whoever is at the table shoots from the keys", shots + 1, Phone.i("shotCount"));
		}
		settle();
		assertEquals(computerShots, Phone.i("aiShotCount"));
	}

	@Test
	public void aCupRunsFromItsBracketToTheResultAndIsSavedAndResumed() throws Exception {
		// Items 0 through screens 7, 22 and 8 reach a new cup's bracket. The right soft key (-7)
		// then goes back to the menu and must save slot 4 as 1. Clearing opponentNames and
		// roundsTotal before choosing again checks that the same bracket is rebuilt from what was
		// saved.
		Phone.choose(0, 7);
		Phone.choose(0, 22);
		Phone.choose(0, 8);
		final String[] bracket = ((String[]) Phone.get("opponentNames")).clone();
		Phone.press(-7);
		Phone.until("screen", Integer.valueOf(4));
		assertEquals("1", records()[4]);
		Phone.set("opponentNames", null);
		Phone.set("roundsTotal", Integer.valueOf(0));
		Phone.choose(0, 8);
		assertEquals(String.join(",", bracket), String.join(",", (String[]) Phone.get("opponentNames")));
		for (int round = 0; round < 3; ++round) {
			Phone.press(Phone.fire);
			Phone.until("screen", Integer.valueOf(9));
			Phone.press(Phone.fire);
			// Screen 28, when it shows, takes one more fire before the table.
			if (Phone.game.screen == 28) {
				Phone.press(Phone.fire);
			}
			Phone.until("screen", Integer.valueOf(5));
			// Player 0 is put at the table, and winFrame is called on each pass until screen 5 is
			// left. The next screen must be 11.
			Phone.set("currentPlayer", Integer.valueOf(0));
			while (Phone.game.screen == 5) {
				Phone.call("winFrame", Phone.g);
				Thread.sleep(10);
			}
			assertEquals(11, Phone.game.screen);
			Phone.press(Phone.fire);
			Phone.until("screen", Integer.valueOf(8));
		}
		// After three rounds, screens 12 and 40 lead back to the menu with the left soft key (-6).
		// Cup bit 1 must then be unlocked, slot 6 set to 1 and slot 4 cleared to 0.
		Phone.press(Phone.fire);
		Phone.until("screen", Integer.valueOf(12));
		Phone.press(Phone.fire);
		Phone.until("screen", Integer.valueOf(40));
		Phone.press(-6);
		Phone.until("screen", Integer.valueOf(4));
		assertEquals(1, ((Byte) Phone.get("unlockedCups")).byteValue() & 1);
		assertEquals("1", records()[6]);
		assertEquals("0", records()[4]);
	}

	private static void options(final int item, final int screen) throws Exception {
		Phone.choose(3, 16);
		Phone.choose(item, screen);
	}

	/** Moves the highlight of an option's screen with the key and chooses it. */
	private static void option(final int item, final int screen, final int key) throws Exception {
		// Options are item 3 and screen 16. One press of the given key and fire choose the
		// setting, which must return to screen 16.
		options(item, screen);
		Phone.press(key);
		Phone.press(Phone.fire);
		Phone.until("screen", Integer.valueOf(16));
	}

	@Test
	public void soundEffectsCanBeTurnedOff() throws Exception {
		// Up turns sound off, 0, and saves it in slot 21. Down turns it back on after home.
		option(0, 20, Phone.up);
		assertEquals(0, PoolGame.soundEffects);
		assertEquals("0", records()[21]);
		Phone.home();
		option(0, 20, Phone.down);
		assertEquals(1, PoolGame.soundEffects);
	}

	@Test
	public void musicCanBeTurnedOff() throws Exception {
		option(1, 21, Phone.up);
		assertEquals(0, Phone.i("musicMode"));
		assertEquals("0", records()[22]);
	}

	@Test
	public void highDetailGivesTheSolidTable() throws Exception {
		// Down on screen 27 picks detail level 2, saved in slot 23. A two-player frame must then
		// leave at least three projected points on the bed face, the fewest a filled polygon
		// needs. Up at the end lowers the level again.
		option(2, 27, Phone.down);
		assertEquals(2, PoolGame.detailLevel);
		assertEquals("2", records()[23]);
		Phone.home();
		startMatch(1, 1);
		assertTrue(Phone.game.darkMode);
		Phone.frame();
		assertTrue("the bed is filled", TableModel.faces[0].points.length >= 3);
		Phone.home();
		option(2, 27, Phone.up);
	}

	@Test
	public void thePlayerNameIsTypedAndSaved() throws Exception {
		// Fire, right and fire enter two letters that must come out as AB. The left soft key (-6)
		// must keep them in nameOneSaved and slot 24.
		options(3, 29);
		Phone.choose(0, 24);
		Phone.press(Phone.fire);
		Phone.press(Phone.right);
		Phone.press(Phone.fire);
		Phone.press(-6);
		Phone.until("screen", Integer.valueOf(16));
		assertEquals("AB", Phone.get("nameOneSaved"));
		assertEquals("AB", records()[24]);
	}

	@Test
	public void theCreditsScroll() throws Exception {
		options(4, 17);
		Phone.frame();
		Phone.frame();
		assertTrue(((String[]) Phone.get("creditLines")).length > 3);
		Phone.press(-7);
		Phone.until("screen", Integer.valueOf(16));
	}

	@Test
	public void clearingTheCupForgetsItsProgress() throws Exception {
		// A cup in progress at round 2 is set first. Down on screen 38 must clear it and store 0
		// in slots 4 and 5.
		Phone.set("cupInProgress", Byte.valueOf((byte) 1));
		Phone.set("roundIndex", Integer.valueOf(2));
		option(5, 38, Phone.down);
		assertEquals(0, ((Byte) Phone.get("cupInProgress")).byteValue());
		assertEquals("0", records()[4]);
		assertEquals("0", records()[5]);
	}

	@Test
	public void theHelpPagesTurnOverAndStopAtTheLast() throws Exception {
		Phone.choose(2, 25);
		Phone.press(Phone.fire);
		assertEquals(25, Phone.game.screen);
		// Twelve presses of down must leave the page at 9 rather than past it, and up then goes
		// back to 8.
		for (int i = 0; i < 12; ++i) {
			Phone.press(Phone.down);
		}
		assertEquals(9, ((Byte) Phone.get("pageIndex")).byteValue());
		Phone.press(Phone.up);
		assertEquals(8, ((Byte) Phone.get("pageIndex")).byteValue());
		Phone.press(-7);
		Phone.until("screen", Integer.valueOf(4));
	}

	@Test
	public void aboutShowsTheMidletVersion() throws Exception {
		Phone.choose(4, 31);
		Phone.frame();
		// Text 79 must carry the MIDlet's version and no QQ.
		assertTrue(Phone.game.texts[79], Phone.game.texts[79].indexOf("VERSIONE 1.0.0") >= 0);
		assertFalse(Phone.game.texts[79].indexOf("QQ") >= 0);
	}

	@Test
	public void theInMatchMenuOpensHelpResumesAndQuitsTheMatch() throws Exception {
		startMatch(1, 0);
		settle();
		// The right soft key at the table opens the in-match menu, screen 26. Its item 3 leads to
		// screen 42 and back, item 0 resumes with screenMode 1, and item 4 with down and fire
		// quits to the menu with inMatch false.
		Phone.press(-7);
		assertEquals(26, Phone.game.screen);
		Phone.choose(3, 42);
		Phone.press(-7);
		Phone.until("screen", Integer.valueOf(26));
		Phone.choose(0, 5);
		assertEquals(1, Phone.i("screenMode"));
		Phone.press(-7);
		Phone.choose(4, 32);
		Phone.press(Phone.down);
		Phone.press(Phone.fire);
		Phone.until("screen", Integer.valueOf(4));
		assertFalse(((Boolean) Phone.get("inMatch")).booleanValue());
	}

	@Test
	public void hidingTheAppPausesIt() throws Exception {
		startMatch(1, 0);
		// hideNotify during a match must open the in-match menu with screenMode 0. Away from a
		// match it must show screen 37, which fire closes back to the menu.
		Phone.game.hideNotify();
		assertEquals(26, Phone.game.screen);
		assertEquals(0, Phone.i("screenMode"));
		Phone.home();
		Phone.game.hideNotify();
		assertEquals(37, Phone.game.screen);
		Phone.press(Phone.fire);
		Phone.until("screen", Integer.valueOf(4));
	}

	@Test
	public void settingsAreKeptInTheRecordStoreAcrossARestart() throws Exception {
		// Music is turned off and saved, then set to 1 in memory only. After the restart the saved
		// 0 must be what is read.
		option(1, 21, Phone.up);
		Phone.set("musicMode", Byte.valueOf((byte) 1));
		Phone.restart();
		assertEquals(0, Phone.i("musicMode"));
	}
}
