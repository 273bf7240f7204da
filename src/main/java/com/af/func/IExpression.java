package com.af.func;

import java.util.List;

/**
 * @Description 表达式接口
 */
public interface IExpression {
    //执行表达式
    public Object invoke(Delegate del);

    //展开 string name 的函数
    public IExpression partialCall(Delegate del, List<String> names);
}
