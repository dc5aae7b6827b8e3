package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Test helper: starts the real MIDlet once per test JVM in MicroEmulator's headless phone, then
 * stops its frame loop so that tests step frames themselves, as fast as the code allows.
 */
final class Phone {
    static final int LEFT_SOFT = -1;
    static final int RIGHT_SOFT = -4;
    // The key codes phone/device.xml gives the arrows and the middle key.
    static final int UP = -59;
    static final int DOWN = -60;
    static final int LEFT = -61;
    static final int RIGHT = -62;
    static final int FIRE = -26;

    static MIDletController midlet;
    static MainCanvas canvas;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Logger.removeAllAppenders();
        Headless.main(new String[] { "--appclassloader", "system", "--device", "phone/device.xml", "--propertiesjad", "gokart.jad",
                "com.ixrodex.j2me.MIDletController" });
        long end = System.currentTimeMillis() + 20000;
        while ((MIDletController.getInstance() == null || MIDletController.getInstance().canvas == null
                || field("currentScreen") == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        midlet = MIDletController.getInstance();
        canvas = midlet.canvas;
        // Stops the frame loop; the splash screen ignores the pause.
        midlet.pauseGame();
        Thread.sleep(300);
    }

    /** Runs one frame as the MIDlet's loop does. */
    static void frame() {
        canvas.tick();
        canvas.render();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key, with a frame in between. */
    static void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    static void press(String digitsAndSigns) {
        for (int i = 0; i < digitsAndSigns.length(); i++) {
            press(digitsAndSigns.charAt(i));
        }
    }

    /** From the splash to the main menu, answering the sound question. */
    static void launch(boolean sound) throws Exception {
        start();
        until("sound question", 5000, () -> overlay() == 2);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        until("title intro", 10000, () -> at(0, 2));
        press(RIGHT_SOFT);
        until("main menu", 5000, () -> overlay() == 1);
    }

    /** Moves the menu cursor down to the item and selects it. */
    static void choose(int item) throws Exception {
        Object menu = field("overlay");
        for (int i = 0; ((Integer) field(menu, "selected")).intValue() != item; i++) {
            if (i > 4 || overlay() == 0) {
                throw new AssertionError("no menu item " + item + " on screen " + screen() + ", mode " + mode());
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** The MMAPI player that MusicPlayer's Siemens player hands on to. */
    static Player hostPlayer() throws Exception {
        Object player = field(MIDletController.getMusicPlayer(), "player");
        if (player == null) {
            throw new AssertionError("MusicPlayer opened no player");
        }
        return (Player) field(player, "player");
    }

    /** The game's record in the RMS store, as a restart reads it. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GOKART", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static MemoryGameScreen levels() throws Exception {
        return (MemoryGameScreen) ((ScreenBase[]) field("screens"))[1];
    }

    /** Quits a race through the pause menu to the main menu. */
    static void quitRace() throws Exception {
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        until("quit question", 3000, () -> overlay() == 4);
        press(LEFT_SOFT);
        until("main menu", 5000, () -> overlay() == 1);
    }

    /** From the main menu, level select, a race or results, starts a race on the level. */
    static RaceScreen startRace(int level) throws Exception {
        // The rivals and the spin patches draw on GameUtil's random numbers: a fixed seed makes
        // each race the same.
        Field random = GameUtil.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(2));
        if (at(1, 1)) {
            quitRace();
        }
        if (at(1, 2) && overlay() == 0) {
            press(RIGHT_SOFT);
            choose(overlay() == 7 ? 2 : 1);
        } else if (overlay() == 1) {
            choose(0);
        }
        until("level select", 5000, () -> at(1, 0));
        while (levels().selectedIndex != level) {
            press(LEFT);
        }
        press(FIRE);
        until("race", 10000, () -> at(1, 1));
        return (RaceScreen) field(levels(), "race");
    }

    /** Ends the race with the given ids placed first to third, as RaceScreen reports it. */
    static void finish(RaceScreen race, int first, int second, int third) throws Exception {
        race.finishOrder = new int[] { first, second, third };
        race.finishTimes = new int[] { 600, 610, 620 };
        race.finished = true;
        until("results", 10000, () -> at(1, 2));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Steps frames until the condition holds; fails after the given real time. */
    static void until(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on screen " + screen() + ", mode " + mode() + ", menu " + overlay());
            }
            frame();
            Thread.sleep(2);
        }
    }

    static Object field(String name) throws Exception {
        return field(canvas != null ? canvas : MIDletController.getInstance().canvas, name);
    }

    static Object field(Object owner, String name) throws Exception {
        Class c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    static int screen() throws Exception {
        return ((Integer) field("currentIndex")).intValue();
    }

    static int mode() throws Exception {
        return ((Integer) field("currentMode")).intValue();
    }

    /** The menu overlay shown, or 0 when none is. */
    static int overlay() throws Exception {
        return ((Boolean) field("overlayActive")).booleanValue()
                ? ((Integer) field(field("overlay"), "screenId")).intValue() : 0;
    }

    static boolean at(int screen, int mode) throws Exception {
        return screen() == screen && mode() == mode && !((Boolean) field("transitioning")).booleanValue()
                && !((Boolean) field("switchPending")).booleanValue() && !((ScreenBase) field("currentScreen")).loading;
    }
}
