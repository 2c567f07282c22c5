/*
 * Runs a fixed-rate frame loop on a single full-screen canvas. update() snapshots the latched key
 * and pointer input, builds a new screen when one is queued, updates the current screen, then
 * repaints synchronously and sleeps out the rest of frameDelay. paint() letterboxes a view of at
 * most 208 by 220, then draws either the loading animation or the current screen and its widgets,
 * and overlays a screen transition whose progress it advances on each paint. Two slots of typed
 * arrays are serialized field by field to GameUtils records. A horizontal item menu is set up by
 * enterMenu and driven each frame by updateMenu and paintMenu.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtils;
import unnamed.MathUtil;
import unnamed.Sprite;

/**
 * Nearly all state is static and shared by the static methods; the constructor keeps the one
 * instance so startLoading can start a thread on it and repaint it.
 */
public final class Game extends Canvas implements Runnable, GameScreen {
   public static InputStream inputStream;
   public static DataInputStream dataStream;
   /**
    * Size of the drawn view; sizeChanged caps it at 208 by 220 and centres it using offsetX and
    * offsetY.
    */
   public static int viewWidth = 208;
   public static int viewHeight = 220;
   public static int offsetX;
   public static int offsetY;
   /**
    * Only ever grows, because sizeChanged takes the maximum of the old and new size.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Target frame time in milliseconds for both the main loop and the loading thread; reset to 70
    * on every screen switch.
    */
   public static int frameDelay = 70;
   private static boolean stopped = false;
   public static boolean paused = false;
   /**
    * Rows are image groups indexed like the Sprite tables; row 21 holds the loading images and is
    * the only row unloadImages keeps.
    */
   public static Image[][] images;
   /**
    * Per-slot field counts that define the record layout: slot 0 has one int and four bytes, slot
    * 1 has six shorts. They must match the array sizes in the static block, and loadData and
    * saveData walk them in the same order.
    */
   private static byte[] intCounts = new byte[]{1, 0};
   private static byte[] shortCounts = new byte[]{0, 6};
   private static byte[] byteCounts = new byte[]{4, 0};
   private static byte[] stringCounts = new byte[]{0, 0};
   private static int[][] intData;
   private static short[][] shortData;
   private static byte[][] byteData;
   private static String[][] stringData;
   /**
    * Bits written by the event callbacks. keyState is the live held set; the pressed and released
    * masks latch edges until the next snapshot in update().
    */
   private static int keyState = 0;
   private static int keyPressedMask = 0;
   private static int keyReleasedMask = 0;
   private static boolean dragging = false;
   private static int pointerX;
   private static int pointerY;
   /**
    * Per-frame copies of the latched masks, read by isHeld, isPressedNow and isReleasedNow.
    */
   private static int heldState = 0;
   private static int justPressedState = 0;
   private static int releasedState = 0;
   private static int lastPointerX;
   public static int lastPointerY;
   private static Game instance;
   private static GameScreen currentScreen = null;
   /**
    * Screen to build on the next loop pass, or -1 for none. It starts at 1, so the first pass
    * builds the logo screen.
    */
   private static int nextState = 1;
   /**
    * Sub-state that is handed to the current screen through stateIndex and onEnter, or -1 for
    * none.
    */
   private static int pendingState;
   static int stateIndex;
   public static boolean initialLoad = true;
   private static int alphaLevels;
   /**
    * Transition length in paint frames for each of the types 0 to 6.
    */
   private static final byte[] transitionDurations = new byte[]{8, 10, 10, 8, 8, 16, 16};
   /**
    * 0 means no transition, 2 means the view is being covered and 1 means it is being uncovered;
    * paint moves phase 2 to phase 1 once the view is fully covered.
    */
   private static int transitionPhase = 0;
   /**
    * -1 turns transitions off. The -2 set in the static block makes randomTransition true.
    */
   private static int transitionType = -2;
   private static boolean randomTransition;
   private static byte transitionLength;
   private static byte transitionProgress;
   private static byte transitionStep;
   private static int transitionColor;
   private static boolean loading;
   private static int loadProgress;
   /**
    * Frame index for the loading animation, held at 24 while waiting for progress.
    */
   private int loadFrame;
   // menu entries that open a submenu, indexed by the submenu they open
   private static byte[] submenuEntries;
   public static byte[][] menuItems;
   /**
    * Root item group chosen by enterMenu.
    */
   private static byte menuIndex;
   private static Sprite loadingAnim;
   private static String[] menuTexts;
   public static String aboutText;
   private static MenuPanel menuView;
   /**
    * Group (row of menuItems) currently shown, and the cursor position within it.
    */
   private static byte cursorGroup;
   private static byte cursorItem;
   private static byte cursorPrevItem;
   private static byte cursorSub;
   /**
    * 0 is the item selector, 1 and 2 are text panels and 3 is the opening slide, as handled by
    * updateMenu and paintMenu.
    */
   public static byte menuState;
   /**
    * Applied at the start of the next updateMenu, which rebuilds the panel and widgets; -1 means
    * none.
    */
   private static byte pendingMenuState;
   /**
    * Set when a menu item changes slot 0, so that leaving the menu saves it.
    */
   private static boolean menuDirty;
   private static TextLabel[] widgets;
   private static boolean showWidgets;
   private static int centerX;
   private static int menuBaseY;
   private static int slideOffset;
   private static int fadeCounter;
   private static int fadeStartAlpha;
   private static int fadeEndAlpha;
   /**
    * Horizontal distance from centerX to the tap areas for the left and right steps; it oscillates
    * around 50.
    */
   private static int textOffset;
   /**
    * Each row holds a type, a remaining frame count, and drawing arguments at indices 2 to 6.
    */
   private static int[][] effects;

   /**
    * Resets one slot to zeros and empty strings, then writes that slot's defaults. For slot 1 it
    * also saves at once.
    */
   private static void initData(int slot) {
      int i;
      for(i = 0; i < intCounts[slot]; ++i) {
         intData[slot][i] = 0;
      }

      for(i = 0; i < shortCounts[slot]; ++i) {
         shortData[slot][i] = 0;
      }

      for(i = 0; i < byteCounts[slot]; ++i) {
         byteData[slot][i] = 0;
      }

      for(i = 0; i < stringCounts[slot]; ++i) {
         stringData[slot][i] = "";
      }

      switch (slot) {
         case 0:
            // Slot 0 defaults: byte 0 is 2, byte 1 is 1 and byte 3 is 1. Byte 2 stays 0, and that
            // byte picks the record used for slot 1.
            setByteValue(0, 2);
            setByteValue(1, 1);
            byteData[0][3] = 1;
            break;
         case 1:
            // Short 0 at -1 makes setMenuItems leave item 4 off root menu 0.
            setShort(0, -1);
            setShort(1, 0);
            setShort(2, 100);
            setShort(3, 0);
            saveData(1);
      }

   }

   /**
    * Fills one slot from its record, reading ints, shorts, bytes and strings in the order saveData
    * writes them. It returns false if the record is missing or runs out early; in that case,
    * fields read before the failure keep their new values.
    */
   public static boolean loadData(int slot) {
      // slot 1 is stored in a record chosen by byteData[0][2]
      int recordId = slot;
      if (slot == 1) {
         // The record depends on byteData[0][2], so slot 0 has to be loaded first, as
         // loadResources does.
         recordId = slot + GameUtils.sign(byteData[0][2], 0, 0);
      }

      byte[] record;
      if ((record = GameUtils.loadRecord(recordId)) == null) {
         return false;
      } else {
         try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));

            int i;
            for(i = 0; i < intCounts[slot]; ++i) {
               intData[slot][i] = stream.readInt();
            }

            for(i = 0; i < shortCounts[slot]; ++i) {
               shortData[slot][i] = stream.readShort();
            }

            for(i = 0; i < byteCounts[slot]; ++i) {
               byteData[slot][i] = stream.readByte();
            }

            for(i = 0; i < stringCounts[slot]; ++i) {
               stringData[slot][i] = stream.readUTF();
            }

            stream.close();
            return true;
         } catch (IOException ex) {
            return false;
         }
      }
   }

   /**
    * Writes one slot to its record in field order: ints, shorts, bytes, strings. An IOException
    * skips the write without reporting it.
    */
   public static void saveData(int slot) {
      int recordId = slot;
      if (slot == 1) {
         recordId = slot + GameUtils.sign(byteData[0][2], 0, 0);
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);

      try {
         int i;
         for(i = 0; i < intCounts[slot]; ++i) {
            stream.writeInt(intData[slot][i]);
         }

         for(i = 0; i < shortCounts[slot]; ++i) {
            stream.writeShort(shortData[slot][i]);
         }

         for(i = 0; i < byteCounts[slot]; ++i) {
            stream.writeByte(byteData[slot][i]);
         }

         for(i = 0; i < stringCounts[slot]; ++i) {
            stream.writeUTF(stringData[slot][i]);
         }

         // Closing flushes the data stream before the bytes are taken.
         stream.close();
         byte[] record = bytes.toByteArray();
         bytes.close();
         GameUtils.saveRecord(recordId, record);
      } catch (IOException ex) {
         return;
      }
   }

   private static void setByteValue(int index, int value) {
      byteData[0][index] = (byte)value;
   }

   public static short getShort(int index) {
      return shortData[1][index];
   }

   public static void setShort(int index, int value) {
      // The cast keeps only the low 16 bits, so 70000 is stored as 4464.
      shortData[1][index] = (short)value;
   }

   /**
    * Maps a key code to input bits. Digit keys use bits 0 to 9, pound and star use bits 10 and 11,
    * and the other listed codes use bit 12 and up. Code -8 sets two bits, 26 and 21. An unlisted
    * code gives Integer.MIN_VALUE, the sign bit, so it still sets and clears a bit of its own.
    */
   private static final int keyToMask(int keyCode) {
      switch (keyCode) {
         case -50:
            return 4194304;
         case -31:
            return 67108864;
         case -30:
         case -9:
            return 33554432;
         case -23:
         case 23:
            return 8388608;
         case -22:
         case -7:
         case 22:
            return 131072;
         case -21:
         case 21:
            return 65536;
         case -20:
         case 20:
            return 262144;
         case -12:
            return 16777216;
         case -11:
            return 1048576;
         case -10:
         case 10:
            return 524288;
         case -8:
            return 69206016;
         case -6:
         case 6:
            return 8192;
         case -5:
         case -4:
         case 5:
            return 32768;
         case -3:
         case -2:
         case 2:
            return 16384;
         case -1:
         case 1:
            return 4096;
         case KEY_POUND:
            return 1024;
         case KEY_STAR:
            return 2048;
         case KEY_NUM0:
            return 1;
         case KEY_NUM1:
            return 2;
         case KEY_NUM2:
            return 4;
         case KEY_NUM3:
            return 8;
         case KEY_NUM4:
            return 16;
         case KEY_NUM5:
            return 32;
         case KEY_NUM6:
            return 64;
         case KEY_NUM7:
            return 128;
         case KEY_NUM8:
            return 256;
         case KEY_NUM9:
            return 512;
         default:
            return Integer.MIN_VALUE;
      }
   }

   protected final synchronized void keyPressed(int keyCode) {
      int mask;
      // Sets both the latched press bit and the live held bit. The lock is shared with the
      // snapshot in update().
      keyPressedMask |= mask = keyToMask(keyCode);
      keyState |= mask;
   }

   protected final synchronized void keyReleased(int keyCode) {
      int mask;
      // Latches the release and clears the held bit, so a press and a release inside one frame
      // still show up as both pressed and released.
      keyReleasedMask |= mask = keyToMask(keyCode);
      keyState &= ~mask;
   }

   protected final synchronized void pointerPressed(int x, int y) {
      // The pointer uses bit 27 (134217728) in the same masks as the keys.
      keyPressedMask |= 134217728;
      keyState |= 134217728;
      dragging = false;
      pointerX = x;
      pointerY = y;
   }

   protected final synchronized void pointerReleased(int x, int y) {
      keyReleasedMask |= 134217728;
      // -134217729 equals ~134217728, so only the pointer bit is cleared.
      keyState &= -134217729;
      dragging = false;
      pointerX = x;
      pointerY = y;
   }

   /**
    * Records only the position; no mask bit changes while dragging.
    */
   protected final void pointerDragged(int x, int y) {
      dragging = true;
      pointerX = x;
      pointerY = y;
   }

   public static final void clearInput() {
      // Zeroes both the latched masks and the snapshots, so a press made before the call is never
      // reported.
      keyReleasedMask = keyState = keyPressedMask = 0;
      dragging = false;
      heldState = justPressedState = 0;
      releasedState = 0;
   }

   public static final boolean isPressedNow(int mask) {
      return (justPressedState & mask) != 0;
   }

   public static final boolean isReleasedNow(int mask) {
      return (releasedState & mask) != 0;
   }

   public static final boolean isHeld(int mask) {
      return (heldState & mask) != 0;
   }

   public static final boolean isActive(int mask) {
      // True for a press this frame or a key still held.
      return ((justPressedState | heldState) & mask) != 0;
   }

   // true when the pointer was just pressed inside the given rectangle
   private static boolean checkRegion(int x, int y, int width, int height) {
      return isPressedNow(134217728) && GameUtils.isInRect(lastPointerX, lastPointerY, x, y, width, height);
   }

   private static void setPaused(boolean pause) {
      if (paused != pause) {
         // On resume, releasedState is set to -1 after the clear, which makes isReleasedNow true
         // for any mask until the value is next overwritten.
         if (!pause) {
            clearInput();
            releasedState = -1;
         }

         paused = pause;
      }
   }

   public static final void fillBackground(Graphics graphics, int color) {
      graphics.setColor(color);
      // Fills only the view rectangle, not the letterbox margins.
      graphics.fillRect(offsetX, offsetY, viewWidth, viewHeight);
   }

   public Game() {
      instance = this;
   }

   public final void onEnter() {
   }

   /**
    * The body runs only while initialLoad is set. update() clears that flag after the first
    * non-logo screen, so the body runs once. It loads the loading sprite into group 21 and starts
    * the loading thread, then loads or creates both slots, raising the load target between steps.
    */
   private static void loadResources() {
      if (initialLoad) {
         Sprite.frameParts = new short[25][][];
         Sprite.frameBounds = new byte[25][];
         Sprite.animFrames = new byte[25][][];
         Sprite.frameCounts = new short[25][];
         Sprite.loadSpriteData("/sprite/load.bin", 21);
         short imageCount = GameUtils.loadResourceBank("/sprite/load.pak");
         // Every group row is sized by the image count of the loading bank.
         images = new Image[25][imageCount];

         for(int i = 0; i < imageCount; ++i) {
            images[21][i] = GameUtils.loadImage(i);
         }

         GameUtils.clearResources();
         startLoading();
         // Each increase moves the target that the loading thread's progress approaches.
         GameUtils.loadTarget += 2;
         if (!loadData(0)) {
            initData(0);
         }

         // counts program starts
         ++intData[0][0];
         saveData(0);
         GameUtils.loadTarget += 2;
         if (!loadData(1)) {
            initData(1);
            saveData(1);
         }

      }
   }

   protected final synchronized void sizeChanged(int width, int height) {
      // Example: a 240 by 320 screen gives a 208 by 220 view at offset 16, 50.
      screenWidth = Math.max(screenWidth, width);
      screenHeight = Math.max(screenHeight, height);
      viewWidth = Math.min(screenWidth, 208);
      viewHeight = Math.min(screenHeight, 220);
      offsetX = screenWidth - viewWidth >> 1;
      offsetY = screenHeight - viewHeight >> 1;
   }

   /**
    * Runs the main loop on the calling thread until stopped is set or an exception escapes. Each
    * pass reads input, switches screens if asked, updates the screen, paints and sleeps.
    */
   public final void update() {
      Display.getDisplay(GameUtils.midlet).setCurrent(this);
      this.setFullScreenMode(true);
      this.setFullScreenMode(true);
      alphaLevels = Display.getDisplay(GameUtils.midlet).numAlphaLevels();
      (new StringBuffer()).append("numAlphaLevels:").append(alphaLevels).toString();
      this.sizeChanged(this.getWidth(), this.getHeight());

      try {
         while(true) {
            if (stopped) {
               return;
            }

            long frameStart = System.currentTimeMillis();
            // Input is thrown away during a transition or while loading, so presses made then are
            // lost rather than queued.
            if (transitionPhase != 0 || loading) {
               clearInput();
            } else {
               // Snapshot of the latched masks for this frame. The event callbacks keep writing
               // the latched fields, and the press and release masks are cleared here so each
               // press is seen in one frame only; the lock keeps a press from landing between
               // the snapshot and the clear.
               synchronized (this) {
                  justPressedState = keyPressedMask;
                  heldState = keyState;
                  releasedState = keyReleasedMask;
                  lastPointerX = pointerX;
                  lastPointerY = pointerY;
                  keyReleasedMask = keyPressedMask = 0;
               }
            }

            // Screens are built and updated only when the view is not being covered and nothing is
            // loading. A requested screen is therefore built behind a fully covered view, once
            // paint has moved phase 2 to phase 1.
            if (transitionPhase != 2 && !loading) {
               if (nextState >= 0) {
                  clearMenu();
                  currentScreen = null;
                  GameUtils.setFontSize(Font.SIZE_SMALL);
                  frameDelay = 70;
                  // Every state other than the logo screen calls loadResources, which acts only on
                  // its first call.
                  if (nextState != 1) {
                     loadResources();
                  }

                  // Stays -1 unless a pending sub-state is applied just below.
                  stateIndex = -1;
                  switch (nextState) {
                     case 1:
                        currentScreen = new LogoScreen();
                        break;
                     case 2:
                        // Frees every image group except the loading images before the title
                        // screen is built.
                        unloadImages();
                        currentScreen = new TitleScreen();
                        break;
                     case 6:
                        currentScreen = new GameScene();
                        break;
                     case 10:
                        break;
                     // An unlisted state ends the loop. stopped stays true, so any later call
                     // returns at once.
                     default:
                        stopped = true;
                        startTransition(2);
                        return;
                  }

                  if (nextState != 1) {
                     initialLoad = false;
                  }

                  nextState = -1;
               }

               // The sub-state is applied before the update, so onEnter and update see the new
               // stateIndex.
               if (pendingState >= 0) {
                  stateIndex = pendingState;
                  pendingState = -1;
                  currentScreen.onEnter();
               }

               currentScreen.update();
            }

            this.repaint();
            // serviceRepaints returns only after the pending paint has run, so drawing is finished
            // before the frame is timed.
            this.serviceRepaints();
            ++GameUtils.frameCount;
            long elapsed;
            // Example: with frameDelay 70 and a 25 ms pass, the thread sleeps 45 ms; a pass longer
            // than 70 ms only yields.
            if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
               Thread.sleep(frameDelay - elapsed);
            } else {
               Thread.yield();
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   // picks a random transition type unless a fixed one is set; type 3 is never used here
   private static final void startTransition(int phase) {
      // With transitionType -1 the phase stays 0, so update() switches screens on its next pass
      // with no cover.
      if (transitionType == -1) {
         transitionPhase = 0;
      } else {
         // Phase 2 begins covering and phase 1 begins uncovering; progress restarts at 0 for both.
         transitionPhase = phase;
         transitionProgress = 0;
         boolean chosen;
         // When randomTransition is set, a fresh random type is drawn on every call; otherwise the
         // current type is reused.
         if (randomTransition) {
            chosen = false;
         } else {
            chosen = true;
         }

         // Repeats until a type other than 3 is set; if type 3 comes up it draws again at random.
         while(true) {
            if (chosen) {
               if (transitionType != 3) {
                  transitionLength = transitionDurations[transitionType];
                  return;
               }

               chosen = false;
               continue;
            }

            transitionType = GameUtils.randomRange(0, 6);
            chosen = true;
         }
      }
   }

   public static final void goToState(int state) {
      // Shorthand for requestState with sub-state 0.
      requestState(state, 0);
   }

   public static final void requestState(int state, int subState) {
      // Queues a new screen and sub-state and starts covering. update() builds them once the cover
      // is complete.
      nextState = state;
      pendingState = subState;
      startTransition(2);
   }

   public static final void queueState(int subState) {
      // Sets the sub-state with no transition; it is applied on the next pass that is not covering
      // or loading.
      pendingState = subState;
   }

   public static final void goToStateNow(int subState) {
      // Keeps the current screen and changes only its sub-state behind a covering transition.
      pendingState = subState;
      startTransition(2);
   }

   /**
    * Creates the loading sprite at screen centre, zeroes progress and target, sets loading and
    * starts a thread running run(). The synchronous repaint shows the first loading frame before
    * the caller continues.
    */
   private static void startLoading() {
      loadingAnim = Sprite.create(21, screenWidth >> 1, screenHeight >> 1, (byte)2);
      GameUtils.loadTarget = 0;
      loadProgress = 0;
      loading = true;
      (new Thread(instance)).start();
      instance.repaint();
      instance.serviceRepaints();
   }

   public static void beginLoad() {
      startLoading();
      // startLoading has just zeroed the target, so the steps below set it to 2, 12, 32, 52, 67,
      // 77 and 87, and finally to 92.
      int target = GameUtils.loadTarget + 2;
      target += 10;
      target += 20;
      target += 20;
      target += 15;
      target += 10;
      target += 10;
      GameUtils.loadTarget = target + 5;
   }

   /**
    * Loading-thread body. Loading ends only when paint sees loadProgress at 100 or more, which
    * needs GameUtils.loadTarget raised to at least 100.
    */
   public final void run() {
      long frameStart = System.currentTimeMillis();

      while(loading) {
         int step;
         // Each tick moves loadProgress a quarter of the remaining distance to the target in
         // GameUtils.loadTarget, at least 1 and never past it. Toward a target of 92 from 0 the
         // steps are 23, 17, 13 and so on.
         if ((step = Math.max(1, GameUtils.loadTarget - loadProgress >> 2)) + loadProgress > GameUtils.loadTarget) {
            step = GameUtils.loadTarget - loadProgress;
         }

         loadProgress += step;
         this.repaint();
         this.serviceRepaints();

         try {
            long elapsed = System.currentTimeMillis() - frameStart;
            // Sleeps at least 1 ms, so the thread always gives up the processor.
            Thread.sleep(Math.max(1L, frameDelay - elapsed));
         } catch (InterruptedException ex) {
         }

         frameStart = System.currentTimeMillis();
      }

   }

   /**
    * Paints black letterbox bars, then clips to the view. While loading it draws only the loading
    * screen. Otherwise it draws the screen, then the widgets, then any transition overlay, and
    * advances the transition by transitionStep per paint.
    */
   public final void paint(Graphics graphics) {
      try {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(-16777216);
         // Matches offsetY once sizeChanged has run. For a 240 by 320 screen, the bars above and
         // below are each 50 pixels high.
         int marginY = screenHeight - viewHeight >> 1;
         if (viewHeight < screenHeight) {
            graphics.fillRect(0, 0, screenWidth, marginY);
            graphics.fillRect(0, viewHeight + marginY, screenWidth, screenHeight - viewHeight - marginY);
         }

         if (viewWidth < screenWidth) {
            int marginX = screenWidth - viewWidth >> 1;
            graphics.fillRect(0, marginY, marginX, viewHeight);
            graphics.fillRect(marginX + viewWidth, marginY, screenWidth - viewWidth - marginX, viewHeight);
         }

         graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
         if (loading) {
            fillBackground(graphics, -16777216);
            if (this.loadFrame > 24) {
               this.loadFrame = 24;
            }

            loadingAnim.setAnimation(0, this.loadFrame);
            loadingAnim.draw(graphics);
            graphics.setColor(65280);
            // at the bottom of the view, which the clip above keeps to
            graphics.drawString("加载中...", screenWidth >> 1, offsetY + viewHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
            ++this.loadFrame;
            // The && keeps advanceFrame from being called until progress reaches 100; loading ends
            // only when advanceFrame then returns true.
            if (loadProgress >= 100 && loadingAnim.advanceFrame()) {
               this.loadFrame = 0;
               loading = false;
            }

            return;
         }

         if (currentScreen != null) {
            currentScreen.render(graphics);
         }

         if (showWidgets) {
            // Drawn from last to first, so the first widget ends up on top.
            for(int i = widgets.length - 1; i >= 0; --i) {
               widgets[i].render(graphics);
            }
         }

         if (transitionPhase == 0) {
            return;
         }

         int amount;
         switch (transitionType) {
            case 0:
               // Type 0 grows or shrinks a square in each 16-pixel cell. Covering at progress 4 of
               // 8 gives amount 8, so each square is inset 4 pixels in its cell.
               amount = 16 * (transitionPhase == 2 ? transitionProgress : transitionLength - transitionProgress) / transitionLength;

               // Loops run up to and including viewHeight / 16, so partly visible cells at the
               // edge are also covered.
               for(int row = viewHeight / 16; row >= 0; --row) {
                  for(int col = viewWidth / 16; col >= 0; --col) {
                     GameUtils.fillRect(graphics, offsetX + (col << 4) + (16 - amount) / 2, offsetY + (row << 4) + (16 - amount) / 2, amount, amount, transitionColor);
                  }
               }
               break;
            case 1:
               // Type 1 closes bars from the top and bottom. At full progress each bar is
               // (viewHeight + 1) / 2 high, for example 110 for a 220 view, so together they fill
               // it.
               amount = (viewHeight + 1) * (transitionPhase == 2 ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
               GameUtils.fillRect(graphics, offsetX, offsetY, viewWidth, amount, transitionColor);
               GameUtils.fillRect(graphics, offsetX, offsetY + viewHeight - amount, viewWidth, amount, transitionColor);
               break;
            case 2:
               amount = (viewWidth + 1) * (transitionPhase == 2 ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
               GameUtils.fillRect(graphics, offsetX, offsetY, amount, viewHeight, transitionColor);
               GameUtils.fillRect(graphics, offsetX + viewWidth - amount, offsetY, amount, viewHeight, transitionColor);
               break;
            case 3:
               GameUtils.fillRect(graphics, offsetX, offsetY, viewWidth, viewHeight, ((255 * (transitionPhase == 2 ? transitionProgress : transitionLength - transitionProgress)) / transitionLength << 24) | transitionColor & 16777215);
               break;
            case 4:
               int arcWidth;
               int arcHeight;
               if (transitionPhase == 1) {
                  // At full size the ellipse is 1.5 times the view in each direction, which is
                  // past the square root of 2 needed to reach the view's corners.
                  arcWidth = viewWidth * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
                  arcHeight = viewHeight * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
               } else {
                  arcWidth = viewWidth * 3 * transitionProgress / (transitionLength << 1);
                  arcHeight = viewHeight * 3 * transitionProgress / (transitionLength << 1);
               }

               graphics.setColor(transitionColor);
               graphics.fillArc(offsetX + (viewWidth - arcWidth >> 1), offsetY + (viewHeight - arcHeight >> 1), arcWidth, arcHeight, 0, 360);
               break;
            case 5:
               // Rows are viewHeight / 10 pixels high, with one extra row when that leaves a
               // remainder: 220 gives 10 rows of 22, and 215 gives 11 rows of 21.
               int rowCount = 10;
               if ((amount = viewHeight / 10) * 10 < viewHeight) {
                  ++rowCount;
               }

               for(int row = 0; row <= rowCount; ++row) {
                  // Each row starts one progress step after the row above it, and the fill spreads
                  // over transitionLength - rowCount steps; with length 16 and 10 rows, that is 6
                  // steps.
                  int filled = amount * (transitionProgress - row) / (transitionLength - rowCount);
                  if (transitionPhase == 1) {
                     GameUtils.fillRect(graphics, offsetX, offsetY + filled + row * amount, viewWidth, amount - filled, transitionColor);
                  } else {
                     GameUtils.fillRect(graphics, offsetX, offsetY + row * amount, viewWidth, filled, transitionColor);
                  }
               }
               break;
            case 6:
               int colCount = 10;
               if ((amount = viewWidth / 10) * 10 < viewWidth) {
                  ++colCount;
               }

               for(int col = 0; col <= colCount; ++col) {
                  // Same scheme as type 5, applied to columns across the width.
                  int filled = amount * (transitionProgress - col) / (transitionLength - colCount);
                  if (transitionPhase == 1) {
                     GameUtils.fillRect(graphics, offsetX + filled + col * amount, offsetY, amount - filled, viewHeight, transitionColor);
                  } else {
                     GameUtils.fillRect(graphics, offsetX + col * amount, offsetY, filled, viewHeight, transitionColor);
                  }
               }
               break;
            default:
               // An unknown type ends the transition at once.
               transitionPhase = 0;
         }

         // At full progress a covering transition restarts as phase 1, which draws a new random
         // type when randomTransition is set; an uncovering transition ends.
         if (transitionProgress >= transitionLength) {
            if (transitionPhase == 2) {
               startTransition(1);
            } else {
               transitionPhase = 0;
            }
         } else if ((transitionProgress += transitionStep) > transitionLength) {
            transitionProgress = transitionLength;
         }
      } catch (Exception ex) {
      }
   }

   public final void render(Graphics graphics) {
   }

   public final void hideNotify() {
      setPaused(true);
   }

   public final void showNotify() {
      setPaused(false);
      clearInput();
   }

   /**
    * Sets up the item menu for root group menu and loads its texts. When toProgress exceeds
    * fromProgress it also feeds the loading bar, starting the loading thread if fromProgress is 0.
    * From 0 to 100 the target grows by 5, then 30, then 30, and is finally set to 100.
    */
   public static void enterMenu(int menu, int fromProgress, int toProgress) {
      int progressRange;
      boolean trackProgress;
      if (trackProgress = (progressRange = toProgress - fromProgress) > 0) {
         if (fromProgress == 0) {
            startLoading();
         }

         GameUtils.loadTarget += progressRange * 5 / 100;
      }

      centerX = offsetX + (viewWidth >> 1);
      menuBaseY = offsetY + viewHeight - 45;
      // Starts in state 3, the opening slide, which updateMenu turns into state 0 once the slide
      // is wide enough.
      menuState = 3;
      pendingMenuState = 3;
      slideOffset = 0;
      cursorGroup = menuIndex = (byte)menu;
      cursorItem = 0;
      cursorPrevItem = menuIndex;
      cursorSub = 0;
      if (trackProgress) {
         GameUtils.loadTarget += progressRange * 30 / 100;
      }

      GameUtils.loadResourceBank("/menu.pak");
      // Item codes index this line array directly, and so do the widget labels at 14 and 15.
      menuTexts = GameUtils.splitLines(GameUtils.getResource(1), '\n');
      GameUtils.clearResources();
      if (trackProgress) {
         GameUtils.loadTarget += progressRange * 30 / 100;
      }

      // One row per entry of submenuEntries. Rows never filled stay null, which both submenu
      // searches check.
      menuItems = new byte[submenuEntries.length][];
      setMenuItems();
      if (trackProgress) {
         GameUtils.loadTarget = toProgress;
      }

   }

   public static void unloadImages() {
      // Drops every image group except 21, which holds the loading images.
      for(int i = 0; i < images.length; ++i) {
         if (i != 21) {
            images[i] = null;
         }
      }

   }

   public static void clearMenu() {
      // Called on every screen switch, so each screen starts with no menu and no widgets.
      menuTexts = null;
      menuItems = null;
      widgets = new TextLabel[0];
   }

   /**
    * Fills only the row of the current root group. Group 0 gets a leading item 4 when getShort(0)
    * is 0 or more, group 2 gets a fixed row, and any other group is left null.
    */
   private static void setMenuItems() {
      switch (menuIndex) {
         case 0:
            if (getShort(0) < 0) {
               menuItems[0] = new byte[]{3, 5, 6, 2};
            } else {
               menuItems[0] = new byte[]{4, 3, 5, 6, 2};
            }
         default:
            break;
         case 2:
            menuItems[2] = new byte[]{0, 1, 5, 6};
      }

   }

   /**
    * Adds a right-anchored confirm label when withConfirm is set, and always adds a left-anchored
    * back label, at the bottom corners of the view inset by 1 pixel. Both are given the width of
    * text 14 plus 2.
    */
   private static final void addMenuWidgets(boolean withConfirm, boolean withBack) {
      GameUtils.setFontSize(Font.SIZE_SMALL);
      int width = GameUtils.getStringWidth(menuTexts[14]) + 2;
      int height = GameUtils.fontHeight + 2;
      int areaX = offsetX + 1;
      int areaY = offsetY + 1;
      int areaWidth = viewWidth - 2;
      int areaHeight = viewHeight - 2;
      if (withConfirm) {
         addWidget(new TextLabel(TextLabel.ANCHOR_RIGHT, menuTexts[14]), width, height, areaX, areaY, areaWidth, areaHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }

      addWidget(new TextLabel(TextLabel.ANCHOR_LEFT, menuTexts[15]), width, height, areaX, areaY, areaWidth, areaHeight, Graphics.BOTTOM | Graphics.LEFT);
   }

   private static void addWidget(TextLabel label, int width, int height, int areaX, int areaY, int areaWidth, int areaHeight, int anchor) {
      // Sizes and places the label inside the area, then grows widgets by one slot at the end and
      // stores the label there.
      label.setSize(width, height);
      label.layout(areaX, areaY, areaWidth, areaHeight, anchor);
      int index = widgets.length;
      widgets = TextLabel.insertSlot(widgets, index, 1);
      widgets[index] = label;
   }

   public static final void clearWidgets() {
      widgets = new TextLabel[0];
   }

   /**
    * The width and height given to setSize also serve as the hit area.
    */
   public static final boolean hasWidgetAction(int kind) {
      // True when a widget of this kind was tapped this frame, using the pointer position from the
      // frame snapshot.
      for(int i = widgets.length - 1; i >= 0; --i) {
         TextLabel widget = widgets[i];
         if (widget.kind == kind && checkRegion(widget.x, widget.y, widget.width, widget.height)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Called once per frame. It applies any pending menu state, then handles input for the current
    * state. It returns -1 for no choice, -2 when back is pressed at the root group, or otherwise
    * the code of the item confirmed.
    */
   public static int updateMenu() {
      if (pendingMenuState >= 0) {
         menuState = pendingMenuState;
         pendingMenuState = -1;
         // Switching state drops the old panel and widgets before the new ones are built.
         menuView = null;
         widgets = new TextLabel[0];
         switch (menuState) {
            case 0:
               addMenuWidgets(true, true);
               break;
            case 1:
               addMenuWidgets(false, true);
               // The panel height leaves room for the widget row. widgets[0] is the back label
               // here, since no confirm label was added.
               menuView = new MenuPanel(0, viewWidth, viewHeight - 1 - widgets[0].height, -1, -16777216, 0, 0);
               menuView.setText(GameUtils.decodeUtf8(GameUtils.loadEncodedBytes("/menu.pak", 0)));
               break;
            case 2:
               addMenuWidgets(false, true);
               menuView = new MenuPanel(2, viewWidth - 20, viewHeight - 1 - widgets[0].height, -1, -16777216, 0, 0);
               if (aboutText == null) {
                  aboutText = "关于信息";
               }

               menuView.setText(aboutText);
               menuView.style = 3;
               break;
            case 3:
               addMenuWidgets(true, true);
         }
      }

      byte result = -1;
      switch (menuState) {
         case 0:
            byte previousItem = cursorItem;
            // Oscillates with frameCount, so the tap areas for the steps move with the frame
            // count.
            textOffset = 50 + (MathUtil.sin(GameUtils.frameCount << 10) >> 4);
            // The else branch below runs on key bit 16, on the back widget, or on a confirm of
            // item code 0, so confirming code 0 behaves like back.
            if (!isPressedNow(65536) && !hasWidgetAction(TextLabel.ANCHOR_LEFT) && (menuItems[cursorGroup][cursorItem] != 0 || !isPressedNow(393248) && !hasWidgetAction(TextLabel.ANCHOR_RIGHT))) {
               if (isPressedNow(393248) || hasWidgetAction(TextLabel.ANCHOR_RIGHT)) {
                  boolean opened = false;

                  // Confirm opens a submenu when the item equals a group's code in submenuEntries
                  // and that group's row exists.
                  for(byte group = 0; group < submenuEntries.length; ++group) {
                     if (menuItems[cursorGroup][cursorItem] == submenuEntries[group] && menuItems[group] != null) {
                        cursorGroup = group;
                        cursorItem = 0;
                        opened = true;
                        break;
                     }
                  }

                  if (!opened) {
                     byte item = menuItems[cursorGroup][cursorItem];
                     result = item;
                     switch (item) {
                        case 2:
                           requestState(0, 0);
                           break;
                        case 3:
                        case 4:
                        case 7:
                        default:
                           break;
                        case 5:
                           startTransition(2);
                           pendingMenuState = 1;
                           break;
                        case 6:
                           startTransition(2);
                           pendingMenuState = 2;
                           break;
                        case 8:
                           // Items 8 to 11 leave byteData[0][0] at 1, 2, 3 and 0; in case 8 the
                           // second call overwrites the first.
                           setByteValue(0, 2);
                           setByteValue(0, 1);
                           menuDirty = true;
                           setMenuItems();
                           break;
                        case 9:
                           setByteValue(0, 2);
                           menuDirty = true;
                           setMenuItems();
                           break;
                        case 10:
                           setByteValue(0, 3);
                           menuDirty = true;
                           setMenuItems();
                           break;
                        case 11:
                           setByteValue(0, 0);
                           menuDirty = true;
                           setMenuItems();
                           break;
                        case 12:
                        case 13:
                           // 13 - item gives 1 for item 12 and 0 for item 13.
                           setByteValue(1, 13 - item);
                           menuDirty = true;
                           setMenuItems();
                     }
                  }
               } else if (isPressedNow(32832) || checkRegion(centerX + textOffset - 5, menuBaseY - 5, 10, 10)) {
                  // Moves forward; the index is wrapped below.
                  ++cursorItem;
               } else if (isPressedNow(16400) || checkRegion(centerX - textOffset - 5, menuBaseY - 5, 10, 10)) {
                  // Adding length - 1 and wrapping below steps back by one: from item 0 of 5, the
                  // cursor becomes 4.
                  cursorItem += menuItems[cursorGroup].length - 1;
               }
            } else {
               // Back saves slot 0 only when a setting changed.
               if (menuDirty) {
                  menuDirty = false;
                  saveData(0);
               }

               if (cursorGroup != menuIndex) {
                  // return to the entry that opened the current submenu
                  searchParent:
                  for(byte group = 0; group < menuItems.length; ++group) {
                     if (menuItems[group] != null) {
                        for(byte item = 0; item < menuItems[group].length; ++item) {
                           if (menuItems[group][item] == submenuEntries[cursorGroup]) {
                              cursorGroup = group;
                              cursorItem = item;
                              break searchParent;
                           }
                        }
                     }
                  }
               } else {
                  result = -2;
               }
            }

            if (previousItem != cursorItem) {
               // Wraps only after a move: index 5 in a row of 5 becomes 0.
               cursorItem = (byte)(cursorItem % menuItems[cursorGroup].length);
            }
            break;
         case 1:
         case 2:
            menuView.update();
            if (isPressedNow(65536) || hasWidgetAction(TextLabel.ANCHOR_LEFT)) {
               startTransition(2);
               pendingMenuState = 0;
            }
            break;
         case 3:
            // The band grows by 3 per frame, reaching 9 after three frames, and then the selector
            // appears.
            if (slideOffset >= 9) {
               menuState = 0;
            } else {
               slideOffset += 3;
            }
         case 4:
      }

      return result;
   }

   /**
    * Draws the current item's text centred on a black band 18 pixels high. States 1 and 2 draw the
    * panel over the whole view. State 3 draws the opening band, 2 * slideOffset high.
    */
   public static void paintMenu(Graphics graphics) {
      switch (menuState) {
         case 0:
            GameUtils.fillRect(graphics, 0, menuBaseY - 9, screenWidth, 18, -16777216);
            GameUtils.drawOutlinedText(graphics, menuTexts[menuItems[cursorGroup][cursorItem]], -65536, -1, centerX, menuBaseY, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 1:
         case 2:
            GameUtils.fillRect(graphics, offsetX, offsetY, viewWidth, viewHeight, -16777216);
            menuView.draw(graphics, offsetX, offsetY);
            break;
         case 3:
            GameUtils.fillRect(graphics, 0, menuBaseY - slideOffset, screenWidth, slideOffset << 1, -16777216);
         case 4:
      }

   }

   /**
    * Draws and ages each effect. A row is removed on the pass after its count reaches 0, and
    * walking backwards keeps the indices valid across removals. Type 0 draws a straight line, type
    * 1 a jittered one, and type 2 nothing.
    */
   public static void paintEffects(Graphics graphics) {
      for(int i = effects.length - 1; i >= 0; --i) {
         int remaining;
         if ((remaining = effects[i][1]) <= 0) {
            effects = GameUtils.removeRow(effects, i, -1);
         } else {
            switch (effects[i][0]) {
               case 0:
                  GameUtils.drawLine(graphics, effects[i][2], effects[i][3], effects[i][4], effects[i][5], effects[i][6]);
                  break;
               case 1:
                  GameUtils.drawJitteredLine(graphics, effects[i][2], effects[i][3], effects[i][4], effects[i][5], 2, 4, 10, effects[i][6]);
               case 2:
            }

            effects[i][1] = remaining - 1;
         }
      }

   }

   static {
      // These sizes must match intCounts, shortCounts, byteCounts and stringCounts for each slot.
      intData = new int[][]{{0}, new int[0]};
      shortData = new short[][]{new short[0], {0, 0, 0, 0, 0, 0}};
      byteData = new byte[][]{{0, 0, 0, 0}, new byte[0]};
      stringData = new String[][]{new String[0], new String[0]};
      currentScreen = null;
      nextState = 1;
      initialLoad = true;
      transitionPhase = 0;
      transitionType = -2;
      // True here, because transitionType starts at -2.
      randomTransition = transitionType == -2;
      // Progress advances by one per paint.
      transitionStep = 1;
      transitionColor = -11842741;
      loading = false;
      loadProgress = 0;
      // Only group 1 has a submenu code, 7; -1 marks groups that have none.
      submenuEntries = new byte[]{-1, 7, -1};
      menuView = null;
      menuState = 0;
      pendingMenuState = 0;
      menuDirty = false;
      widgets = new TextLabel[0];
      showWidgets = true;
      fadeCounter = 0;
      fadeStartAlpha = -7680;
      fadeEndAlpha = 9600;
      effects = new int[0][];
   }
}
