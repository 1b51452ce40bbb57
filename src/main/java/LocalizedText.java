/*
 * Loads one language's texts from a UTF-8 resource chosen by the first two letters of the language
 * code. The constructor splits the file into lines, takes the key=value pairs before the first
 * "---" into the public label fields, and cuts the remaining lines into five help topics.
 * layoutText runs afterwards, once a font and a width are known, and replaces each topic's lines
 * with word-wrapped ones. languageName reads a file again just for its languageName key.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The texts of one language, read from the UTF-8 resource /text_xx.txt: key=value lines, then
 * the five help topics, each after a line "---". A "|" splits a prompt into lines.
 */
public class LocalizedText {
   /**
    * Prefix of a help line that is drawn centred; layoutText strips it before measuring and puts
    * it back on every wrapped piece.
    */
   private static final String CENTRED = "%C%";

   public String exitLabel;
   public String backLabel;
   public String pauseLabel;
   public String resumeLabel;
   public String menuLabel;
   public String menuTitle;
   public String firstTopicTitle;
   public String secondTopicTitle;
   public String thirdTopicTitle;
   public String fourthTopicTitle;
   public String fifthTopicTitle;
   public String startGameLabel;
   public String endGameLabel;
   public String quitLabel;
   public String[] endGamePrompt;
   public String[] quitPrompt;
   public String yesLabel;
   public String noLabel;
   public String highScoreLabel;
   public String soundOnText;
   public String soundOffText;
   public String pressStartText;
   public String pausedText;
   public String loadingText;
   /**
    * The constructor fills these with the raw lines and layoutText replaces them with wrapped
    * ones.
    */
   public String[][] topicLines = new String[5][];

   public LocalizedText(String language) {
      Vector lines = readLines(language);
      Hashtable texts = readKeys(lines);
      exitLabel = (String) texts.get("exitLabel");
      backLabel = (String) texts.get("backLabel");
      pauseLabel = (String) texts.get("pauseLabel");
      resumeLabel = (String) texts.get("resumeLabel");
      menuLabel = (String) texts.get("menuLabel");
      menuTitle = (String) texts.get("menuTitle");
      firstTopicTitle = (String) texts.get("firstTopicTitle");
      secondTopicTitle = (String) texts.get("secondTopicTitle");
      thirdTopicTitle = (String) texts.get("thirdTopicTitle");
      fourthTopicTitle = (String) texts.get("fourthTopicTitle");
      fifthTopicTitle = (String) texts.get("fifthTopicTitle");
      startGameLabel = (String) texts.get("startGameLabel");
      endGameLabel = (String) texts.get("endGameLabel");
      quitLabel = (String) texts.get("quitLabel");
      // A value such as "a|b" becomes {"a", "b"}, and a value with no "|" becomes one line.
      endGamePrompt = split((String) texts.get("endGamePrompt"), '|');
      quitPrompt = split((String) texts.get("quitPrompt"), '|');
      yesLabel = (String) texts.get("yesLabel");
      noLabel = (String) texts.get("noLabel");
      highScoreLabel = (String) texts.get("highScoreLabel");
      soundOnText = (String) texts.get("soundOnText");
      soundOffText = (String) texts.get("soundOffText");
      pressStartText = (String) texts.get("pressStartText");
      pausedText = (String) texts.get("pausedText");
      loadingText = (String) texts.get("loadingText");

      // Each topic runs from its "---" line to the next one or the end.
      int line = lines.indexOf("---");
      for (int topic = 0; topic < topicLines.length; topic++) {
         int end = lines.indexOf("---", line + 1);
         // The last topic has no closing separator and runs to the end of the file.
         if (end < 0) end = lines.size();
         // Both separators are left out: the topic holds the lines from line + 1 through end - 1.
         topicLines[topic] = new String[end - line - 1];
         for (int i = 0; i < topicLines[topic].length; i++) {
            topicLines[topic][i] = (String) lines.elementAt(line + 1 + i);
         }
         // The separator that closed this topic opens the next one.
         line = end;
      }
   }

   /** The language's own name, for the language list. */
   public static String languageName(String code) {
      // The whole file is read and parsed again on each call, and only this one key is kept.
      return (String) readKeys(readLines(code)).get("languageName");
   }

   /**
    * Word-wraps each help topic so that no line is wider than width. Empty lines stay; each piece
    * of a centred line keeps the marker, which is not measured.
    */
   public void layoutText(Font font, int width) {
      for (int topic = 0; topic < topicLines.length; topic++) {
         Vector wrapped = new Vector();
         for (int i = 0; i < topicLines[topic].length; i++) {
            String line = topicLines[topic][i];
            String marker = "";
            if (line.startsWith(CENTRED)) {
               marker = CENTRED;
               line = line.substring(CENTRED.length());
            }
            // A run of spaces gives empty words, which the loop skips, so wrapped pieces have
            // single spaces.
            String[] words = split(line, ' ');
            String piece = "";
            for (int w = 0; w < words.length; w++) {
               if (words[w].length() == 0) continue;
               // The first word of a piece is taken even if it alone is wider than width; words
               // are never broken.
               if (piece.length() == 0) {
                  piece = words[w];
               } else if (font.stringWidth(piece + " " + words[w]) <= width) {
                  piece = piece + " " + words[w];
               } else {
                  // The word does not fit, so the piece is emitted and the word starts the next
                  // piece.
                  wrapped.addElement(marker + piece);
                  piece = words[w];
               }
            }
            // The last piece is always emitted, so an empty or all-space line yields one line
            // holding only the marker or nothing, which keeps blank lines.
            wrapped.addElement(marker + piece);
         }
         topicLines[topic] = new String[wrapped.size()];
         wrapped.copyInto(topicLines[topic]);
      }
   }

   private static Vector readLines(String language) {
      Vector lines = new Vector();
      try {
         // Only the first two characters pick the file, so "fr-FR" and "fr" read the same
         // resource; a shorter code throws inside the try and gives no lines.
         InputStream in = LocalizedText.class.getResourceAsStream("/text_" + language.substring(0, 2) + ".txt");
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         StringBuffer line = new StringBuffer();
         int c;
         // A line ends at each '\n' and every '\r' is dropped, so Unix and Windows line ends give
         // the same lines.
         while ((c = reader.read()) != -1) {
            if (c == '\n') {
               lines.addElement(line.toString());
               line.setLength(0);
            } else if (c != '\r') {
               line.append((char) c);
            }
         }
         // A last line without a trailing newline is kept, and a file ending in '\n' adds no empty
         // line.
         if (line.length() > 0) lines.addElement(line.toString());
         reader.close();
      } catch (Exception e) {}
      return lines;
   }

   /** The key=value lines before the first "---". */
   private static Hashtable readKeys(Vector lines) {
      Hashtable texts = new Hashtable();
      for (int i = 0; i < lines.size(); i++) {
         String line = (String) lines.elementAt(i);
         // Stopping at the first separator keeps help lines that contain '=' out of the keys.
         if (line.equals("---")) break;
         int equals = line.indexOf('=');
         // equals > 0 skips lines with no '=' and lines starting with it; only the first '='
         // splits, so a value may hold more. A repeated key keeps its last value.
         if (equals > 0) texts.put(line.substring(0, equals), line.substring(equals + 1));
      }
      return texts;
   }

   private static String[] split(String s, char separator) {
      Vector parts = new Vector();
      int start = 0;
      int end;
      // Empty parts are kept: "a||b" gives {"a", "", "b"}, and a trailing separator gives a last
      // empty part.
      while ((end = s.indexOf(separator, start)) >= 0) {
         parts.addElement(s.substring(start, end));
         start = end + 1;
      }
      parts.addElement(s.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
