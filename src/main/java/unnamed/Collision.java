package unnamed;

/**
 * Rectangle tests in map pixels. A rectangle covers x..x+width-1 and y..y+height-1, so
 * rectangles that only share an edge do not overlap, and an empty box overlaps nothing.
 */
public final class Collision {

   public static boolean overlapsAny(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      // The comparisons are strict. (0,0,10,10) and (10,0,5,5) share only the edge x = 10, so they
      // do not overlap.
      return x1 < x2 + width2 && x2 < x1 + width1 && y1 < y2 + height2 && y2 < y1 + height1;
   }

   /**
    * True when the segment from (x1, y1) to (x2, y2) passes through the rectangle. The segment is
    * clipped against each side in turn; t runs from 0 at the start to 1 << 16 at the end.
    */
   public static boolean overlaps(int left, int top, int width, int height, int x1, int y1, int x2, int y2) {
      if (width <= 0 || height <= 0) {
         return false;
      }
      long enter = 0;
      long leave = 1 << 16;
      int[] step = {x1 - x2, x2 - x1, y1 - y2, y2 - y1};
      // step and room pair up per side (left, right, top, bottom). The segment stays inside while
      // t * step <= room << 16. A zero-length segment only tests whether its point lies inside.
      int[] room = {x1 - left, left + width - 1 - x1, y1 - top, top + height - 1 - y1};
      for (int side = 0; side < 4; side++) {
         if (step[side] == 0) {
            if (room[side] < 0) {
               return false;
            }
         } else {
            // long keeps room << 16 from overflowing, and the division truncates toward zero. For
            // (0,5) to (20,5) against left 5: (-5 << 16) / -20 = 16384, a quarter of the way.
            long t = ((long) room[side] << 16) / step[side];
            if (step[side] < 0) {
               enter = Math.max(enter, t);
            } else {
               leave = Math.min(leave, t);
            }
         }
      }
      return enter <= leave;
   }
}
