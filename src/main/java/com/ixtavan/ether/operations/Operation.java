package com.ixtavan.ether.operations;

/**
 * 刷新操作抽象接口
 * 
 */
public interface Operation<T> {
    /**
     * 刷新操作定义
     * 
     * @return 刷新结果
     * @throws Throwable
     */
    T operate() throws Throwable;
    /**
     * <p>Description: [从指定的nodePath操作数据]</p>
     * @return T
     * @throws Throwable
     */
    T operateNodePath() throws Throwable;
}
