/*
 * Runs a maze-chase game on a MIDP canvas, from loading through play. run waits for the screen
 * size, picks a language, reads the saved record, the level tables in /data.dat, the images and
 * the sounds while a progress bar fills, shows a splash, then repaints forever at about one frame
 * per 70 ms. Each paint first advances the screen chosen by gameVars[3]. While playing, that means
 * updateState, movePlayer, moveActors, checkGhostCollisions and updateMusic in that order, and
 * only then drawing. State lives in int arrays indexed by number (gameVars, actors, bonus, maze);
 * key and soft-key handlers only set fields such as pendingCommand and heldKeys, which the next
 * paint reads.
 */
import java.io.DataInputStream;
import java.util.NoSuchElementException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game rules run inside the synchronized paint, so one paint is one game frame. The speed and
 * timer formulas scale by 70, the frame period run aims for once the canvas is shown.
 */
public class PacManCanvas extends Canvas implements Runnable {
   /**
    * Set to a MidiSoundPlayer in run after the images load. Slots used with play: 0 new game, 1
    * bonus eaten, 2 ghost eaten, 3 caught, 4 extra life, 9 each pellet; 10 to 16 are the
    * background tracks chosen by updateMusic.
    */
   static protected SoundHandler soundPlayer;
   /**
    * Built in run from this canvas, the screen size and soundPlayer. paint draws it on screen 6,
    * and its draw returning false ends the intermission through gameVars[64].
    */
   private static DialogPanel dialog;
   /**
    * run fills slots 1 pause, 2 resume, 3 back, 4 menu and 5 exit with localized labels. Slot 0
    * stays empty because setSoftKeys treats 0 as no key.
    */
   private Command[] softKeys = new Command[6];
   /**
    * The commands now on the left and right soft keys. drawSoftKeyBar prints their labels, and
    * keyPressed runs them through handleCommand when key code -6 or -7 arrives.
    */
   private Command leftCommand = null;
   private Command rightCommand = null;

   /**
    * A value of 2 makes updateState drop from the start of play straight into the maze-cleared
    * steps; a value of 3 keeps a lost life from being subtracted.
    */
   int cheatMode = 0;

   int[] layoutY = new int[5]; // 0: title image, 1: high score text, 2: start text, 3: bottom image, 4: progress bar
   /**
    * Set once in run from the canvas size; gameHeight and areaHeight exclude the soft-key bar.
    * Because they start at 0, the busy-wait in run ends as soon as the canvas reports any size.
    */
   public static int screenWidth = 0;
   public static int gameHeight = 0;
   public static int areaHeight;
   /**
    * Offsets that centre the 140 by 155 pixel playfield: on a 176 pixel wide screen offsetX is
    * (176 - 140) / 2 = 18. On a smaller screen they go negative and the playfield is cut at the
    * edges.
    */
   public static int offsetX;
   public static int offsetY;

   /**
    * Supplies the application properties read in run and receives notifyDestroyed when the player
    * confirms quitting.
    */
   MsPacman midlet;
   /**
    * Aliases of levelTable rows 7 and 8, so they hold the per-direction steps read from /data.dat.
    * readDirectionKeys maps right to 0, down to 1, left to 2 and up to 3, so dir ^ 2 is the
    * reverse and odd directions move along y.
    */
   int[] dxTable;
   int[] dyTable;
   // languages
   protected LocalizedText text;

   /**
    * Two lines drawn under the lower title image; the second is empty.
    */
   private String[] copyrightLines;
   /**
    * Display names for the codes in the available-languages property. Built only when no language
    * could be chosen automatically; menu state 2 draws it and the up and down keys wrap over its
    * length.
    */
   private String[] languageNames;

   /**
    * Index 0 is a strip of three 120 pixel animation frames, index 1 the logo; both are drawn on
    * screen 8. run drops the array after the splash so the images can be collected.
    */
   Image[] splashFrames = new Image[2];

   /**
    * Main sheet, drawn as sheet 1 by drawSprite; intermissionSheet is sheet 0, and mazeImages are
    * sheet 2 indexes 0 to 9.
    */
   Image spriteSheet;
   Image intermissionSheet;
   Image[] mazeImages = new Image[10];

   /**
    * 31 rows of 30 tiles, row-major. The low nibble is the content: 0 empty, 1 pellet, 2 power
    * pellet, 3 or more blocks movement. Bit 0x10 puts an actor in speed column 6, and bit 0x20
    * stops ghosts in mode 1 from turning up. Positions elsewhere are in units of 1/16 tile, so x
    * >> 4 is the column.
    */
   int[] maze = new int[31 * 30];
   /**
    * paint compares gameVars[3] with lastScreen and sets screenChanged to 1 only on the first
    * frame of a new screen; the game-over screen uses this to set its soft keys once.
    */
   int lastScreen = -1;
   int screenChanged = -1;

   int pillCount = 0;
   /**
    * mazeIndex, 0 to 3, selects the maze layout, thresholds, power pellet spots and bonus paths.
    * mazeVariant, 0 to 5, selects the background images and pellet sprites. Both are derived from
    * the level through levelMazes and levelVariants.
    */
   int mazeIndex;
   int mazeVariant;
   /**
    * Entries 0 and 1 are the rows of the side tunnels as found by loadMaze; entry 2 is how many
    * were found. paint masks those rows beside the playfield.
    */
   int[] tunnelRows = new int[3];

   /**
    * paint adds the whole elapsed time to this value when it toggles the bonus bounce, so toggles
    * stay at least 200 ms apart.
    */
   long lastBounceTime = 0L;

   /**
    * Static and shared by every method. Besides the listed slots: 1 is the step of updateState, 15
    * the step a timer jumps to, 27 the player mode (0 hidden, 1 shown, 2 steered, 3 caught), 30
    * ghosts eaten since the last power pellet, 31 and 32 the scatter and chase phase and its frame
    * count, 33 whether any ghost is blue, 38 why a round starts (0 new game, 1 maze cleared, 2
    * life lost), and 49 lets paint run.
    */
   public static int[] gameVars = new int[79];
   /*
      0: redraw request
      1: game state
      2: state timer
      3: screen index
      4: pellets eaten in this maze
     11: score
     13: freeze countdown after a ghost is eaten
     16: player x position
     17: player y position
     20: player direction
     21: player sprite index
     23: bonus state: 0=none 1=appear 2=moving 3=points
     25: level
     28: lives
     42: progress bar length
     47: high score
     53: score must be redrawn
     60: screen height
     73: progress bar width
     74: screen width
   */

   int[] flags = new int[6];
   /* 0: playfield has been drawn
      3: score must be drawn
      4: screen or menu to return to
    */

   int desiredDir;
   /**
    * Per ghost: 0 and 1 position, 2 x for drawing (wrapped), 3 and 4 the drawn position, 5
    * direction, 6 sprite, 7 mode (0 hidden, 1 normal, 2 blue, 3 eyes), 8 behaviour (1 scatter, 2
    * chase, 3 random, 4 eyes going home, 5 to 10 house steps, 11 just eaten), 9 power pellet
    * pending, 10 reverse request, 11 released, 12 blue frames left, 13 distance this frame, 14 in
    * house, 15 to 17 previous x, y and direction, 18 distance before a turn, 19 turned.
    */
   int[][] actors = new int[4][20];
   int[] bonus = new int[13];
   // 0: fruit index
   // 1: x
   // 2: y
   // 3: direction
   // 4: path index
   // 5: step in path
   // 6: bounce offset
   // 7: phase (0: entering path, 1: wandering, 2: leaving path)
   // 8: countdown
   // 9: step counter
   // 10: steps in this frame
   // 11: last drawn x
   // 12: last drawn y

   int[][] bonusPathCount = new int[4][2];

   /**
    * Per maze, the bonus entry paths; the count in use is bonusPathCount[m][0].
    */
   int[][][][] bonusEntryPaths = new int[4][4][][];

   /**
    * Per maze, the bonus exit routes; the count in use is bonusPathCount[m][1].
    */
   int[][][][] bonusExitPaths = new int[4][4][][];

   /**
    * Only columns 0 to 3 are loaded, so every row is indexed by ghost or by direction. Rows 0 to 2
    * hold pellet limits for releasing ghosts; levelRow[7] chooses which of them applies.
    */
   int[][] levelTable = new int[15][8];
   /* [3-6] player sprite frames per direction
      [7]   dx per direction
      [8]   dy per direction
      [9]   scatter target x
      [10]  scatter target y
      [11]  actor start x
      [12]  actor start y
      [13]  actor start direction
      [14]  ghost release pellet limits after a lost life
    */
   int[][][] speedTable = new int[1][7][8];
   /**
    * Row per level, clamped to 20 and kept in levelRow. Columns as read by the code: 0 the fruit
    * shown in the level bar, 1 and 2 the pellets left when ghost 0 speeds up, 3 the speedTable row
    * offset for phase lengths, 4 the blue time, 5 the bonus value in tens of points, 6 the
    * speedTable row for speeds, 7 the levelTable row for release limits.
    */
   int[][][] patternTable = new int[1][22][8];

   /**
    * Per maze, unsigned: [0] and [1] are the pellet counts that bring out the bonus, and [2] is
    * the pellet count that clears the maze.
    */
   int[][] thresholds = new int[4][3];
   /**
    * Four corner spots per maze as column and row, mazeIndex * 4 to mazeIndex * 4 + 3. run builds
    * them from two columns and two rows, so the four spots are every pairing of those values.
    */
   int[][] powerPellets = new int[16][2];

   /**
    * The first 1071 bytes of /data.dat fill the tables. A second readFully then overwrites the
    * whole buffer with the maze nibbles: 4 mazes of 31 rows of 16 bytes, which is 1984 bytes.
    */
   static byte[] resourceBuffer = new byte[1984];

   /**
    * Two images per variant: mazeVariant * 2 is the normal background and mazeVariant * 2 + 1 the
    * one drawn while the cleared maze flashes.
    */
   int[] variantImages = {0, 1, 2, 3, 4, 5, 6, 7, 8, 5, 9, 7};
   /**
    * Indexed by the folded level, 0 to 20. levelVariants gives the maze variant; levelMazes gives
    * the maze.
    */
   int[] levelVariants = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
   /**
    * Both arrays cover levels 0 to 20. Higher levels are folded back into 5 to 20 before indexing.
    */
   int[] levelMazes = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3};
   /**
    * Regions of the intermission sheet as x, y, width, height, used as sheet 0. Null slots have no
    * region.
    */
   protected final static int[][] intermissionRects = {
      {0, 0, 32, 16},
      {32, 0, 32, 16},
      {64, 0, 32, 16},
      {8, 16, 72, 8},
      {0, 16, 8, 8},
      {80, 25, 15, 15},
      {8, 24, 72, 8},
      {0, 24, 8, 8},
      {8, 32, 47, 8},
      {0, 32, 8, 8},
      {96, 0, 31, 16},
      {96, 16, 31, 10},
      {80, 16, 7, 9},
      {88, 16, 7, 7},
      {0, 40, 13, 13},
      {16, 40, 13, 13},
      {32, 40, 13, 13},
      {48, 40, 13, 13},
      {64, 40, 13, 13},
      {80, 40, 13, 13},
      {96, 40, 13, 13},
      {112, 40, 15, 14},
      {0, 56, 15, 14},
      {16, 56, 15, 14},
      {32, 56, 14, 15},
      {48, 56, 14, 15},
      {64, 56, 14, 15},
      {80, 56, 15, 14},
      {96, 56, 15, 14},
      {112, 56, 15, 14},
      null,
      null,
      null,
      null,
      {0, 72, 14, 14},
      {16, 72, 14, 14},
      null,
      null,
      {32, 72, 14, 14},
      {48, 72, 14, 14},
      {64, 72, 14, 14},
      {80, 72, 14, 14},
      null,
      null,
      {96, 72, 14, 14},
      {112, 72, 14, 14}
   };

   /**
    * Regions on the main sheet for sheet 2 indexes 10 to 21: entries 0 to 5 are pellets for
    * variants 0 to 5, and 6 to 11 the matching power pellets.
    */
   protected final static int[][] pelletRects = {
      {102, 95, 5, 5},
      {107, 95, 5, 5},
      {112, 95, 5, 5},
      {117, 95, 5, 5},
      {122, 95, 5, 5},
      {127, 95, 5, 5},
      {102, 100, 5, 5},
      {107, 100, 5, 5},
      {112, 100, 5, 5},
      {117, 100, 5, 5},
      {122, 100, 5, 5},
      {127, 100, 5, 5}
   };

   /**
    * Regions of the main sheet as x, y, width, height, used as sheet 1. Ranges the code uses: 4 to
    * 15 player frames (gameVars[21] + 4), 17 to 32 four directions per ghost, 33 to 35 blue
    * ghosts, 36 to 42 bonus items, 44 to 53 digits 0 to 9, 56 and 57 title images, 60 to 67 bonus
    * points, 68 the sound icon, 74 to 77 eyes, and 78 to 81 ghost points.
    */
   protected final static int[][] spriteRects = {
      {113, 88, 5, 5},//0
      null,
      null,
      {118, 88, 10, 4},//3
      {0, 63, 9, 9},
      {9, 63, 9, 9},//5
      {18, 63, 9, 9},
      {27, 63, 9, 9},
      {36, 63, 9, 9},
      {45, 63, 9, 9},
      {54, 63, 9, 9},//10
      {63, 63, 9, 9},
      {72, 63, 9, 9},
      {81, 63, 9, 9},
      {90, 63, 9, 9},
      {99, 63, 9, 9},//15
      null,
      {0, 72, 8, 8},
      {8, 72, 8, 8},
      {16, 72, 8, 8},
      {24, 72, 8, 8},//20
      {32, 72, 8, 8},
      {40, 72, 8, 8},
      {48, 72, 8, 8},
      {56, 72, 8, 8},
      {64, 72, 8, 8},//25
      {72, 72, 8, 8},
      {80, 72, 8, 8},
      {88, 72, 8, 8},
      {96, 72, 8, 8},
      {104, 72, 8, 8},//30
      {112, 72, 8, 8},
      {120, 72, 8, 8},//32
      {8, 80, 8, 8},
      {32, 80, 8, 8},
      {40, 80, 8, 8},//35
      {0, 88, 8, 8},
      {8, 88, 8, 8},
      {16, 88, 8, 8},
      {24, 88, 8, 8},
      {32, 88, 8, 8},//40
      {40, 88, 8, 8},
      {48, 88, 8, 8},
      null,//43
      {48, 80, 8, 8},
      {56, 80, 8, 8},//45
      {64, 80, 8, 8},
      {72, 80, 8, 8},
      {80, 80, 8, 8},
      {88, 80, 8, 8},
      {96, 80, 8, 8},//50
      {104, 80, 8, 8},
      {112, 80, 8, 8},
      {120, 80, 8, 8},
      {56, 88, 24, 8},
      {80, 88, 33, 7},//55
      {0, 50, 104, 13},
      {0, 0, 131, 50},
      {0, 96, 50, 7},
      {50, 96, 50, 7},
      {0, 103, 10, 9},//60
      {10, 103, 10, 9},
      {20, 103, 10, 9},
      {30, 103, 10, 9},
      {40, 103, 10, 9},
      {50, 103, 10, 9},//65
      {60, 103, 10, 9},
      {70, 103, 11, 9},
      {82, 104, 8, 8},
      null,
      null,//70
      null,
      null,
      null,
      {0, 80, 8, 8},
      {8, 80, 8, 8},//75
      {16, 80, 8, 8},
      {24, 80, 8, 8},
      {112, 50, 15, 5},
      {112, 55, 15, 5},
      {112, 60, 15, 5},//80
      {112, 65, 15, 5},
      {90, 104, 12, 8},
      null,
      null,
      null//85
   };

   /**
    * graphics is the Graphics of the paint in progress. backBuffer is the maze picture at 5 pixels
    * per tile; drawMaze and setTile change it, and paint copies it to the screen each frame.
    */
   Graphics graphics; // canvas
   Image backBuffer; // maze image
   Graphics backGraphics; // maze image

   /**
    * Layout of the saved record: 0 the marker 'M', 1 sound off when nonzero, 2 to 5 the high score
    * least significant byte first, 6 and 7 the level reached with it, and 8 the chosen language
    * index.
    */
   private byte[] saveData = new byte[9];

   // system variables
   private static byte splashTick = 0;
   private int menuState = 0; // 0: none, 1: menu list, 2: language list, 3: end game confirm, 4: quit confirm
   private int selectedMenu = 0;
   private int topicIndex = 0; // text shown in the scroll screen
   private int scrollPos = 0;
   private int scrollSpeed = 0;

   /**
    * The screen that was active when pause or menu was chosen; back from the menu returns to it.
    */
   private static int savedState;
   /**
    * Bit values 2 up, 4 left, 32 right, 64 down. heldKeys collects the keys now down; pressedKeys
    * is the most recent one. readDirectionKeys needs both to agree.
    */
   int heldKeys = 0; // keys held
   int pressedKeys = 0;
   /**
    * The small monospaced font serves menus, texts and the soft-key bar. baselineOffset is the
    * space below the baseline; the constructor zeroes it when it is negative or more than half a
    * line.
    */
   Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   int lineHeight = font.getHeight();
   int baselineOffset = lineHeight - font.getBaselinePosition();

   /**
    * Set by keys and soft keys and cleared by paint. Its meaning depends on the screen: start a
    * game on the title, pause while playing, redraw while paused, leave the scroll text.
    */
   boolean pendingCommand; // user pressed softkey
   Random random;

   /**
    * The patternTable row of the current level. It is reassigned whenever the level changes and
    * read for speeds, timers and release limits.
    */
   int[] levelRow;
   /**
    * Ghost modes from the previous frame. When a ghost was hidden last frame and now shows sprite
    * 34, paint draws 33 instead for that one frame.
    */
   int[] prevModes;

   /**
    * Start time of the current loop pass in run; the title screen also uses it to blink the start
    * text, on 1000 ms out of every 1500.
    */
   long frameTime;
   /**
    * Track last started by updateMusic, or -1. A new track starts only when the wanted one
    * differs.
    */
   int sirenTrack;

   /**
    * Height of the soft-key bar: one text line plus one pixel. The playfield area is the canvas
    * height minus this.
    */
   private int statusHeight;
   private Font hudFont;

   /**
    * Key codes treated as the left and right soft keys; getGameAction maps them to no action so
    * they never steer.
    */
   private int leftSoftKey = -6;
   private int rightSoftKey = -7;

   public PacManCanvas(MsPacman midlet) {
      // Must run before the playfield is sized, because the menus and title texts add
      // baselineOffset to their positions.
      if (baselineOffset < 0 || baselineOffset > lineHeight / 2) baselineOffset = 0;
      prevModes = new int[4];
      sirenTrack = -1;
      this.midlet = midlet;
      // Keeps the aliases valid later, because run fills levelTable in place instead of replacing
      // its rows.
      dxTable = levelTable[7];
      dyTable = levelTable[8];
      random = new Random();
      mazeIndex = 0;
      mazeVariant = 0;

      // initialize back buffer
      backBuffer = Image.createImage(140, 155);
      // The back buffer starts black, so a frame copied before the first drawMaze shows an empty
      // field.
      backGraphics = backBuffer.getGraphics();
      backGraphics.setColor(0x000000);
      backGraphics.fillRect(0, 0, 140, 155);
   }

   /**
    * Called when the canvas is hidden. Play switches to the paused screen with a full redraw and
    * paused sound; the title asks for a redraw; a paused game only repaints.
    */
   public void pauseGame() {
      if (gameVars[3] == 2) { // playing: pause
         gameVars[0] = 2;
         gameVars[53] = 1;
         gameVars[3] = 4;
         soundPlayer.pause();
         setSoftKeys(2);
      } else if (gameVars[3] == 1) {
         gameVars[0] = 1;
      } else if (gameVars[3] == 4) { // already paused: redraw
         gameVars[0] = 2;
         gameVars[53] = 1;
      }
   }

   public void hideNotify() {
      pauseGame();
   }

   public void showNotify() {
      repaint();
   }

   /**
    * Decodes maze mazeIndex from resourceBuffer into maze and finds its tunnel rows. It must run
    * after run has loaded the maze bytes and after mazeIndex is set, and it replaces every tile,
    * so eaten pellets return.
    */
   public void loadMaze() {
      int counter = 0;
      int index = 0;
      // Each maze takes 31 rows of 16 bytes, so maze 2 starts at byte 992.
      int base = mazeIndex * 16 * 31;

      // two tiles per byte, 32 tiles per row of which 30 are used
      for (int nibbleIndex = 0; nibbleIndex < 16 * 31 * 2; nibbleIndex++) {
         // Rows hold 32 nibbles and only the first 30 are tiles, so columns 30 and 31 are skipped;
         // index therefore advances by exactly 30 per row.
         if (nibbleIndex % 32 < 30) {
            // Even nibble indexes take the high half of the byte and odd ones the low half; the
            // mask strips the sign that the byte shift carries.
            int nibble = resourceBuffer[base + (nibbleIndex >> 1)];
            if ((nibbleIndex & 1) == 0) nibble >>= 4;
            nibble &= 0x0F;

            // Stored nibbles 5, 6 and 7 become flag tiles: 16 is empty with 0x10, 32 is empty with
            // 0x20, and 33 is a pellet with 0x20.
            if (nibble == 5) nibble = 16;
            if (nibble == 6) nibble = 32;
            if (nibble == 7) nibble = 33;
            maze[index++] = nibble;

            // A tunnel is marked by a 7 in the first unused nibble of a row, read at the last used
            // column. A mark in row 10 stores 9.
            if (nibbleIndex % 32 == 29
                  && (resourceBuffer[base + (nibbleIndex >> 1) + 1] >> 4 & 0x0f) == 7) {
               tunnelRows[counter] = nibbleIndex / 32 - 1;
               counter++;
            }
         }
      }
      // The count is stored last, so a maze with no tunnels leaves entry 2 at 0 and paint masks
      // nothing.
      tunnelRows[2] = counter;
   }

   public void run() {
      // wait until the display size is known
      while (getHeight() == gameHeight && getWidth() == screenWidth) {}

      // The status bar reuses the game font; its height, a line plus one pixel, is cut from the
      // playfield area.
      hudFont = font;
      statusHeight = lineHeight + 1;
      areaHeight = gameHeight = getHeight() - statusHeight;
      screenWidth = getWidth();

      offsetX = (screenWidth - 140) / 2;
      offsetY = (gameHeight - 155) / 2;

      // Slots 74 and 60 keep the size for drawing code; 73 is the progress bar width, 14 pixels
      // less on each side, and the bar itself is drawn from x 13.
      gameVars[74] = screenWidth;
      gameVars[60] = gameHeight;

      gameVars[67] = gameVars[74];
      gameVars[68] = gameVars[60] - 10 >> 1;
      gameVars[73] = gameVars[74] - 28;
      // Nonzero from here on, so paint stops returning at once and the progress screen can be
      // drawn.
      gameVars[49] = 1;
      // The device locale is used only when this property starts with 'Y'. Otherwise, or when its
      // first two letters are not in the available list, the default-language property applies,
      // and a blank value counts as none.
      String localize = midlet.getAppProperty("NAMCO-RUNTIME-LOCALIZE");
      String lan;
      if (localize != null && localize.charAt(0) == 'Y') {
         lan = System.getProperty("microedition.locale");
      } else {
         lan = null;
      }

      if (lan == null // use default
            || midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(lan.substring(0, 2)) == -1) { // not in list
         lan = midlet.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
      }
      if (lan != null && lan.trim().length() <= 0) {
         lan = null;
      }

      // Loads before the language picker so the last chosen language can be preselected and later
      // saved.
      loadRecord();

      // let the user pick a language if none was identified
      if (lan == null) {
         String langs = midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
         if (langs != null && langs.length() > 0) {
            // Codes are two letters with one separator, three characters each, so "en,fr,de" of
            // length 8 gives (8 + 1) / 3 = 3 codes.
            String[] langCodes = new String[(langs.length() + 1) / 3];
            languageNames = new String[langCodes.length];
            for (int lang = 0; lang < langCodes.length; lang++) {
               langCodes[lang] = langs.substring(lang * 3, 2 + lang * 3);
               languageNames[lang] = LocalizedText.languageName(langCodes[lang]);
            }
            // A saved index past the list, as after the list shrinks, falls back to the first
            // language.
            selectedMenu = saveData[8];
            if (selectedMenu >= langCodes.length) selectedMenu = 0;
            menuState = 2;
            // Blocks this thread while paint shows menu state 2; pressing fire in keyPressed sets
            // menuState to 0 and ends the wait.
            while (menuState == 2) {
               repaint();
               try {
                  Thread.sleep(100L);
               } catch (Exception e) {}
            }
            lan = langCodes[selectedMenu];
            saveData[8] = (byte) selectedMenu;
            saveRecord();

            selectedMenu = 0;
         } else {
            // With neither a usable locale, a default nor an available list, English is used.
            lan = "en";
         }
      }

      // Rebuilds the high score from bytes 5 down to 2, so bytes {0x10, 0x27, 0, 0} give 0x2710 =
      // 10000. Scores are kept in tens, so the title shows 100000.
      int score = 0;
      for (int b = 3; b >= 0; b--) {
         score = (score << 8) + (saveData[2 + b] & 0xff);
      }
      gameVars[47] = score;

      text = new LocalizedText(lan);

      // The progress bar sits at mid-height; the title layout is worked out later, once the sprite
      // sizes can be read.
      layoutY[4] = areaHeight >> 1;
      copyrightLines = new String[2];
      copyrightLines[0] = "\u00a91980-2006 Sample Games";
      copyrightLines[1] = "";

      repaint();

      // Labels need the loaded language; slot numbers match the values setSoftKeys uses.
      softKeys[5] = new Command(text.exitLabel, Command.SCREEN, 10);
      softKeys[3] = new Command(text.backLabel, Command.SCREEN, 10);
      softKeys[1] = new Command(text.pauseLabel, Command.SCREEN, 10);
      softKeys[2] = new Command(text.resumeLabel, Command.SCREEN, 10);
      softKeys[4] = new Command(text.menuLabel, Command.SCREEN, 10);

      text.layoutText(font, screenWidth);

      // Screen 5 is the progress bar, with only the exit key available.
      gameVars[3] = 5;
      setSoftKeys(5);

      try {
         // Table bytes in reading order: 15 by 4 for levelTable, 7 by 8 speeds, 22 by 8 patterns,
         // then per maze path counts, thresholds and power pellet spots, then path lengths and
         // path steps. Any read error drops into the empty catch and leaves the tables as they
         // are.
         DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/data.dat"));
         is.readFully(resourceBuffer, 0, 1071);
         int counter = 0;
         for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 4; col++) {
               levelTable[row][col] = resourceBuffer[counter++];
            }
         }
         // Bytes are signed here, so speed and pattern values above 127 would read as negative;
         // only thresholds are masked to 0 to 255.
         int table = 0;
         for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
               speedTable[table][row][col] = resourceBuffer[counter++];
            }
         }
         table = 0;
         for (int row = 0; row < 22; row++) {
            for (int col = 0; col < 8; col++) {
               patternTable[table][row][col] = resourceBuffer[counter++];
            }
         }

         // Nine bytes per maze: entry and exit path counts, three thresholds, then two pellet
         // columns and two pellet rows.
         for (int m = 0; m < 4; m++) {
            bonusPathCount[m][0] = resourceBuffer[counter++];
            bonusPathCount[m][1] = resourceBuffer[counter++];

            thresholds[m][0] = resourceBuffer[counter++] & 0xFF;
            thresholds[m][1] = resourceBuffer[counter++] & 0xFF;
            thresholds[m][2] = resourceBuffer[counter++] & 0xFF;

            powerPellets[m * 4 + 0][0] = powerPellets[m * 4 + 2][0] = resourceBuffer[counter++];
            powerPellets[m * 4 + 1][0] = powerPellets[m * 4 + 3][0] = resourceBuffer[counter++];
            powerPellets[m * 4 + 0][1] = powerPellets[m * 4 + 1][1] = resourceBuffer[counter++];
            powerPellets[m * 4 + 2][1] = powerPellets[m * 4 + 3][1] = resourceBuffer[counter++];
         }

         // All sixteen entry lengths come first, then sixteen exit lengths, so the arrays exist
         // before any step is read. Each step is column, row and direction; a column of 0 ends a
         // path.
         for (int m = 0; m < 4; m++) {
            for (int path = 0; path < 4; path++) {
               bonusEntryPaths[m][path] = new int[resourceBuffer[counter++]][3];
            }
         }
         for (int m = 0; m < 4; m++) {
            for (int path = 0; path < 4; path++) {
               bonusExitPaths[m][path] = new int[resourceBuffer[counter++]][3];
            }
         }
         for (int m = 0; m < 4; m++) {
            for (int path = 0; path < 4; path++) {
               for (int step = 0; step < bonusEntryPaths[m][path].length; step++) {
                  for (int c = 0; c < 3; c++) {
                     bonusEntryPaths[m][path][step][c] = resourceBuffer[counter++];
                  }
               }
            }
         }
         for (int m = 0; m < 4; m++) {
            for (int path = 0; path < 4; path++) {
               for (int step = 0; step < bonusExitPaths[m][path].length; step++) {
                  for (int c = 0; c < 3; c++) {
                     bonusExitPaths[m][path][step][c] = resourceBuffer[counter++];
                  }
               }
            }
         }
         // Replaces the table bytes with the maze data that loadMaze decodes.
         is.readFully(resourceBuffer);
         is.close();
      } catch (Exception e) {}

      try {
         // Each finished load moves the bar: 3 of 31 units after these three images, 14 after the
         // maze images and the intermission sheet, and the sounds fill the rest.
         splashFrames[0] = Image.createImage("/splash_anim.png");
         splashFrames[1] = Image.createImage("/splash_logo.png");
         spriteSheet = Image.createImage("/sp.png");

         gameVars[42] = gameVars[73] * 3 / 31;
         repaint();

         loadMazeImages();

         intermissionSheet = Image.createImage("/cb.png");
         gameVars[42] = gameVars[73] * 14 / 31;
         repaint();
      } catch (Exception e) {}

      // Sounds load after the images so the bar keeps moving while they decode.
      soundPlayer = new MidiSoundPlayer();

      // Per slot flags passed to init as is: slots 0 to 9 get 1 and a mix of priorities, slots 10
      // to 16 get 0 and priority 1.
      int[] sounds = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
      int[] priorities = {3, 2, 3, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1};
      // Slots 10 to 16 get type 1, slot 8 type 2, slot 9 type 3 when the player reports support
      // level 4, and the rest type 0.
      int[] types = new int[17];
      for (int c = 0; c < 17; c++) {
         if (c >= 10) types[c] = 1;
      }
      types[8] = 2;

      if (soundPlayer.getSupportLevel() == 4) types[9] = 3;

      // Only slots 0 to 7 get files; the remaining entries stay null.
      String fileNames = "s0.mid,s1.mid,s2.mid,s3.mid,s4.mid,s5.mid,s6.mid,s7.mid";
      String[] fileNamesArray = new String[17];
      int start = 0;

      // the number after 's' is the sound slot of each file
      if (fileNames.length() > 0) {
         do {
            int end = fileNames.indexOf(',', start);
            if (end < 0) end = fileNames.length();
            String name = fileNames.substring(start, end);
            // The digits after the 's' give the slot: "s3.mid" fills slot 3, and "s12.mid" would
            // fill slot 12 because its third character is not a dot.
            int item = name.charAt(1) - '0';
            if (name.charAt(2) != '.') item = 10 * item + (name.charAt(2) - '0');
            fileNamesArray[item] = "/" + name;
            start = end + 1;
         } while (start < fileNames.length());
      }

      try {
         soundPlayer.init(fileNamesArray, types, priorities, sounds, null);
      } catch (Exception e) {}

      // loadNext reports how much it loaded, and 0 means done. An exception restarts the inner
      // loop, so loading goes on until a call returns 0.
      int loadedTotal = 0;
      while (true) {
         try {
            int loaded;
            while ((loaded = soundPlayer.loadNext()) != 0) {
               loadedTotal += loaded;
               // With gameVars[73] at 148, after 5 loaded units the bar is 148 * 19 / 31 = 90
               // pixels.
               gameVars[42] = gameVars[73] * (loadedTotal + 3 + 1 + 10) / 31;
               repaint();
            }
            break;
         } catch (Exception e) {}
      }
      // Byte 1 of the record is the sound-off flag, so sound starts enabled when it is 0.
      soundPlayer.setEnabled(saveData[1] == 0, null);
      System.gc();

      dialog = new DialogPanel(this, 70, screenWidth, gameHeight, soundPlayer);

      // h is the height left after five text lines and both title images. The three branches give
      // less spacing as h shrinks.
      int h = areaHeight - (5 * lineHeight + getSpriteHeight(1, 57) + getSpriteHeight(1, 56));

      // Example with areaHeight 190, lineHeight 13 and image heights 50 and 13: h is 190 - 128 =
      // 62, not above 25 + 13 + 26 = 64, so the middle branch sets layoutY[0] to 8 and layoutY[3]
      // to 151.
      if (h > getSpriteHeight(1, 57) / 2 + getSpriteHeight(1, 56) + lineHeight + lineHeight) {
         layoutY[0] = getSpriteHeight(1, 57) / 2;
         layoutY[3] = areaHeight - (2 * lineHeight + 2 * getSpriteHeight(1, 56));
      } else if (h > 10) {
         layoutY[0] = 8;
         layoutY[3] = areaHeight - (2 * lineHeight + getSpriteHeight(1, 56));
      } else {
         layoutY[0] = 0;
         layoutY[3] = areaHeight - getSpriteHeight(1, 56);
         if (h > 0) layoutY[3] -= 2 * lineHeight;
      }
      // is there room for an empty line between title image and text?
      if (layoutY[3] - (layoutY[0] + getSpriteHeight(1, 57)) - 3 * lineHeight > 3 * lineHeight) {
         // Continuing the example, 151 - 58 - 39 = 54 exceeds 39, so the high score line goes a
         // blank line below the title at 71, and the start text lands at (71 + 13 + 151) / 2 =
         // 117.
         layoutY[1] = layoutY[0] + getSpriteHeight(1, 57) + lineHeight;
      } else {
         layoutY[1] = layoutY[0] + getSpriteHeight(1, 57) + 2;
      }
      layoutY[2] = (layoutY[1] + lineHeight + layoutY[3]) / 2;

      gameVars[3] = 8; // splash screen
      repaint();
      int c2 = 0;
      // Twenty repaints at 100 ms show the splash for about two seconds and step its animation.
      while (c2++ < 20) {
         try {
            Thread.sleep(100L);
         } catch (Exception e) {}
         repaint();
      }

      // Prepares maze 0 and the idle state for the title: state 0 will start a new game when play
      // begins.
      loadMaze();
      System.gc();
      gameVars[1] = 0;
      gameVars[0] = 1;
      gameVars[35] = 0;
      gameVars[76] = 0;
      gameVars[75] = 0;
      gameVars[77] = 0;
      // levelIndex selects the only table in patternTable; row 0 is level 0.
      levelRow = patternTable[levelIndex][0];
      setSoftKeys(4);
      gameVars[3] = 1;
      // Dropping the splash images lets them be collected, since screen 8 is never shown again.
      splashFrames = null;

      // Starts with a 17 ms pass; once the canvas is shown each pass lasts 70 ms, and that is the
      // frame period the game timing assumes.
      int tick = 17;
      for (;;) {
         frameTime = System.currentTimeMillis();
         if (isShown()) {
            repaint();
            tick = 70;
         }
         // Sleeps only for what is left of the pass, so a slow repaint request shortens the sleep
         // instead of adding to it.
         if (System.currentTimeMillis() - frameTime < tick) {
            try {
               Thread.sleep(tick - System.currentTimeMillis() + frameTime);
            } catch (Exception e) {}
         }
      }
   }

   /**
    * Loads the ten maze backgrounds, moving the progress bar from 4 to 13 of 31 units. Garbage
    * collection before each image leaves room for it.
    */
   private void loadMazeImages() {
      try {
         for (int digit = 0; digit < 10; digit++) {
            System.gc();
            try {
               // Loads mp00.png to mp09.png, the maze backgrounds picked through variantImages. A
               // failed image leaves its slot null.
               mazeImages[digit] = Image.createImage("/mp0" + digit + ".png");
            } catch (Exception e) {}

            gameVars[42] = gameVars[73] * (digit + 1 + 3) / 31;
            repaint();
         }
      } catch (Exception e) {}
   }

   /**
    * Advances the play state machine in gameVars[1]; paint calls it once per frame while playing
    * and during the intermission dialog. States 21 and 22 are timers that count gameVars[2] down
    * and then jump to gameVars[15]. State 24, normal play, has no case, so nothing happens here
    * then. Nothing runs while a ghost-eaten freeze is counting.
    */
   private void updateState() {
      if (gameVars[13] != 0) return;
      switch (gameVars[1]) {
         // New game: shows both ready labels, starts sound 0, and after 28 frames goes to state 1
         // with gameVars[38] at 0.
         case 0:
            gameVars[75] = 1;
            gameVars[76] = 1;
            soundPlayer.play(0, true);
            resetPositions();
            gameVars[27] = 0;
            gameVars[23] = 0;
            gameVars[37] = 0;
            gameVars[21] = 7;
            gameVars[11] = 0;
            gameVars[53] = 0;
            gameVars[26] = 0;
            gameVars[38] = 0;
            gameVars[2] = 28;
            gameVars[15] = 1;
            gameVars[1] = 22;
            clearKeys();
            break;

         // Starts a round. After a cleared maze on levels 1, 4, 8, 12 or 16 the intermission
         // dialog comes first; otherwise the actors are reset, and gameVars[38] decides between
         // continuing after a lost life, taking a life at game start, or moving to the next level.
         case 1:
            gameVars[75] = 0;
            gameVars[76] = 1;
            gameVars[23] = 0;
            bonus[11] = 0;
            bonus[12] = 0;
            if ((gameVars[25] == 1 || gameVars[25] == 4 || gameVars[25] == 8
                  || gameVars[25] == 12 || gameVars[25] == 16) && gameVars[38] != 2 && gameVars[38] != 0) {
               // intermission
               setSoftKeys(3);
               gameVars[1] = 30;
               gameVars[64] = 1;

               // Level 1 gives intermission 0, level 4 intermission 1, and levels 8, 12 and 16
               // intermission 2.
               if (gameVars[25] == 1) gameVars[63] = 0;
               else if (gameVars[25] == 4) gameVars[63] = 1;
               else gameVars[63] = 2;

               System.gc();

               dialog.show(gameVars[63]);
               gameVars[3] = 6; // dialog
            } else {
               resetActors(1);
               resetPositions();
               gameVars[27] = 1;

               if (gameVars[38] == 2) {
                  gameVars[12] = 0;
                  // After a lost life, slot 12 restarts at 0 so the ghosts leave the house one at
                  // a time under the levelTable row 14 limits; 17 asks for the maze and bars to be
                  // redrawn.
                  gameVars[0] = 17;
               } else {
                  gameVars[4] = 0;
                  gameVars[14] = 0;
                  gameVars[23] = 0;
                  gameVars[0] = 16;
                  unlockGhosts();

                  if (gameVars[38] == 0) {
                     // A new game starts with 3 lives and shows one player on the field, so the
                     // lives bar shows 2.
                     gameVars[28]--;
                     gameVars[0] = 16;
                  } else {
                     gameVars[0] = 17;
                     gameVars[25]++;
                     gameVars[34] = gameVars[25];
                     // Levels above 20 cycle through table rows 5 to 20: level 21 gives 5, 36
                     // gives 20, and 37 gives 5 again. levelMazes gives the maze, 0 to 3.
                     // levelVariants gives the variant, 0 to 5, which picks the background images
                     // and pellet sprites.
                     mazeIndex = gameVars[25];
                     if (mazeIndex > 20) {
                        mazeIndex = (mazeIndex - 21 & 0x0F) + 5;
                     }
                     mazeIndex = levelMazes[mazeIndex];
                     mazeVariant = gameVars[25];
                     if (mazeVariant > 20) {
                        mazeVariant = (mazeVariant - 21 & 0x0F) + 5;
                     }
                     mazeVariant = levelVariants[mazeVariant];
                     loadMaze();
                     if (gameVars[34] > 20) {
                        gameVars[34] = 20;
                     }
                     levelRow = patternTable[levelIndex][gameVars[34]];
                  }
               }

               // The player starts facing left; state 2 follows after 34 frames.
               desiredDir = 2;
               gameVars[26] = 0;
               gameVars[5] = 0;
               gameVars[13] = 0;
               gameVars[2] = 34;
               gameVars[15] = 2;
               gameVars[1] = 22;
            }
            clearKeys();
            break;

         // Play begins: ghost 0 scatters at once, ghost 1 heads out of the house and ghosts 2 and
         // 3 wait in it. The phase timers restart and state 24 is normal play.
         case 2:
            gameVars[76] = 0;
            gameVars[0] = 3;
            gameVars[27] = 2;
            actors[0][8] = 1;
            actors[0][14] = 0;
            actors[1][8] = 7;
            actors[2][8] = 5;
            actors[3][8] = 5;
            gameVars[1] = 24;
            gameVars[31] = 0;
            gameVars[32] = 0;
            gameVars[62] = 0;
            // Falls into the maze-cleared steps only when cheatMode is 2.
            if (cheatMode != 2) break;
         case 3:
            // Maze cleared: ghosts vanish, the player keeps the first frame of its current
            // direction, and after 12 frames flashing begins at state 4.
            gameVars[27] = 1;
            gameVars[21] = gameVars[21] / 3 * 3;
            resetActors(0);
            gameVars[2] = 12;
            gameVars[15] = 4;
            gameVars[1] = 22;
            break;

         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
            // Eight 4-frame steps: even states show the flash image (gameVars[0] 4), odd ones the
            // normal one (5). State 21 also waits until paint has used the request, and state 11
            // leads to 12.
            gameVars[0] = 4 + (gameVars[1] & 1);
            gameVars[2] = 4;
            gameVars[15] = gameVars[1] + 1;
            gameVars[1] = 21;
            break;

         case 12:
            // gameVars[38] 1 tells state 1 that the maze was cleared.
            gameVars[38] = 1;
            gameVars[1] = 1;
            break;

         case 13:
            // The player was caught: a 12 frame pause, then the death sequence from state 40.
            gameVars[2] = 12;
            gameVars[15] = 40;
            gameVars[1] = 22;
            break;

         // Entered from state 50 once the death sequence ends.
         case 19:
            gameVars[23] = 0;
            gameVars[27] = 0;
            // A lost life costs one unless cheatMode is 3; below 0 the game is over.
            if (cheatMode != 3) gameVars[28]--;
            // With 0 lives left the count drops to -1 here, so the game ends after the player
            // loses with no spares.
            if (gameVars[28] < 0) { // game over
               gameVars[27] = 0;
               resetActors(0);
               gameVars[15] = 20;
               gameVars[1] = 21;
            } else {
               gameVars[38] = 2;
               gameVars[1] = 1;
            }
            break;

         case 20:
            // Game over: screen 3 draws once for gameVars[0] 9 and paint returns to the title
            // after 36 frames.
            gameVars[3] = 3;
            gameVars[0] = 9;
            gameVars[1] = 23;
            gameVars[2] = 36;
            {
               // The record is rewritten only on a new high score, storing it and the level it
               // reached least significant byte first.
               int s = gameVars[11];
               if (gameVars[47] < s) {
                  gameVars[47] = s;
                  gameVars[70 + levelIndex] = gameVars[47];
                  int value = gameVars[47];
                  for (int b = 0; b < 4; b++) {
                     saveData[2 + b] = (byte) (value & 0xff);
                     value >>= 8;
                  }
                  value = gameVars[25];
                  for (int b = 0; b < 2; b++) {
                     saveData[6 + b] = (byte) (value & 0xff);
                     value >>= 8;
                  }
                  saveRecord();
               }
            }
            break;

         case 21:
            // Waits for both the timer and a cleared redraw request, so a frame that asked for
            // drawing is painted before the jump.
            if (gameVars[2] != 0) {
               gameVars[2]--;
            }
            if (gameVars[0] == 0 && gameVars[2] == 0) {
               gameVars[1] = gameVars[15];
            }
            break;

         case 22:
            gameVars[2]--;
            if (gameVars[2] == 0) {
               gameVars[1] = gameVars[15];
            }
            break;

         case 30:
            // Runs once the dialog is finished. It does the next-level work of state 1 and also
            // sets the flags that redraw the top bar, maze and bars.
            if (gameVars[64] == 0) { // intermission over
               gameVars[3] = 2;
               flags[3] = 1;
               resetActors(1);
               resetPositions();
               gameVars[27] = 1;
               gameVars[4] = 0;
               gameVars[14] = 0;
               gameVars[23] = 0;
               unlockGhosts();
               gameVars[0] = 49;
               gameVars[25]++;
               gameVars[34] = gameVars[25];
               mazeIndex = gameVars[25];
               if (mazeIndex > 20) {
                  mazeIndex = (mazeIndex - 21 & 0x0F) + 5;
               }
               mazeIndex = levelMazes[mazeIndex];
               mazeVariant = gameVars[25];
               if (mazeVariant > 20) {
                  mazeVariant = (mazeVariant - 21 & 0x0F) + 5;
               }
               mazeVariant = levelVariants[mazeVariant];
               loadMaze();
               if (gameVars[34] > 20) {
                  gameVars[34] = 20;
               }
               levelRow = patternTable[levelIndex][gameVars[34]];
               desiredDir = 2;
               gameVars[26] = 0;
               gameVars[5] = 0;
               gameVars[13] = 0;
               gameVars[2] = 34;
               gameVars[15] = 2;
               gameVars[1] = 22;
            }
            break;

         case 40:
            // Death sequence: states 41 to 49 each show one player frame for 2 frames, cycling 8,
            // 11, 2, 5; state 50 shows frame 11 and ends in state 19.
            gameVars[21] = 6;
            for (int a = 0; a < 4; a++) actors[a][7] = 0;
            gameVars[0] = 7;
            gameVars[2] = 4;
            gameVars[15] = 41;
            gameVars[1] = 22;
            soundPlayer.play(3, true);
            break;

         case 41:
         case 45:
         case 49:
            gameVars[21] = 8;
            gameVars[2] = 2;
            gameVars[15] = gameVars[1] + 1;
            gameVars[1] = 22;
            break;

         case 42:
         case 46:
            gameVars[21] = 11;
            gameVars[2] = 2;
            gameVars[15] = gameVars[1] + 1;
            gameVars[1] = 22;
            break;
         case 43:
         case 47:
            gameVars[21] = 2;
            gameVars[2] = 2;
            gameVars[15] = gameVars[1] + 1;
            gameVars[1] = 22;
            break;
         case 44:
         case 48:
            gameVars[21] = 5;
            gameVars[2] = 2;
            gameVars[15] = gameVars[1] + 1;
            gameVars[1] = 22;
            break;
         case 50:
            gameVars[21] = 11;
            gameVars[2] = 2;
            gameVars[1] = 19;
            break;
         default:
            break;
      }
   }

   /**
    * Marks ghosts 1 up to level + 1 as released, at most 3: level 0 frees ghost 1 only, level 1
    * ghosts 1 and 2, and level 2 or later all three.
    */
   private void unlockGhosts() {
      gameVars[12] = gameVars[25] + 1;
      if (gameVars[12] > 3) gameVars[12] = 3;
      for (int a = 1; a <= gameVars[12]; a++) {
         actors[a][11] = 1;
      }
   }

   /**
    * Puts every ghost at its start spot from levelTable rows 11 to 13, clears its timers and
    * flags, and marks it as in the house. Mode 0 hides the ghosts and mode 1 shows them.
    */
   private void resetActors(int mode) {
      for (int c = 0; c < 4; c++) {
         int[] list = actors[c];
         // x lands half a tile right of a tile centre (column * 16 + 16), so column 13 gives 224,
         // between two tiles; y is a tile centre.
         list[0] = levelTable[11][c] * 16 + 8 + 8;
         list[1] = levelTable[12][c] * 16 + 8;
         list[2] = list[0];
         list[3] = list[2];
         list[4] = list[1];
         list[5] = levelTable[13][c];
         list[6] = 17 + c * 4;
         list[7] = mode;
         list[8] = 0;
         list[11] = 0;
         list[10] = 0;
         list[9] = 0;
         list[12] = 0;
         list[13] = 0;
         list[14] = 1;
         list[17] = list[5];
         list[15] = list[0];
         list[16] = list[1];
         list[19] = 0;
         list[18] = 0;
      }
   }

   /**
    * Moves every ghost once per frame. Each gets a distance from the speed tables, spends it in
    * ghost-house steps or tile by tile through the maze, turning at tile centres by its behaviour,
    * then picks its sprite. It records the previous position, direction and where it turned, for
    * checkGhostCollisions.
    */
   private void moveActors() {
      for (int actor = 0; actor < 4; actor++) {
         int[] list = actors[actor];
         // During a ghost-eaten freeze only eyes keep moving.
         if (gameVars[13] != 0 && list[7] != 3) continue;
         // A ghost eaten this frame becomes eyes heading home and does not move until the next
         // frame.
         if (list[8] == 11) {
            list[8] = 4;
            list[7] = 3;
         } else {
            int in = tileAt(list[0], list[1]);
            list[13] = 0; // distance allocated to an actor
            if (list[7] == 3) {
               list[13] += 16;
            } else {
               int speedColumn;
               // Tunnel tiles use speed column 6. Ghost 0, once sped up and not blue, uses column
               // 2 or 3. Other ghosts use 3 + mode, so 4 when normal and 5 when blue. The result
               // is halved for the frame.
               if ((in & 0x10) != 0) {
                  speedColumn = 6;
               } else if (actor == 0 && gameVars[14] != 0 && list[7] != 2) {
                  speedColumn = gameVars[14] + 1;
               } else {
                  speedColumn = 3 + list[7];
               }
               list[13] += speedTable[levelIndex][levelRow[6]][speedColumn] * 70 / 140;
            }

            int d = list[13];
            // A pending power pellet gives levelRow[4] * 3 * 1000 / 5 / 70 blue frames: a value of
            // 5 gives 42. Scattering, chasing or random ghosts reverse; with a nonzero time they
            // turn random and blue.
            if (list[9] == 1) {
               list[9] = 0;
               list[10] = 0;
               if (list[7] != 3) {
                  list[12] = levelRow[4] * 3 * 1000 / 5 / 70;
                  if (list[8] >= 1 && list[8] <= 3) {
                     if (list[12] != 0) list[8] = 3;
                     list[5] ^= 2;
                  }
                  if (list[12] != 0) {
                     list[7] = 2;
                  }
               }
            } else if (list[10] == 1) {
               list[10] = 0;
               if (list[8] == 1 || list[8] == 2) list[5] ^= 2;
            }
            list[15] = list[0]; // last position
            list[16] = list[1];
            list[17] = list[5]; // last direction
            list[19] = 0; // reset collision detection flags
            list[18] = 0;

            if (list[8] != 0) {
               // House moves ignore walls. The ghost bobs between y 225 and 239, steers to column
               // x 224, rises to the door at y 184, or, as eyes, sinks to y 232 and goes to its
               // own spot. Each step moves 4 units per frame.
               if (list[14] == 1) { // inside or leaving the ghost house
                  switch (list[8]) {
                     case 5:
                        // A released ghost leaves the bob only at y 232. Ghosts 2 and 3 head
                        // sideways toward the middle first; the others go straight to step 7.
                        if (list[11] != 0 && 232 == list[1]) {
                           list[8] = 6;
                           if (actor == 2) {
                              list[5] = 0;
                           }
                           if (actor == 3) {
                              list[5] = 2;
                           }
                        } else if (list[1] < 225) {
                           list[5] = 1;
                        } else if (list[1] > 239) {
                           list[5] = 3;
                        }
                        break;
                     case 6:
                        if (actor == 2) {
                           if (224 <= list[0]) {
                              list[0] = 224;
                              list[8] = 7;
                              list[5] = 3;
                           }
                        } else if (224 >= list[0]) {
                           list[0] = 224;
                           list[8] = 7;
                           list[5] = 3;
                        }
                        break;
                     case 7:
                        if (list[11] != 0) {
                           list[5] = 3;
                           // Reaching y 184 puts the ghost outside the door: it takes scatter or
                           // chase, moves 4 units left to a tile centre and faces left.
                           if (184 >= list[1]) {
                              list[1] = 184;
                              list[11] = 0;
                              list[14] = 0;
                              setActorMode(actor, false);
                              list[0] -= 4;
                              list[5] = 2;
                           }
                        } else if (list[1] < 225) {
                           list[5] = 1;
                        } else if (list[1] > 239) {
                           list[5] = 3;
                        }
                        break;
                     case 8:
                        // Eyes back at y 232 turn into a normal ghost: ghosts 0 and 1 rise again
                        // at once, while 2 and 3 first slide to x 188 or 252 and then bob.
                        if (list[1] >= 232) {
                           list[1] = 232;
                           switch (actor) {
                              case 0:
                              case 1:
                                 list[8] = 7;
                                 list[7] = 1;
                                 list[11] = 1;
                                 break;
                              case 2:
                                 list[5] = 2;
                                 list[8] = 9;
                                 break;
                              case 3:
                                 list[5] = 0;
                                 list[8] = 10;
                                 break;
                              default:
                                 break;
                           }
                        }
                        break;
                     case 9:
                        if (list[0] <= 188) {
                           list[0] = 188;
                           list[8] = 5;
                           list[7] = 1;
                           list[5] = 0;
                           list[11] = 1;
                        }
                        break;
                     case 10:
                        if (list[0] >= 252) {
                           list[0] = 252;
                           list[8] = 5;
                           list[7] = 1;
                           list[5] = 2;
                           list[11] = 1;
                        }
                        break;
                     default:
                        break;
                  }
                  list[0] += (dxTable[list[5]] << 3) * 70 / 140;
                  list[1] += (dyTable[list[5]] << 3) * 70 / 140;
                  list[2] = list[0];
               } else {
                  // Spends the distance d in pieces. At a tile centre it may turn and moves at
                  // most one tile; between centres it moves only as far as the next centre. The
                  // loop repeats until d is used up.
                  do {
                     in = tileAt(list[0], list[1]);
                     int[] move = {0, 0};
                     if ((list[0] & 0x0F) == 8 && (list[1] & 0x0F) == 8) { // at a tile center
                        int exits = 0;
                        int lastExit = 0;
                        for (int dir = 0; dir < 4; dir++) {
                           // Counts exits other than the reverse and walls, leaving out up on 0x20
                           // tiles for normal ghosts; a single exit is taken without asking the
                           // behaviour.
                           if ((list[5] ^ 2) != dir && (tileNeighbor(list[0], list[1], dir) & 0x0f) < 3
                                 && ((in & 0x20) == 0 || dir != 3 || list[7] != 1)) {
                              exits++;
                              lastExit = dir;
                           }
                        }
                        // Scatter aims at the ghost's corner from levelTable rows 9 and 10. Chase
                        // aims at the player (ghost 0), three tiles ahead of the player (ghost 1),
                        // or the player's position mirrored through ghost 0 (ghost 2).
                        if (exits > 1) {
                           switch (list[8]) {
                              case 1:
                                 list[5] = nearestDirection(list[0], list[1],
                                       levelTable[9][actor] * 16, levelTable[10][actor] * 16, list[5], in);
                                 break;
                              case 2:
                                 switch (actor) {
                                    case 0:
                                       list[5] = nearestDirection(list[0], list[1],
                                             gameVars[16], gameVars[17], list[5], in);
                                       break;
                                    case 1: // aim ahead of the player
                                       list[5] = nearestDirection(list[0], list[1],
                                             gameVars[16] + dxTable[gameVars[20]] * 3 * 16,
                                             gameVars[17] + dyTable[gameVars[20]] * 3 * 16, list[5], in);
                                       break;
                                    case 2:
                                       list[5] = nearestDirection(list[0], list[1],
                                             gameVars[16] * 2 - actors[0][0],
                                             gameVars[17] * 2 - actors[0][1], list[5], in);
                                       break;
                                    case 3: // wander when close to the player
                                       // Ghost 3 moves at random while within 64 units, four
                                       // tiles, of the player on both axes, and chases otherwise.
                                       if (list[0] - gameVars[16] > -64 && list[0] - gameVars[16] < 64
                                             && list[1] - gameVars[17] > -64 && list[1] - gameVars[17] < 64) {
                                          list[5] = pickRandomDirection(list[0], list[1], list[5], in & 0x20);
                                          break;
                                       }
                                       list[5] = nearestDirection(list[0], list[1],
                                             gameVars[16], gameVars[17], list[5], in);
                                       break;
                                    default:
                                       break;
                                 }
                                 break;
                              case 3:
                                 list[5] = pickRandomDirection(list[0], list[1], list[5], 0);
                                 break;
                              case 4:
                                 // Eyes aim at the door entrance, x 208, y 176.
                                 list[5] = nearestDirection(list[0], list[1], 208, 176, list[5], in);
                                 break;
                              default:
                                 break;
                           }
                        } else if (exits == 1) {
                           // Eyes at the single exit in front of the door enter the house at x
                           // 224, heading down, and move no further this frame.
                           if (list[8] == 4 && list[0] == 216 && list[1] == 184) { // eyes reached the house
                              list[0] = 224;
                              list[8] = 8;
                              list[5] = 1;
                              list[14] = 1;
                              d = 0; // done for this frame
                           } else {
                              list[5] = lastExit;
                           }
                        }
                        // Records that the ghost turned and how much of its distance came before
                        // the turn, so collision checks can rebuild its path.
                        if (list[5] != list[17]) {
                           list[19] = 1;
                           list[18] = list[13] - d;
                        }
                        if (d >= 16) {
                           move[0] = dxTable[list[5]] << 4;
                           move[1] = dyTable[list[5]] << 4;
                           d -= 16;
                        } else {
                           move[0] = dxTable[list[5]] * d;
                           move[1] = dyTable[list[5]] * d;
                           d = 0;
                        }
                     } else {
                        int dir = list[5];
                        // Distance to the next centre along the direction of travel. Heading right
                        // at x & 15 = 12 gives -4, then 12 after wrapping, reaching the next
                        // tile's centre. Heading left at 12 gives 4 back to the current centre.
                        int[] axisPos = {list[0] & 0x0f, list[1] & 0x0f};
                        int axis = dir != 0 && dir != 2 ? 1 : 0;
                        move[axis] = 8 - axisPos[axis]; // distance to the next center
                        if (dir > 1) move[axis] = -move[axis];
                        if (move[axis] < 0) {
                           move[axis] += 16;
                        }
                        if (d >= move[axis]) {
                           d -= move[axis];
                        } else {
                           move[axis] = d;
                           d = 0;
                        }
                        if (dir > 1) move[axis] = -move[axis];
                     }
                     list[0] += move[0]; // position update
                     list[1] += move[1];
                  } while (d > 0);
                  // x runs from 16 to 495 across the 30 columns, 480 units; crossing either end
                  // moves the ghost to the other side.
                  if (list[0] - 16 >= 480) {
                     list[0] -= 480;
                  }
                  if (list[0] - 16 < 0) {
                     list[0] += 480;
                  }
                  // Near the right edge the drawn x goes negative, so the ghost appears at the
                  // left as it enters the tunnel.
                  if (list[0] - 16 > 448) {
                     list[2] = list[0] - 480;
                  } else {
                     list[2] = list[0];
                  }
               }
            }

            switch (list[7]) {
               case 1:
                  list[6] = 17 + actor * 4 + list[5]; // set drawing direction
                  break;
               case 2:
                  // Blue ghosts blink to sprite 35 on 3 of every 8 frames during their last 32
                  // blue frames, but only in state 24. When the time runs out a random ghost gets
                  // scatter or chase back.
                  if (list[12] < 32 && (gameVars[6] & 0x07) < 3 && gameVars[1] == 24) {
                     list[6] = 35;
                  } else {
                     list[6] = 34;
                  }
                  if (list[12] == 0) {
                     list[7] = 1;
                     if (list[8] == 3) {
                        setActorMode(actor, false);
                     }
                     break;
                  }
                  list[12]--;
                  break;
               case 3:
                  // Eyes use sprites 74 to 77, one per direction.
                  list[6] = 74 + list[5];
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Puts the player at its start spot x 220, y 376 facing left with frame 8, clears its movement
    * records and shows the pause and menu keys.
    */
   private void resetPositions() {
      System.gc();
      gameVars[24] = 0;
      gameVars[33] = 0;
      gameVars[16] = 220;
      gameVars[17] = 376;
      gameVars[22] = gameVars[16];
      gameVars[18] = gameVars[22];
      gameVars[19] = gameVars[17];
      gameVars[20] = 2;
      gameVars[21] = 8;
      gameVars[43] = 0;
      gameVars[29] = 0;
      gameVars[36] = 0;
      gameVars[56] = gameVars[20];
      gameVars[54] = gameVars[16];
      gameVars[55] = gameVars[17];
      gameVars[59] = 0;
      gameVars[57] = 0;
      gameVars[58] = 0;
      setSoftKeys(1);
   }

   /**
    * Chooses the looping background track while in state 24 and stops it in any other state;
    * players below support level 2 skip music. Any eyes give track 16, else any blue ghost 15,
    * else the pellets eaten give 10 to 14; 130 eaten gives track 11.
    */
   private void updateMusic() {
      if (soundPlayer.getSupportLevel() < 2) return;
      if (gameVars[1] != 24) {
         if (sirenTrack > 0) {
            soundPlayer.stop(sirenTrack);
            sirenTrack = -1;
         }
         return;
      }
      int next = -1;
      for (int actor = 0; actor < 4; actor++) {
         if (actors[actor][7] == 2) {
            next = 15;
         }
         if (actors[actor][8] == 4) {
            next = 16;
            break;
         }
      }
      if (next < 0) {
         if (gameVars[4] >= 228) {
            next = 14;
         } else if (gameVars[4] >= 212) {
            next = 13;
         } else if (gameVars[4] >= 180) {
            next = 12;
         } else if (gameVars[4] >= 116) {
            next = 11;
         } else {
            next = 10;
         }
      }

      if (next != sirenTrack) {
         sirenTrack = next;
         soundPlayer.play(next, true);
      }
   }

   /**
    * Moves the player for one frame, eats pellets, runs the bonus item and picks the animation
    * frame. Distance comes from the speed table, column 1 while any ghost is blue. The move is
    * split into pieces along the travel axis while the other axis is pulled toward the tile
    * centre, which lets the player cut corners.
    */
   private void movePlayer() {
      gameVars[54] = gameVars[16]; // last location
      gameVars[55] = gameVars[17];
      // The previous position and direction, plus slots 57 to 59, describe this frame's path for
      // checkGhostCollisions.
      gameVars[56] = gameVars[20];

      gameVars[59] = 0;
      gameVars[57] = 0;
      gameVars[58] = 0;
      gameVars[35] = speedTable[levelIndex][levelRow[6]][gameVars[33]] * 70 / 140;
      int d = gameVars[35];
      int blocked = 0;
      // During a ghost-eaten freeze the player keeps the first frame of its current direction and
      // does not move.
      if (gameVars[13] != 0) {
         gameVars[21] = gameVars[21] / 3 * 3;
         return;
      }

      // Only mode 2 responds to keys; in other modes the player stands still.
      if (gameVars[27] == 2) {
         readDirectionKeys();
         int ahead;
         int dir;
         do {
            int desiredDir = this.desiredDir;
            // A wanted direction is taken as soon as the tile beyond is open, even before the
            // player is centred.
            if ((tileNeighbor(gameVars[16], gameVars[17], desiredDir) & 0x0f) < 3) {
               gameVars[20] = desiredDir; // user direction is honored
            }
            ahead = tileNeighbor(gameVars[16], gameVars[17], gameVars[20]) & 0x0f;
            dir = gameVars[20];
            int moveVar;
            int crossVar;
            int moveAxis;
            int crossAxis;
            if ((dir & 1) != 0) {
               moveVar = 17;
               crossVar = 16;
               moveAxis = 1;
               crossAxis = 0;
            } else {
               moveVar = 16;
               crossVar = 17;
               moveAxis = 0;
               crossAxis = 1;
            }
            int lastPos = gameVars[moveVar] & 0x0f;
            int crossPos = gameVars[crossVar] & 0x0f;
            int[] move = {0, 0};
            if (ahead < 3) {
               // The move reaches one unit past the tile edge: heading right at x & 15 = 8 gives
               // 16 - 8 + 1 = 9, landing at 1 in the next tile. A blocked player only moves to the
               // centre and then stops for this frame.
               if (dir > 1) {
                  move[moveAxis] = lastPos + 1;
               } else {
                  move[moveAxis] = 16 - lastPos + 1;
               }
            } else {
               blocked = 1;
               if (lastPos != 8) { // align with the center
                  if (dir > 1) {
                     move[moveAxis] = lastPos - 8;
                  } else {
                     move[moveAxis] = 8 - lastPos;
                  }
               }
            }
            if (move[moveAxis] > d) {
               move[moveAxis] = d;
            }
            // Steps back onto the centre line of the other axis. If that needs more than the
            // remaining distance it takes what it can and the loop ends.
            move[crossAxis] = 8 - crossPos;
            if (Math.abs(move[crossAxis]) > d) {
               if (move[crossAxis] > 0) {
                  move[crossAxis] = d;
               } else {
                  move[crossAxis] = -d;
               }
               d = 0;
            }
            // Slot 57 counts straight travel until the first sideways step; slot 58 adds up all
            // sideways travel.
            if (gameVars[59] == 0 && move[crossAxis] != 0) gameVars[59] = 1;
            gameVars[58] += Math.abs(move[crossAxis]);
            if (gameVars[59] == 0) gameVars[57] += move[moveAxis];
            if (blocked == 0 && d != 0) {
               d -= move[moveAxis];
            } else {
               d = 0;
            }
            if (dir > 1) move[moveAxis] = -move[moveAxis];
            gameVars[moveVar] += move[moveAxis];
            gameVars[crossVar] += move[crossAxis];

            int in = tileAt(gameVars[16], gameVars[17]);
            int content = in & 0x0f;
            // Eating keeps the tile's flag bits. A pellet is worth 10 points and a power pellet
            // 50, since score is kept in tens. A power pellet also resets the ghost-point count
            // and marks every ghost with a pending power pellet.
            if (content == 1 || content == 2) { // pellet or power pellet
               gameVars[4]++;
               gameVars[5]++;
               gameVars[29] = 0;
               gameVars[53] = 1;
               setTile(gameVars[16], gameVars[17], in & 0xf0);
               soundPlayer.play(9, true);
               if (content == 1) {
                  gameVars[11]++;
                  gameVars[36] = 2;
               } else if (content == 2) {
                  gameVars[11] += 5;
                  gameVars[43] = 0;
                  gameVars[30] = 0;
                  gameVars[33] = 1;
                  gameVars[36] = 7;
                  actors[0][9] = 1;
                  actors[1][9] = 1;
                  actors[2][9] = 1;
                  actors[3][9] = 1;
               }
               // The bonus comes out when the eaten count equals either threshold and no bonus is
               // active.
               if ((thresholds[mazeIndex][0] == gameVars[4] || thresholds[mazeIndex][1] == gameVars[4])
                     && gameVars[23] == 0) {
                  gameVars[23]++;
               }
            }
            if (gameVars[23] != 0) {
               if (gameVars[23] == 1) { // bonus appears
                  // The item is the level up to 6 and random from level 7 on. The entry path is
                  // random, starting at its first point; the bonus wanders for 40 moves.
                  bonus[0] = gameVars[25];
                  if (bonus[0] >= 7) {
                     bonus[0] = Math.abs(random.nextInt()) % 7;
                  }
                  bonus[4] = Math.abs(random.nextInt()) % bonusPathCount[mazeIndex][0];
                  bonus[1] = bonusEntryPaths[mazeIndex][bonus[4]][0][0] * 16 + 8;
                  bonus[2] = bonusEntryPaths[mazeIndex][bonus[4]][0][1] * 16 + 8;
                  bonus[3] = bonusEntryPaths[mazeIndex][bonus[4]][0][2];
                  bonus[5] = 1;
                  bonus[6] = 0;
                  bonus[7] = 0;
                  bonus[8] = 40;
                  bonus[9] = 0;
                  gameVars[23] = 2;
               } else if (gameVars[23] == 2) { // movement
                  // Runs on every pass of the player loop, so the bonus moves 2 units each time
                  // the player moves a piece.
                  bonus[10] = 0;
                  bonus[9] += 8;
                  while (bonus[9] >= 8) {
                     bonus[9] -= 8;
                     bonus[10]++;
                     bonus[1] += dxTable[bonus[3]] * 2;
                     bonus[2] += dyTable[bonus[3]] * 2;
                     if (bonus[1] - 16 >= 480) {
                        bonus[1] -= 480;
                     }
                     if (bonus[1] - 16 < 0) {
                        bonus[1] += 480;
                     }

                     if (bonus[10] != 0) {
                        if (bonus[7] == 0) {
                           // Reaching a path point takes that point's direction. When the
                           // following point has column 0, the entry path ends and wandering
                           // begins.
                           if (bonus[1] == bonusEntryPaths[mazeIndex][bonus[4]][bonus[5]][0] * 16 + 8
                                 && bonus[2] == bonusEntryPaths[mazeIndex][bonus[4]][bonus[5]][1] * 16 + 8) {
                              bonus[3] = bonusEntryPaths[mazeIndex][bonus[4]][bonus[5]][2];
                              bonus[5]++;
                              if (bonusEntryPaths[mazeIndex][bonus[4]][bonus[5]][0] == 0) {
                                 bonus[7]++;
                              }
                           }
                        } else if (bonus[7] == 1) {
                           // While wandering, it turns one step clockwise at the four corner
                           // points formed by x 152 or 296 and y 184 or 280.
                           if ((bonus[1] == 152 || bonus[1] == 296) && (bonus[2] == 184 || bonus[2] == 280)) {
                              bonus[3]++;
                              bonus[3] &= 3; // turn
                           }
                           // After 40 moves a random exit route is picked; the bonus keeps
                           // wandering until it passes that route's first point.
                           if (bonus[8] != 0) {
                              bonus[8]--;
                              if (bonus[8] == 0) {
                                 bonus[4] = Math.abs(random.nextInt()) % bonusPathCount[mazeIndex][1];
                              }
                           } else if (bonus[1] == bonusExitPaths[mazeIndex][bonus[4]][0][0] * 16 + 8
                                 && bonus[2] == bonusExitPaths[mazeIndex][bonus[4]][0][1] * 16 + 8) {
                              bonus[3] = bonusExitPaths[mazeIndex][bonus[4]][0][2];
                              bonus[5] = 1;
                              bonus[7]++;
                           }
                        } else if (bonus[1] == bonusExitPaths[mazeIndex][bonus[4]][bonus[5]][0] * 16 + 8
                              && bonus[2] == bonusExitPaths[mazeIndex][bonus[4]][bonus[5]][1] * 16 + 8) {
                           bonus[3] = bonusExitPaths[mazeIndex][bonus[4]][bonus[5]][2];
                           bonus[5]++;
                           // The end of an exit route removes the bonus without points.
                           if (bonusExitPaths[mazeIndex][bonus[4]][bonus[5]][0] == 0) {
                              gameVars[23] = 0;
                           }
                        }
                     }
                     checkBonusHit(bonus[1], bonus[2]);
                  }
               }
               checkBonusHit(bonus[1], bonus[2]);
            }
         } while (d > 0);
         if (gameVars[16] - 16 >= 480) gameVars[16] -= 480;
         if (gameVars[16] - 16 < 0) gameVars[16] += 480;

         // Slot 22 is the x used for drawing; it goes negative at the right edge so the player
         // shows at the left while passing the tunnel.
         if (gameVars[16] - 16 > 448) gameVars[22] = gameVars[16] - 480;
         else gameVars[22] = gameVars[16];

         // Facing a wall, the frame rests on column 2 for right and down and on 0 for left and up;
         // otherwise it advances two columns each frame modulo 4. levelTable rows 3 to 6 turn that
         // column into a sprite.
         if (ahead >= 3) {
            if (dir != 0 && dir != 3) {
               gameVars[61] = 2;
            } else {
               gameVars[61] = 0;
            }
         } else {
            gameVars[61] = gameVars[61] + 2 & 3;
         }
         gameVars[21] = levelTable[dir + 3][gameVars[61]];
      }
   }

   /**
    * Checks the player against every ghost that is outside the house and not eyes. An eaten ghost
    * adds points, freezes play for 16 frames and becomes eyes; a normal ghost starts the caught
    * state. When the end points miss, both paths of this frame are sampled at three points so fast
    * movers cannot pass through each other.
    */
   private void checkGhostCollisions() {
      // Skipped during a freeze, except on its last frame when two or more ghosts touched last
      // time.
      if (gameVars[13] > 1) return;
      if (gameVars[13] == 1 && gameVars[62] < 2) return;

      int[] playerPos = new int[2];
      int[] ghostPos = new int[2];
      int cached = 0;
      int[] hitGhost = actors[3];
      playerPos[0] = gameVars[16];
      playerPos[1] = gameVars[17];
      int straight = gameVars[57];
      int sideways = gameVars[58];

      gameVars[62] = 0; // number of colliding ghosts
      for (int actor = 0; actor < 4; actor++) {
         int[] ghost = actors[actor];
         if (ghost[7] != 3 && ghost[14] != 1) {
            int hit = 0;
            ghostPos[0] = ghost[0];
            ghostPos[1] = ghost[1];
            // Direct contact means both axes within 12 units, three quarters of a tile.
            if (isWithinReach(ghostPos[0] - playerPos[0], ghostPos[1] - playerPos[1])) {
               hit = 1;
            }
            if (hit == 0) {
               // skip ghosts whose movement cannot have crossed the player's
               if (rangesApart(ghostPos[0], ghost[15], playerPos[0], gameVars[54])
                     || rangesApart(ghostPos[1], ghost[16], playerPos[1], gameVars[55])
                     || ghost[19] == 0 && gameVars[59] == 0
                     && ((ghost[15] - gameVars[54]) * (ghostPos[0] - playerPos[0]) > 0
                     || (ghost[16] - gameVars[55]) * (ghostPos[1] - playerPos[1]) > 0)) {
                  continue;
               }
               int ghostOldDx = dxTable[ghost[17]];
               int ghostOldDy = dyTable[ghost[17]];
               int ghostNewDx = dxTable[ghost[5]];
               int ghostNewDy = dyTable[ghost[5]];
               // Samples are taken at one, two and three quarters of each mover's distance.
               int playerStep = gameVars[35] >> 2;
               int ghostStep = ghost[13] >> 2;
               int playerDist = 0;
               int ghostDist = 0;
               int[] playerX = new int[3];
               int[] playerY = new int[3];
               if (cached == 0) {
                  // sample the player's path of this frame at three points
                  cached = 1;
                  int oldDx = dxTable[gameVars[56]];
                  int oldDy = dyTable[gameVars[56]];
                  int newDx = dxTable[gameVars[20]];
                  int newDy = dyTable[gameVars[20]];
                  // The player's path is rebuilt as straight travel in the old direction, then the
                  // sideways part moving on both axes at once, then the new direction.
                  int turnDx = oldDx + newDx;
                  int turnDy = oldDy + newDy;
                  for (int sample = 1; sample < 4; sample++) {
                     playerPos[0] = gameVars[54];
                     playerPos[1] = gameVars[55];
                     playerDist += playerStep;
                     int phase = playerDist <= straight ? 0 : playerDist <= straight + sideways ? 1 : 2;
                     if (phase == 0) {
                        advanceBy(playerPos, oldDx, oldDy, playerDist);
                     } else {
                        advanceBy(playerPos, oldDx, oldDy, straight);
                        if (phase == 1) {
                           advanceBy(playerPos, turnDx, turnDy, playerDist - straight);
                        } else {
                           advanceBy(playerPos, turnDx, turnDy, sideways);
                           advanceBy(playerPos, newDx, newDy, playerDist - (straight + sideways));
                        }
                     }
                     playerX[sample - 1] = playerPos[0];
                     playerY[sample - 1] = playerPos[1];
                  }
               }
               for (int sample = 1; sample < 4; sample++) {
                  ghostDist += ghostStep;
                  // The ghost's path is the old direction up to its turn distance, then the new
                  // direction.
                  int turnAt = ghost[18];
                  ghostPos[0] = ghost[15];
                  ghostPos[1] = ghost[16];
                  if (ghostDist <= turnAt) {
                     advanceBy(ghostPos, ghostOldDx, ghostOldDy, ghostDist);
                  } else {
                     advanceBy(ghostPos, ghostOldDx, ghostOldDy, turnAt);
                     advanceBy(ghostPos, ghostNewDx, ghostNewDy, ghostDist - turnAt);
                  }
                  if (isWithinReach(ghostPos[0] - playerX[sample - 1], ghostPos[1] - playerY[sample - 1])) {
                     hit = 1;
                  }
               }
            }
            if (hit != 0) {
               gameVars[62]++;
               hitGhost = ghost;
            }
         }
      }
      // When several ghosts touch, the last one found decides the outcome. A blue ghost, or a
      // normal ghost with a pending power pellet, is eaten; any other normal ghost catches the
      // player.
      if (gameVars[62] != 0) {
         if (hitGhost[7] != 2 && (hitGhost[7] != 1 || hitGhost[9] != 1)) {
            if (hitGhost[7] == 1 && gameVars[43] == 0) {
               gameVars[43] = 1;
            }
         } else { // ghost is eaten
            gameVars[13] = 16;
            // Eaten ghosts give 200, 400, 800, then 1600 points, since score is in tens;
            // gameVars[30] also selects the points sprite 77 + n.
            gameVars[11] += 20 << gameVars[30];
            gameVars[53] = 1; // redraw score
            gameVars[30]++;
            hitGhost[8] = 11;
            hitGhost[12] = 0;
            hitGhost[7] = 0;
            soundPlayer.play(2, true);
         }
      }
      // A catch flag of 1 becomes 2 right here, so the caught state starts in the same frame, but
      // only during state 24.
      if (gameVars[43] > 0) gameVars[43]++;
      if (gameVars[43] > 1 && gameVars[1] == 24) { // player is caught
         gameVars[1] = 13;
         gameVars[27] = 3;
         for (int a = 0; a < 4; a++) actors[a][8] = 0;
      }
   }

   private void advanceBy(int[] pos, int dx, int dy, int amount) {
      pos[0] += dx * amount;
      pos[1] += dy * amount;
   }

   private boolean isWithinReach(int x, int y) {
      return Math.abs(x) <= 12 && Math.abs(y) <= 12;
   }

   /**
    * True when the range between a and b and the range between x and y do not overlap, in either
    * order: 10 to 20 against 30 to 25 gives true, against 15 to 40 false.
    */
   private boolean rangesApart(int a, int b, int x, int y) {
      int c1, c2;
      if (a <= b) { c1 = a; c2 = b; } else { c1 = b; c2 = a; }
      if (x <= y) { a = x; b = y; } else { a = y; b = x; }

      return c1 > b || c2 < a;
   }

   /**
    * Eats the bonus when it is within an offset box of 18 units from -5 to 12 on both axes, or in
    * the player's tile. Points then show for 15 frames while paint counts bonus[8] down.
    */
   private void checkBonusHit(int x, int y) {
      if (gameVars[23] != 0 && gameVars[23] != 3) {
         int dx = x - gameVars[16];
         int dy = y - gameVars[17];
         int hit = 0;
         if (dx >= -5 && dx < 13 && dy >= -5 && dy < 13) {
            hit = 1;
         }
         if (x >> 4 == gameVars[16] >> 4 && y >> 4 == gameVars[17] >> 4) hit = 1;

         if (hit == 1) { // bonus eaten
            gameVars[23] = 3;
            bonus[8] = 15;
            gameVars[53] = 1;
            gameVars[11] += patternTable[levelIndex][bonus[0]][5] * 10;
            soundPlayer.play(1, true);
         }
      }
   }

   /**
    * Returns the tile next to the one holding x, y in direction dir. Columns wrap, 30 to 0 and -1
    * to 29, for the tunnels; rows do not.
    */
   private int tileNeighbor(int x, int y, int dir) {
      int b = (x >> 4) + dxTable[dir];
      if (b >= 30) b = 0;
      if (b < 0) b = 29;
      return maze[((y >> 4) + dyTable[dir]) * 30 + b];
   }

   /**
    * Same column wrap as tileNeighbor, for the tile under the point itself.
    */
   private int tileAt(int x, int y) {
      int b = x >> 4;
      if (b >= 30) b = 0;
      if (b < 0) b = 29;
      return maze[(y >> 4) * 30 + b];
   }

   /**
    * Changes one tile and draws sprite 0 over its 5 pixel cell in the back buffer, so the maze
    * picture matches the tile data without a full redraw.
    */
   private void setTile(int x, int y, int value) {
      int col = x >> 4;
      int row = y >> 4;

      if (col >= 30) col = 0;
      if (col < 0) col = 29;
      maze[row * 30 + col] = value;
      drawSprite(backGraphics, 1, 0, col * 5, row * 5);
   }

   private int pickRandomDirection(int x, int y, int direction, int upBarred) {
      int dir = Math.abs(random.nextInt()) & 3;
      // Starts at a random direction and steps through the others. It ends because callers use it
      // only at junctions with more than one open exit. A nonzero upBarred rules out going up.
      while (dir == (direction ^ 2) || (tileNeighbor(x, y, dir) & 0x0f) >= 3 || upBarred != 0 && dir == 3) {
         dir = dir + 1 & 3;
      }
      return dir;
   }

   /**
    * Picks the allowed direction whose next tile is closest to the target, by squared tile
    * distance. The reverse, walls and, on 0x20 tiles, up are excluded. On a tie the later
    * direction wins because of >=, and 0 is returned if none is allowed.
    */
   private int nearestDirection(int x, int y, int targetX, int targetY, int direction, int tile) {
      int best = 100000;
      int result = 0;
      int upBarred = tile & 0x20;
      for (int dir = 0; dir < 4; dir++) {
         if ((direction ^ 2) != dir && (tileNeighbor(x, y, dir) & 0x0f) < 3 && (upBarred == 0 || dir != 3)) {
            int t1 = (x >> 4) + dxTable[dir] - (targetX >> 4);
            int t2 = (y >> 4) + dyTable[dir] - (targetY >> 4);
            int distance = t1 * t1 + t2 * t2;
            if (best >= distance) {
               best = distance;
               result = dir;
            }
         }
      }
      return result;
   }

   /**
    * Ghost 0 chases while it is sped up; others chase in odd phases and scatter in even ones. With
    * reverse set, only a normal ghost gets a reverse request, which moveActors applies the next
    * frame to scatter and chase.
    */
   private void setActorMode(int actor, boolean reverse) {
      int[] list = actors[actor];
      if (gameVars[14] != 0 && actor == 0) {
         list[8] = 2;
      } else if ((gameVars[31] & 1) == 1) {
         list[8] = 2;
      } else {
         list[8] = 1;
      }

      if (reverse && list[7] == 1) {
         list[10] = 1; // reverse dir command
      }
   }

   /**
    * Item 5 reads start on the title screen and end game elsewhere.
    */
   private String getMenuLabel(int item) {
      switch (item) {
         case 0: return text.firstTopicTitle;
         case 1: return text.secondTopicTitle;
         case 2: return text.thirdTopicTitle;
         case 3: return text.fourthTopicTitle;
         case 4: return text.fifthTopicTitle;
         case 5: return gameVars[3] == 1 ? text.startGameLabel : text.endGameLabel;
         case 6: return text.quitLabel;
         default: return null;
      }
   }

   private void drawMenuItem(Graphics g, int item, String label, int x, int y) {
      g.setColor(selectedMenu == item ? 0x00FFFF : 0xFFFFFF);
      g.drawString(label, x, y, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * Draws the overlay for menuState over the whole play area. The main menu centres its title and
    * seven items, the language list centres its names, and the two confirm screens stack the
    * prompt above the middle with yes and no below it.
    */
   public void drawMenu(Graphics g) {
      switch (menuState) {
         case 1: // option list
         {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, areaHeight);
            g.setColor(0xFFFFFF);
            // With areaHeight 190, lineHeight 13 and no baseline offset, the title sits at (190 -
            // 91) / 2 = 49 and the items at 62 to 140.
            int scrY = areaHeight - 7 * lineHeight + baselineOffset >> 1;
            g.drawString(text.menuTitle, screenWidth >> 1, scrY, Graphics.BOTTOM | Graphics.HCENTER);
            for (int item = 0; item <= 6; item++) {
               scrY += lineHeight;
               drawMenuItem(g, item, getMenuLabel(item), screenWidth / 6, scrY);
            }
            break;
         }
         case 2: // language list
         {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, gameHeight);
            int scrY = areaHeight - (languageNames.length - 2) * lineHeight >> 1;
            for (int item = 0; item < languageNames.length; item++) {
               drawMenuItem(g, item, languageNames[item], screenWidth / 3, scrY);
               scrY += lineHeight;
            }
            break;
         }
         case 3: // end game
         case 4: // quit
         {
            String[] lines = menuState == 3 ? text.endGamePrompt : text.quitPrompt;
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, gameHeight);
            g.setColor(0xFFFFFF);
            int scrY = (gameHeight >> 1) - lineHeight;
            // Prompt lines go upward from the middle, last line first, and empty lines take no
            // space.
            for (int i = lines.length - 1; i >= 0; i--) {
               String s = lines[i];
               if (s != null && s.length() > 0) {
                  g.drawString(s, screenWidth >> 1, scrY, Graphics.BOTTOM | Graphics.HCENTER);
                  scrY -= lineHeight;
               }
            }
            // yes no
            scrY = (gameHeight >> 1) + lineHeight;
            drawMenuItem(g, 0, text.yesLabel, (screenWidth >> 1) - 10, scrY);
            scrY += lineHeight;
            drawMenuItem(g, 1, text.noLabel, (screenWidth >> 1) - 10, scrY);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Sheet 2 indexes below 10 measure maze images; from 10 on they are pelletRects entries.
    */
   public int getSpriteHeight(int sheet, int spriteIndex) {
      switch (sheet) {
         case 0: return intermissionRects[spriteIndex][3];
         case 1: return spriteRects[spriteIndex][3];
         case 2:
            if (spriteIndex < 10) return mazeImages[spriteIndex].getHeight();
            return pelletRects[spriteIndex - 10][3];
         default: return 0;
      }
   }

   public int getSpriteWidth(int sheet, int spriteIndex) {
      switch (sheet) {
         case 0: return intermissionRects[spriteIndex][2];
         case 1: return spriteRects[spriteIndex][2];
         case 2:
            if (spriteIndex < 10) return mazeImages[spriteIndex].getWidth();
            return pelletRects[spriteIndex - 10][2];
         default: return 0;
      }
   }

   /**
    * Sheet 0 uses intermissionRects, sheet 1 spriteRects, and sheet 2 either a whole maze image
    * (below 10) or a pellet region. Any other sheet number draws nothing.
    */
   public void drawSprite(Graphics g, int sheet, int spriteIndex, int x, int y) {
      Image image = null;
      int[] rect = null;
      switch (sheet) {
         case 0:
            image = intermissionSheet;
            rect = intermissionRects[spriteIndex];
            break;
         case 1:
            image = spriteSheet;
            rect = spriteRects[spriteIndex];
            break;
         case 2:
            if (spriteIndex < 10) {
               g.drawImage(mazeImages[spriteIndex], x, y, Graphics.TOP | Graphics.LEFT);
               return;
            }
            image = spriteSheet;
            spriteIndex -= 10;
            rect = pelletRects[spriteIndex];
            break;
         default:
            break;
      }
      if (image == null) return;
      g.drawRegion(image, rect[0], rect[1], rect[2], rect[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Advances the current screen for one frame, then draws it or the menu overlay, and finally the
    * soft-key bar. Exceptions in the middle are printed so the soft keys are still drawn.
    */
   synchronized public void paint(Graphics g) {
      try {
         if (gameVars[49] == 0) return;
         graphics = g;
         graphics.setFont(font);

         gameVars[6]++;
         gameVars[8] = gameVars[7];
         // Slot 6 counts frames for the blue blink; lastScreen lets each screen react to its first
         // frame.
         if (gameVars[3] != lastScreen) {
            screenChanged = 1;
         } else {
            screenChanged = 0;
         }
         lastScreen = gameVars[3];

         switch (gameVars[3]) {
            case 1: // title screen
               // Fire on the title starts a new game: level 0, maze reloaded, three lives, and
               // state 0 for updateState.
               if (pendingCommand) { // start a new game
                  gameVars[1] = 0;
                  gameVars[3] = 2;
                  gameVars[0] = 2;
                  flags[0] = 0;
                  pendingCommand = false;
                  int level = 0;
                  gameVars[25] = level;
                  bonus[0] = gameVars[25];
                  mazeIndex = gameVars[25];
                  if (mazeIndex > 20) {
                     mazeIndex = (mazeIndex - 21 & 0x0F) + 5;
                  }
                  mazeIndex = levelMazes[mazeIndex];
                  mazeVariant = gameVars[25];
                  if (mazeVariant > 20) {
                     mazeVariant = (mazeVariant - 21 & 0x0F) + 5;
                  }
                  mazeVariant = levelVariants[mazeVariant];
                  loadMaze();
                  gameVars[34] = level;
                  if (gameVars[34] > 20) {
                     gameVars[34] = 20;
                  }
                  levelRow = patternTable[levelIndex][gameVars[34]];
                  gameVars[28] = 3;
               }
               break;

            case 2: // playing
            {
               if (pendingCommand) {
                  gameVars[3] = 4; // pause screen
                  pendingCommand = false;
                  soundPlayer.pause();
               }

               // The steps only run when pendingCommand has not just paused the game.
               if (gameVars[3] == 2) {
                  updateState();
                  movePlayer();
                  moveActors();
                  checkGhostCollisions();
                  updateMusic();
               }

               if (gameVars[24] != 0 && gameVars[13] == 0) {
                  if (gameVars[24] > 1) {
                     gameVars[24]--;
                  } else if (gameVars[24] < -1) {
                     gameVars[24]++;
                  }
               }
               // The maze is cleared when the eaten count reaches the maze total in normal play or
               // while caught, and any catch is cancelled.
               if ((gameVars[1] == 13 || gameVars[1] == 24) && gameVars[4] >= thresholds[mazeIndex][2]) {
                  // maze cleared
                  gameVars[43] = 0;
                  gameVars[1] = 3;
               }
               if (gameVars[13] != 0) {
                  gameVars[13]--;
               }
               if (gameVars[27] > 1) gameVars[26]++;
               // While some ghosts remain inside, one more is freed when the pellet limit for the
               // next ghost is reached or when no pellet was eaten for 42 frames (58 on levels 0
               // and 1), about 3 or 4 seconds.
               if (gameVars[12] < 3) { // try to release a ghost
                  gameVars[29]++;
                  int releaseTime = 42;
                  if (gameVars[25] < 2) releaseTime = 58;
                  if (gameVars[38] == 2) {
                     if (gameVars[5] >= levelTable[14][gameVars[12]] || gameVars[29] >= releaseTime) {
                        actors[1 + gameVars[12]++][11] = 1;
                        gameVars[29] = 0;
                     }
                  } else if (gameVars[5] >= levelTable[levelRow[7]][gameVars[12]] || gameVars[29] >= releaseTime) {
                     actors[1 + gameVars[12]++][11] = 1;
                     gameVars[29] = 0;
                  }
               }
               // Phase lengths are whole seconds in the speed table, turned into frames: 7 gives
               // 7000 / 70 = 100. The count pauses while any ghost is blue. Each new phase, up to
               // 7, reverses scattering and chasing ghosts.
               if (gameVars[31] < 7) {
                  if (gameVars[33] == 0) gameVars[32]++;
                  if (gameVars[32] == speedTable[levelIndex][levelRow[3] + 4][gameVars[31]] * 1000 / 70) {
                     gameVars[31]++;
                     for (int c = 0; c < 4; c++) {
                        if (actors[c][8] == 1 || actors[c][8] == 2) {
                           setActorMode(c, true);
                        }
                     }
                  }
               }
               int blue = 0;
               for (int actor = 0; actor < 4; actor++) {
                  if (actors[actor][7] == 2) {
                     blue = 1;
                  }
               }
               gameVars[33] = blue;
               int inHouse = 0;
               for (int actor = 0; actor < 4; actor++) {
                  inHouse += actors[actor][14];
               }
               // Ghost 0 speeds up only when no ghost is in the house. Level 1 starts at total
               // minus levelRow[1] eaten, and level 2 at total minus levelRow[2]: with 220 total,
               // 20 and 10 give 200 and 210.
               gameVars[14] = 0;
               if (inHouse == 0) {
                  for (int a2 = 1; a2 < 3; a2++) {
                     if (gameVars[4] >= thresholds[mazeIndex][2] - levelRow[a2]) {
                        gameVars[14] = a2;
                     }
                  }
               }
               break;
            }

            case 3: // game over
               if (screenChanged == 1) {
                  setSoftKeys(5);
               }
               // The countdown pauses while a menu is open.
               if (menuState != 0) {
                  break;
               }
               if (gameVars[2] > 0) {
                  gameVars[2]--;
                  break;
               }
               gameVars[3] = 1;
               gameVars[0] = 1;
               // Back to the title, the maze of the last level played is selected.
               mazeIndex = gameVars[25];
               if (mazeIndex > 20) {
                  mazeIndex = (mazeIndex - 21 & 0x0F) + 5;
               }
               mazeIndex = levelMazes[mazeIndex];
               mazeVariant = gameVars[25];
               if (mazeVariant > 20) {
                  mazeVariant = (mazeVariant - 21 & 0x0F) + 5;
               }
               mazeVariant = levelVariants[mazeVariant];
               setSoftKeys(4);
               break;

            case 4:
               // A pending command on the paused screen only asks for a full redraw.
               if (pendingCommand) {
                  pendingCommand = false;
                  gameVars[0] = 2;
                  gameVars[53] = 1;
               }
               break;

            case 6: // dialog
               updateState();
               break;

            case 7: // scroll text
               if (pendingCommand) {
                  // Returning from the scroll text goes to the screen in flags[4]. A game left
                  // from play comes back paused.
                  gameVars[3] = flags[4];
                  if (gameVars[3] == 2) { // back to game
                     gameVars[3] = 4;
                     gameVars[0] = 2;
                     gameVars[53] = 1;
                  } else if (gameVars[3] == 4) {
                     gameVars[0] = 2;
                     gameVars[53] = 1;
                  } else {
                     gameVars[0] = 1;
                  }
                  pendingCommand = false;
                  break;
               }
               if (scrollSpeed != 0) {
                  // Speed is pixels per second: six lines per second at lineHeight 13 moves 78 *
                  // 70 / 1000 = 5 pixels per frame.
                  scrollPos += scrollSpeed * 70 / 1000;
                  if (scrollPos <= 0) {
                     scrollSpeed = 0;
                     scrollPos = 0;
                     break;
                  }
                  // Scrolling stops when the last line is one line above the bottom of the area.
                  if (scrollPos >= (text.topicLines[topicIndex].length + 1) * lineHeight - areaHeight) {
                     scrollSpeed = 0;
                     scrollPos = (text.topicLines[topicIndex].length + 1) * lineHeight - areaHeight;
                  }
               }
               break;
            default:
               break;
         }

         if (menuState != 0 && gameVars[3] != 7) {
            drawMenu(graphics);
         } else {
            switch (gameVars[3]) {
               case 0:
                  graphics.setColor(0x000000);
                  graphics.fillRect(0, 0, gameVars[74], gameVars[60]);
                  gameVars[0] = 0;
                  break;

               case 1: // title screen
                  graphics.setClip(0, 0, gameVars[74], gameVars[60]);
                  graphics.setColor(0x000000);
                  graphics.fillRect(0, 0, gameVars[74], gameVars[60]);

                  if (menuState == 0) {
                     drawSprite(graphics, 1, 57, screenWidth - getSpriteWidth(1, 57) >> 1, layoutY[0]);

                     graphics.setColor(0xFFFFFF);
                     graphics.drawString(text.highScoreLabel + " " + 10 * gameVars[47], screenWidth >> 1, layoutY[1],
                           Graphics.TOP | Graphics.HCENTER);

                     if (saveData[1] == 0) {
                        graphics.drawString(text.soundOnText, screenWidth >> 1, layoutY[1] + lineHeight,
                              Graphics.TOP | Graphics.HCENTER);
                     } else {
                        graphics.drawString(text.soundOffText, screenWidth >> 1, layoutY[1] + lineHeight,
                              Graphics.TOP | Graphics.HCENTER);
                     }
                     if (frameTime % 1500L < 1000L) { // blink
                        graphics.setColor(0xFF0000);
                        graphics.drawString(text.pressStartText, screenWidth >> 1, layoutY[2],
                              Graphics.TOP | Graphics.HCENTER);
                     }

                     int y = layoutY[3];
                     drawSprite(graphics, 1, 56, screenWidth - getSpriteWidth(1, 56) >> 1, y); // center
                     y += getSpriteHeight(1, 56) + (baselineOffset >> 1);

                     graphics.setColor(0xFFFFFF);
                     graphics.drawString(copyrightLines[0], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                     graphics.drawString(copyrightLines[1], screenWidth >> 1, y + lineHeight,
                           Graphics.TOP | Graphics.HCENTER);
                  }
                  break;

               case 2: // playing
               case 4: // paused
                  // After a full redraw, gameVars[0] 6 makes drawSoundIcon run at the end of paint.
                  if (gameVars[0] == 2) { // full redraw
                     graphics.setClip(0, 0, screenWidth, gameHeight);
                     graphics.setColor(0x000000);
                     graphics.fillRect(0, 0, gameVars[74], gameVars[60]);

                     // erase bonus marker
                     if (bonus[11] != 0 || bonus[12] != 0) {
                        graphics.setColor(0x000000);
                        graphics.fillRect((bonus[11] * 5 >> 4) + offsetX - 2,
                              (bonus[12] * 5 >> 4) + bonus[6] + offsetY - 2, 5, 4);
                     }

                     drawTopBar(graphics);
                     drawMaze(graphics, 2);
                     drawLivesBar(graphics);
                     drawLevelBar(graphics);

                     gameVars[0] = 6;
                     flags[0] = 1;
                  }

                  if (bonus[11] != 0 || bonus[12] != 0) {
                     graphics.setColor(0x000000);
                     graphics.fillRect((bonus[11] * 5 >> 4) + offsetX - 4,
                           (bonus[12] * 5 >> 4) + bonus[6] + offsetY - 4,
                           getSpriteWidth(1, 36 + bonus[0]), getSpriteHeight(1, 36 + bonus[0]));
                  }

                  // Codes with bit 0x10 redraw the bars; 0x20 adds the top bar labels and a
                  // nonzero low nibble the maze, so 16, 17 and 49 from updateState give three
                  // levels of redraw.
                  if ((gameVars[0] & 0x10) != 0) {
                     if ((gameVars[0] & 0x20) != 0) {
                        drawSprite(graphics, 1, 54, offsetX, offsetY - 8);
                        drawSprite(graphics, 1, 44, offsetX + 140 - 8, offsetY - 8);
                     }
                     if ((gameVars[0] & 0x0F) != 0) {
                        drawMaze(graphics, 2);
                     }
                     drawLivesBar(graphics);
                     drawLevelBar(graphics);
                     gameVars[0] = 6;
                  }
                  if (gameVars[0] == 3) {
                     gameVars[0] = 0;
                  }
                  if (gameVars[0] == 4) {
                     drawMaze(graphics, 1);
                     gameVars[0] = 0;
                  }
                  if (gameVars[0] == 5) {
                     drawMaze(graphics, 0);
                     gameVars[0] = 0;
                  }
                  // The whole playfield band is cleared and the back buffer copied each frame,
                  // then moving things are drawn on top.
                  graphics.setColor(0x000000);
                  graphics.fillRect(0, offsetY, screenWidth, 155);

                  graphics.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                  if (gameVars[75] == 1) drawSprite(graphics, 1, 59, 45 + offsetX, 55 + offsetY - 1);
                  if (gameVars[76] == 1) drawSprite(graphics, 1, 55, 50 + offsetX + 3, 85 + offsetY - 1);
                  // Power pellets are drawn on the screen each frame, not into the back buffer, so
                  // they can blink.
                  drawPellet(graphics, powerPellets[mazeIndex * 4 + 0][0], powerPellets[mazeIndex * 4 + 0][1]);
                  drawPellet(graphics, powerPellets[mazeIndex * 4 + 1][0], powerPellets[mazeIndex * 4 + 1][1]);
                  drawPellet(graphics, powerPellets[mazeIndex * 4 + 2][0], powerPellets[mazeIndex * 4 + 2][1]);
                  drawPellet(graphics, powerPellets[mazeIndex * 4 + 3][0], powerPellets[mazeIndex * 4 + 3][1]);

                  // extra life
                  if (gameVars[37] == 0 && gameVars[11] >= 1000) {
                     gameVars[28]++;
                     drawLivesBar(graphics);
                     gameVars[37]++;
                     soundPlayer.play(4, true);
                  }

                  // clear bonus position
                  if (gameVars[23] != 0 && (bonus[11] != 0 || bonus[12] != 0)) {
                     graphics.setColor(0x000000);
                     graphics.fillRect((bonus[11] * 5 >> 4) + offsetX - 4,
                           (bonus[12] * 5 >> 4) + bonus[6] + offsetY - 4, getSpriteWidth(1, 36), getSpriteHeight(1, 36));
                  }

                  // The ghost house door is drawn during play and once when gameVars[0] is 7.
                  if (gameVars[1] == 24 || gameVars[0] == 7) {
                     drawSprite(graphics, 1, 3, 65 + offsetX, 60 + offsetY);
                     if (gameVars[0] == 7) gameVars[0] = 0;
                  }
                  if (gameVars[23] > 1) {
                     if (gameVars[23] == 2) {
                        // The bonus bounces one pixel while play is running and the maze is not
                        // yet cleared.
                        if (gameVars[3] != 4 && gameVars[13] == 0 && gameVars[27] != 3
                              && gameVars[4] < thresholds[mazeIndex][2]) {
                           long dif = System.currentTimeMillis() - lastBounceTime;
                           if (dif > 200L) { // bounce
                              lastBounceTime += dif;
                              bonus[6] ^= 1;
                           }
                        }
                        drawSprite(graphics, 1, 36 + bonus[0], (bonus[1] * 5 >> 4) + offsetX - 4,
                              (bonus[2] * 5 >> 4) + bonus[6] + offsetY - 4);

                        // for erasure next frame
                        bonus[11] = bonus[1];
                        bonus[12] = bonus[2];
                     } else if (gameVars[23] == 3) {
                        drawSprite(graphics, 1, 60 + bonus[0], (bonus[1] * 5 >> 4) + offsetX - 4,
                              (bonus[2] * 5 >> 4) + bonus[6] + offsetY - 4);
                        bonus[8]--;
                        if (bonus[8] == 0) {
                           gameVars[23] = 0;
                        }
                     }
                  }
                  // Blue ghosts and eyes are drawn before the player, so the player covers them;
                  // normal ghosts are drawn after and cover the player.
                  for (int c2 = 0; c2 < 4; c2++) { // draw blue ghosts and eyes
                     int[] pList = actors[c2];
                     pList[3] = pList[2];
                     pList[4] = pList[1];
                     // Units become pixels at 5 per 16: x 224 gives 70, and 4 is taken off to
                     // centre the sprite.
                     int sx = (pList[3] * 5 >> 4) + offsetX - 4;
                     int sy = (pList[4] * 5 >> 4) + offsetY - 4;
                     if (actors[c2][7] > 1) {
                        if (prevModes[c2] == 0 && pList[6] == 34) {
                           drawSprite(graphics, 1, 33, sx, sy);
                        } else {
                           drawSprite(graphics, 1, pList[6], sx, sy);
                        }
                     }
                     prevModes[c2] = actors[c2][7];
                  }

                  // During a freeze the points for the eaten ghost replace the player, kept inside
                  // the 140 pixel field.
                  if (gameVars[13] != 0) { // points for an eaten ghost
                     gameVars[18] = gameVars[22];
                     gameVars[19] = gameVars[17];
                     int bx = (gameVars[18] * 5 >> 4) - 4 - 1;
                     int by = (gameVars[19] * 5 >> 4) - 4 + 2;
                     if (bx < 0) {
                        bx = 0;
                     } else if (bx >= 140 - getSpriteWidth(1, gameVars[30] + 77)) {
                        bx = 140 - getSpriteWidth(1, gameVars[30] + 77);
                     }
                     drawSprite(graphics, 1, gameVars[30] + 77, bx + offsetX, by + offsetY);
                  } else if (gameVars[27] != 0) { // draw player
                     gameVars[18] = gameVars[22];
                     gameVars[19] = gameVars[17];
                     drawSprite(graphics, 1, gameVars[21] + 4, (gameVars[18] * 5 >> 4) + offsetX - 4,
                           (gameVars[19] * 5 >> 4) + offsetY - 4);
                  }

                  // normal ghosts
                  for (int c2 = 0; c2 < 4; c2++) {
                     int[] pList = actors[c2];
                     if (pList[7] == 1) {
                        int sx = (pList[3] * 5 >> 4) + offsetX - 4;
                        int sy = (pList[4] * 5 >> 4) + offsetY - 4;
                        drawSprite(graphics, 1, pList[6], sx, sy);
                     }
                  }

                  // hide tunnels again
                  graphics.setColor(0x000000);
                  // Black boxes beside the field on each tunnel row hide actors that move past the
                  // maze edge.
                  for (int c2 = 0; c2 < tunnelRows[2]; c2++) {
                     graphics.fillRect(offsetX - 10, tunnelRows[c2] * 5 + offsetY + 2, 10, 10);
                     graphics.fillRect(offsetX + 140, tunnelRows[c2] * 5 + offsetY + 2, 20, 10);
                  }

                  if (gameVars[53] == 1 || flags[3] == 1) {
                     flags[3] = 0;
                     // Digits go right to left from 16 pixels left of the field's right edge;
                     // sprite 44 at the far right is the digit 0, because the score is kept in
                     // tens. A score of 0 draws no digits.
                     int dx = offsetX + 140 - 8 - 8;
                     int s = gameVars[11];
                     while (s != 0) {
                        int digit = s % 10;
                        s /= 10;
                        drawSprite(graphics, 1, 44 + digit, dx, offsetY - 8);
                        dx -= 8;
                     }
                     gameVars[53] = 0;
                  }

                  if (gameVars[3] == 4) { // paused box
                     int ol = font.stringWidth(text.pausedText);
                     graphics.setColor(0x000000);
                     // The paused label is boxed in the middle of the screen.
                     graphics.fillRect(gameVars[74] - ol - 6 >> 1, gameVars[60] - lineHeight - 4 >> 1,
                           ol + 6, lineHeight + 3);
                     graphics.setColor(0xFFFFFF);
                     graphics.drawRect(gameVars[74] - ol - 6 >> 1, gameVars[60] - lineHeight - 4 >> 1,
                           ol + 6, lineHeight + 3);
                     graphics.setColor(0xFFFF00);
                     graphics.drawString(text.pausedText, gameVars[74] / 2 - 1, gameVars[60] - lineHeight >> 1,
                           Graphics.TOP | Graphics.HCENTER);
                  }
                  break;

               case 3: // game over
                  if (gameVars[0] == 9) {
                     drawMaze(graphics, 2);
                     graphics.setColor(0x000000);
                     graphics.fillRect(0, offsetY, screenWidth, 155);
                     graphics.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                     drawTopBar(graphics);
                     drawLevelBar(graphics);
                     drawSprite(graphics, 1, 58, 45 + offsetX, 85 + offsetY - 1);
                     drawSoundIcon(graphics);
                     gameVars[0] = 0;
                  }
                  break;

               case 5: // loading progress
               {
                  graphics.setColor(0x000000);
                  graphics.fillRect(0, 0, gameVars[74], gameVars[60]);
                  int y = layoutY[4];
                  graphics.setColor(0x202020); // grey
                  graphics.fillRect(13, y, gameVars[73] + 1, 20);
                  graphics.setColor(0xFFFFFF); // white
                  graphics.drawRect(13, y, gameVars[73] + 1, 20);
                  // The filled part grows with gameVars[42] inside the grey frame that is
                  // gameVars[73] wide.
                  graphics.fillRect(13, y, gameVars[42] + 1, 20);
                  graphics.drawString(text.loadingText, gameVars[74] / 2, y - (lineHeight + lineHeight / 2) + 3,
                        Graphics.TOP | Graphics.HCENTER);
                  break;
               }

               case 6: // dialog
                  if (!dialog.draw(graphics)) {
                     // When the dialog reports it is finished, slot 64 goes to 0 and updateState
                     // state 30 starts the next level.
                     gameVars[64] = 0;
                  }
                  break;

               case 7: // scroll text
               {
                  graphics.setColor(0x000000);
                  graphics.fillRect(0, 0, screenWidth, areaHeight);
                  graphics.setColor(0xFFFFFF);
                  int startLine = scrollPos / lineHeight;
                  int offset = scrollPos % lineHeight;
                  int line = 0;
                  // Draws enough lines to fill the area, stopping after the topic's last line.
                  // Lines beginning with %C% are centred without that marker.
                  while (line <= areaHeight / lineHeight) {
                     String sb = text.topicLines[topicIndex][startLine + line];
                     if (sb.indexOf("%C%") == 0) { // centered line
                        sb = sb.substring("%C%".length());
                        graphics.drawString(sb, getWidth() >> 1, lineHeight + (lineHeight >> 1) - offset + line * lineHeight,
                              Graphics.HCENTER | Graphics.BOTTOM);
                     } else {
                        graphics.drawString(sb, 1, lineHeight + (lineHeight >> 1) - offset + line * lineHeight,
                              Graphics.BOTTOM | Graphics.LEFT);
                     }
                     if (startLine + line >= text.topicLines[topicIndex].length - 1) {
                        break;
                     }
                     line++;
                  }
                  break;
               }

               case 8: // splash screen
               {
                  graphics.setColor(0x000000);
                  graphics.fillRect(0, 0, gameVars[74], gameVars[60]);
                  int ty = (gameVars[60] - splashFrames[1].getHeight()) / 2;
                  graphics.setColor(0xFFFFFF);
                  graphics.fillRect(0, ty + 35, gameVars[74], 19);
                  graphics.drawImage(splashFrames[1], gameVars[74] / 2, ty, Graphics.TOP | Graphics.HCENTER);
                  // splashTick cycles 0, 1, 2; the clip shows one 120 by 28 window, and shifting
                  // the strip left by 0, 120 or 240 pixels selects the frame.
                  int frame = splashTick++ % 3;
                  int dy = ty - 56;
                  int dx = gameVars[74] - 120 >> 1;
                  // the animation image holds three 120 pixel frames side by side
                  graphics.setClip(dx, dy, 120, 28);
                  if (frame >= 2) {
                     graphics.drawImage(splashFrames[0], dx, dy, Graphics.LEFT | Graphics.TOP);
                     break;
                  }
                  if (frame >= 1) {
                     graphics.drawImage(splashFrames[0], dx - 120, dy, Graphics.LEFT | Graphics.TOP);
                     break;
                  }
                  graphics.drawImage(splashFrames[0], dx - 240, dy, Graphics.LEFT | Graphics.TOP);
                  break;
               }
               default:
                  break;
            }
         }

         // The sound icon is drawn after the screen, so it stays on top, except over the dialog.
         if (gameVars[0] == 6 && gameVars[3] != 6) {
            drawSoundIcon(graphics);
            gameVars[0] = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      drawSoftKeyBar(g);
   }

   /**
    * Redraws the back buffer from the variant's background, the flash image when bit 0 of refresh
    * is set. With bit 1 it also draws every remaining pellet and the house door.
    */
   private void drawMaze(Graphics g, int refresh) {
      // draw background
      if ((refresh & 1) == 0) {
         drawSprite(backGraphics, 2, variantImages[mazeVariant * 2], 0, 0);
      } else {
         drawSprite(backGraphics, 2, variantImages[mazeVariant * 2 + 1], 0, 0);
      }

      if ((refresh & 2) == 2) { // redraw remaining pellets
         int index = 0;
         for (int row = 0; row < 31; row++) {
            // Only columns 0 to 27 are drawn, since the 140 pixel buffer holds 28 cells; the extra
            // 2 keeps index on the 30-tile row.
            for (int col = 0; col < 28; col++) {
               // Plain power pellets (value 2) are left to drawPellet. A pellet gives index 1 * 6
               // + variant + 4 = 10 + variant, which is pelletRects[variant] on sheet 2.
               if ((maze[index] & 0x0f) < 3 && (maze[index] & 0x0f) != 0 && maze[index] != 2) {
                  drawSprite(backGraphics, 2, (maze[index] & 0x0f) * 6 + mazeVariant + 4, col * 5, row * 5);
               }
               index++;
            }
            index += 2;
         }
         drawSprite(backGraphics, 1, 3, 65, 60);
      }
   }

   void drawSoundIcon(Graphics g) {
      // Sound on shows the icon in the top left corner; sound off paints that spot black.
      if (saveData[1] == 0) {
         drawSprite(g, 1, 68, 0, 0);
      } else {
         g.setColor(0x000000);
         g.fillRect(0, 0, getSpriteWidth(1, 68), 9);
      }
   }

   /**
    * Draws the score label and the fixed last zero above the field, then the digits when asked;
    * paint has an inline copy of the same digit code.
    */
   private void drawTopBar(Graphics g) {
      drawSprite(g, 1, 54, offsetX, offsetY - 8);
      drawSprite(g, 1, 44, offsetX + 140 - 8, offsetY - 8);
      if (gameVars[53] == 1 || flags[3] == 1) {
         flags[3] = 0;
         int dx = offsetX + 140 - 8 - 8;
         int s = gameVars[11];
         while (s != 0) {
            int digit = s % 10;
            s /= 10;
            drawSprite(g, 1, 44 + digit, dx, offsetY - 8);
            dx -= 8;
         }
         gameVars[53] = 0;
      }
   }

   /**
    * Clears the bar under the field and draws up to 5 spare lives, 10 pixels apart from x 10.
    */
   private void drawLivesBar(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(10 + offsetX, 155 + offsetY + 1, 30, 9);

      int lives = gameVars[28];
      if (lives > 5) {
         lives = 5;
      }
      for (int a = 0; a < lives; a++) {
         drawSprite(g, 1, 5, (2 + a * 2) * 5 + offsetX, 155 + offsetY + 1);
      }
   }

   /**
    * Shows the fruit of levels 0 up to the current one, at most 7, from x 120 leftward in 10 pixel
    * steps.
    */
   private void drawLevelBar(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(60 + offsetX, 155 + offsetY + 1, 42, 6);

      int last = gameVars[25];
      if (last > 6) {
         last = 6;
      }
      for (int a = 0; a <= last; a++) {
         drawSprite(g, 1, 36 + patternTable[levelIndex][a][0], (24 - a * 2) * 5 + offsetX, 155 + offsetY + 1);
      }
   }

   /**
    * Draws a power pellet only while its tile still holds one. It shows the variant's pellet for
    * two frames and sprite 0 for two, following slot 26, which counts only while the player is
    * steered.
    */
   private void drawPellet(Graphics g, int col, int row) {
      if ((maze[row * 30 + col] & 0x0f) == 2) {
         if ((gameVars[26] & 3) < 2) { // blink
            // 12 + variant + 4 gives pelletRects[6 + variant], the power pellet of that variant.
            drawSprite(g, 2, 12 + mazeVariant + 4, col * 5 + offsetX, row * 5 + offsetY);
         } else {
            drawSprite(g, 1, 0, col * 5 + offsetX, row * 5 + offsetY);
         }
      }
   }

   /**
    * Only acts when the latest key is still held, so a quick tap keeps its effect until another
    * key changes desiredDir.
    */
   private void readDirectionKeys() {
      switch (heldKeys & pressedKeys) {
         case 2: desiredDir = 3; break;
         case 4: desiredDir = 2; break;
         case 32: desiredDir = 0; break;
         case 64: desiredDir = 1; break;
         default: break;
      }
   }

   /**
    * Soft keys go first. '*' toggles and saves sound on the title, during play, paused or in the
    * dialog with no menu open. In play the arrows and 2, 4, 6, 8 set key bits; in the scroll text
    * they set a scroll speed; elsewhere up, down and fire drive menuState.
    */
   public void keyPressed(int keyCode) {
      try {
         if (keyCode == leftSoftKey && leftCommand != null) {
            handleCommand(leftCommand, null);
            return;
         }
         if (keyCode == rightSoftKey && rightCommand != null) {
            handleCommand(rightCommand, null);
            return;
         }
      } catch (NoSuchElementException e) {}

      switch (keyCode) {
         case 0:
            return;
         case '*': // toggle sound
            if (menuState != 0
                  || gameVars[3] != 2 && gameVars[3] != 4 && gameVars[3] != 1 && gameVars[3] != 6) {
               return;
            }
            saveData[1] ^= 1;
            soundPlayer.setEnabled(saveData[1] == 0, null);
            saveRecord();
            gameVars[0] = 2;
            gameVars[53] = 1; // draw score
            return;
         default:
            break;
      }

      int gameAction = getGameAction(keyCode);

      if (gameVars[3] == 2) {
         int key = 0;
         if (gameAction == LEFT || keyCode == '4') {
            key = 4;
         }
         if (gameAction == RIGHT || keyCode == '6') {
            key = 32;
         }
         if (gameAction == UP || keyCode == '2') {
            key = 2;
         }
         if (gameAction == DOWN || keyCode == '8') {
            key = 64;
         }
         if (key != 0) {
            pressedKeys = key;
            heldKeys |= key;
         }
         return;
      }
      if (gameVars[3] == 7) {
         if (gameAction != UP && keyCode != '2') {
            if ((gameAction == DOWN || keyCode == '8')
                  && scrollPos < (text.topicLines[topicIndex].length + 1) * lineHeight - areaHeight) {
               scrollSpeed = 6 * lineHeight;
            }
         } else if (scrollPos > 0) {
            scrollSpeed = -6 * lineHeight;
         }
         return;
      }

      switch (gameAction) {
         case UP:
            switch (menuState) {
               case 1:
                  // Up and down wrap around the seven menu items and the language list; the
                  // confirm screens only have yes (0) and no (1).
                  selectedMenu = (selectedMenu - 1 + 7) % 7;
                  repaint();
                  break;
               case 2:
                  selectedMenu = selectedMenu == 0 ? languageNames.length - 1 : selectedMenu - 1;
                  repaint();
                  break;
               case 3:
               case 4:
                  selectedMenu ^= 1;
                  repaint();
                  break;
               default:
                  break;
            }
            return;

         case DOWN:
            switch (menuState) {
               case 1:
                  selectedMenu = (selectedMenu + 1) % 7;
                  repaint();
                  break;
               case 2:
                  selectedMenu = (selectedMenu + 1) % languageNames.length;
                  repaint();
                  break;
               case 3:
               case 4:
                  selectedMenu ^= 1;
                  repaint();
                  break;
               default:
                  break;
            }
            return;

         case FIRE:
            switch (menuState) {
               case 0:
                  // Fire on the title with no menu open starts a game at the next paint.
                  if (gameVars[3] == 1 && menuState == 0) {
                     pendingCommand = true;
                  }
                  break;

               case 1:
                  if (selectedMenu >= 0 && selectedMenu <= 4) {
                     // Items 0 to 4 open their help topic on screen 7, remembering where to
                     // return.
                     flags[4] = gameVars[3];
                     gameVars[3] = 7; // scroll
                     topicIndex = selectedMenu;
                     scrollSpeed = 0;
                     scrollPos = 0;
                     setSoftKeys(7);
                     repaint();
                     break;
                  }
                  if (selectedMenu == 5) { // start or end game
                     if (gameVars[3] == 1) {
                        menuState = 0;
                        pendingCommand = true;
                        break;
                     }
                     selectedMenu = 0;
                     menuState = 3;
                     setSoftKeys(8);
                     repaint();
                     break;
                  }
                  if (selectedMenu == 6) { // quit
                     selectedMenu = 0;
                     // flags[4] keeps the menu to return to if the quit is refused.
                     flags[4] = menuState;
                     menuState = 4;
                     setSoftKeys(8);
                     repaint();
                  }
                  break;

               case 2:
                  // Closing the language list lets the waiting loop in run continue.
                  menuState = 0;
                  break;

               case 3:
                  // Yes ends the game and resets to the title; no returns to the main menu.
                  if (selectedMenu == 0) { // back to the title screen
                     loadMaze();
                     gameVars[27] = 0;
                     resetPositions();
                     resetActors(0);
                     gameVars[3] = 1;
                     gameVars[1] = 0;
                     gameVars[0] = 1;
                     gameVars[35] = 0;
                     gameVars[76] = 0;
                     gameVars[75] = 0;
                     gameVars[77] = 0;
                     levelRow = patternTable[levelIndex][0];
                     soundPlayer.stopAll();
                     menuState = 0;
                     gameVars[3] = 1;
                     setSoftKeys(4);
                     break;
                  }
                  selectedMenu = 0;
                  menuState = 1;
                  setSoftKeys(6);
                  repaint();
                  break;

               case 4:
                  if (selectedMenu == 0) {
                     // Yes to quit ends the application.
                     midlet.notifyDestroyed();
                     break;
                  }
                  selectedMenu = 0;
                  // No to quit restores the remembered menu, or the keys and redraw of the
                  // game-over or title screen.
                  menuState = flags[4];
                  if (menuState != 0) {
                     setSoftKeys(6);
                  } else if (gameVars[3] == 3) {
                     setSoftKeys(5);
                     gameVars[0] = 9;
                     flags[3] = 1;
                  } else {
                     setSoftKeys(4);
                  }
                  repaint();
                  break;
               default:
                  break;
            }
            return;
         default:
            return;
      }
   }

   /**
    * Releasing a direction clears only its held bit. In the scroll text, scrolling stops only when
    * the released key matches the scrolling direction.
    */
   public void keyReleased(int keyCode) {
      int gameAction = getGameAction(keyCode);
      if (gameVars[3] == 2) {
         int key = 0;
         if (gameAction == LEFT || keyCode == '4') {
            key = 4;
         }
         if (gameAction == RIGHT || keyCode == '6') {
            key = 32;
         }
         if (gameAction == UP || keyCode == '2') {
            key = 2;
         }
         if (gameAction == DOWN || keyCode == '8') {
            key = 64;
         }
         if (key != 0) {
            heldKeys &= ~key;
         }
      } else if (gameVars[3] == 7) {
         if (gameAction != UP && keyCode != '2') {
            if ((gameAction == DOWN || keyCode == '8') && scrollSpeed > 0) {
               scrollSpeed = 0;
            }
         } else if (scrollSpeed < 0) {
            scrollSpeed = 0;
         }
      }
   }

   void clearKeys() {
      pressedKeys = 0;
      heldKeys = 0;
   }

   /**
    * Soft keys map to no action, and 5 is fire, also where the platform maps it to nothing.
    * Unknown codes give 0 instead of the exception.
    */
   public int getGameAction(int keyCode) {
      if (keyCode != leftSoftKey && keyCode != rightSoftKey) {
         // 5 is fire, as the number keys 2, 4, 6 and 8 steer, also where the platform maps it to none.
         if (keyCode == KEY_NUM5) return FIRE;
         try {
            return super.getGameAction(keyCode);
         } catch (IllegalArgumentException e) {
            return 0;
         }
      }
      return 0;
   }

   /**
    * Empty, so commands are never handed to the platform; drawSoftKeyBar draws the labels and
    * keyPressed handles the soft keys itself.
    */
   public void addCommand(Command c) {}

   public void removeCommand(Command c) {}

   /**
    * Paints the grey bar below the playfield with the left label at the left and the right label
    * at the right.
    */
   private void drawSoftKeyBar(Graphics g) {
      int h = getHeight();
      int w = getWidth();
      g.setClip(0, 0, w, h);

      g.setFont(hudFont);

      int y = h - statusHeight;
      g.setColor(0x888888);
      g.fillRect(0, y, w, statusHeight);

      if (leftCommand != null || rightCommand != null) {
         y += 1;
         g.setColor(0x000000);
         if (leftCommand != null) {
            g.drawString(leftCommand.getLabel(), 1, y, Graphics.TOP | Graphics.LEFT);
         }
         if (rightCommand != null) {
            g.drawString(rightCommand.getLabel(), w - 1, y, Graphics.TOP | Graphics.RIGHT);
         }
      }
   }

   /**
    * Runs the command for the soft key. Pause and menu during play set pendingCommand so the next
    * paint switches to the paused screen; back and resume restore the game with a full redraw;
    * exit quits at once while loading or on the splash and asks first elsewhere.
    */
   public void handleCommand(Command command, Displayable d) {
      if (command == softKeys[1]) { // pause
         savedState = gameVars[3];
         soundPlayer.pause();
         pendingCommand = true;
         setSoftKeys(2);
         return;
      }
      if (command == softKeys[3]) { // back
         // Back from the scroll text reopens the main menu, and the pending command makes paint
         // leave screen 7.
         if (gameVars[3] == 7) {
            menuState = 1;
            setSoftKeys(6);
            pendingCommand = true;
            gameVars[0] = 2;
            gameVars[53] = 1;
         } else {
            if (menuState != 1) return; // only in menu mode
            if (gameVars[3] == 1) {
               menuState = 0;
               setSoftKeys(4);
            } else {
               menuState = 0;
               gameVars[3] = savedState;
               setSoftKeys(2);
               pendingCommand = true;
               gameVars[0] = 2;
               gameVars[53] = 1;
            }
         }
      } else if (command == softKeys[4]) { // menu
         if (gameVars[3] != 1) {
            savedState = gameVars[3];
            menuState = 1;
            selectedMenu = 0;
            setSoftKeys(6);
            if (gameVars[3] == 2) pendingCommand = true;
            return;
         }
         menuState = 1;
         selectedMenu = 0;
         setSoftKeys(6);
      } else if (command == softKeys[2]) { // resume
         if (gameVars[3] == 4) {
            gameVars[0] = 2;
            gameVars[53] = 1;
            gameVars[3] = 2;
            soundPlayer.resume();
            setSoftKeys(1);
         }
      } else if (command == softKeys[5]) { // exit
         if (gameVars[3] == 5 || gameVars[3] == 8) midlet.notifyDestroyed();
         selectedMenu = 0;
         // The menu being left is remembered unless the quit prompt is already open.
         if (menuState != 4) flags[4] = menuState;
         menuState = 4;
         setSoftKeys(8);
      }
   }

   /**
    * Maps a screen code to its soft keys: 1 pause and menu, 2 resume and menu, 4 exit and menu, 5
    * exit only, 6 and 7 back only. Codes 3 and 8 leave both keys empty.
    */
   public void setSoftKeys(int menuAction) {
      removeCommand(leftCommand);
      removeCommand(rightCommand);
      rightCommand = null;
      leftCommand = null;
      int left = 0;
      int right = 0;
      switch (menuAction) {
         case 1: left = 1; right = 4; break;
         case 2: left = 2; right = 4; break;
         case 4: left = 5; right = 4; break;
         case 5: left = 5; break;
         case 6:
         case 7: left = 3; break;
         default: break;
      }

      if (left > 0) {
         addCommand(softKeys[left]);
         leftCommand = softKeys[left];
      }

      if (right > 0) {
         addCommand(softKeys[right]);
         rightCommand = softKeys[right];
      }
   }

   /**
    * Writes saveData as record 1 of store "MP", adding it when that record does not exist yet.
    * Failures are ignored, so settings then last only for this session.
    */
   protected void saveRecord() {
      try {
         RecordStore record = RecordStore.openRecordStore("MP", true);
         try {
            record.setRecord(1, saveData, 0, saveData.length);
         } catch (InvalidRecordIDException e) {
            record.addRecord(saveData, 0, saveData.length);
         }
         record.closeRecordStore();
      } catch (Exception e) {}
   }

   /**
    * Reads record 1 into saveData, replacing the array. A missing record or one without the 'M'
    * marker is set up fresh, leaving bytes 6 to 8 as they were, and then added or rewritten.
    */
   private void loadRecord() {
      try {
         RecordStore rs = RecordStore.openRecordStore("MP", true);
         boolean create = true;
         if (rs.getNumRecords() > 0) {
            saveData = rs.getRecord(1);
            create = false;
         }

         if (saveData[0] != 'M') { // not initialized yet
            int a = 0;
            saveData[a++] = 'M';
            saveData[a++] = 0; // sound on
            saveData[a++] = 0;
            saveData[a++] = 0;
            saveData[a++] = 0;
            saveData[a++] = 0;
            saveData[a++] = 0;
            saveData[a++] = 0;

            if (create) {
               rs.addRecord(saveData, 0, saveData.length);
            } else {
               rs.setRecord(1, saveData, 0, saveData.length);
            }
         }
         rs.closeRecordStore();
      } catch (RecordStoreException e) {}
   }

   /**
    * Selects the first dimension of speedTable and patternTable, which each hold one table, so
    * only 0 is in range.
    */
   public int levelIndex = 0;
}
