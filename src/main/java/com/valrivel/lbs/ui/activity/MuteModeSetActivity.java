/*
 * Lets a user edit one of two timed mute schedules for a student card: a start time, an end time
 * and a rule string of '0'/'1' flags, one per day. onCreate reads the card and the timer index
 * from the intent and picks a layout section by card type. It then draws the saved times and
 * checks through loadExistingRule and finally sets ruleBytes, the mutable rule that the day
 * toggles flip in place. Day taps route by card type to a reversed or a forward index mapping. On
 * save the times are validated, and submitRule sends both timers' schedules as one JSON array: the
 * edited one from the screen, the other from the database. Only after the server reports success
 * is the edited schedule stored locally and the screen closed.
 */
package com.valrivel.lbs.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.utils.DialogUtil;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.MianDaRao;
import com.valrivel.lbs.datafactory.table.MuteModeTable;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.ui.card.DefaultRuleBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Manages mute mode configuration for a student card, supporting several
 * card types with time and day selection.
 */
public class MuteModeSetActivity extends BaseActivity {
    /**
     * Static, so its check state is shared by every instance of this activity and outlives each
     * one; toggleCheckState reads and writes it.
     */
    private static MianDaRao mianDaRao = new MianDaRao();
    /**
     * Card being configured, deserialized from the "student" extra in onCreate. Its card type (0,
     * 1 or 2) picks the layout, the day index order, the save validation and the API call.
     */
    private PingAnTongUserTable student;
    /**
     * Rule as ASCII '0'/'1' bytes, edited in place by the toggle methods and turned back into a
     * String for the request and the stored row. It starts empty, so a toggle before onCreate's
     * last step would index out of bounds.
     */
    private byte[] ruleBytes = new byte[0];
    /**
     * Saved row for this card and timer, looked up in onCreate only to derive the starting rule.
     */
    MuteModeTable existingTable;
    /**
     * Schedule being edited, 0 or 1, read from the "timer" extra and 0 when that key is absent; it
     * selects the database row and which JSON entry takes the on-screen values.
     */
    private int timerIndex;
    /**
     * Hold the "HH:mm" text shown to the user. They are assigned in onCreate after
     * loadExistingRule runs, so showTimes cannot use them and writes the saved times through
     * findViewById.
     */
    TextView beginTimeView;
    TextView endTimeView;

    /**
     * Parses the character at position 1 (or 0) for weekend state.
     */
    private boolean isRuleDayOn(String rule) {
        // Rules of two or more characters, such as the "11"/"10" forms onCreate builds for card
        // type 0, keep the weekend flag at index 1; "10" gives false, "11" gives true.
        if (rule.length() > 1)
            return rule.charAt(1) == '1';
        // One-character rule: its only character is the flag. An empty rule throws
        // StringIndexOutOfBoundsException here.
        return rule.charAt(0) == '1';
    }

    /**
     * Configures the save button in the toolbar.
     */
    private void setupSaveButton() {
        // Reuses the title bar's right-hand button, made visible here, as the save action that
        // runs saveClickListener's validation.
        Button saveButton = (Button)findViewById(R.id.btn_right);
        saveButton.setText("保存");
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Attaches click listeners to begin/end time fields.
     */
    private void bindTimeClicks() {
        // Both fields share one listener, which tells them apart by view id to know which text to
        // prefill and which field to overwrite.
        beginTimeView.setOnClickListener(timeClickListener);
        endTimeView.setOnClickListener(timeClickListener);
    }

    /**
     * Loads the existing mute mode configuration and displays it.
     * For card type 2 falls back to the default rule when none is saved.
     */
    private void loadExistingRule() {
        // Row for this card and timerIndex, or null when nothing has been saved; showTimes
        // tolerates null.
        MuteModeTable muteTable = DatabaseHelper.getInstance(this).queryMuteMode(student, timerIndex);
        showTimes(muteTable);
        // Card type 0 only has the single weekend check, set from the rule's weekend flag through
        // isRuleDayOn.
        if (student.getCardtype() == 0) {
            if (muteTable != null) {
                if (isRuleDayOn(muteTable.getRule())) {
                    ((ImageView) findViewById(R.id.check_weekend)).setImageResource(R.drawable.ucheck);
                } else {
                    ((ImageView) findViewById(R.id.check_weekend)).setImageResource(R.drawable.uncheck);
                }
            } else {
                muteTable = new MuteModeTable();
            }
        } else if (student.getCardtype() == 2) {
            // Type 2 draws the day checks in forward order only for a full rule of at least eight
            // characters; a shorter or absent rule leaves the checks as the layout defines them.
            if (muteTable != null && muteTable.getRule().length() >= 8) {
                showRuleChecks(muteTable);
            } else {
                muteTable = new MuteModeTable();
                // No full saved rule, so the day flags start from the default rule built for this
                // student.
                String defaultRule = new DefaultRuleBuilder().build(student);
                ruleBytes = defaultRule.getBytes();
            }
        } else if (student.getCardtype() == 1) {
            // Type 1 draws its checks in reversed order for a saved rule of any length; flags past
            // the rule's end stay unchecked.
            if (muteTable != null) {
                showRuleChecksAlt(muteTable);
            }
        }
    }

    /**
     * Sets click listeners on all day-of-week toggle views.
     */
    private void bindDayClicks() {
        // All eight targets share dayClickListener, which picks the index mapping by card type.
        // The weekend row and the seven day rows sit in separate layout sections, and onCreate
        // makes only one of them visible.
        findViewById(R.id.monday).setOnClickListener(dayClickListener);
        findViewById(R.id.tuesday).setOnClickListener(dayClickListener);
        findViewById(R.id.wensday).setOnClickListener(dayClickListener);
        findViewById(R.id.thursday).setOnClickListener(dayClickListener);
        findViewById(R.id.friday).setOnClickListener(dayClickListener);
        findViewById(R.id.saturday).setOnClickListener(dayClickListener);
        findViewById(R.id.sunday).setOnClickListener(dayClickListener);
        findViewById(R.id.weekend).setOnClickListener(dayClickListener);
    }

    /**
     * Builds the JSON rule array for submission to the API.
     */
    private String buildRuleJson() {
        // Result is a JSON array with up to two objects, each holding startTime, endTime and rule.
        // Timer 0 always comes first and timer 1 second, so the server receives both schedules
        // although only one is edited.
        JsonArray rulesArray = new JsonArray();
        JsonObject silentEntry;
        JsonObject dndEntry;

        // Both saved rows are read so that the timer not being edited can be resent as stored.
        MuteModeTable silentTable = DatabaseHelper.getInstance(this).queryMuteMode(student, 0);
        MuteModeTable dndTable = DatabaseHelper.getInstance(this).queryMuteMode(student, 1);

        // Editing timer 0: it takes the on-screen times and the current ruleBytes. Timer 1 comes
        // from its saved row or, when none exists, a placeholder of "00:00" to "00:00" with this
        // student's default rule.
        if (timerIndex == 0) {
            silentEntry = new JsonObject();
            silentEntry.addProperty("startTime", beginTimeView.getText().toString());
            silentEntry.addProperty("endTime", endTimeView.getText().toString());
            // Example: begin "08:00", end "11:30" and ruleBytes "01111100" give
            // {"startTime":"08:00","endTime":"11:30","rule":"01111100"} as the first element.
            silentEntry.addProperty("rule", new String(ruleBytes));
            if (dndTable != null) {
                dndEntry = new JsonObject();
                dndEntry.addProperty("startTime", dndTable.getBegintime());
                dndEntry.addProperty("endTime", dndTable.getEndtime());
                dndEntry.addProperty("rule", dndTable.getRule());
            } else {
                dndEntry = new JsonObject();
                dndEntry.addProperty("startTime", "00:00");
                dndEntry.addProperty("endTime", "00:00");
                String defaultRule = new DefaultRuleBuilder().build(student);
                dndEntry.addProperty("rule", defaultRule);
            }
        } else if (timerIndex == 1) {
            // Mirror case: timer 1 takes the screen values, and timer 0 comes from its saved row
            // or the same "00:00" placeholder.
            dndEntry = new JsonObject();
            dndEntry.addProperty("startTime", beginTimeView.getText().toString());
            dndEntry.addProperty("endTime", endTimeView.getText().toString());
            dndEntry.addProperty("rule", new String(ruleBytes));
            if (silentTable != null) {
                silentEntry = new JsonObject();
                silentEntry.addProperty("startTime", silentTable.getBegintime());
                silentEntry.addProperty("endTime", silentTable.getEndtime());
                silentEntry.addProperty("rule", silentTable.getRule());
            } else {
                silentEntry = new JsonObject();
                silentEntry.addProperty("startTime", "00:00");
                silentEntry.addProperty("endTime", "00:00");
                String defaultRule = new DefaultRuleBuilder().build(student);
                silentEntry.addProperty("rule", defaultRule);
            }
        } else {
            // Any other timerIndex adds no entries, so the method returns "[]".
            silentEntry = null;
            dndEntry = null;
        }
        if (silentEntry != null) {
            rulesArray.add(silentEntry);
        }
        if (dndEntry != null) {
            rulesArray.add(dndEntry);
        }
        return rulesArray.toString();
    }

    /**
     * Sends the mute rule to the API server.
     */
    private void submitRule() {
        // Progress dialog stays up until one of the two handlers below dismisses it.
        DialogUtil.getInstance().showProgressDialog(this, getString(R.string.set_loading_tip), false);
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Request failure: nothing is saved locally and the screen stays open, so the user
                // can retry with the same edits.
                DialogUtil.getInstance().dismissProgressDialog();
                Toast.makeText(MuteModeSetActivity.this,
                        HttpErrorHelper.getErrorMessage(MuteModeSetActivity.this, error), Toast.LENGTH_LONG).show();
            }
        };
        Response.Listener successHandler = new Response.Listener<ResultBean>() {
            @Override
            public void onResponse(ResultBean result) {
                handleResult(result);
            }

            public void handleResult(ResultBean result) {
                DialogUtil.getInstance().dismissProgressDialog();
                // Local storage is written only after the server accepts the rules. A reply that
                // is not a success just shows the failure toast and keeps the edits on screen.
                if (result.isSucceed()) {
                    // Updates the existing row for this card and timer, or creates a new one keyed
                    // by card id, user id and timer index.
                    MuteModeTable table = DatabaseHelper.getInstance(MuteModeSetActivity.this).queryMuteMode(student, timerIndex);
                    if (table == null) {
                        table = new MuteModeTable();
                        table.setCardid(student.getCardid());
                        table.setUserid(student.getUserId());
                        table.setTimerId(timerIndex);
                    }
                    table.setBegintime(beginTimeView.getText().toString());
                    table.setEndtime(endTimeView.getText().toString());
                    table.setRule(new String(ruleBytes));
                    // A saved schedule is always marked enabled.
                    table.setEnabled(true);
                    DatabaseHelper.getInstance(MuteModeSetActivity.this).insertOrUpdate(MuteModeTable.class, table);
                    // Closes the screen with the new row already in the database.
                    MuteModeSetActivity.this.finish();
                } else {
                    Toast.makeText(MuteModeSetActivity.this, getString(R.string.set_failure_tip), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Reads both saved rows synchronously before the request is queued.
        String ruleJson = buildRuleJson();
        Map<String, String> params = new ArrayMap<String, String>();
        // The whole array travels in one form field named "data".
        params.put("data", ruleJson);
        Log.d("debug", ruleJson);
        // Card id is set on the shared client before either submit call; the calls themselves take
        // only the params and the handlers.
        LbsApiClient.getInstance().setCardId(student.getCardid());
        // Type 1 goes through submitMuteRules, types 0 and 2 through submitSilentRules; any other
        // type sends nothing.
        if (student.getCardtype() == 1) {
            LbsApiClient.getInstance().submitMuteRules(this, params, successHandler, errorHandler);
        } else if (student.getCardtype() == 0 || student.getCardtype() == 2) {
            LbsApiClient.getInstance().submitSilentRules(this, params, successHandler, errorHandler);
        }
    }
    /**
     * The two values toggleCheckState stores in mianDaRao's check state.
     */
    final int stateOff = 0;
    final int stateOn = 1;

    /**
     * Listens for day-of-week toggle clicks.
     */
    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Type 1 uses the reversed mapping, every other type the forward one; both edit
            // ruleBytes in place and redraw only the tapped check.
            if (student.getCardtype() == 1) {
                toggleDayRule(v);
            } else {
                toggleDayRuleAlt(v);
            }
        }
    };

    /**
     * Toggles the on/off state of the clicked day in the rule byte array
     * for card type 1 (reversed day order).
     */
    protected void toggleDayRule(View v) {
        // Mapping for type 1: Saturday 1, Friday 2, Thursday 3, Wednesday 4, Tuesday 5, Monday 6,
        // Sunday 7, with index 0 never touched. The weekend case also uses index 1, so it flips
        // the same flag as Saturday but redraws a different image.
        switch (v.getId()) {
            case R.id.weekend:
                // Each case flips one byte and swaps the matching check image. Any byte other than
                // '0' counts as on and becomes '0'. Example: "00000010" with Monday tapped becomes
                // "00000000".
                if (ruleBytes[1] == '0') {
                    ruleBytes[1] = '1';
                    ((ImageView) findViewById(R.id.check_weekend)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[1] = '0';
                    ((ImageView) findViewById(R.id.check_weekend)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.monday:
                if (ruleBytes[6] == '0') {
                    ruleBytes[6] = '1';
                    ((ImageView) findViewById(R.id.check1)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[6] = '0';
                    ((ImageView) findViewById(R.id.check1)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.tuesday:
                if (ruleBytes[5] == '0') {
                    ruleBytes[5] = '1';
                    ((ImageView) findViewById(R.id.check2)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[5] = '0';
                    ((ImageView) findViewById(R.id.check2)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.wensday:
                if (ruleBytes[4] == '0') {
                    ruleBytes[4] = '1';
                    ((ImageView) findViewById(R.id.check3)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[4] = '0';
                    ((ImageView) findViewById(R.id.check3)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.thursday:
                if (ruleBytes[3] == '0') {
                    ruleBytes[3] = '1';
                    ((ImageView) findViewById(R.id.check4)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[3] = '0';
                    ((ImageView) findViewById(R.id.check4)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.friday:
                if (ruleBytes[2] == '0') {
                    ruleBytes[2] = '1';
                    ((ImageView) findViewById(R.id.check5)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[2] = '0';
                    ((ImageView) findViewById(R.id.check5)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.saturday:
                if (ruleBytes[1] == '0') {
                    ruleBytes[1] = '1';
                    ((ImageView) findViewById(R.id.check6)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[1] = '0';
                    ((ImageView) findViewById(R.id.check6)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.sunday:
                if (ruleBytes[7] == '0') {
                    ruleBytes[7] = '1';
                    ((ImageView) findViewById(R.id.check7)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[7] = '0';
                    ((ImageView) findViewById(R.id.check7)).setImageResource(R.drawable.uncheck);
                }
                break;
            default:
                break;
        }
    }

    protected void toggleCheckState(ImageView checkState) {
        // Flips the shared static flag between stateOff and stateOn and shows the matching image
        // on the given view.
        if (mianDaRao.getIscheck() == stateOff) {
            checkState.setImageResource(R.drawable.ucheck);
            mianDaRao.setIscheck(stateOn);
        } else {
            checkState.setImageResource(R.drawable.uncheck);
            mianDaRao.setIscheck(stateOff);
        }
    }

    /**
     * Renders the saved rule string as checkbox images.
     */
    protected void showRuleChecks(MuteModeTable muteModeTable) {
        // Forward mapping: index i from 1 to 7 lights check i, the check drawn for the same day by
        // toggleDayRuleAlt (check1 Monday through check7 Sunday). Index 0 is ignored. Checks are
        // only turned on, never off, so unset flags rely on the layout's initial images. Example:
        // "01010001" lights check1, check3 and check7.
        if (muteModeTable != null) {
            String rule = muteModeTable.getRule();
            for (int i = 0; i < rule.length(); i++) {
                char ch = rule.charAt(i);
                if (ch == '1' && i == 1) {
                    ((ImageView) findViewById(R.id.check1)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 2) {
                    ((ImageView) findViewById(R.id.check2)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 3) {
                    ((ImageView) findViewById(R.id.check3)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 4) {
                    ((ImageView) findViewById(R.id.check4)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 5) {
                    ((ImageView) findViewById(R.id.check5)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 6) {
                    ((ImageView) findViewById(R.id.check6)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 7) {
                    ((ImageView) findViewById(R.id.check7)).setImageResource(R.drawable.ucheck);
                }
            }
        }
    }

    /**
     * Listens for time field taps and opens a time picker dialog.
     */
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Dialog inflates act_chose_time; the picker inside it is found by an id from the
            // common library's resources.
            final Dialog dialog = DialogUtil.getInstance().showNoTitleCustoDialog(MuteModeSetActivity.this, R.layout.act_chose_time, Gravity.CENTER, 1f, false);
            final TimePicker timePicker = (TimePicker) dialog.findViewById(com.valrivel.common.R.id.time);
            // 24-hour mode matches the "HH:mm" text that the fields hold and the save check
            // parses.
            timePicker.setIs24HourView(true);
            String currentTime = "";
            // v is the tapped field. The submit listener below captures it, so the chosen time
            // goes back into that same field.
            if (v.getId() == R.id.begintime) {
                currentTime = beginTimeView.getText().toString();
            }
            if (v.getId() == R.id.endtime) {
                currentTime = endTimeView.getText().toString();
            }
            // Prefills only when the field already holds text containing ':'; otherwise the picker
            // keeps its own starting time.
            if (currentTime.indexOf(":") != -1) {
                String timeParts[] = currentTime.split(":");
                timePicker.setCurrentHour(StringUtil.parseInt(timeParts[0]));
                timePicker.setCurrentMinute(StringUtil.parseInt(timeParts[1]));
            }
            dialog.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Clearing focus commits a value typed into the picker before it is read.
                        timePicker.clearFocus();
                        int mHour = timePicker.getCurrentHour();
                        // Zero-pads both parts: hour 7 and minute 5 give "07:05", hour 13 and
                        // minute 30 give "13:30".
                        String hourStr = mHour < 10 ? "0" + mHour : String.valueOf(mHour);
                        int mMinuts = timePicker.getCurrentMinute();
                        String mminStr = mMinuts < 10 ? "0" + mMinuts : String.valueOf(mMinuts);
                        hourStr = hourStr + ":" + mminStr;
                        if (v.getId() == R.id.begintime) {
                            beginTimeView.setText(hourStr);
                        }
                        if (v.getId() == R.id.endtime) {
                            endTimeView.setText(hourStr);
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Listens for the save button click to validate and submit the rule.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks in this order: both fields filled, both parse as HH:mm, begin strictly before
            // end, then for type 1 at least one day chosen. Each failure shows a toast and stops
            // before anything is sent.
            String beginTimeStr = beginTimeView.getText().toString();
            String endTimeStr = endTimeView.getText().toString();
            try {
                if (StringUtil.isEmpty(beginTimeStr) || StringUtil.isEmpty(endTimeStr)) {
                    Toast.makeText(MuteModeSetActivity.this, R.string.miandaraodianjishezhi_check_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                // Both texts parse onto the same base date, so comparing milliseconds compares
                // times of day. A range such as "22:00" to "06:00" is therefore refused, and so is
                // a begin equal to its end.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                Date beginDate = formatter.parse(beginTimeStr);
                Date endDate = formatter.parse(endTimeStr);
                if (beginDate.getTime() >= endDate.getTime()) {
                    Toast.makeText(MuteModeSetActivity.this, R.string.miandaraodianjishezhi_check_error, Toast.LENGTH_LONG).show();
                    return;
                }
                if (student.getCardtype() == 1) {
                    String ruleStr = new String(ruleBytes);
                    // Refuses the two eight-character rules whose day flags at indexes 1 to 7 are
                    // all '0', whatever index 0 holds.
                    if (ruleStr.equals("10000000") || ruleStr.equals("00000000")) {
                        Toast.makeText(MuteModeSetActivity.this, R.string.miandaraodianjishezhi_repeat_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    submitRule();
                } else if (student.getCardtype() == 0 || student.getCardtype() == 2) {
                    submitRule();
                }
            } catch (ParseException e) {
                // A time that does not parse as HH:mm shows the same message as an empty field.
                Toast.makeText(MuteModeSetActivity.this, R.string.miandaraodianjishezhi_check_empty, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Same as toggleDayRule but for card types other than 1 (forward day
     * order).
     */
    protected void toggleDayRuleAlt(View v) {
        // Forward mapping for types other than 1: Monday 1, Tuesday 2, Wednesday 3, Thursday 4,
        // Friday 5, Saturday 6, Sunday 7, matching showRuleChecks.
        switch (v.getId()) {
            case R.id.weekend:
                // The weekend flag sits at index 1 when the rule has two or more bytes and at
                // index 0 for a one-byte rule, the same choice isRuleDayOn makes when reading it.
                if (ruleBytes.length > 1) {
                    if (ruleBytes[1] == '0') {
                        ruleBytes[1] = '1';
                        ((ImageView) findViewById(R.id.check_weekend)).setImageResource(R.drawable.ucheck);
                    } else {
                        ruleBytes[1] = '0';
                        ((ImageView) findViewById(R.id.check_weekend)).setImageResource(R.drawable.uncheck);
                    }
                } else {
                    if (ruleBytes[0] == '0') {
                        ruleBytes[0] = '1';
                        ((ImageView) findViewById(R.id.check_weekend)).setImageResource(R.drawable.ucheck);
                    } else {
                        ruleBytes[0] = '0';
                        ((ImageView) findViewById(R.id.check_weekend)).setImageResource(R.drawable.uncheck);
                    }
                }
                break;
            // The day cases index up to 7 without a length check, so they assume a rule of at
            // least eight bytes.
            case R.id.monday:
                if (ruleBytes[1] == '0') {
                    ruleBytes[1] = '1';
                    ((ImageView) findViewById(R.id.check1)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[1] = '0';
                    ((ImageView) findViewById(R.id.check1)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.tuesday:
                if (ruleBytes[2] == '0') {
                    ruleBytes[2] = '1';
                    ((ImageView) findViewById(R.id.check2)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[2] = '0';
                    ((ImageView) findViewById(R.id.check2)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.wensday:
                if (ruleBytes[3] == '0') {
                    ruleBytes[3] = '1';
                    ((ImageView) findViewById(R.id.check3)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[3] = '0';
                    ((ImageView) findViewById(R.id.check3)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.thursday:
                if (ruleBytes[4] == '0') {
                    ruleBytes[4] = '1';
                    ((ImageView) findViewById(R.id.check4)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[4] = '0';
                    ((ImageView) findViewById(R.id.check4)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.friday:
                if (ruleBytes[5] == '0') {
                    ruleBytes[5] = '1';
                    ((ImageView) findViewById(R.id.check5)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[5] = '0';
                    ((ImageView) findViewById(R.id.check5)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.saturday:
                if (ruleBytes[6] == '0') {
                    ruleBytes[6] = '1';
                    ((ImageView) findViewById(R.id.check6)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[6] = '0';
                    ((ImageView) findViewById(R.id.check6)).setImageResource(R.drawable.uncheck);
                }
                break;
            case R.id.sunday:
                if (ruleBytes[7] == '0') {
                    ruleBytes[7] = '1';
                    ((ImageView) findViewById(R.id.check7)).setImageResource(R.drawable.ucheck);
                } else {
                    ruleBytes[7] = '0';
                    ((ImageView) findViewById(R.id.check7)).setImageResource(R.drawable.uncheck);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same as showRuleChecks but for card type 1 (reversed day order).
     */
    protected void showRuleChecksAlt(MuteModeTable muteModeTable) {
        // Reversed mapping matching toggleDayRule: index 1 lights check6 and index 6 lights
        // check1, with indexes 2 to 5 in between, and index 7 lights check7. Index 0 is ignored
        // and checks are only turned on. Example: "00000011" lights check1 and check7.
        if (muteModeTable != null) {
            String rule = muteModeTable.getRule();
            for (int i = 0; i < rule.length(); i++) {
                char ch = rule.charAt(i);
                if (ch == '1' && i == 1) {
                    ((ImageView) findViewById(R.id.check6)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 2) {
                    ((ImageView) findViewById(R.id.check5)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 3) {
                    ((ImageView) findViewById(R.id.check4)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 4) {
                    ((ImageView) findViewById(R.id.check3)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 5) {
                    ((ImageView) findViewById(R.id.check2)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 6) {
                    ((ImageView) findViewById(R.id.check1)).setImageResource(R.drawable.ucheck);
                }
                if (ch == '1' && i == 7) {
                    ((ImageView) findViewById(R.id.check7)).setImageResource(R.drawable.ucheck);
                }
            }
        }
    }

    /**
     * Activity lifecycle: inflates layout, reads intent extras, configures UI,
     * and loads existing rule data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in this order: layout and title bar, intent extras, the layout section for the
        // card type, drawing the saved data, wiring the listeners, and last the starting
        // ruleBytes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_miandarao_set);
        super.initTitleBar();
        if (this.getIntent().getExtras() != null) {
            // getInt returns 0 when the key is missing, so timer 0 is the default.
            timerIndex = this.getIntent().getExtras().getInt("timer");
        }
        // The extras are read again here without the null check above, so the "student" extra is
        // required.
        student = (PingAnTongUserTable) this.getIntent().getExtras().getSerializable("student");
        // Type 0 shows only the weekend section; types 1 and 2 show the per-day section instead,
        // and type 1 gets its own title string. Each title ends with the card name in parentheses.
        if (student.getCardtype() == 0) {
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getString(R.string.school_mode_set_title) + "(" + student.getCardname() + ")");
            ((LinearLayout) findViewById(R.id.dulian_rule)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.weekend_ly)).setVisibility(View.VISIBLE);
        } else if (student.getCardtype() == 2) {
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getString(R.string.school_mode_set_title) + "(" + student.getCardname() + ")");
            ((LinearLayout) findViewById(R.id.dulian_rule)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.weekend_ly)).setVisibility(View.GONE);
        } else if (student.getCardtype() == 1) {
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getString(R.string.miandarao_set) + "(" + student.getCardname() + ")");
            ((LinearLayout) findViewById(R.id.dulian_rule)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.weekend_ly)).setVisibility(View.GONE);
        }
        // Draws the saved times and checks before the text fields are cached, which is why
        // showTimes looks its views up itself.
        loadExistingRule();
        setupSaveButton();
        // The fields must be assigned before bindTimeClicks and before any listener reads the time
        // text.
        beginTimeView = ((TextView) findViewById(R.id.begintime));
        endTimeView = ((TextView) findViewById(R.id.endtime));
        bindTimeClicks();
        bindDayClicks();

        // Reloads the row to derive the starting rule. This step runs last, so its result is the
        // ruleBytes the toggles edit, whatever loadExistingRule set before.
        existingTable = DatabaseHelper.getInstance(this).queryMuteMode(student, timerIndex);
        String rule = "";
        if (existingTable != null) {
            rule = existingTable.getRule();
            if (student.getCardtype() == 0) {
                // For type 0, a saved "1" or "0" becomes "11" or "10", which moves the weekend
                // flag to index 1. getNotNullStr only guards the comparison, and other values stay
                // as saved.
                if (StringUtil.getNotNullStr(rule).equals("1")) {
                    rule = "11";
                } else if (StringUtil.getNotNullStr(rule).equals("0")) {
                    rule = "10";
                }
            } else if (student.getCardtype() == 2) {
                // Types 1 and 2, like any other non-zero type, replace a rule shorter than eight
                // characters with the student's default, because their day toggles index up to 7.
                if (rule.length() < 8) {
                    DefaultRuleBuilder builder = new DefaultRuleBuilder();
                    rule = builder.build(student);
                }
            } else {
                if (rule.length() < 8) {
                    DefaultRuleBuilder builder = new DefaultRuleBuilder();
                    rule = builder.build(student);
                }
            }
        } else {
            // No saved row, so editing starts from the student's default rule.
            DefaultRuleBuilder builder = new DefaultRuleBuilder();
            rule = builder.build(student);
        }
        // Each '0'/'1' character becomes one byte under the platform default charset, so byte
        // indexes match character positions.
        ruleBytes = rule.getBytes();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void showTimes(MuteModeTable muteModeTable) {
        try {
            // Each time is written only when present, otherwise the layout's text stays. Any
            // exception is printed and not rethrown.
            if (muteModeTable != null && muteModeTable.getBegintime() != null) {
                ((TextView) findViewById(R.id.begintime)).setText(muteModeTable.getBegintime());
            }
            if (muteModeTable != null && muteModeTable.getEndtime() != null) {
                ((TextView) findViewById(R.id.endtime)).setText(muteModeTable.getEndtime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
