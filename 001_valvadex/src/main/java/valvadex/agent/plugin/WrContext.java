/*
 * Gives plugins a narrow view of one TraceContext: getters for service, client and HTTP details,
 * setters for service name, login, remote IP and attributes, and ways to append message steps to
 * the trace profile. Most methods tolerate a null context by returning null, 0 or false or by
 * doing nothing, while service(String) and the profile methods write to it directly and need a
 * non-null one. Changes go straight into the wrapped context, which inner exposes.
 */
package valvadex.agent.plugin;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.SysJMX;

public class WrContext {
	private TraceContext ctx;

	public WrContext(TraceContext ctx) {
		this.ctx = ctx;
	}

	public String service() {
		if (ctx == null)
			return null;
		return ctx.service_name;
	}

	public void service(String name) {
		if (name == null)
			return;
		
		// The hash is set together with the name so the two match; a null name is ignored and
		// leaves the current service unchanged.
		ctx.service_hash = HashUtil.hash(name);
		ctx.service_name = name;
		
	}

	public int serviceHash() {
		if (ctx == null)
			return 0;
		return ctx.service_hash;
	}

	public void remoteIp(String ip) {
		if (ctx == null)
			return;
		// Stores the address in the int form IPUtil produces; remoteIp() converts it back to text.
		ctx.remoteIp = IPUtil.toInt(ip);
	}

	public String remoteIp() {
		if (ctx == null)
			return null;
		return IPUtil.toString(ctx.remoteIp);
	}

	public boolean isError() {
		if (ctx == null)
			return false;
		return ctx.error != 0;
	}

	public void login(String id) {
		if (ctx == null)
			return;
		ctx.login = id;
	}

	public String login() {
		if (ctx == null)
			return null;
		return ctx.login;
	}

	public String httpMethod() {
		if (ctx == null)
			return null;
		return ctx.http_method;
	}

	public String httpQuery() {
		if (ctx == null)
			return null;
		return ctx.http_query;
	}

	public String httpContentType() {
		if (ctx == null)
			return null;
		return ctx.http_content_type;
	}

	public String userAgent() {
		if (ctx == null)
			return null;
		return ctx.userAgentString;
	}

	public int status() {
		if (ctx == null)
			return 0;
		return ctx.status;
	}
	

	public TraceContext inner() {
		return this.ctx;
	}
	
	
	public void profile( String desc) {
		profile("plugin-message", desc);
	}

	/**
	 * Requires a non-null context. The name text is registered in DataTextAgent.MESSAGE under its
	 * hash while the step keeps only the hash; start_time is the context's elapsed time at this
	 * call.
	 */
	public void profile( String name, String msg) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash(name);
		DataTextAgent.MESSAGE.add(p.hash, name);		
		p.desc = msg;
		ctx.profile.add(p);
	}
	public void profile( String name, String msg, int elapsed) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash(name);
		DataTextAgent.MESSAGE.add(p.hash, name);		
		p.desc = msg;
		p.time=elapsed;
		ctx.profile.add(p);
	}
	
	public void profile( String name, String msg, int elapsed, int value) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash(name);
		DataTextAgent.MESSAGE.add(p.hash, name);		
		p.desc = msg;
		p.time=elapsed;
		p.value=value;
		ctx.profile.add(p);
	}

	public void profx( String name) {
		if (ctx == null)
			return;

		// These are deltas since the trace started, giving a desc such as "cpu: 12 mem: 2048"; the
		// CPU delta is narrowed to int.
		int cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		long mem = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
		
		
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash(name);
		p.desc = "cpu: " + cpu + " mem: " + mem;
		DataTextAgent.MESSAGE.add(p.hash, name);		
		ctx.profile.add(p);
	}

	
	public void setAttribute(String key, Object value) {
		if (ctx == null) {
			return;
		}
		// The map is created on first write, so contexts that no plugin writes attributes to carry
		// none.
		if (ctx.attr == null) {
			ctx.attr = new StringKeyLinkedMap<Object>();
		} 
		ctx.attr.put(key, value);
	}

	public Object getAttribute( String key) {
		if (ctx != null && ctx.attr != null) {
			return ctx.attr.get(key);
		}
		return null;
	}
	
	public void ignore() {
		if(ctx!=null)
		 ctx.isStaticContents=true;
	}
	
	/**
	 * A missing context counts as ignored.
	 */
	public boolean isIgnored() {
		if(ctx!=null)
		 return ctx.isStaticContents;
		else
			return true;
	}
	
	public void clearException() {
		if(ctx!=null){
		    ctx.exception=null;
		}
	}
	
	public boolean isException(String word) {
		if(ctx!=null && ctx.exception!=null){
		    // A null or empty word matches any exception; otherwise it is a substring test on the
		    // class name, so "SQL" matches java.sql.SQLException.
		    if(word==null || word.length()==0) return true;
		    return ctx.exception.getClass().getName().indexOf(word)>=0;
		}
		return false;
	}
}
