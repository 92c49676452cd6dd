/*
 * Lists the trucks returned for F.carname, and provides add, edit and delete for them. ininData
 * posts a JSON query; parseObject stores the reply in carDetailListEntity, switches between the
 * list and a no-data text, and refreshes MyAdapter, which reads its rows from that field.
 * Pull-to-refresh and load-more both re-run the same query after a 2-second delay, and share the
 * NUM counter. Deleting, by long-press or a row's delete button, goes through deleteDialog and
 * DeleteTruck; parseObjectdelete re-queries 1000 ms after a success. Add and edit set several F
 * fields, then open BDCarActivity and finish this screen.
 */
package com.example.achc.achcywapptest.Activity;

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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.BDDeleteEntity;
import com.example.achc.achcywapptest.entity.CarDetailListEntity;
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

import org.json.JSONObject;

public class CarDetailListActivity extends BaseActivity implements XListView.IXListViewListener {

    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;
    @BindView(R.id.toolbarRight_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_carteam)
    TextView tvCarteam;
    @BindView(R.id.tv_cardetaillist)
    XListView tvCardetaillist;
    @BindView(R.id.tv_nodata2)
    TextView tvNodata2;
    @BindView(R.id.back)
    ImageButton back;
    private MyAdapter adapter;
    /**
     * Created in onCreate and cleared in onDestroy, so delayed refreshes and reloads queued on it
     * do not run after the activity is destroyed.
     */
    private Handler handler;
    /**
     * Refresh and load-more both decrement NUM before reloading, so reloads run only while NUM
     * stays positive: with the start value of 20, the first 19 pulls reload and later pulls only
     * end.
     */
    private int NUM = 20;
    private CarDetailListEntity carDetailListEntity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_cardetaillist);
        ButterKnife.bind(this);
        // The adapter is attached before the first query is queued, so parseObject always has an
        // adapter to call setData on.
        adapter = new MyAdapter();
        tvCardetaillist.setAdapter(adapter);
        tvCarteam.setText(F.carname);
        ininData();
        initial();
        tvCardetaillist.setPullRefreshEnable(true);
        tvCardetaillist.setPullLoadEnable(true);
        tvCardetaillist.setXListViewListener(this);
        // Adding sets F.bdcar to 1, clears F.carno and uses -1 for F.carid, while the row edit
        // button sets 0 and the row's own values. startActivity returns before BDCarActivity is
        // created, so the assignments after it still happen first.
        toolbarRightFrame.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(CarDetailListActivity.this, BDCarActivity.class);
                startActivity(intent);
                finish();
                F.bdcar = 1;
                F.carno = "";
                F.carid = -1;
                F.inpageid = 2;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarDetailListActivity.this, CarListActivity.class);
                startActivity(intent);
                finish();
            }
        });
        tvCardetaillist.setOnItemLongClickListener(new AdapterView.
                OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View
                    view, int position, long id) {
                // the list's header row takes position 0
                deleteDialog(carDetailListEntity.getUsertrucks().get(position-1).getId());
                // Returning true consumes the long-press, so no item click follows it.
                return true;
            }
        });

    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_11));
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
        // Passing null removes every pending callback and message on this handler, including
        // 2-second refreshes and 1000 ms reloads still waiting.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends F.phone, F.token and F.carname as truck_no. Each call re-fetches the full list,
     * because the body carries no page or offset.
     */
    private void ininData() {
        Map map = new HashMap();
        map.put("mobile", F.phone);
        map.put("token", F.token);
        map.put("truck_no", F.carname);
        final ProgressDialog proDialog = ProgressDialog.show(
                CarDetailListActivity.this, "", ""); //数据加载提示
        // The loading dialog is closed by a background thread after a fixed 500 ms, whether or not
        // the reply has arrived.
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
        RequestQueue requestQueue2 = HttpUtil.getRequestQueue(CarDetailListActivity.this);
        JSONObject jsonObject = new JSONObject(map);
        JsonRequest<JSONObject> request2 = new JsonObjectRequest(Request.Method.POST, "https://bstest.service.example:38830/wtdapi/QueryTruckDetail", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                parseObject(jsonObject.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.show(CarDetailListActivity.this, VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers=new HashMap<String,String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };

        int socketTimeout = 5000;
        // A 5-second timeout with 2 retries, each doubling the timeout, so one call can take up to
        // three attempts, about 35 seconds in all.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request2.setRetryPolicy(policy);
        requestQueue2.add(request2);
    }


    /**
     * After 2 seconds it takes one from NUM and re-queries while NUM is still positive. It stops
     * the refresh animation in either case, so a pull never stays spinning once the counter runs
     * out.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            public void run() {
                NUM--;
                if (NUM > 0) {
                    ininData();
                    // The "HH:mm" pattern gives 24-hour time, so a refresh at 9:05 pm shows
                    // "21:05".
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String dateFomart = format.format(date);
                    tvCardetaillist.setRefreshTime(dateFomart);
                    ToastUtil.show(CarDetailListActivity.this, getString(R.string.ty_warning2));
                }
                tvCardetaillist.stopRefresh();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // Works like onRefresh but leaves the refresh time unchanged; it decrements the same NUM,
        // so refreshes and load-mores together use up the reloads.
        handler.postDelayed(new Runnable() {
            public void run() {
                NUM--;
                if (NUM > 0) {
                    ininData();
                    ToastUtil.show(CarDetailListActivity.this, getString(R.string.ty_warning2));
                }
                // XListView's stopRefresh ends the load as well, so the footer resets.
                tvCardetaillist.stopRefresh();
            }
        }, 2000);
    }

    /**
     * The id is final so the confirm listener can capture it; cancelling only closes the dialog
     * and sends nothing.
     */
    private void deleteDialog(final Integer id) {
        AlertDialog.Builder dialog = new
                AlertDialog.Builder(CarDetailListActivity.this);
        dialog.setMessage(R.string.dialog_message);
        dialog.setTitle(R.string.dialog_title);
        dialog.setPositiveButton(R.string.dialog_btnsure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Map<String, Object> map = new HashMap<>();
                        map.put("id",id);
                        map.put("mobile", F.phone);
                        map.put("token", F.token);
                        RequestQueue requestQueue = HttpUtil.getRequestQueue(CarDetailListActivity.this);
                        // As on the other delete path, the parameters go through
                        // HttpUtil.getRequestUrl, and the request adds no body of its own.
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://bstest.service.example:38830/wtdapi/DeleteTruck", map),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        parseObjectdelete(response);
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtil.show(CarDetailListActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                            }
                        });
                        // Uses the same 5-second, 2-retry policy as the list query.
                        int socketTimeout = 5000;
                        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                        stringRequest.setRetryPolicy(policy);
                        requestQueue.add(stringRequest);
                    }
                });
        dialog.setNegativeButton(R.string.dialog_btncancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * On code 1 the success message shows and the list is re-queried after 1000 ms, so the deleted
     * row disappears once the new reply arrives; any other code only shows the message.
     */
    private void parseObjectdelete(String result) {
        Gson gson = new Gson();
        BDDeleteEntity bdDeleteEntity = gson.fromJson(result, BDDeleteEntity.class);
        if (bdDeleteEntity.getCode() == 1) {
            ToastUtil.show(this, bdDeleteEntity.getMsg());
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
     * Expects the reply as JSON text with code, msg and usertrucks; the parsed result is kept in
     * carDetailListEntity for the adapter and the click handlers.
     */
    private void parseObject(String result) {
        Gson gson = new Gson();
        carDetailListEntity = new CarDetailListEntity();
        carDetailListEntity = gson.fromJson(result, CarDetailListEntity.class);
        // Code 1 shows the list and the server message; any other code hides the list and shows a
        // fixed no-data text instead.
        if (carDetailListEntity.getCode() == 1) {
            tvNodata2.setVisibility(View.GONE);
            tvCardetaillist.setVisibility(View.VISIBLE);
            tvNodata2.setText("");
            ToastUtil.show(this, carDetailListEntity.getMsg());
        } else {
            tvNodata2.setVisibility(View.VISIBLE);
            tvCardetaillist.setVisibility(View.GONE);
            tvNodata2.setText(getString(R.string.bd_warning6));
        }
        // setData runs in both branches, so the adapter is notified even when the list is hidden.
        adapter.setData(carDetailListEntity.getUsertrucks());
    }



    private class MyAdapter extends BaseAdapter {
        List<CarDetailListEntity.UsertrucksBean> UsertrucksBean;
        public void setData(List<CarDetailListEntity.UsertrucksBean> list) {
            UsertrucksBean = list;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // Counts from the activity's carDetailListEntity, not from the list passed to setData;
            // before the first reply, or when usertrucks is absent, there are 0 rows.
            if (carDetailListEntity != null && carDetailListEntity.getUsertrucks() != null) {
                return carDetailListEntity.getUsertrucks().size();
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
            // A new row is inflated on every call, and convertView is not reused.
            View view = View.inflate(getApplication(), R.layout.cardetail_item, null);
            TextView tvCarDetailN = (TextView) view.findViewById(R.id.tv_cardetailname);
            TextView tvCarDetailNo = (TextView) view.findViewById(R.id.tv_cardetailno);
            TextView btCarDetailUpdate = (TextView) view.findViewById(R.id.bt_update);
            TextView btCarDetailDelete = (TextView) view.findViewById(R.id.bt_delete);
            if (carDetailListEntity.getUsertrucks() != null) {
                                                                                                                                        tvCarDetailNo.setText(getString(R.string.truck_no) + " : " + carDetailListEntity.getUsertrucks().get(position).getTruck_no());
                // Rows are numbered from 1, so position 0 shows "1" before the truck name.
                tvCarDetailN.setText((position+1) +"   "+ carDetailListEntity.getUsertrucks().get(position).getTruck_name());

            }
            // Editing sets F.bdcar to 0, copies the row's values and id into F, and sets
            // F.inpageid to 2, the same page value the add button uses.
            btCarDetailUpdate.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    Intent intent = new Intent(CarDetailListActivity.this, BDCarActivity.class);
                    startActivity(intent);
                    finish();
                    F.bdcar = 0;
                    F.carno = carDetailListEntity.getUsertrucks().get(position).getTruck_name();
                    F.carname = carDetailListEntity.getUsertrucks().get(position).getTruck_no();
                    F.carid = carDetailListEntity.getUsertrucks().get(position).getId();
                    F.inpageid = 2;
                }
            });
            btCarDetailDelete.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    // Here position is the adapter's own index, so unlike the long-press handler
                    // it needs no header offset.
                    deleteDialog(carDetailListEntity.getUsertrucks().get(position).getId());
                }
            });
            return view;
        }





    }




}
