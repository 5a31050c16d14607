/*
 * Reads typed keys into a small buffer and accepts them only while they stay a prefix of one of
 * the four-character knownCodes. After a full code, any further keys are appended and '#' turns
 * them into a decimal number for selectMode, which acts by the matched code's index. The
 * constructor must run first, because selectMode reaches the game only through the static gameRef.
 * draw shows the buffer while a full code is entered.
 */
package wellarel;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InputHandler {
   public static final String[] knownCodes = new String[]{"*11#", "*13#", "*17#", "*19#", "*31#", "*33#", "*37#", "*39#"};
   /**
    * Holds the index of the last code that matched; once four characters are accepted it is the
    * exact code, since all codes differ.
    */
   public static int matchedIndex = 0;
   public static int inputLength = 0;
   public static char[] inputBuffer = new char[15];
   public static String inputText;
   static GameCanvas gameRef;

   public InputHandler(GameCanvas g) {
      gameRef = g;
   }

   public static void onKeyPressed(int keyCode) {
      int parsed;
      int i;
      // Key codes 35 and 42 are the characters '#' and '*'.
      if (inputLength >= 4) {
         if (keyCode == 35) {
            parsed = 0;

            // The characters after the four-character code are read as decimal digits; for
            // "*11#25" inputLength is 6, giving 2*10 + 5*1 = 25.
            for(i = 0; i < inputLength - 4; ++i) {
               parsed += (inputBuffer[4 + i] - 48) * power(10, inputLength - 4 - i - 1);
            }

            inputLength = 0;
            inputText = "";
            selectMode(parsed);
         } else if (keyCode == 42) {
            inputLength = 0;
            inputText = "";
         } else {
            inputBuffer[inputLength] = (char)keyCode;
            // Length stops at 14, so extra keys keep overwriting the last slot.
            if (inputLength < inputBuffer.length - 1) {
               ++inputLength;
            }

            inputText = String.valueOf(inputBuffer, 0, inputLength);
         }
      } else {
         // '*' clears the buffer and is then appended, so it restarts entry with '*' as the first
         // character.
         if (keyCode == 42) {
            inputLength = 0;
            inputText = "";
         }

         appendKey(keyCode);
      }

   }

   public static void appendKey(int key) {
      inputBuffer[inputLength] = (char)key;
      inputText = String.valueOf(inputBuffer, 0, inputLength + 1);

      for(int i = 0; i < knownCodes.length; ++i) {
         if (inputText.equals(knownCodes[i].substring(0, inputLength + 1))) {
            matchedIndex = i;
            ++inputLength;
            System.out.println("temp_str=" + inputText);
            return;
         }
      }

      // A key that matches no prefix discards everything typed.
      inputLength = 0;
      inputText = "";
   }

   public static void selectMode(int value) {
      // Index 0 reloads the level numbered by value, index 1 sets hero health and index 2 sets
      // move speed, which the byte cast truncates, e.g. 300 becomes 44; indexes 3..7 do nothing.
      switch(matchedIndex) {
      case 0:
         gameRef.resetLevel();

         for(int i = 0; i < 6; ++i) {
            if (i != 1) {
               GameScreen.images[i] = null;
            }
         }

         GameScreen.images[11] = null;
         System.gc();
         GameCanvas.levelIndexB = (byte)value;
         // A value outside missionLevels throws here.
         GameCanvas.levelIndexA = GameScreen.missionLevels[GameCanvas.levelIndexB][0];
         PlayerUnit.firstInit = true;

         // An IOException skips the remaining loads, but the screen mode still changes.
         try {
            for(int i = 0; i < 5; ++i) {
               if (GameScreen.missionImages[i] == null) {
                  GameScreen.missionImages[i] = Image.createImage(GameScreen.resourcePath("M" + i));
               }
            }

            if (GameScreen.images[11] == null) {
               GameScreen.images[11] = Image.createImage(GameScreen.resourcePath("R9"));
            }
         } catch (IOException e) {
            System.out.println("load err");
         }

         GameCanvas.screenModeA = 3;
         GameCanvas.screenState = 2;
         break;
      case 1:
         GameCanvas.hero.health = value;
         break;
      case 2:
         GameCanvas.hero.moveSpeed = (byte)value;
      }

   }

   /**
    * Multiplies a by itself b-1 times, so power(10, 2) is 100; b of 0 gives 1, and a negative b
    * returns a.
    */
   public static int power(int a, int b) {
      int result = a;
      if (b == 0) {
         return 1;
      } else {
         for(int i = 1; i < b; ++i) {
            result *= a;
         }

         return result;
      }
   }

   public static void draw(Graphics g) {
      if (inputLength >= 4) {
         g.setClip(0, 0, 240, 320);
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 20);
         g.setColor(0);
         g.fillRect(1, 1, 238, 18);
         g.setColor(16773120);
         g.drawString(inputText, 5, 5, 20);
      }

   }
}
