/*
 * Fills score table 0 with 10 to 50, checks where later scores rank, and reads the hs record store
 * back as five big-endian ints, highest first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class HighscoreRankTest {
    @Test
    public void aScoreGetsItsRankOnlyWhenItBeatsTheFifthAndTheTableIsSavedInOrder() throws IOException {
        Phone.toMainMenu();
        HighscoreMenu scores = GameScreen.createHighscoreMenu();
        for (int score = 10; score <= 50; score += 10) {
            // Each score beats all the earlier ones, so each goes in at rank 1.
            assertEquals(1, scores.submitScore(0, new int[] { score }, null));
        }
        // The table is 50, 40, 30, 20, 10; 35 goes in third, and 10 drops out.
        assertEquals(3, scores.submitScore(0, new int[] { 35 }, null));
        assertEquals("a tie with the fifth is no new entry", -1, scores.submitScore(0, new int[] { 20 }, null));
        // 5 is below the fifth place, now 20, so it is refused as well.
        assertEquals(-1, scores.submitScore(0, new int[] { 5 }, null));
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameScreen.loadRecordStore("hs")));
        int[] table = new int[5];
        for (int i = 0; i < table.length; i++) {
            table[i] = saved.readInt();
        }
        assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, table);
    }
}
