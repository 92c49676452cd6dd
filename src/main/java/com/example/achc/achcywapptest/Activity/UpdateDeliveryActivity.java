/*
 * Edits or deletes one expected arrival place. Its id comes from F.expectedplaceid and its text is
 * pre-filled from F.expectedplace. The toolbar's right-hand text opens a confirmation dialog that
 * posts a delete request. The bd_expectedplace button validates the edited text and posts a change
 * request as JSON. Gson parses both replies: a code of 1 shows the server message, then after one
 * second opens DeliveryActivity and finishes this screen, while any other code only shows the
 * message. Every request carries F.phone and F.token, and initial() must run after
 * ButterKnife.bind because it writes to bound views.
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.BDDeleteDeliveryEntity;
import com.example.achc.achcywapptest.entity.UpdateDeliveryEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateDeliveryActivity extends BaseActivity {


    /**
     * Holds the last reply to the change request, assigned in parseObjectNew and read only there,
     * right after it is assigned.
     */
    private UpdateDeliveryEntity updateDeliveryEntity;
    /**
     * Toolbar 布局展示 Start
     */
    @BindView(R.id.add_toolbar_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.add_toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.add_toolbar)
    Toolbar toolbar;
    /**
     * Toolbar 布局展示 finish
     */

    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.bd_expectedplace)
    Button bdExpectedplace;
    @BindView(R.id.et_place)
    EditText etPlace;
    @BindView(R.id.et_bonus1)
    TextView etBonus1;
    @BindView(R.id.et_bonus2)
    TextView etBonus2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addthdelivery);
        // Binding has to happen before initial(), which sets text and visibility on the bound
        // views, and before listeners are attached to those views.
        ButterKnife.bind(this);

        initial();

        // Delete flow: nothing is sent until the user confirms with the positive button; the
        // negative button only closes the dialog.
        toolbarRightFrame.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(UpdateDeliveryActivity.this);
                dialog.setMessage(R.string.dialog_message);
                dialog.setTitle(R.string.dialog_title);
                dialog.setPositiveButton(R.string.dialog_btnsure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The delete request sends id, mobile and token only through
                        // HttpUtil.getRequestUrl together with the address, not as a request body.
                        Map<String, Object> papams1 = new HashMap<>();
                        papams1.put("id", F.expectedplaceid);
                        papams1.put("mobile", F.phone);
                        papams1.put("token", F.token);
                        RequestQueue mQueue = HttpUtil.getRequestQueue(UpdateDeliveryActivity.this);
                        String url = HttpUtil.getRequestUrl("https://service.example:38830/wtdapi/Deletearriveplace", papams1);
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                parseObjectdelete(response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // A transport failure shows a fixed warning, not the Volley error
                                // text that the change request shows, and the screen stays open.
                                ToastUtil.show(UpdateDeliveryActivity.this, getString(R.string.ty_warning1));
                            }
                        });
                        // No retry policy is set here, so Volley's default policy applies, unlike
                        // the 10 s, no-retry policy of the change request.
                        mQueue.add(stringRequest);
                    }
                });
                dialog.setNegativeButton(R.string.dialog_btncancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        });

        bdExpectedplace.setOnClickListener(new MyOnClickListener());
        //退出活动
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only schedules the close, so the startActivity call after it still runs
                // and DeliveryActivity opens as this screen goes away.
                UpdateDeliveryActivity.this.finish();
                Intent intent = new Intent(UpdateDeliveryActivity.this, DeliveryActivity.class);
                startActivity(intent);
            }
        });

    }

    private void parseObjectdelete(String response) {

        Gson gson = new Gson();
        // Only a code of 1 counts as success; the server's msg is shown in both branches.
        BDDeleteDeliveryEntity bdDeleteDeliveryEntity = gson.fromJson(response, BDDeleteDeliveryEntity.class);
        if (bdDeleteDeliveryEntity.getCode() == 1) {
            ToastUtil.show(this, bdDeleteDeliveryEntity.getMsg());
            // The list screen opens one second after the toast.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(UpdateDeliveryActivity.this, DeliveryActivity.class));
                    UpdateDeliveryActivity.this.finish();
                }
            }, 1000);
        } else {
            ToastUtil.show(this, bdDeleteDeliveryEntity.getMsg());
        }

    }


    @Override
    protected void initial() {

        /**
         * Toolbar 显示
         * 依次设置 标题 图标 右上角Frame
         */
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_24));
        setToolbarNavIcon(R.mipmap.back100);
        // The right-hand toolbar item is a TextView built in code (bd_deletepeople text, 20 sp,
        // white) and added through addToolbarRightFrame; clicks on toolbarRightFrame start the
        // delete dialog.
        TextView delivery = new TextView(activity);
        delivery.setText(R.string.bd_deletepeople);
        delivery.setTextSize(20);
        delivery.setTextColor(Color.parseColor("#ffffff"));
        addToolbarRightFrame(delivery);
        // Pre-fills the editable place, so submitting without changes resends the same text.
        etPlace.setText(F.expectedplace);
        // This screen hides the two bonus views of the layout.
        etBonus1.setVisibility(View.GONE);
        etBonus2.setVisibility(View.GONE);


    }

    /**
     * Handles the submit button: it checks the edited place, then posts the change request. Only
     * clicks from bd_expectedplace are acted on.
     */
    private class MyOnClickListener extends OnMultiClickListener {
        @Override
        public void onMultiClick(View v) {
            // The trimmed text is checked for emptiness and is the value sent, so a field of
            // spaces counts as empty.
            String expectedplace = etPlace.getText().toString().trim();

            if (v.getId() == R.id.bd_expectedplace) {
                if (TextUtils.isEmpty(expectedplace)) {
                    ToastUtil.show(UpdateDeliveryActivity.this, getString(R.string.bd_warning10));
                } else if (etPlace.length() >= 9) {
                    ToastUtil.show(UpdateDeliveryActivity.this, getString(R.string.bd_warning11));

                } else {
                    /**
                     * 提交后台
                     */
                    Map<String, Object> papams1 = new HashMap<String, Object>();
                    papams1.put("mobile", F.phone);
                    papams1.put("token", F.token);
                    papams1.put("expectedplace", expectedplace);
                    papams1.put("id", F.expectedplaceid);
                    RequestQueue mQueue = HttpUtil.getRequestQueue(UpdateDeliveryActivity.this);//获取请求队列

                    // The map becomes the JSON body; the request sets its own Accept and
                    // Content-Type headers in getHeaders below.
                    JSONObject jsonObject = new JSONObject(papams1);

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://service.example:38830/wtdapi/Changearriveplace", jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            parseObjectNew(response.toString());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.show(UpdateDeliveryActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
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
                    // 10 000 ms timeout with 0 retries, so a slow server produces one error toast
                    // and the change is not sent again.
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    mQueue.add(jsonObjectRequest);
                }
            }
        }

        /**
         * Parses the change reply into updateDeliveryEntity. Code 1 shows the message and, 1000 ms
         * later on handler, opens DeliveryActivity and finishes. Other codes only show the message
         * and leave the form open for another try.
         */
        private void parseObjectNew(String response) {

            Gson gson = new Gson();
            updateDeliveryEntity = gson.fromJson(response, UpdateDeliveryEntity.class);
            if (updateDeliveryEntity.getCode() == 1) {
                ToastUtil.show(UpdateDeliveryActivity.this, updateDeliveryEntity.getMsg());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(UpdateDeliveryActivity.this, DeliveryActivity.class);
                        startActivity(intent);
                        UpdateDeliveryActivity.this.finish();
                    }
                }, 1000);
            } else {
                ToastUtil.show(UpdateDeliveryActivity.this, updateDeliveryEntity.getMsg());
            }

        }

    }

}
