/*
 * Keeps the attachments of an outgoing message across activity recreation. onSaveInstanceState
 * writes a non-empty list as JSON under one key. onCreate, after the superclass setup, parses that
 * JSON back into attachments.
 */
package com.obteria.macyandlarry.activity.base;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.util.BeanUtils;
import com.valrivel.common.utils.GsonUtil;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息发送的基类，保存并恢复附件
 *
 */
public class BaseMsgActivity extends BaseActivity {

    /**
     * 发送消息时的附件
     */
    protected List<AttachDescription> attachments = new ArrayList<AttachDescription>();
    /**
     * 当用户拍照或其它操作将应用程序中断并关闭的情况下，将attack临时状态进行保存，以便当重新进入应用程序时恢复
     */
    private static final String RESTORE_ATTACH_KEY = "restore_attach";


    /**
     * 从Bundle中恢复所有attachments，
     * 作为activity\fragment被系统关闭后恢复操作
     *
     * @param savedInstanceState
     *            保存的状态
     */
    private void restoreAttachments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString(RESTORE_ATTACH_KEY);
            if (!TextUtils.isEmpty(json)) {
                LogUtil.d("发现有未保存的附件：" + json);
                try {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds AttachDescription objects rather than generic maps.
                    TypeToken<List<AttachDescription>> oldtypeToken = new TypeToken<List<AttachDescription>>() {
                    };
                    // If parsing throws, the exception is swallowed and the list built at
                    // construction is kept.
                    attachments = new Gson().fromJson(json, oldtypeToken.getType());
                } catch (Exception e) {

                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreAttachments(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d("onSaveInstanceState");
        // An empty or null list writes nothing, so a later restore finds no JSON and keeps a fresh
        // empty list.
        if (BeanUtils.noEmptyList(attachments)) {
            outState.putString(RESTORE_ATTACH_KEY, GsonUtil.toJson(attachments));
        }
    }


}
