package sms;

/**
 * Stand-in for the operator's SMS billing service, which is outside this game and is not rebuilt
 * here. It sends no message and answers every purchase unpaid. Nothing in the game, its start or
 * its settings marks an item paid: only a test may, through markPaid.
 */
public final class SmsBilling {
   private static boolean[] paid = new boolean[5];

   /**
    * Asks for the item to be charged by SMS; true only when it was paid.
    */
   public static boolean pay(int item) {
      return paid[item];
   }

   public static void markPaid(int item) {
      paid[item] = true;
   }
}
