package veldator.template;

import static org.junit.Assert.assertEquals;
import static veldator.template.GameDriver.*;

import org.junit.Test;

/** When the hero's life runs out the game-over screen shows, and its soft key leads to the level select. */
public class GameOverTest {

    @Test
    public void theLastBlowEndsTheGame() throws Exception {
        start();
        GameScene2 level = newGame();
        watchCutScene();
        Enemy enemy = (Enemy) GameScene2.findById(level.sceneObjects, 105);
        // Placed 30 pixels left on the enemy's line with 1 life, so the enemy's first blow is
        // fatal.
        level.hero.setX(enemy.getX() - 30);
        level.hero.setY(enemy.getY());
        level.hero.life = 1;
        waitFor("the fatal blow", () -> GameScene2.sceneState == 7, 20000);
        assertEquals(1, level.hero.deathCount);
        // Gives the game-over screen time to come up before its soft key is held for 300 ms.
        Thread.sleep(3000);
        hold(SOFT_LEFT, 300);
        waitFor("the level select", () -> GameCanvas.subState == -100 && GameCanvas.gameLevel == null, 5000);
    }
}
