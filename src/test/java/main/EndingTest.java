/*
 * Continues saved progress at level 10 with 20000 gold and plays until the level counter reaches
 * 11. It skips the ending and enters a name on the finished run; that name and the gold then head
 * the high-score table before the credits open.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Beating level 10: the ending, a new high score and its name, then the credits */
public class EndingTest extends Harness {
    @Test
    public void theLastLevelEndsWithTheStoryNameEntryAndCredits() {
        toMainMenu();
        savedProgress(10, 10, 20000, 3);
        continueStory();
        await("level 10's briefing", () -> stage() != null && stage().state == 3, 15000);
        play("level 10 is won", () -> GameView.level == 11, 400000);
        await("the ending", () -> stage().state == 3, 10000);
        press(SOFT_RIGHT);
        await("the name entry", () -> view.state == 67 && view.menu.state == 1, 15000);
        assertTrue(view.finished);
        int gold = GameView.gold;
        // These keys spell AB, which the table holds padded with spaces to six characters.
        press(DOWN, FIRE, DOWN, DOWN, FIRE, FIRE, FIRE, FIRE, FIRE);
        await("the high-score table", () -> view.menu.state == 2);
        assertEquals("AB    ", view.highScores[0][0]);
        assertEquals(Integer.toString(gold), view.highScores[0][1]);
        press(SOFT_RIGHT);
        await("the credits", () -> view.state == 66);
    }
}
