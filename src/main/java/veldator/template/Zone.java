/*
 * Holds an object id, a type id and an array of GameState cells.
 */
package veldator.template;

public final class Zone {
	
	public int objectId;
	public int typeId;
	public GameState[] cells;
}
