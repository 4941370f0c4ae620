/**
 * Level index and player name shared between screens; the name starts empty.
 */
public class GameState {
	public static int levelIndex;
	public static String playerName = "";
}
