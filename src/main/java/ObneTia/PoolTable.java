/*
 * Simulates and draws a pool table in 8-bit fixed point, where 256 is one unit. stepPhysics()
 * steps the Ball objects in balls: it applies friction, pocket capture, rail bounces and
 * ball-to-ball collisions. draw() projects the balls through a Camera3D and paints each one as
 * horizontal spans. Outcomes are recorded in shared static state (hitFlags bits, pocketFlags,
 * sinkingBalls, cushionHits), in the per-ball ballData records and in the pocketed score lists.
 * Only the int constructor builds a usable table, and reset() then racks the balls;
 * setCueVelocity() must run before stepPhysics() moves the cue ball, because cueVelocity is
 * created there. The sortOrder that draw() builds also sets the order in which stepPhysics() tests
 * collision partners.
 */
package ObneTia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PoolTable {

	/**
	 * Four ints per ball, starting at number * stride. Slot 0 is -1 until the ball is pocketed and
	 * 1 afterwards; slot 1 starts at -20 and is not changed here; slot 2 holds the scoreValues
	 * entry earned when the ball dropped; slot 3 holds its category: 0 for colour 16776960, 1 for
	 * 16711680, 2 for 3750219.
	 */
	public int[] ballData;
	/**
	 * Ints per ball in ballData; every index in this class assumes these four slots.
	 */
	public int stride;
	/**
	 * Fractional bits in every coordinate, velocity and fixed-point screen value here: 8, so 256
	 * is one unit and 768 is three.
	 */
	private int fixedShift;
	public Ball[] balls;
	/**
	 * Allocated and numbered by the constructor but not otherwise used in this class.
	 */
	public Ball[] prevBalls;
	/**
	 * Only position.x is written, copied from the matching ball at the start of each stepPhysics()
	 * pass.
	 */
	public Ball[] predictedBalls;
	/**
	 * Ghost ball: drawAimLine() moves it to where the aim line ends, and draw() outlines it just
	 * before painting the cue ball.
	 */
	public Ball aimBall;
	/**
	 * Balls of colour 16711680 still on the table; reset() sets 7, and a pocketing lowers it even
	 * while frozen, unlike yellowLeft.
	 */
	public int redLeft;
	public int yellowLeft;
	/**
	 * Static, so the most recently built table sets it for every instance; every per-ball array is
	 * sized from it.
	 */
	public static int ballCount;
	/**
	 * Next ball index for markNextBallPink(); nothing here resets it.
	 */
	private int colorIndex;
	/**
	 * Ball indices in back-to-front drawing order, permuted in step with sortKeys by swap().
	 */
	public int[] sortOrder;
	private Vector2 renderPos;
	/**
	 * Scratch vectors for the collision maths; they carry nothing from one call to the next.
	 */
	private Vector2 impulseVector;
	private Vector2 tmpRelative;
	private Vector2 tmpSpin;
	/**
	 * Shot direction stored by setCueVelocity(). applyFriction() renormalises and rescales it in
	 * place on every cue-ball step, and it stays null until the first shot.
	 */
	public Vector2 cueVelocity;
	/**
	 * Red pockets counted since construction; reset() does not clear it.
	 */
	public byte redPocketed;
	public int turnState;
	/**
	 * Points for the n-th scoring pocket since reset().
	 */
	public int[] scoreValues;
	/**
	 * Score values of pocketed red and yellow balls in pocketing order, with seven slots per
	 * colour.
	 */
	public int[] pocketedRed;
	public int pocketedRedCount;
	public int[] pocketedYellow;
	public int pocketedYellowCount;
	/**
	 * True until the first ball-to-ball collision in stepPhysics(), which records the struck
	 * ball's colour in hitFlags and then clears this flag; nothing here sets it back.
	 */
	public boolean firstContact;
	public int scoreIndex;
	/**
	 * Static event bits. checkPockets() sets 0x1 to 0x200 by pocketed colour, and stepPhysics()
	 * sets 1024 to 262144 for the target of the first collision; nothing in this class clears
	 * them.
	 */
	public static int hitFlags;
	private int halfWidth;
	private int halfHeight;
	/**
	 * Half-length along y of each side pocket's opening, in fixed point once construction ends.
	 */
	public static int pocketSize;
	/**
	 * Pocket centres: 0 to 3 are corners, 4 and 5 the side pockets. They are built from LevelData
	 * values before halfWidth and pocketOffset are shifted into fixed point.
	 */
	public Vector2[] pockets;
	private int pocketOffset;
	/**
	 * Squared corner-pocket capture radius, in the scale checkPockets() uses for distances: the
	 * radius squared, shifted left 8.
	 */
	private int pocketRadiusSq;
	/**
	 * Largest |x| (and, for cushionY, |y|) a ball centre may reach: the half-size less 768, the
	 * full drawRadius that drawBall() tests for.
	 */
	public static int cushionX;
	public static int cushionY;
	/**
	 * When true, reset() builds the 15-ball rack in three colours and drawing uses the muted
	 * palette; when false, it builds the nine-ball rack with per-number colours.
	 */
	public static boolean classicColors;
	/**
	 * When true, pocketing still sets flags and parks balls but skips scoring, and reset() leaves
	 * the rack untouched.
	 */
	public static boolean frozen;
	public static boolean aimEnabled;
	private Vector2 projectedBall;
	private Vector2 projectedAim;
	private Vector2 intersection;
	/**
	 * Speed totals filled by anyBallMoving(), split by whether a moving ball's y is above 0 or
	 * not.
	 */
	public int positiveSpeedSum;
	public int negativeSpeedSum;
	public int[] sortKeys;
	/**
	 * Static list of balls animating into pockets; checkPockets() adds them and drawSinkingBalls()
	 * removes each one after 250 ms.
	 */
	public static Vector sinkingBalls;
	/**
	 * Table corners from the unshifted LevelData half-sizes; findBankShot() pairs them up as the
	 * four rails.
	 */
	private static Vector2 topRight;
	private static Vector2 topLeft;
	private static Vector2 bottomRight;
	private static Vector2 bottomLeft;
	/**
	 * Shared scratch ball that findBankShot() sweeps from the cue ball along the aim.
	 */
	private static Ball aimProbe;
	/**
	 * Upper y limit for a ball placed behind the head string, used by bounceOffEdges() and
	 * clampBallToTable().
	 */
	private static int headStringY;
	/**
	 * Running total kept by getCushionHits(); the int constructor zeroes it.
	 */
	public static int cushionHits;
	/**
	 * Rack slots: triangleRow and triangleCol give the row and column of slot k, and triangleOrder
	 * gives the ball number racked there. The nineBall arrays do the same for nine slots, and
	 * nineBallColors is indexed by ball number minus one.
	 */
	public static final int[] triangleRow;
	public static final int[] triangleCol;
	public static final int[] triangleOrder;
	public static final int[] nineBallRow;
	public static final int[] nineBallCol;
	public static final int[] nineBallOrder;
	public static final int[] nineBallColors;
	/**
	 * Per-colour pocket markers: entry k becomes -1 when that colour drops. The int constructor
	 * refills them with 0 to 8.
	 */
	public static final int[] pocketFlags;

	/**
	 * Leaves the ball arrays, pockets and aimBall unallocated, so draw(), stepPhysics() and
	 * reset() need a table from the int constructor.
	 */
	public PoolTable() {
		this.stride = 4;
		this.fixedShift = 8;
		this.redLeft = 7;
		this.yellowLeft = 7;
		this.colorIndex = 0;
		this.renderPos = new Vector2();
		this.impulseVector = new Vector2();
		this.tmpRelative = new Vector2();
		this.tmpSpin = new Vector2();
		this.redPocketed = 0;
		this.pocketedRed = new int[7];
		this.pocketedRedCount = 0;
		this.pocketedYellow = new int[7];
		this.pocketedYellowCount = 0;
		this.firstContact = true;
		this.scoreIndex = 0;
		this.positiveSpeedSum = 0;
		this.negativeSpeedSum = 0;
	}

	/**
	 * Builds a table for len balls, index 0 being the cue ball. len must be at least 2, because
	 * the heap sort in draw() reads a second key.
	 */
	public PoolTable(final int len) {
		this.stride = 4;
		this.fixedShift = 8;
		this.redLeft = 7;
		this.yellowLeft = 7;
		this.colorIndex = 0;
		this.renderPos = new Vector2();
		this.impulseVector = new Vector2();
		this.tmpRelative = new Vector2();
		this.tmpSpin = new Vector2();
		this.redPocketed = 0;
		this.pocketedRed = new int[7];
		this.pocketedRedCount = 0;
		this.pocketedYellow = new int[7];
		this.pocketedYellowCount = 0;
		this.firstContact = true;
		this.scoreIndex = 0;
		this.positiveSpeedSum = 0;
		this.negativeSpeedSum = 0;
		// Replaces the static list, so any balls still sinking on an earlier table are dropped.
		PoolTable.sinkingBalls = new Vector();
		this.aimBall = new Ball();
		this.projectedBall = new Vector2();
		this.projectedAim = new Vector2();
		this.intersection = new Vector2();
		this.sortKeys = new int[len];
		this.ballData = new int[len * this.stride];
		for (int i = 0; i < 9; ++i) {
			PoolTable.pocketFlags[i] = i;
		}
		PoolTable.ballCount = len;
		this.balls = new Ball[PoolTable.ballCount];
		this.prevBalls = new Ball[PoolTable.ballCount];
		this.predictedBalls = new Ball[PoolTable.ballCount];
		this.sortOrder = new int[PoolTable.ballCount];
		this.pockets = new Vector2[6];
		// These first assignments are in whole units and only feed the pocket positions below;
		// they are overwritten with shifted values further down.
		this.halfWidth = LevelData.halfWidth;
		this.halfHeight = LevelData.halfHeight;
		PoolTable.pocketSize = LevelData.sidePocketSize;
		this.pocketOffset = LevelData.pocketRadius;
		this.pockets[0] = new Vector2(-this.halfWidth, -this.halfHeight, 0, true);
		this.pockets[1] = new Vector2(this.halfWidth, -this.halfHeight, 0, true);
		this.pockets[2] = new Vector2(this.halfWidth, this.halfHeight, 0, true);
		this.pockets[3] = new Vector2(-this.halfWidth, this.halfHeight, 0, true);
		this.pockets[4] = new Vector2(this.halfWidth + this.pocketOffset / 2, 0, 0, true);
		this.pockets[5] = new Vector2(-(this.halfWidth + this.pocketOffset / 2), 0, 0, true);
		// sortOrder starts as the identity, so collision order before the first draw() follows
		// ball number from the top down.
		for (int i = PoolTable.ballCount - 1; i >= 0; --i) {
			this.balls[i] = new Ball();
			this.balls[i].number = i;
			this.prevBalls[i] = new Ball();
			this.prevBalls[i].number = i;
			this.predictedBalls[i] = new Ball();
			this.sortOrder[i] = i;
			this.sortKeys[i] = -1;
		}
		for (int i = 0; i < len; ++i) {
			final int j = i * this.stride;
			this.ballData[j] = -1;
			this.ballData[j + 1] = -20;
			this.ballData[j + 2] = -1;
			this.ballData[j + 3] = -1;
		}
		this.scoreValues = new int[15];
		for (int i = 0; i < 15; ++i) {
			// 162 for the first scoring pocket, 152 for the second, down to 22 for the fifteenth.
			this.scoreValues[i] = 162 - i * 10;
		}
		// From here on these fields hold fixed-point values, 256 per unit.
		this.halfWidth = LevelData.halfWidth << this.fixedShift;
		this.halfHeight = LevelData.halfHeight << this.fixedShift;
		PoolTable.pocketSize = LevelData.sidePocketSize << this.fixedShift;
		this.pocketOffset = LevelData.pocketRadius << this.fixedShift;
		// With a pocketRadius of 3 this gives 9 << 8 = 2304, which equals (3 * 256)^2 >> 8, the
		// same scale as the distSq values in checkPockets().
		this.pocketRadiusSq = (LevelData.pocketRadius * LevelData.pocketRadius << this.fixedShift);
		// Ball centres stop 768 (three units) inside the half-size.
		PoolTable.cushionX = this.halfWidth - 768;
		PoolTable.cushionY = this.halfHeight - 768;
		PoolTable.cushionHits = 0;
	}

	/**
	 * Colours balls in index order, one per call, starting with the cue ball; a call after every
	 * ball has been coloured throws ArrayIndexOutOfBoundsException.
	 */
	public final void markNextBallPink() {
		this.balls[this.colorIndex].color = 16711935;
		++this.colorIndex;
	}

	/**
	 * Keys each sortOrder slot by the dot product of depthAxis with the ball's offset from the cue
	 * ball, then heap-sorts the keys and indices together.
	 */
	private void sortBallsByDistance(final Vector2 referencePoint) {
		final Vector2 offset = new Vector2();
		int i = PoolTable.ballCount - 1;
		while (i >= 0) {
			// Key i belongs to the ball now at sortOrder[i], so keys and indices are paired before
			// the sort begins.
			offset.subtract(this.balls[this.sortOrder[i]].position, this.balls[0].position);
			this.sortKeys[i] = Vector2.dot(referencePoint, offset);
			--i;
		}
		// After the sort the keys run in ascending order along depthAxis, which points back
		// toward the eye, so draw() paints farther balls first and nearer balls over them.
		this.heapSort(this.sortKeys, PoolTable.ballCount);
	}

	/**
	 * Exchanges the two keys and their ball indices together, so pool must be indexed like
	 * sortOrder.
	 */
	private void swap(final int[] pool, final int first, final int second) {
		final int tmpKey = pool[first];
		final int tmpIndex = this.sortOrder[first];
		pool[first] = pool[second];
		this.sortOrder[first] = this.sortOrder[second];
		pool[second] = tmpKey;
		this.sortOrder[second] = tmpIndex;
	}

	/**
	 * Max-heap sift-down over pool[0..last], with last inclusive. It takes the larger child and
	 * swaps it up until the parent is not smaller. Setting child past last ends the loop.
	 */
	private void siftDown(final int[] pool, int i, final int last) {
		int child = 2 * i + 1;
		while (child <= last) {
			if (child < last && pool[child] < pool[child + 1]) {
				++child;
			}
			if (pool[i] < pool[child]) {
				this.swap(pool, i, child);
				i = child;
				child = 2 * i + 1;
			} else {
				child = last + 1;
			}
		}
	}

	/**
	 * Sorts the first count keys ascending in place, carrying sortOrder along through swap(). It
	 * reads pool[1], so count must be at least 2.
	 */
	private void heapSort(final int[] pool, final int count) {
		for (int i = count / 2 - 1; i >= 0; --i) {
			this.siftDown(pool, i, count - 1);
		}
		// Stops at i == 2, leaving a two-element max heap that the compare below puts in order.
		for (int i = count - 1; i > 1; --i) {
			this.swap(pool, 0, i);
			this.siftDown(pool, 0, i - 1);
		}
		if (pool[0] > pool[1]) {
			this.swap(pool, 0, 1);
		}
	}

	/**
	 * Steps linearly from 'from' toward 'to' once now - start of duration ms have passed, in 1/256
	 * steps. Example: 125 of 250 ms, from 768 and to 0, gives fraction 128 and result 768 - (768 *
	 * 128 >> 8) = 384. Past duration the result overshoots 'to'.
	 */
	private int interpolate(final long now, final long start, final int duration, final int from, final int to) {
		return from - (int) (((from - to) * ((now - start << this.fixedShift) / duration)) >> this.fixedShift);
	}

	/**
	 * Shrinks each sinking ball's drawRadius to 0 over 250 ms from sinkStartTime. After that it
	 * restores the radius, marks the ball off the table and removes it from sinkingBalls.
	 */
	private void drawSinkingBalls(final Graphics graphics) {
		final long currentTimeMillis = System.currentTimeMillis();
		for (int i = 0; i < PoolTable.sinkingBalls.size(); ++i) {
			final Ball ball = (Ball) PoolTable.sinkingBalls.elementAt(i);
			if (currentTimeMillis < ball.sinkStartTime + 250L) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(ball.position.x, ball.position.y, 20, 20);
				ball.drawRadius = this.interpolate(currentTimeMillis, ball.sinkStartTime, 250, ball.radius, 0);
				if (ball.drawRadius < 0) {
					ball.drawRadius = 0;
				}
			} else {
				ball.drawRadius = ball.radius;
				ball.sinkStartTime = 0L;
				ball.onTable = false;
				ball.sinking = false;
				PoolTable.sinkingBalls.removeElementAt(i);
			}
		}
	}

	/**
	 * Per frame, sorts the balls back to front and draws the aim line when the table is at rest.
	 * It then paints each visible ball, with the aim ghost drawn just before the cue ball, and
	 * finally advances the sinking animation. A nonzero shadows turns ball shadows on; actualWidth
	 * and actualHeight are the screen size in pixels.
	 */
	public final void draw(final Graphics graphics, final int shadowDistance, final int actualWidth, final int actualHeight, final int focal, final Camera3D camera, final int aimAngle, final boolean showAim, final int shadows) {
		this.sortBallsByDistance(camera.depthAxis);
		this.projectedBall.project(this.balls[0].position, camera);
		// anyBallMoving() also refreshes positiveSpeedSum and negativeSpeedSum as a side effect.
		if (!this.anyBallMoving() && PoolTable.aimEnabled) {
			if (showAim && PoolTable.sinkingBalls.size() == 0) {
				if (this.balls[0].onTable && !PoolGame.paused) {
					this.drawAimLine(graphics, aimAngle, focal, camera, this.projectedBall);
				}
			}
		}
		for (int j = 0; j < PoolTable.ballCount; ++j) {
			this.projectedBall.project(this.balls[this.sortOrder[j]].position, camera);
			// A z of 0 or less is behind the camera, and a z of 0 would divide by zero in
			// drawBall().
			if (this.projectedBall.z > 0 && this.balls[this.sortOrder[j]].onTable) {
				if (this.sortOrder[j] == 0) {
					// The ghost is outlined (filled false) before the cue ball, so the filled cue
					// ball paints over it. It is skipped once its squared distance from the cue
					// ball reaches 878906.
					final long aimDistSq = Vector2.distanceSq(this.aimBall.position, this.balls[0].position);
					if (PoolTable.aimEnabled && !this.anyBallMoving() && showAim && !PoolGame.paused && aimDistSq < 878906L) {
						this.projectedAim.project(this.aimBall.position, camera);
						this.drawBall(graphics, this.aimBall, shadowDistance, actualHeight, actualWidth, focal, this.projectedAim, false, true);
					}
				}
				if (shadows != 0) {
					this.drawBall(graphics, this.balls[this.sortOrder[j]], shadowDistance, actualHeight, actualWidth, focal, this.projectedBall, true, true);
				} else {
					this.drawBall(graphics, this.balls[this.sortOrder[j]], shadowDistance, actualHeight, actualWidth, focal, this.projectedBall, true, false);
				}
			}
		}
		if (PoolTable.sinkingBalls.size() != 0) {
			this.drawSinkingBalls(graphics);
		}
	}

	/**
	 * Projects the cue ball and the aim end point to the screen and joins them. Screen x is x *
	 * focal / z plus PoolGame.worldWidth, shifted down 8 bits only after the add, since + binds
	 * tighter than >>.
	 */
	private void drawAimLine(final Graphics graphics, final int aimAngle, final int focal, final Camera3D camera, final Vector2 projectedCue) {
		final int screenX = projectedCue.x * focal / projectedCue.z + PoolGame.worldWidth >> this.fixedShift;
		final int screenY = projectedCue.y * focal / projectedCue.z + PoolGame.worldHeight >> this.fixedShift;
		// The aim direction is seeded 128 units per unit of FixedMath output from the cue ball.
		// findBankShot() then moves aimBall to the first ball or rail it reaches.
		this.aimBall.setPosition(this.balls[0].position.x + (FixedMath.sin(aimAngle) << 7), this.balls[0].position.y + (FixedMath.cos(aimAngle) << 7), -768);
		this.aimBall.forceStep = true;
		this.findBankShot(this.aimBall);
		this.renderPos.project(this.aimBall.position, camera);
		// Widened to long so the product of a large coordinate and focal does not overflow
		// before the divide.
		final long lineToX = (long) this.renderPos.x * focal / this.renderPos.z + PoolGame.worldWidth;
		final long lineToY = (long) this.renderPos.y * focal / this.renderPos.z + PoolGame.worldHeight;
		if (PoolTable.classicColors) {
			graphics.setColor(6340174);
		} else {
			graphics.setColor(13238271);
		}
		graphics.drawLine(screenX, screenY, (int) (lineToX >> this.fixedShift), (int) (lineToY >> this.fixedShift));
	}

	/**
	 * Paints one ball as one-pixel-high spans, keeping values in 8-bit fixed point until each
	 * pixel coordinate is taken. profile runs from +4096 at the top through 0 at the centre to
	 * -4096 at the bottom, and each span's half-width is Vector2.sqrtTable[255 - (profile^2 >>
	 * 16)] scaled by radiusX. With filled false only the two end pixels of each row are drawn, as
	 * for the aim ghost.
	 */
	private void drawBall(final Graphics graphics, final Ball ball, final int shadowDistance, final int clipBottom, final int clipRight, final int focal, final Vector2 projected, final boolean filled, final boolean drawShadow) {
		final int centerX = projected.x * focal / projected.z + (clipRight << this.fixedShift) / 2;
		final int centerY = projected.y * focal / projected.z + (clipBottom << this.fixedShift) / 2;
		final int shadowCenterY = (projected.y + 768 - shadowDistance) * focal / projected.z + (clipBottom << this.fixedShift) / 2;
		final int radiusX = ball.drawRadius * focal / projected.z;
		final int radiusY = ball.drawRadius * focal / projected.z;
		final int baseColor = ball.color;
		if ((centerX > -radiusX || centerX < (clipRight << this.fixedShift) + radiusX) && (centerY > -radiusY || centerY < (clipRight << this.fixedShift) + radiusY)) {
			final int top = centerY - radiusY;
			final int bottom = centerY + radiusY;
			// Rounds the top down and the bottom up to whole pixels (multiples of 256), so partly
			// covered rows are drawn.
			int firstRow = top & ~0xff;
			final int lastRow = bottom + 255 & ~0xff;
			final int rowOffset = centerY - firstRow;
			// step is -(4096 << 8) / radiusY, so profile changes by 4096 over one radius. Example:
			// radiusY 1024 and a first row 128 fixed units above centre give a starting profile of
			// 128 * 1024 >> 8 = 512.
			final int step = -1048576 / radiusY;
			int profile = rowOffset * -step >> this.fixedShift;
			int rowCount = lastRow - firstRow >> this.fixedShift;
			// Rows above the screen are skipped by advancing profile as if they had been drawn.
			if (firstRow < 0) {
				final int hiddenRows = -(firstRow >> this.fixedShift);
				profile += step * hiddenRows;
				rowCount -= hiddenRows;
				firstRow = 0;
			}
			int row = firstRow >> this.fixedShift;
			// Rows past clipBottom pixels are trimmed from the count.
			if (lastRow >> this.fixedShift > clipBottom) {
				rowCount -= (lastRow >> this.fixedShift) - clipBottom;
			}
			// rows are split into a lit upper part and a darker lower part
			int litRows;
			int darkRows;
			// litRows is rowCount * shadowDistance >> 8, but at least half the rows, and an odd
			// split gives the extra row to the lit part. Example: rowCount 5 and shadowDistance
			// 100 give 500 >> 8 = 1, raised to 2 with dark 3, then adjusted to lit 3, dark 2.
			// Balls of three rows or fewer are all lit.
			if (rowCount > 3) {
				if ((litRows = rowCount * shadowDistance >> this.fixedShift) < rowCount >> 1) {
					litRows = rowCount >> 1;
				}
				darkRows = rowCount - litRows;
				if (litRows < darkRows) {
					--darkRows;
					++litRows;
				}
			} else {
				litRows = rowCount;
				darkRows = 0;
			}
			// Only full-size balls cast a shadow, so a ball shrinking into a pocket casts none.
			// The shadow is half the ball's height and offset by 768 - shadowDistance in projected
			// y. It keeps the ball's full radiusX, which makes it a flattened ellipse.
			if (filled && ball.drawRadius == 768) {
				final int shadowRadius = radiusY / 2;
				final int shadowTop = shadowCenterY - shadowRadius;
				final int shadowBottom = shadowCenterY + shadowRadius;
				int shadowFirstRow = shadowTop & ~0xff;
				final int shadowLastRow = shadowBottom + 255 & ~0xff;
				final int shadowRowOffset = shadowCenterY - shadowFirstRow;
				final int shadowStep = -1048576 / shadowRadius;
				int shadowProfile = shadowRowOffset * -shadowStep >> this.fixedShift;
				int shadowRows = shadowLastRow - shadowFirstRow >> this.fixedShift;
				if (shadowFirstRow < 0) {
					final int hiddenRows = -(shadowFirstRow >> this.fixedShift);
					shadowProfile += shadowStep * hiddenRows;
					shadowRows -= hiddenRows;
					shadowFirstRow = 0;
				}
				int shadowRow = shadowFirstRow >> this.fixedShift;
				if (shadowLastRow >> this.fixedShift > clipBottom) {
					shadowRows -= (shadowLastRow >> this.fixedShift) - clipBottom;
				}
				if (PoolTable.classicColors) {
					graphics.setColor(1396225);
				} else {
					graphics.setColor(5272463);
				}
				if (shadowRows > 0 && drawShadow) {
					while (shadowRows-- > 0) {
						// The ±4096 guard keeps the sqrtTable index within 0..255, since 4095
						// squared >> 16 is 255.
						if (shadowProfile > -4096 && shadowProfile < 4096) {
							final int halfSpan = Vector2.sqrtTable[255 - (shadowProfile * shadowProfile >> 16)] * radiusX >> this.fixedShift;
							final int left = centerX - halfSpan >> this.fixedShift;
							graphics.fillRect(left, shadowRow, (centerX + halfSpan >> this.fixedShift) - left, 1);
						}
						++shadowRow;
						shadowProfile += shadowStep;
					}
				}
			}
			graphics.setColor(ball.color);
			int drawnRows = 0;
			if (litRows > 0) {
				while (litRows-- > 0) {
					if (profile > -4096 && profile < 4096) {
						// Example: profile 2048 gives 2048 * 2048 >> 16 = 64, so table index 191.
						final int halfSpan = Vector2.sqrtTable[255 - (profile * profile >> 16)] * radiusX >> this.fixedShift;
						final int left = centerX - halfSpan >> this.fixedShift;
						if (filled) {
							graphics.fillRect(left, row, (centerX + halfSpan >> this.fixedShift) - left, 1);
						} else {
							// Outline mode draws the leftmost pixel and one pixel two left of the
							// right end.
							graphics.fillRect(left, row, 1, 1);
							graphics.fillRect((centerX + halfSpan >> this.fixedShift) - 2, row, 1, 1);
						}
					}
					++drawnRows;
					++row;
					profile += step;
					// ball 9 gets a yellow band over its middle third
					if (ball.number == 9 && !PoolTable.classicColors) {
						if (drawnRows == rowCount / 3) {
							graphics.setColor(242, 216, 0);
						}
						if (drawnRows == 2 * (rowCount / 3)) {
							graphics.setColor(baseColor);
						}
					}
				}
				// Darkens each channel to about three quarters; the masks clear each channel's low
				// bits so the shifts cannot spill into the next channel. 16711680 becomes 0x7F0000
				// + 0x3F0000 = 12451840.
				if (ball.number != 9 || PoolTable.classicColors) {
					graphics.setColor(((ball.color & ~0x10101) >> 1) + ((ball.color & ~0x30303) >> 2));
				}
				// Marks where the five-row blend pass starts: the first dark row, or, for ball 9
				// in the coloured palette, the start of its band recomputed from rowOffset.
				int stripeProfile = profile;
				int stripeRow = row;
				if (ball.number == 9 && !PoolTable.classicColors) {
					stripeRow = (firstRow >> this.fixedShift) + rowCount / 3;
					stripeProfile = (rowOffset * -step >> this.fixedShift) + rowCount / 3 * step;
				}
				while (darkRows-- > 0) {
					if (profile > -4096 && profile < 4096) {
						final int halfSpan = Vector2.sqrtTable[255 - (profile * profile >> 16)] * radiusX >> this.fixedShift;
						final int left = centerX - halfSpan >> this.fixedShift;
						if (filled) {
							graphics.fillRect(left, row, (centerX + halfSpan >> this.fixedShift) - left, 1);
						} else {
							graphics.fillRect(left, row, 1, 1);
							graphics.fillRect((centerX + halfSpan >> this.fixedShift) - 2, row, 1, 1);
						}
					}
					++drawnRows;
					++row;
					profile += step;
					if (ball.number == 9 && !PoolTable.classicColors && drawnRows == 2 * (rowCount / 3)) {
						graphics.setColor(baseColor);
					}
				}
				// Repaints up to five rows from stripeRow in the base colour, trimming inset
				// squared (0, 1, 4, 9, 16 pixels) from each end, so the lit colour tapers into the
				// darker rows.
				if (filled) {
					int edgeRows = 5;
					int inset = 0;
					graphics.setColor(baseColor);
					while (edgeRows-- > 0) {
						if (stripeProfile > -4096 && stripeProfile < 4096) {
							final int halfSpan = Vector2.sqrtTable[255 - (stripeProfile * stripeProfile >> 16)] * radiusX >> this.fixedShift;
							final int left = (centerX - halfSpan >> this.fixedShift) + inset * inset;
							graphics.fillRect(left, stripeRow, (centerX + halfSpan >> this.fixedShift) - inset * inset - left, 1);
						}
						++inset;
						++stripeRow;
						stripeProfile += step;
					}
					// For ball 9, the same tapering pass runs in the band colour at row 2 *
					// (rowCount / 3).
					if (ball.number == 9 && !PoolTable.classicColors) {
						int bandRow = (firstRow >> this.fixedShift) + rowCount / 3 * 2;
						int bandProfile = (rowOffset * -step >> this.fixedShift) + 2 * (rowCount / 3) * step;
						int bandRows = 5;
						int bandInset = 0;
						graphics.setColor(242, 216, 0);
						while (bandRows-- > 0) {
							if (bandProfile > -4096 && bandProfile < 4096) {
								final int halfSpan = Vector2.sqrtTable[255 - (bandProfile * bandProfile >> 16)] * radiusX >> this.fixedShift;
								final int left = (centerX - halfSpan >> this.fixedShift) + bandInset * bandInset;
								graphics.fillRect(left, bandRow, (centerX + halfSpan >> this.fixedShift) - bandInset * bandInset - left, 1);
							}
							++bandInset;
							++bandRow;
							bandProfile += step;
						}
					}
				}
			}
		}
	}

	public final void setCueVelocity(final int angle, final int speed) {
		// Along (sin, cos), the direction the chase camera looks: angle 0 points at the rack (+y).
		this.balls[0].velocity.x = FixedMath.sin(angle) * speed >> this.fixedShift;
		this.balls[0].velocity.y = FixedMath.cos(angle) * speed >> this.fixedShift;
		// Kept in cueVelocity for applyFriction(); it must be set before stepPhysics() moves the
		// cue ball.
		this.cueVelocity = new Vector2(this.balls[0].velocity);
	}

	/**
	 * Moves the aim ghost 'ball' to where the cue-to-ghost line first meets something. aimProbe
	 * starts at the cue ball with velocity equal to the whole cue-to-ghost vector and is tried
	 * with tryCollide() against each other ball on the table, reset after every try. Without a
	 * hit, the line is intersected with the top, bottom, right and left rails in that order, and
	 * the first point in range is taken. Returns 1 only when a rail point was used.
	 */
	private int findBankShot(final Ball ball) {
		int hits = 0;
		PoolTable.aimProbe.position.x = this.balls[0].position.x;
		PoolTable.aimProbe.position.y = this.balls[0].position.y;
		PoolTable.aimProbe.position.z = this.balls[0].position.z;
		PoolTable.aimProbe.velocity.subtract(ball.position, this.balls[0].position);
		for (int i = 1; i < PoolTable.ballCount; ++i) {
			if (this.balls[i].onTable) {
				if (this.tryCollide(PoolTable.aimProbe, this.balls[i])) {
					++hits;
					// The loop never lowers ball.hitDistance, so each hit is compared with its
					// value on entry, and every qualifying hit overwrites the ghost position.
					if (PoolTable.aimProbe.hitDistance <= ball.hitDistance) {
						ball.position.x = PoolTable.aimProbe.position.x;
						ball.position.y = PoolTable.aimProbe.position.y;
						ball.position.z = PoolTable.aimProbe.position.z;
					}
				}
				PoolTable.aimProbe.position.x = this.balls[0].position.x;
				PoolTable.aimProbe.position.y = this.balls[0].position.y;
				PoolTable.aimProbe.position.z = this.balls[0].position.z;
				// Recomputed from the possibly moved ghost; the direction does not change, because
				// the contact point lies on the same line.
				PoolTable.aimProbe.velocity.subtract(ball.position, this.balls[0].position);
			}
		}
		// Set to Integer.MAX_VALUE so that the next call accepts any hit.
		ball.hitDistance = Integer.MAX_VALUE;
		final int maxX = LevelData.halfWidth << this.fixedShift;
		final int maxY = LevelData.halfHeight << this.fixedShift;
		if (hits == 0) {
			this.intersection = this.lineIntersection(this.balls[0].position, ball.position, PoolTable.topRight, PoolTable.topLeft);
			// (0, 0) is lineIntersection()'s no-hit result, so a real point with x or y exactly 0
			// is rejected along with it.
			if (this.intersection.y != 0 && this.intersection.x != 0) {
				// The rail point counts only within the table's x range; otherwise the line leaves
				// through another rail.
				if (this.intersection.x >= -maxX && this.intersection.x <= maxX) {
					ball.position = this.intersection;
					return 1;
				}
			}
			this.intersection = this.lineIntersection(this.balls[0].position, ball.position, PoolTable.bottomRight, PoolTable.bottomLeft);
			if (this.intersection.y != 0 && this.intersection.x != 0) {
				if (this.intersection.x >= -maxX && this.intersection.x <= maxX) {
					ball.position = this.intersection;
					return 1;
				}
			}
			this.intersection = this.lineIntersection(this.balls[0].position, ball.position, PoolTable.topRight, PoolTable.bottomRight);
			if (this.intersection.y != 0 && this.intersection.x != 0) {
				if (this.intersection.y >= -maxY && this.intersection.y <= maxY) {
					ball.position = this.intersection;
					return 1;
				}
			}
			this.intersection = this.lineIntersection(this.balls[0].position, ball.position, PoolTable.topLeft, PoolTable.bottomLeft);
			if (this.intersection.y != 0 && this.intersection.x != 0) {
				if (this.intersection.y >= -maxY && this.intersection.y <= maxY) {
					ball.position = this.intersection;
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Intersects the ray from 'from' through 'to' with the infinite line through the edge points.
	 * t = cross(edgeStart - from, edge) / cross(to - from, edge) has 8 fractional bits, so 256
	 * means 'to' itself. Returns (0, 0) when the lines are parallel or the point lies behind
	 * 'from'. Example: from (256, 0), to (256, 256) and edge (1000, 512) to (-1000, 512) give
	 * denominator 2000, numerator 1024000, t 512 and result (256, 512).
	 */
	private Vector2 lineIntersection(final Vector2 from, final Vector2 to, final Vector2 edgeStart, final Vector2 edgeEnd) {
		final Vector2 result = new Vector2();
		// The denominator drops 8 bits while the numerator does not, which leaves t in 8-bit fixed
		// point; the long casts keep the products from overflowing.
		final long cross1 = (long) (edgeEnd.y - edgeStart.y) * (to.x - from.x) >> this.fixedShift;
		final long cross2 = (long) (edgeEnd.x - edgeStart.x) * (to.y - from.y) >> this.fixedShift;
		final long denominator = cross1 - cross2;
		if (denominator == 0L) {
			return new Vector2(0, 0, 0, true);
		}
		final long numerator = ((long) edgeEnd.x - edgeStart.x) * ((long) from.y - edgeStart.y) - ((long) edgeEnd.y - edgeStart.y) * ((long) from.x - edgeStart.x);
		final long t;
		if ((t = numerator / denominator) < 0L) {
			return new Vector2(0, 0, 0, true);
		}
		final long offsetX = t * ((long) to.x - from.x) >> this.fixedShift;
		final long offsetY = t * ((long) to.y - from.y) >> this.fixedShift;
		result.x = from.x + (int) offsetX;
		result.y = from.y + (int) offsetY;
		return result;
	}

	/**
	 * Per-step damping. Object balls lose 1/32 of each velocity component, so an x velocity of 640
	 * becomes 640 - 20 = 620. For the cue ball, cueVelocity is renormalised, scaled by spin.y and
	 * folded into the 1/32 term with a sign chosen by spin.y, and spin.y itself loses 1/16 each
	 * step.
	 */
	private void applyFriction(final Ball ball) {
		if (ball.number == 0) {
			this.cueVelocity.normalize();
			this.cueVelocity.scale(ball.spin.y);
			if (ball.spin.y < 0) {
				this.cueVelocity.scale(-256);
				ball.velocity.x -= (this.cueVelocity.x + ball.velocity.x >> 5);
				ball.velocity.y -= (this.cueVelocity.y + ball.velocity.y >> 5);
			} else {
				ball.velocity.x -= (-this.cueVelocity.x + ball.velocity.x >> 5);
				ball.velocity.y -= (-this.cueVelocity.y + ball.velocity.y >> 5);
			}
			ball.spin.y -= ball.spin.y >> 4;
		} else {
			ball.velocity.x -= ball.velocity.x >> 5;
			ball.velocity.y -= ball.velocity.y >> 5;
		}
		// An arithmetic shift maps any negative component to -1 or below, so only components from
		// 0 to 31 count as zero here; the length-and-spin test below stops the rest.
		if (FixedMath.abs(ball.velocity.x >> 5) == 0 && FixedMath.abs(ball.velocity.y >> 5) == 0) {
			ball.velocity.x = 0;
			ball.velocity.y = 0;
		}
		// Both conditions must hold, so a slow ball keeps rolling while spin.y is 60 or more in
		// magnitude.
		if (ball.velocity.length() < 14 && FixedMath.abs(ball.spin.y) < 60) {
			ball.velocity.x = 0;
			ball.velocity.y = 0;
		}
		if (FixedMath.abs(ball.spin.y) < 60) {
			ball.spin.y = 0;
		}
	}

	/**
	 * One simulation tick, taking balls from the highest index down. Each ball that is moving on
	 * the table, or flagged forceStep, is damped, checked for pockets and rails, then swept
	 * against every other on-table ball in sortOrder order. On a hit it is moved to just short of
	 * contact, and the velocity components along the line of centres are exchanged. Every ball
	 * that is stepped then advances by its velocity.
	 */
	public final void stepPhysics() {
		for (int i = PoolTable.ballCount - 1; i >= 0; --i) {
			this.balls[i].moved = false;
			this.predictedBalls[i].position.x = this.balls[i].position.x;
			if ((this.balls[i].isMoving() && this.balls[i].onTable) || this.balls[i].forceStep) {
				this.applyFriction(this.balls[i]);
				this.checkPockets(this.balls[i]);
				bounceOffEdges(this.balls[i], false);
				for (int j = PoolTable.ballCount - 1; j >= 0; --j) {
					if (i != this.sortOrder[j] && this.balls[this.sortOrder[j]].onTable) {
						final int dx = this.balls[this.sortOrder[j]].position.x - this.balls[i].position.x;
						final int dy = this.balls[this.sortOrder[j]].position.y - this.balls[i].position.y;
						// Squared distance and squared speed both drop 8 bits so that they compare
						// in one scale; the long casts keep the products from overflowing.
						final int distSq = (int) ((long) dx * dx + (long) dy * dy >> this.fixedShift);
						final int gap = distSq - this.balls[i].contactDistSq;
						final int speedSq = (int) ((long) this.balls[i].velocity.x * this.balls[i].velocity.x + (long) this.balls[i].velocity.y * this.balls[i].velocity.y >> this.fixedShift);
						// Quick reject: the target is out of reach when its gap beyond contact
						// distance exceeds the squared speed.
						if (speedSq >= gap) {
							this.impulseVector = new Vector2(this.balls[i].velocity);
							this.impulseVector.normalize();
							this.tmpRelative.subtract(this.balls[this.sortOrder[j]].position, this.balls[i].position);
							int along;
							int relLength;
							int missSq;
							int overlap;
							// along is the target's distance ahead in the direction of motion, and
							// missSq is the squared sideways miss. Contact needs along > 0 and
							// missSq below contactDistSq; travel = along - sqrt(overlap) is how
							// far the centre moves before touching.
							if ((along = Vector2.dot(this.impulseVector, this.tmpRelative)) > 0
									&& (missSq = (relLength = this.tmpRelative.length()) * relLength - along * along >> this.fixedShift) < this.balls[i].contactDistSq
									&& (overlap = this.balls[i].contactDistSq - missSq) >= 0
									&& speedSq >= (along * along >> this.fixedShift) - overlap) {
								final int travel = along - Vector2.sqrt(overlap);
								// Moves 236/256 of the way to contact: a travel of 1000 gives
								// 236000 >> 8 = 921.
								final int moveBy = travel * 236 >> this.fixedShift;
								this.impulseVector.scale(moveBy);
								this.balls[i].hitDistance = moveBy;
								this.balls[i].position.x += this.impulseVector.x;
								this.balls[i].position.y += this.impulseVector.y;
								// Plays a click only with sound on and a squared speed above 351;
								// a failure to start the player is ignored so the step carries on.
								if (PoolGame.soundEffects == 1 && speedSq > 351) {
									try {
										PoolGame.players[0].start();
									} catch (Exception ex) {
									}
								}
								this.tmpSpin.subtract(this.balls[this.sortOrder[j]].position, this.balls[i].position);
								this.tmpSpin.normalize();
								// transfer is the difference of the two speeds along the unit line
								// of centres: ball i loses it along that line and the target gains
								// it, as for equal masses. Both new velocities are computed before
								// either is stored.
								final int transfer = Vector2.dot(this.balls[i].velocity, this.tmpSpin) - Vector2.dot(this.balls[this.sortOrder[j]].velocity, this.tmpSpin);
								this.tmpSpin.scale(transfer);
								this.balls[i].nextVelocity.subtract(this.balls[i].velocity, this.tmpSpin);
								this.balls[this.sortOrder[j]].nextVelocity.add(this.balls[this.sortOrder[j]].velocity, this.tmpSpin);
								this.balls[this.sortOrder[j]].velocity = this.balls[this.sortOrder[j]].nextVelocity;
								this.balls[i].velocity = this.balls[i].nextVelocity;
								// remember the colour of the first ball hit
								if (this.firstContact) {
									// For most colours the bit is the checkPockets() pocket bit
									// shifted left 8 (65280: 0x8 becomes 2048); 16711680 and
									// 16777215 use 131072 and 262144 instead.
									switch (this.balls[this.sortOrder[j]].color) {
										case 65280:
											PoolTable.hitFlags |= 2048;
											break;
										case 3750219:
											PoolTable.hitFlags |= 32768;
											break;
										case 16720112:
											PoolTable.hitFlags |= 16384;
											break;
										case 16776960:
											PoolTable.hitFlags |= 1024;
											break;
										case 16711680:
											PoolTable.hitFlags |= 131072;
											break;
										case 255:
											PoolTable.hitFlags |= 8192;
											break;
										case 9724190:
											PoolTable.hitFlags |= 4096;
											break;
										case 16548897:
											PoolTable.hitFlags |= 65536;
											break;
										case 16777215:
											PoolTable.hitFlags |= 262144;
											break;
										default:
											break;
									}
									this.firstContact = false;
								}
							}
						}
					}
				}
				// moved is set only here, so a ball nudged to contact also advances by its new
				// velocity in the same tick.
				if (!this.balls[i].moved) {
					this.balls[i].position.x += this.balls[i].velocity.x;
					this.balls[i].position.y += this.balls[i].velocity.y;
					this.balls[i].moved = true;
				}
			}
		}
	}

	/**
	 * Captures a ball past either x cushion within pocketSize of y = 0 in a side pocket; otherwise
	 * it tests each corner pocket by squared distance against pocketRadiusSq. A captured ball sets
	 * its colour's hitFlags bit and pocketFlags entry, and it scores if its colour is 16776960,
	 * 16711680 or 3750219 and frozen is off. It is then parked at the pocket, marked sinking,
	 * queued in sinkingBalls, stopped, and given ballData slot 0 = 1.
	 */
	private void checkPockets(final Ball ball) {
		final Vector2 offset = new Vector2();
		// side pockets
		if (ball.position.x > PoolTable.cushionX && ball.position.y > -PoolTable.pocketSize && ball.position.y < PoolTable.pocketSize
				|| ball.position.x < -PoolTable.cushionX && ball.position.y > -PoolTable.pocketSize && ball.position.y < PoolTable.pocketSize) {
			// 16775378 is the cue ball's colour from reset(); pocketing it sets only bit 0x1.
			if (ball.color == 16775378) {
				PoolTable.hitFlags |= 0x1;
			} else if (ball.color == 16776960) {
				PoolTable.hitFlags |= 0x4;
				if (!PoolTable.frozen) {
					--this.yellowLeft;
					// Takes the next entry of the 15-entry scoreValues table, so at most 15
					// scoring pockets can follow each reset().
					this.pocketedYellow[this.pocketedYellowCount++] = this.scoreValues[this.scoreIndex];
					this.ballData[ball.number * this.stride + 2] = this.scoreValues[this.scoreIndex];
					this.ballData[ball.number * this.stride + 3] = 0;
					++this.scoreIndex;
				}
				PoolTable.pocketFlags[0] = -1;
			} else if (ball.color == 255) {
				PoolTable.hitFlags |= 0x20;
				PoolTable.pocketFlags[1] = -1;
			} else if (ball.color == 16711680) {
				PoolTable.hitFlags |= 0x2;
				++this.redPocketed;
				--this.redLeft;
				if (!PoolTable.frozen) {
					this.pocketedRed[this.pocketedRedCount++] = this.scoreValues[this.scoreIndex];
					this.ballData[ball.number * this.stride + 2] = this.scoreValues[this.scoreIndex];
					this.ballData[ball.number * this.stride + 3] = 1;
					++this.scoreIndex;
				}
				PoolTable.pocketFlags[2] = -1;
			} else if (ball.color == 16720112) {
				PoolTable.hitFlags |= 0x40;
				PoolTable.pocketFlags[3] = -1;
			} else if (ball.color == 16548897) {
				PoolTable.hitFlags |= 0x100;
				PoolTable.pocketFlags[4] = -1;
			} else if (ball.color == 65280) {
				PoolTable.hitFlags |= 0x8;
				PoolTable.pocketFlags[5] = -1;
			} else if (ball.color == 9724190) {
				PoolTable.hitFlags |= 0x10;
				PoolTable.pocketFlags[6] = -1;
			} else if (ball.color == 3750219) {
				PoolTable.hitFlags |= 0x80;
				PoolTable.pocketFlags[7] = -1;
				if (!PoolTable.frozen) {
					this.ballData[ball.number * this.stride + 2] = this.scoreValues[this.scoreIndex];
					this.ballData[ball.number * this.stride + 3] = 2;
					++this.scoreIndex;
				}
			} else if (ball.color == 16777215) {
				PoolTable.hitFlags |= 0x200;
				PoolTable.pocketFlags[8] = -1;
			}
			// Parks the ball beyond the table's half-width by half of pocketSize, on its own side.
			// bounceOffEdges() then leaves it there because it is now sinking.
			if (ball.position.x > 0) {
				ball.position.x = (LevelData.halfWidth << this.fixedShift) + (PoolTable.pocketSize >> 1);
			} else if (ball.position.x < 0) {
				ball.position.x = -(LevelData.halfWidth << this.fixedShift) - (PoolTable.pocketSize >> 1);
			}
			ball.position.y = 0;
			ball.sinking = true;
			ball.sinkStartTime = System.currentTimeMillis();
			PoolTable.sinkingBalls.addElement(ball);
			this.ballData[ball.number * this.stride] = 1;
			ball.setVelocity(0, 0, 0);
			return;
		}
		// corner pockets
		for (int i = 3; i >= 0; --i) {
			offset.x = ball.position.x - this.pockets[i].x;
			offset.y = ball.position.y - this.pockets[i].y;
			final long distSq;
			// Each square drops 8 bits before the sum, which matches the scale of pocketRadiusSq.
			if ((distSq = ((long) offset.x * offset.x >> this.fixedShift) + ((long) offset.y * offset.y >> this.fixedShift)) < this.pocketRadiusSq) {
				if (ball.color == 16775378) {
					PoolTable.hitFlags |= 0x1;
				} else if (ball.color == 16776960) {
					PoolTable.hitFlags |= 0x4;
					if (!PoolTable.frozen) {
						--this.yellowLeft;
						this.pocketedYellow[this.pocketedYellowCount++] = this.scoreValues[this.scoreIndex];
						this.ballData[ball.number * this.stride + 2] = this.scoreValues[this.scoreIndex];
						this.ballData[ball.number * this.stride + 3] = 0;
						++this.scoreIndex;
					}
					PoolTable.pocketFlags[0] = -1;
				} else if (ball.color == 255) {
					PoolTable.hitFlags |= 0x20;
					PoolTable.pocketFlags[1] = -1;
				} else if (ball.color == 16711680) {
					PoolTable.hitFlags |= 0x2;
					++this.redPocketed;
					--this.redLeft;
					if (!PoolTable.frozen) {
						this.pocketedRed[this.pocketedRedCount++] = this.scoreValues[this.scoreIndex];
						this.ballData[ball.number * this.stride + 2] = this.scoreValues[this.scoreIndex];
						this.ballData[ball.number * this.stride + 3] = 1;
						++this.scoreIndex;
					}
					PoolTable.pocketFlags[2] = -1;
				} else if (ball.color == 16720112) {
					PoolTable.hitFlags |= 0x40;
					PoolTable.pocketFlags[3] = -1;
				} else if (ball.color == 16548897) {
					PoolTable.hitFlags |= 0x100;
					PoolTable.pocketFlags[4] = -1;
				} else if (ball.color == 65280) {
					PoolTable.hitFlags |= 0x8;
					PoolTable.pocketFlags[5] = -1;
				} else if (ball.color == 9724190) {
					PoolTable.hitFlags |= 0x10;
					PoolTable.pocketFlags[6] = -1;
				} else if (ball.color == 3750219) {
					PoolTable.hitFlags |= 0x80;
					PoolTable.pocketFlags[7] = -1;
					if (!PoolTable.frozen) {
						this.ballData[ball.number * this.stride + 2] = this.scoreValues[this.scoreIndex];
						this.ballData[ball.number * this.stride + 3] = 2;
						++this.scoreIndex;
					}
				} else if (ball.color == 16777215) {
					PoolTable.hitFlags |= 0x200;
					PoolTable.pocketFlags[8] = -1;
				}
				ball.position.x = this.pockets[i].x;
				ball.position.y = this.pockets[i].y;
				ball.sinking = true;
				ball.sinkStartTime = System.currentTimeMillis();
				PoolTable.sinkingBalls.addElement(ball);
				this.ballData[ball.number * this.stride] = 1;
				ball.setVelocity(0, 0, 0);
			}
		}
	}

	/**
	 * Counts balls for which isMoving() holds, including balls off the table. As a side effect it
	 * rebuilds positiveSpeedSum (balls with y above 0) and negativeSpeedSum (the rest) from their
	 * velocity lengths.
	 */
	public final boolean anyBallMoving() {
		int moving = 0;
		this.positiveSpeedSum = 0;
		this.negativeSpeedSum = 0;
		int i = PoolTable.ballCount - 1;
		while (i >= 0) {
			if (this.balls[i].isMoving()) {
				++moving;
				if (this.balls[i].position.y > 0) {
					this.positiveSpeedSum += this.balls[i].velocity.length();
				} else {
					this.negativeSpeedSum += this.balls[i].velocity.length();
				}
			}
			--i;
		}
		if (moving > 0) {
			return true;
		}
		return false;
	}

	/**
	 * On an x rail the ball goes back to the cushion line, its x velocity is reversed, 150 *
	 * spin.x is added to its y velocity with a sign set by the rail, and spin.x is cleared; the y
	 * rails do the same with the axes swapped. For example, spin.x 2 at the right rail adds 300 to
	 * velocity.y. Each bounce sets cushionHit for getCushionHits(). With behindHeadString true, y
	 * is only clamped, with no reflection.
	 */
	private static void bounceOffEdges(final Ball ball, final boolean behindHeadString) {
		// The !sinking test keeps a ball that checkPockets(), which runs first in stepPhysics(),
		// has just parked past the side rail from being pulled back.
		if (ball.position.x < -PoolTable.cushionX && !ball.sinking) {
			ball.position.x = -PoolTable.cushionX;
			ball.velocity.x *= -1;
			ball.velocity.y += 150 * (-ball.spin.x);
			ball.spin.x = 0;
			ball.cushionHit = 1;
		} else if (ball.position.x > PoolTable.cushionX && !ball.sinking) {
			ball.position.x = PoolTable.cushionX;
			ball.velocity.x *= -1;
			ball.velocity.y += 150 * ball.spin.x;
			ball.spin.x = 0;
			ball.cushionHit = 1;
		}
		if (!behindHeadString) {
			if (ball.position.y < -PoolTable.cushionY) {
				ball.position.y = -PoolTable.cushionY;
				ball.velocity.y *= -1;
				ball.velocity.x += 150 * ball.spin.x;
				ball.spin.x = 0;
				ball.cushionHit = 1;
			} else if (ball.position.y > PoolTable.cushionY) {
				ball.position.y = PoolTable.cushionY;
				ball.velocity.y *= -1;
				ball.velocity.x += 150 * (-ball.spin.x);
				ball.spin.x = 0;
				ball.cushionHit = 1;
			}
		} else if (ball.position.x < PoolTable.cushionX - 2000 && ball.position.x > -PoolTable.cushionX + 2000) {
			if (ball.position.y > PoolTable.headStringY) {
				ball.position.y = PoolTable.headStringY;
			} else if (ball.position.y < -PoolTable.cushionY) {
				ball.position.y = -PoolTable.cushionY;
			}
		} else {
			if (ball.position.y > PoolTable.headStringY) {
				ball.position.y = PoolTable.headStringY;
			} else if (ball.position.y < -PoolTable.cushionY + 2000) {
				ball.position.y = -PoolTable.cushionY + 2000;
			}
		}
	}

	/**
	 * Keeps a placed ball inside the cushions without touching its velocity. Within 2000 of a side
	 * rail, y is also held 2000 inside both end cushions, so the corner squares are excluded;
	 * behindHeadString lowers the upper y limit to headStringY.
	 */
	public static void clampBallToTable(final Ball ball, final boolean behindHeadString) {
		int cornerLimit;
		int middleLimit;
		if (behindHeadString) {
			cornerLimit = PoolTable.headStringY;
			middleLimit = PoolTable.headStringY;
		} else {
			cornerLimit = PoolTable.cushionY - 2000;
			middleLimit = PoolTable.cushionY;
		}
		if (ball.position.x < -PoolTable.cushionX && !ball.sinking) {
			ball.position.x = -PoolTable.cushionX;
		} else if (ball.position.x > PoolTable.cushionX && !ball.sinking) {
			ball.position.x = PoolTable.cushionX;
		}
		if (ball.position.x < PoolTable.cushionX - 2000 && ball.position.x > -PoolTable.cushionX + 2000) {
			if (ball.position.y > middleLimit) {
				ball.position.y = middleLimit;
			} else if (ball.position.y < -PoolTable.cushionY) {
				ball.position.y = -PoolTable.cushionY;
			}
		} else if (ball.position.y > cornerLimit) {
			ball.position.y = cornerLimit;
		} else if (ball.position.y < -PoolTable.cushionY + 2000) {
			ball.position.y = -PoolTable.cushionY + 2000;
		}
	}

	/**
	 * True when Vector2.distanceSq between the two centres is at most 9216.
	 */
	public static boolean isClose(final Ball ball, final Ball ball2) {
		if (Vector2.distanceSq(ball2.position, ball.position) > 9216L) {
			return false;
		}
		return true;
	}

	public static boolean isCloseTo(final Ball ball, final Vector2 vector) {
		if (Vector2.distanceSq(vector, ball.position) > 9216L) {
			return false;
		}
		return true;
	}

	/**
	 * Sweep test used by findBankShot(): true only if ball, moving by its velocity for one step,
	 * reaches contact with target. It uses the same geometry as stepPhysics() but exchanges no
	 * velocities. On success ball moves 236/256 of the way to contact, and hitDistance records
	 * that distance. The rejects run in order: gap beyond speed, target not ahead, sideways miss
	 * too large, contact beyond one step.
	 */
	private boolean tryCollide(final Ball ball, final Ball target) {
		final int dx = target.position.x - ball.position.x;
		final int dy = target.position.y - ball.position.y;
		final int distSq = (int) ((long) dx * dx + (long) dy * dy >> this.fixedShift);
		final int gap = distSq - ball.contactDistSq;
		final int speedSq = (int) ((long) ball.velocity.x * ball.velocity.x + (long) ball.velocity.y * ball.velocity.y >> this.fixedShift);
		if (speedSq < gap) {
			return false;
		}
		this.impulseVector = new Vector2(ball.velocity);
		this.impulseVector.normalize();
		this.tmpRelative.subtract(target.position, ball.position);
		final int along;
		if ((along = Vector2.dot(this.impulseVector, this.tmpRelative)) <= 0) {
			return false;
		}
		final int relLength = this.tmpRelative.length();
		final int missSq;
		if ((missSq = relLength * relLength - along * along >> this.fixedShift) >= ball.contactDistSq) {
			return false;
		}
		final int overlap;
		if ((overlap = ball.contactDistSq - missSq) < 0) {
			return false;
		}
		final int travel = along - Vector2.sqrt(overlap);
		// A hit needs the whole travel within one velocity step, so the aim probe reaches only as
		// far as its velocity vector is long.
		if (Vector2.sqrt(speedSq) < travel) {
			return false;
		}
		final int moveBy = travel * 236 >> this.fixedShift;
		this.impulseVector.scale(moveBy);
		ball.hitDistance = moveBy;
		ball.position.x += this.impulseVector.x;
		ball.position.y += this.impulseVector.y;
		return true;
	}

	/**
	 * Starts a new rack. The cue ball goes to (-3584, -23332) at z -768, and the ghost's
	 * hitDistance is set to Integer.MAX_VALUE - 768. When frozen, only these settings and the
	 * counters above change. Otherwise the balls are racked from the slot tables, with
	 * randomRange(-5, 5) jitter on each axis.
	 */
	public final void reset() {
		this.scoreIndex = 0;
		this.yellowLeft = 7;
		this.redLeft = 7;
		this.balls[0].setPosition(-3584, -23332, -768);
		this.balls[0].setVelocity(0, 0, 0);
		this.balls[0].color = 16775378;
		this.balls[0].onTable = true;
		this.aimBall.color = 16777215;
		this.aimBall.setVelocity(0, 0, 0);
		this.aimBall.hitDistance = 2147482879;
		this.aimBall.onTable = true;
		if (PoolTable.frozen) {
			return;
		}
		if (PoolTable.classicColors) {
			for (int i = 0; i < PoolTable.ballCount; ++i) {
				final int j = i * this.stride;
				this.ballData[j] = -1;
				this.ballData[j + 1] = -20;
				this.ballData[j + 2] = -1;
				this.ballData[j + 3] = -1;
			}
			// Slot k takes ball triangleOrder[k - 1]. Ball 8 gets colour 3750219, balls 1 to 7 get
			// 16711680, and balls 9 to 15 get 16776960.
			for (int i = 1; i < 16; ++i) {
				final int number;
				if ((number = PoolTable.triangleOrder[i - 1]) == 8) {
					this.balls[number].color = 3750219;
				} else if (number < 8) {
					this.balls[number].color = 16711680;
				} else {
					this.balls[number].color = 16776960;
				}
				this.balls[number].onTable = true;
				this.balls[number].setVelocity(0, 0, 0);
				final int jitterX = PoolGame.randomRange(-5, 5);
				final int jitterY = PoolGame.randomRange(-5, 5);
				// x = 1636 * col - 868 * row and y = 8533 + row * 1636 * 222 / 256, so slot row 2,
				// col 1 lands at (-100, 11370) before jitter.
				this.balls[number].setPosition(1636 * PoolTable.triangleCol[i - 1] - 868 * PoolTable.triangleRow[i - 1] + jitterX,
						8533 + PoolTable.triangleRow[i - 1] * 1636 * 222 / 256 + jitterY, -768);
			}
		} else {
			// Nine-ball: the first nine slots rack the balls in nineBallOrder, with ball 9 in the
			// centre slot (row 2, col 1); balls 10 to 15 are taken off the table.
			for (int i = 1; i < 16; ++i) {
				if (i < 10) {
					final int number;
					this.balls[number = PoolTable.nineBallOrder[i - 1]].color = PoolTable.nineBallColors[number - 1];
					this.balls[number].onTable = true;
					this.balls[number].setVelocity(0, 0, 0);
					final int jitterX = PoolGame.randomRange(-5, 5);
					final int jitterY = PoolGame.randomRange(-5, 5);
					this.balls[number].setPosition(1636 * PoolTable.nineBallCol[i - 1] - 868 * PoolTable.nineBallRow[i - 1] + jitterX,
							8533 + PoolTable.nineBallRow[i - 1] * 1636 * 222 / 256 + jitterY, -768);
				} else {
					// Indexed by i, which equals the ball number for these unracked slots.
					this.balls[i].onTable = false;
					this.balls[i].setVelocity(0, 0, 0);
				}
			}
		}
	}

	/**
	 * Adds one for each ball whose cushionHit is set and clears the flags, so several rail hits by
	 * one ball between calls count once. The static total keeps growing across calls.
	 */
	public final int getCushionHits() {
		for (int i = PoolTable.ballCount - 1; i >= 0; --i) {
			if (this.balls[i].cushionHit == 1) {
				++PoolTable.cushionHits;
				this.balls[i].cushionHit = 0;
			}
		}
		return PoolTable.cushionHits;
	}

	static {
		PoolTable.hitFlags = 0;
		PoolTable.classicColors = true;
		PoolTable.frozen = false;
		PoolTable.aimEnabled = true;
		PoolTable.topRight = new Vector2(LevelData.halfWidth, LevelData.halfHeight, 0, true);
		PoolTable.topLeft = new Vector2(-LevelData.halfWidth, LevelData.halfHeight, 0, true);
		PoolTable.bottomRight = new Vector2(LevelData.halfWidth, -LevelData.halfHeight, 0, true);
		PoolTable.bottomLeft = new Vector2(-LevelData.halfWidth, -LevelData.halfHeight, 0, true);
		PoolTable.aimProbe = new Ball();
		// -12800 is -50 in the 8-bit fixed point used for positions.
		PoolTable.headStringY = -12800;
		// Five rows of 1 to 5 slots, apex first.
		triangleRow = new int[] { 0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4 };
		triangleCol = new int[] { 0, 0, 1, 0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 4 };
		triangleOrder = new int[] { 1, 9, 2, 3, 8, 10, 11, 4, 12, 6, 5, 13, 14, 7, 15 };
		// Nine slots in rows of 1, 2, 3, 2 and 1.
		nineBallRow = new int[] { 0, 1, 1, 2, 2, 2, 3, 3, 4 };
		nineBallCol = new int[] { 0, 0, 1, 0, 1, 2, 1, 2, 2 };
		nineBallOrder = new int[] { 1, 2, 3, 4, 9, 5, 6, 7, 8 };
		// Entry n - 1 is the colour of ball n. Entry 8, for ball 9, is 16777215, which drawBall()
		// overlays with a band in the coloured palette.
		nineBallColors = new int[] { 16776960, 255, 16711680, 16720112, 16548897, 65280, 9724190, 3750219, 16777215 };
		pocketFlags = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	}
}
