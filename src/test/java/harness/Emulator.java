package harness;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in this JVM on MicroEmulator's Headless emulator, with the device of the start
 * command (device/device.xml: 240x320, the game's key codes) and records kept in memory.
 *
 * MicroEmulator loads the MIDlet's classes (the folder its class is in: target/classes, with the
 * resources and stubs/; and target/test-classes, for test data) through its own MIDletClassLoader,
 * which rewrites them as a phone would run them: Class.getResourceAsStream reads from the MIDlet's
 * classes, new Thread makes MIDlet threads, System.out goes to its log. Those classes are not the
 * ones this test's class loader sees, so game statics are reached only by name, through
 * {@link #loader()}. Each start makes a new loader, so statics start fresh. MicroEmulator keeps
 * global state: run one MIDlet at a time and stop() it before the next start; surefire also gives
 * each test class its own JVM.
 *
 * <pre>
 * Emulator emu = Emulator.start("main.GameMIDlet");
 * emu.waitForCanvas("main.Game", 10);
 * emu.tap(Emulator.SOFT_RIGHT);
 * boolean paused = (Boolean) emu.get("main.Game", "paused");
 * emu.stop();
 * </pre>
 */
public final class Emulator {
   /** Key codes the device sends (Game.keyToMask); '0'..'9' send 48..57. */
   public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20,
         SOFT_LEFT = -21, SOFT_RIGHT = -22, STAR = 42, POUND = 35;
   public static final long TIMEOUT_MS = 20000;
   /** The static the game adds one to each frame. */
   public static final String FRAME_CLASS = "unnamed.GameUtils", FRAME_FIELD = "frameCount";

   private final MIDlet midlet;

   private Emulator(MIDlet midlet) {
      this.midlet = midlet;
   }

   /** Starts the MIDlet (constructor and startApp run on this thread) and returns once started. */
   public static Emulator start(String midletClass) {
      // Both paths can be overridden by system properties. The root defaults to the working
      // directory.
      String root = System.getProperty("emulator.root", System.getProperty("user.dir"));
      String device = System.getProperty("emulator.device", "device/device.xml");
      Headless.main(new String[] {"--logCallLocation", "false",
            "--classpath", new File(root).getAbsoluteFile().toURI().toString(),
            "--appclasspath", new File(root, "target/test-classes").getAbsolutePath(),
            "--device", device, midletClass});
      // A failed start is only reported in the log. Checking the current MIDlet's class turns it
      // into an exception here rather than a null later.
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      if (m == null || !m.getClass().getName().equals(midletClass)) {
         throw new IllegalStateException("MIDlet " + midletClass + " did not start (see log above)");
      }
      return new Emulator(m);
   }

   public MIDlet midlet() {
      return midlet;
   }

   /** MicroEmulator's class loader of the MIDlet's classes. */
   public ClassLoader loader() {
      return midlet.getClass().getClassLoader();
   }

   public Class<?> type(String className) {
      try {
         // Passing true runs the class's static initializers inside the MIDlet's loader, as the
         // game would.
         return Class.forName(className, true, loader());
      } catch (ClassNotFoundException e) {
         throw new IllegalArgumentException(className, e);
      }
   }

   public Object get(String className, String field) {
      try {
         // Field.get(null) reads a static. Naming an instance field throws NullPointerException.
         return field(className, field).get(null);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Sets a static field; boxed values are unboxed for primitive fields. */
   public void set(String className, String field, Object value) {
      try {
         field(className, field).set(null, value);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Calls a static method, chosen by name and arguments, on this thread. */
   public Object call(String className, String method, Object... args) {
      // Superclasses are searched too, and the first method whose name and arguments fit is
      // invoked. The order of getDeclaredMethods is unspecified, so two overloads that both fit
      // may resolve either way. An exception thrown by the method arrives wrapped in an
      // IllegalStateException.
      for (Class<?> c = type(className); c != null; c = c.getSuperclass()) {
         for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && accepts(m.getParameterTypes(), args)) {
               m.setAccessible(true);
               try {
                  return m.invoke(null, args);
               } catch (ReflectiveOperationException e) {
                  throw new IllegalStateException(className + "." + method, e);
               }
            }
         }
      }
      throw new IllegalArgumentException("no static " + className + "." + method + " for these arguments");
   }

   /** Frames the game has run (FRAME_CLASS.FRAME_FIELD). */
   public int frames() {
      // Number accepts the field whatever its integral type.
      return ((Number) get(FRAME_CLASS, FRAME_FIELD)).intValue();
   }

   public void waitFrames(int n) {
      // The target is fixed before polling, so frames the game runs meanwhile count. n = 0 returns
      // at once.
      final int target = frames() + n;
      waitFor(n + " more frames", () -> frames() >= target);
   }

   /** The MIDlet's current Displayable, or null (none yet, or the MIDlet has ended). */
   public Displayable current() {
      DisplayAccess da = displayAccess();
      return da == null ? null : da.getCurrent();
   }

   /** Waits until the current Displayable is a canvasClass, then for n frames; returns it. */
   public Displayable waitForCanvas(String canvasClass, int n) {
      // Resolving the class first makes a wrong name fail at once rather than after the timeout.
      final Class<?> c = type(canvasClass);
      waitFor("current Displayable " + canvasClass, () -> c.isInstance(current()));
      waitFrames(n);
      return current();
   }

   /** Presses a key on the current Displayable; returns after its keyPressed ran (event thread). */
   public void press(int keyCode) {
      live().keyPressed(keyCode);
      // Without this, a read right after press could run before the game saw the key.
      sync();
   }

   public void release(int keyCode) {
      live().keyReleased(keyCode);
      sync();
   }

   /** Press, one frame, release, one frame. */
   public void tap(int keyCode) {
      press(keyCode);
      // The frame between press and release lets the game see the key held. The last frame lets it
      // see the release before any next press.
      waitFrames(1);
      release(keyCode);
      waitFrames(1);
   }

   /** True once the MIDlet called notifyDestroyed (MicroEmulator then also runs its destroyApp). */
   public boolean notifiedDestroyed() {
      try {
         // This reads MicroEmulator's private MIDlet field destroyed. An implementation without
         // that field throws IllegalStateException.
         Field f = MIDlet.class.getDeclaredField("destroyed");
         f.setAccessible(true);
         return f.getBoolean(midlet);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   /** True once the MIDlet has ended: notifyDestroyed, or destroyed by {@link #stop()}. */
   public boolean ended() {
      return MIDletBridge.getMIDletContext(midlet) == null;
   }

   public void waitEnded() {
      waitFor("MIDlet end", this::ended);
   }

   /**
    * Destroys the MIDlet (destroyApp(true)) if it still runs, then interrupts the MIDlet's threads
    * and waits for them to end. A game thread left running would later call notifyDestroyed, which
    * MicroEmulator applies to whatever MIDlet is current then.
    */
   public void stop() {
      // Destroying and waiting for the end come before interrupting. midletThreads(true)
      // interrupts on every poll, so a thread that goes back to sleep or wait is woken again until
      // it exits. A thread that ignores interrupts makes stop fail after TIMEOUT_MS.
      MIDletAccess ma = ended() ? null : MIDletBridge.getMIDletAccess(midlet);
      if (ma != null) {
         try {
            ma.destroyApp(true);
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }
      waitEnded();
      waitFor("the MIDlet's threads to end", () -> !midletThreads(true));
   }

   /** Steps frame by frame until the condition holds after a frame; returns that frame. */
   public int frameWhen(String what, int maxFrames, Condition condition) throws Exception {
      for (int i = 0; i < maxFrames; i++) {
         // The condition is never tested before the first frame. frames() is read after the test,
         // so the result can be past that frame if the game ran on.
         waitFrames(1);
         if (condition.holds()) {
            return frames();
         }
      }
      throw new AssertionError(what + " within " + maxFrames + " frames");
   }

   public interface Condition {
      boolean holds() throws Exception;
   }

   /** Polls until the condition holds; fails after TIMEOUT_MS. */
   public void waitFor(String what, Condition condition) {
      long end = System.currentTimeMillis() + TIMEOUT_MS;
      try {
         while (!condition.holds()) {
            // The deadline is checked only after the condition returns false, so a condition that
            // blocks is not bounded.
            if (System.currentTimeMillis() > end) {
               throw new AssertionError("timed out waiting for " + what
                     + (ended() ? " (the MIDlet has ended)" : "")
                     + (midletThreads(false) ? "" : " (no MIDlet thread runs: see the log"
                           + " for 'MIDletThread throws')"));
            }
            Thread.sleep(2);
         }
      } catch (RuntimeException | Error e) {
         // Assertion failures and runtime exceptions pass unchanged. Checked ones from the
         // condition are wrapped.
         throw e;
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /** Whether threads the MIDlet made (MicroEmulator names them MIDletThread-n) run. */
   private static boolean midletThreads(boolean interrupt) {
      boolean alive = false;
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         // This matches threads of any MIDlet in this JVM, not only this one's.
         if (t.getName().startsWith("MIDletThread-") && t.isAlive()) {
            if (interrupt) {
               t.interrupt();
            }
            alive = true;
         }
      }
      return alive;
   }

   private DisplayAccess displayAccess() {
      // This is null once the MIDlet has ended, so current() answers null instead of throwing.
      MIDletAccess ma = ended() ? null : MIDletBridge.getMIDletAccess(midlet);
      return ma == null ? null : ma.getDisplayAccess();
   }

   private DisplayAccess live() {
      DisplayAccess da = displayAccess();
      if (da == null || da.getCurrent() == null) {
         throw new IllegalStateException("no current Displayable to send keys to");
      }
      return da;
   }

   /** Returns after the events queued so far on the event thread have run. */
   private void sync() {
      CountDownLatch done = new CountDownLatch(1);
      // The latch opens on the event thread, after the events queued before it.
      Display.getDisplay(midlet).callSerially(done::countDown);
      try {
         if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("event thread did not run the key event");
         }
      } catch (InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   private Field field(String className, String name) {
      for (Class<?> c = type(className); c != null; c = c.getSuperclass()) {
         try {
            // The first declaration found going upward wins, so a field redeclared in a subclass
            // hides the superclass's.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new IllegalArgumentException("no field " + className + "." + name);
   }

   private static boolean accepts(Class<?>[] types, Object[] args) {
      if (types.length != args.length) {
         return false;
      }
      for (int i = 0; i < types.length; i++) {
         Class<?> t = types[i].isPrimitive() ? boxed(types[i]) : types[i];
         // null fits only reference parameters. Primitives compare by their boxed class with no
         // widening, so an Integer does not fit a long parameter.
         if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
            return false;
         }
      }
      return true;
   }

   private static Class<?> boxed(Class<?> p) {
      // Double is the last case and is reached for double.
      return p == int.class ? Integer.class : p == boolean.class ? Boolean.class
            : p == long.class ? Long.class : p == byte.class ? Byte.class
            : p == short.class ? Short.class : p == char.class ? Character.class
            : p == float.class ? Float.class : Double.class;
   }
}
