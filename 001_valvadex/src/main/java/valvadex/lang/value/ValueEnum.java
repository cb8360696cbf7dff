/*
 * Assigns each Value class its type byte, and in create turns that byte back into an empty
 * instance for read to fill. NULL returns the one shared NullValue, which has no body to fill;
 * every other type gets a new object.
 */
package valvadex.lang.value;

public class ValueEnum {
	public static final byte NULL = 0;
	public static final byte BOOLEAN = 10;
	public static final byte DECIMAL = 20;
	public static final byte FLOAT = 30;
	public static final byte TEXT = 50;
	public static final byte LIST = 70;
	public static final byte MAP = 80;
	public static final byte INT_MAP = 81;

	/**
	 * An empty value of that type, for read(). Any other byte throws.
	 */
	public static Value create(byte type) {
		switch (type) {
		case NULL:
			return NullValue.value;
		case BOOLEAN:
			return new BooleanValue();
		case DECIMAL:
			return new DecimalValue();
		case FLOAT:
			return new FloatValue();
		case TEXT:
			return new TextValue();
		case LIST:
			return new ListValue();
		case MAP:
			return new MapValue();
		case INT_MAP:
			return new IntMapValue();
		default:
			// An unknown byte throws, because the body length of an unknown type cannot be
			// skipped.
			throw new RuntimeException("unknown value type=" + type);
		}
	}
}
