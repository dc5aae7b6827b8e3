/*
 * Checks the GameUtil rules that the race and results rely on: fixed-point vectors packed into
 * longs, the lengths of the loaded track segments, scoring and time formatting, the save record,
 * and recoloured images. The phone is started once before any test runs. The save test writes the
 * RMS record by hand, so its byte layout must match the one GameUtil loads and saves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of GameUtil that the race and the results rest on. */
public class GameUtilTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // GameUtil's font and resources need the phone.
        Phone.start();
    }

    @Test
    public void fixedPointVectorsKeepTheirHalvesAndSigns() {
        // A vector packs x and y into one long as its high and low ints. The low half must keep
        // its sign, so -1 must not spill into the high half.
        long v = GameUtil.makeLong(1, -1);
        assertEquals(1, GameUtil.highInt(v));
        assertEquals(-1, GameUtil.lowInt(v));
        // toFixed(3) must be 768, because negating a and adding (0, -768) has to give -768 as x.
        // So one unit is 256, and a is (3, -4) with length 5. Rotating by 90 degrees turns (768,
        // -1024) into (1024, 768), that is (x, y) into (-y, x).
        long a = GameUtil.makeLong(GameUtil.toFixed(3), GameUtil.toFixed(-4));
        assertEquals(GameUtil.makeLong(-768, 256), GameUtil.fixedAdd(GameUtil.fixedNegate(a), GameUtil.makeLong(0, -768)));
        assertEquals(GameUtil.makeLong(1024, 768), GameUtil.fixedRotate90(a));
        assertEquals(GameUtil.toFixed(25), GameUtil.fixedNormSquared(a));
        assertEquals(GameUtil.toFixed(5), GameUtil.fixedLength(a));
        // 384 and 640 are 1.5 and 2.5, and their product 3.75 is 960. 256 / 512 is 1 / 2, which is
        // 128. Scaling a by 64, a quarter, gives (192, -256).
        assertEquals(960, GameUtil.fixedMul(384, 640));
        assertEquals(128, GameUtil.fixedDiv(256, 512));
        assertEquals(GameUtil.makeLong(192, -256), GameUtil.fixedScale(a, 64));
        // -128 is -0.5 and gives 0, while -384 is -1.5 and gives -2. So the conversion neither
        // truncates toward zero nor floors.
        assertEquals(0, GameUtil.fromFixed(-128));
        assertEquals(-2, GameUtil.fromFixed(-384));
    }

    @Test
    public void everyTrackSegmentHasItsExactLength() {
        // The last point of each piece joins the first point of the next piece in the level's
        // layout, and the last piece wraps to the first, so the loop is closed. Each step's
        // fixedLength must be within 1.5 fixed units of the true length, and no two neighbouring
        // points may coincide.
        long[][] paths = GameUtil.loadPaths();
        assertEquals(13, paths.length);
        for (int[] layout : GameUtil.levelLayouts) {
            for (int piece = 0; piece < layout.length; piece++) {
                long[] path = paths[layout[piece]];
                long next = piece + 1 < layout.length ? paths[layout[piece + 1]][0] : paths[layout[0]][0];
                for (int i = 0; i < path.length; i++) {
                    long end = i + 1 < path.length ? path[i + 1] : next;
                    long delta = GameUtil.fixedSubtract(end, path[i]);
                    double exact = Math.hypot(GameUtil.highInt(delta), GameUtil.lowInt(delta));
                    assertEquals("path " + layout[piece] + " point " + i, exact, GameUtil.fixedLength(delta), 1.5);
                    assertTrue(exact > 0);
                }
            }
        }
    }

    @Test
    public void scoresAddTimeBonusToThePlaceAndTimesFormat() {
        // A first place that earns no time bonus scores 1000. Third place with time 0 scores 210,
        // written as 200 + 10.
        assertEquals(800, GameUtil.computeScore(650, 2, 30));
        assertEquals("a slow race scores the place alone", 1000, GameUtil.computeScore(650, 1, 80));
        assertEquals(200 + 10, GameUtil.computeScore(13, 3, 0));
        // The two formatters take different inputs and print different styles: 754 becomes 01'15"
        // while 125 becomes 02' 05''.
        assertEquals("01'15\"", GameUtil.formatClockTime(754));
        assertEquals("02' 05''", GameUtil.formatLapTime(125));
    }

    @Test
    public void recordsAreWrittenAndReadBackInOneRecord() throws Exception {
        // After a reset, levels 0 to 2 are open and level 3 is locked. unlockLateLevels opens
        // level 7 as well.
        GameUtil.resetSaveData();
        assertFalse(GameUtil.isLevelLocked(2));
        assertTrue(GameUtil.isLevelLocked(3));
        GameUtil.unlockLateLevels();
        assertFalse("the flags mean locked", GameUtil.isLevelLocked(7));

        // Builds a record in the layout loadRecords reads: the sound flag, eight slots of time,
        // score, rank and locked flag, the bonus flag, then two UTF names. Slot i gets time 60 +
        // i, score 1000 + i and rank 1 + i % 3, and is locked when i > 4. So slot 5 reads 65,
        // 1005, 3, locked.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        for (int i = 0; i < 8; i++) {
            out.writeInt(60 + i);
            out.writeInt(1000 + i);
            out.writeInt(1 + i % 3);
            out.writeBoolean(i > 4);
        }
        out.writeBoolean(true);
        out.writeUTF("ADA");
        out.writeUTF("7");
        byte[] record = bytes.toByteArray();
        // The store is opened without creating it, so it must already exist from the reset. The
        // game keeps everything in record 1.
        RecordStore store = RecordStore.openRecordStore("GOKART", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();

        GameUtil.loadRecords();
        assertTrue(GameUtil.isSoundOn());
        assertEquals(65, GameUtil.getSlotTime(5));
        assertEquals(1005, GameUtil.getSlotScore(5));
        assertEquals(3, GameUtil.getSlotRank(5));
        assertTrue(GameUtil.isLevelLocked(5));
        assertFalse(GameUtil.isLevelLocked(4));
        assertTrue(GameUtil.isBonusOpen());
        assertEquals("ADA", GameUtil.getPlayerName());
        assertEquals("7", GameUtil.getSecondaryName());

        // setSlot saves at once. Because the names are unchanged and the other fields are fixed
        // width, the rewritten record keeps the same length.
        GameUtil.setSlot(5, 70, 2000, 1);
        assertEquals(record.length, Phone.record().length);
        GameUtil.loadRecords();
        assertEquals(70, GameUtil.getSlotTime(5));
        assertEquals(2000, GameUtil.getSlotScore(5));
        assertEquals(1, GameUtil.getSlotRank(5));
    }

    @Test
    public void composedImagesRecolourTheirBase() {
        // Reads the top left pixel of each built image, with the alpha byte masked off.
        Image kart = GameUtil.getImage(6001);
        int[] pixel = new int[1];
        kart.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(10228821, pixel[0] & 0xffffff);
        GameUtil.getImage(5019).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xE02020, pixel[0] & 0xffffff);
    }
}
