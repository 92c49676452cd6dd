/*
 * Fetches history records from a server for one of four states and shows them in a pull-to-refresh
 * list, with filters for form number, order number and customer. onCreateView binds the views,
 * attaches MyAdapter and starts initCustom, whose answer fills items with "name/number/vkorg"
 * strings for the customer picker in show(). onResume, the search buttons, the state radio group
 * and the pull callbacks all call initData, which stores its answer in messageListEntity through
 * parseObject and hands it to the adapter. The field state chooses both the query and the row
 * layout, and khNo carries the picked customer. Every request is tagged with TAG so onDestroyView
 * can cancel it.
 */
package com.example.achc.achcywapptest.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.Activity.CustomJcDetailListActivity;
import com.example.achc.achcywapptest.Activity.SendOrderDescActivity;
import com.example.achc.achcywapptest.Activity.loginPageActivity;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.CustomListEntity;
import com.example.achc.achcywapptest.entity.MessageListEntity;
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

public class NotifyFragment extends BaseFragment implements XListView.IXListViewListener {

    /**
     * MyAdapter's getCount and getView read messageListEntity directly, so the list it keeps is
     * only used to trigger notifyDataSetChanged.
     */
    private MyAdapter adapter;
    private RequestQueue requestQueue;
    /**
     * Set by parseObject01 from the customer fetch; the row click parses its own local copy
     * instead.
     */
    private CustomListEntity customListEntity1;
    /**
     * The latest parsed list answer; it is null until the first initData response arrives, and
     * getCount returns 0 for null.
     */
    private MessageListEntity messageListEntity;
    /**
     * Sent with every initData call and also read by the row click and by getView. The radio group
     * sets it to "20", "40", "30" or "50".
     */
    private String state = "20";
    private Handler handler;
    /**
     * Set on every request built here, so cancelAll(TAG) in onDestroyView reaches all of them.
     */
    private final String TAG = "tag";
    /**
     * Picker entries, each "cust_name/cust_no/vkorg". It stays null until parseObject01 gets code
     * 1.
     */
    String[] items = null;
    String results= "";
    /**
     * The customer number sent as the khNo filter. It stays empty until a customer is picked in
     * show().
     */
    String khNo = "";
    String[] array = {""} ;
    /**
     * Shared countdown for onRefresh and onLoadMore. Each pull of either kind takes one off it.
     */
    private int NUM = 20;

    /**
     * The view fields below are bound in onCreateView and released through unbinder in
     * onDestroyView.
     */
    @BindView(R.id.tv_messagelist)
    XListView tvMessagelist;
    Unbinder unbinder;
    @BindView(R.id.msSearch)
    EditText msSearch;
    @BindView(R.id.ddNoSearch)
    EditText ddnoSearch;
    @BindView(R.id.btn_searchddNo)
    Button btnddnosearch;
    @BindView(R.id.btn_searchName)
    Button btnhutousearch;
    @BindView(R.id.hutouSearch)
    TextView hutouSearch;
    @BindView(R.id.rgs_messagestate)
    RadioGroup statusSwitchGroup;
    @BindView(R.id.tv_nodata2)
    TextView tvNodata2;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.search)
    Button btnsearch;
    @BindView(R.id.btn_back)
    ImageButton back;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceStat) {

        // Inflating with a null root makes this view the fragment's root. The ButterKnife bind on
        // the next line needs it.
        View view = View.inflate(getContext(), R.layout.activity_message, null);
        // Must run before any bound view field is touched, since each one is null until then.
        unbinder = ButterKnife.bind(this, view);
        handler = new Handler();
        // This queue carries updateFlag, initData and the credit request, and is the one cancelAll
        // runs on.
        requestQueue = HttpUtil.getRequestQueue(getContext());
        adapter = new MyAdapter();
        // The adapter is attached before any data exists; getCount gives 0 until parseObject
        // stores an answer.
        tvMessagelist.setAdapter(adapter);

        // Starts the customer fetch. The picker has no entries until this answer is parsed.
        initCustom();

        toolbarTitle.setText(R.string.toolbartitle_6);

        tvMessagelist.setPullRefreshEnable(true);
        tvMessagelist.setPullLoadEnable(true);
        // With both pull modes on, the list calls back onRefresh and onLoadMore on this fragment.
        tvMessagelist.setXListViewListener(this);

        /**
         * 设置item的监听方法，跳转到历史纪录订单详情
         */
        tvMessagelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //得到position
                List<MessageListEntity.EdithistoryBean> edithistory = messageListEntity.getEdithistory();
                // List positions are one ahead of the records: position 1 maps to record 0.
                MessageListEntity.EdithistoryBean edithistoryBean = edithistory.get(position - 1);

                // Only "50" rows try to open a customer detail screen; rows in any other state
                // open the order description.
                if (state.equals("50")) {

                    // A row with a non-empty meno shows a warning and sends no credit request.
                    if (!edithistoryBean.getMeno().isEmpty()) {

                        ToastUtil.show(getContext(), getString(R.string.bd_warning22));

                    } else {
                        Map<String, Object> params = new HashMap<>();
                        params.put("mobile", F.phone);
                        params.put("token", F.token);

                        // The empty dialog blocks the screen until one of the two callbacks
                        // dismisses it.
                        final ProgressDialog proDialog = ProgressDialog.show(getContext(),"", "");

                        String url = "https://api.example:38830/wtdapi/sap/ZWTSD_GET_CUSTOMER_CREDIT";
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl(url,params),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {


                                        proDialog.dismiss();

                                        Gson gson = new Gson();
                                        // This local hides the field of the same name, so the
                                        // field keeps the list parsed by parseObject01.
                                        CustomListEntity customListEntity1 = new CustomListEntity();
                                        customListEntity1 = gson.fromJson(response, CustomListEntity.class);

                                        List<CustomListEntity.CustomersBean> customers = customListEntity1.getCustomers();
                                        // A failed answer (a login elsewhere) has no customers: its
                                        // message is shown, as parseObject01 does.
                                        if (customListEntity1.getCode() != 1) {
                                            ToastUtil.show(getContext(), customListEntity1.getMsg());
                                            return;
                                        }
                                        // Below API level N the stream call is skipped, so after
                                        // the dialog closes nothing opens and nothing is shown.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                            // A customer matches when the row's khno contains its
                                            // cust_no as a substring, and the first such customer
                                            // wins. With none, there is no detail to open.
                                            CustomListEntity.CustomersBean customersBean = customers.stream().filter(cus -> edithistoryBean.getKhno().contains(cus.getCust_no())).findFirst().orElse(null);
                                            if (customersBean == null) {
                                                ToastUtil.show(getContext(), getString(R.string.bd_warning22));
                                                return;
                                            }

                                            // These values in F give the detail activity its
                                            // customer and amounts. tag "3" is set alongside them.
                                            F.khdh = customersBean.getCust_no();
                                            F.curkhname = customersBean.getCust_name();
                                            F.kkdye = customersBean.getP_klimk();
                                            F.ykwtye = customersBean.getP_sauft();
                                            F.tag = "3";
                                            Intent intent2 = new Intent(getContext(), CustomJcDetailListActivity.class);
                                            startActivity(intent2);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {

                                proDialog.dismiss();

                                ToastUtil.show(getContext(), VolleyErrorHelper.getMessage(volleyError, getContext()));

                            }
                        });
                        //设置超时 5s
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        stringRequest.setTag(TAG);
                        requestQueue.add(stringRequest);

                    }

                    // These lines run right after the request is queued, not after its answer, so
                    // the flag update goes out in both the warning and the request branch.
                    F.isQueryForm = 1;
                    F.historyId = messageListEntity.getEdithistory().get(position - 1).getId();
                    updateFlag();

                } else {
                    // startActivity only queues the launch on this thread, so the values stored in
                    // F just below are in place when the new activity is created.
                    Intent intent = new Intent(getContext(), SendOrderDescActivity.class);
                    startActivity(intent);
                    F.frmNo = messageListEntity.getEdithistory().get(position - 1).getFrmno();
                    F.historyId = messageListEntity.getEdithistory().get(position - 1).getId();
                    F.isQueryForm = 1;
                    updateFlag();
                }
            }
        });

        // All three buttons run the same query; initData reads both text fields and khNo each
        // time, so any button applies all filters.
        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });

        btnddnosearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });

        btnhutousearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });

        // The listener fires on every touch event it receives; only the finger going down builds
        // the dialog, so one tap opens one. Returning false lets the view still handle the touch.
        hutouSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    show();
                }
                return false;
            }
        });

        /**
         * 使用Switch，监听单选按钮，查询数据
         */

        statusSwitchGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The state is chosen by the button's visible label. A label matching none of the
                // four keeps the old state, and the query below still runs with it.
                RadioButton rb = group.findViewById(checkedId);
                //获取状态码
                if (rb .getText().equals("发送")) {
                    state = "20";
                } else if (rb .getText().equals("提货")){
                    state = "40";
                } else if (rb .getText().equals("注销")){
                    state = "30";
                } else if (rb .getText().equals("入账")){
                    state = "50";
                }

                /**
                 * 查询数据
                 */
                initData();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so rows read in a detail screen come back with their updated
        // flags.
        initData();
    }

    public void initCustom() {
        //设置参数
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        //创建请求对象
        RequestQueue queue = HttpUtil.getRequestQueue(getContext());
        //设置地址和回调方法
        String url = "https://api.example:38830/wtdapi/getCustomer";
        // Tagged like the others, so onDestroyView cancels it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl(url,params)
                , new Response.Listener<String>() {
            //加载数据
            @Override
            public void onResponse(String response) {
                // A failed answer only shows its message and leaves items as it was.
                parseObject01(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Uses the application context to build the error text.
                ToastUtil.show(getContext(), VolleyErrorHelper.getMessage(volleyError,getContext().getApplicationContext()));
            }
        });
        /**
         * 设置响应时间
         * 0，代表第一次尝试请求的时候的时间
         * 1，代表重试几次
         * 2，代表后面每次尝试请求的时候的时间倍数，即1.0
         */
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setTag(TAG);
        //添加
        queue.add(stringRequest);
    }

    /**
     * Sends F.historyId, so callers must set it first. The answer is ignored, and only a network
     * failure shows a toast.
     */
    public void updateFlag() {
        //设置参数
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        params.put("id",F.historyId);
        String url = "https://api.example:38830/wtdapi/updatehistory";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,HttpUtil.getRequestUrl(url,params),
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                ToastUtil.show(getContext(), getString(R.string.ty_warning1));
            }
        });
        // No retry policy is set here, so Volley's default timeout and retry count apply.
        stringRequest.setTag(TAG);
        requestQueue.add(stringRequest);
    }

    /**
     * 初始化数据
     **/
    @Override
    public void initData() {

        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        params.put("frmno", msSearch.getText().toString().trim());
        params.put("ddNo", ddnoSearch.getText().toString().trim());
        params.put("khNo", khNo);
        params.put("state",state);

        // The dialog is closed by the thread below after about one second, whether or not the
        // answer has come back.
        final ProgressDialog proDialog = ProgressDialog.show(getContext(),"", "");

        new Thread() {
            @Override
            public void run() {
                try {
                    // 睡眠1秒
                    sleep(1 * 1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 取消dialog
                proDialog.dismiss();
            }
        }.start();

        String url = "https://api.example:38830/wtdapi/Queryedithistoryfrmno";
        // Like the other calls, the address and parameters are combined by HttpUtil.getRequestUrl
        // into the request's URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl(url,params),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The answer replaces the list as a whole; there is no paging, so
                        // load-more fetches the same query again.
                        parseObject(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Any failure shows one general warning rather than the Volley error text.
                ToastUtil.show(getContext(), getString(R.string.ty_warning1));

            }
        });
        stringRequest.setTag(TAG);
        requestQueue.add(stringRequest);
    }
    /**
     * 弹出客户列表供选择
     */
    private void show() {
        //创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        //设置标题
        builder.setTitle(getString(R.string.dialogtitle_10));
        //设置显示列表
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Entries are split on "/". For "A/1001/2000" the array is {"A","1001","2000"}, so
                // the label reads "A/1001" and khNo becomes "1001". The third part is not used.
                if (which >= 0) {
                    results  = items[which];

                    array = results.split("/");

                    hutouSearch.setText(array[0] + "/" + array[1]);
                    khNo = array[1];
                }
            }
        });
        //添加按钮
        builder.setPositiveButton(getString(R.string.dialogbutton_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        //创建对话框并显示
        builder.create().show();
    }
    /**
     * On code 1, rebuilds items with one entry per customer in list order. Any other code shows
     * the server message and leaves the earlier items unchanged.
     */
    private void parseObject01(String response) {
        Gson gson = new Gson();
        customListEntity1 = new CustomListEntity();
        customListEntity1 = gson.fromJson(response, CustomListEntity.class);
        if (customListEntity1.getCode() == 1) {
            items = new String[customListEntity1.getCustomers().size()];
            for (int i = 0; i < customListEntity1.getCustomers().size(); i++) {
                items[i] = customListEntity1.getCustomers().get(i).getCust_name() + "/" +
                        customListEntity1.getCustomers().get(i).getCust_no() + "/" +
                        customListEntity1.getCustomers().get(i).getVkorg();
            }
        } else {

            ToastUtil.show(getContext(), customListEntity1.getMsg());

        }
    }

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // NUM starts at 20 and is shared with onLoadMore. Each pull lowers it by one, and
        // reloading stops once it reaches 0. The 20th pull brings NUM to 0 and only ends the pull,
        // as does every pull after that.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                NUM--;
                if (NUM > 0) {

                    //刷新数据
                    initData();

                    //设置刷新时间
                    Date date = new Date(System.currentTimeMillis());
                    // Gives hours and minutes only, for example "14:05".
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String time = format.format(date);
                    tvMessagelist.setRefreshTime(time);

                    ToastUtil.show(getContext(), getString(R.string.ty_warning2));
                }
                //刷新完，加载更多隐藏
                tvMessagelist.stopRefresh();
            }
        }, 2 * 1000);
    }

    /**
     * 加载更多
     */

    @Override
    public void onLoadMore() {
        // Works like onRefresh and uses the same NUM countdown, so load-more pulls also use up the
        // reloads that refresh has.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                NUM--;
                if(NUM>0){

                    initData();

                    ToastUtil.show(getContext(), getString(R.string.ty_warning2));
                }
                // Ends the pull through the same stopRefresh call that onRefresh uses.
                tvMessagelist.stopRefresh();
            }
        }, 2 * 1000);
    }

    /**
     * Code 1 shows the list, code 9 opens a re-login dialog, and any other code shows the no-data
     * text. In every case the parsed list is then passed to the adapter, even when it has no
     * records.
     */
    private void parseObject(String response) {
        Gson gson = new Gson();
        messageListEntity = new MessageListEntity();
        messageListEntity = gson.fromJson(response, MessageListEntity.class);
        if (messageListEntity.getCode() == 1) {

            tvNodata2.setVisibility(View.GONE);
            tvMessagelist.setVisibility(View.VISIBLE);
            tvNodata2.setText("");

            ToastUtil.show(getContext(),messageListEntity.getMsg());

        } else if (messageListEntity.getCode() == 9) {
            // A message that lacks "密码已到期" is taken as a login on another device. One that
            // contains it opens the password dialog, which shows the message itself.
            if (messageListEntity.getMsg().indexOf("密码已到期")==-1){
                showdialog();
            }else{
                showdialog1();
            }
        }else {
            tvNodata2.setVisibility(View.VISIBLE);
            tvMessagelist.setVisibility(View.GONE);
            tvNodata2.setText(getString(R.string.se_warning2));

            ToastUtil.show(getContext(), messageListEntity.getMsg());

        }
        //更新适配器
        adapter.setData(messageListEntity.getEdithistory());
    }

    /**
     * Builds a new row view on each call without reusing the convertView. The layout depends on
     * the row's meno and on the fragment's current state.
     */
    private class MyAdapter extends BaseAdapter {

        List<MessageListEntity.EdithistoryBean> edithistoryBeans;

        public void setData(List<MessageListEntity.EdithistoryBean> edithistoryBeans) {

            this.edithistoryBeans = edithistoryBeans;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (messageListEntity != null && messageListEntity.getEdithistory() != null) {
                return messageListEntity.getEdithistory().size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {
            // The row click reads records from messageListEntity by position, so getItem and
            // getItemId are never needed there.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View view1;

            MessageListEntity.EdithistoryBean bean = messageListEntity.getEdithistory().get(i);

            // Any row with a non-empty meno uses the message layout, whatever the current state.
            if (!bean.getMeno().isEmpty()) {

                view1 = View.inflate(getContext(), R.layout.message_item, null);
                TextView tvMessageTitle = view1.findViewById(R.id.tv_messagetitle);
                TextView tvMessageCon = view1.findViewById(R.id.tv_messagecontent);
                TextView tvMessageState = view1.findViewById(R.id.tv_messagestate);
                tvMessageTitle.setText(messageListEntity.getEdithistory().get(i).getFrmno());
                // A null state, or one outside the four codes, leaves the status text as the
                // layout has it.
                if (messageListEntity.getEdithistory().get(i).getState() != null) {
                    if ((messageListEntity.getEdithistory().get(i).getState()).equals("20")) {
                        tvMessageState.setText("发送成功");
                    } else if ((messageListEntity.getEdithistory().get(i).getState()).equals("40")) {
                        tvMessageState.setText("提货成功");
                    } else if ((messageListEntity.getEdithistory().get(i).getState()).equals("30")) {
                        tvMessageState.setText("注销成功");
                    } else if ((messageListEntity.getEdithistory().get(i).getState()).equals("50")) {
                        tvMessageState.setText("入账成功");
                    }
                }
                tvMessageCon.setText(messageListEntity.getEdithistory().get(i).getMeno());

            } else {
                // The layout follows the fragment's selected state, not the row's own state field.
                if (state.equals("40")) {

                    view1 = View.inflate(getContext(), R.layout.message_item2, null);
                    TextView etl_frmno = view1.findViewById(R.id.etl_frmno);
                    TextView etl_kddate = view1.findViewById(R.id.etl_kddate);
                    TextView tvYddd = view1.findViewById(R.id.etl_yddd);
                    TextView tvCpname = view1.findViewById(R.id.etl_cpname);
                    TextView tvStnum = view1.findViewById(R.id.etl_stnum);
                    TextView tvSynum = view1.findViewById(R.id.etl_synum);
                    TextView tvstdate = view1.findViewById(R.id.etl_stdate);
                    TextView tvthname = view1.findViewById(R.id.etl_thname);

                    etl_frmno.setText(bean.getFrmno());
                    // Takes the characters at indexes 5 through 9. When the value starts with a
                    // four-digit year and a separator, these are the month and day.
                    etl_kddate.setText(bean.getDate().substring(5, 10));

                    tvYddd.setText(bean.getYddd());
                    String cpname = bean.getCpname() + "-" + bean.getFwtzl();
                    if(!TextUtils.isEmpty(bean.getYtnum())){
                        cpname += "-" + bean.getYtnum();
                    }

                    tvCpname.setText(cpname);
                    tvStnum.setText(bean.getStnum() + "吨");
                    tvSynum.setText(bean.getSynum() + "吨");

                    // If the parse fails, the stack trace is printed and the field shows an empty
                    // string.
                    String stdate = "";
                    SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    try {
                        Date date = originalFormat.parse(bean.getStdate());
                        SimpleDateFormat newFormat = new SimpleDateFormat("MM/dd HH:mm");
                        stdate = newFormat.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tvstdate.setText(stdate);
                    tvthname.setText(bean.getThname());

                } else if (state.equals("30")) {//注销

                    view1 = View.inflate(getContext(), R.layout.message_item3, null);

                    TextView etl_frmno = view1.findViewById(R.id.etl_frmno);
                    TextView etl_kddate = view1.findViewById(R.id.etl_kddate);
                    TextView tvYddd = view1.findViewById(R.id.etl_yddd);
                    TextView tvZxdate = view1.findViewById(R.id.etl_zxdate);

                    etl_frmno.setText(bean.getFrmno());
                    etl_kddate.setText(bean.getDate().substring(5,10));

                    tvYddd.setText(bean.getYddd());

                    String stdate = "";
                    SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    try {
                        Date date = originalFormat.parse(bean.getStdate());
                        // In the cancel layout only month and day are kept, with the time dropped.
                        SimpleDateFormat newFormat = new SimpleDateFormat("MM/dd");
                        stdate = newFormat.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tvZxdate.setText(stdate);

                }else if(state.equals("50")){//入账

                    view1 = View.inflate(getContext(), R.layout.message_item5, null);
                    TextView etl_khname = view1.findViewById(R.id.etl_khname);
                    TextView etl_date = view1.findViewById(R.id.etl_date);
                    TextView tvMeno = view1.findViewById(R.id.etl_meno);

                    etl_khname.setText(bean.getKhname());
                    etl_date.setText(bean.getStdate());
                    // synum is shown here as an amount in yuan, while other layouts show it in
                    // tons.
                    tvMeno.setText("系统已成功入账" + bean.getSynum() +" 元");

                } else {

                    // The fallback for state "20", and for any other state without its own layout.
                    view1 = View.inflate(getContext(), R.layout.message_item1, null);
                    TextView etl_frmno = view1.findViewById(R.id.etl_frmno);
                    TextView etl_kddate = view1.findViewById(R.id.etl_kddate);
                    TextView tvYddd = view1.findViewById(R.id.etl_yddd);
                    TextView tvCpname = view1.findViewById(R.id.etl_cpname);
                    TextView tvThname = view1.findViewById(R.id.etl_thname);

                    etl_frmno.setText(bean.getFrmno());
                    etl_kddate.setText(bean.getDate().substring(5, 10));

                    tvYddd.setText(bean.getYddd());
                    String cpname = bean.getCpname() + "-" + bean.getFwtzl();
                    if(!TextUtils.isEmpty(bean.getYtnum())){
                        cpname += "-" + bean.getYtnum();
                    }
                    tvCpname.setText(cpname);
                    // The pickup name and phone are joined with two spaces.
                    tvThname.setText(bean.getThname() + "  " + bean.getThtel());

                }

            }

            //判断databean是否为阅读状态，根据不同状态修改TextView中文字颜色
            boolean isUnread = "0".equals(bean.getFlag());
            // A flag of "0" marks the row unread and turns its texts red. Any other value,
            // including null, keeps the layout's colors.
            setUnreadView(view1, isUnread);

            return view1;
        }

        /**
         * Walks the view tree depth-first. Every TextView found is turned red when the row is
         * unread, and other ViewGroups are searched in turn. Rows are inflated anew each time, so
         * no color ever needs resetting.
         */
        public void setUnreadView(View rootView, boolean isUnread) {

            if (rootView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) rootView;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View childAt = vg.getChildAt(i);
                    if (childAt instanceof TextView) {

                        if (isUnread) {

                            ((TextView) childAt).setTextColor(Color.parseColor("#ff0000"));
                        }
                    } else {
                        // A child that is neither a TextView nor a ViewGroup is passed down and
                        // ignored there.
                        setUnreadView(childAt, isUnread);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pull's delayed reload would otherwise run on the unbound views.
        handler.removeCallbacksAndMessages(null);
        //取消请求
        if (requestQueue != null) {
            // Cancels every request tagged TAG so their callbacks do not run against views that
            // are being destroyed.
            requestQueue.cancelAll(TAG);
        }
        // Unbinding comes last, since the steps above need the fragment's fields and not its
        // views.
        unbinder.unbind();
    }

    /**
     * Shown for code 9 answers. Confirming closes the dialog and opens the login screen, and this
     * screen stays on the back stack.
     */
    public void showdialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){

                dialog.dismiss();

                Intent intent = new Intent(getContext(), loginPageActivity.class);
                startActivity(intent);

            }
        });
        builder.create().show();
    }

    /**
     * Shows the server's own message from messageListEntity, so it must be called only after
     * parseObject has stored the answer.
     */
    public void showdialog1() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("密码过期提醒");
        builder.setMessage(messageListEntity.getMsg());
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){

                dialog.dismiss();

                Intent intent = new Intent(getContext(),loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();

    }
}
