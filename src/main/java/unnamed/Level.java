package unnamed;

/**
 * The sprite groups of one stage: 0 walls and cover, 1 scenery and the exit, 2 items, 3 the
 * player, 4 player shots, 5 enemies and the boss, 6 enemy shots, 7 hazards, 9 effects. A new
 * Level starts every group empty.
 */
public final class Level {
   /**
    * This is static and shared by every Level. Constructing a Level replaces all groups, so the
    * earlier stage's sprites are dropped.
    */
   public static Sprite[][] groups;

   public Level() {
      groups = new Sprite[10][0];
   }

   /**
    * Appends the sprite, so a group walked from its end down to 0 does not visit it this frame.
    */
   public static void addToGroup(int group, Sprite sprite) {
      int length = groups[group].length;
      groups[group] = Sprite.shiftArray(groups[group], length, 1);
      groups[group][length] = sprite;
   }

   /**
    * Takes the sprite out of whichever group holds it; a sprite already removed is ignored. The
    * sprites after it move down one place.
    */
   public void removeSprite(Sprite sprite) {
      for (int group = 0; group < groups.length; group++) {
         // Only the first match is removed, so a sprite held twice keeps its other copy.
         for (int index = groups[group].length - 1; index >= 0; index--) {
            if (groups[group][index] == sprite) {
               groups[group] = Sprite.shiftArray(groups[group], index, -1);
               return;
            }
         }
      }
   }

   /**
    * Box boxA of a against box boxB of b (1 is the first box, any other value the second).
    */
   public static boolean collides(Sprite a, int boxA, Sprite b, int boxB) {
      // Each box is offset from the sprite's position, so moving posX or posY moves both boxes.
      return Collision.overlapsAny(a.posX + a.getMinX(boxA), a.posY + a.getMinY(boxA), a.getWidth(boxA), a.getHeight(boxA),
            b.posX + b.getMinX(boxB), b.posY + b.getMinY(boxB), b.getWidth(boxB), b.getHeight(boxB));
   }

   /**
    * True when box boxB of b reaches into the square of half-size radius around a's position.
    */
   public static boolean touches(Sprite a, int radius, Sprite b, int boxB) {
      // The square covers posX - radius to posX + radius - 1. Radius 20 at x 50 spans 30..69.
      return Collision.overlapsAny(a.posX - radius, a.posY - radius, radius << 1, radius << 1,
            b.posX + b.getMinX(boxB), b.posY + b.getMinY(boxB), b.getWidth(boxB), b.getHeight(boxB));
   }
}
