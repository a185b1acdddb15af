package veldator.template;

import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import org.junit.Test;

/**
 * The last level: the war machine's cut-scene and life bar, its fight (its own table of wounds), and its death that
 * ends the game's last level.
 */
public class TurretBossTest {

    @Test
    public void theWarMachineFightsAndItsDeathEndsTheLastLevel() throws Exception {
        start();
        GameScene2 level = playLevel(6);
        // In level 6 the machine is the first scene object.
        Character turret = (Character) level.sceneObjects.elementAt(0);
        walkIntoCutScene(126);
        assertTrue("the machine's life bar", level.showTurretBar);

        int life = turret.life;
        fight(turret, () -> turret.life < life);
        waitFor("it reels", () -> turret.state == 6, 1000);
        waitFor("the hero to stand", () -> level.hero.state == 0, 3000);
        // Energy is refilled so that pressing 1 can enter the dark form (hero state 15).
        PlayerActor.energy = 100;
        press(digit(1));
        waitFor("the dark form", () -> level.hero.state == 15, 2000);
        int wounded = turret.life;
        fight(turret, () -> turret.life < wounded);
        assertTrue("a blow of the dark form: five times the machine's 20", wounded - turret.life >= 5 * GameConfig.scoresB[1]);
        press(digit(1));
        // With life at 1 the next blow kills the machine. Its death moves the checkpoint index to
        // 1.
        turret.life = 1;
        fight(turret, () -> GameScene2.checkpointIndex == 1);
        cutSceneSays(130);
        waitFor("the end of the level", () -> GameScene2.sceneState == 5, 2000);
    }
}
