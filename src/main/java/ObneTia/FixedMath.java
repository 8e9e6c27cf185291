package ObneTia;

/*
 * FixedMath - fixed-point trigonometry. Angles run 2048 units to a full turn (512 to a right
 * angle), so one unit, the fine-aim step, is about 0.18 degrees. Results are scaled by
 * 1 << precision.
 */
public final class FixedMath {

	/** sin of 0 to 512 units, scaled by 65536. */
	private static final int[] quarter = new int[513];
	private static int precision = 8;

	/**
	 * Global: every later sin and cos call uses this shift.
	 */
	public static void setPrecision(final int shift) {
		FixedMath.precision = shift;
	}

	public static int sin(final int angle) {
		// The second half turn is the first negated, so sin(-a) is exactly -sin(a).
		final int a = angle & 1023;
		// With precision 8, sin(512) = 65536 >> 8 = 256.
		final int value = quarter[a <= 512 ? a : 1024 - a] >> (16 - FixedMath.precision);
		return (angle & 1024) == 0 ? value : -value;
	}

	public static int cos(final int angle) {
		return sin(angle + 512);
	}

	public static int abs(final int value) {
		return value < 0 ? -value : value;
	}

	static {
		for (int i = 0; i <= 512; ++i) {
			// The + 0.5 rounds to nearest, so quarter[512] is exactly 65536.
			quarter[i] = (int) (Math.sin(i * Math.PI / 1024.0) * 65536.0 + 0.5);
		}
	}
}
