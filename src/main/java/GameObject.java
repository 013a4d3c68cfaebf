import javax.microedition.lcdui.game.Sprite;

/**
 * It contains all values used by animated actors in the game.
 */
public final class GameObject {
    /**
     * May be null; movement and bounds methods need a sprite, only setFrame checks for it.
     */
    public Sprite sprite;

    public int type;

    public int x;
    public int y;
    public int speed;

    /**
     * Number of move() calls skipped between actual steps; 0 moves on every call.
     */
    public int moveDelay;
    private int moveCounter;

    /**
     * 0 to 7 as listed in move(); any other value leaves the position unchanged.
     */
    public int direction;

    public boolean active;

    public int health;

    public boolean dying;

    public int startHealth;

    public boolean live;
    public boolean isExplosion;
    public boolean isBlock;
    public boolean isPlane;
    public boolean isVehicle;
    public boolean shrinkHitbox;
    public boolean isItem;
    public boolean isBurst;
    public boolean isBomb;
    public boolean isShooter;
    public boolean isDebris;
    public boolean isHitFlash;
    /**
     * Top-left corner derived from the centre x, y; kept in step by updateBounds().
     */
    public int left, top;
    private int width, height;

    /**
     * Frequently used Rect variables that are initialized just once for speed
     */
    private Rect hitRect = new Rect(0, 0, 0, 0);
    private Rect otherRect = new Rect(0, 0, 0, 0);

    /**
     * Creates a GameObject in its default state.
     */
    public GameObject() {
        // Position, direction and type are not touched by reset(), so a reused object keeps them.
        reset();
    }

    /**
     * Resets the GameObject values to it's default state.
     */
    public final void reset() {
        sprite = null;
        active = false;
        speed = 1;
        moveDelay = 0;
        moveCounter = 0;
        health = 0;
        dying = false;
        startHealth = 0;
        live = false;
        isExplosion = false;
        isBlock = false;
        isPlane = false;
        isVehicle = false;
        shrinkHitbox = false;
        isItem = false;
        isBurst = false;
        isShooter = false;
        isBomb = false;
        isDebris = false;
        isHitFlash = false;
    }

    /**
     * Sets the sprite's frame, if there is a sprite.
     *
     * @param frame The index of the frame to show
     */
    public final void setFrame(int frame) {
        if (sprite != null)
            sprite.setFrame(frame);
    }

    /**
     * Updates the sprite position and related values after a move.
     */
    private void updateBounds() {
        // x and y are the sprite's centre; for a 16-pixel-wide sprite at x 50, the sprite is drawn
        // from x 42.
        sprite.setPosition(x - (sprite.getWidth() >> 1), y - (sprite.getHeight() >> 1));
        width = sprite.getWidth();
        height = sprite.getHeight();
        left = x - (width >> 1);
        top = y - (height >> 1);
    }

    /**
     * Set the position of the GameObject
     *
     * @param x The x-axis value of the point where the GameObject is located.
     * @param y The y-axis value of the point where the GameObject is located.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        updateBounds();
    }

    /**
     * Translates the GameObject by the delta specified.
     *
     * @param deltaX The x-axis delta to be added to the GameObject reference point.
     * @param deltaY The y-axis delta to be added to the GameObject reference point.
     */
    public final void translate(int deltaX, int deltaY) {
        this.x += deltaX;
        this.y += deltaY;
        updateBounds();
    }

    /**
     * Moves the game object based on its current direction and speed.
     */
    public final void move() {
        // With moveDelay 2 the object steps on every third call.
        if (moveCounter < moveDelay) {
            moveCounter++;
            return;
        }

        moveCounter = 0;

        int x = this.x;
        int y = this.y;

        switch (direction) {
            case 0: // right
                this.x = x + speed;
                break;
            case 1: // left
                this.x = x - speed;
                break;
            case 2: // up
                this.y = y - speed;
                break;
            case 3: // down
                this.y = y + speed;
                break;
            case 4: // up-left
                this.x = x - speed;
                this.y = y - speed;
                break;
            case 5: // up-right
                this.x = x + speed;
                this.y = y - speed;
                break;
            case 6: // down-right
                this.x = x + speed;
                this.y = y + speed;
                break;
            case 7: // down-left
                this.x = x - speed;
                this.y = y + speed;
                break;
        }

        updateBounds();
    }

    /**
     * Determines if this GameObject collides with another GameObject.
     *
     * @param other The other GameObject to check against
     * @return true if this GameObject collides with the other; otherwise, false
     */
    final boolean collidesWith(GameObject other) {
        // A shrunk hitbox trims 2 pixels on the left, 4 on the right total and 2 at the bottom.
        if (shrinkHitbox)
            hitRect.set(left + 2, top, (left + width - 4), top + height - 2);
        else
            hitRect.set(left, top, (left + width), top + height);

        if (other.shrinkHitbox)
            otherRect.set((other.left + 2), other.top, (other.left + other.width - 4), other.top + other.height - 2);
        else
            otherRect.set(other.left, other.top, (other.left + other.width), other.top + other.height);

        // Only the other rectangle's corners are tested against this one, so a fully enclosing or
        // crossing overlap without a contained corner is not detected. Non-short-circuit OR
        // evaluates all four tests.
        return hitRect.contains(otherRect.left, otherRect.top) |
                hitRect.contains(otherRect.left, otherRect.bottom) |
                hitRect.contains(otherRect.right, otherRect.bottom) |
                hitRect.contains(otherRect.right, otherRect.top);
    }
}
