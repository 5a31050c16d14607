/*
 * Holds one level object whose look and animation depend on the type passed to setup, which picks
 * a row of dirTable. setup fills position, size and animation bank, drawItem paints the object by
 * its cartoonIndex, and refresh advances its animation. state is 1 after setup, 2 after activate
 * and 0 after remove, and both drawing and animation read it.
 */
package wellarel;

import javax.microedition.lcdui.Graphics;

public class Collectible extends Sprite {
   static final int FLAG_ONE = 1;
   static final int FLAG_TWO = 2;
   int lane;
   byte recordId;
   byte blinkTick = 0;
   int radius;
   /**
    * There is one row per setup type: column 0 becomes cartoonIndex and column 1 the lane, where
    * -1 means no animation bank; a type outside 0..3 makes setup throw.
    */
   final int[][] dirTable = new int[][]{{0, -1}, {1, 0}, {2, -1}, {3, 1}};
   final int[] bankIds = new int[]{5, 4};
   final byte[][] frameSeq = new byte[][]{{0, 0, 1}, {0, 0, 0}};
   final int[] widthByType = new int[]{0, 10, 0, 12};
   final int[] heightByType = new int[]{0, 10, 0, 38};

   public void setup(int actionId, int type, int x, int y, int radius, int recordId) {
      this.recordId = (byte)recordId;
      this.actionId = actionId;
      this.cartoonIndex = this.dirTable[type][0];
      this.lane = this.dirTable[type][1];
      // Only types 1 and 3 have a lane, so only they get a frame table from GameScreen.animations;
      // lane 0 uses bank 5 and lane 1 bank 4.
      if (this.lane != -1) {
         this.actType = this.bankIds[this.lane];
         this.cartoonIds = this.frameSeq[this.lane];
         super.frameTable = GameScreen.animations[this.actType];
      }

      this.x = x;
      this.y = y;
      // Sizes are looked up by cartoonIndex, so type 1 gives 10 by 10 and type 3 gives 12 by 38,
      // while types 0 and 2 get zero size.
      this.width = this.widthByType[this.cartoonIndex];
      this.height = this.heightByType[this.cartoonIndex];

      this.radius = radius;
      this.frameIndex = 0;
      this.state = FLAG_ONE;
      this.blinkTick = 0;
   }

   public boolean isPresent() {
      return this.state != 0;
   }

   public void remove() {
      this.state = 0;
   }

   public void activate() {
      this.state = 2;
   }

   void drawCursor(Graphics g) {
      g.setClip(0, 0, levelMap.screenWidth, levelMap.screenHeight);
      // On level 1 the source offset is 0, or 23 once activated; every other level uses 46. The
      // destination is shifted left by a quarter of image 15's width and up by half its height.
      if (GameCanvas.levelIndexB == 1) {
         if (this.state == 2) {
            levelMap.paintImage(g, 23, 0, 23, 32, this.x - canvas.cameraX - (levelMap.images[15].getWidth() >> 2), this.y - canvas.cameraY - (levelMap.images[15].getHeight() >> 1), levelMap.images[15]);
         } else {
            levelMap.paintImage(g, 0, 0, 23, 32, this.x - canvas.cameraX - (levelMap.images[15].getWidth() >> 2), this.y - canvas.cameraY - (levelMap.images[15].getHeight() >> 1), levelMap.images[15]);
         }
      } else {
         levelMap.paintImage(g, 46, 0, 23, 32, this.x - canvas.cameraX - (levelMap.images[15].getWidth() >> 2), this.y - canvas.cameraY - (levelMap.images[15].getHeight() >> 1), levelMap.images[15]);
      }

   }

   public void drawItem(Graphics g) {
      // cartoonIndex 0 has no case and draws nothing.
      switch(this.cartoonIndex) {
      case FLAG_ONE:
         this.drawCursor(g);
         break;
      case FLAG_TWO:
         if (this.state == FLAG_ONE) {
            this.drawBlink(g);
         }
         break;
      case 3:
         this.draw(g);
      }

   }

   void drawBlink(Graphics g) {
      // blinkTick cycles 0, 1, 2, 3 and both 0 and 3 pass this test, so the bar is drawn on two
      // frames in a row and then skipped for two.
      if (this.blinkTick % 3 == 0) {
         g.setColor(16773120);
         g.setClip(this.x - 12 - canvas.cameraX, this.y - 49 - canvas.cameraY, 19, 9);
         g.fillRect(this.x - 12 - canvas.cameraX, this.y - 49 - canvas.cameraY, 18, 8);
      }

      ++this.blinkTick;
      if (this.blinkTick > 3) {
         this.blinkTick = 0;
      }

   }

   public int getType() {
      return this.cartoonIndex;
   }

   public void refresh() {
      // In state 2 the frame counter stops at the last frame of sequence frameSeq[lane][2], so the
      // animation plays once and holds; lane 0 uses sequence 1 of bank 5, lane 1 sequence 0 of
      // bank 4.
      if (this.lane != -1) {
         this.cartoonPos = this.state;
         if (this.state == 2) {
            ++this.frameIndex;
            if (this.frameIndex >= GameScreen.animations[this.bankIds[this.lane]][this.frameSeq[this.lane][this.state]].length) {
               this.frameIndex = GameScreen.animations[this.bankIds[this.lane]][this.frameSeq[this.lane][this.state]].length - 1;
            }
         }
      }

   }
}
