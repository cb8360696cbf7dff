/*
 * Wraps the class visitors of FileInputStream and FileOutputStream, given as slash-separated
 * internal names, with FileOpenCV, and reports the same two-name set to the ReservedSet; any other
 * class passes through unchanged.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class FileOpenASM implements IASM, Opcodes {
	public HashSet<String> target = new HashSet<String>();

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public FileOpenASM() {
		target.add("java/io/FileInputStream");
		target.add("java/io/FileOutputStream");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (target.contains(className))
			return new FileOpenCV(cv, className);

		return cv;
	}
}
