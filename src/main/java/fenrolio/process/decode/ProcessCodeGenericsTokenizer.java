package fenrolio.process.decode;

import java.util.ArrayList;

/**
 * Reads the type parameters of a generic declaration.
 */
public class ProcessCodeGenericsTokenizer {

	/**
	 * The parameters inside the outermost "<...>", split on the commas at its own depth:
	 * "f<K,V>" gives {"K","V"}, "f<Map<K,V>,T>" gives {"Map<K,V>","T"}. No "<" gives an empty
	 * array.
	 */
	public static String[] getTopLevelParameters(String declaration) {
		ArrayList<String> list = new ArrayList<String>();
		int open = declaration.indexOf('<');
		if (open < 0) {
			return new String[0];
		}
		int depth = 0;
		int start = open + 1;
		// The scan starts at the '<' itself, so depth is 1 inside it. Only commas at depth 1 split
		// parameters.
		for (int i = open; i < declaration.length(); i++) {
			char c = declaration.charAt(i);
			if (c == '<') {
				depth++;
			} else if (c == '>') {
				depth--;
				// The scan stops at the '>' that closes the first '<', and the rest is ignored.
				// "f<K,V" with no closing '>' gives only {"K"}, and "f<>" gives {""}.
				if (depth == 0) {
					list.add(declaration.substring(start, i).trim());
					break;
				}
			} else if (c == ',' && depth == 1) {
				list.add(declaration.substring(start, i).trim());
				start = i + 1;
			}
		}
		return list.toArray(new String[list.size()]);
	}
}
