/*
 * Shows and edits the three family numbers of one student card, which arrives as the "student"
 * extra. initViews reads the numbers stored locally under the labels for the card's type and shows
 * them. It also wires each row to open FamilyNumEditActivity with that row's label and current
 * number. fetchFamilyNums then asks the server for the numbers and passes each entry to
 * showAndSaveNumber, which writes it to the views and the local table. It then calls initViews
 * again so the rows reflect what was saved. An edit that comes back with need_update starts the
 * fetch again. initViews must run before fetchFamilyNums, since it is what sets studentUser.
 */
package com.valrivel.lbs.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.valrivel.lbs.datafactory.bean.FamilyNumBean;
import com.valrivel.lbs.datafactory.bean.FamilyNumListBean;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.support.http.HttpErrorHelper;

public class FamilyNumActivity extends BaseActivity {
    /**
     * These row views hold the first, second and third number for both card types, whatever their
     * labels read.
     */
    TextView dadNumView;

    TextView momNumView;

    TextView homeNumView;
    TextView titleView;
    /**
     * Local store for FamilyNum rows, looked up by student and label text.
     */
    private DatabaseHelper familyNumDao;
    /**
     * Student card whose numbers are shown; it is set from the intent in initViews and read by
     * every other method here.
     */
    private PingAnTongUserTable studentUser;


    /**
     * Request code for FamilyNumEditActivity; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int REQUEST_CODE_EDIT = 100;


    /**
     * Maps one server entry to a row and a label: types 0, 1 and 2 go to the first, second and
     * third row. The local row for that label is reused when found, so a repeated fetch updates it
     * instead of adding another row with the same label.
     */
    private void showAndSaveNumber(FamilyNumBean familyNumBean) {
        String lable;

        // Cardtype 0 stores under dad, mom and home, and any other cardtype under the numbered
        // labels, the ones initViews reads for it.
        if(studentUser.getCardtype() != 0 ){
            lable = getString(R.string.dianhua1_tip);
            if (familyNumBean.getType() == 0){
                lable = getString(R.string.dianhua1_tip);
                dadNumView.setText(familyNumBean.getMobile());
            }else if (familyNumBean.getType() == 1){
                lable = getString(R.string.dianhua2_tip);
                momNumView.setText(familyNumBean.getMobile());
            }else if (familyNumBean.getType() == 2){
                lable = getString(R.string.dianhua3_tip);
                homeNumView.setText(familyNumBean.getMobile());
            }
            FamilyNum number = familyNumDao.findFamilyNum(studentUser, lable);

            if (number == null)
                number = new FamilyNum();
            number.setCardid(studentUser.getCardid());
            number.setUserid(studentUser.getUserId());
            number.setName(lable);
            number.setNumber(familyNumBean.getMobile());
            familyNumDao.insertOrUpdate(FamilyNum.class, number);

        }else{
            if (familyNumBean.getType() == 0){
                lable = getString(R.string.dad_tip);
                dadNumView.setText(familyNumBean.getMobile());
            }else if (familyNumBean.getType() == 1){
                lable = getString(R.string.mom_tip);
                momNumView.setText(familyNumBean.getMobile());
            }else if (familyNumBean.getType() == 2){
                lable = getString(R.string.home_tip);
                homeNumView.setText(familyNumBean.getMobile());
            }else{
                // For cardtype 0, a type other than 0, 1 or 2 changes neither a view nor a stored
                // row.
                return;
            }
            FamilyNum number = familyNumDao.findFamilyNum(studentUser, lable);

            if (number == null)
                number = new FamilyNum();
            number.setCardid(studentUser.getCardid());
            number.setUserid(studentUser.getUserId());
            number.setName(lable);
            number.setNumber(familyNumBean.getMobile());
            familyNumDao.insertOrUpdate(FamilyNum.class, number);
        }

    }

    /**
     * Runs once from onCreate and again after each fetch ends, whether it succeeded or failed. The
     * click listeners capture the FamilyNum rows found during this call. Calling it again after
     * saving is therefore what makes each row pass its latest number as the "mobile" extra.
     */
    private void initViews() {
        studentUser = (PingAnTongUserTable) getIntent()
                .getSerializableExtra("student");
        try {
            String username = studentUser.getCardname();
            TextView titleTxt = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
            titleTxt.setText(getResources().getString(R.string.familynum_set) + "(" + username + ")");
            // Cardtype 0 shows the dad, mom and home labels. Any other cardtype shows the numbered
            // labels and hides the tip text and the fourth row.
            if (studentUser.getCardtype() == 0) {
                ((TextView) findViewById(R.id.lable)).setText(R.string.dad_tip);
                ((TextView) findViewById(R.id.lable2)).setText(R.string.mom_tip);
                ((TextView) findViewById(R.id.lable3)).setText(R.string.home_tip);
                FamilyNum dadNumber = familyNumDao.findFamilyNum(studentUser, getString(R.string.dad_tip));
                FamilyNum momNumber = familyNumDao.findFamilyNum(studentUser, getString(R.string.mom_tip));
                FamilyNum homeNumber = familyNumDao.findFamilyNum(studentUser, getString(R.string.home_tip));

                dadNumView = (TextView) findViewById(R.id.dianhua1);
                momNumView = (TextView) findViewById(R.id.dianhua2);
                homeNumView = (TextView) findViewById(R.id.dianhua3);
                // The views are cleared first, so a label with no stored row shows nothing rather
                // than text left from an earlier call.
                dadNumView.setText("");
                momNumView.setText("");
                homeNumView.setText("");
                if (dadNumber != null)
                    dadNumView.setText(dadNumber.getNumber());
                if (momNumber != null)
                    momNumView.setText(momNumber.getNumber());
                if (homeNumber != null)
                    homeNumView.setText(homeNumber.getNumber());
                findViewById(R.id.dianhua1_rl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent.putExtra("lablename", getString(R.string.dad_tip));
                        intent.putExtra("student", studentUser);
                        // An empty string, not null, is sent when no number is stored for this
                        // label, and the editor sends it as the old value.
                        intent.putExtra("mobile", dadNumber != null ? dadNumber.getNumber() : "");
                        startActivityForResult(intent, REQUEST_CODE_EDIT);
                    }
                });
                findViewById(R.id.dianhua2_rl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent.putExtra("lablename", getString(R.string.mom_tip));
                        intent.putExtra("student", studentUser);
                        intent.putExtra("mobile", momNumber != null ? momNumber.getNumber() : "");
                        startActivityForResult(intent, REQUEST_CODE_EDIT);
                    }
                });
                findViewById(R.id.dianhua3_rl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent.putExtra("lablename", getString(R.string.home_tip));
                        intent.putExtra("student", studentUser);
                        intent.putExtra("mobile", homeNumber != null ? homeNumber.getNumber() : "");
                        startActivityForResult(intent, REQUEST_CODE_EDIT);
                    }
                });
            } else {
                ((TextView) findViewById(R.id.qingqing_tv_tip)).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.lable)).setText(R.string.dianhua1_tip);
                ((TextView) findViewById(R.id.lable2)).setText(R.string.dianhua2_tip);
                ((TextView) findViewById(R.id.lable3)).setText(R.string.dianhua3_tip);
                ((RelativeLayout) findViewById(R.id.dianhua4_rl)).setVisibility(View.GONE);
                // These lookups are keyed by the numbered labels, the same ones showAndSaveNumber
                // writes for this cardtype.
                FamilyNum firstNumber = familyNumDao.findFamilyNum(studentUser, getString(R.string.dianhua1_tip));
                FamilyNum secondNumber = familyNumDao.findFamilyNum(studentUser, getString(R.string.dianhua2_tip));
                FamilyNum thirdNumber = familyNumDao.findFamilyNum(studentUser, getString(R.string.dianhua3_tip));

                dadNumView = (TextView) findViewById(R.id.dianhua1);
                momNumView = (TextView) findViewById(R.id.dianhua2);
                homeNumView = (TextView) findViewById(R.id.dianhua3);
                if (firstNumber != null)
                    dadNumView.setText(firstNumber.getNumber());

                momNumView.setText(secondNumber != null ? secondNumber.getNumber() : "");
                homeNumView.setText(thirdNumber != null ? thirdNumber.getNumber() : "");
                findViewById(R.id.dianhua1_rl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent.putExtra("lablename", getString(R.string.dianhua1_tip));
                        intent.putExtra("student", studentUser);
                        intent.putExtra("mobile", firstNumber != null ? firstNumber.getNumber() : "");
                        startActivityForResult(intent, REQUEST_CODE_EDIT);
                    }
                });
                findViewById(R.id.dianhua2_rl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent.putExtra("lablename", getString(R.string.dianhua2_tip));
                        intent.putExtra("student", studentUser);
                        intent.putExtra("mobile", secondNumber != null ? secondNumber.getNumber() : "");
                        startActivityForResult(intent, REQUEST_CODE_EDIT);
                    }
                });
                findViewById(R.id.dianhua3_rl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent.putExtra("lablename", getString(R.string.dianhua3_tip));
                        intent.putExtra("student", studentUser);
                        intent.putExtra("mobile", thirdNumber != null ? thirdNumber.getNumber() : "");
                        startActivityForResult(intent, REQUEST_CODE_EDIT);
                    }
                });
            }

        } catch (Exception e) {
            // Any exception while setting up is printed and swallowed, so the screen may stay
            // partly set up.
            e.printStackTrace();
        }
    }



    /**
     * Loads the card's numbers from the server. The card id is set on the shared LbsApiClient
     * instance before the request is made.
     */
    private void fetchFamilyNums() {


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure, the locally stored numbers are still rebound before the error
                // message is shown.
                initViews();
                Toast.makeText(FamilyNumActivity.this, HttpErrorHelper
                        .getErrorMessage(FamilyNumActivity.this, volleyError), Toast.LENGTH_LONG).show();
            }
        };

        Response.Listener<FamilyNumListBean> resultListener = new Response.Listener<FamilyNumListBean>() {
            @Override
            public void onResponse(FamilyNumListBean familyNumListBean) {

                Log.d("debug", " tag: "+familyNumListBean.getData().size());
                // Each entry is written to its view and to the local table before initViews
                // reloads from that table.
                for (FamilyNumBean familyNumBean : familyNumListBean.getData()) {
                    showAndSaveNumber(familyNumBean);
                }

                initViews();
            }
        };


        LbsApiClient.getInstance().setCardId(studentUser.getCardid());
        LbsApiClient.getInstance().getFamilyNumbers(this, null, resultListener, errorListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refetch happens only when the editor finished with RESULT_OK and set need_update.
        // FamilyNumEditActivity does that only after the server has accepted the number.
        if (REQUEST_CODE_EDIT == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras().getBoolean("need_update")) {
                    fetchFamilyNums();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before initViews looks up its views.
        // initViews also sets studentUser, which fetchFamilyNums reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lbs_familynum);
        familyNumDao = DatabaseHelper.getInstance(FamilyNumActivity.this);
        initViews();
        super.initTitleBar();
        fetchFamilyNums();
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Restores the student card that onSaveInstanceState stored under the "stusave" key.
        studentUser = (PingAnTongUserTable) inState.getSerializable("stusave");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("stusave", studentUser);
    }
}
