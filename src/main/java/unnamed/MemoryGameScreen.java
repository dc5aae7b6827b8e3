package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Eight levels, indexed 0 to 7, and selection wraps around. A level can be entered only while
 * GameUtil.isUnlocked returns false for it. Finishing first clears that flag on later levels.
 */
public final class MemoryGameScreen extends ScreenBase {
    // Mode 0: level selection
    // Mode 1: gameplay
    // Mode 2: scoreboard/results
    private RaceScreen board;
    private ResourceSprite background;
    private ResourceSprite frame;
    private ResourceSprite foreground;
    public int selectedIndex;
    private Image symbolSheet;
    private int[] revealed;
    private int[] cardValues;
    private ResourceSprite resultSprite;
    private int frameTick;
    private boolean blinkOn;
    private int blinkCount;
    private int animStep;
    private int textTick;   // counter for toggling text display
    private boolean showDetail; // toggle between detailed and simple messages
    private boolean hasNewRecord;
    private boolean hasBoard;
    private boolean unlocked;
    private String scoreText;
    private String messageText;
    private Image labelSheet;
    private Image cardSheet;
    private Image badgeImage;
    private Image iconImage;
    private Image buttonSheet;
    private AnimatedSprite[] creatures;

    /**
     * Entry point when switching into this screen. loading is set first so that tick and paint
     * skip frames while assets load. It stays set only when a worker was started, and that
     * worker's run() clears it once loading is done.
     */
    public final void enter(int id, int param) {
        loading = true;
        mode = id;
        loadFont(1, false);
        loadFont(0, false);
        background = new ResourceSprite("screens.bvg", 3);

        switch (mode) {
            case 0:
                frame = new ResourceSprite("screens.bvg", 1);
                foreground = new ResourceSprite("screens.bvg", 2);
                symbolSheet = GameUtil.loadImage(5015);
                textTick = 0;
                buttonSheet = GameUtil.loadImage(5003);
                badgeImage = GameUtil.loadImage(5014);
                break;
            case 1:
                // Parameter 3 discards any current board and starts over. Otherwise an existing
                // board is resumed from the pause overlay that onPause opened.
                if (param == 3) {
                    restartGame();
                    break;
                }

                if (board == null) {
                    startGame();
                } else {
                    board.resume();
                    MIDletController.getInstance().gameScreen.hideOverlay();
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
            board.startLevel(selectedIndex);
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
            cardSheet = GameUtil.loadImage(5016);
            if (hasNewRecord) {
                // With a new record, 40 creatures start above the screen, with x from 1 to 131 and
                // y from -175 to -1. They fall into view as tick moves each one down by its speed.
                int[] creatureIds = {7, 8, 6, 9};
                int count = 40;
                creatures = new AnimatedSprite[count];
                for (int i = 0; i < count; i++) {
                    creatures[i] = GameUtil.createSprite(creatureIds[GameUtil.randomInRange(0, creatureIds.length)]);
                    creatures[i].setFrame(GameUtil.randomInRange(0, creatures[i].frames));
                    int x = GameUtil.randomInRange(1, 132);
                    int y = GameUtil.randomInRange(1, 176) - 176;
                    creatures[i].setPosition(x, y);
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
    public final void leave(int param) {
        if (mode == 0) {
            background = null;
            frame = null;
            foreground = null;
            symbolSheet = null;
        } else if (mode == 1) {
            board.release();
            board = null;
        } else if (mode == 2) {
            GameUtil.clearImageCache();
            revealed = null;
            resultSprite = null;
            scoreText = null;
            messageText = null;
            labelSheet = null;
            cardSheet = null;
            symbolSheet = null;
            badgeImage = null;
            iconImage = null;
            buttonSheet = null;
            creatures = null;
            background = null;
            GameUtil.saveRecords();
        }
    }

    public final void tick() {
        if (loading) return;

        int key = MIDletController.getInstance().gameScreen.getKeyState(false);

        if (mode == 0) {
            // 0x1000 is the bit MainCanvas sets for key code -4.
            if ((key & 0x1000) != 0) {
                MIDletController.getInstance().gameScreen.queueScreen(
                        0,
                        3,
                        -1);
            } else if ((key & 0x4100) != 0) {
                // 0x4100 means key code -1 (0x4000) or game action FIRE (1 << 8). A level whose
                // flag is still set shows the badge and cannot be started.
                if (!GameUtil.isLevelUnlocked(selectedIndex)) {
                    MIDletController.getInstance().gameScreen.scheduleScreen(1,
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
            if (board.finished) {
                unlocked = false;
                revealed = board.finishOrder;
                cardValues = board.finishTimes;
                int overallTime = -1;
                int score = 0;
                int levelIdx = 0;
                int steps = 0;
                int rank = -1;
                hasNewRecord = false;
                hasBoard = false;
                showDetail = true;

                for (int i = 0; i < revealed.length; i++) {
                    // The entry equal to 0 is the one that gets scored. Its rank is its position
                    // plus one, and its stored time is divided by 10. If no entry is 0,
                    // overallTime stays -1, nothing is scored, and the results show the no-board
                    // message.
                    if (revealed[i] == 0) {
                        overallTime = cardValues[i] / 10;
                        rank = i + 1;
                        steps = board.totalLength;
                        hasBoard = true;
                        levelIdx = board.levelIndex;
                    }
                }

                if (overallTime != -1) {
                    // Only a score above the stored best is saved, together with its time and
                    // rank.
                    score = GameUtil.computeScore(steps, rank, overallTime);
                    scoreText = " " + score;
                    if (score > GameUtil.getSlotScore(levelIdx)) {
                        hasNewRecord = true;
                        GameUtil.setSlot(levelIdx, overallTime, score, rank);
                    }

                    // rank and levelIdx are narrowed to byte. Both fit, since levels run from 0 to
                    // 7.
                    ServerConnection.requestId = score;
                    ServerConnection.sessionType = (byte) rank;
                    ServerConnection.clientType = (byte) levelIdx;

                    // First place on all of levels 0 to 2 clears the flag on level 3. From level 3
                    // on, first place clears the flag on the next level, up to level 7.
                    if (levelIdx <= 2) {
                        boolean finishedFirst = true;
                        int index = 0;
                        while (index <= 2) {
                            if (GameUtil.getSlotLaps(index) != 1) {
                                finishedFirst = false;
                                // Setting index to 2 makes the increment below end the loop.
                                index = 2;
                            }
                            index++;
                        }
                        index = 0;
                        if (GameUtil.isLevelUnlocked(3) && finishedFirst) {
                            GameUtil.setLevelUnlocked(3, false);
                        }
                    } else {
                        int next = levelIdx + 1;
                        if (GameUtil.getSlotLaps(levelIdx) == 1 &&
                                next < 8 &&
                                GameUtil.isLevelUnlocked(next)) {
                            GameUtil.setLevelUnlocked(next, false);
                        }
                    }

                    // First place on level 7 opens the bonus, only once. unlocked then sends the
                    // results exit to screen 0, mode 2, parameter 5.
                    if (GameUtil.getSlotLaps(levelIdx) == 1 && levelIdx == 7 && !GameUtil.isExtraOptionOn()) {
                        GameUtil.setExtraOptionOn(true);
                        unlocked = true;
                    }
                }

                MIDletController.getInstance().gameScreen.scheduleScreen(
                        1,
                        2, // results
                        -1,
                        true,
                        true
                );
            } else {
                // This key opens the pause overlay, except while the board's mode is 2.
                if ((key & 0x1000) != 0 && mode == 1) {
                    if (board.mode != 2) {
                        onPause();
                    }
                }
                // The board reads held keys, not just the ones pressed this tick.
                board.update(MIDletController.getInstance().gameScreen.getKeyState(true));
            }
        } else if (mode == 2) {
            if ((key & 0x1000) != 0) {
                // Stays true only when no entry is 0, which selects overlay 8 instead of 7.
                boolean outOfCards = true;
                for (int i = 0; i < revealed.length; i++) {
                    if (revealed[i] == 0) {
                        outOfCards = false;
                    }
                }

                if (unlocked) {
                    MIDletController.getInstance().gameScreen.scheduleScreen(
                            0,
                            2,
                            5,
                            true,
                            true
                    );
                } else if (!outOfCards) {
                    MIDletController.getInstance().gameScreen.showOverlay(7);
                } else {
                    MIDletController.getInstance().gameScreen.showOverlay(8);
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
                for (int i = 0; i < creatures.length; i++) {
                    // Horizontal jitter of -2 to +2 pixels per tick.
                    int offset = GameUtil.randomInRange(1, 6) - 3;
                    creatures[i].moveBy(offset, creatures[i].speed);
                    creatures[i].nextFrame();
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
                    17,
                    graphics);

            int rowOffset = 0;
            int itemIndex = 0;
            for (int i = 0; i < 2; i++) {
                // symbolSheet holds 12 equal cells side by side. The loop draws
                // layout[selectedIndex][0..3] as a 2x2 block, with itemIndex loading 0, 2, 1, 3.
                // With cell width w, pass 0 draws item 0 at x 66 and item 2 at 66+w. Pass 1 draws
                // item 1 at 66+w and item 3 at 66. So the top row reads 0, 1 and the bottom row
                // reads 3, 2.
                int spriteIndex = GameUtil.nodeLinks[selectedIndex][itemIndex];
                int sx0 = 66;
                int sw0 = symbolSheet.getWidth() / 12;
                // Draw part of the sprite sheet at a given x position
                GameUtil.drawClippedRegion(graphics,
                        symbolSheet,
                        sw0 * spriteIndex,
                        0,
                        symbolSheet.getWidth() / 12,
                        symbolSheet.getHeight(),
                        0,
                        sx0 + (symbolSheet.getWidth() / 12 * i),
                        47,
                        24);

                // second row, columns in reverse order
                sx0 = 66;
                sw0 = symbolSheet.getWidth() / 12;
                itemIndex += 2;
                spriteIndex = GameUtil.nodeLinks[selectedIndex][itemIndex];
                int w1 = symbolSheet.getWidth() / 12;
                sx0 += (w1 * -1 * (i - 1));
                int y1 = 47 + symbolSheet.getHeight();

                GameUtil.drawClippedRegion(graphics,
                        symbolSheet,
                        sw0 * spriteIndex,
                        0,
                        symbolSheet.getWidth() / 12,
                        symbolSheet.getHeight(),
                        0,
                        sx0,
                        y1,
                        24);
                itemIndex -= 1;
            }

            if (GameUtil.isLevelUnlocked(selectedIndex)) {
                graphics.drawImage(
                        badgeImage,
                        66 - (badgeImage.getWidth() / 2),
                        41,
                        20);
            }

            foreground.draw(graphics);

            // display level conditions
            if (GameUtil.isLevelUnlocked(selectedIndex)) {
                drawText(
                        0,
                        GameUtil.languageStrings[27],
                        98 - 32,
                        84 + 8,
                        17,
                        graphics);
            } else {
                int num = selectedIndex + 1;
                drawText(
                        0,
                        GameUtil.languageStrings[30] + " " + num ,
                        98 - 32,
                        84 + 8,
                        17,
                        graphics);
            }

            // display rank icon
            if (GameUtil.getSlotLaps(selectedIndex) == 1) {
                iconImage = GameUtil.loadImage(5000);
            }
            else if (GameUtil.getSlotLaps(selectedIndex) == 2) {
                iconImage = GameUtil.loadImage(6008);
            }
            else if (GameUtil.getSlotLaps(selectedIndex) == 3) {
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
                    20,
                    graphics);
            graphics.drawImage(iconImage, 32, 84 + 29, 20);

            // A best score of 0 counts as none and shows texts[29]. Otherwise the display
            // alternates: textTick 0 to 12 shows the score, 13 to 21 shows texts[28], and 22
            // resets the cycle, giving 23 frames in all.
            String hiScore = "" + GameUtil.getSlotScore(selectedIndex);
            if (!hiScore.equals("0")) {
                if (textTick <= 12) {
                    drawText(
                            1,
                            hiScore,
                            51,
                            84 + 35,
                            20,
                            graphics);
                    textTick++;
                } else if (textTick > 12 && textTick < 22) {
                    textTick++;
                    drawText(
                            1,
                            GameUtil.languageStrings[28],
                            51,
                            84 + 35,
                            20,
                            graphics);
                } else {
                    textTick = 0;
                    drawText(
                            1,
                            hiScore,
                            51,
                            84 + 35,
                            20,
                            graphics);
                }

            } else {
                drawText(
                        1,
                        GameUtil.languageStrings[29],
                        51,
                        84 + 35,
                        20,
                        graphics);
            }

            GameUtil.drawClippedRegion(graphics,
                    buttonSheet,
                    0,
                    0,
                    buttonSheet.getWidth(),
                    buttonSheet.getHeight(),
                    2,
                    66 - 40,
                    41 + 14,
                    20);
            GameUtil.drawClippedRegion(graphics, buttonSheet, 0, 0, buttonSheet.getWidth(), buttonSheet.getHeight(), 0, 66 + 24, 84 - 29, 20);
            GameUtil.drawLeftBanner(graphics, GameUtil.languageStrings[8]);
            GameUtil.drawRightBanner(graphics, GameUtil.languageStrings[10]);
        } else if (mode == 1) {
            if (board != null) board.paint(graphics);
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
                    17,
                    graphics);

            // labelSheet holds 4 cells, and the first three label the three result rows.
            int charWidth = labelSheet.getWidth() / 4;
            GameUtil.drawClippedRegion(graphics, labelSheet, 0, 0, charWidth, labelSheet.getHeight(), 0, 19 - 6, 41 + 0, 20);
            GameUtil.drawClippedRegion(graphics, labelSheet, charWidth, 0, charWidth, labelSheet.getHeight(), 0, 19, 37 + 41, 20);
            GameUtil.drawClippedRegion(graphics, labelSheet, 2 * charWidth, 0, charWidth, labelSheet.getHeight(), 0, 25, 115, 20);

            // entries with value 0 blink
            charWidth = cardSheet.getWidth() / 4;
            // revealed and cardValues must hold at least three entries, since the first three are
            // drawn. Each card cell is picked by GameUtil.frameOf of its entry.
            if (revealed[0] != 0 ||
                    (revealed[0] == 0 && blinkOn)) {
                GameUtil.drawClippedRegion(graphics, cardSheet, charWidth * GameUtil.clampDirection(revealed[0]), 0, charWidth, cardSheet.getHeight(), 0, 42 - 6, 42 - 6, 20);
            }
            if (revealed[1] != 0 ||
                    (revealed[1] == 0 && blinkOn)) {
                GameUtil.drawClippedRegion(graphics, cardSheet, charWidth * GameUtil.clampDirection(revealed[1]), 0, charWidth, cardSheet.getHeight(), 0, 42, 79 - 6, 20);
            }
            if (revealed[2] != 0 ||
                    (revealed[2] == 0 && blinkOn)) {
                GameUtil.drawClippedRegion(graphics, cardSheet, charWidth * GameUtil.clampDirection(revealed[2]), 0, charWidth, cardSheet.getHeight(), 0, 42 + 6, 116 - 6, 20);
            }

            // draw each formatted time
            String[] cardTime = {GameUtil.formatClockTime(cardValues[0])};
            drawLines(
                    1,
                    cardTime,
                    98 - 4,
                    53 + 7,
                    0,
                    1,
                    36,
                    graphics);
            // y stays 0, so it indexes the one-element array that is reused for each of the three
            // times.
            cardTime[y] = GameUtil.formatClockTime(cardValues[1]);
            drawLines(1, cardTime, 98 - 4, 90 + 7, 0, 1, 36, graphics);
            cardTime[y] = GameUtil.formatClockTime(cardValues[2]);
            drawLines(1, cardTime, 98 - 4, 127 + 7, y, 1, 36, graphics);

            if (hasBoard) {
                // showDetail flips only when there is a new record. Otherwise the score message
                // stays on screen.
                if (!showDetail) {
                    messageText = GameUtil.languageStrings[33];
                    drawText(1, messageText, 98 - 32, 154, 17, graphics);
                } else {
                    messageText = GameUtil.languageStrings[32] + scoreText;
                    drawText(1, messageText, 98 - 32, 154, 17, graphics);
                }

                if (hasNewRecord) {
                    for (int i = 0; i < creatures.length; i++) {
                        // Creatures start above the screen and are drawn only once they are inside
                        // 1..132 by 1..176.
                        if (creatures[i].x > 0 &&
                                creatures[i].x <= 132 &&
                                creatures[i].y > 0 &&
                                creatures[i].y <= 176) {
                            creatures[i].paint(graphics);
                        }
                    }
                }
            } else {
                drawText(1, GameUtil.languageStrings[34], 98 - 32, 154, 17, graphics);
            }

            GameUtil.drawRightBanner(graphics, GameUtil.languageStrings[8]);
        }
    }

    /**
     * Starts a fresh run. The board's viewport leaves the top 19 pixels free and uses 132x157
     * below them. start() launches the worker, whose run() calls startLevel.
     */
    private void startGame() {
        GameUtil.clearImageCache();
        board = new RaceScreen();
        board.setViewport(0, 0 + 19, 132, 176 - 19);
        start();
        MIDletController.getInstance().gameScreen.hideOverlay();
    }

    private void restartGame() {
        // The old board is released and progress saved before a new board replaces it.
        if (board != null) {
            board.release();
            board = null;
            GameUtil.saveRecords();
        }
        startGame();
    }

    /**
     * Pauses the board and is called by MainCanvas.pauseScreen. During gameplay it also shows
     * overlay 6.
     */
    public final void onPause() {
        if (board != null) board.pause();

        if (mode == 1) {
            MIDletController.getInstance().gameScreen.showOverlay(6);
        }
    }

    public final void onResume() {
        if (board != null) board.resume();
    }
}
