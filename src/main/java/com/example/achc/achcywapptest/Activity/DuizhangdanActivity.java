/*
 * Shows an account statement for a chosen customer and year-month, and keeps a short history of
 * past queries. At start, onCreate loads the customer list from the server, pre-fills the previous
 * month, and restores the query history saved as JSON in the "AccountInfo" preferences under the
 * key F.phone. Picking a customer in show() or tapping a history row sets khno, hutou and bukrs,
 * which searchDzd() records and sends. parseObject() then either builds the three-level tree in
 * initDate() for the expandable list or handles the error codes. The history list and the
 * statement list share queryDzdEntity and mListData with their adapters.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.example.achc.achcywapptest.entity.DuizhangdanEntity;
import com.example.achc.achcywapptest.entity.QueryDzdEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.SharedPfUtils;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.example.achc.achcywapptest.view.XListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The query fields are read-only inputs. They change only through the customer dialog, the date
 * picker or a history row, so the values behind them stay in step with khno, hutou and bukrs.
 */
public class DuizhangdanActivity extends BaseActivity {

    @BindView(R.id.et_customN)
    EditText etCustomN;
    @BindView(R.id.btn_xz1)
    ImageButton btnXz1;
    @BindView(R.id.et_yearmonth)
    EditText etYearmonth;
    @BindView(R.id.btn_yearmonth)
    ImageButton btnyearmonth;
    @BindView(R.id.bt_search)
    Button btSearch;
    @BindView(R.id.back)
    ImageButton back;


    /**
     * Customer number sent as "kunnr". It is set from the second part of the chosen customer item
     * or from a history entry.
     */
    String khno;// kunnr
    String bukrs; //经销商公司代码
    /**
     * Customer text shown in the field and stored in history, in the form name/number.
     */
    String hutou;
    private QueryDzdEntity queryDzdEntity;

    private ProgressDialog proDialog;
    private DuizhangdanEntity duizhangdanEntity;
    /**
     * Dialog entries of the form cust_name/cust_no/vkorg. They stay null until parseObject01 gets
     * a code of 1.
     */
    String[] items = null;
    List<String> list;
    /**
     * Split result of the last tapped customer. It has one element until an item is chosen, and
     * the OK handler checks for that.
     */
    String[] array = {""};
    @BindView(R.id.tv_customN)
    TextView tvCustomN;
    @BindView(R.id.tv_listview)
    XListView tvListview;
    private MyAdapter adapter;
    public SharedPreferences sp;

    /**
     * Top-level rows of the statement tree. The same list instance is given to mAdapter, so it is
     * cleared and refilled in place rather than replaced.
     */
    List<FirstModel> mListData;
    List<SecondModel> listSecondModel;
    private ExpandListViewXAdapter mAdapter;

    private CustomListEntity customListEntity;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;
    @BindView(R.id.toolbarRightFrame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.lv)
    ExpandableListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duizhangdan);
        ButterKnife.bind(this);
        initial();
        getbdcustomN();
        mListData = new ArrayList<FirstModel>();

        mAdapter = new ExpandListViewXAdapter(mListData,this);
        lv.setAdapter(mAdapter);

        // The default period is the month before the current one. Calendar.MONTH counts from 0, so
        // its raw value is already the previous month's 1-based number. For example, March gives
        // MONTH 2 and the field gets the current year followed by "02". January gives 0, so the
        // year is decreased and the month becomes "12".
        Calendar c = Calendar.getInstance();//获取当前日期
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        String monthstr;
        if (month == 0){
            year -=1;
            monthstr = "12";
        }else if (1 <= month & month<= 9){
            monthstr = "0"+String.valueOf(month);
        }else {
            monthstr = String.valueOf(month);
        }
        String yearstr = String.valueOf(year);
        etYearmonth.setText(yearstr+monthstr);

        btnXz1.setVisibility(View.VISIBLE);
        btnXz1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show();
            }
        });

        //控制键盘不可随意弹出
        DuizhangdanActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //查询
        btSearch.setOnClickListener(new MyOnClickLister());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The picker opens on today's date, captured once when the screen is created, not each
        // time the button is pressed.
        final Calendar calendar = Calendar.getInstance();
        final int curYear = calendar.get(Calendar.YEAR);
        final int curMonth = calendar.get(Calendar.MONTH);
        final int curDay = calendar.get(Calendar.DATE);
        btnyearmonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(DuizhangdanActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // The picker's month is 0-based, so 1 is added and %02d pads it. Choosing
                        // September (month 8) writes the year followed by "09".
                        etYearmonth.setText(String.format("%d%02d", year, month+1));
                    }
                }, curYear, curMonth, curDay).show();
            }
        });

        //历史查询
        String jsondata = SharedPfUtils.getPreferencesUtils("AccountInfo")
                .getString(this,F.phone);
        // An empty history is set up first, so the adapter has a list even when nothing is stored.
        // Stored JSON replaces it entirely.
        queryDzdEntity = new QueryDzdEntity();
        queryDzdEntity.setDzds(new ArrayList<QueryDzdEntity.DzdBean>());
        if (jsondata!=null && !jsondata.isEmpty()){
            queryDzdEntity = new Gson().fromJson(jsondata,QueryDzdEntity.class);
        }
        adapter = new MyAdapter();
        tvListview.setAdapter(adapter);
        tvListview.setPullRefreshEnable(false);
        tvListview.setPullLoadEnable(false);
        adapter.setData(queryDzdEntity.getDzds());

        tvListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("mobile", F.phone);
                map.put("token", F.token);
                map.put("bukrs",bukrs);
                // The clicked row's position minus one selects the entry in getReverseDzds(), the
                // same ordering the rows are drawn from.
                map.put("ym",queryDzdEntity.getReverseDzds().get(i-1).getYearmonth());
                map.put("kunnr",queryDzdEntity.getReverseDzds().get(i-1).getKhno());
                // Restoring the fields and hutou/khno/bukrs first matters because searchDzd reads
                // them back and validates the customer field before sending.
                etYearmonth.setText(queryDzdEntity.getReverseDzds().get(i-1).getYearmonth());
                etCustomN.setText(queryDzdEntity.getReverseDzds().get(i-1).getHutou());
                hutou = queryDzdEntity.getReverseDzds().get(i-1).getHutou();
                khno = queryDzdEntity.getReverseDzds().get(i-1).getKhno();
                bukrs = queryDzdEntity.getReverseDzds().get(i-1).getBukrs();
                searchDzd();
            }
        });

    }
    @Override
    protected void initial() {//设置toolbar
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_27));
        setToolbarNavIcon(R.mipmap.back100);
        etCustomN.setCursorVisible(false);//禁用光标
        etCustomN.setFocusable(false);//失去焦点
        etCustomN.setFocusableInTouchMode(false);//失去焦点
        etYearmonth.setCursorVisible(false);//禁用光标
        etYearmonth.setFocusable(false);//失去焦点
        etYearmonth.setFocusableInTouchMode(false);//失去焦点
    }

    /**
     * Goes through OnMultiClickListener rather than a plain click listener, and only the search
     * button is routed here.
     */
    private class MyOnClickLister extends OnMultiClickListener {

        @Override
        public void onMultiClick(View v) {

            switch (v.getId()) {

                case R.id.bt_search:
                    searchDzd();
                    break;
            }


        }
    }


    /**
     * Requires both fields to be non-empty, shows a toast and stops otherwise. It reads khno,
     * hutou and bukrs as left by the last customer choice or history click.
     */
    private void searchDzd(){
        if (TextUtils.isEmpty(etCustomN.getText().toString().trim())){
            ToastUtil.show(this,getString(R.string.bd_warning15));
            return;
        }
        if (TextUtils.isEmpty(etYearmonth.getText().toString().trim())){
            ToastUtil.show(this,getString(R.string.bd_warning20));
            return;
        }

        //历史记录都存在哪里(不同用户存储到各自下面)
        QueryDzdEntity.DzdBean qian = new QueryDzdEntity.DzdBean(khno,hutou,etYearmonth.getText().toString().trim(),bukrs);
        // History holds at most five queries, appended at the end. A query equal to the last
        // entry, by DzdBean.equals, is not added again. With five entries A–E and a new F, A is
        // removed and the list becomes B–F. Each change is written back as JSON at once, so the
        // history survives restarts.
        if (queryDzdEntity.getDzds().isEmpty()){
            queryDzdEntity.getDzds().add(qian);
            adapter.setData(queryDzdEntity.getDzds());
            Gson gson = new Gson();
            SharedPfUtils.getPreferencesUtils("AccountInfo").putString(this,F.phone,gson.toJson(queryDzdEntity));
        }else {
            if (!queryDzdEntity.getDzds().get(queryDzdEntity.getDzds().size()-1).equals(qian)){
                if (queryDzdEntity.getDzds().size() ==5 ){
                    queryDzdEntity.getDzds().remove(0);
                }
                queryDzdEntity.getDzds().add(qian);
                adapter.setData(queryDzdEntity.getDzds());
                Gson gson = new Gson();
                SharedPfUtils.getPreferencesUtils("AccountInfo").putString(this,F.phone,gson.toJson(queryDzdEntity));
            }
        }

        // The parameters go through HttpUtil.getRequestUrl together with the endpoint to build the
        // POST target.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mobile", F.phone);
        map.put("token", F.token);
        map.put("bukrs",bukrs);
        map.put("ym",etYearmonth.getText().toString().trim());
        map.put("kunnr",khno);

        // This dialog is dismissed in the error listener and in every branch of parseObject, so
        // each outcome closes it.
        proDialog = ProgressDialog.show(this, "", "数据加载中");
        RequestQueue queue = HttpUtil.getRequestQueue(DuizhangdanActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api.backend.example:38830/wtdapi/querydzd", map),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseObject(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        proDialog.dismiss();
                        ToastUtil.show(DuizhangdanActivity.this, VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
                    }
                });
        //设置请求超时时间
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                600000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    /**
     * Dispatches on the response code. Code 1 hides ll_dzd and fills the tree. Code 9 shows a
     * login dialog. Any other code shows ll_dzd and empties the tree. Every branch toasts or shows
     * the server message.
     */
    private void parseObject(String data) {
        Gson gson = new Gson();
        duizhangdanEntity = new DuizhangdanEntity();
        // The empty entity created on the line above is replaced here by Gson's result.
        duizhangdanEntity = gson.fromJson(data, DuizhangdanEntity.class);

        LinearLayout ll_dzd = (LinearLayout)findViewById(R.id.ll_dzd);

        if (duizhangdanEntity.getCode() == 1) {

            ll_dzd.setVisibility(View.GONE);

            initDate();
            proDialog.dismiss();
            ToastUtil.show(this, duizhangdanEntity.getMsg());

        }else if(duizhangdanEntity.getCode()==9){
            proDialog.dismiss();
            // A message containing the password-expired text gets the expiry dialog. Any other
            // code-9 message is treated as a login from another device.
            if (duizhangdanEntity.getMsg().indexOf("密码已到期") != -1) {
                showdialog1(this);//密码过期
            } else {
                showdialog(this);
            }
        } else {

            ll_dzd.setVisibility(View.VISIBLE);

            mListData.clear();
            // The adapter is notified after clearing, so stale rows from an earlier successful
            // query disappear.
            mAdapter.notifyDataSetChanged();
            proDialog.dismiss();
            ToastUtil.show(this, duizhangdanEntity.getMsg());
        }

    }

    /**
     * Both the selection and the OK button act on the shared array field, so a selection made in
     * an earlier opening of the dialog is still applied if OK is pressed without a new choice.
     * With items null the dialog has no entries.
     */
    private void show() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialogtitle_10));
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    // Each item has the form cust_name/cust_no/vkorg, as built in parseObject01.
                    array = items[which].split("/");
                }
            }
        });
        builder.setPositiveButton(getString(R.string.dialogbutton_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // array starts as {""}, so pressing OK without choosing a customer leaves the
                // field unchanged. The choice takes effect only here, with the field: khno is the
                // second part, bukrs the last part, and hutou the name and number joined again.
                if (array.length > 1) {
                    // For "Shop/1001/2000", the field and hutou become "Shop/1001", khno becomes
                    // "1001" and bukrs becomes "2000".
                    etCustomN.setText(array[0]+"/"+array[1]);
                    khno = array[1];
                    hutou = array[0]+"/"+array[1];
                    bukrs = array[array.length - 1];
                }
            }
        });
        builder.create().show();
    }

    /**
     * Called once from onCreate. Only the customer list depends on it, so the statement search can
     * still be used with a history entry if this request fails.
     */
    private void getbdcustomN() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mobile", F.phone);
        map.put("token", F.token);

        RequestQueue queue = HttpUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api.backend.example:38830/wtdapi/getCustomer", map),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseObject01(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtil.show(DuizhangdanActivity.this, VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
                    }
                });
        //设置请求超时时间
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Builds the dialog items only when the code is 1. For any other code, items keeps its earlier
     * value and no message is shown.
     */
    private void parseObject01(String data) {
        Gson gson = new Gson();
        customListEntity = new CustomListEntity();
        customListEntity = gson.fromJson(data, CustomListEntity.class);
        list = new ArrayList<String>();
        if (customListEntity.getCode() == 1) {

            items = new String[customListEntity.getCustomers().size()];
            for (int i = 0; i < customListEntity.getCustomers().size(); i++) {
                // The item joins name, number and vkorg with "/". show() splits on the same
                // separator, so a name that contains "/" would shift the parts.
                String s = customListEntity.getCustomers().get(i).getCust_name() + "/" + customListEntity.getCustomers().get(i).getCust_no()+ "/" + customListEntity.getCustomers().get(i).getVkorg();
                list.add(s);
                items[i] = s;

            }


        }
    }

    /**
     * Opens the login page on confirm, without finishing this screen.
     */
    public void showdialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
                Intent it = new Intent(activity, loginPageActivity.class);
                startActivity(it);
            }
        });
        builder.create().show();
    }

    /**
     * Takes its message from duizhangdanEntity, so it can only be shown after parseObject has
     * parsed a response.
     */
    public void showdialog1(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        builder.setMessage(duizhangdanEntity.getMsg());
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
                Intent it = new Intent(activity, loginPageActivity.class);
                startActivity(it);
            }
        });
        builder.create().show();

    }

    /**
     * Lists query history. The row count and texts come from queryDzdEntity directly. setData
     * stores the list but mainly serves to trigger a refresh.
     */
    private class MyAdapter extends BaseAdapter{

        List<QueryDzdEntity.DzdBean> dzds;

        public void setData(List<QueryDzdEntity.DzdBean> dzds){

            this.dzds = dzds;
            this.notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            // Guards against a history object without a list, for example stored JSON without
            // dzds, by reporting zero rows.
            if (queryDzdEntity!=null && queryDzdEntity.getDzds()!=null){
                return queryDzdEntity.getDzds().size();
            }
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
            // A new row view is inflated on every call and the recycled view is not used.
            View view1 =  View.inflate(getApplication(),R.layout.dzdquery,null);
            TextView tv_querydzdname =  (TextView)view1.findViewById(R.id.tv_querydzdname);
            if (queryDzdEntity.getReverseDzds()!=null) {

                // Each row shows hutou and the year-month separated by three spaces.
                tv_querydzdname.setText(queryDzdEntity.getReverseDzds().get(i).getHutou() +"   "+ queryDzdEntity.getReverseDzds().get(i).getYearmonth());
            }
            return view1;
        }
    }


    /**
     * Rebuilds mListData as a three-level tree from the parsed details. Every detail becomes a
     * top-level row, but second- and third-level entries whose subtitle or nexttitle is an empty
     * string are skipped along with their children.
     */
    private void initDate() {
        if (duizhangdanEntity != null) {
            mListData.clear();
            for (int i = 0; i < duizhangdanEntity.getDetails().size(); i++) {
                FirstModel item01 = new FirstModel();
                // Each top-level row gets a fresh list. After the loop, the listSecondModel field
                // holds the list of the last row only.
                listSecondModel = new ArrayList<SecondModel>();
                item01.setCheck(false);
                item01.setTitle(duizhangdanEntity.getDetails().get(i).getTitle());
                item01.setRightdata(duizhangdanEntity.getDetails().get(i).getData());
                // The child list is attached before it is filled, so the loop below adds straight
                // into the row's own list.
                item01.setListSecondModel(listSecondModel);

                mListData.add(item01);
                for (int j = 0; j < duizhangdanEntity.getDetails().get(i).getSubproject().size(); j++) {
                    if (!"".equals(duizhangdanEntity.getDetails().get(i).getSubproject().get(j).getSubtitle())) {
                        SecondModel item02 = new SecondModel();

                        List<ThirdModel> listThirdModel = new ArrayList<ThirdModel>();

                        item02.setCheck(false);
                        item02.setTitle(duizhangdanEntity.getDetails().get(i).getSubproject().get(j).getSubtitle());
                        item02.setRightdata(duizhangdanEntity.getDetails().get(i).getSubproject().get(j).getSubdata());
                        item02.setListThirdModel(listThirdModel);

                        listSecondModel.add(item02);
                        for (int p = 0; p < duizhangdanEntity.getDetails().get(i).getSubproject().get(j).getNextsubproject().size(); p++) {
                            if (!"".equals(duizhangdanEntity.getDetails().get(i).getSubproject().get(j).getNextsubproject().get(p).getNexttitle())) {
                                ThirdModel item03 = new ThirdModel();

                                item03.setCheck(false);
                                item03.setTitle(duizhangdanEntity.getDetails().get(i).getSubproject().get(j).getNextsubproject().get(p).getNexttitle());
                                item03.setRightdata(duizhangdanEntity.getDetails().get(i).getSubproject().get(j).getNextsubproject().get(p).getNextsubdata());

                                listThirdModel.add(item03);
                            }
                        }
                    }
                }
            }

            // A final top-level row carries the remark text from getBeizhu as its title. It has no
            // right-hand data and no children.
            FirstModel item01 = new FirstModel();
            item01.setCheck(false);
            item01.setTitle(duizhangdanEntity.getBeizhu());
            item01.setListSecondModel(new ArrayList<SecondModel>());
            mListData.add(item01);
            // One notify after the whole rebuild refreshes the expandable list with the new tree.
            mAdapter.notifyDataSetChanged();
        }

    }


}
