package ObneTia;

/*
 * Camera3D - the eye and its axes, all unit length 256. depthAxis points from the target back
 * toward the eye, sideAxis to the right of the screen and downAxis down the screen; z is
 * negative upward, so the world's up is (0, 0, -256).
 */
public final class Camera3D {

	public Vector2 eye = new Vector2();
	public Vector2 depthAxis = new Vector2();
	public Vector2 sideAxis = new Vector2();
	public Vector2 downAxis = new Vector2();
	/** Scratch for Vector2.project. */
	Vector2 offset = new Vector2();

	/**
	 * The eye and the target must differ; otherwise depthAxis stays zero after normalize and the
	 * view has no direction.
	 */
	public final void setView(final Vector2 eye, final Vector2 target) {
		this.eye.set(eye);
		this.depthAxis.subtract(eye, target);
		this.depthAxis.normalize();
		// Right is the view direction crossed with up; looking straight down it has no length,
		// and the screen's right is then taken along -y, as from an eye a little toward +x.
		this.sideAxis.set(this.depthAxis.y, -this.depthAxis.x, 0);
		if (this.sideAxis.x == 0 && this.sideAxis.y == 0) {
			this.sideAxis.y = -256;
		}
		this.sideAxis.normalize();
		final Vector2 s = this.sideAxis;
		final Vector2 d = this.depthAxis;
		// downAxis is sideAxis crossed with depthAxis. Each product of two 256-long parts is
		// scaled by 65536, so >> 8 brings it back to 256.
		this.downAxis.set(s.y * d.z - s.z * d.y >> 8, s.z * d.x - s.x * d.z >> 8, s.x * d.y - s.y * d.x >> 8);
	}
}
