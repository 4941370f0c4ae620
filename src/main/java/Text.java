/*
 * Parses the index=text language file into a table looked up by index, plus a replace-all helper.
 */
import java.util.Hashtable;

// The language file holds one string a line: its index, '=', the text (UTF-8).
public class Text {
	private static Hashtable strings = new Hashtable();

	public static void load(String path) throws Exception {
		// Drops the path's first character, since readBytes adds its own slash.
		String data = new String(Assets.readBytes(path.substring(1)), "UTF-8");
		for (int start = 0; start < data.length();) {
			int end = data.indexOf('\n', start);
			if (end < 0) {
				end = data.length();
			}
			int split = data.indexOf('=', start);
			// A later line with the same index overwrites an earlier one.
			strings.put(new Integer(Integer.parseInt(data.substring(start, split))), data.substring(split + 1, end));
			start = end + 1;
		}
	}

	public static String get(int index) {
		return (String) strings.get(new Integer(index));
	}

	public static String replace(String text, String from, String to) {
		int at = text.indexOf(from);
		while (at >= 0) {
			text = text.substring(0, at) + to + text.substring(at + from.length());
			// Searching after the inserted text stops a replacement that contains from from being
			// replaced again.
			at = text.indexOf(from, at + to.length());
		}
		return text;
	}
}
