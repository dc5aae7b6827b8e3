/*
 * Plays races on the real RaceScreen through Phone: level select, a full race driven by a simple
 * steering bot, the results and pause menus, level unlocking, track cells that stop or spin a
 * kart, lap and finish bookkeeping, and key state. The tests run in name order on one MIDlet
 * launched with sound on, so each test continues from where the last one left the game. Most later
 * races are ended early by Phone.finish, which writes the finish order and times itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound is on so that the race's cues reach MusicPlayer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.launch(true);
    }

    /**
     * Reads MusicPlayer's current track. The tests expect 3 during the countdown, 2 for a spin and
     * 0 for a win.
     */
    private static int cue() throws Exception {
        return ((Integer) Phone.field(MIDletController.getMusicPlayer(), "currentTrack")).intValue();
    }

    /**
     * startRace returns while the race is still in the countdown, mode 0. This helper waits for
     * mode 1, the race proper.
     */
    private static RaceScreen raceUnderWay(int level) throws Exception {
        RaceScreen race = Phone.startRace(level);
        Phone.until("countdown", 3000, () -> race.mode == 1);
        return race;
    }

    /**
     * The arrow key that steer keeps held between frames, or 0 for none. Only changes are sent to
     * the canvas, so a held key is not pressed again every frame.
     */
    private static int held;

    /** Holds left or right toward the track ahead of the kart, as a player would. */
    private static void steer(RaceScreen race, Snake kart) throws Exception {
        // Takes the vector from the kart's head to the nearest track point ahead of its look-ahead
        // point. It dots that vector with the step vectors for the current heading and for one
        // turn left and one turn right. Left wins if it is larger than straight and at least as
        // large as right. Right wins if it is larger than straight. Otherwise no key is held, so a
        // vector lying along the heading releases any held key.
        long to = GameUtil.fixedSubtract(race.nearestAhead(kart.lookAhead(), kart), kart.headPosition);
        int straight = GameUtil.fixedDot(to, Snake.angleSteps[kart.heading]);
        int left = GameUtil.fixedDot(to, Snake.angleSteps[kart.nextHeading(kart.heading, true)]);
        int right = GameUtil.fixedDot(to, Snake.angleSteps[kart.nextHeading(kart.heading, false)]);
        int key = left > straight && left >= right ? Phone.LEFT : right > straight ? Phone.RIGHT : 0;
        // The old key is released before the new one is pressed, so at most one arrow is down.
        if (key != held) {
            if (held != 0) {
                Phone.canvas.keyReleased(held);
            }
            if (key != 0) {
                Phone.canvas.keyPressed(key);
            }
            held = key;
        }
    }

    private static Snake player(RaceScreen race) throws Exception {
        return (Snake) Phone.field(race, "playerKart");
    }

    @Test
    public void a_levelSelectMovesWrapsAndKeepsLockedLevelsShut() throws Exception {
        // Level select starts on level 0. Left wraps to level 7, which is locked, and right wraps
        // back to 0.
        Phone.choose(0);
        Phone.until("level select", 5000, () -> Phone.at(1, 0));
        assertEquals(0, Phone.levels().selectedIndex);
        Phone.press(Phone.LEFT);
        assertEquals(7, Phone.levels().selectedIndex);
        assertTrue(GameUtil.isLevelLocked(7));
        Phone.press(Phone.LEFT_SOFT);
        Phone.frames(3);
        assertTrue("a locked level does not start", Phone.at(1, 0));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.levels().selectedIndex);
        // The rank icon of the level's record: 6008, image 5000 recoloured, for second place.
        GameUtil.setSlot(0, 75, 1234, 2);
        // One frame lets the level select pick up the new slot rank before its icon is read.
        Phone.frame();
        int[] pixel = new int[1];
        ((Image) Phone.field(Phone.levels(), "iconImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(16777214, pixel[0] & 0xffffff);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("main menu", 5000, () -> Phone.overlay() == 1);
    }

    @Test
    public void b_aRaceIsPlayedOverThreeLapsToItsResultsAndTheRecordIsSaved() throws Exception {
        RaceScreen race = Phone.startRace(0);
        Snake kart = player(race);
        // The race starts in the countdown, mode 0, and a single frame sets the countdown cue.
        assertEquals("countdown", 0, race.mode);
        Phone.frame();
        assertEquals("countdown cue", 3, cue());
        int laps = 0;
        // Steers for at most 3000 frames and keeps the highest lap seen.
        for (int f = 0; f < 3000 && !race.finished; f++) {
            steer(race, kart);
            Phone.frame();
            laps = Math.max(laps, kart.lap);
        }
        // The held key is let go so that the tests after this one start with no arrow down.
        Phone.canvas.keyReleased(held);
        held = 0;
        assertEquals(3, laps);
        assertTrue("the race ends after three laps", race.finished);
        // Three laps pass 3 × the track's point count. Every kart must have passed more than two
        // thirds of that, showing that the rivals drive the track without help.
        int laps3 = 3 * ((long[]) Phone.field(race, "trackPoints")).length;
        for (Snake rival : (Snake[]) Phone.field(race, "karts")) {
            assertTrue("rivals drive the track by themselves", rival.pointsPassed > laps3 * 2 / 3);
        }
        // The player's rank is the place of its id 0 in finishOrder. Its finish time is divided by
        // 10 to give the time the slot stores.
        int rank = 1;
        while (race.finishOrder[rank - 1] != 0) {
            rank++;
        }
        int time = race.finishTimes[rank - 1] / 10;
        if (rank == 1) {
            assertEquals("winner cue", 0, cue());
        }
        Phone.until("results", 10000, () -> Phone.at(1, 2));
        // Slot 0 holds the race's score, time and rank. The RMS record, after its sound byte,
        // begins with the same three ints.
        assertEquals(GameUtil.computeScore(race.totalLength, rank, time), GameUtil.getSlotScore(0));
        assertEquals(time, GameUtil.getSlotTime(0));
        assertEquals(rank, GameUtil.getSlotRank(0));
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record()));
        saved.skipBytes(1);
        assertEquals("the record is in RMS", time, saved.readInt());
        assertEquals(GameUtil.getSlotScore(0), saved.readInt());
        assertEquals(rank, saved.readInt());
    }

    @Test
    public void c_resultsMenuRetriesAndThePauseMenuContinuesRestartsAndQuits() throws Exception {
        // From the results, the right soft key opens the menu with send score, retry and level
        // select; item 1 retries the same level.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("send score, retry, level select", 7, Phone.overlay());
        Phone.choose(1);
        Phone.until("retry", 10000, () -> Phone.at(1, 1));
        RaceScreen race = (RaceScreen) Phone.field(Phone.levels(), "race");
        Phone.until("countdown", 3000, () -> race.mode == 1);

        // The right soft key pauses the race, putting it in mode 2 with the pause menu, overlay 6.
        // Item 0 continues the race.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.overlay());
        assertEquals("paused", 2, race.mode);
        Phone.choose(0);
        Phone.until("continue", 3000, () -> Phone.overlay() == 0 && race.mode == 1);

        // The phone pausing the MIDlet pauses the race too.
        Phone.midlet.resumeGame();
        // pauseApp must bring up the same pause menu and mode as the in-game pause.
        Phone.midlet.pauseApp();
        assertEquals(6, Phone.overlay());
        assertEquals(2, race.mode);
        // Item 2 switches sound, here to off. Item 1 asks whether to restart: the right soft key
        // answers no and returns to the pause menu, and the left answers yes, which builds a new
        // RaceScreen.
        Phone.choose(2);
        assertFalse("sound item", GameUtil.isSoundOn());
        Phone.choose(1);
        Phone.until("restart question", 3000, () -> Phone.overlay() == 9);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.overlay());
        Phone.choose(1);
        Phone.until("restart question", 3000, () -> Phone.overlay() == 9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("restart", 10000, () -> Phone.at(1, 1) && Phone.field(Phone.levels(), "race") != race);
        assertNotSame(race, Phone.field(Phone.levels(), "race"));

        Phone.quitRace();
        // Sound is turned back on for the tests that follow.
        GameUtil.setSoundOn(true);
    }

    @Test
    public void d_firstPlacesOpenLevelsAndTheBonus() throws Exception {
        // After a reset, slot 1 is set to a first place and slot 2 to a second. Winning level 0
        // must leave level 3 shut while level 2 is only second. It opens level 3 once levels 0, 1
        // and 2 all hold first places.
        GameUtil.resetSaveData();
        GameUtil.setSoundOn(true);
        GameUtil.setSlot(1, 60, 900, 1);
        GameUtil.setSlot(2, 60, 900, 2);
        Phone.finish(Phone.startRace(0), 0, 1, 2);
        assertTrue("level 2 was only second", GameUtil.isLevelLocked(3));
        GameUtil.setSlot(2, 60, 900, 1);
        RaceScreen race = Phone.startRace(0);
        Phone.finish(race, 0, 1, 2);
        // Phone.finish gives first place a time of 600, which the score uses as 60.
        assertEquals(GameUtil.computeScore(race.totalLength, 1, 60), GameUtil.getSlotScore(0));
        assertFalse("first on levels 0 to 2 opens level 3", GameUtil.isLevelLocked(3));

        // From level 3 on, a second place keeps the next level shut and a first place opens it.
        Phone.finish(Phone.startRace(3), 1, 0, 2);
        assertTrue("second place keeps level 4 shut", GameUtil.isLevelLocked(4));
        Phone.finish(Phone.startRace(3), 0, 1, 2);
        assertFalse("first place opens the next level", GameUtil.isLevelLocked(4));

        // Winning level 7 opens the bonus. The results then lead to the title screen with its
        // panel at 101 instead of 0. After the banner, the right soft key brings up the results
        // menu, where item 2 goes to level select.
        GameUtil.setLevelLocked(7, false);
        Phone.finish(Phone.startRace(7), 0, 1, 2);
        assertTrue(GameUtil.isBonusOpen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("bonus title", 10000, () -> Phone.at(0, 2));
        assertEquals("large panel", 101, ((Integer) Phone.field(Phone.field("currentScreen"), "panelY")).intValue());
        Phone.until("banner", 5000, () -> ((Integer) Phone.field(Phone.field("currentScreen"), "stepCounter")).intValue() > 8);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, Phone.overlay());
        Phone.choose(2);
        Phone.until("level select", 5000, () -> Phone.at(1, 0));
    }

    @Test
    public void e_notPlacingShowsNoScoreAndOffersRetryOrLevelSelect() throws Exception {
        // Finish order 1, 2, 3 leaves the player, id 0, out of the first three. It is not placed,
        // its best score stays, and overlay 8 offers only retry and level select, with item 1
        // being level select.
        int best = GameUtil.getSlotScore(0);
        Phone.finish(Phone.startRace(0), 1, 2, 3);
        assertFalse((Boolean) Phone.field(Phone.levels(), "playerPlaced"));
        assertEquals(best, GameUtil.getSlotScore(0));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("retry, level select", 8, Phone.overlay());
        Phone.choose(1);
        Phone.until("level select", 5000, () -> Phone.at(1, 0));
    }

    @Test
    public void f_bumpersStopTheKartAndAPatchSpinsIt() throws Exception {
        RaceScreen race = raceUnderWay(0);
        Snake kart = player(race);
        TiledLayer grid = (TiledLayer) Phone.field(race, "grid");
        Phone.frames(5);
        // Cells are 12 pixels square. The cell at posX / 12 and (posY - 16) / 12 is given tile 10,
        // which must bring the kart's speed to 0 within one frame. Clearing the cell again lets
        // the kart drive on.
        int column = kart.posX / 12;
        int row = (kart.posY - 16) / 12;
        grid.setCell(column, row, 10);
        Phone.frame();
        assertEquals("a bumper stops the kart", 0, kart.speed);
        grid.setCell(column, row, 0);

        Phone.frames(10);
        Player countdown = Phone.hostPlayer();
        int heading = kart.heading;
        // Tile 11 is placed at (posY - 24) / 12. Within three frames the kart is spinning, the
        // cell is cleared, the heading has changed and the spin cue is set. The countdown's player
        // is kept so the test can check it is closed once MusicPlayer has opened another.
        column = kart.posX / 12;
        row = (kart.posY - 24) / 12;
        grid.setCell(column, row, 11);
        Phone.frames(3);
        assertTrue(((Integer) Phone.field(kart, "spinTicks")).intValue() > 0);
        assertEquals("the patch is used up", 0, grid.getCell(column, row));
        assertTrue(kart.heading != heading);
        assertEquals("spin cue", 2, cue());
        Phone.until("spin track", 3000, () -> Phone.hostPlayer() != countdown);
        assertEquals("the countdown track is closed", Player.CLOSED, countdown.getState());
    }

    @Test
    public void g_lapsCountAndKartsFinishInTheOrderTheyComeIn() throws Exception {
        RaceScreen race = raceUnderWay(0);
        Snake[] karts = (Snake[]) Phone.field(race, "karts");
        // One lap is the number of track points. Passing lap + 2 points puts the kart on lap 2,
        // and passing 3 × lap + 2 points finishes it.
        int lap = ((long[]) Phone.field(race, "trackPoints")).length;
        Snake kart = player(race);
        kart.pointsPassed = lap + 2;
        Phone.frame();
        assertEquals(2, kart.lap);
        // Karts that finish in separate frames take places in that order, with rising times. The
        // race is not over while places remain.
        karts[3].pointsPassed = 3 * lap + 2;
        Phone.frame();
        karts[2].pointsPassed = 3 * lap + 2;
        Phone.frame();
        assertEquals(karts[3].id, race.finishOrder[0]);
        assertEquals(karts[2].id, race.finishOrder[1]);
        assertTrue(race.finishTimes[0] < race.finishTimes[1]);
        assertTrue(karts[3].isFinished());
        assertFalse(race.finished);
        // The player crosses the line in the frame that the last place is taken, after karts[0].
        karts[0].pointsPassed = 3 * lap + 2;
        kart.pointsPassed = 3 * lap + 2;
        Phone.frame();
        assertTrue(kart.isFinished());
        assertEquals(karts[0].id, race.finishOrder[2]);
        // The finished race must paint without error onto a 132 by 176 image.
        race.paint(Image.createImage(132, 176).getGraphics());
    }

    @Test
    public void h_aReleasedKeyIsLetGoAndTheOthersStayHeld() throws Exception {
        raceUnderWay(0);
        // getKeyState(true) sets one bit per game action, such as 1 << Canvas.RIGHT. Releasing
        // right must clear only that bit.
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.frame();
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.frame();
        int keys = Phone.canvas.getKeyState(true);
        assertEquals("right is let go", 0, keys & (1 << Canvas.RIGHT));
        assertTrue("down is still held", (keys & (1 << Canvas.DOWN)) != 0);
        Phone.canvas.keyReleased(Phone.DOWN);
        // A digit key pressed and released must leave no bit set once every key is up.
        Phone.canvas.keyPressed('4');
        Phone.frame();
        Phone.canvas.keyReleased('4');
        Phone.frame();
        assertEquals(0, Phone.canvas.getKeyState(true));
    }
}
