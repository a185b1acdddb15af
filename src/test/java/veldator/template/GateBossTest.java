/*
 * Plays level 4 through the cheat and walks into its first cut-scene. It then sets every other
 * scene object to state 9, so that only object 103 is left to act. A loop slams until the guardian
 * reaches state 2 or 3. Two fights then wound it, with digit 9 pressed after the first, and a last
 * fight at life 1 must start cut-scene 1.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static veldator.template.GameDriver.*;

import org.junit.Test;

/** The fortress: the gate guardian's cut-scene, the slam that stuns it, its wounds (by the fist and by a throw) and its death, whose cut-scene ends the level. */
public class GateBossTest {

    @Test
    public void theSlamStunsTheGuardianWhoseDeathEndsTheLevel() throws Exception {
        start();
        GameScene2 level = playLevel(4);
        LevelScene gate = (LevelScene) GameScene2.findById(level.sceneObjects, 103);
        walkIntoCutScene(129);

        PlayerActor hero = level.hero;
        for (int i = 0; i < level.sceneObjects.size(); i++) {
            if (level.sceneObjects.elementAt(i) != gate) {
                ((Actor) level.sceneObjects.elementAt(i)).state = 9;
            }
        }
        // Each pass puts the hero 40 to the left of the guardian and waits for it to be at rest.
        // Only in state 0 does holding 5 for 800 ms start a slam.
        while (gate.state != 2 && gate.state != 3) {
            hero.life = 100;
            hero.setX(gate.getX() - 40);
            hero.setY(gate.getY());
            waitFor("the guardian at rest", () -> gate.isAtRest() && hero.state == 0 || gate.state == 2, 15000);
            if (gate.state == 0) {
                hold(digit(5), 800);
                waitFor("the slam", () -> hero.state == 0, 3000);
            }
        }
        int life = gate.life;
        fight(gate, () -> gate.life < life);
        waitFor("it shows its wound", () -> gate.state == 6, 1000);

        waitFor("the hero to stand", () -> hero.state == 0, 3000);
        press(digit(9));
        int wounded = gate.life;
        fight(gate, () -> gate.life < wounded);
        assertEquals("the HUD: the hero's life", hero.life * 26 / GameConfig.spawnXs[0], PlayLevelTest.run(screen(), 97, 7, 0x2EC200));
        waitFor("the hero to stand", () -> hero.state == 0, 3000);
        press(digit(9));
        // With life 1 the next blow is fatal, but the fight waits until the guardian is back in
        // its lane.
        gate.life = 1;
        waitFor("it can be hit", () -> gate.isInLane(gate.getY()), 15000);
        fight(gate, () -> GameScene2.checkpointIndex == 1);
        cutSceneSays(127);
        waitFor("the end of the level", () -> GameScene2.sceneState == 5, 2000);
    }
}
