package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.SystemUtil;

public interface IASM {
	/**
	 * Java 1.5 runtimes use the ASM4 API level; all others use ASM9, since a class visitor below
	 * ASM7 throws on classes with nest members (records need ASM8, sealed classes ASM9).
	 */
	public static final int API = SystemUtil.IS_JAVA_1_5 ? Opcodes.ASM4 : Opcodes.ASM9;

	ClassVisitor transform(ClassVisitor cv, String classname, ClassDesc metadata);

	void reserved(ReservedSet classSet);
}
