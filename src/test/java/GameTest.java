import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the game, through the MIDlet that the emulator starts and the canvas's keys. */
public class GameTest {
   @Test
   public void startShowsTheTitleAfterLoadingAndTheSplash() throws Exception {
      Game.start("en");
      Game.waitFor(3, 8);
      Game.waitFor(3, 1);
      assertEquals("Exit", Game.canvas.text.exitLabel);
   }

   @Test
   public void fireOnTheTitleStartsAGame() throws Exception {
      Game.title();
      Game.press(Game.canvas.getKeyCode(Canvas.FIRE));
      Game.waitFor(3, 2);
   }

   @Test
   public void pauseThenResume() throws Exception {
      Game.play();
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 4);
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 2);
   }

   @Test
   public void menuOpensAHelpTopicAndBackReturns() throws Exception {
      Game.title();
      Game.press(Game.RIGHT_SOFT);
      Game.waitForField("menuState", 1);
      Game.press(Game.canvas.getKeyCode(Canvas.DOWN));
      Game.press(Game.canvas.getKeyCode(Canvas.FIRE));
      Game.waitFor(3, 7);
      assertEquals(1, Game.field("viewIndex"));
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 1);
      assertEquals(1, Game.field("menuState"));
   }

   @Test
   public void menuEndGameYesReturnsToTheTitle() throws Exception {
      Game.play();
      Game.press(Game.RIGHT_SOFT);
      Game.waitFor(3, 4);
      for (int item = 0; item < 5; item++) Game.press(Game.canvas.getKeyCode(Canvas.DOWN));
      Game.press(Game.canvas.getKeyCode(Canvas.FIRE));
      Game.waitForField("menuState", 3);
      Game.press(Game.canvas.getKeyCode(Canvas.FIRE));
      Game.waitFor(3, 1);
      assertEquals(0, Game.field("menuState"));
   }

   @Test
   public void exitThenYesDestroysTheMIDlet() throws Exception {
      Game.title();
      Object midlet = MIDletBridge.getCurrentMIDlet();
      Game.press(Game.LEFT_SOFT);
      Game.waitForField("menuState", 4);
      Game.press(Game.canvas.getKeyCode(Canvas.FIRE));
      long end = System.currentTimeMillis() + 5000;
      while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) Thread.sleep(10);
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
   }

   @Test
   public void starSwitchesSoundOffAndTheChoiceOutlivesARestart() throws Exception {
      Game.title();
      Game.press('*');
      Game.newGame();
      assertFalse(Game.sound().isPlaying(0));
      Game.press('*');
      Game.newGame();
      assertTrue(Game.sound().isPlaying(0));
   }

   @Test
   public void aNewGameStartsItsTuneAndPauseStopsIt() throws Exception {
      Game.newGame();
      assertTrue(Game.sound().isPlaying(0));
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 4);
      assertFalse(Game.sound().isPlaying(0));
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 2);
      assertTrue(Game.sound().isPlaying(0));
   }
}
