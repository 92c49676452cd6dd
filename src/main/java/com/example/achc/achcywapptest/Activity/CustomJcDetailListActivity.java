/*
 * Shows the payment details for the customer code in F.khdh as a two-level expandable list.
 * initial fills the header with the customer name and two balances taken from F. ininData posts
 * the mobile, token and kunnr to the payment endpoint. parseObject parses the Volley reply into
 * customJcDetailListEntity. On code 1, initDate appends one FirstModel group per detail, each
 * holding one SecondModel per sub item, to mListData, which it shares with
 * ExpandListViewTwoAdapter, and then notifies the adapter. Code 9 opens a re-login dialog, and any
 * other code shows msg.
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
import com.example.achc.achcywapptest.entity.CustomJcDetailListEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomJcDetailListActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.tv_jccustomname)
    TextView tvJccustomname;
    @BindView(R.id.tv_kkd)
    TextView tvKkd;
    @BindView(R.id.tv_ykwt)
    TextView tvYkwt;
    @BindView(R.id.lv)
    ExpandableListView lv;

    /**
     * 在实例化的时候 先定义
     * 然后再外面添加数据
     * 最后在里面添加二级模型
     */
    List<FirstModel> mListData;
    private ExpandListViewTwoAdapter mAdapter;
    public SharedPreferences sp;
    private String Phone;
    /**
     * ininData shows this dialog. parseObject closes it for every code except 9, and the timer
     * thread closes it after ten seconds.
     */
    private ProgressDialog proDialog;
    private CustomJcDetailListEntity customJcDetailListEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customjcdetail);
        ButterKnife.bind(this);
        // Sending before mListData and mAdapter exist works because Volley delivers the reply on
        // the main thread after onCreate returns, when both are set.
        ininData();
        initial();
        mListData = new ArrayList<>();
        //ExpandableListView的适配器。
        mAdapter = new ExpandListViewTwoAdapter(mListData, this);
        lv.setAdapter(mAdapter);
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
        setToolbarTitle(getString(R.string.toolbartitle_22));
        setToolbarNavIcon(R.mipmap.back100); //设置导航栏图片
        SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd");
        tvJccustomname.setText(F.curkhname);

        //格式化输出数
        DecimalFormat df = new DecimalFormat(",##0.0");
        // The ",##0.0" pattern groups thousands and keeps one decimal, so 1234.56 shows as
        // 1,234.6. F.kkdye and F.ykwtye must be numeric text, or parseDouble throws.
        tvKkd.setText(df.format(Double.parseDouble(F.kkdye)));
        tvYkwt.setText(df.format(Double.parseDouble(F.ykwtye)));

    }

    private void ininData() {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        params.put("kunnr", F.khdh);
        //显示等待框
        proDialog = ProgressDialog.show(this, "", "");
        // Closes the wait dialog after ten seconds for replies that do not close it themselves,
        // such as code 9 or a network error.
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

        RequestQueue queue = HttpUtil.getRequestQueue(this);
        // The mobile, token and customer code go to HttpUtil.getRequestUrl along with the
        // endpoint. The reply arrives on the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://test.corp.example:38830/wtdapi/sap/ZWTSD_GET_PAYMENT", params), new Response.Listener<String>() {
            public void onResponse(String response) {
                parseObject(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(CustomJcDetailListActivity.this, VolleyErrorHelper.getMessage(error, CustomJcDetailListActivity.this.getApplicationContext()));
            }
        });
        // The timeout is 5000 ms, with 2 retries at Volley's default multiplier, so the tries wait
        // 5, 10 and 20 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void parseObject(String response) {
        Gson gson = new Gson();
        customJcDetailListEntity = new CustomJcDetailListEntity();
        customJcDetailListEntity = gson.fromJson(response, CustomJcDetailListEntity.class);
        // On success the list is built before the dialog is closed and msg is shown.
        if (customJcDetailListEntity.getCode() == 1) {
            initDate();
            proDialog.dismiss();
            ToastUtil.show(this, customJcDetailListEntity.getMsg());
        }else if(customJcDetailListEntity.getCode() == 9){
            // If msg lacks the checked phrase, showdialog shows its fixed text. Otherwise
            // showdialog1 shows msg.
            if(customJcDetailListEntity.getMsg().indexOf("密码已到期") == -1){
                showdialog(CustomJcDetailListActivity.this);
            }else{
                showdialog1(CustomJcDetailListActivity.this);

            }
        }else {
            proDialog.dismiss();
            ToastUtil.show(this, customJcDetailListEntity.getMsg());
        }
    }

    public void showdialog(final Activity activity) {

        AlertDialog.Builder tempBulder = new AlertDialog.Builder(activity);
        tempBulder.setTitle("异地登录提醒");
        tempBulder.setMessage("账号在其他设备登录，请重新登录！");
        tempBulder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, loginPageActivity.class);
                        startActivity(intent);
                    }
                });
        tempBulder.create().show();
    }

    private void initDate() {
        if (customJcDetailListEntity != null) {
            DecimalFormat df = new DecimalFormat(",##0.0");
            // Each call appends to mListData without clearing it, so every successful reply adds
            // its groups after any groups already there.
            for (int i = 0; i < customJcDetailListEntity.getDetails().size(); i++) {
                FirstModel firstModel = new FirstModel();
                List<SecondModel> mSecondModelList = new ArrayList<>();
                //是否被选中
                firstModel.setCheck(false);
                //标题
                firstModel.setTitle(customJcDetailListEntity.getDetails().get(i).getDates());
                //右侧的值
                firstModel.setRightdata(df.format(Double.parseDouble(customJcDetailListEntity.getDetails().get(i).getDmbtr())) + " 元");
                //二级模型
                firstModel.setListSecondModel(mSecondModelList);
                // The group is added before its children exist. The inner loop below then fills
                // the same mSecondModelList object that was just passed to setListSecondModel.
                mListData.add(firstModel);
                for (int j = 0; j < customJcDetailListEntity.getDetails().get(i).getSubproject().size(); j++) {
                    SecondModel secondModel = new SecondModel();
                    secondModel.setCheck(false);
                    // Both carnumber and title take subtitle. rightdata is subdata formatted with
                    // one decimal and no suffix.
                    secondModel.setCarnumber(customJcDetailListEntity.getDetails().get(i).getSubproject().get(j).getSubtitle());
                    secondModel.setTitle(customJcDetailListEntity.getDetails().get(i).getSubproject().get(j).getSubtitle());
                    secondModel.setRightdata(df.format(Double.parseDouble(customJcDetailListEntity.getDetails().get(i).getSubproject().get(j).getSubdata())));
                    mSecondModelList.add(secondModel);
                }
            }
            // A single notify after all groups are added refreshes the ExpandableListView once.
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Works like showdialog, but the message is the server's msg, read from
     * customJcDetailListEntity when the dialog is built.
     */
    public void showdialog1(final Activity activity) {

        AlertDialog.Builder tempBulder = new AlertDialog.Builder(activity);
        tempBulder.setTitle("密码过期提醒");
        tempBulder.setMessage(customJcDetailListEntity.getMsg());
        tempBulder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(activity, loginPageActivity.class);

                        startActivity(intent);
                    }
                });
        tempBulder.create().show();
    }
}
