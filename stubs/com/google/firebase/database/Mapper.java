// Stand-in support for the Firebase Realtime Database: turns Java values into tree values and back, the way Firebase maps models.
package com.google.firebase.database;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writing: Maps, Lists, boxed values, Strings, enums and models (their getters and public fields)
 * become a tree of Strings, Booleans, Longs, Doubles and maps; integers and whole numbers are kept
 * as Longs, as the server returns them. Reading a model: its no-argument constructor, then a setter
 * or field per key; numbers convert between int, long, float and double, nothing converts to String.
 */
final class Mapper {
    private Mapper() {
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) {
        return (T) o;
    }

    static Object toTree(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Enum) return ((Enum<?>) v).name();
        TreeMap<String, Object> map = new TreeMap<>(Store.KEYS);
        if (v instanceof Map) {
            // A key that is not a String fails here with a ClassCastException; Firebase throws a
            // DatabaseException for maps with non-string keys.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putTree(map, (String) e.getKey(), e.getValue());
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) v) putTree(map, String.valueOf(i++), item);
        } else if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                putTree(map, key, json.opt(key));
            }
        } else if (v instanceof JSONArray) {
            JSONArray json = (JSONArray) v;
            for (int i = 0; i < json.length(); i++) putTree(map, String.valueOf(i), json.opt(i));
        } else {
            // Annotations such as @Exclude and @PropertyName are not read here, though Firebase
            // honours both; an array also lands here and, having no getters, is written as
            // nothing, where Firebase throws a DatabaseException.
            for (Method m : v.getClass().getMethods()) {
                if (isGetter(m)) putTree(map, name(m.getName()), invoke(m, v));
            }
            for (Field f : v.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !map.containsKey(f.getName())) putTree(map, f.getName(), get(f, v));
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putTree(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }

    /** A copy of the tree value with HashMaps, as getValue() gives it. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), toPlain(e.getValue()));
        return map;
    }

    static Object fromTree(Object node, Type type) {
        if (node == null) return null;
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> e : asMap(node, raw).entrySet()) map.put(e.getKey(), fromTree(e.getValue(), args[1]));
                return map;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                List<Object> list = new ArrayList<>();
                // Any map node becomes a list of its values in key order here; Firebase throws
                // unless the node is array-like, with integer keys.
                for (Object item : asMap(node, raw).values()) list.add(fromTree(item, args[0]));
                return list;
            }
            return fromTree(node, raw);
        }
        if (!(type instanceof Class) || type == Object.class) return toPlain(node);
        Class<?> c = (Class<?>) type;
        if (c == String.class) {
            if (node instanceof String) return node;
            throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to String");
        }
        if (c == Boolean.class || c == boolean.class) {
            if (node instanceof Boolean) return node;
            throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to boolean");
        }
        if (c == Integer.class || c == int.class) return (int) number(node, Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
        if (c == Long.class || c == long.class) {
            return node instanceof Long ? node : (long) number(node, Long.MIN_VALUE, Long.MAX_VALUE, "long");
        }
        if (c == Double.class || c == double.class) return number(node, -Double.MAX_VALUE, Double.MAX_VALUE, "double");
        if (c == Float.class || c == float.class) return (float) number(node, -Double.MAX_VALUE, Double.MAX_VALUE, "float");
        // An unknown name makes Enum.valueOf throw IllegalArgumentException here; Firebase reports
        // it as a DatabaseException.
        if (c.isEnum()) return Enum.valueOf(cast(c), (String) fromTree(node, String.class));
        if (Map.class.isAssignableFrom(c)) return toPlain(asMap(node, c));
        if (Collection.class.isAssignableFrom(c)) return new ArrayList<>(((Map<?, ?>) toPlain(asMap(node, c))).values());
        return toModel(asMap(node, c), c);
    }

    private static double number(Object node, double min, double max, String to) {
        if (!(node instanceof Number)) {
            throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + to);
        }
        double d = ((Number) node).doubleValue();
        if (d < min || d > max) throw new DatabaseException("Numeric value out of range for " + to + ": " + node);
        return d;
    }

    private static Map<String, Object> asMap(Object node, Class<?> to) {
        if (node instanceof Map) return cast(node);
        throw new DatabaseException("Can't convert object of type " + node.getClass().getName() + " to type " + to.getName());
    }

    private static Object toModel(Map<String, Object> map, Class<?> c) {
        Object model;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create an instance of " + c.getName() + ": " + e);
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            try {
                Method setter = setter(c, e.getKey());
                Field field = setter == null ? field(c, e.getKey()) : null;
                if (setter != null) setter.invoke(model, fromTree(e.getValue(), setter.getGenericParameterTypes()[0]));
                else if (field != null) field.set(model, fromTree(e.getValue(), field.getGenericType()));
                else Log.w("Firebase", "No setter/field for " + e.getKey() + " found on class " + c.getName());
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set " + e.getKey() + " on " + c.getName() + ": " + ex);
            }
        }
        return model;
    }

    private static Method setter(Class<?> c, String key) {
        for (Method m : c.getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && name(m.getName()).equals(key)) return m;
        }
        return null;
    }

    /** A public field of that name, or a private one that a getter or setter of any case names. */
    private static Field field(Class<?> c, String key) {
        boolean property = false;
        for (Method m : c.getMethods()) {
            if ((isGetter(m) || m.getName().startsWith("set")) && name(m.getName()).equalsIgnoreCase(key)) property = true;
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!f.getName().equals(key) || Modifier.isStatic(f.getModifiers())) continue;
                if (!Modifier.isPublic(f.getModifiers()) && !property) return null;
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static boolean isGetter(Method m) {
        String n = m.getName();
        return (n.startsWith("get") && n.length() > 3 || n.startsWith("is") && n.length() > 2)
                && !n.equals("getClass") && m.getParameterTypes().length == 0
                && m.getReturnType() != void.class && !Modifier.isStatic(m.getModifiers());
    }

    /** The property a getter or setter names: its prefix dropped and its leading capitals lowered. */
    private static String name(String method) {
        char[] chars = method.substring(method.startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static Object invoke(Method m, Object target) {
        try {
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not read " + m.getName() + " of " + target.getClass().getName() + ": " + e);
        }
    }

    private static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Could not read " + f.getName() + " of " + target.getClass().getName());
        }
    }
}
