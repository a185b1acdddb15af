/*
 * Two tests on the second level's shooting game share one game instance in name order. The first
 * plays until the clock runs out. It checks the stance, the scrolling street, firing and
 * ammunition, the gunner's hits and falls, and the return to level select (subState -100). The
 * second picks the level from that list and wins it by shooting the gunner down.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second level: the hero shoots at the gunner against the clock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShootingGameTest {

    /** Shoots when the gunner leaps into range, until the condition holds. */
    static void shoot(GameScene2 level, java.util.concurrent.Callable<Boolean> until) throws Exception {
        // A 60-second deadline fails the test if the condition never holds. Keeping the hero's
        // life at 100 stops the gunner from ending the level first.
        long end = System.currentTimeMillis() + 60000;
        while (!until.call()) {
            assertTrue("the gunner comes within range", System.currentTimeMillis() < end);
            level.hero.life = 100;
            // Fires only while the gunner is mid-leap beyond x 60, the hero is in his shooting
            // stance (state 9) and he still has ammunition.
            if (level.gunner.isJumping() && level.gunner.getX() > 60 && level.hero.state == 9 && !level.hero.hasNoItems()) {
                press(digit(5));
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void a_theGunnerTakesHitsAndTheClockEndsTheGame() throws Exception {
        start();
        GameScene2 level = playLevel(1);
        cutSceneSays(131);
        assertEquals("the hero stands to shoot", 9, level.hero.state);
        // time under 1000 ms right after the cut-scene shows the clock starts with play.
        assertTrue("the clock starts after the cut-scene", level.time < 1000);
        // The last effect object marks the street's position, and its x must drop within 500 ms.
        int x = ((Actor) level.effectObjects.lastElement()).getX();
        Thread.sleep(500);
        assertTrue("the street scrolls", ((Actor) level.effectObjects.lastElement()).getX() < x);

        waitFor("the gunner's leap hits the hero", () -> level.hero.life < 100, 40000);
        waitFor("the hero gets back into his stance", () -> level.hero.state == 9, 3000);
        int ammunition = level.hero.itemCount();
        int shots = GameScene2.activeParticles.size();
        press(digit(5));
        waitFor("5 fires again: a shot flies", () -> level.hero.itemCount() < ammunition && GameScene2.activeParticles.size() > shots, 2000);

        shoot(level, () -> level.gunner.life < GameConfig.durationsC[0]);
        shoot(level, () -> level.gunner.state == 4 && level.gunner.actionMode == 2); // shot in his leap
        // after[0] keeps the state seen when the wait ended, so the assertion can check it was 9
        // or 10.
        int[] after = new int[1];
        waitFor("the shot gunner", () -> (after[0] = level.gunner.state) != 4, 3000);
        assertTrue("hit in his leap, he falls back", after[0] == 9 || after[0] == 10);
        waitFor("the ammunition sliding in refills", () -> level.hero.itemCount() == 1, 10000);
        // Jumping the clock to 59000 ms brings its end close, and sceneState 7 marks time as up.
        level.time = 59000;
        waitFor("time is up", () -> GameScene2.sceneState == 7, 3000);
        hold(SOFT_LEFT, 300);
        waitFor("the level select", () -> GameCanvas.subState == -100, 5000);
    }

    @Test
    public void b_shootingTheGunnerDownWinsTheLevel() throws Exception {
        choose(GameCanvas.textTable[GameCanvas.levelIds[1]]);
        waitFor("the level", () -> GameCanvas.gameLevel != null && GameScene2.levelIndex == 1 && GameScene2.sceneState == 0, 15000);
        GameScene2 level = GameCanvas.gameLevel;
        watchCutScene();
        // The gunner starts at durationsC[1] life before shooting goes on until sceneState 5, a
        // won level.
        level.gunner.life = GameConfig.durationsC[1];
        shoot(level, () -> GameScene2.sceneState == 5);
        assertTrue(level.gunner.isFinished());
    }
}
