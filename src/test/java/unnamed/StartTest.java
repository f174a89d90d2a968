/*
 * Boots the game through to its main menu, then checks it rests on screen 0 with sound effects
 * switched on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void bootsThroughLoadingAndSoundQuestionToTheMainMenu() {
        Host.startToMenu(true);
        assertEquals(0, GameMenu.screen);
        assertTrue(Game.sfxOn);
    }
}
