/*
 * Tests MidiSoundPlayer on 17 slots, eight of which get MIDI files. It covers stepwise loading,
 * priority cut-in, replaying a sound that ended, pause and resume, and disabling. load() runs
 * before each test and drains loadNext, so every test starts on a fully loaded player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The handler's rules, on the game's own MIDI files (ALSA_CONFIG_PATH names the null sound device). */
public class MidiSoundPlayerTest {
   private MidiSoundPlayer sound;

   @Before
   public void load() {
      sound = new MidiSoundPlayer();
      // Only slots 0 to 7 get names, "/s0.mid" to "/s7.mid", and slots 8 to 16 stay null.
      String[] files = new String[17];
      for (int slot = 0; slot < 8; slot++) files[slot] = "/s" + slot + ".mid";
      int[] sounds = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
      // Slot 0 (the start tune) ranks below slot 3 (death) and above slot 1 (bonus).
      int[] priorities = {3, 2, 3, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1};
      sound.init(files, new int[17], priorities, sounds, null);
      // loadNext returns nonzero until every slot has been handled, so this loop finishes loading.
      while (sound.loadNext() != 0) {}
   }

   @Test
   public void loadNextCountsEverySlotThenZero() {
      MidiSoundPlayer fresh = new MidiSoundPlayer();
      fresh.init(new String[17], new int[17], new int[17], new int[17], null);
      int handled = 0;
      int step;
      while ((step = fresh.loadNext()) != 0) handled += step;
      assertEquals(17, handled);
      assertEquals(0, fresh.loadNext());
      // No slot had a file, so no player could be made.
      assertEquals(0, fresh.getSupportLevel());
      assertTrue(sound.getSupportLevel() >= 2);
   }

   @Test
   public void aLowerPriorityDoesNotCutAHigherOneAndAHigherOneDoes() {
      // Slot 1 has priority 2, below the 3 of slot 0, so it is refused. Slot 3 has priority 4, so
      // it stops slot 0.
      sound.play(0, true);
      sound.play(1, true);
      assertTrue(sound.isPlaying(0));
      assertFalse(sound.isPlaying(1));
      sound.play(3, true);
      assertTrue(sound.isPlaying(3));
      assertFalse(sound.isPlaying(0));
   }

   @Test
   public void aSoundThatEndedPlaysAgain() throws Exception {
      // Two rounds show that a sound that has finished can be started again. Each round waits for
      // slot 1 to end within the limit of 5000 given to Game.until.
      for (int time = 0; time < 2; time++) {
         sound.play(1, true);
         assertTrue(sound.isPlaying(1));
         assertTrue(Game.until(() -> !sound.isPlaying(1), 5000));
      }
   }

   @Test
   public void pauseThenResume() {
      sound.play(0, true);
      sound.pause();
      // A second pause must not lose what the first one held. After stopAll, resume has nothing to
      // restart.
      sound.pause();
      assertFalse(sound.isPlaying(0));
      sound.resume();
      assertTrue(sound.isPlaying(0));
      sound.stopAll();
      sound.resume();
      assertFalse(sound.isPlaying(0));
   }

   @Test
   public void disabledIsSilent() {
      sound.play(0, true);
      // Disabling stops the current sound, and play is ignored until sound is enabled again.
      sound.setEnabled(false, null);
      assertFalse(sound.isPlaying(0));
      sound.play(0, true);
      assertFalse(sound.isPlaying(0));
      sound.setEnabled(true, null);
      sound.play(0, true);
      assertTrue(sound.isPlaying(0));
      sound.stopAll();
   }
}
