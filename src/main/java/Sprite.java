/*
 * Holds a world object's position, size, animation frame and hitbox, and tests it against other
 * sprites and map tiles. Positions use 1024 units per cell, and image sizes become world sizes
 * through << 10 / 36. Setting the image updates width and height, while changing the sequence,
 * animation or frame recomputes the hitbox from the current frame. The collide methods scan tiles
 * at the leading hitbox edge for flags 4 and 8 and leave the correction in the shared statics
 * slideX and slideY. initialize, getPoints, tick and draw use the class directly for a
 * kind-dependent object with image 15.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int worldX;
    public int worldY;
    public int width;
    public int height;
    public int hitboxOffsetX;
    public int hitboxOffsetY;
    public int hitboxWidth;
    public int hitboxHeight;
    public int imageIndex;
    public int sequenceIndex;
    public int animation;
    public int frameIndex;
    public int angle;
    public int timer;
    /**
     * Indexed by kind 0..2 in getPoints.
     */
    public static final int[] POINTS = {10, 20, 0};
    public byte kind;
    public byte variant;
    /**
     * Shared by all sprites and overwritten by each collide call, so callers read them right after
     * that call.
     */
    public static int slideX;
    public static int slideY;

    public final boolean isNearPlayer() {
        // 6144 and 8192 are six and eight cells.
        return Engine.absDiff(Engine.rabbit.getCenterX(), getCenterX()) <= 6144 && Engine.absDiff(Engine.rabbit.getCenterY(), getCenterY()) <= 8192;
    }

    public final void drawFrame(Graphics g) {
        Engine.drawSpriteFrameRotated(Engine.loadSpriteSlot(this.imageIndex), g, Engine.frameAt(Engine.ensureFrames(this.sequenceIndex), this.animation, this.frameIndex), getScreenX(), getScreenY(), this.angle);
    }

    public final void setImage(int image) {
        this.imageIndex = image;
        updateSize();
    }

    public final void setSequence(int sequence) {
        this.sequenceIndex = sequence;
        this.frameIndex = 0;
        this.animation = 0;
        updateHitbox();
    }

    public final void setAnimation(int animation) {
        // frameIndex restarts only when the animation really changes; the hitbox is recomputed
        // either way.
        if (this.animation != animation) {
            this.animation = animation;
            this.frameIndex = 0;
        }
        updateHitbox();
    }

    public final void setPosition(int cellX, int cellY) {
        // Centres the sprite on the cell horizontally and puts its bottom on the cell's lower
        // edge; cell (2, 3) with width 1024 gives worldX 2048, so width and height must already be
        // set.
        this.worldX = (cellX << 10) + 512 - this.width / 2;
        this.worldY = (cellY << 10) + 1024 - this.height;
    }

    public final void updateSize() {
        int image = Engine.loadSpriteSlot(this.imageIndex);
        // Rotated image size times 1024 / 36, so 36 image units span one cell: 72 becomes 2048.
        this.width = (Engine.spriteWidthRotated(image, this.angle) << 10) / 36;
        this.height = (Engine.spriteHeightRotated(image, this.angle) << 10) / 36;
    }

    private void updateHitbox() {
        int image = Engine.loadSpriteSlot(this.imageIndex);
        int frame = Engine.frameAt(Engine.ensureFrames(this.sequenceIndex), this.animation, this.frameIndex);
        this.hitboxWidth = (Engine.frameWidth(image, frame, this.angle) << 10) / 36;
        this.hitboxHeight = (Engine.frameHeight(image, frame, this.angle) << 10) / 36;
        // Frame offsets are negated before scaling; getHitboxX and getHitboxY add them to the
        // world position.
        this.hitboxOffsetX = (-Engine.frameOffsetX(image, frame, this.angle) << 10) / 36;
        this.hitboxOffsetY = (-Engine.frameOffsetY(image, frame, this.angle) << 10) / 36;
    }

    public final int getScreenX() {
        return Engine.toScreenX(this.worldX);
    }

    public final int getScreenY() {
        return Engine.toScreenY(this.worldY);
    }

    public final int getCenterScreenX() {
        return Engine.toScreenX(getCenterX());
    }

    public final int getCenterScreenY() {
        return Engine.toScreenY(getCenterY());
    }

    public final int getCenterX() {
        // The centre uses the image width, not the hitbox.
        return this.worldX + (this.width >> 1);
    }

    public final int getCenterY() {
        return this.worldY + (this.height >> 1);
    }

    public final int getCellX() {
        return getCenterX() >> 10;
    }

    public final int getCellY() {
        return getCenterY() >> 10;
    }

    public final int getHitboxX() {
        return this.worldX + this.hitboxOffsetX;
    }

    public final int getHitboxY() {
        return this.worldY + this.hitboxOffsetY;
    }

    public final void advanceFrame() {
        int count = Engine.ensureFrames(this.sequenceIndex);
        // Wraps at the frame count of the current animation and refreshes the hitbox, which can
        // differ per frame.
        this.frameIndex = (this.frameIndex + 1) % Engine.frameCount(count, this.animation);
        updateHitbox();
    }

    public final boolean overlaps(Sprite other) {
        return Engine.rectsOverlap(
                this.worldX + this.hitboxOffsetX,
                this.worldY + this.hitboxOffsetY,
                this.hitboxWidth,
                this.hitboxHeight,
                other.worldX + other.hitboxOffsetX,
                other.worldY + other.hitboxOffsetY,
                other.hitboxWidth,
                other.hitboxHeight
        );
    }

    // Returns the tile flags hit when moving vertically; slideY receives the correction.
    public final int collideVertical(int velocityY) {
        int leftCell = (this.worldX + this.hitboxOffsetX) >> 10;
        // The right edge is inclusive: a hitbox starting at 1024 with width 1024 ends at 2048 and
        // scans columns 1 and 2.
        int rightCell = (this.worldX + this.hitboxOffsetX + this.hitboxWidth) >> 10;
        int top = this.worldY + this.hitboxOffsetY;
        int bottom = top + this.hitboxHeight;
        int collisionFlags = 0;

        // Reset first, so zero velocity or a clear path leaves slideY at 0.
        slideY = 0;
        if (velocityY < 0) {
            // Going past the top of the map counts as a flag-4 hit and pushes back by the
            // overshoot.
            if (top < 0) {
                slideY = -top;
                return 4;
            }

            // Only the row holding the leading edge is scanned.
            int row = Engine.clampValue(top >> 10, 0, Engine.mapHeight());
            for (int col = leftCell; col <= rightCell; col++) {
                int tile = Engine.tileAt(col, row);
                // Flag 8 records a correction and keeps scanning; flag 4 ends the scan at once and
                // is returned together with any 8 already seen.
                if ((tile & 8) != 0) {
                    slideY = Engine.floorToTile(top + 1024) - top;
                    collisionFlags |= 8;
                }
                if ((tile & 4) != 0) {
                    slideY = Engine.floorToTile(top + 1024) - top;
                    return collisionFlags | 4;
                }
            }
            return collisionFlags;
        }

        if (velocityY > 0) {
            if (bottom >= (Engine.mapHeight() << 10)) {
                // Moving down, corrections stop 28 units short of the boundary.
                slideY = (Engine.mapHeight() << 10) - bottom - 28;
                return 4;
            }

            int row = Engine.clampValue(bottom >> 10, 0, Engine.mapHeight());
            for (int col = leftCell; col <= rightCell; col++) {
                int tile = Engine.tileAt(col, row);
                if ((tile & 8) != 0) {
                    slideY = Engine.floorToTile(bottom) - bottom - 28;
                    collisionFlags |= 8;
                }
                if ((tile & 4) != 0) {
                    slideY = Engine.floorToTile(bottom) - bottom - 28;
                    return collisionFlags | 4;
                }
            }
        }
        return collisionFlags;
    }

    // Returns the tile flags hit when moving horizontally; slideX receives the correction.
    public final int collideHorizontal(int velocityX) {
        int left = this.worldX + this.hitboxOffsetX;
        int right = left + this.hitboxWidth;
        int top = this.worldY + this.hitboxOffsetY;
        int bottom = top + this.hitboxHeight;
        int collisionFlags = 0;

        slideX = 0;
        int topCell = top < 0 ? 0 : top >> 10;
        // Rows outside the map are trimmed: a negative top starts at row 0, and a bottom at or
        // past the map end stops one row sooner.
        int bottomCell = bottom >= (Engine.mapHeight() << 10) ? (bottom >> 10) - 1 : bottom >> 10;

        if (velocityX < 0) {
            if (left < 0) {
                slideX = -left;
                return 4;
            }

            int col = Engine.clampValue(left >> 10, 0, Engine.mapWidth());
            for (int row = topCell; row <= bottomCell; row++) {
                int tile = Engine.tileAt(col, row);
                if ((tile & 8) != 0) {
                    slideX = Engine.floorToTile(left + 1024) - left;
                    collisionFlags |= 8;
                }
                if ((tile & 4) != 0) {
                    slideX = Engine.floorToTile(left + 1024) - left;
                    return collisionFlags | 4;
                }
            }
            return collisionFlags;
        }

        if (velocityX > 0) {
            if (right >= (Engine.mapWidth() << 10)) {
                // As with vertical movement, moving right stops 28 units short of the map edge or
                // the tile boundary.
                slideX = (Engine.mapWidth() << 10) - right - 28;
                return 4;
            }

            int col = Engine.clampValue(right >> 10, 0, Engine.mapWidth());
            for (int row = topCell; row <= bottomCell; row++) {
                if ((Engine.tileAt(col, row) & 8) != 0) {
                    slideX = Engine.floorToTile(right) - right - 28;
                    collisionFlags |= 8;
                }
                if ((Engine.tileAt(col, row) & 4) != 0) {
                    slideX = Engine.floorToTile(right) - right - 28;
                    return collisionFlags | 4;
                }
            }
        }
        return collisionFlags;
    }

    public final void initialize(int cellX, int cellY, byte kind, byte variant) {
        // The image is set before the position so setPosition sees the width; kind picks both the
        // animation and, through POINTS, the value.
        setImage(15);
        setSequence(23);
        setAnimation(kind);
        this.kind = kind;
        this.variant = variant;
        setPosition(cellX, cellY);
    }

    public final int getPoints() {
        return POINTS[this.kind];
    }

    public final void tick() {
        advanceFrame();
    }

    public final void draw(Graphics g) {
        drawFrame(g);
    }

}
