/*
 * Represents one enemy or level structure whose sprite bank, frame sequences, size and reach come
 * from tables indexed by its type. init sets these fields and also resets statics shared by every
 * monster, so any init restarts globalTick, sharedTimer and pausedFlag. step advances the
 * animation according to the type, and drawMonster paints type 12 with primitives and every other
 * type as a sprite. state is 1 or 2 after init, 2 after defeat or advance, and 0 once deactivated.
 */
package wellarel;

import javax.microedition.lcdui.Graphics;

public class Monster extends Sprite {
   int reach = -1;
   static int globalTick = 0;
   static int sharedTimer;
   byte recordId;
   boolean active;
   boolean marked;
   boolean highlighted;
   static boolean pausedFlag;
   static final byte TYPE_IDLE = 0;
   static final byte TYPE_SOLDIER = 1;
   static final byte TYPE_ARCHER = 2;
   static final byte TYPE_KNIGHT = 3;
   static final byte TYPE_PIKE = 4;
   static final byte TYPE_BOWMAN = 5;
   static final byte TYPE_CATAPULT = 6;
   static final byte TYPE_RAM = 7;
   static final byte TYPE_TOWER = 8;
   static final byte TYPE_WALL = 9;
   static final byte TYPE_GATE = 10;
   static final byte TYPE_CASTLE = 11;
   static final byte TYPE_BRIDGE = 12;
   /**
    * Column 0 picks the entry of spriteBanks, so types 0-7 and 12 use bank 5, types 8 and 9 bank
    * 8, type 10 bank 9 and type 11 bank 10.
    */
   static final int[][] typeInfo = new int[][]{
           {0, 0}, {0, 1},
           {0, 2},
           {0, 3},
           {0, 4},
           {0, 5},
           {0, 6},
           {0, 7},
           {1, 8},
           {1, 9},
           {2, 10},
           {3, 11},
           {0, 12}};
   static final int[] spriteBanks = new int[]{5, 8, 9, 10};
   /**
    * Each row becomes cartoonIds and is indexed by state; for type 7 state 2 selects sequence 4.
    */
   static final byte[][] frameSeqs = new byte[][]{
           {0, 2, 2},
           {0, 1, 0},
           {0, 1, 0},
           {0, 1, 0},
           {0, 1, 0},
           {0, 1, 0},
           {0, 3, 3},
           {0, 5, 4},
           {1, 0, 0},
           {1, 1, 1},
           {2, 0, 0},
           {3, 0, 0},
           {0, 0, 0}};
   /**
    * These are static and written only by type-12 init, so the last such monster's size is what
    * drawMonster reads for every type-12 monster.
    */
   static int slotWidth;
   static int slotHeight;
   static final int[] reachByType = new int[]{0, 15, 15, 15, 15, 15, 0, 16, 0, 0, 0, 0, 0};
   static int[] widthByType = new int[]{16, 20, 20, 20, 20, 20, 0, 16, 0, 0, 32, 64, 0};
   static int[] heightByType = new int[]{20, 19, 19, 19, 19, 19, 0, 16, 0, 0, 32, 64, 0};
   static final int[] footOffsetX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Only type 10 has a non-zero entry, 17, returned by getYOffset.
    */
   static final int[] costByType = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 0, 0};
   /**
    * Types with -1 have no slot; getStage returns this entry.
    */
   static int[] slotByType = new int[]{-1, 1, 2, 10, 3, 4, -1, 5, -1, -1, -1, -1, -1};
   int groupId;
   static boolean uniqueSpawned;
   static int[] monsterLevels = new int[4];
   static boolean monsterFlag;
   static int[] killTallies = new int[3];
   static final byte ROLE_ATTACK = 1;
   static final byte ROLE_DEFEND = 2;
   static final byte STEP_FIRST = 1;
   static final byte STEP_SECOND = 2;

   public void init(int actionId, int type, int x, int y, int recordId, int groupId) {
      int step = 0;

      try {
         this.recordId = (byte)recordId;
         this.actionId = actionId;
         this.groupId = groupId;
         this.cartoonIndex = type;

         int i;
         // Each mismatch sets state 1 and a match sets 2 and stops, so a groupId listed in
         // monsterLevels starts in state 2 and any other starts in state 1.
         for(i = 0; i < monsterLevels.length; ++i) {
            if (groupId == monsterLevels[i]) {
               this.state = 2;
               break;
            }

            this.state = 1;
         }

         this.x = x;
         this.y = y;
         // Type 12 takes its size from the level: 60 by 16 when levelIndexA is 12, otherwise 32 by
         // 16.
         if (this.cartoonIndex == 12) {
            if (GameCanvas.levelIndexA == 12) {
               slotWidth = 60;
               this.width = 60;
               slotHeight = 16;
               this.height = 16;
            } else {
               slotWidth = 32;
               this.width = 32;
               slotHeight = 16;
               this.height = 16;
            }
         } else {
            this.width = widthByType[this.cartoonIndex];
            step = 1;
            this.height = heightByType[this.cartoonIndex];
         }

         // step records which assignment was reached, so the catch can report how far init got.
         step = 2;
         super.actType = spriteBanks[typeInfo[this.cartoonIndex][0]];
         step = 3;
         super.cartoonIds = frameSeqs[this.cartoonIndex];
         step = 4;
         super.frameTable = GameScreen.animations[super.actType];
         step = 5;
         // cartoonPos follows state, so the frame sequence shown is frameSeqs[type][state].
         this.cartoonPos = this.state;
         this.frameIndex = 0;
         this.reach = reachByType[this.cartoonIndex];
         step = 6;
         this.active = true;
         this.marked = false;
         this.highlighted = false;
         globalTick = 0;
         sharedTimer = 0;
         pausedFlag = false;
         levelMap.hintActive = false;
      } catch (Exception e) {
         System.out.println("type = " + this.cartoonIndex + " ,debug = " + step);
      }

   }

   public int getStage() {
      return slotByType[this.cartoonIndex];
   }

   public int getYOffset() {
      return costByType[this.cartoonIndex];
   }

   public int getReach() {
      return this.reach;
   }

   void deactivate() {
      this.state = 0;
   }

   public boolean isAlive() {
      return this.state != 0;
   }

   public void defeat() {
      this.state = 2;
   }

   public void step() {
      try {
         // Types 1-5 and 7 play once and hold the last frame in state 2, type 6 loops in any
         // state, and types 0, 8 and 9 do not animate.
         switch(this.cartoonIndex) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            this.advanceWhenActive();
            break;
         case 6:
            this.resetFrame();
            break;
         case 7:
            this.advanceFrame();
            break;
         case 10:
         case 11:
         case 12:
            // Types 10-12 drop from state 2 to 0 on their next update, so after activate,
            // isAlive turns false one tick later.
            this.tickIdle();
         }
      } catch (Exception e) {
         System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + e);
      }

   }

   public void advance() {
      this.state = 2;
   }

   /**
    * Any state other than 2 is left unchanged.
    */
   void tickIdle() {
      switch(this.state) {
      case 2:
         this.deactivate();
      }

   }

   void advanceFrame() {
      this.cartoonPos = this.state;
      if (this.state == 2) {
         ++this.frameIndex;
         if (this.frameIndex >= GameScreen.animations[spriteBanks[typeInfo[this.cartoonIndex][0]]][frameSeqs[this.cartoonIndex][this.state]].length) {
            this.frameIndex = GameScreen.animations[spriteBanks[typeInfo[this.cartoonIndex][0]]][frameSeqs[this.cartoonIndex][this.state]].length - 1;
         }
      }

   }

   /**
    * Unlike the other animation steps this does not copy state into cartoonPos and wraps to frame
    * 0 at the end of the sequence.
    */
   private void resetFrame() {
      ++this.frameIndex;
      if (this.frameIndex >= GameScreen.animations[spriteBanks[typeInfo[this.cartoonIndex][0]]][frameSeqs[this.cartoonIndex][this.state]].length) {
         this.frameIndex = 0;
      }

   }

   /**
    * This matches advanceFrame: the counter clamps to the last frame of the current state's
    * sequence and runs only in state 2.
    */
   void advanceWhenActive() {
      this.cartoonPos = this.state;
      if (this.state == 2) {
         ++this.frameIndex;
         if (this.frameIndex >= GameScreen.animations[spriteBanks[typeInfo[this.cartoonIndex][0]]][frameSeqs[this.cartoonIndex][this.state]].length) {
            this.frameIndex = GameScreen.animations[spriteBanks[typeInfo[this.cartoonIndex][0]]][frameSeqs[this.cartoonIndex][this.state]].length - 1;
         }
      }

   }

   public void drawMonster(Graphics graphics) {
      // Type 12 draws nothing on levels other than 12 and 44. On level 12 it is a band 70 wide at
      // fixed world y 368, starting 30 left of x. On level 44 it is a column 32 wide and 96 tall
      // that starts slotHeight + 48 above y, with lines down to y + 32.
      if (this.cartoonIndex == 12) {
         graphics.setClip(0, 0, levelMap.screenWidth, levelMap.screenHeight);
         if (GameCanvas.levelIndexA == 12) {
            graphics.setColor(1052713);
            graphics.fillRect(this.x - canvas.cameraX - 30, 368 - canvas.cameraY, 70, 16);
            graphics.setColor(3746097);
            graphics.drawLine(this.x - canvas.cameraX - 30, 369 - canvas.cameraY, this.x - canvas.cameraX + 70, 369 - canvas.cameraY);
            graphics.setColor(2168881);
            graphics.fillRect(this.x - canvas.cameraX - 30, 370 - canvas.cameraY, 70, 2);
            graphics.drawLine(this.x - canvas.cameraX - 30, 373 - canvas.cameraY, this.x - canvas.cameraX + 70, 373 - canvas.cameraY);
         } else if (GameCanvas.levelIndexA == 44) {
            graphics.setColor(1052713);
            graphics.fillRect(this.x - canvas.cameraX - 16, this.y - canvas.cameraY - slotHeight - 48, 32, 96);
            graphics.setColor(3746097);
            graphics.drawLine(this.x - canvas.cameraX - 16 + 1, this.y - canvas.cameraY - slotHeight - 48, this.x - canvas.cameraX - 16 + 1, this.y - canvas.cameraY + 32);
            graphics.drawLine(this.x - canvas.cameraX - 16 + 30, this.y - canvas.cameraY - slotHeight - 48, this.x - canvas.cameraX - 16 + 30, this.y - canvas.cameraY + 32);
            graphics.setColor(2168881);
            graphics.fillRect(this.x - canvas.cameraX - 16 + 2, this.y - canvas.cameraY - slotHeight - 48, 2, 96);
            graphics.fillRect(this.x - canvas.cameraX - 16 + 28, this.y - canvas.cameraY - slotHeight - 48, 2, 96);
            graphics.drawLine(this.x - canvas.cameraX - 16 + 5, this.y - canvas.cameraY - slotHeight - 48, this.x - canvas.cameraX - 16 + 5, this.y - canvas.cameraY + 32);
            graphics.drawLine(this.x - canvas.cameraX - 16 + 26, this.y - canvas.cameraY - slotHeight - 48, this.x - canvas.cameraX - 16 + 26, this.y - canvas.cameraY + 32);
         }
      } else {
         this.draw(graphics);
      }

   }
}
