/*
 * Lists the user's delivery places from the server and lets the user edit, add or delete them.
 * ininData posts a query whose reply goes to parseObject, which keeps it in deliveryEntity, picks
 * the visible view and hands the places to MyAdapter. Tapping a row or the toolbar's add label
 * writes the chosen place into F, using bdexpectedplace 0 for an edit or 1 for a new place. It
 * then leaves this screen for UpdateDeliveryActivity or BDDeliveryActivity. A long press confirms
 * and posts a delete, and a successful delete reloads the list 1 s later through handler; pulls
 * re-run ininData under the shared NUM limit.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.example.achc.achcywapptest.entity.BDDeleteEntity;
import com.example.achc.achcywapptest.entity.DeliveryEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.example.achc.achcywapptest.view.XListView;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 交货地点
 */


public class DeliveryActivity extends BaseActivity implements XListView.IXListViewListener {

    @BindView(R.id.toolbar_backbtn)
    ImageButton back;
    @BindView(R.id.tv_delivery_listview)
    XListView tvDeliverylist;
    @BindView(R.id.tv_nodata2)
    TextView tvNodata2;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_rightframe)
    FrameLayout toolbarRightFrame;



    /**
     * Adapter whose rows are drawn from deliveryEntity; it is attached in onCreate before the
     * first load.
     */
    private MyAdapter adapter;

    /**
     * Last parsed query reply, replaced on each reload. The click handler, the long-press handler
     * and the adapter all index into its place list, so they always see the latest reply.
     */
    private DeliveryEntity deliveryEntity;

    /**
     * Pull countdown shared by onRefresh and onLoadMore; each pull decrements it before checking.
     */
    private int NUM =20;

    /**
     * Carries the 2 s pull reloads and the 1 s post-delete reload; onDestroy removes every pending
     * one.
     */
    private Handler handler;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        setContentView(R.layout.activity_deliverylist);
        ButterKnife.bind(this);


        //创建adapter的对象
        adapter = new MyAdapter();
        //把adapter对象传递给listview
        tvDeliverylist.setAdapter(adapter);

        // Loading starts before initial() builds the toolbar; the reply arrives later through the
        // listener.
        ininData();
        initial();

        //下拉刷新，上拉加载--------------------------------------------------------------------------------
        tvDeliverylist.setPullRefreshEnable(true);
        tvDeliverylist.setPullLoadEnable(true);
        tvDeliverylist.setXListViewListener(this);

        // 交货地点点击事件-------------------------------------------------------------------------------------
        tvDeliverylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DeliveryActivity.this, UpdateDeliveryActivity.class);
                startActivity(intent);
                // This screen finishes at once and leaves the back stack. The F fields below are
                // still written within the same click, after startActivity and finish have been
                // called.
                finish();

                  // Edit mode sets bdexpectedplace to 0 and stores the tapped place's text and id.
                  // The position is one past the data index, so position 1 is the first place.
                  F.bdexpectedplace = 0;
                List<DeliveryEntity.ExpectedaplaceBean> expectedaplaceBeans = deliveryEntity.getExpectedaplace();
                F.expectedplace = expectedaplaceBeans.get(position-1).getExpectedplace();
                F.expectedplaceid = deliveryEntity.getExpectedaplace().get(position-1).getId();
            }
        });

        //顶部新建按钮,跳转到新建交货地点界面
        toolbarRightFrame.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(DeliveryActivity.this, BDDeliveryActivity.class);
                startActivity(intent);
                finish();

                // New-place mode sets bdexpectedplace to 1, an empty place name and id -1.
                F.bdexpectedplace = 1;
                F.expectedplace = "";
                F.expectedplaceid = -1;
            }
        });


        //顶部返回键
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //交货地点长按删除事件------------------------------------------------------------------------------------
        tvDeliverylist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView parent, View view,  final int position, long id) {

                // The long-pressed row's id goes to the confirm dialog, using the same position -
                // 1 offset. Returning true consumes the long press, so no item click follows it.
                deleteDialog(deliveryEntity.getExpectedaplace().get(position-1).getId());

                return true;
            }
        });

    }

    @Override
    protected void initial() {

        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_23));
        setToolbarNavIcon(R.mipmap.back100);

        //在标题头补充View
        TextView tvAdd = new TextView(activity);
        // The add label is a white TextView of 20 sp placed in the toolbar's right frame; its
        // click handler is set in onCreate.
        tvAdd.setText(R.string.bd_addtruck);
        tvAdd.setTextSize(20);
        tvAdd.setTextColor(Color.parseColor("#ffffff"));
        addToolbarRightFrame(tvAdd);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pull's delayed reload must not run once the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends one place query. mobile and token from F go through HttpUtil.getRequestUrl, and the
     * URL is POSTed through HttpUtil's queue. The reply reaches parseObject; a failure shows a
     * toast with VolleyErrorHelper's message.
     */
    private void ininData() {
        String url="https://service.example:38830/wtdapi/Queryarriveplace";

        Map<String, Object> stringMap = new HashMap<>();
        stringMap.put("mobile", F.phone);
        stringMap.put("token", F.token);

        url = HttpUtil.getRequestUrl(url, stringMap);
        // Local to this call, so each load closes its own dialog. Only the thread below closes it,
        // 200 ms later, whatever the reply.
        final ProgressDialog proDialog = ProgressDialog.show(this, "", "");

        new Thread() {
            public void run() {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //加载框消失
                proDialog.dismiss();
            }
        }.

                start();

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
                ToastUtil.show(DeliveryActivity.this,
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
     * Refresh and load-more both use NUM, which starts at 20; after 19 pulls neither reloads
     * again, but the pull still ends.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM--;
                if (NUM>0){
                    ininData();

                    // Stamps the header with the current time as HH:mm, for example 09:30.
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                    String formatDateTime = simpleDateFormat.format(date);
                    tvDeliverylist.setRefreshTime(formatDateTime);

                    ToastUtil.show(DeliveryActivity.this, getString(R.string.ty_warning2));
                }
                tvDeliverylist.stopRefresh();

            }
        }, 2000);

    }

    /**
     * Works like onRefresh without the time stamp and spends from the same NUM.
     */
    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM--;
                if (NUM>0){
                    ininData();

                    ToastUtil.show(DeliveryActivity.this, getString(R.string.ty_warning2));
                }
                tvDeliverylist.stopRefresh();

            }
        }, 2000);
    }

    /**
     * Asks for confirmation before deleting the place with this id. On confirm it POSTs id, mobile
     * and token through HttpUtil and passes the reply to parseObjectdelete; cancel only closes the
     * dialog. No loading dialog is shown for the delete.
     */
    private void deleteDialog(final Integer id) {
        //弹窗
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message);
        builder.setTitle(R.string.dialog_title);

        //为对话框设置一个“确定”按钮
        builder.setPositiveButton(R.string.dialog_btnsure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                 dialog.dismiss();

                String url = "https://service.example:38830/wtdapi/Deletearriveplace";

                Map<String, Object> stringMap = new HashMap<>();
                // The boxed Integer from the tapped place's getId() is sent as the id parameter.
                stringMap.put("id", id);
                stringMap.put("mobile", F.phone);
                stringMap.put("token", F.token);

                url = HttpUtil.getRequestUrl(url, stringMap);

                // 提交删除请求-------------------------------------------------------------------------------------------------------
                RequestQueue queue = HttpUtil.getRequestQueue(DeliveryActivity.this);
                StringRequest request = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {

                                parseObjectdelete(s);

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtil.show(DeliveryActivity.this,
                                VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
                    }
                });

                // 设置超时连接5秒
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The policy above allows up to three attempts. Because the default multiplier of
                // 1 doubles the timeout after each retry, the timeouts are 5 s, then 10 s, then 20
                // s.
                queue.add(request);
            }
        });
         //为对话框设置一个“取消”按钮
        builder.setNegativeButton(R.string.dialog_btncancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        //创建一个alertDialog对话框
        AlertDialog alertDialog = builder.create();
        //显示对话框
        alertDialog.show();
    }

    /**
     * Reads the delete reply. Code 1 toasts the server message and schedules a fresh ininData on
     * handler, so the list is fetched again; any other code only toasts the message.
     */
    private void parseObjectdelete(String s) {
        Gson gson = new Gson();
        BDDeleteEntity bdDeleteEntity = gson.fromJson(s,BDDeleteEntity.class);

        if (bdDeleteEntity.getCode()==1){

            ToastUtil.show(DeliveryActivity.this, bdDeleteEntity.getMsg());
            // The reload starts 1 s after the toast.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //重新加载数据
                    ininData();
                }
            }, 1000);
        }
        else{
            ToastUtil.show(DeliveryActivity.this,bdDeleteEntity.getMsg());
        }
    }

    /**
     * Keeps the reply in deliveryEntity and sets the views by its code, then passes the place list
     * to the adapter.
     */
    private void parseObject(String s) {
        Gson gson = new Gson();
        deliveryEntity = new DeliveryEntity();
        deliveryEntity = gson.fromJson(s, DeliveryEntity.class);

        // Code 1 with places shows the list and toasts the message; code 1 with none shows the
        // bd_warning9 text instead of the list.
        if (deliveryEntity.getCode()==1){
            if (deliveryEntity.getExpectedaplace().size()>0){
                tvNodata2.setVisibility(View.GONE);
                tvDeliverylist.setVisibility(View.VISIBLE);
                tvNodata2.setText("");
                ToastUtil.show(DeliveryActivity.this, deliveryEntity.getMsg());
            }else {
                tvNodata2.setVisibility(View.VISIBLE);
                tvDeliverylist.setVisibility(View.GONE);
                tvNodata2.setText(getString(R.string.bd_warning9));
            }
        }else if (deliveryEntity.getCode()==9){
            // For code 9, a message containing the password-expiry phrase opens showdialog1 with
            // the server's text; otherwise the fixed other-device notice opens.
            if (deliveryEntity.getMsg().indexOf("密码已到期")!=-1){
                showdialog1(DeliveryActivity.this);
            }else{
                showdialog(DeliveryActivity.this);
            }
        }else{
            // Other codes only toast the message and leave the visible view as it was.
            ToastUtil.show(DeliveryActivity.this,deliveryEntity.getMsg());
        }

        // Runs for every code; a null place list gives zero rows through getCount.
        adapter.setData(deliveryEntity.getExpectedaplace());
    }

    /**
     * Adapter over the place names in deliveryEntity. getCount and getView read deliveryEntity
     * directly, not the list given to setData.
     */
    private class MyAdapter extends BaseAdapter {

        List<DeliveryEntity.ExpectedaplaceBean> expectedaplaceBeans;

        public void setData(List<DeliveryEntity.ExpectedaplaceBean> expectedaplaceBeans) {
            this.expectedaplaceBeans = expectedaplaceBeans;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero rows before the first reply, or when the reply has no place list.
            if (deliveryEntity != null && deliveryEntity.getExpectedaplace() != null) {
                return deliveryEntity.getExpectedaplace().size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no item object or id; the click and long-press handlers index
            // deliveryEntity themselves.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {

            // A new row view is inflated per call, and each row shows only the place text.
            View view = View.inflate(getApplication(), R.layout.delivery_item, null);
            TextView tvplace = (TextView) view.findViewById(R.id.tv_place);

            if (deliveryEntity.getExpectedaplace() != null) {

                tvplace.setText(deliveryEntity.getExpectedaplace().get(i).getExpectedplace());

            }

            return view;
        }
    }

    /**
     * Other-device notice for code 9. Its confirm button opens loginPageActivity while this screen
     * stays in the back stack.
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
     * Password-expiry notice showing deliveryEntity's message, which parseObject set just before
     * calling it.
     */
    public void showdialog1(Activity activity){
        //弹窗
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        builder.setMessage(deliveryEntity.getMsg());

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
