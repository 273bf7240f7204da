/*
 * Decodes a byte-encoded syntax tree into nested IExpression objects and interprets them. from
 * reads a type tag, then that node's fields, and recurses for each child node. Each factory
 * returns an anonymous IExpression whose invoke evaluates against a Delegate and whose partialCall
 * rebuilds the same node with bound parameter names replaced by constants. Calls go through call,
 * which dispatches to loopCall, oneCall and funcCall for script functions, to modCall for module
 * functions and to javaCall for reflective calls on Java objects.
 */
package com.af.func;

import com.af.util.ByteHelper;
import com.af.util.MethodSignatureMatcher;
import com.af.util.TwoTuple;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 表达式类
 */
public class Expression {

    //反序列化AST
    public static IExpression from(InputStream ast) throws Exception {
        // read returns -1 at end of stream, which reaches the default branch and throws like any
        // unknown tag.
        int type = ast.read();
        switch (type) {
            case 1: {
                //statement type
                return statement(getExps(ast));
            }
            case 2: {
                //call type
                IExpression body = from(ast);
                List<IExpression> statement = getExps(ast);
                return call(body, statement);
            }
            case 3: {
                //int constant type
                return constant(ByteHelper.getInteger8(ast));
            }
            case 4: {
                //double constant type
                return constant(BigDecimal.valueOf(ByteHelper.getDouble(ast)));
            }
            case 5: {
                //string concat type
                return concat(from(ast), from(ast));
            }
            case 6: {
                //string constant type
                return constant(getString(ast));
            }
            case 7: {
                //math type
                String op = getString(ast);
                // Java evaluates arguments left to right, so the left operand is decoded before
                // the right one, matching their order in the stream; every node here that calls
                // from twice in one expression relies on this.
                return math(op, from(ast), from(ast));
            }
            case 8: {
                //array type
                return array(getExps(ast));
            }
            case 9: {
                //json type
                int len = ByteHelper.getInteger(ast);
                List<IExpression> attrs = new LinkedList<>();
                for (int i = 0; i < len; i++) {
                    attrs.add(attr(getString(ast), from(ast)));
                }
                return json(attrs);
            }
            case 10: {
                //property type
                return property(from(ast), getString(ast));
            }
            case 11: {
                //func definition type
                return func(getString(ast), getStrings(ast), from(ast));
            }
            case 12: {
                //call func type
                return funcName(getString(ast));
            }
            case 13: {
                //plugin type
                throw new RuntimeException("不支持外部函数调用");
            }
            case 14: {
                //module definition type
                return mod(getString(ast), from(ast));
            }
            case 15:{
                //compare type
                return compare(getString(ast), from(ast), from(ast));
            }
            case 16:{
                //not type
                return not(from(ast));
            }
            case 17:{
                //logic type
                return logic(getString(ast), from(ast), from(ast));
            }
            case 18: {
                //condition type
                return condition(getConditions(ast), from(ast));
            }
            case 19: {
                //call module type
                return modCall(getString(ast), getString(ast));
            }
            default: {
                throw new RuntimeException("无此类型");
            }
        }
    }

    //获取表达式列表
    public static List<IExpression> getExps(InputStream ast) throws Exception {
        // A count followed by that many encoded nodes; a count of zero gives an empty list.
        int len = ByteHelper.getInteger(ast);
        List<IExpression> statement = new LinkedList<>();
        for (int i = 0; i < len; i++) {
            statement.add(from(ast));
        }
        return statement;
    }

    //获取字符串列表
    public static List<Object> getStrings(InputStream ast) throws Exception {
        int len = ByteHelper.getInteger(ast);
        List<Object> strings = new LinkedList<>();
        for (int i = 0; i < len; i++) {
            strings.add(getString(ast));
        }
        return strings;
    }

    //获取多条件
    public static List<TwoTuple<IExpression, IExpression>> getConditions(InputStream ast) throws Exception {
        int len = ByteHelper.getInteger(ast);
        List<TwoTuple<IExpression, IExpression>> conditions = new LinkedList<>();
        for (int i = 0; i < len; i++) {
            // Each test is read before its branch, giving (test, result) pairs in stream order.
            conditions.add(new TwoTuple<>(from(ast), from(ast)));
        }
        return conditions;
    }

    //获取字符串
    public static String getString(InputStream ast) throws Exception {
        int len = ByteHelper.getInteger(ast);
        byte[] bytes = new byte[len];
        // readFully blocks until exactly len bytes arrive and throws EOFException if the stream
        // ends first. DataInputStream does not buffer, so ast is left at the next field. The bytes
        // are decoded with the platform default charset.
        new DataInputStream(ast).readFully(bytes);
        return new String(bytes);
    }

    //加减乘除逻辑表达式
    public static IExpression math(String op, IExpression left, IExpression right) {
        return new IExpression() {

            @Override
            public Object invoke(Delegate del) {
                Object oLeft = left.invoke(del);
                Object oRight = right.invoke(del);

                // If either side is a BigDecimal, both are reparsed from their string forms, so
                // mixing an integer with a decimal computes in decimal: 7 / 2.0 gives 3.5, while 7
                // / 2 on the int branch gives 3.
                if (oLeft instanceof BigDecimal || oRight instanceof BigDecimal) {
                    BigDecimal l = new BigDecimal(oLeft.toString());
                    BigDecimal r = new BigDecimal(oRight.toString());
                    switch (op) {
                        case "+":
                            return l.add(r);
                        case "-":
                            return l.subtract(r);
                        case "*":
                            return l.multiply(r);
                        case "/":
                            // DECIMAL128 caps the quotient at 34 significant digits, so 1 / 3 is
                            // rounded instead of throwing for a non-terminating expansion; a zero
                            // divisor still throws ArithmeticException.
                            return l.divide(r, MathContext.DECIMAL128);
                        case "%":
                            // Remainder drops the fractions first: 7.9 % 2.5 becomes 7 % 2 = 1,
                            // and a divisor below 1 in magnitude becomes 0 and throws.
                            return new BigDecimal(l.intValue() % r.intValue());
                        default:
                            throw new RuntimeException("不识别的算数操作符");
                    }
                } else {
                    // Both sides must print as decimal integers that fit in an int, or parseInt
                    // throws NumberFormatException; results wrap on overflow and / truncates
                    // toward zero.
                    int l = Integer.parseInt(oLeft.toString());
                    int r = Integer.parseInt(oRight.toString());
                    switch (op) {
                        case "+":
                            return l + r;
                        case "-":
                            return l - r;
                        case "*":
                            return l * r;
                        case "/":
                            return l / r;
                        case "%":
                            return l % r;
                        default:
                            throw new RuntimeException("不识别的算数操作符");
                    }
                }
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                return math(op, left.partialCall(del, names), right.partialCall(del, names));
            }

            @Override
            public String toString() {
                return "Math(" + op + ", " + left.toString() + ", " + right.toString() + ")";
            }
        };
    }

    //关系比较表达式
    public static IExpression compare(String op, IExpression left, IExpression right) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                Object l = left.invoke(del);
                Object r = right.invoke(del);

                // Mixed BigDecimal and other values are promoted as in math; BigDecimal compareTo
                // ignores scale, so 2 == 2.00 is true.
                if (l instanceof BigDecimal || r instanceof BigDecimal) {
                    l = new BigDecimal(l.toString());
                    r = new BigDecimal(r.toString());
                }

                // Ordering needs both values to be of exactly the same class. An Integer against a
                // String falls through to the equals branch, where only == and != get an answer.
                if (l instanceof Comparable && r instanceof Comparable && l.getClass() == r.getClass()) {
                    //可比较
                    int result = ((Comparable) l).compareTo(r);
                    switch (op) {
                        case ">": return result > 0;
                        case ">=": return result >= 0;
                        case "<": return result < 0;
                        case "<=": return result <= 0;
                        case "==": return result == 0;
                        case "!=": return result != 0;
                    }
                } else {
                    //不可比较
                    boolean equals = l.equals(r);
                    switch (op) {
                        case "==": return equals;
                        case "!=": return !equals;
                    }
                }
                // Reached when the chosen branch has no case for the operator, e.g. > on two
                // JSONObjects, and the result is null.
                return null;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                return compare(op, left.partialCall(del, names), right.partialCall(del, names));
            }

            @Override
            public String toString() {
                return "Compare(" + op + ", " + left.toString() + ", " + right.toString() + ")";
            }
        };
    }

    //逻辑表达式
    public static IExpression logic(String op, IExpression left, IExpression right) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // The left operand must evaluate to a Boolean or the cast throws. The right one
                // runs only when || sees false or && sees true, so it may rely on the left test
                // having passed.
                boolean l = (boolean)left.invoke(del);

                switch (op) {
                    case "||": return l || (boolean)right.invoke(del);
                    case "&&": return l && (boolean)right.invoke(del);
                }
                // An unknown operator is detected only after the left side has already run.
                throw new RuntimeException("未知类型");
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                return logic(op, left.partialCall(del, names), right.partialCall(del, names));
            }

            @Override
            public String toString() {
                return "Logic(" + op + ", " + left.toString() + ", " + right.toString() + ")";
            }
        };
    }

    //逻辑表达式
    public static IExpression not(IExpression exp) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                return !(boolean) exp.invoke(del);
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                return not(exp.partialCall(del, names));
            }

            @Override
            public String toString() {
                return "Not(" + exp.toString() + ")";
            }
        };
    }

    //对象
    public static IExpression json(List<IExpression> children) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                JSONObject result = new JSONObject();
                for (IExpression child : children) {
                    // Each child is expected to be an attr node, whose result is a Pair; any other
                    // node makes the cast throw. A repeated name keeps the value put last.
                    Pair pair = (Pair) child.invoke(del);
                    result.put(pair.name, pair.value);
                }
                return result;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                List<IExpression> result = children.stream().map(s -> s.partialCall(del, names)).collect(Collectors.toList());
                return json(result);
            }

            @Override
            public String toString() {
                return "Json(" + children.toString() + ")";
            }
        };
    }

    //属性
    private static class Pair {
        /**
         * Name/value result of attr, read only by json.
         */
        String name;
        Object value;

        public Pair(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    //对象子元素
    public static IExpression attr(String name, IExpression v) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                return new Pair(name, v.invoke(del));
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                return attr(name, v.partialCall(del, names));
            }

            @Override
            public String toString() {
                return "Attr(" + name + ", " + v.toString() + ")";
            }
        };
    }

    //数组
    public static IExpression array(List<IExpression> children) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                JSONArray result = new JSONArray();
                for (IExpression child : children) {
                    result.put(child.invoke(del));
                }
                return result;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                List<IExpression> result = children.stream().map(s -> s.partialCall(del, names)).collect(Collectors.toList());
                return array(result);
            }

            @Override
            public String toString() {
                return "Array(" + children.toString() + ")";
            }
        };

    }

    public static IExpression tuple(List<IExpression> children) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // Results are stored in child order; deattach and the destructuring in putParam
                // index into this array form.
                Object[] result = new Object[children.size()];
                int i = 0;
                for (IExpression child : children) {
                    result[i] = child.invoke(del);
                    i++;
                }
                return result;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                List<IExpression> result = children.stream().map(s -> s.partialCall(del, names)).collect(Collectors.toList());
                return tuple(result);
            }

            @Override
            public String toString() {
                return "Tuple(" + children.toString() + ")";
            }
        };
    }

    //解构赋值表达式
    public static IExpression deattach(List<String> params, IExpression exp) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // The value must be an Object[], as built by tuple. Names bind to elements by
                // position; extra elements are ignored, and too few throw
                // ArrayIndexOutOfBoundsException.
                Object[] result = (Object[]) exp.invoke(del);
                int i = 0;
                for (String name : params) {
                    // Each name is written into del itself, not into a clone, so later statements
                    // in the same scope see it as a zero-parameter function that returns the
                    // value.
                    del.putFunc(name, new LinkedList<>(), constant(result[i]));
                    i++;
                }
                return null;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> invokeParams) {
                return deattach(params, exp.partialCall(del, invokeParams));
            }

            @Override
            public String toString() {
                return "Deattach("+params.toString()+", "+exp.toString()+")";
            }
        };
    }

    //对象属性
    public static IExpression property(IExpression objExp, String name) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                Object obj = objExp.invoke(del);
                //区分json和java类
                if (obj instanceof JSONObject) {
                    JSONObject json = (JSONObject) obj;
                    return json.get(name);
                } else {
                    // Any other value, a JSONArray included, is wrapped with the name so that a
                    // surrounding call can invoke the method of that name through javaCall;
                    // without such a call, the wrapper itself is the result.
                    return new Delegate.JavaFunc(obj, name);
                }
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                return property(objExp.partialCall(del, names), name);
            }

            @Override
            public String toString() {
                return "Property("+objExp.toString()+", "+name+")";
            }
        };
    }

    //常量
    public static IExpression constant(Object value) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                return value;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                // A constant holds no names, so there is nothing to substitute.
                return constant(value);
            }

            @Override
            public String toString() {
                return "Constant("+value.toString()+")";
            }
        };
    }

    //函数声明
    public static IExpression func(String name, List<Object> params, IExpression exp) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // Only the declaration is stored in the current scope. The body runs each time the
                // function is called, and declaring the same name again replaces the earlier
                // entry.
                del.putFunc(name, params, exp);
                return null;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> invokeParams) {
                // Substitution also rewrites the declared body, so a function declared inside a
                // partially applied one keeps the values bound so far.
                return func(name, params, exp.partialCall(del, invokeParams));
            }

            @Override
            public String toString() {
                return "Func("+name+", "+params.toString()+", "+exp.toString()+")";
            }
        };
    }

    //模块
    public static IExpression mod(String name, IExpression exp) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // The module body is stored unevaluated; modCall runs it anew on each call.
                del.mods.put(name, exp);
                return null;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> invokeParams) {
                return mod(name, exp.partialCall(del,invokeParams));
            }

            @Override
            public String toString() {
                return "mod("+name+", "+exp.toString()+")";
            }
        };
    }

    //模块调用
    public static IExpression modCall(String modName, String funcName){
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // Only a reference is produced. The module is looked up in del.mods when call
                // applies it, not when this node is evaluated.
                return new Delegate.ModFunc(modName, funcName);
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> invokeParams) {
                return modCall(modName,funcName);
            }

            @Override
            public String toString() {
                return "modCall("+modName+", "+funcName+")";
            }
        };
    }

    //函数恒等式
    public static IExpression funcName(String name) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // Plugins win over functions of the same name. Both maps are checked before the
                // lookup, so getFunc below cannot throw.
                if (del.plugins.containsKey(name)) {
                    //优先插件
                    return del.plugins.get(name);
                }
                if (del.funcs.containsKey(name)) {
                    //其次普通函数（若不存在，报错）
                    return del.getFunc(name);
                }
                throw new RuntimeException("函数不存在：" + name);
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                // In a partial call, a bound parameter is replaced by its value. Its entry in del
                // is a zero-parameter function, so invoking its body gives, for example, 1 for x
                // bound to 1.
                if (names.contains(name)) {
                    //若存在则展开
                    return constant(del.getFunc(name).body.invoke(del));
                }
                return funcName(name);
            }

            @Override
            public String toString() {
                return "funcName("+name+")";
            }
        };
    }

    //条件表达式
    public static IExpression condition(List<TwoTuple<IExpression,IExpression>> conds, IExpression elseExp){
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // Tests run in order and the first one that yields true picks the branch; later
                // tests are not evaluated. Every test that runs must yield a Boolean.
                for (TwoTuple<IExpression, IExpression> item : conds) {
                    if ((boolean) item.first.invoke(del)) return item.second.invoke(del);
                }
                return elseExp.invoke(del);
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                List<TwoTuple<IExpression,IExpression>> result = conds.stream().map(s-> {
                    return new TwoTuple<>(s.first.partialCall(del, names), s.second.partialCall(del, names));
                }).collect(Collectors.toList());
                return condition(result, elseExp.partialCall(del, names));
            }

            @Override
            public String toString() {
                return "condition("+conds.toString()+", "+elseExp.toString()+")";
            }
        };
    }

    //字符串拼接
    public static IExpression concat(IExpression left, IExpression right) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // Both sides are turned into strings, so 1 and "a" give "1a"; a null side throws
                // NullPointerException.
                return left.invoke(del).toString() + right.invoke(del).toString();
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                return concat(left.partialCall(del, names), right.partialCall(del, names));
            }

            @Override
            public String toString() {
                return "concat("+left.toString()+", "+right.toString()+")";
            }
        };
    }

    //函数调用
    public static IExpression call(IExpression body, List<IExpression> params) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // The callee is evaluated first. A value that is not one of the three function
                // markers is returned unchanged and the argument expressions never run, so
                // call(constant(v), []), produced by substituting a variable reference, yields v.
                Object obj = body.invoke(del);
                if (obj instanceof Delegate.Func) {
                    //递归调用
                    return loopCall((Delegate.Func) obj, params, del, 0);
                }
                if (obj instanceof Delegate.ModFunc){
                    Delegate.ModFunc func = (Delegate.ModFunc) obj;
                    return modCall(func.modName, func.funcName, params, del);
                }
                if (obj instanceof Delegate.JavaFunc){
                    Delegate.JavaFunc func = (Delegate.JavaFunc) obj;
                    try {
                        return javaCall(func.obj, func.funcName, params, del);
                    } catch (Exception e) {
                        // The reflection exceptions are checked, so they are wrapped to fit
                        // invoke's signature.
                        throw new RuntimeException(e);
                    }
                }
                //非函数类型
                return obj;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                List<IExpression> result = params.stream().map(s-> s.partialCall(del, names)).collect(Collectors.toList());
                return call(body.partialCall(del, names), result);
            }

            @Override
            public String toString() {
                return "call("+body.toString()+", "+params.toString()+")";
            }
        };
    }

    //statement
    public static IExpression statement(List<IExpression> states) {
        return new IExpression() {
            @Override
            public Object invoke(Delegate del) {
                // All children share one scope, so a func or deattach earlier in the list is
                // visible to the later ones. The last child's value is returned, or null if the
                // list is empty.
                Object result = null;
                for (IExpression child : states) {
                    result = child.invoke(del);
                }
                return result;
            }

            @Override
            public IExpression partialCall(Delegate del, List<String> names) {
                List<IExpression> result = states.stream().map(s->s.partialCall(del, names)).collect(Collectors.toList());
                return statement(result);
            }

            @Override
            public String toString() {
                return "statement("+states.toString()+")";
            }
        };
    }

    /**
     * java函数调用
     */
    public static Object javaCall(Object obj, String funcName, List<IExpression> params, Delegate del) throws Exception {
        // Arguments are evaluated in the caller's scope and the method is matched on their runtime
        // classes, so a null argument throws NullPointerException at getClass.
        List<Object> realParams = params.stream().map(exp -> exp.invoke(del)).collect(Collectors.toList());
        Class[] paramTypes = realParams.stream().map(p-> p.getClass()).toArray(i -> new Class[i]);
        Method method = MethodSignatureMatcher.getMatchingMethod(obj.getClass(), funcName, paramTypes);
        return method.invoke(obj, realParams.toArray());
    }



    /**
     * 跨模块函数调用
     */
    public static Object modCall(String modName, String funcName, List<IExpression> params, Delegate del){
        // The module body runs in a new empty Delegate, not a clone, so it sees neither the
        // caller's functions nor its plugins, and it is run again on every call.
        if (del.mods.containsKey(modName)){
            //解析模块
            IExpression exp = del.mods.get(modName);
            Delegate newDel = new Delegate();
            exp.invoke(newDel);
            if (newDel.funcs.containsKey(funcName)) {
                // Arguments are evaluated in the caller's scope and frozen as constants before the
                // switch of scope, so names in them never resolve against the module's
                // definitions.
                List<IExpression> values = params.stream().map(p -> constant(p.invoke(del))).collect(Collectors.toList());
                return loopCall(newDel.getFunc(funcName), values, newDel,0);
            }
            throw new RuntimeException("函数不存在："+modName+":"+funcName);
        }
        throw new RuntimeException("模块不存在："+modName+":"+funcName);
    }

    /**
     * 多参数调用
     * 递归调用
     */
    public static Object loopCall(Delegate.Func func, List<IExpression> params, Delegate del, int start) {
        // Applies the arguments from index start onward. When a call returns another function and
        // arguments remain, the rest go to that function: if f(a, b) returns g(c), calling f(1, 2,
        // 3) binds a=1 and b=2, then recurses with start 2 and binds c=3.
        Object obj = oneCall(func, params, del, start);
        if (obj instanceof Delegate.Func) {
            Delegate.Func newFunc = (Delegate.Func) obj;
            // The function is handed back when no arguments are left for it. A returned function
            // with no parameters is still applied, with no arguments, so it runs rather than being
            // returned.
            if (newFunc.params.size()!=0 && params.size() <= start + func.params.size()){
                return obj;
            }
            int newStart = start + func.params.size();
            return loopCall(newFunc, params, del, newStart);
        } else {
            return obj;
        }
    }

    /**
     * 单次调用
     */
    public static Object oneCall(Delegate.Func func, List<IExpression> params, Delegate del, int start) {
        // Bindings go into a clone so they vanish after the call. Argument expressions are
        // evaluated in del, the caller's scope, so an argument never sees a parameter that is
        // being bound.
        Delegate newDel = del.clone();
        int len = func.params.size();
        int i = 0;
        // Binds no more arguments than the function has parameters, and no more than remain after
        // start. i ends as the number bound, which funcCall uses to choose between a full and a
        // partial call.
        while(i + start < params.size() && i < len) {
            putParam(func.params.get(i), constant(params.get(i+start).invoke(del)), newDel);
            i++;
        }
        return funcCall(func, newDel, i);
    }

    /**
     * 注册字段
     */
    private static void putParam(Object param, IExpression exp, Delegate del) {
        if (param instanceof String) {
            // A plain name becomes a zero-parameter function that returns the value.
            del.putFunc((String) param, new LinkedList<>(), constant(exp.invoke(del)));
        } else {
            // A list pattern destructures an Object[] value by position, recursing for nested
            // lists: parameter ["b", "c"] given the tuple [2, 3] binds b=2 and c=3. Too few
            // elements throw ArrayIndexOutOfBoundsException.
            Object[] values = (Object[])exp.invoke(del);
            int i = 0;
            for (Object p : (List<Object>)param) {
                putParam(p, constant(values[i]), del);
                i++;
            }
        }
    }

    /**
     * 单次函数调用
     */
    private static Object funcCall(final Delegate.Func func, final Delegate del, int num) {
        // When every parameter is bound, the body runs in the new scope.
        if (func.params.size() == num) {
            //正常调用
            return func.body.invoke(del);
        } else {
            //偏调用
            List<String> names = func.params.stream().limit(num).map(s->s.toString()).collect(Collectors.toList());
            // Otherwise the result is a new function over the unbound parameters, whose body has
            // the bound names replaced by constants: add(x, y) = x + y applied to 1 becomes a
            // function of y that computes 1 + y.
            return new Delegate.Func(func.params.stream().skip(num).collect(Collectors.toList()), func.body.partialCall(del, names));
        }
    }
}
