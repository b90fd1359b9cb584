import javax.microedition.lcdui.Graphics;

/**
 * One drawable sprite over a {@link SpriteSet}: its position, the image shown, the frame sequence
 * that animate steps through and the collision box inside the sprite.
 */
class Resource {

    SpriteSet spriteSet;
    int x, y;
    int width, height;
    // Image shown, an index into the sprite set
    int frame;
    // Frame sequence of image numbers, and the position in it
    int[] frames;
    int sequenceIndex;
    int boundsX, boundsY, boundsWidth, boundsHeight;
    // Map cell found by the last collidesWith(TileMap, boolean) that hit
    int hitRow, hitColumn;

    /**
     * The sprite set needs at least one image, because setFrames reads the first entry of the
     * all-images sequence. The collision box starts as the whole sprite.
     */
    Resource(SpriteSet spriteSet, int width, int height) {
        this.spriteSet = spriteSet;
        this.width = width;
        this.height = height;
        // Until setFrames, the sequence is every image in order.
        int[] all = new int[spriteSet.images.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        setFrames(all);
        setBounds(0, 0, width, height);
    }

    /**
     * The array is kept as given and play restarts at its first entry. An empty sequence throws
     * here.
     */
    void setFrames(int[] frames) {
        this.frames = frames;
        sequenceIndex = 0;
        frame = frames[0];
    }

    /**
     * Shows the image without moving sequenceIndex, so the next animate continues from the
     * sequence position, not from this image.
     */
    void setFrame(int image) {
        frame = image;
    }

    int frameCount() {
        return frames.length;
    }

    /** Shows the next image of the sequence, wrapping to its start. */
    void animate() {
        // With a 3-entry sequence, index 2 steps to 3 and wraps to 0.
        if (++sequenceIndex >= frames.length) sequenceIndex = 0;
        frame = frames[sequenceIndex];
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setBounds(int x, int y, int width, int height) {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    /** The two collision boxes overlap, as {@link Game#overlaps}. */
    boolean collidesWith(Resource other, boolean pixelLevel) {
        // Each box in world pixels is the sprite position plus its bounds offset. Right and bottom
        // are exclusive, so boxes that only share an edge do not overlap.
        int left = x + boundsX, top = y + boundsY;
        int otherLeft = other.x + other.boundsX, otherTop = other.y + other.boundsY;
        return Game.overlaps(left, top, left + boundsWidth, top + boundsHeight,
                otherLeft, otherTop, otherLeft + other.boundsWidth, otherTop + other.boundsHeight);
    }

    /**
     * A non-empty map cell lies under the collision box. The first one found, scanning rows from
     * the top and columns from the left, is kept in hitRow and hitColumn.
     */
    boolean collidesWith(TileMap map, boolean pixelLevel) {
        // From here on, coordinates are pixels from the map's top-left corner.
        int left = x + boundsX - map.originX, top = y + boundsY - map.originY;
        // Right and bottom are the last pixels inside the box. A box ending exactly on a cell edge
        // therefore stays out of the next cell: left 300 and width 12 give right 311, which is
        // columns 18 to 19 for 16 px cells.
        int right = left + boundsWidth - 1, bottom = top + boundsHeight - 1;
        // This covers a box wholly left of or above the map. Integer division truncates toward
        // zero, so -5 / 16 would wrongly give column 0.
        if (right < 0 || bottom < 0) return false;
        // A box reaching past the left or top edge starts at cell 0. Otherwise -20 / 16 would give
        // index -1.
        int colStart = left < 0 ? 0 : left / map.tileWidth;
        int colEnd = right / map.tileWidth;
        int rowStart = top < 0 ? 0 : top / map.tileHeight;
        int rowEnd = bottom / map.tileHeight;
        // A box wholly past the right or bottom edge ends up with start above end, so the loops
        // never run and the result is false.
        if (colEnd >= map.mapWidth) colEnd = map.mapWidth - 1;
        if (rowEnd >= map.mapHeight) rowEnd = map.mapHeight - 1;
        for (int row = rowStart; row <= rowEnd; row++) {
            for (int col = colStart; col <= colEnd; col++) {
                // Cells are row-major, mapWidth per row, and 0 means empty.
                if (map.cells[row * map.mapWidth + col] != 0) {
                    // hitRow and hitColumn change only on a hit. After a miss they still hold the
                    // previous hit.
                    hitRow = row;
                    hitColumn = col;
                    return true;
                }
            }
        }
        return false;
    }

    /** Draws image frame at its offset, with the top-left anchor, as TileMap does. */
    void draw(Graphics g) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
        g.drawImage(spriteSet.images[frame], x + spriteSet.offsetX[frame], y + spriteSet.offsetY[frame], 20);
    }

    /** Drops the references; the sprite set itself may be shared and stays. */
    void release() {
        // After this, draw and animate must not be called again.
        spriteSet = null;
        frames = null;
    }
}
