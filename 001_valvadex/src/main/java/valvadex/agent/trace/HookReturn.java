package valvadex.agent.trace;

/**
 * The end of a hooked call, for the trace-helper end plugin.
 */
public class HookReturn {
	public String class1;
	public String method;
	public String desc;
	public Object this1;
	public Object returnValue;

	public HookReturn(String class1, String method, String desc, Object this1, Object returnValue) {
		this.class1 = class1;
		this.method = method;
		this.desc = desc;
		this.this1 = this1;
		this.returnValue = returnValue;
	}
}
