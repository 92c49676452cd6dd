/*
 * Loads a credit list of customers for the phone number and token held in F and shows it in a
 * pull-to-refresh list. Tapping a row stores that customer in the shared F fields and opens
 * CreateOrderListActivity. onCreate binds the views and the adapter, then ininData posts a Volley
 * request whose reply goes to parseObject. parseObject picks the visible view, may send the user
 * back to the login screen, and hands the customer list to MyAdapter. Refresh and load-more re-run
 * ininData through handler after 2 s, limited by the shared NUM counter. The parsed reply lives in
 * customListEntity, which both the adapter and the click handler read.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.example.achc.achcywapptest.entity.CustomListEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.ShowDialog;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.example.achc.achcywapptest.view.XListView;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户列表
 */


public class CustomListActivity extends BaseActivity implements XListView.IXListViewListener {

    @BindView(R.id.toolbar_backbtn)
    ImageButton back;
    @BindView(R.id.tv_listview)
    XListView tvListview;
    @BindView(R.id.tv_nodata)
    TextView tvNodata;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_rightframe)
    FrameLayout toolbarRightFrame;

    /**
     * Adapter whose rows are drawn from customListEntity; it is created and attached to the list
     * in onCreate before the first request is sent.
     */
    private MyAdapter adapter;
    /**
     * Last parsed server reply. It is null until the first reply arrives and is replaced on every
     * reload, so rows and taps always refer to the latest reply.
     */
    private CustomListEntity customListEntity;
    /**
     * Never assigned in this class, so it is null when used as the default for the stored phone
     * number.
     */
    private String Phone;
    /**
     * Countdown shared by refresh and load-more. Each pull decrements it first and reloads only
     * while it stays above 0: from 20, pull 1 leaves 19 and reloads, pull 19 leaves 1 and reloads,
     * and pull 20 leaves 0 and does not.
     */
    private int NUM =20;
    public SharedPreferences sp;
    private Handler handler;
    /**
     * Loading dialog of the latest ininData call. parseObject closes it for every code except 9,
     * and the timer thread closes it after 5 s in any case.
     */
    private ProgressDialog proDialog;
    private ShowDialog showDialog;
    private String customContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_customlist);
        // Binding must follow setContentView so the BindView fields find their views; the adapter
        // and all listeners below use those fields.
        ButterKnife.bind(this);

        //创建adapter的对象
        adapter = new MyAdapter();
        //把adapter对象传递给listview
        tvListview.setAdapter(adapter);

        sp = getSharedPreferences("default", Context.MODE_PRIVATE);
        // The stored "mobile" value is copied into F.phone before ininData, which sends it with
        // the request; with no stored value it becomes null.
        F.phone = sp.getString("mobile",Phone);

        ininData();
        initial();

        //下拉刷新，上拉加载--------------------------------------------------------------------------------
        tvListview.setPullRefreshEnable(true);
        tvListview.setPullLoadEnable(true);
        // From here on, pulls on the list call onRefresh and onLoadMore.
        tvListview.setXListViewListener(this);

        // 客户点击事件-------------------------------------------------------------------------------------
        tvListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CustomListActivity.this,
                        CreateOrderListActivity.class);
                startActivity(intent);
                // The tapped position is one past the data index, so position 1 is the first
                // customer and position 3 reads index 2.
                List<CustomListEntity.CustomersBean> customXXBeans =
                        customListEntity.getCustomers();


                              // The customer number, name and p_butxt of the tapped row are
                              // written to F after startActivity has been called, within the same
                              // click.
                              F.khdh =   customXXBeans.get(position - 1).getCust_no();
                              F.khname =   customListEntity.getCustomers().get(position - 1).getCust_name();
                              F.comjc = customListEntity.getCustomers().get(position - 1).getP_butxt();

            }
        });

        //顶部返回键
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pull's delayed reload must not run once the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_1));
        setToolbarNavIcon(R.mipmap.back100);
    }

    /**
     * Sends one credit-list request. mobile and token from F are passed to HttpUtil.getRequestUrl,
     * and the resulting URL is POSTed through the queue from HttpUtil.getRequestQueue. The reply
     * goes to parseObject; a failure shows a toast with VolleyErrorHelper's message.
     */
    private void ininData() {
        String url="https://service.example:38830/wtdapi/sap/ZWTSD_GET_CUSTOMER_CREDIT";

        Map<String, Object> stringMap = new HashMap<>();
        stringMap.put("mobile", F.phone);
        stringMap.put("token", F.token);
        url = HttpUtil.getRequestUrl(url, stringMap);

        // Shows a blank loading dialog; each call replaces the field with a new one.
        proDialog = ProgressDialog.show(this,"","");

     // Closes the current dialog 5 s later, even when no reply comes or the reply takes the code-9
     // path, which leaves the dialog open.
     new Thread() {
          public void run() {
              try {
                  sleep(5000);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
              //加载框消失
              proDialog.dismiss();
          }
          }.start();

        //获取请求队列
        RequestQueue queue = HttpUtil.getRequestQueue(this);

        //创建请求
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        //解析数据
                        parseObject(s);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.show(CustomListActivity.this,
                        VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
            }
        });

        // 设置超时连接5秒
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //添加请求到请求队列中
        queue.add(request);
    }

    /**
     * Runs 2 s after a pull, on the main thread through handler.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each run spends one unit of NUM whether or not it reloads.
                NUM--;
                if (NUM>0){
                    ininData();

                    // Stamps the header with the current time as HH:mm, for example 14:05.
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                    String formatDateTime = simpleDateFormat.format(date);
                    tvListview.setRefreshTime(formatDateTime);

                    ToastUtil.show(CustomListActivity.this, getString(R.string.ty_warning2));
                }
                // Called after the limit too, so the header spinner always stops.
                tvListview.stopRefresh();

            }
        }, 2000);

    }

    /**
     * Works like onRefresh but without the time stamp. Both share NUM, so pulls in either
     * direction count toward the same 19 reloads.
     */
    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM--;
                if (NUM>0){
                    ininData();

                    ToastUtil.show(CustomListActivity.this, getString(R.string.ty_warning2));
                }
                tvListview.stopRefresh();

            }
        }, 2000);
    }

    /**
     * Turns the raw reply into customListEntity and updates the screen by its code, then passes
     * the customer list to the adapter.
     */
    private void parseObject(String s) {

        Gson gson = new Gson();

        customListEntity = new CustomListEntity();
        // A null or empty reply makes fromJson return null; it is then read as an empty reply
        // (code 0), which shows the no-data text.
        customListEntity = gson.fromJson(s, CustomListEntity.class);
        if (customListEntity == null) {
            customListEntity = new CustomListEntity();
        }

        // Code 1 closes the loading dialog early, shows the list and toasts the server message;
        // the rows are whatever customers came with it, even none.
        if (customListEntity.getCode()==1){
            tvNodata.setVisibility(View.GONE);
            tvListview.setVisibility(View.VISIBLE);
            tvNodata.setText("");
            proDialog.dismiss();
            ToastUtil.show(CustomListActivity.this, customListEntity.getMsg());
        }else if (customListEntity.getCode()==9){
           // For code 9, a message containing the password-expiry phrase opens showdialog1 with
           // the server's text; any other code-9 message opens the fixed other-device notice.
           // Neither branch closes proDialog or changes which view is visible.
           if (customListEntity.getMsg().indexOf("密码已到期")!=-1){
               showdialog1(CustomListActivity.this);
           }else{
               showdialog(CustomListActivity.this);
           }

        }else{
            // Any other code, including a missing reply, hides the list and shows the cl_warning1
            // text.
            tvNodata.setVisibility(View.VISIBLE);
            tvListview.setVisibility(View.GONE);
            tvNodata.setText(getString(R.string.cl_warning1));
            proDialog.dismiss();
        }

        // Runs for every code, including 9. getCustomers() may be null, which getCount turns into
        // zero rows.
        adapter.setData(customListEntity.getCustomers());

    }

    /**
     * List adapter over the customers in customListEntity. Each row shows name and number plus two
     * formatted amounts.
     */
    private class MyAdapter extends BaseAdapter {

        /**
         * Set by setData, but getCount and getView read customListEntity directly instead.
         */
        List<CustomListEntity.CustomersBean> customersBeans;

        public void setData(List<CustomListEntity.CustomersBean> customersBeans) {
            this.customersBeans = customersBeans;
            // Makes the list call getCount and getView again for the new reply.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero rows before the first reply, or when the reply has no customer list.
            if (customListEntity != null && customListEntity.getCustomers() != null) {
                return customListEntity.getCustomers().size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no item object or id; the click handler indexes customListEntity itself.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call, without reusing convertView.
            View view = View.inflate(getApplication(), R.layout.list_item, null);
            TextView tvCustom = (TextView) view.findViewById(R.id.tv_custom);
            TextView tvMoney = (TextView) view.findViewById(R.id.tv_money);
            TextView tvCustNo = (TextView) view.findViewById(R.id.tv_custno);
            TextView tvComjc = (TextView) view.findViewById(R.id.tv_comjc);

            TextView tvSauft = (TextView) view.findViewById(R.id.tv_sauft);
            TextView tvKlimk = (TextView) view.findViewById(R.id.tv_klimk);


            if (customListEntity.getCustomers() != null) {

                // Groups thousands and keeps one decimal: 12345.67 becomes "12,345.7" and 0
                // becomes "0.0".
                DecimalFormat df = new DecimalFormat(",##0.0");
                // p_sauft and p_klimk are strings parsed with Double.parseDouble. A null field
                // throws NullPointerException, and non-numeric text throws NumberFormatException.
                String yj = df.format(Double.parseDouble(customListEntity.getCustomers().get(i).getP_sauft()) + Double.parseDouble(customListEntity.getCustomers().get(i).getP_klimk()));

                String wf = df.format(Double.parseDouble(customListEntity.getCustomers().get(i).getP_sauft()));
                String dd = df.format(Double.parseDouble(customListEntity.getCustomers().get(i).getP_klimk()));

                // Name and number share one line, three spaces apart, e.g. "Name   10001".
                tvCustom.setText(customListEntity.getCustomers().get(i).getCust_name() + "   " + customListEntity.getCustomers().get(i).getCust_no());
                // tvCustNo gets the p_klimk amount and tvKlimk gets the p_sauft amount, each
                // followed by the currency suffix. tvMoney, tvComjc and tvSauft get fixed labels.
                tvCustNo.setText(dd+ " 元 ");
                tvMoney.setText(getString(R.string.tv_kkddye));
                tvComjc.setText(" >");
                tvSauft.setText(getString(R.string.tv_sauft));
                tvKlimk.setText(wf + " 元 ");

            }

            return view;
        }
    }

    /**
     * Modal notice for the other-device code-9 case. Its confirm button opens loginPageActivity
     * and leaves this screen in the back stack.
     */
    public void showdialog(Activity activity){
        //弹窗
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");

        builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }


    /**
     * Same as showdialog, but titled for password expiry and showing the message from
     * customListEntity, which parseObject has just set.
     */
    public void showdialog1(Activity activity){
        //弹窗
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        builder.setMessage(customListEntity.getMsg());

        builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }


}
