/*
 * Shows the signed-in user's trucks in a pull-to-refresh list and leads to truck detail or to
 * truck binding. ininData posts QueryTruck with the mobile and token from F. parseObject stores
 * the reply in carListEntity, which the adapter reads for count and rows. Pull and load-more
 * gestures reload through a shared NUM budget after a 2 s delay. handler is shared by those delays
 * and by the reload after a delete, and onDestroy clears it.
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
import com.example.achc.achcywapptest.entity.CarListEntity;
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
 * Registered as the list's XListView listener in onCreate, so list gestures arrive at onRefresh
 * and onLoadMore.
 */
public class CarListActivity extends BaseActivity implements XListView.IXListViewListener {
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.tv_nodata2)
    TextView tvNodata2;
    @BindView(R.id.tv_carlist)
    XListView tvCarlist;
    @BindView(R.id.back)
    ImageButton back;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    // Remaining number of pull-to-refresh / load-more reloads
    private int NUM = 20;
    private Handler handler;

    private MyAdapter adapter;
    private CarListEntity carListEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, because the delayed reloads and onDestroy both use it.
        handler = new Handler();
        setContentView(R.layout.activity_carlist);
        ButterKnife.bind(this);
        // The adapter is attached before the first request, so parseObject can always pass data to
        // it.
        adapter = new MyAdapter();
        tvCarlist.setAdapter(adapter);
        ininData();
        initial();
        tvCarlist.setPullRefreshEnable(true);
        tvCarlist.setPullLoadEnable(true);
        tvCarlist.setXListViewListener(this);
        tvCarlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CarListActivity.this, CarDetailListActivity.class);
                startActivity(intent);
                finish();
                // The list index is position minus one, so row position 1 maps to the first truck.
                // The F assignment comes after startActivity and finish but still runs before the
                // new activity's onCreate, because both run on the main thread and the launch is
                // processed after this handler returns.
                F.carname = carListEntity.getUsertrucks().get(position-1).getTruck_no();
            }
        });


        toolbarRightFrame.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(CarListActivity.this, BDCarActivity.class);
                startActivity(intent);
                finish();
                // These F values are written before BDCarActivity is created, for the same reason
                // as the item click.
                F.bdcar=1;
                F.carname="";
                F.carno="";
                F.carid=-1;
                F.inpageid=1;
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
        setToolbarTitle(getString(R.string.toolbartitle_11));
        setToolbarNavIcon(R.mipmap.back100);


        // The right-hand toolbar label is built in code; the size of 20 is in scaled pixels, the
        // default unit of setTextSize(float).
        TextView tv = new TextView(activity);
        tv.setText(R.string.bd_addtruck);
        tv.setTextSize(20);
        tv.setTextColor(Color.parseColor("#ffffff"));

        addToolbarRightFrame(tv);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending postDelayed runnables, such as a 2 s refresh or the 1 s reload after a
        // delete, so they do not run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    private void ininData( ) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("mobile", F.phone);
        hashMap.put("token", F.token);
        // The dialog is dismissed about 0.5 s later by a background thread. This happens whether
        // or not the request below has answered.
        final ProgressDialog proDialog = ProgressDialog.show(this, "", "");
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                proDialog.dismiss();
            }
        }.start();
        RequestQueue requestQueue = HttpUtil.getRequestQueue(this);
        // Asks for this account's trucks; the answer goes to parseObject and a Volley error
        // becomes a toast.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://service.example:38830/wtdapi/QueryTruck", hashMap),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseObject(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(CarListActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });
        // Allows a 5 s first timeout and up to 2 retries. With Volley's default multiplier of 1,
        // each retry doubles the timeout, giving 5 s, 10 s, then 20 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        requestQueue.add(stringRequest);

    }

    /**
     * Each refresh uses one unit of NUM after a 2 s delay. With NUM starting at 20, only the first
     * 19 refreshes reload; after that the callback only ends the pull.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM--;
                if (NUM > 0) {
                    ininData();
                    // Records the local hour and minute of this reload, for example "14:05", as
                    // the list's last refresh time.
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String data = format.format(date);
                    tvCarlist.setRefreshTime(data);
                    ToastUtil.show(CarListActivity.this, getString(R.string.ty_warning2));
                }
                tvCarlist.stopRefresh();
            }
        }, 2000);

    }

    /**
     * Spends from the same NUM budget as onRefresh, so pulls and load-mores together allow 19
     * reloads. It ends the gesture with stopRefresh as well.
     */
    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM--;
                if (NUM > 0) {
                    ininData();
                    ToastUtil.show(CarListActivity.this, getString(R.string.ty_warning2));
                }
                tvCarlist.stopRefresh();
            }
        }, 2000);
    }

    /**
     * setData keeps the list and triggers a redraw, but getCount and getView read carListEntity.
     * parseObject must therefore assign carListEntity before it calls setData.
     */
    private class MyAdapter extends BaseAdapter {
        List<CarListEntity.UsertrucksBean> usertrucksBeans;

        public void setData(List<CarListEntity.UsertrucksBean> usertrucksBeans) {
            this.usertrucksBeans = usertrucksBeans;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns zero both before the first reply, when carListEntity is null, and when the
            // reply has no truck list.
            if (carListEntity != null) {
                if (carListEntity.getUsertrucks() != null) {
                    return carListEntity.getUsertrucks().size();
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row view is inflated for each call, and convertView is not reused.
            final View view = View.inflate(getApplication(), R.layout.car_item, null);

            TextView tv_carname = (TextView) view.findViewById(R.id.tv_carname);
            TextView deleteTextView = (TextView) view.findViewById(R.id.txtv_delete);

            if (carListEntity.getUsertrucks() != null) {
                // Rows are numbered from one, so position 0 with plate X shows "1   X".
                tv_carname.setText((position + 1) + "   " + carListEntity.getUsertrucks().get(position).getTruck_no());//车牌
            }
            return view;
        }
    }


    /**
     * Asks for confirmation first. Only the positive button sends DeleteTruck with the id, mobile
     * and token, and its reply goes to parseObjectdelete.
     */
    private void deleteDialog(final Integer id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message);
        builder.setTitle(R.string.dialog_title);
        builder.setPositiveButton(R.string.dialog_btnsure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("id", id);
                hashMap.put("mobile", F.phone);
                hashMap.put("token", F.token);

                RequestQueue requestQueue = HttpUtil.getRequestQueue(CarListActivity.this);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://service.example:38830/wtdapi/DeleteTruck", hashMap),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                parseObjectdelete(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(CarListActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                    }
                });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                        2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                );
                requestQueue.add(stringRequest);
            }
        });
        builder.setNegativeButton(R.string.dialog_btncancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void parseObjectdelete(String response) {
        Gson gson = new Gson();
        BDDeleteEntity deleteEntity = gson.fromJson(response, BDDeleteEntity.class);
        // A code of 1 means the delete succeeded; any other code only shows the server message.
        if (deleteEntity.getCode() == 1) {
            ToastUtil.show(this,deleteEntity.getMsg());
            // Reloads the list one second later, so the success toast is shown first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ininData();
                }
            }, 1000);
        } else {
            ToastUtil.show(this,deleteEntity.getMsg());
        }

    }

    private void parseObject(String response) {
        Gson gson = new Gson();
        // A code of 1 shows the list, code 9 opens a re-login dialog, and any other code hides the
        // list and shows the no-data text.
        carListEntity = new CarListEntity();
        carListEntity = gson.fromJson(response, CarListEntity.class);
        if (carListEntity.getCode() == 1) {
            tvNodata2.setVisibility(View.GONE);
            tvCarlist.setVisibility(View.VISIBLE);
            tvNodata2.setText("");
            ToastUtil.show(this,carListEntity.getMsg());
        } else  if(carListEntity.getCode() == 9) {
            // A message containing the expiry phrase opens showdialog1, which shows the server's
            // own text. Any other code-9 message gets the fixed remote-login dialog.
            if(carListEntity.getMsg().indexOf("密码已到期") ==-1 ) {
                showdialog(CarListActivity.this);
            } else {
                showdialog1(CarListActivity.this);
            }
        } else {
            tvNodata2.setVisibility(View.VISIBLE);
            tvCarlist.setVisibility(View.GONE);
            tvNodata2.setText(getString(R.string.bd_warning6));
        }
        // Runs for every code, so the adapter redraws from the new carListEntity even after a
        // failure.
        adapter.setData(carListEntity.getUsertrucks());
    }
    /**
     * Confirming opens the login page. This activity stays on the back stack.
     */
    public void showdialog(final Activity a) {
        new AlertDialog.Builder(a)
                .setTitle("异地登录提醒")
                .setMessage("账号在其他设备登录，请重新登录！")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(a, loginPageActivity.class);
                        startActivity(intent);

                    }
                }).create().show();
    }
    /**
     * The message is read from carListEntity when the dialog is built, so parseObject must have
     * set it first.
     */
    public void showdialog1(final Activity a) {
        new AlertDialog.Builder(a)
                .setTitle("密码过期提醒")
                .setMessage(carListEntity.getMsg())
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(a, loginPageActivity.class);
                        startActivity(intent);

                    }
                }).create().show();
    }
}
