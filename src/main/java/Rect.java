/**
 * A custom class similar to the Rectangle type.
 */
public final class Rect {
    /**
     * Contains the four (4) boundaries of a rectangle.
     */
    public int left, top, right, bottom;

    /**
     * Initializes the Rect class with its left and top at zero.
     */
    Rect(int left, int top, int right, int bottom) {
        // The left and top arguments are ignored; the rectangle always starts at 0, 0.
        this.set(0, 0, right, bottom);
    }

    /**
     * Sets the rectangle boundaries.
     *
     * @param left   The left (leftmost) point.
     * @param top    The top (upmost) point.
     * @param right  The right (rightmost) point.
     * @param bottom The bottom (downmost) point.
     */
    public final void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Determines if this rectangle contains the specified point.
     *
     * @param x The x-axis value of the point to check.
     * @param y The y-axis value of the point to check.
     * @return true if the specified point is contained by this rectangle;
     *         otherwise, false.
     */
    public final boolean contains(int x, int y) {
        // Edges are inclusive: a point on right or bottom counts as inside.
        if (x < this.left || x > this.right || y < this.top || y > this.bottom)
            return false;
        else
            return true;
    }
}
