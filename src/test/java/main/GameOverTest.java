/*
 * With one life left at level 2, the hero walks right while the camera is locked, then idles until
 * beaten. The countdown label passes 8 and ends in the main menu with gold at 0.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends Harness {
    @Test
    public void losingTheLastLifeCountsDownThenEndsTheGame() {
        toMainMenu();
        savedProgress(2, 2, 0, 1);
        continueStory();
        awaitPlaying();
        assertEquals(1, Sprite2.livesLeft);
        while (stage().cameraLocked) hold(RIGHT, 100);
        await("the enemies beat the idle hero", () -> stage().state == 5, 120000);
        await("the countdown runs", () -> GameScreen.labels[0].equals("8"));
        await("the countdown ends in the main menu", () -> view.state == 32, 15000);
        assertTrue(GameView.gold == 0);
    }
}
