/*
 * Drives one enemy through numbered states and picks its behaviour by kind. Kinds 2 and 5 stand
 * and turn in place, then bounce along their facing; the other kinds follow an Engine path and
 * react to the rabbit. spawn sets the image, sequence and starting state. update runs once per
 * tick, counts timer down and switches state through setState and setStateFor, which call
 * onStateChange to choose the animation. Timings and ranges come from per-kind tables that the
 * private getters convert to ticks or world units, and awardScore and die start the two exit
 * sequences.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends MovingSprite {

    /**
     * Indexed by kind (0..5); kind 5 has -1 because awardScore is not expected to run for it.
     */
    private static final int[] SCORES = {100, 150, 50, 200, 75, -1};
    /**
     * Indexed by kind and passed to Engine.addExcitement in awardScore, so scoring lowers
     * excitement; kind 3 gives -35.
     */
    private static final int[] EXCITEMENT_CHANGES = {-20, -30, -10, -35, -15, -1};
    /**
     * Per-kind move speed used outside states 5 and 6; getSpeed returns this.
     */
    private static final int[] NORMAL_SPEEDS = {143, 163, 163, 184, 184, 163};
    /**
     * Per-kind speed in states 5 and 6; kinds 4 and 5 hold -1, and update never moves either of
     * them into those states.
     */
    private static final int[] ALT_SPEEDS = {184, 204, 204, 204, -1, -1};
    /**
     * Two entries per kind: attack range in cells, then attack length in seconds; kind 2 has 0 for
     * both, and kinds 4 and 5 have -1.
     */
    private static final byte[] ATTACK_RANGES = {2, 3, 2, 4, 0, 0, 3, 5, -1, -1, -1, -1};
    /**
     * Four entries per kind: shortest and longest state-1 time in seconds, state-0 segment length
     * in seconds, and the number of extra state-0 segments; kind 0 reads 6, 8, 2, 1.
     */
    private static final byte[] STATE_DURATIONS = {6, 8, 2, 1, 4, 10, 2, 2, 2, 6, 2, 2, 8, 12, 1, 4, 3, 6, 1, 3, 2, 6, 2, 2};
    /**
     * Two entries per kind, the lower and upper state-11 pause in seconds; only kinds 0, 2 and 4,
     * the ones update pauses, have values.
     */
    private static final byte[] PAUSE_DURATIONS = {3, 7, -1, -1, 4, 8, -1, -1, 2, 6, -1, -1};
    /**
     * Two entries per kind: sight range in cells, then state-8 length in seconds.
     */
    private static final byte[] DETECT_RANGES = {2, 3, 3, 0, 3, 0, 3, 0, 4, 2, -1, -1};
    /**
     * Indexed by states 0..8 and holds an even animation number; onStateChange adds 1 for odd
     * directions, so state 1 facing direction 3 plays animation 3.
     */
    private static final byte[] FRAME_INDICES = {0, 2, 4, 4, 4, 2, 2, 0, 0};

    /**
     * State-0 segments still to run before state 1; the switch happens when this drops below 0, so
     * a count of 1 gives two segments.
     */
    private int repeatsLeft;
    /**
     * Ticks before canAttack can succeed again; an attack sets it to 120, about ten seconds at 83
     * ms per tick.
     */
    private int attackCooldown;
    /**
     * Overlay effect frame, advanced once per draw call rather than once per update.
     */
    private int effectFrame;

    public final void spawn(int x, int y, byte kind, int pathId) {
        this.kind = kind;
        // Kinds 0..5 use images 9..14 and sequences 17..22; the image must be set before
        // setPosition, which reads the width.
        setImage(9 + this.kind);
        setSequence(17 + this.kind);
        setPosition(x, y);
        this.pathId = pathId;
        this.attackCooldown = 0;
        this.effectFrame = 0;

        // Kinds 2 and 5 start standing in state 0 with a random facing; the other kinds head for
        // the path point after index 0 in state 1.
        if (this.kind != 2 && this.kind != 5) {
            setTarget(Engine.nextPathIndex(this.pathId, 0));
            setStateFor((byte) 1, getIdleDuration());
        } else {
            this.repeatsLeft = getRepeatCount();
            setStateFor((byte) 0, getWalkDuration());
            this.pathIndex = 0;
            setDirection(Engine.randomRange(0, 8));
        }
    }

    public final int getSpeed() {
        if (this.state == 5 || this.state == 6) {
            return ALT_SPEEDS[this.kind];
        }
        // Speeds are world units per tick at 1024 to a cell, so 143 crosses a cell in about 7
        // ticks.
        return NORMAL_SPEEDS[this.kind];
    }

    public final void drawWithEffect(Graphics g) {
        // Neither the body nor the effect is drawn in state 10 or 11.
        if (this.state == 10 || this.state == 11) {
            return;
        }
        drawFrame(g);

        int frame;
        // States 5, 7 and 8 overlay effect animation 4 and state 6 uses animation 5, centred on
        // the monster; effectFrame wraps at that animation's frame count.
        if (this.state == 7 || this.state == 8 || this.state == 5) {
            this.effectFrame = (this.effectFrame + 1) % Engine.frameCount(Engine.ensureFrames(Engine.effectSequenceIndex), 4);
            frame = Engine.frameAt(Engine.ensureFrames(Engine.effectSequenceIndex), 4, this.effectFrame);
            Engine.drawSpriteFrame(Engine.loadSpriteSlot(Engine.effectImageIndex), g, frame, getCenterScreenX() - Engine.spriteWidth(Engine.loadSpriteSlot(Engine.effectImageIndex)) / 2, getCenterScreenY() - Engine.spriteHeight(Engine.loadSpriteSlot(Engine.effectImageIndex)) / 2);
        } else if (this.state == 6) {
            this.effectFrame = (this.effectFrame + 1) % Engine.frameCount(Engine.ensureFrames(Engine.effectSequenceIndex), 5);
            frame = Engine.frameAt(Engine.ensureFrames(Engine.effectSequenceIndex), 5, this.effectFrame);
            Engine.drawSpriteFrame(Engine.loadSpriteSlot(Engine.effectImageIndex), g, frame, getCenterScreenX() - Engine.spriteWidth(Engine.loadSpriteSlot(Engine.effectImageIndex)) / 2, getCenterScreenY() - Engine.spriteHeight(Engine.loadSpriteSlot(Engine.effectImageIndex)) / 2);
        }
    }

    public final void onStateChange() {
        // FRAME_INDICES only covers states 0..8, so states 10 and 11 keep their previous animation
        // and angle, even when setDirection runs in them.
        if (this.state >= 10) {
            return;
        }
        setAnimation(FRAME_INDICES[this.state] + ((this.direction & 1) != 0 ? 1 : 0));
        this.angle = DIRECTION_ANGLES[this.direction];
    }

    public final void update() {
        // Runs before the state logic, so the state-4 tests of frameIndex == 0 see the frame after
        // it wraps.
        advanceFrame();

        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }

        // Kind 5 only alternates between standing (0) and bouncing (1) and ignores the rabbit.
        if (this.kind == 5) {
            if (this.state == 0) {
                this.timer--;
                // State 0 tests for exactly 0: with kind 5's walk of 2 s (24 ticks) and 2 repeats,
                // it stands through three 24-tick segments, 72 ticks, before bouncing.
                if (this.timer == 0) {
                    this.repeatsLeft--;
                    if (this.repeatsLeft < 0) {
                        // Velocity is fixed here from the current facing and kept until bounceStep
                        // reverses it.
                        setVelocity(getSpeed());
                        setStateFor((byte) 1, getIdleDuration());
                    } else {
                        setDirection(Engine.randomRange(0, 8));
                        this.timer = getWalkDuration();
                    }
                }
            } else if (this.state == 1) {
                this.timer--;
                if (this.timer < 0) {
                    this.repeatsLeft = getRepeatCount();
                    setDirection(Engine.randomRange(0, 8));
                    setStateFor((byte) 0, getWalkDuration());
                }
                // Runs after the timer check, so the tick that switches to state 0 still takes one
                // step.
                bounceStep();
            }
        } else if (this.kind == 2) {
            if (this.state == 0) {
                // When kind 2 sees the rabbit it does not chase; shoot sends it to its nearest
                // path point in state 5.
                if (isPlayerInRange(getDetectRange())) {
                    shoot();
                } else {
                    this.timer--;
                    if (this.timer == 0) {
                        this.repeatsLeft--;
                        if (this.repeatsLeft < 0) {
                            setVelocity(getSpeed());
                            setStateFor((byte) 1, getIdleDuration());
                        } else {
                            setDirection(Engine.randomRange(0, 8));
                            this.timer = getWalkDuration();
                        }
                    }
                }
            } else if (this.state == 11) {
                this.timer--;
                if (this.timer < 0) {
                    setStateFor((byte) 1, getIdleDuration());
                }
            } else if (this.state == 1) {
                if (isPlayerInRange(getDetectRange())) {
                    shoot();
                }

                this.timer--;
                if (this.timer < 0) {
                    this.repeatsLeft = getRepeatCount();
                    setStateFor((byte) 0, getWalkDuration());
                    setDirection(Engine.randomRange(0, 8));
                }
                bounceStep();
            } else if (this.state == 5) {
                // On reaching that point kind 2 pauses in state 11, where it is not drawn, and
                // then returns to state 1.
                if (isNearTarget()) {
                    setStateFor((byte) 11, getPauseDuration());
                }
                moveTowardTarget();
            } else if (this.state == 3) {
                this.timer--;
                if (this.timer < 0) {
                    setState((byte) 4);
                }
            } else if (this.state == 4 && this.frameIndex == 0) {
                // States 3 and 4 map to the same animation, so entering 4 keeps frameIndex;
                // removal comes the next time that animation wraps to 0.
                Engine.removeAnimal(this);
            }
        } else if (this.state == 0) {
            if (isPlayerInRange(getDetectRange())) {
                startChase();
            } else {
                this.timer--;
                if (this.timer == 0) {
                    this.repeatsLeft--;
                    if (this.repeatsLeft < 0) {
                        setStateFor((byte) 1, getIdleDuration());
                    } else {
                        setDirection(Engine.randomRange(0, 8));
                        this.timer = getWalkDuration();
                    }
                }
            }
        } else if (this.state == 10) {
            this.timer--;
            if (this.timer < 0) {
                // After the 36-tick wait set by die, the monster rejoins its path at the nearest
                // point and follows it again.
                setTarget(Engine.nearestPathIndex(this.pathId, this.pathIndex, getCenterX(), getCenterY()));
                setStateFor((byte) 1, getIdleDuration());
            }
        } else if (this.state == 3) {
            this.timer--;
            if (this.timer < 0) {
                setState((byte) 4);
            }
        } else if (this.state == 4) {
            if (this.frameIndex == 0) {
                Engine.removeAnimal(this);
            }
        } else if (this.state == 11) {
            this.timer--;
            if (this.timer < 0) {
                setStateFor((byte) 1, getIdleDuration());
            }
        } else if (this.state == 1) {
            if (isPlayerInRange(getDetectRange())) {
                startChase();
            }

            if (isNearTarget()) {
                // Kinds 0 and 4 pause at path index 0; the rest of this block still runs on that
                // tick, so timer drops once and one more step is taken.
                if (this.pathIndex == 0 && (this.kind == 0 || this.kind == 4)) {
                    setStateFor((byte) 11, getPauseDuration());
                }
                setTarget(Engine.nextPathIndex(this.pathId, this.pathIndex));
            }

            // The state-1 timer limits the whole path walk: when it runs out, the monster goes
            // back to standing in state 0 wherever it is.
            this.timer--;
            if (this.timer < 0) {
                this.repeatsLeft = getRepeatCount();
                setStateFor((byte) 0, getWalkDuration());
                setDirection(Engine.randomRange(0, 8));
            }
            moveTowardTarget();
        } else if (this.state == 7) {
            // State 7 only turns to face the rabbit; it does not move.
            int angle = angleTo(Engine.rabbit.getCenterX(), Engine.rabbit.getCenterY());
            // Losing sight leads to state 8, while attack range plus no cooldown leads to state 6
            // except for kind 4; setDirection still runs after either change.
            if (!canSee(getDetectRange(), angle)) {
                setStateFor((byte) 8, getSearchDuration());
            } else if (canAttack(angle) && this.kind != 4) {
                setStateFor((byte) 6, getAttackDuration());
            }
            setDirection(angle);
        } else if (this.state == 8) {
            // Seeing the rabbit again interrupts the search; kind 1's search time is 0, so it
            // gives up on the next tick.
            if (isPlayerInRange(getDetectRange())) {
                startChase();
            } else {
                this.timer--;
                if (this.timer < 0) {
                    setStateFor((byte) 1, getIdleDuration());
                }
            }
        } else if (this.state == 6) {
            this.timer--;
            if (this.timer < 0) {
                this.attackCooldown = 120;
                setStateFor((byte) 8, getSearchDuration());
            }
            // The target is refreshed to the rabbit's centre every tick, and getSpeed returns
            // ALT_SPEEDS in this state.
            this.targetX = Engine.rabbit.getCenterX();
            this.targetY = Engine.rabbit.getCenterY();
            moveTowardTarget();
        }
    }

    private int angleTo(int px, int py) {
        return Engine.directionOf(px - getCenterX(), py - getCenterY());
    }

    // Moves by the current velocity and turns around when a wall was hit.
    private void bounceStep() {
        this.worldX += this.velocityX;
        // Mask 0xC reacts to tiles with flag 4 or 8, while moveTowardTarget only stops at flag 4.
        if ((collideHorizontal(this.velocityX) & 0xC) != 0) {
            this.worldX += Sprite.slideX;
        }
        this.worldY += this.velocityY;
        if ((collideVertical(this.velocityY) & 0xC) != 0) {
            this.worldY += Sprite.slideY;
        }
        // slideX and slideY are the statics left by the two collide calls above, so a hit on
        // either axis reverses both velocity components and turns the facing four of the eight
        // directions.
        if (Sprite.slideX != 0 || Sprite.slideY != 0) {
            this.velocityX = -this.velocityX;
            this.velocityY = -this.velocityY;
            setDirection(Engine.wrapIndex(this.direction + 4, 0, 8));
        }
    }

    private boolean isPlayerInRange(int range) {
        return canSee(range, angleTo(Engine.rabbit.getCenterX(), Engine.rabbit.getCenterY()));
    }

    // The player must be roughly in front and within range, with a clear path.
    private boolean canSee(int range, int angle) {
        if (!Engine.rabbit.canAct()) {
            return false;
        }
        // Only the facing and its two neighbouring directions count, a three-direction cone.
        if (angle != this.direction
                && angle != Engine.wrapIndex(this.direction - 1, Engine.directionUp, Engine.directionUpLeft + 1)
                && angle != Engine.wrapIndex(this.direction + 1, Engine.directionUp, Engine.directionUpLeft + 1)) {
            return false;
        }

        int x0 = getCenterX();
        int y0 = getCenterY();
        int px = Engine.rabbit.getCenterX();
        int py = Engine.rabbit.getCenterY();
        // Range is checked per axis, so the visible area is a square; kind 0's 2048 means two
        // cells each way, and then the line between the centres must not be blocked.
        if (Engine.absDiff(px, x0) <= range && Engine.absDiff(py, y0) <= range) {
            return !Engine.isBlocked(px, py, x0, y0);
        }
        return false;
    }

    private boolean canAttack(int angle) {
        if (this.attackCooldown > 0) {
            return false;
        }
        return canSee(getAttackRange(), angle);
    }

    public final void die() {
        // 36 ticks is about three seconds, during which drawWithEffect hides the monster.
        setStateFor((byte) 10, 36);
    }

    public final void shoot() {
        // Searching from path index 0, the path point nearest the centre becomes the target for
        // state 5, which moves at ALT_SPEEDS.
        setTarget(Engine.nearestPathIndex(this.pathId, 0, getCenterX(), getCenterY()));
        setState((byte) 5);
    }

    private void startChase() {
        setState((byte) 7);
    }

    public final void awardScore() {
        // Kind 3 shows and adds 200 points and lowers excitement by 35; state 3 then lasts 12
        // ticks, about one second, before state 4 and removal.
        Engine.addFloatingText(Integer.toString(getScore()), getCenterScreenX(), getCenterScreenY(), 12);
        Engine.addScore(getScore());
        Engine.addExcitement(getExcitementChange());
        setStateFor((byte) 3, 12);
    }

    public final void startRide(int direction) {
        // No update branch handles state 2, so the monster stays in it until another call changes
        // the state; canMove reports false.
        setState((byte) 2);
        setDirection(direction);
    }

    public final void startIdle() {
        setStateFor((byte) 1, getIdleDuration());
    }

    public final boolean canMove() {
        return this.state != 4 && this.state != 3 && this.state != 2 && this.state != 11;
    }

    // Durations are given in seconds and converted to ticks of 83 ms.
    private int getIdleDuration() {
        // The random draw is in whole seconds and converted afterwards: kind 0 passes 6 and 9 to
        // Engine.randomRange, and a draw of 6 gives 6000 / 83 = 72 ticks.
        return Engine.randomRange(STATE_DURATIONS[this.kind << 2], 1 + STATE_DURATIONS[(this.kind << 2) + 1]) * 1000 / 83;
    }

    private int getWalkDuration() {
        // Kind 3's 1 second gives 1000 / 83 = 12 ticks.
        return STATE_DURATIONS[(this.kind << 2) + 2] * 1000 / 83;
    }

    private int getRepeatCount() {
        // A count, not seconds: kind 3's 4 gives five state-0 segments.
        return STATE_DURATIONS[(this.kind << 2) + 3];
    }

    private int getPauseDuration() {
        // Kind 2 passes 4 and 1 + 8 = 9 before conversion.
        return Engine.randomRange(PAUSE_DURATIONS[this.kind << 1], 1 + PAUSE_DURATIONS[(this.kind << 1) + 1]) * 1000 / 83;
    }

    private int getSearchDuration() {
        // Second entry per kind; kind 0's 3 seconds become 36 ticks.
        return DETECT_RANGES[(this.kind << 1) + 1] * 1000 / 83;
    }

    private int getDetectRange() {
        // Cells to world units: kind 4's 4 becomes 4096.
        return DETECT_RANGES[this.kind << 1] * 1024;
    }

    private int getAttackRange() {
        // Kind 3's 3 cells become 3072.
        return ATTACK_RANGES[this.kind << 1] * 1024;
    }

    private int getAttackDuration() {
        // Kind 3's 5 seconds give 60 ticks of state 6.
        return ATTACK_RANGES[(this.kind << 1) + 1] * 1000 / 83;
    }

    public final int getKind() {
        return this.kind;
    }

    private int getScore() {
        return SCORES[this.kind];
    }

    private int getExcitementChange() {
        return EXCITEMENT_CHANGES[this.kind];
    }

}
