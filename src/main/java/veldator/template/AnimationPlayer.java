package veldator.template;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Plays back content stored in AnimationData objects.
 *
 */

public final class AnimationPlayer
{

	/** Animation data. */
	public AnimationData data;

	/** Length of the animation in frames. */
	public int totalFrames;

	/** Current frame. */
	public int frame;

	/** Current offset of each animation track */
	public int[] trackOffsets;

	/** Point data for each track */
	public short[][][] trackData;

	/** Current cell being played by each track. */
	public byte[] trackFrame;

	/** Current playback location in each track. */
	public short[] trackPos;

	/** length in frames of the current stage of each track. */
	public int[] trackLengths;

	/** Time playback started. */

	public long startTime;

	/** Is the animation paused? */
	public boolean paused;

	/** Time pause was started. */
	public long pauseTime;

	/** Total time spent paused. */
	public long pausedTotal;

	// records current banner, if any
	public int effectId = -1;

	// records the current popup Id
	public int actionId = -1;

	// records X & Y co-ordinates of action
	public int actionX = -1;
	private int actionY = -1;
	
	/**
	 * Passed to MessageBox when a banner or action pop-up is shown.
	 */
	GameCanvas engine;
	/** Creates a new AnimationPlayer instance. */
	public AnimationPlayer ( AnimationData data, int audioTrack,GameCanvas engine )
	{
		this.engine = engine;
		// data used to render animation
		this.data = data;

		// start playing at beginning
		startTime = -1;

		// records animation duration
		totalFrames = this.data.duration;

		// prepares animation for playback
		frame = -1;
		// All per-track arrays share the index of data.tracks.
		trackOffsets = new int[this.data.tracks.length];
		trackData = new short[this.data.tracks.length][][];
		trackFrame = new byte[this.data.tracks.length];
		trackPos = new short[this.data.tracks.length];
		trackLengths = new int[this.data.tracks.length];

		// -1 means no stage reached yet; updateTrack and render skip such tracks. Being a byte, a
		// track can hold at most 128 stages.
		for ( int loop = 0; loop < trackFrame.length; ++loop )
		{
			trackFrame[loop] = -1;
		}

		pausedTotal = 0;
	}

	/**
	 * Called once per frame, advances the animation tracks and shows any
	 * banner or action pop-up they trigger. Returns false once the animation
	 * has finished playing, otherwise returns true.
	 */
	public final boolean update ( long time )
	{
		// don't update paused animations
		if ( paused )
		{
			return true;
		}

		// render() walks this list, so it is refreshed on every unpaused update.
		GameCanvas.gameLevel.updateVisibleObjects();

		// determine how much time has elapsed
		if ( startTime == -1 )
		{
			// The first update fixes the clock origin, so frame 0 starts here.
			startTime = time;
		}

		// One frame per 70 ms of unpaused time: 1,050 ms elapsed with 350 ms paused gives frame
		// 10.
		frame = ( int ) ( ( time - ( startTime + pausedTotal ) ) / 70L );

		// update other tracks
		for ( int loop = 0; loop < data.tracks.length; ++loop )
		{
			// moving on to the next stage of this track? (a frame may pass several)
			while ( trackFrame[loop] < data.tracks[loop].cells.length - 1
					&& frame >= data.tracks[loop].cells[trackFrame[loop] + 1]
							.getFrame() )
			{
				// advance to next stage
				++trackFrame[loop];

				// overlay and track use different cell values; a passed stage's event is kept
				if ( data.tracks[loop].typeId == 0 )
				{
					// Only the first positive event of this update is kept; an event of 0 can
					// still be replaced by a later stage.
					if ( effectId <= 0 )
						effectId = data.tracks[loop].cells[trackFrame[loop]].getEventId();
				}
				else if ( actionId <= 0 )
				{
					// Non-camera tracks raise an action at the stage's own position.
					actionId = data.tracks[loop].cells[trackFrame[loop]].getEventId();
					actionX = data.tracks[loop].cells[trackFrame[loop]]
							.getEventX();
					actionY = data.tracks[loop].cells[trackFrame[loop]].getEventY();
				}

				// now rasterise point data for new stage
				// the last stage holds a single point
				if ( trackFrame[loop] < data.tracks[loop].cells.length - 1 )
				{
					// Points from this cell to the next one; trackLengths holds the stage's frame
					// span.
					trackData[loop] = LineRasterizer.rasterLine (
							data.tracks[loop].cells[trackFrame[loop]].getX(),
							data.tracks[loop].cells[trackFrame[loop]].getY(),
							data.tracks[loop].cells[trackFrame[loop] + 1].getX(),
							data.tracks[loop].cells[trackFrame[loop] + 1].getY() );
					// Example: cells at frames 10 and 20 give a length of 10, and with 21 points
					// trackOffsets is 2.
					trackLengths[loop] = ( data.tracks[loop].cells[trackFrame[loop] + 1]
							.getFrame() - data.tracks[loop].cells[trackFrame[loop]]
							.getFrame() );

					// point/fixpoint ratio
					trackOffsets[loop] = ( trackData[loop].length / ( data.tracks[loop].cells[trackFrame[loop] + 1]
							.getFrame() - data.tracks[loop].cells[trackFrame[loop]]
							.getFrame() ) );
				}
				else
				{
					// The last stage is a single fixed point, so updateTrack uses index 0.
					trackData[loop] = new short[1][2];
					trackData[loop][0][0] = ( short ) data.tracks[loop].cells[trackFrame[loop]]
							.getX();
					trackData[loop][0][1] = ( short ) data.tracks[loop].cells[trackFrame[loop]]
							.getY();
					trackOffsets[loop] = 0;
				}

				trackPos[loop] = 0;
			}

			// The point index is (frame - stageStart) * (points - 1) / stageLength: frame 15 in a
			// 10-to-20 stage with 11 points gives point 5, and frame 20 reaches the last point.
			updateTrack ( data.tracks[loop], loop );
		}

		// process banner, if any
		if ( effectId > 0 )
		{
			// Paused only while the banner is shown; both calls get the same time, so pausedTotal
			// is not shifted.
			pause ( time );

			// The position comes from actionX/actionY, which may still be -1 when no action is
			// pending.
			MessageBox.showImage ( 0, 4,
					GameCanvas.textTable[effectId].toCharArray(), /* characters */
					"".toCharArray(), GameCanvas.font, engine,
					48,/* highlight */
					actionX, actionY );

			resume ( time );

			effectId = -1;
		}

		
		// process action pop-up, if any
		if ( actionId > 0 )
		{
			pause ( time );

			// A result of 1 ends the animation early.
			int loop = MessageBox.showImage ( 0, 4,
					GameCanvas.textTable[actionId].toCharArray(), /* characters */
					"".toCharArray(), GameCanvas.font, engine,
					48,/* highlight */
					actionX, actionY );

			resume ( time );

			// check if earlier exit request
			if ( loop == 1 )
			{
				frame = totalFrames;
			}

			// Cleared so the action is shown only once.
			actionX = actionY = actionId = -1;
		}

		// end the animation once all frames have played
		if ( frame >= totalFrames )
		{
			
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Updates an animation track, interpolating values where necessary.
	 */
	private void updateTrack ( Zone track, int location )
	{
		// ensure track is valid
		if ( trackFrame[location] == -1 )
		{
			// No stage reached yet, so trackData is still null.
			return;
		}

		// interpolate position
		trackPos[location] = ( ( trackFrame[location] == ( track.cells.length - 1 ) ) ? ( short ) 0
				: ( short ) ( ( frame - track.cells[trackFrame[location]].getFrame() )
					* ( trackData[location].length - 1 ) / trackLengths[location] ) );

		// keep camera within bounds?
		if ( track.typeId == 0 )
		{
			// update camera position
			GameScene2.cameraX = trackData[location][trackPos[location]][0] - ( 320 / 2 );
			// Centres the 320x240 view on the point, then moves the view 80 pixels down, placing
			// the point above centre.
			GameScene2.cameraY = trackData[location][trackPos[location]][1] - ( 240 / 2 ) + 80;
			
			if ( GameScene2.levelIndex == 1 )
			{
				// Level 1 raises the view by 110 before the clamps run.
				GameScene2.cameraY -= 110;
			}

			// The view may not go below the top of the last tile row minus one screen height.
			if ( GameScene2.cameraY > ( TileMap.getTileHeight() * ( TileMap.mapRows - 1 ) )
					- 240 )
			{
				GameScene2.cameraY = ( TileMap.getTileHeight() * ( TileMap.mapRows - 1 ) ) - 240;
			}

			// Checked after the bottom limit, so on a map too short for the view the top edge
			// wins.
			if ( GameScene2.cameraY < 0 )
			{
				GameScene2.cameraY = 0;
			}

			if ( GameScene2.cameraX < 0 )
			{
				GameScene2.cameraX = 0;
			}

			// Checked after the left limit, so in a world narrower than the view the right edge
			// wins.
			if ( GameScene2.cameraX + GameScene2.viewWidth > GameScene2.worldX
					+ GameScene2.worldWidth )
			{
				GameScene2.cameraX = ( GameScene2.worldX + GameScene2.worldWidth )
						- GameScene2.viewWidth;
			}

		}
	}

	/**
	 * Renders the level's actors and the overlay tracks of the current frame.
	 */
	public final void render ( Graphics g, int cameraX, int cameraY, long time )
	{
		
		// Only actors with typeId above 17 are drawn, and they use the GameScene2 camera rather
		// than the parameters.
		Actor actor;
		
		for ( int i = 0; i < GameCanvas.gameLevel.visibleObjects.size(); ++i )
		{
			actor = ( Actor ) GameCanvas.gameLevel.visibleObjects.elementAt ( i );
			
			System.out.println("actor.typeId : "+actor.typeId);
			if(actor.typeId>17)
			actor.draw ( g, time, GameScene2.cameraX, GameScene2.cameraY,
					GameScene2.viewWidth, GameScene2.viewHeight );
		}
		

		// Camera tracks (typeId 0) are never drawn.
		for ( int i = 0; i < data.tracks.length; ++i )
		{
			// overlay track?
			if ( data.tracks[i].typeId != 0 )
			{
				// valid track to render?
				if ( trackFrame[i] > -1 && data.sprites[i] != null )
				{
					// The position subtracts the cameraX/cameraY parameters; flipped cells pass 2,
					// others 0.
					data.sprites[i].draw ( g, data.tracks[i].cells[trackFrame[i]].getAnimation(),
							System.currentTimeMillis(),
							trackData[i][trackPos[i]][0] * 1 - cameraX,
							trackData[i][trackPos[i]][1] - cameraY, ( data.tracks[i].cells[trackFrame[i]]
									.isFlipped() ? // flip
									// animation
									// ?
									2
									:
									0 ), // show animation

							true );
				}
			}
		}
	}

	// stop cutscene playback
	private void pause ( long time )
	{
		pauseTime = time;
		paused = true;
	}

	private void resume ( long time )
	{
		// Adds the paused span to pausedTotal so frame, measured from startTime + pausedTotal,
		// resumes where it stopped.
		pausedTotal += ( time - pauseTime );
		paused = false;
	}
}
