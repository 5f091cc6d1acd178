/*
 * First registration step: collects mobile number, real name, card number and card password,
 * checks them, then asks the server to send a verification code to the mobile. onCreate loads the
 * shared account record from AccountCache and picks the teacher or parent layout by its role. It
 * then binds the views and fills them from that record. The register button copies the screen
 * values back into the cache before validating, so the values typed are kept even when
 * validateInput rejects them. Which checks apply depends on which blocks the init methods leave
 * visible. A successful send routes to step two through handleCodeMessage.
 */
package com.valrivel.register.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.BusinessCache;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.entity.AcountInfo2;

/**
 * 注册第一步， 输入注册的必填的个人信息
 */
@Route(path = "/register/Register1Activity")
public class Register1Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Hides the progress shown by sendValidCode. Only a success response moves on to step two; any
     * other result leaves the user here with the server's message.
     */
    public void handleCodeMessage(CodeMessage code)
    {
        dismissProgress();
        if (code.isSuccess())
        {
            LogUtil.i("发送验证码成功");
            RouteNavigator.navigate("/register/Register2Activity");
        }
        else
        {
            showMessage(code.getMessage());
        }
    }

    /**
     * Rejects an empty mobile before any request is made. Otherwise it shows a progress dialog and
     * issues the request. The success path hides the dialog in handleCodeMessage. The error path
     * hides it in its own listener and turns the VolleyError into readable text through
     * ErrorMessageHelper.
     */
    private void sendValidCode(String mobile)
    {
        if (TextUtils.isEmpty(mobile))
        {
            showMessage(R.string.empty_mobile);
            return;
        }

        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>()
        {
            @Override
            public void onResponse(CodeMessage response)
            {
                handleCodeMessage(response);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Dismissed first so the progress from sendValidCode does not stay up when the
                // request fails.
                dismissProgress();
                ErrorMessageHelper helper = new ErrorMessageHelper();
                String msg = helper.getErrorMessage(getContext(), error);
                showMessage(msg);
            }
        };
        super.showProgress(R.string.registersendvalidcodetip);
        RegisterApi.sendPhoneVerifyCode(getContext(), mobile, listener, error);

    }

    /**
     * Checks the record in a fixed order and stops at the first failure with a long toast, so each
     * click shows at most one message. Card number is required when its block is visible. Real
     * name is required, at most 10 characters after trim, for teachers or when the name block is
     * visible. Example: role teacher, name "  " trims to empty, shows the name tip and returns
     * false.
     */
    private boolean validateInput(final AcountInfo2 accountInfo) {
        Toast toast=null;
        // This check measures length without trimming, so a whitespace-only card number passes
        // here and is caught by the trimmed check further down.
        if (studyCardLayout.getVisibility() == View.VISIBLE && StringUtil.getNotNullStr(accountInfo.getJiaoyuka()).length() <= 0) {
            toast = Toast.makeText(this, this.getString(R.string.registerinputjiaoyukaisnulltip), Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
        else {
            // An 11-character name passes the empty test but fails the length test; ten characters
            // or fewer pass both.
            if (accountInfo.getRole() == AcountInfo2.RoleDefine.teacher || nameLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.getNotNullStr(accountInfo.getRealname()).trim().equals("")) {
                    toast = Toast.makeText(this, this.getString(R.string.registerinputteacherrealnameerrortip), Toast.LENGTH_LONG);
                    toast.show();
                    return false;
                }
                else {
                    if (StringUtil.getNotNullStr(accountInfo.getRealname()).trim().length() > 10) {
                        toast = Toast.makeText(this, this.getString(R.string.registerinputrealnametoolentip), Toast.LENGTH_LONG);
                        toast.show();
                        return false;
                    }
                }
            }
            if (studyCardLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.getNotNullStr(accountInfo.getJiaoyuka()).trim().equals("")) {
                    toast = Toast.makeText(this, this.getString(R.string.registerinputjiaoyukaisnulltip), Toast.LENGTH_LONG);
                    toast.show();
                    return false;
                }
            }
            // Card password is only required when its block is shown, so the business-type-2
            // parent layout, which hides it, never asks for one.
            if (cardPwdLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.getNotNullStr(accountInfo.getPasswrod()).trim().equals("")) {
                    toast = Toast.makeText(this, this.getString(R.string.passwrodisnulltip), Toast.LENGTH_LONG);
                    toast.show();
                    return false;
                }
            }
            if (accountInfo.getRole() == AcountInfo2.RoleDefine.teacher) {
                // Prefix checks read the edit text on screen rather than accountInfo and are
                // case-sensitive, so "t123" is rejected for a teacher.
                if (!jiaoyukaEdit.getText().toString().startsWith("T")) {
                    toast = Toast.makeText(this, this.getString(R.string.regist_intput_teacherjiaoyukaerror_tip), Toast.LENGTH_LONG);
                    toast.show();
                    return false;
                }
            }
            else if (studyCardLayout.getVisibility() == View.VISIBLE) {
                if (!jiaoyukaEdit.getText().toString().startsWith("S")) {
                    toast = Toast.makeText(this, this.getString(R.string.regist_intput_studentjiaoyukaerror_tip), Toast.LENGTH_LONG);
                    toast.show();
                    return false;
                }
            }
            //手机号需为11位
            if (StringUtil.getNotNullStr(accountInfo.getMobile()).trim().length() == 11) {
                // Reached only after every visible block has passed; the final rule is exactly 11
                // characters after trim, so "138 1234 5678" (13 characters) fails.
                return true;

            }
            else {
                toast = Toast.makeText(this, this.getString(R.string.registerinputmobileiserrortip), Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
        }
    }

    /**
     * Binds the teacher layout's views and leaves their visibility as the layout defines it, so
     * validateInput's visibility-driven checks follow that layout. The card watcher is attached
     * for every teacher.
     */
    private void initTeacherViews() {
        // 初始化界面上的view
        nameLayout = (LinearLayout) this.findViewById(R.id.everyone_name_ll);
        studyCardLayout = (LinearLayout) this.findViewById(R.id.study_card_layout);
        cardPwdLayout = (LinearLayout) this.findViewById(R.id.card_pwd_layout);

        realNameEdit  = (EditText) this.findViewById(R.id.name);

        TextView title = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(R.string.registeracountinfotitletip);
        jiaoyukaEdit = (EditText) this.findViewById(R.id.jiaoyuka);
        // Attaching the watcher here means the later setText in fillFields also fires it when a
        // saved card number exists.
        jiaoyukaEdit.addTextChangedListener(jiaoyukaWatcher);
    }

    /**
     * 设置学生的view
     */
    private void initParentViews()
    {
        nameLayout = (LinearLayout) this.findViewById(R.id.everyone_name_ll);
        studyCardLayout = (LinearLayout) this.findViewById(R.id.study_card_layout);
        cardPwdLayout = (LinearLayout) this.findViewById(R.id.card_pwd_layout);
        snLayout = (LinearLayout) this.findViewById(R.id.sn_layout);

        realNameEdit  = (EditText) this.findViewById(R.id.name);

        TextView title = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(R.string.registeracountinfotitletip);

        // Business type 2 shows only name and mobile: card, card password and SN blocks are
        // hidden. validateInput then requires a name and no card, and the card edit and its
        // watcher stay unbound.
        if (BusinessCache.getInstance().getBusinessType(this) == 2) {
            nameLayout.setVisibility(View.VISIBLE);
            studyCardLayout.setVisibility(View.GONE);
            cardPwdLayout.setVisibility(View.GONE);
            snLayout.setVisibility(View.GONE);
            EditText mobile = (EditText) this.findViewById(R.id.mobile);
            mobile.setHint(this.getString(R.string.parent_mobile_input_tip));
        }
        else
        {
            // For other business types the card block keeps its layout visibility, and the watcher
            // checks the S prefix as the user types.
            jiaoyukaEdit = (EditText) this.findViewById(R.id.jiaoyuka);
            jiaoyukaEdit.addTextChangedListener(jiaoyukaWatcher);
        }
    }

    EditText realNameEdit;//真实姓名
    EditText jiaoyukaEdit;//校园卡或者教育卡 可修改
    LinearLayout studyCardLayout;//校园卡layout
    LinearLayout cardPwdLayout;//校园卡密码layout
    LinearLayout snLayout;//sn码框
    LinearLayout nameLayout;//真实姓名认证框
    /**
     * Snapshot of the cached account taken in onCreate. It chooses the layout, the default field
     * values and the role the watcher tests. The register button re-reads the cache instead of
     * using this object.
     */
    private AcountInfo2 currentAccountInfo ;


    /**
     * Copies saved values into whichever fields the current layout contains; each view is
     * null-checked because the teacher and parent layouts differ. The SN field comes from SnCache,
     * not the account. Any exception is printed and swallowed, leaving the remaining fields unset.
     */
    protected void fillFields()
    {
        //设置默认值
        try
        {
            if (null != currentAccountInfo)
            {
                EditText mobilEdit = (EditText) this.findViewById(R.id.mobile);
                if (null != mobilEdit){
                    mobilEdit.setText(currentAccountInfo.getMobile());
                }
                EditText nameEdit = (EditText) this.findViewById(R.id.name);
                if (null != nameEdit){
                    nameEdit.setText(currentAccountInfo.getRealname());
                }
                TextView snEdit = (TextView) this.findViewById(R.id.sn);
                if (null != snEdit){
                    snEdit.setText(SnCache.getInstance().getSnInfo(this).getSn());
                }
                EditText jiaoyukaEdit1 = (EditText) this.findViewById(R.id.jiaoyuka);
                if (null != jiaoyukaEdit1){
                    jiaoyukaEdit1.setText(currentAccountInfo.getJiaoyuka());
                }
                EditText jiaoyuka = (EditText) this.findViewById(R.id.passwrod);
                if (null != jiaoyuka){
                    jiaoyuka.setText(currentAccountInfo.getPasswrod());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Order inside the click matters: cache read, fields copied in, the mobile clash check, save,
     * validate, then send.
     */
    public void setupRegisterButton()
    {
        Button registButton = (Button) this.findViewById(R.id.register);
        registButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //保存到cache中
                AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(getBaseContext());

                EditText jiaoyukaEdit1 = (EditText) Register1Activity.this.findViewById(R.id.jiaoyuka);
                accountInfo.setJiaoyuka(jiaoyukaEdit1.getText().toString());

                // The name is only taken when the name applies, so a hidden name field cannot
                // overwrite a cached real name.
                if (accountInfo.getRole() == AcountInfo2.RoleDefine.teacher || nameLayout.getVisibility() == View.VISIBLE) {
                    accountInfo.setRealname(realNameEdit.getText().toString());
                }
                EditText mobilEdit = (EditText) Register1Activity.this.findViewById(R.id.mobile);
                accountInfo.setMobile(mobilEdit.getText().toString());

                //家长绑定学生家长二的账号不能填写对应的学生证对应的手机号码
                if (accountInfo.getMobile().equals(accountInfo.getDianzixueshengzhengmobile())) {
                    // Returns before the save, so the rejected mobile is not written to the cache.
                    // Example: a typed mobile equal to getDianzixueshengzhengmobile shows a short
                    // toast and nothing else.
                    Toast.makeText(getContext(), R.string.regist_studentmobileissamewhithparent_tip, Toast.LENGTH_SHORT).show();
                    return;
                }

                EditText jiaoyuka = (EditText) Register1Activity.this.findViewById(R.id.passwrod);
                accountInfo.setPasswrod(jiaoyuka.getText().toString());
                // Saving before validation keeps the typed values in the cache for later even if
                // validateInput rejects them.
                AccountCache.getInstance().saveAccountInfo(Register1Activity.this, accountInfo);

                boolean isWirte = validateInput(accountInfo);
                if (isWirte) {
                    // The mobile is read again from the screen; it holds the same text just stored
                    // in accountInfo.
                    EditText mobilEdit2 = (EditText) Register1Activity.this.findViewById(R.id.mobile);
                    sendValidCode(mobilEdit2.getText().toString());
                }
            }
        });
    }

    /**
     * 按钮的enum
     */
    private static enum VerifyState
    {
        /**
         * Three button states, each carrying a code, a label and an enabled flag. WATING's label
         * doubles as the countdown counter, starting at "60": the handler parses it and writes
         * back one less each second.
         */
        DEFAULT(0, "获取验证码", true), GETTING(1, "正在获取...", false), WATING(2, "60", false);

        private VerifyState(int code, String des, boolean enable)
        {
            this.code = code;
            this.des = des;
            this.enable = enable;
        }

        public int getCode()
        {
            return code;
        }

        public void setCode(int code)
        {
            this.code = code;
        }

        public void setDes(String des)
        {
            this.des = des;
        }

        public String getDes()
        {
            return des;
        }

        public boolean isEnable()
        {
            return enable;
        }

        public void setEnable(boolean enable)
        {
            this.enable = enable;
        }

        private int code;

        private String des;

        private boolean enable;
    }


    private final int countdownMillis = 60 * 1000;

    /**
     * Drives the countdown through messages whose obj is a VerifyState. DEFAULT and GETTING just
     * take their label. WATING parses its label and posts DEFAULT at 0. Otherwise it builds the
     * "N秒后重新获取" text, stores N-1 and reposts itself after 1000 ms. Example: "60" gives the text
     * for 60, the label becomes "59", and the next message arrives a second later.
     */
    private Handler handler = new Handler()
    {

        private String description;

        @Override
        public void handleMessage(Message msg)
        {
            VerifyState verifyState = (VerifyState) msg.obj;
            switch (verifyState)
            {
                case DEFAULT:
                case GETTING:
                    description = verifyState.getDes();
                    break;

                case WATING:
                    description = verifyState.getDes();
                    //倒计时状态
                    int curNum = StringUtil.parseInt(description);
                    if (curNum == 0)
                    {
                        //倒计时结束
                        Message netMessage = Register1Activity.this.handler.obtainMessage(0, VerifyState.DEFAULT);
                        Register1Activity.this.handler.sendMessage(netMessage);
                        return;
                    }
                    else {
                        description = (curNum) + "秒后重新获取";
                        // The new value is stored in the enum constant itself, which is how the
                        // next WATING message sees it.
                        VerifyState.WATING.setDes(String.valueOf((curNum - 1)));
                        //倒计时过程，继续发通知倒计时
                        Message netMessage = Register1Activity.this.handler.obtainMessage(0, VerifyState.WATING);
                        Register1Activity.this.handler.sendMessageDelayed(netMessage, 1000);
                        return;
                    }

                default:
                    break;
            }
        }

    };

    /**
     * Checks the card prefix on each text change. A matching prefix updates the name and mobile
     * hints; a wrong prefix shows a long toast on every change while it stays wrong. Empty or
     * whitespace input is ignored. The role comes from currentAccountInfo, which onCreate sets
     * before any view is bound.
     */
    private TextWatcher jiaoyukaWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int arg1, int arg2, int before)
        {
            String jiaoyuka = StringUtil.getNotNullStr(jiaoyukaEdit.getText().toString());
            Toast toast = null;
            if (jiaoyuka.trim().length() > 0) {
                if (currentAccountInfo.getRole() == AcountInfo2.RoleDefine.teacher) {
                    if (jiaoyukaEdit.getText().toString().startsWith("T")) {
                        EditText realName = (EditText) Register1Activity.this.findViewById(R.id.name);
                        realName.setHint(R.string.registerinputnametip);
                        EditText mobilEdit = (EditText) Register1Activity.this.findViewById(R.id.mobile);
                        mobilEdit.setHint(R.string.registerinputmobiletip);
                    }
                    else {
                        toast = Toast.makeText(Register1Activity.this, Register1Activity.this.getString(R.string.regist_intput_teacherjiaoyukaerror_tip), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    if (jiaoyukaEdit.getText().toString().startsWith("S")) {
                        EditText mobilEdit = (EditText) Register1Activity.this.findViewById(R.id.mobile);
                        mobilEdit.setHint(R.string.registerinputmobile2tip);
                    }
                    else {
                        toast = Toast.makeText(Register1Activity.this, Register1Activity.this.getString(R.string.regist_intput_studentjiaoyukaerror_tip), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }

    };

    /**
     * Required by View.OnClickListener; the register button has its own listener, so this body is
     * empty.
     */
    @Override
    public void onClick(View v)
    {
    }

    /**
     * Order matters: currentAccountInfo must be loaded before the layout is chosen and before the
     * watcher can fire. Views must be bound before fillFields, whose setText on the card field
     * triggers the watcher. The button is wired last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        currentAccountInfo = AccountCache.getInstance().getAccountInfo(this);
        if (currentAccountInfo.getRole() == AcountInfo2.RoleDefine.teacher) {
            this.setContentView(R.layout.act_register1forteacher);
            initTeacherViews();
        } else {
            this.setContentView(R.layout.act_register1forparent);
            initParentViews();
        }
        fillFields();
        initBackButton();
        setupRegisterButton();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
