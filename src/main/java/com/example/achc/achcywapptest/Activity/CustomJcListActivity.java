/*
 * Shows a list of the user's customer accounts fetched from a server, and lets the user pick one;
 * the static flag F.clickpage decides what happens next. When clickpage is 1, the pick opens a
 * detail screen. For any other value except 2, it opens the entrust selection screen. When
 * clickpage is 2, the user can switch between customers, arrival points and order numbers first.
 * Each of the three request methods posts the phone number and token through Volley. Its success
 * callback parses the JSON with Gson into an entity field, and either fills the list with the
 * matching adapter and sets condition, or shows a re-login dialog on code 9. The adapters count
 * and draw rows from those entity fields, so each field must be assigned before its adapter is
 * notified. The chosen key is left in static fields of F just before the next activity starts.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.example.achc.achcywapptest.entity.DdnoListEntity;
import com.example.achc.achcywapptest.entity.YdddListEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.example.achc.achcywapptest.view.XListView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomJcListActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;
    @BindView(R.id.toolbarRightFrame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.tvCustomname)
    TextView tvCustomname;
    /**
     * tvListview keeps the customer adapter for its whole life and is only clicked when clickpage
     * is not 2. When clickpage is 2, tvListdata is given whichever of the three adapters matches
     * the latest successful reply.
     */
    @BindView(R.id.tvListview)
    XListView tvListview;
    @BindView(R.id.tvListdata)
    XListView tvListdata;
    @BindView(R.id.wtdsearch)
    Button wtdsearch;
    @BindView(R.id.llCustomname)
    LinearLayout llCustomname;
    @BindView(R.id.llYddd)
    LinearLayout llYddd;
    @BindView(R.id.tvNodata)
    TextView tvNodata;
    @BindView(R.id.conditionSwitch)
    RadioGroup conditionSwitch;
    @BindView(R.id.ddno)
    EditText ddno;
    @BindView(R.id.radioDdno)
    RadioButton radioDdno;
    /**
     * Each entity field is replaced by the latest parsed reply of its kind. Both the adapters and
     * the click handlers index into these fields, never into the adapters' own lists.
     */
    private CustomListEntity customListEntity;
    private YdddListEntity ydddListEntity;
    private DdnoListEntity ddnoListEntity;
    public SharedPreferences sp;
    /**
     * The adapters are created once in onCreate and reused. A later reply only swaps which adapter
     * tvListdata shows and calls setData.
     */
    private MyAdapter adapter;
    private MyAdapter1 adapterYddd;
    private MyAdapter2 adapterDdno;
    /**
     * 1 means customers, 2 means arrival points, 3 means order numbers. The tvListdata click
     * handler reads this value to decide which entity to index, so it is set together with the
     * adapter that fills the list, when the reply arrives.
     */
    private int condition = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_customjc);
        //使用butterknife
        ButterKnife.bind(this);
        //适配器
        adapter = new MyAdapter();
        adapterYddd = new MyAdapter1();
        adapterDdno = new MyAdapter2();
        // Until the first customer reply arrives, customListEntity is null, so this adapter
        // reports 0 rows and the list starts empty.
        tvListview.setAdapter(adapter);
        //不允许下拉刷新
        tvListview.setPullRefreshEnable(false);
        //不允许上拉加载
        tvListview.setPullLoadEnable(false);
        // Both lists have pull-to-refresh and load-more turned off, so the only way to reload them
        // is the request methods below.
        tvListdata.setPullRefreshEnable(false);
        //不允许上拉加载
        tvListdata.setPullLoadEnable(false);
        //获得客户列表
        ininHutou();

        //clickpage不为2时显示户头列表
        if (F.clickpage != 2) {

            // The customer name row is shown only on this path. When clickpage is 2, the query
            // switch in llYddd replaces it.
            llCustomname.setVisibility(View.VISIBLE);


            //加监听事件
            //点击事件跳转到详情或选择委托单界面
            tvListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    F.tag = "3";
                    List<CustomListEntity.CustomersBean> customerList = customListEntity.getCustomers();//取得客户列表
                    // The clicked position is one more than the customer's index, so position 1
                    // reads customer 0.
                    F.khdh = customerList.get(i - 1).getCust_no();//取得客户代号
                    // The arrival point and order number are cleared so that the customer code is
                    // the only key left set.
                    F.yddd = "";
                    F.ddNo = "";
                    //通过clickpage(静态变量)确定跳转的页面
                    if (F.clickpage == 1) {
                        // For clickpage 1, the customer's name and two further values from the
                        // same row are copied into F before the detail screen opens.
                        F.curkhname = customListEntity.getCustomers().get(i - 1).getCust_name();
                        F.kkdye = customListEntity.getCustomers().get(i - 1).getP_klimk();
                        F.ykwtye = customListEntity.getCustomers().get(i - 1).getP_sauft();
                        Intent intent = new Intent(CustomJcListActivity.this, CustomJcDetailListActivity.class);
                        startActivity(intent);
                    } else {
                        // Any clickpage value other than 1 on this path opens the entrust
                        // selection screen with only F.khdh set.
                        Intent intent = new Intent(CustomJcListActivity.this, SelectEntrustActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        //clickpage为2时可按户头、预达地点或订单号查询
        if (F.clickpage == 2) {
            //显示查询条件切换
            llYddd.setVisibility(View.VISIBLE);
            conditionSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // The choice is matched by the button's label text. "预达地点" and "订单号" must
                    // match the layout labels exactly, and any other label falls back to the
                    // customer request.
                    RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);//获取选中的单选按钮
                    // The request is only queued here; condition follows when its reply fills the
                    // list, so a click before then still indexes the rows shown.
                    if (rb.getText().equals("预达地点")) {
                        ininYddd();
                    } else if (rb.getText().equals("订单号")) {
                        ininDdno();
                    } else {
                        ininHutou();
                    }
                }
            });

            //加监听事件
            //点击事件跳转到选择委托单界面
            tvListdata.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // All three keys are cleared first, so after the branch below only the one
                    // matching condition is non-empty.
                    F.tag = "3";
                    F.yddd = "";
                    F.khdh = "";
                    F.ddNo = "";
                    // condition names the entity whose rows tvListdata currently shows. For
                    // example, after an order-number reply condition is 3, and a click at position
                    // 2 reads ddnolist index 1.
                    if (condition == 1) {
                        List<CustomListEntity.CustomersBean> customerList = customListEntity.getCustomers();//取得客户列表
                        F.khdh = customerList.get(i - 1).getCust_no();//取得客户代号
                    } else if (condition == 2) {
                        List<YdddListEntity.YdddBean> ydddList = ydddListEntity.getYdddlist();//取得预达地点列表
                        F.yddd = ydddList.get(i - 1).getYddd();//取得预达地点
                    } else if (condition == 3) {
                        List<DdnoListEntity.DdnoBean> ddnoList = ddnoListEntity.getDdnolist();//取得订单号列表
                        F.ddNo = ddnoList.get(i - 1).getDdno();//取得订单号
                    }
                    // The target screen is the same for all three kinds. Only which F field holds
                    // a value tells them apart.
                    Intent intent = new Intent(CustomJcListActivity.this, SelectEntrustActivity.class);
                    startActivity(intent);
                }
            });

            wtdsearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the order button was not already checked, setChecked fires the group
                    // listener, which queues its own order-number request, and then the explicit
                    // call below queues a second one. If it was already checked, only the explicit
                    // call runs.
                    radioDdno.setChecked(true);
                    ininDdno();
                }
            });
        }


        // initial runs after the listeners are attached. It sets the toolbar and the prompt text
        // shown in tvCustomname.
        initial();
        //返回按钮点击事件
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only closes this screen. The static F fields keep whatever the last click
                // stored.
                finish();
            }
        });
    }

    @Override
    protected void initial() {
        super.initial();
        // The toolbar is initialised before its title and navigation icon are applied to it.
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_1));
        setToolbarNavIcon(R.mipmap.back100);
        // This is a fixed prompt asking the user to choose an account; no reply changes it.
        tvCustomname.setText("请选择户头");
    }


    private void ininHutou() {
        // The body map is passed to HttpUtil.getRequestUrl together with the endpoint to build the
        // request URL. Only the phone number and token are sent.
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("mobile", F.phone);
        body.put("token", F.token);
        RequestQueue customqueue = HttpUtil.getRequestQueue(this);
        StringRequest customrequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://test-api.example:38830/wtdapi/sap/ZWTSD_GET_CUSTOMER_CREDIT", body), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers this callback on the main thread, so parseObject can touch views
                // directly.
                parseObject(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure, only a toast is shown. The list and the entity keep their earlier
                // contents, and condition does not change.
                ToastUtil.show(CustomJcListActivity.this, VolleyErrorHelper.getMessage(volleyError, CustomJcListActivity.this.getApplicationContext()));
            }
        });
        //设置超时时间
        customrequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Under the retry policy above, the first attempt waits 5000 ms. Each of up to 2 retries
        // grows the timeout by the default multiplier of 1, giving 10000 and then 20000 ms.
        customqueue.add(customrequest);
    }

    private void ininYddd() {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("mobile", F.phone);
        body.put("token", F.token);
        // This request differs from the customer request only by the extra literal "*" flag and
        // its endpoint. Its reply goes to parseObject1.
        body.put("flag", "*");
        RequestQueue customqueue = HttpUtil.getRequestQueue(this);
        StringRequest customrequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://test-api.example:38830/wtdapi/queryyddd", body), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseObject1(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.show(CustomJcListActivity.this, VolleyErrorHelper.getMessage(volleyError, CustomJcListActivity.this.getApplicationContext()));
            }
        });
        //设置超时时间
        customrequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        customqueue.add(customrequest);
    }

    private void ininDdno() {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("mobile", F.phone);
        body.put("token", F.token);
        // The typed order number is trimmed, so blank input sends an empty string instead of
        // skipping the request.
        body.put("ddNo", ddno.getText().toString().trim());
        RequestQueue customqueue = HttpUtil.getRequestQueue(this);
        StringRequest customrequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://test-api.example:38830/wtdapi/queryddno", body), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is parsed by parseObject2, which sets condition to 3 only when the
                // reply's code is 1.
                parseObject2(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.show(CustomJcListActivity.this, VolleyErrorHelper.getMessage(volleyError, CustomJcListActivity.this.getApplicationContext()));
            }
        });
        //设置超时时间
        customrequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        customqueue.add(customrequest);
    }

    /**
     * 解析客户信息
     */
    private void parseObject(String response) {
        Gson gson = new Gson();
        customListEntity = gson.fromJson(response, CustomListEntity.class);
        // An empty reply is read as one with no customers (code 0).
        if (customListEntity == null) {
            customListEntity = new CustomListEntity();
        }
        // Code 1 means success, code 9 leads to a re-login dialog, and every other code shows the
        // no-data text.
        if (customListEntity.getCode() == 1) {
            tvNodata.setVisibility(View.GONE);
            tvListdata.setVisibility(View.VISIBLE);
            // Only the clickpage 2 layout rebinds tvListdata and sets condition. Otherwise the
            // adapter already sits on tvListview from onCreate.
            if (F.clickpage == 2) {
                tvListdata.setAdapter(adapter);
                condition = 1;
            }
            // setData notifies the list, which calls getCount again. getCount reads the
            // customListEntity assigned above, so the new rows are counted.
            adapter.setData(customListEntity.getCustomers());
        } else if (customListEntity.getCode() == 9) {
            // When the server's message contains "密码已到期", the expiry dialog shows that message.
            // Any other code 9 reply shows the login-elsewhere dialog.
            if (customListEntity.getMsg().indexOf("密码已到期") != -1) {
                showdialog1(this, customListEntity.getMsg());
            } else {
                showdialog(this);
            }
        } else {
            // Hiding the list here also hides rows left over from an earlier successful reply of
            // any kind.
            tvNodata.setVisibility(View.VISIBLE);
            tvListdata.setVisibility(View.GONE);
            tvNodata.setText(getString(R.string.cl_warning1));
        }
    }

    /**
     * 解析订单号信息
     */
    private void parseObject2(String response) {

        Gson gson = new Gson();
        ddnoListEntity = gson.fromJson(response, DdnoListEntity.class);
        // The code branches mirror parseObject, but here the adapter swap and condition change
        // always happen on success.
        if (ddnoListEntity.getCode() == 1) {
            tvNodata.setVisibility(View.GONE);
            tvListdata.setVisibility(View.VISIBLE);

            // The adapter is swapped and condition set before setData, so by the time rows can be
            // clicked, the handler indexes ddnoListEntity.
            tvListdata.setAdapter(adapterDdno);
            condition = 3;
            adapterDdno.setData(ddnoListEntity.getDdnolist());
        } else if (ddnoListEntity.getCode() == 9) {
            if (ddnoListEntity.getMsg().indexOf("密码已到期") != -1) {
                showdialog1(this, ddnoListEntity.getMsg());
            } else {
                showdialog(this);
            }
        } else {
            tvNodata.setVisibility(View.VISIBLE);
            tvListdata.setVisibility(View.GONE);
            // This text tells the user that no order number was found.
            tvNodata.setText("没有查询到订单号");
        }
    }

    /**
     * 解析预达地点信息
     */
    private void parseObject1(String response) {

        Gson gson = new Gson();
        ydddListEntity = new YdddListEntity();
        ydddListEntity = gson.fromJson(response, YdddListEntity.class);
        if (ydddListEntity.getCode() == 1) {
            tvNodata.setVisibility(View.GONE);
            tvListdata.setVisibility(View.VISIBLE);
            // The arrival-point adapter replaces whatever tvListdata showed, and condition 2 makes
            // clicks read ydddListEntity.
            tvListdata.setAdapter(adapterYddd);
            condition = 2;
            adapterYddd.setData(ydddListEntity.getYdddlist());
        } else if (ydddListEntity.getCode() == 9) {
            if (ydddListEntity.getMsg().indexOf("密码已到期") != -1) {
                showdialog1(this, ydddListEntity.getMsg());
            } else {
                showdialog(this);
            }
        } else {
            tvNodata.setVisibility(View.VISIBLE);
            tvListdata.setVisibility(View.GONE);
            // This text tells the user that no arrival point was found.
            tvNodata.setText("没有查询到预达地点");
        }
    }

    //异地登陆提醒
    public void showdialog(final Activity context) {
        // The dialog is built on the passed activity, which is always this screen in the calls
        // above.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // After dismissing, the login screen starts on top. This activity is not finished
                // and stays on the back stack.
                dialog.dismiss();
                //跳转到登陆页面
                Intent intent = new Intent(context, loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    //密码过期提醒
    public void showdialog1(final Activity context, String msg) {
        // Apart from the title and the message taken from the reply, this matches showdialog,
        // including the jump to the login screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("密码过期提醒");
        // The message shown is that of the reply that returned the code.
        builder.setMessage(msg);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //跳转到登陆页面
                Intent intent = new Intent(context, loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * 客户列表数据
     */
    private class MyAdapter extends BaseAdapter {
        List<CustomListEntity.CustomersBean> customersBeans;

        /**
         * The list passed in is stored, but rows are drawn from customListEntity. Callers must
         * assign that field before calling this.
         */
        public void setData(List<CustomListEntity.CustomersBean> customersBeans) {
            this.customersBeans = customersBeans;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null entity or customer list yields 0 rows, as before the first reply or after an
            // empty one.
            if (customListEntity == null || customListEntity.getCustomers() == null) {
                return 0;
            }
            return customListEntity.getCustomers().size();
        }

        @Override
        public Object getItem(int i) {
            // The click handlers read rows straight from the entity, so no item or stable id is
            // supplied.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call, using the application context, and the
            // recycled view passed in is not reused.
            view = View.inflate(getApplication(), R.layout.item_expand_lv_fourth, null);
            TextView titleTextView = (TextView) view.findViewById(R.id.tv);
            TextView rightTextView = (TextView) view.findViewById(R.id.tvright);
            //数据处理
            if (customListEntity.getCustomers() != null) {
                // The row shows the name, three spaces, then the customer number, e.g. "name
                // no".
                titleTextView.setText(customListEntity.getCustomers().get(i).getCust_name() + "   " + customListEntity.getCustomers().get(i).getCust_no());
                rightTextView.setText(" > ");
            }
            return view;
        }
    }

    /**
     * 预达地点列表数据
     */
    private class MyAdapter1 extends BaseAdapter {
        List<YdddListEntity.YdddBean> ydddBeans;

        public void setData(List<YdddListEntity.YdddBean> ydddBeans) {
            this.ydddBeans = ydddBeans;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The count follows ydddListEntity, so it changes only after parseObject1 assigns a
            // new entity and setData notifies.
            if (ydddListEntity == null || ydddListEntity.getYdddlist() == null) {
                return 0;
            }
            return ydddListEntity.getYdddlist().size();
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
            view = View.inflate(getApplication(), R.layout.item_expand_lv_fourth, null);
            TextView titleTextView = (TextView) view.findViewById(R.id.tv);
            TextView rightTextView = (TextView) view.findViewById(R.id.tvright);
            //数据处理
            if (ydddListEntity.getYdddlist() != null) {
                // An arrival-point row shows only the place text, with the same " > " marker as
                // the other lists.
                titleTextView.setText(ydddListEntity.getYdddlist().get(i).getYddd());
                rightTextView.setText(" > ");
            }
            return view;
        }
    }

    /**
     * 订单号列表数据
     */
    private class MyAdapter2 extends BaseAdapter {
        List<DdnoListEntity.DdnoBean> ddNoList;

        public void setData(List<DdnoListEntity.DdnoBean> ddNoList) {
            this.ddNoList = ddNoList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The count follows ddnoListEntity, and is 0 before any order-number reply or when its
            // list is null.
            if (ddnoListEntity == null || ddnoListEntity.getDdnolist() == null) {
                return 0;
            }
            return ddnoListEntity.getDdnolist().size();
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
            view = View.inflate(getApplication(), R.layout.item_expand_lv_fourth, null);
            TextView titleTextView = (TextView) view.findViewById(R.id.tv);
            TextView rightTextView = (TextView) view.findViewById(R.id.tvright);
            //数据处理
            if (ddnoListEntity.getDdnolist() != null) {
                // An order row shows the order number, three spaces, then the getCpname value.
                titleTextView.setText(ddnoListEntity.getDdnolist().get(i).getDdno() + "   " + ddnoListEntity.getDdnolist().get(i).getCpname());
                rightTextView.setText(" > ");
            }
            return view;
        }
    }
}
