/*
 * Shows yesterday's and this month's delivery totals for the signed-in mobile number, along with a
 * list of per-customer amounts fetched by one Volley POST. onCreate fills in today's date and the
 * adapter, copies the stored mobile number into F.phone, and calls ininData, which opens a
 * progress dialog and queues the request. parseObject turns the JSON into queryFhEntity, fills in
 * the totals or shows a re-login or no-data message, and passes the orders to the adapter, which
 * reads queryFhEntity directly for every row. Tapping a row's amount copies that customer's
 * details into static F fields and opens a detail screen. Pull-to-refresh and load-more both
 * re-run ininData after 2 s, limited by the shared NUM counter.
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
import com.example.achc.achcywapptest.entity.QueryFhEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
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

public class QueryFhListActivity extends BaseActivity implements XListView.IXListViewListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbartitle)
    TextView toolbarTitle;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.tv_45)
    TextView tvMonthfh;
    @BindView(R.id.tv_46)
    TextView tvYesfh;
    @BindView(R.id.tv_47)
    TextView tvCurrentdate;
    @BindView(R.id.tv_listview)
    XListView tvListview;
    @BindView(R.id.tv_nodata)
    TextView tvNodata;
    @BindView(R.id.tv_historyfh)
    TextView tvHistoryfh;
    private MyAdapter adapter;
    /**
     * The most recent parsed response, replaced by each parseObject call. getCount, getView and
     * the row clicks all index into its orders list, so positions are only valid against this
     * object.
     */
    private QueryFhEntity queryFhEntity;
    private String Phone;
    private ProgressDialog proDialog;
    public SharedPreferences sp;
    private int NUM = 20;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_fhquery);
        ButterKnife.bind(this);//初始化butterknife
        // Pattern yyyy/MM/dd with zero-padded month and day; it is formatted once, so the header
        // keeps the date from when the screen was created.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = sdf.format(curDate);
        tvCurrentdate.setText(str);
        adapter = new MyAdapter();
        tvListview.setAdapter(adapter);
        sp = this.getSharedPreferences("default", MODE_PRIVATE);
        // Phone is never assigned in this class, so when no "mobile" entry is stored the default
        // passed in is null.
        F.phone = sp.getString("mobile", this.Phone);
        // The request is queued before initial() sets up the toolbar; the reply arrives later on
        // the main thread, so this order does not affect the UI.
        ininData();
        initial();
        tvListview.setPullRefreshEnable(true);
        tvListview.setPullLoadEnable(true);
        tvListview.setXListViewListener(this);
        tvHistoryfh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QueryFhListActivity.this, HistoryFhListActivity.class);
                startActivity(intent);
            }
        });
        back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                QueryFhListActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pull's reload waits 2 s and would open its dialog on a screen that is gone; the timer
        // thread dismisses the progress dialog later, which does nothing once it is closed here.
        handler.removeCallbacksAndMessages(null);
        proDialog.dismiss();
    }

    @Override
    protected void initial(){
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_16));
        setToolbarNavIcon(R.mipmap.back100);
    }
    /**
     * One adapter instance also listens for clicks on both amount fields of every row, and tells
     * them apart by view id in onClick.
     */
    private class MyAdapter extends BaseAdapter implements View.OnClickListener{

        List<QueryFhEntity.OrdersBean> ordersBeans;

        /**
         * Stores the list and triggers a redraw, but getCount and getView read queryFhEntity
         * rather than this field, so the redraw shows whatever queryFhEntity holds.
         */
        public void setData(List<QueryFhEntity.OrdersBean> ordersBeans) {
            this.ordersBeans = ordersBeans;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // Returns 0 before the first reply and when the reply has no orders array, so the list
            // stays empty in those cases.
            if(queryFhEntity != null){
                if (queryFhEntity.getOrders() != null){
                    return queryFhEntity.getOrders().size();
                }
            }
            return  0;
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
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the view passed in is not reused.
            View view1 = View.inflate(getApplication(), R.layout.fhquery_item,null);
            TextView tvCustomname = (TextView) view1.findViewById(R.id.tv_customname);
            TextView tvCustomyesfh = (TextView)view1.findViewById(R.id.tv_customyesfh);
            TextView tvCustommonthfh = (TextView)view1.findViewById(R.id.tv_custommonthfh);
            if(queryFhEntity != null) {
                // The pattern groups thousands and keeps one decimal: "1234.56" parses to 1234.56
                // and shows as "1,234.6", and "0.04" shows as "0.0".
                DecimalFormat df = new DecimalFormat(",##0.0");
                String y_fh = df.format(Double.parseDouble(queryFhEntity.getOrders().get(i).getD_fkimg()));
                String m_fh = df.format(Double.parseDouble(queryFhEntity.getOrders().get(i).getM_fkimg()));
                tvCustomname.setText(queryFhEntity.getOrders().get(i).getCust_name());
                tvCustomyesfh.setText(y_fh+" >");
                tvCustommonthfh.setText(m_fh+" >");
            }
            // The row position is stored under the view's own id as the tag key, and onClick reads
            // it back with the same key.
            tvCustomyesfh.setTag(R.id.tv_customyesfh,i);
            tvCustomyesfh.setOnClickListener(this);
            tvCustommonthfh.setTag(R.id.tv_custommonthfh,i);
            tvCustommonthfh.setOnClickListener(this);
            return view1;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.tv_customyesfh:{
                    int position = (int) view.getTag(R.id.tv_customyesfh);
                    // Drops the first five characters of the customer code, so "0000012345" is
                    // stored as "12345"; a code shorter than five characters would throw.
                    F.querykhdh = queryFhEntity.getOrders().get(position).getKunnr().substring(5);
                    DecimalFormat df = new DecimalFormat(",##0.0");
                    // Only the yesterday path stores a formatted amount in F.yesfh; the month path
                    // sets just the code, name and tag.
                    F.yesfh = df.format(Double.parseDouble(queryFhEntity.getOrders().get(position).getD_fkimg()));
                    // The tag is "1" for the yesterday path and "2" for the month path.
                    F.tag = "1";
                    F.curkhname = queryFhEntity.getOrders().get(position).getCust_name().toString();
                    Intent intent = new Intent(QueryFhListActivity.this, YesterdayFhListActivity.class);
                    startActivity(intent);
                    break;
                }
                case  R.id.tv_custommonthfh:{
                    int position = (int) view.getTag(R.id.tv_custommonthfh);
                    F.querykhdh = queryFhEntity.getOrders().get(position).getKunnr().substring(5);
                    F.curkhname = queryFhEntity.getOrders().get(position).getCust_name().toString();
                    F.tag = "2";
                    Intent intent = new Intent(QueryFhListActivity.this, MonthFhListActivity.class);
                    startActivity(intent);
                    break;
                }
            }
        }
    }

    private void ininData() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        params.put("i_sign", "1");
        // Opens with an empty title and message; parseObject, the error listener or the timer
        // thread below closes it.
        proDialog = ProgressDialog.show(this, "", "");//提示正在刷新
        // Closes the dialog after 2 s whether or not the reply has arrived, so the spinner never
        // blocks the screen for longer than that.
        new Thread() {
            public void run() {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                proDialog.dismiss();
            }
        }.start();
        RequestQueue queue = HttpUtil.getRequestQueue(this);//获取volley请求队列
        // Fetches the yesterday and month totals plus the per-customer orders for F.phone and
        // F.token; i_sign is sent as "1". The success callback runs parseObject on the main
        // thread, and an error closes the progress dialog and shows a toast.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://test.server.example:38830/wtdapi/sap/ZWTSD_GET_LIKP_TOTAL", params), //新建request对象，指定网址
                new Response.Listener<String>() {//传入受volley管理器分发Response成功的回调
                    @Override
                    public void onResponse(String response) {//对服务器返回的数据作处理
                        parseObject(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                proDialog.dismiss();
                ToastUtil.show(QueryFhListActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });
        //设置超时时间与重试次数
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);//把request对象扔进队列
    }

    @Override
    public void onRefresh() {
        // The handler posts to the main thread, so the reload and the header update happen on the
        // UI thread after the 2 s delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // NUM starts at 20 and is shared by pull-to-refresh and load-more. Once 19 reloads
                // have run in total, further pulls reload nothing, but the pull still ends.
                NUM--;
                if (NUM > 0) {
                    ininData();
                    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    String date = formatter.format(curDate);
                    tvListview.setRefreshTime(date);
                    ToastUtil.show(QueryFhListActivity.this,getString(R.string.ty_warning2));
                }
                tvListview.stopRefresh();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM--;
                if (NUM > 0) {
                    // Load-more simply reloads the same full list, because the request has no
                    // paging parameter.
                    ininData();
                    ToastUtil.show(QueryFhListActivity.this,getString(R.string.ty_warning2));
                }
                // XListView's stopRefresh ends a load as well as a refresh.
                tvListview.stopRefresh();
            }
        }, 2000);
    }
    /**
     * Runs on the main thread from the success listener and assumes the body is JSON matching
     * QueryFhEntity.
     */
    private void parseObject(String s) {
        Gson gson = new Gson();
        queryFhEntity = new QueryFhEntity();
        queryFhEntity = gson.fromJson(s, QueryFhEntity.class);
        // Code 1 is success: the totals are shown and the server's message appears as a toast.
        if (queryFhEntity.getCode() == 1) {
            tvNodata.setVisibility(View.GONE);
            tvListview.setVisibility(View.VISIBLE);
            tvNodata.setText("");
            DecimalFormat df = new DecimalFormat(",##0.0");
            // The server sends totals as numeric strings; they get the same one-decimal grouped
            // format as the rows, followed by the ton unit.
            String yes_fh = df.format(Double.parseDouble(queryFhEntity.getD_fkimg()));
            String month_fk = df.format(Double.parseDouble(queryFhEntity.getM_fkimg()));
            tvYesfh.setText(yes_fh+" 吨");
            tvMonthfh.setText(month_fk+" 吨");
            proDialog.dismiss();
            ToastUtil.show(QueryFhListActivity.this, queryFhEntity.getMsg());
        }else if(queryFhEntity.getCode() == 9){
            // An index other than -1 means the message contains the password-expired text, which
            // leads to the expiry dialog; any other code-9 message is treated as a login from
            // another device.
            if(!(queryFhEntity.getMsg().indexOf("密码已到期")==-1)){//提示输入新密码，确认则跳转至登录界面
                showdialog1(QueryFhListActivity.this);
            }else{//帐号在其他设备登录
                showdialog(QueryFhListActivity.this);
            }
        }else{
            // Any code other than 1 or 9 hides the list and shows the no-data text instead.
            tvNodata.setVisibility(View.VISIBLE);
            tvListview.setVisibility(View.GONE);
            tvNodata.setText(getString(R.string.cl_warning1));
            proDialog.dismiss();
        }
        // Runs for every code, so a failure reply also replaces the list; a null orders list gives
        // a count of 0.
        adapter.setData(queryFhEntity.getOrders());
    }
    /**
     * Shows a fixed notice about a login from another device, and its confirm button opens
     * loginPageActivity on top of this screen without finishing it.
     */
    public void showdialog(final Activity src) {//再次登录
        AlertDialog.Builder builder1 = new AlertDialog.Builder(src);
        builder1.setTitle("异地登录提醒");
        builder1.setMessage("账号在其他设备登录，请重新登录！");
        builder1.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(src, loginPageActivity.class);
                startActivity(intent);
            }
        });
        // 显示
        builder1.create().show();
    }
    /**
     * Uses the server's own message as the dialog text, so it reads queryFhEntity, which must
     * already hold the reply that triggered it.
     */
    public void showdialog1(final Activity src) {//再次登录
        AlertDialog.Builder builder1 = new AlertDialog.Builder(src);
        builder1.setTitle("密码过期提醒");
        builder1.setMessage(queryFhEntity.getMsg());
        builder1.setPositiveButton("确认",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(src, loginPageActivity.class);
                startActivity(intent);
            }
        });
        // 显示
        builder1.create().show();
    }
}
