package main;

import static harness.Play.field;
import static harness.Play.intField;
import static org.junit.Assert.*;

import harness.Emulator;
import harness.Play;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Player actions on stage 0 (map0: player (100,420), shadai cover (100,330), jidishadai (220,330),
 * weaponIcon a=0 (160,420), enemy01 (100,200), boss (160,120)), driven by keys through the real
 * GameMIDlet. Reads are made right after a frame, while the game loop sleeps.
 */
public class PlayTest {
   private static final int RELOAD = 55; // '7'
   private Play play;
   private Emulator emu;

   @Before
   public void start() {
      play = Play.start();
      emu = play.emu;
      play.play();
      emu.waitFrames(1); // from here on, keys and reads fall between two frames
   }

   @After
   public void stop() {
      play.stop();
   }

   private Object player() {
      return play.player();
   }

   private Object enemy01() {
      // Enemy01 is sprite 3 of group 5.
      return play.sprite(5, 3);
   }

   private int x() {
      return intField(player(), "posX");
   }

   private int y() {
      return intField(player(), "posY");
   }

   private int anim() {
      return intField(player(), "animation");
   }

   private int tag(int i) {
      return intField(player(), "tags", i);
   }

   private boolean invulnerable() {
      // enabledFlags[0] holds the player's invulnerability.
      return (Boolean) field(player(), "enabledFlags", 0);
   }

   private int[][] stats() {
      return (int[][]) emu.get(Play.SCENE, "stats");
   }

   private short[] reserve() {
      return (short[]) emu.get(Play.SCENE, "ammoReserve");
   }

   private boolean reloading() {
      return (Boolean) emu.get(Play.SCENE, "reloadPending");
   }

   private static int hp(Object sprite) {
      return intField(sprite, "offsets", 1);
   }

   /** Holds key and checks the walk animation, the facing and a RunSpeed step per frame over the frames. */
   private void walk(int key, int animation, int facing, int dx, int dy, int frames) {
      emu.press(key);
      emu.waitFrames(1);
      // Counted from one frame in, so the walk has already started; n is the number of frames that
      // actually passed, which can exceed the number asked for.
      int f0 = emu.frames(), x0 = x(), y0 = y();
      emu.waitFrames(frames);
      int n = emu.frames() - f0;
      assertEquals("walk animation", animation, anim());
      assertEquals("facing", facing, intField(player(), "flags"));
      assertEquals("x step per frame", dx * n, x() - x0);
      assertEquals("y step per frame", dy * n, y() - y0);
      // Released without waiting, so the next walk switches keys with no stop between.
      emu.release(key);
   }

   private int viewX() {
      return ((Number) emu.get("unnamed.TileMap", "viewX")).intValue();
   }

   @Test
   public void holdingADirectionWalksRunSpeedPerFrameWithItsAnimationAndTheCameraFollows() throws Exception {
      emu.waitFrames(1);
      Play.moveTo(player(), 100, 400); // a free row: above the weapon icon, below the cover
      emu.waitFrames(2);
      assertEquals(0, viewX());
      walk(Emulator.RIGHT, 17, 0, 3, 0, 20);
      // the camera centres the player once it stops: viewX = posX - 240 / 2
      emu.frameWhen("the camera to centre the player", 30, () -> viewX() == x() - 120);
      assertTrue(viewX() > 0);
      // switching keys without a stop between them, so no double tap is seen
      walk(Emulator.UP, 9, 2, 0, -3, 2);
      walk(Emulator.LEFT, 25, 1, -3, 0, 2);
      walk(Emulator.DOWN, 1, 3, 0, 3, 2);
   }

   @Test
   public void aDoubleTapDashesRollSpeedPerFrameAndTheDashMakesThePlayerInvulnerable() throws Exception {
      // The first tap only steps and leaves the player standing right (16).
      emu.tap(Emulator.RIGHT);
      assertEquals("a single tap only steps", 16, anim());
      // A second press straight after the tap is the double tap.
      emu.press(Emulator.RIGHT);
      emu.waitFrames(1);
      emu.release(Emulator.RIGHT);
      assertEquals(21, anim());
      for (int i = 0; i < 3; i++) {
         int f0 = emu.frames(), x0 = x();
         emu.waitFrames(1);
         assertEquals(21, anim());
         // A dash moves 8 px a frame, where a walk moves 3.
         assertEquals(8 * (emu.frames() - f0), x() - x0);
         assertTrue("invulnerable while dashing", invulnerable());
      }
      emu.waitFrames(2);
      assertEquals("the dash ends standing", 16, anim());
      assertFalse(invulnerable());
      // the other three directions: up 13, left 29, down 4
      int[][] dashes = {{Emulator.UP, 13}, {Emulator.LEFT, 29}, {Emulator.DOWN, 4}};
      for (int[] dash : dashes) {
         // A four-frame gap before each pair, so the previous dash has ended.
         emu.waitFrames(4);
         emu.tap(dash[0]);
         emu.press(dash[0]);
         emu.waitFrames(1);
         emu.release(dash[0]);
         assertEquals(dash[1], anim());
      }
   }

   @Test
   public void walkingUpIntoTheSandbagTakesCoverAndFivePushesVaultOverIt() throws Exception {
      Object cover = play.sprite(0, 1);
      int coverTop = intField(cover, "posY") + intField(cover, "bounds", 1); // 330 - 20
      emu.waitFrames(1);
      Play.moveTo(player(), 100, 380);
      emu.press(Emulator.UP);
      int covered = emu.frameWhen("the push pose", 20, () -> anim() == 10);
      // stopped with the top of its box (posY - 30) on the bottom of the cover's box (330)
      assertEquals(360, y());
      int vault = emu.frameWhen("the vault", 20, () -> anim() == 14);
      emu.release(Emulator.UP);
      // The vault comes at least five frames after the push pose.
      assertTrue("five pushes before the vault", vault - covered >= 5);
      emu.waitFrames(1);
      // tags[2] at 1 turns collisions off.
      assertEquals("collisions are off during the vault", 1, tag(2));
      assertTrue(y() < 360);
      emu.frameWhen("the vault to end", 10, () -> anim() != 14);
      // 360 − 16 − 14 − 12 = 318, so the vault lifts the player 42 px.
      assertEquals(360 - 16 - 14 - 12, y());
      assertTrue("the player's box is above the cover", y() + tag(24) < coverTop);
   }

   @Test
   public void fireShootsABulletAlongTheFacingThatHurtsAndKnocksBackEnemy01() throws Exception {
      emu.tap(Emulator.RIGHT); // face right
      Object enemy = enemy01();
      // on the shot's line (y 393 drifting up by at most 1 px a frame), 127 px away: outside its AttackRad
      Play.moveTo(enemy, 230, 410);
      emu.tap(Emulator.FIRE);
      // Animation 20 is the shot, not the melee.
      assertEquals(20, anim());
      emu.frameWhen("a player bullet", 20, () -> play.sprite(4, 2) != null);
      Object bullet = play.sprite(4, 2);
      assertEquals(1, play.group(4).length);
      // The magazine of 30 drops to 29.
      assertEquals("one round per shot", 29, stats()[0][8]);
      int f0 = emu.frames(), x0 = intField(bullet, "posX");
      emu.waitFrames(1);
      assertEquals("BulletMoveSpeed to the right", 8 * (emu.frames() - f0), intField(bullet, "posX") - x0);
      emu.frameWhen("the hit", 20, () -> hp(enemy) != 60);
      assertEquals("Enemy01 HP 60 - Damage 20", 40, hp(enemy));
      assertEquals("hit reaction", 24, intField(enemy, "animation"));
      // The enemy's parent is set to whoever hit it.
      assertSame(player(), field(enemy, "parent"));
      assertEquals("the bullet is spent", 0, play.group(4).length);
      emu.waitFrames(2);
      assertTrue("knocked back along the shot", intField(enemy, "posX") > 230);
   }

   @Test
   public void meleeOnANearbyEnemy01CutsSwordDamageAndSpillsBlood() throws Exception {
      Object enemy = enemy01();
      emu.waitFrames(1);
      Play.moveTo(enemy, 125, 420); // 25 px right of the player: within SwordAttackRad (30)
      emu.tap(Emulator.FIRE);
      assertEquals("melee to the right", 19, anim());
      emu.frameWhen("blood", 5, () -> play.sprite(9, 8) != null);
      assertEquals("Enemy01 HP 60 - SwordDamage 40", 20, hp(enemy));
      assertSame(player(), field(enemy, "parent"));
      // The magazine stays at its full 30.
      assertEquals("no shot, no round spent", 30, stats()[0][8]);
      assertEquals(0, play.group(4).length);
   }

   @Test
   public void walkingOntoTheWeaponIconGivesTheLaserAndPoundSwitchesWeapons() throws Exception {
      int[][] stats = stats();
      emu.waitFrames(1);
      stats[4][8] = 5; // a laser magazine that is not full, to see the pickup fill it
      Play.moveTo(player(), 130, 420);
      emu.press(Emulator.RIGHT);
      // Group 2 empties once the icon is taken.
      emu.frameWhen("the pickup", 8, () -> play.group(2).length == 0);
      emu.release(Emulator.RIGHT);
      // tags[20] holds the weapon in hand.
      assertEquals(4, tag(20));
      // The pickup refills the laser magazine from 5 to 60.
      assertEquals(60, stats[4][8]);
      emu.waitFrames(2);
      // Each press of POUND toggles between weapons 0 and 4.
      for (int weapon : new int[] {0, 4}) {
         emu.press(Emulator.POUND); // held for exactly one frame while standing
         emu.waitFrames(1);
         emu.release(Emulator.POUND);
         emu.waitFrames(1);
         assertEquals(weapon, tag(20));
      }
   }

   @Test
   public void sevenReloadsAFullMagazineFromTheReserveAfterCoolDown() {
      int[][] stats = stats();
      // A tap on a full magazine does nothing.
      emu.tap(RELOAD);
      emu.waitFrames(1);
      assertFalse("a full magazine is not reloaded", reloading());
      stats[0][8] = 10;
      emu.press(RELOAD);
      emu.waitFrames(1);
      emu.release(RELOAD);
      // The magazine is emptied at once; the reserve is drawn only when the cool-down ends.
      assertEquals(0, stats[0][8]);
      assertTrue(reloading());
      // At 19 frames the reload is still pending and the reserve is untouched.
      emu.waitFrames(19);
      assertTrue(reloading());
      assertEquals(60, reserve()[0]);
      emu.waitFrames(1); // CoolDown 20
      assertFalse(reloading());
      assertEquals(30, stats[0][8]);
      // 60 − 30 = 30; the 10 rounds emptied earlier are not added back.
      assertEquals("the reserve gave one magazine", 30, reserve()[0]);
   }

   private Image render() throws Exception {
      // The size of the game's screen.
      Image image = Image.createImage(240, 320);
      Object scene = play.scene();
      // One frame first, so render runs while the game loop sleeps.
      emu.waitFrames(1);
      scene.getClass().getMethod("render", Graphics.class).invoke(scene, image.getGraphics());
      return image;
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   /** Hearts are 8x8 images drawn from (13, 6); checks the middle of each. */
   private static void assertHearts(Image screen, int count, int colour) {
      for (int i = 0; i < count; i++) {
         // The middle of heart i is at x 13 + 4 + 8i = 17 + 8i, y 6 + 4 = 10.
         assertEquals("heart " + i, Integer.toHexString(colour), Integer.toHexString(pixel(screen, 17 + 8 * i, 10)));
      }
      // The slot just past the last heart must not show the colour.
      assertNotEquals("no heart " + count, Integer.toHexString(colour), Integer.toHexString(pixel(screen, 17 + 8 * count, 10)));
   }

   @Test
   public void theHudDrawsHeartsPerTenHpTheRetriesDigitAndTheWeaponBox() throws Exception {
      assertNull("no menu open", emu.get(Play.GAME, "menuItems"));
      Image[] hp = (Image[]) emu.get(Play.SCENE, "hpImages");
      Image[] ui = (Image[]) emu.get(Play.SCENE, "numberImages");
      Image screen = render();
      // At 100 HP, ten hearts in green.
      assertHearts(screen, 10, 0xff00c800);
      // weapon 0's icon (ui 6) centred in the gauge (ui 2) at (180, 13)
      assertEquals(pixel(ui[6], 6, 6), pixel(screen, 177, 10));
      // the magazine (30) in 5 px cells from x=184, y=15: the tens digit (strip ui 1) at 199..203
      assertEquals(pixel(ui[1], 2, 2), pixel(screen, 201, 18));

      ((short[]) field(player(), "offsets"))[1] = 50;
      stats()[0][8] = 5;
      screen = render();
      assertHearts(screen, 5, 0xffe6c800);
      // Below 10 rounds, the tens cell is not drawn.
      assertNotEquals("no tens digit for 5 rounds", pixel(ui[1], 2, 2), pixel(screen, 201, 18));

      ((short[]) field(player(), "offsets"))[1] = 20;
      screen = render();
      assertHearts(screen, 2, 0xffdc0000);
      // the retries digit hp[7 + difficulty] at (29, 15), below the hearts
      int retries = ((Number) emu.get(Play.SCENE, "difficulty")).intValue();
      assertEquals(3, retries);
      for (int y = 0; y < 8; y++) {
         for (int x = 0; x < 6; x++) {
            // The retries digit is 6×8 px and must match pixel for pixel.
            assertEquals(pixel(hp[7 + retries], x, y), pixel(screen, 29 + x, 15 + y));
         }
      }
   }

   @Test
   public void aShotPassesCoverWeakerThanItselfAndStopsAtCoverAtLeastAsStrong() throws Exception {
      emu.waitFrames(1);
      // the shot's line (y 328) crosses the shadai (x 84..116) and the jidishadai (x 204..236), both of
      // strength 70; the shot starts at 100 and loses Fall (2) per frame
      Play.moveTo(player(), 40, 355);
      emu.waitFrames(1);
      emu.tap(Emulator.RIGHT);
      emu.tap(Emulator.FIRE);
      emu.frameWhen("a player bullet", 20, () -> play.sprite(4, 2) != null);
      Object bullet = play.sprite(4, 2);
      boolean crossedShadai = false;
      int lastX = 0, lastStrength = 0;
      // At most 40 frames; the loop ends once the bullet leaves slot 2.
      for (int i = 0; i < 40 && play.sprite(4, 2) == bullet; i++) {
         lastX = intField(bullet, "posX");
         lastStrength = intField(bullet, "offsets", 0);
         // Counts only a frame inside the shadai's x range with strength still above 70.
         crossedShadai |= lastX >= 84 && lastX <= 116 && lastStrength > 70;
         emu.waitFrames(1);
      }
      assertTrue("flew through the shadai", crossedShadai);
      assertTrue("stopped at the jidishadai, not at x " + lastX, lastX >= 200 && lastX <= 236);
      // The last reading is from the frame before the stop, so it is one Fall (2) above the
      // stopping strength.
      assertTrue("as weak as the cover when stopped", lastStrength - 2 <= 70 && lastStrength - 2 > 0);
   }

   /** The melee may target the boss; its hit writes tags 18 and 19 of the target. */
   @Test
   public void meleeNextToTheBossKeepsTheGameRunning() throws Exception {
      emu.waitFrames(1);
      Play.moveTo(enemy01(), 300, 460); // out of the way
      Play.moveTo(player(), 160, 140); // 20 px below the boss (160,120): within SwordAttackRad
      emu.tap(Emulator.FIRE); // now a melee aimed up at the boss (animation 11)
      final int target = emu.frames() + 4;
      // Ends early if the game stops, so a crash is reported here instead of as a timeout.
      emu.waitFor("4 frames or the end", () -> emu.ended() || emu.frames() >= target);
      assertFalse("the game ended during the melee hit on the boss", emu.ended());
      assertEquals(1, play.state());
   }

   /** Spending a reserve must not spend the default that a pick-up restores. */
   @Test
   public void pickingUpAWeaponResetsTheReserveOfTheWeaponHeldBefore() throws Exception {
      emu.waitFrames(1);
      stats()[0][8] = 10;
      emu.press(RELOAD);
      emu.waitFrames(1);
      emu.release(RELOAD);
      // Reloading from 10 rounds takes 30 from the reserve of 60.
      emu.frameWhen("the reload", 25, () -> !reloading());
      assertEquals(30, reserve()[0]);
      // 22 px left of the icon at 160, so walking right reaches it within 8 frames.
      Play.moveTo(player(), 138, 420);
      emu.press(Emulator.RIGHT);
      emu.frameWhen("the pickup", 8, () -> play.group(2).length == 0);
      emu.release(Emulator.RIGHT);
      assertEquals("weapon 0's reserve back to its default", 60, reserve()[0]);
   }
}
