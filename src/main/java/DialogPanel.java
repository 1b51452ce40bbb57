import javax.microedition.lcdui.Graphics;

/**
 * The intermissions between levels: three short acts drawn from the canvas's sprite sheets.
 * Each act shows its board with the act's number and title, then a scene in which the figures
 * cross the screen, while the act's tune (sound slots 5 to 7) plays.
 */
public class DialogPanel {
   /** Sheet 0 sprites of each act's number and title. */
   private static final int[] NUMBER_SPRITES = {4, 7, 9};
   private static final int[] TITLE_SPRITES = {3, 6, 8};

   private PacManCanvas canvas;
   private int width;
   private int height;
   private SoundHandler sound;
   private int act;
   private int frame;
   /** Frames of the board, about two seconds, then of the scene; the act is over after both. */
   private int boardFrames;
   private int sceneFrames;

   public DialogPanel(PacManCanvas canvas, int frameTime, int width, int height, SoundHandler sound) {
      this.canvas = canvas;
      this.width = width;
      this.height = height;
      this.sound = sound;
      boardFrames = 2000 / frameTime;
      sceneFrames = 4500 / frameTime;
   }

   public void show(int act) {
      this.act = act;
      frame = 0;
      sound.play(5 + act, true);
   }

   /** Draws the current frame and advances; false once the act is over. */
   public boolean draw(Graphics g) {
      if (frame >= boardFrames + sceneFrames) return false;
      g.setClip(0, 0, width, height);
      g.setColor(0x000000);
      g.fillRect(0, 0, width, height);
      int cx = width / 2;
      int cy = height / 2;
      if (frame < boardFrames) {
         // The board's three frames turn every two frames, with the number on it and the title below.
         sprite(g, 0, frame / 2 % 3, cx, cy - 12);
         sprite(g, 0, NUMBER_SPRITES[act], cx, cy - 12);
         sprite(g, 0, TITLE_SPRITES[act], cx, cy + 6);
      } else {
         drawScene(g, frame - boardFrames, cx, cy);
      }
      frame++;
      return true;
   }

   /** The scene's figures at step t; a figure crosses half the width in the scene's first half. */
   private void drawScene(Graphics g, int t, int cx, int cy) {
      int half = sceneFrames / 2;
      int run = Math.min(t, half) * (cx - 8) / half;
      int legs = t % 3;
      switch (act) {
         case 0:
            // Both players come in from the sides, each with a ghost behind, and meet in the middle
            // under the heart.
            sprite(g, 1, 4 + legs, run - 8, cy);
            sprite(g, 1, 17, run - 32, cy);
            sprite(g, 0, 14 + t % 7, width - run + 8, cy);
            sprite(g, 1, 23, width - run + 32, cy);
            if (t >= half) sprite(g, 0, 5, cx, cy - 20);
            break;
         case 1:
            // They chase each other across, right in the first half and back left in the second.
            int x = t < half ? t * (width + 48) / half - 24 : width + 24 - (t - half) * (width + 48) / half;
            int dir = t < half ? 0 : 6;
            int chaser = t < half ? -24 : 24;
            sprite(g, 1, 4 + dir + legs, x, cy);
            sprite(g, 0, 14 + t % 7, x + chaser, cy);
            break;
         default:
            // The bird brings the bundle to the middle and lets it drop; the small figure appears
            // where it lands.
            int birdX = width - t * (width + 32) / sceneFrames + 16;
            sprite(g, 0, 10 + t / 2 % 2, birdX, cy - 30);
            if (t < half) {
               sprite(g, 0, 12, birdX, cy - 20);
            } else if (t < half + 10) {
               sprite(g, 0, 12, cx, cy - 20 + (t - half) * 4);
            } else {
               sprite(g, 0, 13, cx, cy + 20);
            }
            break;
      }
   }

   /** Draws a sprite centred on (x, y). */
   private void sprite(Graphics g, int sheet, int index, int x, int y) {
      canvas.drawSprite(g, sheet, index, x - canvas.getSpriteWidth(sheet, index) / 2,
            y - canvas.getSpriteHeight(sheet, index) / 2);
   }
}
