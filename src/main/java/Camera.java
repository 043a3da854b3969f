import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The view onto a level's map. x and y are the world pixels of the screen's top-left. A map.bin
 * section holds u8 tile size, u8 tileset image index, u16 columns, u16 rows, the back and the
 * front layer (one u8 tile id a cell, row by row), then u8 vine count and per vine u16 x, u16 y
 * and u8 segments. Tile ids: 0 empty, 1 to 3 solid, 4 water; tile t is cut from x = t * size.
 */
public class Camera {
    public static int x;
    public static int y;
    public static int width;
    public static int height;
    public static Player2 target;
    public static int focusOffset;
    public static boolean active;
    public static int tileWidth;
    public static int tileset;
    public static int columns;
    public static int rows;
    public static byte[] backTiles;
    public static byte[] frontTiles;

    public static void init() {
        width = 240;
        height = 320;
        clear();
    }

    public static void clear() {
        target = null;
        focusOffset = 0;
        active = false;
    }

    // Follows the sprite from now on: easing there (active) when ease is set, otherwise at once.
    public static void follow(Player2 sprite, boolean ease) {
        target = sprite;
        active = ease;
        if (!ease) {
            update(false);
        }
    }

    // Moves toward the target, by an eighth of the gap (at least 1 px) when smooth, and keeps the
    // view inside the map.
    public static void update(boolean smooth) {
        if (target == null) {
            return;
        }
        int destX = clamp(target.x + focusOffset - (width >> 1), columns * tileWidth - width);
        int destY = clamp(target.y - (height >> 1), rows * tileWidth - height);
        x = smooth ? approach(x, destX) : destX;
        y = smooth ? approach(y, destY) : destY;
        active = x != destX || y != destY;
    }

    private static int clamp(int value, int max) {
        return value > max ? Math.max(max, 0) : Math.max(value, 0);
    }

    private static int approach(int from, int to) {
        int step = (to - from) / 8;
        return from + (step != 0 ? step : to > from ? 1 : to < from ? -1 : 0);
    }

    // Outside the map the sides are walls and below it is water.
    public static int tileAt(int px, int py) {
        if (px < 0 || tileWidth == 0 || px / tileWidth >= columns) {
            return 1;
        }
        if (py < 0) {
            return 0;
        }
        int row = py / tileWidth;
        return row >= rows ? 4 : backTiles[row * columns + px / tileWidth];
    }

    public void loadMap(InputStream in) {
        tileWidth = GameView.readByte(in);
        tileset = GameView.readByte(in);
        columns = GameView.readInt16(in);
        rows = GameView.readInt16(in);
        backTiles = new byte[columns * rows];
        frontTiles = new byte[columns * rows];
        GameView.readFully(in, backTiles, 0, backTiles.length);
        GameView.readFully(in, frontTiles, 0, frontTiles.length);
        int vines = GameView.readByte(in);
        for (int i = 0; i < vines; ++i) {
            Controller.addVine(GameView.readInt16(in), GameView.readInt16(in), GameView.readByte(in));
        }
        // A level continuing a save puts the hero back on the vine it held (loadSlot set activeVineId).
        if (!Controller.freshLevel && Vine.activeVineId >= 0) {
            int[] refs = Controller.saveItemRefs[Controller.saveSlotIndex];
            Vine vine = Controller.vines[refs[0]];
            vine.hitIndex = refs[1];
            vine.angle = refs[2];
            vine.swing = refs[3];
            vine.prevDir = refs[4];
            vine.dir = refs[5];
            Vine.grabbed = true;
        }
    }

    public void render(Graphics g) {
        GraphicsHelper.clearScreen(g, 0x8fd3f0);
        drawLayer(g, backTiles, x, y);
    }

    public static void drawLayer(Graphics g, byte[] tiles, int camX, int camY) {
        for (int row = Math.max(camY / tileWidth, 0); row < rows && row * tileWidth < camY + height; ++row) {
            for (int col = Math.max(camX / tileWidth, 0); col < columns && col * tileWidth < camX + width; ++col) {
                int tile = tiles[row * columns + col];
                if (tile != 0) {
                    GraphicsHelper.drawImageRegion(col * tileWidth - camX, row * tileWidth - camY, tileWidth, tileWidth, tile * tileWidth, 0, GameView.imageCache[tileset], g);
                }
            }
        }
    }
}
