package ObneTia;

/*
 * Vector2 - fixed-point 3D vector (8 fractional bits) despite its name.
 *
 *   x, y   position on the table plane
 *   z      height; negative is up, the cloth is at 0
 */
public final class Vector2 {

	/** sqrtTable[i] = sqrt(i * 256): the half chord of a unit disc, read by PoolTable.drawBall. */
	public static final int[] sqrtTable = new int[256];

	public int x;
	public int y;
	public int z;

	public Vector2() {
	}

	public Vector2(final Vector2 v) {
		this.set(v);
	}

	/**
	 * With shift set, the values are table units and are moved to fixed point; otherwise they are
	 * fixed point already.
	 */
	public Vector2(final int x, final int y, final int z, final boolean shift) {
		if (shift) {
			// Table units to fixed point: 3 becomes 768.
			this.set(x << 8, y << 8, z << 8);
		} else {
			this.set(x, y, z);
		}
	}

	public final void set(final int x, final int y, final int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(final Vector2 v) {
		this.set(v.x, v.y, v.z);
	}

	/** Adds v to this vector in place. */
	public final void add(final Vector2 v) {
		this.set(this.x + v.x, this.y + v.y, this.z + v.z);
	}

	public final void add(final Vector2 a, final Vector2 b) {
		this.set(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public final void subtract(final Vector2 a, final Vector2 b) {
		this.set(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public final int length() {
		// Squares are summed in long, so parts up to the int range do not overflow before the
		// root.
		return (int) root((long) this.x * this.x + (long) this.y * this.y + (long) this.z * this.z);
	}

	/** Scales to length 256; the zero vector stays as it is. */
	public final void normalize() {
		final int length = this.length();
		if (length != 0) {
			// Shifted in long before dividing: (512, 0, 0) has length 512 and becomes (256, 0, 0).
			this.set((int) (((long) this.x << 8) / length), (int) (((long) this.y << 8) / length), (int) (((long) this.z << 8) / length));
		}
	}

	/** Multiplies by k / 256. */
	public final void scale(final int k) {
		this.set((int) ((long) this.x * k >> 8), (int) ((long) this.y * k >> 8), (int) ((long) this.z * k >> 8));
	}

	public static int dot(final Vector2 a, final Vector2 b) {
		// The product has 16 fractional bits, and >> 8 gives 8 back: two unit vectors along the
		// same line give 256.
		return (int) ((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z >> 8);
	}

	/** Squared distance on the table plane, in fixed point: 9216 is two balls touching. */
	public static long distanceSq(final Vector2 a, final Vector2 b) {
		final long dx = a.x - b.x;
		final long dy = a.y - b.y;
		// z is ignored. Centres 1536 apart give 1536 * 1536 >> 8 = 9216.
		return dx * dx + dy * dy >> 8;
	}

	/** Fixed-point square root: the root of v << 8. */
	public static int sqrt(final int v) {
		// v << 8 keeps the result in fixed point: v = 1024 (4.0) gives root(262144) = 512 (2.0).
		return (int) root((long) v << 8);
	}

	/** Integer square root, rounded down; 0 for values below 1. */
	private static long root(final long v) {
		if (v < 1L) {
			return 0L;
		}
		long r = v;
		// Newton's method starting from v; the estimate only falls, and the loop stops once it no
		// longer does.
		long next = (r + 1) >> 1;
		while (next < r) {
			r = next;
			next = (r + v / r) >> 1;
		}
		return r;
	}

	/**
	 * Sets this to the point in the camera's frame: x to the right, y down the screen and z the
	 * distance in front of the eye.
	 */
	public final void project(final Vector2 point, final Camera3D camera) {
		final Vector2 offset = camera.offset;
		offset.subtract(point, camera.eye);
		// depthAxis points back toward the eye, so it is negated to make points in front positive.
		this.set(dot(offset, camera.sideAxis), dot(offset, camera.downAxis), -dot(offset, camera.depthAxis));
	}

	static {
		for (int i = 0; i < 256; ++i) {
			// For example, i = 64 gives root(16384) = 128.
			sqrtTable[i] = (int) root(i * 256L);
		}
	}
}
