/**
 * Adds state, facing, velocity and path following on top of Sprite. setState, setStateFor and
 * setDirection all call the overridable onStateChange hook, so a subclass refreshes its animation
 * whenever state or facing changes; setStateFor also loads timer. setTarget reads a point of an
 * Engine path, and moveTowardTarget steers toward it each tick at the subclass's getSpeed, using
 * the collide methods to push back from walls one axis at a time. The two overlap tests compare
 * shrunken or halved hitboxes between moving sprites.
 */
public class MovingSprite extends Sprite {
    /**
     * Indexed by direction and copied into angle by Monster; each adjacent pair of directions
     * shares a value.
     */
    public static int[] DIRECTION_ANGLES = {0, 0, 5, 5, 3, 3, 6, 6};
    public byte state;
    public int velocityX;
    public int velocityY;
    /**
     * An x, y pair per direction in 1/1024 steps: 0 points to negative y, 2 to positive x, 4 to
     * positive y and 6 to negative x, and the odd diagonals use 716 on each axis.
     */
    public static long[] DIRECTION_VECTORS = {
        0L, -1024L, 716L, -716L, 1024L, 0L, 716L, 716L,
        0L, 1024L, -716L, 716L, -1024L, 0L, -716L, -716L
    };
    public int direction;
    /**
     * Index of the current target in path pathId; setTarget keeps targetX and targetY in step with
     * it.
     */
    public int pathIndex;
    public int pathId;
    public int targetX;
    public int targetY;

    public final void setTarget(int value) {
        this.pathIndex = value;
        this.targetX = Engine.pathX(this.pathId, this.pathIndex);
        this.targetY = Engine.pathY(this.pathId, this.pathIndex);
    }

    public void onStateChange() {
    }

    public final boolean isNearTarget() {
        // Squares of 768 world units, three quarters of a cell, around the target and the centre
        // must overlap according to Engine.rectsOverlap.
        return Engine.rectsOverlap(this.targetX - 384, this.targetY - 384, 768, 768, getCenterX() - 384, getCenterY() - 384, 768, 768);
    }

    public final void setState(byte state) {
        this.state = state;
        onStateChange();
    }

    public final void setStateFor(byte state, int duration) {
        this.timer = duration;
        setState(state);
    }

    public final void setDirection(int direction) {
        this.direction = direction;
        // The hook runs before updateSize because Monster's hook sets angle, which updateSize uses
        // for the rotated size.
        onStateChange();
        updateSize();
    }

    public final void setVelocity(int speed) {
        // The long product avoids overflow; direction 1 at speed 163 gives x = 116708 >> 10 = 113
        // and y = -116708 >> 10 = -114, because the shift rounds down.
        this.velocityX = (int) ((DIRECTION_VECTORS[this.direction << 1] * (long) speed) >> 10);
        this.velocityY = (int) ((DIRECTION_VECTORS[(this.direction << 1) + 1] * (long) speed) >> 10);
    }

    public final void moveTowardTarget() {
        int dx = this.targetX - getCenterX();
        int dy = this.targetY - getCenterY();
        // A zero offset skips the division and leaves the velocity at zero.
        if (dx != 0 || dy != 0) {
            int distance = Engine.distance(dx, dy);
            // Scales the offset to length 1024: dx = 3072, dy = 0 becomes 1024, so speed 143 moves
            // 143 units on x.
            dx = (dx << 10) / distance;
            dy = (dy << 10) / distance;
        }
        this.velocityX = (dx * getSpeed()) >> 10;
        this.velocityY = (dy * getSpeed()) >> 10;
        setDirection(Engine.directionOf(dx, dy));
        this.worldX += this.velocityX;
        // Only flag 4 pushes back here; the position moves first and the slide then corrects it.
        if ((collideHorizontal(this.velocityX) & 0x4) != 0) {
            this.worldX += Sprite.slideX;
        }
        this.worldY += this.velocityY;
        if ((collideVertical(this.velocityY) & 0x4) != 0) {
            this.worldY += Sprite.slideY;
        }
    }

    public int getSpeed() {
        return 0;
    }

    public final boolean overlapsSprite(MovingSprite other) {
        // Each hitbox loses a tenth on every side: a width of 1000 starts 100 in and spans 800.
        return Engine.rectsOverlap(
            this.worldX + this.hitboxOffsetX + this.hitboxWidth / 10,
            this.worldY + this.hitboxOffsetY + this.hitboxHeight / 10,
            this.hitboxWidth - this.hitboxWidth / 5,
            this.hitboxHeight - this.hitboxHeight / 5,
            other.worldX + other.hitboxOffsetX + other.hitboxWidth / 10,
            other.worldY + other.hitboxOffsetY + other.hitboxHeight / 10,
            other.hitboxWidth - other.hitboxWidth / 5,
            other.hitboxHeight - other.hitboxHeight / 5
        );
    }

    public final boolean collidesInDirection(MovingSprite other) {
        // The two facings must match within one direction.
        if (this.direction != other.direction
            && this.direction != Engine.wrapIndex(other.direction - 1, Engine.directionUp, Engine.directionUpLeft + 1)
            && this.direction != Engine.wrapIndex(other.direction + 1, Engine.directionUp, Engine.directionUpLeft + 1)) {
            return false;
        }

        // Each case tests this sprite's leading half in its facing against the other's trailing
        // half; for direction 0 these are this box's upper half and the other's lower half, both
        // narrowed to the middle three fifths.
        if (this.direction == 0) {
            return Engine.rectsOverlap(
                this.worldX + this.hitboxOffsetX + this.hitboxWidth / 5,
                this.worldY + this.hitboxOffsetY,
                3 * this.hitboxWidth / 5,
                this.hitboxHeight / 2,
                other.worldX + other.hitboxOffsetX + other.hitboxWidth / 5,
                other.getCenterY(),
                3 * other.hitboxWidth / 5,
                other.hitboxHeight / 2
            );
        }
        if (this.direction == 1) {
            return Engine.rectsOverlap(
                this.getCenterX(),
                this.worldY + this.hitboxOffsetY,
                this.hitboxWidth / 2,
                this.hitboxHeight / 2,
                other.worldX + other.hitboxOffsetX,
                other.getCenterY(),
                other.hitboxWidth / 2,
                other.hitboxHeight / 2
            );
        }
        if (this.direction == 2) {
            return Engine.rectsOverlap(
                this.getCenterX(),
                this.worldY + this.hitboxOffsetY + this.hitboxHeight / 5,
                this.hitboxWidth / 2,
                3 * this.hitboxHeight / 5,
                other.worldX + other.hitboxOffsetX,
                other.worldY + other.hitboxOffsetY + other.hitboxHeight / 5,
                other.hitboxWidth / 2,
                3 * other.hitboxHeight / 5
            );
        }
        if (this.direction == 3) {
            return Engine.rectsOverlap(
                this.getCenterX(),
                this.getCenterY(),
                this.hitboxWidth / 2,
                this.hitboxHeight / 2,
                other.worldX + other.hitboxOffsetX,
                other.worldY + other.hitboxOffsetY,
                other.hitboxWidth / 2,
                other.hitboxHeight / 2
            );
        }
        if (this.direction == 4) {
            return Engine.rectsOverlap(
                this.worldX + this.hitboxOffsetX + this.hitboxWidth / 5,
                this.getCenterY(),
                3 * this.hitboxWidth / 5,
                this.hitboxHeight / 2,
                other.worldX + other.hitboxOffsetX + other.hitboxWidth / 5,
                other.worldY + other.hitboxOffsetY,
                3 * other.hitboxWidth / 5,
                other.hitboxHeight / 2
            );
        }
        if (this.direction == 5) {
            return Engine.rectsOverlap(
                this.worldX + this.hitboxOffsetX,
                this.getCenterY(),
                this.hitboxWidth / 2,
                this.hitboxHeight / 2,
                other.getCenterX(),
                other.worldY + other.hitboxOffsetY,
                other.hitboxWidth / 2,
                other.hitboxHeight / 2
            );
        }
        if (this.direction == 6) {
            return Engine.rectsOverlap(
                this.worldX + this.hitboxOffsetX,
                this.worldY + this.hitboxOffsetY + this.hitboxHeight / 5,
                this.hitboxWidth / 2,
                3 * this.hitboxHeight / 5,
                other.getCenterX(),
                other.worldY + other.hitboxOffsetY + other.hitboxHeight / 5,
                other.hitboxWidth / 2,
                3 * other.hitboxHeight / 5
            );
        }
        // Direction 7, and any value not handled above, compares this sprite's upper-left quarter
        // with the other's lower-right quarter.
        return Engine.rectsOverlap(
            this.worldX + this.hitboxOffsetX,
            this.worldY + this.hitboxOffsetY,
            this.hitboxWidth / 2,
            this.hitboxHeight / 2,
            other.getCenterX(),
            other.getCenterY(),
            other.hitboxWidth / 2,
            other.hitboxHeight / 2
        );
    }

}
