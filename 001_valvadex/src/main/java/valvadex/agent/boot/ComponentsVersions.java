/*
 * Records each jar's version once per jar path and later sends them as one pack keyed by file
 * name, after ProcessTypeDetector.findVersion has read it.
 */
package valvadex.agent.boot;

import java.io.File;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.ParamPack;
import valvadex.util.JarUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class ComponentsVersions {
	private static StringKeyLinkedMap<String> versionTable = new StringKeyLinkedMap<String>().setMax(1000); 

	public static void search(Class c) {

		String jarName = JarUtil.getJarFileName(c);
		// Classes with no jar file name, or from a jar already seen, are ignored.
		if (jarName == null || versionTable.containsKey(jarName)) {
			return;
		}

		String ver = JarUtil.getJarVersion(new File(jarName));
		versionTable.put(jarName, StringUtil.trimEmpty(ver));
	}

	public synchronized static void send() {
		if(versionTable.size()==0)
			return ;
		
		ParamPack param = new ParamPack(); 
 
		StringEnumer en =versionTable.keys();
		while(en.hasMoreElements()) {
			String name = en.nextString();
			String version=versionTable.get(name);
			// Only the file name is kept, so jars with the same name in different directories
			// share one key.
			String jarname=new File(name).getName();
			
			param.put(jarname,version);
		}

		ProcessTypeDetector.findVersion(param);
		DataPackSender.sendCompVer(param);
	}
	public static String getJarVersion(String path){
		return versionTable.get(path);
	}
}
