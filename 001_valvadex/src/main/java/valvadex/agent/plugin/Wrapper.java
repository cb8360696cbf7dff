/*
 * Holds shared argument-type and argument-value arrays, either empty or holding a single String or
 * boolean, for subclasses.
 */
package valvadex.agent.plugin;

public class Wrapper {
	protected static Class[] arg_c = new Class[0];
	protected static Object[] arg_o = new Object[0];

	protected static Class[] arg_c_s = new Class[] { String.class };
	protected static Class[] arg_c_z = new Class[] { boolean.class };


}
