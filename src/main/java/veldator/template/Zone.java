package veldator.template;

public final class Zone {
	
	public int width;
	public int height;
	public GameState[] cells;
}
