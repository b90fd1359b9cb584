/*
 * Holds a grid of byte cells over a tile set taken from a SpriteSet, and draws only the cells that
 * overlap a 132x160 screen area. The constructor fixes the grid size and the map's size in pixels.
 * Callers fill cells and set originX and originY. Then draw walks the visible rectangle row by
 * row. release drops the arrays, so draw must not run after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    // --- Instance fields ---
    byte[] cells;
    Image[] tiles;
    int tileWidth, tileHeight;
    int mapWidth, mapHeight;
    int pixelWidth, pixelHeight;
    int originX, originY;
    short[] offsetX, offsetY;

    // --- Constructor ---
    public TileMap(int mapWidth, int mapHeight, SpriteSet spriteSet, int tileWidth, int tileHeight) {
        this.tiles = spriteSet.images;
        this.offsetX = spriteSet.offsetX;
        this.offsetY = spriteSet.offsetY;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        // One byte per cell, row-major: cell (col,row) is at row*mapWidth+col. A value of 0 is
        // empty, and n draws tiles[n-1].
        this.cells = new byte[this.mapWidth * this.mapHeight];
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // The map's pixel extent, which draw uses to clip the map's right and bottom edges.
        this.pixelWidth = this.tileWidth * this.mapWidth;
        this.pixelHeight = this.tileHeight * this.mapHeight;
    }

    // --- Methods ---
    /**
     * Releases references (byte grid, offset arrays, tileset) so GC can free
     * them independently.
     */
    public void release() {
        cells = null;
        offsetY = null;
        offsetX = null;
        tiles = null;
    }

    /**
     * Renders visible tiles within the current viewport. Clips map boundaries
     * against screen borders, accounts for camera origin and translation.
     *
     * @param g graphics target
     */
    public void draw(Graphics g) {
        // Last visible pixel column and row of the screen, moved into map coordinates by
        // subtracting the translation.
        int screenRight = 131, screenBottom = 159;
        screenRight -= g.getTranslateX();
        screenBottom -= g.getTranslateY();
        int rightEdge = originX + pixelWidth - 1;
        if (rightEdge >= screenRight) rightEdge = screenRight;
        int bottomEdge = originY + pixelHeight - 1;
        if (bottomEdge >= screenBottom) bottomEdge = screenBottom;
        int leftEdge = screenRight - 132;
        int topEdge = screenBottom - 160;
        if (originX > leftEdge) leftEdge = originX;
        if (originY > topEdge) topEdge = originY;
        // Nothing is drawn when the map lies wholly off screen.
        if (leftEdge >= rightEdge || topEdge >= bottomEdge) return;
        // Columns and rows count from the map's origin.
        int colStart = (leftEdge - originX) / this.tileWidth;
        // With tileWidth 16, originX 0, leftEdge 20 and rightEdge 131, colStart is 1 and colCount
        // is 8 - 1 + 1 = 8, covering columns 1 to 8.
        int colCount = (rightEdge - originX) / this.tileWidth - colStart + 1;
        int rowStart = (topEdge - originY) / this.tileHeight;
        int rowCount = (bottomEdge - originY) / this.tileHeight - rowStart + 1;
        int drawX = originX + colStart * this.tileWidth;
        int drawY = originY + rowStart * this.tileHeight;
        int tileIdx = rowStart * mapWidth + colStart;
        // After a row's colCount cells, this jumps tileIdx to colStart on the next row.
        int rowSkip = mapWidth - colCount;
        while (--rowCount >= 0) {
            int px = drawX;
            int count = colCount;
            while (--count >= 0) {
                int tile = cells[tileIdx++];
                if (tile != 0) {
                    tile--;
                    // Anchor 20 is TOP|LEFT, and each tile's stored offset shifts it within its
                    // cell.
                    g.drawImage(tiles[tile], px + offsetX[tile], drawY + offsetY[tile], 20);
                }
                px += tileWidth;
            }
            tileIdx += rowSkip;
            drawY += tileHeight;
        }
    }
}
