import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the slots' MIDI files through MMAPI. A player that reached the end of its media closes
 * itself, so a closed player is made anew before it plays again.
 */
public class MidiSoundPlayer extends SoundHandler {
   private String[] fileNames;
   private int[] types;
   private int[] priorities;
   private int[] sounds;
   private Player[] players;
   private boolean[] paused;
   private int nextSlot = 0;
   private int made = 0;
   private boolean enabled = true;

   public synchronized void init(String[] fileNames, int[] types, int[] priorities, int[] sounds, Object unused) {
      this.fileNames = fileNames;
      this.types = types;
      this.priorities = priorities;
      this.sounds = sounds;
      players = new Player[fileNames.length];
      paused = new boolean[fileNames.length];
      nextSlot = 0;
   }

   public synchronized int loadNext() {
      if (nextSlot >= fileNames.length) return 0;
      // The slot counts as handled before it loads, so one that fails is not tried forever.
      int slot = nextSlot++;
      players[slot] = createPlayer(slot);
      if (players[slot] != null) made++;
      return 1;
   }

   public synchronized void setEnabled(boolean enabled, Object unused) {
      if (!enabled) stopAll();
      this.enabled = enabled;
   }

   public synchronized int getSupportLevel() {
      // Effects and looping background tracks, until every file has been tried and none played.
      if (fileNames != null && nextSlot >= fileNames.length && made == 0) return 0;
      return 2;
   }

   public synchronized void play(int slot, boolean restart) {
      if (!enabled || sounds[slot] == 0 || fileNames[slot] == null) return;
      for (int s = 0; s < players.length; s++) {
         if (s != slot && isPlaying(s) && priorities[s] > priorities[slot]) return;
      }
      if (isPlaying(slot) && !restart) return;
      stopAll();
      if (players[slot] == null || players[slot].getState() == Player.CLOSED) {
         players[slot] = createPlayer(slot);
      } else if (restart) {
         try {
            players[slot].setMediaTime(0);
         } catch (Exception e) {}
      }
      start(slot);
   }

   public synchronized void stop(int slot) {
      paused[slot] = false;
      if (isPlaying(slot)) {
         try {
            players[slot].stop();
         } catch (Exception e) {}
      }
   }

   public synchronized void stopAll() {
      for (int s = 0; s < players.length; s++) {
         stop(s);
      }
   }

   public synchronized void pause() {
      for (int s = 0; s < players.length; s++) {
         if (isPlaying(s)) {
            stop(s);
            paused[s] = true;
         }
      }
   }

   public synchronized void resume() {
      for (int s = 0; s < players.length; s++) {
         if (paused[s]) {
            paused[s] = false;
            if (enabled && players[s] != null && players[s].getState() != Player.CLOSED) start(s);
         }
      }
   }

   boolean isPlaying(int slot) {
      return players[slot] != null && players[slot].getState() == Player.STARTED;
   }

   private void start(int slot) {
      try {
         players[slot].start();
      } catch (Exception e) {}
   }

   private Player createPlayer(int slot) {
      if (fileNames[slot] == null) return null;
      try {
         InputStream in = getClass().getResourceAsStream(fileNames[slot]);
         Player p = Manager.createPlayer(in, "audio/midi");
         // The host's player is left closed when no sequencer could be opened.
         if (p == null || p.getState() == Player.CLOSED) return null;
         if (types[slot] == 1) p.setLoopCount(-1);
         p.prefetch();
         return p;
      } catch (Exception e) {
         return null;
      }
   }
}
