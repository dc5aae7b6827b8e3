/*
 * Drives the game's single canvas. tick applies a pending screen switch or advances the current
 * screen or the menu overlay, and render draws that state into the GameCanvas off-screen buffer.
 * Switches requested through scheduleScreen or queueScreen take effect on the next tick. Each
 * switch pushes the screen being left onto a two-slot ring, and runQueued pops that ring to go
 * back. Key callbacks fold key codes into bit masks that screens read through getKeyState, and
 * star presses check collected key codes against fixed sequences that change the debug text or
 * saved progress.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
    /**
     * Bits of keys pressed since the last tick. tick clears it at its end, so a screen sees each
     * press for one tick only.
     */
    private int pendingKeys;
    /**
     * Bits of keys still down. A bit is set on press and removed only by clearReleased, so a key
     * released mid-frame still reads as held until the tick ends.
     */
    private int heldKeys;
    /**
     * Bits released since the last tick, waiting for clearReleased to subtract them from heldKeys.
     */
    private int releasedKeys;
    private ScreenBase currentScreen;
    /** Array of commands: [screen, mode, param] */
    private int[][] commandQueue;
    /**
     * Set by runQueued so that the switch it requests does not push the screen being left. Every
     * scheduleScreen call clears it.
     */
    private boolean wentBack;
    private boolean transitioning;
    /**
     * Time a fading switch began, or 0 when none. The fade lasts at least 3000 ms from this time.
     */
    private long transitionStart;
    private boolean leaveOnSwitch;
    /**
     * Slot of the newest entry in commandQueue, or -1 before the first push. With two slots, a
     * third push overwrites the oldest entry.
     */
    private int queueHead;
    private int currentIndex;
    private int nextIndex;
    private int currentMode;
    private int nextMode;
    private int currentParam;
    private int nextParam;
    private boolean switchPending;
    private ScreenBase[] screens;
    private MenuScreen overlay;
    private boolean overlayActive;
    private int debugLevel;
    private StringBuffer cheatBuffer;
    private StringBuffer debugText;
    private int lastKey;
    private int lastKeyMask;
    private Graphics backBuffer;

    public MainCanvas() {
        // Key events are not suppressed, so keyPressed and keyReleased receive every key.
        super(false);
        debugLevel = 0;  // 0 = none, 1: FPS, 2: debug, 3: keys
        cheatBuffer = new StringBuffer();
        debugText = new StringBuffer();

        setFullScreenMode(true);
        GameUtil.loadRecords();

        try {
            GameUtil.loadDefaultLanguage();
        } catch (IOException e) {
            e.printStackTrace();
            // Without the language strings the game cannot run, and the constructor returns before
            // the overlay, screens and back buffer are created.
            MIDletController.getInstance().quit();
            return;
        }

        overlay = new MenuScreen();
        initScreens();
        switchPending = false;
        // A screen must be scheduled before the first tick, because currentScreen stays null until
        // a switch runs.
        currentIndex = -1;
        hideOverlay();
        // render draws into this off-screen buffer, which is obtained once and reused every frame.
        backBuffer = getGraphics();
    }

    private void initScreens() {
        // Two-slot ring of [screen, mode, param]. A screen of -1 marks an empty slot.
        commandQueue = new int[2][3];
        queueHead = -1;
        for (int i = 0; i < commandQueue.length; i++) {
            commandQueue[i][0] = -1;
        }
        screens = new ScreenBase[2];
        // Indexes 0 and 1 are the only ones scheduleScreen accepts.
        screens[1] = new MemoryGameScreen();
        screens[0] = new GameScreen();
    }

    public final synchronized void tick() {
        if (switchPending) {
            // Input from before the switch is dropped, so the new screen does not act on a key
            // meant for the old one.
            cheatBuffer.setLength(0);
            pendingKeys = 0;
            clearReleased();
            hideOverlay();

            // leave is the outgoing screen's cleanup. It runs only when the index or mode
            // actually changes and the request asked for it.
            if (currentScreen != null &&
                    (currentIndex != nextIndex ||
                            currentMode != nextMode)) {
                if (leaveOnSwitch) {
                    currentScreen.leave(nextIndex);
                }

                // Records are saved on every real change of index or mode, whether or not leave
                // ran.
                GameUtil.saveRecords();
            }

            // The screen being left is pushed so runQueued can return to it. After runQueued,
            // wentBack is true, so going back does not push again. On the first switch
            // currentIndex is -1, so the pushed entry reads as empty.
            if (!wentBack) {
                enqueueCommand(currentIndex, currentMode, currentParam);
            }
            currentMode = nextMode;
            currentParam = nextParam;
            currentIndex = nextIndex;
            currentScreen = screens[currentIndex];
            currentScreen.enter(currentMode, currentParam);
            switchPending = false;
        } else if(!transitioning) {
            if (!overlayActive) {
                currentScreen.tick();
            } else {
                overlay.update();
            }
        }

        if(!switchPending) {
            if(transitioning) {
                // While fading, progressX advances 10 per tick and wraps at 132.
                currentScreen.progressX = (currentScreen.progressX + 10) % 132;
            }
            // While the screen's worker runs, each tick sleeps 100 ms. Once the worker has ended
            // and 3000 ms have passed since the fade began, the screen is reset and the fade ends.
            // With no fade, transitionStart is 0 and this happens on the first tick after the
            // worker ends.
            if (currentScreen.worker != null) {
                if (currentScreen.worker.isAlive()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {}
                } else {
                    if (transitionStart == 0L ||
                            transitionStart + 3000L < System.currentTimeMillis()) {
                        currentScreen.worker = null;
                        currentScreen.started = false;
                        currentScreen.reset();
                        transitioning = false;
                        transitionStart = 0L;
                    }
                }
            } else {
                // Without a worker, a fade started at 10000 ms ends on the first tick after 13000
                // ms.
                if (transitionStart == 0L ||
                    transitionStart + 3000L < System.currentTimeMillis()) {
                    transitioning = false;
                    transitionStart = 0L;
                }
            }
        }

        // Presses are consumed once per tick, and released keys leave heldKeys here.
        pendingKeys = 0;
        clearReleased();
    }

    public final void render() {
        try {
            // Drawing is clipped to 132x176, the layout size the screens draw to.
            backBuffer.setClip(0, 0, 132, 176);

            // While the overlay is active, the screen beneath it is not drawn.
            if (currentScreen != null && !overlayActive) {
                if (transitioning) {
                    // Mode 2 on either index passes -1. Any other fading switch passes the
                    // selected level, which requires currentScreen to be a MemoryGameScreen.
                    if ((nextIndex == 0 && nextMode == 2) ||
                            nextIndex == 1 && nextMode == 2) {
                        currentScreen.drawLoadingScreen(
                                backBuffer,
                                -1);
                    } else {
                        currentScreen.drawLoadingScreen(
                                backBuffer,
                                ((MemoryGameScreen) currentScreen).selectedIndex);
                    }
                } else {
                    currentScreen.render(backBuffer);
                }
            }
            if (overlayActive) {
                overlay.paint(backBuffer);
            }
            drawDebugInfo(backBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawDebugInfo(Graphics g) {
        if (debugLevel == 0) return;

        // Debug lines start 29 pixels below the clip top, and each further line moves down one
        // font height.
        int y = g.getClipY() + 29;
        g.setColor(255, 0, 0);

        if (debugLevel == 1) {
            debugText.setLength(0);
            debugText.append(MIDletController.getInstance().getFps());
            g.drawString(
                    debugText.toString(),
                    g.getClipX() + 20,
                    y,
                    Graphics.TOP | Graphics.LEFT);
        } else if (debugLevel == 2 || debugLevel == 3) {
            debugText.setLength(0);
            debugText.append("DEBUG MODE");
            g.drawString(debugText.toString(),
                    g.getClipX() + 20,
                    y,
                    Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight();

            debugText.setLength(0);
            debugText.append("FPS: ");
            debugText.append(MIDletController.getInstance().getFps());
            g.drawString(debugText.toString(),
                    g.getClipX() + 20,
                    y,
                    Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight();

            debugText.setLength(0);
            debugText.append("Memory: ");
            // Used heap, computed as total memory minus free memory.
            debugText.append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            g.drawString(debugText.toString(),
                    g.getClipX() + 20,
                    y,
                    Graphics.TOP | Graphics.LEFT);

            if (lastKey != 0 && debugLevel == 3) {
                // Key details start one font height below the middle of the clip.
                y = g.getClipHeight() / 2 + g.getFont().getHeight();
                debugText.setLength(0);
                debugText.append("Key code: ");
                debugText.append(lastKey);
                g.drawString(
                        debugText.toString(),
                        g.getClipX() + 20,
                        y,
                        Graphics.TOP | Graphics.LEFT);
                y += g.getFont().getHeight();

                debugText.setLength(0);
                debugText.append("Game action: ");
                debugText.append(getGameAction(lastKey));
                g.drawString(
                        debugText.toString(),
                        g.getClipX() + 20,
                        y,
                        Graphics.TOP | Graphics.LEFT);
                y += g.getFont().getHeight();

                debugText.setLength(0);
                debugText.append("Key states: ");
                debugText.append(lastKeyMask);
                g.drawString(debugText.toString(),
                        g.getClipX() + 20,
                        y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Switches without a fade. leave is still called on the outgoing screen.
     */
    public final void queueScreen(int screen, int mode, int param) {
        scheduleScreen(screen, mode, param, true, false);
    }

    /**
     * Synchronized with tick, so that a request from another thread, such as ServerConnection's
     * worker, is not lost while tick is switching screens.
     */
    public final synchronized void scheduleScreen(
            int screen,
            int mode,
            int param,
            boolean leaveOld,
            boolean fade) {
        // Other indexes are ignored. A later request before the next tick overwrites an earlier
        // one.
        if (screen >= 0 && screen < 2) {
            nextIndex = screen;
            nextMode = mode;
            nextParam = param;
            switchPending = true;
            wentBack = false;
            transitioning = fade;
            if(fade) transitionStart = System.currentTimeMillis();
            leaveOnSwitch = leaveOld;
        }
    }

    public final void runQueued() {
        // pop it from stack
        int[] command;

        // A popped slot whose screen is -1 requests nothing. Example: after switching to A and
        // then to B, the ring holds the -1 entry and A. runQueued pops A, empties its slot and
        // schedules A.
        if ((command = dequeueCommand())[0] != -1) {
            queueScreen(command[0], command[1], command[2]);
        }
        // This is set after queueScreen because scheduleScreen clears it. It keeps the switch back
        // from pushing the screen being left.
        wentBack = true;
    }

    public final void keyPressed(int key) {
        lastKey = key;

        // Once a star press has started the buffer, every key code is appended as decimal digits,
        // the star's own code included.
        if (cheatBuffer.length() > 0) {
            cheatBuffer.append(key);
        }
        // Each star compares the collected codes with fixed sequences. On no match, the buffer
        // restarts holding only the star's code.
        if (key == Canvas.KEY_STAR) {
            if (cheatBuffer.toString().equals("4251555542")) {
                // 0 = no debug, 1 = FPS, 2 = debug stats, 3 = keys
                if (debugLevel == 1) {
                    debugLevel = 0;
                } else {
                    debugLevel = 1;
                }
                cheatBuffer.setLength(0);
            } else if (cheatBuffer.toString().equals("425155555642")) {
                if (debugLevel == 3) {
                    debugLevel = 0;
                } else {
                    debugLevel = 3;
                }
                cheatBuffer.setLength(0);
            } else if (cheatBuffer.toString().equals("425455515442")) {
                GameUtil.unlockLateLevels();
                cheatBuffer.setLength(0);
            } else if (cheatBuffer.toString().equals("4254515742")) {
                GameUtil.resetSaveData();
                cheatBuffer.setLength(0);
            } else {
                cheatBuffer.setLength(0);
                cheatBuffer.append("42");
            }
        }

        int actionMask;
        // number key
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // Digit keys take bits 15 to 24: KEY_NUM0 (48) gives bit 15, and KEY_NUM5 (53) gives
            // bit 20.
            actionMask = 1 << (key - Canvas.KEY_NUM0 + 15);  // map to key action range
            heldKeys |= actionMask;
            pendingKeys |= actionMask;

            // even digits and 5 also set their game action bit
            if ((key % 2 == 0 && key > Canvas.KEY_NUM0) || key == Canvas.KEY_NUM5) {
                actionMask = 1 << getGameAction(key);
                heldKeys |= actionMask;
                pendingKeys |= actionMask;
            }
        } else if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {// # or *
            // Shift binds looser than minus, so KEY_STAR (42) takes bit 10 and KEY_POUND (35)
            // takes bit 3.
            actionMask = 1 << key - 32;
            pendingKeys |= actionMask;
            heldKeys |= actionMask;
        } else if (key == -23) {
            pendingKeys |= 0x2000;
            heldKeys |= 0x2000;
        } else if (key == -1) {
            pendingKeys |= 0x4000;
            heldKeys |= 0x4000;
        } else if (key == -4) {
            pendingKeys |= 0x1000;
            heldKeys |= 0x1000;
        } else {
            int action = getGameAction(key);
            actionMask = 1 << action;
            pendingKeys |= actionMask;
            heldKeys |= actionMask;

            // extra bit from bit 26 upwards for actions 1..8
            if (action >= 1 && action <= 8) {
                int diagonalMask = 1 << (26 + (action >> 1));
                heldKeys |= diagonalMask;
                pendingKeys |= diagonalMask;
            }
        }
    }

    /**
     * Builds the same bit layout as keyPressed, but into releasedKeys. The bits stay in heldKeys
     * until the next clearReleased.
     */
    public final void keyReleased(int key) {
        // number key
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            releasedKeys |= 1 << (key - Canvas.KEY_NUM0 + 15);
            if ((key % 2 == 0 && key >= Canvas.KEY_NUM0) || key == Canvas.KEY_NUM5) {
                releasedKeys |= 1 << getGameAction(key);
            }
        // # or *
        } else if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
            releasedKeys |= 1 << key - 32;
        } else if (key == -23) {
            releasedKeys |= 0x2000;
        } else if (key == -1) {
            releasedKeys |= 0x4000;
        } else if (key == -4) {
            releasedKeys |= 0x1000;
        // normal action
        } else {
            int action = getGameAction(key);
            releasedKeys |= 1 << action;

            // also the extra bit for actions 1..8
            if (action >= 1 && action <= 8) {
                releasedKeys |= 1 << (26 + (action >> 1));
            }
        }
    }

    private void clearReleased() {
        // A key pressed and released within one frame stays held until the tick's end.
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
    }

    /**
     * Both masks are cleared, so a key that was down at pause does not read as held after resume.
     */
    public final void pauseScreen() {
        currentScreen.onPause();
        heldKeys = 0;
        pendingKeys = 0;
    }

    public final void resumeScreen() {
        currentScreen.onResume();
    }

    public final void showNotify() {
        if (MIDletController.getInstance() != null) {
            MIDletController.getInstance().resumeGame();
        }
    }

    /**
     * Losing visibility pauses the game and stops the music. showNotify resumes the game but does
     * not restart the music.
     */
    public final void hideNotify() {
        if (MIDletController.getInstance() != null) {
            MIDletController.getInstance().pauseGame();
            MIDletController.getMusicPlayer().stopMusic();
        }
    }

    /** Save a command to the queue: [screen, mode, param] */
    private void enqueueCommand(int screen, int mode, int param) {
        // Entries in mode 12 are never pushed, so runQueued never returns to them.
        if (mode != 12) {
            queueHead = nextQueueIndex(queueHead);
            commandQueue[queueHead][0] = screen;
            commandQueue[queueHead][1] = mode;
            commandQueue[queueHead][2] = param;
        }
    }

    private int[] dequeueCommand() {
        // new queue array
        int[] nextCommand = new int[3];

        // Requires at least one earlier push, since a head of -1 is not a valid slot.
        nextCommand[0] = commandQueue[queueHead][0];
        nextCommand[1] = commandQueue[queueHead][1];
        nextCommand[2] = commandQueue[queueHead][2];
        commandQueue[queueHead][0] = -1;
        queueHead = previousIndex(queueHead);

        return nextCommand;
    }

    private int previousIndex(int index) {
        // Steps back around the two slots, so 0 and -1 both give 1.
        return index <= 0 ? 1 : index - 1;
    }

    private int nextQueueIndex(int index) {
        // Steps forward around the two slots: -1 to 0, 0 to 1, 1 to 0.
        return index >= 1 ? 0 : index + 1;
    }

    public final int getKeyState(boolean held) {
        // true returns the keys still down, and false returns only presses since the last tick.
        return held ? heldKeys : pendingKeys;
    }

    public final void showOverlay(int type) {
        // The press that opened the overlay is dropped, so the overlay does not act on it in the
        // same tick.
        pendingKeys = 0;
        overlay.setScreen(type);
        overlayActive = true;
    }

    public final void hideOverlay() {
        overlayActive = false;
    }
}
