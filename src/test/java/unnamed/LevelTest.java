/*
 * Exercises Level's static sprite groups and its box tests against one sprite type built by hand
 * before each test. A new Level leaves group 5 empty, so groups carry nothing from one Level to
 * the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {

   // one sprite type with one frame whose two boxes are -5,-10..5,0 and -10,-10..10,10
   @Before
   public void oneSpriteType() {
      Sprite.frameParts = new short[][][]{{new short[0]}};
      Sprite.frameBounds = new byte[][]{{-5, -10, 5, 0, -10, -10, 10, 10}};
      Sprite.animFrames = new byte[][][]{{{0, 0}}};
      Sprite.frameCounts = new short[][]{{1}};
      // Empties the static groups, so sprites from an earlier test are gone.
      new Level();
   }

   @Test
   public void groupsCanChangeWhileOneIsWalkedFromItsEnd() {
      Sprite[] made = new Sprite[4];
      for (int i = 0; i < made.length; i++) {
         Level.addToGroup(5, made[i] = new Sprite(0, i * 100, 0, (byte) 2));
      }
      // This reset drops the four earlier adds; only the second round fills group 5.
      Level level = new Level();
      for (int i = 0; i < made.length; i++) {
         Level.addToGroup(5, made[i]);
      }
      int visited = 0;
      int index = Level.groups[5].length;
      // Trace: at index 2, m2 is removed, so m3 moves down and a new sprite goes to the end; at
      // index 0, m0 goes the same way, leaving m1, m3 and two new sprites, and every index below
      // the current one still holds its original sprite.
      while (--index >= 0) {
         Sprite sprite = Level.groups[5][index];
         assertSame(made[index], sprite);
         visited++;
         if (index % 2 == 0) {
            level.removeSprite(sprite);
            Level.addToGroup(5, new Sprite(0, 0, 0, (byte) 2));
         }
      }
      assertEquals(4, visited);
      assertEquals(4, Level.groups[5].length);
      assertSame(made[1], Level.groups[5][0]);
      assertSame(made[3], Level.groups[5][1]);
      // made[0] is no longer in the group, so removing it again changes nothing.
      level.removeSprite(made[0]);
      assertEquals(4, Level.groups[5].length);
      assertEquals(0, new Level().groups[5].length);
   }

   @Test
   public void boxesCollideAndTouchByTheirEdges() {
      Sprite a = new Sprite(0, 0, 0, (byte) 2);
      Sprite b = new Sprite(0, 9, 0, (byte) 2);
      // Box numbers count from 1: box 1 spans -5..5 across, so a covers -5..5 and b at 9 covers
      // 4..14, overlapping by 1.
      assertTrue(Level.collides(a, 1, b, 1));
      b.posX = 10;
      // At 10, b covers 5..15 and meets a only at x 5, which is not a collision.
      assertFalse(Level.collides(a, 1, b, 1));
      // a's second box reaches x 10, into b's 5..15.
      assertTrue(Level.collides(a, 2, b, 1));
      // b's first box starts 5 left of it; a square of half-size 5 round a reaches x 4
      b.posX = 10;
      // The limit lies between half-sizes 5 and 6: 6 touches b's first box, 5 does not.
      assertTrue(Level.touches(a, 6, b, 1));
      assertFalse(Level.touches(a, 5, b, 1));
   }
}
