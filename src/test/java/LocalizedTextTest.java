/*
 * Checks two things about LocalizedText. First, that layoutText rewraps a topic's lines to a pixel
 * width without splitting words. Second, that each piece of a line starting with "%C%" keeps that
 * prefix, and that a blank line survives the wrap. It also checks that both supported languages
 * fill every public field and topic. Game.device() is called before any Font is made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class LocalizedTextTest {
   @Test
   public void layoutWrapsWholeWordsWithinTheWidthAndKeepsTheCentredMarker() throws Exception {
      Game.device();
      Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      LocalizedText text = new LocalizedText("en");
      text.topicLines[0] = new String[] {"%C%A centred title that is much too long for one line", "",
            "Plain words wrap at the width given, and none of them is cut in two."};
      // The width is set by a phrase taken from the title, so the long title and the sentence must
      // both break over several lines.
      int width = font.stringWidth("much too long for");
      text.layoutText(font, width);
      String[] lines = text.topicLines[0];
      StringBuffer centred = new StringBuffer();
      StringBuffer plain = new StringBuffer();
      boolean empty = false;
      for (int i = 0; i < lines.length; i++) {
         // The three-character marker is stripped before measuring, so only the visible text is
         // held to the width.
         boolean marked = lines[i].startsWith("%C%");
         String line = marked ? lines[i].substring(3) : lines[i];
         assertTrue(line, font.stringWidth(line) <= width);
         if (line.length() == 0) empty = true;
         (marked ? centred : plain).append(' ').append(line);
      }
      // There are three source entries, so more than four output lines proves wrapping happened,
      // and the blank one must still be there.
      assertTrue(lines.length > 4 && empty);
      assertEquals(" A centred title that is much too long for one line", centred.toString());
      assertEquals("  Plain words wrap at the width given, and none of them is cut in two.", plain.toString());
   }

   @Test
   public void everyLanguageHasEveryText() throws Exception {
      for (String language : new String[] {"en", "fr"}) {
         LocalizedText text = new LocalizedText(language);
         // getFields returns only public fields, and each must be non-null for both languages.
         for (Field field : LocalizedText.class.getFields()) {
            assertTrue(language + " " + field.getName(), field.get(text) != null);
         }
         // Topics 0 to 4 must each hold more than one line.
         for (int topic = 0; topic < 5; topic++) assertTrue(text.topicLines[topic].length > 1);
         assertTrue(LocalizedText.languageName(language).length() > 0);
      }
   }
}
