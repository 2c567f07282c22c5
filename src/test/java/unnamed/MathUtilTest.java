/*
 * Pins MathUtil's fixed-point arithmetic, in which the expected values put one unit at 64: sine
 * and cosine of angles given in degrees, square root, signed multiply and divide, and building a
 * value from a whole part and a fraction.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

   @Test
   public void sineAndCosineAtTheQuarterTurnsAndTheSectorBounds() {
      // -90 and 450 must give the same results as 270 and 90.
      int[] angles = {0, 90, 180, 270, 360, -90, 450};
      int[] sines = {0, 64, 0, -64, 0, -64, 64};
      int[] cosines = {64, 0, -64, 0, 64, 0, 0};
      for (int i = 0; i < angles.length; i++) {
         assertEquals("sin " + angles[i], sines[i], MathUtil.sin(MathUtil.toFixed(angles[i])));
         assertEquals("cos " + angles[i], cosines[i], MathUtil.cos(MathUtil.toFixed(angles[i])));
      }
      // 22.5 degrees either side of the axes: sin 22.5 is 0.38 and sin 67.5 is 0.92
      int half = MathUtil.div(MathUtil.toFixed(45), MathUtil.toFixed(2));
      assertEquals(24, MathUtil.sin(half));
      assertEquals(-25, MathUtil.sin(MathUtil.toFixed(360) - half));
      assertEquals(59, MathUtil.sin(MathUtil.toFixed(90) - half));
      assertEquals(-59, MathUtil.sin(MathUtil.toFixed(270) + half));
      assertEquals(24, MathUtil.cos(MathUtil.toFixed(270) + half));
      assertEquals(-25, MathUtil.cos(MathUtil.toFixed(270) - half));
   }

   @Test
   public void squareRootIsTheDistanceInFixedPoint() {
      assertEquals(MathUtil.toFixed(5), MathUtil.sqrt(MathUtil.toFixed(25)));
      assertEquals(0, MathUtil.sqrt(0));
      // The square root of 2 is 1.414 × 64 = 90.5, read back as 90.
      assertEquals(90, MathUtil.sqrt(MathUtil.toFixed(2)));
      // the line drawing relies on sqrt(d * d << 6) >> 6 being d
      assertEquals(300, MathUtil.sqrt(300 * 300 << 6) >> 6);
   }

   @Test
   public void multiplyAndDivideKeepTheSign() {
      assertEquals(MathUtil.toFixed(-6), MathUtil.mul(MathUtil.toFixed(-2), MathUtil.toFixed(3)));
      assertEquals(MathUtil.toFixed(6), MathUtil.mul(MathUtil.toFixed(-2), MathUtil.toFixed(-3)));
      // -3 / 6 is -0.5, which is -32 in units of 64.
      assertEquals(-32, MathUtil.div(MathUtil.toFixed(-3), MathUtil.toFixed(6)));
      assertEquals(MathUtil.toFixed(4), MathUtil.div(MathUtil.toFixed(-8), MathUtil.toFixed(-2)));
      // -1 / 64 gives -1, so toInt rounds toward negative infinity, not toward zero.
      assertEquals(-1, MathUtil.toInt(-1));
      // The second part acts as thousandths: 0.9 × 64 = 57.6 gives 57, and 1.5 gives 64 + 32.
      assertEquals(57, MathUtil.fromParts(0, 900));
      assertEquals(MathUtil.toFixed(1) + 32, MathUtil.fromParts(1, 500));
   }
}
