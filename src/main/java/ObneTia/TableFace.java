package ObneTia;

import javax.microedition.lcdui.Graphics;

/*
 * TableFace - one flat polygon of the table model, its corners in the fixed-point world of the
 * balls. draw() projects it into points; the part behind the eye is cut away first.
 */
public final class TableFace {

	/** In camera space a corner must lie this far in front of the eye (one table unit). */
	private static final int NEAR = 256;

	private final Vector2[] corners;
	/** Corners in the camera's frame, and the polygon left after cutting at NEAR. */
	private final Vector2[] viewed;
	private final Vector2[] cut;
	/** The corners on the screen once drawn, in pixels: at most 10. */
	public Vector2[] points = new Vector2[0];
	/** ARGB. */
	public int color;

	public TableFace(final int[] xs, final int[] ys, final int[] zs, final int color) {
		this.corners = new Vector2[xs.length];
		this.viewed = new Vector2[xs.length];
		// Cutting a convex polygon at one plane adds at most one corner, so n corners need n + 1
		// slots.
		this.cut = new Vector2[xs.length + 1];
		for (int i = 0; i < xs.length; ++i) {
			this.corners[i] = new Vector2(xs[i], ys[i], zs[i], true);
			this.viewed[i] = new Vector2();
		}
		for (int i = 0; i < this.cut.length; ++i) {
			this.cut[i] = new Vector2();
		}
		this.color = color;
	}

	/**
	 * Projects the face as PoolTable.drawBall projects a ball, and below high detail (darkMode)
	 * outlines it; at high detail PoolGame fills the points itself.
	 */
	public final void draw(final Graphics g, final int width, final int height, final Camera3D camera, final int focal, final boolean darkMode, final int index) {
		final int n = this.corners.length;
		for (int i = 0; i < n; ++i) {
			this.viewed[i].project(this.corners[i], camera);
		}
		int count = 0;
		// j trails i, so every edge runs from the previous corner, and the first edge closes the
		// polygon from the last corner.
		for (int i = 0, j = n - 1; i < n; j = i++) {
			final Vector2 a = this.viewed[j];
			final Vector2 b = this.viewed[i];
			// An edge crossing the near plane adds the point where it crosses.
			if ((a.z >= NEAR) != (b.z >= NEAR)) {
				// One end is at or past NEAR and the other is not, so b.z - a.z is never 0.
				// Example: a.z 0 and b.z 512 give t = 32768, the midpoint.
				final long t = ((long) (NEAR - a.z) << 16) / (b.z - a.z);
				this.cut[count++].set(a.x + (int) ((b.x - a.x) * t >> 16), a.y + (int) ((b.y - a.y) * t >> 16), NEAR);
			}
			if (b.z >= NEAR) {
				this.cut[count++].set(b);
			}
		}
		// The array is reused while the corner count holds, and replaced when cutting changes it.
		if (this.points.length != count) {
			this.points = new Vector2[count];
			for (int i = 0; i < count; ++i) {
				this.points[i] = new Vector2();
			}
		}
		for (int i = 0; i < count; ++i) {
			final Vector2 p = this.cut[i];
			// Perspective divide, then the screen centre in fixed point, then >> 8 to pixels. p.z
			// >= NEAR, so the divisor is never 0. Width 176 adds 22528, or 88 pixels.
			this.points[i].set((int) (((long) p.x * focal / p.z + (width << 8) / 2) >> 8), (int) (((long) p.y * focal / p.z + (height << 8) / 2) >> 8), 0);
		}
		// Nothing is outlined with fewer than two corners left, as when the face is wholly behind
		// the eye.
		if (!darkMode && count > 1) {
			g.setColor(this.color & 0xffffff);
			for (int i = 0, j = count - 1; i < count; j = i++) {
				g.drawLine(this.points[j].x, this.points[j].y, this.points[i].x, this.points[i].y);
			}
		}
	}
}
