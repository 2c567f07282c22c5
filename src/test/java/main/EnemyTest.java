/*
 * Each test starts a fresh MIDlet, drives it through Play onto stage 0, and then works frame by
 * frame. It moves sprites by writing their fields, waits with Emulator.frameWhen or waitFrames,
 * and asserts on fields read by reflection: hit points, animation, flags and which Level group
 * still holds a sprite. The play and emu fields are set in start() and shared by the helpers;
 * stop() must end the MIDlet before the next test starts another.
 */
package main;

import static harness.Play.field;
import static harness.Play.intField;
import static org.junit.Assert.*;

import harness.Emulator;
import harness.Play;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Enemies, traps and the boss on stage 0 (map0: enemy01 (100,200), enemy05 (260,200) with trigger
 * rect 210..310 x 150..250, jerrican (50,370), dilei (60,440), jiguang (250,300), bossQT (160,120)
 * with zone 60..260 x 20..180), through the real GameMIDlet. Reads are made right after a frame.
 */
public class EnemyTest {
   /**
    * A new driver is made for every test by start(); emu is its emulator, kept to shorten the
    * calls.
    */
   private Play play;
   private Emulator emu;

   @Before
   public void start() {
      // Play.start waits for the cover, then play() goes through the new-game menu and the story
      // until sub-state 1 runs.
      play = Play.start();
      emu = play.emu;
      play.play();
      emu.waitFrames(1); // from here on, keys and reads fall between two frames
   }

   @After
   public void stop() {
      // Ends the MIDlet and waits for its threads, because the emulator allows only one MIDlet at
      // a time.
      play.stop();
   }

   private Object player() {
      return play.player();
   }

   private static int hp(Object sprite) {
      // Element 1 of the sprite's offsets array; the tests treat 100 as the player's starting
      // value.
      return intField(sprite, "offsets", 1);
   }

   private static int anim(Object sprite) {
      return intField(sprite, "animation");
   }

   private boolean inGroup(int g, Object sprite) {
      // Turns false once the game has taken the sprite out of group g, which is how blasts and
      // deaths are detected.
      return Arrays.asList(play.group(g)).contains(sprite);
   }

   /** The boss's flying bo shot in group 9, or null; the debris parts are type 15 too, but not flying. */
   private Object boShot() {
      // Group 9 holds the effects; only a type-15 sprite whose enabledFlags[0] is set counts as
      // flying.
      for (Object s : play.group(9)) {
         if (intField(s, "spriteType") == 15 && (Boolean) field(s, "enabledFlags", 0)) {
            return s;
         }
      }
      return null;
   }

   private static double distance(Object a, Object b) {
      // Straight-line distance in map pixels between the two sprites' positions.
      return Math.hypot(intField(a, "posX") - intField(b, "posX"), intField(a, "posY") - intField(b, "posY"));
   }

   @Test
   public void enemy01TargetsAPlayerInAttackRadAndItsBulletsHurt() throws Exception {
      // The first type-3 sprite in group 5, the enemies group, is enemy01.
      Object enemy = play.sprite(5, 3);
      emu.waitFrames(1);
      Play.moveTo(player(), 100, 300); // 100 px below enemy01: within AttackRad (120)
      // Up to 10 frames for enemy01 to take the player as its parent and enter animations 16..23.
      emu.frameWhen("enemy01 to attack the player", 10,
            () -> field(enemy, "parent") == player() && anim(enemy) >= 16 && anim(enemy) <= 23);
      // A type-4 sprite in group 6, the enemy shots group, shows that it fired.
      emu.frameWhen("an enemy_bullet", 20, () -> play.sprite(6, 4) != null);
      // frameWhen stops at the first frame below 100, so exactly one bullet has landed when the
      // next line reads 95.
      emu.frameWhen("a bullet to hit", 100, () -> hp(player()) < 100);
      assertEquals("[EnemyWeaponJQ] Damage 5", 95, hp(player()));
      assertTrue("hurt", anim(player()) >= 36 && anim(player()) <= 39);
   }

   @Test
   public void enemy05HomesOnThePlayerInItsRectAndExplodes() throws Exception {
      // Type 13 in group 5 is enemy05.
      Object homer = play.sprite(5, 13);
      emu.waitFrames(1);
      assertEquals(0, anim(homer));
      // From enemy05 at (260, 200): dx 20, dy 40, hypot about 44.7.
      Play.moveTo(player(), 240, 240); // inside its trigger rect, 45 px away
      emu.frameWhen("homing", 3, () -> anim(homer) == 1);
      // Measured on the first homing frame; three frames later the gap must be smaller.
      double d0 = distance(homer, player());
      emu.waitFrames(3);
      assertTrue("moves toward the player", distance(homer, player()) < d0);
      // enabledFlags[5] is the stop flag, set when it arrives beside the player.
      emu.frameWhen("enemy05 to reach the player", 40, () -> (Boolean) field(homer, "enabledFlags", 5));
      assertTrue(distance(homer, player()) <= 2);
      // Present after 9 frames and gone after 10, which pins the delay to exactly ten frames.
      emu.waitFrames(9);
      assertTrue(inGroup(5, homer));
      emu.waitFrames(1); // 10 frames after stopping
      assertFalse(inGroup(5, homer));
      assertNotNull("baozha", play.sprite(9, 10));
      // 100 minus 30.
      assertEquals("Enemy05_dam 30 within Enemy05_range", 70, hp(player()));
   }

   @Test
   public void shootingTheJerricanBlowsItUpAndKnocksBackThePlayerInRange() throws Exception {
      // Type 18 in group 7, the hazards group, is the jerrican.
      Object can = play.sprite(7, 18);
      assertEquals(5, intField(can, "tags", 0));
      emu.waitFrames(1);
      Play.moveTo(player(), 50, 420); // 50 px below it, inside its 40 px blast square
      emu.tap(Emulator.UP); // face it
      emu.tap(Emulator.FIRE);
      emu.frameWhen("the jerrican to blow up", 20, () -> !inGroup(7, can));
      Object blast = play.sprite(9, 10);
      assertNotNull("baozha", blast);
      // The blast sits at the jerrican's own y, 370.
      assertEquals(370, intField(blast, "posY"));
      assertEquals("Jarrican_dam 30", 70, hp(player()));
      // Besides the 30 hp, the player is in animation 41, and the push is stored in tags: 15 in
      // tags[19] and 0 in tags[18].
      assertEquals("knocked back, facing up", 41, anim(player()));
      assertEquals("push = Jarrican_dam / Mass, straight down", 30 / 2, intField(player(), "tags", 19));
      assertEquals(0, intField(player(), "tags", 18));
   }

   @Test
   public void theLandmineShowsWhenThePlayerComesNearAndBlowsTenFramesLater() throws Exception {
      Object mine = play.sprite(7, 20);
      emu.waitFrames(1);
      Play.moveTo(player(), 85, 440); // box 75..95: just outside the mine's 12 px square (48..72)
      // Three frames standing still must leave the mine hidden.
      emu.waitFrames(3);
      assertFalse("hidden", (Boolean) field(mine, "visible"));
      // LEFT stays held until the mine shows, so the player keeps walking toward it.
      emu.press(Emulator.LEFT);
      emu.frameWhen("the mine to show", 5, () -> (Boolean) field(mine, "visible"));
      emu.release(Emulator.LEFT);
      // posX minus 10 is the left edge of the player's box (85 gives 75), so a value below 72
      // means the box entered the mine's square.
      assertTrue(intField(player(), "posX") - 10 < 72);
      emu.waitFrames(9);
      assertTrue(inGroup(7, mine));
      emu.waitFrames(1); // 10 frames after showing
      assertFalse("blown", inGroup(7, mine));
      assertNotNull("baozha", play.sprite(9, 10));
      assertEquals("Landmine_dam 30", 70, hp(player()));
   }

   @Test
   public void theLaserTrapCostsTenHpPerFrameOfContactUnlessThePlayerIsInvulnerable() throws Exception {
      // One frame first, so the move falls between two frames.
      emu.waitFrames(1);
      Play.moveTo(player(), 250, 300); // in the jiguang's beam; the camera brings it into view
      // Each sample holds the frame number, the player's hp and 1 while invulnerable.
      List<int[]> frames = new ArrayList<>();
      for (int i = 0; i < 18; i++) {
         emu.waitFrames(1);
         boolean invulnerable = (Boolean) field(player(), "enabledFlags", 0);
         frames.add(new int[] {emu.frames(), hp(player()), invulnerable ? 1 : 0});
      }
      // 100 minus one contact of 10.
      assertEquals("the first frame of contact", 90, frames.get(0)[1]);
      int hits = 0, spared = 0;
      for (int i = 1; i < frames.size(); i++) {
         int[] before = frames.get(i - 1), now = frames.get(i);
         // waitFrames can overshoot by a frame, so only samples exactly one frame apart are
         // compared.
         if (now[0] - before[0] == 1) {
            assertEquals("frame " + now[0], before[1] - (now[2] == 1 ? 0 : 10), now[1]);
            hits += now[2] == 1 ? 0 : 1;
            spared += now[2];
         }
      }
      // Over 18 samples, at least two frames must cost hp and at least five must be spared by the
      // blink.
      assertTrue("hurt again after the blink", hits >= 2);
      assertTrue("spared while invulnerable", spared >= 5);
   }

   @Test
   public void theBossShotAtAPlayerOnItsMuzzleHasNoDirectionAndPlayGoesOn() throws Exception {
      // Type 16 in group 5 is the boss.
      Object boss = play.sprite(5, 16);
      emu.waitFrames(1);
      Play.moveTo(play.sprite(5, 3), 300, 460); // enemy01 out of the way
      // The muzzle point is 31 px left of and 74 px above the boss's position.
      int muzzleX = intField(boss, "posX") - 31, muzzleY = intField(boss, "posY") - 74;
      Play.moveTo(player(), muzzleX, muzzleY); // inside the boss zone
      emu.waitFrames(1);
      boss.getClass().getMethod("setAnimation", int.class, int.class).invoke(boss, 3, 0); // the aimed shot
      Object shot = null;
      // The player is put back every frame, so the shot is aimed from exactly the muzzle; up to 40
      // frames.
      for (int i = 0; i < 40 && shot == null; i++) {
         Play.moveTo(player(), muzzleX, muzzleY);
         emu.waitFrames(1);
         shot = boShot();
      }
      assertNotNull("the bo shot", shot);
      // indices holds the muzzle position and a zero direction, because the player stands on it.
      assertArrayEquals(new int[] {muzzleX, muzzleY, 0, 0}, (int[]) field(shot, "indices"));
      // Two more frames must run, or waitFrames times out and the test fails.
      emu.waitFrames(2);
   }

   @Test
   public void theBossTakesTheCameraAttacksTakesHitsOnlyAfterItsCooldownAndDies() throws Exception {
      Object boss = play.sprite(5, 16);
      emu.waitFrames(1);
      Play.moveTo(play.sprite(5, 3), 300, 460); // enemy01 out of the way
      Play.moveTo(player(), 160, 175); // into the boss zone, 55 px below the boss
      emu.tap(Emulator.UP); // face the boss
      // Camera mode 8 belongs to the boss; after the boss dies it must return to 2.
      assertEquals("the camera is the boss's", 8, ((Number) emu.get(Play.SCENE, "cameraMode")).intValue());
      assertSame(boss, emu.get(Play.SCENE, "bossMainHero"));

      // Animation 0 is idle; 1, 2 and 3 are the missile, the debris and the bo shot, each checked
      // below.
      int attack = anim(boss);
      if (attack == 0) {
         emu.frameWhen("a boss attack", 30, () -> anim(boss) != 0);
         attack = anim(boss);
      }
      if (attack == 1) {
         emu.frameWhen("the missile (daodan)", 4, () -> play.sprite(9, 17) != null);
      } else if (attack == 2) {
         emu.frameWhen("the debris", 4, () -> (Boolean) emu.get(Play.SCENE, "debrisActive"));
      } else {
         assertEquals(3, attack);
         emu.frameWhen("the bo shot", 4, () -> boShot() != null);
      }

      emu.waitFrames(1);
      ((short[]) field(boss, "offsets"))[0] = 30; // two hits from death, to keep the fight short
      // the shop's invulnerability item, so that the boss's attacks do not interrupt the fire
      ((boolean[]) emu.get("unnamed.SmsPurchaseScreen", "unlocked"))[3] = true;
      // drops holds the frame number of each hp drop; absorbed counts bullets that vanished
      // without damage.
      List<Integer> drops = new ArrayList<>();
      int absorbed = 0, hp = 30;
      List<Object> bullets = new ArrayList<>();
      boolean fire = false;
      // Ends after 120 frames or once the boss's hp falls below zero.
      for (int i = 0; i < 120 && hp >= 0; i++) {
         int a = anim(player());
         // Fire is pressed or released on alternate standing frames, so each shot starts with a
         // new press.
         if (a == 0 || a == 8 || a == 16 || a == 24) { // standing: fire needs a fresh press
            if (fire) {
               emu.release(Emulator.FIRE);
            } else {
               emu.press(Emulator.FIRE);
            }
            fire = !fire;
         }
         emu.waitFrames(1);
         int now = intField(boss, "offsets", 0);
         List<Object> flying = Arrays.asList(play.group(4));
         boolean gone = false;
         // A bullet listed in the previous frame and missing now has hit something or left the
         // group.
         for (Object b : bullets) {
            gone |= !flying.contains(b);
         }
         if (now != hp) {
            assertEquals("a hit takes Damage 20", hp - 20, now);
            drops.add(emu.frames());
            // tags[1] is the cooldown counter, set by the hit.
            assertTrue("the cooldown starts", intField(boss, "tags", 1) > 0);
         } else if (gone) {
            absorbed++;
         }
         hp = now;
         bullets = new ArrayList<>(flying);
      }
      emu.release(Emulator.FIRE);
      // 30, then 10, then -10 ends the loop.
      assertEquals("two hits: 30 -> 10 -> -10 " + drops, 2, drops.size());
      assertTrue("hits are InjuredDelay (5) frames apart: " + drops, drops.get(1) - drops.get(0) >= 5);
      assertTrue("a shot during the cooldown did no damage", absorbed >= 1);

      emu.frameWhen("the death animation", 30, () -> anim(boss) == 4);
      emu.frameWhen("the boss to blink", 4, () -> !(Boolean) field(boss, "visible"));
      emu.frameWhen("the boss to go", 30, () -> !inGroup(5, boss));
      assertEquals("the camera follows the player again", 2, ((Number) emu.get(Play.SCENE, "cameraMode")).intValue());
      Play.moveTo(player(), 160, 300);
      // At y 300 the view must scroll down, so viewY rises above 0.
      emu.frameWhen("the camera to follow the player down", 10, () -> ((Number) emu.get("unnamed.TileMap", "viewY")).intValue() > 0);
   }
}
