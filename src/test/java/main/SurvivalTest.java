/*
 * With settings[6] set to 1, item 71 in the game modes starts mode 1 at stage 1, wave 0. Play runs
 * to wave 1, then to stage 2, where an actor of kind 2 must appear.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurvivalTest extends Harness {
    @Test
    public void wavesComeInAndTheNextStageFollows() {
        toMainMenu();
        GameView.settings[6] = 1;
        toGameModes();
        choose(71);
        awaitPlaying();
        assertEquals(1, stage().mode);
        assertEquals(1, stage().stage);
        assertEquals(0, stage().waveIndex);
        play("the second wave", () -> stage().waveIndex == 1, 120000);
        play("the next stage", () -> stage().stage == 2, 240000);
        awaitPlaying();
        boolean secondKind = false;
        for (Sprite2 actor : Sprite2.actors) secondKind |= actor.kind == 2;
        assertTrue("stage 2 brings the next kind", secondKind);
    }
}
