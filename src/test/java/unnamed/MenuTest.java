/*
 * Walks the main menu after a launch with sound off, covering the sound item, the help pages, the
 * hidden key sequences and exit. The tests run in name order and share one MIDlet, so each must
 * leave it on the main menu. The exit test ends the MIDlet and therefore has to come last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Each test starts and ends on the main menu; the exit test runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.launch(false);
    }

    /**
     * The save record begins with the sound flag byte, so a non-zero first byte means sound on was
     * saved.
     */
    private static boolean savedSound() throws Exception {
        return Phone.record()[0] != 0;
    }

    @Test
    public void a_soundItemFlipsAtOnceAndIsSaved() throws Exception {
        assertFalse(savedSound());
        // Choosing the item flips sound and saves it while the list stays open. FIRE on the
        // still-selected item then flips it back and saves again.
        Phone.choose(1);
        assertEquals("the list stays", 1, Phone.overlay());
        assertTrue(GameUtil.isSoundOn());
        assertTrue(savedSound());
        Phone.press(Phone.FIRE);
        assertFalse(GameUtil.isSoundOn());
        assertFalse(savedSound());
    }

    /**
     * Help items 0 to 2 open screen 0 in modes 5, 6 and 7.
     */
    private static GameScreen helpPage(int item) throws Exception {
        Phone.choose(item);
        Phone.until("help page", 5000, () -> Phone.at(0, 5 + item));
        return (GameScreen) Phone.field("currentScreen");
    }

    @Test
    public void b_helpMenuOpensThreePagesThatScrollAndGoBack() throws Exception {
        Phone.choose(3);
        Phone.until("help menu", 5000, () -> Phone.overlay() == 5);
        GameScreen page = helpPage(0);
        // Key 8 scrolls the page down by 3, and up brings it back to 0. The right soft key returns
        // to the help menu.
        Phone.press('8');
        assertEquals(3, ((Integer) Phone.field(page, "scrollOffset")).intValue());
        Phone.press(Phone.UP);
        assertEquals(0, ((Integer) Phone.field(page, "scrollOffset")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("help menu", 5000, () -> Phone.overlay() == 5);
        helpPage(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("help menu", 5000, () -> Phone.overlay() == 5);
        // The third page's lines must include the version text.
        String[] about = (String[]) Phone.field(helpPage(2), "entryLines");
        String all = String.join(" ", about);
        assertTrue(all, all.contains("1.0.0"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("help menu", 5000, () -> Phone.overlay() == 5);
        // A second right soft key, from the help menu itself, goes back to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("main menu", 5000, () -> Phone.overlay() == 1);
    }

    @Test
    public void c_keySequencesSwitchDebugOpenLevelsAndResetRecords() throws Exception {
        // Each character is sent as its own key code. The first sequence sets debug level 1 and
        // the second sets 3; repeating the second sets it back to 0.
        Phone.press("*377*");
        assertEquals(1, ((Integer) Phone.field("debugLevel")).intValue());
        Phone.press("*3778*");
        assertEquals(3, ((Integer) Phone.field("debugLevel")).intValue());
        Phone.press("*3778*");
        assertEquals(0, ((Integer) Phone.field("debugLevel")).intValue());
        assertTrue(GameUtil.isLevelLocked(3));
        // This sequence opens all eight levels. The one after it clears the records, so slot 0's
        // score returns to 0 and level 3 is locked again.
        Phone.press("*6736*");
        for (int level = 0; level < 8; level++) {
            assertFalse("level " + level + " open", GameUtil.isLevelLocked(level));
        }
        GameUtil.setSlot(0, 61, 1500, 2);
        Phone.press("*639*");
        assertEquals(0, GameUtil.getSlotScore(0));
        assertTrue(GameUtil.isLevelLocked(3));
    }

    @Test
    public void d_exitAsksFirstThenQuits() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("exit question", 5000, () -> Phone.overlay() == 3);
        // The right soft key declines the question and returns to the menu. The left one accepts,
        // after which the emulator's current MIDlet is no longer this one.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("main menu", 5000, () -> Phone.overlay() == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("exit question", 5000, () -> Phone.overlay() == 3);
        assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.LEFT_SOFT);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
