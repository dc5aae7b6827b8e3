package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// Central shared state and utility class. Holds persistent game state (records, language, options, levels) and static helpers (resource loading, fixed-point math, drawing, persistence via MIDP RecordStore).
public final class GameUtil {

    public static final int levelLayouts[][] = new int[][] { { 0, 1, 2, 3 }, { 4, 1, 6, 3 }, { 4, 5, 2, 7 }, { 8, 1, 2, 11 }, { 0, 9, 10, 3 }, { 8, 1, 6, 7 }, { 4, 5, 10, 11 }, { 8, 9, 10, 7 }, { 12 } };

    /**
     * This is 8, the row holding the single value 12.
     */
    public static final int demoLevel = levelLayouts.length - 1;

    public static final int progressY = 169 - ScreenBase.getLineHeight(0) / 2;

    // PNG header and footer wrapped around the stored image data
    private static byte pngHeader[] = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82 };

    private static byte pngFooter[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

    // Stream kept for reading sequential chunks of the same file (file name + position)
    private static InputStream cachedStream = null;

    private static String cachedPath = "";

    private static long cachedPosition = 0;

    private static boolean streamOpen = false;

    private static final int imageOffsets[] = new int[] { 0, 143, 320, 474, 610, 1703, 2693, 3045, 3765, 4024, 4319, 4427, 4530, 4740, 4938, 5231, 5612, 6363, 6541, 6665, 7201, 7391, 7700, 7949, 8096, 8790, 8950, 9167, 9318 };

    private static final int imageSpecs[][] = new int[][] { { 5019, 2, 10228821, 3, 10228821, 4, 12671371, 5, 12671371, 6, 12671371, 7, 12671371, 9, 0, 10, 15000804, 12, 15000804, 14, 4868682, 15, 12671371, 16, 12671371 }, { 5019, 2, 94631, 3, 94631, 4, 103900, 5, 103900, 6, 504062, 7, 16776960, 9, 11460, 10, 103900, 14, 3630335, 15, 103900, 16, 16776960 },
            { 5019, 2, 6625996, 3, 6625996, 4, 14600960, 5, 16508928, 6, 10832639, 7, 14600960, 9, 6625996, 10, 6625996, 11, 14600960, 12, 14600960, 14, 10832639, 15, 6625996, 16, 14600960 }, { 5026, 3, 16760339, 5, 16744214, 8, 16715031 }, { 5026, 2, 1305363, 4, 1818943, 7, 1745464 }, { 5013, 1, 5000268, 2, 13421772, 3, 10066329, 4, 16777214 }, { 5013, 1, 6235670, 2, 13922601, 3, 11356712, 4, 16760676 },
            { 5000, 1, 16777214, 2, 13421772, 3, 10066329, 4, 5000268 }, { 5000, 1, 16760676, 2, 13922601, 3, 11356712, 4, 6235670 }, { 5000, 1, 37851, 2, 37851, 3, 37851, 4, 37851 }, { 5018, 1, 16560384, 2, 12354560 }, { 5018, 1, 54030, 2, 40459 }, { 5018, 1, 11665579, 2, 8781953 }, { 5008, 1, 6621700, 3, 6621700, 5, 16776960, 6, 16776960, 8, 6621700, 9, 16776960, 10, 10189824, 11, 10189824, 12, 16776960, 13, 10189824 } };

    private static final int frameSpecs[][] = new int[][] { { 5019, 26, 26 }, { 6001, 26, 26 }, { 6002, 26, 26 }, { 6003, 26, 26 }, { 5020, 26, 26 }, { 5023, 9, 8 }, { 5018, 7, 5 }, { 6013, 7, 5 }, { 6011, 7, 5 }, { 6012, 7, 5 } };

    // Caches of instantiated images (first one for regular images, second one for composed images)
    private static final Image imageCache[] = new Image[imageOffsets.length];

    private static final Image composedImageCache[] = new Image[imageSpecs.length];

    // Lookup tables
    public static final int levelTips[] = new int[] { 0, 1, 2, 3, 0, 1, 2, 3 };

    public static final int scoreBase[] = new int[] { 1000, 600, 200 };

    public static final int kartTypes[] = new int[] { 1, 0, 2, 3 };

    public static final int startPositions[][] = new int[][] { { 369, 510 }, { 331, 531 }, { 369, 554 }, { 331, 577 } };

    public static final int demoStartPositions[][] = new int[][] { { 40, 150 }, { 65, 160 }, { 150, 340 }, { 135, 376 } };

    public static final int sparkleOffsets[][] = new int[][] { { 73, 47 }, { 17, 40 }, { 6, 17 } };

    public static final Font defaultFont = Font.getFont(0, 0, 0);

    // Language Data
    private static String languageCode;

    public static String languageStrings[];

    private static String languageSuffixes[] = { ".txt", "_help.txt" };

    private static Random random = new Random();

    // Some persistent game data (used to store overall records)
    private static boolean soundOn = false;

    private static int slotTimes[] = new int[8];

    private static int slotScores[] = new int[8];

    private static int slotRanks[] = new int[8];

    private static boolean levelLocked[] = new boolean[] { false, false, false, true, true, true, true, true };

    private static boolean bonusOpen = false;

    private static String playerName = "";

    private static String secondaryName = "";

    // Opens a resource stream from the MIDlet's application jar
    public static final InputStream openResource(String name) {
        return MIDletController.getInstance().getClass().getResourceAsStream("/" + name);
    }

    // Parses a level description stream from the jar and passes its entries to the given RaceScreen
    public static final void readLevelFile(String name, RaceScreen race) {
        InputStream in;
        if ((in = openResource(name)) == null)
            throw new IllegalArgumentException();
        // The stream holds two bytes for createGrid and a piece count byte. Each piece has a run
        // count byte, and each run has a tile byte, a 16-bit big-endian cell count and column/row
        // byte pairs. Counts range 0..255, except the cell count, which ranges 0..65535. At end of
        // stream read returns -1, which stops the count loops and may pass -1 values on.
        try {
            race.createGrid(in.read(), in.read());
            int pieceCount = in.read();
            for (int piece = 0; piece < pieceCount; piece++) {
                int runCount = in.read();
                for (int run = 0; run < runCount; run++) {
                    int tile = in.read();
                    int cellCount = in.read() << 8 | in.read();
                    for (int i = 0; i < cellCount; i++) {
                        int column = in.read();
                        int row = in.read();
                        race.setGridCell(piece, name, column, row, tile);
                    }
                }
            }
            in.close();
        }
        catch (IOException e) {
            // An IOException leaves the entries placed so far in the race.
            e.printStackTrace();
        }
    }

    // Parses the path stream and returns the collection of map paths
    public static final long[][] loadPaths() {
        long paths[][] = null;
        InputStream in;
        // Counts are read through in and longs through dataIn; mixing works because
        // DataInputStream reads straight from the stream it wraps. The layout is a path count
        // byte, then for each path a length byte and that many 8-byte big-endian longs. On
        // IOException the array may be left with null rows.
        DataInputStream dataIn = new DataInputStream(in = openResource("paths.dat"));
        try {
            paths = new long[in.read()][];
            for (int p = 0; p < paths.length; p++) {
                paths[p] = new long[in.read()];
                for (int i = 0; i < paths[p].length; i++)
                    paths[p][i] = dataIn.readLong();
            }
            dataIn.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return paths;
    }

    // Returns image with specified id
    public static final Image getImage(int id) {
        Image image = null;
        try {
            // Ids from 5000 select imageCache[id - 5000] and ids from 6001 select
            // composedImageCache[id - 6001]; 5010 is index 10. An index past the table yields
            // null. Ids below 5000 give a negative index whose exception is caught, which also
            // yields null. Each image is built once and shared until clearImageCache.
            if (id < 6001) { // Image id
                int index = id - 5000;
                if (index < imageOffsets.length) {
                    if (imageCache[index] == null)
                        imageCache[index] = loadImage(id);
                    image = imageCache[index];
                }
            }
            else { // Composed Image id
                int index = id - 6001;
                if (index < imageOffsets.length) {
                    if (composedImageCache[index] == null)
                        composedImageCache[index] = loadComposedImage(id);
                    image = composedImageCache[index];
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return image;
    }

    // Creates animated sprite with specified id
    public static final AnimatedSprite createSprite(int id) {
        // Frame specifications: {imageId, width, height}
        int frame[] = frameSpecs[id];
        return new AnimatedSprite(getImage(frame[0]), frame[1], frame[2]);
    }

    // Composes data chunk from specified id and header/footer, converting internal image format to PNG
    private static byte[] buildPngBytes(int id) {
        byte pngData[] = null;
        pngData = readChunk("a.dat", imageOffsets[id]);
        int dataLength = pngData.length;
        // The stored chunk lacks the fixed 16 leading and 12 trailing bytes, so a 100-byte chunk
        // becomes a 128-byte PNG. Here id is an index into imageOffsets, not an image id.
        byte pngBytes[] = new byte[pngHeader.length + dataLength + pngFooter.length];
        System.arraycopy(pngHeader, 0, pngBytes, 0, pngHeader.length);
        System.arraycopy(pngData, 0, pngBytes, pngHeader.length, dataLength);
        System.arraycopy(pngFooter, 0, pngBytes, pngHeader.length + dataLength, pngFooter.length);
        return pngBytes;
    }

    // Reads the length-prefixed data chunk at the given offset of a resource; returns null on failure
    public static final byte[] readChunk(String fileName, long offset) {
        byte bytes[] = null;
        try {
            // Must a new stream be opened (no reusable stream, another file or an offset behind the current position)?
            boolean newEntry = ( !streamOpen || !fileName.equals(cachedPath) || offset < cachedPosition);
            InputStream in;
            long position;
            if (newEntry) {
                // Yes, open a new stream and skip from its start
                in = openResource(fileName);
                position = 0;
            }
            else {
                // No, simply reuse the last used stream
                in = cachedStream;
                position = cachedPosition;
            }
            // Skip to the desired location (could already be in place). skip may stop short, so
            // each round reads a byte and skips the rest, until the end of the stream.
            while (position < offset && in.read() != -1)
                position += 1 + in.skip(offset - position - 1);
            // Read next data chunk
            int size = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8 | (in.read() & 0xff);
            bytes = new byte[size];
            new DataInputStream(in).readFully(bytes);
            // Should we close or leave the stream open?
            if (newEntry)
                in.close();
            else
                cachedPosition = offset + 4 + size;
            // Clean up
            System.gc();
        }
        catch (Exception e) {
            bytes = null;
            e.printStackTrace();
            System.gc();
        }
        return bytes;
    }

    // Loads simple or normal image
    public static final Image loadImage(int id) {
        byte pngData[] = null;
        Image image = null;
        if (id < 6001) {
            pngData = buildPngBytes(id - 5000);
            image = Image.createImage(pngData, 0, pngData.length);
        }
        else
            image = loadComposedImage(id);
        return image;
    }

    // Loads composed image with specified id
    public static final Image loadComposedImage(int id) {
        // Spec layout is the base image id followed by (part, color) pairs, handed to addPart in
        // order. {5018, 1, 16560384, 2, 12354560} has length 5 and gives 2 parts; an unpaired
        // trailing element would be dropped by the division.
        int image[] = imageSpecs[id - 6001];
        ImageBuilder imageBuilder;
        // Get base image
        imageBuilder = new ImageBuilder( buildPngBytes(image[0] - 5000));
        // Compose image from sub-images, described like: image index, color
        int patches = (image.length - 1) / 2;
        for (int p = 0; p < patches; p++)
            imageBuilder.addPart(image[2 * p + 1], image[2 * p + 2]);
        return imageBuilder.build();
    }

    // Clears (releases) image cache
    public static final void clearImageCache() {
        for (int i = 0; i < imageCache.length; i++)
            imageCache[i] = null;
        for (int i = 0; i < composedImageCache.length; i++)
            composedImageCache[i] = null;
        collectGarbage();
    }

    // Forces garbage collection some times
    public static final void collectGarbage() {
        // A single System.gc call is only a request, so it is repeated.
        for (int i = 0; i < 5; i++)
            System.gc();
    }

    // Draws subregion of an image at the specified location, skipping it when it lies outside the current clip
    public static final void drawClippedRegion(Graphics g, Image image, int x, int y, int width, int height, int rotation, int dstLeft, int dstTop, int flags) {
        // Figure out top left destination point from anchor point and the region's dimensions
        if ((flags & Graphics.RIGHT) != 0)
            dstLeft -= width - 1;
        else if ((flags & Graphics.HCENTER) != 0)
            dstLeft -= width / 2;
        // BOTTOM, like RIGHT above, subtracts the size minus one, so the anchor is the last pixel.
        // A 20-wide region anchored RIGHT at 100 starts at 81.
        if ((flags & Graphics.BOTTOM) != 0)
            dstTop -= height - 1;
        else if ((flags & Graphics.VCENTER) != 0)
            dstTop -= height / 2;
        // Does the destination rectangle intersect with the current clip region?
        if (rectsOverlap(dstLeft, dstTop, width, height, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight())) {
            // Yes, so draw it at the destination location
            try {
                // The anchor is already resolved, so the region is drawn TOP | LEFT. A failing
                // drawRegion, such as one whose source rectangle lies outside the image, is logged
                // and not rethrown.
                g.drawRegion(image, x, y, width, height, rotation, dstLeft, dstTop, Graphics.TOP | Graphics.LEFT);
            }
            catch (Exception e) {
                System.out.println("drawRegion: source(" + x + ", " + y + ", " + width + ", " + height + "), trans(" + rotation + "), dest(" + dstLeft + ", " + dstTop + ")");
                e.printStackTrace();
            }
        }
    }

    // Sets clip rectangle
    public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
        // clipRect intersects with the current clip, so the clip is first reset to the full 132 x
        // 176 screen. Otherwise each call would shrink the previous clip.
        g.setClip(0, 0, 132, 176);
        g.clipRect(x, y, width, height);
    }

    // Draws right banner at its correct location
    public static final void drawRightBanner(Graphics g, String text) {
        drawBanner(g, false, text);
    }

    // Draws left banner at its correct location
    public static final void drawLeftBanner(Graphics g, String text) {
        drawBanner(g, true, text);
    }

    private static void drawBanner(Graphics g, boolean left, String text) {
        int bannerWidth = getImage(5010).getWidth();
        int bannerHeight = getImage(5010).getHeight();
        // Banner image 5010 sits against the bottom of the 176-pixel screen, at the left edge
        // unmirrored or at the right edge mirrored, with the text centred on it.
        int bannerY = 176 - bannerHeight;
        int rightBannerX = 132 - bannerWidth;
        int bannerX = left ? 0 : rightBannerX;
        int rotation = left ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
        drawClippedRegion(g, getImage(5010), 0, 0, bannerWidth, bannerHeight, rotation, bannerX, bannerY, Graphics.LEFT | Graphics.TOP);
        ScreenBase.drawText(1, text, bannerX + bannerWidth / 2, bannerY + bannerHeight / 2, Graphics.HCENTER | Graphics.VCENTER, g);
    }

    // Checks whether two 1D ranges, given by start and length, overlap (touching ends count as overlap)
    private static boolean rangesOverlap(int x1, int width1, int x2, int width2) {
        // For example, a range at 0 of length 10 and a range at 10 of length 5 overlap.
        return (x1 <= x2 + width2 && x1 + width1 >= x2);
    }

    // Determines whether two rectangles intersect, based on their top-left corners and dimensions
    public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return (rangesOverlap(x1, width1, x2, width2) && rangesOverlap(y1, height1, y2, height2));
    }

    // Loads the strings of the specified language file
    private static void loadLanguage(String language) throws IOException {
        readLanguageStrings(openLanguageReader(language, 0));
        // languageCode is set only after the strings have loaded. The help readers open
        // languageCode plus "_help.txt", e.g. "lang_help.txt".
        languageCode = language;
    }

    // Loads the default language
    public static final void loadDefaultLanguage() throws IOException {
        loadLanguage("lang");
    }

    // Reads strings up to the "." marker from specified text stream
    private static void readLanguageStrings(Reader reader) throws IOException {
        languageStrings = readUntilMarker(".", reader);
        reader.close();
    }

    // Reads lines after ".." until "." is reached
    public static final String[] readHowToPlay() {
        String[] lines = null;
        try {
            Reader reader;
            reader = openLanguageReader(languageCode, 1);
            // Markers match whole lines, so reading up to ".." passes over "." lines. Every help
            // reader reopens the file, scans it from the start and closes it.
            readUntilMarker("..", reader);
            lines = readUntilMarker(".", reader) ;
            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    // Reads lines after ".." once, then after "." until "." is reached a second time
    public static final String[] readControls() {
        String[] lines = null;
        try {
            Reader reader;
            reader = openLanguageReader(languageCode, 1);
            readUntilMarker("..", reader);
            readUntilMarker(".", reader);
            lines = readUntilMarker(".", reader);
            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    // Reads lines after "..." until "." is reached and appends the application version to the second line
    public static final String[] readAbout() {
        String[] lines = null;
        try {
            Reader reader = openLanguageReader(languageCode, 1);
            readUntilMarker("...", reader);
            lines = readUntilMarker(".", reader) ;
            reader.close();
            // The section needs at least two lines; fewer throws ArrayIndexOutOfBoundsException,
            // which is not caught here.
            lines[1] = lines[1] + " "  + MIDletController.getInstance().getAppProperty("MIDlet-Version");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    // Returns string at specified index of the first section of the help file
    public static final String getTipTitle(int index) {
        String text = null;
        try {
            Reader reader = openLanguageReader(languageCode, 1);
            String strings[] = readUntilMarker(".", reader);
            reader.close();
            // An index past the section throws ArrayIndexOutOfBoundsException, which is not caught
            // here.
            text = strings[index];
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    // Returns string at specified index of the help file, skipping the first section
    public static final String getTipText(int index) {
        String text = null;
        try {
            String strings[] = null;
            Reader reader = openLanguageReader(languageCode, 1);
            readUntilMarker(".", reader);
            strings = readUntilMarker(".", reader);
            reader.close();
            text = strings[index];
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    // Opens (reopens) current language file
    private static Reader openLanguageReader(String language, int suffix) throws IOException {
        InputStream in;
        String name = language + languageSuffixes[suffix];
        if ((in = openResource(name)) == null)
            throw new IOException("Language file not found.");
        return new InputStreamReader(in);
    }

    // Reads a non-empty line from text stream; returns null at the end of the stream
    private static String readLine(Reader reader) throws IOException {
        // Both '\r' and '\n' end a line, so CRLF text yields an empty line that the loop skips,
        // while a line of spaces is kept. A last line without a newline is still returned.
        char ch[] = new char[1];
        boolean endOfStream = false;
        StringBuffer buffer = new StringBuffer();
        while (true) {
            if (reader.read(ch, 0, 1) == -1)
                endOfStream = true;
            else if (ch[0] != '\n' && ch[0] != '\r') {
                buffer.append(ch[0]);
                continue;
            }
            // Empty lines are skipped
            if (endOfStream || !buffer.toString().equals(""))
                break;
        }
        if (endOfStream && buffer.length() == 0)
            return null;
        return buffer.toString();
    }

    // Reads consecutive text lines until the specified marker is encountered and returns the marker-terminated section of the stream
    private static String[] readUntilMarker(String marker, Reader reader) throws IOException {
        Vector vector = new Vector();
        String resultString;
        // The marker line is consumed and left out. End of stream ends the section without error,
        // so a missing marker returns the rest of the file.
        for (resultString = readLine(reader); resultString != null && !resultString.equals(marker); resultString = readLine(reader))
            vector.addElement(resultString);
        String resultArray[] = new String[vector.size()];
        vector.copyInto(resultArray);
        return resultArray;
    }

    // Access methods for sound state, time and rank data
    public static final boolean isSoundOn() {
        return soundOn;
    }

    public static final void setSoundOn(boolean soundState) {
        // Each setter rewrites the whole record at once, so every change costs one RMS write.
        soundOn = soundState;
        saveRecords();
    }

    public static final boolean isBonusOpen() {
        return bonusOpen;
    }

    public static final void setBonusOpen(boolean open) {
        bonusOpen = open;
        saveRecords();
    }

    public static final int getSlotTime(int index) {
        return slotTimes[index];
    }

    public static final int getSlotScore(int index) {
        return slotScores[index];
    }

    public static final int getSlotRank(int index) {
        return slotRanks[index];
    }

    public static final void setSlot(int index, int time, int score, int rank) {
        slotTimes[index] = time;
        slotScores[index] = score;
        slotRanks[index] = rank;
        saveRecords();
    }

    public static final boolean isLevelLocked(int level) {
        return levelLocked[level];
    }

    public static final void setLevelLocked(int level, boolean locked) {
        levelLocked[level] = locked;
        saveRecords();
    }

    // Clears the flags of levels 3 to 7.
    public static final void unlockLateLevels() {
        levelLocked[3] = false;
        levelLocked[4] = false;
        levelLocked[5] = false;
        levelLocked[6] = false;
        levelLocked[7] = false;
        saveRecords();
    }

    // Reset save data.
    public static final void resetSaveData() {
        soundOn = false;
        playerName = "";
        secondaryName = "";
        slotTimes = new int[8];
        slotScores = new int[8];
        slotRanks = new int[8];
        // Arrays are replaced rather than cleared. Levels 0 to 2 start open and 3 to 7 locked,
        // matching the field defaults.
        levelLocked = new boolean[] { false, false, false, true, true, true, true, true };
        bonusOpen = false;
        saveRecords();
    }

    // Stored names
    public static final String getPlayerName() {
        return playerName;
    }

    public static final void setPlayerName(String name) {
        playerName = name;
        saveRecords();
    }

    public static final String getSecondaryName() {
        return secondaryName;
    }

    public static final void setSecondaryName(String name) {
        secondaryName = name;
        saveRecords();
    }

    // Loads game records from persistent RMS
    public static final void loadRecords() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("GOKART", true);
            // With no record yet, resetSaveData writes the defaults, which adds record 1 to the
            // new store.
            if (recordStore.getNumRecords() <= 0) {
                // No records found, set default values and create record
                resetSaveData();
            }
            else {
                // Load data from record
                byte[] data = recordStore.getRecord(1);
                // Field order must match saveRecords. A failure part way leaves the fields read so
                // far updated and the rest unchanged.
                DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
                soundOn = dataInput.readBoolean();
                for (int i = 0; i < 8; i++) {
                    slotTimes[i] = dataInput.readInt();
                    slotScores[i] = dataInput.readInt();
                    slotRanks[i] = dataInput.readInt();
                    levelLocked[i] = dataInput.readBoolean();
                }
                bonusOpen = dataInput.readBoolean();
                playerName = dataInput.readUTF();
                secondaryName = dataInput.readUTF();
                dataInput.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Writes the game records to persistent RMS
    public static final boolean saveRecords() {
        RecordStore recordStore = null;
        boolean saveSuccess = false;
        try {// Save data to byte array
            byte[] recordData;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout is the sound flag, then for each of 8 slots the time, score and rank
            // ints and the lock flag, then the bonus flag and two UTF names. With empty
            // names that is 1 + 8 * 13 + 1 + 2 + 2 = 110 bytes.
            dataOutputStream.writeBoolean(soundOn);
            for (int i = 0; i < 8; i++) {
                dataOutputStream.writeInt(slotTimes[i]);
                dataOutputStream.writeInt(slotScores[i]);
                dataOutputStream.writeInt(slotRanks[i]);
                dataOutputStream.writeBoolean(levelLocked[i]);
            }
            dataOutputStream.writeBoolean(bonusOpen);
            dataOutputStream.writeUTF(playerName);
            dataOutputStream.writeUTF(secondaryName);
            recordData = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            // Save record
            recordStore = RecordStore.openRecordStore("GOKART", true);
            // The store holds a single record, so record 1 is replaced once it exists.
            if (recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, recordData, 0, recordData.length);
            else
                recordStore.addRecord(recordData, 0, recordData.length);
            saveSuccess = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return saveSuccess;
    }

    // Fixed point arithmetic
    public static final int highInt(long vector) {
        // Arithmetic shift keeps the sign of the high half.
        return (int) (vector >> 32);
    }

    public static final int lowInt(long vector) {
        return (int) vector;
    }

    public static final long makeLong(int high, int low) {
        // The low half is masked to 32 bits so that a negative low value does not sign-extend over
        // the high half. For example, makeLong(1, -1) is 0x00000001FFFFFFFF.
        return ((long) high << 32) | (low & 0xffffffffL);
    }

    public static final int fixedDot(long a, long b) {
        // Sum of the products of matching halves; a vector (256, 0) dotted with itself gives 256.
        return (fixedMul(highInt(a), highInt(b)) + fixedMul(lowInt(a), lowInt(b)));
    }

    public static final int fixedLength(long v) {
        return fixedSqrt(fixedNormSquared(v));
    }

    public static final int fixedNormSquared(long v) {
        return fixedDot(v, v);
    }

    public static final long fixedAdd(long a, long b) {
        // The halves are split, summed and repacked rather than adding the longs directly, since a
        // carry or borrow from the low half would otherwise change the high half.
        return makeLong(highInt(a) + highInt(b), lowInt(a) + lowInt(b));
    }

    public static final long fixedSubtract(long a, long b) {
        return makeLong(highInt(a) - highInt(b), lowInt(a) - lowInt(b));
    }

    public static final long vectorTimesInt(long v, int scale) {
        // Multiplies both halves by a plain integer. fixedScale instead treats scale as a fixed
        // value, so fixedScale(v, 128) halves v.
        return makeLong(highInt(v) * scale, lowInt(v) * scale);
    }

    public static final long fixedScale(long vector, int scale) {
        return makeLong(fixedMul(highInt(vector), scale), fixedMul(lowInt(vector), scale));
    }

    public static final long fixedNegate(long v) {
        return makeLong( -highInt(v), -lowInt(v));
    }

    public static final long fixedRotate90(long v) {
        // Maps (high, low) to (-low, high).
        return makeLong( -lowInt(v), highInt(v));
    }

    public static final int fixedSqrt(int v) {
        int s;
        // Newton iteration starting at (1 + v) / 2
        s = (256 + v) >> 1;
        for (int i = 8; i != 0; i--)
            s = (s + fixedDiv(v, s)) >> 1;
        return s;
    }

    public static final int toFixed(int v) {
        // With 8 fraction bits, 3 becomes 768.
        return v << 8;
    }

    public static final int fromFixed(int v) {
        // Arithmetic shift rounds toward minus infinity, so values from -1 to -255 are mapped to 0
        // explicitly. For example, -128 gives 0, while -384 gives -2 and 384 gives 1.
        return (v < 0 && v > -256 ? 0 : v >> 8);
    }

    public static final int fixedMul(int a, int b) {
        // The product is formed in 64 bits before the 8 fraction bits are dropped, so 384 * 640
        // (1.5 * 2.5) gives 960 (3.75) without intermediate overflow.
        return (int) (((long) a * (long) b) >> 8);
    }

    public static final int fixedDiv(int a, int b) {
        // The dividend is widened and shifted first to keep 8 fraction bits, so fixedDiv(256, 512)
        // is 128 (0.5). A zero divisor throws ArithmeticException.
        long l = ((long) a) << 8;
        return (int) (l / b);
    }

    public static final int randomInRange(int rangeStart, int rangeEnd) {
        int i = random.nextInt() >>> 1;
        // The unsigned shift clears the sign bit so the remainder is never negative;
        // randomInRange(3, 7) yields 3 to 6. Equal bounds divide by zero.
        return rangeStart + i %  (rangeEnd - rangeStart);
    }

    // Formats a time value (tenths of seconds) as "MM'SS"".
    public static final String formatClockTime(int decimalSeconds) {
        // Tenths are dropped, so 754 gives "01'15\"". Minutes past 99 print in full.
        int seconds = (decimalSeconds / 10) % 60;
        int minutes = decimalSeconds / 600;
        return (minutes < 10 ? "0" : "") + minutes + "'" + (seconds < 10 ? "0" : "") + seconds + "\"";
    }

    // Formats a time value (seconds) as "MM' SS''".
    public static final String formatLapTime(int totalSeconds) {
        int seconds = totalSeconds % 60;
        // For example, 125 gives "02' 05''".
        int minutes = totalSeconds / 60;
        return (minutes < 10 ? "0" : "") + minutes + "' " + (seconds < 10 ? "0" : "") + seconds + "''";
    }

    // Computes a score: the base score of the given rank plus (frames / 13 - offset) * 10 points, the latter at least zero.
    public static final int computeScore(int frames, int rank, int offset) {
        // Integer division truncates. For example, 650 frames, rank 2 and offset 30 give (50 - 30)
        // * 10 + 600 = 800. rank must be 1 to 3.
        int score = ((frames / 13) - offset) * 10;
        if (score < 0)
            score = 0;
        return scoreBase[rank - 1] + score;
    }

    // Returns the value if it lies in 0..3, otherwise 0.
    public static final int iconCell(int value) {
        switch (value) {
            case 0:
            case 1:
            case 2:
            case 3:
                return value;
            default:
                return 0;
        }
    }
}
