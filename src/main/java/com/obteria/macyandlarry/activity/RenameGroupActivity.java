/*
 * Lets the user rename a group. It shows the current name in a field capped at 20 characters and,
 * on save, sends the trimmed name to the server through GroupApi. On success it stores the new
 * name in the local group table and finishes, returning an intent that carries groupId and
 * new_name. Views are set up only if the launching intent has extras, which supply group_id and
 * group_name.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.group.GroupApi;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.CodeMessage;

public class RenameGroupActivity extends BaseActivity {
    private String groupId;
    private String groupName;
    private EditText nameEdit;

    /**
     * Shows a progress dialog that stays until the response arrives. Failures go to the base
     * class's error listener.
     */
    private void submitNewName(final String newName) {
        showProgressDialog(R.string.waiting);
        Response.ErrorListener errorListener = getErrorListener();
        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage response) {
                try {
                    dismissProgressDialog();
                    showToast(response.getMessage());
                    Intent intent = new Intent(RenameGroupActivity.this, GroupProfileChatInfoActivity.class);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("new_name", newName);
                    // The local name is updated only after the server accepts the rename, and
                    // before the activity finishes.
                    GroupDao dao = new GroupDao();
                    dao.updateGroupName(getContext(), groupId, newName);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } catch (Exception e) {
                    dismissProgressDialog();
                }

            }
        };
        GroupApi.renameGroup(getContext(), groupId, newName, listener, errorListener);
    }

    private void initViews() {
        ImageButton left = (ImageButton) findViewById(R.id.image_btn_left);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText("修改组名称");
        nameEdit = (EditText) findViewById(R.id.name_edit_text);
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        nameEdit.setText(groupName);
        try {
            // Selects the whole name so typing replaces it. If group_name was absent, groupName is
            // null and length() throws, which the catch absorbs.
            if (groupName.length() > 0) {
                nameEdit.setSelection(0, groupName.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is flagged and nothing is sent.
                if (TextUtils.isEmpty(nameEdit.getText())) {
                    nameEdit.setError("名字不能为空");
                    return;
                }
                String newName = nameEdit.getText().toString().trim();
                submitNewName(newName);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rename_group);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        if (getIntent().getExtras() != null) {
            groupId = getIntent().getExtras().getString("group_id");
            groupName = getIntent().getExtras().getString("group_name");
            initViews();
        }
    }
}
