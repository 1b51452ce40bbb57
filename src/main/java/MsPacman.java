import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MsPacman extends MIDlet {
   private PacManCanvas canvas;

   protected void startApp() {
      // The first start creates the canvas and starts its thread, whose run() loads everything and
      // then loops; a later start only shows it again.
      if (canvas == null) {
         canvas = new PacManCanvas(this);
         canvas.setFullScreenMode(true);
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(canvas).start();
      } else {
         Display.getDisplay(this).setCurrent(canvas);
      }
   }

   protected void pauseApp() {
      canvas.pauseGame();
   }

   protected void destroyApp(boolean unconditional) {}
}
