/*
 * Checks the game's data tables and its four mazes against the shapes the game's play relies on.
 * load starts the game through the Game helper and then, inside a block synchronized on the
 * canvas, loads each maze in turn and copies its tiles and tunnel rows before reloading maze 0.
 * The tests read only these copies and the canvas's tables. They cover the start positions, speed
 * and pattern tables, the ghost house with its ring and door, pellet reachability and mirror
 * symmetry, tunnel rows and the bonus paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that data.dat must meet, on the tables and mazes as the started game read them. */
public class DataTest {
   private static PacManCanvas game;
   /** Each maze's tiles and tunnel rows, as loadMaze leaves them. */
   private static int[][] mazes = new int[4][];
   private static int[][] tunnels = new int[4][];

   @BeforeClass
   public static void load() throws Exception {
      game = Game.title();
      synchronized (game) {
         for (int m = 0; m < 4; m++) {
            game.mazeIndex = m;
            game.loadMaze();
            // Copies are kept because each pass loads another maze into the same canvas fields.
            mazes[m] = game.maze.clone();
            tunnels[m] = game.tunnelRows.clone();
         }
         // Maze 0 is loaded again so that the running game is left on its first maze.
         game.mazeIndex = 0;
         game.loadMaze();
      }
   }

   private static int tile(int m, int col, int row) {
      // Mazes are row-major, 30 columns wide; (col + 30) % 30 wraps columns -1 and 30 to 29 and 0,
      // so tile(m, -1, 5) reads index 5 * 30 + 29.
      return mazes[m][row * 30 + (col + 30) % 30];
   }

   private static boolean open(int m, int col, int row) {
      // A tile is open when its low nibble is below 3; rows outside 0 to 30 count as walls, so
      // stepping off the top or the bottom is refused.
      return row >= 0 && row < 31 && (tile(m, col, row) & 0x0f) < 3;
   }

   private static boolean inHouse(int col, int row) {
      // The 8 by 5 block of the ghost house, its walls included; the flood fill and the dead-end
      // check leave it out.
      return row >= 12 && row <= 16 && col >= 10 && col <= 17;
   }

   @Test
   public void tablesMoveTheActorsAsThePlayExpects() {
      int[][] level = game.levelTable;
      // The two rows must start with the values 1, 0, -1, 0 and 0, 1, 0, -1; only their first four
      // entries are compared.
      assertArrayEquals(new int[] {1, 0, -1, 0}, level[7]);
      assertArrayEquals(new int[] {0, 1, 0, -1}, level[8]);
      for (int dir = 0; dir < 4; dir++) {
         for (int col = 0; col <= 2; col += 2) {
            assertTrue(level[3 + dir][col] >= 0 && level[3 + dir][col] < 12);
         }
      }
      // Actor 0 outside on row 11 at x 224 facing left; the others in the house at y 232, 32 apart.
      int[] xs = {224, 224, 192, 256};
      for (int actor = 0; actor < 4; actor++) {
         assertEquals(xs[actor], level[11][actor] * 16 + 16);
         assertEquals(actor == 0 ? 184 : 232, level[12][actor] * 16 + 8);
      }
      assertEquals(2, level[13][0]);
      int[][] speeds = game.speedTable[0];
      for (int row = 0; row < 4; row++) {
         for (int col = 0; col < 7; col++) assertTrue(speeds[row][col] > 0);
      }
      for (int row = 4; row < 7; row++) {
         // Rows 4 to 6 must rise strictly across their seven entries.
         for (int phase = 1; phase < 7; phase++) assertTrue(speeds[row][phase] > speeds[row][phase - 1]);
      }
      for (int row = 0; row <= 20; row++) {
         int[] pattern = game.patternTable[0][row];
         assertTrue(pattern[1] > pattern[2] && pattern[2] > 0);
         assertTrue(pattern[3] >= 0 && pattern[3] <= 2 && pattern[4] > 0);
         assertTrue(pattern[6] >= 0 && pattern[6] <= 3 && pattern[7] >= 0 && pattern[7] <= 2);
         // Entries 0 and 5 are checked only in the first seven rows.
         if (row <= 6) {
            assertTrue(pattern[0] >= 0 && pattern[0] <= 6);
            assertTrue(pattern[5] >= 1 && pattern[5] <= 50);
         }
      }
   }

   @Test
   public void eachMazeKeepsTheHouseRingDoorAndStart() {
      for (int m = 0; m < 4; m++) {
         for (int col = 10; col <= 17; col++) {
            for (int row = 12; row <= 16; row++) {
               // The house's border must be wall, and every tile inside it must be open and
               // exactly 0.
               boolean wall = row == 12 || row == 16 || col == 10 || col == 17;
               assertEquals("maze " + m + " house " + col + "," + row, wall, !open(m, col, row));
               if (!wall) assertEquals(0, tile(m, col, row));
            }
         }
         // The ring around the house, rows 11 and 17 and columns 9 and 18, must be open all the
         // way round.
         for (int col = 9; col <= 18; col++) assertTrue(open(m, col, 11) && open(m, col, 17));
         for (int row = 11; row <= 17; row++) assertTrue(open(m, 9, row) && open(m, 18, row));
         // The two tiles above the house on row 10 must be closed.
         assertTrue(!open(m, 13, 10) && !open(m, 14, 10));
         assertTrue(open(m, 12, 23) && open(m, 13, 23) && open(m, 14, 23));
      }
   }

   @Test
   public void eachMazeHasNoDeadEndAndEveryPelletCanBeReached() {
      for (int m = 0; m < 4; m++) {
         boolean[] reached = new boolean[31 * 30];
         int[] todo = new int[31 * 30];
         int count = 0;
         // Depth-first flood fill from tile 13,23 with an explicit stack; a tile is marked reached
         // when it is pushed, so it is pushed at most once and 31 * 30 slots are enough.
         todo[count++] = 23 * 30 + 13;
         reached[23 * 30 + 13] = true;
         while (count > 0) {
            int at = todo[--count];
            for (int dir = 0; dir < 4; dir++) {
               // Columns wrap through the tunnel, but rows do not, and open() rejects rows that
               // fall outside.
               int col = (at % 30 + game.dxTable[dir] + 30) % 30;
               int row = at / 30 + game.dyTable[dir];
               if (open(m, col, row) && !inHouse(col, row) && !reached[row * 30 + col]) {
                  reached[row * 30 + col] = true;
                  todo[count++] = row * 30 + col;
               }
            }
         }
         int pellets = 0;
         for (int row = 0; row < 31; row++) {
            for (int col = 0; col < 30; col++) {
               int content = tile(m, col, row) & 0x0f;
               if (content == 1 || content == 2) {
                  pellets++;
                  // Every pellet, with low nibble 1 or 2, must be reached and lie within the 28
                  // mirrored columns.
                  assertTrue("maze " + m + " pellet " + col + "," + row, reached[row * 30 + col] && col < 28);
               }
               if (open(m, col, row) && !inHouse(col, row)) {
                  int ways = 0;
                  for (int dir = 0; dir < 4; dir++) {
                     // open() wraps columns, so a tunnel tile counts its neighbour across the wrap
                     // as a way out.
                     if (open(m, col + game.dxTable[dir], row + game.dyTable[dir])) ways++;
                  }
                  assertTrue("maze " + m + " dead end " + col + "," + row, ways >= 2);
               }
               // Columns c and 27 - c must match, for example 0 with 27 and 13 with 14.
               if (col < 28) assertEquals(tile(m, col, row), tile(m, 27 - col, row));
            }
         }
         // thresholds[m][2] must equal the pellet count, with the first two thresholds rising
         // below it.
         assertEquals(game.thresholds[m][2], pellets);
         assertTrue(pellets <= 255 && game.thresholds[m][0] < game.thresholds[m][1]
               && game.thresholds[m][1] < pellets);
         for (int p = 0; p < 4; p++) {
            // Each maze owns four entries of powerPellets, each a column and a row, and each must
            // point at a tile that is exactly 2.
            assertEquals(2, tile(m, game.powerPellets[m * 4 + p][0], game.powerPellets[m * 4 + p][1]));
         }
      }
   }

   @Test
   public void eachMazeHasAtMostTwoTunnelRowsOpenAcrossTheWrap() {
      for (int m = 0; m < 4; m++) {
         int rows = 0;
         for (int row = 0; row < 31; row++) {
            // A row is a tunnel when column 28, beyond the mirrored columns, holds exactly 16.
            boolean tunnel = tile(m, 28, row) == 16;
            if (tunnel) {
               // tunnelRows stores each tunnel row less one, in order, with the count at index 2;
               // a tunnel on row 14 is stored as 13.
               assertEquals(row - 1, tunnels[m][rows++]);
               for (int col : new int[] {0, 27, 28, 29}) assertEquals(16, tile(m, col, row));
            } else {
               // Every other row must be closed in columns 28 and 29.
               assertTrue(!open(m, 28, row) && !open(m, 29, row));
            }
         }
         assertTrue(rows >= 1 && rows <= 2);
         assertEquals(rows, tunnels[m][2]);
      }
   }

   @Test
   public void bonusPathsRunAlongCorridorsFromTunnelToRingAndBack() {
      for (int m = 0; m < 4; m++) {
         for (int kind = 0; kind < 2; kind++) {
            int paths = game.bonusPathCount[m][kind];
            assertTrue(paths >= 1 && paths <= 4);
            for (int p = 0; p < paths; p++) {
               int[][] path = kind == 0 ? game.bonusEntryPaths[m][p] : game.bonusExitPaths[m][p];
               // The final element is an end marker whose column must be 0, so the points run from
               // 0 to last.
               int last = path.length - 2;
               assertEquals(0, path[last + 1][0]);
               for (int step = 0; step < last; step++) {
                  int col = path[step][0];
                  int row = path[step][1];
                  int dir = path[step][2];
                  // The next point lies straight ahead, every tile on the way open.
                  for (int tiles = 0; col != path[step + 1][0] || row != path[step + 1][1]; tiles++) {
                     col = (col + game.dxTable[dir] + 30) % 30;
                     row += game.dyTable[dir];
                     assertTrue("maze " + m + " path " + kind + "," + p, tiles < 30 && open(m, col, row));
                  }
               }
               int[] start = path[0];
               int[] end = path[last];
               if (kind == 0) {
                  // An entry path starts in the tunnel, on column 28 with direction 0 or on column
                  // 29 with direction 2.
                  assertTrue(start[0] == 28 && start[2] == 0 || start[0] == 29 && start[2] == 2);
                  assertEquals(16, tile(m, start[0], start[1]));
                  // An entry path must end on the ring, heading clockwise.
                  assertTrue("maze " + m + " entry " + p, clockwise(end));
               } else {
                  assertTrue(onRing(start[0], start[1]));
                  // An exit path starts on the ring and ends on a tunnel tile at column 28 or
                  // beyond.
                  assertTrue(end[0] >= 28 && tile(m, end[0], end[1]) == 16);
               }
            }
         }
      }
   }

   private static boolean onRing(int col, int row) {
      // The ring is the loop formed by rows 11 and 17 and columns 9 and 18 around the house.
      return (row == 11 || row == 17) && col >= 9 && col <= 18 || (col == 9 || col == 18) && row >= 11 && row <= 17;
   }

   /** On the ring, heading the way the bonus turns there: right on top, down the right side, and so on. */
   private static boolean clockwise(int[] step) {
      int col = step[0];
      int row = step[1];
      int dir = step[2];
      // A corner belongs to the side that leaves it: at 18,11 the top side fails because col < 18
      // is false, so the direction must be 1.
      return onRing(col, row) && (row == 11 && col < 18 && dir == 0 || col == 18 && row < 17 && dir == 1
            || row == 17 && col > 9 && dir == 2 || col == 9 && row > 11 && dir == 3);
   }

   private static void assertArrayEquals(int[] expected, int[] actual) {
      // Only the first expected.length entries are compared, so a longer row passes when its start
      // matches.
      org.junit.Assert.assertArrayEquals(expected, java.util.Arrays.copyOf(actual, expected.length));
   }
}
