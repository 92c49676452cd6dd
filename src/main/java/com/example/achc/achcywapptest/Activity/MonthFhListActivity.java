/*
 * Fetches one customer's monthly shipment statistics and shows them in two lists. onCreate binds
 * the views and calls ininData, which posts a query under a progress dialog, before it creates the
 * adapters. This order works because Volley delivers the reply on the main thread, which happens
 * only after onCreate has returned. parseObject stores the reply in monthFhEntity, which the flat
 * XListView adapter reads directly. On code 1, initDate builds one expandable group with child
 * rows from the matnr list, while code 9 shows a re-login dialog instead.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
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
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.MonthFhEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.example.achc.achcywapptest.view.XListView;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//月份出货统计

public class MonthFhListActivity extends BaseActivity {
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_customname)
    TextView tvCustomname;
    @BindView(R.id.tv_listview)
    XListView tvListview;
    @BindView(R.id.back)
    ImageButton back;

    private Handler handler;
    private int NUM = 20;
    public SharedPreferences sp;
    private String Phone;
    /**
     * The dialog is shown in ininData and dismissed by the 10-second timer thread, by parseObject
     * on codes other than 9, by a failed request, or with the screen in onDestroy.
     */
    private ProgressDialog proDialog;
    /**
     * Holds the latest parsed reply. MyAdapter and initDate read it directly, so replacing it
     * changes what the flat list shows on its next redraw.
     */
    private MonthFhEntity monthFhEntity;
    private MyAdapter adapter;


    @BindView(R.id.lv)
    ExpandableListView lv;
    /**
     * Group rows of the expandable list, handed to mAdapter in onCreate; initDate appends to this
     * list and then notifies the adapter.
     */
    List<FirstModel> mListData;
    private ExpandListViewTwoAdapter mAdapter;
    List<SecondModel> listSecondModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_monthfh);

        ButterKnife.bind(this);
        ininData();
        initial();

        adapter = new MyAdapter();
        tvListview.setAdapter(adapter);
        // Both pull gestures are off, so the data loads once per screen and is not reloaded here.
        tvListview.setPullRefreshEnable(false);
        tvListview.setPullLoadEnable(false);

        //初始化Adapter
        mListData = new ArrayList<>();
        listSecondModel = new ArrayList<>();
        mAdapter = new ExpandListViewTwoAdapter(mListData, this);
        lv.setAdapter(mAdapter);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
                    public void onClick(View view) {
                MonthFhListActivity.this.finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer thread dismisses the progress dialog later; closed here while its window is
        // still there, that later dismiss does nothing.
        proDialog.dismiss();
    }

    /**
     * Sets the toolbar title and back icon, and puts F.curkhname into the customer name label
     * above the lists.
     */
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_19));
        setToolbarNavIcon(R.mipmap.back100);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        tvCustomname.setText(F.curkhname);
    }

    /**
     * Shows the progress dialog before sending, so the timer thread and each reply path find
     * proDialog already set when they dismiss it.
     */
    private void ininData() {

        Map<String, Object> map = new HashMap<>();
        map.put("mobile", F.phone);
        map.put("token", F.token);
        //月份出货统计I_SIGN=2
        map.put("i_sign", "2");
        map.put("kunnr", F.querykhdh);

        //实例化进度条
        proDialog = ProgressDialog.show(MonthFhListActivity.this, "", "");
        //实例化一个线程
        new Thread() {
            // Whatever the reply does, this thread closes the dialog after 10 s, so a slow or lost
            // reply leaves the spinner up for at most that long.
            public void run() {
                try {
                    //休眠10秒
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //关闭ProgressDialog
                proDialog.dismiss();
            }
        }.start();

        RequestQueue queue = HttpUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST,
                HttpUtil.getRequestUrl("https://api.example:38830/wtdapi/sap/ZWTSD_GET_LIKP_DETAIL", map),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Volley calls this on the main thread, so parseObject may update views
                        // and adapters directly.
                        parseObject(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request closes the dialog and toasts the error text; monthFhEntity and
                // both lists stay as they were.
                proDialog.dismiss();
                ToastUtil.show(MonthFhListActivity.this, VolleyErrorHelper
                        .getMessage(error, getApplicationContext()));

            }

        });
        // Sets a 5000 ms timeout and 2 retries, each doubling the timeout, so the tries wait 5, 10
        // and 20 s, up to three tries in total.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

    }


    /**
     * Branches on the reply code. Code 1 builds the expandable group, closes the dialog and toasts
     * the message; code 9 picks one of two re-login dialogs and leaves the progress dialog to the
     * timer; any other code closes the dialog and toasts the message.
     */
    private void parseObject(String json) {
        Gson gson = new Gson();
        monthFhEntity = new MonthFhEntity();
        monthFhEntity = gson.fromJson(json, MonthFhEntity.class);
        if (monthFhEntity.getCode() == 1) {
            initDate();
            proDialog.dismiss();
            ToastUtil.show(MonthFhListActivity.this, monthFhEntity.getMsg());
        } else if (monthFhEntity.getCode() == 9) {
            // indexOf gives -1 when the expired-password phrase is missing, so a code 9 without it
            // is treated as a login on another device, and one with it opens showdialog1.
            if (monthFhEntity.getMsg().indexOf("密码已到期") == -1) {
                showdialog(this);
            } else {
                showdialog1(this);
            }
        } else {
            proDialog.dismiss();
            ToastUtil.show(MonthFhListActivity.this, monthFhEntity.getMsg());
        }
        // Runs for every code, so when the reply has no data_dates the flat list redraws with 0
        // rows.
        adapter.setData(monthFhEntity.getData_dates());
    }


    /**
     * Confirming closes the alert and starts loginPageActivity; this screen is not finished, so it
     * stays beneath the login screen.
     */
    public void showdialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, loginPageActivity.class);
                startActivity(intent);
            }
        });


        AlertDialog dialog = builder.create();

        dialog.show();
    }

    //密码过期弹框
    public void showdialog1(Activity activity) {
        // Shows the server's message rather than fixed text, so monthFhEntity must already hold
        // the reply, as it does when parseObject calls this.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        builder.setMessage(monthFhEntity.getMsg());
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, loginPageActivity.class);
                startActivity(intent);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    /**
     * Flat list of data_dates rows. getCount and getView read monthFhEntity.getData_dates() on
     * every call, and setData triggers the redraw.
     */
    private class MyAdapter extends BaseAdapter {

        List<MonthFhEntity.DataDatesBean> dataDatesBeans;
        public void setData(List<MonthFhEntity.DataDatesBean> dataDatesBeans) {
            this.dataDatesBeans = dataDatesBeans;
            notifyDataSetChanged();

        }
        @Override
        public int getCount() {
            if (monthFhEntity == null || monthFhEntity.getData_dates() == null) {
                return 0;
            } else {
                return monthFhEntity.getData_dates().size();
            }
        }



        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }



        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated from the application context for each position, so the
            // passed-in view is not reused.
            view = View.inflate(getApplication(), R.layout.item_expand_lv_second, null);

            TextView tvTitle = (TextView) view.findViewById(R.id.tv);
            TextView tvRight = (TextView) view.findViewById(R.id.tvright);

            if (monthFhEntity.getData_dates()!=null){
                tvTitle.setText(monthFhEntity.getData_dates().get(i).getSubtitle());
                //若出货数量小于1.则以0+数字显示
                DecimalFormat decimalFormat=new DecimalFormat(",##0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
                // Parses subdata as a double and formats it with grouping and one decimal, e.g.
                // "1234.56" shows as "1,234.6"; a non-numeric or empty string throws
                // NumberFormatException.
                tvRight.setText(decimalFormat.format(Double.parseDouble(monthFhEntity.getData_dates().get(i).getSubdata())));
            }

            return view;
        }


    }

    /**
     * Only when matnr is present, adds one group titled with the dates field and showing fkimg as
     * a total in tons, e.g. "12345.67" becomes "12,345.7 吨". One child per matnr entry follows,
     * using the same number format.
     */
    private void initDate() {
        if (monthFhEntity.getMatnr() != null) {
            DecimalFormat decimalFormat = new DecimalFormat(",##0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
            FirstModel model = new FirstModel();
            model.setCheck(false);
            model.setTitle(monthFhEntity.getDates());
            model.setRightdata(decimalFormat.format(Double.parseDouble(monthFhEntity.getFkimg())) + " 吨");
            // The group takes listSecondModel before the loop fills it, so the children added
            // below belong to this group.
            model.setListSecondModel(listSecondModel);
            mListData.add(model);


            for (int j = 0; j < monthFhEntity.getMatnr().size(); j++) {
                SecondModel secondModel = new SecondModel();
                secondModel.setCheck(false);
                secondModel.setTitle(monthFhEntity.getMatnr().get(j).getSubtitle());
                secondModel.setRightdata(decimalFormat.format(Double.parseDouble(monthFhEntity.getMatnr().get(j).getSubdata())));
                listSecondModel.add(secondModel);

            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
