package veldator.template;

import java.util.Vector;

/**
 * 
 * A helper class for the engine that launches particles in batches.
 *
 */

public final class BatchFlusher
{
	/** No. of Particles to launch in a batch */
	private int batchSize;

	/** Creates a new BatchFlusher instance. */
	public BatchFlusher ( int batchSize )
	{
		this.batchSize = batchSize;

	}

	/**
	 * Launches a given no. of particles if between them there are enough
	 * particles to launch so many (if not the method does nothing and returns
	 * false).
	 */
	public final boolean flushBatch ( int launchX, int launchY,
			Vector sourcePool, boolean special )
	{

		// flag a running-low pool
		if ( GameCanvas.timedOut == false && sourcePool.size() < 6 )
		{
			// Set whenever fewer than 6 particles remain, even if this batch still launches; it is
			// never cleared here.
			GameCanvas.timedOut = true;
		}

		// check we have enough particles
		if ( sourcePool.size() < batchSize )
		{
			// All or nothing: a pool smaller than one batch launches no particles.
			return false;
		}
		else
		{ // launch the current batch of particles
			for ( int loop = 0; loop < batchSize; ++loop )
			{
				// Always takes the front element; removing it last means the next iteration sees
				// the following particle.
				GameScene2.activeParticles.addElement ( sourcePool
						.elementAt ( 0 ) );
				( ( Scroller ) sourcePool.elementAt ( 0 ) ).launch ( launchX,
						launchY, special );
				sourcePool.removeElementAt ( 0 );
			}

			return true;
		}
	}
}
