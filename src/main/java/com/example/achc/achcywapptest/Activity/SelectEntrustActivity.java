/*
 * Shows records fetched over HTTPS with Volley and parsed with Gson, in one of three modes picked
 * by the global F.category when the screen is created. In modes 1 and 3, initData posts state "20"
 * and parseObject hands the reply to MyAdapter. MyAdapter draws a three-level grouped tree in mode
 * 1 and a flat checkable list in mode 3, whose rows can be sent, cancelled or deleted. In mode 2,
 * a search form posts to the query endpoint and MyAdapterN draws the same kind of tree for the
 * result. Code-9 replies lead to a login dialog, and a chosen record number reaches
 * SendOrderDescActivity through F.frmNo.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.ScDeleteEntrustEntry;
import com.example.achc.achcywapptest.entity.ScEntrustEntity;
import com.example.achc.achcywapptest.entity.SelectEntrustTjEntity;
import com.example.achc.achcywapptest.entity.SelectEntrustZtEntity;
import com.example.achc.achcywapptest.entity.SelectEntrustZtEntity.EntrustdecBean;
import com.example.achc.achcywapptest.entity.SelectEntrustZtEntity.FixedQueryDataModel;
import com.example.achc.achcywapptest.entity.SelectEntrustZtEntity.FixedQueryOrdersDataModel;
import com.example.achc.achcywapptest.entity.SelectEntrustZtEntity.FixedQueryPacksDataModel;
import com.example.achc.achcywapptest.entity.SelectEntrustZtFilterEntity;
import com.example.achc.achcywapptest.entity.YdddListEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.example.achc.achcywapptest.view.XListView;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts both as the XListView's pull listener and as its item-click listener. Much of its state
 * lives in static fields of F (category, flag, yddd, frmNo, token), which it reads and writes
 * directly.
 */
public class SelectEntrustActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.et_khdh)
    EditText etKhdh;
    @BindView(R.id.et_startdate)
    EditText etStartdate;
    @BindView(R.id.btn_startdate)
    ImageButton btnstartdate;
    @BindView(R.id.et_enddate)
    EditText etEnddate;
    @BindView(R.id.btn_enddate)
    ImageButton btnenddate;
    @BindView(R.id.et_cpmc)
    EditText etCpmc;
    @BindView(R.id.allflag)
    RadioButton allflag;
    @BindView(R.id.yxqflag)
    RadioButton yxqflag;
    @BindView(R.id.radioGroupflag)
    RadioGroup radioGroupflag;
    @BindView(R.id.et_searchfrmno)
    EditText etSearchfrmno;
    @BindView(R.id.et_searchddno)
    EditText etSearchddno;
    @BindView(R.id.yddd)
    TextView yddd;
    @BindView(R.id.ll_select)
    LinearLayout tvSelect;
    @BindView(R.id.bt_query)
    Button btQuery;
    @BindView(R.id.tv_selview)
    XListView tvSelview;
    @BindView(R.id.tv_startdate)
    TextView tvStartdate;
    @BindView(R.id.tv_enddate)
    TextView tvEnddate;
    @BindView(R.id.rl_check)
    RelativeLayout rlCheck;
    @BindView(R.id.bt_fanxuan)
    Button btFanxuan;
    @BindView(R.id.bt_quanxuan)
    Button btQuanxuan;
    @BindView(R.id.bt_quanbuxuan)
    Button btQuanbuxuan;
    @BindView(R.id.bt_zhuxiao)
    Button btZhuxiao;
    @BindView(R.id.tv_nodata2)
    TextView tvNodata2;
    @BindView(R.id.tool_right)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.open_drawer)
    TextView toolbarTitle;
    /**
     * Set true in modes 1 and 2 and false in mode 3. When true, getView hides the send button and
     * the checkbox on each row that has them.
     */
    Boolean issendpage=false;
    private MyAdapter adapter;
    private MyAdapterN adapterN;
    /**
     * Record numbers (frmno) of the checked flat rows, in check order and without duplicates, kept
     * up by the checkbox listener in MyAdapter.getView. delete() reads it for the confirmation
     * text and then drains it while queuing one cancel request per number.
     */
    private List<String> mCheckedData = new ArrayList<>();
    private List<String> newmCheckedData = new ArrayList<>();
    /**
     * Checked state per flat-list position. parseObject seeds false for each record, and getView
     * restores each checkbox from it, because a recycled row view would otherwise keep another
     * row's state.
     */
    private SparseBooleanArray stateCheckedMap = new SparseBooleanArray();
    private ScEntrustEntity scEntrustEntity;
    private Handler handler;
    private SelectEntrustZtEntity selectEntrustZtEntity;
    private SelectEntrustZtFilterEntity selectEntrustZtFilterEntity;
    private SelectEntrustTjEntity selectEntrustTjEntity;
    /**
     * Countdown shared by onRefresh and onLoadMore. Each delayed callback decrements it and acts
     * only while it stays above zero, so starting from 20 the callbacks act at most 19 times in
     * all.
     */
    private int NUM = 20;
    /**
     * Flattened rows of the mode-1 tree, built by MyAdapter.setData. Each map holds an int under
     * "level" (1 group, 2 order, 3 record) and the matching model under "data", in display order,
     * so a list position indexes it directly.
     */
    ArrayList<HashMap<String, Object>> fixedEntrusts= new ArrayList<>();
    /**
     * Same row layout as fixedEntrusts, built by MyAdapterN.setDataN from mode-2 query results and
     * read by onItemClick in mode 2.
     */
    ArrayList<HashMap<String, Object>> fixedEntrustsTj= new ArrayList<>();
    /**
     * State filter posted by initData. Modes 1 and 3 set it to "20" before the first load, and
     * nothing else changes it.
     */
    String state;
    /**
     * Progress dialog shared between a send, cancel or batch cancel and the reply parsers that
     * dismiss it. Each new operation replaces the reference, so a parser dismisses whichever
     * dialog was opened last.
     */
    private ProgressDialog proDialog;
    String phone;
    private YdddListEntity ydddListEntity;
    /**
     * Choices for the dialog that show04 opens, filled by parseObject003. It stays null until the
     * first code-1 or code-0 reply, and a code-0 reply turns it into an empty array.
     */
    String[] items2=null;
    String results2 = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // The phone is copied once here and used only by initData; the other requests read F.phone
        // directly.
        phone=F.phone;
        setContentView(R.layout.activity_selectentrust1);
        ButterKnife.bind(this);
        initial();
        // Mode 2 fetches the yddd choices at once with F.flag set to "*". The radio listener below
        // refetches them with "*" or "" when the user switches buttons.
        if (F.category==2){
            F.flag="*";
            getbdydddno01();
        }
        // Keeps the soft keyboard hidden when the screen opens, even though the search form has
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Modes 1 and 3 load their list as soon as the screen is built and hide the search panel.
        // Mode 2 keeps the panel and waits for the query button.
        if (F.category==1){
            state="20";
            issendpage=true;
            initData();
            toolbarTitle.setText(R.string.main_2);
            tvSelect.setVisibility(View.GONE);
            adapter = new MyAdapter();
            tvSelview.setAdapter(adapter);
            tvSelview.setOnItemClickListener(this);
        }else if (F.category==2){
            toolbarTitle.setText(R.string.main_3);
            issendpage=true;
            adapterN = new MyAdapterN();
            tvSelview.setAdapter(adapterN);
            tvSelview.setOnItemClickListener(this);
            F.isQueryForm=1;
            // Switching buttons sets F.flag to "*" for yxqflag and to "" otherwise, toasts the
            // choice, and refetches the picker choices, so items2 follows the flag. The same
            // F.flag is posted with the query by MyOnClickLister.
            radioGroupflag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The checked button is found by id and compared by reference with the bound
                    // yxqflag view.
                    RadioButton radiobutton = (RadioButton) findViewById(group.getCheckedRadioButtonId());
                    if(radiobutton==yxqflag){
                        F.flag="*";
                        ToastUtil.show(SelectEntrustActivity.this,"选择了有效期内委托单");
                    }else{
                        F.flag="";
                        ToastUtil.show(SelectEntrustActivity.this,"选择了全部委托单");
                    }
                    getbdydddno01();
                }
            });
        }else if (F.category==3){
            // Mode 3 shows the flat list with checkboxes (issendpage false) and reveals the
            // toolbar frame that initial() added and hid. Tapping that frame runs delete() on the
            // checked records.
            state="20";
            issendpage=false;
            toolbarTitle.setText(R.string.main_4);
            initData();
            tvSelect.setVisibility(View.GONE);
            adapter = new MyAdapter();
            tvSelview.setAdapter(adapter);
                tvSelview.setOnItemClickListener(this);
                toolbarRightFrame.setVisibility(View.VISIBLE);
                toolbarRightFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delete();
                    }
                });
        }

        tvSelview.setPullRefreshEnable(false);//设置不显示头布局
        tvSelview.setPullLoadEnable(false);//设置不显示脚布局
        tvSelview.setXListViewListener(this);//上拉刷新与下拉加载更多需要实现回调接口
        back.setImageResource(R.mipmap.back100);
        btQuery.setOnClickListener(new MyOnClickLister());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /**
         * 开始日期选择
         * */
        final Calendar ca = Calendar.getInstance();
        // The starting day is read only once, here, so both date dialogs open on the day the
        // screen was created rather than on the date already in the field.
        int mYear = ca.get(Calendar.YEAR);
        int mMonth = ca.get(Calendar.MONTH);
        int mDay = ca.get(Calendar.DAY_OF_MONTH);
        btnstartdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(SelectEntrustActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                                // The picker's month is zero-based, hence month + 1. For example,
                                // index 0 with day 7 gives "<year>/01/07". The query button posts
                                // this text as date1.
                                etStartdate.setText(String.format("%d/%02d/%02d", year, month + 1, dayOfMonth));
                            }
                        },
                        // 设置初始日期
                        mYear, mMonth, mDay).show();
            }
        });
        /**
         * 结束日期选择
         * */
        btnenddate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(SelectEntrustActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                                // Same format as the start date; the query button posts this text
                                // as date2.
                                etEnddate.setText(String.format("%d/%02d/%02d", year, month + 1, dayOfMonth));
                            }
                        },
                        // 设置初始日期
                        mYear, mMonth, mDay).show();
            }
        });
        //打开选项卡
        yddd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                show04();
                // Returning false leaves the touch unconsumed, so the text view's own touch
                // handling still runs after show04 opens the picker.
                return false;
            }
        });
    }

    //封装列表对话框函数
    private void show04() {
        // Opens a single-choice list over items2 with nothing preselected (-1). Picking an entry
        // writes it to F.yddd and to the yddd text at once. The query button later reads that
        // text, while initData reads F.yddd.
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);//选项卡
        // F.yddd is cleared each time the dialog opens, so confirming without a pick empties the
        // yddd text through the positive button.
        F.yddd="";
        builder.setTitle(getString(R.string.dialogtitle_9));
        builder.setSingleChoiceItems(items2, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped index; the check keeps a negative value from indexing
                // items2.
                if (which >= 0) {
                    results2 = items2[which];
                    F.yddd=results2;
                    yddd.setText(F.yddd);
                }
            }
        });
        builder.setPositiveButton(getString(R.string.dialogbutton_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                yddd.setText(F.yddd);

            }
        });
        builder.create().show();
    }

    /**
     * Asks the queryyddd endpoint for the picker choices, filtered by F.flag and sent with the
     * login phone and token. The reply goes to parseObject003. A network error only shows a toast
     * and leaves items2 as it was, with up to two retries first.
     */
    private void getbdydddno01() {
        Map<String, Object> param = new HashMap<>();
        param.put("mobile",F.phone);
        param.put("token",F.token);
        param.put("flag",F.flag);
        RequestQueue queue = HttpUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST,
                HttpUtil.getRequestUrl("https://api.service.example:38830/wtdapi/queryyddd", param),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseObject003(response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(SelectEntrustActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                    }
                });
        // 5 s timeout, two retries, each doubling the timeout (5, 10, then 20 s).
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Turns the options reply into items2. Code 1 copies each entry's yddd in order, code 0 gives
     * an empty array, and any other code leaves the earlier choices in place.
     */
    private void parseObject003(String response) {
        Gson gson = new Gson();
        ydddListEntity = new YdddListEntity();
        ydddListEntity = gson.fromJson(response, YdddListEntity.class);
        if(ydddListEntity.getCode()==1) {
            items2 = new String[ydddListEntity.getYdddlist().size()];
            for (int i = 0; i < ydddListEntity.getYdddlist().size(); i++) {
                items2[i] = ydddListEntity.getYdddlist().get(i).getYddd();
            }
        }else if(ydddListEntity.getCode()==0){
            items2 = new String[0];
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Modes 1 and 3 reload the list each time the screen comes back to the front, so the rows
        // follow any change made while it was hidden. Mode 2 keeps its last query result.
        if (F.category==1 || F.category==3){
            initData();}
    }

    @Override
    protected void initial() {
        // Builds the toolbar through BaseActivity helpers, puts a white 20-size text label into
        // its right frame, and then hides the frame. Only mode 3 shows the frame again and gives
        // it the delete action.
        super.initial();
        initToolbar();
        setToolbarTitle(F.frmNo);
        setToolbarNavIcon(R.mipmap.back100);
        TextView text = new TextView(activity);
        text.setText(R.string.zhuxiao);
        text.setTextSize(20);
        text.setTextColor(Color.parseColor("#ffffff"));
        addToolbarRightFrame(text);
        toolbarRightFrame.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        newmCheckedData = mCheckedData;
        // The body runs two seconds later on the handler, which was created in onCreate on the
        // screen's thread. While NUM stays above zero, it stops the refresh indicator, stamps the
        // time as HH:mm, and shows a toast.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM--;
                if (NUM > 0) {
                    tvSelview.stopRefresh();
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String time = format.format(date);
                    tvSelview.setRefreshTime(time);
                    mCheckedData.clear();
                    mCheckedData = newmCheckedData;
                    ToastUtil.show(SelectEntrustActivity.this, getString(R.string.ty_warning2));
                }

            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        newmCheckedData = mCheckedData;
        // Same delayed pattern as onRefresh and shares the NUM countdown, but sets no time stamp;
        // it also calls stopRefresh.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NUM--;
                if (NUM > 0) {
                    tvSelview.stopRefresh();
                    mCheckedData.clear();
                    mCheckedData = newmCheckedData;
                    ToastUtil.show(SelectEntrustActivity.this, getString(R.string.ty_warning2));
                }
            }
        }, 2000);
    }

    /**
     * Confirms and then cancels every checked record in one go. The message lists each number
     * followed by two spaces; for example, two checked numbers A and B give "A  B  ". With nothing
     * checked, it only shows a toast.
     */
    private void delete() {
        if (mCheckedData.size() == 0) {
            ToastUtil.show(this, "您还没有选中任何数据！");
        } else {
            String numbers = "";
            for (int i = 0; i < mCheckedData.size(); i++) {
                numbers = numbers + mCheckedData.get(i) + "  ";
            }
            String message = "确定要注销此单吗？\n委托单号：" + numbers;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setTitle(R.string.dialogtitle_8);
            builder.setPositiveButton(R.string.dialogbutton_1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                        // 正在注销，请稍后
                        proDialog = ProgressDialog.show(SelectEntrustActivity.this, "提示", "注销中......");
                        // The dialog opened just above sits in the shared field, so
                        // parseObjectNew02 can close it on a code-9 reply or once the list is
                        // drained. This thread also calls dismiss after 20 s, whatever the replies
                        // did.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    sleep(20000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                proDialog.dismiss();
                            }
                        }.start();

                    // Each number is sent with flag "4", the same flag fszxDialog uses to cancel
                    // state "20" rows, and is removed right away. The list is therefore empty when
                    // the loop ends, and parseObjectNew02 treats that emptiness as its signal to
                    // refresh.
                    while (mCheckedData.size()>0) {
                        initDataNew02(mCheckedData.get(0),"4");
                        mCheckedData.remove(0);
                    }
                    }

            });
            builder.setNegativeButton(R.string.dialogbutton_2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void beSureDelete() {
        mCheckedData.clear();
        adapter.notifyDataSetChanged();
        Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
    }



    /**
     * List positions run one past the data index, hence i-1. In modes 1 and 2, only level-3 rows,
     * which carry a record, set F.frmNo and open SendOrderDescActivity; group and order rows do
     * nothing. Each mode casts to the model type its own adapter stored. Mode 3 maps the position
     * straight into the reply's record list.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (F.category==1) {
            if(((int)fixedEntrusts.get(i-1).get("level"))==3){
                F.frmNo = ((SelectEntrustZtEntity.FixedQueryPacksDataModel)fixedEntrusts.get(i-1).get("data")).getQuery().getFrmno();
                startActivity(new Intent(SelectEntrustActivity.this, SendOrderDescActivity.class));}
        } else if (F.category==2) {
            if(((int)fixedEntrustsTj.get(i-1).get("level"))==3){
                F.frmNo = ((SelectEntrustTjEntity.FixedQueryPacksDataModel) fixedEntrustsTj.get(i - 1).get("data")).getQuery().getFrmno();
                startActivity(new Intent(SelectEntrustActivity.this, SendOrderDescActivity.class));}
        } else {
            F.frmNo = selectEntrustZtEntity.getEntrustdec().get(i - 1).getFrmno();
            startActivity(new Intent(SelectEntrustActivity.this, SendOrderDescActivity.class));
        }
    }



    /**
     * Loads the records for modes 1 and 3 from queryother, filtered by state, F.khdh, F.yddd and
     * F.ddNo, and hands the reply to parseObject. The progress dialog here is local and is closed
     * only by its own thread after 2 s, regardless of when the reply arrives. Retries follow the
     * same policy as getbdydddno01.
     */
    private void initData() {
        Map<String, Object> param = new HashMap<>();
        param.put("mobile",phone);
        param.put("token",F.token);
        param.put("state",state);
        param.put("khNo",F.khdh);
        param.put("yddd",F.yddd);
        param.put("ddNo",F.ddNo);
        // 正在查询，请稍后
        final ProgressDialog proDialog = ProgressDialog.show(SelectEntrustActivity.this, "", "");
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                proDialog.dismiss();
            }
        }.start();
        RequestQueue queue = HttpUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST,
                HttpUtil.getRequestUrl("https://api.service.example:38830/wtdapi/queryother", param),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseObject(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(SelectEntrustActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Code 1 shows the list and toasts the server message; a null record list switches to the
     * no-data text instead. Code 9 opens a login dialog. Any other code shows the no-data text.
     */
    private void parseObject(String response) {
        Gson gson = new Gson();
        selectEntrustZtEntity = gson.fromJson(response, SelectEntrustZtEntity.class);
        if (selectEntrustZtEntity.getCode()==1){
                // 抓取为空时，适配页面
            tvNodata2.setVisibility(View.GONE);tvSelview.setVisibility(View.VISIBLE);tvNodata2.setText("");
            ToastUtil.show(SelectEntrustActivity.this, selectEntrustZtEntity.getMsg() );
        if (selectEntrustZtEntity.getEntrustdec() != null) {
            // Seeds false for indexes 0 to n-1, so each row starts unchecked. Keys left over from
            // an earlier, longer list are not reached while the count is n.
            for (int i = 0; i < selectEntrustZtEntity.getEntrustdec().size(); i++) {
                stateCheckedMap.put(i, false);
            }
            // setData builds the tree and notifies the list even in mode 3, where getView ignores
            // the tree and reads selectEntrustZtEntity directly.
            adapter.setData(selectEntrustZtEntity.getEntrustdec());
        }else {
            tvNodata2.setVisibility(View.VISIBLE);tvSelview.setVisibility(View.GONE);tvNodata2.setText(getString(R.string.se_warning1));
        }}else if (selectEntrustZtEntity.getCode()==9){
            // indexOf returns -1 when the message lacks "密码已到期"; in that case showdialog runs,
            // otherwise showdialog1 shows the server's message.
            if (selectEntrustZtEntity.getMsg().indexOf("密码已到期")==-1){
                showdialog(this);}else {showdialog1(this);}
        }else {
            tvNodata2.setVisibility(View.VISIBLE);tvSelview.setVisibility(View.GONE);tvNodata2.setText(getString(R.string.se_warning1));
        }
    }

    /**
     * Asks for confirmation, then posts the record id with phone, token and "verson" "android" to
     * DeleteEntrustdec. It makes one attempt of up to 10 s with no retries, and parseObjectdelete
     * handles the reply.
     */
    private void deleteDialog(Integer id, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.dialog_title);
        builder.setPositiveButton(R.string.dialog_btnsure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Map<String, Object> param = new HashMap<>();
                param.put("id", id);
                param.put("mobile",F.phone);
                param.put("token",F.token);
                param.put("verson", "android");
                RequestQueue queue = HttpUtil.getRequestQueue(SelectEntrustActivity.this);
                StringRequest request = new StringRequest(Request.Method.POST,
                        HttpUtil.getRequestUrl("https://api.service.example:38830/wtdapi/notes/DeleteEntrustdec", param),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                parseObjectdelete(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtil.show(SelectEntrustActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                            }
                        });
                request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(request);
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

    /**
     * Shows the server message either way. Only code 1 reloads through initData, so a failed
     * delete leaves the rows as they were.
     */
    private void parseObjectdelete(String response) {
        Gson gson = new Gson();
        ScDeleteEntrustEntry scDeleteEntrustEntry = gson.fromJson(response, ScDeleteEntrustEntry.class);
        if (scDeleteEntrustEntry.getCode()==1){
            ToastUtil.show(SelectEntrustActivity.this, scDeleteEntrustEntry.getMsg() );
            initData();
        }else {
            ToastUtil.show(SelectEntrustActivity.this, scDeleteEntrustEntry.getMsg() );
        }
    }

    /**
     * Adapter for modes 1 and 3. setData turns the record list into the grouped rows of
     * fixedEntrusts, and getView draws those tree rows unless F.category is 3. In mode 3, getView
     * instead draws one recycled row per record straight from selectEntrustZtEntity, with
     * checkbox, send button and long-press delete. The adapter is also the click listener for the
     * send button and the row body.
     */
    private class MyAdapter extends BaseAdapter implements View.OnClickListener {
        List<SelectEntrustZtEntity.EntrustdecBean> entrusts;
        MyAdapter.ViewHolder holder;
        HashMap<Integer, View> lmap = new HashMap<>();
        private boolean isShowCheckBox = false; // 默认不显示
        private Context mContext;

        /**
         * Holds the looked-up views of one flat row on the row's tag, so a recycled view skips the
         * findViewById calls.
         */
        public class ViewHolder {
            public TextView orderType;
            public TextView issend;
            public TextView isth;
            public TextView frmno;
            public TextView kddate;
            public TextView khdh;
            public TextView cpmc;
            public TextView tv1a1c;
            public TextView zydd;
            public Button fszx;
            public CheckBox check;
            public LinearLayout llselectview;
        }



        /**
         * Groups records on three levels and keeps first-seen order at each level: first by
         * bzkhname together with yddd (two nulls count as equal), then by ddno within the group,
         * then by record id within the order. A record whose id already sits under the same order
         * is dropped. Example: records (X, null, order 1, id 5), (X, null, order 1, id 6) and (X,
         * Y, order 2, id 7) give groups X and X/Y and seven rows: X, 1, 5, 6, X/Y, 2, 7.
         */
        public void setData(final List<SelectEntrustZtEntity.EntrustdecBean> entrusts) {
            this.entrusts = entrusts;
            /*=== 新的树的显示逻辑 ===*/
            List<FixedQueryDataModel> fixedEntrustsData = new ArrayList<>();
            for (int i = 0; i < entrusts.size(); i++) {
                EntrustdecBean entrust = entrusts.get(i);

                List<FixedQueryDataModel> bzkDatas = new ArrayList<>();
                // Stored groups must have a non-null bzkhname, since equals is called on it; yddd
                // is compared null-safely.
                for (FixedQueryDataModel f : fixedEntrustsData) {
                    if (f.getBzkhname().equals(entrust.getBzkhname()) && ((f.getYddd() == null && entrust.getYddd() == null) || (f.getYddd() != null && entrust.getYddd() != null && f.getYddd().equals(entrust.getYddd())))) bzkDatas.add(f);
                }
                // With no matching group, the record starts a new group that holds one order,
                // which holds one pack. setStr1 to setStr5 copy frmno, scdate, fzyd, fwtzl and
                // state.
                if (bzkDatas.size() == 0) {
                    FixedQueryPacksDataModel fixedQueryPacksDataModel = new FixedQueryPacksDataModel();
                    fixedQueryPacksDataModel.setQuery(entrust);
                    fixedQueryPacksDataModel.setStr1(entrust.getFrmno());
                    fixedQueryPacksDataModel.setStr2(entrust.getScdate());
                    fixedQueryPacksDataModel.setStr3(entrust.getFzyd());
                    fixedQueryPacksDataModel.setStr4(entrust.getFwtzl());
                    fixedQueryPacksDataModel.setStr5(entrust.getState());
                    FixedQueryOrdersDataModel fixedQueryOrdersDataModel = new FixedQueryOrdersDataModel();
                    fixedQueryOrdersDataModel.setOrderNo(entrust.getDdno());
                    fixedQueryOrdersDataModel.setOrderSpecification(entrust.getCpname());

                    List<FixedQueryPacksDataModel> packs = new ArrayList<FixedQueryPacksDataModel>();
                    packs.add(fixedQueryPacksDataModel);
                    fixedQueryOrdersDataModel.setPacks(packs);

                    FixedQueryDataModel fixedQueryDataModel = new FixedQueryDataModel();
                    fixedQueryDataModel.setBzkhname(entrust.getBzkhname());
                    fixedQueryDataModel.setYddd(entrust.getYddd());
                    // ydddName gets the same value as yddd; the level-1 row prints it after the
                    // name when it is non-null.
                    fixedQueryDataModel.setYdddName(entrust.getYddd());

                    List<FixedQueryOrdersDataModel> orders = new ArrayList<FixedQueryOrdersDataModel>();
                    orders.add(fixedQueryOrdersDataModel);
                    fixedQueryDataModel.setOrders(orders);

                    fixedEntrustsData.add(fixedQueryDataModel);
                } else {


                    // Only the first match is used; a group is added only when none matches, so at
                    // most one can match.
                    FixedQueryDataModel bzkDataModel = bzkDatas.get(0);
                    List<FixedQueryOrdersDataModel> ddDatas = new ArrayList<>();
                    // Orders are matched by ddno; stored orders need a non-null order number,
                    // since equals is called on it.
                    for (FixedQueryOrdersDataModel f : bzkDataModel.getOrders()) {
                        if (f.getOrderNo().equals(entrust.getDdno())) ddDatas.add(f);
                    }
                    if (ddDatas.size() == 0) {
                        FixedQueryPacksDataModel fixedQueryPacksDataModel = new FixedQueryPacksDataModel();
                        fixedQueryPacksDataModel.setQuery(entrust);
                        fixedQueryPacksDataModel.setStr1(entrust.getFrmno());
                        fixedQueryPacksDataModel.setStr2(entrust.getScdate());
                        fixedQueryPacksDataModel.setStr3(entrust.getFzyd());
                        fixedQueryPacksDataModel.setStr4(entrust.getFwtzl());
                        fixedQueryPacksDataModel.setStr5(entrust.getState());
                        FixedQueryOrdersDataModel fixedQueryOrdersDataModel = new FixedQueryOrdersDataModel();
                        fixedQueryOrdersDataModel.setOrderNo(entrust.getDdno());
                        fixedQueryOrdersDataModel.setOrderSpecification(entrust.getCpname());

                        List<FixedQueryPacksDataModel> packs = new ArrayList<FixedQueryPacksDataModel>();
                        packs.add(fixedQueryPacksDataModel);
                        fixedQueryOrdersDataModel.setPacks(packs);
                        List<FixedQueryOrdersDataModel> orders = new ArrayList<FixedQueryOrdersDataModel>();
                        if(bzkDataModel.getOrders().size()>0){
                            orders.addAll(bzkDataModel.getOrders());
                        }
                        orders.add(fixedQueryOrdersDataModel);
                        fixedEntrustsData.get(fixedEntrustsData.indexOf(bzkDataModel)).setOrders(orders);

                    } else {
                        FixedQueryOrdersDataModel ddDataModel = ddDatas.get(0);
                        // Packs are matched by their int id.
                        List<FixedQueryPacksDataModel> packsDatas = new ArrayList<>();
                        for (FixedQueryPacksDataModel f : ddDataModel.getPacks()) {
                            if (f.getQuery().getId()==entrust.getId()) packsDatas.add(f);
                        }
                        // A new id appends a pack to the order's packs. A new list holding the old
                        // packs plus the new one replaces the old list. A repeated id adds
                        // nothing.
                        if (packsDatas.size() == 0) {
                            FixedQueryPacksDataModel fixedQueryPacksDataModel = new FixedQueryPacksDataModel();
                            fixedQueryPacksDataModel.setQuery(entrust);
                            fixedQueryPacksDataModel.setStr1(entrust.getFrmno());
                            fixedQueryPacksDataModel.setStr2(entrust.getScdate());
                            fixedQueryPacksDataModel.setStr3(entrust.getFzyd());
                            fixedQueryPacksDataModel.setStr4(entrust.getFwtzl());
                            fixedQueryPacksDataModel.setStr5(entrust.getState());
                            List<FixedQueryPacksDataModel> packs = new ArrayList<FixedQueryPacksDataModel>();
                            if(ddDataModel.getPacks().size()>0){
                                packs.addAll(ddDataModel.getPacks());
                            }
                            packs.add(fixedQueryPacksDataModel);

                            // The order is reached through the group's index in fixedEntrustsData
                            // and the order's index within the group, both found with indexOf.
                            fixedEntrustsData.get(fixedEntrustsData.indexOf(bzkDataModel)).getOrders().get(bzkDataModel.getOrders().indexOf(ddDataModel)).setPacks(packs);

                        }


                    }
                }
                }

            // The tree is flattened depth-first into fixedEntrusts: each group row, then each of
            // its orders, each followed by that order's records. Clearing first makes a reload
            // replace the rows instead of adding to them.
            fixedEntrusts.clear();
            for (int i = 0; i < fixedEntrustsData.size(); i++) {
                FixedQueryDataModel fixedQueryDataModel = fixedEntrustsData.get(i);
                // Each row is an anonymous HashMap subclass filled by an instance initializer.
                // "level" holds a boxed Integer, which getView and onItemClick unbox with an (int)
                // cast.
                fixedEntrusts.add(new HashMap<String, Object>(){{
                    put("level",1);
                    put("data", fixedQueryDataModel);
                }});

                for (int j = 0; j < fixedQueryDataModel.getOrders().size(); j++) {
                    FixedQueryOrdersDataModel fixedQueryOrdersDataModel = fixedQueryDataModel.getOrders().get(j);
                    fixedEntrusts.add(new HashMap<String, Object>(){{
                        put("level",2);
                        put("data", fixedQueryOrdersDataModel);
                    }});

                    for (int k = 0; k < fixedQueryOrdersDataModel.getPacks().size(); k++) {
                        FixedQueryPacksDataModel fixedQueryPacksDataModel = fixedQueryOrdersDataModel.getPacks().get(k);
                        fixedEntrusts.add(new HashMap<String, Object>(){{
                            put("level",3);
                            put("data", fixedQueryPacksDataModel);
                        }});

                    }
                }
            }

            // Makes the list call getCount and getView again for the rebuilt rows.
            notifyDataSetChanged();
        }

        /**
         * Uses two layouts depending on mode. Outside mode 3, every call inflates a fresh row for
         * the level and ignores the recycled view, so no state carries between rows. In mode 3,
         * the view is reused through ViewHolder and each field is bound again.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            /*=== 新的树的显示 ===*/
            if (F.category != 3) {
                HashMap<String, Object> fixedEntrust = fixedEntrusts.get(position);
                int level = (int) fixedEntrust.get("level");
                View row=null;
                // 一级分类：办证客户
                if(level==1){
                    FixedQueryDataModel fixedQueryDataModel = (FixedQueryDataModel) fixedEntrust.get("data");
                    row = View.inflate(getApplicationContext(),R.layout.entrustlist_item_level1,null);
                    TextView titleView = (TextView) row.findViewById(R.id.title_level1);

                    // Group title is "▽ name/yddd", or "▽ name" when yddd is null.
                    if (fixedQueryDataModel.getYdddName()!=null)
                         titleView.setText("▽ " + fixedQueryDataModel.getBzkhname() + "/" + fixedQueryDataModel.getYdddName() );
                    else
                        titleView.setText("▽ " + fixedQueryDataModel.getBzkhname() );

                }else if(level==2){

                    FixedQueryOrdersDataModel fixedQueryOrdersDataModel = (FixedQueryOrdersDataModel) fixedEntrust.get("data");
                    row = View.inflate(getApplicationContext(),R.layout.entrustlist_item_level2,null);
                    TextView  titleView= (TextView) row.findViewById(R.id.title_level2);
                    // Order row: an indented "▽" with the ddno, and cpname underneath.
                    titleView.setText("      ▽ " +fixedQueryOrdersDataModel.getOrderNo());
                    TextView  contentView= (TextView) row.findViewById(R.id.content_level2);
                    contentView.setText(fixedQueryOrdersDataModel.getOrderSpecification());
                }else if(level==3){
                    FixedQueryPacksDataModel fixedQueryPacksDataModel = (FixedQueryPacksDataModel) fixedEntrust.get("data");
                    EntrustdecBean entrust = fixedQueryPacksDataModel.getQuery();
                    row = View.inflate(getApplicationContext(),R.layout.entrustlist_item_level3,null);
                    TextView frmnoView= (TextView) row.findViewById(R.id.etl_frmno);
                    TextView kddateView= (TextView) row.findViewById(R.id.etl_kddate);
                    TextView zyddView= (TextView) row.findViewById(R.id.etl_zydd);
                    TextView tv1a1cView= (TextView) row.findViewById(R.id.etl_1a1c);
                    TextView isthView= (TextView) row.findViewById(R.id.etl_isth);


                            // The record number shows as "W*" plus its last four characters; for
                            // example, "AB123456" gives "W*3456". frmno needs at least four
                            // characters and applydate at least five; the last five of applydate
                            // get "开立" appended.
                            String frmno = entrust.getFrmno();
                            frmnoView.setText("W*" + frmno.substring(frmno.length()-4, frmno.length()));
                            String applydate = entrust.getApplydate();
                            kddateView.setText(applydate.substring(applydate.length()-5,applydate.length())+"开立");
                            zyddView.setText(entrust.getFzyd());

                            // Type "1A" also shows ytnum after two spaces; other types show the
                            // type alone.
                            if (entrust.getFwtzl().equals("1A")) {
                                tv1a1cView.setText(entrust.getFwtzl() + "  " + entrust.getYtnum());
                            } else {
                                tv1a1cView.setText(entrust.getFwtzl());
                            }



                            // States "20", "40" and "99" map to three labels. Any other state,
                            // such as "10", leaves the field blank. Comparing as
                            // "20".equals(state) keeps a null state blank too.
                            if("20".equals(entrust.getState())){
                                isthView.setText("未提");
                            }else if("40".equals(entrust.getState())){
                                isthView.setText("未提完");
                            }else if("99".equals(entrust.getState())){
                                isthView.setText("已提完");
                            }else{
                                isthView.setText("");
                            }


                    Button fszx = (Button) row.findViewById(R.id.etl_fszx);
                    CheckBox check = (CheckBox) row.findViewById(R.id.chb_select_way_point);
                    // issendpage is true in modes 1 and 2, the only modes that reach this branch,
                    // so the record row's button and checkbox are hidden.
                    if(issendpage){
                        fszx.setVisibility(View.GONE);
                        check.setVisibility(View.GONE);}
                }

                return row;
            } else{
                /*=== 原来的列表显示 ===*/
            holder = null;
            // Each tag is keyed by the child's own view id and holds the row position. The tags
            // are refreshed on every bind, so the shared onClick and the long-press handler read
            // the current row.
            if (view == null) {
                holder = new MyAdapter.ViewHolder();
                view = View.inflate(getApplicationContext(), R.layout.entrustlist_item1, null);
                holder.orderType = (TextView) view.findViewById(R.id.etl_ordertype);
                holder.issend = (TextView) view.findViewById(R.id.etl_issend);
                holder.isth = (TextView) view.findViewById(R.id.etl_isth);
                holder.frmno = (TextView) view.findViewById(R.id.etl_frmno);
                holder.kddate = (TextView) view.findViewById(R.id.etl_kddate);
                holder.khdh = (TextView) view.findViewById(R.id.etl_khdh);
                holder.cpmc = (TextView) view.findViewById(R.id.etl_cpmc);
                holder.tv1a1c = (TextView) view.findViewById(R.id.etl_1a1c);
                holder.zydd = (TextView) view.findViewById(R.id.etl_zydd);
                holder.fszx = (Button) view.findViewById(R.id.etl_fszx);
                holder.check = (CheckBox) view.findViewById(R.id.chb_select_way_point);
                holder.llselectview = (LinearLayout) view.findViewById(R.id.ll_selectview);
                holder.fszx.setTag(R.id.etl_fszx, position);
                holder.llselectview.setTag(R.id.ll_selectview, position);
                holder.check.setTag(R.id.chb_select_way_point, position);
                view.setTag(holder);
            } else {
                holder = (MyAdapter.ViewHolder) view.getTag();
                holder.fszx.setTag(R.id.etl_fszx, position);
                holder.llselectview.setTag(R.id.ll_selectview, position);
                holder.check.setTag(R.id.chb_select_way_point, position);
            }
            // getCount is 0 while the record list is null, so rows are only bound when records
            // exist.
            if (selectEntrustZtEntity.getEntrustdec() != null) {

                holder.orderType.setText(selectEntrustZtEntity.getEntrustdec().get(position).getFwtzl());
                holder.check.setVisibility(View.VISIBLE);
                if(issendpage){
                    holder.fszx.setVisibility(View.GONE);
                    holder.check.setVisibility(View.GONE);}

                // Rows with state "10" hide the checkbox whatever issendpage is, and keep their
                // button to send. A recycled view got its checkbox back above.
                if (selectEntrustZtEntity.getEntrustdec().get(position).getState().equals("10")) {
                    holder.issend.setText("未发送");
                    holder.fszx.setText("发送");
                    holder.check.setVisibility(View.GONE);
                } else if (selectEntrustZtEntity.getEntrustdec().get(position).getState().equals("20")) {
                    // State "20" rows get a label and a button with empty text; tapping that
                    // button still opens the cancel dialog through onClick.
                    holder.issend.setText("已发送");
                    holder.fszx.setText("");
                } else {
                    holder.issend.setText("");
                    holder.fszx.setText("");
                }


                // A second label comes from the same state: "99" and "40" get text and the rest
                // stay blank, so a state "10" or "20" row shows only the send label.
                if (selectEntrustZtEntity.getEntrustdec().get(position).getState().equals("99")) {
                    holder.isth.setText("已提");
                } else if (selectEntrustZtEntity.getEntrustdec().get(position).getState().equals("40")) {
                    holder.isth.setText("未提完");
                } else {
                    holder.isth.setText("");
                }


                // The number shows as "*" plus its last four characters, the application date as
                // its last five, and the customer number as its last five. Each string must be at
                // least that long.
                String frmno = selectEntrustZtEntity.getEntrustdec().get(position).getFrmno();
                holder.frmno.setText("*" + frmno.substring(frmno.length() - 4, frmno.length()));
                String applydate = selectEntrustZtEntity.getEntrustdec().get(position).getApplydate();
                holder.kddate.setText(applydate.substring(applydate.length() - 5, applydate.length()));
                String khno = selectEntrustZtEntity.getEntrustdec().get(position).getKhno();
                holder.khdh.setText(khno.substring(khno.length() - 5, khno.length()));
                holder.cpmc.setText(selectEntrustZtEntity.getEntrustdec().get(position).getCpname());
                // Only type "1A" fills this field, with ytnum after one space; other types leave
                // it empty, whereas the tree row shows the type.
                if (selectEntrustZtEntity.getEntrustdec().get(position).getFwtzl().equals("1A")) {
                    holder.tv1a1c.setText(selectEntrustZtEntity.getEntrustdec().get(position).getFwtzl() + " " + selectEntrustZtEntity.getEntrustdec().get(position).getYtnum());
                } else {
                    holder.tv1a1c.setText("");
                }
                holder.zydd.setText(selectEntrustZtEntity.getEntrustdec().get(position).getFzyd());
            }
            // The tags are set again after binding, with the same values as above.
            holder.fszx.setTag(R.id.etl_fszx, position);
            holder.llselectview.setTag(R.id.ll_selectview, position);
            holder.check.setTag(R.id.chb_select_way_point, position);
            holder.fszx.setOnClickListener(this);
            holder.llselectview.setOnClickListener(this);
            // A fresh listener per bind captures this position. It is installed before setChecked
            // below, so restoring the stored state reports to the current row and not to the row
            // the recycled view showed before. On check, the number is removed and then added, so
            // it appears once, at the end.
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    stateCheckedMap.put(position, isChecked);
                    if (isChecked) {
                        mCheckedData.remove(selectEntrustZtEntity.getEntrustdec().get(position).getFrmno());
                        mCheckedData.add(selectEntrustZtEntity.getEntrustdec().get(position).getFrmno());

                    } else {
                        mCheckedData.remove(selectEntrustZtEntity.getEntrustdec().get(position).getFrmno());
                    }
                }
            });

                    // The long-press delete is attached only for state "10". A recycled view has
                    // the one attached earlier cleared for other states.
                    if (selectEntrustZtEntity.getEntrustdec().get(position).getState().equals("10")){
                        holder.llselectview.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                int pos = (int) v.getTag(R.id.ll_selectview);
                                String message = "确定要删除此单吗？\n委托单号：" +selectEntrustZtEntity.getEntrustdec().get(pos).getFrmno();
                                deleteDialog(selectEntrustZtEntity.getEntrustdec().get(pos).getId() , message);
                                return true;
                            }
                        });
                    } else {
                        holder.llselectview.setOnLongClickListener(null);
                    }
            // SparseBooleanArray.get returns false for a position never stored, so an unseeded row
            // starts unchecked.
            holder.check.setChecked(stateCheckedMap.get(position));
            return view;
            }
        }

        /**
         * For the send button, F.frmNo is set from the row first. State "10" then opens a send
         * confirmation with flag "1", and state "20" a cancel confirmation with flag "4". Any
         * other state ends there.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.etl_fszx:
                    int pos = (int) v.getTag(R.id.etl_fszx);
                    if (F.category==1 || F.category==3) {
                        F.frmNo = selectEntrustZtEntity.getEntrustdec().get(pos).getFrmno();}else {
                        F.frmNo = selectEntrustTjEntity.getEntrustdec().get(pos).getFrmno();
                    }
                    if (selectEntrustZtEntity.getEntrustdec().get(pos).getState().equals("10")) {
                        String message = "确定要发送此单吗？\n委托单号：" + selectEntrustZtEntity.getEntrustdec().get(pos).getFrmno();
                        fszxDialog(F.frmNo, "1", message);
                    } else if (selectEntrustZtEntity.getEntrustdec().get(pos).getState().equals("20")) {
                        String message = "确定要注销此单吗？\n委托单号：" + selectEntrustZtEntity.getEntrustdec().get(pos).getFrmno();
                        fszxDialog(F.frmNo, "4", message);
                    }
                    break;
                // Tapping the row body opens SendOrderDescActivity and sets F.frmNo to this row's
                // number, taken from the result type that matches the mode.
                case R.id.ll_selectview:
                    int position = (int) v.getTag(R.id.ll_selectview);
                    Intent intent = new Intent(SelectEntrustActivity.this, SendOrderDescActivity.class);
                    startActivity(intent);
                    if (F.category == 1 || F.category == 3) {
                        F.frmNo = selectEntrustZtEntity.getEntrustdec().get(position).getFrmno();
                    } else {
                        F.frmNo = selectEntrustTjEntity.getEntrustdec().get(position).getFrmno();
                    }
                    break;
            }
        }

        public boolean isShowCheckBox() {
            return isShowCheckBox;
        }

        public void setShowCheckBox(boolean isShowCheckBox) {
            this.isShowCheckBox = isShowCheckBox;
        }


        /**
         * onItemClick reads fixedEntrusts or the reply by position instead of going through
         * getItem or getItemId.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }


        /**
         * Stays zero until a reply with a non-null record list has arrived. After that it is the
         * record count in mode 3 and the flattened tree size otherwise.
         */
        @Override
        public int getCount() {
            if (selectEntrustZtEntity!=null&&selectEntrustZtEntity.getEntrustdec() != null) {
                 if (F.category==3){
                     return selectEntrustZtEntity.getEntrustdec().size();
                 }else {
                     return fixedEntrusts.size();
                 }
            }
            return 0;
        }
    }


    /**
     * Shows a dialog with one button; confirming starts loginPageActivity without finishing this
     * screen.
     */
    public void showdialog(final Activity activity)   {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent nannyintent = new Intent(activity, loginPageActivity.class);
                startActivity(nannyintent);
            }
        });
        builder.create().show();
    }

    /**
     * Same flow as showdialog, with another title and the server's own message.
     */
    public void showdialog1(final Activity activity)   {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        // The message is the code-9 reply's: the query's in category 2, else the send or cancel
        // reply's when it was one, else the list's.
        builder.setMessage(F.category == 2 ? selectEntrustTjEntity.getMsg() : scEntrustEntity != null
                && scEntrustEntity.getCode() == 9 ? scEntrustEntity.getMsg() : selectEntrustZtEntity.getMsg());
        builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent nannyintent = new Intent(activity, loginPageActivity.class);
                startActivity(nannyintent);
            }
        });
        builder.create().show();
    }

    /**
     * Confirms a send or cancel, with flag "1" for state "10" rows and "4" for state "20" rows, as
     * chosen in MyAdapter.onClick. OK passes the number and flag to initDataNew; the other button
     * only closes the dialog.
     */
    private void fszxDialog(final String frmno, final String flag,String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.dialogtitle_8);
        builder.setPositiveButton(R.string.dialogbutton_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                initDataNew(frmno,flag );
            }
        });
        builder.setNegativeButton(R.string.dialogbutton_2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Posts frmNo, flag, phone, token and "verson" as a JSON body to ZSD_CREATE_BILL, whereas the
     * list requests pass their parameters through HttpUtil.getRequestUrl. The headers accept and
     * send JSON. It makes one attempt of up to 10 s with no retries, so each confirmation sends
     * the request once from here.
     */
    private void initDataNew(String frmNo, String flag) {
        Map map = new HashMap();
        map.put("frmNo", frmNo);
        map.put("flag", flag);
        map.put("mobile",F.phone);
        map.put("token",F.token);
        map.put("verson", "android");

        // The shared dialog is closed by parseObjectNew01 one second after a code-1 reply, and in
        // any case by this thread after 10 s.
        proDialog = ProgressDialog.show(SelectEntrustActivity.this, "提示", "注销中......");
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                proDialog.dismiss();
            }
        }.start();
        RequestQueue queue = HttpUtil.getRequestQueue(getApplicationContext());
        // new JSONObject(map) copies the raw Map, so each value goes into the body as the string
        // put above.
        JSONObject jsonObject = new JSONObject(map);
        JsonRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.service.example:38830/wtdapi/sap/ZSD_CREATE_BILL", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parseObjectNew01(response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(SelectEntrustActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * On success the progress dialog closes and the list reloads one second after the toast.
     */
    private void parseObjectNew01(String response) {
        Gson gson = new Gson();
        scEntrustEntity = gson.fromJson(response, ScEntrustEntity.class);
        if (scEntrustEntity.getCode() == 1) {
            ToastUtil.show(this, scEntrustEntity.getMsg());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    proDialog.dismiss();
                    initData();
                }
            }, 1000);
        } else if (scEntrustEntity.getCode()==9){
            // Code 9 uses the same split as parseObject; showdialog1 then shows scEntrustEntity's
            // message, since it holds this code-9 reply.
            if (scEntrustEntity.getMsg().indexOf("密码已到期")==-1){
                showdialog(this);}else {showdialog1(this);}
        }else{
            // Any other code shows the message as a toast and leaves the progress dialog to its
            // timer thread.
            ToastUtil.show(this, scEntrustEntity.getMsg());
        }
    }

    /**
     * Same request as initDataNew but without its own progress dialog, because delete() opens one
     * for the whole batch. Replies go to parseObjectNew02; a network error shows a toast and
     * dismisses the shared dialog.
     */
    private void initDataNew02(String frmNo, String flag) {
        Map map = new HashMap();
        map.put("frmNo", frmNo);
        map.put("flag", flag);
        map.put("mobile",F.phone);
        map.put("token",F.token);
        map.put("verson", "android");

        RequestQueue queue = HttpUtil.getRequestQueue(getApplicationContext());
        JSONObject jsonObject = new JSONObject(map);
        JsonRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.service.example:38830/wtdapi/sap/ZSD_CREATE_BILL", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parseObjectNew02(response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(SelectEntrustActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                proDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Handles one reply of the batch cancel started by delete(). Code 1 shows a toast. Code 9
     * closes the batch dialog and opens a login dialog as in parseObject. Other codes show the
     * message as a toast.
     */
    private void parseObjectNew02(String response) {
        Gson gson = new Gson();
        scEntrustEntity = gson.fromJson(response, ScEntrustEntity.class);
        if (scEntrustEntity.getCode() == 1) {
            ToastUtil.show(this, scEntrustEntity.getMsg());
        } else if (scEntrustEntity.getCode()==9){
            // The batch dialog closes before the login dialog opens over the screen.
            proDialog.dismiss();
            if (scEntrustEntity.getMsg().indexOf("密码已到期")==-1){
                showdialog(this);}else {showdialog1(this);}
        }else{
            ToastUtil.show(this, scEntrustEntity.getMsg());
        }
        // 全部注销请求已发出后刷新列表
        if (mCheckedData.size() == 0) {
            // delete() drains mCheckedData while it queues the requests, so this test does not
            // count replies: any reply handled with the list empty dismisses the dialog and
            // reloads.
            proDialog.dismiss();
            initData();
        }
    }

    /*===开始合并新的方法===*/
    private class MyAdapterN extends BaseAdapter{

        /**
         * Adapter for mode-2 query results, with only the tree layout. setDataN fills
         * fixedEntrustsTj, and getView inflates a fresh level 1 to 3 row for each position.
         */
        List<SelectEntrustTjEntity.EntrustdecBean> entrusts;
        /**
         * The record list must be non-null, since its size is read directly.
         */
        public void setDataN(final List<SelectEntrustTjEntity.EntrustdecBean> entrusts) {
            this.entrusts = entrusts;
            List<SelectEntrustTjEntity.FixedQueryDataModel> fixedEntrustsData = new ArrayList<>();
            for (int i = 0; i < entrusts.size(); i++) {
                SelectEntrustTjEntity.EntrustdecBean entrust = entrusts.get(i);
                    // This is the same (bzkhname, yddd) grouping as MyAdapter.setData, applied to
                    // query results, with the same null-equals-null rule for yddd.
                    List<SelectEntrustTjEntity.FixedQueryDataModel> bzkDatas = new ArrayList<>();
                    for (SelectEntrustTjEntity.FixedQueryDataModel f : fixedEntrustsData) {
                        if (f.getBzkhname().equals(entrust.getBzkhname()) && ((f.getYddd() == null && entrust.getYddd() == null) || (f.getYddd() != null && entrust.getYddd() != null && f.getYddd().equals(entrust.getYddd())))) bzkDatas.add(f);
                    }
                    if (bzkDatas.size() == 0) {
                        SelectEntrustTjEntity.FixedQueryPacksDataModel fixedQueryPacksDataModel = new SelectEntrustTjEntity.FixedQueryPacksDataModel();
                        fixedQueryPacksDataModel.setQuery(entrust);
                        fixedQueryPacksDataModel.setStr1(entrust.getFrmno());
                        fixedQueryPacksDataModel.setStr2(entrust.getScdate());
                        fixedQueryPacksDataModel.setStr3(entrust.getFzyd());
                        fixedQueryPacksDataModel.setStr4(entrust.getFwtzl());
                        fixedQueryPacksDataModel.setStr5(entrust.getState());
                        SelectEntrustTjEntity.FixedQueryOrdersDataModel fixedQueryOrdersDataModel = new SelectEntrustTjEntity.FixedQueryOrdersDataModel();
                        fixedQueryOrdersDataModel.setOrderNo(entrust.getDdno());
                        fixedQueryOrdersDataModel.setOrderSpecification(entrust.getCpname());

                        List<SelectEntrustTjEntity.FixedQueryPacksDataModel> packs = new ArrayList<SelectEntrustTjEntity.FixedQueryPacksDataModel>();
                        packs.add(fixedQueryPacksDataModel);
                        fixedQueryOrdersDataModel.setPacks(packs);

                        SelectEntrustTjEntity.FixedQueryDataModel fixedQueryDataModel = new SelectEntrustTjEntity.FixedQueryDataModel();
                        fixedQueryDataModel.setBzkhname(entrust.getBzkhname());
                        fixedQueryDataModel.setYddd(entrust.getYddd());
                        fixedQueryDataModel.setYdddName(entrust.getYddd());

                        List<SelectEntrustTjEntity.FixedQueryOrdersDataModel> orders = new ArrayList<SelectEntrustTjEntity.FixedQueryOrdersDataModel>();
                        orders.add(fixedQueryOrdersDataModel);
                        fixedQueryDataModel.setOrders(orders);

                        fixedEntrustsData.add(fixedQueryDataModel);
                    } else {
                        // First matching group; ddno then selects the order within it, as in
                        // setData.
                        SelectEntrustTjEntity.FixedQueryDataModel bzkDataModel = bzkDatas.get(0);
                        List<SelectEntrustTjEntity.FixedQueryOrdersDataModel> ddDatas = new ArrayList<>();
                        for (SelectEntrustTjEntity.FixedQueryOrdersDataModel f : bzkDataModel.getOrders()) {
                            if (f.getOrderNo().equals(entrust.getDdno())) ddDatas.add(f);
                        }
                        if (ddDatas.size() == 0) {
                            SelectEntrustTjEntity.FixedQueryPacksDataModel fixedQueryPacksDataModel = new SelectEntrustTjEntity.FixedQueryPacksDataModel();
                            fixedQueryPacksDataModel.setQuery(entrust);
                            fixedQueryPacksDataModel.setStr1(entrust.getFrmno());
                            fixedQueryPacksDataModel.setStr2(entrust.getScdate());
                            fixedQueryPacksDataModel.setStr3(entrust.getFzyd());
                            fixedQueryPacksDataModel.setStr4(entrust.getFwtzl());
                            fixedQueryPacksDataModel.setStr5(entrust.getState());
                            SelectEntrustTjEntity.FixedQueryOrdersDataModel fixedQueryOrdersDataModel = new SelectEntrustTjEntity.FixedQueryOrdersDataModel();
                            fixedQueryOrdersDataModel.setOrderNo(entrust.getDdno());
                            fixedQueryOrdersDataModel.setOrderSpecification(entrust.getCpname());

                            List<SelectEntrustTjEntity.FixedQueryPacksDataModel> packs = new ArrayList<SelectEntrustTjEntity.FixedQueryPacksDataModel>();
                            packs.add(fixedQueryPacksDataModel);
                            fixedQueryOrdersDataModel.setPacks(packs);
                            List<SelectEntrustTjEntity.FixedQueryOrdersDataModel> orders = new ArrayList<SelectEntrustTjEntity.FixedQueryOrdersDataModel>();
                            if (bzkDataModel.getOrders().size() > 0) {
                                orders.addAll(bzkDataModel.getOrders());
                            }
                            orders.add(fixedQueryOrdersDataModel);
                            fixedEntrustsData.get(fixedEntrustsData.indexOf(bzkDataModel)).setOrders(orders);

                        } else {
                            SelectEntrustTjEntity.FixedQueryOrdersDataModel ddDataModel = ddDatas.get(0);
                            // As in setData, packs are matched by id.
                            List<SelectEntrustTjEntity.FixedQueryPacksDataModel> packsDatas = new ArrayList<>();
                            for (SelectEntrustTjEntity.FixedQueryPacksDataModel f : ddDataModel.getPacks()) {
                                if (f.getQuery().getId() == entrust.getId()) packsDatas.add(f);
                            }
                            // A new id is appended to the order's packs through a replacement
                            // list; a repeated id adds nothing.
                            if (packsDatas.size() == 0) {
                                SelectEntrustTjEntity.FixedQueryPacksDataModel fixedQueryPacksDataModel = new SelectEntrustTjEntity.FixedQueryPacksDataModel();
                                fixedQueryPacksDataModel.setQuery(entrust);
                                fixedQueryPacksDataModel.setStr1(entrust.getFrmno());
                                fixedQueryPacksDataModel.setStr2(entrust.getScdate());
                                fixedQueryPacksDataModel.setStr3(entrust.getFzyd());
                                fixedQueryPacksDataModel.setStr4(entrust.getFwtzl());
                                fixedQueryPacksDataModel.setStr5(entrust.getState());
                                List<SelectEntrustTjEntity.FixedQueryPacksDataModel> packs = new ArrayList<SelectEntrustTjEntity.FixedQueryPacksDataModel>();
                                if (ddDataModel.getPacks().size() > 0) {
                                    packs.addAll(ddDataModel.getPacks());
                                }
                                packs.add(fixedQueryPacksDataModel);

                                fixedEntrustsData.get(fixedEntrustsData.indexOf(bzkDataModel)).getOrders().get(bzkDataModel.getOrders().indexOf(ddDataModel)).setPacks(packs);
                            }
                        }
                    }
            }

            // Flattened depth-first into fixedEntrustsTj under the same "level" and "data" keys
            // that getView and onItemClick read.
            fixedEntrustsTj.clear();
            for (int i = 0; i < fixedEntrustsData.size(); i++) {
                SelectEntrustTjEntity.FixedQueryDataModel fixedQueryDataModel = fixedEntrustsData.get(i);
                fixedEntrustsTj.add(new HashMap<String, Object>() {{
                    put("level", 1);
                    put("data", fixedQueryDataModel);
                }});

                for (int j = 0; j < fixedQueryDataModel.getOrders().size(); j++) {
                    SelectEntrustTjEntity.FixedQueryOrdersDataModel fixedQueryOrdersDataModel = fixedQueryDataModel.getOrders().get(j);
                    fixedEntrustsTj.add(new HashMap<String, Object>() {{
                        put("level", 2);
                        put("data", fixedQueryOrdersDataModel);
                    }});

                    for (int k = 0; k < fixedQueryOrdersDataModel.getPacks().size(); k++) {
                        SelectEntrustTjEntity.FixedQueryPacksDataModel fixedQueryPacksDataModel = fixedQueryOrdersDataModel.getPacks().get(k);
                        fixedEntrustsTj.add(new HashMap<String, Object>() {{
                            put("level", 3);
                            put("data", fixedQueryPacksDataModel);
                        }});
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Rows show only while the last query reply has code 1. After a failed query the count
            // is 0, although fixedEntrustsTj still holds the earlier rows.
            if(selectEntrustTjEntity!=null&&selectEntrustTjEntity.getCode()==1) {
                return fixedEntrustsTj.size();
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on each call and draws the same three row kinds as the tree
            // branch of MyAdapter.getView, reading SelectEntrustTjEntity models.
            HashMap<String, Object> fixedEntrust = fixedEntrustsTj.get(position);
            int level = (int) fixedEntrust.get("level");
            View row=null;
            // 一级分类：办证客户
            if(level==1){
                SelectEntrustTjEntity.FixedQueryDataModel fixedQueryDataModel = (SelectEntrustTjEntity.FixedQueryDataModel) fixedEntrust.get("data");
                row = View.inflate(getApplicationContext(),R.layout.entrustlist_item_level1,null);
                TextView titleView = (TextView) row.findViewById(R.id.title_level1);

                if (fixedQueryDataModel.getYdddName()!=null)
                    titleView.setText("▽ " + fixedQueryDataModel.getBzkhname() + "/" + fixedQueryDataModel.getYdddName() );
                else
                    titleView.setText("▽ " + fixedQueryDataModel.getBzkhname() );

            }else if(level==2){

                SelectEntrustTjEntity.FixedQueryOrdersDataModel fixedQueryOrdersDataModel = (SelectEntrustTjEntity.FixedQueryOrdersDataModel) fixedEntrust.get("data");
                row = View.inflate(getApplicationContext(),R.layout.entrustlist_item_level2,null);
                TextView  titleView= (TextView) row.findViewById(R.id.title_level2);
                titleView.setText("      ▽ " +fixedQueryOrdersDataModel.getOrderNo());
                TextView  contentView= (TextView) row.findViewById(R.id.content_level2);
                contentView.setText(fixedQueryOrdersDataModel.getOrderSpecification());
            }else if(level==3){
                SelectEntrustTjEntity.FixedQueryPacksDataModel fixedQueryPacksDataModel = (SelectEntrustTjEntity.FixedQueryPacksDataModel) fixedEntrust.get("data");
                SelectEntrustTjEntity.EntrustdecBean entrust = fixedQueryPacksDataModel.getQuery();
                row = View.inflate(getApplicationContext(),R.layout.entrustlist_item_level3,null);
                TextView frmnoView= (TextView) row.findViewById(R.id.etl_frmno);
                TextView kddateView= (TextView) row.findViewById(R.id.etl_kddate);
                TextView zyddView= (TextView) row.findViewById(R.id.etl_zydd);
                TextView tv1a1cView= (TextView) row.findViewById(R.id.etl_1a1c);
                TextView isthView= (TextView) row.findViewById(R.id.etl_isth);

                // Number and date are trimmed as in the mode-1 tree; for example, "AB123456" shows
                // "W*3456" and the date keeps its last five characters.
                String frmno = entrust.getFrmno();
                frmnoView.setText("W*" + frmno.substring(frmno.length()-4, frmno.length()));
                String applydate = entrust.getApplydate();
                kddateView.setText(applydate.substring(applydate.length()-5,applydate.length())+"开立");
                zyddView.setText(entrust.getFzyd());

                // Type "1A" gets ytnum after one space here, against two in the mode-1 tree.
                if (entrust.getFwtzl().equals("1A")) {
                    tv1a1cView.setText(entrust.getFwtzl() + " " + entrust.getYtnum());
                } else {
                    tv1a1cView.setText(entrust.getFwtzl());
                }



                if("20".equals(entrust.getState())){
                    isthView.setText("未提");
                }else if("40".equals(entrust.getState())){
                    isthView.setText("未提完");
                }else if("99".equals(entrust.getState())){
                    isthView.setText("已提完");
                }else{
                    isthView.setText("");
                }


                Button fszx = (Button) row.findViewById(R.id.etl_fszx);
                CheckBox check = (CheckBox) row.findViewById(R.id.chb_select_way_point);
                // issendpage is set true in mode 2, the only mode using this adapter, so the
                // button and checkbox are hidden here.
                if(issendpage){
                    fszx.setVisibility(View.GONE);
                    check.setVisibility(View.GONE);}
            }

            return row;
        }
    }
    /*===结束合并新的方法===*/

    private class MyOnClickLister extends OnMultiClickListener {
        public MyOnClickLister() {
            super();
        }

        /**
         * Handles the query button. The trimmed form fields are posted as JSON to the query
         * endpoint, with F.flag from the radio group and the yddd text set by show04; an empty
         * field is sent as an empty string. The reply goes to parseObjectNew, with up to two
         * retries as in getbdydddno01.
         */
        @Override
        public void onMultiClick(View v) {
            switch (v.getId()) {
                case R.id.bt_query:
                    Map<String, Object> param = new HashMap<>();

                    // Dates are posted as typed or as filled by the pickers in year/month/day
                    // form; only surrounding spaces are trimmed.
                    String date1=etStartdate.getText().toString();
                    String date2=etEnddate.getText().toString();
                    param.put("mobile",F.phone);
                    param.put("token",F.token);
                    param.put("khNo", etKhdh.getText().toString().trim());
                    param.put("date1", date1.trim());
                    param.put("date2", date2.trim());
                    param.put("bzKhName", etCpmc.getText().toString().trim());
                    param.put("frmNo", etSearchfrmno.getText().toString().trim());
                    param.put("flag", F.flag);
                    param.put("ddNo", etSearchddno.getText().toString().trim());
                    param.put("yddd", yddd.getText().toString().trim());
                    RequestQueue queue = HttpUtil.getRequestQueue(SelectEntrustActivity.this);
                    JSONObject jsonObject = new JSONObject(param);
                    JsonRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.service.example:38830/wtdapi/query", jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    parseObjectNew(response.toString());
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.show(SelectEntrustActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Accept", "application/json");
                            headers.put("Content-Type", "application/json; charset=UTF-8");
                            return headers;
                        }
                    };
                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(request);
                    break;
            }
        }
        /**
         * Code 1 shows the list, rebuilds the tree through setDataN and shows the message. Code 9
         * opens a login dialog, split as in parseObject. Other codes show the no-data text and the
         * message. selectEntrustTjEntity is replaced before the checks, so MyAdapterN.getCount
         * already follows the new code.
         */
        private void parseObjectNew(String response) {
            Gson gson = new Gson();
            selectEntrustTjEntity = gson.fromJson(response, SelectEntrustTjEntity.class);
            if (selectEntrustTjEntity.getCode()==1){
                // 抓取为空时，适配页面
                tvNodata2.setVisibility(View.GONE);tvSelview.setVisibility(View.VISIBLE);tvNodata2.setText("");
                adapterN.setDataN(selectEntrustTjEntity.getEntrustdec());
                ToastUtil.show(SelectEntrustActivity.this, selectEntrustTjEntity.getMsg() );

            } else if (selectEntrustTjEntity.getCode()==9){
                if (selectEntrustTjEntity.getMsg().indexOf("密码已到期")==-1){
                    showdialog(SelectEntrustActivity.this);}else {showdialog1(SelectEntrustActivity.this);}
            }else {
                tvNodata2.setVisibility(View.VISIBLE);tvSelview.setVisibility(View.GONE);tvNodata2.setText(getString(R.string.se_warning1));
                ToastUtil.show(SelectEntrustActivity.this, selectEntrustTjEntity.getMsg() );
            }
        }
    }
}
