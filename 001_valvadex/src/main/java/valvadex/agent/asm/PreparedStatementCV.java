/*
 * Instruments a JDBC statement class. visit records the class name as owner and, under a premain
 * start, adds a public __wtap__ field of type SqlParameter unless the class is in
 * JDBCPreparedStatementASM.noField. visitMethod picks a visitor by name and descriptor:
 * constructors, clearParameters and parameter setters only under premain; getResultSet,
 * getUpdateCount and the execute family always. visit must run before visitMethod, since every
 * wrapper receives owner.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.GetResultSet;
import valvadex.agent.asm.jdbc.PsClearParametersMV;
import valvadex.agent.asm.jdbc.PsExecute;
import valvadex.agent.asm.jdbc.PsExecuteBatch;
import valvadex.agent.asm.jdbc.PsExecuteQuery;
import valvadex.agent.asm.jdbc.PsExecuteUpdate;
import valvadex.agent.asm.jdbc.PsInitMV4Pre;
import valvadex.agent.asm.jdbc.PsSetMV;
import valvadex.agent.asm.jdbc.StExecute;
import valvadex.agent.asm.jdbc.StExecuteBatch;
import valvadex.agent.asm.jdbc.StExecuteQuery;
import valvadex.agent.asm.jdbc.StExecuteUpdate;
import valvadex.agent.asm.jdbc.UpdateCountMV;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.util.Pair;

class PreparedStatementCV extends ClassVisitor implements Opcodes {

	/**
	 * Passed on to PsInitMV4Pre for each hooked constructor.
	 */
	private String sqlParamType;
	private String owner;
	
	public PreparedStatementCV(ClassVisitor cv, String sqlParamType) {
		super(IASM.API, cv);
		this.sqlParamType = sqlParamType;
	}
	
	
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		this.owner = name;
		if(AgentBoot.pre_main){
			if (!JDBCPreparedStatementASM.noField.contains(name)) {
				// Adding a field is limited to premain starts because a retransformed class may
				// not change its fields; the field is declared once per class, before any method.
				super.visitField(Opcodes.ACC_PUBLIC, "__wtap__", Type.getDescriptor(SqlParameter.class), null, null).visitEnd();
			}
		}
	}


	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if ("<init>".equals(name)) { 
			// Constructors listed as (owner, descriptor) pairs in ignoreInit are left unwrapped.
			if(!JDBCPreparedStatementASM.ignoreInit.contains(new Pair<String, String>(owner, desc))) {
				if(AgentBoot.pre_main){
					return new PsInitMV4Pre(access, desc, mv, owner, sqlParamType);
				}
			}
		} else if ("clearParameters".equals(name) && "()V".equals(desc)) {
			if(AgentBoot.pre_main){
				return new PsClearParametersMV(access, desc, mv, owner);
			}
		} else if ("getResultSet".equals(name) && desc.equals("()Ljava/sql/ResultSet;")) {
			return new GetResultSet(access, desc, mv, owner, name);
		} else if ("getUpdateCount".equals(name) && "()I".equals(desc)) {
			return new UpdateCountMV(mv);
		} else {
			// getSetSignature gives the single descriptor a setter name is hooked with, or null
			// for a non-setter; a setter overload with another descriptor stays unwrapped.
			String targetDesc = PsSetMV.getSetSignature(name);
			if (targetDesc != null) {
				if(AgentBoot.pre_main){
					if(targetDesc.equals(desc)){
						return new PsSetMV(access, name, desc, mv, owner);
					}
				}
			} else if (desc.startsWith("()")) {
				if (name.equals("execute")) {
					return new PsExecute(access, desc, mv, owner, name);
				} else if (name.equals("executeUpdate")) {
					return new PsExecuteUpdate(access, desc, mv, owner, name);
				} else if (name.equals("executeQuery")) {
					return new PsExecuteQuery(access, desc, mv, owner, name);
				} else if (name.equals("executeBatch")) {
					return new PsExecuteBatch(access, desc, mv, owner, name);
				}
			} else if (desc.startsWith("(Ljava/lang/String;)")) {
				if (name.equals("execute")) {
					return new StExecute(access, desc, mv, owner, name);
				} else if (name.equals("executeUpdate")) {
					return new StExecuteUpdate(access, desc, mv, owner, name);
				} else if (name.equals("executeQuery")) {
					return new StExecuteQuery(access, desc, mv, owner, name);
				} else if (name.equals("executeBatch")) {
					return new StExecuteBatch(access, desc, mv, owner, name);
				}
			}
		}
		
		
		return mv;
	}
}
