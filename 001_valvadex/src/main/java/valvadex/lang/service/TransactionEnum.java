/*
 * Type codes for the transaction layouts, WAS and APP in three versions each. The factory maps a
 * code to the matching subclass and passes the code on, so that read parses that layout.
 */
package valvadex.lang.service;

public class TransactionEnum {
	public static final byte WAS = 1;
	public static final byte APP = 2;

	public static final byte WAS_1 = 3;
	public static final byte APP_1 = 4;

	public static final byte WAS_2 = 5;
	public static final byte APP_2 = 6;

	public static Transaction create(byte type) {
		switch (type) {
		case WAS:
		case WAS_1:
		case WAS_2:
			return new WasTransaction(type);

		case APP:
		case APP_1:
		case APP_2:
			return new AppTransaction(type);

		default:
			throw new RuntimeException("unknown service type=" + type);
		}
	}

	public static void main(String[] args) {
	}

}
