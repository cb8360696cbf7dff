package valvadex.lang;

import valvadex.util.ClassUtil;
import valvadex.util.IntKeyMap;

/**
 * Kinds of child task that carry the parent trace into another thread.
 */
public class ChildTypes {
	public static final byte CALLABLE = 1;
	public static final byte RUNNABLE = 2;
	public static final byte THREAD = 3;

	/* map (code ==> name) */
	public static IntKeyMap<String> values = ClassUtil.getConstantValueMap(ChildTypes.class, byte.class);
}
