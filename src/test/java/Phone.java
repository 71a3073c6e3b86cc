import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs the real MIDlet in MicroEmulator's headless mode in this JVM (system class
 * loader, so DCBolt's statics are the game's), presses keys on its canvas and waits for states.
 * Record stores are files under a fresh user.home in target/, so nothing leaks in from the
 * developer's home or from another test class (each runs in its own JVM).
 */
public final class Phone {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    static {
        // Runs before any test touches the game, so the emulator's record stores land in a new
        // temp directory.
        try {
            Files.createDirectories(Paths.get("target"));
            System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the game; emulator arguments such as --propertiesjad FILE come first. */
    public static void launch(String... emulatorArgs) {
        // --rms file makes record stores files, which saved() looks for.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file"));
        args.addAll(Arrays.asList(emulatorArgs));
        // The MIDlet class comes last, after any emulator arguments.
        args.addAll(Arrays.asList("--usesystemclassloader", "DCBolt"));
        Headless.main(args.toArray(new String[0]));
    }

    /** A JAD file that turns the trial on with the given properties, as a shop's would. */
    public static String jad(String... lines) throws IOException {
        File jad = new File(System.getProperty("user.home"), "trial.jad");
        FileWriter out = new FileWriter(jad);
        // Every JAD carries this link line ahead of the given ones.
        out.write("DCHOC-10: http://localhost/buy\n");
        for (String line : lines) {
            out.write(line + "\n");
        }
        out.close();
        return jad.getPath();
    }

    /** Starts the game, skips the title with the centre key and waits for the main menu. */
    public static void toMainMenu() {
        launch();
        await(2);
        // The centre key is pressed again until the title gives way.
        pressUntil('5', 113);
    }

    /** From the main menu with the quick game focused: one player, past the intro into the race. */
    public static void toQuickRace() {
        press('5');
        await(120);
        press('5');
        await(65);
        pressUntil('5', 40);
    }

    /** From the tournament track: takes the selected opponent, past the start dialog into the race. */
    public static void toTournamentRace() {
        pressUntil('5', 9);
        press('5');
        await(76);
        pressUntil('5', 12);
    }

    /** On the upgrade screen: puts every point on the selected part, applies them and leaves. */
    public static void spendPoints() {
        sleep(2200);
        int[] raceState = (int[]) field("raceState");
        // Each '6' moves one point; 200 ms lets each press take effect before the next check.
        while (raceState[6] > 0) {
            press('6');
            sleep(200);
        }
        press('5');
        await(32);
        sleep(2200);
        pressUntil('5', 10);
    }

    /** Holds a key for a few frames, as a finger does, then lets it go. */
    public static void press(int key) {
        GameScreen.instance.keyPressed(key);
        // At 25 ms a frame, 80 ms spans about three frames, so the loop sees both the press and
        // the release.
        sleep(80);
        GameScreen.instance.keyReleased(key);
        sleep(80);
    }

    public static void press(String keys) {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    /** Presses a key every quarter second until the game settles in a state (dialogs open slowly). */
    public static void pressUntil(int key, int state) {
        // Gives up after 20 s, naming the state actually reached.
        long end = System.currentTimeMillis() + 20000;
        while (!settledIn(state)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + DCBolt.smGameState + " instead of " + state);
            }
            press(key);
            sleep(100);
        }
        // A little extra time lets the new state run its first frames.
        sleep(150);
    }

    /** Waits up to 60 s (a race ends on its own within that) for the game to settle in a state. */
    public static void await(int state) {
        long end = System.currentTimeMillis() + 60000;
        while (!settledIn(state)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + DCBolt.smGameState + " instead of " + state);
            }
            sleep(10);
        }
        sleep(150);
    }

    private static boolean settledIn(int state) {
        // A state still loading doesn't count: the progress must reach 101.
        return DCBolt.smGameState == state && DCBolt.smLoadingProgress >= 101;
    }

    /** Waits until the race engine runs the race proper (after the countdown). */
    public static void awaitRacing() {
        long end = System.currentTimeMillis() + 20000;
        while (RaceEngine.state != 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("race state " + RaceEngine.state);
            }
            sleep(10);
        }
    }

    /** Whether the game has written record store NAME. */
    public static boolean saved(String name) {
        // Each MIDlet suite has its own directory under .microemulator; a match in any of them
        // counts.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            if (new File(suites[i], name + ".rs").exists()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the MIDlet has ended and the emulator has gone back to its launcher. */
    public static boolean ended() {
        // True once the current MIDlet is no longer DCBolt, or there is none.
        return !(MIDletBridge.getCurrentMIDlet() instanceof DCBolt);
    }

    /** The lines a menu or dialog shows, joined by "|". */
    public static String text(ListMenu menu) {
        StringBuilder s = new StringBuilder();
        for (String[] lines : (String[][]) field(menu, ListMenu.class, "wrappedTexts")) {
            // Entries without wrapped lines add nothing.
            for (int i = 0; lines != null && i < lines.length; i++) {
                s.append(lines[i]).append('|');
            }
        }
        return s.toString();
    }

    /** A private field of the game, read for an assertion. */
    public static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            // Needed for private fields; a null owner reads a static.
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object field(String name) {
        return field(null, DCBolt.class, name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting a wait short.
            throw new IllegalStateException(e);
        }
    }
}
