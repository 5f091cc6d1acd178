/*
 * Shows and edits two mute (class-mode) time slots, slot 0 and slot 1, for one card holder; each
 * slot is kept as a local MuteModeTable row and mirrored on the server. On every resume the rules
 * are fetched through LbsApiClient and the card type is worked out from the returned card version.
 * The rules are then written to the local database, and refreshTimerViews redraws both slots from
 * that database. Toggling a slot's switch either opens MuteModeSetActivity, when the slot has no
 * local row, or posts both slots as a JSON array and reloads once the server accepts it. The
 * suppressSwitchCallbacks flag is shared by all these paths, so the setChecked calls made while
 * redrawing do not start a save.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.Init;
import com.valrivel.common.utils.DialogUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.lbs.datafactory.bean.MuteRulesBean;
import com.valrivel.lbs.datafactory.bean.MuteRulesListBean;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.MuteModeTable;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.ui.card.DefaultRuleBuilder;

import java.util.List;
import java.util.Map;

/**
 * 设置静音模式，可以看作是上课模式 sets the mute mode, it can be regarded as the class mode
 *
 */
public class MuteModeActivity extends BaseActivity
{

    /**
     * The card holder whose rules are shown. It is passed into every local query and to
     * MuteModeSetActivity, and updateCardType rewrites its card type in place. It arrives as the
     * "student" extra and is saved and restored under "stusave".
     */
    private PingAnTongUserTable student;

    private final static String TAG = "MuteModeActivity";

    /**
     * Slot index of the first rule. It is the timerId of its local row and the "timer" extra, and
     * it matches position 0 of the server list in storeRules.
     */
    private static int timer1Index = 0;

    /**
     * Slot index of the second rule, matching position 1 of the server rule list in storeRules.
     */
    private static int timer2Index = 1;

    TextView hintText1;

    TextView hintText2;

    /**
     * Gate for switchListener: while it is true, checked-state changes are ignored. It starts true
     * and is set true on resume and on each accepted user toggle. Only refreshTimerViews sets it
     * back to false, after it has set both switches from the database.
     */
    private boolean suppressSwitchCallbacks = true;

    /**
     * Reads the card holder from the "student" extra and picks the title and hint texts by card
     * type: type 0 gets the school-mode texts and any other type gets the repeat-days texts.
     * updateCardType may swap the hints again after the first server reply. student is only set
     * here when the extra is present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_miandarao);

        Intent intent = getIntent();
        if (intent.hasExtra("student"))
        {
            student = (PingAnTongUserTable) intent.getSerializableExtra("student");
            String stuname = student.getCardname();
            if (student.getCardtype() == 0)
            {
                ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getString(R.string.school_mode_set_title) + "(" + stuname + ")");
                ((TextView) findViewById(R.id.hinttext1)).setText(getString(R.string.school_mode_tip));
                ((TextView) findViewById(R.id.hinttext2)).setText(getString(R.string.school_mode_tip));
            }
            else
            {
                ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getString(R.string.miandarao_set) + "(" + stuname + ")");
                ((TextView) findViewById(R.id.hinttext1)).setText(getString(R.string.miandaraochongfu_tip));
                ((TextView) findViewById(R.id.hinttext2)).setText(getString(R.string.miandaraochongfu_tip));
            }
        }

        super.initBaseViews();
    }

    /**
     * Restores the card holder stored by onSaveInstanceState. This runs after onCreate and before
     * onResume, so loadRulesFromServer sees the restored object and its card type.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Blocks switch callbacks before reloading, so anything the reload or redraw does to the
        // switches is not sent back to the server. Every return to this screen, including from
        // MuteModeSetActivity, fetches the rules again.
        suppressSwitchCallbacks = true;
        loadRulesFromServer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Keeps the card holder across recreation, including any card type that updateCardType has
        // already changed.
        outState.putSerializable("stusave", student);
    }

    /**
     * Reacts to a user toggle of either slot switch. It does nothing while suppressSwitchCallbacks
     * is true. Otherwise it sets the flag again, so a second toggle cannot start another save
     * while this one is pending.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (suppressSwitchCallbacks)
            {
                return;
            }

            switch (buttonView.getId())
            {
                case R.id.btn_switch1: {
                    // Blocks further toggles until refreshTimerViews runs again, after the reload
                    // that follows a successful save or once the save fails.
                    suppressSwitchCallbacks = true;
                    // Looks up slot 0 in the local database, which storeRules and
                    // MuteModeSetActivity fill. Without a row there are no times to send, so the
                    // settings screen opens instead. The switch keeps its new state and the flag
                    // stays set until onResume reloads and redraws.
                    MuteModeTable table = DatabaseHelper.getInstance(MuteModeActivity.this).queryMuteMode(student,
                            timer1Index);
                    // 如果没设置，这启动设置页面 start settings page if the rule wasn't set
                    if (table == null)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("student", student);
                        intent.putExtra("timer", 0);
                        intent.setClass(MuteModeActivity.this, MuteModeSetActivity.class);
                        startActivity(intent);
                        return;
                    }
                    break;
                }
                case R.id.btn_switch2: {
                    // Same gate as for the first switch, here for slot 1 with timer2Index.
                    suppressSwitchCallbacks = true;
                    MuteModeTable table = DatabaseHelper.getInstance(MuteModeActivity.this).queryMuteMode(student,
                            timer2Index);
                    // 如果没设置，这启动设置页面 start settings page if the rule wasn't set
                    if (table == null)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("student", student);
                        intent.putExtra("timer", 1);
                        intent.setClass(MuteModeActivity.this, MuteModeSetActivity.class);
                        startActivity(intent);
                        return;
                    }
                    break;
                }
                // Any other view id is ignored without saving.
                default:
                    return;
            }
            // Only reached when the toggled slot already has a local row, so buildSettingsJson can
            // use its stored times and rule.
            saveToServer(buttonView, isChecked);
        }
    };

    /**
     * Opens MuteModeSetActivity for the tapped slot row and passes the card holder and the slot
     * index as "timer". When the card type is -1, taps are refused with a toast.
     */
    private View.OnClickListener timerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // A null student makes getCardtype throw here; the outer catch prints the
                // exception and the tap does nothing.
                if (student.getCardtype() == -1)
                {
                    Toast.makeText(MuteModeActivity.this, R.string.miandarao_xueshengzhengweilianjie_tip, Toast.LENGTH_LONG).show();
                    return;
                }

                int id = v.getId();
                if (id == R.id.m_timer1)
                {
                    // 静音开始结束定时器 start /end timerClickhandler
                    try
                    {
                        Intent it = new Intent();
                        it.putExtra("student", student);
                        // Inside this branch id is always m_timer1, so the expression yields
                        // timer1Index (0); the m_timer2 branch likewise always yields timer2Index
                        // (1).
                        it.putExtra("timer", id == R.id.m_timer1 ? timer1Index : timer2Index);
                        it.setClass(MuteModeActivity.this, MuteModeSetActivity.class);

                        startActivity(it);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if (id == R.id.m_timer2)
                {
                    // 静音开始结束定时器 start /end timerClickhandler
                    try
                    {
                        Intent it = new Intent();
                        it.putExtra("student", student);
                        it.putExtra("timer", id == R.id.m_timer1 ? timer1Index : timer2Index);
                        it.setClass(MuteModeActivity.this, MuteModeSetActivity.class);

                        startActivity(it);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches both rules for the card. On success it updates the card type, writes the rules to
     * the database and redraws. On error only a toast is shown and refreshTimerViews does not run,
     * so the switches stay as they were and suppressSwitchCallbacks stays true until the next
     * resume.
     */
    private void loadRulesFromServer()
    {
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(MuteModeActivity.this, HttpErrorHelper.getErrorMessage(MuteModeActivity.this, error), Toast.LENGTH_LONG).show();
            }
        };

        Response.Listener<MuteRulesListBean> listener = new Response.Listener<MuteRulesListBean>()
        {
            @Override
            public void onResponse(MuteRulesListBean serverObj)
            {
                String card_version = serverObj.getCard_version();
                // updateCardType runs before refreshTimerViews, so the redraw and the next save
                // use the type derived from this reply.
                updateCardType(card_version);

                // With a count of zero nothing is written, and the redraw shows whatever the local
                // database already holds.
                if (serverObj.getCount() > 0)
                {
                    List<MuteRulesBean> muteRuleList = serverObj.getData();
                    storeRules(muteRuleList);
                }

                refreshTimerViews();
            }
        };

        // The API client is a shared singleton that carries the card id, so the id is set before
        // each request.
        LbsApiClient.getInstance().setCardId(student.getCardid());

        // The endpoint depends on the card type: 0 and 2 use the silent-rules call and 1 uses the
        // mute-rules call. Any other value, such as -1, sends no request, so no listener fires and
        // the screen is not redrawn.
        if (student.getCardtype() == 0
                || student.getCardtype() == 2)
        {
            LbsApiClient.getInstance().getSilentRules(MuteModeActivity.this, null, listener, errorListener);
        }
        else
        {
            if (student.getCardtype() == 1)
            LbsApiClient.getInstance().getMuteRules(MuteModeActivity.this, null, listener, errorListener);
        }
    }

    /**
     * refresh the main view data: time ranges and repeated day
     *
     */
    private void refreshTimerViews()
    {
        // Draws slot 0 from the local row rather than from the server reply, so it shows whatever
        // storeRules or MuteModeSetActivity last wrote.
        MuteModeTable table = DatabaseHelper.getInstance(this).queryMuteMode(student, timer1Index);

        if (table != null)
        {
            TextView textView = (TextView) findViewById(R.id.shijianduaninfo);
            String starttime = table.getBegintime();
            String endtime = table.getEndtime();
            // miandarao_duration is a format string filled with the begin and end times.
            // buildSettingsJson later reads this text back and splits it on "-".
            textView.setText(String.format(getResources().getString(R.string.miandarao_duration), starttime, endtime));

            textView = (TextView) findViewById(R.id.chongfuinfo);
            // The repeat line depends on the card type: type 1 lists weekdays through
            // getWeekdayNames, type 0 shows on or off through isRuleEnabled, and type 2 lists days
            // through getRepeatDayNames. For type -1 the line keeps its previous text.
            if (student.getCardtype() == 1)
            {
                String chongfu = getWeekdayNames(table.getRule());
                textView.setText(chongfu);
            }
            else if (student.getCardtype() == 0)
            {
                boolean isEnable = isRuleEnabled(table.getRule());
                textView.setText(isEnable ? R.string.school_mode_on : R.string.school_mode_off);
            }else if(student.getCardtype() == 2)
            {
                String chongfu = getRepeatDayNames(table.getRule());
                textView.setText(chongfu);
            }

            // All three branches do the same thing: they attach switchListener and check the
            // switch when the rule's first char is '1'. The listener is attached before
            // setChecked, and that call does not start a save only because suppressSwitchCallbacks
            // is still true here.
            if(student.getCardtype() == 0)
            {
                Switch swb = (Switch) findViewById(R.id.btn_switch1);
                swb.setOnCheckedChangeListener(switchListener);

                if(!isRuleActive(table.getRule()))
                {
                    setSwitch1Checked(false);
                }
                else
                {
                    setSwitch1Checked(true);
                }
            }
            else if(student.getCardtype() == 2)
            {
                Switch swb = (Switch) findViewById(R.id.btn_switch1);
                swb.setOnCheckedChangeListener(switchListener);
                if(!isRuleActive(table.getRule()))
                {
                    setSwitch1Checked(false);
                }
                else
                {
                    setSwitch1Checked(true);
                }
            }
            else
            {
                Switch swb = (Switch) findViewById(R.id.btn_switch1);
                swb.setOnCheckedChangeListener(switchListener);
                if(!isRuleActive(table.getRule()))
                {
                    setSwitch1Checked(false);
                }
                else
                {
                    setSwitch1Checked(true);
                }

            }
        }
        else
        {
            // With no local row the switch is shown off but stays clickable, so toggling it leads
            // to MuteModeSetActivity.
            setSwitch1Checked(false);
            Switch swb = (Switch) findViewById(R.id.btn_switch1);
            swb.setOnCheckedChangeListener(switchListener);
        }
        findViewById(R.id.m_timer1).setOnClickListener(timerClickListener);

        // Slot 1 is drawn the same way, from its own row and its own views.
        MuteModeTable table2 = DatabaseHelper.getInstance(this).queryMuteMode(student, timer2Index);
        if (table2 != null)
        {
            TextView textView = (TextView) findViewById(R.id.shijianduaninfo2);
            String starttime = table2.getBegintime();
            String endtime = table2.getEndtime();
            textView.setText(String.format(getResources().getString(R.string.miandarao_duration), starttime, endtime));

            textView = (TextView) findViewById(R.id.chongfuinfo2);
            if (student.getCardtype() == 1)
            {
                String chongfu = getWeekdayNames(table2.getRule());
                textView.setText(chongfu);
            }
            else if (student.getCardtype() == 0)
            {
                boolean isEnable = isRuleEnabled(table2.getRule());
                textView.setText(isEnable ? R.string.school_mode_on : R.string.school_mode_off);
            }
            else if (student.getCardtype() == 2)
            {
                String chongfu = getRepeatDayNames(table2.getRule());
                textView.setText(chongfu);
            }

            if(student.getCardtype() == 0)
            {
                Switch swb = (Switch) findViewById(R.id.btn_switch2);
                swb.setOnCheckedChangeListener(switchListener);

                if(!isRuleActive(table2.getRule()))
                {
                    setSwitch2Checked(false);
                }
                else
                {
                    setSwitch2Checked(true);
                }
            }
            else if(student.getCardtype() == 2)
            {
                Switch swb = (Switch) findViewById(R.id.btn_switch2);
                swb.setOnCheckedChangeListener(switchListener);
                if(!isRuleActive(table2.getRule()))
                {
                    setSwitch2Checked(false);
                }
                else
                {
                    setSwitch2Checked(true);
                }
            }
            else
            {
                Switch swb = (Switch) findViewById(R.id.btn_switch2);
                swb.setOnCheckedChangeListener(switchListener);
                if(!isRuleActive(table2.getRule()))
                {
                    setSwitch2Checked(false);
                }
                else
                {
                    setSwitch2Checked(true);
                }
            }
        }
        else
        {
            setSwitch2Checked(false);
            Switch swb = (Switch) findViewById(R.id.btn_switch2);
            swb.setOnCheckedChangeListener(switchListener);
        }
        findViewById(R.id.m_timer2).setOnClickListener(timerClickListener);

        // The flag is cleared only after both switches have their final state; clearing it earlier
        // would let the setChecked calls above post a save.
        suppressSwitchCallbacks = false;
    }

    /**
     * Merges the server list into the local rows. With two rules, each position i is upserted into
     * slot i with the server times and rule. With one rule only slot 0 is touched, and with any
     * other length nothing is written. For the enabled flag, card type 1 takes it from
     * isRuleEnabled, type 0 sets it true, and type 2 does not set it.
     */
    private void storeRules(List<MuteRulesBean> muteRuleList)
    {
        if (muteRuleList.size() == 2)
        {
            for (int i = 0; i < muteRuleList.size(); i++)
            {
                MuteModeTable table = DatabaseHelper.getInstance(this).queryMuteMode(student, i);

                MuteRulesBean silentRule = muteRuleList.get(i);

                if (table == null)
                {
                    table = new MuteModeTable();
                }

                table.setBegintime(silentRule.getStartTime());
                table.setEndtime(silentRule.getEndTime());
                table.setRule(silentRule.getRule());
                table.setCardid(student.getCardid());
                table.setUserid(student.getUserId());
                table.setTimerId(i);

                if (student.getCardtype() == 1)
                {
                    table.setEnabled(isRuleEnabled(table.getRule()));
                }
                else if (student.getCardtype() == 0)
                {
                    table.setEnabled(true);
                }

                DatabaseHelper.getInstance(this).insertOrUpdate(MuteModeTable.class, table);
            }
        }
        else if (muteRuleList.size() == 1)
        {
            MuteRulesBean silentRule = muteRuleList.get(0);
            // With a one-element list this loop runs once, for slot 0.
            for (int i = 0; i < muteRuleList.size(); i++)
            {
                MuteModeTable table = DatabaseHelper.getInstance(this).queryMuteMode(student, i);
                // A missing slot 0 row is created from the server rule, and the method returns
                // after inserting it.
                if (table == null)
                {
                    MuteModeTable muteModeTable = new MuteModeTable();
                    muteModeTable.setBegintime(silentRule.getStartTime());
                    muteModeTable.setEndtime(silentRule.getEndTime());
                    muteModeTable.setRule(silentRule.getRule());
                    muteModeTable.setCardid(student.getCardid());
                    muteModeTable.setUserid(student.getUserId());
                    muteModeTable.setTimerId(i);

                    if (student.getCardtype() == 1)
                    {
                        muteModeTable.setEnabled(isRuleEnabled(muteModeTable.getRule()));
                    }
                    else if (student.getCardtype() == 0)
                    {
                        muteModeTable.setEnabled(true);
                    }

                    DatabaseHelper.getInstance(this).insertOrUpdate(MuteModeTable.class, muteModeTable);

                    return;
                }

                // An existing slot 0 row is overwritten only while its enabled flag is true; a
                // disabled row keeps its local times and rule.
                boolean isEnabled = table.isEnabled();
                if (isEnabled)
                {
                    table.setBegintime(silentRule.getStartTime());
                    table.setEndtime(silentRule.getEndTime());
                    table.setRule(silentRule.getRule());
                    table.setCardid(student.getCardid());
                    table.setUserid(student.getUserId());
                    table.setTimerId(i);
                    DatabaseHelper.getInstance(this).insertOrUpdate(MuteModeTable.class, table);
                }
            }
        }
    }

    /**
     * Reads a type 1 rule in which indexes 6 down to 1 stand for Monday to Saturday and index 7
     * for Sunday; index 0 is not read. Example: "01000011" has '1' at indexes 1, 6 and 7, giving
     * Monday,Saturday,Sunday in that order. The names are joined by commas and the last comma is
     * cut.
     */
    private String getWeekdayNames(String rule)
    {
        String result = "";
        try
        {
            if (rule.charAt(6) == '1')
            {
                result += getString(R.string.monday) + ",";
            }
            if (rule.charAt(5) == '1')
            {
                result += getString(R.string.tuesday) + ",";
            }
            if (rule.charAt(4) == '1')
            {
                result += getString(R.string.wensday) + ",";
            }
            if (rule.charAt(3) == '1')
            {
                result += getString(R.string.thursday) + ",";
            }
            if (rule.charAt(2) == '1')
            {
                result += getString(R.string.friday) + ",";
            }
            if (rule.charAt(1) == '1')
            {
                result += getString(R.string.saturday) + ",";
            }
            if (rule.charAt(7) == '1')
            {
                result += getString(R.string.sunday) + ",";
            }

            if (result.endsWith(","))
            {
                result = result.substring(0, result.lastIndexOf(","));
            }
        }
        catch (Exception ex)
        {
            // A rule shorter than 8 chars throws at the first missing index. The exception is
            // printed and the text gathered up to that point is returned; if the throw comes
            // before the trim, that text keeps its trailing comma.
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Reads a type 2 rule in which indexes 1 to 7 stand for Monday to Sunday in order. Index 0,
     * which isRuleActive reads as the on flag, is skipped, and chars past index 7 are ignored.
     * Example: "10100001" gives Tuesday,Sunday. There is no catch here, so a null rule throws.
     */
    private String getRepeatDayNames(String rule)
    {
        String result = "";

        for(int i = 0; i < rule.length(); i++)
        {
            char ch = rule.charAt(i);

            if(ch == '1' && i == 1)
            {
                result += getString(R.string.monday) + ",";
            }

            if(ch == '1' && i == 2)
            {
                result += getString(R.string.tuesday) + ",";
            }

            if(ch == '1' && i == 3)
            {
                result += getString(R.string.wensday) + ",";
            }

            if(ch == '1' && i == 4)
            {
                result += getString(R.string.thursday) + ",";
            }

            if(ch == '1' && i == 5)
            {
                result += getString(R.string.friday) + ",";
            }

            if(ch == '1' && i == 6)
            {
                result += getString(R.string.saturday) + ",";
            }

            if(ch == '1' && i == 7)
            {
                result += getString(R.string.sunday) + ",";
            }
        }

        if (result.endsWith(","))
        {
            result = result.substring(0, result.lastIndexOf(","));
        }

        return result;
    }

    /**
     * Returns whether char 1 is '1', or char 0 for a one-char rule. Example: "01111100" gives true
     * and "10111110" gives false. An empty rule throws StringIndexOutOfBoundsException, which is
     * not caught here.
     */
    private boolean isRuleEnabled(String rule)
    {
        if(rule.length() > 1)
        {
            return rule.charAt(1) == '1';
        }
        else
        {
            return rule.charAt(0) == '1';
        }
    }

    /**
     * True only when the first char is '1', as buildSettingsJson writes it for a switched-on slot.
     * A null or empty rule, or any exception, gives false.
     */
    private boolean isRuleActive(String rule)
    {
        try
        {
            if(StringUtil.getNotNullStr(rule).length() > 0)
            {
                String activeNum = rule.substring(0, 1);
                if(activeNum.equals("1"))
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the second switch's state and leaves it enabled and clickable. setChecked fires
     * switchListener, so callers rely on suppressSwitchCallbacks being true.
     */
    private void setSwitch2Checked(boolean isChecked)
    {
        ((Switch) findViewById(R.id.btn_switch2)).setEnabled(true);
        ((Switch) findViewById(R.id.btn_switch2)).setChecked(isChecked);
        ((Switch) findViewById(R.id.btn_switch2)).setClickable(true);
    }

    /**
     * Same as setSwitch2Checked, for the first switch.
     */
    private void setSwitch1Checked(boolean isChecked)
    {
        ((Switch) findViewById(R.id.btn_switch1)).setEnabled(true);
        ((Switch) findViewById(R.id.btn_switch1)).setChecked(isChecked);
        ((Switch) findViewById(R.id.btn_switch1)).setClickable(true);
    }

    /**
     * Posts both slots' rules as JSON under "data" and shows a progress dialog until the reply
     * arrives. On success it reloads from the server, which redraws and re-enables the switches. A
     * failed result or a network error redraws from the local database, which puts the toggled
     * switch back to its stored state.
     */
    private void saveToServer(final CompoundButton buttonView, boolean isChecked)
    {
        // Card type -1 stops here with a toast; suppressSwitchCallbacks, set by the caller, stays
        // set until the next redraw.
        if (student.getCardtype() == -1)
        {
            Toast.makeText(this, R.string.miandarao_xueshengzhengweilianjie_tip, Toast.LENGTH_LONG).show();
            return;
        }

        DialogUtil.getInstance().showProgressDialog(MuteModeActivity.this, getString(R.string.set_loading_tip), false);
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                DialogUtil.getInstance().dismissProgressDialog();
                Toast.makeText(MuteModeActivity.this, HttpErrorHelper.getErrorMessage(MuteModeActivity.this, error), Toast.LENGTH_LONG).show();
                refreshTimerViews();
            }
        };

        // Raw listener: Volley calls onResponse with an Object, which is cast to ResultBean and
        // handed to handleResult.
        @SuppressWarnings({"unchecked", "rawtypes"}) Response.Listener<ResultBean> listener = new Response.Listener()
        {
            public void handleResult(ResultBean serverObj)
            {
                DialogUtil.getInstance().dismissProgressDialog();
                if (serverObj.isSucceed())
                {
                    loadRulesFromServer();
                }
                else
                {
                    Toast.makeText(MuteModeActivity.this, getString(R.string.set_failure_tip), Toast.LENGTH_SHORT)
                            .show();
                    refreshTimerViews();
                }
            }

            @Override
            public void onResponse(Object response)
            {
                handleResult((ResultBean) response);
            }
        };

        String jsonMuteRules = buildSettingsJson(buttonView.getId(), isChecked);
        Map<String, String> params = new ArrayMap<>();
        params.put("data", jsonMuteRules);
        Log.d(TAG, "saveToServer: " + jsonMuteRules);

        LbsApiClient.getInstance().setCardId(student.getCardid());
        // Each card type submits to the counterpart of the endpoint loadRulesFromServer reads
        // from.
        if (student.getCardtype() == 1)
        {
            LbsApiClient.getInstance().submitMuteRules(MuteModeActivity.this, params, listener, errorListener);
            if(Init.isDebug) System.out.println("============dulian");
        }
        else if (student.getCardtype() == 0
                || student.getCardtype() == 2)
        {
            LbsApiClient.getInstance().submitSilentRules(MuteModeActivity.this, params, listener, errorListener);
            if(Init.isDebug) System.out.println("===========beidou");
        }
    }

    /**
     * builds the JSON array of both timer rules; the first char of a rule marks whether it is switched on
     *
     */
    private String buildSettingsJson(int ctrlId, boolean isChecked)
    {
        // For either switch id it emits slot 0, then slot 1. If the toggled slot is switched on
        // and has a local row, it gets the stored times and a rule whose first char is forced to
        // '1'. Otherwise it gets the times shown on screen and a rule whose first char is forced
        // to '0', or DefaultRuleBuilder's default rule when no row exists. The other slot is sent
        // as stored, or with 00:00 times and the default rule. An unknown ctrlId yields "[]".
        JsonArray jsonarrays = new JsonArray();
        JsonObject muteRule1 = null;
        JsonObject muteRule2 = null;

        MuteModeTable table1 = DatabaseHelper.getInstance(this).queryMuteMode(student, timer1Index);
        MuteModeTable table2 = DatabaseHelper.getInstance(this).queryMuteMode(student, timer2Index);

        Log.d(TAG, "buildParas: " + isChecked);
        switch (ctrlId)
        {
            case R.id.btn_switch1:
            {
                if (table1 != null && isChecked)
                {
                    muteRule1 = new JsonObject();
                    muteRule1.addProperty("startTime", table1.getBegintime());
                    muteRule1.addProperty("endTime", table1.getEndtime());
                    // Example: a stored rule "00111110" becomes "10111110", and that string is
                    // passed to DefaultRuleBuilder.buildRule together with the student.
                    String rule = "1" + table1.getRule().substring(1);
                    DefaultRuleBuilder ruleBuilder = new DefaultRuleBuilder();
                    muteRule1.addProperty("rule", ruleBuilder.buildRule(student, rule));
                }
                else
                {
                    muteRule1 = new JsonObject();
                    String shijianduan = ((TextView) findViewById(R.id.shijianduaninfo)).getText().toString();
                    // Example: a shown text of "08:00 - 11:30" splits into "08:00 " and " 11:30",
                    // which are trimmed to startTime "08:00" and endTime "11:30". Text with no "-"
                    // is replaced by "00:00-00:00" first.
                    if (shijianduan.indexOf("-") == -1)
                    {
                        shijianduan = "00:00-00:00";
                    }
                    String[] parts = shijianduan.split("-");

                    // split drops trailing empty strings, so "08:00-" gives one part and "-" gives
                    // none; each missing end falls back to "00:00".
                    if(parts.length > 0)
                    {
                        muteRule1.addProperty("startTime", parts[0].trim());
                    }
                    else
                    {
                        muteRule1.addProperty("startTime", "00:00");
                    }

                    if(parts.length > 1)
                    {
                        muteRule1.addProperty("endTime", parts[1].trim());
                    }
                    else
                    {
                        muteRule1.addProperty("endTime", "00:00");
                    }

                    if (table1 == null)
                    {
                        muteRule1.addProperty("rule", new DefaultRuleBuilder().build(student));
                    }
                    else
                    {
                        // Switching off keeps the rest of the rule and only clears the first char;
                        // for example, "10111110" becomes "00111110".
                        String rule = "0" + table1.getRule().substring(1);
                        DefaultRuleBuilder ruleBuilder = new DefaultRuleBuilder();
                        muteRule1.addProperty("rule", ruleBuilder.buildRule(student, rule));
                    }
                }

                // Slot 1 is sent with its stored rule unchanged, so the server always receives
                // both slots even though only one was toggled.
                if (table2 != null)
                {
                    muteRule2 = new JsonObject();
                    muteRule2.addProperty("startTime", table2.getBegintime());
                    muteRule2.addProperty("endTime", table2.getEndtime());
                    muteRule2.addProperty("rule", new DefaultRuleBuilder().buildRule(student, table2.getRule()));
                }
                else
                {
                    muteRule2 = new JsonObject();
                    muteRule2.addProperty("startTime", "00:00");
                    muteRule2.addProperty("endTime", "00:00");
                    muteRule2.addProperty("rule", new DefaultRuleBuilder().build(student));
                }
                break;
            }
            case R.id.btn_switch2:
            {
                // The same choice as for switch 1, applied to slot 1 with its own row and its own
                // shown duration text.
                if (table2 != null && isChecked)
                {
                    muteRule2 = new JsonObject();
                    muteRule2.addProperty("startTime", table2.getBegintime());
                    muteRule2.addProperty("endTime", table2.getEndtime());
                    String rule = "1" + table2.getRule().substring(1);
                    DefaultRuleBuilder ruleBuilder = new DefaultRuleBuilder();
                    muteRule2.addProperty("rule", ruleBuilder.buildRule(student, rule));
                }
                else
                {
                    muteRule2 = new JsonObject();
                    String shijianduan = ((TextView) findViewById(R.id.shijianduaninfo2)).getText().toString();
                    if (shijianduan.indexOf("-") == -1)
                    {
                        shijianduan = "00:00-00:00";
                    }
                    String[] parts = shijianduan.split("-");

                    if(parts.length > 0)
                    {
                        muteRule2.addProperty("startTime", parts[0].trim());
                    }
                    else
                    {
                        muteRule2.addProperty("startTime", "00:00");
                    }

                    if(parts.length > 1)
                    {
                        muteRule2.addProperty("endTime", parts[1].trim());
                    }
                    else
                    {
                        muteRule2.addProperty("endTime", "00:00");
                    }

                    if (table2 == null)
                    {
                        muteRule2.addProperty("rule", new DefaultRuleBuilder().build(student));
                    }
                    else
                    {
                        String rule = "0" + table2.getRule().substring(1);
                        DefaultRuleBuilder ruleBuilder = new DefaultRuleBuilder();
                        muteRule2.addProperty("rule", ruleBuilder.buildRule(student, rule));
                    }
                }
                // Slot 0 is sent as stored, or with defaults when it has no row.
                if (table1 != null)
                {
                    muteRule1 = new JsonObject();
                    muteRule1.addProperty("startTime", table1.getBegintime());
                    muteRule1.addProperty("endTime", table1.getEndtime());
                    muteRule1.addProperty("rule", new DefaultRuleBuilder().buildRule(student, table1.getRule()));
                }
                else
                {
                    muteRule1 = new JsonObject();
                    muteRule1.addProperty("startTime", "00:00");
                    muteRule1.addProperty("endTime", "00:00");
                    muteRule1.addProperty("rule", new DefaultRuleBuilder().build(student));
                }
                break;
            }
        }

        // Both objects are set for either switch id; these null checks only matter for an unknown
        // id, which gives an empty array.
        if (muteRule1 != null)
        {
            jsonarrays.add(muteRule1);
        }
        if (muteRule2 != null)
        {
            jsonarrays.add(muteRule2);
        }

        return jsonarrays.toString();
    }

    /**
     * 根据card_version的最后两位来判断卡类型
     *
     */
    public void updateCardType(String card_version)
    {
        // Runs on every load reply and rewrites the card holder's type in place, which decides the
        // endpoints and the repeat-line format. Only types 0 and 2 are derived again from the
        // version, and they can move between those two.
        try
        {
            // any card type other than 0 or 2 is treated as type 1
            if (student.getCardtype() != 0
                    && student.getCardtype() != 2)
            {
                student.setCardtype(1);
                return;
            }

            if (StringUtil.getNotNullStr(card_version).equals(""))
            {
                student.setCardtype(-1);
            }

            // Any version of two chars or fewer, null and empty included, ends as type 0 here,
            // replacing any -1 set just above.
            if (card_version == null || card_version.length() <= 2)
            {
                student.setCardtype(0);
                return;
            }

            // Example: "V1.23" gives "23", parsed as 23, which is at least 22, so the type becomes
            // 2 with the repeat-days hints; "V1.21" gives 21, so the type becomes 0 with the
            // school-mode hints.
            String substring = card_version.substring(card_version.length() - 2, card_version.length());
            int ver = StringUtil.parseInt(substring);
            if (ver >= 22)
            {
                student.setCardtype(2);

                ((TextView) findViewById(R.id.hinttext1)).setText(getString(R.string.miandaraochongfu_tip));
                ((TextView) findViewById(R.id.hinttext2)).setText(getString(R.string.miandaraochongfu_tip));
            }
            else
            {
                student.setCardtype(0);

                ((TextView) findViewById(R.id.hinttext1)).setText(getString(R.string.school_mode_tip));
                ((TextView) findViewById(R.id.hinttext2)).setText(getString(R.string.school_mode_tip));

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
