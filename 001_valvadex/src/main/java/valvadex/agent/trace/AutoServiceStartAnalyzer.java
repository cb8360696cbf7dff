package valvadex.agent.trace;

import valvadex.util.StringKeyLinkedMap;

/**
 * The methods that started automatic transactions, each with the last stack that started one.
 */
public class AutoServiceStartAnalyzer {
	static StringKeyLinkedMap<String> table = new StringKeyLinkedMap<String>().setMax(200);

	public static void put(String classMethod, String backStack) {
		table.put(classMethod, backStack);
	}
}
