/*
 * One Actor class whose behaviour is picked by typeId. tick sets each type's starting state and
 * copies its settings out of params, act sends every later frame to that type's update method, and
 * draw decides how, or whether, the type is painted. The update methods step through integer
 * states and change shared level data in GameScene2 and TileMap, such as the scroll range,
 * checkpoint index and tile types. Enemies in state 9 count as dead in every clearance check.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.graphics.SpriteSheet;

public final class Pickup extends Actor {
	private int offsetX;
	private int width;
	/**
	 * Scroll range from before a type 87 arena narrowed it: savedX keeps worldX and savedY keeps
	 * worldWidth, and both are restored once the arena is cleared.
	 */
	private int savedX;
	private int savedY;
	private int bonusHealth;
	private int bonusEnergy;
	private int bonusAmmo;
	/**
	 * For types 42 and 79, the id in effectObjects of the Pickup that is set to state 16 when this
	 * block breaks.
	 */
	public int partnerId;
	/**
	 * For type 1, copied into checkpointIndex on touch; -1 ends the level instead.
	 */
	public int selectedSlot;

	public Pickup(final SpriteSheet sp, final int type) {
		this.typeId = type;
		this.sheet = sp;
	}

	/**
	 * act switches on the states set here, so tick must run first; types not listed keep their
	 * state.
	 */
	public final void tick(final long now) {
		switch (this.typeId) {
			case 34:
			case 35: {
				if (this.animId == 0) {
					this.state = 10;
					return;
				}
				this.state = 11;
				return;
			}
			case 101: {
				if (this.params[0] == 0) {
					this.state = 16;
				} else {
					this.state = 15;
				}
				this.bonusHealth = this.params[1];
				this.bonusEnergy = this.params[2];
				this.bonusAmmo = this.params[3];
				return;
			}
			case 1: {
				this.state = 21;
				GameScene2.worldWidth = this.params[0];
				this.selectedSlot = this.params[1];
				return;
			}
			case 87: {
				this.state = 12;
				this.offsetX = this.params[6];
				this.width = this.params[7];
				return;
			}
			case 58: {
				this.state = 19;
				return;
			}
			case 42:
			case 79: {
				this.life = 1;
				this.partnerId = this.params[0];
				return;
			}
			case 88:
			case 46: {
				this.state = 0;
				this.frame = 0;
				this.looping = true;
				this.stateStart = now;
				return;
			}
			default:
		}
	}

	/**
	 * Type 101 is handled only by tryCollect, and type 46 has no case here, so it only draws.
	 */
	public final void act(final long time, final Actor other) {
		switch (this.typeId) {
			case 34:
			case 35: {
				this.updateEquip(time, other);
				return;
			}
			case 101: {
				return;
			}
			case 1: {
				this.updateSelect(time, other);
				return;
			}
			case 87: {
				this.updateCarry(time, other);
				return;
			}
			case 58: {
				this.updateWait(time, other);
				return;
			}
			case 42:
			case 79: {
				this.updateBreak(time);
				return;
			}
			case 88: {
				this.updateWalk(time);
				return;
			}
			default:
		}
	}

	private void updateEquip(final long now, final Actor user) {
		switch (this.state) {
			case 10: {
				this.checkClear();
				return;
			}
			case 11: {
				final PlayerActor p = (PlayerActor)user;
				// Casts user to PlayerActor; the user's position must also lie inside this body
				// box, and the user's state must not be 18.
				if ((GameScene2.lastKeyCode == 5 || GameScene2.lastKeyCode == 50) && !p.transformed && this.isTouching(user, now) && user.state != 18) {
					p.resetLayer();
					final Actor target = GameScene2.findById(GameCanvas.gameLevel.effectObjects, this.params[0]);
					p.startInteract(now, target);
				}
				break;
			}
			default: {
			}
		}
	}

	/**
	 * Type 1 trigger: state 21 waits for a touch, 22 ends the level when the slot is -1, and 23
	 * has no case, so endLevel runs once.
	 */
	private void updateSelect(final long now, final Actor hero) {
		switch (this.state) {
			case 21: {
				if (this.isHitBy(hero, now)) {
					if (GameScene2.levelIndex == 0 || GameScene2.levelIndex == 3 || GameScene2.levelIndex == 4 || GameScene2.levelIndex == 5) {
						// on these levels every visible enemy has to be dead first
						for (int i = 0; i < GameCanvas.gameLevel.visibleObjects.size(); ++i) {
							Actor obj;
							if ((obj = (Actor)GameCanvas.gameLevel.visibleObjects.elementAt(i)).visible) {
								if (((Enemy)obj).state != 9) {
									return;
								}
							}
						}
					}
					GameScene2.checkpointIndex = this.selectedSlot;
					if (GameScene2.checkpointIndex != -1) {
						GameCanvas.gameLevel.checkpointX = GameScene2.cameraX;
						GameCanvas.gameLevel.checkpointY = GameScene2.cameraY;
					}
					this.state = 22;
					return;
				}
				return;
			}
			case 22: {
				if (GameScene2.checkpointIndex == -1) {
					GameScene2.endLevel(GameCanvas.instance);
					this.state = 23;
					return;
				}
				return;
			}
			default: {
			}
		}
	}

	/**
	 * Type 58: on touch it plays animation 1 and moves right at 6 until its drawn box leaves the
	 * camera rectangle grown by 160 wide and 120 high, then stops in state 18, which draw skips.
	 */
	private void updateWait(final long now, final Actor traveller) {
		switch (this.state) {
			case 19: {
				if (this.isHitBy(traveller, now)) {
					this.playAnimation(1, true, now);
					this.setSpeedX(6);
					this.state = 20;
					return;
				}
				return;
			}
			case 20: {
				this.applyMotion();
				if (!GameScene2.rectsIntersect(GameScene2.cameraX, GameScene2.cameraY, GameScene2.viewWidth + 160, GameScene2.viewHeight + 120, this.getDrawX(now), this.getDrawY(now), this.getDrawW(now), this.getDrawH(now))) {
					this.setSpeedX(0);
					this.state = 18;
					return;
				}
				return;
			}
			default: {
			}
		}
	}

	private void updateWalk(final long now) {
		switch (this.state) {
			case 3: {
				if (-1 == this.frame) {
					this.startAttack(now);
				}
				break;
			}
		}
	}

	/**
	 * Types 42 and 79: the wake animation ends in die, a looping animation 0 in state 0; for type
	 * 42 the startAttack animation (state 4) ends by freeing its tiles and revealing its partner.
	 */
	private void updateBreak(final long now) {
		switch (this.state) {
			case 3: {
				if (-1 == this.frame) {
					this.die(now);
					break;
				}
				break;
			}
			case 4: {
				if (-1 == this.frame && 42 == this.typeId) {
					this.state = 9;
					// clear the three tiles the block occupies
					TileMap.tileTypes[this.getX() / TileMap.tileWidth + this.getY() / TileMap.tileHeight * TileMap.mapCols - 1] = 0;
					TileMap.tileTypes[this.getX() / TileMap.tileWidth + this.getY() / TileMap.tileHeight * TileMap.mapCols + 1] = 0;
					TileMap.tileTypes[this.getX() / TileMap.tileWidth + this.getY() / TileMap.tileHeight * TileMap.mapCols] = 0;
					final Pickup partner = (Pickup)GameScene2.findById(GameCanvas.gameLevel.effectObjects, this.partnerId);
					// In state 16 a type 101 partner is drawn and can be collected.
					partner.state = 16;
					break;
				}
				break;
			}
			case 0: {
			}
			default: {
			}
		}
	}

	/**
	 * Type 87 arena: state 12 narrows the scroll range on touch, 13 waits for the listed enemies,
	 * and 14 shows its image until it scrolls out of view or the carrier touches a live object,
	 * then 15.
	 */
	private void updateCarry(final long now, final Actor carrier) {
		switch (this.state) {
			case 12: {
				if (this.isHitBy(carrier, now)) {
					// narrow the scroll range to the arena, remembering the old one
					this.savedX = GameScene2.worldX;
					this.savedY = GameScene2.worldWidth;
					GameScene2.worldX = carrier.getX() - this.offsetX;
					if (GameScene2.worldX < 0) {
						GameScene2.worldX = 0;
					}
					// Example: an old range of worldX 0 and width 1000, with carrier x 900,
					// offsetX 100 and width 150, gives worldX 800 and width 250; being under 320,
					// the width becomes 320 and worldX moves back to 680, so the range ends at the
					// old edge 1000.
					GameScene2.worldWidth = this.offsetX + this.width;
					if (GameScene2.levelIndex == 4 && this.getX() == 2562) {
						GameScene2.worldX = 2718 - (320 > GameScene2.worldWidth ? 320 : GameScene2.worldWidth);
					}
					if (GameScene2.worldWidth < 320) {
						if (GameScene2.worldX + 320 > this.savedX + this.savedY) {
							GameScene2.worldX = this.savedX + this.savedY - 320;
						}
						GameScene2.worldWidth = 320;
					}
					this.state = 13;
					return;
				}
				break;
			}
			case 13: {
				// With params[0] at -1 the arena never clears; otherwise params[0..5] hold enemy
				// ids, with -1 for an empty slot.
				if (this.params[0] == -1) {
					return;
				}
				for (int i = 0; i < 6; ++i) {
					if (this.params[i] != -1) {
						final Enemy enemy = (Enemy)GameScene2.findById(GameCanvas.gameLevel.sceneObjects, this.params[i]);
						if (enemy.state != 9) {
							this.state = 13;
							return;
						}
					}
				}
				this.state = 14;
				GameScene2.worldX = this.savedX;
				GameScene2.worldWidth = this.savedY;
				break;
			}
			case 14: {
				if (!GameScene2.rectsIntersect(GameScene2.cameraX, GameScene2.cameraY, GameScene2.viewWidth, GameScene2.viewHeight, this.getDrawX(now), this.getDrawY(now), this.getDrawW(now), this.getDrawH(now))) {
					this.state = 15;
				}
				for (int i = 0; i < GameCanvas.gameLevel.visibleObjects.size(); ++i) {
					final Actor obj = (Actor)GameCanvas.gameLevel.visibleObjects.elementAt(i);
					if (obj.visible && obj.isHitBy(carrier, now) && obj.state != 9) {
						this.state = 15;
					}
				}
				break;
			}
		}
	}

	/**
	 * Types 34 and 35: a params[0] of -1 keeps state 10 for good; otherwise every id from
	 * params[4] on that is not -1 must name an enemy in state 9 before animation 1 and state 11
	 * turn on.
	 */
	private void checkClear() {
		if (this.params[0] == -1) {
			return;
		}
		int i = 4;
		while (i < this.params.length) {
			if (this.params[i] != -1) {
				final Enemy enemy = (Enemy)GameScene2.findById(GameCanvas.gameLevel.sceneObjects, this.params[i]);
				if (enemy.state != 9) {
					this.state = 10;
					return;
				}
			}
			++i;
		}
		this.animId = 1;
		this.state = 11;
	}

	public final void reset() {
		this.clearAction();
		this.state = 1;
	}

	public final void startAttack(final long now) {
		this.clearAction();
		this.state = 4;
		this.animId = 2;
		this.frame = 0;
		this.looping = false;
		this.stateStart = now;
	}

	private void die(final long now) {
		this.clearAction();
		this.state = 0;
		switch (this.typeId) {
			case 42:
			case 79: {
				this.animId = 0;
				break;
			}
		}
		this.frame = 0;
		this.looping = true;
		this.stateStart = now;
	}

	public final void wake(final long now) {
		this.clearAction();
		this.state = 3;
		switch (this.typeId) {
			case 88: {
				this.animId = 1;
				break;
			}
			case 42:
			case 79: {
				this.animId = 1;
				break;
			}
		}
		this.frame = 0;
		this.looping = false;
		this.stateStart = now;
	}

	private boolean isTouching(final Actor user, final long now) {
		final short[] bounds = this.getBodyBox(now);
		return user.getX() > bounds[0] + this.getX() && user.getX() < bounds[0] + this.getX() + bounds[2] && user.getY() > bounds[1] + this.getY() && user.getY() < bounds[1] + this.getY() + bounds[3] && this.params[0] != -1;
	}

	/**
	 * Types 67 and 1 are never drawn, 101 only in state 16, 4 only as its shadow frame, and 87
	 * only in state 14 at a fixed screen spot; 46, 58 and the default case skip set states.
	 */
	public final void draw(final Graphics g, final long now, final int camX, final int camY, final int w, final int h) {
		switch (this.typeId) {
			case 67: {
				return;
			}
			case 1: {
				return;
			}
			case 34:
			case 35: {
				super.draw(g, now, camX, camY, w, h);
				if (this.state == 11) {
					// The clip is reset to the full 320 by 240 screen before the arrow is drawn;
					// type 34's arrow sits 80 pixels higher.
					g.setClip(0, 0, 320, 240);
					if (35 == this.typeId) {
						GameScene2.arrowSprite.drawFrame(g, 0, now, this.getX() - camX, this.getY() - camY, 0, true);
					} else {
						GameScene2.arrowSprite.drawFrame(g, 0, now, this.getX() - camX, this.getY() - camY - 80, 0, true);
					}
				}
				return;
			}
			case 101: {
				if (this.state == 16) {
					super.draw(g, now, camX, camY, w, h);
				}
				return;
			}
			case 4: {
				this.paintShadow(g, now, camX, camY);
				return;
			}
			case 46: {
				if (1 == this.state || this.state == 9) {
					return;
				}
				break;
			}
			case 58: {
				if (this.state == 18) {
					return;
				}
				break;
			}
			case 87: {
				if (this.state == 14 && GameScene2.sceneState != 5) {
					this.frame = this.sheet.drawFrame(g, this.animId, now - this.stateStart, 201, 106, this.flipFlags, this.looping);
				}
				return;
			}
			default: {
				if (this.state == 9) {
					return;
				}
				break;
			}
		}
		super.draw(g, now, camX, camY, w, h);
	}

	private void paintShadow(final Graphics g, final long now, final int camX, final int camY) {
		this.sheet.drawFrame(g, 0, now, this.getX() - camX, this.getY() - camY, 0, true);
	}

	/**
	 * Only a type 101 pickup in state 16 within 10 pixels of the player on y pays out, then goes
	 * to state 17 so it pays once. When health and energy are both positive, only the health
	 * amount is shown. Example: health 20, energy 0 and ammo 5 add 20 life with text 118 and
	 * absorb 5 items with text 121.
	 */
	public final boolean tryCollect(final PlayerActor player, final long now) {
		if (this.state == 16 && this.typeId == 101) {
			if (Math.abs(player.getY() - this.getY()) < 10) {
				if (this.bonusHealth > 0 && this.bonusEnergy > 0) {
					player.life += this.bonusHealth;
					PlayerActor.energy += this.bonusEnergy;
					player.showFloatText(this.bonusHealth, player.getX(), player.getDrawY(0L) - GameScene2.enemyLifeNumSprite.getHeight(GameScene2.enemyLifeNumSprite.getCellValue(0, 0L, true)), now, GameCanvas.textTable[120]);
				}
				if (this.bonusHealth > 0 && this.bonusEnergy <= 0) {
					player.life += this.bonusHealth;
					player.showFloatText(this.bonusHealth, player.getX(), player.getDrawY(0L) - GameScene2.enemyLifeNumSprite.getHeight(GameScene2.enemyLifeNumSprite.getCellValue(0, 0L, true)), now, GameCanvas.textTable[118]);
				}
				if (this.bonusEnergy > 0 && this.bonusHealth <= 0) {
					PlayerActor.energy += this.bonusEnergy;
					player.showFloatText(this.bonusEnergy, player.getX(), player.getDrawY(0L) - GameScene2.enemyLifeNumSprite.getHeight(GameScene2.enemyLifeNumSprite.getCellValue(0, 0L, true)), now, GameCanvas.textTable[119]);
				}
				if (this.bonusAmmo > 0) {
					player.absorbItemsLimited(GameScene2.particlePool, this.bonusAmmo);
					player.showFloatText(this.bonusAmmo, player.getX(), player.getDrawY(0L) - GameScene2.enemyLifeNumSprite.getHeight(GameScene2.enemyLifeNumSprite.getCellValue(0, 0L, true)), now, GameCanvas.textTable[121]);
				}
				this.state = 17;
				// Energy is capped at the first value of the spawnPoints row for keyLevelIndex.
				if (PlayerActor.energy > GameConfig.spawnPoints[PlayerActor.keyLevelIndex][0]) {
					PlayerActor.energy = GameConfig.spawnPoints[PlayerActor.keyLevelIndex][0];
				}
				return true;
			}
		}
		return false;
	}

	/** True when the drawn cell overlaps the given view. */
	public final boolean inView(final long now, final int viewX, final int viewY, final int viewW, final int viewH) {
		return GameScene2.isVisible(viewX, viewY, viewW, viewH, this.getDrawX(now), this.getDrawY(now), this.getDrawW(now), this.getDrawH(now));
	}

	public final boolean isNear(final int pickupY) {
		return this.state != 4 && this.state != 3 && this.state != 9 && Math.abs(pickupY - this.getY()) < 10 && (this.typeId == 42 || this.typeId == 79);
	}

	public final boolean isDone() {
		return this.life <= 0;
	}

	public final void takeHit() {
		switch (this.typeId) {
			// No break, so type 42 falls into the type 79 case and both lose 5.
			case 42: {}
			case 79: {
				this.life -= 5;
			}
			default: {
			}
		}
	}
}
