/*
 * Guesses the server type, first from system properties and then by scanning loaded classes for
 * known boot classes, keeping it in the static type field. findVersion uses that field to pick a
 * version from a pack of jar versions, so findType must run first for a server version.
 */
package valvadex.agent.boot;

import java.io.InputStream;

import valvadex.agent.JavaAgent;
import valvadex.lang.pack.ParamPack;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.StringUtil;

public class ProcessTypeDetector {
	private static StringIntLinkedMap bootClass=new StringIntLinkedMap();
	static{
		bootClass.put("org.eclipse.jetty.server.Server",JavaTypeEnum.JETTY);
		bootClass.put("com.caucho.server.resin.Resin",JavaTypeEnum.RESIN);
		bootClass.put("org.springframework.boot.SpringApplication",JavaTypeEnum.SPRINGBOOT);
		bootClass.put("io.undertow.servlet.ServletExtension",JavaTypeEnum.UNDERTOW);
	}
	
	public static int type=JavaTypeEnum.JAVA;
	public static String version="";
	
	public static int findType(){
		// Property checks come before the class scan, in this order, so a process with
		// catalina.base and catalina.useNaming true is TOMCAT even if it also loads Spring Boot
		// classes.
		if(System.getProperty("catalina.base")!=null && CastUtil.cboolean(System.getProperty("catalina.useNaming"))){
			type=JavaTypeEnum.TOMCAT;
			return type;
		}
		if(System.getProperty("jboss.home.dir")!=null && System.getProperty("jboss.server.name")!=null){
			type=JavaTypeEnum.JBOSS;
			return type;
		}
		if(System.getProperty("jetty.home")!=null && System.getProperty("jetty.base")!=null){
			type=JavaTypeEnum.JETTY;
			return type;
		}
		if(System.getProperty("jeus.home")!=null){
			type=JavaTypeEnum.JEUS;
			return type;
		}
		if(System.getProperty("wls.home")!=null){
			type=JavaTypeEnum.WEBLOGIC;
			return type;
		}
		if(System.getProperty("was.install.root")!=null){
			type=JavaTypeEnum.WEBSPHERE;
			return type;
		}
		
		// check Class 
		try {

			Class[] c = JavaAgent.instrumentation.getAllLoadedClasses();
				for (int i=0;i<c.length; i++) {
					type=bootClass.get(c[i].getName());
					// A lookup that yields JAVA (0) means the class is not a known boot class.
					if (type != JavaTypeEnum.JAVA) {
						switch(type){
						case JavaTypeEnum.SPRINGBOOT:
							// Spring Boot counts only with catalina.base set; otherwise the scan
							// goes on to later classes.
							if(System.getProperty("catalina.base")!=null){
								return type;
							}
							break;
						case JavaTypeEnum.UNDERTOW:
							findUndertowVersion(c, i);
							return type;
						default:
							return type;
						}
					}
				}
		} catch (Exception e) {
		}
		return JavaTypeEnum.JAVA;
	}
	private static void findUndertowVersion(Class[] c, int i) {
		try {
			//특정 패키지에 존재하는 versuib properties를 가져오는게 더 나을 수 있다. 
			InputStream in=c[i].getResourceAsStream("/io/undertow/version.properties");
			if(in!=null){
				byte[] b=FileUtil.readAll(in);
				if(b!=null){
					String s=new String(b);
					// Only text with '=' after its first character is used; the value side from
					// divKeyValue becomes valvadex.undertow.version, which findVersion reads back.
					if(s.indexOf('=')>0){
						String ver=StringUtil.divKeyValue(s,"=")[1];
						System.setProperty("valvadex.undertow.version",ver);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String findVersion(ParamPack p) {
		switch(type){
		case JavaTypeEnum.TOMCAT:
			version=p.getText("catalina.jar");
			break;
		case JavaTypeEnum.JBOSS:
			version=getPerfix("jboss-as-web", p);
			break;
		case JavaTypeEnum.SPRINGBOOT:
			version=getPerfix("spring-boot", p);
			break;
		case JavaTypeEnum.RESIN:
			version=p.getText("resin.jar");
			break;
		case JavaTypeEnum.JETTY:
			version=System.getProperty("jetty.version","unknown");
			break;
		case JavaTypeEnum.UNDERTOW:
			version=System.getProperty("valvadex.undertow.version","unknown");
			break;
		// Other types leave version at its previous value, initially empty.
		default:
			break;
		}
		return version;
	}

	/**
	 * Returns the value of the first key, in the pack's key order, that starts with pre, or empty
	 * text if none does; spring-boot would also match a key such as spring-boot-autoconfigure.
	 */
	private static String getPerfix(String pre, ParamPack p) {
		StringEnumer en = p.keys();
		while(en.hasMoreElements()){
			String key=en.nextString();
			if(key.startsWith(pre)){
				return p.getText(key);
			}
		}
		return "";
	}
}
