/*
 * Runs each of DialogPanel's three acts on a 176 by 207 image, with a player that only records the
 * requested slot, and checks the tune, the frame count and the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DialogPanelTest {
   @Test
   public void eachActPlaysItsTuneRunsAndThenEnds() throws Exception {
      PacManCanvas canvas = Game.device();
      final int[] played = {-1};
      SoundHandler sound = new MidiSoundPlayer() {
         public void play(int slot, boolean restart) {
            played[0] = slot;
         }
      };
      DialogPanel dialog = new DialogPanel(canvas, 70, 176, 207, sound);
      Graphics g = Image.createImage(176, 207).getGraphics();
      for (int act = 0; act < 3; act++) {
         dialog.show(act);
         assertEquals(5 + act, played[0]);
         int frames = 0;
         while (dialog.draw(g)) frames++;
         // About two seconds of the board, then the scene, at 70 ms a frame.
         assertTrue(frames > 2000 / 70 && frames < 10000 / 70);
         assertFalse(dialog.draw(g));
      }
   }
}
