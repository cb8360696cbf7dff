/*
 * Passes the ResultSet a getResultSet method returns through TraceSQL.getResultSet and returns
 * whatever that call gives back instead.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class GetResultSet extends LocalVariablesSorter implements Opcodes {
    private static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');
    public static final String END_METHOD = "getResultSet";
    public static final String END_SIGNATURE = "(Ljava/sql/ResultSet;)Ljava/sql/ResultSet;";

    public GetResultSet(int access, String desc, MethodVisitor mv, String owner, String name) {
        super(IASM.API, access, desc, mv);
    }

    public void visitInsn(int opcode) {
        // IRETURN through RETURN covers all six return opcodes; here ARETURN leaves the ResultSet
        // on the stack, which the static call consumes and replaces with its result.
        if (opcode >= IRETURN && opcode <= RETURN) {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
        }
        mv.visitInsn(opcode);
    }
}
