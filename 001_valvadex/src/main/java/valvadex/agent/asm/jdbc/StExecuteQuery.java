/*
 * Extends StCommon so that at every return the value on the stack, with the saved start result,
 * goes to TraceSQL.executeQuery, whose result is returned instead.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class StExecuteQuery extends StCommon {
	/**
	 * These hide StCommon's constants only within this class; the parent's visitMaxs still calls
	 * end.
	 */
	private static final String END_METHOD = "executeQuery";
	private static final String END_SIGNATURE = "(Ljava/sql/ResultSet;Ljava/lang/Object;)Ljava/sql/ResultSet;";
	
	public StExecuteQuery(int access, String desc, MethodVisitor mv,String owner, String name){
		super(access,desc,mv);
	}
	
	/*
	 * 	ResultSet result =....
	 * try{
	 * }finally{
	 *    result=TraceSQL.executeQuery(result,stat);
	 * }
	 * 
	 * */
	public void visitInsn(int opcode) {
		if(opcode>=Opcodes.IRETURN&&opcode<=Opcodes.RETURN){
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
	
}
