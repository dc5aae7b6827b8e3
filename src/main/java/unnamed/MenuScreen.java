/*
 * Runs a 132×176 menu whose screens are picked by number. setScreen chooses an item list (or a
 * wrapped message), the fire and cancel action codes and the backdrop sprites for a screen. update
 * reads the key state each tick and either acts at once or raises a pending flag. paint draws the
 * screen and moves slidePos forward, and when the slide-out finishes it carries out the pending
 * action. Deferred actions therefore run only if paint keeps being called after update. Item codes
 * index itemLabels and select the branch in activateSelected.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Each entry is an item code: it indexes itemLabels and picks the branch in activateSelected.
     * For example, the main menu shows labels 3, 1, 13 and 0.
     */
    private final int[] itemsMain = new int[]{3, 1, 13, 0};
    private final int[] itemsOptions = new int[]{2, 12, 1};
    private final int[] itemsHelp = new int[]{4, 5, 6};
    private final int[] itemsGame = new int[]{7, 8, 9};
    private final int[] itemsConfirm = new int[]{8, 9};

    /**
     * Key bit that update tests on list screens to activate the highlighted item.
     */
    private int confirmMask = 0x100;
    private int[] items;
    private String[] titleLines;
    private int fireAction;
    private int cancelAction;
    private int selected;
    /**
     * Top y of each row, indexed by row position. Only four entries exist, so a list may hold at
     * most four items.
     */
    private int[] itemY = new int[]{61, 80, 99, 118};
    private int screenId;
    /**
     * Entry 1 is rebuilt by refreshToggleLabel to append the current sound state.
     */
    private final String[] itemLabels = new String[14];

    private int tick;
    private int centerX;
    /**
     * Horizontal slide progress in pixels. paintSlide offsets items by slidePos - 132, so a value
     * near 132 is the rest position.
     */
    private int slidePos;
    private AnimatedSprite cursor;
    /**
     * The four pending flags are set by input and cleared in paintScreen once the slide-out ends.
     * While any flag is set, update discards keys.
     */
    private boolean pendingSelect = false;
    private boolean pendingBack = false;
    private boolean pendingSettings = false;
    private boolean pendingHelp = false;
    private ResourceSprite background;
    private ResourceSprite overlay = null;

    public MenuScreen() {
        this.itemLabels[0] = GameUtil.languageStrings[1];
        // Only a prefix here; refreshToggleLabel, reached through setItems, appends the on or off
        // text.
        this.itemLabels[1] = new StringBuffer().append(GameUtil.languageStrings[3]).append(": ").toString();
        this.itemLabels[2] = GameUtil.languageStrings[2];
        this.itemLabels[3] = GameUtil.languageStrings[0];
        this.itemLabels[4] = GameUtil.languageStrings[23];
        this.itemLabels[5] = GameUtil.languageStrings[24];
        this.itemLabels[6] = GameUtil.languageStrings[25];
        this.itemLabels[7] = GameUtil.languageStrings[18];
        this.itemLabels[8] = GameUtil.languageStrings[15];
        this.itemLabels[9] = GameUtil.languageStrings[26];
        this.itemLabels[10] = GameUtil.languageStrings[6];
        this.itemLabels[11] = GameUtil.languageStrings[7];
        this.itemLabels[12] = GameUtil.languageStrings[16];
        this.itemLabels[13] = GameUtil.languageStrings[35];
        initCursor();
    }

    public final void setScreen(int screen) {
        // Runs before the switch so that screen 1 restarts its slide-in from 0.
        applyScreenState(screen);
        int[] list = null;
        int fire = 0;
        int cancel = 0;
        selected = 0;
        int bgIndex = -1;
        // Screens 2, 3, 4 and 9 leave list null. They show text wrapped to 122 pixels and react
        // only to the fire and cancel actions.
        switch (screen) {
            case 1:
                bgIndex = 0;
                list = itemsMain;
                fire = 2;
                cancel = 6;
                break;
            case 2:
                titleLines = ScreenBase.wrapText(0, GameUtil.languageStrings[13], 122);
                fire = 4;
                cancel = 3;
                break;
            case 3:
                titleLines = ScreenBase.wrapText(0, GameUtil.languageStrings[14], 122);
                fire = 1;
                cancel = 5;
                break;
            case 4:
                titleLines = ScreenBase.wrapText(0, GameUtil.languageStrings[19], 122);
                fire = 5;
                cancel = 8;
                break;
            case 5:
                bgIndex = 0;
                selected = 0;
                list = itemsHelp;
                fire = 2;
                cancel = 5;
                break;
            case 6:
                bgIndex = 0;
                selected = 0;
                list = itemsOptions;
                fire = 2;
                cancel = 7;
                break;
            case 7:
                selected = 0;
                list = itemsGame;
                fire = 2;
                cancel = 5;
                break;
            case 8:
                selected = 0;
                list = itemsConfirm;
                fire = 2;
                cancel = 5;
                break;
            case 9:
                titleLines = ScreenBase.wrapText(0, GameUtil.languageStrings[20], 122);
                fire = 10;
                cancel = 8;
                break;
        }
        // Every screen gets backdrop sprite 3. Only screens 1, 5 and 6 add overlay sprite 0.
        background = new ResourceSprite("screens.bvg", 3);
        if (bgIndex >= 0) {
            overlay = new ResourceSprite("screens.bvg", bgIndex);
        } else {
            overlay = null;
        }
        setItems(list, fire, cancel);
    }

    /**
     * Case 1 falls through into case 6, so both get centerX 66, the horizontal center of the
     * 132-pixel screen. Only screen 1 restarts the slide-in from 0; other screens keep their
     * earlier values.
     */
    public final void applyScreenState(int screen) {
        this.screenId = screen;
        switch (this.screenId) {
            case 1:
                slidePos = 0;
            case 6:
                centerX = 66;
                break;
        }
    }

    public final void update() {
        int keys = MIDletController.getInstance().canvas.getKeyState(false);
        // Dropping input during a slide-out stops a second action from being queued before the
        // first one runs.
        if (pendingSelect | pendingBack | pendingSettings | pendingHelp) {
            keys = 0;
        }
        // Fire (0x4000) is checked before cancel (0x1000), and only one branch runs per update. On
        // list screens the fire action is 2, which activates the highlighted item.
        if ((keys & 0x4000) != 0) {
            runAction(fireAction);
        } else if ((keys & 0x1000) != 0) {
            runAction(cancelAction);
        } else if (screenId == 6 || screenId == 1 || screenId == 5 || screenId == 7 || screenId == 8) {
            if ((keys & confirmMask) != 0) {
                // Item 1 only toggles sound and relabels itself, so it skips the slide-out
                // animation.
                if (items[selected] == 1) {
                    activateSelected();
                } else {
                    pendingSelect = true;
                }
            } else if ((keys & 0x20002) != 0) {
                selectPrev();
            } else if ((keys & 0x800040) != 0) {
                selectNext();
            }
        }
        // tick cycles 0, 1, 2, 0.
        tick = tick > 1 ? 0 : tick + 1;
    }

    private void selectPrev() {
        // Wraps to the last item, e.g. with four items index 0 goes to 3.
        if (selected > 0) {
            selected--;
        } else {
            selected = items.length - 1;
        }
    }

    private void selectNext() {
        // Wraps to the first item, e.g. index 3 of four goes to 0.
        if (selected < items.length - 1) {
            selected++;
        } else {
            selected = 0;
        }
    }

    public final void paint(Graphics graphics) {
        // The title is drawn after the body so its banners sit on top.
        paintScreen(graphics);
        paintTitle(graphics);
    }

    public final void setItems(int[] newItems, int newFire, int newCancel) {
        this.items = newItems;
        this.fireAction = newFire;
        this.cancelAction = newCancel;
        refreshToggleLabel();
    }

    private void paintTitle(Graphics graphics) {
        // Message screens get banner strings 6/7, list screens 9/11 and help screen 5 gets 9/10.
        if (screenId == 2 || screenId == 3 || screenId == 4 || screenId == 9) {
            GameUtil.drawLeftBanner(graphics, GameUtil.languageStrings[6]);
            GameUtil.drawRightBanner(graphics, GameUtil.languageStrings[7]);
        } else if (screenId == 1 || screenId == 6 || screenId == 7 || screenId == 8) {
            GameUtil.drawLeftBanner(graphics, GameUtil.languageStrings[9]);
            GameUtil.drawRightBanner(graphics, GameUtil.languageStrings[11]);
        } else if (screenId == 5) {
            GameUtil.drawLeftBanner(graphics, GameUtil.languageStrings[9]);
            GameUtil.drawRightBanner(graphics, GameUtil.languageStrings[10]);
        }
    }

    private void initCursor() {
        cursor = GameUtil.createSprite(5);
        // Starts half a frame in from the left edge. paintSlide repositions the cursor for every
        // row anyway.
        cursor.setPosition(cursor.frameWidth / 2, 0);
    }

    private void paintScreen(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        // Clears the whole screen to white before the sprites are drawn.
        graphics.fillRect(0, 0, 132, 176);
        background.draw(graphics);
        if (overlay != null) {
            overlay.draw(graphics);
        }
        // List screens take this branch; message screens 2, 3, 4 and 9 take the else branch.
        if (screenId != 2 && screenId != 3 && screenId != 4 && screenId != 9) {
            String label = "";
            if (screenId == 1) {
                label = GameUtil.languageStrings[17];
            } else if (screenId == 5) {
                label = GameUtil.languageStrings[1];
            } else if (screenId == 6) {
                label = GameUtil.languageStrings[22];
            }
            // Screens 7 and 8 keep an empty label, so no heading is drawn.
            if (!label.equals("")) {
                String[] lines = new String[]{label};
                ScreenBase.drawLines(0, lines, centerX, 8, 0, lines.length, Graphics.TOP | Graphics.HCENTER, graphics);
            }
            // Items slide in from the left; a pending action slides them out to the right before it runs
            if (slidePos >= 132 - cursor.frameWidth && slidePos <= 132 + cursor.frameWidth) {
                paintItems(graphics);
                if (pendingSelect | pendingBack | pendingSettings | pendingHelp) {
                    slidePos += cursor.frameWidth;
                }
            } else {
                slidePos += 2 * cursor.frameWidth;
                paintSlide(slidePos, graphics);
                // At 264 + frameWidth, base is 132 + frameWidth and the items have left the right
                // edge. Resetting to 0 makes the next screen slide in. Only one pending action is
                // dispatched, in the order select, help, settings, back.
                if (slidePos >= 264 + cursor.frameWidth) {
                    slidePos = 0;
                    if (pendingSelect) {
                        pendingSelect = false;
                        activateSelected();
                    } else if (pendingHelp) {
                        pendingHelp = false;
                        MIDletController.getInstance().canvas.showOverlay(4);
                    } else if (pendingSettings) {
                        pendingSettings = false;
                        MIDletController.getInstance().canvas.showOverlay(3);
                    } else if (pendingBack) {
                        pendingBack = false;
                        MIDletController.getInstance().canvas.queueScreen(0, 3, -1);
                    }
                }
            }
        } else {
            // Centers the block vertically with no extra line spacing, e.g. three lines of height
            // 12 start at (176 - 36) / 2 = 70.
            int y = (176 - (titleLines.length * ScreenBase.getLineHeight(0))) / 2;
            for (int k = 0; k < titleLines.length; k++) {
                ScreenBase.drawText(0, titleLines[k], 66, y, Graphics.HCENTER | Graphics.TOP, graphics);
                y += ScreenBase.getLineHeight(0);
            }
        }
    }

    private void paintSlide(int slide, Graphics graphics) {
        // base is 0 at slide 132 (rest position); smaller values shift items left and larger
        // values shift them right.
        int base = slide - 132;
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                graphics.setColor(0x0CC7FF);
                int labelWidth = ScreenBase.measureText(0, itemLabels[items[i]]);
                int lineHeight = ScreenBase.getLineHeight(0);
                int rowCenter = itemY[i] + (lineHeight / 2);
                int rowTop = rowCenter - 6;
                int spaceWidth = ScreenBase.getSpaceWidth(0);
                // Rounded highlight 12 pixels tall and four spaces wider than the label, centered
                // on 66 + base. For row 0 with line height 12: rowCenter = 61 + 6 = 67 and rowTop
                // = 61.
                graphics.fillRoundRect(base + 66 - (labelWidth / 2) - (2 * spaceWidth), rowTop, labelWidth + (4 * spaceWidth), 12, 10, 8);
            }
            ScreenBase.drawText(0, itemLabels[items[i]], base + (centerX), itemY[i], Graphics.TOP | Graphics.HCENTER, graphics);
            // Cursor frames are laid right to left: frame f sits at startX - f*frameWidth, so
            // frame 0 ends up next to the label.
            int startX = base + 66 - (ScreenBase.measureText(0, itemLabels[items[i]]) / 2) - (cursor.frameWidth);
            int frame = 0;
            while (frame < cursor.getFrameCount()) {
                cursor.setFrame(frame);
                cursor.setPosition(startX - (frame * cursor.frameWidth), itemY[i]);
                cursor.paint(graphics);
                frame++;
            }
        }
    }

    private void paintItems(Graphics graphics) {
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                graphics.setColor(0x0CC7FF);
                int labelWidth = ScreenBase.measureText(0, itemLabels[items[i]]);
                int lineHeight = ScreenBase.getLineHeight(0);
                int rowCenter = itemY[i] + (lineHeight / 2);
                int rowTop = rowCenter - 6;
                int spaceWidth = ScreenBase.getSpaceWidth(0);
                // Same highlight geometry as paintSlide, but with no slide offset.
                graphics.fillRoundRect(66 - (labelWidth / 2) - (2 * spaceWidth), rowTop, labelWidth + (4 * spaceWidth), 12, 10, 8);
            }
            ScreenBase.drawText(0, itemLabels[items[i]], 66, itemY[i], Graphics.TOP | Graphics.HCENTER, graphics);
        }
    }

    private void refreshToggleLabel() {
        // Label becomes language string 3, then ": ", then string 4 when sound is on or string 5
        // when it is off.
        if (GameUtil.isSoundOn()) {
            itemLabels[1] = new StringBuffer().append(GameUtil.languageStrings[3]).append(": ").append(GameUtil.languageStrings[4]).toString();
        } else {
            itemLabels[1] = new StringBuffer().append(GameUtil.languageStrings[3]).append(": ").append(GameUtil.languageStrings[5]).toString();
        }
    }

    private void runAction(int action) {
        // Action codes 0 to 10: 0 does nothing, 1 quits, and 6 and 7 only raise a pending flag,
        // which paintScreen handles after the slide-out.
        if (action == 0) {
            return;
        }
        if (action == 1) {
            MIDletController.getInstance().quit();
            return;
        }
        if (action == 6) {
            pendingSettings = true;
            return;
        }
        if (action == 7) {
            pendingHelp = true;
            return;
        }
        if (action == 10) {
            MIDletController.getInstance().canvas.scheduleScreen(1, 1, 3, true, true);
        } else if (action == 2) {
            if (items[selected] == 1) {
                activateSelected();
            } else {
                pendingSelect = true;
            }
        } else if (action == 5) {
            // Screens 1, 5, 7 and 8 animate out through pendingBack; other screens switch straight
            // away.
            if (screenId != 1 && screenId != 5 && screenId != 8 && screenId != 7) {
                MIDletController.getInstance().canvas.queueScreen(0, 3, -1);
            } else {
                pendingBack = true;
            }
        } else if (action == 8) {
            MIDletController.getInstance().canvas.showOverlay(6);
        } else if (action == 4) {
            // Codes 4 and 3 are the fire and cancel actions of screen 2. They set sound on or off
            // before scheduling the next screen.
            GameUtil.setSoundOn(true);
            refreshToggleLabel();
            MIDletController.getInstance().canvas.scheduleScreen(0, 2, 4, true, true);
        } else if (action == 3) {
            GameUtil.setSoundOn(false);
            refreshToggleLabel();
            MIDletController.getInstance().canvas.scheduleScreen(0, 2, 4, true, true);
        } else if (action == 9) {
            MIDletController.getInstance().canvas.resumeScreen();
        }
    }

    private void activateSelected() {
        // Item codes 3 and 9 share a target, and code 11 has no branch, so it does nothing.
        switch (items[selected]) {
            case 0:
                MIDletController.getInstance().canvas.queueScreen(0, 4, -1);
                break;
            case 1: {
                boolean on;
                // Flips the stored sound flag. When the new state is off, music is stopped
                // straight away.
                GameUtil.setSoundOn(on = !GameUtil.isSoundOn());
                refreshToggleLabel();
                if (!on) {
                    MIDletController.getMusicPlayer().stopMusic();
                }
                break;
            }
            case 2:
                MIDletController.getInstance().canvas.queueScreen(1, 1, -1);
                break;
            case 3:
            case 9:
                MIDletController.getInstance().canvas.queueScreen(1, 0, -1);
                break;
            case 4:
                MIDletController.getInstance().canvas.queueScreen(0, 5, -1);
                break;
            case 5:
                MIDletController.getInstance().canvas.queueScreen(0, 6, -1);
                break;
            case 6:
                MIDletController.getInstance().canvas.queueScreen(0, 7, -1);
                break;
            case 7:
                // An empty player name sends the player to screen 8 and any other name to screen
                // 10, both with 15.
                if ("".equals(GameUtil.getPlayerName())) {
                    MIDletController.getInstance().canvas.queueScreen(0, 8, 15);
                } else {
                    MIDletController.getInstance().canvas.queueScreen(0, 10, 15);
                }
                break;
            case 8:
                MIDletController.getInstance().canvas.scheduleScreen(1, 1, 2, true, true);
                break;
            case 10:
                MIDletController.getInstance().canvas.queueScreen(0, 3, -1);
                break;
            case 12:
                MIDletController.getInstance().canvas.showOverlay(9);
                break;
            case 13:
                // Clears the stored score, rank and level before taking the same name-based branch
                // as item 7.
                ServerConnection.score = 0;
                ServerConnection.rank = -1;
                ServerConnection.level = -1;
                if ("".equals(GameUtil.getPlayerName())) {
                    MIDletController.getInstance().canvas.queueScreen(0, 8, 15);
                } else {
                    MIDletController.getInstance().canvas.queueScreen(0, 10, 15);
                }
                break;
        }
    }
}
