package valvadex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text with placeholders such as "{type}-{port}".
 */
public class ParamText {
	private final List<String> keys = new ArrayList<String>();

	public ParamText(String text, String open, String close) {
		int x = text.indexOf(open);
		while (x >= 0) {
			int y = text.indexOf(close, x + open.length());
			if (y < 0)
				break;
			keys.add(text.substring(x + open.length(), y));
			x = text.indexOf(open, y + close.length());
		}
	}

	// placeholder keys in order of appearance
	public List<String> getKeyList() {
		return keys;
	}
}
