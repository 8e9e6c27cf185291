/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.DirectGraphics, which the 176x208 phones this game was
 * written for carry and which no package registry serves. Only the member that the game calls is
 * here: fillPolygon, done on the plain MIDP Graphics one scan line at a time. The colour's alpha
 * is not blended: the polygon is drawn opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A class here; in Nokia UI, DirectGraphics is an interface the device implements.
 */
public final class DirectGraphics {

	private final Graphics graphics;
	private final int[] crossings = new int[64];

	DirectGraphics(final Graphics graphics) {
		this.graphics = graphics;
	}

	/** Fills the polygon of nPoints corners (even-odd rule) in the colour argbColor. */
	public void fillPolygon(final int[] xPoints, final int xOffset, final int[] yPoints, final int yOffset, final int nPoints, final int argbColor) {
		if (nPoints < 3) {
			return;
		}
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; ++i) {
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		final int clipTop = this.graphics.getClipY();
		top = Math.max(top, clipTop);
		bottom = Math.min(bottom, clipTop + this.graphics.getClipHeight());
		this.graphics.setColor(argbColor & 0xffffff);
		for (int y = top; y < bottom; ++y) {
			// Each edge that spans the middle of this row adds the x where it crosses it.
			int count = 0;
			for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
				final int y0 = yPoints[yOffset + j];
				final int y1 = yPoints[yOffset + i];
				if ((y0 <= y) != (y1 <= y) && count < this.crossings.length) {
					final int x0 = xPoints[xOffset + j];
					final int x1 = xPoints[xOffset + i];
					final int x = x0 + (int) (((long) (x1 - x0) * (2 * (y - y0) + 1)) / (2 * (y1 - y0)));
					int k = count++;
					while (k > 0 && this.crossings[k - 1] > x) {
						this.crossings[k] = this.crossings[k - 1];
						--k;
					}
					this.crossings[k] = x;
				}
			}
			for (int k = 0; k + 1 < count; k += 2) {
				this.graphics.fillRect(this.crossings[k], y, this.crossings[k + 1] - this.crossings[k], 1);
			}
		}
	}
}
