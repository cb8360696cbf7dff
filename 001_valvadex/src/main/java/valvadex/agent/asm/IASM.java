package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.SystemUtil;

public interface IASM {
	/**
	 * Java 1.5 runtimes use the ASM4 API level; all others use ASM5.
	 */
	public static final int API = SystemUtil.IS_JAVA_1_5 ? Opcodes.ASM4 : Opcodes.ASM5;

	ClassVisitor transform(ClassVisitor cv, String classname, ClassDesc metadata);

	void reserved(ReservedSet classSet);
}
