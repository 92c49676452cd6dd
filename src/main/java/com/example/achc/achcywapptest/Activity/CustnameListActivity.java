/*
 * Shows the customer list for the logged-in phone and token and lets the user pick one customer.
 * onCreate connects the XListView to MyAdapter and sends the first POST through ininData. Each
 * pull to refresh or load more waits two seconds on the shared Handler, then resends the same
 * request while the shared NUM counter stays positive. The Volley reply goes to parseObject, which
 * stores the parsed entity in customCustnameEntiy, swaps the empty-state text, routes code 9 to
 * one of two re-login dialogs and hands the customers to the adapter. MyAdapter reads its count
 * and rows from that stored entity, and a row tap copies the chosen customer into static fields of
 * F before opening UpdateCustnameActivity.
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
import com.example.achc.achcywapptest.entity.CustomCustnameEntiy;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.example.achc.achcywapptest.view.XListView;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustnameListActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Shared reload budget for onRefresh and onLoadMore. Both decrement it before checking, so
     * starting at 20 the pulls allow 19 reloads in total, and from the 20th pull on they only
     * close the indicator.
     */
    private int NUM = 20;
    private MyAdapter adapter;
    /**
     * Created in onCreate before any pull can post to it; onDestroy clears its queue.
     */
    private Handler handler;
    /**
     * Holds the last parsed reply and is null until the first one arrives. MyAdapter, the item
     * click and showdialog1 all read it.
     */
    private CustomCustnameEntiy customCustnameEntiy;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.tv_custnamelist)
    XListView tvCustnamelist;
    @BindView(R.id.tv_nodata2)
    TextView tvNodata2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_custnamelist);
        ButterKnife.bind(this);
        adapter = new MyAdapter();
        tvCustnamelist.setAdapter(adapter);
        // The request is sent before the pull settings and listeners below are set. Volley hands
        // the reply to the main thread only after onCreate returns, so the list is fully set up by
        // then.
        ininData();
        initial();

        tvCustnamelist.setPullRefreshEnable(true);
        tvCustnamelist.setPullLoadEnable(true);

        tvCustnamelist.setXListViewListener(this);

        //listview的每一项的点击事件
        tvCustnamelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(CustnameListActivity.this, UpdateCustnameActivity.class);
                startActivity(intent);
                finish();
                List<CustomCustnameEntiy.CustomersBean> customers = customCustnameEntiy.getCustomers();
                //从1开始
                F.pernrname = customers.get(position - 1).getCust_no();
                F.custname = customCustnameEntiy.getCustomers().get(position - 1).getCust_name();
                F.custid = customCustnameEntiy.getCustomers().get(position - 1).getId();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_13));
        setToolbarNavIcon(R.mipmap.back100); //设置导航栏图片
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pull's delayed reload must not run once the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void ininData() {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        //显示等待框
        final ProgressDialog proDialog = ProgressDialog.show(this, "", "");
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                proDialog.dismiss();
            }

        }.start();

        RequestQueue queue = HttpUtil.getRequestQueue(this);
        // The mobile and token params go to HttpUtil.getRequestUrl along with the endpoint. Both
        // callbacks run on the main thread, so they may touch the views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://test.corp.example:38830/wtdapi/getCustomer", params), new Response.Listener<String>() {
            public void onResponse(String response) {
                parseObject(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(CustnameListActivity.this, VolleyErrorHelper.getMessage(error, CustnameListActivity.this.getApplicationContext()));
            }
        });
        // The first try times out after 5000 ms, with up to 2 retries. Volley's default multiplier
        // of 1 doubles the timeout on each retry, so the tries wait 5, 10 and 20 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // NUM is decremented before the check, so once it reaches 0 no later pull sends a
                // request.
                NUM--;
                if (NUM > 0) {
                    ininData();

                    Date date = new Date(System.currentTimeMillis());
                    // HH:mm gives a 24-hour stamp such as 14:05, which is shown as the last
                    // refresh time.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                    String time = simpleDateFormat.format(date);
                    tvCustnamelist.setRefreshTime(time);
                    ToastUtil.show(CustnameListActivity.this, getString(R.string.ty_warning2));
                }
                // This runs on every pull, even after the budget is used up, so the header stops
                // spinning whether or not a request was sent.
                tvCustnamelist.stopRefresh();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the same NUM budget as onRefresh, so pulls in either direction count
                // against one total.
                NUM--;
                if (NUM > 0) {
                    ininData();
                    ToastUtil.show(CustnameListActivity.this, getString(R.string.ty_warning2));
                }
                // XListView's stopRefresh ends the load as well.
                tvCustnamelist.stopRefresh();
            }
        }, 2000);
    }

    private void parseObject(String response) {
        Gson gson = new Gson();
        customCustnameEntiy = new CustomCustnameEntiy();
        customCustnameEntiy = gson.fromJson(response, CustomCustnameEntiy.class);
        // Code 1 is success, code 9 asks the user to log in again, and any other code only shows
        // msg.
        if (customCustnameEntiy.getCode() == 1) {
            // An empty list hides the XListView and shows tvNodata2 instead. A non-empty list
            // restores the XListView and shows msg as a toast.
            if (customCustnameEntiy.getCustomers().size() <= 0) {
                tvNodata2.setVisibility(View.VISIBLE);
                tvCustnamelist.setVisibility(View.GONE);
                tvNodata2.setText(getString(R.string.cl_warning1));
            } else {
                tvNodata2.setVisibility(View.GONE);
                tvCustnamelist.setVisibility(View.VISIBLE);
                tvNodata2.setText("");
                ToastUtil.show(this, customCustnameEntiy.getMsg());
            }
        } else if (customCustnameEntiy.getCode() == 9) {
            // If msg lacks the checked phrase, showdialog shows its fixed text. Otherwise
            // showdialog1 shows msg itself.
            if (customCustnameEntiy.getMsg().indexOf("密码已到期") == -1) {
                showdialog(CustnameListActivity.this);
            } else {
                showdialog1(CustnameListActivity.this);
            }
        }else {
            ToastUtil.show(this, customCustnameEntiy.getMsg());
        }

        // Runs after every branch, so the adapter redraws from the newest entity whatever the code
        // was.
        adapter.setData(customCustnameEntiy.getCustomers());
    }

    /**
     * Supplies rows to the XListView. setData stores the list and triggers a redraw, but the count
     * and row text are read from customCustnameEntiy, which parseObject has already replaced by
     * that point.
     */
    private class MyAdapter extends BaseAdapter {
        List<CustomCustnameEntiy.CustomersBean> customersBeans;

        public void setData(List<CustomCustnameEntiy.CustomersBean> customersBeans) {
            this.customersBeans = customersBeans;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 0 until a reply is parsed or when the reply has no customers list; otherwise
            // returns the size of that list.
            if (customCustnameEntiy != null) {
                if (customCustnameEntiy.getCustomers() != null)
                    return customCustnameEntiy.getCustomers().size();
            } else
                return 0;
            return 0;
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
            // A new row is inflated on every call; the view passed in for reuse is not used.
            View v = View.inflate(getApplication(), R.layout.custname_item, null);
            TextView tv_pernrname = v.findViewById(R.id.tv_pernrname);
            TextView tv_custname = v.findViewById(R.id.tv_custname);
            if (customCustnameEntiy.getCustomers() != null) {

                // Each row shows cust_no after the pernr_name label and cust_name after the
                // cust_name label.
                tv_pernrname.setText(getString(R.string.pernr_name) + " : " + customCustnameEntiy.getCustomers().get(i).getCust_no());
                tv_custname.setText(getString(R.string.cust_name) + " : " + customCustnameEntiy.getCustomers().get(i).getCust_name());
            }
            return v;
        }
    }

    /**
     * The single button closes the dialog and starts loginPageActivity. This screen is not
     * finished, so it stays below the login page.
     */
    public void showdialog(final Activity activity) {

        AlertDialog.Builder tempBulder = new AlertDialog.Builder(activity);
        tempBulder.setTitle("异地登录提醒");
        tempBulder.setMessage("账号在其他设备登录，请重新登录！");
        tempBulder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, loginPageActivity.class);
                        startActivity(intent);
                    }
                });
        tempBulder.create().show();
    }

    /**
     * Works like showdialog, but the message is the server's msg, read from customCustnameEntiy
     * when the dialog is built.
     */
    public void showdialog1(final Activity activity) {

        AlertDialog.Builder tempBulder = new AlertDialog.Builder(activity);
        tempBulder.setTitle("密码过期提醒");
        tempBulder.setMessage(customCustnameEntiy.getMsg());
        tempBulder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(activity, loginPageActivity.class);

                        startActivity(intent);
                    }
                });
        tempBulder.create().show();
    }
}
