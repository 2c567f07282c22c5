/*
 * Drives the game through the Play and Emulator harness and checks how it moves between screens,
 * by reading the game's own fields and its slot-1 save record. Each test calls start to launch a
 * fresh session, steps frames or taps keys through emu, then compares the state number, fields of
 * the current scene and the first shorts of the save. The helpers share play and emu. continueAt
 * builds on save and reopens the cover menu so that Continue is listed. stop shuts the session
 * after each test that started one.
 */
package main;

import static harness.Play.GAME;
import static harness.Play.SCENE;
import static harness.Play.field;
import static harness.Play.intField;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Play;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * The game's flow through the real main.GameMIDlet: new game, continue, stage exits and the
 * ending, death and continue, game over, the in-game menu and pause.
 */
public class FlowTest {
   /**
    * Class name of the cover screen, paired with state 0 in play.waitFor.
    */
   private static final String TITLE = "main.TitleScreen";

   private Play play;
   private Emulator emu;

   @After
   public void stop() {
      // Null when a test failed before start ran, so there is nothing to shut.
      if (play != null) {
         play.stop();
      }
   }

   /**
    * Every helper reads through play or emu, so each test calls this first.
    */
   private void start() {
      play = Play.start();
      emu = play.emu;
   }

   @Test
   public void newGameTellsTheStoryAndFireAfterItStartsStageZero() throws IOException {
      start();
      // Short 0 reads -1 while nothing has been saved, yet the slot-1 record already exists, since
      // savedShorts asserts it is non-null.
      assertEquals("no save yet", -1, savedShorts()[0]);
      play.newGame();
      emu.waitFrames(1);
      Object scene = play.scene();
      // The expected line is decoded by the game's own loader, so the check follows whatever
      // /story.pak holds.
      assertEquals(firstLineAsLoaded("/story.pak"), ((String[]) field(scene, "texts"))[0]);
      // Taken before the FIRE tap, to show the text keeps advancing while the key is ignored.
      int scroll = intField(scene, "lineScroll");
      emu.tap(Emulator.FIRE);
      emu.waitFrames(2);
      assertEquals("fire while the story types out is ignored", 4, play.state());
      assertTrue("the story types out", intField(scene, "lineScroll") > scroll);

      // Once the text is finished, the story leads into play at stage 0; score holds the stage
      // number here, as the stage-9 wait below shows.
      play.skipText();
      play.waitFor(SCENE, 1);
      assertEquals(0, score());
      assertArrayEquals(new short[] {0, 0}, copy(savedShorts(), 0, 2));
   }

   @Test
   public void newGameOverASaveAsksFirstThenResetsTheSave() throws IOException {
      start();
      // With a save at stage 2, New Game first asks in state 10 instead of starting.
      save(2);
      play.openMenu();
      play.choose(Play.NEW_GAME);
      play.waitFor(SCENE, 10);
      // SOFT_RIGHT cancels back to the cover and leaves the save alone.
      emu.tap(Emulator.SOFT_RIGHT);
      play.waitFor(TITLE, 0);
      assertEquals("cancel keeps the save", 2, savedShorts()[1]);

      // Altered so the reset after confirming can be seen: score must return to 0 and difficulty
      // to 3.
      emu.set(SCENE, "difficulty", 1);
      emu.set(SCENE, "score", 5);
      play.openMenu();
      play.choose(Play.NEW_GAME);
      play.waitFor(SCENE, 10);
      // SOFT_LEFT confirms and leads to state 4, the story.
      emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(SCENE, 4);
      assertEquals(0, score());
      assertEquals(3, difficulty());
      // The reset save holds 0, 0, 100 and 0 in its first four shorts.
      assertArrayEquals(new short[] {0, 0, 100, 0}, copy(savedShorts(), 0, 4));
   }

   @Test
   public void continueLoadsTheSavedStageStraightIntoPlay() throws IOException {
      start();
      continueAt(2);
      assertEquals(2, score());
      // Continue skips the story scene, so no texts were loaded.
      assertNull("no story was told", field(play.scene(), "texts"));
      assertArrayEquals(new short[] {2, 2}, copy(savedShorts(), 0, 2));
   }

   @Test
   public void theExitLoadsTheNextStageAndAfterStageNineTheEndingLeadsToTheTitle() throws IOException {
      start();
      continueAt(8);
      // The stage-9 wait also demands a different player object, so it passes only once the next
      // stage has been built, not merely when score changes.
      Object stage8Player = play.player();
      touchExit();
      emu.waitFor("stage 9", () -> score() == 9 && play.player() != stage8Player);
      play.waitFor(SCENE, 1);
      assertArrayEquals(new short[] {9, 9}, copy(savedShorts(), 0, 2));

      touchExit();
      // On stage 9 the exit leads to state 6, the ending, instead of a further stage.
      play.waitFor(SCENE, 6);
      Object scene = play.scene();
      assertEquals(firstLineAsLoaded("/end.pak"), ((String[]) field(scene, "texts"))[0]);
      assertEquals(0, score());
      assertArrayEquals("the save is back at stage 0", new short[] {0, 0}, copy(savedShorts(), 0, 2));
      emu.tap(Emulator.FIRE);
      emu.waitFrames(2);
      assertEquals("fire while the ending types out is ignored", 6, play.state());
      play.skipText();
      play.waitFor(TITLE, 0);
   }

   @Test
   public void deathWithRetriesLeftCountsDownAndFireRevivesInPlace() {
      start();
      continueAt(2);
      Object player = play.player();
      // A set spot, so the revive position read after death can be compared.
      Play.moveTo(player, 150, 300);
      kill(player);
      // State 2 is the countdown after a death; entering it spends one of the three retries.
      play.waitFor(SCENE, 2);
      assertEquals("a retry is spent", 2, difficulty());
      int x = intField(player, "posX"), y = intField(player, "posY");
      // The countdown starts near 10 and may already have stepped once by this read, so 9 or 10 is
      // accepted.
      int timer = resetTimer();
      assertTrue(timer <= 10 && timer >= 9);
      emu.waitFrames(20);
      assertEquals("one step per 20 frames", timer - 1, resetTimer());

      // FIRE during the countdown revives without spending another retry.
      emu.tap(Emulator.FIRE);
      play.waitFor(SCENE, 1);
      assertEquals("the same player", player, play.player());
      assertEquals("HP back to the configured maximum", 100, intField(player, "offsets", 1));
      assertEquals("revived where it fell", x, intField(player, "posX"));
      assertEquals(y, intField(player, "posY"));
      assertEquals(2, difficulty());

      kill(player);
      play.waitFor(SCENE, 2);
      assertTrue("the countdown starts again", resetTimer() >= 9);
      // Forcing the countdown to 1 lets it run out; the game then returns to the cover and spends
      // one more retry, 2 down to 1.
      emu.set(SCENE, "resetTimer", (byte) 1);
      play.waitFor(TITLE, 0);
      assertEquals(1, difficulty());
   }

   @Test
   public void deathWithNoRetriesEndsInGameOverAndRestartResetsTheSave() throws IOException {
      start();
      continueAt(2);
      // With no retries left, death leads to state 9, game over, instead of the countdown.
      emu.set(SCENE, "difficulty", 0);
      kill(play.player());
      play.waitFor(SCENE, 9);
      Object scene = play.scene();
      // phase is the game-over choice: DOWN takes 0 to 1, UP takes 1 to 0, and UP from 0 wraps to
      // 1.
      assertEquals(0, intField(scene, "phase"));
      emu.tap(Emulator.DOWN);
      assertEquals(1, intField(scene, "phase"));
      emu.tap(Emulator.UP);
      assertEquals(0, intField(scene, "phase"));
      emu.tap(Emulator.UP);
      assertEquals(1, intField(scene, "phase"));

      // SOFT_LEFT on phase 1 goes to the cover, restores three retries and puts the save back at
      // stage 0.
      emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(TITLE, 0);
      assertEquals(3, difficulty());
      assertArrayEquals(new short[] {0, 0}, copy(savedShorts(), 0, 2));
   }

   @Test
   public void inGameMenuFreezesPlayAndLeadsToResumeHelpAboutAndTitle() {
      start();
      continueAt(2);
      Object player = play.player();
      emu.tap(Emulator.SOFT_LEFT);
      waitForMenu(0);
      // The in-game menu lists codes 0, 1, 5 and 6, unlike the cover menu.
      assertArrayEquals(new byte[] {0, 1, 5, 6}, play.menuItems());
      int x = intField(player, "posX");
      hold(Emulator.RIGHT, 6);
      assertEquals("frozen while the menu is open", x, intField(player, "posX"));

      play.choose(Play.RESUME);
      // menuItems going back to null marks the menu as closed.
      emu.waitFor("the menu to close", () -> emu.get(GAME, "menuItems") == null);
      hold(Emulator.RIGHT, 6);
      assertTrue("play resumes", intField(player, "posX") > x);

      emu.tap(Emulator.SOFT_LEFT);
      waitForMenu(0);
      play.choose(Play.HELP);
      // menuState 1 is the help page and 2 the about page; SOFT_LEFT on either returns to the
      // items, and on the items it closes the menu.
      waitForMenu(1);
      emu.tap(Emulator.SOFT_LEFT);
      waitForMenu(0);
      play.choose(Play.ABOUT);
      waitForMenu(2);
      emu.tap(Emulator.SOFT_LEFT);
      waitForMenu(0);
      emu.tap(Emulator.SOFT_LEFT);
      emu.waitFor("back to close the menu", () -> emu.get(GAME, "menuItems") == null);
      assertEquals(1, play.state());

      emu.tap(Emulator.SOFT_LEFT);
      waitForMenu(0);
      play.choose(Play.TO_TITLE);
      play.waitFor(TITLE, 0);
   }

   @Test
   public void pauseFreezesPlayerAndEnemiesUntilAKey() throws Exception {
      start();
      play.play();
      Object player = play.player();
      // Waiting for animation 1 makes sure the freeze is tested on an enemy that is moving.
      Object enemy05 = play.sprite(5, 13);
      Play.moveTo(player, 230, 240);
      emu.waitFor("enemy05 to home in", () -> intField(enemy05, "animation") == 1);
      // RIGHT stays held across the pause, so movement after the resume shows the held key still
      // counts.
      emu.press(Emulator.RIGHT);
      emu.waitFrames(2);
      // Calls the MIDlet's pauseApp by reflection, as the platform does when it pauses the
      // application.
      emu.midlet().getClass().getMethod("pauseApp").invoke(emu.midlet());
      assertTrue((Boolean) emu.get(GAME, "paused"));
      emu.waitFrames(1);
      int px = intField(player, "posX"), ex = intField(enemy05, "posX"), ey = intField(enemy05, "posY");
      emu.waitFrames(6);
      assertEquals("player frozen", px, intField(player, "posX"));
      assertEquals("enemy frozen", ex, intField(enemy05, "posX"));
      assertEquals("enemy frozen", ey, intField(enemy05, "posY"));

      // The tap clears paused before any frame passes.
      emu.tap(Emulator.STAR);
      assertFalse((Boolean) emu.get(GAME, "paused"));
      emu.waitFrames(3);
      emu.release(Emulator.RIGHT);
      assertTrue("play continues", intField(player, "posX") > px);
      assertTrue("the enemy homes in again", intField(enemy05, "posX") != ex || intField(enemy05, "posY") != ey);
   }

   // --- helpers ---

   private int score() {
      return ((Number) emu.get(SCENE, "score")).intValue();
   }

   private int difficulty() {
      return ((Number) emu.get(SCENE, "difficulty")).intValue();
   }

   /**
    * resetTimer is set as a byte in the death test, so all three readers go through Number.
    */
   private int resetTimer() {
      return ((Number) emu.get(SCENE, "resetTimer")).intValue();
   }

   /** The six shorts of the slot-1 save record as stored (record 2). */
   private short[] savedShorts() throws IOException {
      // Reads six big-endian shorts, as DataInputStream does, so a record shorter than 12 bytes
      // throws EOFException.
      byte[] record = (byte[]) emu.call("unnamed.GameUtils", "loadRecord", 1);
      assertNotNull("slot-1 record", record);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
      short[] shorts = new short[6];
      for (int i = 0; i < shorts.length; i++) {
         shorts[i] = in.readShort();
      }
      return shorts;
   }

   private static short[] copy(short[] a, int from, int to) {
      // to is exclusive: copy(a, 0, 2) gives shorts 0 and 1.
      return Arrays.copyOfRange(a, from, to);
   }

   /** Writes a save at this stage, as the game's own save would hold it. */
   private void save(int stage) {
      // Shorts 0 and 1 both get the stage, the pair the tests compare after each stage change.
      emu.call(GAME, "setShort", 0, stage);
      emu.call(GAME, "setShort", 1, stage);
      emu.call(GAME, "saveData", 1);
   }

   /** From the cover, with a save at this stage, Continue into play. */
   private void continueAt(int stage) {
      save(stage);
      // The cover built its menu before the save existed: back out so the next key lists Continue.
      play.openMenu();
      // SOFT_LEFT leaves the stale menu for the cover.
      emu.tap(Emulator.SOFT_LEFT);
      play.waitFor(TITLE, 0);
      play.openMenu();
      play.choose(Play.CONTINUE);
      play.waitFor(SCENE, 1);
   }

   /**
    * Zeroes the HP in offsets[1] in place; the game acts on it during the frames the caller waits
    * for.
    */
   private void kill(Object player) {
      ((short[]) field(player, "offsets"))[1] = 0;
   }

   /** Puts the player on the exit's rectangle. */
   private void touchExit() {
      Object exit = play.sprite(1, 12);
      short[] r = (short[]) field(exit, "offsets");
      // For example, with posX 200, posY 100 and offsets {10, -8, 8}, the player goes to (200,
      // 110).
      Play.moveTo(play.player(), intField(exit, "posX") + (r[1] + r[2]) / 2, intField(exit, "posY") + r[0]);
   }

   /**
    * The extra frame after the release lets the last step land before the caller reads positions.
    */
   private void hold(int key, int frames) {
      emu.press(key);
      emu.waitFrames(frames);
      emu.release(key);
      emu.waitFrames(1);
   }

   private void waitForMenu(int menuState) {
      // Also waits for settled, so the next tap is not lost during a transition.
      emu.waitFor("menu state " + menuState, () -> emu.get(GAME, "menuItems") != null
            && ((Number) emu.get(GAME, "menuState")).intValue() == menuState && play.settled());
   }

   /** First line of a one-entry text pak, as the game's own loader reads it. */
   private String firstLineAsLoaded(String path) {
      // The 0 argument is passed as the game's own text loading uses it; splitting on '\n' matches
      // the game's line split.
      byte[] bytes = (byte[]) emu.call("unnamed.GameUtils", "loadEncodedBytes", path, 0);
      return ((String[]) emu.call("unnamed.GameUtils", "splitLines", bytes, '\n'))[0];
   }
}
