/*
 * Shows the detail of one order fetched from the server and lets the user send or cancel it. Each
 * onResume posts the order number held in frmNo to queryfrmno. parseObject fills the views from
 * the first entrustdec entry, builds the clipboard text and writes state and fwtZl into F.
 * buttoninit then reads those values, together with F.category, F.isQueryForm and F.isqueryinfo,
 * to set the title suffix and hide action panels. The send and cancel buttons post the same order
 * to ZSD_CREATE_BILL with flag 1 or 4, and a code-9 query reply sends the user to a re-login
 * dialog.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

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
import com.example.achc.achcywapptest.entity.EntrustOrdereEntity;
import com.example.achc.achcywapptest.entity.ScEntrustEntity;
import com.example.achc.achcywapptest.utils.App;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendOrderDescActivity extends BaseActivity {

    //工具栏
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;

    // 返回按钮
    @BindView(R.id.back)
    ImageButton back;

    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;

    /**
     * phone and frmNo are copied from F once in onCreate, so every later query and the clipboard
     * text use the order that was current when the screen opened.
     */
    String phone;
    String frmNo;
    String state;
    /**
     * copytext is assigned only by a code-1 reply; the copy frame that reads it is hidden unless
     * the state is 20 or 40.
     */
    String copytext;
    @BindView(R.id.bt_cancel)
    Button btCancel;
    @BindView(R.id.bt_send)
    Button btSend;
    @BindView(R.id.bt_back)
    Button btBack;
    @BindView(R.id.bt1_back)
    Button bt1Back;
    @BindView(R.id.bt2_back)
    Button bt2Back;
    @BindView(R.id.bt3_back)
    Button bt3Back;


    @BindView(R.id.khmc)
    TextView khmc;
    @BindView(R.id.khdh)
    TextView khdh;
    @BindView(R.id.ddno)
    TextView ddno;
    @BindView(R.id.cpmc)
    TextView cpmc;
    @BindView(R.id.cpbh)
    TextView cpbh;
    @BindView(R.id.yydw)
    TextView yydw;
    @BindView(R.id.ytsl)
    EditText ytsl;
    @BindView(R.id.ktch)
    EditText ktch;
    @BindView(R.id.thry)
    EditText thry;
    @BindView(R.id.ytsl1)
    TextView ytsl1;
    @BindView(R.id.stsl)
    TextView stsl;
    @BindView(R.id.thch)
    TextView thch;
    @BindView(R.id.ccdh)
    TextView ccdh;
    @BindView(R.id.hybh)
    TextView hybh;
    @BindView(R.id.ccsj)
    TextView ccsj;
    @BindView(R.id.zydd)
    TextView zydd;
    @BindView(R.id.yddd)
    EditText yddd;
    @BindView(R.id.l_ccdh)
    LinearLayout lCcdh;
    @BindView(R.id.l_thch)
    LinearLayout lThch;
    @BindView(R.id.l_stsl)
    LinearLayout lStsl;
    @BindView(R.id.l_ytsl1)
    LinearLayout lYtsl1;

    @BindView(R.id.spinner01)
    Spinner spinner01;
    @BindView(R.id.spinner)
    Spinner spinner;
    @BindView(R.id.ydddno)
    Spinner ydddno;

    @BindView(R.id.rl_query)
    LinearLayout rlQuery;
    @BindView(R.id.rl_cancle)
    LinearLayout rlCancle;
    @BindView(R.id.rl_send)
    LinearLayout rlSend;

    @BindView(R.id.l_ccsj)
    LinearLayout lCcsj;
    @BindView(R.id.l_ktch)
    LinearLayout llKtch;
    @BindView(R.id.l_wytsl)
    LinearLayout lwYtsl;



    /**
     * Kept as a field because showdialog1 reads its message after parseObject has returned.
     */
    private EntrustOrdereEntity entrustOrdereEntity;
    private ScEntrustEntity scEntrustEntity;
    /**
     * Shared by initDataNew, which shows it, by the 2 s thread, which dismisses it, and by the
     * success path of parseObjectNew, which dismisses it again.
     */
    private ProgressDialog proDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendorderdesc);
        // Binding must come before the setKeyListener and setVisibility calls below, because the
        // annotated fields stay null until ButterKnife fills them.
        ButterKnife.bind(this);

        //取全局变量值
        phone = F.phone;
        frmNo = F.frmNo;

        // 设置不可编辑
        ytsl.setKeyListener(null);
        ktch.setKeyListener(null);
        thry.setKeyListener(null);
        //不可见
        spinner01.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);

        // initial adds the copy item to toolbarRightFrame; its click listener is attached further
        // down.
        initial();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Each button gets its own listener instance, and the instance chooses its action by the
        // clicked view's id.
        btSend.setOnClickListener(new MyOnClickLister());
        btCancel.setOnClickListener(new MyOnClickLister());
        btBack.setOnClickListener(new MyOnClickLister());
        bt1Back.setOnClickListener(new MyOnClickLister());
        bt2Back.setOnClickListener(new MyOnClickLister());
        bt3Back.setOnClickListener(new MyOnClickLister());

        //返回
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        //详细信息
        ImageButton btnquery = (ImageButton)findViewById(R.id.btn_xq);
        btnquery.setVisibility(View.VISIBLE);
        btnquery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show03();
            }
        });

        //复制功能
        toolbarRightFrame.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v)
                    {
                        // Puts copytext on the clipboard as plain text.
                        ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        cm.setText(copytext);
                        ToastUtil.show(SendOrderDescActivity.this, "复制成功，可以去粘贴发送了");

                    }
                }
        );


    }


    @Override
    public void onResume(){
        super.onResume();

        // onResume runs after onCreate and again on every return to this screen, so the order is
        // queried again each time and the views and panels are refreshed.
        initData();
    }


    //初始化
    @Override
    protected void initial() {
        super.initial();
        // 开启toolbar功能
        initToolbar();

        // 设置标题内容
        setToolbarTitle(F.frmNo);

        // 设置导航图标
        setToolbarNavIcon(R.mipmap.back100);

        //加上菜单项
        TextView txtmsg = new TextView(this.activity);
        txtmsg.setText(R.string.copymsg);
        txtmsg.setTextSize(20);
        txtmsg.setTextColor(Color.parseColor("#ffffff"));
        addToolbarRightFrame(txtmsg);


    }

    // 按钮状态初始化
    public void buttoninit() {
        if (F.state.equals("10"))
        {
            setToolbarTitle(F.frmNo+"\n(未发送)");
        }
        if (F.state.equals("20"))
        {
            setToolbarTitle(F.frmNo+"\n(已发送)");
        }


        if (F.state.equals("30"))
        {
            setToolbarTitle(F.frmNo+"\n(已注销)");
        }

        if (F.state.equals("40"))
        {
            setToolbarTitle(F.frmNo+"\n(已提)");
        }


        // Setting F.category here changes it for every later reader of F, not just this screen,
        // and it makes the next check hide the send and cancel panels.
        if (F.isQueryForm == 1)
        {
            //调查询功能的时候，按进入后的界面模式，进行显示
            F.category = 2;
        }

        if (F.category == 2||F.category==1)
        {
            //查询模式
            //送货指令菜单中的发送功能禁用
            rlSend.setVisibility(View.GONE);

            //送货指令菜单中的取消功能禁用
            rlCancle.setVisibility(View.GONE);
        }

        // Category 3 hides the query and send panels but leaves rlCancle as the layout has it.
        // btBack appears only when isqueryinfo is 1.
        if (F.category == 3) {

            if (F.isqueryinfo == 1) {
                btBack.setVisibility(View.VISIBLE);

            }

            //送货指令菜单中的查询功能禁用
            rlQuery.setVisibility(View.GONE);

            //送货指令菜单中的发送功能禁用
            rlSend.setVisibility(View.GONE);

        }


        // Panels are only ever hidden here and never made visible again, so a row hidden by an
        // earlier reply stays hidden on later resumes.
        if (F.fwtZl.equals("1C")) {

            //隐藏应提数量和空头车号
                lwYtsl.setVisibility(View.GONE);
                llKtch.setVisibility(View.GONE);
            }

    }





    /**
     * Posts mobile, token and frmNo to queryfrmno.
     */
    private void initData() {

        // No getParams override is given to this StringRequest, so these values reach the server
        // only through the URL that HttpUtil.getRequestUrl builds from the map.
        Map<String, Object> map = new HashMap<>();

        map.put("mobile", phone);
        map.put("token", F.token);
        map.put("frmNo", frmNo);

        RequestQueue queue = HttpUtil.getRequestQueue(SendOrderDescActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://bstest.server.example:38830/wtdapi/queryfrmno",
                map), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                App.e("---------", response);
                parseObject(response);
                // buttoninit must run after parseObject, because it reads the F.state and F.fwtZl
                // values that parseObject stores. On a non-1 code those are empty.
                buttoninit();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error only a toast is shown. parseObject and buttoninit do not run,
                // so F.state and the panels keep what the previous reply set.
                ToastUtil.show(SendOrderDescActivity.this, VolleyErrorHelper.getMessage(error,
                        getApplicationContext()));

            }
        } );

        // Uses a 5 s timeout and up to 2 retries, each doubling the timeout. That gives at most 3
        // attempts, so a slow reply can take about 35 s before the error toast.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void parseObject(String json) {

        Gson gson = new Gson();
        entrustOrdereEntity = gson.fromJson(json, EntrustOrdereEntity.class);

        // A reply without this order leaves no state of another order for buttoninit.
        F.state = "";
        F.fwtZl = "";
        int succeess;
        // 1 fills the screen, 9 leads to one of the two login dialogs, and any other code only
        // shows the server message.
        succeess=entrustOrdereEntity.getCode();
        if ( succeess == 1) {

            ToastUtil.show(SendOrderDescActivity.this, entrustOrdereEntity.getMsg());

            // Only the first entrustdec element is read, both for every view and for the state
            // values stored in F.
            khmc.setText(entrustOrdereEntity.getEntrustdec().get(0).getKhname());
            khdh.setText(entrustOrdereEntity.getEntrustdec().get(0).getBzkhname());
            ddno.setText(entrustOrdereEntity.getEntrustdec().get(0).getDdno());
            cpmc.setText(entrustOrdereEntity.getEntrustdec().get(0).getCpname());
            cpbh.setText(entrustOrdereEntity.getEntrustdec().get(0).getCpno());
            yydw.setText(entrustOrdereEntity.getEntrustdec().get(0).getName1());
            ytsl.setText(entrustOrdereEntity.getEntrustdec().get(0).getYtnum());
            ktch.setText(entrustOrdereEntity.getEntrustdec().get(0).getCno());
            // Name and phone are joined with no separator; for example, name A and phone 123 show
            // as A123.
            thry.setText(entrustOrdereEntity.getEntrustdec().get(0).getThname() + entrustOrdereEntity.getEntrustdec().get(0).getThtel());
            ytsl1.setText(entrustOrdereEntity.getEntrustdec().get(0).getYthnum());
            stsl.setText(entrustOrdereEntity.getEntrustdec().get(0).getStnum());
            thch.setText(entrustOrdereEntity.getEntrustdec().get(0).getStcno());
            ccdh.setText(entrustOrdereEntity.getEntrustdec().get(0).getCcno());
            hybh.setText(entrustOrdereEntity.getEntrustdec().get(0).getHybh());
            ccsj.setText(entrustOrdereEntity.getEntrustdec().get(0).getCcdate());

            zydd.setText(entrustOrdereEntity.getEntrustdec().get(0).getFzyd());
            yddd.setText(entrustOrdereEntity.getEntrustdec().get(0).getYddd());
            // A hint is shown only while the text is empty, so clearing it makes an empty yddd
            // show nothing rather than the layout's hint.
            yddd.setHint("");

            state = entrustOrdereEntity.getEntrustdec().get(0).getState();
            F.state =  entrustOrdereEntity.getEntrustdec().get(0).getState();
            F.fwtZl =  entrustOrdereEntity.getEntrustdec().get(0).getFwtzl();


            //该单号只有在已发送和已部分提状态下，才能复制
            if (F.state.equals("20")||F.state.equals("40")) {

            } else {

                //隐藏菜单
                 toolbarRightFrame.setVisibility(View.GONE);


            }
         // These locals shadow the khmc and cpmc view fields.
         String khmc = entrustOrdereEntity.getEntrustdec().get(0).getBzkhname();
            String existdate =entrustOrdereEntity.getEntrustdec().get(0).getYxdate();
            String urlvalue =entrustOrdereEntity.getEntrustdec().get(0).getUrl();
            String cpmc =entrustOrdereEntity.getEntrustdec().get(0).getCpname();
            String fzyd =entrustOrdereEntity.getEntrustdec().get(0).getFzyd();

            copytext = "【示例公司】"+khmc + "，"+F.fwtZl+"委托单"+frmNo+"，"+cpmc+"，"+fzyd+"，至"+existdate+"有效。链接"+urlvalue.replace("http://","");


        }else if(entrustOrdereEntity.getCode()==9){
            // indexOf returns -1 when the message does not contain the password-expired text.
            // Those code-9 replies get the other-device login dialog, while expired passwords get
            // showdialog1 with the server's own message.
            if(entrustOrdereEntity.getMsg().indexOf("密码已到期")==-1) {
                showdialog(this);
            }else{
                showdialog1(this);
            }
        } else {
            ToastUtil.show(SendOrderDescActivity.this, entrustOrdereEntity.getMsg());

        }

    }



    /**
     * Shows the full text of the ktch field in a dialog. The local variable looks up the same view
     * id as the bound field, so it reads the same view. The button only closes the dialog.
     */
    private void show03() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendOrderDescActivity.this);
        builder.setTitle(getString(R.string.dialogtitle_2));
        //获取控件内容
        TextView ktch = (TextView) findViewById(R.id.ktch);
        builder.setMessage(ktch.getText().toString());

        builder.setPositiveButton(getString(R.string.dialogbutton_3), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.create().show();
    }

    /**
     * bt_back opens CreateOrderListActivity and then finishes, while bt1_back, bt2_back and
     * bt3_back only finish.
     */
    private class MyOnClickLister extends OnMultiClickListener {
        @Override
        public void onMultiClick(View v) {
            switch (v.getId()){
                case R.id.bt_send:
                    // Send posts flag 1 and cancel posts flag 4 for the same frmNo.
                    initDataNew(frmNo,"1");//提交到后台
                    break;
                case R.id.bt_back:
                    Intent intent = new Intent(SendOrderDescActivity.this, CreateOrderListActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.bt_cancel:
                    initDataNew(frmNo,"4");//提交到后台
                    break;
                case R.id.bt1_back:
                    finish();
                    break;
                case R.id.bt2_back:
                    finish();
                    break;
                case R.id.bt3_back:
                    finish();
                    break;
                default:break;
            }
        }

        /**
         * The progress dialog is closed by a separate thread after 2 s, whether or not the reply
         * has arrived. The reply itself is handled by parseObjectNew.
         */
        private void initDataNew(String ordNo,String flag) {

            Map<String, Object> map = new HashMap<>();
            map.put("frmNo", ordNo);
            map.put("flag", flag);
            map.put("mobile", F.phone);
            map.put("token", F.token);
            map.put("verson", "android");

            //显示进度条
            proDialog = ProgressDialog.show(SendOrderDescActivity.this, "提示", "上抛中......");
            new Thread() {
                public void run() {
                    try {

                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //关闭进度条
                    proDialog.dismiss();
                }
            }.start();

            RequestQueue queue = HttpUtil.getRequestQueue(getApplicationContext());
            // The map becomes the JSON request body, and getHeaders below declares that body as
            // UTF-8 JSON.
            JSONObject jsonObject = new JSONObject(map);

            JsonRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    "https://bstest.server.example:38830/wtdapi/sap/ZSD_CREATE_BILL", jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            parseObjectNew(response.toString());

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtil.show(SendOrderDescActivity.this, VolleyErrorHelper.getMessage(error,
                                    getApplicationContext()));

                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json; charset=UTF-8");
                    return headers;
                }
            };

            // 10 s timeout with zero retries means one attempt only, so Volley never re-posts a
            // send or cancel that timed out; the error toast appears after about 10 s at most.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10 * 1000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonRequest);

        }


        //返回数据处理
        private void parseObjectNew(String json) {

            Gson gson = new Gson();
            scEntrustEntity = gson.fromJson(json, ScEntrustEntity.class);

            int succeess;
            succeess=scEntrustEntity.getCode();

            // On code 1 the screen closes 1 s after the toast. Any other code, including 9, only
            // shows the message and leaves the user on this order.
            if ( succeess == 1) {

                ToastUtil.show(SendOrderDescActivity.this, scEntrustEntity.getMsg());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //关闭进度条
                        proDialog.dismiss();
                        finish();
                    }
                }, 1000);

            }else {

                ToastUtil.show(SendOrderDescActivity.this, scEntrustEntity.getMsg());

            }

        }

    }

    /**
     * Confirming opens loginPageActivity; this activity is not finished, so it stays on the back
     * stack.
     */
    public void showdialog(Activity activity){
        final Activity activity1 = activity;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity1,loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();

    }

    public void showdialog1(Activity activity){
        final Activity activity1 = activity;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        // The message comes from entrustOrdereEntity, so this dialog depends on parseObject having
        // stored a reply first, which holds because parseObject is its caller.
        builder.setMessage(entrustOrdereEntity.getMsg());

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity1,loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();

    }

}
