package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class ScreenBase implements Runnable {
    public boolean loading;
    public int mode;
    public Thread worker;
    public boolean started;
    public int progressX;
    private Image progressImage;
    private String loadingText;
    private ResourceSprite backdrop;
    private int shownTip = -1;
    private static final Image[] fontImages = new Image[2];
    private static final int[] fontHeights = new int[]{12, 9};
    private static short[][] glyphX = new short[2][];
    private static byte[][] glyphWidths = new byte[2][];
    private static final int[] spaceWidths = new int[]{3, 4};
    private static final int[] lineSpacing = new int[]{3, 3};
    private static final int[] glyphGaps = new int[]{0, 1};

    public void run() {
    }

    public abstract void render(Graphics graphics);

    public abstract void enter(int mode, int param);

    public abstract void leave(int nextScreen);

    public abstract void tick();

    /**
     * Clears the cached loading screen state.
     */
    public final void reset() {
        shownTip = -1;
        backdrop = null;
        progressImage = null;
        loadingText = null;
    }

    public abstract void onPause();

    public abstract void onResume();

    /**
     * Draws the loading screen for the given level
     *
     * @param graphics
     * @param level    the level index; -1 shows the screen without a tip.
     */
    public final void drawLoadingScreen(Graphics graphics, int level) {
        if (level == -1 && shownTip != -2) {
            backdrop = new ResourceSprite("screens.bvg", 3);
            progressImage = GameUtil.loadImage(5019);
            loadingText = new StringBuffer().append(GameUtil.languageStrings[12].toUpperCase()).append("...").toString();
            backdrop.draw(graphics);
            shownTip = -2;
        } else if (level != -1 && shownTip != GameUtil.levelTips[level]) {
            shownTip = GameUtil.levelTips[level];
            String label = GameUtil.getTipTitle(shownTip);
            String message = GameUtil.getTipText(shownTip);
            String[] messages = wrapText(1, message, 102);
            backdrop = new ResourceSprite("screens.bvg", 3);
            progressImage = GameUtil.loadImage(5019);
            loadingText = new StringBuffer().append(GameUtil.languageStrings[12].toUpperCase()).append("...").toString();
            Image icons = GameUtil.loadImage(5016);
            ResourceSprite textBar = new ResourceSprite("screens.bvg", 9);
            backdrop.draw(graphics);
            textBar.draw(graphics);
            int cellWidth = icons.getWidth() / 4;
            GameUtil.drawClippedRegion(graphics, icons, cellWidth * GameUtil.iconCell(shownTip), 0, cellWidth, icons.getHeight(), Sprite.TRANS_NONE, 6, 6, Graphics.TOP | Graphics.LEFT);
            drawText(0, label, 36, 17, Graphics.TOP | Graphics.LEFT, graphics);
            drawLines(1, messages, 9, 35, 0, messages.length, Graphics.TOP | Graphics.LEFT, graphics);
        } else {
            if (level != -1) {
                int toolbarY = 176 - progressImage.getHeight();
                GameUtil.setClipRect(graphics, 0, toolbarY, 132, 176 - toolbarY);
            }
            backdrop.draw(graphics);
        }
        drawText(0, loadingText, 66, 169, Graphics.BOTTOM | Graphics.HCENTER, graphics);
        GameUtil.drawClippedRegion(graphics, progressImage, 0, 0, progressImage.getWidth() / 3, progressImage.getHeight(), Sprite.TRANS_ROT270, progressX, GameUtil.progressY, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Clears the background with the given color
     *
     * @param graphics
     * @param color    the fill color; negative values only reset the clip
     */
    public final void clearBackground(Graphics graphics, int color) {
        graphics.setClip(0, 0, 132, 176);
        if (color >= 0) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        }
    }

    /**
     * Starts the worker thread
     */
    public final void start() {
        progressX = 0;
        started = true;
        worker = new Thread(this);
        worker.start();
    }

    private static void buildGlyphTable(int font, byte[] widths, String chars, boolean uniform) {
        int length = chars.length();
        char maxChar = '\u0000';
        if (!isValidFont(font)) {
            return;
        }
        int index = 0;
        while (index < length) {
            char ch;
            if ((ch = chars.charAt(index)) > maxChar) {
                maxChar = ch;
            }
            index++;
        }
        glyphX[font] = new short[maxChar + 1];
        glyphWidths[font] = new byte[maxChar + 1];
        short offset = 0;
        index = 0;
        while (index < length) {
            char ch = chars.charAt(index);
            glyphX[font][ch] = offset;
            if (!uniform) {
                glyphWidths[font][ch] = widths[index];
                offset = (short) (offset + widths[index]);
            } else {
                glyphWidths[font][ch] = widths[0];
                offset = (short) (offset + widths[0]);
            }
            index++;
        }
    }

    private static final String getCharset(int font) {
        String charset = null;
        switch (font) {
            case 0:
                charset = "?¿!¡:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ'/#ÁÀÂÃÄÉÈÊËÍÌÎÏÓÒÔÕÖÚÙÛÜÇÑß0123456789";
                break;
            case 1:
                charset = "?¿!¡:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ'/#ÁÀÂÃÄÉÈÊËÍÌÎÏÓÒÔÕÖÚÙÛÜÇÑß0123456789@*©\"";
                break;
        }
        return charset;
    }

    private static final byte[] getWidths(int font) {
        byte[] widths = null;
        switch (font) {
            case 0:
                widths = new byte[]{7, 7, 3, 3, 3, 3, 3, 4, 8, 7, 8, 7, 7, 7, 8, 7,
                        4, 6, 8, 6, 9, 8, 8, 7, 8, 7, 8, 7, 7, 7, 10, 8,
                        7, 7, 3, 9, 6, 8, 8, 8, 8, 8, 7, 7, 7, 7, 4, 4,
                        5, 5, 8, 8, 8, 8, 8, 7, 7, 7, 7, 8, 8, 6, 5, 4,
                        5, 5, 6, 5, 5, 5, 5, 5, 9};
                break;
            case 1:
                widths = new byte[]{4, 4, 1, 1, 1, 1, 2, 3, 5, 5, 5, 5, 4, 4, 5, 5,
                        3, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                        5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 3, 3,
                        3, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3,
                        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3};
                break;
        }
        return widths;
    }

    private static boolean isValidFont(int font) {
        return font >= 0 && font < 2;
    }

    private static boolean isFontLoaded(int font) {
        boolean loaded = false;
        if (isValidFont(font) && fontImages[font] != null && glyphX[font] != null && glyphWidths[font] != null) {
            loaded = true;
        }
        return loaded;
    }

    public static final Image loadFontImage(int font) {
        Image image = null;
        switch (font) {
            case 0:
                image = GameUtil.loadImage(5007);
                break;
            case 1:
                image = GameUtil.loadImage(5006);
                break;
        }
        return image;
    }

    public static final boolean loadFont(int font, boolean uniform) {
        if (isValidFont(font)) {
            if (!isFontLoaded(font)) {
                fontImages[font] = loadFontImage(font);
                if (fontImages[font] == null) {
                    return false;
                }
                buildGlyphTable(font, getWidths(font), getCharset(font), uniform);
            }
            return true;
        }
        return false;
    }

    public static final boolean unloadFont(int font) {
        if (isValidFont(font)) {
            fontImages[font] = null;
            glyphX[font] = null;
            glyphWidths[font] = null;
            return true;
        }
        return false;
    }

    /**
     * Returns the space width of the given font
     *
     * @param font
     * @return -1 if the font is invalid; width of space
     */
    public static final int getSpaceWidth(int font) {
        int width = -1;
        if (isValidFont(font)) {
            width = spaceWidths[font];
        }
        return width;
    }

    /**
     * Returns the line spacing of the given font
     *
     * @param font
     * @return -1 if the font is invalid; vertical space between lines
     * measured in pixels
     */
    public static final int getLineSpacing(int font) {
        int spacing = -1;
        if (isValidFont(font)) {
            spacing = lineSpacing[font];
        }
        return spacing;
    }

    /**
     * Computes the number of lines of the given font that fit in the given
     * height.
     *
     * @param font
     * @param dim  height to compute the lines
     * @return -1 if the font is invalid; the number of lines
     */
    public static final int computeLines(int font, int dim) {
        int lines = -1;
        if (isValidFont(font)) {
            dim += getLineSpacing(font);
            lines = dim / (getLineHeight(font) + getLineSpacing(font));
        }
        return lines;
    }

    /**
     * Returns the horizontal gap added after each glyph of the given font
     *
     * @param font
     * @return -1 if the font is invalid; gap in pixels
     */
    public static final int getGlyphGap(int font) {
        int gap = -1;
        if (isValidFont(font)) {
            gap = glyphGaps[font];
        }
        return gap;
    }

    /**
     * Whether the character has or not a glyph image.
     *
     * @param font
     * @param ch   The character to check
     * @return true if the character has a glyph, false otherwise
     */
    public static final boolean hasGlyph(int font, char ch) {
        if (isValidFont(font) && getCharset(font).indexOf(ch) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the image of the given font
     *
     * @param font
     * @return null if the font is invalid or not loaded; image with the glyphs
     * of the given font
     */
    public static final Image getFontImage(int font) {
        Image image = null;
        if (isFontLoaded(font)) {
            image = fontImages[font];
        }
        return image;
    }

    /**
     * Returns the glyph width of the given character
     *
     * @param font
     * @param ch   the character
     * @return -1 if the font is invalid or not loaded; glyph width of the given
     * character
     */
    public static final int getGlyphWidth(int font, char ch) {
        byte width = -1;
        if (isFontLoaded(font)) {
            width = glyphWidths[font][ch];
        }
        return width;
    }

    /**
     * Returns the glyph x-origin of the given character
     *
     * @param font the preloaded font
     * @param ch   the character
     * @return -1 if the font is invalid or not loaded; glyph x-origin of the
     * given character
     */
    public static final int getGlyphX(int font, char ch) {
        short x = -1;
        if (isFontLoaded(font)) {
            x = glyphX[font][ch];
        }
        return x;
    }

    /**
     * Returns the line height of the given font
     *
     * @param font
     * @return -1 if the font is invalid; line height of the given font
     */
    public static final int getLineHeight(int font) {
        int height = -1;
        if (isValidFont(font)) {
            height = fontHeights[font];
        }
        return height;
    }

    /**
     * Returns the width of the given string
     *
     * @param font the preloaded font
     * @param txt  the text
     * @return width of the given string
     */
    public static final int measureText(int font, String txt) {
        int width = 0;
        if (isFontLoaded(font)) {
            for (int i = 0; i < txt.length(); i++) {
                if (txt.charAt(i) == ' ') {
                    width += getSpaceWidth(font);
                } else {
                    width += getGlyphWidth(font, txt.charAt(i)) + getGlyphGap(font);
                }
            }
        }
        return width - getGlyphGap(font);
    }

    /**
     * Wraps the given text at spaces into lines no wider than maxWidth using
     * the given font.
     *
     * @param font     the font to use
     * @param str      the text to wrap
     * @param maxWidth the maximum width of each line
     * @return null if the font is invalid; the wrapped text in lines
     */
    public static final String[] wrapText(int font, String str, int maxWidth) {
        if (isValidFont(font)) {
            if (str.length() == 0) {
                return new String[]{""};
            }
            Vector parts = new Vector();
            int limit = maxWidth;
            int pos = 0;
            int found = 0;
            while (pos < str.length() && found != -1) {
                if ((found = str.indexOf(' ', pos)) != -1) {
                    parts.addElement(str.substring(pos, found));
                    pos = found + 1;
                    continue;
                }
                parts.addElement(str.substring(pos, str.length()));
            }
            int lineIdx = 0;
            int lineWidth = 0;
            String[] lines = new String[parts.size()];
            for (int i = 0; i < parts.size(); i++) {
                if (lines[lineIdx] == null) {
                    lines[lineIdx] = "";
                }
                String chunk = (String) parts.elementAt(i);
                if ((lineWidth += measureText(font, chunk) + getSpaceWidth(font)) <= limit && !lines[lineIdx].endsWith("\n ")) {
                    lines[lineIdx] = new StringBuffer().append(lines[lineIdx]).append(chunk).append(" ").toString();
                    continue;
                }
                if (!lines[lineIdx].equals("")) {
                    lineIdx++;
                }
                lineWidth = measureText(font, chunk) + getSpaceWidth(font);
                lines[lineIdx] = new StringBuffer().append(chunk).append(" ").toString();
            }
            String[] trimmed = new String[lineIdx + 1];
            System.arraycopy(lines, 0, trimmed, 0, lineIdx + 1);
            parts.setSize(0);
            return trimmed;
        }
        return null;
    }

    /**
     * Draws the given portion of lines of text at the given anchor point.
     *
     * @param font
     * @param lines     the lines to draw
     * @param x         the x-coordinate of the anchor point
     * @param y         the y-coordinate of the anchor point
     * @param firstLine the first line to draw
     * @param numLines  the number of lines to draw
     * @param anchor    the anchor point for positioning the lines
     * @param g         the Graphics object to draw
     * @return false if the font is not loaded; true otherwise
     */
    public static final boolean drawLines(int font, String[] lines, int x, int y, int firstLine, int numLines, int anchor, Graphics g) {
        if (isFontLoaded(font)) {
            int totalHeight = numLines * getLineHeight(font) + (numLines - 1) * getLineSpacing(font);
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= totalHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= totalHeight / 2;
            }
            int align = Graphics.TOP;
            if ((anchor & Graphics.RIGHT) != 0) {
                align = Graphics.TOP | Graphics.RIGHT;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                align = Graphics.TOP | Graphics.HCENTER;
            }
            int lineY = y;
            for (int j = firstLine; j < lines.length && j < firstLine + numLines; j++) {
                drawText(font, lines[j], x, lineY, align, g);
                lineY += getLineHeight(font) + getLineSpacing(font);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the text
     *
     * @param font   the preloaded font
     * @param str    the text to draw
     * @param x      the x-coordinate of the anchor point
     * @param y      the y-coordinate of the anchor point
     * @param anchor the anchor point for text positioning
     * @param g      the Graphics object to draw on
     * @return false if the font is not loaded; true otherwise
     */
    public static final boolean drawText(int font, String str, int x, int y, int anchor, Graphics g) {
        if (isFontLoaded(font)) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= getLineHeight(font);
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= getLineHeight(font) / 2;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= measureText(font, str);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= measureText(font, str) / 2;
            }
            int length = str.length();
            int i = 0;
            while (i < length) {
                char c = str.charAt(i);
                if (hasGlyph(font, c)) {
                    GameUtil.setClipRect(g, x, y, getGlyphWidth(font, c), getLineHeight(font));
                    g.drawImage(getFontImage(font), x - getGlyphX(font, c), y, Graphics.TOP | Graphics.LEFT);
                    x += getGlyphWidth(font, c) + getGlyphGap(font);
                } else {
                    x += getSpaceWidth(font);
                }
                i++;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return true;
        }
        return false;
    }
}
