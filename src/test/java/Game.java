import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game with the emulator's headless runner in this JVM and plays it through the
 * canvas's keys. A later start destroys the running MIDlet and starts a new one on the same
 * (in-memory) record store.
 */
final class Game {
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   private static Common emulator;

   static PacManCanvas canvas;

   private Game() {}

   /** Starts the MIDlet on a device in that language and waits until it has loaded. */
   static PacManCanvas start(String locale) throws Exception {
      System.setProperty("microedition.locale", locale);
      Object old = canvas;
      // Statics outlive a game in this JVM; a new process starts them at 0.
      Arrays.fill(PacManCanvas.gameVars, 0);
      if (emulator == null) {
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
               "--propertiesjad", "src/main/jad/game.jad", "MsPacman"});
         emulator = (Common) MIDletBridge.getMicroEmulator();
      } else {
         MIDlet running = MIDletBridge.getCurrentMIDlet();
         if (running instanceof MsPacman) running.notifyDestroyed();
         emulator.initMIDlet(true);
      }
      if (!until(() -> current() instanceof PacManCanvas && current() != old, 10000)) {
         throw new AssertionError("the canvas never showed");
      }
      canvas = (PacManCanvas) current();
      return canvas;
   }

   /** Starts in English and waits for the title screen. */
   static PacManCanvas title() throws Exception {
      start("en");
      waitFor(3, 1);
      return canvas;
   }

   /** Starts a new game from the title: its start tune plays. */
   static PacManCanvas newGame() throws Exception {
      title();
      press(canvas.getKeyCode(Canvas.FIRE));
      waitFor(3, 2);
      waitFor(2, 27);
      return canvas;
   }

   /** Starts a new game and waits until the player can move. */
   static PacManCanvas play() throws Exception {
      newGame();
      waitFor(1, 24);
      return canvas;
   }

   /** Makes sure the emulator runs, for tests that need its device (fonts, images). */
   static PacManCanvas device() throws Exception {
      return emulator == null ? title() : canvas;
   }

   /** Holds a key down for a few frames, so that play reads it. */
   static void hold(int keyCode) throws InterruptedException {
      canvas.keyPressed(keyCode);
      Thread.sleep(300);
      canvas.keyReleased(keyCode);
   }

   /** Sets pellets eaten so that the next one eaten is the count given. */
   static void eatenBeforeNext(int count) {
      synchronized (canvas) {
         PacManCanvas.gameVars[4] = count - 1;
      }
   }

   /**
    * Puts a ghost where the player is, heading the same way along the same line, so that it moves
    * on as a ghost does; the next frame finds them touching.
    */
   static void actorOntoPlayer(int actor) {
      synchronized (canvas) {
         int[] ghost = canvas.actors[actor];
         ghost[0] = ghost[2] = ghost[15] = PacManCanvas.gameVars[16];
         ghost[1] = ghost[16] = PacManCanvas.gameVars[17];
         ghost[5] = ghost[17] = PacManCanvas.gameVars[20];
      }
   }

   static MidiSoundPlayer sound() {
      return (MidiSoundPlayer) PacManCanvas.soundPlayer;
   }

   /** Whether the slot plays within a second; the game asks for some sounds after it changes state. */
   static boolean playing(int slot) throws Exception {
      return until(() -> sound().isPlaying(slot), 1000);
   }

   /** Whether the condition holds within the time given, in milliseconds. */
   static boolean until(Callable<Boolean> condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) return false;
         Thread.sleep(5);
      }
      return true;
   }

   static Object current() {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
   }

   static void press(int keyCode) {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
   }

   /** Waits, twenty seconds at most, until gameVars[index] holds the value. */
   static void waitFor(int index, int value) throws Exception {
      if (!until(() -> PacManCanvas.gameVars[index] == value, 20000)) {
         throw new AssertionError("gameVars[" + index + "] is " + PacManCanvas.gameVars[index] + ", not " + value);
      }
   }

   /** A private field of the canvas, such as menuState. */
   static int field(String name) throws Exception {
      Field field = PacManCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(canvas);
   }

   static void waitForField(String name, int value) throws Exception {
      if (!until(() -> field(name) == value, 10000)) {
         throw new AssertionError(name + " is " + field(name) + ", not " + value);
      }
   }
}
