package ObneTia;

/*
 * Ball - one ball on the table, in fixed point with 8 fractional bits: radius 3 table units is
 * 768, and a ball at rest lies at z = -768.
 */
public final class Ball {

	public Vector2 position = new Vector2();
	public Vector2 velocity = new Vector2();
	public Vector2 nextVelocity = new Vector2();
	/** x is side spin, turned into speed along a rail at a cushion; y is top or back spin. */
	public Vector2 spin = new Vector2();
	public int color;
	public int number;
	public boolean onTable;
	public boolean sinking;
	public long sinkStartTime;
	/**
	 * Three table units in fixed point: 3 << 8 = 768.
	 */
	public int radius = 768;
	public int drawRadius = 768;
	/** Squared distance of two touching balls, (2 * 768)^2 >> 8. */
	public int contactDistSq = 9216;
	/**
	 * Starts at the largest int, so any real distance compares smaller.
	 */
	public int hitDistance = Integer.MAX_VALUE;
	/** 1 once the ball has touched a cushion; PoolTable.getCushionHits() counts and clears it. */
	public int cushionHit;
	public boolean forceStep;
	public boolean moved;

	/**
	 * Only motion across the cloth counts; a ball whose velocity has only a z part reads as still.
	 */
	public final boolean isMoving() {
		return this.velocity.x != 0 || this.velocity.y != 0;
	}

	public final void setPosition(final int x, final int y, final int z) {
		this.position.set(x, y, z);
	}

	public final void setVelocity(final int x, final int y, final int z) {
		this.velocity.set(x, y, z);
	}
}
