package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen {

   private Cursor cursor;
   private long[] trackData;
   private int[] segLengths;
   private long[] segKeys;
   public int totalLength;
   private ResourceSprite trackBase;
   private ResourceSprite trackEnd;
   private ResourceSprite[] trackSprites;
   private ResourceSprite banner;
   private int viewX;
   private int viewY;
   private int viewWidth;
   private int viewHeight;
   private int anchorX;
   private int anchorY;
   public boolean finished;
   private int smoothX;
   private int smoothY;
   public int mode;
   private int lastMode = 1;
   private Snake lead;
   private Snake chaserOne;
   private Snake chaserTwo;
   private Snake chaserThree;
   private Snake[] walkers;
   private boolean[] walkerAlerted;
   private boolean alertPending;
   private Snake[] walkersByRank;
   public int[] finishOrder;
   public int[] finishTimes;
   private boolean firstFinishCued;
   private boolean allDone;
   private int boostCharges = 3;
   private int boostCooldown;
   private int frameCount;
   private int seconds;
   private int minutes;
   private Image badgeMain;
   private Image badgeWarn;
   private Image badgeDim;
   private Image[] badgeSlots;
   private int countdownStep;
   private ResourceSprite readyBanner;
   private Image progressStrip;
   public int levelIndex;
   private int blinkTick;
   private int lastRank;
   private int lastLapCount;
   private boolean needsRedraw;


   public final void release() {
      // Level references are dropped between GameUtil.unloadAll and loadAll. cursor is not
      // cleared, so a later createCursor reuses it.
      GameUtil.clearImageCache();
      this.segLengths = null;
      this.segKeys = null;
      this.trackData = null;
      this.trackBase = null;
      this.trackEnd = null;
      this.trackSprites = null;
      this.banner = null;
      this.lead = null;
      this.chaserOne = null;
      this.chaserTwo = null;
      this.chaserThree = null;
      this.walkers = null;
      this.walkerAlerted = null;
      this.walkersByRank = null;
      this.badgeMain = null;
      this.badgeWarn = null;
      this.badgeDim = null;
      this.badgeSlots = null;
      this.readyBanner = null;
      this.progressStrip = null;
      GameUtil.collectGarbage();
   }

   public final void setViewport(int x, int y, int width, int height) {
      this.anchorX = x;
      this.anchorY = y;
      this.viewWidth = width;
      this.viewHeight = height;
   }

   public final void startLevel(int level) {
      // Starting at -18 gives the countdown 18 frames. The music cue fires on the first of them,
      // before the counter is incremented.
      this.frameCount = -18;
      this.levelIndex = level;
      // Mode 4 runs without countdown, timer, finish order or HUD. That is why the special track
      // never allocates finishOrder, badges or banners.
      this.mode = level == GameUtil.lastNodeIndex?4:0;
      this.finished = false;
      this.loadTracks(level);
      this.walkersByRank = new Snake[GameUtil.sortOrder.length];
      this.walkers = new Snake[GameUtil.sortOrder.length];
      this.walkerAlerted = new boolean[GameUtil.sortOrder.length];
      this.alertPending = false;

      for(int i = 0; i < GameUtil.sortOrder.length; ++i) {
         Snake snake = new Snake(GameUtil.sortOrder[i], i);
         this.walkersByRank[i] = snake;
         this.walkers[i] = snake;
         // update and paint use lead and all three chasers, so trackTypes must contain every type
         // from 0 to 3. If a type repeats, the last walker of that type ends up in the field.
         switch(GameUtil.sortOrder[i]) {
         case 0:
            this.lead = snake;
            break;
         case 1:
            this.chaserOne = snake;
            break;
         case 2:
            this.chaserTwo = snake;
            break;
         case 3:
            this.chaserThree = snake;
         }
      }

      if(level == GameUtil.lastNodeIndex) {
         for(int i = 0; i < this.walkers.length; ++i) {
            this.walkers[i].setPosition(GameUtil.pointOffsets[i][0], GameUtil.pointOffsets[i][1]);
            this.walkers[i].headPosition = GameUtil.makeLong(GameUtil.toFixed(this.walkers[i].posX), GameUtil.toFixed(this.walkers[i].posY));
            this.walkers[i].targetHeading = 3;
            this.walkers[i].heading = 3;
         }

         this.viewX = 0;
         this.viewY = 0;
      } else {
         this.viewX = 0;
         this.viewY = 0;
         this.smoothX = 0;
         this.smoothY = 0;
         // followCamera reads cursor.maxX and maxY, so createCursor must have run before a normal
         // level starts.
         this.followCamera();
         this.banner = new ResourceSprite("screens.bvg", 8);
         this.boostCooldown = GameUtil.randomInRange(75, 200);
         this.finishOrder = new int[3];
         this.finishTimes = new int[3];

         for(int i = 0; i < 3; ++i) {
            this.finishOrder[i] = -1;
            this.finishTimes[i] = -1;
         }

         this.badgeMain = GameUtil.loadImage(5026);
         this.badgeWarn = GameUtil.loadImage(6004);
         this.badgeDim = GameUtil.loadImage(6005);
         this.badgeSlots = new Image[]{this.badgeMain, this.badgeMain, this.badgeMain, this.badgeMain, this.badgeMain};
         this.readyBanner = new ResourceSprite("screens.bvg", 4);
         this.progressStrip = GameUtil.loadImage(6014);
      }

      this.blinkTick = 0;
      this.firstFinishCued = false;
      this.allDone = false;
      this.lastRank = 0;
      this.lastLapCount = 0;
      this.needsRedraw = true;
   }

   public final void pause() {
      // Only a mode other than paused is saved, so a second pause cannot store 2 in lastMode and
      // trap resume. lastMode starts at 1.
      if(this.mode != 2) {
         this.lastMode = this.mode;
         this.mode = 2;
      }

   }

   public final void resume() {
      this.mode = this.lastMode;
      this.needsRedraw = true;
   }

   private void loadTracks(int level) {
      this.trackData = this.buildTrackData(level);
      this.computeSegments();
      boolean[] usedTracks = new boolean[3];
      if(level != GameUtil.lastNodeIndex) {
         int track;
         int piece;
         for(track = 0; track < 3; ++track) {
            for(piece = 0; piece < GameUtil.nodeLinks[level].length; ++piece) {
               // Layout values pack file and position as position + 4 * file index, so value 6 at
               // position 2 belongs to track1.mmf. A file is loaded only if some layout entry
               // equals its own position plus 4 times that file's index.
               if(piece + 4 * track == GameUtil.nodeLinks[level][piece]) {
                  usedTracks[track] = true;
               }
            }
         }

         if(usedTracks[0]) {
            GameUtil.readLevelFile("track0.mmf", this);
         }

         if(usedTracks[1]) {
            GameUtil.readLevelFile("track1.mmf", this);
         }

         if(usedTracks[2]) {
            GameUtil.readLevelFile("track2.mmf", this);
         }
      }

      if(level != GameUtil.lastNodeIndex) {
         this.trackBase = new ResourceSprite("tracks.bvg", 0);
         this.trackEnd = new ResourceSprite("tracks.bvg", 13);
         this.trackSprites = new ResourceSprite[4];
      } else {
         this.trackSprites = new ResourceSprite[1];
      }

      for(int i = 0; i < GameUtil.nodeLinks[level].length; ++i) {
         int layout = GameUtil.nodeLinks[level][i];
         if(level != GameUtil.lastNodeIndex) {
            this.trackSprites[i] = new ResourceSprite("tracks.bvg", 1 + layout);
         } else {
            this.trackSprites[i] = new ResourceSprite("screens.bvg", 7);
         }
      }

   }

   private long[] buildTrackData(int level) {
      int total = 0;
      long[][] points = GameUtil.loadPaths();

      for(int i = 0; i < GameUtil.nodeLinks[level].length; ++i) {
         total += points[GameUtil.nodeLinks[level][i]].length;
      }

      long[] data = new long[total];
      int pos = 0;
      int piece = 0;

      // the special track takes only its first piece, the others join four pieces
      do {
         int layout = GameUtil.nodeLinks[level][piece];

         for(int i = 0; i < points[layout].length; ++i) {
            data[pos] = points[layout][i];
            ++pos;
         }
      } while((piece = (piece + 1) % 4) != 0 && level != GameUtil.lastNodeIndex);

      return data;
   }

   private void computeSegments() {
      int last = this.trackData.length;
      this.segLengths = new int[last];
      this.segKeys = new long[last];
      // The closing segment, from the last point back to point 0, is stored at the last index.
      // Every other index i holds the segment from point i to i + 1, so the track is a closed
      // loop. trackData needs at least one point.
      long delta = GameUtil.fixedSubtract(this.trackData[0], this.trackData[--last]);
      int length = GameUtil.fixedLength(delta);
      this.segLengths[last] = length;
      this.totalLength = length;
      // Each key packs the delta's wrapAngle and halfAngle parts, each divided by the segment
      // length, to give the direction that projections are compared against.
      this.segKeys[last] = GameUtil.makeLong(GameUtil.fixedDiv(GameUtil.highInt(delta), length), GameUtil.fixedDiv(GameUtil.lowInt(delta), length));

      for(int i = 0; i != last; ++i) {
         delta = GameUtil.fixedSubtract(this.trackData[i + 1], this.trackData[i]);
         length = GameUtil.fixedLength(delta);
         this.segLengths[i] = length;
         this.totalLength += length;
         this.segKeys[i] = GameUtil.makeLong(GameUtil.fixedDiv(GameUtil.highInt(delta), length), GameUtil.fixedDiv(GameUtil.lowInt(delta), length));
      }

      this.totalLength = GameUtil.fromFixed(this.totalLength);
   }

   public final void createCursor(int width, int height) {
      if(this.cursor == null) {
         Image image = GameUtil.getImage(5024);
         // The grid is twice the given size each way, to hold the 2x2 pieces. An existing cursor
         // is kept.
         this.cursor = new Cursor(width * 2, height * 2, image, 12, 12);
      }

   }

   public final void placeCursor(int piece, String file, int x, int y, int value) {
      int[] layout = GameUtil.nodeLinks[this.levelIndex];
      int slot = -1;

      for(int i = 0; i < layout.length; ++i) {
         if(file.equals("track0.mmf")) {
            if(piece == layout[i]) {
               slot = i;
               break;
            }
         } else if(file.equals("track1.mmf")) {
            if(piece + 4 == layout[i]) {
               slot = i;
               break;
            }
         } else if(file.equals("track2.mmf") && piece + 8 == layout[i]) {
            slot = i;
            break;
         }
      }

      // A file and piece with no matching layout position leave slot at -1, and nothing is set.
      if(slot >= 0) {
         // Pieces fill a 2x2 arrangement of the grid. Slot 0 is unshifted, slot 1 is shifted in x,
         // slot 2 in x and y, and slot 3 in y. The x shift is half of cursor.height and the y
         // shift half of cursor.width.
         if(slot == 1 || slot == 2) {
            x += this.cursor.height / 2;
         }

         if(slot == 3 || slot == 2) {
            y += this.cursor.width / 2;
         }

         this.cursor.setCell(x, y, value);
      }

   }

   public final void update(int delta) {
      // Mode 2 and unknown modes do nothing. Mode 4 shares updatePlaying with mode 1, and that
      // method skips clock, finishing and camera for mode 4.
      switch(this.mode) {
      case 0:
         this.updateCountdown(delta);
         break;
      case 1:
         this.updatePlaying(delta);
         break;
      case 4:
         this.updatePlaying(delta);
         break;
      default:
         break;
      }

   }

   private void followCamera() {
      Snake snake = this.lead;
      int length = snake.length;
      int limitX = 0;
      int limitY = 0;
      if(length != 0) {
         // The look-ahead limit is a quarter of the view, scaled by length / 13 in fixed point. A
         // length of 13 gives the full quarter, and 0 gives no look-ahead.
         limitX = this.viewWidth / 4 * GameUtil.fixedDiv(GameUtil.toFixed(length), GameUtil.toFixed(13));
         limitY = this.viewHeight / 4 * GameUtil.fixedDiv(GameUtil.toFixed(length), GameUtil.toFixed(13));
      }

      int offsetX = GameUtil.fixedMul(GameUtil.highInt(snake.getDirectionVector()), limitX);
      int offsetY = GameUtil.fixedMul(GameUtil.lowInt(snake.getDirectionVector()), limitY);
      int cellX = GameUtil.fromFixed(offsetX);
      int cellY = GameUtil.fromFixed(offsetY);
      // Each frame closes a third of the gap to the target offset, so a gap of 9 moves 3. Integer
      // division leaves gaps under 3 cells unchanged, since 2 / 3 = 0.
      this.smoothX += (cellX - this.smoothX) / 3;
      this.smoothY += (cellY - this.smoothY) / 3;
      int x = snake.posX + this.smoothX - this.viewWidth / 2;
      int y = snake.posY + this.smoothY - this.viewHeight / 2;
      // The view is clamped to 0 .. maxX - viewWidth, and likewise for y. The upper bound is
      // tested first.
      if(x > this.cursor.maxX - this.viewWidth) {
         this.viewX = this.cursor.maxX - this.viewWidth;
      } else if(x < 0) {
         this.viewX = 0;
      } else {
         this.viewX = x;
      }

      if(y > this.cursor.maxY - this.viewHeight) {
         this.viewY = this.cursor.maxY - this.viewHeight;
      } else if(y < 0) {
         this.viewY = 0;
      } else {
         this.viewY = y;
      }

   }

   private void updateCountdown(int delta) {
      if(this.frameCount == -18) {
         MIDletController.getMusicPlayer().play(3);
      }

      ++this.frameCount;
      if(this.frameCount < 0) {
         // countdownStep falls from 8 at frame -17 to 0 at frame -1. While it is above 3, slots
         // where slot + 3 is at least the step show badgeWarn, so step 6 warns slots 3 to 5. At 3
         // or below every slot is dimmed.
         this.countdownStep = -this.frameCount / 2;

         for(int slot = 5; slot >= 1; --slot) {
            if(this.countdownStep > 3) {
               if(this.countdownStep <= slot + 3) {
                  this.badgeSlots[slot - 1] = this.badgeWarn;
               } else {
                  this.badgeSlots[slot - 1] = this.badgeMain;
               }
            } else {
               this.badgeSlots[slot - 1] = this.badgeDim;
            }

            // This runs once per slot, five times per frame, so the lead's blink flips once each
            // frame.
            this.lead.blink = !this.lead.blink;
         }
      } else if(this.frameCount == 0) {
         if(this.mode == 0) {
            this.lead.blink = false;
            this.mode = 1;
            this.lead.musicOn = true;
         } else {
            this.mode = 4;
         }
      }

   }

   private void updatePlaying(int delta) {
      if(this.allDone) {
         // The calling thread does nothing else for two seconds before finished is set.
         try {
            Thread.sleep(2000L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }

         this.finished = true;
      } else {
         this.lead.update(delta);
         this.moveWalkers();
         // This snapshots lockCount and lives into tailX and tailY before updateWalkers recomputes
         // them, so updateStalls can tell whether a walker went backward.
         this.saveWalkerPositions();
         this.chaserOne.update(delta);
         this.chaserTwo.update(delta);
         this.chaserThree.update(delta);
         // Progress is recomputed every other frame, or every frame while some walker is off the
         // track. In mode 4 frameCount is not advanced, so the parity test gives the same answer
         // each frame.
         if(this.alertPending || this.frameCount % 2 == 0) {
            this.alertPending = false;
            this.updateWalkers();
            this.updateStalls();
         }

         this.resolveCollisions();
         if(this.lead.isDead()) {
            ++this.blinkTick;
         }

         if(this.mode != 4) {
            this.collectPickups();
            ++this.frameCount;
            if(!this.lead.isDead()) {
               this.updateClock();
            }

            this.sortAndFinish();
            this.checkFinish();
            this.updateRanks();
            if(this.boostCharges > 0) {
               this.updateBoostShots();
            }

            this.followCamera();
         } else {
            this.lead.chooseTurn();
         }
      }

   }

   private void updateClock() {
      // The clock counts 10 frames per second, so frameCount 1234 shows 02' 03".
      this.seconds = this.frameCount / 10 % 60;
      this.minutes = this.frameCount / 600;
   }

   private void saveWalkerPositions() {
      for(int i = 0; i < this.walkers.length; ++i) {
         this.walkers[i].tailX = this.walkers[i].lockCount;
         this.walkers[i].tailY = this.walkers[i].lives;
      }

   }

   private void updateStalls() {
      for(int i = 0; i < this.walkers.length; ++i) {
         // Backward progress means a smaller lockCount, or the same count with a smaller lives
         // projection. On the same segment, bonus grows by the distance lost. After dropping back
         // a segment it grows by the whole old projection. Past 12800 the walker is slowed, and
         // any update that is not backward clears both.
         if(this.walkers[i].lockCount < this.walkers[i].tailX || this.walkers[i].lockCount == this.walkers[i].tailX && this.walkers[i].lives < this.walkers[i].tailY) {
            if(this.walkers[i].tailX == this.walkers[i].lockCount) {
               this.walkers[i].bonus += this.walkers[i].tailY - this.walkers[i].lives;
            } else {
               this.walkers[i].bonus += this.walkers[i].tailY;
            }

            if(this.walkers[i].bonus > 12800) {
               this.walkers[i].slowed = true;
            }
         } else {
            this.walkers[i].slowed = false;
            this.walkers[i].bonus = 0;
         }
      }

   }

   private void addBoost() {
      if(this.boostCharges < 3) {
         ++this.boostCharges;
      }

   }

   private void updateBoostShots() {
      // When the cooldown runs out, cell 11 is set in chaserOne's grid cell, spending one of at
      // most 3 charges.
      if(this.boostCooldown <= 0 && this.boostCharges > 0) {
         int column = this.chaserOne.posX / 12;
         int row = this.chaserOne.posY / 12;
         this.cursor.setCell(column, row, 11);
         this.boostCooldown = GameUtil.randomInRange(75, 200);
         --this.boostCharges;
      } else {
         --this.boostCooldown;
      }

   }

   private void updateWalkers() {
      for(int i = 0; i < this.walkers.length; ++i) {
         if(this.walkerAlerted[i] || this.frameCount % 2 == 0) {
            int segment = this.walkers[i].moveCount;
            // Neighbours wrap around the loop: segment 0's previous is the last segment, and the
            // last segment's next is 0.
            int previous = segment > 0?segment - 1:this.trackData.length - 1;
            int next = segment + 1 < this.trackData.length?segment + 1:0;
            int currentDistance = this.trackDistance(this.walkers[i], segment);
            int previousDistance = this.trackDistance(this.walkers[i], previous);
            int nextDistance = this.trackDistance(this.walkers[i], next);
            int distance;
            // Ties keep the current segment, and moving on needs a strictly shorter distance than
            // both the others. Forward steps call incrementLock and backward steps call
            // decrementLock. lives holds the projection along the chosen segment.
            if(currentDistance <= previousDistance && currentDistance <= nextDistance) {
               distance = currentDistance;
               this.walkers[i].lives = GameUtil.fixedDot(GameUtil.fixedSubtract(this.walkers[i].headPosition, this.trackData[segment]), this.segKeys[segment]);
            } else if(nextDistance < currentDistance && nextDistance < previousDistance) {
               distance = nextDistance;
               this.walkers[i].moveCount = next;
               this.walkers[i].lives = GameUtil.fixedDot(GameUtil.fixedSubtract(this.walkers[i].headPosition, this.trackData[next]), this.segKeys[next]);
               this.walkers[i].incrementLock();
            } else {
               distance = previousDistance;
               this.walkers[i].moveCount = previous;
               this.walkers[i].lives = GameUtil.fixedDot(GameUtil.fixedSubtract(this.walkers[i].headPosition, this.trackData[previous]), this.segKeys[previous]);
               this.walkers[i].decrementLock();
            }

            // distances are squared fixed-point values
            if(distance > 589824) {
               this.alertPending = true;
               // Once alerted, a walker is checked every frame. walkerAlerted is reset only when
               // startLevel allocates a new array.
               this.walkerAlerted[i] = true;
               this.walkers[i].baseLength = 3;
               if(distance > 2985984) {
                  // too far off the track: put the walker back onto it, facing along the segment
                  long position = GameUtil.fixedScale(this.segKeys[this.walkers[i].moveCount], this.walkers[i].lives);
                  position = GameUtil.fixedAdd(position, this.trackData[this.walkers[i].moveCount]);
                  this.walkers[i].headPosition = position;
                  this.walkers[i].length = 0;
                  long best = -1L;
                  int bestHeading = 0;
                  long direction = this.segKeys[this.walkers[i].moveCount];

                  for(int heading = 0; heading < Snake.angleSteps.length; ++heading) {
                     long score = GameUtil.fixedDot(direction, Snake.angleSteps[heading]);
                     if(score >= best) {
                        best = score;
                        bestHeading = heading;
                     }
                  }

                  this.walkers[i].heading = bestHeading;
                  this.walkers[i].makeInvulnerable();
                  this.walkers[i].pauseCounter = this.walkers[i].moveCount;
               } else if(distance > 1327104) {
                  this.walkers[i].blink = !this.walkers[i].blink;
               } else {
                  this.walkers[i].blink = false;
               }
            } else {
               this.walkers[i].baseLength = 13;
               if(!this.walkers[i].invulnerable) {
                  this.walkers[i].blink = false;
               }
            }
         }
      }

   }

   private void updateRanks() {
      boolean leadPassed = false;

      // Walkers ranked ahead of the one with id 0 lose 2 from baseLength per call, and those
      // behind gain 1. Walkers at baseLength 3, which is set while off the track, are left alone.
      for(int i = 0; i < this.walkersByRank.length; ++i) {
         if(this.walkersByRank[i].id == 0) {
            leadPassed = true;
         } else if(this.walkersByRank[i].baseLength != 3) {
            if(leadPassed) {
               ++this.walkersByRank[i].baseLength;
            } else {
               this.walkersByRank[i].baseLength -= 2;
            }
         }
      }

   }

   private int trackDistance(Snake snake, int segment) {
      int projection = GameUtil.fixedDot(GameUtil.fixedSubtract(snake.headPosition, this.trackData[segment]), this.segKeys[segment]);
      long nearest;
      // The projection is clamped to the segment. Before its start the start point is used, and
      // past its end the next point, which wraps to 0 after the last.
      if(projection < 0) {
         nearest = this.trackData[segment];
      } else if(projection > this.segLengths[segment]) {
         int next = segment + 1 < this.trackData.length?segment + 1:0;
         nearest = this.trackData[next];
      } else {
         nearest = GameUtil.fixedAdd(GameUtil.fixedScale(this.segKeys[segment], projection), this.trackData[segment]);
      }

      long offset = GameUtil.fixedSubtract(snake.headPosition, nearest);
      return GameUtil.fixedNormSquared(offset);
   }

   private void sortAndFinish() {
      // This sorts in place, descending by lockCount with larger lives breaking ties, so index 0
      // is the leader.
      for(int i = 0; i < this.walkersByRank.length; ++i) {
         for(int j = i + 1; j < this.walkersByRank.length; ++j) {
            if(this.walkersByRank[j].lockCount > this.walkersByRank[i].lockCount || this.walkersByRank[j].lockCount == this.walkersByRank[i].lockCount && this.walkersByRank[j].lives > this.walkersByRank[i].lives) {
               Snake swap = this.walkersByRank[i];
               this.walkersByRank[i] = this.walkersByRank[j];
               this.walkersByRank[j] = swap;
            }
         }
      }

      for(int i = 0; i < this.walkers.length; ++i) {
         // With 40 track points, lockCount 85 gives lap 3 (85 / 40 + 1). Lap 4 means three laps
         // are done.
         int lap = this.walkers[i].lockCount / this.trackData.length + 1;
         // A walker past lap 3 takes the first free finishOrder slot, with the current frame as
         // its time. die() runs even when all slots are taken.
         if(!this.walkers[i].isDead() && lap > 3) {
            int slot;
            for(slot = 0; slot < this.finishOrder.length && this.finishOrder[slot] != -1; ++slot) {
               ;
            }

            if(slot < this.finishOrder.length && this.finishOrder[slot] == -1) {
               this.finishOrder[slot] = this.walkers[i].id;
               this.finishTimes[slot] = this.frameCount;
            }

            this.walkers[i].die();
         } else if(lap <= 3 && lap > this.walkers[i].level) {
            this.walkers[i].level = lap;
         }
      }

   }

   private void checkFinish() {
      if(this.lead.isDead()) {
         // The cue plays once, and only when id 0 holds first place.
         if(this.finishOrder[0] == 0 && !this.firstFinishCued) {
            MIDletController.getMusicPlayer().play(0);
            this.firstFinishCued = true;
         }

         // Once the lead's length reaches 0, each unfilled place takes the walker at the same
         // index in walkersByRank. Its time is estimated from the remaining segment lengths in
         // cells divided by 13, so 1300 cells adds 100 frames.
         if(this.lead.length == 0) {
            for(int i = 0; i < this.finishOrder.length; ++i) {
               if(this.finishOrder[i] == -1) {
                  int segment = this.walkersByRank[i].moveCount;
                  int remaining = 0;

                  for(; segment < this.segLengths.length; ++segment) {
                     remaining += this.segLengths[segment];
                  }

                  this.finishOrder[i] = this.walkersByRank[i].id;
                  this.finishTimes[i] = this.frameCount + GameUtil.fromFixed(remaining) / 13;
               }
            }

            this.finished = true;
         }
      } else if(this.chaserOne.isDead() && this.chaserTwo.isDead() && this.chaserThree.isDead()) {
         this.allDone = true;
      }

   }

   private void moveWalkers() {
      for(int i = 0; i < this.walkers.length; ++i) {
         // In mode 1 the lead is not steered here, while in mode 4 it is.
         if(this.mode != 1 || this.walkers[i] != this.lead) {
            long pull = this.trackPull(this.walkers[i], i);
            // A nonzero pull pushes the walker back toward the track and along its segment.
            // Otherwise slowed walkers steer toward the next point, and every walker gets
            // collisionForce.
            if(pull != 0L) {
               this.walkers[i].addVelocity(pull);
               this.walkers[i].addVelocity(this.segKeys[this.walkers[i].moveCount]);
            } else {
               if(this.walkers[i].slowed) {
                  int next = this.walkers[i].moveCount + 1 < this.trackData.length?this.walkers[i].moveCount + 1:0;
                  this.walkers[i].addVelocity(this.headingFor(this.walkers[i], this.trackData[next]));
               }

               this.walkers[i].addVelocity(this.collisionForce(this.walkers[i]));
            }
         }
      }

   }

   public final void resolveCollisions() {
      // Each pair is visited once, with the lower index calling attack on the higher.
      for(int i = 0; i < this.walkers.length - 1; ++i) {
         for(int j = i + 1; j < this.walkers.length; ++j) {
            this.walkers[i].attack(this.walkers[j]);
         }
      }

   }

   public final void collectPickups() {
      for(int i = 0; i < this.walkers.length; ++i) {
         int left = this.walkers[i].posX - 10 + GameUtil.fromFixed(GameUtil.highInt(this.walkers[i].velocity));
         int right = this.walkers[i].posX + 10 + GameUtil.fromFixed(GameUtil.highInt(this.walkers[i].velocity));
         int top = this.walkers[i].posY - 10 + GameUtil.fromFixed(GameUtil.lowInt(this.walkers[i].velocity));
         int bottom = this.walkers[i].posY + 10 + GameUtil.fromFixed(GameUtil.lowInt(this.walkers[i].velocity));
         int firstColumn = (left - left % 12) / 12;
         if(firstColumn < 0) {
            firstColumn = 0;
         }

         int lastColumn = right / 12;
         if(lastColumn >= this.cursor.width) {
            lastColumn = this.cursor.width - 1;
         }

         int firstRow = (top - top % 12) / 12;
         if(firstRow < 0) {
            firstRow = 0;
         }

         int lastRow = bottom / 12;
         if(lastRow >= this.cursor.height) {
            lastRow = this.cursor.height - 1;
         }

         // cell 10 pulls the walker to its centre, cell 11 is a boost pickup
         for(int column = firstColumn; column <= lastColumn; ++column) {
            for(int row = firstRow; row <= lastRow; ++row) {
               if(this.cursor.getCell(column, row) == 10) {
                  long force = GameUtil.makeLong(GameUtil.toFixed(column * 12 + 6), GameUtil.toFixed(row * 12 + 6));
                  this.walkers[i].applyForce(force);
               } else if(this.cursor.getCell(column, row) == 11 && this.walkers[i].id != this.chaserOne.id && this.overlapsView(this.walkers[i])) {
                  this.walkers[i].resetTurnCounter();
                  this.cursor.setCell(column, row, 0);
                  this.addBoost();
               }
            }
         }
      }

   }

   private boolean overlapsView(Snake snake) {
      // This uses the fixed 132x176 screen, not viewWidth and viewHeight.
      return GameUtil.rectsOverlap(((Actor) snake).bounds.x, ((Actor) snake).bounds.y, ((Actor) snake).bounds.width, ((Actor) snake).bounds.height, this.viewX, this.viewY, 132, 176);
   }

   public final long trackPull(Snake snake, int index) {
      long pull = 0L;
      long velocity = snake.getVelocity();
      long nearest = this.advance(velocity, snake);
      long offset = GameUtil.fixedSubtract(velocity, nearest);
      // No pull is returned while the nearest track point lies within 24 fixed-point units of the
      // getVelocity value.
      if(GameUtil.fixedLength(offset) > GameUtil.toFixed(24)) {
         pull = this.headingFor(snake, nearest);
      }

      return pull;
   }

   public final long collisionForce(Snake snake) {
      long force = 0L;

      for(int i = 0; i < this.walkers.length; ++i) {
         if(snake.id != this.walkers[i].id && !this.walkers[i].invulnerable) {
            force = GameUtil.fixedAdd(force, snake.computeScore(this.walkers[i]));
         }
      }

      return force;
   }

   private long headingFor(Snake snake, long target) {
      // This is the offset from head to target, less the current velocity.
      long heading = GameUtil.fixedSubtract(target, snake.headPosition);
      heading = GameUtil.fixedSubtract(heading, snake.velocity);
      return heading;
   }

   public final long advance(long position, Snake snake) {
      // advance keeps its own segment in pauseCounter, separate from moveCount. It only moves it
      // forward, one segment per call.
      int segment = snake.pauseCounter;
      int projection = GameUtil.fixedDot(GameUtil.fixedSubtract(position, this.trackData[segment]), this.segKeys[segment]);
      long nearest;
      if(projection < 0) {
         nearest = this.trackData[segment];
      } else if(projection > this.segLengths[segment]) {
         int next = segment + 1 < this.trackData.length?segment + 1:0;
         nearest = this.trackData[next];
         snake.pauseCounter = next;
      } else {
         nearest = GameUtil.fixedAdd(GameUtil.fixedScale(this.segKeys[segment], projection), this.trackData[segment]);
      }

      return nearest;
   }

   public final void paint(Graphics g) {
      if(this.mode != 4) {
         // Outside mode 4 the top 19 rows belong to the HUD and are clipped from the world.
         g.setClip(0, 19, 132, 157);
      }

      // World drawing is offset by view minus anchor and restored after the snakes. Later layers
      // draw on top.
      g.translate(-(this.viewX - this.anchorX), -(this.viewY - this.anchorY));
      if(this.mode != 4) {
         this.trackBase.draw(g);
      }

      for(int i = 0; i < this.trackSprites.length; ++i) {
         this.trackSprites[i].draw(g);
      }

      if(this.mode != 4) {
         this.trackEnd.draw(g);
      }

      if(this.levelIndex != GameUtil.lastNodeIndex) {
         this.cursor.paint(g);
      }

      this.lead.drawSnake(g);
      this.chaserOne.drawSnake(g);
      this.chaserTwo.drawSnake(g);
      this.chaserThree.drawSnake(g);
      g.translate(this.viewX - this.anchorX, this.viewY - this.anchorY);
      g.setClip(0, 0, 132, 176);
      if(this.mode == 0) {
         int left = 66 - 1 * this.badgeMain.getWidth();
         int right = left + 3 * this.badgeMain.getWidth();
         GameUtil.drawClippedRegion(g, this.badgeMain, 0, 0, this.badgeMain.getWidth() / 2, this.badgeMain.getHeight(), 0, left, 58, 33);
         GameUtil.drawClippedRegion(g, this.badgeMain, 0, 0, this.badgeMain.getWidth() / 2, this.badgeMain.getHeight(), 2, right, 58, 33);

         for(int slot = 5; slot >= 1; --slot) {
            GameUtil.drawClippedRegion(g, this.badgeSlots[slot - 1], this.badgeMain.getWidth() / 2, 0, this.badgeMain.getWidth() / 2, this.badgeMain.getHeight(), 0, right - slot * this.badgeMain.getWidth() / 2, 58, 33);
         }
      }

      if(this.mode != 4) {
         g.setFont(GameUtil.defaultFont);
         if(this.needsRedraw) {
            this.readyBanner.draw(g);
         }

         int rank = 0;
         if(!this.lead.isDead()) {
            // Rank is the position of id 0 in the live ranking, or in finishOrder once the lead is
            // dead. The search stops at 4, or at 3 in finishOrder when the lead has no place in it.
            while(rank < 4 && this.walkersByRank[rank].id != 0) {
               ++rank;
            }
         } else {
            while(rank < 3 && this.finishOrder[rank] != 0) {
               ++rank;
            }
         }

         g.setColor(4967166);
         // The rank box and lap text repaint only when their values change or on a full redraw, so
         // the backing colour is filled first to erase the old value. While the lead is dead the
         // rank box repaints every frame and blinks on blinkTick parity.
         if(this.lastRank != rank || this.needsRedraw) {
            int frameX = rank * (this.progressStrip.getWidth() / 4);
            g.fillRect(123, 3, this.progressStrip.getWidth() / 4, this.progressStrip.getHeight());
            if(this.blinkTick % 2 == 0) {
               GameUtil.drawClippedRegion(g, this.progressStrip, frameX, 0, this.progressStrip.getWidth() / 4, this.progressStrip.getHeight(), 0, 123, 3, 20);
            }

            this.lastRank = rank;
         }

         if(this.lead.isDead()) {
            int frameX = rank * (this.progressStrip.getWidth() / 4);
            g.fillRect(123, 3, this.progressStrip.getWidth() / 4, this.progressStrip.getHeight());
            if(this.blinkTick % 2 == 0) {
               GameUtil.drawClippedRegion(g, this.progressStrip, frameX, 0, this.progressStrip.getWidth() / 4, this.progressStrip.getHeight(), 0, 123, 3, 20);
            }
         }

         String time = new StringBuffer().append(this.minutes < 10?"0":"").append(this.minutes).append("' ").append(this.seconds < 10?"0":"").append(this.seconds).append("\"").toString();
         g.fillRect(19, 5, 33, ScreenBase.getLineHeight(1));
         ScreenBase.drawText(1, time, 19, 5, 20, g);
         String laps = new StringBuffer().append(this.lead.level).append("/").append(3).toString();
         if(this.lastLapCount != this.lead.level || this.needsRedraw) {
            int width = 0;

            for(int i = 0; i < laps.length(); ++i) {
               width += ScreenBase.getGlyphWidth(1, laps.charAt(i));
            }

            g.fillRect(72, 5, width, ScreenBase.getLineHeight(1));
            ScreenBase.drawText(1, laps, 72, 5, 20, g);
            this.lastLapCount = this.lead.level;
         }

         if(this.lead.slowed) {
            this.banner.draw(g);
         }

         // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT.
         g.drawImage(GameUtil.loadImage(5011), 129, 173, 40);
         if(this.allDone) {
            g.setColor(4967166);
            String message = GameUtil.languageStrings[34];
            int textWidth = ScreenBase.measureText(1, message);
            int spaceWidth = ScreenBase.getSpaceWidth(1);
            g.fillRoundRect(66 - textWidth / 2 - 2 * spaceWidth, 82, textWidth + 4 * spaceWidth, 12, 10, 8);
            ScreenBase.drawText(1, message, 66, 88, 3, g);
         }

         // startLevel and resume set needsRedraw, so the full HUD is painted once after each.
         if(this.needsRedraw) {
            this.needsRedraw = false;
         }
      }

   }
}
