/*
 * Creates a delegation note (委托单) for one sales order whose number, type and allowed quantity come
 * in through static fields of F. On start it sends four separate requests: the order header, the
 * user's vehicle plates, the user's contact phones and the arrival places. Each reply fills either
 * the header text views or the choice arrays that the picker dialogs read, so a picker opened
 * before its reply has arrived shows no items. Picked plates start one detail request each, and
 * those replies build ktchDetail and the vehicle field. The submit button checks the form by type,
 * posts it together with fields of the first returned order, and on success offers three follow-up
 * routes.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.CarDetailListEntity;
import com.example.achc.achcywapptest.entity.CarListEntity;
import com.example.achc.achcywapptest.entity.CreateOrderDescEntry;
import com.example.achc.achcywapptest.entity.DeliveryEntity;
import com.example.achc.achcywapptest.entity.OrderListEntry;
import com.example.achc.achcywapptest.entity.PeopleListEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderDescActivity extends BaseActivity{
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.cancel)
    Button cancel;
    Button btnXzyddd;
    @BindView(R.id.klwtd)
    Button klwtd;
    @BindView(R.id.zydd)
    TextView zydd;
    @BindView(R.id.yddd)
    EditText yddd;
    @BindView(R.id.ytsl)
    EditText ytsl;
    @BindView(R.id.ktch)
    EditText ktch;
    @BindView(R.id.thry)
    EditText thry;
    @BindView(R.id.khmc)
    TextView khmc;
    @BindView(R.id.khdh)
    TextView khdh;
    @BindView(R.id.cpmc)
    TextView cpmc;
    @BindView(R.id.cpbh)
    TextView cpbh;
    @BindView(R.id.ddno)
    TextView ddno;
    @BindView(R.id.yydw)
    TextView yydw;
    @BindView(R.id.copysl)
    EditText copysl;
    @BindView(R.id.beizhu)
    EditText beizhu;
    @BindView(R.id.llKtch)
    LinearLayout llKtch;
    @BindView(R.id.lwCopysl)
    LinearLayout lwCopysl;
    @BindView(R.id.lwYtsl)
    LinearLayout lwYtsl;
    /**
     * copyNum through cpName are read again from the form on every submit click. For any type
     * other than 1C, copyNum is then replaced with "1".
     */
    String copyNum;
    String ytyddd;
    String ytNum;
    String cNo;
    String thName;
    String khName;
    String cpName;
    /**
     * Holds the vehicle text that is actually submitted, built as entries of the form plate(names)
     * joined by "、". show clears it, and each detail reply appends one entry.
     */
    String ktchDetail="";
    Spinner ydddno;

    /**
     * Holds whichever progress dialog was opened last. The order lookup, the plate picker and the
     * submit each replace it, so a later dismiss closes only the newest one.
     */
    private ProgressDialog proDialog;
    /**
     * Stays null until the order lookup reply is parsed. Submit reads the first order in it for
     * deptNo, khNo and name1.
     */
    private OrderListEntry orderListEntry;
    private CarListEntity carListEntity;
    private CarDetailListEntity carDetailListEntity;
    private PeopleListEntity peopleListEntity;
    private DeliveryEntity deliveryEntity;
    Integer successNum;

    private CreateOrderDescEntry createOrderDescEntry;
    List<String> list;
    List<String> list01;
    List<String> list02;
    Integer i;

   /**
    * items and flags are filled as parallel arrays from the plate reply: plate text at index i and
    * its tick state at index i. The multi-choice dialog edits flags in place, so ticks persist
    * between openings.
    */
   String[] items = null;
    boolean[] flags = null;
    /**
     * Contact entries in the form name/phone, filled from the phone reply and offered by show02.
     */
    String[] items1 = null;
    /**
     * Arrival places offered by show04; stays null when the place reply is missing or its code is
     * not 1.
     */
    String[] items2 = null;
    /**
     * Slot 0 holds the comma-joined plates ticked in the picker, rebuilt on every tick and split
     * again on OK.
     */
    String[] results = {""};
    String results1 = "";
    String results2 = "";

    /**
     * Binds the views, fixes which fields are typed, then starts the header and lookup requests
     * and wires the pickers. All of the lookups run in parallel, so later UI actions depend on
     * which replies have already arrived.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderdesc);
        ButterKnife.bind(this);

/**
 * 弹出软键盘不会把布局顶上去
 */
        ktch.setCursorVisible(false);
        // With focus turned off for ktch and yddd, these two fields get their text only from the
        // pickers and from replies, not from typing.
        ktch.setFocusable(false);
        ktch.setFocusableInTouchMode(false);
        yddd.setCursorVisible(false);
        yddd.setFocusable(false);
        yddd.setFocusableInTouchMode(false);
        // The hint shows the largest allowed quantity, F.ddNum, which is the same value the non-1C
        // submit check compares against.
        ytsl.setHint(getString(R.string.zdsrsl)+F.ddNum);
        // initial must run here so that the fields hidden for the order type are already gone
        // before the replies fill the others.
        ininData();
        initial();
        getbdcarno01();
        getbdphoneno01();
        getCopysl();
        getbdydddno01();
        TextView textView=(TextView)findViewById(R.id.yddd);
        // The arrival place from the intent is shown right away. When the order lookup reply
        // arrives, parseObject overwrites the same view with the order's own place.
        F.yddd=this.getIntent().getStringExtra(F.yddd);
        textView.setText(F.yddd);

        ImageButton btn_xz=(ImageButton)findViewById(R.id.btn_xz);
         btn_xz.setVisibility(View.VISIBLE);
        // Opens the multi-choice plate picker; its items come from the QueryTruck reply handled by
        // parseObject011.
        btn_xz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
        ImageButton btn_xz1=(ImageButton)findViewById(R.id.btn_xz1);
        btn_xz1.setVisibility(View.VISIBLE);
        // Opens the contact picker, whose selection writes the phone into thry.
        btn_xz1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show02();
            }
        });
        ImageButton btn_xq=(ImageButton)findViewById(R.id.btn_xq);
        btn_xq.setVisibility(View.VISIBLE);
        // Shows the whole vehicle text in a dialog, since the field cannot be focused or scrolled
        // by typing.
        btn_xq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show03();
            }
        });
        ImageButton btn_xz3=(ImageButton)findViewById(R.id.btn_xz3);
        btn_xz3.setVisibility(View.VISIBLE);
        btn_xz3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of 2 is set by parseObject003 when the server returns no arrival places.
                // In that case the user is sent to BDDeliveryActivity and this screen closes,
                // instead of being shown an empty picker.
                if (F.bdexpectedplace==2){
                    Intent it=new Intent(OrderDescActivity.this,BDDeliveryActivity.class);
                    startActivity(it);
                    finish();
                }else {
                    show04();
                }

            }
        });
        // The keyboard starts hidden, so the screen opens without covering the header fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Normalises the quantity as it is typed. Each setText inside the watcher calls the
        // watcher again, but the corrected text no longer matches any rule, so the calls stop.
        ytsl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }
            /**
             *
             * @param s 改变之后的文本内容
             * @param start 开始改变的位置
             * @param before 被替换的原文本长度
             * @param count  新增文本的长度
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps at most three digits after the dot. For "12.34567" the dot is at index 2
                // and 8-1-2=5 digits follow, so the text is cut to indexOf+4 and becomes "12.345",
                // with the cursor moved to the end.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 3) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 4);
                        ytsl.setText(s);
                        ytsl.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0.", and the cursor is placed after the dot at position 2.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    ytsl.setText(s);
                    ytsl.setSelection(2);
                }

                // Blocks extra leading zeros. "05" is cut back to "0", while "0.5" passes because
                // its second character is the dot.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        ytsl.setText(s.subSequence(0, 1));
                        ytsl.setSelection(1);
                        return;
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Back and cancel both just close the screen, leaving every F field as it was.
        back.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });
        // Submit goes through MyOnClickLister, which extends OnMultiClickListener rather than a
        // plain click listener.
        klwtd.setOnClickListener(new OrderDescActivity.MyOnClickLister());
    }
    /**
     * Sets the title from the order type. Type 1C hides the quantity and vehicle rows, and every
     * other type hides the copy-count row, matching the two validation branches in onMultiClick.
     */
    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarNavIcon(R.mipmap.back100);
        setToolbarTitle("创建"+F.fwtZl+"委托单");
        if (F.fwtZl.equals("1C")){
            lwYtsl.setVisibility(View.GONE);
            llKtch.setVisibility(View.GONE);
        }else {
            lwCopysl.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the order F.vbeln for this user and token. parseObject then fills the header views
     * from the first order returned.
     */
    private void ininData(){
        Map<String,Object> params=new HashMap<>();
        params.put("order", F.vbeln);
        params.put("mobile",F.phone);
        params.put("token",F.token);

        // The progress dialog is closed after about one second by its own thread, whether or not
        // the reply has arrived.
        proDialog=ProgressDialog.show(OrderDescActivity.this,"","");
        new Thread(){
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                proDialog.dismiss();
            }
        }.start();
        RequestQueue queue= HttpUtil.getRequestQueue(this);
        // The parameters are passed to HttpUtil.getRequestUrl together with the base URL, and the
        // request is posted with no separate body.
        StringRequest request=new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/sap/ZWTSD_GET_ORDERS_KUNNR",params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseObject(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(OrderDescActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));

            }
        });
        // Uses a 20 s timeout and 2 retries, each doubling the timeout, so a slow order lookup can
        // take about 140 s before the error toast appears.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,
                2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }



    /**
     * Routes on the reply code: 1 fills the header, 9 means the login is no longer valid, and any
     * other code only shows the server message.
     */
    private void parseObject(String response){
        Gson gson=new Gson();
        orderListEntry=new OrderListEntry();
        orderListEntry=gson.fromJson(response, OrderListEntry.class);
        // On code 1 every header field is read from the first order in the list.
        if (orderListEntry.getCode()==1){
            ToastUtil.show(this,orderListEntry.getMsg());
            ddno.setText(orderListEntry.getOrders().get(0).getVbeln());
            yydw.setText(orderListEntry.getOrders().get(0).getName1());
            khmc.setText(orderListEntry.getOrders().get(0).getName());
            // The customer phone field shows F.khname from the caller, not a value from this
            // reply.
            khdh.setText(F.khname);
            cpmc.setText(orderListEntry.getOrders().get(0).getMaktx());
            cpbh.setText(orderListEntry.getOrders().get(0).getMatnr());
            zydd.setText(orderListEntry.getOrders().get(0).getVtext());
            // This replaces the arrival place that onCreate took from the intent.
            yddd.setText(orderListEntry.getOrders().get(0).getEmpst());
        }else if (orderListEntry.getCode()==9){
            if (orderListEntry.getMsg().indexOf("密码已到期")==-1){
                showdialog((OrderDescActivity.this));//非密码过期的异地登录处理
            }else {
                showdialog1(OrderDescActivity.this);//密码过期异地登录处理
            }
        }
        else {
            ToastUtil.show(this,orderListEntry.getMsg());

        }

    }


    /**
     * Loads plates into the dropdown named spinner through parseObject01. This is the spinner form
     * of getbdcarno01.
     */
    private void getbdcarno(){
        Map<String, Object> params=new HashMap<>();
        params.put("mobile",F.phone);
        params.put("token",F.token);
        final RequestQueue queue=HttpUtil.getRequestQueue(this);
        StringRequest request=new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/QueryTruck", params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                parseObject01(response);

            }

        }, new Response.ErrorListener() {
            @ Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(OrderDescActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));

            }
        });

        // Timeout 5 s with 2 retries, and the timeout doubles each time: 5 + 10 + 20 gives about
        // 35 s before the error toast. The other lookups below use the same numbers.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Builds the plate list and binds it to the spinner. Choosing an item writes the plate text
     * straight into ktch, which does not change ktchDetail.
     */
    private void parseObject01(String response){
        Gson gson=new Gson();
        carListEntity=new CarListEntity();
        carListEntity=gson.fromJson(response, CarListEntity.class);
        list=new ArrayList<String>();
        if (carListEntity.getCode()==1){
            for(int i=0;i<carListEntity.getUsertrucks().size();i++){
                String sourceid=carListEntity.getUsertrucks().get(i).getTruck_no();
                list.add(sourceid);
            }
            //创建一个数组适配器
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
            //为适配器设置下拉列表下拉时的菜单样式。
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //从布局文件中获取名叫spinner的下拉框
            Spinner spinner = (Spinner) findViewById(R.id.spinner);
            //为下拉框设置适配器
            spinner.setAdapter(adapter);
            //为下拉框设置选择监听器，同样使用了适配器的getItem(int)方法
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    ArrayAdapter adapter = (ArrayAdapter) adapterView.getAdapter();
                    TextView tv=(TextView) findViewById(R.id.ktch);
                    tv.setText((String) adapter.getItem(i));
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

        }
    }

    /**
     * Asks for the people registered on one plate. Unlike the other lookups, this request sends
     * its parameters as a JSON body. carName is final so the reply can be labelled with the plate
     * it was asked for.
     */
    private void getbdcarnodetail01(final String carName){
        Map<String, Object> params=new HashMap<>();
        params.put("mobile",F.phone);
        params.put("token",F.token);
        params.put("truck_no",carName);
        final RequestQueue queue=HttpUtil.getRequestQueue(this);
        JSONObject jsonObject=new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api-test.example:38830/wtdapi/QueryTruckDetail", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parseObjectdetail011(response.toString(),carName);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(OrderDescActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        })
        {
            // Sets JSON Accept and Content-Type headers to match the JSON body built from params.
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers=new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type","application/json; charset=UTF-8");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

/**
 * Appends one plate(names) entry to ktchDetail and shows the whole string in ktch. It dismisses
 * the current progress dialog whether or not the code is 1.
 */
private void parseObjectdetail011(String response,String carName){
    Gson gson=new Gson();
    carDetailListEntity=new CarDetailListEntity();
    carDetailListEntity=gson.fromJson(response, CarDetailListEntity.class);
    String pname="";
    if (carDetailListEntity.getCode()==1){
        // Joins all names for this plate with commas. For "A1" with names "N1" and "N2", pname
        // becomes "N1,N2".
        for (int i=0;i<carDetailListEntity.getUsertrucks().size();i++){
        if (pname.equals(""))
            pname=carDetailListEntity.getUsertrucks().get(i).getTruck_name();
        else
            pname=pname+","+carDetailListEntity.getUsertrucks().get(i).getTruck_name();
        }
        // The first entry starts the string and later ones are added after "、". The result is
        // "A1(N1,N2)", and a later reply for "B2" with "N3" makes it "A1(N1,N2)、B2(N3)". Entries
        // appear in the order the replies are handled.
        if (ktchDetail.equals("")){
            ktchDetail=carName+"("+pname+")";
        }else {
            ktchDetail=ktchDetail+"、"+carName+"("+pname+")";
        }
       proDialog.dismiss();
       ktch.setText(ktchDetail);

    }else{
        proDialog.dismiss();
    }

}

    /**
     * Loads the user's plates for the multi-choice picker; parseObject011 fills items and flags.
     */
    private void getbdcarno01(){
        Map<String, Object> params=new HashMap<>();
        params.put("mobile",F.phone);
        params.put("token",F.token);
        final RequestQueue queue=HttpUtil.getRequestQueue(this);
        StringRequest request=new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/QueryTruck", params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                parseObject011(response);

            }

        }, new Response.ErrorListener() {
            @ Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(OrderDescActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));

            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * On code 1 it rebuilds items and flags with every tick cleared, so ticks from an earlier
     * reply do not carry over. On any other code the old arrays stay.
     */
    private void parseObject011(String response) {
        Gson gson=new Gson();
        carListEntity=new CarListEntity();
        carListEntity=gson.fromJson(response, CarListEntity.class);
        list=new ArrayList<String>();
        if (carListEntity.getCode()==1){
            // Both arrays are sized from the same list, so an index into one is valid for the
            // other.
            items = new String[carListEntity.getUsertrucks().size()];
            flags = new boolean[carListEntity.getUsertrucks().size()];
            for(int i=0;i<carListEntity.getUsertrucks().size();i++){
                String sourceid=carListEntity.getUsertrucks().get(i).getTruck_no();
                list.add(sourceid);
                items[i] = sourceid;
                flags[i] = false ;
            }
        }
    }

    /**
     * Fills the copy-count dropdown with 1 to 5. Choosing an entry copies it into copysl, which
     * submit sends as number for type 1C.
     */
    private void getCopysl(){
        String[] copyarray={"1","2","3","4","5"};
        //创建一个数组适配器
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, copyarray);
        //为适配器设置下拉列表下拉时的菜单样式。
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //从布局文件中获取名叫copy_spinner的下拉框
        Spinner spinner = (Spinner) findViewById(R.id.copy_spinner);
        //为下拉框设置适配器
        spinner.setAdapter(adapter);
        //为下拉框设置选择监听器，同样使用了适配器的getItem(int)方法
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ArrayAdapter adapter = (ArrayAdapter) adapterView.getAdapter();
                EditText tv=(EditText)findViewById(R.id.copysl);
                tv.setText((String) adapter.getItem(i));
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Multi-choice plate picker over items and flags. OK requests the people for each ticked plate
     * and rebuilds the vehicle text from those replies.
     */
    private void show(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialogtitle_5));
        final TextView tv = (TextView) findViewById(R.id.ktch);
        // flags[which] is updated before the rebuild, so the joined string always reflects the
        // tick just made.
        builder.setMultiChoiceItems(items, flags, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                flags[which] = isChecked;
                results[0]="";
                // Rebuilds slot 0 in list order, not in the order of clicking. With items
                // {"A1","B2","C3"}, ticking C3 and then A1 gives "A1,C3".
                for(int i = 0;i<flags.length;i++){
                    if(flags[i] == true){
                       if(results[0].equals("")){
                            results[0] = items[i];
                        }else {
                            results[0] = results[0] +","+ items[i];
                        }
                    }
                }
            }
        });
        builder.setPositiveButton(getString(R.string.dialogbutton_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // This replaces proDialog, so the first detail reply closes this dialog as well.
                proDialog=ProgressDialog.show(OrderDescActivity.this,"","");
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                       proDialog.dismiss();
                    }
                }.start();
                // Clearing before the requests makes the replies rebuild the text from scratch and
                // not add to the previous selection.
                ktchDetail = "";
                // One detail request is sent per comma-separated plate. With nothing ticked, split
                // returns a single empty string, so one request is still sent with an empty plate.
                final String[] result = results[0].split(",");
                for (int j=0;j<result.length;j++){
                    getbdcarnodetail01(result[j]);
                }
                // The detail replies have not arrived at this point, so this writes the
                // just-cleared empty text. parseObjectdetail011 fills the field later.
                tv.setText(ktchDetail);
            }});
        builder.create().show();
    }

    /**
     * Shown after a successful create. The three buttons close the screen, go home, or return to
     * SelectEntrustActivity with its F flags set.
     */
    private void show01(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialogtitle_4));
        builder.setMessage(getString(R.string.dialogmessage_2));
        builder.setPositiveButton(getString(R.string.dialogbutton_5), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }});
        // Opens HomeActivity with extra id 1, then closes this screen.
        builder.setNeutralButton(getString(R.string.dialogbutton_6), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent(OrderDescActivity.this,HomeActivity.class);
                it.putExtra("id",1);
                startActivity(it);
                finish();
            }});
        // Sets F.category, F.isQueryForm and F.isqueryinfo before closing, for use by the screens
        // that follow.
        builder.setNegativeButton(getString(R.string.dialogbutton_4), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(OrderDescActivity.this,SelectEntrustActivity.class);
                startActivity(i);
                F.category=1;
                F.isQueryForm=0;
                F.isqueryinfo=1;
                finish();
            }});
        builder.create().show();
    }

    /**
     * Single-choice contact picker over items1. A choice splits the entry into name and phone for
     * the submit parameters.
     */
    private void show02(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Clearing F.thrtel first means that pressing OK without a choice empties the contact
        // field.
        F.thrtel="";
        builder.setTitle(getString(R.string.dialogtitle_3));
        final TextView tv = (TextView) findViewById(R.id.thry);
        builder.setSingleChoiceItems(items1, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignores negative positions, so only a real row updates the values.
                if (which>=0){
                    results1=items1[which];
                    // The last piece after "/" is the phone and the first piece is the name.
                    // "X/12345678901" gives F.thrname "X" and F.thrtel "12345678901", and an entry
                    // without "/" gives the whole string for both.
                    String[] result = results1.split("/");
                    F.thrtel=result[result.length-1];
                    F.thrname=result[0];
                    tv.setText(F.thrtel);
                }
            }
        });
        builder.setPositiveButton(getString(R.string.dialogbutton_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK writes F.thrtel again, which is either the choice just made or the empty
                // string set on opening.
                tv.setText(F.thrtel);
            }});
        builder.create().show();
    }
    /**
     * Read-only dialog showing the current text of the vehicle field.
     */
    private void show03(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialogtitle_2));
        final TextView tv = (TextView) findViewById(R.id.ktch);
        builder.setMessage(tv.getText().toString());
        builder.setPositiveButton(getString(R.string.dialogbutton_3), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }});
        builder.create().show();
    }

    /**
     * Single-choice arrival-place picker over items2. It writes the choice into F.yddd and into
     * the yddd field.
     */
    private void show04(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Clearing F.yddd first means that pressing OK without a choice empties the arrival field.
        F.yddd="";
        builder.setTitle(getString(R.string.dialogtitle_9));
        final TextView tv = (TextView) findViewById(R.id.yddd);
        builder.setSingleChoiceItems(items2, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which>=0) {
                    results2 = items2[which];
                    F.yddd=results2;
                    {
                        tv.setText(F.yddd);
                    }
                }
            }
        });
        builder.setPositiveButton(getString(R.string.dialogbutton_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tv.setText(F.yddd);
            }});
        builder.create().show();
    }


    /**
     * Loads contacts into the dropdown named spinner01 through parseObject02. This is the spinner
     * form of getbdphoneno01.
     */
    private void getbdphoneno(){
        Map<String, Object> params=new HashMap<>();
        params.put("mobile",F.phone);
        params.put("token",F.token);
        final RequestQueue queue=HttpUtil.getRequestQueue(this);
        StringRequest request=new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/QueryPhone", params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                parseObject02(response);

            }

        }, new Response.ErrorListener() {
            // Errors from this request are dropped without a toast.
            @ Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // No retry policy is set here, so Volley's default for the request applies, and not the 5
        // s policy used by the other lookups.
        queue.add(request);
    }

    /**
     * Builds name/phone entries and binds them to spinner01. A selection sets F.thrtel and
     * F.thrname the same way show02 does, but writes the full name/phone text into thry.
     */
    private void parseObject02(String response){
        Gson gson=new Gson();
        peopleListEntity=new PeopleListEntity();
        peopleListEntity=gson.fromJson(response, PeopleListEntity.class);
        list01=new ArrayList<String>();
        if (peopleListEntity.getCode()==1){
            for(int i=0;i<peopleListEntity.getUserphones().size();i++){
                String sourceid=peopleListEntity.getUserphones().get(i).getPhone_name();
                String sourceid1=peopleListEntity.getUserphones().get(i).getPhone_no();
                list01.add(sourceid+"/"+sourceid1);
            }
            //创建一个数组适配器
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list01);
            //为适配器设置下拉列表下拉时的菜单样式。
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //从布局文件中获取名叫spinner01的下拉框
            Spinner spinner = (Spinner) findViewById(R.id.spinner01);
            //为下拉框设置适配器
            spinner.setAdapter(adapter);
            //为下拉框设置选择监听器，同样使用了适配器的getItem(int)方法
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    EditText tv=(EditText)findViewById(R.id.thry);
                    ArrayAdapter adapter = (ArrayAdapter) adapterView.getAdapter();
                    String result=(String) adapter.getItem(i);
                    String[] finalresult=result.split("/");
                    F.thrtel=finalresult[finalresult.length-1];//取手机号码
                    F.thrname=finalresult[0];

                    tv.setText((String) adapter.getItem(i));
                }
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

        }
    }

    private void getbdphoneno01(){
        Map<String, Object> params=new HashMap<>();
        params.put("mobile",F.phone);
        params.put("token",F.token);
        final RequestQueue queue=HttpUtil.getRequestQueue(this);
        StringRequest request=new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/QueryPhone", params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                parseObject022(response);

            }

        }, new Response.ErrorListener() {
            @ Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(OrderDescActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Fills items1 with one name/phone entry per contact, for show02. A reply with a code other
     * than 1 leaves the previous items1.
     */
    private void parseObject022(String response) {
        Gson gson=new Gson();
        peopleListEntity=new PeopleListEntity();
        peopleListEntity=gson.fromJson(response, PeopleListEntity.class);
        list01=new ArrayList<String>();
        if (peopleListEntity.getCode()==1){
            items1 = new String[peopleListEntity.getUserphones().size()];
            for(int i=0;i<peopleListEntity.getUserphones().size();i++){
                String sourceid=peopleListEntity.getUserphones().get(i).getPhone_name();
                String sourceid1=peopleListEntity.getUserphones().get(i).getPhone_no();
                list01.add(sourceid+"/"+sourceid1);
                items1[i]=sourceid+"/"+sourceid1;
            }

        }
    }
    //调用接口
    private void getbdydddno01(){
        // Asks for the user's expected arrival places; parseObject003 turns the reply into items2
        // and the F.bdexpectedplace flag.
        Map<String, Object> params=new HashMap<>();
        params.put("mobile",F.phone);
        params.put("token",F.token);
        final RequestQueue queue=HttpUtil.getRequestQueue(this);
        StringRequest request=new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/Queryarriveplace", params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                parseObject003(response);

            }

        }, new Response.ErrorListener() {
            @ Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(OrderDescActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));

            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
    //解析接口数据
    private void parseObject003(String response) {
        // Only code 1 changes anything. Other codes leave items2 and the F arrival fields as they
        // were.
        Gson gson=new Gson();
        deliveryEntity=new DeliveryEntity();
        deliveryEntity=gson.fromJson(response, DeliveryEntity.class);
        list02=new ArrayList<String> ();
        if (deliveryEntity.getCode()==1){
            // An empty list still gives a zero-length items2 here, before the branch marks the
            // case.
            items2 = new String[deliveryEntity.getExpectedaplace().size()];
            //获取数组大小
            if(deliveryEntity.getExpectedaplace().size()<=0){
                // An empty list sets 2, clears F.expectedplace and sets the id to -1. The btn_xz3
                // handler reads the 2 and opens BDDeliveryActivity in place of the picker.
                F.bdexpectedplace=2;
                F.expectedplace="";
                F.expectedplaceid=-1;
            }else{
                // Copies each place into items2 and sets F.bdexpectedplace to 0 for a non-empty
                // list.
                for(int i=0;i<deliveryEntity.getExpectedaplace().size();i++){
                    String sourceid= deliveryEntity.getExpectedaplace().get(i).getExpectedplace();
                    list02.add(sourceid);
                    items2[i]=sourceid;
                    F.bdexpectedplace=0;
                }
            }
        }
    }
    //异地登录未过期处理
    public void showdialog(final Activity activity) {

        // Shown for code 9 when the message lacks the expiry text. Confirming opens
        // loginPageActivity, and this screen stays on the back stack.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent=new Intent(activity, loginPageActivity.class);
                startActivity(intent);

            }
        });
        builder.create().show();
    }

    //密码过期异地登录处理
    public void showdialog1(final Activity activity) {

        // Shown for code 9 when the message reports an expired password; confirming opens
        // loginPageActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        // Reads the message from orderListEntry, so this dialog depends on the order reply having
        // been parsed.
        builder.setMessage(orderListEntry.getMsg());
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent=new Intent(activity, loginPageActivity.class);
                startActivity(intent);

            }
        });
        builder.create().show();
    }


    /**
     * Submit handler. It reads the form, checks it by order type, and posts the note with a 90 s
     * single attempt.
     */
    private class MyOnClickLister extends OnMultiClickListener {

        @Override
        public void onMultiClick(View v) {
            // All texts are trimmed, so input made only of spaces counts as empty in the checks
            // below.
            ytyddd = yddd.getText().toString().trim();
            ytNum = ytsl.getText().toString().trim();
            cNo = ktch.getText().toString().trim();
            thName = thry.getText().toString().trim();
            khName = khmc.getText().toString().trim();
            cpName = cpmc.getText().toString().trim();
            copyNum=copysl.getText().toString().trim();

            // Routes by the id of the clicked view. back and cancel close the screen and set
            // F.category to 1, and klwtd submits.
            switch (v.getId()) {
                case R.id.back:
                case R.id.cancel:
                    finish();
                    F.category=1;
                    break;
                case R.id.klwtd:
                         // The order's own fields sent below come from its lookup in ininData;
                         // without that reply nothing can be created.
                         if(orderListEntry==null||orderListEntry.getCode()!=1){
                             ToastUtil.show(OrderDescActivity.this, getString(R.string.odesc_warning7));
                             return;
                         }
                         // Type 1C checks the contact, arrival place, copy count and an
                         // 11-character contact phone, in that order, and stops at the first one
                         // that fails.
                         if(F.fwtZl.equals("1C")){
                              if(TextUtils.isEmpty(thName)){
                                  ToastUtil.show(OrderDescActivity.this, getString(R.string.odesc_warning1));
                                  return;
                              }else if(TextUtils.isEmpty(ytyddd)){
                                  ToastUtil.show(OrderDescActivity.this, getString(R.string.odesc_warning6));
                                  return;
                              }else if(TextUtils.isEmpty(copyNum)){
                                  ToastUtil.show(OrderDescActivity.this, getString(R.string.odesc_warning2));
                                  return;
                              }else if(thName.length()!=11){
                                  ToastUtil.show(OrderDescActivity.this, getString(R.string.odesc_warning3));
                                  return;
                              }
                        }else{
                              // Other types need the arrival place, quantity, vehicle and contact
                              // all filled before any number is parsed.
                              if(TextUtils.isEmpty(ytyddd)||TextUtils.isEmpty(ytNum)
                                      ||TextUtils.isEmpty(cNo)||TextUtils.isEmpty(thName)){
                                 ToastUtil.show(OrderDescActivity.this, getString(R.string.odesc_warning4));
                                  return;
                              }else if(Float.parseFloat(ytNum)>Float.parseFloat(F.ddNum)){
                                  ToastUtil.show(OrderDescActivity.this, getString(R.string.odesc_warning5));
                                  return;
                              }else if(thName.length()!=11){
                                  ToastUtil.show(OrderDescActivity.this, getString(R.string.odesc_warning3));
                                  return;
                              }
                              // Non-1C types always submit one note, whatever copysl holds.
                              copyNum="1";
                        }
                          // Disables submit for 3 s, using a Handler on the main thread, so
                          // repeated taps do not post the same note again in that time.
                          klwtd.setEnabled(false);
                          new Handler().postDelayed(new Runnable() {
                              public void run() {
                                  klwtd.setEnabled(true);
                              }
                          }, 3000);
                          // Most values are read from the views again. cNo sends ktchDetail, which
                          // includes the people per plate, instead of the plain vehicle text.
                          Map<String,Object> params=new HashMap<>();
                          params.put("ytNum",ytsl.getText().toString().trim());
                          params.put("cNo",ktchDetail);
                          // The name comes from F.thrname set by the pickers, while thTel is the
                          // phone text now in thry.
                          params.put("thName",F.thrname);
                          params.put("thTel",thry.getText().toString().trim());
                          // orderListEntry comes from ininData, and was checked above to hold
                          // the order (code 1).
                          params.put("deptNo",orderListEntry.getOrders().get(0).getVkorg());
                          params.put("khNo", orderListEntry.getOrders().get(0).getKunnr());
                          params.put("khName", khmc.getText().toString().trim());
                          params.put("bzKhName", F.khname);
                          params.put("userid", F.phone);
                          params.put("cpNo",cpbh.getText().toString().trim());
                          params.put("cpName",cpmc.getText().toString().trim());
                          params.put("ddNo",F.vbeln);
                          params.put("yddd",yddd.getText().toString().trim());
                          params.put("fzyd",zydd.getText().toString().trim());
                          params.put("fwtZl",F.fwtZl);
                          params.put("number",copyNum);
                          params.put("name1",orderListEntry.getOrders().get(0).getName1());
                          params.put("mobile",F.phone);
                          params.put("token",F.token);
                          params.put("verson","android");
                          // The progress text ends with the number of notes being created.
                          proDialog=ProgressDialog.show(OrderDescActivity.this,"","正在创建委托单"+Integer.parseInt(copyNum));
                          RequestQueue queue= HttpUtil.getRequestQueue(OrderDescActivity.this);
                          JSONObject jsonObject=new JSONObject(params);
                          JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api-test.example:38830/wtdapi/notes/notescreate", jsonObject, new Response.Listener<JSONObject>() {
                              @Override
                              public void onResponse( JSONObject response) {
                                  parseObjectNew(response.toString());

                              }
                          }, new Response.ErrorListener() {
                              @Override
                              public void onErrorResponse(VolleyError error) {
                                  proDialog.dismiss();
                                  ToastUtil.show(OrderDescActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                              }
                          })
                          {
                              @Override
                              public Map<String, String> getHeaders() {
                                  Map<String,String> headers=new HashMap<>();
                                  headers.put("Accept", "application/json");
                                  headers.put("Content-Type","application/json; charset=UTF-8");
                                  return headers;
                              }
                          };
                          // Timeout of 90 s and no retries, so Volley sends the create request
                          // only once. After 90 s without a reply, the error listener closes the
                          // progress dialog and shows a toast.
                          jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(90000,
                                  0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                          queue.add(jsonObjectRequest);
                    break;
            }
        }
        /**
         * On code 1 it shows the server message and then the follow-up choices from show01. On any
         * other code it closes the progress dialog and shows only the message, leaving the form as
         * it was for another try.
         */
        private void parseObjectNew(String response) {
            Gson gson=new Gson();
            createOrderDescEntry=gson.fromJson(response, CreateOrderDescEntry.class);
            // The progress dialog is dismissed on both branches, so it never stays open once a
            // reply has been parsed.
            if (createOrderDescEntry.getCode()==1){
                ToastUtil.show(OrderDescActivity.this,createOrderDescEntry.getMsg());
                proDialog.dismiss();
                show01();
            }else {
                proDialog.dismiss();
                ToastUtil.show(OrderDescActivity.this,createOrderDescEntry.getMsg());
            }

        }
    }


}
