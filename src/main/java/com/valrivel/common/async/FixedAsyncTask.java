package com.valrivel.common.async;

import android.os.AsyncTask;

/**
 * 应用内异步任务的统一基类
 */
public abstract class FixedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
