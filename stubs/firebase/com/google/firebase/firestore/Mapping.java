// Stand-in (stubs/firebase), part of the Firestore stand-in: turns written data (a Map or a bean
// read through its getters getX/isX) into stored fields, and stored fields back into a bean
// through its setters. Unknown keys are ignored; a stored number fills a double property.
package com.google.firebase.firestore;

import com.google.firebase.backend.Backend;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

final class Mapping {

    private Mapping() { }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object data) {
        if (data instanceof Map) return Backend.copy((Map<String, Object>) data);
        Map<String, Object> fields = new LinkedHashMap<>();
        try {
            for (Method m : data.getClass().getMethods()) {
                String name = m.getName();
                int prefix = name.startsWith("get") ? 3
                        : name.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
                if (prefix == 0 || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
                fields.put(property(name, prefix), m.invoke(data));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize " + data.getClass().getName(), e);
        }
        return fields;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        try {
            T bean = valueType.getConstructor().newInstance();
            for (Method m : valueType.getMethods()) {
                if (!m.getName().startsWith("set") || m.getParameterCount() != 1) continue;
                String key = property(m.getName(), 3);
                if (!data.containsKey(key)) continue;
                Object converted = convert(data.get(key), m.getParameterTypes()[0]);
                if (converted != NO) m.invoke(bean, converted);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }

    /** "getNombre", 3 → "nombre". */
    private static String property(String accessor, int prefix) {
        return Character.toLowerCase(accessor.charAt(prefix)) + accessor.substring(prefix + 1);
    }

    private static final Object NO = new Object();

    /** The value as the setter's type (String, double, boolean or Timestamp), or NO when it cannot be one. */
    private static Object convert(Object value, Class<?> type) {
        if (value == null) return type.isPrimitive() ? NO : null;
        if (value instanceof Number && type == double.class) return ((Number) value).doubleValue();
        if (value instanceof Boolean && type == boolean.class) return value;
        return type.isInstance(value) ? value : NO;
    }
}
