/**
 * Plays the game's sounds by slot. The canvas keeps one handler and asks it to load, play, stop,
 * pause and resume the slots.
 */
public abstract class SoundHandler {
   /**
    * Keeps the slots' tables: file names (null for a slot with no file), types (1 for background
    * tracks that loop until stopped), priorities (a higher number wins) and sounds (0 for none).
    */
   public abstract void init(String[] fileNames, int[] types, int[] priorities, int[] sounds, Object unused);

   /** Handles the next slot and returns how many slots it handled, or 0 once all are done. */
   public abstract int loadNext();

   public abstract void setEnabled(boolean enabled, Object unused);

   /** What the handler can do: 0 nothing, 2 or more background tracks too. */
   public abstract int getSupportLevel();

   public abstract void play(int slot, boolean restart);

   public abstract void stop(int slot);

   public abstract void stopAll();

   public abstract void pause();

   public abstract void resume();
}
