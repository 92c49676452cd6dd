/*
 * Lists the entries, each with a name and a number, returned for the signed-in account, and lets
 * the user open, add or delete them. ininData posts a query, and parseObject stores the reply in
 * peopleListEntity, which MyAdapter reads for its rows and the click handlers read to find the
 * tapped entry. A tap on a row or on the toolbar's right-hand text opens BDPeopleActivity, passes
 * the choice through static fields in F and closes this screen. A long press confirms and posts a
 * delete, after which a success reloads the list one second later. Pull-down and pull-up both
 * reload, limited by the NUM budget.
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
import com.example.achc.achcywapptest.entity.PeopleListEntity;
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
 * Acts as its own XListView listener, so the list's pull gestures call onRefresh and onLoadMore
 * below.
 */
public class PeopleListActivity extends BaseActivity implements XListView.IXListViewListener {
    /**
     * ButterKnife.bind in onCreate binds these fields after setContentView; tvNodata2 takes the
     * list's place when the server returns no entries.
     */
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.tv_peoplelist)
    XListView tvPeoplelist;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.tv_nodata2)
    TextView tvNodata2;
    @BindView(R.id.back)
    ImageButton back;

    /**
     * Runs the delayed reloads of onRefresh, onLoadMore and parseObjectdelete on the main thread.
     * onDestroy clears its queue, so none of those runnables run after the screen is gone.
     */
    private Handler handler;
    /**
     * NUM is the refresh budget. Each pull decrements it, and once it reaches 0, pulls stop
     * reloading and only end.
     */
    private int NUM = 20;
    /**
     * Last parsed reply; the adapter and both item listeners index its userphones list, so they
     * see whatever the most recent query returned.
     */
    private PeopleListEntity peopleListEntity;
    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_peoplelist);
        ButterKnife.bind(this);
        // The adapter is attached before ininData runs, so the reply, delivered later on the main
        // thread, has an adapter to fill.
        adapter = new MyAdapter();
        tvPeoplelist.setAdapter(adapter);
        ininData();
        initial();
        // Both pulls are enabled and routed to this activity's onRefresh and onLoadMore.
        tvPeoplelist.setPullRefreshEnable(true);
        tvPeoplelist.setPullLoadEnable(true);
        tvPeoplelist.setXListViewListener(this);
        tvPeoplelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // startActivity only queues the launch, so the F fields set after it, and after
                // finish, are in place by the time BDPeopleActivity is created.
                Intent intent = new Intent(PeopleListActivity.this, BDPeopleActivity.class);
                startActivity(intent);
                PeopleListActivity.this.finish();
                // bdpeople 0, together with the tapped entry's name, number and id, tells the next
                // screen to work on an existing entry.
                F.bdpeople = 0;
                //列表带头部，位置需要-1
                F.peoplename = peopleListEntity.getUserphones().get(i - 1).getPhone_name();
                F.peopleno = peopleListEntity.getUserphones().get(i - 1).getPhone_no();
                F.peopleid = peopleListEntity.getUserphones().get(i - 1).getId();


            }
        });
        toolbarRightFrame.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Opens the same screen as a row tap, but with bdpeople 1, empty name and number,
                // and id -1, so no existing entry is selected.
                Intent intent = new Intent(PeopleListActivity.this, BDPeopleActivity.class);
                startActivity(intent);
                PeopleListActivity.this.finish();
                F.bdpeople = 1;
                F.peoplename = "";
                F.peopleno = "";
                F.peopleid=-1;

            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PeopleListActivity.this.finish();
            }
        });

        // Long press offers a delete for that row's id, using the same header offset as a tap.
        // Returning true consumes the press, so the tap listener does not also fire.
        tvPeoplelist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                deleteDialog(peopleListEntity.getUserphones().get(i - 1).getId());
                return true;
            }
        });

    }

    /**
     * Adds a white, 20 sp text view to the toolbar's right frame; taps on that frame go to the
     * listener set in onCreate.
     */
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_12));
        setToolbarNavIcon(R.mipmap.back100);
        TextView textView = new TextView(activity);
        textView.setText(R.string.bd_addtruck);
        textView.setTextSize(20);
        textView.setTextColor(Color.parseColor("#ffffff"));
        addToolbarRightFrame(textView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts the query with the phone and token from F. Every call, including refreshes and the
     * reload after a delete, shows its own progress dialog, which a 200 ms timer closes whether or
     * not the reply has come.
     */
    private void ininData() {

        Map<String, Object> map = new HashMap<>();
        map.put("mobile", F.phone);
        map.put("token", F.token);

        //实例化进度条
        final ProgressDialog proDialog = ProgressDialog.show(PeopleListActivity.this, "", "");
        new Thread() {
            public void run() {
                try {
                    //休眠200毫秒
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //关闭ProgressDialog
                proDialog.dismiss();
            }
        }.start();

        RequestQueue queue = HttpUtil.getRequestQueue(this);

        StringRequest request = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api.example:38830/wtdapi/QueryPhone", map),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                          parseObject(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only shows a toast; parseObject is not called, so the list
                // keeps its previous rows.
                ToastUtil.show(PeopleListActivity.this, VolleyErrorHelper
                        .getMessage(error, getApplicationContext()));
            }
        });
        // Sets a 5 s timeout and 2 retries, each retry doubling the timeout (5, 10, then 20 s).
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

    }


    @Override
    public void onRefresh() {
        // After a 2 s delay, the list is reloaded, the header shows the time as HH:mm, and a toast
        // appears. With NUM starting at 20, that makes 19 reloads; later pulls only end.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // NUM is shared with onLoadMore, so pulls of either kind draw on the same budget.
                NUM--;
                if (NUM > 0) {
                    ininData();
                    // 获取当前系统时间
                    Date date = new Date(System.currentTimeMillis());
                    // 指定时间的显示格式
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String time = format.format(date);// 时间的转换

                    // 刷新完成后显示最后一次刷新时间
                    tvPeoplelist.setRefreshTime(time);
                    ToastUtil.show(PeopleListActivity.this, getString(R.string.ty_warning2));
                }
                // Called outside the NUM check, so a pull past the budget still ends after the 2 s
                // delay.
                tvPeoplelist.stopRefresh();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // Same 2 s delayed reload as onRefresh, drawing on the same NUM budget, but it does not
        // update the refresh time.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                NUM--;
                if (NUM > 0) {
                    ininData();
                    ToastUtil.show(PeopleListActivity.this, getString(R.string.ty_warning2));
                }
                // XListView's stopRefresh ends the load as well, so the footer resets.
                tvPeoplelist.stopRefresh();
            }
        }, 2000);

    }

    //长按弹出删除Dialog
    private void deleteDialog(Integer id) {
        // Only the positive button sends DeletePhone with the id, phone and token, and its reply
        // goes to parseObjectdelete. The listener captures id, so the request uses the row that
        // was pressed when the dialog opened.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message);
        builder.setTitle(R.string.dialog_title);
        builder.setPositiveButton(R.string.dialog_btnsure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Map<String, Object> map = new HashMap<>();
                map.put("id", id);
                map.put("mobile", F.phone);
                map.put("token", F.token);
                RequestQueue queue = HttpUtil.getRequestQueue(PeopleListActivity.this);
                StringRequest request = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api.example:38830/wtdapi/DeletePhone", map),
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                parseObjectdelete(response);
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(PeopleListActivity.this, VolleyErrorHelper
                                .getMessage(error, getApplicationContext()));
                    }
                });
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(request);
            }
        });
        builder.setNegativeButton(R.string.dialog_btncancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the alert; nothing is sent.
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * On code 1, the toast shows, and one second later the list is reloaded. Any other code only
     * shows the message.
     */
    private void parseObjectdelete(String json) {
        Gson gson = new Gson();
        BDDeleteEntity bdDeleteEntity;
        bdDeleteEntity = gson.fromJson(json, BDDeleteEntity.class);
        if (bdDeleteEntity.getCode() == 1) {
            ToastUtil.show(this, bdDeleteEntity.getMsg());
            // The reload goes through handler, so onDestroy's removeCallbacksAndMessages cancels
            // it if the screen closes within that second.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ininData();
                }
            }, 1000);

        } else {
            ToastUtil.show(this, bdDeleteEntity.getMsg());
        }

    }

    /**
     * On code 1, an empty userphones list hides the list and shows the no-data text, while a
     * non-empty one shows the list and toasts the message. Code 9 opens a re-login dialog, and any
     * other code only toasts the message.
     */
    private void parseObject(String json) {
        Gson gson = new Gson();
        peopleListEntity = new PeopleListEntity();
        peopleListEntity = gson.fromJson(json, PeopleListEntity.class);
        if (peopleListEntity.getCode() == 1) {
            if (peopleListEntity.getUserphones().size() <= 0) {
                tvNodata2.setVisibility(View.VISIBLE);
                tvPeoplelist.setVisibility(View.GONE);
                tvNodata2.setText(getString(R.string.bd_warning7));
            } else {
                tvNodata2.setVisibility(View.GONE);
                tvPeoplelist.setVisibility(View.VISIBLE);
                tvNodata2.setText("");
                ToastUtil.show(this, peopleListEntity.getMsg());
            }
        } else if (peopleListEntity.getCode() == 9) {
            // A message without the expired-password phrase is treated as a login on another
            // device; with it, showdialog1 shows the server's own text.
            if (peopleListEntity.getMsg().indexOf("密码已到期") == -1) {
                showdialog(this);
            } else {
                showdialog1(this);
            }
        } else {
            ToastUtil.show(this, peopleListEntity.getMsg());
        }

        // Runs for every code. When a reply carries no userphones, getCount returns 0 and the list
        // empties, while tvNodata2 keeps whatever visibility it had.
        adapter.setData(peopleListEntity.getUserphones());
    }

    /**
     * Confirming closes the alert and starts loginPageActivity without finishing this screen.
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
        // Reads the message from peopleListEntity, so it shows the text of the reply that
        // triggered it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        builder.setMessage(peopleListEntity.getMsg());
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
     * getCount and getView read peopleListEntity.getUserphones() on every call rather than the
     * stored userphonesBeans; setData matters for its notifyDataSetChanged, which makes the list
     * redraw from the field.
     */
    private class MyAdapter extends BaseAdapter {


        List<PeopleListEntity.UserphonesBean> userphonesBeans;

        public void setData(List<PeopleListEntity.UserphonesBean> userphonesBeans) {
            this.userphonesBeans = userphonesBeans;
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            if (peopleListEntity == null || peopleListEntity.getUserphones() == null) {
                return 0;
            } else {
                return peopleListEntity.getUserphones().size();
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
            view = View.inflate(getApplication(), R.layout.people_item, null);

            TextView tvPeopleName = (TextView) view.findViewById(R.id.tv_peoplename);
            TextView tvPeopleNo = (TextView) view.findViewById(R.id.tv_peopleno);

            if (peopleListEntity.getUserphones() != null) {
                // Each line reads label, space, colon, space, value, e.g. the name label, then " :
                // ", then the entry's phone_name.
                tvPeopleName.setText(getString(R.string.people_name) + " : " + peopleListEntity.getUserphones().get(i).getPhone_name());
                tvPeopleNo.setText(getString(R.string.people_no) + " : " + peopleListEntity.getUserphones().get(i).getPhone_no());
            }
            return view;
        }
    }
}
