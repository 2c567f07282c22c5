package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Play;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SMS shop (unnamed.SmsPurchaseScreen) as the game reaches it: the licence prompt before stage
 * 1, buying lives at game over, and the list opened with the right soft key in play. The billing
 * stand-in (sms.SmsBilling) answers unpaid unless the test marks an item paid.
 */
public class ShopTest {
   private static final String SHOP = Play.SHOP, SCENE = Play.SCENE, TITLE = "main.TitleScreen";
   private Play play;
   /** Set once stage 1 loads (score 1 outside play), then once it is seen in play. */
   private boolean stage1Loaded, stage1Played;

   @Before
   public void start() {
      play = Play.start();
      // Every test begins in play on stage 0. reachStage1Prompt walks to stage 0's exit from here.
      play.play();
   }

   @After
   public void stop() {
      play.stop();
   }

   @Test
   public void unpaidLicenceAtStage1SendsThePlayerToTheTitle() {
      reachStage1Prompt();
      play.emu.tap(Emulator.SOFT_LEFT);
      // Waiting through watch keeps track of whether stage 1 was ever in play (state 1) before the
      // title shows.
      watch("the title after the refusal", () -> TITLE.equals(play.screen()) && play.state() == 0 && play.settled());
      // Five more frames on the title let a late switch into stage 1 play still show up in
      // stage1Played.
      final int end = play.emu.frames() + 5;
      watch("a few frames on the title", () -> play.emu.frames() >= end);
      assertTrue(stage1Loaded);
      assertFalse("stage 1 must not be played without the licence", stage1Played);
      assertFalse(unlocked(1));
   }

   @Test
   public void paidLicenceUnlocksStage1() {
      reachStage1Prompt();
      // The stub answers paid only for items marked before pay is asked, so this must come before
      // the key press.
      play.emu.call("sms.SmsBilling", "markPaid", 1);
      play.emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(SCENE, 1);
      assertEquals(1, score());
      assertTrue(unlocked(1));
   }

   @Test
   public void unpaidLivesAtGameOverReturnToGameOver() {
      reachGameOver();
      play.emu.tap(Emulator.SOFT_LEFT);
      // State 7 is the purchase prompt, and item 0 is the lives offer.
      play.waitFor(SCENE, 7);
      assertEquals(0, selectedItem());
      play.emu.tap(Emulator.SOFT_LEFT);
      // A refusal goes back to game over (state 9), not to play.
      play.waitFor(SCENE, 9);
      // 10 is the game-over health limit used by reachGameOver. A revival would restore 100, as
      // paidItemsTakeEffect shows.
      assertTrue("the player stays dead", hp() < 10);
   }

   @Test
   public void rightSoftKeyOpensTheShopListAndFreezesPlay() {
      assertTrue((Boolean) play.emu.get("unnamed.GameUtils", "enabled"));
      int x = Play.intField(play.player(), "posX");
      play.emu.tap(Emulator.SOFT_RIGHT);
      play.waitFor(SCENE, 8);
      // a held direction moves nothing while the list is open
      play.emu.press(Emulator.RIGHT);
      play.emu.waitFrames(8);
      play.emu.release(Emulator.RIGHT);
      // The frame after release is waited for too, so a move applied on release would also show in
      // posX.
      play.emu.waitFrames(1);
      assertEquals(8, play.state());
      assertEquals(x, Play.intField(play.player(), "posX"));
      // the list's right soft key goes back to play
      play.emu.tap(Emulator.SOFT_RIGHT);
      play.waitFor(SCENE, 1);
      // the second item (4) offered and refused goes back to the list
      play.emu.tap(Emulator.SOFT_RIGHT);
      play.waitFor(SCENE, 8);
      // DOWN moves the selection from the first item (0) to the second.
      play.emu.tap(Emulator.DOWN);
      play.emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(SCENE, 7);
      assertEquals(4, selectedItem());
      play.emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(SCENE, 8);
      assertFalse(unlocked(4));
   }

   @Test
   public void paidItemsTakeEffect() {
      // lives: revived in place with full health
      reachGameOver();
      Object player = play.player();
      int x = Play.intField(player, "posX"), y = Play.intField(player, "posY");
      play.emu.call("sms.SmsBilling", "markPaid", 0);
      play.emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(SCENE, 7);
      play.emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(SCENE, 1);
      // Two frames let the revival take effect. 100 is playerHp from the config, as StageDataTest
      // checks.
      play.emu.waitFrames(2);
      assertEquals(100, hp());
      assertEquals(x, Play.intField(player, "posX"));
      assertEquals(y, Play.intField(player, "posY"));
      assertEquals(1, play.state());
      // unlimited ammo: an emptied magazine is full again on the next frames, the reserve is 300
      play.emu.tap(Emulator.SOFT_RIGHT);
      play.waitFor(SCENE, 8);
      play.emu.tap(Emulator.DOWN);
      play.emu.call("sms.SmsBilling", "markPaid", 4);
      play.emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(SCENE, 7);
      play.emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(SCENE, 1);
      assertTrue(unlocked(4));
      int[] magazine = ((int[][]) play.emu.get(SCENE, "stats"))[0];
      // StageDataTest reads 30 from the config for stats[0][8], so 30 is the full magazine here.
      magazine[8] = 0;
      play.emu.waitFrames(2);
      assertEquals(30, magazine[8]);
      assertEquals(300, ((short[]) play.emu.get(SCENE, "ammoReserve"))[0]);
   }

   /** From play on stage 0, the player steps into the exit; stage 1 loads and offers the licence. */
   private void reachStage1Prompt() {
      // 288,40 is meant to reach stage 0's exit, the guoguan object that StageDataTest finds at
      // 288,48.
      Play.moveTo(play.player(), 288, 40);
      watch("the licence prompt", () -> SCENE.equals(play.screen()) && play.state() == 7 && play.settled());
      assertEquals(1, score());
      assertEquals(1, selectedItem());
      assertFalse(unlocked(1));
   }

   /** No lives left and the player's health below 10: game over after about 40 frames. */
   private void reachGameOver() {
      play.emu.set(SCENE, "difficulty", 0);
      ((short[]) Play.field(play.player(), "offsets"))[1] = 5;
      play.waitFor(SCENE, 9);
      assertEquals(0, Play.intField(play.scene(), "phase"));
   }

   /**
    * Waits, noting whether stage 1 was in play meanwhile. The frame that reaches the exit still runs
    * play with the score already raised, so play counts only after stage 1 began loading.
    */
   private void watch(String what, Emulator.Condition until) {
      play.emu.waitFor(what, () -> {
         if (SCENE.equals(play.screen()) && score() == 1) {
            // Order matters: the exit frame already has score 1 and state 1, but stage1Loaded is
            // still false then, so that frame does not count as play.
            stage1Played |= stage1Loaded && play.state() == 1;
            // Any other state while the score is 1 means stage 1 has begun loading.
            stage1Loaded |= play.state() != 1;
         }
         return until.holds();
      });
   }

   private int score() {
      // Reading through Number means the field's integer width does not matter.
      return ((Number) play.emu.get(SCENE, "score")).intValue();
   }

   private int selectedItem() {
      return ((Number) play.emu.get(SHOP, "selectedItem")).intValue();
   }

   private boolean unlocked(int item) {
      return (Boolean) play.emu.call(SHOP, "isUnlocked", item);
   }

   private int hp() {
      return Play.intField(play.player(), "offsets", 1);
   }
}
