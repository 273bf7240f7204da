/*
 * Holds the scope that expressions run against: named functions (variables are stored as
 * zero-parameter functions), plugin objects that name lookup tries first, and unevaluated module
 * bodies. Each function call works on a clone, so its bindings stay local.
 */
package com.af.func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 函数执行环境
 */
public class Delegate {

    //函数类型
    public static class Func {
        /**
         * Each entry is a String name or, for destructuring, a List of such entries.
         */
        public List<Object> params;
        public IExpression body;

        public Func(List<Object> params, IExpression body) {
            this.params = params;
            this.body = body;
        }

        @Override
        public String toString() {
            return "Func(" + body + ", " + params + ")";
        }
    }

    //模块函数
    public static class ModFunc{
        public String modName;
        public String funcName;

        public ModFunc(String modName, String funcName) {
            this.modName = modName;
            this.funcName = funcName;
        }
    }

    /**
     * Made by a property lookup on a non-JSON value; call turns it into a reflective call of
     * funcName on obj.
     */
    public static class JavaFunc{
        public Object obj;
        public String funcName;

        public JavaFunc(Object obj, String funcName) {
            this.obj = obj;
            this.funcName = funcName;
        }
    }

    //插件： 反射实例对象
    public Map<String, Object> plugins = new HashMap<>();
    //函数：名称-声明
    public Map<String, Func> funcs = new HashMap<>();
    //模块：名称-AST
    public Map<String, IExpression> mods = new HashMap<>();

    public Delegate() {
    }

    public Delegate(Map<String, Object> plugins) {
        this.plugins = plugins;
    }

    //注册命名函数
    public void putFunc(String name, List<Object> params, IExpression body) {
        funcs.put(name, new Func(params, body));
    }

    //获取命名函数
    public Func getFunc(String name) {
        Func result = funcs.get(name);
        if (result == null) throw new RuntimeException("函数不存在:" + name);
        return result;
    }

    //拷贝上下文
    @Override
    public Delegate clone() {
        // funcs and mods are copied into new maps so that definitions made in the copy don't leak
        // back, while plugins stays the same map object.
        Delegate result = new Delegate();
        funcs.forEach((key, value) -> result.funcs.put(key, value));
        result.plugins = plugins;
        result.mods.putAll(mods);
        return result;
    }
}
