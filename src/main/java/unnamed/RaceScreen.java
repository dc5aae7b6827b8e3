package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class RaceScreen {

   /** The race grid of 12-pixel cells: 0 empty, 10 a bumper, 11 a dropped spin patch. */
   private TiledLayer grid;
   private long[] trackPoints;
   private int[] segLengths;
   private long[] segDirections;
   public int totalLength;
   private ResourceSprite trackBase;
   private ResourceSprite trackEnd;
   private ResourceSprite[] trackSprites;
   private ResourceSprite reverseBanner;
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
   private Snake playerKart;
   private Snake chaserOne;
   private Snake chaserTwo;
   private Snake chaserThree;
   private Snake[] karts;
   private boolean[] kartOffTrack;
   private boolean offTrackPending;
   private Snake[] kartsByRank;
   public int[] finishOrder;
   public int[] finishTimes;
   private boolean firstFinishCued;
   private boolean othersFinished;
   private int spinPatches = 3;
   private int spinPatchCooldown;
   private int frameCount;
   private int seconds;
   private int minutes;
   private Image badgeMain;
   private Image badgeWarn;
   private Image badgeDim;
   private Image[] badgeSlots;
   private int countdownStep;
   private ResourceSprite hudBackground;
   private Image rankStrip;
   public int levelIndex;
   private int blinkTick;
   private int lastRank;
   private int lastLapCount;
   private boolean needsRedraw;


   public final void release() {
      // Level references are dropped between GameUtil.clearImageCache and collectGarbage. grid is
      // not cleared, so a later createGrid reuses it.
      GameUtil.clearImageCache();
      this.segLengths = null;
      this.segDirections = null;
      this.trackPoints = null;
      this.trackBase = null;
      this.trackEnd = null;
      this.trackSprites = null;
      this.reverseBanner = null;
      this.playerKart = null;
      this.chaserOne = null;
      this.chaserTwo = null;
      this.chaserThree = null;
      this.karts = null;
      this.kartOffTrack = null;
      this.kartsByRank = null;
      this.badgeMain = null;
      this.badgeWarn = null;
      this.badgeDim = null;
      this.badgeSlots = null;
      this.hudBackground = null;
      this.rankStrip = null;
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
      this.mode = level == GameUtil.demoLevel?4:0;
      this.finished = false;
      this.loadTracks(level);
      this.kartsByRank = new Snake[GameUtil.kartTypes.length];
      this.karts = new Snake[GameUtil.kartTypes.length];
      this.kartOffTrack = new boolean[GameUtil.kartTypes.length];
      this.offTrackPending = false;

      for(int i = 0; i < GameUtil.kartTypes.length; ++i) {
         Snake snake = new Snake(GameUtil.kartTypes[i], i);
         this.kartsByRank[i] = snake;
         this.karts[i] = snake;
         // update and paint use playerKart and all three chasers, so kartTypes must contain every
         // type from 0 to 3. If a type repeats, the last kart of that type ends up in the field.
         switch(GameUtil.kartTypes[i]) {
         case 0:
            this.playerKart = snake;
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

      if(level == GameUtil.demoLevel) {
         for(int i = 0; i < this.karts.length; ++i) {
            this.karts[i].setPosition(GameUtil.demoStartPositions[i][0], GameUtil.demoStartPositions[i][1]);
            this.karts[i].headPosition = GameUtil.makeLong(GameUtil.toFixed(this.karts[i].posX), GameUtil.toFixed(this.karts[i].posY));
            this.karts[i].targetHeading = 3;
            this.karts[i].heading = 3;
         }

         this.viewX = 0;
         this.viewY = 0;
      } else {
         this.viewX = 0;
         this.viewY = 0;
         this.smoothX = 0;
         this.smoothY = 0;
         // followCamera reads the grid's width and height, so createGrid must have run before a normal
         // level starts.
         this.followCamera();
         this.reverseBanner = new ResourceSprite("screens.bvg", 8);
         this.spinPatchCooldown = GameUtil.randomInRange(75, 200);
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
         this.hudBackground = new ResourceSprite("screens.bvg", 4);
         this.rankStrip = GameUtil.loadImage(6014);
      }

      this.blinkTick = 0;
      this.firstFinishCued = false;
      this.othersFinished = false;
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
      this.trackPoints = this.buildTrackData(level);
      this.computeSegments();
      boolean[] usedTracks = new boolean[3];
      if(level != GameUtil.demoLevel) {
         int track;
         int piece;
         for(track = 0; track < 3; ++track) {
            for(piece = 0; piece < GameUtil.levelLayouts[level].length; ++piece) {
               // Layout values pack file and position as position + 4 * file index, so value 6 at
               // position 2 belongs to track1.mmf. A file is loaded only if some layout entry
               // equals its own position plus 4 times that file's index.
               if(piece + 4 * track == GameUtil.levelLayouts[level][piece]) {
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

      if(level != GameUtil.demoLevel) {
         this.trackBase = new ResourceSprite("tracks.bvg", 0);
         this.trackEnd = new ResourceSprite("tracks.bvg", 13);
         this.trackSprites = new ResourceSprite[4];
      } else {
         this.trackSprites = new ResourceSprite[1];
      }

      for(int i = 0; i < GameUtil.levelLayouts[level].length; ++i) {
         int layout = GameUtil.levelLayouts[level][i];
         if(level != GameUtil.demoLevel) {
            this.trackSprites[i] = new ResourceSprite("tracks.bvg", 1 + layout);
         } else {
            this.trackSprites[i] = new ResourceSprite("screens.bvg", 7);
         }
      }

   }

   private long[] buildTrackData(int level) {
      int total = 0;
      long[][] points = GameUtil.loadPaths();

      for(int i = 0; i < GameUtil.levelLayouts[level].length; ++i) {
         total += points[GameUtil.levelLayouts[level][i]].length;
      }

      long[] data = new long[total];
      int pos = 0;
      int piece = 0;

      // the special track takes only its first piece, the others join four pieces
      do {
         int layout = GameUtil.levelLayouts[level][piece];

         for(int i = 0; i < points[layout].length; ++i) {
            data[pos] = points[layout][i];
            ++pos;
         }
      } while((piece = (piece + 1) % 4) != 0 && level != GameUtil.demoLevel);

      return data;
   }

   private void computeSegments() {
      int last = this.trackPoints.length;
      this.segLengths = new int[last];
      this.segDirections = new long[last];
      // The closing segment, from the last point back to point 0, is stored at the last index.
      // Every other index i holds the segment from point i to i + 1, so the track is a closed
      // loop. trackPoints needs at least one point.
      long delta = GameUtil.fixedSubtract(this.trackPoints[0], this.trackPoints[--last]);
      int length = GameUtil.fixedLength(delta);
      this.segLengths[last] = length;
      this.totalLength = length;
      // Each direction packs the delta's wrapAngle and halfAngle parts, each divided by the segment
      // length, to give the direction that projections are compared against.
      this.segDirections[last] = GameUtil.makeLong(GameUtil.fixedDiv(GameUtil.highInt(delta), length), GameUtil.fixedDiv(GameUtil.lowInt(delta), length));

      for(int i = 0; i != last; ++i) {
         delta = GameUtil.fixedSubtract(this.trackPoints[i + 1], this.trackPoints[i]);
         length = GameUtil.fixedLength(delta);
         this.segLengths[i] = length;
         this.totalLength += length;
         this.segDirections[i] = GameUtil.makeLong(GameUtil.fixedDiv(GameUtil.highInt(delta), length), GameUtil.fixedDiv(GameUtil.lowInt(delta), length));
      }

      this.totalLength = GameUtil.fromFixed(this.totalLength);
   }

   public final void createGrid(int width, int height) {
      if(this.grid == null) {
         Image image = GameUtil.getImage(5024);
         // The grid is twice the given size each way, to hold the 2x2 pieces. An existing grid
         // is kept.
         this.grid = new TiledLayer(width * 2, height * 2, image, 12, 12);
      }

   }

   public final void setGridCell(int piece, String file, int x, int y, int value) {
      int[] layout = GameUtil.levelLayouts[this.levelIndex];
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
         // slot 2 in x and y, and slot 3 in y. The x shift is half of the grid's rows and the y
         // shift half of its columns.
         if(slot == 1 || slot == 2) {
            x += this.grid.getRows() / 2;
         }

         if(slot == 3 || slot == 2) {
            y += this.grid.getColumns() / 2;
         }

         this.grid.setCell(x, y, value);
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
      Snake snake = this.playerKart;
      int speed = snake.speed;
      int limitX = 0;
      int limitY = 0;
      if(speed != 0) {
         // The look-ahead limit is a quarter of the view, scaled by speed / 13 in fixed point. A
         // speed of 13 gives the full quarter, and 0 gives no look-ahead.
         limitX = this.viewWidth / 4 * GameUtil.fixedDiv(GameUtil.toFixed(speed), GameUtil.toFixed(13));
         limitY = this.viewHeight / 4 * GameUtil.fixedDiv(GameUtil.toFixed(speed), GameUtil.toFixed(13));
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
      // The view is clamped to 0 .. grid width - viewWidth, and likewise for y. The upper bound is
      // tested first.
      if(x > this.grid.getWidth() - this.viewWidth) {
         this.viewX = this.grid.getWidth() - this.viewWidth;
      } else if(x < 0) {
         this.viewX = 0;
      } else {
         this.viewX = x;
      }

      if(y > this.grid.getHeight() - this.viewHeight) {
         this.viewY = this.grid.getHeight() - this.viewHeight;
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

            // This runs once per slot, five times per frame, so the player's kart's blink flips
            // once each frame.
            this.playerKart.blink = !this.playerKart.blink;
         }
      } else if(this.frameCount == 0) {
         if(this.mode == 0) {
            this.playerKart.blink = false;
            this.mode = 1;
            this.playerKart.playsSounds = true;
         } else {
            this.mode = 4;
         }
      }

   }

   private void updatePlaying(int delta) {
      if(this.othersFinished) {
         // The calling thread does nothing else for two seconds before finished is set.
         try {
            Thread.sleep(2000L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }

         this.finished = true;
      } else {
         this.playerKart.update(delta);
         this.steerKarts();
         // This snapshots pointsPassed and segmentProgress into savedPointsPassed and
         // savedSegmentProgress before updateProgress recomputes them, so updateReversing can tell
         // whether a kart went backward.
         this.saveProgress();
         this.chaserOne.update(delta);
         this.chaserTwo.update(delta);
         this.chaserThree.update(delta);
         // Progress is recomputed every other frame, or every frame while some kart is off the
         // track. In mode 4 frameCount is not advanced, so the parity test gives the same answer
         // each frame.
         if(this.offTrackPending || this.frameCount % 2 == 0) {
            this.offTrackPending = false;
            this.updateProgress();
            this.updateReversing();
         }

         this.resolveCollisions();
         if(this.playerKart.isFinished()) {
            ++this.blinkTick;
         }

         if(this.mode != 4) {
            this.checkGridCells();
            ++this.frameCount;
            if(!this.playerKart.isFinished()) {
               this.updateClock();
            }

            this.sortAndFinish();
            this.checkFinish();
            this.updateRanks();
            if(this.spinPatches > 0) {
               this.dropSpinPatches();
            }

            this.followCamera();
         } else {
            this.playerKart.chooseTurn();
         }
      }

   }

   private void updateClock() {
      // The clock counts 10 frames per second, so frameCount 1234 shows 02' 03".
      this.seconds = this.frameCount / 10 % 60;
      this.minutes = this.frameCount / 600;
   }

   private void saveProgress() {
      for(int i = 0; i < this.karts.length; ++i) {
         this.karts[i].savedPointsPassed = this.karts[i].pointsPassed;
         this.karts[i].savedSegmentProgress = this.karts[i].segmentProgress;
      }

   }

   private void updateReversing() {
      for(int i = 0; i < this.karts.length; ++i) {
         // Backward progress means a smaller pointsPassed, or the same count with a smaller
         // segmentProgress projection. On the same segment, lostProgress grows by the distance
         // lost. After dropping back a segment it grows by the whole old projection. Past 12800 the
         // kart is reversing, and any update that is not backward clears both.
         if(this.karts[i].pointsPassed < this.karts[i].savedPointsPassed || this.karts[i].pointsPassed == this.karts[i].savedPointsPassed && this.karts[i].segmentProgress < this.karts[i].savedSegmentProgress) {
            if(this.karts[i].savedPointsPassed == this.karts[i].pointsPassed) {
               this.karts[i].lostProgress += this.karts[i].savedSegmentProgress - this.karts[i].segmentProgress;
            } else {
               this.karts[i].lostProgress += this.karts[i].savedSegmentProgress;
            }

            if(this.karts[i].lostProgress > 12800) {
               this.karts[i].reversing = true;
            }
         } else {
            this.karts[i].reversing = false;
            this.karts[i].lostProgress = 0;
         }
      }

   }

   private void addSpinPatch() {
      if(this.spinPatches < 3) {
         ++this.spinPatches;
      }

   }

   private void dropSpinPatches() {
      // When the cooldown runs out, cell 11 is set in chaserOne's grid cell, spending one of at
      // most 3 charges.
      if(this.spinPatchCooldown <= 0 && this.spinPatches > 0) {
         int column = this.chaserOne.posX / 12;
         int row = this.chaserOne.posY / 12;
         this.grid.setCell(column, row, 11);
         this.spinPatchCooldown = GameUtil.randomInRange(75, 200);
         --this.spinPatches;
      } else {
         --this.spinPatchCooldown;
      }

   }

   private void updateProgress() {
      for(int i = 0; i < this.karts.length; ++i) {
         if(this.kartOffTrack[i] || this.frameCount % 2 == 0) {
            int segment = this.karts[i].segment;
            // Neighbours wrap around the loop: segment 0's previous is the last segment, and the
            // last segment's next is 0.
            int previous = segment > 0?segment - 1:this.trackPoints.length - 1;
            int next = segment + 1 < this.trackPoints.length?segment + 1:0;
            int currentDistance = this.trackDistance(this.karts[i], segment);
            int previousDistance = this.trackDistance(this.karts[i], previous);
            int nextDistance = this.trackDistance(this.karts[i], next);
            int distance;
            // Ties keep the current segment, and moving on needs a strictly shorter distance than
            // both the others. Forward steps call advancePoint and backward steps call
            // retreatPoint. segmentProgress holds the projection along the chosen segment.
            if(currentDistance <= previousDistance && currentDistance <= nextDistance) {
               distance = currentDistance;
               this.karts[i].segmentProgress = GameUtil.fixedDot(GameUtil.fixedSubtract(this.karts[i].headPosition, this.trackPoints[segment]), this.segDirections[segment]);
            } else if(nextDistance < currentDistance && nextDistance < previousDistance) {
               distance = nextDistance;
               this.karts[i].segment = next;
               this.karts[i].segmentProgress = GameUtil.fixedDot(GameUtil.fixedSubtract(this.karts[i].headPosition, this.trackPoints[next]), this.segDirections[next]);
               this.karts[i].advancePoint();
            } else {
               distance = previousDistance;
               this.karts[i].segment = previous;
               this.karts[i].segmentProgress = GameUtil.fixedDot(GameUtil.fixedSubtract(this.karts[i].headPosition, this.trackPoints[previous]), this.segDirections[previous]);
               this.karts[i].retreatPoint();
            }

            // distances are squared fixed-point values
            if(distance > 589824) {
               this.offTrackPending = true;
               // Once off the track, a kart is checked every frame. kartOffTrack is reset only when
               // startLevel allocates a new array.
               this.kartOffTrack[i] = true;
               this.karts[i].topSpeed = 3;
               if(distance > 2985984) {
                  // too far off the track: put the kart back onto it, facing along the segment
                  long position = GameUtil.fixedScale(this.segDirections[this.karts[i].segment], this.karts[i].segmentProgress);
                  position = GameUtil.fixedAdd(position, this.trackPoints[this.karts[i].segment]);
                  this.karts[i].headPosition = position;
                  this.karts[i].speed = 0;
                  long best = -1L;
                  int bestHeading = 0;
                  long direction = this.segDirections[this.karts[i].segment];

                  for(int heading = 0; heading < Snake.angleSteps.length; ++heading) {
                     long score = GameUtil.fixedDot(direction, Snake.angleSteps[heading]);
                     if(score >= best) {
                        best = score;
                        bestHeading = heading;
                     }
                  }

                  this.karts[i].heading = bestHeading;
                  this.karts[i].makeInvulnerable();
                  this.karts[i].aimSegment = this.karts[i].segment;
               } else if(distance > 1327104) {
                  this.karts[i].blink = !this.karts[i].blink;
               } else {
                  this.karts[i].blink = false;
               }
            } else {
               this.karts[i].topSpeed = 13;
               if(!this.karts[i].invulnerable) {
                  this.karts[i].blink = false;
               }
            }
         }
      }

   }

   private void updateRanks() {
      boolean playerPassed = false;

      // Karts ranked ahead of the one with id 0 lose 2 from topSpeed per call, and those
      // behind gain 1. Karts at topSpeed 3, which is set while off the track, are left alone.
      for(int i = 0; i < this.kartsByRank.length; ++i) {
         if(this.kartsByRank[i].id == 0) {
            playerPassed = true;
         } else if(this.kartsByRank[i].topSpeed != 3) {
            if(playerPassed) {
               ++this.kartsByRank[i].topSpeed;
            } else {
               this.kartsByRank[i].topSpeed -= 2;
            }
         }
      }

   }

   private int trackDistance(Snake snake, int segment) {
      int projection = GameUtil.fixedDot(GameUtil.fixedSubtract(snake.headPosition, this.trackPoints[segment]), this.segDirections[segment]);
      long nearest;
      // The projection is clamped to the segment. Before its start the start point is used, and
      // past its end the next point, which wraps to 0 after the last.
      if(projection < 0) {
         nearest = this.trackPoints[segment];
      } else if(projection > this.segLengths[segment]) {
         int next = segment + 1 < this.trackPoints.length?segment + 1:0;
         nearest = this.trackPoints[next];
      } else {
         nearest = GameUtil.fixedAdd(GameUtil.fixedScale(this.segDirections[segment], projection), this.trackPoints[segment]);
      }

      long offset = GameUtil.fixedSubtract(snake.headPosition, nearest);
      return GameUtil.fixedNormSquared(offset);
   }

   private void sortAndFinish() {
      // This sorts in place, descending by pointsPassed with larger segmentProgress breaking ties,
      // so index 0 is the leader.
      for(int i = 0; i < this.kartsByRank.length; ++i) {
         for(int j = i + 1; j < this.kartsByRank.length; ++j) {
            if(this.kartsByRank[j].pointsPassed > this.kartsByRank[i].pointsPassed || this.kartsByRank[j].pointsPassed == this.kartsByRank[i].pointsPassed && this.kartsByRank[j].segmentProgress > this.kartsByRank[i].segmentProgress) {
               Snake swap = this.kartsByRank[i];
               this.kartsByRank[i] = this.kartsByRank[j];
               this.kartsByRank[j] = swap;
            }
         }
      }

      for(int i = 0; i < this.karts.length; ++i) {
         // With 40 track points, pointsPassed 85 gives lap 3 (85 / 40 + 1). Lap 4 means three laps
         // are done.
         int lap = this.karts[i].pointsPassed / this.trackPoints.length + 1;
         // A kart past lap 3 takes the first free finishOrder slot, with the current frame as
         // its time. finish() runs even when all slots are taken.
         if(!this.karts[i].isFinished() && lap > 3) {
            int slot;
            for(slot = 0; slot < this.finishOrder.length && this.finishOrder[slot] != -1; ++slot) {
               ;
            }

            if(slot < this.finishOrder.length && this.finishOrder[slot] == -1) {
               this.finishOrder[slot] = this.karts[i].id;
               this.finishTimes[slot] = this.frameCount;
            }

            this.karts[i].finish();
         } else if(lap <= 3 && lap > this.karts[i].lap) {
            this.karts[i].lap = lap;
         }
      }

   }

   private void checkFinish() {
      if(this.playerKart.isFinished()) {
         // The cue plays once, and only when id 0 holds first place.
         if(this.finishOrder[0] == 0 && !this.firstFinishCued) {
            MIDletController.getMusicPlayer().play(0);
            this.firstFinishCued = true;
         }

         // Once the player's kart's speed reaches 0, each unfilled place takes the kart at the same
         // index in kartsByRank. Its time is estimated from the remaining segment lengths in
         // cells divided by 13, so 1300 cells adds 100 frames.
         if(this.playerKart.speed == 0) {
            for(int i = 0; i < this.finishOrder.length; ++i) {
               if(this.finishOrder[i] == -1) {
                  int segment = this.kartsByRank[i].segment;
                  int remaining = 0;

                  for(; segment < this.segLengths.length; ++segment) {
                     remaining += this.segLengths[segment];
                  }

                  this.finishOrder[i] = this.kartsByRank[i].id;
                  this.finishTimes[i] = this.frameCount + GameUtil.fromFixed(remaining) / 13;
               }
            }

            this.finished = true;
         }
      } else if(this.chaserOne.isFinished() && this.chaserTwo.isFinished() && this.chaserThree.isFinished()) {
         this.othersFinished = true;
      }

   }

   private void steerKarts() {
      for(int i = 0; i < this.karts.length; ++i) {
         // In mode 1 the player's kart is not steered here, while in mode 4 it is.
         if(this.mode != 1 || this.karts[i] != this.playerKart) {
            long pull = this.trackPull(this.karts[i], i);
            // A nonzero pull pushes the kart back toward the track and along its segment.
            // Otherwise reversing karts steer toward the next point, and every kart gets
            // collisionForce.
            if(pull != 0L) {
               this.karts[i].addSteering(pull);
               this.karts[i].addSteering(this.segDirections[this.karts[i].segment]);
            } else {
               if(this.karts[i].reversing) {
                  int next = this.karts[i].segment + 1 < this.trackPoints.length?this.karts[i].segment + 1:0;
                  this.karts[i].addSteering(this.steerToward(this.karts[i], this.trackPoints[next]));
               }

               this.karts[i].addSteering(this.collisionForce(this.karts[i]));
            }
         }
      }

   }

   public final void resolveCollisions() {
      // Each pair is visited once, with the lower index calling bump on the higher.
      for(int i = 0; i < this.karts.length - 1; ++i) {
         for(int j = i + 1; j < this.karts.length; ++j) {
            this.karts[i].bump(this.karts[j]);
         }
      }

   }

   public final void checkGridCells() {
      for(int i = 0; i < this.karts.length; ++i) {
         int left = this.karts[i].posX - 10 + GameUtil.fromFixed(GameUtil.highInt(this.karts[i].velocity));
         int right = this.karts[i].posX + 10 + GameUtil.fromFixed(GameUtil.highInt(this.karts[i].velocity));
         int top = this.karts[i].posY - 10 + GameUtil.fromFixed(GameUtil.lowInt(this.karts[i].velocity));
         int bottom = this.karts[i].posY + 10 + GameUtil.fromFixed(GameUtil.lowInt(this.karts[i].velocity));
         int firstColumn = (left - left % 12) / 12;
         if(firstColumn < 0) {
            firstColumn = 0;
         }

         int lastColumn = right / 12;
         if(lastColumn >= this.grid.getColumns()) {
            lastColumn = this.grid.getColumns() - 1;
         }

         int firstRow = (top - top % 12) / 12;
         if(firstRow < 0) {
            firstRow = 0;
         }

         int lastRow = bottom / 12;
         if(lastRow >= this.grid.getRows()) {
            lastRow = this.grid.getRows() - 1;
         }

         // cell 10 pulls the kart to its centre, cell 11 is a spin patch
         for(int column = firstColumn; column <= lastColumn; ++column) {
            for(int row = firstRow; row <= lastRow; ++row) {
               if(this.grid.getCell(column, row) == 10) {
                  long force = GameUtil.makeLong(GameUtil.toFixed(column * 12 + 6), GameUtil.toFixed(row * 12 + 6));
                  this.karts[i].hitBumper(force);
               } else if(this.grid.getCell(column, row) == 11 && this.karts[i].id != this.chaserOne.id && this.overlapsView(this.karts[i])) {
                  this.karts[i].startSpin();
                  this.grid.setCell(column, row, 0);
                  this.addSpinPatch();
               }
            }
         }
      }

   }

   private boolean overlapsView(Snake snake) {
      // This uses the fixed 132x176 screen, not viewWidth and viewHeight.
      return GameUtil.rectsOverlap(snake.bounds.x, snake.bounds.y, snake.bounds.width, snake.bounds.height, this.viewX, this.viewY, 132, 176);
   }

   public final long trackPull(Snake snake, int index) {
      long pull = 0L;
      long velocity = snake.lookAhead();
      long nearest = this.nearestAhead(velocity, snake);
      long offset = GameUtil.fixedSubtract(velocity, nearest);
      // No pull is returned while the nearest track point lies within 24 fixed-point units of the
      // lookAhead value.
      if(GameUtil.fixedLength(offset) > GameUtil.toFixed(24)) {
         pull = this.steerToward(snake, nearest);
      }

      return pull;
   }

   public final long collisionForce(Snake snake) {
      long force = 0L;

      for(int i = 0; i < this.karts.length; ++i) {
         if(snake.id != this.karts[i].id && !this.karts[i].invulnerable) {
            force = GameUtil.fixedAdd(force, snake.avoidance(this.karts[i]));
         }
      }

      return force;
   }

   private long steerToward(Snake snake, long target) {
      // This is the offset from head to target, less the current velocity.
      long heading = GameUtil.fixedSubtract(target, snake.headPosition);
      heading = GameUtil.fixedSubtract(heading, snake.velocity);
      return heading;
   }

   public final long nearestAhead(long position, Snake snake) {
      // nearestAhead keeps its own segment in aimSegment, separate from segment. It only moves it
      // forward, one segment per call.
      int segment = snake.aimSegment;
      int projection = GameUtil.fixedDot(GameUtil.fixedSubtract(position, this.trackPoints[segment]), this.segDirections[segment]);
      long nearest;
      if(projection < 0) {
         nearest = this.trackPoints[segment];
      } else if(projection > this.segLengths[segment]) {
         int next = segment + 1 < this.trackPoints.length?segment + 1:0;
         nearest = this.trackPoints[next];
         snake.aimSegment = next;
      } else {
         nearest = GameUtil.fixedAdd(GameUtil.fixedScale(this.segDirections[segment], projection), this.trackPoints[segment]);
      }

      return nearest;
   }

   public final void paint(Graphics g) {
      if(this.mode != 4) {
         // Outside mode 4 the top 19 rows belong to the HUD and are clipped from the world.
         g.setClip(0, 19, 132, 157);
      }

      // World drawing is offset by view minus anchor and restored after the karts. Later layers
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

      if(this.levelIndex != GameUtil.demoLevel) {
         this.grid.paint(g);
      }

      this.playerKart.drawKart(g);
      this.chaserOne.drawKart(g);
      this.chaserTwo.drawKart(g);
      this.chaserThree.drawKart(g);
      g.translate(this.viewX - this.anchorX, this.viewY - this.anchorY);
      g.setClip(0, 0, 132, 176);
      if(this.mode == 0) {
         int left = 66 - 1 * this.badgeMain.getWidth();
         int right = left + 3 * this.badgeMain.getWidth();
         GameUtil.drawClippedRegion(g, this.badgeMain, 0, 0, this.badgeMain.getWidth() / 2, this.badgeMain.getHeight(), Sprite.TRANS_NONE, left, 58, Graphics.BOTTOM | Graphics.HCENTER);
         GameUtil.drawClippedRegion(g, this.badgeMain, 0, 0, this.badgeMain.getWidth() / 2, this.badgeMain.getHeight(), Sprite.TRANS_MIRROR, right, 58, Graphics.BOTTOM | Graphics.HCENTER);

         for(int slot = 5; slot >= 1; --slot) {
            GameUtil.drawClippedRegion(g, this.badgeSlots[slot - 1], this.badgeMain.getWidth() / 2, 0, this.badgeMain.getWidth() / 2, this.badgeMain.getHeight(), Sprite.TRANS_NONE, right - slot * this.badgeMain.getWidth() / 2, 58, Graphics.BOTTOM | Graphics.HCENTER);
         }
      }

      if(this.mode != 4) {
         g.setFont(GameUtil.defaultFont);
         if(this.needsRedraw) {
            this.hudBackground.draw(g);
         }

         int rank = 0;
         if(!this.playerKart.isFinished()) {
            // Rank is the position of id 0 in the live ranking, or in finishOrder once the player's
            // kart is finished. The search stops at 4, or at 3 in finishOrder when the player's
            // kart has no place in it.
            while(rank < 4 && this.kartsByRank[rank].id != 0) {
               ++rank;
            }
         } else {
            while(rank < 3 && this.finishOrder[rank] != 0) {
               ++rank;
            }
         }

         g.setColor(4967166);
         // The rank box and lap text repaint only when their values change or on a full redraw, so
         // the backing colour is filled first to erase the old value. While the player's kart is
         // finished the rank box repaints every frame and blinks on blinkTick parity.
         if(this.lastRank != rank || this.needsRedraw) {
            int frameX = rank * (this.rankStrip.getWidth() / 4);
            g.fillRect(123, 3, this.rankStrip.getWidth() / 4, this.rankStrip.getHeight());
            if(this.blinkTick % 2 == 0) {
               GameUtil.drawClippedRegion(g, this.rankStrip, frameX, 0, this.rankStrip.getWidth() / 4, this.rankStrip.getHeight(), Sprite.TRANS_NONE, 123, 3, Graphics.TOP | Graphics.LEFT);
            }

            this.lastRank = rank;
         }

         if(this.playerKart.isFinished()) {
            int frameX = rank * (this.rankStrip.getWidth() / 4);
            g.fillRect(123, 3, this.rankStrip.getWidth() / 4, this.rankStrip.getHeight());
            if(this.blinkTick % 2 == 0) {
               GameUtil.drawClippedRegion(g, this.rankStrip, frameX, 0, this.rankStrip.getWidth() / 4, this.rankStrip.getHeight(), Sprite.TRANS_NONE, 123, 3, Graphics.TOP | Graphics.LEFT);
            }
         }

         String time = new StringBuffer().append(this.minutes < 10?"0":"").append(this.minutes).append("' ").append(this.seconds < 10?"0":"").append(this.seconds).append("\"").toString();
         g.fillRect(19, 5, 33, ScreenBase.getLineHeight(1));
         ScreenBase.drawText(1, time, 19, 5, Graphics.TOP | Graphics.LEFT, g);
         String laps = new StringBuffer().append(this.playerKart.lap).append("/").append(3).toString();
         if(this.lastLapCount != this.playerKart.lap || this.needsRedraw) {
            int width = 0;

            for(int i = 0; i < laps.length(); ++i) {
               width += ScreenBase.getGlyphWidth(1, laps.charAt(i));
            }

            g.fillRect(72, 5, width, ScreenBase.getLineHeight(1));
            ScreenBase.drawText(1, laps, 72, 5, Graphics.TOP | Graphics.LEFT, g);
            this.lastLapCount = this.playerKart.lap;
         }

         if(this.playerKart.reversing) {
            this.reverseBanner.draw(g);
         }

         g.drawImage(GameUtil.loadImage(5011), 129, 173, Graphics.BOTTOM | Graphics.RIGHT);
         if(this.othersFinished) {
            g.setColor(4967166);
            String message = GameUtil.languageStrings[34];
            int textWidth = ScreenBase.measureText(1, message);
            int spaceWidth = ScreenBase.getSpaceWidth(1);
            g.fillRoundRect(66 - textWidth / 2 - 2 * spaceWidth, 82, textWidth + 4 * spaceWidth, 12, 10, 8);
            ScreenBase.drawText(1, message, 66, 88, Graphics.VCENTER | Graphics.HCENTER, g);
         }

         // startLevel and resume set needsRedraw, so the full HUD is painted once after each.
         if(this.needsRedraw) {
            this.needsRedraw = false;
         }
      }

   }
}
