package norvivex.modules.player_video.data;

/**
 * Gives the items of a sequence by their index.
 */
public interface Provider<T> {

	/**
	 * @return the item, or null if there is none at the index
	 */
	T get( long index );
}
