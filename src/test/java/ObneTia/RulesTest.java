/*
 * Drives PoolGame's shot resolution through Phone's reflection. rack starts a two-player frame in
 * the chosen game, targets fixes the groups, and resolve sets the static hitFlags and then calls
 * resolveShot or resolvePushOut until the turn is settled. Each test then reads whose turn it is,
 * shotsLeft, placingCueBall, the screen, the win and loss counts, or where balls were put back.
 */
package ObneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** resolveShot's outcomes in 8-ball and 9-ball, in a two-player frame. */
public class RulesTest extends OnThePhone {

	/**
	 * These are ball colours used as player targets. BLACK is ball 8's colour, as PoolTableTest
	 * checks.
	 */
	private static final int RED = 16711680;
	private static final int YELLOW = 16776960;
	private static final int BLACK = 3750219;

	/** A new frame with player 0 at the table, after shots shots. */
	private static PoolTable rack(final boolean eightBall, final int shots) throws Exception {
		Phone.set("gameMode", Integer.valueOf(29));
		PoolGame.eightBall = eightBall;
		// resetShot is called by reflection, and placingCueBall is then cleared so each test
		// starts without ball in hand.
		Phone.call("resetShot");
		PoolGame.placingCueBall = false;
		Phone.set("currentPlayer", Integer.valueOf(0));
		// In these tests shotCount 1 is the break, and higher counts are shots after it.
		Phone.set("shotCount", Integer.valueOf(shots));
		final PoolTable table = (PoolTable) Phone.get("table");
		// The table's cushion count is read once, then the static is set to zero so the frame
		// starts with no cushions.
		table.getCushionHits();
		PoolTable.cushionHits = 0;
		return table;
	}

	private static void targets(final int mine, final int theirs) throws Exception {
		final int[] targets = (int[]) Phone.get("playerTargets");
		// Writes into the game's own array, so resolveShot sees these groups.
		targets[0] = mine;
		targets[1] = theirs;
		Phone.set("groupsAssigned", Boolean.TRUE);
	}

	/** Plays out the resolution of a shot that left these hitFlags, banners and all. */
	private static void resolve(final int flags, final String method) throws Exception {
		PoolTable.hitFlags = flags;
		Phone.set("turnPending", Boolean.TRUE);
		final long end = System.currentTimeMillis() + 10000L;
		while (((Boolean) Phone.get("turnPending")).booleanValue()) {
			assertTrue("the shot is resolved", System.currentTimeMillis() < end);
			Phone.call(method, Phone.g);
			Thread.sleep(10);
		}
	}

	private static void resolve(final int flags) throws Exception {
		resolve(flags, "resolveShot");
	}

	@Test
	public void the8BallGroupsFollowTheFirstPotAfterTheBreak() throws Exception {
		rack(true, 1);
		// On the break, with shotCount 1, these flags leave the groups unset and player 0 at the
		// table.
		resolve(131072 | 2);
		assertFalse("a pot on the break sets no groups", ((Boolean) Phone.get("groupsAssigned")).booleanValue());
		assertEquals(0, Phone.i("currentPlayer"));
		Phone.set("shotCount", Integer.valueOf(2));
		// After the break, flags 1024 | 4 give player 0 the yellows and player 1 the reds.
		resolve(1024 | 4);
		final int[] targets = (int[]) Phone.get("playerTargets");
		assertEquals(YELLOW, targets[0]);
		assertEquals(RED, targets[1]);
		assertEquals(0, Phone.i("currentPlayer"));
	}

	@Test
	public void hittingTheOtherGroupFirstGivesTheOpponentTwoShots() throws Exception {
		rack(true, 3);
		targets(RED, YELLOW);
		resolve(1024);
		assertEquals(1, Phone.i("currentPlayer"));
		// shotsLeft is a Byte field, so its value is unboxed as a byte.
		assertEquals(2, ((Byte) Phone.get("shotsLeft")).byteValue());
	}

	@Test
	public void theBlackLosesTheFrameBeforeTheGroupIsClearedAndWinsItAfter() throws Exception {
		final int losses = ((Byte) Phone.get("lossCount")).byteValue();
		rack(true, 3);
		targets(RED, YELLOW);
		// With the reds still the target, these flags lose the frame: the screen becomes 11 and
		// lossCount rises by one.
		resolve(32768 | 128);
		assertEquals(11, Phone.game.screen);
		assertEquals(losses + 1, ((Byte) Phone.get("lossCount")).byteValue());
		final int wins = ((Byte) Phone.get("winCount")).byteValue();
		// Goes back to the main menu before racking again. With shotCount 9 and BLACK as the
		// target, the same flags then win the frame.
		Phone.home();
		rack(true, 9);
		targets(BLACK, YELLOW);
		resolve(32768 | 128);
		assertEquals(11, Phone.game.screen);
		assertEquals(wins + 1, ((Byte) Phone.get("winCount")).byteValue());
	}

	@Test
	public void aScratchGivesTheOpponentBallInHandFromTheHead() throws Exception {
		final PoolTable table = rack(true, 3);
		targets(RED, YELLOW);
		// The cue ball is taken off the table, so these flags count as a scratch.
		table.balls[0].onTable = false;
		resolve(131072 | 1);
		assertEquals(1, Phone.i("currentPlayer"));
		assertEquals(2, ((Byte) Phone.get("shotsLeft")).byteValue());
		assertTrue(PoolGame.placingCueBall);
		assertTrue(table.balls[0].onTable);
		// resolveShot puts the cue ball back on the table at y = -23332 for ball in hand.
		assertEquals(-23332, table.balls[0].position.y);
	}

	@Test
	public void aBreakWithTooFewCushionsIsRackedAgainForTheOtherPlayer() throws Exception {
		final PoolTable table = rack(true, 1);
		// Ball 1 is moved to y = 0, so a re-rack shows up as its return to about 8533.
		table.balls[1].position.y = 0;
		resolve(131072);
		assertEquals(1, Phone.i("currentPlayer"));
		assertEquals(0, Phone.i("shotCount"));
		assertEquals(8533, table.balls[1].position.y, 10);
		Phone.set("currentPlayer", Integer.valueOf(0));
		Phone.set("shotCount", Integer.valueOf(1));
		// With four cushions this time, ball 1 stays at y = 0 and no re-rack happens.
		PoolTable.cushionHits = 4;
		table.balls[1].position.y = 0;
		resolve(131072);
		assertEquals("four cushions make a good break", 0, table.balls[1].position.y);
	}

	@Test
	public void aPushOutPassesTheTurnWithoutAFoul() throws Exception {
		rack(false, 2);
		// A 9-ball frame on its second shot with a push-out chosen, which resolvePushOut settles.
		Phone.set("pushOutChosen", Boolean.TRUE);
		resolve(8192, "resolvePushOut");
		assertEquals(1, Phone.i("currentPlayer"));
		assertFalse(PoolGame.placingCueBall);
	}

	@Test
	public void aNinePottedOnAFoulGoesBackOnItsSpot() throws Exception {
		final PoolTable table = rack(false, 3);
		// Five cushions, as in the legal miss below, so the cushion count alone makes no foul
		// here.
		PoolTable.cushionHits = 5;
		table.balls[9].onTable = false;
		// pocketFlags[8] is set to -1 for the potted nine and must read 8 once the nine is spotted
		// again.
		PoolTable.pocketFlags[8] = -1;
		resolve(262144 | 0x200);
		assertTrue(table.balls[9].onTable);
		assertEquals(0, table.balls[9].position.x);
		// The spot must be at a whole y of 45 + 6k: y = 45 gives 0 % 6 = 0, and y = 51 gives 6 % 6
		// = 0.
		assertEquals("on the first free spot of the line", 0, ((table.balls[9].position.y >> 8) - 45) % 6);
		for (int i = 1; i < 9; ++i) {
			// None of balls 1 to 8 may be touching the respotted nine.
			assertFalse(PoolTable.isClose(table.balls[i], table.balls[9]));
		}
		assertEquals(8, PoolTable.pocketFlags[8]);
		assertEquals(1, Phone.i("currentPlayer"));
		assertTrue(PoolGame.placingCueBall);
	}

	@Test
	public void aNineBallShotWithNoCushionAndNoPotIsAFoul() throws Exception {
		// The first run, with five cushions, is a legal miss. rack then sets cushionHits to zero,
		// and the same flags become a foul.
		rack(false, 3);
		PoolTable.cushionHits = 5;
		resolve(1024);
		assertEquals("a legal miss only ends the turn", 1, Phone.i("currentPlayer"));
		assertFalse(PoolGame.placingCueBall);
		rack(false, 3);
		resolve(1024);
		assertEquals(1, Phone.i("currentPlayer"));
		assertTrue("ball in hand after the foul", PoolGame.placingCueBall);
	}

	@Test
	public void pottingTheNineOnTheLowestBallWinsTheFrame() throws Exception {
		final int wins = ((Byte) Phone.get("winCount")).byteValue();
		rack(false, 3);
		PoolTable.cushionHits = 5;
		PoolTable.pocketFlags[8] = -1;
		// Five cushions plus flags 1024 | 0x200 win the frame.
		resolve(1024 | 0x200);
		assertEquals(11, Phone.game.screen);
		assertEquals(wins + 1, ((Byte) Phone.get("winCount")).byteValue());
	}
}
