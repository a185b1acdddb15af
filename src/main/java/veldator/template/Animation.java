/*
 * Draws a SpriteSheet animation timed from the first draw call. startTime stays -1 until draw
 * runs; after that, each draw passes the elapsed time to the sheet and keeps the returned frame in
 * currentFrame. isStopped tests currentFrame for -1, and reset rewinds both fields.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.graphics.SpriteSheet;

public final class Animation {
	public SpriteSheet frames;
	public int currentFrame;
	public long startTime;
	public boolean loop;

	public Animation(final SpriteSheet sp) {
		this.frames = sp;
		// -1 means not started; the first draw replaces it with that call's time.
		this.startTime = -1L;
		this.loop = true;
	}

	public final int draw(final Graphics g, final int frame, final long now, final int camX, final int camY, final int placement, final boolean repeat) {
		if (-1L == this.startTime) {
			this.startTime = now;
		}
		this.currentFrame = this.frames.drawFrame(g, frame, now - this.startTime, camX, camY, placement, repeat);
		return this.currentFrame;
	}

	public final int drawFrame(final Graphics g, final int frame, final long now, final int camX, final int camY, final int placement, final boolean repeat) {
		return this.draw(g, frame, now, camX, camY, placement, repeat);
	}

	public final int draw(final Graphics g, final int frame, final long now, final int camX, final int camY, final int placement) {
		// repeat falls back to the loop field, which is true unless a caller changes it.
		return this.draw(g, frame, now, camX, camY, placement, this.loop);
	}

	public final void reset() {
		this.startTime = -1L;
		this.currentFrame = 0;
	}

	public final int getFrameWidth(final int frame, final long now, final boolean repeat) {
		// Uses startTime as it is, so before the first draw the elapsed time is now + 1.
		return this.frames.getWidth(this.frames.getCellValue(frame, now - this.startTime, repeat));
	}

	public final int getFrameHeight(final int frame, final long now, final boolean repeat) {
		return this.frames.getHeight(this.frames.getCellValue(frame, now - this.startTime, repeat));
	}

	public final short[] getFrameBox(final long now, final int kind, final boolean repeat) {
		return this.frames.cellBoundsB[this.frames.getCellValue(kind, now - this.startTime, repeat)];
	}

	public final boolean isStopped() {
		return -1 == this.currentFrame;
	}
}
