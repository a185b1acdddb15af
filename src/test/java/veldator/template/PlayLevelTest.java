/*
 * Plays the first level on one game instance started once in playFirstLevel. The tests run in name
 * order because each picks up the hero, enemies and props where the previous one left them.
 * Enemies are looked up by id among the level's scene objects, and props such as the crate, chest
 * and exit among its effect objects. To reach each situation quickly the tests move the hero and
 * set life, energy and states directly, then check how the game reacts. run measures HUD bars in a
 * 320-pixel-wide screenshot.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import java.io.DataInputStream;
import java.util.Arrays;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing the first level: moves, fights, the crate and its chest, the HUD and the exit. In this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {
    /**
     * Shared by every test and set once, before the first.
     */
    static GameScene2 level;

    @BeforeClass
    public static void playFirstLevel() throws Exception {
        start();
        level = newGame();
        watchCutScene();
    }

    static PlayerActor hero() {
        return level.hero;
    }

    static Enemy enemy(int id) {
        return (Enemy) GameScene2.findById(level.sceneObjects, id);
    }

    @Test
    public void a_heroWalksChainsBlowsTransformsAndUsesTheSpecial() throws Exception {
        waitFor("the hero to stand", () -> hero().state == 0, 2000);
        int x = hero().getX();
        hold(RIGHT, 700);
        assertTrue("the hero walks right", hero().getX() >= x + 24);
        waitFor("idle", () -> hero().state == 0, 1000);

        // Pressing and releasing 5 by hand with no pause starts a single blow, and the press that
        // follows chains the combo's second blow, animation 7.
        GameCanvas.instance.keyPressed(digit(5));
        GameCanvas.instance.keyReleased(digit(5));
        waitFor("the first blow", () -> hero().state == 2, 500);
        press(digit(5));
        waitFor("the second blow of the combo", () -> hero().animId == 7, 1000);
        waitFor("the combo's end", () -> hero().state == 0, 3000);

        int energy = PlayerActor.energy;
        press(digit(1));
        // 1 toggles the dark form: state 15 with the transformation sprite sheet, draining energy
        // until 1 turns it off.
        waitFor("the dark form", () -> hero().state == 15, 2000);
        assertTrue(hero().transformed);
        assertSame(GameScene2.transformationSprite, hero().sheet);
        waitFor("energy drains", () -> PlayerActor.energy < energy, 3000);
        press(digit(1));
        waitFor("back to the normal form", () -> !hero().transformed && hero().state == 0, 1000);
        assertNotEquals(GameScene2.transformationSprite, hero().sheet);

        Enemy first = enemy(105);
        hero().setX(first.getX() - 60);
        hero().setY(first.getY());
        // Putting the hero 60 pixels away brings enemy 105 into view, which makes it visible.
        waitFor("the enemy wakes", () -> first.visible, 2000);
        int life = first.life;
        // With energy set to 20, the special attack on 7 must cost exactly speeds[0] and hurt the
        // enemy in view.
        PlayerActor.energy = 20;
        press(digit(7));
        waitFor("the special attack", () -> GameScene2.sceneState == 2, 1000);
        waitFor("its end", () -> GameScene2.sceneState == 0, 15000);
        assertTrue("the special attack hurts the enemies in view", first.life < life);
        assertEquals(20 - GameConfig.speeds[0], PlayerActor.energy);
    }

    @Test
    public void b_enemiesApproachStrikeAndDieTwice() throws Exception {
        Enemy enemy = enemy(106);
        hero().setX(enemy.getX() - 120);
        hero().setY(enemy.getY());
        waitFor("the enemy comes", () -> enemy.state == 1, 5000);
        int distance = Math.abs(enemy.getX() - hero().getX());
        waitFor("the enemy closes in", () -> Math.abs(enemy.getX() - hero().getX()) < distance - 10, 5000);
        // Resetting life to 100 lets any drop show that the strike hurt.
        hero().life = 100;
        waitFor("the enemy strikes", () -> enemy.state == 2, 20000);
        waitFor("the blow hurts", () -> hero().life < 100, 3000);

        // The first defeat (state 4, life 0 or less) is not final. The enemy rises with full hit
        // points in subState 14, and only the second defeat, state 9, sends its souls to
        // pendingBonus.
        fight(enemy, () -> enemy.state == 4);
        assertTrue(enemy.life <= 0);
        waitFor("it rises again", () -> enemy.subState == 14 && enemy.life == enemy.maxHp, 5000);
        int bonus = PlayerActor.pendingBonus;
        fight(enemy, () -> enemy.state == 9);
        waitFor("its souls go to the hero", () -> PlayerActor.pendingBonus > bonus, 5000);
    }

    @Test
    public void c_theCrateBreaksAndItsChestHeals() throws Exception {
        Pickup crate = (Pickup) GameScene2.findById(level.effectObjects, 107);
        Pickup chest = (Pickup) GameScene2.findById(level.effectObjects, 108);
        // The chest stays hidden (state 15) until the crate breaks.
        assertEquals("the chest hides", 15, chest.state);
        // Each pass waits for the hero to stand, sets him 24 pixels left of the crate facing it
        // (facing 3), and strikes with 5. The loop repeats until the crate is broken (state 9).
        while (crate.state != 9) {
            waitFor("the hero to stand", () -> hero().state == 0, 3000);
            hero().setX(crate.getX() - 24);
            hero().setY(crate.getY());
            hero().facing = 3;
            press(digit(5));
        }
        assertEquals("the chest shows", 16, chest.state);
        waitFor("the hero to stand", () -> hero().state == 0, 3000);
        hero().life = 50;
        PlayerActor.energy = 5;
        hero().setX(crate.getX());
        hero().setY(chest.getY());
        // Holding 5 on the shown chest opens it (state 17). Starting from life 50 and energy 5,
        // the expected 80 and 15 mean the chest gives 30 life and 10 energy, and the hero is in
        // kick state 32.
        hold(digit(5), 250);
        waitFor("the chest opens", () -> chest.state == 17, 2000);
        assertEquals(80, hero().life);
        assertEquals(15, PlayerActor.energy);
        assertEquals("the hero kicks it open", 32, hero().state);
        // textLabel is private, so reflection reads the hero's labels to find the chest's text,
        // entry 120.
        java.lang.reflect.Field label = Actor.class.getDeclaredField("textLabel");
        label.setAccessible(true);
        assertTrue(Arrays.asList((String[]) label.get(hero())).contains(GameCanvas.textTable[120]));
    }

    @Test
    public void d_theHudShowsLifeEnergyAndScore() throws Exception {
        PlayerActor.pendingBonus = 70;
        // The bars start at x 97, life at y 7 and energy at y 13. Each bar's length is its value
        // scaled to 26 or 25 pixels by spawnXs[0] or spawnPoints[0][0], with integer division:
        // life 80 against 100 gives 80 * 26 / 100 = 20 pixels.
        int[] screen = screen();
        assertEquals("life", (hero().life * 26 / GameConfig.spawnXs[0]), run(screen, 97, 7, 0x2EC200));
        assertEquals("energy", (PlayerActor.energy * 25 / GameConfig.spawnPoints[0][0]), run(screen, 97, 13, 0x00B0BF));
        // Pixel (93, 36) must be white, part of the score drawn with pendingBonus 70.
        assertEquals("the score", 0xFFFFFF, screen[36 * 320 + 93] & 0xFFFFFF);
    }

    @Test
    public void da_aCutSceneWhoseCameraPassesSeveralStagesInOneUpdatePlaysToItsEnd() throws Exception {
        // stages of one frame (70 ms) each, played in updates of 100 ms
        Zone camera = new Zone();
        // Eight camera cells, one per frame k, step right 40 pixels each from x 400 at a fixed y
        // of 160. The scene's duration of 12 outlasts them, and its one sprite slot stays empty.
        camera.cells = new GameState[8];
        for (int k = 0; k < camera.cells.length; k++) {
            camera.cells[k] = new GameState();
            camera.cells[k].setFrame(k);
            camera.cells[k].setX(400 + 40 * k);
            camera.cells[k].setY(160);
        }
        AnimationData scene = new AnimationData();
        scene.duration = 12;
        scene.tracks = new Zone[] {camera};
        scene.sprites = new Animation[1];
        waitFor("the hero to stand", () -> hero().state == 0, 3000);
        // Installing the scene as checkpoint 0 and selecting it starts the cut-scene, and
        // checkpointIndex returning to -1 shows it has ended.
        level.checkpoints[0] = scene;
        GameScene2.checkpointIndex = 0;
        waitFor("the cut-scene's end", () -> GameScene2.checkpointIndex == -1, 3000);
    }

    @Test
    public void e_theExitEndsTheLevelOnceTheEnemiesInViewAreDeadAndOpensTheNext() throws Exception {
        Actor exit = GameScene2.findById(level.effectObjects, 112);
        Enemy guard = enemy(110);
        // Every scene object but guard 110 is killed, so only the guard can hold the exit.
        for (int i = 0; i < level.sceneObjects.size(); i++) {
            if (level.sceneObjects.elementAt(i) != guard) {
                ((Actor) level.sceneObjects.elementAt(i)).state = 9;
            }
        }
        guard.setX(exit.getX() - 60);
        hero().setX(exit.getX());
        hero().setY(exit.getY());
        waitFor("the guard wakes", () -> guard.visible, 2000);
        Thread.sleep(500);
        // Half a second on, the level is still playing (sceneState 0) because the guard lives in
        // view.
        assertEquals("a living enemy in view holds the exit", 0, GameScene2.sceneState);
        guard.state = 9;
        // sceneState 5 marks the level complete, and the test waits for bannerDone before the left
        // soft key confirms the results.
        waitFor("the level is complete", () -> GameScene2.sceneState == 5, 2000);
        waitFor("the results", () -> level.bannerDone, 10000);
        hold(SOFT_LEFT, 300);
        waitFor("the next level", () -> GameCanvas.gameLevel != level && GameScene2.levelIndex == 1, 10000);
        // Finishing the first level unlocks level 2, and the sg record stores that unlock as a
        // byte after a leading boolean.
        assertEquals(2, GameCanvas.instance.unlockedLevel);
        DataInputStream saved = Mid.openRecord("sg");
        saved.readBoolean();
        assertEquals("the unlock is saved", 2, saved.readByte());
    }

    /** How many pixels of the colour follow (x, y). */
    static int run(int[] screen, int x, int y, int colour) {
        // Counts pixels rightward from (x, y) in a 320-pixel row, ignoring the alpha byte. It has
        // no bound check, so the run must end before the array does.
        int n = 0;
        while ((screen[y * 320 + x + n] & 0xFFFFFF) == colour) {
            n++;
        }
        return n;
    }
}
