/*
 * Before each return of the visited method, makes sure the object's __wtap__ SqlParameter field
 * exists, then calls TraceSQL.prepare with this, that field and the SQL text taken from one of the
 * method's arguments. The constructor chooses which argument carries the SQL and how it becomes a
 * String, and visitInsn emits the code. The owner class must declare __wtap__.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class PsInitMV4Pre extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');
	private static final String METHOD = "prepare";
	private static final String SIGNATURE = "(Ljava/lang/Object;Lvalvadex/agent/trace/SqlParameter;Ljava/lang/String;)V";

	public PsInitMV4Pre(int access, String desc, MethodVisitor mv, String owner, String sqlParamType) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		// With a type given, the SQL argument is the one of that type, later converted by
		// CastUtil.cString; without one it is the String argument AsmUtil.getStringIdx finds.
		if (sqlParamType != null) {
			isObject = true;
			this.sqlIdx = AsmUtil.getTypeIdx(access, desc, Type.getType(sqlParamType));
		} else {
			this.sqlIdx = AsmUtil.getStringIdx(access, desc);
		}
		// If neither is found, the fallback takes an argument of the UStatement type and reads its
		// text through getQuery; if that is also absent, sqlIdx stays negative and nothing is
		// injected.
		if (sqlIdx < 0) {
			this.sqlIdx = AsmUtil.getTypeIdx(access, desc, Type.getType("Lcubrid/jdbc/jci/UStatement;"));
			isUstatement = true;
		}
	}

	private String owner;
	private int sqlIdx = -1;
	private boolean isUstatement = false;
	private boolean isObject;

	public void visitInsn(int opcode) {
		if (sqlIdx >= 0)
			if (opcode >= IRETURN && opcode <= RETURN) {
				mv.visitVarInsn(ALOAD, 0);
				// SqlParam sp = this.__wtap__;
				mv.visitFieldInsn(GETFIELD, owner, "__wtap__", "Lvalvadex/agent/trace/SqlParameter;");
				// if (sp == null)
				Label end = new Label();
				// A new parameter holder is created only when the field is null, so a holder set
				// earlier on the same object is kept.
				mv.visitJumpInsn(IFNONNULL, end);

				// this.__wtap__ = new SqlParam();
				mv.visitVarInsn(ALOAD, 0);
				mv.visitTypeInsn(NEW, Type.getInternalName(SqlParameter.class));
				mv.visitInsn(DUP);
				mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(SqlParameter.class), "<init>", "()V", false);
				mv.visitFieldInsn(PUTFIELD, owner, "__wtap__", "Lvalvadex/agent/trace/SqlParameter;");
				// }
				mv.visitLabel(end);

				// TraceSQL.prepare(this, this.__wtap__, stmt)
				mv.visitVarInsn(ALOAD, 0);

				mv.visitVarInsn(ALOAD, 0);
				mv.visitFieldInsn(GETFIELD, owner, "__wtap__", "Lvalvadex/agent/trace/SqlParameter;");

				mv.visitVarInsn(ALOAD, sqlIdx);

				// The loaded argument becomes the String parameter of prepare: converted by
				// cString, read through getQuery, or passed as is when it is already a String.
				if (isObject) {
					mv.visitMethodInsn(INVOKESTATIC, "valvadex/util/CastUtil", "cString", "(Ljava/lang/Object;)Ljava/lang/String;", false);
				} else if (isUstatement) {
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "cubrid/jdbc/jci/UStatement", "getQuery",
							"()Ljava/lang/String;", false);
				}
				// Every value the injected code pushes is consumed by this call or by the earlier
				// field store, so a return value below them is still returned.
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, METHOD, SIGNATURE, false);

			}
		mv.visitInsn(opcode);
	}
}
