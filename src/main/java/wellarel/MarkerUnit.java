/*
 * Represents a map unit that walks a tile grid, has a health pool, and carries a second Sprite
 * above its head. That second Sprite shows a looping animation, a rising status text or a
 * countdown bar. Movement works in layers: findPath fills pathPoints with tile steps using an A*
 * search over arrays on Sprite.levelMap, updateTarget advances through those steps and picks the
 * next pixel waypoint, and tryMoveTo steps the unit toward that waypoint with moveToward until the
 * final goal is reached. Each frame, updateMarker advances the marker's frame or timers and
 * drawMarker renders it, both choosing by the marker's cartoonIndex. The search scratch arrays are
 * shared on Sprite.levelMap, so each search overwrites what the previous one left there.
 */
package wellarel;

import javax.microedition.lcdui.Graphics;

public class MarkerUnit extends Sprite {
   /**
    * Overhead marker. moveToward keeps it 60 pixels above the unit, and spawnMarker waits for its
    * state to be 0 (idle) before starting a new one.
    */
   Sprite marker = new Sprite();
   static final int STATE_INIT = 0;
   static final int STATE_RUN = 1;
   static final int STATE_PAUSE = 2;
   static final int STATE_WIN = 3;
   static final int STATE_LOSE = 4;
   static final int STATE_RESET = 5;
   static final int STATE_LOAD = 6;
   static final int STATE_MENU = 7;
   static final int STATE_OVER = 8;
   static final int STATE_EXTRA = 9;
   static final int STATE_MAX = 10;
   /**
    * Holds the last code passed to setState. It starts at -1, so the first setState call always
    * applies.
    */
   int lastState = -1;
   byte flags = 0;
   static final byte MODE_NORMAL = 0;
   static final byte MODE_ALERT = 1;
   static final byte MODE_FLEE = 2;
   static final byte KIND_NONE = 0;
   static final byte KIND_SMALL = 1;
   static final byte KIND_MEDIUM = 2;
   static final byte KIND_LARGE = 3;
   static final byte KIND_BOSS = 4;
   static final byte KIND_SPECIAL = 5;
   static final byte LEVEL_0 = 0;
   static final byte LEVEL_1 = 1;
   static final byte LEVEL_2 = 2;
   static final byte LEVEL_3 = 3;
   static final byte LEVEL_4 = 4;
   static final byte LEVEL_5 = 5;
   static final byte LEVEL_6 = 6;
   static final byte LEVEL_7 = 7;
   int kind;
   int stateIndex;
   int power;
   int health;
   int range;
   int armor;
   int reward;
   int score = 0;
   int combo = 0;
   int textRise = 0;
   int textTimer = 0;
   int statusAmount;
   /**
    * pathLength counts tiles from the first step after the start up to the target. pathIndex is
    * the 1-based step currently being walked to, and is 0 before the first step is taken.
    */
   int pathLength;
   int pathIndex;
   /**
    * updateTarget follows the path only while this is 1. tryMoveTo sets it to 0 on arrival, and
    * addHealth sets it to 2 on death.
    */
   int commandState;
   /**
    * targetX/targetY is the current pixel waypoint. goalX/goalY is the final pixel position that
    * updateTarget checks for arrival.
    */
   int targetX;
   int targetY;
   int goalX;
   int goalY;
   int attackCooldown;
   public byte moveSpeed;
   boolean paused;
   boolean visible = true;
   boolean finished;
   static boolean bonusActive;
   boolean actionPending;
   boolean interactPending;
   static boolean interactReady;
   /**
    * Pairs of tile coordinates, x then y, written by findPath. Each successful search replaces it
    * with a new array.
    */
   int[] pathPoints = new int[1];
   /**
    * Indexed by the marker's cartoonIndex. Entry 4 is null because kind 4 draws a bar instead of
    * text.
    */
   static final String[] statusTexts = new String[]{" ？", " ！", "致命一击", "救命", null, "拆除成功", "安装成功", "营救成功", "生命+", "增加生命上限", "护甲+"};
   /**
    * Ten colours, one for each 3-tick slice of the 30-tick text timer, so textTimer / 3 stays
    * within 0..9.
    */
   static final int[] flashColors = new int[]{16773120, 14865664, 14339072, 13681408, 12958208, 12234752, 11510784, 10590208, 9932288, 9142784};
   static byte[][] ammo = new byte[20][];
   static final int[] unitWidths = new int[]{10, 18, 18, 12};
   static final int[] unitHeights = new int[]{10, 31, 31, 25};
   static final int[] unitLevels = new int[]{1, 2, 2, 3};
   static final byte[] attackRanges = new byte[]{4, 2, 2, 2};
   /**
    * Indexed by cartoonIndex and used by addHealth as the upper clamp. It is static and not final,
    * so a change applies to every unit.
    */
   static int[] maxHealthByType = new int[]{80, 50, 70, 50};
   static final byte[] attackCooldowns = new byte[]{0, 1, 15, 30, 60};
   static final int[] damageByWeapon = new int[]{0, -30, -20, -5, -8};
   static final byte[] stateCodes = new byte[]{0, 0, 0, 0, 0};
   static final byte[][] transitionTable = new byte[][]{{0, 1, 2}, {3}, {4}, {3}};
   static final byte[][] maxAmmo = new byte[][]{{-1, -1, -1}, {-1}, {-1}, {-1}};

   /**
    * Both branches yield the table entry, so the result is stateCodes[stateIndex] itself.
    * stateIndex must be within 0..4.
    */
   public byte getStateCode() {
      return stateCodes[this.stateIndex] != -1 ? stateCodes[this.stateIndex] : -1;
   }

   /**
    * Repeating the previous code does nothing. The check compares against lastState, not against
    * state.
    */
   public void setState(int stateCode) {
      if (stateCode != this.lastState) {
         this.state = stateCode;
         this.lastState = stateCode;
      }

   }

   /**
    * Returns 0 (target above), 2 (right), 4 (below) or 6 (left). For a diagonal target, an axis
    * whose gap is within threshold counts as aligned, so the other axis wins. For example, from
    * (10,10) to (13,30) with threshold 4, the x gap of 3 gives 4. If neither gap is within
    * threshold, or the y values are equal, the horizontal direction is chosen.
    */
   public byte directionTo(int x2, int y2, int threshold) {
      if (this.x < x2) {
         if (this.y < y2) {
            if (Math.abs(this.x - x2) <= threshold) {
               return 4;
            }

            if (Math.abs(this.y - y2) <= threshold) {
               return 2;
            }
         } else if (this.y > y2) {
            if (Math.abs(this.x - x2) <= threshold) {
               return 0;
            }

            if (Math.abs(this.y - y2) <= threshold) {
               return 2;
            }
         }

         return 2;
      } else if (this.x > x2) {
         if (this.y < y2) {
            if (Math.abs(this.x - x2) <= threshold) {
               return 4;
            }

            if (Math.abs(this.y - y2) <= threshold) {
               return 6;
            }
         } else if (this.y > y2) {
            if (Math.abs(this.x - x2) <= threshold) {
               return 0;
            }

            if (Math.abs(this.y - y2) <= threshold) {
               return 6;
            }
         }

         return 6;
      } else {
         // Same column: a target below gives 4, otherwise 0, including when the points coincide.
         return (byte)(this.y < y2 ? 4 : 0);
      }
   }

   /**
    * Adds n (negative for damage) and clamps the result to the type's maximum. At 0 or less,
    * commandState becomes 2 and the state passes through 2 to 4. Calling setState(2) first makes
    * the later setState(4) take effect even if lastState was already 4.
    */
   public void addHealth(int n) {
      this.health += n;
      if (this.health > maxHealthByType[this.cartoonIndex]) {
         this.health = maxHealthByType[this.cartoonIndex];
      }

      if (this.health <= 0) {
         this.setState(2);
         this.commandState = 2;
         this.setState(4);
      }

   }

   /**
    * The vertical direction is assigned after the horizontal one, so any y difference overrides
    * it. If both coordinates match, direction keeps its old value.
    */
   public void faceToward(int x2, int y2) {
      if (this.x < x2) {
         this.direction = 2;
      } else if (this.x > x2) {
         this.direction = 6;
      }

      if (this.y < y2) {
         this.direction = 4;
      } else if (this.y > y2) {
         this.direction = 0;
      }

   }

   /**
    * Each call is one movement tick, and updateTarget first refreshes the waypoint using this
    * type's attack range as the arrival tolerance. While steps remain, the unit walks to the
    * waypoint. Once pathIndex equals pathLength (also true for an empty path), it heads straight
    * for (x2, y2). Within range on both axes, it snaps there, clears the command and pending
    * action, rewinds the frame and enters state 2.
    */
   void tryMoveTo(int x2, int y2) {
      this.updateTarget(super.x, super.y, attackRanges[this.cartoonIndex]);
      if (this.pathIndex < this.pathLength) {
         this.faceToward(this.targetX, this.targetY);
         this.moveToward(this.targetX, this.targetY);
      }

      if (this.pathIndex == this.pathLength) {
         this.moveToward(x2, y2);
         if (Math.abs(this.y - y2) < attackRanges[this.cartoonIndex] && Math.abs(this.x - x2) < attackRanges[this.cartoonIndex]) {
            this.x = x2;
            this.y = y2;
            this.commandState = 0;
            this.actionPending = false;
            this.frameIndex = 0;
            this.setState(2);
         }
      }

   }

   /**
    * Moves up to moveSpeed per axis, and a gap smaller than moveSpeed is closed exactly without
    * changing direction. For example, with x=10 and moveSpeed 4, x2=13 snaps x to 13, while x2=20
    * gives x=14 and direction 2. No step overshoots, so the opposite test on the same axis cannot
    * then fire. The y axis is handled last, so its direction wins on diagonal moves.
    */
   public void moveToward(int x2, int y2) {
      if (this.x < x2) {
         if (x2 - this.x < this.moveSpeed) {
            this.x = x2;
         } else {
            this.x += this.moveSpeed;
            this.direction = 2;
         }
      }

      if (this.x > x2) {
         if (this.x - x2 < this.moveSpeed) {
            this.x = x2;
         } else {
            this.x -= this.moveSpeed;
            this.direction = 6;
         }
      }

      if (this.y < y2) {
         if (y2 - this.y < this.moveSpeed) {
            this.y = y2;
         } else {
            this.y += this.moveSpeed;
            this.direction = 4;
         }
      }

      if (this.y > y2) {
         if (this.y - y2 < this.moveSpeed) {
            this.y = y2;
         } else {
            this.y -= this.moveSpeed;
            this.direction = 0;
         }
      }

      // Keeps the marker 60 pixels above the unit as it moves.
      if (this.marker.isActive()) {
         this.marker.x = this.x;
         this.marker.y = this.y - 60;
      }

   }

   public void reset() {
      this.setState(0);
   }

   /**
    * The marker is drawn after the body so it appears on top.
    */
   public void drawAll(Graphics graphics) {
      this.draw(graphics);
      this.drawMarker(graphics);
   }

   /**
    * cartoonIndex -1 means an animated marker. Any other value is a status kind, drawn as text or
    * as a bar.
    */
   public void drawMarker(Graphics graphics) {
      if (this.marker.isActive()) {
         if (this.marker.cartoonIndex == -1) {
            this.marker.draw(graphics);
         } else {
            this.drawStatusText(graphics);
         }
      }

   }

   /**
    * Wraps the animation frame back to 0 at frameCount. Status kinds run their timers instead.
    */
   public void updateMarker() {
      if (this.marker.isActive()) {
         if (this.marker.cartoonIndex == -1) {
            ++this.marker.frameIndex;
            if (this.marker.frameIndex >= this.marker.frameCount) {
               this.marker.frameIndex = 0;
            }
         } else {
            this.updateTimers();
         }
      }

   }

   /**
    * Text kinds rise one pixel per tick up to 9 and expire after 30 ticks (textTimer 0..29). On
    * expiry, marker state 0 frees the marker for spawnMarker and the amount is cleared.
    */
   public void updateTimers() {
      if (this.marker.cartoonIndex != 4) {
         ++this.textRise;
         if (this.textRise > 9) {
            this.textRise = 9;
         }

         ++this.textTimer;
         if (this.textTimer > 29) {
            this.textTimer = 0;
            this.textRise = 0;
            this.marker.state = 0;
            this.statusAmount = 0;
         }
      } else {
         // Marker kind 4 is a 30-tick countdown; when it ends, the static interactReady flag lets
         // the pickup, use or search go ahead.
         ++this.textTimer;
         if (this.textTimer >= 30) {
            this.interactPending = false;
            interactReady = true;
            this.textTimer = 0;
            this.marker.state = 0;
         }
      }

   }

   public void drawStatusText(Graphics graphics) {
      // Widens the clip to the whole screen so the text is not cut by any clip set earlier.
      graphics.setClip(0, 0, Sprite.levelMap.screenWidth, Sprite.levelMap.screenHeight);
      if (this.marker.cartoonIndex != 4) {
         // textTimer stays within 0..29 here, so the index runs 0..9 and the colour moves through
         // the table as the text ages.
         graphics.setColor(flashColors[this.textTimer / 3]);
         if (this.statusAmount > 0) {
            // Map coordinates minus the camera give screen coordinates. Anchor 17 is TOP |
            // HCENTER, which centres the text on the marker. The amount is appended only when it
            // is positive.
            graphics.drawString(statusTexts[this.marker.cartoonIndex] + this.statusAmount, this.marker.x - Sprite.canvas.cameraX, this.marker.y - this.textRise - Sprite.canvas.cameraY, 17);
         } else {
            graphics.drawString(statusTexts[this.marker.cartoonIndex], this.marker.x - Sprite.canvas.cameraX, this.marker.y - this.textRise - Sprite.canvas.cameraY, 17);
         }
      } else {
         // shrinking bar shown while the end-of-game countdown runs
         graphics.setColor(16773120);
         // Width 30 - textTimer shrinks from 30 to 1 pixel, and the 15-pixel offset centres the
         // bar on the marker.
         graphics.fillRect(this.marker.x - 15 - Sprite.canvas.cameraX, this.marker.y - Sprite.canvas.cameraY, 30 - this.textTimer, 1);
      }

   }

   /**
    * Ignored while a marker is still showing (state not 0), so a new status cannot cut short the
    * current one.
    */
   public void spawnMarker(int markerKind, int markerX, int markerY) {
      if (this.marker.state == 0) {
         this.textTimer = 0;
         this.textRise = 0;
         this.marker.reset(Sprite.canvas, markerKind, markerX, markerY, -1, null, null, -1);
      }

   }

   // A* search over the tile grid; returns 1 when a path is available, 2 otherwise
   int findPath(int sx, int sy, int tx, int ty) {
      // Pixel inputs are converted to tiles. Node ids count up from 1 for each pushed tile. heap,
      // heapX, heapY, heuristic and fScore are indexed by node id, while gCost, visitStamp and
      // cameFrom are indexed by tile.
      int nodeCount = 0;
      byte sxTile = (byte)(sx / Sprite.levelMap.tileSize);
      byte syTile = (byte)(sy / Sprite.levelMap.tileSize);
      int txTile = tx / Sprite.levelMap.tileSize;
      int tyTile = ty / Sprite.levelMap.tileSize;
      // Start and target in the same tile: a path already being walked counts as found (1);
      // otherwise the result is 2 and the path fields are left unchanged.
      if (sxTile == txTile && syTile == tyTile && this.pathIndex > 0) {
         return 1;
      } else if (sxTile == txTile && syTile == tyTile && this.pathIndex == 0) {
         return 2;
      } else if (Sprite.levelMap.walkability[txTile][tyTile] == 1) {
         System.out.println("negative!!!");
         this.targetX = sx;
         this.targetY = sy;
         return 2;
      } else {
         // Visit stamps are not cleared between searches. Each search gets a fresh pair of ids,
         // searchId for closed and searchId - 1 for open, so stamps from older searches do not
         // match. Past one million, the grid is zeroed and the counter restarts, so the next
         // search uses 17 and 18.
         if (Sprite.levelMap.searchId > 1000000) {
            System.out.println("reset whichList!!!!!!!!!!!!!!!!!!!!!!!");

            for(int i = 0; i < Sprite.levelMap.tileCols; ++i) {
               for(int j = 0; j < Sprite.levelMap.tileRows; ++j) {
                  Sprite.levelMap.visitStamp[i][j] = 0;
               }
            }

            Sprite.levelMap.searchId = 16;
         }

         Sprite.levelMap.searchId += 2;
         int openListId = Sprite.levelMap.searchId - 1;
         this.pathLength = 0;
         this.pathIndex = 0;
         // Seeds the 1-based min-heap with the start tile as node 1. Its fScore is never read
         // because it is popped at once.
         Sprite.levelMap.gCost[sxTile][syTile] = 0;
         int openCount = 1;
         Sprite.levelMap.heap[1] = 1;
         Sprite.levelMap.heapX[1] = sxTile;
         Sprite.levelMap.heapY[1] = syTile;

         int result;
         while(true) {
            // An empty open list means every reachable tile was closed without the target being
            // reached.
            if (openCount == 0) {
               System.out.println("no way!!!!!");
               result = 2;
               break;
            }

            // Pops the lowest-fScore node: closes its tile, then moves the last heap entry to the
            // root and sifts it down.
            int cx = Sprite.levelMap.heapX[Sprite.levelMap.heap[1]];
            int cy = Sprite.levelMap.heapY[Sprite.levelMap.heap[1]];
            Sprite.levelMap.visitStamp[cx][cy] = Sprite.levelMap.searchId;
            --openCount;
            Sprite.levelMap.heap[1] = Sprite.levelMap.heap[openCount + 1];

            // sift the moved node down the binary heap
            int child = 1;
            while(true) {
               int parent = child;
               if (2 * parent + 1 <= openCount) {
                  // Swaps whenever a child's fScore is less than or equal to the node's, taking
                  // the right child when the two children tie.
                  if (Sprite.levelMap.fScore[Sprite.levelMap.heap[parent]] >= Sprite.levelMap.fScore[Sprite.levelMap.heap[2 * parent]]) {
                     child = 2 * parent;
                  }

                  if (Sprite.levelMap.fScore[Sprite.levelMap.heap[child]] >= Sprite.levelMap.fScore[Sprite.levelMap.heap[2 * parent + 1]]) {
                     child = 2 * parent + 1;
                  }
               } else if (2 * parent <= openCount) {
                  if (Sprite.levelMap.fScore[Sprite.levelMap.heap[parent]] >= Sprite.levelMap.fScore[Sprite.levelMap.heap[2 * parent]]) {
                     child = 2 * parent;
                  }
               }

               if (parent == child) {
                  break;
               }

               int temp = Sprite.levelMap.heap[parent];
               Sprite.levelMap.heap[parent] = Sprite.levelMap.heap[child];
               Sprite.levelMap.heap[child] = temp;
            }

            // The 3x3 scan also visits the current tile, but it was just stamped closed, so the
            // closed-stamp test skips it. Checking only -1 and tileCols/tileRows is enough for
            // bounds because neighbours are at most one tile away.
            for(int ny = (byte)(cy - 1); ny <= cy + 1; ++ny) {
               for(int nx = (byte)(cx - 1); nx <= cx + 1; ++nx) {
                  // A neighbour must be inside the grid, not closed in this search, and walkable
                  // (0).
                  if (nx != -1 && ny != -1 && nx != Sprite.levelMap.tileCols && ny != Sprite.levelMap.tileRows && Sprite.levelMap.visitStamp[nx][ny] != Sprite.levelMap.searchId && Sprite.levelMap.walkability[nx][ny] == 0) {
                     // a diagonal step may not cut a blocked corner
                     boolean cornerBlocked = false;
                     if (nx == cx - 1) {
                        if (ny == cy - 1) {
                           cornerBlocked = Sprite.levelMap.walkability[cx - 1][cy] == 1 || Sprite.levelMap.walkability[cx][cy - 1] == 1;
                        } else if (ny == cy + 1) {
                           cornerBlocked = Sprite.levelMap.walkability[cx][cy + 1] == 1 || Sprite.levelMap.walkability[cx - 1][cy] == 1;
                        }
                     } else if (nx == cx + 1) {
                        if (ny == cy - 1) {
                           cornerBlocked = Sprite.levelMap.walkability[cx][cy - 1] == 1 || Sprite.levelMap.walkability[cx + 1][cy] == 1;
                        } else if (ny == cy + 1) {
                           cornerBlocked = Sprite.levelMap.walkability[cx + 1][cy] == 1 || Sprite.levelMap.walkability[cx][cy + 1] == 1;
                        }
                     }

                     if (!cornerBlocked) {
                        // Tiles not yet open in this search are pushed as new nodes.
                        if (Sprite.levelMap.visitStamp[nx][ny] != openListId) {
                           ++nodeCount;
                           int pos = openCount + 1;
                           Sprite.levelMap.heap[pos] = nodeCount;
                           Sprite.levelMap.heapX[nodeCount] = nx;
                           Sprite.levelMap.heapY[nodeCount] = ny;
                           int stepCost;
                           // Costs are 16 per straight step and 22 per diagonal step. The
                           // heuristic is 16 per tile of Manhattan distance, so tile (5,3) toward
                           // target (8,7) gets 16 * (3 + 4) = 112.
                           if (Math.abs(nx - cx) == 1 && Math.abs(ny - cy) == 1) {
                              stepCost = 22;
                           } else {
                              stepCost = 16;
                           }

                           Sprite.levelMap.gCost[nx][ny] = Sprite.levelMap.gCost[cx][cy] + stepCost;
                           Sprite.levelMap.heuristic[Sprite.levelMap.heap[pos]] = 16 * (Math.abs(nx - txTile) + Math.abs(ny - tyTile));
                           Sprite.levelMap.fScore[Sprite.levelMap.heap[pos]] = Sprite.levelMap.gCost[nx][ny] + Sprite.levelMap.heuristic[Sprite.levelMap.heap[pos]];
                           Sprite.levelMap.cameFromX[nx][ny] = cx;
                           Sprite.levelMap.cameFromY[nx][ny] = cy;

                           // Sifts up. A node whose fScore equals its parent's still rises, so
                           // among ties the newest entry is taken first.
                           for(; pos != 1; pos /= 2) {
                              if (Sprite.levelMap.fScore[Sprite.levelMap.heap[pos]] > Sprite.levelMap.fScore[Sprite.levelMap.heap[pos / 2]]) {
                                 break;
                              }

                              int temp = Sprite.levelMap.heap[pos / 2];
                              Sprite.levelMap.heap[pos / 2] = Sprite.levelMap.heap[pos];
                              Sprite.levelMap.heap[pos] = temp;
                           }

                           ++openCount;
                           Sprite.levelMap.visitStamp[nx][ny] = openListId;
                        } else {
                           // For a tile already open, reroutes it through the current tile only if
                           // that is strictly cheaper. It then finds the tile's heap slot by a
                           // linear scan and sifts it up with the lowered fScore.
                           int stepCost;
                           if (Math.abs(nx - cx) == 1 && Math.abs(ny - cy) == 1) {
                              stepCost = 22;
                           } else {
                              stepCost = 16;
                           }

                           int newG = Sprite.levelMap.gCost[cx][cy] + stepCost;
                           if (newG < Sprite.levelMap.gCost[nx][ny]) {
                              Sprite.levelMap.cameFromX[nx][ny] = cx;
                              Sprite.levelMap.cameFromY[nx][ny] = cy;
                              Sprite.levelMap.gCost[nx][ny] = newG;

                              for(int k = 1; k <= openCount; ++k) {
                                 if (Sprite.levelMap.heapX[Sprite.levelMap.heap[k]] == nx && Sprite.levelMap.heapY[Sprite.levelMap.heap[k]] == ny) {
                                    Sprite.levelMap.fScore[Sprite.levelMap.heap[k]] = Sprite.levelMap.gCost[nx][ny] + Sprite.levelMap.heuristic[Sprite.levelMap.heap[k]];

                                    for(int pos = k; pos != 1; pos /= 2) {
                                       if (Sprite.levelMap.fScore[Sprite.levelMap.heap[pos]] >= Sprite.levelMap.fScore[Sprite.levelMap.heap[pos / 2]]) {
                                          break;
                                       }

                                       int temp = Sprite.levelMap.heap[pos / 2];
                                       Sprite.levelMap.heap[pos / 2] = Sprite.levelMap.heap[pos];
                                       Sprite.levelMap.heap[pos] = temp;
                                    }
                                    break;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }

            // The search stops as soon as the target tile is put on the open list, not when it is
            // popped.
            if (Sprite.levelMap.visitStamp[txTile][tyTile] == openListId) {
               result = 1;
               break;
            }
         }

         // Walks cameFrom from the target back to the start twice: once to count steps, then again
         // to fill the array from the end. As a result, pathPoints begins with the first step
         // after the start and ends with the target. For example, start (2,2) via (3,2) to (4,3)
         // gives pathLength 2 and pathPoints {3, 2, 4, 3}.
         if (result == 1) {
            int px = txTile;
            int py = tyTile;

            do {
               int prevX = Sprite.levelMap.cameFromX[px][py];
               py = Sprite.levelMap.cameFromY[px][py];
               px = prevX;
               ++this.pathLength;
            } while(px != sxTile || py != syTile);

            this.pathPoints = null;
            this.pathPoints = new int[this.pathLength * 2];
            px = txTile;
            py = tyTile;
            int index = this.pathLength * 2;

            // store the path from start to target by walking back from the target
            do {
               index -= 2;
               this.pathPoints[index] = px;
               this.pathPoints[index + 1] = py;
               int prevX = Sprite.levelMap.cameFromX[px][py];
               py = Sprite.levelMap.cameFromY[px][py];
               px = prevX;
            } while(px != sxTile || py != syTile);
         }

         return result;
      }
   }

   /**
    * Only commandState 1 follows the path. pathIndex advances when no step has been taken yet, or
    * when both axis gaps to the waypoint are below validDistance; the waypoint is then recomputed.
    * Reaching the last step within validDistance of goalX/goalY ends the command. In other states
    * the waypoint is the unit's own position, so walking to it moves nothing.
    */
   void updateTarget(int currentMapX, int currentMapY, int validDistance) {
      boolean approached = false;
      if (this.commandState == 1) {
         if (this.pathIndex < this.pathLength && (this.pathIndex == 0 || Math.abs(currentMapX - this.targetX) < validDistance && Math.abs(currentMapY - this.targetY) < validDistance)) {
            ++this.pathIndex;
            approached = true;
         }

         if (approached) {
            this.targetX = this.getPathX(this.pathIndex, currentMapX);
            this.targetY = this.getPathY(this.pathIndex, currentMapY);
         }

         if (this.pathIndex == this.pathLength && Math.abs(currentMapX - this.goalX) < validDistance && Math.abs(currentMapY - this.goalY) < validDistance) {
            this.commandState = 0;
         }
      } else {
         this.targetX = currentMapX;
         this.targetY = currentMapY;
      }

   }

   /**
    * pathIndex is 1-based and must be at least 1; step k reads pathPoints[2k - 2]. If the unit is
    * already in that tile column, the current x is kept. Otherwise the tile centre is returned,
    * e.g. node 4 with tileSize 16 gives 4 * 16 + 8 = 72. Past the last step the result is 0.
    */
   int getPathX(int pathIndex, int mapX) {
      if (pathIndex <= this.pathLength) {
         int nodeX = this.pathPoints[pathIndex * 2 - 2];
         if (mapX / Sprite.levelMap.tileSize == nodeX) {
            return mapX;
         }

         return nodeX * Sprite.levelMap.tileSize + (Sprite.levelMap.tileSize >> 1);
      } else {
         return 0;
      }
   }

   /**
    * Same as getPathX on the y axis, reading pathPoints[2k - 1].
    */
   int getPathY(int pathIndex, int mapY) {
      if (pathIndex <= this.pathLength) {
         int nodeY = this.pathPoints[pathIndex * 2 - 1];
         if (mapY / Sprite.levelMap.tileSize == nodeY) {
            return mapY;
         }

         return nodeY * Sprite.levelMap.tileSize + (Sprite.levelMap.tileSize >> 1);
      } else {
         return 0;
      }
   }

   /**
    * x0 and y0 are tile indices, while the unit's own pixel position becomes a tile by shifting
    * right 4, i.e. dividing by 16. Returns true at the first blocked tile in the inclusive
    * rectangle spanned by the two tiles. For example, own position (40, 70) with (5, 1) scans
    * columns 2..5 and rows 1..4.
    */
   public boolean isAreaBlocked(int x0, int y0) {
      int maxX = x0;
      int minX = super.x >> 4;
      int maxY = y0;
      int minY = super.y >> 4;
      if (maxX < minX) {
         maxX = super.x >> 4;
         minX = x0;
      }

      if (maxY < minY) {
         maxY = super.y >> 4;
         minY = y0;
      }

      for(int j = minY; j < maxY + 1; ++j) {
         for(int i = minX; i < maxX + 1; ++i) {
            if (Sprite.levelMap.walkability[i][j] == 1) {
               return true;
            }
         }
      }

      return false;
   }
}
