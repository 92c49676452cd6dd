/*
 * Shows a two-field form, a name and an 11-character number, that either adds an entry or shows an
 * existing one for deletion. When F.bdpeople is 1, initial() leaves the form editable and
 * MyOnClickListener checks the input, then posts it as JSON to the addPhone endpoint;
 * parseObjectNew handles the reply. In any other case the fields are locked and filled from
 * F.peoplename and F.peopleno. A toolbar text then opens a confirm dialog that sends F.peopleid to
 * DeletePhone, and parseObjectdelete handles the reply. On both paths a reply code of 1 shows the
 * server message, waits 1000 ms on handler, then opens PeopleListActivity and finishes; any other
 * code only shows the message.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.BDDeleteEntity;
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

public class BDPeopleActivity extends BaseActivity{
    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;
    @BindView(R.id.toolbarRight_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.peopleName)
    EditText peopleName;
    @BindView(R.id.peopleNo)
    EditText peopleNo;
    @BindView(R.id.bd_people)
    Button bdPeople;
    @BindView(R.id.back)
    ImageButton back;
    private ChangePassWordEntity changePassWordEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addthpeople);
        ButterKnife.bind(this);
        initial();
        // The listener is set in both modes, but the delete label is added to this frame only in
        // the read-only branch of initial().
        toolbarRightFrame.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                AlertDialog.Builder dialog = new
                        AlertDialog.Builder(BDPeopleActivity.this);
                dialog.setMessage(R.string.dialog_message);
                dialog.setTitle(R.string.dialog_title);
                dialog.setPositiveButton(R.string.dialog_btnsure,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed before the request is queued, so it
                                // closes at once and the result arrives later as a toast.
                                dialog.dismiss();
                                Map<String, Object> map = new HashMap<>();
                                // The id sent comes from F.peopleid, which initial() does not
                                // change; mobile and token go with it on every request this screen
                                // makes.
                                map.put("id",F.peopleid);
                                map.put("mobile", F.phone);
                                map.put("token", F.token);
                                RequestQueue requestQueue = HttpUtil.getRequestQueue(BDPeopleActivity.this);
                                // The map is passed to HttpUtil.getRequestUrl, and this
                                // StringRequest overrides no getParams, so it adds no form body of
                                // its own.
                                StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://bstest.service.example:38830/wtdapi/DeletePhone", map),
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                parseObjectdelete(response);
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed delete shows a fixed warning string, while a
                                        // failed add shows the text VolleyErrorHelper derives from
                                        // the error.
                                        ToastUtil.show(BDPeopleActivity.this, getString(R.string.ty_warning1));
                                    }
                                });
                                requestQueue.add(stringRequest);
                            }
                        });
                dialog.setNegativeButton(R.string.dialog_btncancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        });
        bdPeople.setOnClickListener(new MyOnClickListener());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only marks the activity to close, so the startActivity call that
                // follows still runs from this instance.
                finish();
                Intent intent = new Intent(BDPeopleActivity.this,PeopleListActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_10));
        setToolbarNavIcon(R.mipmap.back100);
        // Any value other than 1 (0, -1, 2…) selects read-only mode; only 1 keeps the submit
        // button and editable fields.
        if (F.bdpeople!=1){
            TextView textView = new TextView(activity);
            textView.setText(R.string.bd_deletepeople);
            textView.setTextSize(20);
            textView.setTextColor(Color.parseColor("#ffffff"));
            addToolbarRightFrame(textView);
            bdPeople.setVisibility(View.GONE);
            // Removing the cursor and both kinds of focus stops editing while the text stays
            // shown, and the transparent backgrounds below make the fields look like plain labels.
            peopleName.setCursorVisible(false);
            peopleName.setFocusable(false);
            peopleName.setFocusableInTouchMode(false);
            peopleNo.setCursorVisible(false);
            peopleNo.setFocusable(false);
            peopleNo.setFocusableInTouchMode(false);
            peopleName.setBackgroundColor(Color.TRANSPARENT);
            peopleNo.setBackgroundColor(Color.TRANSPARENT);
            // The values come from F, so they must be set before this activity is created.
            peopleName.setText(F.peoplename);
            peopleNo.setText(F.peopleno);
        }
    }

    private void parseObject(String result) {
        Gson gson = new Gson();
        ChangePassWordEntity changePassWordEntity = gson.fromJson(result, ChangePassWordEntity.class);
        if (changePassWordEntity.getCode() == 1) {
            ToastUtil.show(this, changePassWordEntity.getMsg());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        } else {
            ToastUtil.show(this, changePassWordEntity.getMsg());
        }
    }


    /**
     * Expects the DeletePhone reply as JSON text with a code and a msg; Gson maps it onto
     * BDDeleteEntity.
     */
    private void parseObjectdelete(String result) {
        Gson gson = new Gson();
        BDDeleteEntity bdDeleteEntity = gson.fromJson(result, BDDeleteEntity.class);
        if (bdDeleteEntity.getCode() == 1) {
            ToastUtil.show(this, bdDeleteEntity.getMsg());
            // The 1000 ms delay leaves the success toast visible before the list screen replaces
            // this one.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(BDPeopleActivity.this, PeopleListActivity.class));
                    finish();
                }
            }, 1000);
        } else {
            ToastUtil.show(this, bdDeleteEntity.getMsg());
        }
    }




    /**
     * Extends OnMultiClickListener, so taps reach onMultiClick instead of onClick; it is attached
     * only to bdPeople.
     */
    private class MyOnClickListener extends OnMultiClickListener {

        @Override
        public void onMultiClick(View v) {
            // Both values are trimmed first, so "  12345678901 " passes the length check as 11
            // characters.
            String name = peopleName.getText().toString().trim();
            String no = peopleNo.getText().toString().trim();
            switch (v.getId()) {
                case R.id.bd_people:
                    // The checks run in order, number empty, then number length, then name empty,
                    // and the first failure shows its warning and stops. For example, "12345" with
                    // an empty name reports only the length warning.
                    if (TextUtils.isEmpty(no)) {
                        ToastUtil.show(BDPeopleActivity.this, getString(R.string.bd_warning3));
                        return;
                    } else if (no.length()!=11) {
                        ToastUtil.show(BDPeopleActivity.this, getString(R.string.bd_warning4));
                        return;
                    } else if (TextUtils.isEmpty(name)) {
                        ToastUtil.show(BDPeopleActivity.this, getString(R.string.bd_warning5));
                        return;
                    }
                    // The raw map holds F.phone and F.token plus the two trimmed form values;
                    // JSONObject turns it into the body {mobile, token, phone_no, phone_name}.
                    Map map = new HashMap();
                    map.put("mobile", F.phone);
                    map.put("token", F.token);
                    map.put("phone_no", no);
                    map.put("phone_name", name);
                    RequestQueue requestQueue2 = HttpUtil.getRequestQueue(BDPeopleActivity.this);
                    JSONObject jsonObject = new JSONObject(map);
                    JsonRequest<JSONObject> request2 = new JsonObjectRequest(Request.Method.POST, "https://bstest.service.example:38830/wtdapi/addPhone", jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // The reply object is turned back into text so Gson can map it onto
                            // ChangePassWordEntity.
                            parseObjectNew(jsonObject.toString());
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            ToastUtil.show(BDPeopleActivity.this, VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
                        }
                    }) {
                        // Both headers ask for JSON and declare the JSON body, encoded as UTF-8.
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String,String> headers=new HashMap<String,String>();
                            headers.put("Accept", "application/json");
                            headers.put("Content-Type", "application/json; charset=UTF-8");
                            return headers;
                        }
                    };
                    int socketTimeout = 10000;
                    // With zero retries there is one attempt with a 10-second timeout, and a
                    // timeout goes straight to the error listener.
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    request2.setRetryPolicy(policy);
                    requestQueue2.add(request2);
                    break;
            }
        }
        /**
         * Stores the parsed reply in the activity field changePassWordEntity. Code 1 leaves the
         * screen after 1000 ms; any other code keeps the form open with its input, so the user can
         * correct it and submit again.
         */
        private void parseObjectNew(String result) {
            Gson gson = new Gson();
            changePassWordEntity = gson.fromJson(result, ChangePassWordEntity.class);
            if (changePassWordEntity.getCode() == 1) {
                ToastUtil.show(BDPeopleActivity.this, changePassWordEntity.getMsg());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BDPeopleActivity.this, PeopleListActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 1000);
            } else {
                ToastUtil.show(BDPeopleActivity.this, changePassWordEntity.getMsg());
            }
        }
    }





}
