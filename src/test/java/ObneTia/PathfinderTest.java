/*
 * Checks Pathfinder's route scores on a table from Phone.emptyTable that holds only the balls each
 * test places. Each test fills the Pathfinder from the current ball positions, either with
 * rankSegments then sortCandidates for direct routes or with scoreSegments for one-cushion routes.
 * It then reads candidatesA, candidatesB or candidatesC. A score of Integer.MAX_VALUE marks a
 * direct route as ruled out, and a score of 0 is counted as an open cushion route.
 */
package ObneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Pathfinder's ranking of direct routes and its one-cushion routes. */
public class PathfinderTest extends OnThePhone {

	private PoolTable table;
	private Pathfinder paths;

	/**
	 * Each test gets a new table and a new Pathfinder, and sets eightBall because that static is
	 * also changed by other tests.
	 */
	@Before
	public void emptyTable() {
		this.table = Phone.emptyTable();
		this.paths = new Pathfinder();
		PoolGame.eightBall = true;
	}

	/**
	 * Puts the ball back on the table at whole units (x, y), stored shifted left by 8: place(0,
	 * 10, 60) sets (2560, 15360).
	 */
	private void place(final int number, final int x, final int y) {
		this.table.balls[number].onTable = true;
		this.table.balls[number].setPosition(x << 8, y << 8, -768);
	}

	/**
	 * Ranks every direct route from the balls' current positions and sorts them for the colour,
	 * with -1 when no group is assigned. It then returns the last entry of candidatesB, where the
	 * sorted best ends up.
	 */
	private Candidate best(final int colour) {
		this.paths.rankSegments(this.table.pockets, this.table.balls, -1536, -1536);
		this.paths.sortCandidates(colour);
		return this.paths.candidatesB[this.paths.candidatesB.length - 1];
	}

	@Test
	public void theBestDirectRouteComesLastWithItsAim() {
		place(0, 10, 60);
		place(1, 30, 80);
		final Candidate best = best(-1);
		assertEquals(1, best.ball);
		assertEquals("the corner pocket straight on", 2, best.sector);
		assertTrue(best.score < Integer.MAX_VALUE);
		// The aim is a direction in steps of 1/256. The line from (10, 60) to (30, 80) runs at 45
		// degrees, and 256 / sqrt 2 is about 181 on each axis.
		assertEquals(181, best.target[0], 4);
		assertEquals(181, best.target[1], 4);
	}

	@Test
	public void aBallInTheWayRulesTheRouteOut() {
		place(0, 10, 60);
		place(1, 30, 80);
		// Ball 2 at (20, 70) sits midway on the line from the cue ball to ball 1.
		place(2, 20, 70);
		best(-1);
		assertEquals(Integer.MAX_VALUE, this.paths.candidatesA[0 + 2 * Pathfinder.objectBallCount].score);
	}

	@Test
	public void aRouteIsJudgedOnTheBallsWhereTheyAreNow() {
		place(0, 10, 60);
		place(1, 30, 80);
		place(2, 40, 90);
		best(-1);
		// Ball 2 is moved far off and the balls are ranked again. The scores must then match those
		// of a Pathfinder that never saw the earlier layout, so nothing from the first ranking may
		// carry over.
		place(2, -40, -80);
		best(-1);
		final Pathfinder fresh = new Pathfinder();
		fresh.rankSegments(this.table.pockets, this.table.balls, -1536, -1536);
		for (int sector = 0; sector < 6; ++sector) {
			// Each pocket sector owns objectBallCount slots, and the first slot of each sector is
			// compared.
			final int slot = sector * Pathfinder.objectBallCount;
			assertEquals("pocket " + sector, fresh.candidatesA[slot].score, this.paths.candidatesA[slot].score);
		}
	}

	@Test
	public void aBallElsewhereDoesNotChangeWhatIsInTheWay() {
		place(0, 40, -30);
		place(1, 20, -30);
		place(3, -30, -40);
		final int slot = 5 * Pathfinder.objectBallCount;
		best(-1);
		final int without = this.paths.candidatesA[slot].score;
		// Ball 2 at (10, 30) is well away from the line at y = -30 between the cue ball and ball
		// 1, so sector 5's score must not change.
		place(2, 10, 30);
		best(-1);
		assertEquals(without, this.paths.candidatesA[slot].score);
	}

	@Test
	public void theBlackIsPlayedOnlyOnceItIsTheTarget() {
		place(0, 10, 60);
		place(8, 30, 80);
		assertEquals("no group yet", Integer.MAX_VALUE, best(-1).score);
		// 3750219 is ball 8's colour, as PoolTableTest checks. With that colour as the target, the
		// black gets a finite score.
		final Candidate black = best(3750219);
		assertEquals(8, black.ball);
		assertTrue(black.score < Integer.MAX_VALUE);
	}

	/** Where the best one-cushion route meets the cushion, from the cue ball along its aim. */
	private int[] cushionPoint(final int colour) {
		// Scores the one-cushion routes for the colour into candidatesC, and the first route must
		// be open. Its target direction, in steps of 1/256, times travel gives the offset from the
		// cue ball to the cushion point.
		this.paths.scoreSegments(this.table.balls, colour);
		final Candidate route = this.paths.candidatesC[0];
		assertEquals(0, route.score);
		final Ball cue = this.table.balls[0];
		return new int[] { cue.position.x + route.target[0] * route.travel / 256, cue.position.y + route.target[1] * route.travel / 256 };
	}

	@Test
	public void aBlockedBallIsPlayedOffAPointOnTheCushion() {
		place(0, -20, 80);
		place(1, 20, 80);
		// Ball 9 at (0, 80) stands between the cue ball and ball 1 on the same line, so no direct
		// route is open.
		place(9, 0, 80);
		// No group yet: the red still has an open route.
		cushionPoint(-1);
		final int[] point = cushionPoint(16711680);
		// The point must lie within 512, two whole units, of |x| = 50 << 8 = 12800 or of |y| = 100
		// << 8 = 25600.
		final boolean onLongCushion = Math.abs(Math.abs(point[0]) - (50 << 8)) < 512;
		final boolean onEndCushion = Math.abs(Math.abs(point[1]) - (100 << 8)) < 512;
		assertTrue(point[0] + "," + point[1], onLongCushion || onEndCushion);
	}

	@Test
	public void aRouteIntoTheSidePocketRulesOutOnlyItself() {
		place(0, -20, -10);
		place(1, 20, 10);
		place(2, -30, 60);
		this.paths.scoreSegments(this.table.balls, 16711680);
		int open = 0;
		for (int i = 0; i < this.paths.candidatesC.length; ++i) {
			open += this.paths.candidatesC[i].score == 0 ? 1 : 0;
		}
		// Ruling out the route into the side pocket must still leave at least three routes with
		// score 0.
		assertTrue("open routes: " + open, open >= 3);
	}
}
