/*
 * Drives a set of menu-style pages chosen by an integer mode: a timed splash image, an attract
 * sequence that plays a demo race under a sliding banner, scrolling help text, a name-and-code
 * entry form with multi-tap letters, server result messages and a score list. enter builds the
 * resources for the chosen mode and stores the caller's argument in the static screenArg. run
 * finishes the demo setup and relies on the race that enter built. tick reads the key bit mask
 * each frame and either animates the page or queues another screen. render draws what the mode
 * calls for, and leave releases it all. The name and code buffers and screenArg are static, so
 * getName, getCode and navigateAfterChoice work without an instance and see the last page's input.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenBase
{
    /**
     * Counts ticks; every fifth tick flips blinkOn and restarts from zero.
     */
    private int blinkCounter = 0;

    /**
     * Tick counter shared by the splash timer in mode 0 and both intro phases of mode 2; it is
     * reset whenever a phase or screen change happens.
     */
    private int stepCounter;

    private Image splashImage;
    private Image bannerImage;
    /**
     * Horizontal centre of bannerImage, not its left edge.
     */
    private int bannerX;
    /**
     * Pixels the panel rises on each of intro steps 1 to 6; together with the start y chosen in
     * run it fixes where the panel stops.
     */
    private int panelStep;
    private int bannerSpeed;
    private AnimatedSprite[] sparkleSprites;
    /**
     * 0 while the demo race runs alone, 1 once the banner animation has begun.
     */
    private int introPhase;

    private ResourceSprite panelSprite;
    private int panelY;

    private RaceScreen demoRace;
    private boolean blinkOn;
    private String[] titleLines = null;

    /**
     * Wrapped body text for the scrolling pages; every builder in this class ends it with an empty
     * string.
     */
    private String[] entryLines;
    /**
     * Number of entry lines that fit, as computeLines reports for 128 pixels.
     */
    private int visibleLines;
    /**
     * Index of the first entry line drawn; scrollDown and scrollUp move it in steps of three.
     */
    private int scrollOffset;
    /**
     * Argument passed to enter; several branches hand it on to the next queued screen, tick and
     * drawResultMessage choose between cases by it, and handleEntryKeys overwrites it with -7.
     */
    private static int screenArg;
    private ResourceSprite backgroundSprite;
    private ResourceSprite frameSprite;
    /**
     * Maximum name length, counting the slot for the letter being typed; loadScores also pads
     * scores to this width.
     */
    private static int nameLength = 7;
    /**
     * Maximum code length; once it is reached, a further digit replaces the last one.
     */
    private static int codeLength = 6;


    /**
     * Focus indices run from 0 to 4: name field, code field, then three option boxes drawn only in
     * mode 10; mode 11 cycles through the first two only.
     */
    private static byte focusName = 0;

    private static byte focusCode = 1;

    private static byte focusFirstOption = 2;

    private static byte focusSecondOption = 3;

    private static byte focusThirdOption = 4;
    private static StringBuffer nameBuffer;
    private static StringBuffer codeBuffer;
    private int focus;
    /**
     * Time of the last letter key press, or 0 when no letter is pending; drawScores reuses it as
     * the start of its reveal cycle.
     */
    private long lastKeyTime;
    /**
     * Digit of the previous letter press; a different digit starts a new character.
     */
    private int lastDigit;
    private ResourceSprite headerSprite;
    private int animFrame;
    // Characters cycled through by repeated presses of each numeric key
    private static String[] keyLetters = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    // [0] = names, [1] = zero-padded scores
    private static String[][] scoreTable = null;
    /**
     * Rank of each score row, used to number the rows and to place the gap marker.
     */
    private static int[] scoreRanks = null;
    private static byte[] scoreFlags = null;

    public GameScreen()
    {
        blinkOn = false;
    }

    /**
     * Sets loading so that tick and render skip frames while resources are built; the flag is
     * cleared only after the switch. Both fonts are loaded first because every page measures or
     * draws text with them.
     */
    public final void enter(int newMode, int param)
    {
        loading = true;
        ScreenBase.loadFont(1, false);
        ScreenBase.loadFont(0, false);
        mode = newMode;
        screenArg = param;
        scrollOffset = 0;
        String[] lines;
        switch(mode)
        {
        case 0:
            // The splash is shown by render until tick queues screen 1, 15 ticks later.
            splashImage = GameUtil.loadImage(5009);
            break;

        case 1:
            MIDletController.getInstance().canvas.showOverlay(2);
            break;

        case 2:
            // The intro animation waits in phase 0; startGame builds the demo race that run and
            // tick then drive.
            introPhase = 0;
            startGame();
            break;

        case 3:
            MIDletController.getInstance().canvas.showOverlay(1);
            break;

        case 4:
            MIDletController.getInstance().canvas.showOverlay(5);
            break;

        case 5:
            frameSprite = new ResourceSprite("screens.bvg", 0);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            // Help pages 5 to 7 share one layout: a title wrapped to 132 px by setMessage, a body
            // from setEntries, and as many visible lines as fit in 128 px.
            setMessage(GameUtil.languageStrings[23]);
            setEntries(GameUtil.readHowToPlay());
            visibleLines = ScreenBase.computeLines(1, 128);
            break;

        case 6:
            frameSprite = new ResourceSprite("screens.bvg", 0);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[24]);
            setEntries(GameUtil.readControls());
            visibleLines = ScreenBase.computeLines(1, 128);
            break;

        case 7:
            frameSprite = new ResourceSprite("screens.bvg", 0);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[25]);
            setEntries(GameUtil.readAbout());
            visibleLines = ScreenBase.computeLines(1, 128);
            break;

        case 8:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[36]);
            // Builds entryLines the way setEntries does, but from one string: wrapped to 122 px
            // with an empty line appended.
            lines = ScreenBase.wrapText(1, GameUtil.languageStrings[37], 122);
            entryLines = new String[lines.length + 1];
            System.arraycopy(lines, 0, entryLines, 0, lines.length);
            entryLines[entryLines.length - 1] = "";
            visibleLines = ScreenBase.computeLines(1, 128);
            break;

        case 9:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[1]);
            lines = ScreenBase.wrapText(1, GameUtil.languageStrings[37], 122);
            entryLines = new String[lines.length + 1];
            System.arraycopy(lines, 0, entryLines, 0, lines.length);
            entryLines[entryLines.length - 1] = "";
            visibleLines = ScreenBase.computeLines(1, 128);
            break;

        case 10:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[36]);
            // Starts from the stored player name. An empty name gets focus and a single space as
            // the slot for the first letter. Otherwise focus starts on the code, and a space slot
            // is added when the name has room. Example: a stored "BOB" becomes "BOB " with the
            // code field focused.
            nameBuffer = new StringBuffer(GameUtil.getPlayerName());
            codeBuffer = new StringBuffer("");
            if("".equals(nameBuffer.toString()))
            {
                focus = focusName;
                nameBuffer.append(' ');
            } else
            {
                focus = focusCode;
                if(nameBuffer.length() < nameLength)
                    nameBuffer.append(' ');
            }
            break;

        case 11:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[45]);
            // Mode 11 always starts blank, with a one-space name slot and only the name and code
            // fields reachable.
            nameBuffer = new StringBuffer(" ");
            codeBuffer = new StringBuffer("");
            focus = 0;
            break;

        case 12:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[46]);
            break;

        case 13:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[51]);
            lines = ScreenBase.wrapText(1, GameUtil.languageStrings[52], 122);
            entryLines = new String[lines.length + 1];
            System.arraycopy(lines, 0, entryLines, 0, lines.length);
            entryLines[entryLines.length - 1] = "";
            visibleLines = ScreenBase.computeLines(1, 128);
            break;

        case 14:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[47]);
            break;

        case 15:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[35]);
            // Score rows come from the server's last response, so that response must hold score
            // records when this page is entered.
            loadScores();
            break;

        case 16:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[43]);
            lines = ScreenBase.wrapText(1, GameUtil.languageStrings[44], 122);
            entryLines = new String[lines.length + 1];
            System.arraycopy(lines, 0, entryLines, 0, lines.length);
            entryLines[entryLines.length - 1] = "";
            visibleLines = ScreenBase.computeLines(1, 128);
            break;

        case 17:
            headerSprite = new ResourceSprite("screens.bvg", 6);
            backgroundSprite = new ResourceSprite("screens.bvg", 3);
            setMessage(GameUtil.languageStrings[51]);
            lines = ScreenBase.wrapText(1, GameUtil.languageStrings[53], 122);
            entryLines = new String[lines.length + 1];
            System.arraycopy(lines, 0, entryLines, 0, lines.length);
            entryLines[entryLines.length - 1] = "";
            visibleLines = ScreenBase.computeLines(1, 128);
            break;

        default:
            break;
        }
        loading = false;
    }

    /**
     * Completes the mode 2 setup and does nothing for other modes. It needs demoRace from
     * startGame, so enter(2) must come first. It also allocates the banner, panel and sparkles
     * that tick and render use in mode 2 without null checks.
     */
    public final void run()
    {
        if(mode == 2)
        {
            demoRace.startLevel(GameUtil.demoLevel);
            bannerImage = GameUtil.loadImage(5004);
            // bannerX is the image's horizontal centre (anchored TOP | HCENTER in render), so
            // starting at minus half the width minus one puts the whole image left of the screen.
            // Each step covers a sixth of half the width plus 66. Example: width 100 starts at -51 with
            // speed 19; steps 0 to 6 add 19 seven times to reach 82, then steps 7 and 8 subtract 9
            // each and end at 64.
            bannerX = -bannerImage.getWidth() / 2;
            bannerX--;
            bannerSpeed = (bannerImage.getWidth() / 2 + 66) / 6;
            // Bonus layout: the panel starts at y 101 and rises 16 px on six steps to y 5.
            // Otherwise it starts at 72 and rises 12 px six times to 0.
            if(GameUtil.isBonusOpen())
            {
                panelSprite = new ResourceSprite("screens.bvg", 11);
                panelY = 101;
                panelStep = 16;
            } else
            {
                panelSprite = new ResourceSprite("screens.bvg", 10);
                panelY = 72;
                panelStep = 12;
            }
            panelSprite.setPosition(0, panelY);
            // Nine sparkles, each playing frames 0, 1 and 2 for two ticks apiece, start hidden;
            // tick shows them.
            sparkleSprites = new AnimatedSprite[9];
            for(int i = 0; i < sparkleSprites.length; i++)
            {
                sparkleSprites[i] = GameUtil.createSprite(5);
                sparkleSprites[i].setFrameSequence(new int[] {
                    0, 0, 1, 1, 2, 2
                });
                sparkleSprites[i].visible = false;
            }

            MIDletController.getMusicPlayer().play(1);
        }
    }

    /**
     * Drops every page resource so it can be collected, unloads the two fonts loaded in enter,
     * clears the shared image cache and hides any overlay. The static name and code buffers are
     * kept, so getName and getCode still return the last input.
     */
    public final void leave(int nextScreen)
    {
        backgroundSprite = null;
        headerSprite = null;
        frameSprite = null;
        splashImage = null;
        demoRace = null;
        bannerImage = null;
        panelSprite = null;
        sparkleSprites = null;
        ScreenBase.unloadFont(1);
        ScreenBase.unloadFont(0);
        titleLines = null;
        entryLines = null;
        GameUtil.clearImageCache();
        MIDletController.getInstance().canvas.hideOverlay();
    }

    /**
     * Runs once per frame. While enter is loading it returns at once. Otherwise it toggles
     * blinkOn, reads the key bit mask once and passes it to the handler for the current mode.
     * Branches return right after they queue a screen or scroll.
     */
    public final void tick()
    {
        if(loading)
            return;
        blinkCounter++;
        // Example: blinkOn flips on ticks 5, 10, 15 and so on, because the counter restarts at
        // zero each time.
        if(blinkCounter % 5 == 0)
        {
            blinkOn = !blinkOn;
            blinkCounter = 0;
        }
        int keys = MIDletController.getInstance().canvas.getKeyState(false);
        if(mode == 2)
        {
            // The demo race advances on every tick in both phases and gets the same key mask.
            demoRace.update(keys);
            switch(introPhase)
            {
            default:
                break;

            case 0:
                stepCounter++;
                // Phase 1 starts on the first multiple of 12 ticks at which the race reports mode
                // 4, so up to 11 more ticks can pass after the race reaches that mode.
                if(demoRace.mode == 4 && stepCounter % 12 == 0)
                {
                    introPhase = 1;
                    stepCounter = 0;
                }
                break;

            case 1:
                // Banner slides in and bounces back, the panel slides up, sparkles burst around the banner
                if(stepCounter <= 6)
                    bannerX += bannerSpeed;
                else
                if(stepCounter <= 8)
                    bannerX -= bannerSpeed / 2;
                if(stepCounter != 0 && stepCounter <= 6)
                {
                    panelY -= panelStep;
                    panelSprite.setPosition(0, panelY);
                }
                int launched = 0;
                for(int s = 0; s < sparkleSprites.length; s++)
                {
                    // A sparkle on its last frame is hidden this tick and stepped once more. A
                    // visible one simply advances, and a hidden one stays put until it is
                    // relaunched.
                    if(sparkleSprites[s].frame == sparkleSprites[s].getFrameCount() - 1)
                    {
                        sparkleSprites[s].visible = false;
                        sparkleSprites[s].nextFrame();
                    } else
                    if(sparkleSprites[s].visible)
                        sparkleSprites[s].nextFrame();
                    // At most three hidden sparkles are relaunched per tick, and only during steps
                    // 0 to 5. launched indexes sparkleOffsets, which must have at least three rows;
                    // x is measured from the banner's left edge because bannerX is its centre.
                    if(launched < 3 && !sparkleSprites[s].visible && stepCounter < 6)
                    {
                        sparkleSprites[s].visible = true;
                        sparkleSprites[s].setPosition(((bannerX - bannerImage.getWidth() / 2) + GameUtil.sparkleOffsets[launched][0]), 4 + GameUtil.sparkleOffsets[launched][1]);
                        launched++;
                    }
                }

                // Counted after the moves, so the first phase-1 tick runs as step 0: the banner
                // moves but the panel does not.
                stepCounter++;
                break;
            }
            // During the demo only screenArg 4 or 5 react to this key; any other value keeps the
            // demo running.
            if((keys & 0x1000) != 0)
            {
                if(screenArg == 4)
                {
                    MIDletController.getInstance().canvas.queueScreen(0, 3, -1);
                    return;
                }
                if(screenArg == 5)
                {
                    MIDletController.getInstance().canvas.showOverlay(7);
                    return;
                }
            }
        } else
        if(mode == 0)
        {
            stepCounter++;
            // The splash lasts 15 ticks, then screen 1 is queued with argument -1.
            if(stepCounter % 15 == 0)
            {
                MIDletController.getInstance().canvas.queueScreen(0, 1, -1);
                stepCounter = 0;
                return;
            }
        } else
        {
            if(mode == 5 || mode == 6 || mode == 7)
            {
                animFrame = animFrame > 1 ? 0 : animFrame + 1;
                handleBack(keys);
                return;
            }
            animFrame = animFrame > 1 ? 0 : animFrame + 1;
            if(mode == 10 || mode == 11)
            {
                handleEntryKeys(keys);
                return;
            }
            if(mode == 14)
            {
                if((keys & 0x1000) != 0)
                {
                    MIDletController.getInstance().canvas.runQueued();
                    return;
                }
                // The error page draws its text from the top (drawResultMessage) and holds no
                // entry lines, so it has nothing to scroll.
            } else
            if(mode == 13)
            {
                // The 0x4000 bit leaves for the screen held in screenArg. The bit groups that also
                // carry the entry form's focus bits scroll by three lines.
                if((keys & 0x4000) != 0)
                {
                    MIDletController.getInstance().canvas.queueScreen(0, screenArg, -1);
                    return;
                }
                if((keys & 0x800040) != 0)
                {
                    scrollDown();
                    return;
                }
                if((keys & 0x20002) != 0)
                {
                    scrollUp();
                    return;
                }
            } else
            if(mode == 17)
            {
                // Same handling as the page above, except that it returns to screen 3.
                if((keys & 0x4000) != 0)
                {
                    MIDletController.getInstance().canvas.queueScreen(0, 3, -1);
                    return;
                }
                if((keys & 0x800040) != 0)
                {
                    scrollDown();
                    return;
                }
                if((keys & 0x20002) != 0)
                {
                    scrollUp();
                    return;
                }
            } else
            if(mode == 8 || mode == 16 || mode == 9)
            {
                // Pages 8, 9 and 16 return to the entry form, screen 10, and hand screenArg back.
                if((keys & 0x4000) != 0)
                {
                    MIDletController.getInstance().canvas.queueScreen(0, 10, screenArg);
                    return;
                }
                if((keys & 0x800040) != 0)
                {
                    scrollDown();
                    return;
                }
                if((keys & 0x20002) != 0)
                {
                    scrollUp();
                    return;
                }
            } else
            if(mode == 15 && (keys & 0x1000) != 0)
            {
                MIDletController.getInstance().canvas.queueScreen(0, 3, -1);
                return;
            }
        }
    }

    /**
     * Clears to white first, so modes with no drawing branch here show a blank screen under any
     * overlay. Each mode draws back to front: background, then header or frame, then text.
     */
    public final void render(Graphics g)
    {
        if(loading)
            return;
        clearBackground(g, 0xffffff);
        if(mode == 2)
        {
            demoRace.paint(g);
            // Anchored by HCENTER, so bannerX, which tick moves, is the image centre.
            g.drawImage(bannerImage, bannerX, 4, Graphics.TOP | Graphics.HCENTER);
            panelSprite.draw(g);
            for(int i = 0; i < sparkleSprites.length; i++)
                sparkleSprites[i].paint(g);

            // The label appears only after the banner's last bounce step, step 8.
            if(introPhase == 1 && stepCounter > 8)
                GameUtil.drawRightBanner(g, GameUtil.languageStrings[8]);
            return;
        }
        if(mode == 0)
        {
            // Centred on the point (66, 88); 66 is half of the 132-pixel width that drawTitle
            // centres within.
            g.drawImage(splashImage, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if(mode == 4)
            return;
        if(mode == 5 || mode == 6 || mode == 7)
        {
            backgroundSprite.draw(g);
            frameSprite.draw(g);
            // Help titles are drawn at y 8 rather than at the y 3 that drawMessage uses.
            ScreenBase.drawLines(0, titleLines, 66, 8, 0, titleLines.length, Graphics.TOP | Graphics.HCENTER, g);
            drawEntries(g);
            GameUtil.drawRightBanner(g, GameUtil.languageStrings[10]);
            return;
        }
        if(mode == 10 || mode == 11)
        {
            backgroundSprite.draw(g);
            headerSprite.draw(g);
            drawNameEntry(g);
            GameUtil.drawLeftBanner(g, GameUtil.languageStrings[8]);
            GameUtil.drawRightBanner(g, GameUtil.languageStrings[10]);
            return;
        }
        if(mode == 12)
        {
            backgroundSprite.draw(g);
            headerSprite.draw(g);
            drawTitle(g);
            return;
        }
        if(mode == 14)
        {
            backgroundSprite.draw(g);
            headerSprite.draw(g);
            drawMessage(g);
            drawResultMessage(g);
            GameUtil.drawRightBanner(g, GameUtil.languageStrings[10]);
            return;
        }
        if(mode == 13 || mode == 17 || mode == 8 || mode == 16 || mode == 9)
        {
            backgroundSprite.draw(g);
            headerSprite.draw(g);
            drawMessage(g);
            drawEntries(g);
            GameUtil.drawLeftBanner(g, GameUtil.languageStrings[8]);
        } else
        if(mode == 15)
        {
            backgroundSprite.draw(g);
            headerSprite.draw(g);
            drawMessage(g);
            drawScores(g);
            GameUtil.drawRightBanner(g, GameUtil.languageStrings[10]);
            return;
        }
    }

    /**
     * Builds the demo race, calls the inherited start and removes any overlay before the demo
     * shows.
     */
    private void startGame()
    {
        demoRace = new RaceScreen();
        start();
        MIDletController.getInstance().canvas.hideOverlay();
    }

    /**
     * Draws the wrapped title from setMessage, centred at x 66; draws nothing when no title was
     * set.
     */
    private void drawMessage(Graphics g)
    {
        if(titleLines != null)
        {
            ScreenBase.drawLines(0, titleLines, 66, 3, 0, titleLines.length, Graphics.TOP | Graphics.HCENTER, g);
        }
    }

    /**
     * Draws visibleLines entry lines from scrollOffset in font 1, left-aligned at x 5 and y 33.
     */
    private void drawEntries(Graphics g)
    {
        ScreenBase.drawLines(1, entryLines, 5, 33, scrollOffset, visibleLines, Graphics.TOP | Graphics.LEFT, g);
    }

    /**
     * Lays out the entry form: title, name label and field at y 36, code label and field at y 60,
     * and three option boxes in mode 10 only. A field gets the focused style when focus equals its
     * index. It reads titleLines[0], so setMessage must have run, as enter does for modes 10 and
     * 11.
     */
    private void drawNameEntry(Graphics g)
    {
        g.setColor(0);
        ScreenBase.drawText(0, titleLines[0], 66, 3, Graphics.TOP | Graphics.HCENTER, g);
        g.setColor(0);
        ScreenBase.drawText(1, GameUtil.languageStrings[38], 66, 27, Graphics.TOP | Graphics.HCENTER, g);
        drawTextField(nameBuffer.toString(), 32, 36, 67, 12, 32, 35, 67, 13, 32, 36, 67, 12, focus == focusName, g);
        g.setColor(0);
        ScreenBase.drawText(1, GameUtil.languageStrings[39], 66, 51, Graphics.TOP | Graphics.HCENTER, g);
        drawTextField(codeBuffer.toString(), 32, 60, 67, 12, 32, 59, 67, 13, 32, 60, 67, 12, focus == focusCode, g);
        if(mode == 10)
        {
            // These y values are bottom edges, since drawSelectionBox subtracts the height. This
            // box spans y 114 to 125, and its label is anchored BOTTOM | HCENTER at 124.
            drawSelectionBox(5, 125, 122, 11, 5, 125, 122, 11, 5, 125, 122, 11, focus == focusFirstOption, g);
            g.setColor(0);
            ScreenBase.drawText(1, GameUtil.languageStrings[40], 66, 124, Graphics.BOTTOM | Graphics.HCENTER, g);
            drawSelectionBox(5, 138, 122, 11, 5, 138, 122, 11, 5, 138, 122, 11, focus == focusSecondOption, g);
            g.setColor(0);
            ScreenBase.drawText(1, GameUtil.languageStrings[41], 66, 137, Graphics.BOTTOM | Graphics.HCENTER, g);
            drawSelectionBox(5, 151, 122, 11, 5, 151, 122, 11, 5, 151, 122, 11, focus == focusThirdOption, g);
            g.setColor(0);
            ScreenBase.drawText(1, GameUtil.languageStrings[42], 66, 150, Graphics.BOTTOM | Graphics.HCENTER, g);
        }
    }

    /**
     * When not focused, fills the plain rectangle. When focused, fills the focus rectangle,
     * outlines it and draws a one-pixel cursor bar one line height below focusY, as wide as the
     * letter N. Either way, the text is then drawn centred at x 66 on top.
     */
    private void drawTextField(String text, int x, int y, int width, int height, int outlineX, int outlineY, int outlineWidth, int outlineHeight, 
            int focusX, int focusY, int focusWidth, int focusHeight, boolean focused, Graphics g)
    {
        if(!focused)
        {
            g.setColor(0x91ac);
            g.fillRect(x, y, width, height);
        } else
        {
            g.setColor(0xffff00);
            g.fillRect(focusX, focusY, focusWidth, focusHeight);
            g.setColor(0x359da);
            g.drawRect(outlineX, outlineY, outlineWidth, outlineHeight);
            g.setColor(0);
            int textWidth = 0;
            if(text.length() > 0)
            {
                // The cursor goes after the text without its last character when the name has
                // focus, since that character is the letter being typed, or when the code is full,
                // since the next digit replaces it. Example: code "123456" measures "12345", and
                // the bar starts at 66 plus half that width.
                String before = text;
                if(focus == focusName || focus == focusCode && text.length() == codeLength)
                    before = text.substring(0, text.length() - 1);
                textWidth = ScreenBase.measureText(1, before);
            }
            g.fillRect(66 + (textWidth / 2), focusY + ScreenBase.getLineHeight(1), ScreenBase.measureText(1, "N"), 1);
        }

        if(text != null)
        {
            g.setColor(0);
            ScreenBase.drawText(1, text, 66, focusY, Graphics.TOP | Graphics.HCENTER, g);
        }
    }

    /**
     * Same two styles as drawTextField but without text or cursor. The y arguments are bottom
     * edges, turned into tops by subtracting the height.
     */
    private void drawSelectionBox(int x, int bottom, int width, int height, int outlineX, int outlineBottom, int outlineWidth, int outlineHeight, int focusX, 
            int focusBottom, int focusWidth, int focusHeight, boolean focused, Graphics g)
    {
        if(!focused)
        {
            g.setColor(0x91ac);
            g.fillRect(x, bottom - height, width, height);
            return;
        } else
        {
            g.setColor(0xffff00);
            g.fillRect(focusX, focusBottom - focusHeight, focusWidth, focusHeight);
            g.setColor(0x359da);
            g.drawRect(outlineX, outlineBottom - outlineHeight, outlineWidth, outlineHeight);
            return;
        }
    }

    /**
     * Centres string 46 across 132 pixels by hand. Example: a 60-pixel string starts at x (132 -
     * 60) / 2 = 36, at y 88.
     */
    private void drawTitle(Graphics g)
    {
        ScreenBase.drawText(1, GameUtil.languageStrings[46], (132 - ScreenBase.measureText(1, GameUtil.languageStrings[46])) / 2, 88, Graphics.TOP | Graphics.LEFT, g);
    }

    /**
     * Picks the body text from screenArg: -6 appends the first item of the server response to
     * string 48, -7 and -5 show string 50, and any other value shows string 49. The lines are
     * wrapped to 122 px and all drawn from y 33, with no scrolling.
     */
    private void drawResultMessage(Graphics g)
    {
        String lines[] = null;
        if(screenArg == -6)
            lines = ScreenBase.wrapText(1, new StringBuffer().append(GameUtil.languageStrings[48]).append(" ").append(ServerConnection.getInstance().responseItems.elementAt(0)).toString(), 122);
        else
        if(screenArg == -7 || screenArg == -5)
            lines = ScreenBase.wrapText(1, GameUtil.languageStrings[50], 122);
        else
            lines = ScreenBase.wrapText(1, GameUtil.languageStrings[49], 122);
        ScreenBase.drawLines(1, lines, 5, 33, 0, lines.length, Graphics.TOP | Graphics.LEFT, g);
    }

    /**
     * Help pages: the 0x1000 bit queues screen 4; otherwise the down or up bit groups scroll by
     * three lines. Only the first matching group acts.
     */
    private void handleBack(int keys)
    {
        if((keys & 0x1000) != 0)
            MIDletController.getInstance().canvas.queueScreen(0, 4, -1);
        else
        if((keys & 0x800040) != 0)
            scrollDown();
        else
        if((keys & 0x20002) != 0)
            scrollUp();
    }

    /**
     * Draws each row from y 32, with the rank at x 18 and either the name or the score at x 73.
     * Rows switch from name to score one by one, a second apart, counted from lastKeyTime. Once
     * every row plus one more second has passed, lastKeyTime is reset and the cycle repeats.
     * Example: with 3 rows, row 0 shows its score after 1 s, row 2 after 3 s, and the reset comes
     * after 4 s.
     */
    private void drawScores(Graphics g)
    {
        int y = 32;
        boolean gapMarked = false;
        for(int row = 0; row < scoreTable[0].length; row++)
        {
            // A single "..." row separates the top three from the first row ranked below them; for
            // example, ranks 1, 2, 3 and 8 draw "..." just before 8.
            if(scoreRanks[row] > 3 && !gapMarked)
            {
                ScreenBase.drawText(1, "...", 66, y, Graphics.VCENTER | Graphics.HCENTER, g);
                y += ScreenBase.getLineHeight(1);
                gapMarked = true;
            }
            ScreenBase.drawText(1, String.valueOf(scoreRanks[row]), 18, y, Graphics.TOP | Graphics.LEFT, g);
            // Each row switches from the name to the score one second after the previous one
            if(lastKeyTime + (row + 1) * 1000 < System.currentTimeMillis())
            {
                ScreenBase.drawText(1, scoreTable[1][row], 73, y, Graphics.TOP | Graphics.LEFT, g);
                if(lastKeyTime + (scoreTable[0].length + 1) * 1000 < System.currentTimeMillis())
                    lastKeyTime = System.currentTimeMillis();
            } else
            {
                ScreenBase.drawText(1, scoreTable[0][row], 73, y, Graphics.TOP | Graphics.LEFT, g);
            }
            y += ScreenBase.getLineHeight(1) + 6;
        }

    }

    /**
     * Reads the server response as records of four items in order: an Integer rank, a Byte flag, a
     * String name and a String score. Items after the last whole record are ignored, since count
     * is size / 4.
     */
    private void loadScores()
    {
        Vector items = ServerConnection.getInstance().responseItems;
        int count = items.size() / 4;
        scoreTable = new String[2][count];
        scoreRanks = new int[count];
        scoreFlags = new byte[count];
        int item = 0;
        for(int row = 0; row < count; row++)
        {
            scoreRanks[row] = ((Integer)items.elementAt(item++)).intValue();
            scoreFlags[row] = ((Byte)items.elementAt(item++)).byteValue();
            scoreTable[0][row] = (String)items.elementAt(item++);
            String padded = (String)items.elementAt(item++);
            // Scores are left-padded with zeros to nameLength, 7 characters: "450" becomes
            // "0000450". Longer strings are kept as they are.
            for(int length = padded.length(); length < nameLength; length++)
                padded = new StringBuffer().append("0").append(padded).toString();

            scoreTable[1][row] = padded;
        }

    }

    /**
     * Trimmed, so the entry form's trailing placeholder space is dropped; returns empty before any
     * entry page has run.
     */
    public static final String getName()
    {
        if(nameBuffer != null)
            return nameBuffer.toString().trim();
        else
            return "";
    }

    /**
     * Trimmed like getName; returns empty before any entry page has run.
     */
    public static final String getCode()
    {
        if(codeBuffer != null)
            return codeBuffer.toString().trim();
        else
            return "";
    }

    /**
     * Static, and reads the static screenArg. A new player goes to screen 13 with screenArg as its
     * argument; an existing player goes straight to screen screenArg with -1.
     */
    public final static void navigateAfterChoice(boolean newPlayer)
    {
        if(newPlayer)
            MIDletController.getInstance().canvas.queueScreen(0, 13, screenArg);
        else
            MIDletController.getInstance().canvas.queueScreen(0, screenArg, -1);
    }

    public final void onPause()
    {
    }

    public final void onResume()
    {
    }

    /**
     * Moves three lines down but never past entryLines.length - visibleLines - 1. Example: 20
     * lines with 10 visible go 0, 3, 6, 9 and then stay at 9. Nothing happens when exactly
     * visibleLines lines exist.
     */
    private void scrollDown()
    {
        if(entryLines.length == visibleLines)
            return;
        if(scrollOffset > entryLines.length - visibleLines)
            return;
        scrollOffset += 3;
        if(scrollOffset >= entryLines.length - visibleLines - 1)
            scrollOffset = (entryLines.length - visibleLines) - 1;
    }

    /**
     * Moves three lines up and stops at 0.
     */
    private void scrollUp()
    {
        if(scrollOffset >= 3)
            scrollOffset -= 3;
        else
            scrollOffset = 0;
    }

    /**
     * Wraps the title in font 0 to the full 132-pixel width; drawMessage and drawNameEntry read
     * the result.
     */
    public final void setMessage(String message)
    {
        titleLines = ScreenBase.wrapText(0, message, 132);
    }

    /**
     * Wraps each entry in font 1 to 122 px and keeps the wrapped arrays in order. It then copies
     * them into one array with room for a final empty line. Example: entries that wrap to 2 and 3
     * lines give 6 elements, the sixth being "".
     */
    public final void setEntries(String entries[])
    {
        Vector parts = new Vector();
        int lineCount = 0;
        for(int e = 0; e < entries.length; e++)
        {
            String wrapped[] = ScreenBase.wrapText(1, entries[e], 122);
            lineCount += wrapped.length;
            parts.addElement(wrapped);
        }

        String lines[] = new String[lineCount + 1];
        int pos = 0;
        for(int p = 0; p < parts.size(); p++)
        {
            String part[] = (String[])parts.elementAt(p);
            System.arraycopy(part, 0, lines, pos, part.length);
            pos += part.length;
        }

        lines[lines.length - 1] = "";
        entryLines = lines;
    }

    /**
     * Digits map to key bits 15 to 24, with digit 0 on bit 15. The lowest pressed digit wins, and
     * -1 means none. The caller checks 0x1ff8000, which is exactly those ten bits, so it never
     * receives -1.
     */
    private static int keyToDigit(int keys)
    {
        for(int digit = 0; digit <= 9; digit++)
            if((keys & 1 << digit + 15) != 0)
                return digit;

        return -1;
    }

    /**
     * Called on every tick of the entry pages. It handles at most one key group per call, in this
     * order: confirm, back, digits, delete, next, previous. It then checks the letter timeout.
     */
    private void handleEntryKeys(int keys)
    {
        if((keys & 0x4000) != 0)
        {
            if(focus == focusFirstOption)
                MIDletController.getInstance().canvas.queueScreen(0, 9, screenArg);
            else
            if(focus == focusSecondOption)
                MIDletController.getInstance().canvas.queueScreen(0, 16, screenArg);
            else
            if(focus == focusThirdOption)
                MIDletController.getInstance().canvas.queueScreen(0, 11, screenArg);
            else
            if(nameBuffer.toString().trim().length() > 0 && codeBuffer.toString().trim().length() > 0)
            {
                // Both fields hold text: queue the waiting screen 12 and send the request, passing
                // true only from mode 10.
                MIDletController.getInstance().canvas.queueScreen(0, 12, screenArg);
                ServerConnection.getInstance().sendRequest(mode == 10);
            } else
            {
                // A blank name or code sets -7, which makes drawResultMessage show string 50 on
                // the error page.
                screenArg = -7;
                MIDletController.getInstance().canvas.queueScreen(0, 14, screenArg);
            }
        } else
        if((keys & 0x1000) != 0)
        {
            // Back from mode 10 goes to screen 3, and back from mode 11 goes to screen 10 with
            // screenArg.
            if(mode == 10)
                MIDletController.getInstance().canvas.queueScreen(0, 3, -1);
            else
            if(mode == 11)
                MIDletController.getInstance().canvas.queueScreen(0, 10, screenArg);
            else
                MIDletController.getInstance().canvas.runQueued();
        } else
        if((keys & 0x1ff8000) != 0)
        {
            // Digits type letters into the name or digits into the code; the option boxes ignore
            // them. A full six-digit code has its last digit replaced: "123456" followed by 7
            // gives "123457".
            if(focus == focusName)
                typeLetter(keyToDigit(keys));
            else
            if(focus == focusCode)
                if(codeBuffer.length() < codeLength)
                    codeBuffer.append(String.valueOf(keyToDigit(keys)).charAt(0));
                else
                    codeBuffer.setCharAt(codeBuffer.length() - 1, String.valueOf(keyToDigit(keys)).charAt(0));
        } else
        if((keys & 0x4) != 0)
        {
            if(focus == focusCode)
            {
                if(codeBuffer.length() > 0)
                    codeBuffer.setLength(codeBuffer.length() - 1);
            } else
            if(focus == focusName)
            {
                // Deleting from the name first drops a trailing space slot, if more than one
                // character remains, and then blanks the new last character, so the slot moves
                // back one letter. Example: "AB " becomes "A ".
                if(nameBuffer.length() > 1 && nameBuffer.charAt(nameBuffer.length() - 1) == ' ')
                    nameBuffer.setLength(nameBuffer.length() - 1);
                nameBuffer.setCharAt(nameBuffer.length() - 1, ' ');
            }
            // With lastKeyTime at 0, typeLetter never opens a new slot, so the next letter press
            // edits the current one.
            lastKeyTime = 0L;
        } else
        if((keys & 0x40) != 0)
        {
            lastKeyTime = 0L;
            // Focus wraps forward: 0, 1 and back to 0 in mode 11; 0 to 4 and back to 0 in mode 10.
            focus++;
            if(mode == 11 && focus > focusCode)
                focus = focusName;
            else
            if(focus > focusThirdOption)
                focus = focusName;
            // Leaving the name after a finished letter opens a space slot when there is room, so
            // coming back starts a new letter rather than cycling the last one.
            if(focus > focusName && nameBuffer.length() < nameLength && nameBuffer.length() > 0 && nameBuffer.charAt(nameBuffer.length() - 1) != ' ')
                nameBuffer.append(' ');
        } else
        if((keys & 2) != 0)
        {
            lastKeyTime = 0L;
            focus--;
            // Wraps backward to the last index the mode allows.
            if(focus < 0)
                if(mode == 11)
                    focus = focusCode;
                else
                    focus = focusThirdOption;
            if(focus > focusName && nameBuffer.length() < nameLength && nameBuffer.length() > 0 && nameBuffer.charAt(nameBuffer.length() - 1) != ' ')
                nameBuffer.append(' ');
        }
        // After a second without a key press the current letter is committed
        if(lastKeyTime != 0L && System.currentTimeMillis() - lastKeyTime > 1000L && focus == focusName && nameBuffer.length() < nameLength)
        {
            // Example: an "A" typed more than a second ago becomes "A ", so another press of key 2
            // starts a new 'A' instead of turning the first into 'B'.
            lastKeyTime = 0L;
            nameBuffer.append(' ');
        }
    }

    /**
     * Multi-tap entry on the last character of nameBuffer: the last character advances to the next
     * letter of the key's string and wraps back to its start. Example: 2, 2 gives "B"; then 3
     * gives "BD"; pressing 2 five times cycles A, B, C, 2, A.
     */
    private void typeLetter(int digit)
    {
        // A different digit pressed while a letter is pending opens a new space slot, but only
        // while the name is under seven characters; when the name is full, the last character is
        // overwritten instead.
        if(lastDigit != digit && lastKeyTime != 0L && nameBuffer.length() <= nameLength - 1)
        {
            lastKeyTime = 0L;
            nameBuffer.append(' ');
        }
        int letter = 0;
        if(nameBuffer.length() > 0)
        {
            // A character that is not in this key's string, such as the space slot, gives indexOf
            // -1, so counting starts at the key's first letter.
            letter = keyLetters[digit].indexOf(nameBuffer.charAt(nameBuffer.length() - 1));
            letter++;
        }
        if(letter >= keyLetters[digit].length())
            letter = 0;
        if(nameBuffer.length() > 0)
            nameBuffer.setCharAt(nameBuffer.length() - 1, keyLetters[digit].charAt(letter));
        else
            nameBuffer.append(keyLetters[digit].charAt(letter));
        lastKeyTime = System.currentTimeMillis();
        lastDigit = digit;
    }
}
