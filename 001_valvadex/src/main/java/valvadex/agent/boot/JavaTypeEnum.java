/*
 * Numbers the server types the agent detects, maps between these numbers and the constant names,
 * and gives two-letter short forms.
 */
package valvadex.agent.boot;

import java.util.Map;

import valvadex.util.ClassUtil;

public class JavaTypeEnum {
	/**
	 * @category TYPE ENUM
	 * @goal value mapping
	 */
	public final static int
	JAVA = 0,
	TOMCAT = 1,
	JBOSS = 2,
	RESIN = 3,
	SPRINGBOOT = 4,
	JETTY = 5,
	APPLICATION = 6,
	JEUS = 7,
	WEBLOGIC = 8,
	WEBSPHERE = 9,
	UNDERTOW = 10;
	
	public static Map<Integer,String> values=ClassUtil.getPublicFinalValueMap(JavaTypeEnum.class, int.class);
	public static Map<String,Integer> names=ClassUtil.getPublicFinalNameMap(JavaTypeEnum.class, int.class);

	/**
	 * Null or empty gives NN and names of two characters or fewer are returned unchanged; names
	 * missing from names give their first two letters, as JAVA does through the default case.
	 */
	public static String getShortName(String name){
		if(name==null || name.length()==0) return "NN";
		if(name.length()<=2) return name;
		if(names.containsKey(name)==false)
			return name.substring(0,2);
		switch(names.get(name)){
		case TOMCAT: return "TC";
		case JBOSS: return "JB";
		case RESIN: return "RS";
		case SPRINGBOOT: return "SB";
		case JETTY: return "JT";
		case APPLICATION: return "AP";
		case JEUS: return "JU";
		case WEBLOGIC: return "WL";
		case WEBSPHERE: return "WS";
		case UNDERTOW: return "UT";
		default: return name.substring(0,2);
		}
	}
}
