/*
 * Sprite that either follows a path or is steered by GameCanvas.keyMask through a byte state
 * machine. update advances the animation and checks pickups, then runs updatePathWalk when
 * walksPath is set and updateNormal otherwise. States seen here are 0 standing, 1 moving, 2 riding
 * a Monster, 3 recovering, 4 dying, 5 hidden and 10 caught. Engine drives events through pickUp,
 * onCaught, ride and handleFire, and onStateChange picks the animation from state, direction and
 * tile.
 */
import javax.microedition.lcdui.Graphics;

public final class Player extends MovingSprite {
	/**
	 * Set to 361 by a kind-1 pickup; while above zero, getSpeed returns 306 instead of 204.
	 */
	private int dashFrames;
	/**
	 * Set to 36 after recovering. render skips odd counts so the sprite blinks, and canAct is
	 * false until the count reaches zero.
	 */
	private int invulnFrames;
	private boolean atHidingPlace;
	public boolean walksPath;
	private Monster ridden;

	/**
	 * Resets timers and velocity, then aims at the point after 0 on the rabbit's path.
	 */
	public final void setup(int x, int y, int path) {
		setImage(14);
		setSequence(22);
		setPosition(x, y);
		invulnFrames = 0;
		dashFrames = 0;
		velocityY = 0;
		velocityX = 0;
		walksPath = false;
		atHidingPlace = false;
		pathId = path;
		setTarget(Engine.nextPathIndex(pathId, 0));
		setState((byte) 1);
	}

	public final void render(Graphics graphics) {
		// State 10 is never drawn.
		if (state != 10 && (invulnFrames & 1) == 0) {
			drawFrame(graphics);
		}
	}

	private void move() {
		worldX += velocityX;
		// Bit 4 from a collision pushes the sprite back by the slide offset and zeroes only that
		// axis. Because each axis is handled on its own, a wall in one axis still lets the sprite
		// slide along it.
		if ((collideHorizontal(velocityX) & 4) != 0) {
			worldX += Sprite.slideX;
			velocityX = 0;
		}

		worldY += velocityY;
		if ((collideVertical(velocityY) & 4) != 0) {
			worldY += Sprite.slideY;
			velocityY = 0;
		}
	}

	/**
	 * Path-walk update. State 1 walks toward the target and aims at the next point on arrival;
	 * reaching point 0 switches to a 60-tick wait (state 0) that calls nextLevel when it expires.
	 */
	private void updatePathWalk() {
		if (state == 1) {
			if (isNearTarget()) {
				if (pathIndex == 0) {
					// Point 0 starts the 60-tick wait, but the next target is still set and this
					// tick's move still happens.
					setStateFor((byte) 0, 60);
				}

				setTarget(Engine.nextPathIndex(pathId, pathIndex));
			}

			moveTowardTarget();

			return;
		} else if (state == 0) {
			timer -= 1;
			if (timer == 0)
				Engine.nextLevel();
		}
	}

	public final void update() {
		advanceFrame();
		Engine.updatePickups(this);
		if (walksPath) {
			updatePathWalk();
			return;
		} else {
			updateNormal();
		}
	}

	private void updateNormal() {
		tickTimers();
		Engine.collideRabbit(this);

		// Dying lasts until the animation wraps back to frame 0.
		if (state == 4) {
			if (frameIndex == 0)
				Engine.onPlayerDeath();
		} else if (state == 2) {
			// Riding lasts the 36 ticks set by ride, then the monster's score is awarded.
			timer -= 1;
			if (timer == 0) {
				ridden.awardScore();
				ridden = null;
				setState((byte) 0);
			}
		} else if (state == 3) {
			// Being caught runs 36 ticks in state 10, then 60 ticks in state 3, then 36 blinking
			// frames of invulnFrames.
			timer -= 1;
			if (timer == 0) {
				invulnFrames = 36;
				setState((byte) 0);
			}
		} else if (state == 10) {
			timer -= 1;
			if (timer == 0) {
				timer = 60;
				setState((byte) 3);
			}
		} else {
			// Hidden (state 5) also ends up here, so a direction key moves the player out of
			// hiding through startMoving.
			move();
			handleInput();
			checkHidingPlace();
		}
	}

	private void tickTimers() {
		if (dashFrames > 0)
			dashFrames -= 1;
		if (invulnFrames > 0)
			invulnFrames -= 1;
	}

	private void checkHidingPlace() {
		if ((Engine.tileAt(this.getCellX(), this.getCellY()) & 2) != 0) {
			atHidingPlace = true;
		} else {
			atHidingPlace = false;
		}
	}

	private void handleInput() {
		boolean up = (GameCanvas.keyMask & 1) != 0;
		boolean key3 = (GameCanvas.keyMask & 0x100) != 0;
		boolean left = (GameCanvas.keyMask & 4) != 0;
		boolean key9 = (GameCanvas.keyMask & 0x400) != 0;
		boolean down = (GameCanvas.keyMask & 2) != 0;
		boolean key7 = (GameCanvas.keyMask & 0x200) != 0;
		boolean right = (GameCanvas.keyMask & 8) != 0;
		boolean key1 = (GameCanvas.keyMask & 0x80) != 0;
		// Keys are checked in a fixed order, and the first one held wins. For example, up plus
		// left moves up.
		if (up) {
			startMoving(Engine.directionUp);
		} else if (key3) {
			startMoving(Engine.directionUpRight);
		} else if (left) {
			startMoving(Engine.directionLeft);
		} else if (key9) {
			startMoving(Engine.directionDownRight);
		} else if (down) {
			startMoving(Engine.directionDown);
		} else if (key7) {
			startMoving(Engine.directionDownLeft);
		} else if (right) {
			startMoving(Engine.directionRight);
		} else if (key1) {
			startMoving(Engine.directionUpLeft);
		}
		// The player stops only when no direction key is held and it is not hidden, so hiding
		// persists without input.
		if ((right || left || up || down || key1 || key3 || key7 || key9) || isHidden()) {
			return;
		}

		setVelocity(0);
		setState((byte) 0);
	}

	private void startMoving(int dir) {
		if (state != 1) {
			setState((byte) 1);
		}

		setDirection(dir);
		setVelocity(getSpeed());
	}

	public final int getSpeed() {
		if (dashFrames > 0)
			return 306;
		return 204;
	}

	public final void handleFire(int key) {
		if (walksPath || state == 4)
			return;
		// Fire toggles hiding. From standing (state 0) on a tile with bit 2 and no enemy near, it
		// enters state 5, and from state 5 it returns to 0.
		if (key == 16) {
			if (state == 0) {
				if (canHide()) {
					setVelocity(0);
					setState((byte) 5);
				}
			} else if (isHidden()) {
				setState((byte) 0);
			}
		}

	}

	public final void die() {
		setState((byte) 4);
	}

	public final boolean canHide() {
		if (!atHidingPlace || Engine.nearEnemy) {
			return false;
		}

		return true;
	}

	public final boolean isHidden() {
		if (state != 5) {
			return false;
		}

		return true;
	}

	public final void pickUp(Sprite item) {
		switch (item.kind) {
			case 0:
				Engine.addExcitement(-20);
				Engine.setPendingSoundId(43);
				break;
			case 1:
				dashFrames = 361;
				Engine.setPendingSoundId(43);
				break;
			case 2:
				Engine.showClue(item.variant);
		}
		if (item.getPoints() != 0) {
			Engine.addScore(item.getPoints());
			Engine.addFloatingText(Integer.toString(item.getPoints()), item.getCenterScreenX(),
					item.getCenterScreenY(), 12);
		}
		Engine.removePickup(item);
	}

	public final void onCaught() {
		// Caught while riding: the monster goes idle and its score is not awarded.
		if (ridden != null) {
			ridden.startIdle();
			ridden = null;
		}

		Engine.addExcitement(5);
		setStateFor((byte) 10, 36);
		Engine.setPendingSoundId(44);
		Engine.vibrate();
	}

	public final boolean canAct() {
		if (invulnFrames > 0) {
			return false;
		}

		if (state == 4 || state == 3 || state == 10 || state == 5)
			return false;
		return true;
	}

	public final void ride(Monster ridden) {
		this.ridden = ridden;
		setStateFor((byte) 2, 36);
		ridden.startRide(direction);
		Engine.setPendingSoundId(45);
		Engine.vibrate();
	}

	public final void onStateChange() {
		int animIndex;
		// States 10 and above keep their current animation.
		if (state >= 10) {
			return;
		}

		// The animation index is state times two, plus one for odd directions. For example, moving
		// (1) in an odd direction gives 3. A tile with bit 1 adds 2 more.
		if ((direction & 1) != 0) {
			animIndex = (state << 1) + 1;
		} else {
			animIndex = state << 1;
		}

		setAnimation(animIndex);
		angle = MovingSprite.DIRECTION_ANGLES[direction];
		if ((Engine.tileAt(this.getCellX(), this.getCellY()) & 1) != 0) {
			setAnimation(animation + 2);
		}
	}

	public final boolean isNotRiding() {
		if (ridden == null) {
			return true;
		}

		return false;
	}
}
