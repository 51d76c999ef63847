package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Challenge: the bosses one after another, each fought and beaten as a player would */
public class ChallengeTest extends Harness {
    @Test
    public void eachBossIsBeatenAndTheNextFollows() {
        toMainMenu();
        savedProgress(10, 10, 0, 3);
        toGameModes();
        choose(72);
        int[] levels = { 3, 6, 8, 10 };
        for (int i = 0; i < levels.length; i++) {
            int level = levels[i];
            awaitPlaying();
            assertEquals(level, GameView.score);
            Sprite2 boss = Sprite2.carrier;
            assertEquals(18 + i, boss.kind);
            play("the boss of level " + level + " is beaten", () -> stage() == null || stage().state == 4 || stage().state == 1
                || stage().state == 20, 300000);
            assertFalse("the boss of level " + level + " is beaten", boss.enabled);
        }
        await("challenge ends", () -> view.state == 32 || view.state == 67, 20000);
    }
}
