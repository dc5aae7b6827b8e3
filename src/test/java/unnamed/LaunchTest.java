/*
 * Drives one launch from start to finish: the splash, the sound question answered yes, and the
 * title intro with its demo race and music. It then reaches the main menu, where turning sound off
 * must close the music player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void launchGoesThroughSplashSoundQuestionAndTitleToTheMainMenuWithMusic() throws Exception {
        Phone.start();
        // The splash is already showing because it ignores the pause that Phone.start makes.
        assertTrue(Phone.at(0, 0));
        Phone.until("sound question", 5000, () -> Phone.overlay() == 2);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameUtil.isSoundOn());
        Phone.until("title intro", 10000, () -> Phone.at(0, 2));
        GameScreen title = (GameScreen) Phone.field("currentScreen");
        RaceScreen demo = (RaceScreen) Phone.field(title, "demoRace");
        Snake kart = ((Snake[]) Phone.field(demo, "karts"))[0];
        int startY = kart.posY;
        // Waits until the intro's step counter passes 8 and its phase 1 has begun. By then the
        // demo kart must have moved up and the panel must sit at 0.
        Phone.until("banner and panel", 5000, () -> ((Integer) Phone.field(title, "stepCounter")).intValue() > 8
                && ((Integer) Phone.field(title, "introPhase")).intValue() == 1);
        assertTrue("demo karts drive up the title track", kart.posY < startY);
        assertEquals(0, ((Integer) Phone.field(title, "panelY")).intValue());
        // The title music plays through the Siemens stand-in into the emulator's MIDI player.
        Phone.until("music", 3000, () -> Phone.hostPlayer().getState() == Player.STARTED);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("main menu", 5000, () -> Phone.overlay() == 1);
        // Item 1 of the main menu is the sound switch, and switching it off closes the host
        // player.
        Phone.choose(1);
        assertTrue(!GameUtil.isSoundOn());
        assertEquals("sound off stops the music", Player.CLOSED, Phone.hostPlayer().getState());
    }
}
