/*
 * Runs the account registration screen, which reads phone, username, password, repeated password
 * and verification code fields. One click listener class serves all four buttons and dispatches on
 * the clicked view's id. The get-code button posts the phone number to the verifyRegistCode
 * endpoint, and parseObject01 turns a successful reply into a 60-second countdown on that button.
 * The register button checks the fields locally and posts them as a JSON body to the regist
 * endpoint. On success, parseObject returns to the login page and closes this screen.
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.CreateCountEntity;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreateActivity extends BaseActivity{
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;



    @BindView(R.id.et_phone)
    EditText etPhone;
    @BindView(R.id.et_npwd)
    EditText etNpwd;
    @BindView(R.id.et_yzm)
    EditText etYzm;
    @BindView(R.id.et_getyam)
    Button etGetyam;
    @BindView(R.id.et_rnpwd)
    EditText etRnpwd;
    @BindView(R.id.et_rigster)
    Button etRigster;
    @BindView(R.id.et_returnmain)
    Button etReturnmain;
    @BindView(R.id.et_username)
    EditText etUsername;
    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);
        ButterKnife.bind(this);
        initial();

        // Each button gets its own MyOnClickListener instance, but they all run the same
        // onMultiClick code, which works out the button from v.getId().
        etGetyam.setOnClickListener(new MyOnClickListener());
        etRigster.setOnClickListener(new MyOnClickListener());
        etReturnmain.setOnClickListener(new MyOnClickListener());
        back.setOnClickListener( new MyOnClickListener() );


    }
    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_3));
        setToolbarNavIcon(R.mipmap.back100);
    }

    private class MyOnClickListener extends OnMultiClickListener {
        @Override
        public void onMultiClick(View v) {
            // All five fields are read and trimmed on every click, even for the navigation
            // buttons, so input made only of spaces counts as empty in the checks below.
            String phone = etPhone.getText().toString().trim();
            String password = etNpwd.getText().toString().trim();
            String code = etYzm.getText().toString().trim();
            String rpwd = etRnpwd.getText().toString().trim();
            String username = etUsername.getText().toString().trim();
            System.out.println("phone:"+phone);
            switch (v.getId()){
                //获取验证码
                case R.id.et_getyam:
                    if (TextUtils.isEmpty(phone)) {
                        ToastUtil.show(CreateActivity.this, getString(R.string.ct_warning1));
                        return;
                    }
                    // Only the length of the trimmed text is checked, not its characters, so any
                    // 11-character entry passes and the request is built.
                    if (phone.length()!=11) {
                        ToastUtil.show(CreateActivity.this, getString(R.string.ct_warning2));
                        return;
                    }
                    // This StringRequest sets no body parameters, so the mobile number reaches the
                    // server only through the URL string that HttpUtil.getRequestUrl builds from
                    // this map.
                    Map<String, Object> verifyRegistCode = new HashMap<>();
                    verifyRegistCode.put("mobile", phone);
                    RequestQueue verifyRegistCode_queue = HttpUtil.getRequestQueue(CreateActivity.this);
                    String url1 = HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/verifyRegistCode",verifyRegistCode);
                    //定义一个成功响应的监听器，当网络请求数据成功时回调
                    Response.Listener verifyRegistCode_listener = new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseObject01(response);
                        }
                    };
                    // 定义一个错误监听器
                    Response.ErrorListener verifyRegistCode_errlistener = new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.show(CreateActivity.this,
                                    VolleyErrorHelper.getMessage(error, getApplicationContext()));
                        }
                    };
                    StringRequest verifyRegistCode_request = new StringRequest( Request.Method.POST,url1,
                            verifyRegistCode_listener,verifyRegistCode_errlistener);
                    // 设置超时时间5秒，最多重连2次
                    verifyRegistCode_request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    verifyRegistCode_queue.add(verifyRegistCode_request);
                    break;

                // The return button and the toolbar back arrow both start the login page without
                // calling finish(), so this form stays on the back stack under it.
                case R.id.et_returnmain:
                    Intent intent=new Intent(CreateActivity.this,loginPageActivity.class);
                    startActivity(intent);
                    break;
                case R.id.back:
                    Intent back=new Intent(CreateActivity.this,loginPageActivity.class);
                    startActivity(back);
                    break;
                case R.id.et_rigster:
                    // The map is filled before validation, but it is only turned into a request
                    // once every check below passes.
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", phone);
                    params.put("password", password);
                    params.put("code", code);
                    params.put("username", username);
                    // The repeated password in rpwd is checked next; it is not sent.
                    if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password) || TextUtils.isEmpty(code) ||TextUtils.isEmpty(username)) {
                        ToastUtil.show(CreateActivity.this, getString(R.string.ct_warning3));
                        return;
                    }
                    // Both sides are trimmed, so passwords that differ only in leading or trailing
                    // spaces count as matching, and the trimmed value is the one sent.
                    if (!password.equals(rpwd)) {
                        ToastUtil.show(CreateActivity.this, getString(R.string.cpw_warning3));
                        return;
                    }
                    RequestQueue queue = HttpUtil.getRequestQueue(getApplicationContext());
                    // The JSONObject built from the four-entry map becomes the POST body, for
                    // example {"mobile":…,"password":…,"code":…,"username":…}.
                    JSONObject jsonobj = new JSONObject(params);
                    // 请求数据需要使用JsonRequest类网络请求回调接口Response.Listener中获得的是JSONObject对象
                    Response.Listener listener = new Response.Listener<JSONObject>(){
                        @Override
                        public void onResponse(JSONObject response) {
                            parseObject(response.toString());
                        }
                    };
                    // 定义一个错误监听器
                    Response. ErrorListener errlistener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.show(CreateActivity.this,
                                    VolleyErrorHelper.getMessage(error, getApplicationContext()));
                        }
                    };
                    // 重写getHeaders方法设置请求头
                    JsonRequest<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api-test.example:38830/wtdapi/regist", jsonobj,
                            listener, errlistener) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map <String, String> headers = new HashMap<>();
                            headers.put("Accept", "application/json");
                            headers.put("Content-Type", "application/json; charset=UTF-8");
                            return headers;
                        }
                    };

                    // 设置超时时间5秒，最多重连2次
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(jsonObjectRequest);

                    break;
            }
        }
    }
    /**
     * Gson maps the reply onto CreateCountEntity, and a code of 1 means the registration
     * succeeded. In that case the long toast uses the application context so it still shows after
     * finish(), the login page opens, and finish() removes this form so Back does not return to
     * it. Any other code only shows the server's message and leaves the entered fields in place.
     */
    private void parseObject(String jsonStr) {
        Gson gson = new Gson();
        CreateCountEntity createCountEntity = gson.fromJson(jsonStr, CreateCountEntity.class);
        if(createCountEntity.getCode()==1){
            Toast.makeText(this.getApplication(), createCountEntity.getMsg(), Toast.LENGTH_LONG).show();
            startActivity(new Intent(CreateActivity.this, loginPageActivity.class));
            this.finish();
        }else {
            ToastUtil.show(CreateActivity.this, createCountEntity.getMsg());
        }
    }
    /**
     * Parses the verification-code reply the same way as parseObject. Only a code of 1 starts the
     * countdown; any other code shows the server message and leaves the button usable.
     */
    private void parseObject01(String jsonStr) {
        Gson gson = new Gson();
        CreateCountEntity createCountEntity = gson.fromJson(jsonStr, CreateCountEntity.class);
        if(createCountEntity.getCode()==1){
            Toast.makeText(this.getApplication(), createCountEntity.getMsg(), Toast.LENGTH_LONG).show();
            // Runs for 60000 ms and ticks every 1000 ms. Each tick keeps the button disabled and
            // shows whole seconds left using integer division, so 45600 ms appears as "45s".
            CountDownTimer countDownTimer = new CountDownTimer(60000,1000) {
                //时间间隔：1 秒
                //约 1 分钟后会收到 onFinish 回调一次。
                @Override
                public void onTick(long millisUntilFinished) {
                    etGetyam.setEnabled(false);
                    etGetyam.setText(millisUntilFinished/1000+"s");
                }
                @Override
                public void onFinish() {
                    // When the minute ends, the button is enabled again and its label switches to
                    // the ct_warning4 string so a new code can be requested.
                    etGetyam.setEnabled(true);
                    etGetyam.setText(getString(R.string.ct_warning4));
                }
            };
            // A new timer is created for each successful reply, and it is held only in this local
            // variable.
            countDownTimer.start();
        }else {
            ToastUtil.show(CreateActivity.this, createCountEntity.getMsg());
        }
    }
}
