package veldator.template;

/**
 * sprites[i] belongs to tracks[i]; a null sprite leaves that track undrawn.
 */
public final class AnimationData
{
	/** Length of animation in frames. */
	public short duration;

	/** Animation tracks. */
	public Zone[] tracks;

	/** Sprites for each track. */
	public Animation[] sprites;
}
