/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.DirectUtils (see DirectGraphics): only
 * getDirectGraphics, which wraps the MIDP Graphics that the game draws its frame on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics(graphics);
	}
}
