/*
 * Checks the stage data the game loads: each of the ten maps built through TileMap must give an
 * object list, the sprite data those objects name and an accepted tile type under the player, and
 * a stage load must apply the tuning read from the config files. Each test opens its own Play
 * session in the emulator and the shared @After method closes it. Game statics are read and
 * changed by class and field name through play.emu.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import harness.Play;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

/** The stage data as the game reads it: the ten maps through TileMap, and /config1.ini. */
public class StageDataTest {
   private static final String SCENE = Play.SCENE;
   private Play play;

   /**
    * Runs after every test; each test sets play as its first step so that there is a session here
    * to close.
    */
   @After
   public void stop() {
      play.stop();
   }

   @Test
   public void everyStageMapLoadsItsObjectsSpritesAndTiles() throws Exception {
      play = Play.start();
      Class<?> tileMap = play.emu.type("unnamed.TileMap");
      // Sprite.findSpriteType's table: on JDK 17, Emulator.call of one method more than ~15 times throws
      // IllegalAccessError (the reflection accessor it then generates cannot load in the MIDlet class loader)
      java.util.List<String> spriteTypes = Arrays.asList((String[]) play.emu.get("unnamed.ResourceNames", "assetNames"));
      // Maps 0 to 9 inclusive, one TileMap per stage.
      for (int i = 0; i <= 9; i++) {
         String map = "map" + i;
         // forget earlier maps' sprite data (except the loading animation) so this map must load its own
         short[][] frameCounts = (short[][]) play.emu.get("unnamed.Sprite", "frameCounts");
         for (int t = 0; t < frameCounts.length; t++) {
            if (t != 21) {
               frameCounts[t] = null;
            }
         }
         // The test relies on this constructor filling the static mapObjects read next and the
         // sprite frameCounts entries cleared above.
         Object tiles = tileMap.getConstructor(int.class).newInstance(i);
         Object[] objects = (Object[]) play.emu.get("unnamed.TileMap", "mapObjects");
         assertNotNull(map + " objects", objects);
         Set<String> names = new HashSet<>();
         Object player = null;
         for (Object o : objects) {
            String name = (String) Play.field(o, "name");
            names.add(name);
            if (name.equals("player")) {
               player = o;
            }
            // Only object names found in the asset-name table have sprite data to check; indexOf
            // gives -1 for the others, which are skipped.
            int type = spriteTypes.indexOf(name);
            if (type != -1) {
               short[] anims = frameCounts[type];
               assertNotNull(map + " sprite data of " + name, anims);
               // Sprite types 0 and 3 must carry at least 48 and 43 animations, any other type at
               // least one; type 0 with 47 entries fails.
               int needed = type == 0 ? 48 : type == 3 ? 43 : 1;
               assertTrue(map + " animations of " + name + ": " + anims.length, anims.length >= needed);
            }
         }
         assertTrue(map + " has a player", player != null);
         assertTrue(map + " has an exit", names.contains("guoguan"));
         // The player's x and y are the position looked up; -1, 2 and 3 are the only tile types
         // accepted there.
         int type = (Integer) tiles.getClass().getMethod("getTileType", int.class, int.class).invoke(tiles,
               Play.intField(player, "x"), Play.intField(player, "y"));
         assertTrue(map + " tile under the player: " + type, type == -1 || type == 2 || type == 3);
         // Only stage 0 gets the full name check and the exit's fields; its x of 288 is where
         // ShopTest moves the player to leave stage 0.
         if (i == 0) {
            assertTrue(names.toString(), names.containsAll(Arrays.asList("shadai", "jidishadai", "shu", "duanqiao",
                  "anbian", "enemy01", "enemy05", "jerrican", "dilei", "jiguang", "fwq", "weaponIcon", "script",
                  "bossQT", "guoguan", "player")));
            // If several objects were named guoguan the last one would be kept; the earlier
            // assertion already guarantees at least one.
            Object exit = null;
            for (Object o : objects) {
               if ("guoguan".equals(Play.field(o, "name"))) {
                  exit = o;
               }
            }
            String[] fields = {"animation", "flags", "x", "y", "insetLeft", "insetTop", "width", "height", "param"};
            int[] values = new int[fields.length];
            for (int f = 0; f < fields.length; f++) {
               values[f] = Play.intField(exit, fields[f]);
            }
            // Compared in the order of the fields array: animation 2, flags 0, x 288, y 48, insets
            // -16 and -32, width 16, height 0, param 0; the message prints the values actually
            // read.
            assertArrayEquals(Arrays.toString(values), new int[] {2, 0, 288, 48, -16, -32, 16, 0, 0}, values);
         }
      }
   }

   /**
    * Only this test calls play.play(), so the tuning is read once play has begun rather than
    * straight after start.
    */
   @Test
   public void stageLoadTakesTheTuningFromConfig() {
      play = Play.start();
      play.play();
      // Row 0 is checked in full, eleven values; row 4 only at indices 3 and 10.
      int[][] stats = (int[][]) play.emu.get(SCENE, "stats");
      assertArrayEquals(new int[] {3, 8, 20, 100, 3, 2, 30, 20, 30, 0, 0}, stats[0]);
      assertEquals(120, stats[4][3]);
      assertEquals(4, stats[4][10]);
      assertEquals(2, num("playerMass"));
      assertEquals(2, num("enemyMass"));
      assertEquals(2, num("enemyRunSpeed"));
      assertEquals(3, num("enemy05Speed"));
      assertEquals(40, num("enemy05Range"));
      assertEquals(3, num("attackFrameDelay"));
      assertEquals(3, num("attackRepeatCount"));
      assertEquals(20, num("idleAttackDelay"));
      assertEquals(100, num("playerHp"));
      assertEquals(300, num("bossHp"));
      assertArrayEquals(new int[] {2, 4, 5, 200, 5, 0}, ((int[][]) play.emu.get("unnamed.SceneConstants", "enemyWeaponStats"))[0]);
   }

   /**
    * No stage is loaded here: loadConfig runs by itself, so the fields hold only what this file
    * sets.
    */
   @Test
   public void configLinesEndingInCrLfApplyTheirValues() {
      play = Play.start();
      // A run speed of 5 differs from the 2 seen after a normal stage load, so a pass shows the
      // CRLF-ended line was applied.
      play.emu.call("main.ConfigLoader", "loadConfig", "/crlf.ini"); // test data: [Enemy01] HP=45, RunSpeed=5
      assertEquals(45, num("enemyHp"));
      assertEquals(5, num("enemyRunSpeed"));
   }

   /**
    * Widens any Number to int, so byte, short and int fields compare the same way.
    */
   private int num(String field) {
      return ((Number) play.emu.get(SCENE, field)).intValue();
   }
}
