/*
 * Runs three tests on one game instance in NAME_ASCENDING order, each building on the state the
 * one before left behind. The first starts the game and plays level 3 through playLevel. The
 * second quits to the main menu and continues at 5, and the third spends points in that level's
 * upgrade menu. Props are found by id among a level's effect objects and enemies by id among its
 * scene objects. Enemies are killed by setting their state to 9 directly rather than by fighting.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules of the levels' props: the forest's switch and the dark valley's arena. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelRulesTest {

    @Test
    public void a_theSwitchOpensOnceItsGuardsAreDeadAndTakesTheHeroPastTheWall() throws Exception {
        start();
        GameScene2 level = playLevel(3);
        // Prop 104 is the switch, whose state reads 10 while locked and 11 once open.
        Pickup lever = (Pickup) GameScene2.findById(level.effectObjects, 104);
        waitFor("the hero to stand", () -> level.hero.state == 0, 3000);
        // The hero is put on the switch, 5 pixels higher, before up is held to work it.
        level.hero.setX(lever.getX());
        level.hero.setY(lever.getY() - 5);
        hold(UP, 300);
        assertEquals("locked while its guards live", 10, lever.state);
        // He is still left of x 960, so the locked switch did not carry him past the wall.
        assertTrue(level.hero.getX() < 960);

        // Setting state 9 on guards 101 and 102 kills them, and that lets the switch open.
        for (int id = 101; id <= 102; id++) {
            ((Actor) GameScene2.findById(level.sceneObjects, id)).state = 9;
        }
        waitFor("the switch opens", () -> lever.state == 11, 1000);
        waitFor("the hero to stand", () -> level.hero.state == 0, 3000);
        level.hero.setX(lever.getX());
        level.hero.setY(lever.getY() - 5);
        hold(UP, 300);
        // Once worked, the open switch moves the hero to x 1200 and narrows the scrolling world to
        // start at 1120 and span 800 pixels.
        waitFor("the hero behind the wall", () -> level.hero.getX() == 1200 && level.hero.state == 0, 3000);
        assertEquals(1120, GameScene2.worldX);
        assertEquals(800, GameScene2.worldWidth);
    }

    @Test
    public void b_theArenaHoldsTheHeroUntilItsEnemiesAreDead() throws Exception {
        quitToMainMenu();
        GameScene2 level = continueAt(5);
        Pickup arena = (Pickup) GameScene2.findById(level.effectObjects, 103);
        waitFor("the hero to stand", () -> level.hero.state == 0, 3000);
        level.hero.setX(arena.getX());
        level.hero.setY(arena.getY());
        // Standing on prop 103 closes the arena (state 13) and pins the world's left edge 140
        // pixels left of the arena.
        waitFor("the arena closes", () -> arena.state == 13, 2000);
        assertEquals(arena.getX() - 140, GameScene2.worldX);
        // Walking left until he is within 6 pixels of that edge, the hero must still be right of
        // it, which shows the edge holds him.
        holdUntil(LEFT, "the arena's edge", () -> level.hero.state == 1 && level.hero.getX() <= GameScene2.worldX + 6, 5000);
        assertTrue(level.hero.getX() > GameScene2.worldX);

        for (int id = 101; id <= 102; id++) {
            ((Actor) GameScene2.findById(level.sceneObjects, id)).state = 9;
        }
        // With its enemies dead the arena opens (state 14 or more), and the world starts at 0
        // again and spans 1280 pixels.
        waitFor("the arena opens", () -> arena.state >= 14 && GameScene2.worldX == 0, 2000);
        assertEquals(1280, GameScene2.worldWidth);
    }

    @Test
    public void c_theUpgradeMenuSpendsPointsOnTheCombo() throws Exception {
        // One tier's worth of points affords exactly one upgrade, after which pendingBonus must be
        // 0 and comboLength one longer.
        PlayerActor.pendingBonus = GameConfig.pointTiers[0];
        int combo = PlayerActor.comboLength;
        press('*');
        waitFor("the upgrade menu", () -> GameScene2.sceneState == 1, 1000);
        holdUntil(digit(5), "the upgrade", () -> PlayerActor.gemLevelIndex == 1, 3000);
        assertEquals(combo + 1, PlayerActor.comboLength);
        assertEquals(0, PlayerActor.pendingBonus);
        waitFor("the menu again", () -> GameScene2.sceneState == 1, 3000);
        press('*');
        waitFor("the level again", () -> GameScene2.sceneState == 0, 1000);
    }
}
