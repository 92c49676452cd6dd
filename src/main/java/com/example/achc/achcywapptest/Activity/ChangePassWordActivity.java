/*
 * Lets the signed-in user set a new password using a verification code. The code button sends
 * verifyChangeNameCode with the mobile and token, then locks itself for 60 s. The change button
 * checks the code and both password fields, then posts modifypassword. On success it opens the
 * login page after one second, clears the stored login flag and password, and finishes.
 */
package com.example.achc.achcywapptest.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.ChangePassWordEntity;
import com.example.achc.achcywapptest.entity.CreateCountEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.SharedPfUtils;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ChangePassWordActivity extends BaseActivity {
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.v_line1)
    View view;
    @BindView(R.id.newPassword)
    EditText newPassword;
    @BindView(R.id.checkNewPassword)
    EditText checkNewPassword;
    @BindView(R.id.et_getyam)
    Button etGetyam;
    @BindView(R.id.et_phone)
    TextView etPhone;
    @BindView(R.id.et_yzm)
    EditText etYzm;
    @BindView(R.id.change)
    Button change;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        ButterKnife.bind(this);
        initial();
        // Each button gets its own listener instance, and onMultiClick dispatches on the view id.
        change.setOnClickListener(new MyOnClickListener());
        etGetyam.setOnClickListener(new MyOnClickListener());
        back.setOnClickListener(new MyOnClickListener());

    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_8));
        setToolbarNavIcon(R.mipmap.back100);
        etPhone.setText(F.phone);
    }

    private class MyOnClickListener extends OnMultiClickListener {
        @Override
        public void onMultiClick(View v) {
            // All three fields are read on every click, including back, and are trimmed. So "abc "
            // and "abc" count as equal passwords.
            final String yzm = etYzm.getText().toString().trim();
            final String newPassWord = newPassword.getText().toString().trim();
            final String checkPassWord = checkNewPassword.getText().toString().trim();
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.change:
                    // The checks run in order: empty code, then empty new password, then a
                    // mismatch. An empty confirmation with a non-empty password fails the mismatch
                    // check.
                    if (TextUtils.isEmpty(yzm)) {
                        ToastUtil.show(ChangePassWordActivity.this, getString(R.string.cpw_warning1));
                        return;
                    }
                    if (TextUtils.isEmpty(newPassWord)) {
                        ToastUtil.show(ChangePassWordActivity.this, getString(R.string.cpw_warning2));
                        return;
                    }

                    if (!newPassWord.equals(checkPassWord)) {
                        ToastUtil.show(ChangePassWordActivity.this, getString(R.string.cpw_warning3));
                        return;
                    }
                    // These four values are returned by getParams, so Volley sends them as the
                    // form-encoded POST body.
                    final Map<String, String> hashMap = new HashMap<>();
                    hashMap.put("mobile", F.phone);
                    hashMap.put("token", F.token);
                    hashMap.put("password", newPassWord);
                    hashMap.put("code", yzm);
                    RequestQueue requestQueue = HttpUtil.getRequestQueue(ChangePassWordActivity.this);
                    // The new password and the token go in the form body, not in the URL.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example:38830/wtdapi/modifypassword",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    parseObject(response);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.show(ChangePassWordActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            return hashMap;
                        }
                    };
                    // Uses a 10 s first timeout with up to 2 retries, which becomes 10 s, 20 s,
                    // then 40 s with the default multiplier.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                            2,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    );
                    requestQueue.add(stringRequest);

                    break;
                case R.id.et_getyam:
                    Map<String, Object> hashMap1 = new HashMap<>();
                    hashMap1.put("mobile", F.phone);
                    hashMap1.put("token", F.token);
                    RequestQueue requestQueue1 = HttpUtil.getRequestQueue(ChangePassWordActivity.this);
                    // Only the mobile and token are sent. The reply goes to parseObject01, and
                    // errors become a toast.
                    StringRequest stringRequest1 = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://service.example:38830/wtdapi/verifyChangeNameCode", hashMap1),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    parseObject01(response);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.show(ChangePassWordActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                        }
                    });
                    stringRequest1.setRetryPolicy(new DefaultRetryPolicy(5000,
                            2,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    );
                    requestQueue1.add(stringRequest1);
                    break;
            }
        }
    }

    /**
     * A code of 1 means the password was changed; any other code only shows the server message.
     */
    private void parseObject(String response) {
        Gson gson = new Gson();
        ChangePassWordEntity changePasswordEntity = gson.fromJson(response, ChangePassWordEntity.class);
        if (changePasswordEntity.getCode() == 1) {
            ToastUtil.show(this, changePasswordEntity.getMsg());
            // Leaves one second later, so the toast is visible first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent=new Intent(ChangePassWordActivity.this,loginPageActivity.class);
                    startActivity(intent);
                    // Removes the saved login flag and password from the AccountInfo preferences,
                    // so the old credentials are not reused.
                    SharedPfUtils.getPreferencesUtils("AccountInfo").remove(ChangePassWordActivity.this,"isLogin");
                    SharedPfUtils.getPreferencesUtils("AccountInfo").remove(ChangePassWordActivity.this,"pwd");
                    finish();
                }
            }, 1000);
        } else {
            ToastUtil.show(this, changePasswordEntity.getMsg());
        }

    }


    private void parseObject01(String response) {
        Gson gson = new Gson();
        CreateCountEntity resultData = gson.fromJson(response, CreateCountEntity.class);

        // The countdown starts only when the server reports code 1, so a failed request leaves the
        // button usable.
        if (resultData.getCode() == 1) {

            Toast.makeText(ChangePassWordActivity.this.getApplication(), resultData.getMsg(), Toast.LENGTH_LONG).show();

            // 60 s cooldown before another verification code can be requested
            new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    etGetyam.setEnabled(false);
                    // Integer division drops the remainder, so 59999 ms left shows "59s".
                    etGetyam.setText(millisUntilFinished / 1000 + "s");
                }

                @Override
                public void onFinish() {
                    etGetyam.setEnabled(true);
                    // Re-enables the button and restores its label once the 60 s have passed.
                    etGetyam.setText(getString(R.string.cpw_warning4));
                }

            }.start();
        } else {
            ToastUtil.show(this, resultData.getMsg());
        }
    }
}
