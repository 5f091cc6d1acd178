/*
 * Searches the contact tree as the user types and lists the matches, optionally limited by a
 * "type" extra from the starting intent. Each text change queries FriendsRepository and installs a
 * fresh FriendsTreeAdapter, while empty text or the clear button calls hideKeyboard, which
 * installs an empty adapter. tipView shows the no-result message and is hidden when the box is
 * cleared or results appear.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.FriendsTreeAdapter;
import com.obteria.macyandlarry.database.FriendsRepository;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.util.PinnedSectionListView;

import java.util.List;

/**
 * 
 * 通信录搜索界面
 *
 */
public class FriendsSearchActivity extends FriendsAbstractActivity implements View.OnClickListener {

    protected PinnedSectionListView listView;

    protected FriendsTreeAdapter adapter;
    protected FriendsTreeAdapter searchAdapter;
    /**
     * Stays null when the intent carries no "type" extra, and is passed to search either way.
     */
    private String searchType;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friends_search);
        super.setupBackButton(this);

        // Runs before tipView is looked up; this works because the listeners read tipView only on
        // later text changes or clicks.
        this.bindSearchBox();

        listView = (PinnedSectionListView) getListView();
        tipView = (TextView) findViewById(R.id.tip);

        TextView titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleView.setText(getResources().getString(R.string.friendsearchtip));

        if (getIntent().getExtras() != null && getIntent().getExtras().getString("type") != null) {
            searchType = getIntent().getExtras().getString("type");
        }
        // Installs an empty adapter so the list is blank until the first query.
        this.hideKeyboard();
    }

    private TextView tipView;

    private void bindSearchBox() {
        final EditText editText = (EditText) findViewById(R.id.editTextSearch);
        editText.setFocusable(true);
        // Captured once so onTextChanged can put it back whenever the box becomes empty.
        final String hint = editText.getHint().toString();
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                // Each non-empty text builds a new adapter, so results from the previous query are
                // never mixed in.
                if (s.toString().length() > 0) {
                    searchAdapter = new FriendsTreeAdapter(FriendsSearchActivity.this);
                    List<Node> searchNodes = FriendsRepository.getInstance().search(FriendsSearchActivity.this, editText.getText().toString(), searchType).getChildren();
                    if (searchNodes.size() > 0) {
                        tipView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        searchAdapter.setNodes(searchNodes);
                        setListAdapter(searchAdapter);
                    } else {
                        // The empty adapter is still installed here so the previous query's
                        // results disappear behind the no-result tip.
                        setListAdapter(searchAdapter);
                        tipView.setVisibility(View.VISIBLE);
                        tipView.setText(R.string.friendsearchnoresulttip);
                    }
                } else {
                    // Empty text hides the tip and swaps in an empty adapter, clearing the list.
                    tipView.setVisibility(View.GONE);
                    hideKeyboard();
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    editText.setHint(hint);
                }
            }
        });

        ImageButton boxClearButton = (ImageButton) findViewById(R.id.btnClrSearch);
        boxClearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                tipView.setVisibility(View.GONE);
                // setText("") itself triggers afterTextChanged with empty text, which already
                // hides the tip and resets the adapter; the next call repeats that reset.
                editText.setText("");
                hideKeyboard();
            }
        });
    }

    /**
     * Replaces the list adapter with an empty FriendsTreeAdapter, which clears any search results.
     */
    @SuppressLint("NewApi") protected void hideKeyboard() {
        adapter = new FriendsTreeAdapter(this);
        setListAdapter(adapter);
    }

    @Override public void onClick(View v) {
    }
}
