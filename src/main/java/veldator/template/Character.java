/*
 * Drives one enemy through a numbered state machine. act runs each tick and does nothing while
 * canSee fails; otherwise it advances the current state. draw paints the sheet animation and
 * stores the returned frame, and act tests that frame against -1 to end the non-looping states.
 * The normal cycle is idle, then prepare (walk toward the hero), then attack, or a chase that ends
 * by jumping to the hero's stored spot, and back to prepare. startSkid and startBlock are called
 * from outside; the block chain runs through dodge, stun, die and taunt to state 13, which draw no
 * longer paints.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.graphics.SpriteSheet;
import z.veldator.j2me.util.MusicPlayer;

public final class Character extends Enemy {

    /**
     * Horizontal speed given to setSpeedX while approaching; goPrepare sets it to 4, or to 6 once
     * life is low.
     */
    protected int moveSpeed;
    /**
     * Speed moveToward uses when moving up; goPrepare sets it together with moveSpeed.
     */
    protected int climbSpeed;

    // transient state
    private int targetX2;
    /**
     * With targetX2, holds the hero position taken when a chase starts; startRetreat moves the
     * character there.
     */
    private int targetY2;
    /**
     * Set once the intro has waited 500 ms; after that, entering intro again goes straight to
     * prepare.
     */
    private boolean transitioned;
    /**
     * Start of the current 400 ms skid blink cycle; act picks animId from how old it is.
     */
    private long lastTapTime;

    /**
     * Life starts at GameConfig.scoresB[0], which is also the 100% mark for the 40% and 60% checks
     * in goPrepare and chooseAttack.
     */
    public Character(SpriteSheet sprite, int type)
    {
        super();
        this.sheet = sprite;
        this.typeId = type;
        facing = 2;
        life = GameConfig.scoresB[0];
        
        transitioned = false;
    }


    /**
     * Resets stateStart so the 2000 ms idle wait in act counts from this call.
     */
    public void goIdle(long timeNow)
    {
        stateStart = timeNow;

        setState(
            0,
            0,
            0,
            true,
            timeNow,
            0, 0, 0, 0
        );
    }

    /**
     * Picks the approach speed from remaining life: with scoresB[0] at 100 the integer threshold
     * is 40, so life 39 gives 6 and life 40 gives 4. It leaves stateStart unchanged, and the
     * prepare branch of act does not read it.
     */
    public void goPrepare(long timeNow)
    {
        if (life < GameConfig.scoresB[0] * 40 / 100)
        {
            moveSpeed = 6;
            climbSpeed = 6;
        }
        else {
            moveSpeed = 4;
            climbSpeed = 4;
        }

        setState(
            1,
            0,
            0,
            true,
            timeNow,
            0, 0, 0, 0
        );
    }

    /**
     * act ends the attack once frameCellCounts[animId] * 10 ms have passed since stateStart, or
     * when draw has returned frame -1.
     */
    private void startAttack(long timeNow)
    {
        stateStart = timeNow;
        setState(
            2,
            4,
            0,
            false,
            timeNow,
            0, 0, 0, 0
        );
    }

    /**
     * Takes a snapshot of the hero position now; the chase and the retreat that follows use this
     * snapshot, not where the hero moves later.
     */
    private void startChase(long timeNow, Actor player)
    {
        stateStart = timeNow;

        targetX2 = player.getX();
        targetY2 = player.getY();

        setState(
            3,
            1,
            0,
            false,
            timeNow,
            0, 0, 0, 0
        );
    }

    /**
     * Jumps to the position stored by startChase before the retreat animation plays.
     */
    private void startRetreat(long timeNow)
    {
        stateStart = timeNow;

        setX(targetX2);
        setY(targetY2);

        setState(
            5,
            2,
            0,
            false,
            timeNow,
            0, 0, 0, 0
        );
    }

    /**
     * Reached only through chooseFallback; it ends on the same frame-count timing as attack, then
     * returns to prepare.
     */
    private void startDamage(long timeNow)
    {
        stateStart = timeNow;

        setState(
            4,
            3,
            0,
            false,
            timeNow,
            0, 0, 0, 0
        );
    }

    /**
     * Public entry into skid, which lasts 1000 ms. It passes reach to showFloatText, placed above
     * the draw position by the height of the current cell of GameScene2.enemyLifeNumSprite.
     */
    public void startSkid(long timeNow)
    {
        stateStart = timeNow;
        lastTapTime = timeNow;

        setState(
        	6,
        	5,
        	0,
            false,
            timeNow,
            0, 0, 0, 0
        );

        showFloatText(
            reach,
            getX(),
            getDrawY(timeNow) - GameScene2.enemyLifeNumSprite.getHeight(
                GameScene2.enemyLifeNumSprite.getCellValue(0, timeNow, true)
            ),
            timeNow,
            null
        );
    }


    /**
     * Starts the chain block, dodge, stun, die, taunt; each link moves on only after draw has
     * returned frame -1.
     */
    public void startBlock(long timeNow)
    {
        setState(
        	7,
        	6,
        	0,
            false,
            timeNow,
            0, 0, 0, 0
        );
    }


    private void startDodge(long timeNow)
    {
        setState(
        	8,
        	7,
        	0,
            false,
            timeNow,
            0, 0, 0, 0
        );
    }


    private void startStun(long timeNow)
    {
        setState(
        	99,
        	8,
        	0,
            false,
            timeNow,
            0, 0, 0, 0
        );
    }


    private void startDie(long timeNow)
    {
        setState(
        	10,
        	9,
        	0,
            false,
            timeNow,
            0, 0, 0, 0
        );
    }


    private void startTaunt(long timeNow)
    {
        setState(
        	11,
        	10,
        	0,
            false,
            timeNow,
            0, 0, 0, 0
        );
    }


    /**
     * Returns at once when canSee fails, so no transition happens while out of sight. The timers
     * still compare against timeNow, so a timed state that ran out meanwhile advances on the first
     * visible tick.
     */
    public void act(long timeNow, Actor hero, int minX, int maxX, int minY, int maxY, GameScene2 gameLevel)
    {
        if (!canSee(hero, timeNow) )
            return;

        switch ( state ) {

        // After 2000 ms of idle the character starts approaching.
        case 0: // idle
            if (timeNow - stateStart > 2000)
                goPrepare(timeNow);
            break;

        case 1: // prepare
            // moveToward may replace this state with attack, chase or damage.
            moveToward(hero, timeNow, 80, 3);
            return;

        case 2: // attack
            // Ends after frameCellCounts[animId] * 10 ms, so 6 cells give 60 ms, or as soon as
            // draw has returned -1.
            if (-1 != frame)
            {
                if (timeNow - stateStart > sheet.frameCellCounts[animId] * 10)
                    goIdle(timeNow);
            }
            else
                goIdle(timeNow);
            return;

        case 3: // chase
            // Chase always leads into retreat, which uses the position stored when the chase
            // began.
            if (-1 != frame)
            {
                if (timeNow - stateStart > sheet.frameCellCounts[animId] * 10)
                    startRetreat(timeNow);
            }
            else
                startRetreat(timeNow);
            return;

        case 5: // retreat
            if (-1 != frame)
            {
                if (timeNow - stateStart > sheet.frameCellCounts[animId] * 10)
                    goPrepare(timeNow);
            }
            else
                goPrepare(timeNow);
            return;

        case 4: // damage
            if (-1 != frame)
            {
                if (timeNow - stateStart > sheet.frameCellCounts[animId] * 10)
                    goPrepare(timeNow);
            }
            else
                goPrepare(timeNow);
            return;

        case 6: // skid
        	// Blinks in a 400 ms cycle: animId 5 for the first 200 ms, animId 0 for the next 200
        	// ms, then lastTapTime is reset to restart it. For example, 250 ms after startSkid
        	// animId is 0.
        	if (timeNow - lastTapTime < 200)
        	{
                animId = 5;
        	}
        	else
        	if (timeNow - lastTapTime < 400)
        	{
                animId = 0;
        	}
        	else
        	{
        		lastTapTime = timeNow;
        	}

            // Skid ends 1000 ms after startSkid, whatever the blink phase.
            if (timeNow - stateStart > 1000)
                goPrepare(timeNow);
            return;

        case 7: // block
            // Block, dodge, stun and dead each wait for frame -1 from draw before starting the
            // next link.
            if (-1 == frame)
                startDodge(timeNow);
            return;

        case 8: // dodge
            if (-1 == frame)
                startStun(timeNow);
            return;

        case 99: // stun
            if (-1 == frame)
                startDie(timeNow);
            return;

        case 10: // dead
            if (-1 == frame)
                startTaunt(timeNow);
            return;

        case 11: // taunt
            if (-1 == frame)
            {
                // Stops the music, sets x to 0 and sets state 13, which act's default branch and
                // draw both ignore.
                MusicPlayer.getInstance().stop();
                setX(0);
                state = 13;
            }
            return;

        case 12: // intro
            // An intro entered after transitioned is set skips the 500 ms wait.
            if (transitioned)
                goPrepare(timeNow);
            else if (timeNow - stateStart > 500)
            {
                transitioned = true;
                goPrepare(timeNow);
            }
            return;

        default:
            return;
        }
    }


    /**
     * Paints nothing in state 13. Otherwise it draws the animation at elapsed time timeNow -
     * stateStart, relative to the camera, and keeps the returned frame for act's next tick.
     */
    public void draw(Graphics g, long timeNow, int cameraX, int cameraY, int cameraW, int cameraH)
    {
        if (13 != state)
        {
            g.setClip(0, 0, 320, 240);

            frame = sheet.drawFrame(
                g,
                animId,
                timeNow - stateStart,
                getX() - cameraX,
                getY() - cameraY,
                flipFlags,
                looping
            );

            drawOverlay(g, timeNow, cameraX, cameraY, 200L);
        }
    }


    /**
     * Sets each axis speed toward the hero, or zero inside the tolerance; with xTolerance 80, x
     * 300 against the hero's 200 gives -moveSpeed. When isNear holds it stops and attacks. When it
     * is level within yTolerance but more than xTolerance away, chooseAttack may switch to chase
     * or damage. applyMotion is called after all of this, even after a state change.
     */
    private void moveToward(Actor hero, long timeNow, int xTolerance, int yTolerance)
    {

        faceTarget(hero);

        int heroX = hero.getX();
        int heroY = hero.getY();

        if (Math.abs(getX() - heroX) < xTolerance)
            setSpeedX(0);
        else if (getX() > heroX)
            setSpeedX(-moveSpeed);
        else if (getX() < heroX)
            setSpeedX(moveSpeed);

        if (Math.abs(getY() - heroY) < yTolerance)
            setSpeedY(0);
        else if (getY() > heroY)
            setSpeedY(-climbSpeed);
        else if (getY() < heroY)
            setSpeedY(moveSpeed);

        if (isNear(hero, xTolerance, yTolerance))
        {
            setSpeedX(0);
            setSpeedY(0);
            startAttack(timeNow);
        }
        else if (Math.abs(getY() - heroY) < yTolerance && Math.abs(getX() - heroX) > xTolerance)
        {
            chooseAttack(timeNow, hero);
        }

        applyMotion();
    }


    /**
     * Returns true only in states not listed (idle, prepare, chase, retreat and 13) with a
     * vertical gap under 10. For example, with own y 100, a yPosition of 105 gives true and 110
     * gives false.
     */
    public boolean isInLane(int yPosition)
    {
        if (
            6 == state
            ||
            12 == state
            ||
            7 == state
            ||
            8 == state
            ||
            99 == state
            ||
            10 == state
            ||
            11 == state
            ||
            4 == state
            ||
            2 == state
            ||
            Math.abs( yPosition - getY() ) >= 10
        )
            return false;

        return true;
    }


    /**
     * True only in attack (2) and damage (4).
     */
    public boolean isAttackActive()
    {
        if (!(
            2 == state
            ||
            4 == state
        ))
            return false;

        return true;
    }


    /**
     * Above 60% of scoresB[0], it chases when randomRange(0,9) is above 5 and falls back
     * otherwise. Between 40% and 60%, it falls back when the value is 3 or less and chases
     * otherwise. At 40% or below nothing is chosen, and the character stays in prepare.
     */
    private void chooseAttack(long timeNow, Actor hero)
    {
        //ATTACK PROBABILITIES
        if (life > GameConfig.scoresB[0] * 60 / 100)
        {
            if (GameScene2.randomRange(0,9) > 5)
                startChase(timeNow, hero);
            else
                chooseFallback(timeNow, hero);
        }
        else if (life > GameConfig.scoresB[0] * 40 / 100)
        {
            if (GameScene2.randomRange(0,9) <= 3)
                chooseFallback(timeNow, hero);
            else
                startChase(timeNow, hero);
        }
    }


    /**
     * Within 10 pixels vertically it enters damage; otherwise it chases.
     */
    private void chooseFallback(long timeNow, Actor hero)
    {
        if ( Math.abs(getY() - hero.getY())  < 10)
            startDamage(timeNow);
        else
            startChase(timeNow, hero);
    }


}
