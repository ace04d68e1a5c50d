/*
 * Reflection helpers that read a named field or call a named method, returning null instead of
 * throwing when anything fails or the type does not match.
 */
package ch.cec.ircontrol.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

	public static <T> T getFieldValue(Object target, Class<T> fieldType, String fieldName) {
		try {
			Class<? extends Object> clazz = target.getClass();
			// Only fields declared by the runtime class itself are searched, not those of
			// superclasses; a null field value throws inside the try and yields null.
			for (Field field : clazz.getDeclaredFields()) {
				if (fieldName.equals(field.getName())) {
					field.setAccessible(true);
					Object value = field.get(target);
					if (fieldType.isAssignableFrom(value.getClass())) {
						return (T) value;
					}
				}
			}
		} catch (Exception e) {
			// inaccessible or null field values yield null
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T invokeMethod(Object viewPager, String method, 
			Class[] parameterTypes, Object[] parameterValues, Class<T> returnClass) {
		try {
			Class<? extends Object> clazz = viewPager.getClass();
			// getMethod finds only public methods, inherited ones included; a primitive return
			// value is boxed, so returnClass must be the wrapper type, such as Integer.class.
			Method methodObject = clazz.getMethod(method, parameterTypes);
			methodObject.setAccessible(true);
			Object result = methodObject.invoke(viewPager, parameterValues);
			if (result != null && returnClass.isAssignableFrom(result.getClass())) {
				return (T) result;
			}
		} catch (Exception e) {
			// missing or failing methods yield null
			e.printStackTrace();
		}
		return null;
	}
	
}
