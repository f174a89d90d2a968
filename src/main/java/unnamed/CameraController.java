/*
 * Moves a view origin (curX, curY) over a map whose pixel size comes from TileMap, and each update
 * call runs one step of the behaviour chosen by mode. Mode 0 nudges the view so the selection
 * cursor stays inside it, 1 glides to a point given to setTarget, 2 centres on the cursor, and 3
 * follows an entity chosen by setTargetId. Modes 1 and 3 step through moveToward at the current
 * speed and move SelectionController's cursor along with the view, using an offset taken from the
 * cursor and view positions. When a glide ends or the followed entity cannot be found, mode drops
 * back to 0.
 */
package unnamed;

public final class CameraController {
   public static int curX;
   public static int curY;
   public static int mode;
   public static int targetX;
   public static int targetY;
   public static int speed = 0;
   public static int maxSpeed = 34;
   /**
    * Cursor position minus view position, so the cursor keeps its place on screen while the view
    * glides.
    */
   public static int offsetX;
   public static int offsetY;
   public static int targetId;

   public static final void resetSpeed() {
      maxSpeed = 34;
      speed = 6;
   }

   public static final void setTarget(int x, int y) {
      targetX = x < 0?0:x;
      targetY = y < 0?0:y;
      offsetX = SelectionController.cursorX - curX;
      offsetY = SelectionController.cursorY - curY;
      // Set to 6 because moveStepped adds 6 before its first step, so the first step is 12 px.
      speed = 6;
      setMode(1);
   }

   public static final void setTargetId(int id) {
      targetId = id;
      speed = 6;
      setMode(3);
   }

   public static final void setMode(int newMode) {
      if(mode != newMode) {
         mode = newMode;
      }
   }

   public static final void update() {
      switch(mode) {
      case 0:
         keepSelectionInView();
         return;
      case 1:
         moveStepped();
         return;
      case 2:
         centerOnSelection();
         return;
      case 3:
         followEntity();
      // Mode 3 falls through into this empty default, and any mode outside 0 to 3 does nothing.
      default:
      }
   }

   // Moves one step toward the target in 6-bit fixed point; false once it has arrived.
   private static boolean moveToward() {
      int dx = targetX - curX;
      int dy = targetY - curY;
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int distance;
      // Distance is summed over both axes. Within 4 px it snaps and returns false. Within one step
      // but beyond 4 px it also snaps but returns true, so callers see arrival only on the next
      // call.
      if((distance = absX + absY) <= 4) {
         curX = targetX;
         curY = targetY;
         return false;
      } else if(distance <= speed) {
         curX = targetX;
         curY = targetY;
         return true;
      } else {
         // The longer axis moves exactly speed px and the other moves in proportion. Example: dx
         // 100, dy 50, speed 12 gives stepX 768 and stepY 384, which are 12 and 6 px after the >>
         // 6.
         int longest = absX > absY?absX:absY;
         int stepX = (dx * speed << 6) / longest;
         int stepY = (dy * speed << 6) / longest;
         // Adds the step in 1/64 px units, then the arithmetic shift floors the result toward
         // negative infinity.
         curX = (curX << 6) + stepX >> 6;
         curY = (curY << 6) + stepY >> 6;
         return true;
      }
   }

   private static void keepSelectionInView() {
      // Keeps the selection at least 24 px inside each edge. Example: cursorX 100 limits curX to
      // 76. Only the side being adjusted is clamped to the map.
      if(curX > SelectionController.cursorX - 24) {
         curX = SelectionController.cursorX - 24;
         if(curX < 0) {
            curX = 0;
         }
      }

      if(curX < SelectionController.cursorX + 24 - Game.usableWidth) {
         curX = SelectionController.cursorX + 24 - Game.usableWidth;
         if(curX > TileMap.pixelWidth - Game.usableWidth) {
            curX = TileMap.pixelWidth - Game.usableWidth;
         }
      }

      if(curY > SelectionController.cursorY - Game.scrollTop - 24) {
         curY = SelectionController.cursorY - Game.scrollTop - 24;
         if(curY < 0) {
            curY = 0;
         }
      }

      if(curY < SelectionController.cursorY + 24 - Game.usableHeight) {
         curY = SelectionController.cursorY + 24 - Game.usableHeight;
         if(curY > TileMap.pixelHeight - Game.usableHeight) {
            curY = TileMap.pixelHeight - Game.usableHeight;
         }
      }

   }

   private static void centerOnSelection() {
      // The upper clamps run after the lower ones, so the upper limit wins when the map is smaller
      // than the view.
      curX = SelectionController.cursorX - (Game.usableWidth >> 1);
      curY = SelectionController.cursorY - (Game.usableHeight >> 1);
      if(curX < 0) {
         curX = 0;
      }

      if(curX > TileMap.pixelWidth - Game.usableWidth) {
         curX = TileMap.pixelWidth - Game.usableWidth;
      }

      if(curY < 0) {
         curY = 0;
      }

      if(curY > TileMap.pixelHeight - Game.usableHeight) {
         curY = TileMap.pixelHeight - Game.usableHeight;
      }

   }

   private static void moveStepped() {
      boolean done = false;
      // Example: with maxSpeed 34 the steps are 12, 18, 24, 30 and then 34.
      speed += 6;
      if(speed > maxSpeed) {
         speed = maxSpeed;
      }

      if(moveToward()) {
         // Hitting a map edge while still moving ends the glide early, because setTarget clamps
         // the target only at 0.
         if(curX < 0) {
            curX = 0;
            done = true;
         }

         if(curX > TileMap.pixelWidth - Game.usableWidth) {
            curX = TileMap.pixelWidth - Game.usableWidth;
            done = true;
         }

         if(curY < 0) {
            curY = 0;
            done = true;
         }

         if(curY > TileMap.pixelHeight - Game.usableHeight) {
            curY = TileMap.pixelHeight - Game.usableHeight;
            done = true;
         }
      } else {
         if(curX < 0) {
            curX = 0;
         }

         if(curX > TileMap.pixelWidth - Game.usableWidth) {
            curX = TileMap.pixelWidth - Game.usableWidth;
         }

         if(curY < 0) {
            curY = 0;
         }

         if(curY > TileMap.pixelHeight - Game.usableHeight) {
            curY = TileMap.pixelHeight - Game.usableHeight;
         }

         done = true;
      }

      SelectionController.cursorX = curX + offsetX;
      SelectionController.cursorY = curY + offsetY;
      if(done) {
         setMode(0);
      }

   }

   private static void followEntity() {
      GameEntity entity;
      // Following stops only when the id no longer resolves. The result of moveToward is ignored,
      // so reaching the target does not end mode 3.
      if((entity = Board.entityById(targetId)) == null) {
         setMode(0);
      } else {
         speed += 6;
         if(speed > maxSpeed) {
            speed = maxSpeed;
         }

         targetX = entity.posX - (Game.usableWidth >> 1);
         targetY = entity.posY - (Game.usableHeight >> 1);
         offsetX = SelectionController.cursorX - curX;
         offsetY = SelectionController.cursorY - curY;
         if(targetX < 0) {
            targetX = 0;
         }

         if(targetX > TileMap.pixelWidth - Game.usableWidth) {
            targetX = TileMap.pixelWidth - Game.usableWidth;
         }

         if(targetY < 0) {
            targetY = 0;
         }

         if(targetY > TileMap.pixelHeight - Game.usableHeight) {
            targetY = TileMap.pixelHeight - Game.usableHeight;
         }

         moveToward();
         SelectionController.cursorX = curX + offsetX;
         SelectionController.cursorY = curY + offsetY;
      }
   }
}
