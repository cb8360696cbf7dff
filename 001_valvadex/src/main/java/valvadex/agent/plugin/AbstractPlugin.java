/*
 * Helpers for plugin code: logging, reflective field and method access by name, identity hashes of
 * hook arguments, casts through CastUtil, class descriptions, and JSON built from public fields.
 * The reflective helpers return null when the target is null or the lookup or call fails. They log
 * the error under the plugin's class name and do not throw.
 */
package valvadex.agent.plugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.trace.HookArgs;
import valvadex.org.json.JSONObject;
import valvadex.util.CastUtil;
import valvadex.util.ClassUtil;

public class AbstractPlugin {
	
	public void log(Object c){
		Logger.info(c==null?"null":c.toString());
	}
	public void println(Object c){
		System.out.println(c);
	}
	/**
	 * getField finds only public fields, inherited ones included; a missing field is logged and
	 * yields null.
	 */
	public Object field(Object o,String field){
		if(o==null)
		return null;
		try {
			Field f=o.getClass().getField(field);
			f.setAccessible(true);
			return f.get(o);
		}catch(Throwable e) {
			Logger.println("plugin-field", getClass().getName(),e);
		}
		return null;
	}
	/**
	 * The lookup uses Wrapper.arg_c as parameter types, and the call passes Wrapper.arg_o.
	 */
	public Object method(Object o,String method){
		if(o==null)
		return null;	
		try {
			Method m=o.getClass().getMethod(method, Wrapper.arg_c);
			m.setAccessible(true);
			return m.invoke(o, Wrapper.arg_o);
		}catch(Throwable e) {
			Logger.println("plugin-method", getClass().getName(),e);
		}
		return null;
	}
	/**
	 * Same as method(o, name), but the lookup uses Wrapper.arg_c_s and the call passes param.
	 */
	public Object method(Object o,String method,String param){
		if(o==null)
		return null;	
		try {
			Method m=o.getClass().getMethod(method, Wrapper.arg_c_s);
			return m.invoke(o, param);
		}catch(Throwable e) {
			Logger.println("plugin-method-p", getClass().getName(),e);
		}
		return null;
	}
	public String toString(Object o){
		return o==null?null:o.toString();
	}
	public String toString(Object o, String def){
		return o==null?def:o.toString();
	}
	/**
	 * Identity hash, unaffected by an overridden hashCode; 0 for null.
	 */
	public int syshash(Object o){
		if(o==null){return 0;}
		return System.identityHashCode(o);
	}
	/**
	 * Returns 0 when x is past the end of hook.args.
	 */
	public int syshash(HookArgs hook,int x){
		if(x>=hook.args.length)
			return 0;
		return syshash(hook.args[x]);
	}
	/**
	 * Returns 0 when hook or its this1 is null.
	 */
	public int syshash(HookArgs hook){
		if(hook==null || hook.this1==null)
			return 0;
		return syshash(hook.this1);
	}
	
	public int cint(Object o){
		return CastUtil.cint(o);
		
	}
	public float cfloat(Object o){
		return CastUtil.cfloat(o);
		
	}
	public String cString(Object o){
		return CastUtil.cString(o);
		
	}
	public long clong(Object o){
		return CastUtil.clong(o);
		
	}
	public double cdouble(Object o){
		return CastUtil.cdouble(o);
		
	}
	/**
	 * Set by $interval; this class does not read it.
	 */
	public long interval;
	public void $interval(long interval){
		this.interval=interval;
	}
	public String desc(Object o) {
		if(o==null)
			return "null";
		return ClassUtil.getClassDescription(o.getClass(), true);
	}
	public long lastModified;
	
	/**
	 * Covers public fields only, inherited ones included. A field that cannot be read stores its
	 * exception under "_error_", and each such failure replaces the previous one; null gives "{}".
	 */
	public static String toJson(Object obj) {
		if(obj==null)
			return "{}";
		Class c=obj.getClass();
		JSONObject j=new JSONObject();
		Field f[]=c.getFields();
		for(int i=0;i<f.length;i++){
			try{
				f[i].setAccessible(true);
				Object value=f[i].get(obj);
				j.put(f[i].getName(),value);
			}catch(Exception  e){
				j.put("_error_",e);
			}
		}
		return j.toString();
	}
	

	
}
