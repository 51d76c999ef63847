/*
 * Enters level 1 straight from the main menu, plays past its opening until the hero stands free,
 * then rolls key pairs and checks the hero state each pair starts: up-up 40, down-down 39,
 * left-right 41, right-right 3, fire-right 18, and no move for up-down.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The combos that Sprite2.checkCombo knows, entered as key pairs in a level */
public class CombosTest extends Harness {
    /**
     * Each pair must start from a hero in state 0, outside a scripted scene, in a playing stage;
     * the 350 ms after that pass before the next keys go in.
     */
    static void awaitIdle() {
        await("the hero stands", () -> Sprite2.hero.state == 0 && !Sprite2.scripted && stage().state == 12, 10000);
        sleep(350);
    }

    @Test
    public void keyPairsStartTheirMoves() {
        toMainMenu();
        GameView.level = 1;
        GameView.settings[8] = 3;
        view.setState(16);
        awaitPlaying();
        play("the opening scene is over", () -> stage().state == 12 && !Sprite2.scripted && Sprite2.hero.state == 0, 30000);
        awaitIdle();
        assertEquals(0, Sprite2.hero.facing);
        combo(UP, UP);
        await("the hammer blow", () -> Sprite2.hero.state == 40, 5000);
        awaitIdle();
        combo(DOWN, DOWN);
        await("the sweep", () -> Sprite2.hero.state == 39, 5000);
        awaitIdle();
        combo(LEFT, RIGHT);
        await("the whirlwind", () -> Sprite2.hero.state == 41, 5000);
        awaitIdle();
        combo(RIGHT, RIGHT);
        await("the run", () -> Sprite2.hero.state == 3, 5000);
        press(DOWN);
        awaitIdle();
        combo(FIRE, RIGHT);
        await("the grab after the blow", () -> Sprite2.hero.state == 18);
        awaitIdle();
        combo(UP, DOWN);
        sleep(400);
        // A hero state of 0 or 1 counts as no move started.
        assertTrue("no move for up, down", Sprite2.hero.state <= 1);
    }
}
