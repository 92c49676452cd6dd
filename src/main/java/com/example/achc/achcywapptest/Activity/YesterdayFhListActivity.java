/*
 * Lists the delivery details for the customer code in F.querykhdh, under a header with yesterday's
 * date and the total in F.yesfh. onCreate posts to the delivery-detail endpoint with the shared
 * login values from F and shows a blank progress dialog, which a background thread also closes
 * after 10 s. Code 1 in the reply fills a two-level expandable list in which each child row
 * carries a car number. Code 9 shows a dialog that leads to the login screen, and any other code
 * shows the server message.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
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
import com.example.achc.achcywapptest.entity.YesterdayFhListEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YesterdayFhListActivity extends BaseActivity {
    /**
     * Shown with an empty title and message when the request starts and closed from several
     * places: success, other codes, network error, the 10 s timer thread and onDestroy.
     */
    private ProgressDialog proDialog;
    private String Phone;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_customname)
    TextView tvCustomname;
    @BindView(R.id.tv_yesterdayfhdate)
    TextView tvYesterdayfhdate;
    @BindView(R.id.tv_yesterdayfhnum)
    TextView tvYesterdayfhnum;
    public SharedPreferences sp;
    private YesterdayFhListEntity yesterdayFhListEntity;
    private ExpandableListView mLv;
    @BindView(R.id.lv)
    ExpandableListView lv;
    /**
     * Group rows handed to the adapter; initDate appends to this list and then notifies the
     * adapter.
     */
    List<FirstModel> mListData;
    private ExpandListViewTwoAdapter mAdapter;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yesterdayfh);
        ButterKnife.bind(this);
        // The request is queued before mListData exists; Volley posts parseObject to the main
        // thread, so it runs only after onCreate has created the list.
        ininData();

        initial();

        mListData = new ArrayList<>();
        mAdapter = new ExpandListViewTwoAdapter(mListData, this);
        lv.setAdapter(mAdapter);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer thread dismisses the progress dialog later; closed here while its window is
        // still there, that later dismiss does nothing.
        proDialog.dismiss();
    }

    @Override
    protected void initial(){
        super.initial();

        initToolbar();

        setToolbarTitle(getString(R.string.toolbartitle_18));
        setToolbarNavIcon(R.mipmap.back100);

        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy/MM/dd");
        // Subtracts 24*3600*1000 = 86,400,000 ms, which still fits in an int, from the current
        // time, so a moment just after midnight shows the previous day's date as yyyy/MM/dd.
        Date date = new Date(System.currentTimeMillis() - 24*3600*1000);
        tvCustomname.setText(F.curkhname);
        tvYesterdayfhdate.setText(mdformat.format(date));
        // F.yesfh is shown as stored, with " 吨" appended and no number formatting.
        tvYesterdayfhnum.setText(F.yesfh + " 吨");
    }
    /**
     * Sends mobile, token and kunnr from F with i_sign "1"; the car screen calls the same endpoint
     * with i_sign "3" and a chehao.
     */
    private void ininData() {
        //post传值
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        params.put("i_sign", "1");
        params.put("kunnr", F.querykhdh);
        proDialog = ProgressDialog.show(YesterdayFhListActivity.this, "", "");

        // Closes the dialog 10,000 ms after the request starts, whatever the reply; an interrupt
        // only prints the trace and dismisses early.
        new Thread() {
            public void run() {
                try {
                    sleep(10000);//设置10s的超时

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                proDialog.dismiss();
            }
        }.start();

        // 获取RequestQueue
        RequestQueue mQueue = HttpUtil.getRequestQueue(this);

        //查询发货明细
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://service.example:38830/wtdapi/sap/ZWTSD_GET_LIKP_DETAIL",params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseObject(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Runs once Volley gives up: with 5000 ms, 2 retries and the default backoff
                // multiplier of 1, the attempts time out after 5 s, 10 s and 20 s.
                proDialog.dismiss();
                ToastUtil.show(YesterdayFhListActivity.this, VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
                return;
            }
        });

        // 设置超时时间和重试次数
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // 通过 RequestQueue 将请求发送出去
        mQueue.add(stringRequest);
    }

    private void parseObject(String response) {
        Gson gson = new Gson();
        yesterdayFhListEntity = new YesterdayFhListEntity();
        yesterdayFhListEntity = gson.fromJson(response, YesterdayFhListEntity.class);
        // Code 1 is success; only this branch fills the list.
        if (yesterdayFhListEntity.getCode() == 1) {
            initDate();
            proDialog.dismiss();
            ToastUtil.show(this, yesterdayFhListEntity.getMsg());
        } else if(yesterdayFhListEntity.getCode() == 9){
            // A code-9 message without "密码已到期" opens the other-device login dialog, and one
            // containing it opens the expiry dialog. Neither closes proDialog, so the timer thread
            // or onDestroy does.
            if(yesterdayFhListEntity.getMsg().indexOf("密码已到期")==-1)         {
                showdialog(YesterdayFhListActivity.this);
            }else {
                showdialog1(YesterdayFhListActivity.this);
            }

        }else {
            proDialog.dismiss();
            ToastUtil.show(this, yesterdayFhListEntity.getMsg());

            return;
        }

    }
    //异地登录对话框
    public void showdialog(final Activity activity) {
        // Confirming dismisses the dialog and starts loginPageActivity; showdialog1 uses the same
        // handler with the server message.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(activity, loginPageActivity.class);
                startActivity(intent);
            }

        });

        AlertDialog dialog = builder.create();

        dialog.show();

    }
    public void showdialog1(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        // Reads the message from the parsed entity, so it relies on parseObject having set
        // yesterdayFhListEntity.
        builder.setMessage(yesterdayFhListEntity.getMsg());
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(activity, loginPageActivity.class);
                startActivity(intent);
            }

        });

        AlertDialog dialog = builder.create();

        dialog.show();

    }
    /**
     * Each detail becomes a group row titled with matnr, with the formatted fkimg plus five spaces
     * on the right. Its subproject entries become child rows: "12345.678" shows as "12,345.7". The
     * adapter is notified once at the end.
     */
    private void initDate() {
        if (yesterdayFhListEntity != null) {
            DecimalFormat df = new DecimalFormat(",##0.0");//格式化小数
            for(int i=0;i < yesterdayFhListEntity.getDetails().size();i++ ){
                FirstModel mFirst = new FirstModel();
                List<SecondModel> listSecond = new ArrayList<>();
                mFirst.setCheck(false);
                mFirst.setTitle(yesterdayFhListEntity.getDetails().get(i).getMatnr());

                Double d= Double.parseDouble(yesterdayFhListEntity.getDetails().get(i).getFkimg());
                String num = df.format(d);//返回的是String类型
                mFirst.setRightdata(num + "     ");
                // The child list is attached before it is filled; the inner loop adds to that same
                // list object.
                mFirst.setListSecondModel(listSecond);
                mListData.add(mFirst);
                for(int j=0;j<yesterdayFhListEntity.getDetails().get(i).getSubproject().size();j++){
                    SecondModel mSecond = new SecondModel();
                    mSecond.setCheck(false);
                    // carnumber keeps the plain subtitle, while the title shown gets "  > "
                    // appended, so the two differ only by that suffix.
                    mSecond.setCarnumber(yesterdayFhListEntity.getDetails().get(i).getSubproject().get(j).getSubtitle());
                    mSecond.setTitle(yesterdayFhListEntity.getDetails().get(i).getSubproject().get(j).getSubtitle()+"  > ");
                    Double dd= Double.parseDouble(yesterdayFhListEntity.getDetails().get(i).getSubproject().get(j).getSubdata());
                    String numb = df.format(dd);//返回的是String类型
                    mSecond.setRightdata(numb);

                    listSecond.add(mSecond);


                }


            }
            mAdapter.notifyDataSetChanged();

        }
    }


}
