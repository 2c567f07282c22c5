package harness;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Drives the real game (main.GameMIDlet) through its own screens to the places the job tests start
 * from, and reads and writes the game's objects. Sub-states are Game.stateIndex; screens are
 * Game.currentScreen (LogoScreen, TitleScreen, GameScene).
 */
public final class Play {
   public static final String GAME = "main.Game", SCENE = "main.GameScene", SHOP = "unnamed.SmsPurchaseScreen";
   /** Menu item codes of Game.updateMenu. */
   public static final int RESUME = 0, TO_TITLE = 1, EXIT = 2, NEW_GAME = 3, CONTINUE = 4, HELP = 5, ABOUT = 6;

   public final Emulator emu;

   private Play(Emulator emu) {
      this.emu = emu;
   }

   /** Starts the MIDlet and waits for the cover (TitleScreen, sub-state 0). */
   public static Play start() {
      Play play = new Play(Emulator.start("main.GameMIDlet"));
      play.waitFor("main.TitleScreen", 0);
      return play;
   }

   public void stop() {
      emu.stop();
   }

   public int state() {
      return ((Number) emu.get(GAME, "stateIndex")).intValue();
   }

   public String screen() {
      Object screen = emu.get(GAME, "currentScreen");
      return screen == null ? null : screen.getClass().getName();
   }

   /** True while nothing covers the screen: no loading screen, no transition, no screen switch due. */
   public boolean settled() {
      // nextState and pendingState below 0 mean no switch is due. The four reads are separate
      // while the game runs on.
      return !((Boolean) emu.get(GAME, "loading")) && ((Number) emu.get(GAME, "transitionPhase")).intValue() == 0
            && ((Number) emu.get(GAME, "nextState")).intValue() < 0 && ((Number) emu.get(GAME, "pendingState")).intValue() < 0;
   }

   /**
    * Waits until screenClass runs sub-state state and the screen has settled, then one more frame,
    * so that the sub-state's onEnter has run.
    */
   public void waitFor(final String screenClass, final int state) {
      emu.waitFor(screenClass + " in sub-state " + state, () -> screenClass.equals(screen()) && state() == state && settled());
      emu.waitFrames(1);
   }

   /** From the cover: a key opens the main menu band. */
   public void openMenu() {
      emu.tap(Emulator.FIRE);
      emu.waitFor("the menu band", () -> state() == 2 && ((Number) emu.get(GAME, "menuState")).intValue() == 0);
   }

   /** The item codes of the open menu's current list. */
   public byte[] menuItems() {
      byte[][] items = (byte[][]) emu.get(GAME, "menuItems");
      // The current list is the row of menuItems picked by cursorGroup.
      return items[((Number) emu.get(GAME, "cursorGroup")).intValue()];
   }

   public int menuItem() {
      return menuItems()[((Number) emu.get(GAME, "cursorItem")).intValue()];
   }

   /** Steps right through the open menu to the item with this code and confirms it with fire. */
   public void choose(int code) {
      for (int i = 0; menuItem() != code; i++) {
         // At most nine steps right are taken. An item further away, or missing, fails.
         if (i > 8) {
            throw new AssertionError("menu has no item " + code);
         }
         emu.tap(Emulator.RIGHT);
      }
      emu.tap(Emulator.FIRE);
   }

   /** From the cover to the story before stage 0 (no save yet). */
   public void newGame() {
      openMenu();
      choose(NEW_GAME);
      waitFor(SCENE, 4);
   }

   /** Waits for the story to type out, then fire starts play. */
   public void skipText() {
      final int state = state();
      emu.waitFor("the text to type out", () -> {
         String[] texts = (String[]) field(scene(), "texts");
         // lineScroll counts two per character, so typing has passed the end of the first text
         // once lineScroll >> 1 exceeds its length.
         return ((Number) field(scene(), "lineScroll")).intValue() >> 1 > texts[0].length();
      });
      emu.tap(Emulator.FIRE);
      // Waiting for the sub-state to change shows that fire was taken, not just sent.
      emu.waitFor("the text to end", () -> state() != state);
   }

   /** From the cover to play on stage 0; the story is let type out at once. */
   public void play() {
      newGame();
      // (length + 1) * 2 shifts back to length + 1, already past the end. A 40-character text gets
      // 82, and 82 >> 1 = 41 > 40.
      setField(scene(), "lineScroll", (((String[]) field(scene(), "texts"))[0].length() + 1) * 2);
      skipText();
      waitFor(SCENE, 1);
   }

   public Object scene() {
      return emu.get(GAME, "currentScreen");
   }

   public Object player() {
      return emu.get(SCENE, "player");
   }

   /** The sprites of Level group g. */
   public Object[] group(int g) {
      // The cast holds although Sprite comes from the MIDlet's loader, because any two-level array
      // of objects is an Object[][].
      return ((Object[][]) emu.get("unnamed.Level", "groups"))[g];
   }

   /** The first sprite of group g whose spriteType is type, or null. */
   public Object sprite(int g, int type) {
      // Groups are searched in order, so the first of several sprites of one type wins.
      for (Object s : group(g)) {
         if (((Number) field(s, "spriteType")).intValue() == type) {
            return s;
         }
      }
      return null;
   }

   /** Puts a sprite at a map position. */
   public static void moveTo(Object sprite, int x, int y) {
      setField(sprite, "posX", x);
      setField(sprite, "posY", y);
   }

   /** An instance field, or one element of it: field(o, "offsets", 1). */
   public static Object field(Object o, String name, int... index) {
      try {
         Object value = find(o.getClass(), name).get(o);
         for (int i : index) {
            // Array.get boxes primitive elements, so an index into a short[] yields a Short.
            value = Array.get(value, i);
         }
         return value;
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   public static int intField(Object o, String name, int... index) {
      Object value = field(o, name, index);
      // Booleans count as 1 and 0, so flags and numbers read alike.
      return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
   }

   /** Sets an instance field; the value is converted to the field's primitive type. */
   public static void setField(Object o, String name, Object value) {
      try {
         Field f = find(o.getClass(), name);
         Class<?> t = f.getType();
         if (value instanceof Number) {
            Number n = (Number) value;
            // A Number meant for a field of any type other than byte or short is passed as an
            // Integer. Non-numbers pass unchanged.
            value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue() : (Object) n.intValue();
         }
         f.set(o, value);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   private static Field find(Class<?> c, String name) {
      for (; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new IllegalArgumentException("no field " + name);
   }
}
