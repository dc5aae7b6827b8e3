package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The race grid: columns x rows cells of one tile size, cell values picking tiles of the image
 * (0 empty, 10 a bumper, 11 a dropped spin patch).
 */
public final class Cursor extends TiledLayer {
    /** Size in cells. */
    public final int width;
    public final int height;
    /** Size in pixels. */
    public final int maxX;
    public final int maxY;

    public Cursor(int columns, int rows, Image tiles, int tileWidth, int tileHeight) {
        super(columns, rows, tiles, tileWidth, tileHeight);
        width = columns;
        height = rows;
        maxX = columns * tileWidth;
        maxY = rows * tileHeight;
    }
}
