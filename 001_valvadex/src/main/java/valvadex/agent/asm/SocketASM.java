package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Socket.connect(SocketAddress,int) becomes a socket step. java/net/Socket is a boot class, so it
 * reaches here through the async redefine path.
 */
public class SocketASM implements IASM, Opcodes {
	public HashSet<String> target = new HashSet<String>();

	public SocketASM() {
		target.add("java/net/Socket");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (target.contains(className))
			return new SocketCV(cv, className);
		return cv;
	}
}
