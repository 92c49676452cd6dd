/*
 * Screen for entering an expected delivery place. The trimmed text is checked for emptiness and
 * length, copied to F.yddd, and POSTed with F.phone and F.token to setnewarriveplace. The reply is
 * parsed into BDDeliveryEntity. On code 1, F.bdexpectedplace decides the next screen: 2 opens
 * OrderDescActivity, any other value opens DeliveryActivity. The same flag decides whether the two
 * bonus texts are shown and where the back button leads.
 */
package com.example.achc.achcywapptest.Activity;

import android.content.Intent;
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
import com.example.achc.achcywapptest.entity.BDDeliveryEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能描述：预计送达地点界面
 */
public class BDDeliveryActivity extends BaseActivity {

    @BindView(R.id.et_place)
    EditText etPlace;
    @BindView(R.id.bd_expectedplace)
    Button bdExpectedplace;
    /**
     * Holds the last parsed setnewarriveplace reply.
     */
    private BDDeliveryEntity bdDeliveryEntity;

    @BindView(R.id.add_toolbar)
    Toolbar toolbar;
    @BindView(R.id.add_toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.add_toolbar_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.back)
    ImageButton back;

    /**
     * etBonus1 and etBonus2 stay visible only when F.bdexpectedplace is 2; initial() hides them
     * otherwise.
     */
    @BindView(R.id.et_bonus1)
    TextView etBonus1;
    @BindView(R.id.et_bonus2)
    TextView etBonus2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addthdelivery);
        ButterKnife.bind(this);
        initial();
        bdExpectedplace.setOnClickListener(new MyOnClickListener());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() is called first, but the activity started below still opens, because
                // finish only ends this screen once control returns.
                finish();
                if(F.bdexpectedplace == 2){
                    Intent intent = new Intent(BDDeliveryActivity.this, OrderDescActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(BDDeliveryActivity.this, DeliveryActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_24));
        setToolbarNavIcon(R.mipmap.back100);
        if(F.bdexpectedplace != 2){
            etBonus1.setVisibility(View.GONE);
            etBonus2.setVisibility(View.GONE);
        }
    }


    /**
     * 定義 onMultiClickListener
     */
    private class MyOnClickListener extends OnMultiClickListener {
        @Override
        public void onMultiClick(View v) {
            final String mPlace = etPlace.getText().toString().trim();
            switch (v.getId()){
                case R.id.bd_expectedplace:
                    if (TextUtils.isEmpty(mPlace)){
                        ToastUtil.show(BDDeliveryActivity.this,getString(R.string.bd_warning10));
                        return;
                    }
                    // length() counts the untrimmed text, so spaces count too. For example, "abc"
                    // plus six spaces (9 characters) is rejected, while an 8-character entry
                    // passes.
                    if (etPlace.length() >= 9){
                        ToastUtil.show(BDDeliveryActivity.this,getString(R.string.bd_warning11));
                        return;
                    }
                    // F.yddd is set before the request is sent, so it keeps the new text even if
                    // the server rejects it or the request fails.
                    F.yddd = mPlace;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("mobile", F.phone);
                    params.put("token", F.token);
                    params.put("expectedplace", mPlace);


                    // No progress dialog is shown here, so the error callback only needs to toast
                    // the VolleyErrorHelper message.
                    RequestQueue queue = HttpUtil.getRequestQueue(BDDeliveryActivity.this);
                    final JSONObject jsonObject = new JSONObject(params);
                    JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://api.example:38830/wtdapi/setnewarriveplace", jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    parseObjectNew(response.toString());
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.show(BDDeliveryActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Accept", "application/json");
                            headers.put("Content-Type", "application/json; charset=UTF-8");
                            return headers;
                        }
                    };
                    // Uses a 10000 ms timeout and 0 retries, so a slow request is not sent twice.
                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(jsonRequest);
                    break;
            }
        }
        /**
         * Code 1 shows the server message and schedules the move to the next screen. Any other
         * code only shows the message, so the user can edit and send again.
         */
        private void parseObjectNew(String response) {
            Gson gson = new Gson();
            bdDeliveryEntity = gson.fromJson(response, BDDeliveryEntity.class);
            if (bdDeliveryEntity.getCode() == 1){
                ToastUtil.show(BDDeliveryActivity.this, bdDeliveryEntity.getMsg());
                // The next screen opens one second after the success toast.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(F.bdexpectedplace == 2){
                            Intent intent = new Intent(BDDeliveryActivity.this, OrderDescActivity.class);
                            // The extra's key is the current F.yddd value, and its value is the
                            // trimmed text of etPlace.
                            intent.putExtra(F.yddd, etPlace.getText().toString().trim());
                            // Started with request code 0, and this screen is not finished here;
                            // the DeliveryActivity branch below does finish it.
                            BDDeliveryActivity.this.startActivityForResult(intent, 0);
                        }else{
                            Intent intent = new Intent(BDDeliveryActivity.this, DeliveryActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, 1000);
            }else {
                ToastUtil.show(BDDeliveryActivity.this, bdDeliveryEntity.getMsg());
            }
        }
    }
}
