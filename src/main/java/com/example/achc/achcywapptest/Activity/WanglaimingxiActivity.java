/*
 * Sends a query with chosen customer numbers, a date range and F.email as JSON to the
 * ZWTSD_KUNNR_WLMXZ endpoint. On create it requests the customer list through getbdcustomN. That
 * reply, in parseObject01, fills items and flags for the multi-choice dialog in show(). The
 * confirmed selection goes into custno and the read-only et_customN field. The send button checks
 * the fields and the range (start not after end, at most 30 days apart), shows a progress dialog
 * that a 20-second timer thread closes, and posts the request. A reply code of 1 shows the server
 * message, code 9 shows one of two dialogs leading to loginPageActivity, and other codes show the
 * message.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.example.achc.achcywapptest.entity.CustomListEntity;
import com.example.achc.achcywapptest.entity.WanglaimingxiEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WanglaimingxiActivity extends BaseActivity {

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
    @BindView(R.id.tv_customN)
    TextView tvCustomN;
    @BindView(R.id.et_customN)
    EditText etCustomN;
    @BindView(R.id.btn_xz1)
    ImageButton btnXz1;
    @BindView(R.id.tv_startdate)
    TextView tvStartdate;
    @BindView(R.id.et_startdate)
    EditText etStartdate;
    @BindView(R.id.btnstartdate)
    ImageButton btnstartdate;
    @BindView(R.id.tv_enddate)
    TextView tvEnddate;
    @BindView(R.id.et_enddate)
    EditText etEnddate;
    @BindView(R.id.btnenddate)
    ImageButton btnenddate;
    @BindView(R.id.et_mail)
    EditText etMail;
    @BindView(R.id.et_bonus1)
    TextView etBonus1;
    @BindView(R.id.bt_fasong)
    Button btFasong;

    //总数组
    String[] items = null;
    //所选项
    boolean[] flags = null;
    //结果字符串
    String[] results = {""};

    String[] array = {""};

    /**
     * Rebuilt on every customer reply; on code 1 it holds the same customer numbers as items.
     */
    List<String> list;

    /**
     * The joined selection confirmed with OK (results[0] at that moment), shown in et_customN and
     * sent as "kunnr".
     */
    String custno;

    /**
     * Customer-list reply; the object built first in parseObject01 is replaced at once by the Gson
     * result.
     */
    private CustomListEntity customListEntity;
    /**
     * Last reply to the send request. showdialog1 reads its msg, so it must be assigned before
     * that dialog is built, as parseObjectNew does.
     */
    private WanglaimingxiEntity wanglaimingxiEntity;
    /**
     * Kept in a field so onDestroy and the timer thread can reach it. Each reads whichever dialog
     * the field holds at the moment it runs.
     */
    private ProgressDialog proDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_wanglaimingxi);

        ButterKnife.bind(this);

        initial();

        // The customer list is requested right away; until a code-1 reply arrives, items and flags
        // stay null.
        getbdcustomN();

        //获取输入数据所选项
        ImageButton btnXz = (ImageButton) findViewById(R.id.btn_xz1);
        // Same view as the bound btnXz1, looked up again and made visible; its click opens the
        // selection dialog.
        btnXz.setVisibility(View.VISIBLE);
        //多选设置监听器
        btnXz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show();
            }
        });
        //键盘不会自动弹出
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //图标及监听
        back.setImageResource(R.mipmap.back100);
        btFasong.setOnClickListener(new MyOnClickLister());
        //退出
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WanglaimingxiActivity.this.finish();

            }

        });


        // Both pickers open at the date read once here in onCreate, not at the date already in the
        // field, so reopening a picker does not start from an earlier choice.
        Calendar calendar = Calendar.getInstance();

        final int mYear = calendar.get(Calendar.YEAR);

        final int mMonth = calendar.get(Calendar.MONTH);//获取月份，0表示1月份

        final int mDay = calendar.get(Calendar.DAY_OF_MONTH);//获取当前天数
        //开始日期
        btnstartdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(WanglaimingxiActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear is 0-based, so index 2 becomes "03"; the text takes
                                // the yyyy/MM/dd form that the send check parses and later splits
                                // on "/".
                                etStartdate.setText(String.format("%d/%02d/%02d", year, monthOfYear + 1, dayOfMonth));
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        //结束日期
        btnenddate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(WanglaimingxiActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                etEnddate.setText(String.format("%d/%02d/%02d", year, monthOfYear + 1, dayOfMonth));
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer thread dismisses the progress dialog later; closed here while its window is
        // still there, that later dismiss does nothing.
        if (proDialog != null) {
            proDialog.dismiss();
        }
    }

    @Override
    protected void initial() {
        /**
         * Toolbar 显示
         * 依次设置 标题 图标
         */
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_26));
        setToolbarNavIcon(R.mipmap.back100);

        // The customer and email fields cannot take focus or show a cursor, so their text comes
        // only from the selection dialog and from F.email.
        etCustomN.setCursorVisible(false);
        etCustomN.setFocusable(false);
        etCustomN.setFocusableInTouchMode(false);
        etMail.setCursorVisible(false);
        etMail.setFocusable(false);
        etMail.setFocusableInTouchMode(false);
        etMail.setText(F.email);
    }

    /**
     * Builds a multi-choice dialog over items and flags. flags is the live checked state, changed
     * in place by each tap, so ticks carry over between openings until a new code-1 customer reply
     * rebuilds the arrays.
     */
    private void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WanglaimingxiActivity.this);
        builder.setTitle(getString(R.string.dialogtitle_10));
        // Same view as etCustomN, found again so the positive button can write the selection into
        // it.
        final TextView tvResult = (TextView) findViewById(R.id.et_customN);
        builder.setMultiChoiceItems(items, flags, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                flags[which] = isChecked;
                // Rebuilt from scratch on every tap by joining the checked items in list order,
                // not tap order. With items A, B, C and A and C checked it becomes "A,C"; with
                // none checked it is empty.
                results[0] = "";
                for (int i = 0; i < flags.length; i++) {
                    if (flags[i]) {
                        if (results[0].equals("")) {
                            results[0] = items[i];
                        } else {
                            results[0] += "," + items[i];
                        }
                    }
                }
            }
        });
        //设置确定按钮
        builder.setPositiveButton(getString(R.string.dialogbutton_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field and custno only update on the positive button, but the ticks stay in
                // flags after cancel and appear again next time.
                tvResult.setText(results[0]);
                custno = results[0];
            }
        });

        builder.create().show();
    }

    /**
     * Loads the customer numbers for the selection dialog. Mobile and token go through
     * HttpUtil.getRequestUrl, and the reply goes to parseObject01.
     */
    private void getbdcustomN() {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        RequestQueue mQueue = HttpUtil.getRequestQueue(WanglaimingxiActivity.this);

        String url = HttpUtil.getRequestUrl("https://service.example:38830/wtdapi/getCustomer", params);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Json解析
                parseObject01(response);


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(WanglaimingxiActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });
        // 5000 ms timeout with up to 2 retries and Volley's default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mQueue.add(stringRequest);
    }

    private void parseObject01(String response) {
        Gson gs = new Gson();
        // The empty entity created here is replaced by the Gson result on the next line.
        customListEntity = new CustomListEntity();
        customListEntity = gs.fromJson(response, CustomListEntity.class);
        // list is cleared on every reply, but items and flags are replaced only on code 1. Any
        // other code keeps the previous arrays, which are still null on the first reply.
        list = new ArrayList<>();
        if (customListEntity.getCode() == 1) {

            // Both arrays get the customer count, and index i of items, flags and list refers to
            // the same customer. All entries start unchecked, so a reload drops earlier ticks.
            items = new String[customListEntity.getCustomers().size()];
            flags = new boolean[customListEntity.getCustomers().size()];
            for (int i = 0; i < customListEntity.getCustomers().size(); i++) {
                list.add(customListEntity.getCustomers().get(i).getCust_no());
                items[i] = customListEntity.getCustomers().get(i).getCust_no();
                flags[i] = false;
            }
        }
    }

    /**
     * Shows a fixed-text dialog whose positive button closes it and starts loginPageActivity; this
     * screen itself is not finished. The Activity argument serves as both the dialog's context and
     * the Intent's source.
     */
    public void showdialog(final Activity a) {
        //实例化对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        //设置对话框的标题
        builder.setTitle("异地登录提醒");
        //设置对话框的显示内容
        builder.setMessage("账号在其他设备登录，请重新登录！");
        //在对话框中添加一个按钮，并定制按钮的监听器
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            //点击按钮时触发该方法
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击确定后，关闭该对话框
                dialog.dismiss();
                Intent intent = new Intent(a, loginPageActivity.class);
                startActivity(intent);

            }
        });

        //显示对话框
        builder.create().show();
    }

    /**
     * Same as showdialog, but the message is the server's msg, so wanglaimingxiEntity must already
     * hold a reply.
     */
    public void showdialog1(final Activity a) {
        //实例化对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        //设置对话框的标题
        builder.setTitle("密码过期提醒");
        //设置对话框的显示内容
        builder.setMessage(wanglaimingxiEntity.getMsg());
        //在对话框中添加一个按钮，并定制按钮的监听器
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            //点击按钮时触发该方法
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击确定后，关闭该对话框
                dialog.dismiss();
                Intent intent = new Intent(a, loginPageActivity.class);
                startActivity(intent);

            }
        });

        //显示对话框
        builder.create().show();
    }

    /**
     * Send handler: checks that a customer, a start date and an end date are filled, validates the
     * range, then posts the query. Only bt_fasong is handled.
     */
    private class MyOnClickLister extends OnMultiClickListener {
        @Override
        public void onMultiClick(View v) {


            if (v.getId() == R.id.bt_fasong) {
                // Emptiness is checked on the customer field's text, but the value sent is custno;
                // the dialog's positive button sets both together.
                if (TextUtils.isEmpty(etCustomN.getText().toString().trim())) {
                    ToastUtil.show(WanglaimingxiActivity.this, getString(R.string.bd_warning15));
                } else if (TextUtils.isEmpty(etStartdate.getText().toString().trim())) {
                    ToastUtil.show(WanglaimingxiActivity.this, getString(R.string.bd_warning16));
                } else if (TextUtils.isEmpty(etEnddate.getText().toString().trim())) {
                    ToastUtil.show(WanglaimingxiActivity.this, getString(R.string.bd_warning17));
                } else {
                    String startdate = etStartdate.getText().toString().trim();
                    String enddate = etEnddate.getText().toString().trim();
                    // Same pattern the pickers write; a parse failure goes to the catch below and
                    // nothing is sent.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    try {
                        Date start = sdf.parse(startdate);
                        Date end = sdf.parse(enddate);
                        // Equal dates pass; only a start later than the end is rejected.
                        if (start.getTime() > end.getTime()) {
                            ToastUtil.show(WanglaimingxiActivity.this, getString(R.string.bd_warning18));
                            return;
                        }
                        // Whole days from integer division of the millisecond difference. In a
                        // 31-day month, day 1 to day 31 gives 30 and passes; day 1 to the 1st of
                        // the next month gives 31 and is rejected.
                        long days = (end.getTime() - start.getTime()) / (60 * 60 * 24 * 1000);
                        if (days > 30) {
                            ToastUtil.show(WanglaimingxiActivity.this, getString(R.string.bd_warning19));
                            return;
                        }


                    } catch (ParseException e) {
                        e.printStackTrace();
                        // A date typed by hand in another form can be neither checked nor sent.
                        ToastUtil.show(WanglaimingxiActivity.this, getString(R.string.wlmx_dateformat));
                        return;
                    }
                    // The fields are split on "/" and rejoined without separators, so a picker
                    // value of yyyy/MM/dd is sent as yyyyMMdd.
                    String[] startinfo = etStartdate.getText().toString().trim().split("/");
                    String[] endinfo = etEnddate.getText().toString().trim().split("/");
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("mobile", F.phone);
                    params.put("token", F.token);
                    // Sends F.email, the same value shown in the read-only et_mail field.
                    params.put("email", F.email);
                    params.put("yearstart", startinfo[0] + startinfo[1] + startinfo[2]);
                    params.put("yearend", endinfo[0] + endinfo[1] + endinfo[2]);
                    params.put("kunnr", custno);
                    // The dialog is dismissed only by this 20 s timer (or with the screen), never by
                    // the response, so it stays up the full 20 s even after the reply arrives.
                    proDialog = ProgressDialog.show(WanglaimingxiActivity.this, "", "数据加载中");
                    // The timer sleeps on its own thread and calls dismiss() from there; an
                    // interrupt ends the sleep early and still reaches the dismiss.
                    new Thread() {
                        public void run() {
                            try {
                                sleep(20 * 1000);
                                // 20s后关闭加载框
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            proDialog.dismiss();
                        }
                    }.start();
                    RequestQueue mQueue = HttpUtil.getRequestQueue(WanglaimingxiActivity.this);//获取请求队列

                    JSONObject jsonObject = new JSONObject(params);

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://service.example:38830/wtdapi/sap/ZWTSD_KUNNR_WLMXZ", jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            parseObjectNew(response.toString());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.show(WanglaimingxiActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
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
                    // 5000 ms timeout with up to 2 retries, so a slow reply can cause the same
                    // query to be sent again.
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                            2,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    mQueue.add(jsonObjectRequest);

                }
            }
        }

        /**
         * Parses the send reply into wanglaimingxiEntity before either dialog reads it.
         */
        private void parseObjectNew(String response) {

            Gson gson = new Gson();
            wanglaimingxiEntity = gson.fromJson(response, WanglaimingxiEntity.class);
            //getCode==1成功  否则失败
            if (wanglaimingxiEntity.getCode() == 1) {
                ToastUtil.show(WanglaimingxiActivity.this, wanglaimingxiEntity.getMsg());
            } else if (wanglaimingxiEntity.getCode() == 9) {
                if (wanglaimingxiEntity.getMsg().indexOf("密码已到期") == -1) {
                    showdialog(WanglaimingxiActivity.this);
                } else {
                    showdialog1(WanglaimingxiActivity.this);

                }
            } else {
                ToastUtil.show(WanglaimingxiActivity.this, wanglaimingxiEntity.getMsg());
            }

        }

    }
}
