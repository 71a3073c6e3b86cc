/*
 * Uses up a trial that allows one launch. The first launch runs in a separate JVM until it writes
 * the "pc" record. A second launch, in this process, must then offer only buy and exit commands,
 * and choosing exit must end the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class TrialLaunchLimitTest {
    @Test
    public void aLaunchPastTheLimitOffersOnlyBuyOrExit() throws Exception {
        String jad = Phone.jad("DCHOC-12: 1");
        // the one allowed launch, in a process of its own as on a phone
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless",
                "--rms", "file", "--propertiesjad", jad, "--usesystemclassloader", "DCBolt").start();
        // Polls every 100 ms for up to 300 tries, about 30 seconds, waiting for the "pc" record to
        // appear.
        for (int i = 0; i < 300 && !Phone.saved("pc"); i++) {
            Phone.sleep(100);
        }
        first.destroy();
        first.waitFor();
        assertTrue(Phone.saved("pc"));

        Phone.launch("--propertiesjad", jad);
        Phone.await(6);
        Phone.sleep(300);
        assertEquals("buy", 24, Phone.field(null, GameScreen.class, "leftCommand"));
        assertEquals("exit", 6, Phone.field(null, GameScreen.class, "rightCommand"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.sleep(500);
        assertTrue(Phone.ended());
        assertEquals(6, DCBolt.smGameState);
    }
}
