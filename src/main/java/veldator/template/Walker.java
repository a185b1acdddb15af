/*
 * An Actor that loops along a set path from its start at (-40, 144). After 3000 ms idle, it moves
 * vertically to the player's y plus a random -10..10. It then either jumps out and is stunned
 * before resetting, or slips off the left edge, rises in from the left at 16 until x passes 192,
 * and falls back at -16 until x is below -40, where it resets. launch is the hit reaction: it
 * removes durationsC[1] from life, which starts at durationsC[0], and isFinished reports life at
 * or below 0.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.graphics.SpriteSheet;

public final class Walker extends Actor {
	/**
	 * Lane chosen by enterChase; case 5 stops moving once this lane is reached or passed.
	 */
	private int targetY;
	/**
	 * Holds the damage amount shown in launch's float text.
	 */
	private int moveSpeed;
	/**
	 * Start time of the 3000 ms idle wait in state 0.
	 */
	private long lastTick;

	public Walker(final SpriteSheet sp, final long now) {
		this.sheet = sp;
		this.setX(-40);
		this.setY(144);
		this.reset(now);
		this.typeId = -100;
		this.life = GameConfig.durationsC[0];
	}

	private void reset(final long now) {
		this.clearAction();
		this.state = 0;
		this.animId = 1;
		this.frame = 0;
		this.looping = true;
		this.stateStart = now;
		this.setSpeedX(0);
		this.setSpeedY(0);
		this.setAccelX(0);
		this.setAccelY(0);
		this.refreshSprite();
		this.lastTick = now;
	}

	public final void launch(final long now) {
		this.clearAction();
		this.moveSpeed = 0;
		this.life -= GameConfig.durationsC[1];
		this.moveSpeed = GameConfig.durationsC[1];
		this.state = 4;
		this.animId = 2;
		this.frame = 0;
		this.looping = false;
		this.stateStart = now;
		this.sheet.setFrame(1);
		this.stateStart = now;
		// The text sits 20 pixels left of the horizontal centre, and above y by half the drawn
		// height plus one digit-cell height.
		this.showFloatText(this.moveSpeed, this.getX() + this.getDrawW(now) / 2 - 20, this.getY() - this.getDrawH(now) / 2 - GameScene2.enemyLifeNumSprite.getHeight(GameScene2.enemyLifeNumSprite.getCellValue(0, now, true)), now, null);
	}

	public final boolean isFinished() {
		return this.life <= 0;
	}

	private void enterRise(final long now, final int dx) {
		this.clearAction();
		this.state = 2;
		this.animId = 0;
		this.frame = 0;
		this.looping = true;
		this.stateStart = now;
		this.setSpeedX(dx);
		this.setSpeedY(0);
		this.setAccelX(0);
		this.setAccelY(0);
		this.refreshSprite();
	}

	private void enterFall(final long now, final int dx) {
		this.clearAction();
		this.state = 9;
		this.animId = 0;
		this.frame = 0;
		this.looping = true;
		this.stateStart = now;
		this.setSpeedX(dx);
		this.setSpeedY(0);
		this.setAccelX(0);
		this.setAccelY(0);
		this.refreshSprite();
	}

	private void enterLand(final long now, final int dx) {
		this.clearAction();
		this.state = 10;
		this.animId = 0;
		this.frame = 0;
		this.looping = true;
		this.stateStart = now;
		this.setSpeedX(dx);
		this.setSpeedY(0);
		this.setAccelX(0);
		this.setAccelY(0);
		this.refreshSprite();
	}

	private void enterChase(final long now, final Actor target) {
		this.clearAction();
		this.state = 5;
		this.animId = 1;
		this.frame = 0;
		this.looping = true;
		this.stateStart = now;
		// Example: player y 150 and a random 5 give 155; from 144 it moves down 6 a step to 150,
		// then 156, which passes 155 and is snapped back in case 5.
		this.targetY = target.getY() + GameScene2.randomRange(-10, 10);
		if (this.getY() < this.targetY) {
			this.facing = 1;
			this.setSpeedY(6);
		} else if (this.getY() > this.targetY) {
			this.facing = 0;
			this.setSpeedY(-6);
		} else {
			// Facing 4 means no vertical move, so case 5 finishes on the next act.
			this.facing = 4;
			this.setSpeedY(0);
		}
		this.setSpeedX(0);
		this.setAccelX(0);
		this.setAccelY(0);
		this.lastTick = now;
		this.refreshSprite();
	}

	private void enterJumpOut(final long now) {
		this.clearAction();
		this.state = 6;
		this.animId = 2;
		this.frame = 0;
		this.looping = false;
		this.stateStart = now;
		this.setSpeedY(0);
		this.setSpeedX(0);
		this.setAccelY(0);
		this.setAccelX(0);
		this.refreshSprite();
	}

	private void enterStun(final long now) {
		this.clearAction();
		this.state = 7;
		this.animId = 3;
		this.frame = 0;
		this.looping = false;
		this.stateStart = now;
		this.setSpeedY(0);
		this.setSpeedX(0);
		this.setAccelY(0);
		this.setAccelX(0);
		this.refreshSprite();
	}

	private void enterHide(final long now) {
		this.clearAction();
		this.state = 8;
		this.animId = 1;
		this.frame = 0;
		this.looping = true;
		this.stateStart = now;
		this.setSpeedY(0);
		this.setSpeedX(-3);
		this.setAccelY(0);
		this.setAccelX(0);
		this.lastTick = now;
		this.refreshSprite();
	}

	public final void act(final long now, final Actor player) {
		this.updateMotion();
		switch (this.state) {
			case 0: {
				if (now - this.lastTick > 3000L) {
					this.enterChase(now, player);
					return;
				}
				break;
			}
			case 2: {
				this.applyMotion();
				if (this.getX() > 192) {
					this.enterFall(now, -16);
					return;
				}
				break;
			}
			case 4: {
				if (-1 == this.frame) {
					this.sheet.setFrame(0);
					// After the hit animation, the state comes from actionMode. A value of 2 sends
					// it back left, falling at -16 if it is right of -40 and otherwise landing at
					// 16; any other value restarts the chase.
					this.state = this.actionMode;
					if (2 != this.state) {
						this.enterChase(now, player);
					}
					if (2 == this.state) {
						if (this.getX() > -40) {
							this.enterFall(now, -16);
							return;
						}
						this.enterLand(now, 16);
					}
				}
				break;
			}
			case 5: {
				this.applyMotion();
				if ((0 == this.facing && this.getY() < this.targetY || 1 == this.facing && this.getY() > this.targetY) || 4 == this.facing) {
					// snap onto the target line, then pick a follow-up at random
					this.setY(this.targetY);
					if (0 == GameScene2.randomRange(0, 1)) {
						this.enterJumpOut(now);
					} else {
						this.enterHide(now);
						return;
					}
				}
				break;
			}
			case 6: {
				if (-1 == this.frame) {
					this.enterStun(now);
					return;
				}
				break;
			}
			case 7: {
				if (-1 == this.frame) {
					this.reset(now);
					return;
				}
				break;
			}
			case 8: {
				this.applyMotion();
				// Rises once its horizontal centre is left of screen x 0.
				if (this.getX() + this.getDrawW(now) / 2 < 0) {
					this.enterRise(now, 16);
					return;
				}
				break;
			}
			case 9: {
				this.applyMotion();
				if (this.getX() < -40) {
					this.reset(now);
					return;
				}
				break;
			}
			case 10: {
				this.applyMotion();
				if (this.getX() > -40) {
					this.reset(now);
					return;
				}
				break;
			}
			default: {
			}
		}
	}

	public final void draw(final Graphics g, final long now, final int camX, final int camY, final int w, final int h) {
		// The clip covers the whole 320 by 240 screen before the actor and its overlay are drawn.
		g.setClip(0, 0, 320, 240);
		super.draw(g, now, camX, camY, w, h);
		this.drawOverlay(g, now, camX, camY, 200L);
	}

	/**
	 * True outside the launch state 4.
	 */
	public final boolean isStatic() {
		return this.state != 4;
	}

	public final boolean isAirborne() {
		return 2 == this.state || 7 == this.state;
	}

	protected final boolean isJumping() {
		return 2 == this.state;
	}
}
