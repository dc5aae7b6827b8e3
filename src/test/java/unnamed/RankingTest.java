/*
 * Drives the game through the online ranking flow against a local ScoreServer on port 8765,
 * pressing keys and reading the game's private fields through Phone. The tests run in name order
 * and share state: the first registers ADA with code 123, the second sends a race score as that
 * player, and the last stops the server. entry, name, focus and ranking read the current screen's
 * fields, and sendFails checks that a send ends on the error page with a given code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import scoreserver.ScoreServer;

/** The JAD points the game at the score server stand-in on localhost:8765. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
    private static HttpServer server;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        // The game must be able to reach the server before it launches, so the server starts
        // first.
        server = ScoreServer.start(8765);
        Phone.launch(false);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static GameScreen entry() throws Exception {
        return (GameScreen) Phone.field("currentScreen");
    }

    private static String name() throws Exception {
        return Phone.field(entry(), "nameBuffer").toString();
    }

    private static void focus(int field) throws Exception {
        // This presses DOWN until the entry screen's focus equals the wanted field, so it never
        // ends if that index is not reachable.
        while (((Integer) Phone.field(entry(), "focus")).intValue() != field) {
            Phone.press(Phone.DOWN);
        }
    }

    private static String[] ranking() throws Exception {
        Phone.until("ranking", 10000, () -> Phone.at(0, 15));
        // Row 0 of scoreTable holds the names, and row 1 holds the scores (see the second test).
        return ((String[][]) Phone.field(entry(), "scoreTable"))[0];
    }

    private static void sendFails(int code) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("error page", 10000, () -> Phone.at(0, 14));
        // screenArg carries the error code; -6 is the value ScoreServer.error writes for a refused
        // request.
        assertEquals(code, ((Integer) Phone.field(entry(), "screenArg")).intValue());
        Phone.press("8");
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("entry screen", 3000, () -> Phone.at(0, 10));
    }

    @Test
    public void a_aNewPlayerRegistersAndSeesTheRanking() throws Exception {
        Phone.choose(2);
        Phone.until("intro text", 5000, () -> Phone.at(0, 8));
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("entry screen", 3000, () -> Phone.at(0, 10));
        focus(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("new player", 3000, () -> Phone.at(0, 11));
        // In multi-tap entry, '2' gives A, and then '3' commits that A and starts D.
        Phone.press("23");
        assertEquals("a new key commits the letter", "AD", name());
        // This waits past the letter timeout, and the next frame commits D; the test then expects
        // a trailing space in the buffer.
        Thread.sleep(1100);
        Phone.frame();
        assertEquals("a second commits it too", "AD ", name());
        Phone.press("22");
        assertEquals("ADB", name());
        // This moves back onto the B and re-enters A, so the name becomes ADA.
        Phone.press(Phone.LEFT);
        Phone.press("2");
        assertEquals("ADA", name());
        Phone.press(Phone.DOWN);
        // DOWN moves to the code field, and 123 is the code the second test sends again.
        Phone.press("123");
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("registered page", 10000, () -> Phone.at(0, 13));
        assertEquals("ADA", GameUtil.getPlayerName());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Arrays.asList(ranking()).contains("ADA"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("main menu", 5000, () -> Phone.overlay() == 1);
    }

    @Test
    public void b_aScoreIsSentAfterARaceAndRanked() throws Exception {
        RaceScreen race = Phone.startRace(0);
        Phone.finish(race, 0, 1, 2);
        // The expected score is computed from the same race length that the game used.
        int score = GameUtil.computeScore(race.totalLength, 1, 60);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        Phone.until("entry screen", 5000, () -> Phone.at(0, 10));
        assertEquals("the saved name", "ADA", GameScreen.getName());
        Phone.press("123");
        Phone.press(Phone.LEFT_SOFT);
        String[] names = ranking();
        String[] scores = ((String[][]) Phone.field(entry(), "scoreTable"))[1];
        assertEquals("ADA", names[0]);
        // The table shows the score with three leading zeros in front.
        assertEquals("000" + score, scores[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("main menu", 5000, () -> Phone.overlay() == 1);
    }

    @Test
    public void c_theInfoOptionsOpenTheirPages() throws Exception {
        Phone.choose(2);
        Phone.until("entry screen", 5000, () -> Phone.at(0, 10));
        focus(2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("help page", 3000, () -> Phone.at(0, 9));
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("entry screen", 3000, () -> Phone.at(0, 10));
        focus(3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("rules page", 3000, () -> Phone.at(0, 16));
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("entry screen", 3000, () -> Phone.at(0, 10));
    }

    @Test
    public void d_blankFieldsServerRefusalsAndNoServerShowTheirErrors() throws Exception {
        focus(1);
        // Nothing is entered yet, so the send fails locally with -7.
        sendFails(-7);
        // The code 9 does not match ADA's code 123, so the server refuses with -6.
        Phone.press("9");
        sendFails(-6);
        assertTrue(ServerConnection.getInstance().responseItems.elementAt(0).toString().startsWith("WRONG CODE"));
        focus(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("new player", 3000, () -> Phone.at(0, 11));
        // This multi-taps ADA again (see the first test), so the server answers that the name is
        // taken.
        Phone.press("232");
        Phone.press(Phone.DOWN);
        Phone.press("7");
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("error page", 10000, () -> Phone.at(0, 14));
        assertTrue(ServerConnection.getInstance().responseItems.elementAt(0).toString().contains("TAKEN"));

        // With the server stopped, the next send cannot connect and fails with -1.
        server.stop(0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("new player", 3000, () -> Phone.at(0, 11));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("entry screen", 3000, () -> Phone.at(0, 10));
        focus(1);
        Phone.press("123");
        sendFails(-1);
    }
}
