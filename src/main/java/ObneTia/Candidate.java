package ObneTia;

/*
 * Candidate - one shot the computer may play, as Pathfinder scores it. A lower score is better,
 * and Integer.MAX_VALUE marks a route that cannot be played.
 */
public final class Candidate {

	public boolean valid;
	/** The pocket (direct routes) the route aims at. */
	public int sector;
	public int ball;
	public int color;
	/** Distance from the object ball to its pocket, or from the cushion to the ball. */
	public int gap;
	/** Distance the cue ball travels. */
	public int travel;
	/** Unit aim direction of the cue ball, x and y, 256 long. */
	public int[] target = new int[2];
	public int clearance;
	public int penalty;
	public int blocked;
	/**
	 * Routes are compared lowest first, so one left at MAX_VALUE loses to every route that was
	 * scored.
	 */
	public int score = Integer.MAX_VALUE;
	public int hitCount;

	/** Clears the route before a new shot is planned. */
	public final void reset() {
		this.valid = false;
		this.sector = 0;
		this.ball = 0;
		this.color = 0;
		this.gap = 0;
		this.travel = 0;
		this.target[0] = 0;
		this.target[1] = 0;
		this.clearance = 0;
		this.penalty = 0;
		this.blocked = 0;
		this.score = Integer.MAX_VALUE;
		this.hitCount = 0;
	}
}
