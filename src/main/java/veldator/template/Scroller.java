/*
 * Moves one sprite horizontally. launch places it and sets a distance limit; tick advances it by
 * step and may nudge its y toward the gunner; isSpent tells the caller when it has left the screen
 * or passed the limit; paint draws it flipped by direction. reset lets one instance be reused with
 * new parameters.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.graphics.SpriteSheet;

public final class Scroller {

	private int startX;
	private int baseY;
	private int endX;
	private int curX;
	private int curY;
	private int speed;
	private int step;
	public boolean reverse;
	public int damage;

	public boolean active;
	/**
	 * 0 - waiting
	 * 1 - moving
	 */
	private int state;
	
	private Animation sprite;


	public Scroller(int speed, int step, int damage, SpriteSheet s)
	{
		reset(speed, step, damage, s);
	}

	/**
	 * Returns to waiting (state 0) and builds a new Animation over s; nothing is positioned or
	 * drawn until launch is called.
	 */
	public void reset(int speed, int step, int damage, SpriteSheet s)
	{
		state = 0;
		startX = 0;
		baseY = 0;

		endX = 0;
		curX = 0;
		curY = 0;

		this.speed = speed;
		this.step = step;

		reverse = false;

		this.damage = damage;

		this.sprite = new Animation(s);
		
		active = false;
	}

	/**
	 * speed acts as the travel range: endX is startX - speed, or startX + speed when reverse. For
	 * example, startX 200 and speed 100 give endX 100 going left.
	 */
	public void launch(int startX, int baseY, boolean reverse)
	{
		state = 1;

		this.startX = startX;
		this.baseY = baseY;

		this.reverse = reverse;

		curX = this.startX;
		curY = this.baseY;

		endX = false == reverse ? curX - speed : curX + speed;
		
		sprite.reset();
		
	}

	public void tick()
	{
		switch (state)
		{
			case 1: //GO
				// With step 10 from 200, curX reaches 90 after 11 ticks, past endX 100, so isSpent
				// turns true. For player one only, with a gunner present and hero state not 20, y
				// moves 8 pixels per tick toward gunner y + 17 when it is more than 5 away.
				curX = false == reverse ? curX - step : curX + step;

				// steer towards the gunner's height
				if (GameScene2.isPlayerOne && null != GameCanvas.gameLevel.gunner)
					if (Math.abs(GameCanvas.gameLevel.gunner.getY() + 17 - getY()) > 5)
						if (GameCanvas.gameLevel.hero.state != 20)
							curY += GameCanvas.gameLevel.gunner.getY() + 17 > getY() ? (8) : -8;
				break;

		}
	}

	/**
	 * Always false unless moving; true once x is outside screenLeft to screenLeft + screenWidth,
	 * or past endX in its direction of travel.
	 */
	public boolean isSpent(int screenLeft, int screenWidth)
	{
		if (1 == state)
		{
			if (curX < screenLeft || curX > screenLeft + screenWidth)
				return true;
			if (false == reverse && curX < endX)
				return true;
			if (true == reverse && curX > endX)
				return true;
		}

		return false;
	}

	public void paint(Graphics g, long timeNow, int cameraX, int cameraY)
	{
        if (1 == state)
		{
			g.setClip(0, 0, 320, 240);
			int index = 0;

			// Animation 30 for player one and 13 otherwise; flip 2 when moving left and 0 when
			// moving right, matching getDirection.
			if (GameScene2.isPlayerOne)
				index = 30;
			else
				index = 13;

            if ( false == reverse )
                sprite.draw(
                    g, index, timeNow,
                    curX - cameraX,
                    curY - cameraY,
                    2,
                    true
                );
            else
                sprite.draw(
                    g, index, timeNow,
                    curX - cameraX,
                    curY - cameraY,
                    0,
                    true
                );
		}
	}

    /**
     * Always asks for the box of animation 13, whichever player is active.
     */
    public short[] animationFrames(long startTime)
    {
        return sprite.getFrameBox(
            startTime,
            13,
            true
        );
    }


	public int getX()
	{
		return curX;
	}

	public int getY()
	{
		return curY;
	}

	public int getDirection()
	{
		return false == reverse ? 2 : 0;
	}

}
