/*
 * Lets the user bind a new truck or edit an already bound one, sharing state with other screens
 * through static fields of F. F.bdcar picks the mode: 1 shows the bind button, and any other value
 * shows the update button with a read-only truckNo. Tapping truckName saves the typed text in
 * F.carname and opens BDCarNoActivity. onResume refills both fields from F when the user returns.
 * A button press checks both fields, shows a progress dialog and POSTs JSON to addTruck or
 * modifyTruck. The reply is parsed into ChangePassWordEntity, and code 1 leads back to a list
 * screen picked by F.inpageid.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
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
import com.example.achc.achcywapptest.entity.CarListEntity;
import com.example.achc.achcywapptest.entity.ChangePassWordEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能描述：绑定车辆界面
 */

public class BDCarActivity extends BaseActivity {


    /**
     * Filled from and saved to F.carname, yet its text is sent as "truck_no" in both requests.
     */
    @BindView(R.id.truck_no)
    EditText truckNo;
    /**
     * Shows F.carno and is sent as "truck_name". It is never edited directly; a touch opens
     * BDCarNoActivity instead.
     */
    @BindView(R.id.truck_name)
    TextView truckName;

    private CarListEntity carListEntity;
    /**
     * Holds the last reply parsed by parseObjectNew or parseObjectNew1. Both requests share this
     * field.
     */
    private ChangePassWordEntity changePassWordEntity;
    @BindView(R.id.bd_truck)
    Button bdTruck;
    @BindView(R.id.bd_updatetruck)
    Button bdUpdatetruck;

    List<String> list;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.back)
    ImageButton back;

    /**
     * Points at the dialog from the latest proDialog() call. The response and error callbacks
     * dismiss it through this field.
     */
    private ProgressDialog proDialog; // 加载框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckcar);
        ButterKnife.bind(this);
        initial();
        // Both buttons get a listener of the same class, and onMultiClick tells them apart by view
        // id.
        bdTruck.setOnClickListener(new MyOnClickListener());
        bdUpdatetruck.setOnClickListener(new MyOnClickListener());
        // The touch handler acts on the finger going down only, so a single tap starts
        // BDCarNoActivity once. Returning false lets the view go on handling the event.
        truckName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                F.carname = truckNo.getText().toString().trim();
                Intent intent = new Intent(BDCarActivity.this, BDCarNoActivity.class);
                startActivity(intent);
                finish();
                return false;
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // F.inpageid 1 returns to CarListActivity, and any other value to
                // CarDetailListActivity. finish() removes this screen from the back stack, so
                // going back again from the list does not land here.
                if(F.inpageid == 1) {
                    Intent intent = new Intent(BDCarActivity.this, CarListActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent(BDCarActivity.this, CarDetailListActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Refilling from F here picks up the value chosen in BDCarNoActivity. truckNo gets back
        // what onPause kept of it in F.carname.
        super.onResume();
        truckNo.setText(F.carname);
        truckName.setText(F.carno);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The text is trimmed before it is stored, so leading and trailing spaces are lost across
        // a pause.
        F.carname = truckNo.getText().toString().trim();
    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_9));
        setToolbarNavIcon(R.mipmap.back100);
        // Edit mode (F.bdcar not 1) hides the bind button and makes truckNo look like plain text:
        // no cursor, no focus, transparent background. Bind mode hides the update button, and
        // truckNo is also locked when F.inpageid is 2.
        if(F.bdcar != 1){
            bdTruck.setVisibility(View.GONE);
            truckNo.setCursorVisible(false);     //将光标隐藏
            truckNo.setFocusable(false);   //设置输入框不可聚焦，即失去焦点和光标
            truckNo.setFocusableInTouchMode(false);
            truckNo.setBackgroundColor(Color.TRANSPARENT);
            // onResume sets these same two values again right after onCreate, so F is what both
            // fields finally show.
            truckName.setText(F.carno);
            truckNo.setText(F.carname);
        }else{
            truckNo.setText(F.carname);
            if(F.inpageid == 2){
                truckNo.setCursorVisible(false);     //将光标隐藏
                truckNo.setFocusable(false);   //设置输入框不可聚焦，即失去焦点和光标
                truckNo.setFocusableInTouchMode(false);
                truckNo.setBackgroundColor(Color.TRANSPARENT);
            }
            bdUpdatetruck.setVisibility(View.GONE);
        }
    }


    /**
     * 定義 onMultiClickListener
     */
    private class MyOnClickListener extends OnMultiClickListener {
        @Override
        public void onMultiClick(View v) {
            // Both values are trimmed, so a field holding only spaces counts as empty in the
            // checks below.
            String mName = truckName.getText().toString().trim();
            String mNo = truckNo.getText().toString().trim();
            switch (v.getId()){
                case R.id.bd_truck:
                    // truckName is checked first, so with both fields empty only bd_warning1 is
                    // shown.
                    if (TextUtils.isEmpty(mName)){
                        ToastUtil.show(BDCarActivity.this,getString(R.string.bd_warning1));
                        return;
                    }
                    if (TextUtils.isEmpty(mNo)){
                        ToastUtil.show(BDCarActivity.this,getString(R.string.bd_warning2));
                        return;
                    }
                    // The dialog must exist before the request is queued, because every callback
                    // dismisses it through the proDialog field.
                    proDialog();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("mobile", F.phone);
                    params.put("token", F.token);
                    params.put("truck_no", mNo);
                    params.put("truck_name", mName);

                    RequestQueue queue = HttpUtil.getRequestQueue(BDCarActivity.this);
                    // The map becomes a flat JSON body, for example
                    // {"mobile":…,"token":…,"truck_no":…,"truck_name":…}.
                    final JSONObject jsonObject = new JSONObject(params);
                    JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://api.example:38830/wtdapi/addTruck", jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    parseObjectNew(response.toString());
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            proDialog.dismiss();
                            ToastUtil.show(BDCarActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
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
                    // Uses a 10000 ms timeout and 0 retries, so a slow add is not sent a second
                    // time.
                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(jsonRequest);
                    break;
                case R.id.bd_updatetruck:
                    if (TextUtils.isEmpty(mName)){
                        ToastUtil.show(BDCarActivity.this,getString(R.string.bd_warning1));
                        return;
                    }
                    if (TextUtils.isEmpty(mNo)){
                        ToastUtil.show(BDCarActivity.this,getString(R.string.bd_warning2));
                        return;
                    }
                    proDialog();
                    Map<String, String> params1 = new HashMap<String, String>();
                    params1.put("mobile", F.phone);
                    params1.put("token", F.token);
                    params1.put("truck_no", mNo);
                    params1.put("truck_name", mName);
                    // Differs from the add request only by "id", taken from F.carid, which says
                    // which bound truck to change.
                    params1.put("id", String.valueOf(F.carid));

                    RequestQueue queue1 = HttpUtil.getRequestQueue(BDCarActivity.this);
                    final JSONObject jsonObject1 = new JSONObject(params1);
                    // No retry policy is set here, so Volley's DefaultRetryPolicy defaults apply,
                    // unlike the add request.
                    JsonRequest<JSONObject> jsonRequest1 = new JsonObjectRequest(Request.Method.POST, "https://api.example:38830/wtdapi/modifyTruck", jsonObject1,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    parseObjectNew1(response.toString());
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            proDialog.dismiss();
                            // The error toast here is the fixed ty_warning1 text, not the message
                            // from VolleyErrorHelper.
                            ToastUtil.show(BDCarActivity.this, getString(R.string.ty_warning1));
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
                    queue1.add(jsonRequest1);
                    break;
            }
        }
        /**
         * Parses the addTruck reply. Code 1 dismisses the dialog, shows the server message, opens
         * the list picked by F.inpageid and finishes this screen. Any other code dismisses the
         * dialog and shows the message, leaving the form open for another try.
         */
        private void parseObjectNew(String response) {
            Gson gson = new Gson();
            changePassWordEntity = gson.fromJson(response, ChangePassWordEntity.class);
            if (changePassWordEntity.getCode() == 1){
                proDialog.dismiss();
                ToastUtil.show(BDCarActivity.this,changePassWordEntity.getMsg());
                if(F.inpageid == 1) {
                    Intent intent = new Intent(BDCarActivity.this, CarListActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(BDCarActivity.this, CarDetailListActivity.class);
                    startActivity(intent);
                }
                finish();
            }else{
                proDialog.dismiss();
                ToastUtil.show(BDCarActivity.this,changePassWordEntity.getMsg());
            }
        }
        /**
         * Parses the modifyTruck reply. On code 1 it waits 1000 ms on handler so the toast can be
         * seen, then always opens CarDetailListActivity whatever F.inpageid holds, and finishes.
         */
        private void parseObjectNew1(String response) {
            Gson gson = new Gson();
            changePassWordEntity = gson.fromJson(response, ChangePassWordEntity.class);
            if (changePassWordEntity.getCode() == 1){
                proDialog.dismiss();
                ToastUtil.show(BDCarActivity.this,changePassWordEntity.getMsg());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BDCarActivity.this, CarDetailListActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 1000);
            }else{
                proDialog.dismiss();
                ToastUtil.show(BDCarActivity.this,changePassWordEntity.getMsg());
            }
        }
    }

    /**
     * Shows an empty progress dialog and stores it in proDialog. It also starts a background
     * thread that dismisses the same dialog after 20000 ms, as a fallback when no callback comes.
     * Each call starts its own thread, so pressing twice leaves two timers running.
     */
    private void proDialog() {
        final ProgressDialog dialog = ProgressDialog.show(BDCarActivity.this, "", "");
        proDialog = dialog;
        new Thread() {
            public void run() {

                try {
                    //超时时间
                    sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // This dismiss runs off the main thread, even when the dialog has already been
                // closed, and only on the dialog shown with this thread.
                dialog.dismiss();

            }
        }.start();
    }
}
