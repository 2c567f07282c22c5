/*
 * Loads a tile map and its placed objects from a binary scene resource, answers collision queries
 * against per-cell collision types, moves a camera over the map, and draws it with shake, flash
 * and depth-sorted sprites. Drawing goes through an off-screen tile buffer that wraps in both
 * directions. initView sizes and fills the buffer, scrollTo moves the camera and repaints only the
 * tile cells that came into view, and render copies the buffer to the screen in four pieces. The
 * camera position viewX/viewY and the map grids are static, so every instance shares them; the
 * constructor zeroes the camera and loadMap replaces the grids.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Camera top-left in map pixels, kept between 0 and maxScrollX/maxScrollY by scrollTo.
     */
    public static int viewX = main.Game.offsetX;
    public static int viewY = main.Game.offsetY;
    public static final int screenWidth = main.Game.screenWidth;
    public static final int screenHeight = main.Game.screenHeight;
    private int mapPixelWidth;
    private int mapPixelHeight;
    public int tileWidth;
    public int tileHeight;
    /**
     * Shift that turns a pixel coordinate into a tile index; it is computed from tileHeight alone
     * and applied on both axes.
     */
    private int tileShift;
    public int mapCols;
    public int mapRows;
    /**
     * Indexed [col][row]. The low 8 bits hold the tile image index, with 255 meaning nothing to
     * draw; bits 256 and 512 pick the image transform, bits 1024 to 8192 give the collision type,
     * and -1 marks an empty cell.
     */
    private static int[][] tileData;
    /**
     * Indexed [row][col], the reverse of tileData; -1 means no collision type.
     */
    private static byte[][] tileTypes;
    public static Image[] tileImages;
    public static MapObject[] mapObjects;
    public static String[] objectNames;
    public static boolean shakingHorizontally;
    public static boolean shakingVertically;
    private byte shakeStrength;
    public static byte shakeOffset;
    private byte shakeDuration;
    private boolean shakeEnabled;
    private Sprite[][] visibleObjects;
    private int flashColor;
    private int flashTimer;
    private boolean smoothScroll = true;
    /**
     * Holds tilesAcross by tilesDown tiles; map pixel x is stored at buffer x equal to x modulo
     * bufferWidth, and likewise for y.
     */
    private Image tileBuffer;
    private Graphics bufferGraphics;
    private short bufferWidth;
    private short bufferHeight;
    private byte tilesAcross;
    private byte tilesDown;
    private short targetWidth;
    private short targetHeight;
    private short viewportWidth;
    private short viewportHeight;
    /**
     * Margins that centre the map when it is smaller than the target view; drawX/drawY are the
     * screen position of the viewport.
     */
    private short offsetX;
    private short offsetY;
    private short drawX;
    private short drawY;
    /**
     * Map tile under the camera's top-left corner.
     */
    private short scrollTileX;
    private short scrollTileY;
    private short maxScrollX;
    private short maxScrollY;
    /**
     * Buffer pixel that shows the camera's top-left. It stays congruent to viewX modulo
     * bufferWidth and, once scrollTo has wrapped it, lies between 0 and bufferWidth-1.
     */
    private short bufferOffsetX;
    private short bufferOffsetY;
    /**
     * Buffer column that holds map column scrollTileX; buffer columns before it hold the columns
     * that wrapped round.
     */
    private byte tileOffsetX;
    private byte tileOffsetY;

    public TileMap(int mapNumber) {
        viewX = 0;
        viewY = 0;
        // Must run before collectObjectNames, which reads the mapObjects that loadMap fills.
        loadMap("map" + mapNumber);
        // A single null slot marks the list as empty for collectObjectNames.
        objectNames = new String[1];
        collectObjectNames();
        Sprite.loadAll();
        GameUtils.loadTarget = 100;
    }

    /**
     * Builds objectNames as the distinct object names in first-seen order, growing the array by
     * one slot for each new name; the names a, b, a end as [a, b]. With no objects, the array
     * stays a single null.
     */
    private void collectObjectNames() {
        for (int i = 0; i < mapObjects.length; i++) {
            if (objectNames.length != 1 || objectNames[0] != null) {
                String name = mapObjects[i].name;
                boolean found = false;
                int j = 0;
                while (true) {
                    if (j < objectNames.length) {
                        if (objectNames[j].equals(name)) {
                            found = true;
                        } else {
                            j++;
                            continue;
                        }
                    }
                    if (!found) {
                        // insertString receives the current length, so the new slot goes at the
                        // end, where the name is stored next.
                        objectNames = GameUtils.insertString(objectNames, objectNames.length, 1);
                        objectNames[objectNames.length - 1] = mapObjects[i].name;
                    }
                    break;
                }
            } else {
                objectNames[0] = mapObjects[i].name;
            }
        }
    }

    /**
     * Counts halvings until the value reaches 1, which gives floor(log2) for a positive value: 16
     * gives 4, and 24 goes 12, 6, 3, 1, also giving 4.
     */
    private static int log2(int value) {
        int result = 0;
        for (int i = value; i != 1; i >>= 1) {
            result++;
        }
        return result;
    }

    /**
     * Reads, in order: pixel height and width, tile height and width, row and column counts, one
     * short per cell row by row, then the object count and each object's fields. Any exception is
     * printed and swallowed, leaving only the fields read before it.
     */
    private void loadMap(String mapName) {
        try {
            main.Game.inputStream = getClass().getResourceAsStream("/scene/" + mapName + ".bin");
            main.Game.dataStream = new DataInputStream(main.Game.inputStream);
            mapPixelHeight = main.Game.dataStream.readShort();
            mapPixelWidth = main.Game.dataStream.readShort();
            tileHeight = main.Game.dataStream.readByte();
            tileWidth = main.Game.dataStream.readByte();
            mapRows = main.Game.dataStream.readShort();
            mapCols = main.Game.dataStream.readShort();
            // Because the shift comes from tileHeight only, getTileType and the collision tests
            // find correct columns only for square tiles whose size is a power of two.
            tileShift = log2(tileHeight);
            tileData = new int[mapCols][mapRows];
            tileTypes = new byte[mapRows][mapCols];

            int row;
            int col;
            for (row = 0; row < mapRows; row++) {
                for (col = 0; col < mapCols; col++) {
                    // readShort sign-extends, so a stored 0xFFFF becomes -1, the empty marker
                    // tested below.
                    tileData[col][row] = main.Game.dataStream.readShort();
                }
            }

            // Collision type of each tile comes from its flag bits
            for (row = 0; row < mapRows; row++) {
                for (col = 0; col < mapCols; col++) {
                    // The first matching bit wins, so a cell carrying both 1024 and 2048 gets type
                    // 0.
                    if (tileData[col][row] == -1) {
                        tileTypes[row][col] = -1;
                    } else if ((tileData[col][row] & 1024) != 0) {
                        tileTypes[row][col] = 0;
                    } else if ((tileData[col][row] & 2048) != 0) {
                        tileTypes[row][col] = 1;
                    } else if ((tileData[col][row] & 4096) != 0) {
                        tileTypes[row][col] = 2;
                    } else if ((tileData[col][row] & 8192) != 0) {
                        tileTypes[row][col] = 3;
                    } else {
                        tileTypes[row][col] = -1;
                    }
                }
            }

            mapObjects = new MapObject[main.Game.dataStream.readShort()];

            for (int i = 0; i < mapObjects.length; i++) {
                // Java evaluates arguments left to right, so the reads happen in the order of
                // MapObject's parameters; reordering the arguments changes which bytes each field
                // receives.
                mapObjects[i] = new MapObject(this, main.Game.dataStream.readUTF(), main.Game.dataStream.readByte(), main.Game.dataStream.readByte(), main.Game.dataStream.readShort(), main.Game.dataStream.readShort(), main.Game.dataStream.readShort(), main.Game.dataStream.readShort(), main.Game.dataStream.readShort(), main.Game.dataStream.readShort(), main.Game.dataStream.readByte(), main.Game.dataStream.readByte());
            }

            main.Game.dataStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Converts pixels to a cell with tileShift; with 16-pixel tiles, (40, 70) is column 2, row 4.
     * Outside the grid it returns 255, which differs from -1, the in-grid value for no type.
     */
    public final int getTileType(int posX, int posY) {
        int col = posX >> tileShift;
        int row = posY >> tileShift;
        return col >= 0 && row >= 0 && col <= mapCols - 1 && row <= mapRows - 1 ? tileTypes[row][col] : 255;
    }

    /**
     * Moves the sprite along X first, then along Y, so the Y test sees the new posX. Each velocity
     * is cut in place to the offset just before the first blocked one, and the caller keeps the
     * cut value: velocityX 5 with the first block at offset 3 becomes 2. If offset 0 is already
     * blocked, the velocity becomes -1 or 1, pushing the sprite one pixel back.
     */
    public final void resolveCollision(Sprite sprite) {
        int i;
        if (sprite.velocityX != 0) {
            // Shorten the step to the last free position before moving
            if (sprite.velocityX > 0) {
                for (i = 0; i <= sprite.velocityX; i++) {
                    if (isBlockedX(sprite, i)) {
                        sprite.velocityX = i - 1;
                        break;
                    }
                }
            } else {
                for (i = 0; i >= sprite.velocityX; i--) {
                    if (isBlockedX(sprite, i)) {
                        sprite.velocityX = i + 1;
                        break;
                    }
                }
            }

            sprite.move(sprite.velocityX, 0);
        }

        if (sprite.velocityY != 0) {
            if (sprite.velocityY > 0) {
                for (i = 0; i <= sprite.velocityY; i++) {
                    if (isBlockedY(sprite, i)) {
                        sprite.velocityY = i - 1;
                        break;
                    }
                }
            } else {
                for (i = 0; i >= sprite.velocityY; i--) {
                    if (isBlockedY(sprite, i)) {
                        sprite.velocityY = i + 1;
                        break;
                    }
                }
            }

            sprite.move(0, sprite.velocityY);
        }

    }

    /**
     * Tests both side edges of the box, which is posX plus or minus half of bodyWidth, on every row
     * from posY-bodyHeight down to posY. Only types 0 and 1 block, and a check reaching outside the
     * grid counts as not blocked.
     */
    private boolean isBlockedX(Sprite sprite, int offset) {
        int checkX1 = offset + sprite.posX + (sprite.bodyWidth >> 1);
        int checkX2 = offset + sprite.posX - (sprite.bodyWidth >> 1);

        // The out-of-grid test runs per row and returns at once, so when the top row lies outside
        // the map, the lower rows are never checked.
        for (int y = sprite.posY - sprite.bodyHeight; y <= sprite.posY; y++) {
            if (y >> tileShift > mapRows - 1 || checkX1 >> tileShift > mapCols - 1 || y >> tileShift < 0 || checkX2 >> tileShift < 0) {
                return false;
            }
            if (tileTypes[y >> tileShift][checkX1 >> tileShift] == 0 || tileTypes[y >> tileShift][checkX2 >> tileShift] == 0 || tileTypes[y >> tileShift][checkX1 >> tileShift] == 1 || tileTypes[y >> tileShift][checkX2 >> tileShift] == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests the bottom edge (posY) and the top edge (posY-bodyHeight) across the full box width. The
     * blocking and out-of-grid rules are the same as in isBlockedX.
     */
    private boolean isBlockedY(Sprite sprite, int offset) {
        int checkY1 = offset + sprite.posY;
        int checkY2 = offset + sprite.posY - sprite.bodyHeight;

        for (int x = sprite.posX - (sprite.bodyWidth >> 1); x <= sprite.posX + (sprite.bodyWidth >> 1); x++) {
            if (checkY1 >> tileShift > mapRows - 1 || x >> tileShift > mapCols - 1 || checkY2 >> tileShift < 0 || x >> tileShift < 0) {
                return false;
            }
            if (tileTypes[checkY1 >> tileShift][x >> tileShift] == 0 || tileTypes[checkY2 >> tileShift][x >> tileShift] == 0 || tileTypes[checkY1 >> tileShift][x >> tileShift] == 1 || tileTypes[checkY2 >> tileShift][x >> tileShift] == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a vertical shake. Strength and duration are cast to byte, so 200 becomes -56, and a
     * duration of zero or below ends the shake on the first updateShake.
     */
    public final void startShake(boolean vertical, boolean horizontal, int strength, int duration, boolean smooth) {
        shakingHorizontally = false;
        shakingVertically = true;
        shakeStrength = (byte) strength;
        shakeDuration = (byte) duration;
        shakeEnabled = true;
    }

    /**
     * Runs once per frame. The post-decrement gives a duration of n exactly n shaking frames,
     * followed by one frame that clears all shake state; strength 4 with duration 3 yields offsets
     * -3, 2, -1, then 0.
     */
    public final void updateShake() {
        if (shakingVertically && shakeDuration-- > 0) {
            if (shakeEnabled) {
                // The two post-decrements net one step down. From 5, the test sees 5 and the field
                // drops to 4, the second read yields 4 and drops the field to 3, and the
                // assignment stores 4. At 0 or below, it stores 0.
                shakeStrength = (byte) (shakeStrength-- <= 0 ? 0 : shakeStrength--);
            }

            shakeOffset = shakeStrength;
            // Alternate the direction of the offset every other frame
            if (shakeEnabled && shakeDuration % 2 == 0) {
                shakeOffset = (byte) (-shakeOffset);
            }
        } else {
            shakingVertically = false;
            shakingHorizontally = false;
            shakeDuration = 0;
            shakeStrength = 0;
            shakeOffset = 0;
        }

    }

    /**
     * Arms the flash for a single frame.
     */
    public final void startFlash(int color) {
        flashTimer = 1;
    }

    /**
     * While the timer is positive, the colour flips each frame between opaque black and white,
     * following the parity of GameUtils.frameCount.
     */
    public final void updateFlash() {
        if (flashTimer > 0) {
            if (GameUtils.frameCount % 2 == 0) {
                flashColor = -16777216;
            } else {
                flashColor = -1;
            }
        }

        // The timer is decremented even at or below zero, so it keeps falling while idle; only
        // values above 0 make render draw the flash.
        flashTimer--;
    }

    /**
     * Draws in a fixed order: the map buffer clipped to the viewport, black margins, the flash
     * overlay, main.Game.paintEffects, then sprites, so sprites always appear over the flash and
     * effects.
     */
    public final void render(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(drawX, drawY, viewportWidth, viewportHeight);
        if (smoothScroll) {
            // The four copies undo the buffer's wrap. With bufferWidth 192 and bufferOffsetX 40,
            // buffer columns 40 to 191 land at drawX to drawX+151, and columns 0 to 39 land from
            // drawX+152 on; rows split the same way.
            GameUtils.drawImageRegion(g, tileBuffer, bufferOffsetX, bufferOffsetY, bufferWidth - bufferOffsetX, bufferHeight - bufferOffsetY, drawX, drawY);
            GameUtils.drawImageRegion(g, tileBuffer, bufferOffsetX, 0, bufferWidth - bufferOffsetX, bufferOffsetY, drawX, drawY + bufferHeight - bufferOffsetY);
            GameUtils.drawImageRegion(g, tileBuffer, 0, 0, bufferOffsetX, bufferOffsetY, drawX + bufferWidth - bufferOffsetX, drawY + bufferHeight - bufferOffsetY);
            GameUtils.drawImageRegion(g, tileBuffer, 0, bufferOffsetY, bufferOffsetX, bufferHeight - bufferOffsetY, drawX + bufferWidth - bufferOffsetX, drawY);
        }

        // Restores the caller's clip so later drawing is not limited to the viewport.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // The bars fill the margins left when initView centred a map narrower than the target
        // view.
        if (viewportWidth < targetWidth) {
            g.setColor(0);
            g.fillRect(0, drawY, offsetX, targetHeight - offsetY);
            g.fillRect(drawX + viewportWidth, 0, targetWidth - offsetX - viewportWidth, offsetY + viewportHeight);
        }

        if (viewportHeight < targetHeight) {
            g.setColor(0);
            g.fillRect(0, 0, offsetX + viewportWidth, offsetY);
            g.fillRect(drawX, drawY + viewportHeight, targetWidth - offsetX, targetHeight - offsetY - viewportHeight);
        }

        if (flashTimer > 0) {
            GameUtils.fillRect(g, main.Game.offsetX, main.Game.offsetY, main.Game.screenWidth, main.Game.screenHeight, flashColor);
        }

        main.Game.paintEffects(g);
        // Sprites are bucketed by layer, so layer must be in the range 0 to 4. Sprites
        // outside the area tested by isInArea are not drawn.
        visibleObjects = new Sprite[5][0];

        int group;
        int index;
        for (group = 0; group < Level.groups.length; group++) {
            for (index = 0; index < Level.groups[group].length; index++) {
                Sprite sprite;
                if (main.GameScene.isInArea(sprite = Level.groups[group][index], 50, 0, 100, 200)) {
                    int layer = sprite.layer;
                    // Every sprite in a bucket has the same layer as the bucket index, so the
                    // comparison never matches and each sprite is appended at the end.
                    int insertPos = visibleObjects[layer].length;

                    for (int i = 0; i < visibleObjects[layer].length; i++) {
                        if (layer > visibleObjects[layer][i].layer) {
                            insertPos = i;
                            break;
                        }
                    }

                    visibleObjects[layer] = Sprite.shiftArray(visibleObjects[layer], insertPos, 1);
                    visibleObjects[layer][insertPos] = sprite;
                }
            }
        }

        // Sort each layer by vertical position so lower sprites are drawn on top
        for (group = 0; group < visibleObjects.length; group++) {
            // Bubble sort by ascending posY with a strict comparison, so sprites with equal posY
            // keep their group and index order; posY values 80, 40, 60 become 40, 60, 80.
            for (index = visibleObjects[group].length - 1; index > -1; index--) {
                for (int j = 0; j < index; j++) {
                    if (visibleObjects[group][j].posY > visibleObjects[group][j + 1].posY) {
                        Sprite temp = visibleObjects[group][j];
                        visibleObjects[group][j] = visibleObjects[group][j + 1];
                        visibleObjects[group][j + 1] = temp;
                    }
                }
            }
        }

        // Buckets are drawn from 0 to 4, so a higher layer always draws over a lower one,
        // whatever the Y position.
        for (group = 0; group < visibleObjects.length; group++) {
            for (index = 0; index < visibleObjects[group].length; index++) {
                visibleObjects[group][index].draw(g);
            }
        }

    }

    private void releaseBuffer() {
        bufferGraphics = null;
        tileBuffer = null;
    }

    /**
     * Drops the buffer and zeroes the scroll state, including the shared viewX/viewY. initView
     * must run again before scrollTo or render, since both draw through the buffer.
     */
    public final void reset() {
        releaseBuffer();
        tilesAcross = 0;
        tilesDown = 0;
        targetWidth = 0;
        targetHeight = 0;
        viewportWidth = 0;
        viewportHeight = 0;
        viewX = 0;
        viewY = 0;
        scrollTileX = 0;
        scrollTileY = 0;
        maxScrollX = 0;
        offsetX = 0;
        maxScrollY = 0;
        offsetY = 0;
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        tileOffsetX = 0;
        tileOffsetY = 0;
    }

    public final void initView(int viewWidth, int viewHeight) {
        releaseBuffer();
        targetWidth = (short) viewWidth;
        targetHeight = (short) viewHeight;
        // Takes every column when the view is within one tile of the map width; otherwise it takes
        // ceil(view/tile) plus one spare column for the part tiles at the edges. A view of 176,
        // tiles of 16 and a map of 640 give 11 + 1 = 12 columns, a 192-pixel buffer. The byte cast
        // caps the count at 127.
        tilesAcross = (byte) (viewWidth >= mapPixelWidth - tileWidth ? mapCols : (viewWidth + tileWidth - 1) / tileWidth + 1);
        tilesDown = (byte) (viewHeight >= mapPixelHeight - tileHeight ? mapRows : (viewHeight + tileHeight - 1) / tileHeight + 1);
        int bufW = tilesAcross * tileWidth;
        int bufH = tilesDown * tileHeight;
        tileBuffer = GameUtils.createImage(bufW, bufH);
        bufferGraphics = tileBuffer.getGraphics();
        bufferWidth = (short) bufW;
        bufferHeight = (short) bufH;
        viewportWidth = (short) Math.min(targetWidth, mapPixelWidth);
        viewportHeight = (short) Math.min(targetHeight, mapPixelHeight);
        // A negative range means the map is narrower than the view. The map is then centred with
        // half the shortfall as margin and cannot scroll: a 128-pixel map in a 176-pixel view
        // gives offsetX 24 and maxScrollX 0.
        maxScrollX = (short) (mapPixelWidth - viewWidth);
        if (maxScrollX < 0) {
            offsetX = (short) (-maxScrollX >> 1);
            maxScrollX = 0;
        } else {
            offsetX = 0;
        }

        maxScrollY = (short) (mapPixelHeight - viewHeight);
        if (maxScrollY < 0) {
            offsetY = (short) (-maxScrollY >> 1);
            maxScrollY = 0;
        } else {
            offsetY = 0;
        }

        drawX = offsetX;
        drawY = offsetY;
        // Fills the whole buffer for the current camera, so render can run straight after.
        redrawAll();
    }

    /**
     * Eases the camera so that (targetX, targetY) moves toward the viewport centre, covering speed
     * percent of the remaining gap per call, at least one pixel, clamped to the scroll range. The
     * buffer offset then shifts by the same pixel delta, and only the newly exposed tile cells are
     * repainted.
     */
    public final void scrollTo(int targetX, int targetY, int scrollSpeedX, int scrollSpeedY) {
        int targetViewX = targetX - (viewportWidth >> 1);
        int targetViewY = targetY - (viewportHeight >> 1);
        int deltaX = 0;
        if (targetViewX != viewX) {
            // Integer division truncates toward zero, so a small gap gives 0 and the step is
            // forced to 1 toward the target. A gap of 3 at speed 20 gives 3*20/100 = 0, so the
            // step is 1; a gap of 50 gives 10.
            deltaX = (targetViewX - viewX) * scrollSpeedX / 100;
            if (Math.abs(deltaX) < 1) {
                deltaX = targetViewX < viewX ? -1 : 1;
            }
        }

        int deltaY = 0;
        if (targetViewY != viewY) {
            deltaY = (targetViewY - viewY) * scrollSpeedY / 100;
            if (Math.abs(deltaY) < 1) {
                deltaY = targetViewY < viewY ? -1 : 1;
            }
        }

        int newViewX = viewX + deltaX;
        int newViewY = viewY + deltaY;

        if (newViewX < 0) {
            newViewX = 0;
        } else if (newViewX > maxScrollX) {
            newViewX = maxScrollX;
        }

        if (newViewY < 0) {
            newViewY = 0;
        } else if (newViewY > maxScrollY) {
            newViewY = maxScrollY;
        }

        if (newViewX != viewX || newViewY != viewY) {
            int dx = newViewX - viewX;
            int dy = newViewY - viewY;
            viewX = (short) newViewX;
            viewY = (short) newViewY;
            scrollTileX = (short) (viewX / tileWidth);
            scrollTileY = (short) (viewY / tileHeight);
            byte prevOffsetX = tileOffsetX;
            byte prevOffsetY = tileOffsetY;
            bufferOffsetX += dx;
            if (bufferOffsetX >= 0) {
                tileOffsetX = (byte) (bufferOffsetX / tileWidth);
            } else {
                // Floor division for negative offsets, since Java division truncates: with
                // 16-pixel tiles, -1 and -16 give -1, and -17 gives -2.
                tileOffsetX = (byte) ((bufferOffsetX + 1) / tileWidth - 1);
            }

            bufferOffsetY += dy;
            if (bufferOffsetY >= 0) {
                tileOffsetY = (byte) (bufferOffsetY / tileHeight);
            } else {
                tileOffsetY = (byte) ((bufferOffsetY + 1) / tileHeight - 1);
            }

            int offsetXDiff = tileOffsetX - prevOffsetX;
            int offsetYDiff = tileOffsetY - prevOffsetY;
            if (offsetXDiff != 0 || offsetYDiff != 0) {
                // A jump of a whole buffer or more invalidates every cell, so a full redraw is
                // needed; the strip logic below handles at most one wrap.
                if (Math.abs(offsetXDiff) >= tilesAcross || Math.abs(offsetYDiff) >= tilesDown) {
                    redrawAll();
                    return;
                }

                // Only the tile columns and rows that scrolled into view are redrawn into the wrapping buffer
                byte leftStart = -1;
                int leftEnd = -1;
                byte rightStart = -1;
                int rightEnd = -1;
                byte topStart = -1;
                int topEnd = -1;
                byte bottomStart = -1;
                int bottomEnd = -1;
                byte centerLeft;
                int centerRight;
                byte centerTop = -1;
                int centerBottom = -1;
                // leftStart/leftEnd and rightStart/rightEnd are buffer column ranges redrawn at
                // full height. centerLeft/centerRight and topStart/topEnd are the remaining
                // columns, split at tileOffsetX, and are used for newly exposed rows. No range
                // straddles tileOffsetX, because drawTileRegion maps a whole range with one
                // formula chosen by its start column.
                if (offsetXDiff > 0) {
                    leftStart = prevOffsetX;
                    // The offset passed the buffer end, so it is pulled back by one buffer, and
                    // the exposed columns become two runs: prev to the end, and 0 to the new
                    // offset minus one. With 12 columns, moving from 11 to 12 wraps to 0 and
                    // redraws column 11 only, since the run 0 to -1 is empty.
                    if (tileOffsetX >= tilesAcross) {
                        bufferOffsetX -= bufferWidth;
                        tileOffsetX -= tilesAcross;
                        leftEnd = tilesAcross - 1;
                        rightStart = 0;
                        rightEnd = tileOffsetX - 1;
                        centerLeft = tileOffsetX;
                        centerRight = prevOffsetX - 1;
                    } else {
                        leftEnd = tileOffsetX - 1;
                        centerLeft = 0;
                        centerRight = prevOffsetX - 1;
                        topStart = tileOffsetX;
                        topEnd = tilesAcross - 1;
                    }
                } else if (offsetXDiff < 0) {
                    rightEnd = prevOffsetX - 1;
                    if (tileOffsetX < 0) {
                        bufferOffsetX += bufferWidth;
                        tileOffsetX += tilesAcross;
                        rightStart = 0;
                        leftEnd = tilesAcross - 1;
                        leftStart = tileOffsetX;
                        centerLeft = prevOffsetX;
                        centerRight = tileOffsetX - 1;
                    } else {
                        rightStart = tileOffsetX;
                        centerLeft = 0;
                        centerRight = tileOffsetX - 1;
                        topStart = prevOffsetX;
                        topEnd = tilesAcross - 1;
                    }
                } else {
                    // With no whole-column change, all columns are split at tileOffsetX so that
                    // the row strips below cover the full width.
                    centerLeft = 0;
                    centerRight = tileOffsetX - 1;
                    topStart = tileOffsetX;
                    topEnd = tilesAcross - 1;
                }

                // Rows follow the same scheme. centerTop/centerBottom and bottomStart/bottomEnd
                // are the exposed buffer rows, forming two runs when tileOffsetY wraps.
                if (offsetYDiff > 0) {
                    centerTop = prevOffsetY;
                    if (tileOffsetY >= tilesDown) {
                        bufferOffsetY -= bufferHeight;
                        tileOffsetY -= tilesDown;
                        centerBottom = tilesDown - 1;
                        bottomStart = 0;
                        bottomEnd = tileOffsetY - 1;
                    } else {
                        centerBottom = tileOffsetY - 1;
                    }
                } else if (offsetYDiff < 0) {
                    bottomEnd = prevOffsetY - 1;
                    if (tileOffsetY < 0) {
                        bufferOffsetY += bufferHeight;
                        tileOffsetY += tilesDown;
                        bottomStart = 0;
                        centerBottom = tilesDown - 1;
                        centerTop = tileOffsetY;
                    } else {
                        bottomStart = tileOffsetY;
                    }
                }

                // Column strips are drawn in two calls split at tileOffsetY, for the same mapping
                // reason as the column split.
                if (leftStart >= 0) {
                    drawTileRegion(leftStart, 0, leftEnd, tileOffsetY - 1);
                    drawTileRegion(leftStart, tileOffsetY, leftEnd, tilesDown - 1);
                }

                if (rightStart >= 0) {
                    drawTileRegion(rightStart, 0, rightEnd, tileOffsetY - 1);
                    drawTileRegion(rightStart, tileOffsetY, rightEnd, tilesDown - 1);
                }

                // Row strips use only the center and top column ranges, which exclude the columns
                // the full-height strips above already repainted.
                if (centerTop >= 0) {
                    if (centerLeft >= 0) {
                        drawTileRegion(centerLeft, centerTop, centerRight, centerBottom);
                    }

                    if (topStart >= 0) {
                        drawTileRegion(topStart, centerTop, topEnd, centerBottom);
                    }
                }

                if (bottomStart >= 0) {
                    if (centerLeft >= 0) {
                        drawTileRegion(centerLeft, bottomStart, centerRight, bottomEnd);
                    }

                    if (topStart >= 0) {
                        drawTileRegion(topStart, bottomStart, topEnd, bottomEnd);
                    }
                }

            }
        }
    }

    /**
     * Realigns the buffer so map pixel x sits at buffer column x mod bufferWidth, then paints
     * every cell in four rectangles split at tileOffsetX and tileOffsetY. viewX 200 with a
     * 192-pixel buffer gives bufferOffsetX 8 and tileOffsetX 0, so the rectangles left of column 0
     * are empty. bufferWidth and bufferHeight must already be set by initView, since they are
     * divisors.
     */
    private final void redrawAll() {
        bufferOffsetX = (short) (viewX % bufferWidth);
        bufferOffsetY = (short) (viewY % bufferHeight);
        tileOffsetX = (byte) (bufferOffsetX / tileWidth);
        tileOffsetY = (byte) (bufferOffsetY / tileHeight);
        drawTileRegion(0, 0, tileOffsetX - 1, tileOffsetY - 1);
        drawTileRegion(tileOffsetX, 0, tilesAcross - 1, tileOffsetY - 1);
        drawTileRegion(0, tileOffsetY, tileOffsetX - 1, tilesDown - 1);
        drawTileRegion(tileOffsetX, tileOffsetY, tilesAcross - 1, tilesDown - 1);
    }

    private final void drawTileRegion(int startCol, int startRow, int endCol, int endRow) {
        // A range whose start lies past its end paints nothing, which the callers rely on for
        // empty runs.
        if (startCol <= endCol && startRow <= endRow) {
            int destY = startRow * tileHeight;

            int firstRow;
            int lastRow;
            int srcY1;
            int srcY2;
            // Cells at or after tileOffsetY show rows from scrollTileY on; cells before it hold
            // rows that wrapped round, one buffer further on. With scrollTileY 20, tileOffsetY 3
            // and 12 rows, buffer row 5 shows map row 22, and buffer row 1 shows map row 30.
            if (startRow >= tileOffsetY) {
                firstRow = startRow + scrollTileY - tileOffsetY;
                lastRow = endRow + (scrollTileY - tileOffsetY);
            } else {
                firstRow = startRow + scrollTileY - tileOffsetY + tilesDown;
                lastRow = endRow + (scrollTileY - tileOffsetY + tilesDown);
            }

            // Rows past the map are cut off rather than drawn, so those buffer cells keep their
            // old pixels.
            if (lastRow >= mapRows) {
                lastRow = mapRows - 1;
            }

            srcY1 = firstRow;
            srcY2 = lastRow;

            for (int y = destY; srcY1 <= srcY2; y += tileHeight) {
                int destX = startCol * tileWidth;

                int srcXEnd;
                int firstCol;
                if (startCol >= tileOffsetX) {
                    firstCol = startCol + scrollTileX - tileOffsetX;
                    srcXEnd = endCol + (scrollTileX - tileOffsetX);
                } else {
                    firstCol = startCol + scrollTileX - tileOffsetX + tilesAcross;
                    srcXEnd = endCol + (scrollTileX - tileOffsetX + tilesAcross);
                }

                if (srcXEnd >= mapCols) {
                    srcXEnd = mapCols - 1;
                }

                int srcXStart = firstCol;
                int srcXEndVal = srcXEnd;

                for (int x = destX; srcXStart <= srcXEndVal; x += tileWidth) {
                    int tileId;
                    // A low byte of 255 is skipped, which also covers the -1 empty cells, so such
                    // cells are not cleared and keep whatever the buffer held.
                    if ((tileId = tileData[srcXStart][srcY1] & 255) < 255) {
                        int flip = 0;
                        // Both transform bits together give 3; otherwise 256 alone gives 1 and 512
                        // alone gives 2.
                        if ((tileData[srcXStart][srcY1] & 768) == 768) {
                            flip = 3;
                        } else if (GameUtils.hasFlag(tileData[srcXStart][srcY1], 256)) {
                            flip = 1;
                        } else if (GameUtils.hasFlag(tileData[srcXStart][srcY1], 512)) {
                            flip = 2;
                        }

                        GameUtils.drawImageTransformed(bufferGraphics, tileImages[tileId], x, y, flip);
                    }

                    srcXStart++;
                }

                srcY1++;
            }

        }
    }

}
