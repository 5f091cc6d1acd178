/*
 * Lets the user edit a homework name received in the "homework_name" extra and returns the edited
 * name under the same extra key. onCreate reads the incoming name before setupViews puts it in the
 * text field. The save button in the title bar checks the input and, when it passes, sets
 * RESULT_OK and closes the screen.
 */
package com.obteria.macyandlarry.activity.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseMsgActivity;
import com.obteria.macyandlarry.util.StringUtil;

/**
 * Screen for user to type a custom name
 *
 */

public class HWRenameActivity extends BaseMsgActivity implements View.OnClickListener {

    private EditText nameEdit;
    private String originalName;

    private void setupViews() {
        super.initTitleBar();
        Button btn_right = (Button) findViewById(R.id.btn_right);
        btn_right.setText(R.string.save);
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.homework_name_et);
        nameEdit.setText(originalName);
        // Setting the selection at originalName.length() puts the cursor after the last character,
        // so typing adds to the end of the existing name.
        nameEdit.setSelection(originalName.length());    //move cursor to the end.
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_right) {
            String name = nameEdit.getText().toString();
            // Empty input and input longer than 20 characters only show a tip and keep the screen
            // open. A name of exactly 20 characters is accepted.
            if (StringUtil.isEmpty(name)) {
                showTip(R.string.hw_rename_empty_tip);
            } else if (name.length() > 20) {
                showTip(R.string.hw_rename_too_long_tip);
            } else {
                Intent result = new Intent();
                result.putExtra("homework_name", nameEdit.getText().toString());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_hw_rename);
        // This has to run before setupViews, which reads originalName.
        originalName = getIntent().getStringExtra("homework_name");
        setupViews();
    }

}
