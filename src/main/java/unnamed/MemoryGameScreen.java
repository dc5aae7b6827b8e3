package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Eight levels, indexed 0 to 7, and selection wraps around. A level can be entered only while
 * GameUtil.isLevelLocked returns false for it. Finishing first clears that flag on later levels.
 */
public final class MemoryGameScreen extends ScreenBase {
    // Mode 0: level selection
    // Mode 1: gameplay
    // Mode 2: scoreboard/results
    private RaceScreen race;
    private ResourceSprite background;
    private ResourceSprite frame;
    private ResourceSprite foreground;
    public int selectedIndex;
    private Image pieceSheet;
    private int[] finishOrder;
    private int[] finishTimes;
    private ResourceSprite resultSprite;
    private int frameTick;
    private boolean blinkOn;
    private int blinkCount;
    private int animStep;
    private int textTick;   // counter for toggling text display
    private boolean showDetail; // toggle between detailed and simple messages
    private boolean hasNewRecord;
    private boolean playerPlaced;
    private boolean bonusUnlocked;
    private String scoreText;
    private String messageText;
    private Image labelSheet;
    private Image kartIcons;
    private Image lockImage;
    private Image iconImage;
    private Image buttonSheet;
    private AnimatedSprite[] confetti;

    /**
     * Entry point when switching into this screen. loading is set first so that tick and paint
     * skip frames while assets load. It stays set only when a worker was started, and that
     * worker's run() clears it once loading is done.
     */
    public final void enter(int newMode, int param) {
        loading = true;
        mode = newMode;
        loadFont(1, false);
        loadFont(0, false);
        background = new ResourceSprite("screens.bvg", 3);

        switch (mode) {
            case 0:
                frame = new ResourceSprite("screens.bvg", 1);
                foreground = new ResourceSprite("screens.bvg", 2);
                pieceSheet = GameUtil.loadImage(5015);
                textTick = 0;
                buttonSheet = GameUtil.loadImage(5003);
                lockImage = GameUtil.loadImage(5014);
                break;
            case 1:
                // Parameter 3 discards any current race and starts over. Otherwise an existing
                // race is resumed from the pause overlay that onPause opened.
                if (param == 3) {
                    restartGame();
                    break;
                }

                if (race == null) {
                    startGame();
                } else {
                    race.resume();
                    MIDletController.getInstance().canvas.hideOverlay();
                }
                break;
            case 2:
                start();
                break;
        }

        // If no worker was started, nothing else would clear loading and the screen would stay
        // frozen.
        if (!started) {
            loading = false;
        }
    }

    /**
     * Worker body. Mode 1 loads the selected level. Mode 2 waits three seconds, then loads the
     * results art.
     */
    public final void run() {
        if (mode == 1) {
            race.startLevel(selectedIndex);
            loading = false;
        } else if (mode == 2) {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            resultSprite = new ResourceSprite("screens.bvg", 5);
            frameTick = 0;
            blinkOn = true;
            blinkCount = 0;
            animStep = 0;
            labelSheet = GameUtil.loadImage(5008);
            kartIcons = GameUtil.loadImage(5016);
            if (hasNewRecord) {
                // With a new record, 40 confetti start above the screen, with x from 1 to 131 and
                // y from -175 to -1. They fall into view as tick moves each one down by its speed.
                int[] confettiIds = {7, 8, 6, 9};
                int count = 40;
                confetti = new AnimatedSprite[count];
                for (int i = 0; i < count; i++) {
                    confetti[i] = GameUtil.createSprite(confettiIds[GameUtil.randomInRange(0, confettiIds.length)]);
                    confetti[i].setFrame(GameUtil.randomInRange(0, confetti[i].frames));
                    int x = GameUtil.randomInRange(1, 132);
                    int y = GameUtil.randomInRange(1, 176) - 176;
                    confetti[i].setPosition(x, y);
                }
            }
            loading = false;
        }
    }

    /**
     * Called by MainCanvas when it leaves this screen for another screen or mode. It drops the
     * references each mode holds so the images can be collected. Mode 2 also resets the game and
     * saves.
     */
    public final void leave(int nextScreen) {
        if (mode == 0) {
            background = null;
            frame = null;
            foreground = null;
            pieceSheet = null;
        } else if (mode == 1) {
            race.release();
            race = null;
        } else if (mode == 2) {
            GameUtil.clearImageCache();
            finishOrder = null;
            resultSprite = null;
            scoreText = null;
            messageText = null;
            labelSheet = null;
            kartIcons = null;
            pieceSheet = null;
            lockImage = null;
            iconImage = null;
            buttonSheet = null;
            confetti = null;
            background = null;
            GameUtil.saveRecords();
        }
    }

    public final void tick() {
        if (loading) return;

        int key = MIDletController.getInstance().canvas.getKeyState(false);

        if (mode == 0) {
            // 0x1000 is the bit MainCanvas sets for key code -4.
            if ((key & 0x1000) != 0) {
                MIDletController.getInstance().canvas.queueScreen(
                        0,
                        3,
                        -1);
            } else if ((key & 0x4100) != 0) {
                // 0x4100 means key code -1 (0x4000) or game action FIRE (1 << 8). A level whose
                // flag is still set shows the badge and cannot be started.
                if (!GameUtil.isLevelLocked(selectedIndex)) {
                    MIDletController.getInstance().canvas.scheduleScreen(1,
                            1,
                            2,
                            true,
                            true);
                }
            } else if ((key & 4) != 0) {
                // Bits 4 and 0x20 are game actions LEFT (1 << 2) and RIGHT (1 << 5). Selection
                // wraps, so LEFT on 0 gives 7 and RIGHT on 7 gives 0.
                if (selectedIndex > 0) selectedIndex--;
                else selectedIndex = 7;
            } else if ((key & 0x20) != 0) {
                if (selectedIndex < 7) selectedIndex++;
                else selectedIndex = 0;
            }

            // Cycles 0, 1, 2.
            frameTick = frameTick > 1 ? 0 : frameTick + 1;
        } else if (mode == 1) {
            // The level is over: the result is collected once here, then the screen switches to
            // the results mode.
            if (race.finished) {
                bonusUnlocked = false;
                finishOrder = race.finishOrder;
                finishTimes = race.finishTimes;
                int overallTime = -1;
                int score = 0;
                int level = 0;
                int trackLength = 0;
                int rank = -1;
                hasNewRecord = false;
                playerPlaced = false;
                showDetail = true;

                for (int i = 0; i < finishOrder.length; i++) {
                    // The entry equal to 0 is the one that gets scored. Its rank is its position
                    // plus one, and its stored time is divided by 10. If no entry is 0,
                    // overallTime stays -1, nothing is scored, and the results show the no-place
                    // message.
                    if (finishOrder[i] == 0) {
                        overallTime = finishTimes[i] / 10;
                        rank = i + 1;
                        trackLength = race.totalLength;
                        playerPlaced = true;
                        level = race.levelIndex;
                    }
                }

                if (overallTime != -1) {
                    // Only a score above the stored best is saved, together with its time and
                    // rank.
                    score = GameUtil.computeScore(trackLength, rank, overallTime);
                    scoreText = " " + score;
                    if (score > GameUtil.getSlotScore(level)) {
                        hasNewRecord = true;
                        GameUtil.setSlot(level, overallTime, score, rank);
                    }

                    // rank and level are narrowed to byte. Both fit, since levels run from 0 to
                    // 7.
                    ServerConnection.score = score;
                    ServerConnection.rank = (byte) rank;
                    ServerConnection.level = (byte) level;

                    // First place on all of levels 0 to 2 clears the flag on level 3. From level 3
                    // on, first place clears the flag on the next level, up to level 7.
                    if (level <= 2) {
                        boolean finishedFirst = true;
                        int index = 0;
                        while (index <= 2) {
                            if (GameUtil.getSlotRank(index) != 1) {
                                finishedFirst = false;
                                // Setting index to 2 makes the increment below end the loop.
                                index = 2;
                            }
                            index++;
                        }
                        if (GameUtil.isLevelLocked(3) && finishedFirst) {
                            GameUtil.setLevelLocked(3, false);
                        }
                    } else {
                        int next = level + 1;
                        if (GameUtil.getSlotRank(level) == 1 &&
                                next < 8 &&
                                GameUtil.isLevelLocked(next)) {
                            GameUtil.setLevelLocked(next, false);
                        }
                    }

                    // First place on level 7 opens the bonus, only once. bonusUnlocked then sends the
                    // results exit to screen 0, mode 2, parameter 5.
                    if (GameUtil.getSlotRank(level) == 1 && level == 7 && !GameUtil.isBonusOpen()) {
                        GameUtil.setBonusOpen(true);
                        bonusUnlocked = true;
                    }
                }

                MIDletController.getInstance().canvas.scheduleScreen(
                        1,
                        2, // results
                        -1,
                        true,
                        true
                );
            } else {
                // This key opens the pause overlay, except while the race's mode is 2.
                if ((key & 0x1000) != 0 && mode == 1) {
                    if (race.mode != 2) {
                        onPause();
                    }
                }
                // The race reads held keys, not just the ones pressed this tick.
                race.update(MIDletController.getInstance().canvas.getKeyState(true));
            }
        } else if (mode == 2) {
            if ((key & 0x1000) != 0) {
                // Stays true only when no entry is 0, which selects overlay 8 instead of 7.
                boolean playerUnplaced = true;
                for (int i = 0; i < finishOrder.length; i++) {
                    if (finishOrder[i] == 0) {
                        playerUnplaced = false;
                    }
                }

                if (bonusUnlocked) {
                    MIDletController.getInstance().canvas.scheduleScreen(
                            0,
                            2,
                            5,
                            true,
                            true
                    );
                } else if (!playerUnplaced) {
                    MIDletController.getInstance().canvas.showOverlay(7);
                } else {
                    MIDletController.getInstance().canvas.showOverlay(8);
                }
            }

            frameTick = frameTick > 1 ? 0 : frameTick + 1;
            // animStep cycles 0 to 6, so with a new record the message flips once every 7 ticks.
            animStep = animStep > 5 ? 0 : animStep + 1;
            if (animStep == 5 && hasNewRecord) {
                showDetail = !showDetail;
            }
            // Eight toggles starting from true leave blinkOn true, so a blinking entry ends up
            // visible.
            if (blinkCount <= 7) {
                blinkOn = !blinkOn;
                blinkCount++;
            }

            if (hasNewRecord) {
                for (int i = 0; i < confetti.length; i++) {
                    // Horizontal jitter of -2 to +2 pixels per tick.
                    int offset = GameUtil.randomInRange(1, 6) - 3;
                    confetti[i].moveBy(offset, confetti[i].speed);
                    confetti[i].nextFrame();
                }
            }
        }
    }

    public final void render(Graphics graphics) {
        if (loading) {
            return;
        }

        if (mode == 0) {
            // Drawing the level selection screen
            background.draw(graphics);
            frame.draw(graphics);

            drawText(0,
                    GameUtil.languageStrings[21],
                    98 - 32,
                    8,
                    Graphics.TOP | Graphics.HCENTER,
                    graphics);

            int itemIndex = 0;
            for (int i = 0; i < 2; i++) {
                // pieceSheet holds 12 equal cells side by side. The loop draws
                // layout[selectedIndex][0..3] as a 2x2 block, with itemIndex running 0, 2, 1, 3.
                // With cell width w, pass 0 draws item 0 at x 66 and item 2 at 66+w. Pass 1 draws
                // item 1 at 66+w and item 3 at 66. So the top row reads 0, 1 and the bottom row
                // reads 3, 2.
                int spriteIndex = GameUtil.levelLayouts[selectedIndex][itemIndex];
                int x = 66;
                int cellWidth = pieceSheet.getWidth() / 12;
                // Draw part of the sprite sheet at a given x position
                GameUtil.drawClippedRegion(graphics,
                        pieceSheet,
                        cellWidth * spriteIndex,
                        0,
                        cellWidth,
                        pieceSheet.getHeight(),
                        Sprite.TRANS_NONE,
                        x + (cellWidth * i),
                        47,
                        Graphics.TOP | Graphics.RIGHT);

                // second row, columns in reverse order
                x = 66;
                itemIndex += 2;
                spriteIndex = GameUtil.levelLayouts[selectedIndex][itemIndex];
                x += (cellWidth * -1 * (i - 1));
                int lowerY = 47 + pieceSheet.getHeight();

                GameUtil.drawClippedRegion(graphics,
                        pieceSheet,
                        cellWidth * spriteIndex,
                        0,
                        cellWidth,
                        pieceSheet.getHeight(),
                        Sprite.TRANS_NONE,
                        x,
                        lowerY,
                        Graphics.TOP | Graphics.RIGHT);
                itemIndex -= 1;
            }

            if (GameUtil.isLevelLocked(selectedIndex)) {
                graphics.drawImage(
                        lockImage,
                        66 - (lockImage.getWidth() / 2),
                        41,
                        Graphics.TOP | Graphics.LEFT);
            }

            foreground.draw(graphics);

            // display level conditions
            if (GameUtil.isLevelLocked(selectedIndex)) {
                drawText(
                        0,
                        GameUtil.languageStrings[27],
                        98 - 32,
                        84 + 8,
                        Graphics.TOP | Graphics.HCENTER,
                        graphics);
            } else {
                int num = selectedIndex + 1;
                drawText(
                        0,
                        GameUtil.languageStrings[30] + " " + num ,
                        98 - 32,
                        84 + 8,
                        Graphics.TOP | Graphics.HCENTER,
                        graphics);
            }

            // display rank icon
            if (GameUtil.getSlotRank(selectedIndex) == 1) {
                iconImage = GameUtil.loadImage(5000);
            }
            else if (GameUtil.getSlotRank(selectedIndex) == 2) {
                iconImage = GameUtil.loadImage(6008);
            }
            else if (GameUtil.getSlotRank(selectedIndex) == 3) {
                iconImage = GameUtil.loadImage(6009);
            } else {
                // Any rank value other than 1, 2 or 3 uses this icon.
                iconImage = GameUtil.loadImage(6010);
            }

            drawText(
                    1,
                    GameUtil.formatLapTime(GameUtil.getSlotTime(selectedIndex)),
                    51,
                    84 + 25,
                    Graphics.TOP | Graphics.LEFT,
                    graphics);
            graphics.drawImage(iconImage, 32, 84 + 29, Graphics.TOP | Graphics.LEFT);

            // A best score of 0 counts as none and shows languageStrings[29]. Otherwise the display
            // alternates: textTick 0 to 12 shows the score, 13 to 21 shows languageStrings[28], and
            // 22 resets the cycle, giving 23 frames in all.
            String hiScore = "" + GameUtil.getSlotScore(selectedIndex);
            if (!hiScore.equals("0")) {
                if (textTick <= 12) {
                    drawText(
                            1,
                            hiScore,
                            51,
                            84 + 35,
                            Graphics.TOP | Graphics.LEFT,
                            graphics);
                    textTick++;
                } else if (textTick > 12 && textTick < 22) {
                    textTick++;
                    drawText(
                            1,
                            GameUtil.languageStrings[28],
                            51,
                            84 + 35,
                            Graphics.TOP | Graphics.LEFT,
                            graphics);
                } else {
                    textTick = 0;
                    drawText(
                            1,
                            hiScore,
                            51,
                            84 + 35,
                            Graphics.TOP | Graphics.LEFT,
                            graphics);
                }

            } else {
                drawText(
                        1,
                        GameUtil.languageStrings[29],
                        51,
                        84 + 35,
                        Graphics.TOP | Graphics.LEFT,
                        graphics);
            }

            GameUtil.drawClippedRegion(graphics,
                    buttonSheet,
                    0,
                    0,
                    buttonSheet.getWidth(),
                    buttonSheet.getHeight(),
                    Sprite.TRANS_MIRROR,
                    66 - 40,
                    41 + 14,
                    Graphics.TOP | Graphics.LEFT);
            GameUtil.drawClippedRegion(graphics, buttonSheet, 0, 0, buttonSheet.getWidth(), buttonSheet.getHeight(), Sprite.TRANS_NONE, 66 + 24, 84 - 29, Graphics.TOP | Graphics.LEFT);
            GameUtil.drawLeftBanner(graphics, GameUtil.languageStrings[8]);
            GameUtil.drawRightBanner(graphics, GameUtil.languageStrings[10]);
        } else if (mode == 1) {
            if (race != null) race.paint(graphics);
        } else if (mode == 2) {
            clearBackground(graphics, 0xFFFFFF);
            int y = 0;
            background.draw(graphics);
            resultSprite.draw(graphics);
            String[] headline = {GameUtil.languageStrings[31]};

            drawLines(0,
                    headline,
                    98 - 32,
                    53 - 45,
                    0,
                    headline.length,
                    Graphics.TOP | Graphics.HCENTER,
                    graphics);

            // labelSheet holds 4 cells, and the first three label the three result rows.
            int cellWidth = labelSheet.getWidth() / 4;
            GameUtil.drawClippedRegion(graphics, labelSheet, 0, 0, cellWidth, labelSheet.getHeight(), Sprite.TRANS_NONE, 19 - 6, 41 + 0, Graphics.TOP | Graphics.LEFT);
            GameUtil.drawClippedRegion(graphics, labelSheet, cellWidth, 0, cellWidth, labelSheet.getHeight(), Sprite.TRANS_NONE, 19, 37 + 41, Graphics.TOP | Graphics.LEFT);
            GameUtil.drawClippedRegion(graphics, labelSheet, 2 * cellWidth, 0, cellWidth, labelSheet.getHeight(), Sprite.TRANS_NONE, 25, 115, Graphics.TOP | Graphics.LEFT);

            // entries with value 0 blink
            cellWidth = kartIcons.getWidth() / 4;
            // finishOrder and finishTimes must hold at least three entries, since the first three are
            // drawn. Each icon cell is picked by GameUtil.iconCell of its entry.
            if (finishOrder[0] != 0 ||
                    (finishOrder[0] == 0 && blinkOn)) {
                GameUtil.drawClippedRegion(graphics, kartIcons, cellWidth * GameUtil.iconCell(finishOrder[0]), 0, cellWidth, kartIcons.getHeight(), Sprite.TRANS_NONE, 42 - 6, 42 - 6, Graphics.TOP | Graphics.LEFT);
            }
            if (finishOrder[1] != 0 ||
                    (finishOrder[1] == 0 && blinkOn)) {
                GameUtil.drawClippedRegion(graphics, kartIcons, cellWidth * GameUtil.iconCell(finishOrder[1]), 0, cellWidth, kartIcons.getHeight(), Sprite.TRANS_NONE, 42, 79 - 6, Graphics.TOP | Graphics.LEFT);
            }
            if (finishOrder[2] != 0 ||
                    (finishOrder[2] == 0 && blinkOn)) {
                GameUtil.drawClippedRegion(graphics, kartIcons, cellWidth * GameUtil.iconCell(finishOrder[2]), 0, cellWidth, kartIcons.getHeight(), Sprite.TRANS_NONE, 42 + 6, 116 - 6, Graphics.TOP | Graphics.LEFT);
            }

            // draw each formatted time
            String[] timeText = {GameUtil.formatClockTime(finishTimes[0])};
            drawLines(
                    1,
                    timeText,
                    98 - 4,
                    53 + 7,
                    0,
                    1,
                    Graphics.BOTTOM | Graphics.LEFT,
                    graphics);
            // y stays 0, so it indexes the one-element array that is reused for each of the three
            // times.
            timeText[y] = GameUtil.formatClockTime(finishTimes[1]);
            drawLines(1, timeText, 98 - 4, 90 + 7, 0, 1, Graphics.BOTTOM | Graphics.LEFT, graphics);
            timeText[y] = GameUtil.formatClockTime(finishTimes[2]);
            drawLines(1, timeText, 98 - 4, 127 + 7, y, 1, Graphics.BOTTOM | Graphics.LEFT, graphics);

            if (playerPlaced) {
                // showDetail flips only when there is a new record. Otherwise the score message
                // stays on screen.
                if (!showDetail) {
                    messageText = GameUtil.languageStrings[33];
                    drawText(1, messageText, 98 - 32, 154, Graphics.TOP | Graphics.HCENTER, graphics);
                } else {
                    messageText = GameUtil.languageStrings[32] + scoreText;
                    drawText(1, messageText, 98 - 32, 154, Graphics.TOP | Graphics.HCENTER, graphics);
                }

                if (hasNewRecord) {
                    for (int i = 0; i < confetti.length; i++) {
                        // Confetti pieces start above the screen and are drawn only once they are inside
                        // 1..132 by 1..176.
                        if (confetti[i].x > 0 &&
                                confetti[i].x <= 132 &&
                                confetti[i].y > 0 &&
                                confetti[i].y <= 176) {
                            confetti[i].paint(graphics);
                        }
                    }
                }
            } else {
                drawText(1, GameUtil.languageStrings[34], 98 - 32, 154, Graphics.TOP | Graphics.HCENTER, graphics);
            }

            GameUtil.drawRightBanner(graphics, GameUtil.languageStrings[8]);
        }
    }

    /**
     * Starts a fresh run. The race's viewport leaves the top 19 pixels free and uses 132x157
     * below them. start() launches the worker, whose run() calls startLevel.
     */
    private void startGame() {
        GameUtil.clearImageCache();
        race = new RaceScreen();
        race.setViewport(0, 0 + 19, 132, 176 - 19);
        start();
        MIDletController.getInstance().canvas.hideOverlay();
    }

    private void restartGame() {
        // The old race is released and progress saved before a new race replaces it.
        if (race != null) {
            race.release();
            race = null;
            GameUtil.saveRecords();
        }
        startGame();
    }

    /**
     * Pauses the race and is called by MainCanvas.pauseScreen. During gameplay it also shows
     * overlay 6.
     */
    public final void onPause() {
        if (race != null) race.pause();

        if (mode == 1) {
            MIDletController.getInstance().canvas.showOverlay(6);
        }
    }

    public final void onResume() {
        if (race != null) race.resume();
    }
}
