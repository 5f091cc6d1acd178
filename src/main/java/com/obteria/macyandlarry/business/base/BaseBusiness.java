package com.obteria.macyandlarry.business.base;

import com.android.volley.VolleyError;

/**
 * 业务层基类：持有数据源与界面
 */
public class BaseBusiness {
    protected Object source;
    protected Object view;

    public BaseBusiness(Object source, Object view) {
        this.source = source;
        this.view = view;
    }

    /**
     * 界面以 VolleyError 显示错误，其他异常包装后交出
     */
    protected VolleyError getErrorMessage(Throwable e) {
        if (e instanceof VolleyError) {
            return (VolleyError) e;
        }
        return new VolleyError(e);
    }
}
