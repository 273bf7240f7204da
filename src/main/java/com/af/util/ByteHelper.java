/*
 * Reads big-endian numbers by wrapping the caller's stream in a new DataInputStream on each call,
 * so reads come straight from the underlying stream.
 */
package com.af.util;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * @Description 字节读取工具（大端序，与DataInputStream一致，流提前结束时抛EOFException）
 */
public class ByteHelper {

    //读取4字节整数
    public static int getInteger(InputStream in) throws Exception {
        return new DataInputStream(in).readInt();
    }

    //读取8字节整数，按int返回
    public static int getInteger8(InputStream in) throws Exception {
        // The long is narrowed with a plain cast, so a value outside int range keeps only its low
        // 32 bits.
        return (int) new DataInputStream(in).readLong();
    }

    //读取8字节浮点数
    public static double getDouble(InputStream in) throws Exception {
        return new DataInputStream(in).readDouble();
    }
}
