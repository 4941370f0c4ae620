/**
 * Per-level tables for levels 0 to 3: target scores and bar widths.
 */
public class LevelData {
	public static final int[] targetScores = { 100, 150, 200, 250 };
	public static final int[] barWidths = { 16, 24, 32, 40 };
}
