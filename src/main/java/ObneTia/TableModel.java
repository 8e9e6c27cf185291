package ObneTia;

/*
 * TableModel - the table as polygons in table units, made from LevelData's sizes: z = 0 is the
 * cloth and the cushion and rail tops stand at z = -4. Face 0 is the bed, and each side of the
 * table has its own range, as PoolGame redraws the side nearest the eye: 1-5 the end at -y, 6-14
 * the long side at -x, 15-19 the end at +y, 20-28 the long side at +x.
 */
public final class TableModel {

	/**
	 * Must equal the bed plus 5 + 9 + 5 + 9 faces from end() and side().
	 */
	public static final int faceCount = 29;
	public static TableFace[] faces;
	/** The faces in the cloth's colours: the bed and the cushions, made with colour 0. */
	private static final boolean[] cloth = new boolean[faceCount];

	private static final int TOP = -4;
	private static final int FLOOR = 8;
	private static final int CUSHION = 3;
	private static final int RAIL = 8;
	/** The cushions stop this far from a corner and from the middle of a long side. */
	private static final int CORNER_GAP = 7;

	private static final int RAIL_TOP = 0xff6b3a1e;
	private static final int RAIL_SIDE = 0xff4a2812;
	private static final int SKIRT = 0xff2e180a;
	private static final int POCKET = 0xff000000;

	public static void init() {
		faces = new TableFace[faceCount];
		final int w = LevelData.halfWidth;
		final int h = LevelData.halfHeight;
		// Colour 0 marks the bed as cloth; selectGame gives it its real colour.
		faces[0] = quad(-w, -h, 0, w, -h, 0, w, h, 0, -w, h, 0, 0);
		end(1, -1);
		side(6, -1);
		end(15, 1);
		side(20, 1);
		for (int i = 0; i < faceCount; ++i) {
			// Taken before selectGame replaces the zeros. Computed later, no face would read as
			// cloth.
			cloth[i] = faces[i].color == 0;
		}
		// Starts in the 8-ball colours.
		selectGame(8);
	}

	/** Cloth and cushions green for 8-ball and blue for 9-ball, as PoolGame's own fills. */
	public static void selectGame(final int game) {
		// Any value other than 8 gets the 9-ball blue.
		final int bed = game == 8 ? 0xff2aa81d : 0xff3891ff;
		final int cushion = game == 8 ? 0xff1f7c15 : 0xff2a6cbf;
		for (int i = 0; i < faceCount; ++i) {
			if (cloth[i]) {
				faces[i].color = i == 0 ? bed : cushion;
			}
		}
	}

	/** The end at y = sign * halfHeight: cushion nose and top, rail top and outside, skirt. */
	private static void end(final int first, final int sign) {
		// The cushion stops 7 short of each corner: x = 50 - 7 = 43.
		final int x = LevelData.halfWidth - CORNER_GAP;
		final int y = sign * LevelData.halfHeight;
		// At the +y end: c = 103, r = 111, and outer = 50 + 3 + 8 = 61.
		final int c = y + sign * CUSHION;
		final int r = c + sign * RAIL;
		final int outer = LevelData.halfWidth + CUSHION + RAIL;
		// The nose stands from the cloth at z 0 up to TOP, since negative z is up.
		faces[first] = quad(-x, y, 0, x, y, 0, x, y, TOP, -x, y, TOP, 0);
		faces[first + 1] = quad(-x, y, TOP, x, y, TOP, x, c, TOP, -x, c, TOP, 0);
		faces[first + 2] = quad(-outer, c, TOP, outer, c, TOP, outer, r, TOP, -outer, r, TOP, RAIL_TOP);
		// The rail's outside drops from TOP to z 2, and the skirt goes on from there to FLOOR.
		faces[first + 3] = quad(-outer, r, TOP, outer, r, TOP, outer, r, 2, -outer, r, 2, RAIL_SIDE);
		faces[first + 4] = quad(-outer, r, 2, outer, r, 2, outer, r, FLOOR, -outer, r, FLOOR, SKIRT);
	}

	/**
	 * The long side at x = sign * halfWidth: the two cushions' noses and tops, the rail top and
	 * outside, the side pocket and the two corner pockets.
	 */
	private static void side(final int first, final int sign) {
		final int h = LevelData.halfHeight;
		final int x = sign * LevelData.halfWidth;
		final int c = x + sign * CUSHION;
		final int r = c + sign * RAIL;
		final int outer = h + CUSHION + RAIL;
		// near = 93 and mid = 6: each cushion runs 6 to 93 from the middle, leaving a 12-unit side
		// mouth and the 7-unit corner gap.
		final int near = h - CORNER_GAP;
		final int mid = LevelData.sidePocketSize;
		faces[first] = quad(x, -near, 0, x, -mid, 0, x, -mid, TOP, x, -near, TOP, 0);
		faces[first + 1] = quad(x, mid, 0, x, near, 0, x, near, TOP, x, mid, TOP, 0);
		faces[first + 2] = quad(x, -near, TOP, x, -mid, TOP, c, -mid, TOP, c, -near, TOP, 0);
		faces[first + 3] = quad(x, mid, TOP, x, near, TOP, c, near, TOP, c, mid, TOP, 0);
		faces[first + 4] = quad(c, -outer, TOP, c, outer, TOP, r, outer, TOP, r, -outer, TOP, RAIL_TOP);
		faces[first + 5] = quad(r, -outer, TOP, r, outer, TOP, r, outer, FLOOR, r, -outer, FLOOR, RAIL_SIDE);
		// Centred 4 units outside the nose line, with radius 6.
		faces[first + 6] = pocket(x + sign * LevelData.pocketRadius / 2, 0, LevelData.sidePocketSize);
		faces[first + 7] = pocket(x, -h, LevelData.pocketRadius);
		faces[first + 8] = pocket(x, h, LevelData.pocketRadius);
	}

	/**
	 * Corners are kept in the order given; each face lists them in a turn around its edge.
	 */
	private static TableFace quad(final int x0, final int y0, final int z0, final int x1, final int y1, final int z1, final int x2, final int y2,
			final int z2, final int x3, final int y3, final int z3, final int color) {
		return new TableFace(new int[] { x0, x1, x2, x3 }, new int[] { y0, y1, y2, y3 }, new int[] { z0, z1, z2, z3 }, color);
	}

	/** An octagon of the given radius around a pocket, on the plane of the rail tops. */
	private static TableFace pocket(final int x, final int y, final int radius) {
		final int[] xs = new int[8];
		final int[] ys = new int[8];
		final int[] zs = new int[8];
		// 181 / 256 is about 0.707, the diagonal of a unit circle; radius 8 gives d = 5.
		final int d = radius * 181 >> 8;
		final int[] dx = { radius, d, 0, -d, -radius, -d, 0, d };
		final int[] dy = { 0, d, radius, d, 0, -d, -radius, -d };
		for (int i = 0; i < 8; ++i) {
			xs[i] = x + dx[i];
			ys[i] = y + dy[i];
			zs[i] = TOP;
		}
		return new TableFace(xs, ys, zs, POCKET);
	}
}
