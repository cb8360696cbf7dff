/*
 * Turns a plugin script file into a live object, one loader per plugin type. The constructor takes
 * the parameter types of the superclass's process method. setParamName supplies the local names
 * that create() needs. create() recompiles only when the file's timestamp changes and otherwise
 * returns the cached instance. It sets md.value to true whenever the plugin is loaded, replaced or
 * removed.
 */
package valvadex.agent.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import valvadex.agent.Logger;
import valvadex.javassist.CannotCompileException;
import valvadex.javassist.ClassPool;
import valvadex.javassist.CtClass;
import valvadex.javassist.CtMethod;
import valvadex.javassist.CtNewMethod;
import valvadex.javassist.NotFoundException;
import valvadex.lang.ref.BOOLEAN;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StringUtil;

/**
 * Compiles plugin/<name>.x under valvadex.home into valvadex.agent.plugin.m.<name>, a subclass of
 * valvadex.agent.plugin.x.<name>, and instantiates it.
 */
public class PluginLoader {

	private File script;
	/**
	 * Timestamp of the last compile attempt; 0 before the first one.
	 */
	private long lastModified;
	private String pluginName;
	private Class[] paramClass;
	private String[] paramName;
	/**
	 * Last instance created; null after a failed compile or a missing file.
	 */
	private Object plugin;

	public PluginLoader(Class superClass){
		// valvadex.home defaults to the current directory.
		File root=new File(System.getProperty("valvadex.home","."),"plugin");
		// pluginName is taken from superClass's name with StringUtil.cutLastString.
		this.pluginName=StringUtil.cutLastString(superClass.getName(), '.');
    	script=new File(root, pluginName+".x");
    	paramClass=getParamTypes(superClass);
    	Logger.println("WA132", "loading scripts at "+root);		    	
	}
	public Object create(ClassLoader parent,BOOLEAN md) {
		// An unreadable file drops the plugin, and reports a change only if one was loaded.
		if(script.canRead()==false){
			if(plugin !=null){
				md.value|=true;
			}
			plugin=null;
			return null;
		};
		// An unchanged timestamp returns the cached value, null after a failed compile, so a
		// broken script is retried only once it is edited.
		if(lastModified==script.lastModified())
			return plugin;
		// The timestamp is recorded before compiling, so a failing script is not recompiled on
		// every call.
		md.value |=true;
		lastModified=script.lastModified();
		try{
			String methodBody = FileUtil.load(script, "UTF-8");
			String superName = "valvadex.agent.plugin.x." + pluginName;
			String className = "valvadex.agent.plugin.m." + pluginName;

			ClassPool cp = ClassPool.getDefault();
			String jar = JarUtil.getJarFileName(PluginLoader.class);
			if (jar != null) {
				cp.appendClassPath(jar);
			}
			CtClass cc = cp.get(superName);
			CtClass impl = null;
			CtMethod process = null;
			// After the first compile the class is already in the pool; defrost() lets its body be
			// replaced. On the first compile, a subclass with an empty process(p0, p1, ...) is
			// created instead.
			try {
				impl = cp.get(className);
				impl.defrost();
				process = impl.getMethod("process", signature());
			} catch (NotFoundException e) {
				impl = cp.makeClass(className, cc);
				StringBuffer sb = new StringBuffer();
				sb.append("public void process (");
				for (int i = 0; i < paramClass.length; i++) {
					if (i > 0) {
						sb.append(",");
					}
					sb.append(paramClass[i].getName()).append(" p" + i);
				}
				sb.append("){}");
				process = CtNewMethod.make(sb.toString(), impl);
				impl.addMethod(process);
			}
			// bind each parameter ($1, $2, ...) to its configured name before the script body
			StringBuffer sb=new StringBuffer();
			// For a parameter a.B named x, the body becomes "{a.B x=$1;" followed by the script
			// and "\n}".
			sb.append("{");
			for(int i=0;i< paramClass.length;i++){
				sb.append(paramClass[i].getName());
				sb.append(" ").append(paramName[i]).append("=$").append(i+1).append(";");
			}
			sb.append(methodBody);
			sb.append("\n}");
			process.setBody(sb.toString());
			// Each compile defines the class in a new URLClassLoader, so a class with the same
			// name can be defined again; the parent resolves the superclass.
			Class c=impl.toClass(new URLClassLoader(new URL[0],parent), null);
				plugin=c.newInstance();
				Logger.println("WA133", pluginName + " loaded");
				return plugin;

		} catch (CannotCompileException ee) {
			Logger.println("WA134", ee.getMessage());
		} catch (Exception e) {
			Logger.println("WA135",e);
		}
		plugin=null;
		return null;
	}
	/**
	 * Every parameter is written as an object type, e.g. (Lvalvadex/agent/trace/TraceContext;)V.
	 */
	private String signature() {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (int i = 0; i < paramClass.length; i++) {
			sb.append(nativeName(paramClass[i]));
		}
		sb.append(")V");
		return sb.toString();

	}
	private String nativeName(Class c) {
		return "L" + c.getName().replace('.', '/') + ";";
	}
	/**
	 * Uses the first declared method named process that getDeclaredMethods returns; an empty array
	 * if there is none.
	 */
	private Class[] getParamTypes(Class c) {
		Method m[] = c.getDeclaredMethods();
		for (int i = 0; i < m.length; i++) {
			if (m[i].getName().equals("process")) {
				return m[i].getParameterTypes();
			}
		}
		return new Class[0];
	}
	/**
	 * Names are ignored unless their count matches the parameter count; returns this for chaining.
	 */
	public PluginLoader setParamName(String[] paramName) {
		if(paramClass.length==paramName.length){
			this.paramName=paramName;
		}
		return this;
	}
}
