/*
 * Lists a customer's orders, fetched with phone, token and customer values read from static fields
 * of F. ininData shows a progress dialog and posts the request. parseObject stores the parsed
 * reply in createOrderListEntry, which the adapter and the row-click handler both read. The reply
 * code decides between showing the list, showing a no-data label, or showing a dialog that sends
 * the user to login. Pull-to-refresh and load-more both rerun ininData after 2 s from a shared NUM
 * budget. Tapping a row stores that order's vbeln and fkimg1 in F, and confirming a type choice
 * opens OrderDescActivity.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.example.achc.achcywapptest.entity.CreateOrderListEntry;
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

public class CreateOrderListActivity extends BaseActivity implements XListView.IXListViewListener{
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;

    /**
     * Holds the latest parsed reply. It stays null until the first response, which is why getCount
     * checks it before reading the orders.
     */
    private CreateOrderListEntry createOrderListEntry;
    /**
     * Created on the main thread in onCreate, so the delayed reload runnables run on the UI
     * thread. Its pending posts are cleared in onDestroy.
     */
    private Handler handler;
    /**
     * Reassigned by every ininData call; every branch of parseObject and the error listener
     * dismisses it.
     */
    private ProgressDialog proDialog;

    private MyAdapter adapter;
    @BindView(R.id.tv_orderlist)
    XListView tvOrderlist;
    @BindView(R.id.tv_nodata1)
    TextView tvNodata1;
    private String customContent;
    /**
     * The same instance is reused each time the dialog opens, so the last chosen index, starting
     * at 1, becomes the preselected option next time.
     */
    private RadioOnClick radioOnClick = new RadioOnClick(1);
    /**
     * Indexed by the dialog's choice: index 0 (dialogmessage_3) gives "1C" and index 1
     * (dialogmessage_4) gives "1A".
     */
    String[] items = { "1C","1A"};
    @BindView(R.id.tv_custnameorder)
    TextView tvCustnameorder;
    /**
     * One budget shared by refresh and load-more. Each delayed run decrements NUM before testing
     * it, so a reload happens for values 19 down to 1, which is 19 reloads in all. Later pulls
     * only stop the spinner.
     */
    private int NUM=20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_orderlist);
        ButterKnife.bind(this);
        tvCustnameorder.setText(F.khname);
        adapter = new MyAdapter();
        //设置适配器
        tvOrderlist.setAdapter(adapter);
        // The request is asynchronous, so the list stays empty (getCount returns 0) until
        // parseObject runs.
        ininData();
        initial();
        tvOrderlist.setPullRefreshEnable(true);
        tvOrderlist.setPullLoadEnable(true);
        tvOrderlist.setXListViewListener(this);
        // The handler reads the order at position minus one, so tapping position 1 uses
        // orders.get(0). The dialog opens first, but the F fields are set in this same call,
        // before the user can press a dialog button.
        tvOrderlist.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                show( );
                List<CreateOrderListEntry.OrdersBean> ordersBeen=createOrderListEntry.getOrders();
                F.vbeln=ordersBeen.get(position-1).getVbeln();
                F.ddNum=createOrderListEntry.getOrders().get(position-1).getFkimg1();
            }
        });
        back.setOnClickListener( new View.OnClickListener() {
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
        setToolbarTitle(getString(R.string.toolbartitle_15));
        setToolbarNavIcon(R.mipmap.back100);
    }
    /**
     * Sends mobile, token and khdh taken from F through the URL built by HttpUtil.getRequestUrl.
     * Each call opens a new blank progress dialog that the response handlers later dismiss.
     */
    private void ininData() {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile",F.phone);
        params.put("token", F.token);
        params.put("khdh", F.khdh);
        // 显示进度对话框
        proDialog = ProgressDialog.show(CreateOrderListActivity.this, "", "");
        RequestQueue orderlist_queue = HttpUtil.getRequestQueue(CreateOrderListActivity.this);
        String url = HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/sap/ZWTSD_GET_KUNNR_ORDERS",params);
        //定义一个成功响应的监听器，当网络请求数据成功时回调
        Response.Listener orderlist_listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseObject(response);
            }
        };
        // 定义一个错误监听器
        Response.ErrorListener orderlist_errlistener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                proDialog.dismiss();
                ToastUtil.show(CreateOrderListActivity.this,
                        VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        };
        StringRequest orderlist_request = new StringRequest( Request.Method.POST,url,
                orderlist_listener,orderlist_errlistener);
        // 设置超时时间5秒，最多重连2次
        orderlist_request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 发送数据
        orderlist_queue.add(orderlist_request);
    }

    @Override
    public void onRefresh() {
        // The reload starts after a 2000 ms delay. stopRefresh is called right away, before the
        // new response arrives, and also once the budget is spent, so the pull always ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM=NUM-1;
                if(NUM>0) {
                    ininData();
                    // The refresh label shows the local time as HH:mm, for example "14:05". It is
                    // set when the reload is sent, not when its reply arrives.
                    Date nowTime = new Date(System.currentTimeMillis());
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String date = sdf.format(nowTime);
                    tvOrderlist.setRefreshTime(date);
                    ToastUtil.show(CreateOrderListActivity.this, getString(R.string.ty_warning2));
                }
                tvOrderlist.stopRefresh();
            }
        }, 2000);
    }
    /**
     * Uses the same NUM budget and the same ininData call as onRefresh, so each load-more fetches
     * the whole order list again rather than a further page.
     */
    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM=NUM-1;
                if(NUM>0) {
                    ininData();
                    ToastUtil.show(CreateOrderListActivity.this, getString(R.string.ty_warning2));
                }
                tvOrderlist.stopRefresh();
            }
        }, 2000);
    }
    /**
     * A code of 1 shows the list and toasts the server message. A code of 9 opens a dialog that
     * leads to login: the password-expiry dialog when the message contains 密码已到期, otherwise the
     * signed-in-elsewhere dialog. Any other code hides the list and shows the col_warning1 text.
     * In every case the dialog is dismissed and setData runs, which triggers notifyDataSetChanged.
     */
    private void parseObject(String jsonStr) {
        Gson gson=new Gson();
        createOrderListEntry=new CreateOrderListEntry();
        createOrderListEntry=gson.fromJson(jsonStr,CreateOrderListEntry.class);
        if(createOrderListEntry.getCode()==1){
            tvNodata1.setVisibility(View.GONE);
            tvOrderlist.setVisibility(View.VISIBLE);
            tvNodata1.setText("");
            proDialog.dismiss();
            ToastUtil.show(CreateOrderListActivity.this, createOrderListEntry.getMsg());
        }else  if(createOrderListEntry.getCode()==9){
            proDialog.dismiss();
            if (createOrderListEntry.getMsg().indexOf("密码已到期") != -1) {
                showdialog1(CreateOrderListActivity.this);
            } else {
                showdialog( CreateOrderListActivity.this );
            }
        }else {
            tvNodata1.setVisibility(View.VISIBLE);
            tvOrderlist.setVisibility(View.GONE);
            tvNodata1.setText( getString( R.string.col_warning1));
            proDialog.dismiss();
        }
        //BaseAdapter的适配器 利用notifyDataSetChanged()
        adapter.setData(createOrderListEntry.getOrders());
    }



    /**
     * getCount and getView read the orders from createOrderListEntry rather than from the list
     * passed to setData, so setData mainly serves to call notifyDataSetChanged. The count is 0
     * while the entry or its orders are null.
     */
    private class MyAdapter extends BaseAdapter {
        List<CreateOrderListEntry.OrdersBean> ordersBeans;
        public void setData(List<CreateOrderListEntry.OrdersBean> ordersBeans) {
            this.ordersBeans = ordersBeans;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            if(createOrderListEntry==null||createOrderListEntry.getOrders()==null)
            { return 0;
            }else{
            return createOrderListEntry.getOrders().size();
            }

        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item object or id, so the click handler looks up the order by position
            // instead.
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 加载准备好的XML布局文件
            View view = View.inflate(getApplication(), R.layout.orderlist_item, null);
            // 根据id查找控件
            TextView tv_ordernumber=(TextView)view.findViewById(R.id.tv_ordernumber);
            TextView tv_erdat=(TextView)view.findViewById(R.id.tv_erdat);
            TextView tv_vbeln=(TextView)view.findViewById(R.id.tv_vbeln);
            TextView tv_ordersl=(TextView)view.findViewById(R.id.tv_ordersl);
            TextView tv_cpmc=(TextView)view.findViewById(R.id.tv_cpmc);
            TextView tv_zydd=(TextView)view.findViewById(R.id.tv_zydd);
            TextView tv_wtsl=(TextView)view.findViewById(R.id.tv_wtsl);
            TextView tv_1a1c=(TextView)view.findViewById(R.id.tv_1a1c);
            if(createOrderListEntry.getOrders()!=null){
                // The pattern groups thousands and keeps one decimal, so "12345.67" becomes
                // "12,345.7" and "0.04" becomes "0.0" (DecimalFormat rounds half-even).
                DecimalFormat df1 = new DecimalFormat(",##0.0");
                String fkimg1s=df1.format(Double.parseDouble(createOrderListEntry.getOrders().get(position).getFkimg1()));
                tv_ordernumber.setText(createOrderListEntry.getOrders().get(position).getMaktx());
                tv_erdat.setText(createOrderListEntry.getOrders().get(position).getErdat().toString());
                String vbeln= createOrderListEntry.getOrders().get(position).getVbeln();
                // Shows only the last four characters of vbeln after an asterisk, so "0012345678"
                // is shown as "*5678".
                tv_vbeln.setText("*"+vbeln.substring(vbeln.length()-4,vbeln.length()));
                tv_cpmc.setText(" > ");
                tv_ordersl.setText(createOrderListEntry.getOrders().get(position).getVtext());
                tv_zydd.setText("可开："+"   "+fkimg1s+" 吨 ");
            }
            return view;
        }
    }

    /**
     * The negative button has no listener, so it just closes the dialog, while F.vbeln and F.ddNum
     * keep the values the row click already stored. The positive button copies items at the chosen
     * index into F.fwtZl and then opens OrderDescActivity.
     */
    private void show( ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialogtitle_6));
        builder.setSingleChoiceItems(new String[]{getString(R.string.dialogmessage_3), getString(R.string.dialogmessage_4)}, radioOnClick.getIndex(), radioOnClick);
        builder.setNegativeButton(getString(R.string.dialogbutton_2), null);
        builder.setPositiveButton(getString(R.string.dialogbutton_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                F.fwtZl=items[radioOnClick.getIndex()];
                Intent intent = new Intent(CreateOrderListActivity.this, OrderDescActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }
    /**内部类，实现对话框单选按钮选择变化监听器接口*/
    class RadioOnClick implements DialogInterface.OnClickListener{
        private int index;
        public RadioOnClick(int index) {
            this.index = index;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        public int getIndex() {
            return index;
        }
        //重写onClick方法
        public void onClick(DialogInterface dialog, int whichButton){  setIndex(whichButton);
        }
    }
    /***
     * 异地登录
     */
    public void showdialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent=new Intent(context,loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }
    /**
     * Shows the server's own message from createOrderListEntry, which parseObject has just filled,
     * instead of fixed text. Confirming opens the login page.
     */
    public void showdialog1(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("密码过期提醒");
        builder.setMessage(createOrderListEntry.getMsg());
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent=new Intent(context,loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

}
