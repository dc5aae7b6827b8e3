package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void launchReachesTheMainMenu() throws Exception {
        Phone.until("sound question", 5000, () -> Phone.overlay() == 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("title intro", 10000, () -> Phone.at(0, 2));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("main menu", 20000, () -> Phone.overlay() == 1);
        assertEquals(1, Phone.overlay());
    }
}
