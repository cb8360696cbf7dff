/*
 * Rewrites the entry of a PreparedStatement setter so the SqlParameter in this object's __wtap__
 * field records the index and value before the driver code runs. getSetSignature tells callers
 * which descriptor of a setter name qualifies.
 */
package valvadex.agent.asm.jdbc;

import java.util.HashMap;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * At the entry of setXxx(index, value): TraceSQL.set(this.__wtap__, index, value), primitives
 * boxed and setNull recorded as null.
 */
public class PsSetMV extends GeneratorAdapter {
	private static final Type TRACESQL = Type.getType(TraceSQL.class);
	private static final Type SQLPARAM = Type.getType(SqlParameter.class);
	/**
	 * set(SqlParameter, int, Object): every value reaches it as an Object, so primitive arguments
	 * must be boxed first.
	 */
	private static final Method SET = new Method("set", "(" + SQLPARAM.getDescriptor() + "ILjava/lang/Object;)V");

	// setter name -> the only descriptor that is hooked
	private static HashMap<String, String> setters = new HashMap<String, String>();
	static {
		// setNull shares (II)V with setInt. Its second int is a java.sql.Types code, not a value,
		// which is why the constructor flags it.
		setters.put("setNull", "(II)V");
		setters.put("setBoolean", "(IZ)V");
		setters.put("setByte", "(IB)V");
		setters.put("setShort", "(IS)V");
		setters.put("setInt", "(II)V");
		setters.put("setLong", "(IJ)V");
		setters.put("setFloat", "(IF)V");
		setters.put("setDouble", "(ID)V");
		setters.put("setBigDecimal", "(ILjava/math/BigDecimal;)V");
		setters.put("setString", "(ILjava/lang/String;)V");
		setters.put("setDate", "(ILjava/sql/Date;)V");
		setters.put("setTime", "(ILjava/sql/Time;)V");
		setters.put("setTimestamp", "(ILjava/sql/Timestamp;)V");
		setters.put("setObject", "(ILjava/lang/Object;)V");
	}

	/**
	 * Returns null for any name not in the table, e.g. setBytes.
	 */
	public static String getSetSignature(String name) {
		return setters.get(name);
	}

	private Type owner;
	private boolean isNull;

	public PsSetMV(int access, String name, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, mv, access, name, desc);
		this.owner = Type.getObjectType(owner);
		this.isNull = "setNull".equals(name);
	}

	public void visitCode() {
		super.visitCode();
		loadThis();
		getField(owner, "__wtap__", SQLPARAM);
		loadArg(0);
		if (isNull) {
			push((String) null);
		} else {
			loadArg(1);
			// valueOf boxes a primitive, e.g. setLong's long becomes a Long, and leaves references
			// as they are. loadArg already accounts for the two slots a long or double takes.
			valueOf(getArgumentTypes()[1]);
		}
		invokeStatic(TRACESQL, SET);
	}
}
