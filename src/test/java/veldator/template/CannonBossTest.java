/*
 * Plays the harbour level, index 2, which is reached through the cheat. It walks into the first
 * cut-scene, then fights object 104 until it is wounded, reels and falls. Quitting and continuing
 * at level 0 then checks that the bar flag was cleared.
 */
package veldator.template;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import org.junit.Test;

/** The harbour: the cannon's cut-scene and life bar, its wounds and its fall; its bar stays in its level. */
public class CannonBossTest {

    @Test
    public void theCannonFightsTakesDamageAndFalls() throws Exception {
        start();
        GameScene2 level = playLevel(2);
        Spawner cannon = (Spawner) GameScene2.findById(level.sceneObjects, 104);
        walkIntoCutScene(128);
        assertTrue("the cannon's life bar", level.showCannonBar);

        // Life is read before fighting, so the fight stops at the first wound, however large.
        int life = cannon.life;
        fight(cannon, () -> cannon.life < life);
        waitFor("it reels", () -> cannon.state == 5, 1000);
        // With life set to 1, the next blow should bring state 6 at once, and then state 9.
        cannon.life = 1;
        fight(cannon, () -> cannon.state == 6);
        waitFor("it falls", () -> cannon.state == 9, 3000);

        quitToMainMenu();
        assertFalse("no cannon's bar in another level", continueAt(0).showCannonBar);
        screen();
    }
}
