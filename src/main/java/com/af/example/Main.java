/*
 * Reads a serialized AST from the file named by the first argument, runs it with System.out
 * exposed as the plugin "out", and prints whatever the program returns.
 */
package com.af.example;

import com.af.func.Delegate;
import com.af.func.Expression;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 示例：读取命令行给出的AST文件，执行并打印结果
 */
public class Main {

    public static void main(String[] args) throws Exception {
        //插件：System.out 以 out 命名
        Map<String, Object> plugins = new HashMap<>();
        plugins.put("out", System.out);
        // args[0] must be present; try-with-resources closes the file after parsing and running
        // finish.
        try (InputStream in = new FileInputStream(args[0])) {
            System.out.println(Expression.from(in).invoke(new Delegate(plugins)));
        }
    }
}
