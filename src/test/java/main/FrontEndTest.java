/*
 * Checks the start-up sequence and the cover menus of the game by polling its fields through the
 * Emulator, using Play once the cover is reached. The first test launches the MIDlet bare and
 * samples currentScreen, loading and related fields in a loop to see the logo, the loading screen
 * and the cover in that order. The menu tests start through Play, open the menu, tap keys and wait
 * for menuState and the settled fields before reading the page shown. The last test checks
 * keyToMask for each device key. stop shuts whichever of play or emu a test started.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Play;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** The front end of the real main.GameMIDlet: logo, loading screen, cover, main menu, help, about, exit. */
public class FrontEndTest {
   /**
    * Class name passed to emu.get and emu.call for the MIDlet's own fields and methods.
    */
   private static final String GAME = Play.GAME;

   /**
    * Set alone when a test launches without Play; stop then shuts only the emulator.
    */
   private Emulator emu;
   private Play play;

   @After
   public void stop() {
      if (play != null) {
         play.stop();
      } else if (emu != null) {
         emu.stop();
      }
   }

   @Test
   public void startShowsLogoOnItsColourThenLoadingThenCoverAndCountsTheLaunch() {
      // Launched without Play so the loop can watch the screens that come before the cover.
      emu = Emulator.start("main.GameMIDlet");
      Object logoScreen = null;
      Object loadingAnim = null;
      long logoShown = 0, logoLeft = 0;
      // One deadline for the whole start-up, checked on every pass.
      long end = System.currentTimeMillis() + Emulator.TIMEOUT_MS;
      while (true) {
         assertTrue("timed out before the cover", System.currentTimeMillis() < end);
         Object screen = emu.get(GAME, "currentScreen");
         String name = screen == null ? null : screen.getClass().getName();
         boolean loading = (Boolean) emu.get(GAME, "loading");
         // First pass on the logo: keeps the screen and its start time and checks the 100 ms frame
         // delay.
         if ("main.LogoScreen".equals(name) && logoScreen == null) {
            logoScreen = screen;
            logoShown = System.currentTimeMillis();
            assertEquals(100, ((Number) emu.get(GAME, "frameDelay")).intValue());
         }
         // The first pass on any other screen marks when the logo left.
         if (logoScreen != null && logoLeft == 0 && screen != logoScreen) {
            logoLeft = System.currentTimeMillis();
         }
         // The loading flag must appear only after the logo has gone; its animation is kept for
         // the checks after the loop.
         if (loading && loadingAnim == null) {
            assertTrue("the loading screen comes after the logo", logoLeft != 0);
            loadingAnim = emu.get(GAME, "loadingAnim");
         }
         // Stops on the cover in state 0 once settled, so coverPak and the saved counter are
         // final.
         if ("main.TitleScreen".equals(name) && ((Number) emu.get(GAME, "stateIndex")).intValue() == 0
               && settled()) {
            break;
         }
         // Short sleeps keep the sampled times close to the real switches.
         sleep(2);
      }
      // the one logo of /logo.pak (120x60) on its colour bytes 20,40,90, shown for 20 frames of 100 ms
      Image logo = (Image) Play.field(logoScreen, "logo");
      assertEquals(120, logo.getWidth());
      assertEquals(60, logo.getHeight());
      // 0xFF14285A is opaque red 0x14, green 0x28 and blue 0x5A, which are 20, 40 and 90.
      assertEquals(0xFF14285A, Play.intField(logoScreen, "backgroundColor"));
      assertEquals(21, Play.intField(logoScreen, "ticks"));
      assertTrue("logo shown " + (logoLeft - logoShown) + " ms", logoLeft - logoShown >= 2000);
      // the loading screen ran with its animation (sprite type 21) until progress reached 100
      assertTrue("the loading screen ran", loadingAnim != null);
      assertEquals(21, Play.intField(loadingAnim, "spriteType"));
      assertEquals(100, ((Number) emu.get(GAME, "loadProgress")).intValue());
      // the cover (image 1, 208x220) and its prompt (image 0, 100x12)
      Image[] cover = (Image[]) Play.field(Play.field(emu.get(GAME, "currentScreen"), "coverPak"), "images");
      assertEquals(2, cover.length);
      assertEquals(100, cover[0].getWidth());
      assertEquals(208, cover[1].getWidth());
      assertEquals(220, cover[1].getHeight());
      // first launch: counter 1, saved in record 1 as int 1 then the slot-0 bytes {2,1,0,1}
      assertEquals(1, ((int[][]) emu.get(GAME, "intData"))[0][0]);
      assertArrayEquals(new byte[] {0, 0, 0, 1, 2, 1, 0, 1}, (byte[]) emu.call("unnamed.GameUtils", "loadRecord", 0));
   }

   @Test
   public void aKeyOnTheCoverOpensTheMenuBandWhichWrapsAndBackReturnsToTheCover() {
      play = Play.start();
      emu = play.emu;
      play.openMenu();
      // no save yet: new game, help, about, exit
      assertArrayEquals(new byte[] {3, 5, 6, 2}, play.menuItems());
      assertEquals(Play.NEW_GAME, play.menuItem());
      // RIGHT goes 3 to 5, 6, 2 and wraps to 3; LEFT from 3 wraps to 2, then 6.
      for (int code : new int[] {5, 6, 2, 3}) {
         emu.tap(Emulator.RIGHT);
         assertEquals(code, play.menuItem());
      }
      for (int code : new int[] {2, 6}) {
         emu.tap(Emulator.LEFT);
         assertEquals(code, play.menuItem());
      }
      // SOFT_LEFT leaves the band; two more frames show the cover does not reopen it.
      emu.tap(Emulator.SOFT_LEFT);
      emu.waitFor("the cover", () -> play.state() == 0);
      assertNull(emu.get(GAME, "menuItems"));
      emu.waitFrames(2);
      assertEquals(0, play.state());

      // once a save exists (short 0 >= 0), the menu opened again lists continue first
      emu.call(GAME, "setShort", 0, 0);
      emu.call(GAME, "saveData", 1);
      // STAR reopens the menu, now with continue, code 4, first and selected.
      emu.tap(Emulator.STAR);
      emu.waitFor("the menu band", () -> play.state() == 2 && menuState() == 0);
      assertArrayEquals(new byte[] {4, 3, 5, 6, 2}, play.menuItems());
      assertEquals(Play.CONTINUE, play.menuItem());
   }

   @Test
   public void helpOpensTheHelpPageOfMenuPakAndBackReturnsToTheItems() {
      play = Play.start();
      emu = play.emu;
      play.openMenu();
      play.choose(Play.HELP);
      waitMenuState(1);
      Object page = emu.get(GAME, "menuView");
      String[] lines = (String[]) Play.field(page, "lines");
      // The help page from menu.pak has nine lines; three are compared word for word.
      assertEquals(9, lines.length);
      assertEquals("【操作说明】", lines[0]);
      assertEquals("5键或确定键：射击，贴近敌人时近身攻击", lines[5]);
      assertEquals("左软键：打开菜单", lines[8]);
      assertEquals(20, Play.intField(page, "style"));
      // the text is shorter than the page, so down does not scroll it
      emu.press(Emulator.DOWN);
      emu.waitFrames(3);
      emu.release(Emulator.DOWN);
      assertEquals(0, Play.intField(page, "scroll"));
      emu.tap(Emulator.SOFT_LEFT);
      // Back returns to the items with help still selected.
      waitMenuState(0);
      assertEquals(2, play.state());
      assertEquals(Play.HELP, play.menuItem());
   }

   @Test
   public void aboutShowsTheTextTableOfLogoPakAndBackReturnsToTheItems() {
      play = Play.start();
      emu = play.emu;
      // aboutText keeps its newlines; the page splits it into the three lines checked below.
      assertEquals("俯视角射击游戏\n版本 1.0\n方向键移动，5键射击", emu.get(GAME, "aboutText"));
      play.openMenu();
      play.choose(Play.ABOUT);
      waitMenuState(2);
      Object page = emu.get(GAME, "menuView");
      assertArrayEquals(new String[] {"俯视角射击游戏", "版本 1.0", "方向键移动，5键射击"}, (String[]) Play.field(page, "lines"));
      assertEquals(3, Play.intField(page, "style"));
      emu.tap(Emulator.SOFT_LEFT);
      waitMenuState(0);
      assertEquals(2, play.state());
      assertEquals(Play.ABOUT, play.menuItem());
   }

   @Test
   public void exitEndsTheMidlet() {
      play = Play.start();
      emu = play.emu;
      play.openMenu();
      play.choose(Play.EXIT);
      // After EXIT the MIDlet reports notifyDestroyed, as MIDP requires of a MIDlet that ends
      // itself.
      emu.waitEnded();
      assertTrue(emu.notifiedDestroyed());
   }

   @Test
   public void aLongPageWrapsAtThePanelWidthAndScrollsBetweenItsEnds() {
      play = Play.start();
      emu = play.emu;
      // Forty characters with no break, then sixteen short lines, each after a newline.
      StringBuilder text = new StringBuilder("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
      for (int i = 1; i <= 16; i++) {
         text.append("\n第").append(i).append("行");
      }
      // Replacing aboutText before opening About makes the page lay out this text instead.
      emu.set(GAME, "aboutText", text.toString());
      play.openMenu();
      play.choose(Play.ABOUT);
      waitMenuState(2);
      Object page = emu.get(GAME, "menuView");
      String[] lines = (String[]) Play.field(page, "lines");
      int width = Play.intField(page, "width");
      assertEquals(188, width);
      // the 40-character line is cut wherever one more character would pass the width; the rest keep their breaks
      String joined = "";
      int wrapped = 0;
      for (String line : lines) {
         // Lines starting with 第 are the sixteen given lines; each other line is a piece of the
         // wrapped run.
         if (!line.startsWith("第")) {
            assertTrue(line + " fits", textWidth(line) <= width);
            // For each piece but the last, adding the next source character must pass the width,
            // so the cut is as late as possible.
            if (joined.length() + line.length() < 40) {
               assertTrue(line + " is cut late enough", textWidth(line + text.charAt(joined.length() + line.length())) > width);
            }
            joined += line;
            wrapped++;
         }
      }
      // The pieces rejoin into the forty characters, with none lost or doubled.
      assertEquals(text.substring(0, 40), joined);
      assertTrue(wrapped >= 2);
      assertEquals(wrapped + 16, lines.length);
      assertEquals("第16行", lines[lines.length - 1]);
      // down scrolls to the end of the text and stops there; up scrolls back to the top
      int fontHeight = ((Number) emu.get("unnamed.GameUtils", "fontHeight")).intValue();
      // Largest scroll is the text height minus the page height: 18 lines of 12 px on a 200 px
      // page give 16.
      int max = lines.length * fontHeight - Play.intField(page, "height");
      assertTrue(max > 0);
      emu.press(Emulator.DOWN);
      // Holding DOWN past the end must leave scroll at max, and UP must stop at 0.
      emu.waitFor("the end of the page", () -> Play.intField(page, "scroll") == max);
      emu.waitFrames(2);
      emu.release(Emulator.DOWN);
      assertEquals(max, Play.intField(page, "scroll"));
      emu.press(Emulator.UP);
      emu.waitFor("the top of the page", () -> Play.intField(page, "scroll") == 0);
      emu.waitFrames(2);
      emu.release(Emulator.UP);
      assertEquals(0, Play.intField(page, "scroll"));
   }

   @Test
   public void deviceKeysGiveTheBitsOfTheMasksTheGameTests() {
      emu = Emulator.start("main.GameMIDlet");
      emu.waitForCanvas(GAME, 1);
      // {mask the game tests, key codes that must each give a bit of it}
      int[][] masks = {
            {4100, Emulator.UP, '2'}, {8448, Emulator.DOWN, '8'}, {16400, Emulator.LEFT, '4'},
            {32832, Emulator.RIGHT, '6'}, {393248, Emulator.FIRE, '5', Emulator.SOFT_RIGHT},
            {65536, Emulator.SOFT_LEFT}, {128, '7'}, {1024, Emulator.POUND}};
      // Holds the bits of earlier masks, so a bit given to two actions fails the shared-bit check.
      int all = 0;
      for (int[] m : masks) {
         int union = 0;
         // Entries from index 1 on are key codes; each must map to one bit inside the mask.
         for (int i = 1; i < m.length; i++) {
            int bit = key(m[i]);
            assertEquals("key " + m[i] + " gives one bit", 1, Integer.bitCount(bit));
            assertTrue("key " + m[i] + " in mask " + m[0], (bit & m[0]) != 0);
            assertEquals("key " + m[i] + " shares no bit with other actions", 0, bit & all);
            union |= bit;
         }
         // The keys together must cover the mask: 393248 has three bits, one each from FIRE, '5'
         // and SOFT_RIGHT.
         assertEquals(m[0], union);
         all |= union;
      }
      // a code the game does not know still counts as "any key" (-1)
      assertEquals(Integer.MIN_VALUE, key(99));
   }

   private int key(int code) {
      return ((Number) emu.call(GAME, "keyToMask", code)).intValue();
   }

   private int textWidth(String s) {
      return ((Number) emu.call("unnamed.GameUtils", "getStringWidth", s)).intValue();
   }

   private int menuState() {
      return ((Number) emu.get(GAME, "menuState")).intValue();
   }

   private void waitMenuState(int state) {
      // A negative pendingMenuState is read as no queued menu switch, so the page read next is the
      // one shown.
      emu.waitFor("menu state " + state, () -> menuState() == state && ((Number) emu.get(GAME, "pendingMenuState")).intValue() < 0 && settled());
   }

   /** As Play.settled: no loading screen, no transition, no screen switch due. */
   private boolean settled() {
      return !((Boolean) emu.get(GAME, "loading")) && ((Number) emu.get(GAME, "transitionPhase")).intValue() == 0
            && ((Number) emu.get(GAME, "nextState")).intValue() < 0 && ((Number) emu.get(GAME, "pendingState")).intValue() < 0;
   }

   private static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // Rethrown unchecked, so the polling loop needs no throws clause.
         throw new IllegalStateException(e);
      }
   }
}
