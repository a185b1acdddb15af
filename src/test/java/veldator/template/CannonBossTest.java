package veldator.template;

import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import org.junit.Test;

/** The harbour: the cannon's cut-scene and life bar, its wounds and its fall; the exit then ends the level. */
public class CannonBossTest {

    @Test
    public void theCannonFightsTakesDamageAndFalls() throws Exception {
        start();
        GameScene2 level = playLevel(2);
        Spawner cannon = (Spawner) GameScene2.findById(level.sceneObjects, 104);
        walkIntoCutScene(128);
        assertTrue("the cannon's life bar", GameScene2.showCannonBar);

        int life = cannon.life;
        fight(cannon, () -> cannon.life < life);
        waitFor("it reels", () -> cannon.state == 5, 1000);
        cannon.life = 1;
        fight(cannon, () -> cannon.state == 6);
        waitFor("it falls", () -> cannon.state == 9, 3000);
        Actor exit = GameScene2.findById(level.effectObjects, 108);
        level.hero.setX(exit.getX());
        level.hero.setY(exit.getY());
        waitFor("the end of the level", () -> GameScene2.sceneState == 5, 2000);
    }
}
