/*
 * Drives PoolTable's physics step by step on a table where only the placed balls are in play. It
 * then checks where the balls end, which ones sank and what the static hitFlags, cushionHits and
 * pocketFlags hold. Velocities are set either directly or through setCueVelocity, as a shot sets
 * them. roll steps the physics until every ball is still.
 */
package ObneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** PoolTable's physics: collisions, cushions, pockets and the hitFlags they leave. */
public class PoolTableTest extends OnThePhone {

	private PoolTable table;

	/**
	 * hitFlags and cushionHits are statics left over from earlier tests, so each test starts them
	 * at zero with firstContact set.
	 */
	@Before
	public void emptyTable() {
		this.table = Phone.emptyTable();
		PoolTable.hitFlags = 0;
		PoolTable.cushionHits = 0;
		this.table.firstContact = true;
	}

	/**
	 * Positions are whole units shifted left by 8, and velocities are passed in as given.
	 */
	private Ball place(final int number, final int x, final int y, final int vx, final int vy) {
		final Ball ball = this.table.balls[number];
		ball.onTable = true;
		ball.setPosition(x << 8, y << 8, -768);
		ball.setVelocity(vx, vy, 0);
		return ball;
	}

	/** The cue ball struck as the game strikes it: angle 0 up the table, 512 toward +x. */
	private Ball cue(final int x, final int y, final int angle, final int speed) {
		final Ball cue = place(0, x, y, 0, 0);
		this.table.setCueVelocity(angle, speed);
		return cue;
	}

	/**
	 * Caps the run at 3000 steps, so a ball that never settles fails the assertion instead of
	 * stepping forever.
	 */
	private void roll() {
		for (int step = 0; step < 3000 && this.table.anyBallMoving(); ++step) {
			this.table.stepPhysics();
		}
		assertFalse("the balls come to rest", this.table.anyBallMoving());
	}

	@Test
	public void aHeadOnHitPassesTheSpeedOnAndRecordsTheColourHitFirst() {
		final Ball cue = cue(0, -20, 0, 1500);
		final Ball red = place(1, 0, 0, 0, 0);
		final Ball yellow = place(9, 0, 30, 0, 0);
		roll();
		assertTrue(red.position.y > 10 << 8);
		assertTrue(cue.position.y < red.position.y - 1536);
		// The mask keeps bits 10 to 19. Only 131072 may be set there, even though the red goes on
		// to hit the yellow.
		assertEquals("only the first contact counts", 131072, PoolTable.hitFlags & 0xffc00);
		assertFalse(this.table.firstContact);
		assertTrue("the red went on to the yellow", yellow.position.y > 30 << 8);
	}

	@Test
	public void aCushionTurnsTheBallBackConvertsSideSpinAndIsCounted() {
		// The cue ball runs toward +x along y = 30 with side spin. The loop below ends once the
		// cushion turns velocity.x to zero or below.
		final Ball cue = cue(0, 30, 512, 2000);
		cue.spin.x = 2;
		while (cue.velocity.x > 0) {
			this.table.stepPhysics();
		}
		assertTrue(cue.position.x <= PoolTable.cushionX);
		assertEquals(0, cue.spin.x);
		assertTrue("side spin runs along the rail: " + cue.velocity.y, cue.velocity.y > 0);
		// A second read must give the same count, so one contact with the rail adds exactly one.
		assertEquals(1, this.table.getCushionHits());
		assertEquals("a hit is counted once", 1, this.table.getCushionHits());
	}

	@Test
	public void ballsDropInTheCornersAndTheSidePocketsOnly() {
		// The black heads diagonally for the corner near (50, 100). The yellow at y = 0 and the
		// red at y = 30 both run toward +x, so only the yellow reaches the cushion level with the
		// side pocket.
		final Ball black = place(8, 44, 94, 800, 800);
		final Ball yellow = place(9, 40, 0, 1500, 0);
		final Ball red = place(2, 40, 30, 1500, 0);
		final Ball cue = cue(-44, -94, 1280, 1130);
		roll();
		assertTrue(black.sinking);
		// The sinking black takes the x of pocket 2.
		assertEquals(this.table.pockets[2].x, black.position.x);
		assertEquals(-1, PoolTable.pocketFlags[7]);
		// ballData keeps four ints per ball, so 8 * 4 is the black's first entry.
		assertEquals(1, this.table.ballData[8 * 4]);
		assertTrue(yellow.sinking);
		assertEquals(6, this.table.yellowLeft);
		assertTrue(PoolTable.sinkingBalls.contains(yellow));
		assertFalse("the red met the cushion away from the pocket", red.sinking);
		assertTrue(cue.sinking);
		assertEquals(0x80 | 0x4 | 0x1, PoolTable.hitFlags & 0x3ff);
	}

	@Test
	public void resetRacksTheTriangleOrTheNineBallDiamond() {
		this.table.reset();
		int onTable = 0;
		for (int i = 1; i < 16; ++i) {
			onTable += this.table.balls[i].onTable ? 1 : 0;
		}
		assertEquals(15, onTable);
		assertEquals(3750219, this.table.balls[8].color);
		PoolTable.classicColors = false;
		this.table.reset();
		assertTrue(this.table.balls[9].onTable);
		assertFalse(this.table.balls[10].onTable);
		assertEquals(16777215, this.table.balls[9].color);
		// Expected y is 8533 + 2 * 1636 * 222 / 256 = 8533 + 2837 = 11370, give or take 5.
		assertEquals("the 9 in the middle of the diamond", 8533 + 2 * 1636 * 222 / 256, this.table.balls[9].position.y, 5);
		// classicColors is static, so it is set back for the tests that follow.
		PoolTable.classicColors = true;
	}

	@Test
	public void ballInHandStaysBehindTheHeadStringOnTheBreak() {
		final Ball cue = place(0, 0, 0, 0, 0);
		// With the break flag the cue ball is clamped to y = -12800, which is -50 << 8. Without
		// it, y = 0 is left as it is.
		PoolTable.clampBallToTable(cue, true);
		assertEquals(-12800, cue.position.y);
		cue.setPosition(0, 0, -768);
		PoolTable.clampBallToTable(cue, false);
		assertEquals(0, cue.position.y);
	}
}
