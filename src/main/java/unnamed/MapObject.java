package unnamed;

/**
 * One object record of a map file: its name, animation, flags, position, a rectangle relative to
 * the position (left, top, right, bottom edges) and a parameter. The record's last byte is not
 * used.
 */
public final class MapObject {
   public String name;
   public byte animation;
   public byte flags;
   public short x;
   public short y;
   public short insetLeft;
   public short insetTop;
   public short width;
   public short height;
   public byte param;

   /**
    * map and the last byte are taken but not stored. Positions and sizes are shorts, so they stay
    * within -32768..32767.
    */
   public MapObject(TileMap map, String name, byte animation, byte flags, short x, short y, short insetLeft, short insetTop, short width, short height, byte param, byte unused) {
      this.name = name;
      this.animation = animation;
      this.flags = flags;
      this.x = x;
      this.y = y;
      this.insetLeft = insetLeft;
      this.insetTop = insetTop;
      this.width = width;
      this.height = height;
      this.param = param;
   }
}
