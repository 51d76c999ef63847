package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Challenge: Surtr's arena first, fought and beaten as a player would, then the next boss; beating the table's last entry ends on the closing screen */
public class ChallengeTest extends Harness {
    @Test
    public void startsAtSurtrGoesOnToTheNextBossAndEndsOnTheClosingScreen() {
        toMainMenu();
        savedProgress(10, 10, 0, 3);
        toGameModes();
        choose(72);
        awaitPlaying();
        assertEquals(3, GameView.score);
        assertEquals(2, stage().mode);
        Sprite2 surtr = Sprite2.carrier;
        assertEquals(18, surtr.kind);
        play("Surtr is beaten", () -> stage().state == 4 || stage().state == 1 || stage().state == 20, 300000);
        assertFalse("Surtr is beaten", surtr.enabled);
        awaitPlaying();
        assertEquals(6, GameView.score);
        assertEquals(19, Sprite2.carrier.kind);
        stage().stage = 3;
        Sprite2 last = Sprite2.carrier;
        play("the last boss is beaten", () -> !last.enabled, 300000);
        await("the closing screen", () -> stage() != null && stage().state == 20 && GameView.getString(78).equals(GameScreen.labels[0]));
    }
}
