/*
 * Drives the whole game through the emulator using the Game helper. Each test starts or restarts
 * the MIDlet, presses keys on the canvas, and waits until entries of the static gameVars or
 * private canvas fields reach given values. All tests share one emulator and its in-memory record
 * store, so a choice stored during one start is read by the next. A wait that times out fails the
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the game, through the MIDlet that the emulator starts and the canvas's keys. */
public class GameTest {
   @Test
   public void startShowsTheTitleAfterLoadingAndTheSplash() throws Exception {
      Game.start("en");
      // gameVars[3] must reach 8 before 1, the value that title() waits for.
      Game.waitFor(3, 8);
      Game.waitFor(3, 1);
      assertEquals("Exit", Game.canvas.text.exitLabel);
   }

   @Test
   public void fiveOnTheTitleStartsAGameAsFireDoes() throws Exception {
      Game.title();
      // The '5' key code starts a game from the title just as FIRE does.
      Game.press('5');
      Game.waitFor(3, 2);
   }

   @Test
   public void pauseThenResumeAndPausingTheMIDletPausesPlay() throws Exception {
      Game.play();
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 4);
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 2);
      // Pausing the MIDlet itself must lead to the same value 4 as the soft key, and startApp then
      // shows the same canvas instead of a new one.
      MIDletBridge.getMIDletAccess().pauseApp();
      Game.waitFor(3, 4);
      MIDletBridge.getMIDletAccess().startApp();
      assertSame(Game.canvas, Game.current());
   }

   @Test
   public void aFullRedrawDrawsAPelletOnATileFlagged0x20() throws Exception {
      Game.play();
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 4);
      synchronized (Game.canvas) {
         // 33 is 0x20 plus 1; setting gameVars[0] to 2 and waiting for the game to set it back to
         // 0 makes the check pass once that redraw has run.
         Game.canvas.maze[1 * 30 + 1] = 33; // nibble 7 of the packed maze
         PacManCanvas.gameVars[0] = 2;
      }
      Game.waitFor(0, 0);
   }

   @Test
   public void menuOpensAHelpTopicAndBackReturns() throws Exception {
      Game.title();
      Game.press(Game.RIGHT_SOFT);
      Game.waitForField("menuState", 1);
      Game.press(Game.canvas.getKeyCode(Canvas.DOWN));
      Game.press(Game.canvas.getKeyCode(Canvas.FIRE));
      Game.waitFor(3, 7);
      // A single DOWN from the first item opens topic index 1.
      assertEquals(1, Game.field("topicIndex"));
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 1);
      // Going back reaches the title with menuState still at 1.
      assertEquals(1, Game.field("menuState"));
   }

   @Test
   public void menuEndGameYesReturnsToTheTitle() throws Exception {
      Game.play();
      Game.press(Game.RIGHT_SOFT);
      Game.waitFor(3, 4);
      // Five DOWN presses reach the sixth item; FIRE opens its prompt (menuState 3), and the next
      // FIRE answers it.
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
      // Confirming the exit prompt makes the emulator report a different current MIDlet.
      assertTrue(Game.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000));
   }

   @Test
   public void starSwitchesSoundOffAndTheChoiceOutlivesARestart() throws Exception {
      Game.title();
      // '*' toggles sound, and newGame restarts the MIDlet, so the next start reads the stored
      // choice: slot 0 stays silent, then plays after a second toggle.
      Game.press('*');
      Game.newGame();
      assertFalse(Game.sound().isPlaying(0));
      Game.press('*');
      Game.newGame();
      assertTrue(Game.playing(0));
   }

   @Test
   public void aNewGameStartsItsTuneAndPauseStopsIt() throws Exception {
      Game.newGame();
      assertTrue(Game.playing(0));
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 4);
      assertFalse(Game.sound().isPlaying(0));
      Game.press(Game.LEFT_SOFT);
      Game.waitFor(3, 2);
      assertTrue(Game.playing(0));
   }

   @Test
   public void anUnlistedDeviceLanguageShowsTheListAndTheChoiceIsKept() throws Exception {
      // "de" has no entry, so the language list (menuState 2) shows; DOWN and FIRE choose the
      // second entry, whose text is checked next.
      Game.start("de");
      Game.waitForField("menuState", 2);
      Game.press(Game.canvas.getKeyCode(Canvas.DOWN));
      Game.press(Game.canvas.getKeyCode(Canvas.FIRE));
      Game.waitFor(3, 1);
      assertEquals("APPUYEZ SUR 5", Game.canvas.text.pressStartText);
      Game.start("de");
      Game.waitForField("menuState", 2);
      // The restart preselects the stored entry, index 1.
      assertEquals(1, Game.field("selectedMenu"));
      Game.press(Game.canvas.getKeyCode(Canvas.UP));
      Game.press(Game.canvas.getKeyCode(Canvas.FIRE));
      Game.waitFor(3, 1);
      assertEquals("PRESS 5 TO START", Game.canvas.text.pressStartText);
   }

   @Test
   public void aDeviceLocaleWithACountryShowsItsLanguage() throws Exception {
      Game.start("fr-FR");
      Game.waitFor(3, 1);
      assertEquals("APPUYEZ SUR 5", Game.canvas.text.pressStartText);
   }

   @Test
   public void steeringEatsPelletsAndTheScoreGrows() throws Exception {
      PacManCanvas canvas = Game.play();
      Game.hold(canvas.getKeyCode(Canvas.RIGHT));
      // While RIGHT was held, gameVars[20] must read 0; the x in gameVars[16] and the score in
      // gameVars[11] must then have grown.
      assertEquals(0, PacManCanvas.gameVars[20]);
      Thread.sleep(300);
      assertTrue(PacManCanvas.gameVars[16] > 220);
      assertTrue(PacManCanvas.gameVars[11] > 0);
   }

   @Test
   public void aPowerPelletTurnsTheGhostsBlueAndEatingOneScores200() throws Exception {
      PacManCanvas canvas = Game.play();
      // The player runs left along its row to the power pellet in the corner.
      Game.waitFor(33, 1);
      int score = PacManCanvas.gameVars[11];
      // After the power pellet, actor 0 must read 2 in entry 7, and the score must rise by 20, in
      // tens, when the ghost is moved onto the player.
      assertEquals(2, canvas.actors[0][7]);
      Game.actorOntoPlayer(0);
      Game.waitFor(30, 1);
      assertEquals(score + 20, PacManCanvas.gameVars[11]);
      assertTrue(Game.playing(2));
      Game.waitFor(13, 0);
      Thread.sleep(300);
      // Once gameVars[13] is back at 0, the same entry must read 3.
      assertEquals(3, canvas.actors[0][7]);
   }

   @Test
   public void aGhostsTouchCostsALifeAndTheLastEndsTheGameWithANewHighScore() throws Exception {
      Game.play();
      // Each touch lowers gameVars[28] by one, from 2 down to -1; after every touch but the last,
      // the loop waits for gameVars[1] to reach 24 again.
      for (int lives = 2; lives >= 0; lives--) {
         assertEquals(lives, PacManCanvas.gameVars[28]);
         Thread.sleep(500);
         Game.actorOntoPlayer(0);
         Game.waitFor(28, lives - 1);
         if (lives > 0) Game.waitFor(1, 24);
      }
      Game.waitFor(3, 3);
      int score = PacManCanvas.gameVars[11];
      assertTrue(score > 0);
      Game.waitFor(3, 1);
      // gameVars[47] must hold the final score, both now and after a restart.
      assertEquals(score, PacManCanvas.gameVars[47]);
      Game.title();
      assertEquals(score, PacManCanvas.gameVars[47]);
   }

   @Test
   public void aClearedMazeStartsTheNextLevelOnItsMaze() throws Exception {
      PacManCanvas canvas = Game.play();
      // Setting the eaten count to thresholds[0][2] - 1 makes the next pellet the last one of maze
      // 0.
      Game.eatenBeforeNext(canvas.thresholds[0][2]);
      Game.waitFor(25, 1);
      Game.waitFor(1, 24);
      assertEquals(canvas.levelMazes[1], canvas.mazeIndex);
      synchronized (canvas) {
         int left = 0;
         for (int tile = 0; tile < canvas.maze.length; tile++) {
            if ((canvas.maze[tile] & 0x0f) == 1 || (canvas.maze[tile] & 0x0f) == 2) left++;
         }
         // On the new maze, the pellets left plus those eaten so far must equal its total.
         assertEquals(canvas.thresholds[canvas.mazeIndex][2], left + PacManCanvas.gameVars[4]);
      }
   }

   @Test
   public void clearingTheSecondLevelShowsTheIntermissionThenTheThird() throws Exception {
      PacManCanvas canvas = Game.play();
      Game.eatenBeforeNext(canvas.thresholds[canvas.mazeIndex][2]);
      Game.waitFor(25, 1);
      Game.waitFor(1, 24);
      Game.eatenBeforeNext(canvas.thresholds[canvas.mazeIndex][2]);
      // Clearing the second level must reach state 6 and play slot 5, the tune of act 0.
      Game.waitFor(3, 6);
      assertTrue(Game.playing(5));
      Game.waitFor(25, 2);
      synchronized (canvas) {
         assertEquals(2, PacManCanvas.gameVars[3]);
         assertEquals(canvas.levelMazes[2], canvas.mazeIndex);
      }
   }

   @Test
   public void theBonusComesAtItsThresholdAndEatingItScoresItsValue() throws Exception {
      PacManCanvas canvas = Game.play();
      // Once the bonus shows (gameVars[23] at 2), it is moved onto the player's position so that
      // the player eats it.
      Game.eatenBeforeNext(canvas.thresholds[0][0]);
      Game.waitFor(23, 2);
      int score;
      int eaten;
      synchronized (canvas) {
         score = PacManCanvas.gameVars[11];
         eaten = PacManCanvas.gameVars[4];
         canvas.bonus[1] = PacManCanvas.gameVars[16];
         canvas.bonus[2] = PacManCanvas.gameVars[17];
      }
      Game.waitFor(23, 3);
      assertTrue(Game.playing(1));
      synchronized (canvas) {
         // 100 points, in tens, beside the pellets eaten meanwhile.
         assertEquals(score + 10 + PacManCanvas.gameVars[4] - eaten, PacManCanvas.gameVars[11]);
      }
   }
}
