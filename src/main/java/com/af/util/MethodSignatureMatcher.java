/*
 * Finds a method by name among the class's public methods, inherited ones included, where each
 * parameter type accepts the matching argument class; primitive parameters are boxed first so that
 * an Integer argument fits an int parameter.
 */
package com.af.util;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * @Description 按方法名与实参类型查找公有方法
 */
public class MethodSignatureMatcher {

    //基本类型对应的包装类
    private static final Map<Class<?>, Class<?>> BOXES = Map.of(
            boolean.class, Boolean.class, byte.class, Byte.class, char.class, Character.class,
            short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            float.class, Float.class, double.class, Double.class);

    //获取名称相同、每个参数类型都接受对应实参类型的方法
    public static Method getMatchingMethod(Class<?> clazz, String name, Class<?>[] paramTypes) throws NoSuchMethodException {
        // getMethods returns methods in no fixed order, so when several overloads accept the
        // arguments, which one is returned is not fixed.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), paramTypes)) {
                return method;
            }
        }
        throw new NoSuchMethodException("方法不存在：" + clazz.getName() + "." + name);
    }

    //形参是否逐个接受实参类型（基本类型接受其包装类）
    private static boolean accepts(Class<?>[] types, Class<?>[] paramTypes) {
        if (types.length != paramTypes.length) return false;
        for (int i = 0; i < types.length; i++) {
            // Example: charAt(int) called with an Integer maps int to Integer, which accepts
            // Integer; a Long argument fails, because no widening is done.
            Class<?> type = types[i].isPrimitive() ? BOXES.get(types[i]) : types[i];
            if (!type.isAssignableFrom(paramTypes[i])) return false;
        }
        return true;
    }
}
