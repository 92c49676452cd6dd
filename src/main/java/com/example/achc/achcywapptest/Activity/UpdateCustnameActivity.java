/*
 * Lets the user edit one customer name and save it through the modifycustomer endpoint. initial
 * fills a display-only pernrName field and the editable custName field from F. The click listener
 * checks the trimmed name and posts it as JSON together with F.phone, F.token and F.custid, and
 * parseObjectNew handles the reply. Both the back button and a successful save open
 * CustnameListActivity and finish this screen.
 */
package com.example.achc.achcywapptest.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.ChangePassWordEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateCustnameActivity extends BaseActivity {

    @BindView(R.id.pernr_name)
    EditText pernrName;
    @BindView(R.id.cust_name)
    EditText custName;
    @BindView(R.id.up_custname)
    Button upCustname;
    @BindView(R.id.back)
    ImageButton back;

    //工具栏
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;

    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    /**
     * Holds the last parsed modifycustomer reply; only its code and message are read.
     */
    private ChangePassWordEntity changePassWordEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatecustname);
        ButterKnife.bind(this);

        // initial must run after binding, because it writes to pernrName and custName.
        initial();

        //按钮事件启用
        upCustname.setOnClickListener(new MyOnClickListener());
        //返回
        back.setOnClickListener(new MyOnClickListener());

    }


    //初始化
    @Override
    protected void initial() {
        super.initial();
        // 开启toolbar功能
        initToolbar();

        // 设置标题内容
        setToolbarTitle(getString(R.string.toolbartitle_14));
        // 设置导航图标
        setToolbarNavIcon(R.mipmap.back100);

        // These four calls make pernrName display-only: it shows no cursor, cannot take focus by
        // key or touch, and has a transparent background so it looks like a label.
        pernrName.setCursorVisible(false);
        pernrName.setFocusable(false);
        pernrName.setFocusableInTouchMode(false);
        pernrName.setBackgroundColor(Color.TRANSPARENT);
        pernrName.setText(F.pernrname);
        custName.setText(F.custname);

    }


    private class MyOnClickListener extends OnMultiClickListener {

        @Override
        public void onMultiClick(View v) {
            // The name is trimmed before the checks, so a name of only spaces counts as empty. The
            // limit counts characters after trimming: a 6-character name passes and a 7-character
            // name is rejected.
            String custname = custName.getText().toString().trim();
            switch (v.getId()) {
                case R.id.up_custname:
                    if (TextUtils.isEmpty(custname)) {
                        ToastUtil.show(UpdateCustnameActivity.this, getString(R.string.cn_warning1));
                    }else if (custname.length()>6){
                        ToastUtil.show(UpdateCustnameActivity.this, getString(R.string.cn_warning2));
                    } else {


                        //后台提交
                        Map<String, Object> map = new HashMap<>();
                        map.put("mobile", F.phone);
                        map.put("token", F.token);
                        // F.custid tells the server which customer record to rename.
                        map.put("id", F.custid);
                        map.put("cust_name", custname);

                        RequestQueue queue = HttpUtil.getRequestQueue(UpdateCustnameActivity.this);
                        JSONObject jsonObject = new JSONObject(map);

                        JsonRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                                "https://bstest.server.example:38830/wtdapi/modifycustomer", jsonObject,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        parseObjectNew(response.toString());

                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtil.show(UpdateCustnameActivity.this, VolleyErrorHelper.getMessage(error,
                                        getApplicationContext()));

                            }
                        }
                        ) {
                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> headers = new HashMap<>();
                                headers.put("Accept", "application/json");
                                headers.put("Content-Type", "application/json; charset=UTF-8");
                                return headers;
                            }
                        };

                        // 5 s timeout with zero retries gives a single attempt, so the error toast
                        // appears after about 5 s at most.
                        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                                5 * 1000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        queue.add(jsonRequest);

                    }

                    break;
                case R.id.back:
                    // finish only marks the activity to close, so the startActivity call after it
                    // still runs.
                    finish();
                    Intent intent = new Intent(UpdateCustnameActivity.this, CustnameListActivity.class);
                    startActivity(intent);
                    break;

                default:
                    break;
            }

        }

        //返回数据处理
        private void parseObjectNew(String json) {

            Gson gson = new Gson();
            // Gson maps the reply onto ChangePassWordEntity, and only getCode and getMsg are used
            // from it.
            changePassWordEntity = gson.fromJson(json, ChangePassWordEntity.class);

            int succeess;
            succeess = changePassWordEntity.getCode();

            // On code 1, opens a new list screen and finishes 1 s after the toast. Any other code
            // keeps the user on this form with the server message.
            if (succeess == 1) {

                ToastUtil.show(UpdateCustnameActivity.this, changePassWordEntity.getMsg());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //返回原来的界面
                        Intent intent = new Intent(UpdateCustnameActivity.this, CustnameListActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 1000);


            } else {

                ToastUtil.show(UpdateCustnameActivity.this, changePassWordEntity.getMsg());

            }

        }
    }
}
