package valvadex.agent;

/**
 * What the transformer learns of a class before the ASM chain runs.
 */
public class ClassDesc {
	public int version;
	public int access;
	public String name;
	public String superName;
	public String[] interfaces;
	// class annotation descriptors, appended one after another
	public String anotation = "";
	public Class classBeingRedefined;
}
