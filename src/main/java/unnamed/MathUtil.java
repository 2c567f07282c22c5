package unnamed;

/**
 * Fixed-point arithmetic with a 6-bit fraction, so 1.0 is 64. Angles are fixed-point degrees;
 * sin and cos take any angle and wrap it into 0..359.
 */
public final class MathUtil {

   private static final int SHIFT = 6;

   // sin of 0..90 degrees, times 64
   private static final byte[] SINE = new byte[]{0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 39, 40, 41, 42, 43, 44, 44, 45, 46, 47, 48, 48, 49, 50, 50, 51, 52, 52, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 63, 64, 64, 64, 64, 64, 64, 64, 64};

   public static int toFixed(int value) {
      return value << SHIFT;
   }

   public static int toInt(int fixed) {
      // The arithmetic shift floors, so toInt(-1) is -1, not 0.
      return fixed >> SHIFT;
   }

   public static int mul(int a, int b) {
      // Going through long lets the raw product exceed int before the shift. mul(96, 128) is 1.5 *
      // 2.0 = 192, which is 3.0.
      return (int) ((long) a * b >> SHIFT);
   }

   public static int div(int a, int b) {
      // A b of 0 throws ArithmeticException. div(64, 128) is 0.5, or 32.
      return (int) (((long) a << SHIFT) / b);
   }

   /**
    * Square root of a fixed-point value, also in fixed point.
    */
   public static int sqrt(int fixed) {
      // Shifting once more by SHIFT makes the integer root come out in fixed point. sqrt(256),
      // which is 4.0, roots 16384 to 128, which is 2.0.
      long value = (long) fixed << SHIFT;
      long root = 0;
      long bit = 1L << 62;
      while (bit > value) {
         bit >>= 2;
      }
      while (bit != 0) {
         if (value >= root + bit) {
            value -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }
         bit >>= 2;
      }
      return (int) root;
   }

   /**
    * A whole part and thousandths, as one fixed-point value: (0, 900) is 0.9.
    */
   public static int fromParts(int whole, int thousandths) {
      // The result rounds toward zero. (0, 900) gives 57600 / 1000 = 57, just under 0.9 * 64.
      return toFixed(whole) + toFixed(thousandths) / 1000;
   }

   public static int sin(int angle) {
      // The fraction is dropped, so angles step by whole degrees. Java's % keeps the sign, so
      // negative angles need the correction below.
      int degrees = toInt(angle) % 360;
      if (degrees < 0) {
         degrees += 360;
      }
      if (degrees <= 90) {
         return SINE[degrees];
      }
      if (degrees <= 180) {
         return SINE[180 - degrees];
      }
      if (degrees <= 270) {
         return -SINE[degrees - 180];
      }
      return -SINE[360 - degrees];
   }

   public static int cos(int angle) {
      // cos(a) is sin(a + 90 degrees). toFixed(90) is 5760.
      return sin(angle + toFixed(90));
   }
}
