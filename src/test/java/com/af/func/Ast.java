/*
 * Builds AST byte arrays for tests and runs them. Each builder returns one node's bytes, and
 * nested nodes are embedded as raw byte arrays. run parses the bytes with Expression.from and
 * invokes the result with a Delegate over the given plugins.
 */
package com.af.func;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * @Description 测试用：按 shared/JOBS.md 的字节格式拼出AST并执行
 */
class Ast {

    //节点：类型码后接各部分（Integer 4字节，Long 8字节，Double 8字节，String 长度+UTF-8，byte[] 原样）
    static byte[] node(int type, Object... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // A negative type writes no type byte, which is how list emits only a count and its
            // items; for other types only the low 8 bits are written.
            if (type >= 0) out.write(type);
            for (Object part : parts) {
                if (part instanceof Integer) out.writeInt((Integer) part);
                else if (part instanceof Long) out.writeLong((Long) part);
                else if (part instanceof Double) out.writeDouble((Double) part);
                else if (part instanceof String) {
                    // The length prefix counts UTF-8 bytes, not chars: "之和" is 2 chars but 6
                    // bytes.
                    byte[] s = ((String) part).getBytes(StandardCharsets.UTF_8);
                    out.writeInt(s.length);
                    out.write(s);
                } else out.write((byte[]) part);
            }
        } catch (IOException e) {
            // Writes go to an in-memory buffer, so the checked exception is only wrapped to
            // satisfy the compiler.
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    //列表：个数后接各项
    static byte[] list(Object... items) {
        Object[] parts = new Object[items.length + 1];
        // Example: list(a, b) becomes parts {2, a, b}, written as a 4-byte count of 2 followed by
        // both byte arrays.
        parts[0] = items.length;
        System.arraycopy(items, 0, parts, 1, items.length);
        return node(-1, parts);
    }

    static byte[] stmt(byte[]... states) { return node(1, list((Object[]) states)); }

    static byte[] call(byte[] body, byte[]... args) { return node(2, body, list((Object[]) args)); }

    /**
     * n is a long, so the boxed part is a Long and is written as 8 bytes.
     */
    static byte[] num(long n) { return node(3, n); }

    static byte[] dec(double d) { return node(4, d); }

    static byte[] str(String s) { return node(6, s); }

    static byte[] math(String op, byte[] l, byte[] r) { return node(7, op, l, r); }

    static byte[] cmp(String op, byte[] l, byte[] r) { return node(15, op, l, r); }

    static byte[] func(String name, String[] params, byte[] body) { return node(11, name, list((Object[]) params), body); }

    static byte[] name(String n) { return node(12, n); }

    //变量：无参函数的调用
    static byte[] var(String n) { return call(name(n)); }

    static Object run(byte[] ast) throws Exception {
        return run(ast, Map.of());
    }

    static Object run(byte[] ast, Map<String, Object> plugins) throws Exception {
        return Expression.from(new ByteArrayInputStream(ast)).invoke(new Delegate(plugins));
    }
}
