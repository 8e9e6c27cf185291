package ObneTia;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/*
 * GameCanvasBase - the full-screen canvas under PoolGame: screen state, the system font, the
 * text helpers and the keys.
 *
 * keyState bits: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 cancel spin and power (9),
 * 0x40 push-out (7), 0x100 left soft key, 0x200 right soft key; keypad 1 and 3 give 1|4 and
 * 1|8, the fine-aim keys. keyPressed is 1 while a press waits to be read.
 */
public abstract class GameCanvasBase extends Canvas implements Runnable {

	/** A press is kept at least this long, so a tap between two frames is still read once. */
	private static final long MIN_HOLD = 70L;

	/**
	 * Static, so the state is shared by every canvas. It is written under the releaseTimer lock.
	 */
	public static int keyPressed;
	public static int keyState;
	/** The bits of the keys held down now. */
	private static int heldBits;
	private static long pressTime;
	private static final Timer releaseTimer = new Timer();

	public int screen;
	public int width;
	public int height;
	public String[] texts;
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public int lineHeight = font.getHeight();
	public int textOffsetY;
	public int textPad;
	/** The loop thread; run() goes on while it is this one. */
	public Thread gameThread;
	public DirectGraphics buffer;
	/** The step of the start-up sequence the game is on. */
	public int step;

	/**
	 * Asks the canvas each time rather than reading the height field.
	 */
	public final int screenHeight() {
		return getHeight();
	}

	public final void setStep(final int step) {
		this.step = step;
	}

	/** Text in the system font, centred across the screen. */
	public final void drawText(final Graphics g, final String text, final int y, final int colour) {
		g.setFont(this.font);
		g.setColor(colour);
		g.drawString(text, this.width / 2, y + this.textOffsetY, Graphics.TOP | Graphics.HCENTER);
	}

	public final void drawLabel(final Graphics g, final String text, final int x, final int y, final int colour) {
		this.drawString(g, text, x, y, colour);
	}

	/** Text in the system font from its top-left corner: the soft-key labels. */
	public final void drawString(final Graphics g, final String text, final int x, final int y, final int colour) {
		g.setFont(this.font);
		g.setColor(colour);
		g.drawString(text, x + this.textPad, y + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
	}

	/** The frame is drawn on the whole screen. */
	public final void beginFrame(final Graphics g) {
		g.setClip(0, 0, this.width, this.height);
	}

	/** Leaves the graphics untranslated and unclipped for whatever draws next. */
	public final void endFrame(final Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, this.width, this.height);
	}

	/** Text drawn over the screen from here on, and measured by g.getFont(), uses the system font. */
	public final void drawOverlay(final Graphics g) {
		g.setFont(this.font);
	}

	/** Takes the Nokia direct graphics of this frame, on which the solid table is filled. */
	public final void prepareFrame(final Graphics g) {
		this.buffer = DirectUtils.getDirectGraphics(g);
	}

	private int bitFor(final int keyCode) {
		// Soft keys are matched by raw code before game actions are looked up.
		if (keyCode == -6) {
			return 0x100;
		}
		if (keyCode == -7) {
			return 0x200;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 0x10;
			case GAME_A:
				return 1 | 4;
			case GAME_B:
				return 1 | 8;
			case GAME_C:
				return 0x40;
			case GAME_D:
				return 0x20;
			default:
				return 0;
		}
	}

	protected final void keyPressed(final int keyCode) {
		final int bit = this.bitFor(keyCode);
		// Keys with no bit are ignored on press, so they neither set keyPressed nor restart the
		// hold time.
		if (bit != 0) {
			synchronized (releaseTimer) {
				heldBits |= bit;
				keyState = heldBits;
				keyPressed = 1;
				// Read by keyReleased to hold a short tap for MIN_HOLD.
				pressTime = System.currentTimeMillis();
			}
		}
	}

	protected final void keyReleased(final int keyCode) {
		final int bit = this.bitFor(keyCode);
		synchronized (releaseTimer) {
			heldBits &= ~bit;
		}
		// For example, pressed at 1000 and released at 1030: wait is 40, so the release runs at
		// 1070.
		final long wait = pressTime + MIN_HOLD - System.currentTimeMillis();
		if (wait > 0L) {
			// The release runs later on the timer thread, so keyState still shows the key to the
			// next frame that reads it.
			releaseTimer.schedule(new TimerTask() {
				public void run() {
					release();
				}
			}, wait);
		} else {
			release();
		}
	}

	/** The keys still held are the state; with none held, no press waits. */
	private static void release() {
		synchronized (releaseTimer) {
			// Bits of keys pressed meanwhile stay set, and keyPressed is cleared only once nothing
			// is held.
			keyState = heldBits;
			if (heldBits == 0) {
				keyPressed = 0;
			}
		}
	}
}
