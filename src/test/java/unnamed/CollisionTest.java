/*
 * Pins the two overlap checks in Collision: overlapsAny for two rectangles given as x, y, width
 * and height, and overlaps for such a rectangle against a segment given by its two end points.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionTest {

   @Test
   public void rectanglesThatShareOnlyAnEdgeDoNotOverlap() {
      assertTrue(Collision.overlapsAny(0, 0, 10, 10, 9, 9, 10, 10));
      // The second box starts at x 10, exactly where the first ends at 0 + 10; a shared edge is no
      // overlap.
      assertFalse(Collision.overlapsAny(0, 0, 10, 10, 10, 0, 10, 10));
      assertFalse(Collision.overlapsAny(0, 0, 10, 10, 0, 10, 10, 10));
      assertFalse(Collision.overlapsAny(0, 0, 10, 10, 30, 30, 5, 5));
      // A rectangle of zero size overlaps nothing.
      assertFalse(Collision.overlapsAny(0, 0, 0, 0, 0, 0, 10, 10));
   }

   @Test
   public void aSegmentHitsARectangleItCrossesOrEnds() {
      // the laser: axis-aligned, through and short of the box
      assertTrue(Collision.overlaps(10, 10, 20, 20, 0, 15, 100, 15));
      assertFalse(Collision.overlaps(10, 10, 20, 20, 0, 15, 9, 15));
      // y 30 is the box's bottom edge, 10 + 20, so a segment along it misses.
      assertFalse(Collision.overlaps(10, 10, 20, 20, 0, 30, 100, 30));
      // line of sight: diagonal past a corner and through the box
      assertFalse(Collision.overlaps(10, 10, 20, 20, 0, 25, 5, 40));
      assertTrue(Collision.overlaps(10, 10, 20, 20, 0, 0, 40, 40));
      assertTrue(Collision.overlaps(10, 10, 20, 20, 40, 0, 0, 40));
      // A zero-length segment inside the box still hits.
      assertTrue(Collision.overlaps(10, 10, 20, 20, 15, 15, 15, 15));
      assertFalse(Collision.overlaps(10, 10, 0, 0, 0, 10, 40, 10));
   }
}
