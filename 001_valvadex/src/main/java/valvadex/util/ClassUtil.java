package valvadex.util;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class ClassUtil {
	private static boolean isPublicFinal(Field f) {
		int m = f.getModifiers();
		return Modifier.isPublic(m) && Modifier.isStatic(m) && Modifier.isFinal(m);
	}

	// value -> name of the public static final fields of the type
	public static <T> Map<T, String> getPublicFinalValueMap(Class c, Class<T> type) {
		Map<T, String> map = new HashMap<T, String>();
		Field[] fields = c.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getType() == type && isPublicFinal(fields[i])) {
				try {
					map.put((T) fields[i].get(null), fields[i].getName());
				} catch (Exception e) {
				}
			}
		}
		return map;
	}

	// name -> value of the public static final fields of the type
	public static <T> Map<String, T> getPublicFinalNameMap(Class c, Class<T> type) {
		Map<String, T> map = new HashMap<String, T>();
		Field[] fields = c.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getType() == type && isPublicFinal(fields[i])) {
				try {
					map.put(fields[i].getName(), (T) fields[i].get(null));
				} catch (Exception e) {
				}
			}
		}
		return map;
	}

	// (int)value -> name of the static fields of the type; a shared value keeps the last name
	public static IntKeyMap<String> getConstantValueMap(Class c, Class type) {
		IntKeyMap<String> map = new IntKeyMap<String>();
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getType() == type && Modifier.isStatic(fields[i].getModifiers())) {
				try {
					map.put(CastUtil.cint(fields[i].get(null)), fields[i].getName());
				} catch (Exception e) {
				}
			}
		}
		return map;
	}

	// name -> (int)value of the static fields of the type
	public static StringIntMap getConstantKeyMap(Class c, Class type) {
		StringIntMap map = new StringIntMap();
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getType() == type && Modifier.isStatic(fields[i].getModifiers())) {
				try {
					map.put(fields[i].getName(), CastUtil.cint(fields[i].get(null)));
				} catch (Exception e) {
				}
			}
		}
		return map;
	}

	// class file bytes as a resource, also for bootstrap classes; null on failure
	public static byte[] getByteCode(Class c) {
		InputStream in = null;
		try {
			in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
			return in == null ? null : FileUtil.readAll(in);
		} catch (Throwable t) {
			return null;
		} finally {
			FileUtil.close(in);
		}
	}

	// declared=true lists all declared members, else the public ones with inherited
	public static String getClassDescription(Class c, boolean declared) {
		StringBuilder sb = new StringBuilder();
		sb.append(Modifier.toString(c.getModifiers())).append(" class ").append(c.getName());
		if (c.getSuperclass() != null)
			sb.append(" extends ").append(c.getSuperclass().getName());
		Class[] inf = c.getInterfaces();
		for (int i = 0; i < inf.length; i++)
			sb.append(i == 0 ? " implements " : ", ").append(inf[i].getName());
		sb.append(" {\n");
		Field[] fields = declared ? c.getDeclaredFields() : c.getFields();
		for (int i = 0; i < fields.length; i++)
			sb.append("\t").append(fields[i]).append(";\n");
		Method[] methods = declared ? c.getDeclaredMethods() : c.getMethods();
		for (int i = 0; i < methods.length; i++)
			sb.append("\t").append(methods[i]).append(";\n");
		return sb.append("}").toString();
	}
}
