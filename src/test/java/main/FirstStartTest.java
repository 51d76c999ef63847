package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstStartTest extends Harness {
    @Test
    public void asksLanguageThenSoundThenShowsSplashAndMenu() {
        await("the language question", () -> view.state == 72, 5000);
        press(DOWN, FIRE);
        await("the sound question", () -> view.state == 70, 3000);
        assertEquals("Deutsch", GameView.getString(31));
        assertEquals("Ton an", GameView.getString(25));
        assertEquals(1, GameView.settings[12]);
        press(UP, FIRE);
        await("the splash", () -> view.state == 64, 3000);
        assertEquals(1, GameView.settings[13]);
        await("the main menu", () -> view.state == 32 && view.menu.ready, 8000);
        assertEquals("Spielen", GameView.getString(currentItem()));
    }
}
