/*
 * Stores a parsed result locally, signalling storage failure by throwing DBError.
 */
package com.valrivel.common.http.listener;

import android.content.Context;

import com.valrivel.common.exception.DBError;

/**
 * 在回调监听之前（请求线程上）把解析结果保存到本地
 */
public interface LocalProcessor<T> {

    void save2Local(Context context, T result) throws DBError;
}
