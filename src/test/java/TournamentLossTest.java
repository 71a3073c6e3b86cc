import org.junit.Test;

public class TournamentLossTest {
    @Test
    public void aLostRaceOffersLeavingToTheTrackOrRetrying() {
        Phone.toMainMenu();
        Phone.press("85");
        Phone.await(30);
        // Each soft key gets a race of its own. Right leads back to state 30 and left to state 76.
        for (int soft : new int[] { Phone.RIGHT_SOFT, Phone.LEFT_SOFT }) {
            Phone.toTournamentRace();
            // holding the centre key from the start wrecks the car before the finish
            GameScreen.instance.keyPressed('5');
            Phone.await(60);
            GameScreen.instance.keyReleased('5');
            Phone.press(soft);
            Phone.await(soft == Phone.RIGHT_SOFT ? 30 : 76);
        }
    }
}
