/*
 * A boss Enemy driven by act, which does nothing unless the player overlaps it. It waits, chases
 * the player with steps that grow as life drops, turns or winds up when near or level with them,
 * and returns to waiting. enterDie leads through recover into idle state 10, where it stays hidden
 * until every attached child is in state 9, then plays a finish animation and waits again. goDie
 * ends in state 9 with the music stopped.
 */
package veldator.template;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.graphics.SpriteSheet;
import z.veldator.j2me.util.MusicPlayer;

public final class Spawner
	extends Enemy {
	/**
	 * Makes isDefeated report true only on its first call.
	 */
	private boolean finished;
	private Vector children;
	/**
	 * Milliseconds that state 0 waits before goPrepare: 2000 after a turn or windup, 0 after the
	 * finish animation.
	 */
	private long lastActionTime;
	protected int moveStepX;
	protected int moveStepY;

	public Spawner() {
	}

	public Spawner(final SpriteSheet sp, final int type) {
		this.sheet = sp;
		this.typeId = type;
		this.facing = 2;
		this.lastActionTime = 0L;
		this.moveStepX = 2;
		this.moveStepY = 2;
		this.finished = false;
		this.life = GameConfig.scoresA[0];
		this.children = new Vector();
	}

	public final void attach(final Actor actor) {
		this.children.addElement(actor);
	}

	private void beginAction(final long now, final long wait) {
		this.stateStart = now;
		this.lastActionTime = wait;
		this.setState(0, 0, 0, true, now, 0, 0, 0, 0);
	}

	public final boolean isAttackActive() {
		return 3 == this.state || 4 == this.state;
	}

	/**
	 * The first call marks every child removed and returns true; later calls return false.
	 */
	public final boolean isDefeated() {
		if (this.finished) {
			return false;
		}
		this.finished = true;
		for (int i = 0; i < this.children.size(); ++i) {
			((Actor)this.children.elementAt(i)).removed = true;
		}
		return this.finished;
	}

	public final void enterSpecial(final long now) {
		this.setState(5, 0, 0, true, now, 0, 0, 0, 0);
		// Sheet frame 1 shows for 1000 ms; act then sets frame 0 and goes back to chasing.
		this.sheet.setFrame(1);
		this.stateStart = now;
		this.showFloatText(this.reach, this.getX(), this.getDrawY(now) - GameScene2.enemyLifeNumSprite.getHeight(GameScene2.enemyLifeNumSprite.getCellValue(0, now, true)), now, null);
	}

	public final void goPrepare(final long now) {
		// Example: with scoresA[0] at 200, life under 80 gives steps of 8, 80 to 119 gives 4, and
		// 120 or more leaves the steps as they are.
		this.setState(2, 1, 0, true, now, 0, 0, 0, 0);
		// speed up as life drops below 60% and again below 40%
		if (this.life < 40 * GameConfig.scoresA[0] / 100) {
			this.moveStepX = (this.moveStepY = 8);
		}
		else {
			if (this.life >= 60 * GameConfig.scoresA[0] / 100) {
				return;
			}
			this.moveStepX = (this.moveStepY = 4);
		}
	}

	/**
	 * Moves toward the target on each axis unless within offX or offY of it. Once near, it turns
	 * (state 3); if level on y but farther than offX, it winds up (state 4). act passes 80 and 3.
	 */
	private void chase(final Actor target, final long now, final int offX, final int offY) {
		this.faceTarget(target);
		if (Math.abs(this.getX() - target.getX()) < offX) {
			this.setSpeedX(0);
		}
		else if (this.getX() > target.getX()) {
			this.setSpeedX(-this.moveStepX);
		}
		else if (this.getX() < target.getX()) {
			this.setSpeedX(this.moveStepX);
		}
		if (Math.abs(this.getY() - target.getY()) < offY) {
			this.setSpeedY(0);
		}
		else if (this.getY() > target.getY()) {
			this.setSpeedY(-this.moveStepY);
		}
		else if (this.getY() < target.getY()) {
			this.setSpeedY(this.moveStepX);
		}
		if (this.isNear(target, offX, offY)) {
			this.setSpeedX(0);
			this.setSpeedY(0);
			this.enterTurn(now);
		}
		else if (Math.abs(this.getY() - target.getY()) < offY && Math.abs(this.getX() - target.getX()) > offX) {
			this.enterWindup(now);
		}
		this.applyMotion();
	}

	public final boolean isInLane(final int playerY) {
		return this.state != 5 && this.state != 6 && this.state != 7 && this.state != 8 && this.state != 99 && this.state != 10 && 3 != this.state && this.state != 9 && Math.abs(playerY - this.getY()) < 10;
	}

	public final void goDie(final long now) {
		this.setState(6, 7, 0, false, now, 0, 0, 0, 0);
	}

	private void enterTurn(final long now) {
		this.setState(3, 3, 0, false, now, 0, 0, 0, 0);
	}

	private void enterWindup(final long now) {
		this.setState(4, 2, 0, false, now, 0, 0, 0, 0);
	}

	private void enterRecover(final long now) {
		this.setState(8, 5, 0, false, now, 0, 0, 0, 0);
	}

	private void enterFinish(final long now) {
		this.setState(99, 6, 0, false, now, 0, 0, 0, 0);
	}

	private void enterIdle(final long now) {
		this.setState(10, 0, 0, false, now, 0, 0, 0, 0);
	}

	public final void enterDie(final long now) {
		this.setState(7, 4, 0, false, now, 0, 0, 0, 0);
	}

	public final void act(final long now, final Actor player, final int ex, final int ey, final int ew, final int eh, final GameScene2 scene) {
		if (!this.isHitBy(player, now)) {
			return;
		}
		switch (this.state) {
			case 0: {
				// No break: after the wait check, state 0 also runs the state 4 test on frame.
				if (now - this.stateStart > this.lastActionTime) {
					this.goPrepare(now);
				}
			}
			case 4: {
				if (-1 == this.frame) {
					this.beginAction(now, 2000L);
					break;
				}
				break;
			}
			case 3: {
				if (-1 == this.frame) {
					this.beginAction(now, 2000L);
					break;
				}
				break;
			}
			case 5: {
				if (now - this.stateStart > 1000L) {
					this.sheet.setFrame(0);
					this.goPrepare(now);
					break;
				}
				break;
			}
			case 6: {
				if (-1 == this.frame) {
					MusicPlayer.getInstance().stop();
					this.state = 9;
					break;
				}
				break;
			}
			case 7: {
				if (-1 == this.frame) {
					this.enterRecover(now);
					break;
				}
				break;
			}
			case 8: {
				if (-1 == this.frame) {
					this.enterIdle(now);
					break;
				}
				break;
			}
			case 10: {
				boolean allDead = true;
				// With no children, allDead stays true and the finish starts at once.
				for (int i = 0; i < this.children.size(); ++i) {
					final Enemy child = (Enemy)this.children.elementAt(i);
					if (child.state != 9) {
						allDead = false;
					}
				}
				if (allDead) {
					this.enterFinish(now);
					break;
				}
				break;
			}
			case 2: {
				this.chase(player, now, 80, 3);
				break;
			}
			case 99: {
				if (-1 == this.frame) {
					this.beginAction(now, 0L);
					break;
				}
				break;
			}
		}
		this.updateMotion();
	}

	public final void draw(final Graphics g, final long now, final int camX, final int camY, final int w, final int h) {
		if (this.state == 10 || this.state == 9) {
			return;
		}
		g.setClip(0, 0, 320, 240);
		this.frame = this.sheet.drawFrame(g, this.animId, now - this.stateStart, this.getX() - camX, this.getY() - camY, this.flipFlags, this.looping);
		this.drawOverlay(g, now, camX, camY, 200L);
	}
}
