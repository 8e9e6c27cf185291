package ObneTia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * PoolMIDlet - the MIDlet that the jad names: it shows the game full screen and runs its loop.
 */
public final class PoolMIDlet extends MIDlet {

	private PoolGame game;

	protected void startApp() {
		// startApp can run again after a pause; the check builds the game and starts its thread
		// only once.
		if (this.game == null) {
			this.game = new PoolGame(this);
			this.game.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(this.game);
			this.game.initialize();
			this.game.gameThread = new Thread(this.game);
			this.game.gameThread.start();
		}
	}

	protected void pauseApp() {
	}

	/** Ends the game loop. */
	protected void destroyApp(final boolean unconditional) {
		if (this.game != null) {
			// run() ends at its next check, since the loop thread is no longer gameThread.
			this.game.gameThread = null;
		}
	}

	/** Called by PoolGame when quit is chosen. */
	public final void exit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
