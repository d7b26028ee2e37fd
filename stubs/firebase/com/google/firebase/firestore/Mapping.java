// Stand-in (stubs/firebase), part of the Firestore stand-in: turns written data (a Map or a bean
// read through its getters getX/isX) into stored fields, and stored fields back into a bean
// through its setters or public fields. Unknown keys are ignored; numbers convert to the
// property's numeric type.
package com.google.firebase.firestore;

import com.google.firebase.backend.Backend;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

final class Mapping {

    private Mapping() { }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object data) {
        if (data instanceof Map) return Backend.copy((Map<String, Object>) data);
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Method m : data.getClass().getMethods()) {
            String name = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                    || m.getDeclaringClass() == Object.class) continue;
            String property;
            if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
            else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) property = name.substring(2);
            else continue;
            try {
                fields.put(Character.toLowerCase(property.charAt(0)) + property.substring(1),
                        Backend.copy(m.invoke(data)));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + name + " of " + data.getClass().getName(), e);
            }
        }
        return fields;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        try {
            T bean = valueType.getConstructor().newInstance();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String key = e.getKey();
                Object value = e.getValue();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                boolean done = false;
                for (Method m : valueType.getMethods()) {
                    if (!m.getName().equals(setter) || m.getParameterCount() != 1) continue;
                    Object converted = convert(value, m.getParameterTypes()[0]);
                    if (converted == NO) continue;
                    m.invoke(bean, converted);
                    done = true;
                    break;
                }
                if (done) continue;
                try {
                    Field f = valueType.getField(key);
                    Object converted = convert(value, f.getType());
                    if (!Modifier.isStatic(f.getModifiers()) && converted != NO) f.set(bean, converted);
                } catch (NoSuchFieldException ignored) {
                    // A stored field the bean does not declare is ignored.
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }

    private static final Object NO = new Object();

    /** The value as the given type, or NO when it cannot be one. */
    private static Object convert(Object value, Class<?> type) {
        if (value == null) return type.isPrimitive() ? NO : null;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        if (value instanceof Boolean && type == boolean.class) return value;
        return type.isInstance(value) ? value : NO;
    }
}
