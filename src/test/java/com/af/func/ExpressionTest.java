/*
 * Tests the interpreter end to end, one test per job, mostly by building byte ASTs with Ast and
 * running them. The jobs covered are parsing errors, arithmetic and logic, JSON data, functions,
 * conditions, modules and plugin reflection; tuples are built directly through Expression
 * factories. Results are compared by exact type: int from integer math, BigDecimal from decimals,
 * and org.json objects for data.
 */
package com.af.func;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.af.func.Ast.*;
import static org.junit.Assert.*;

public class ExpressionTest {

    private static final String[] XY = {"x", "y"};

    //job 1：读取各类型码；提前结束的流、13号和未知类型都报错
    @Test
    public void loadsProgram() throws Exception {
        byte[] ast = stmt(func("add", XY, math("+", var("x"), var("y"))),
                node(5, call(name("add"), num(2), dec(0.5)), str("之和")));
        assertEquals("2.5之和", run(ast));
        // Every strict prefix of a valid program, the empty one included, must make parsing fail.
        for (int n = 0; n < ast.length; n++) {
            byte[] cut = Arrays.copyOf(ast, n);
            assertThrows(Exception.class, () -> Expression.from(new ByteArrayInputStream(cut)));
        }
        assertEquals("不支持外部函数调用", assertThrows(RuntimeException.class, () -> run(node(13))).getMessage());
        assertEquals("无此类型", assertThrows(RuntimeException.class, () -> run(node(20))).getMessage());
    }

    //job 2：整数与小数运算、拼接、比较、逻辑、取反
    @Test
    public void numbersAndText() throws Exception {
        // Integer operands keep int results with truncating division: 7/2 is 3 and 7%3 is 1.
        assertEquals(3, run(math("/", num(7), num(2))));
        assertEquals(1, run(math("%", num(7), num(3))));
        assertEquals(-3, run(math("-", num(2), math("*", num(1), num(5)))));
        // Any decimal operand gives a BigDecimal: 1.5*2 is 3.0 with scale 1, and 0.1+0.2 equals
        // 0.3, unlike double arithmetic.
        assertEquals(new BigDecimal("3.0"), run(math("*", dec(1.5), num(2))));
        assertEquals(true, run(cmp("==", math("+", dec(0.1), dec(0.2)), dec(0.3))));
        // 1/3 must give exactly 34 threes, i.e. 34 significant digits.
        assertEquals(new BigDecimal("0." + "3".repeat(34)), run(math("/", dec(1), num(3))));
        assertEquals("a1", run(node(5, str("a"), num(1))));
        assertEquals(true, run(cmp(">=", num(2), num(2))));
        assertEquals(false, run(cmp("!=", str("a"), str("a"))));
        assertEquals(false, run(node(17, "&&", cmp("<", num(1), num(2)), cmp(">", num(1), num(2)))));
        assertEquals(true, run(node(17, "||", node(16, cmp("<=", num(3), num(2))), cmp(">", num(1), num(2)))));
        // fails divides by zero, so these cases pass only if the right side is skipped once the
        // left side decides.
        byte[] fails = cmp(">", math("/", num(1), num(0)), num(0));
        assertEquals(false, run(node(17, "&&", cmp(">", num(1), num(2)), fails)));
        assertEquals(true, run(node(17, "||", cmp("<", num(1), num(2)), fails)));
    }

    //job 3：数组、对象与属性
    @Test
    public void data() throws Exception {
        // An object node holds a count of 2, then name/value pairs; node 10 reads property "c"
        // back.
        byte[] obj = node(9, 2, "a", node(8, list(num(1), str("b"))), "c", dec(1.5));
        JSONObject json = (JSONObject) run(obj);
        assertEquals("[1,\"b\"]", ((JSONArray) json.get("a")).toString());
        assertEquals(new BigDecimal("1.5"), run(node(10, obj, "c")));
    }

    //job 4：递归、柯里化、参数在调用者环境中求值
    @Test
    public void functions() throws Exception {
        // Node 18 with count 1 takes one condition/result pair plus an else; fact recurses until n
        // <= 1.
        byte[] fact = func("fact", new String[]{"n"}, node(18, 1, cmp("<=", var("n"), num(1)), num(1),
                math("*", var("n"), call(name("fact"), math("-", var("n"), num(1))))));
        assertEquals(120, run(stmt(fact, call(name("fact"), num(5)))));

        byte[] add = func("add", XY, math("+", var("x"), var("y")));
        // A call with too few arguments returns a partial function: add(1)(2) is 3, and inc is
        // add(10), so inc(5) is 15.
        assertEquals(3, run(stmt(add, call(call(name("add"), num(1)), num(2)))));
        assertEquals(15, run(stmt(add, func("inc", new String[0], call(name("add"), num(10))), call(name("inc"), num(5)))));

        byte[] sub = func("sub", XY, math("-", var("x"), var("y")));
        byte[] xy = stmt(func("x", new String[0], num(10)), func("y", new String[0], num(20)));
        // Arguments are evaluated in the caller: sub gets x=20 and y=10 from the top-level
        // functions, giving 10.
        assertEquals(10, run(stmt(sub, xy, call(name("sub"), var("y"), var("x")))));
    }

    //job 5：条件取第一个为真的分支，否则取else
    @Test
    public void conditions() throws Exception {
        byte[] sign = func("sign", new String[]{"n"}, node(18, 2,
                cmp(">", var("n"), num(0)), num(1), cmp("<", var("n"), num(0)), num(-1), num(0)));
        assertEquals(1, run(stmt(sign, call(name("sign"), num(5)))));
        assertEquals(-1, run(stmt(sign, call(name("sign"), num(-5)))));
        assertEquals(0, run(stmt(sign, call(name("sign"), num(0)))));
    }

    //job 6：顶层与函数内调用模块函数
    @Test
    public void modules() throws Exception {
        // Node 14 declares module m and node 19 names m.dbl, which works at top level (10 gives
        // 20) and inside um (4 gives 8).
        byte[] m = node(14, "m", func("dbl", new String[]{"q"}, math("*", var("q"), num(2))));
        byte[] dbl = node(19, "m", "dbl");
        assertEquals(20, run(stmt(m, func("x", new String[0], num(10)), call(dbl, var("x")))));
        byte[] um = func("um", new String[]{"z"}, call(dbl, var("z")));
        assertEquals(8, run(stmt(m, um, call(name("um"), num(4)))));
    }

    //job 7：插件方法按名称和实参类型查找，int 形参接受 Integer
    @Test
    public void plugins() throws Exception {
        Map<String, Object> plugins = Map.of("s", "hello");
        assertEquals('e', run(call(node(10, name("s"), "charAt"), num(1)), plugins));
        assertEquals("hello!", run(call(node(10, name("s"), "concat"), str("!")), plugins));
        assertThrows(RuntimeException.class, () -> run(call(node(10, name("s"), "charAt"), str("1")), plugins));
        assertThrows(RuntimeException.class, () -> run(call(node(10, name("s"), "nothing")), plugins));
    }

    //job 8：元组、解构赋值、列表形参
    @Test
    public void tuples() {
        IExpression pair = Expression.tuple(List.of(Expression.constant(7), Expression.constant(3)));
        IExpression minus = Expression.math("-", Expression.call(Expression.funcName("a"), List.of()),
                Expression.call(Expression.funcName("b"), List.of()));
        // deattach binds a=7 and b=3, so a()-b() is 4; f's nested parameter list destructures the
        // passed tuple the same way.
        assertEquals(4, Expression.statement(List.of(Expression.deattach(List.of("a", "b"), pair), minus)).invoke(new Delegate()));
        IExpression f = Expression.func("f", List.of(List.of("a", "b")), minus);
        assertEquals(4, Expression.statement(List.of(f, Expression.call(Expression.funcName("f"), List.of(pair)))).invoke(new Delegate()));
    }
}
