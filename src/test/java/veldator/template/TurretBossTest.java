package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import org.junit.Test;

/** The last level: the war machine's cut-scene and life bar, its fight, and its death that ends the game's last level. */
public class TurretBossTest {

    @Test
    public void theWarMachineFightsAndItsDeathEndsTheLastLevel() throws Exception {
        start();
        GameScene2 level = playLevel(6);
        Character turret = (Character) level.sceneObjects.elementAt(0);
        waitFor("the hero to stand", () -> level.hero.state == 0, 3000);
        holdUntil(RIGHT, "the cut-scene", () -> GameScene2.checkpointIndex == 0, 10000);
        waitFor("its dialog", () -> dialog() != null, 5000);
        assertEquals(GameCanvas.textTable[126], dialogText());
        watchCutScene();
        assertTrue("the machine's life bar", level.showWinBanner);

        int life = turret.life;
        fight(turret, () -> turret.life < life);
        waitFor("it reels", () -> turret.state == 6, 1000);
        turret.life = 1;
        fight(turret, () -> GameScene2.checkpointIndex == 1);
        waitFor("the last cut-scene's dialog", () -> dialog() != null, 5000);
        assertEquals(GameCanvas.textTable[130], dialogText());
        watchCutScene();
        waitFor("the end of the level", () -> GameScene2.sceneState == 5, 2000);
    }
}
