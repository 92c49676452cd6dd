/*
 * Loads history records from the server and shows them as a three-level expandable list: one row
 * per detail titled with its cust_name, then one per subdate with a formatted fkimg, then one per
 * subproject with a formatted subdata. onCreate starts the request before the list and adapter
 * exist. The reply comes later on the main thread, and initDate fills mListData and refreshes the
 * adapter. A progress dialog covers the load and is closed by the reply, the error listener, a
 * 30-second background timer or onDestroy. Code 9 replies open one of two alerts that lead to the
 * login screen.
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
import android.util.Log;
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
import com.example.achc.achcywapptest.entity.HistoryFhEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryFhListActivity extends BaseActivity {
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;

    @BindView(R.id.back)
    ImageButton back;

    @BindView(R.id.lv)
    ExpandableListView lv;

    private ProgressDialog proDialog;
    public SharedPreferences sp;

    private String Phone;
    List<FirstModel> mListData;
    List<SecondModel> listSecondModel;
    private ExpandListViewAdapter mAdapter;
    private HistoryFhEntity historyFhEntity;
    private ExpandableListView mLv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historyfh);
        ButterKnife.bind(this);
        // ininData runs before mListData and mAdapter are set. This works because Volley delivers
        // the reply through the main thread only after onCreate has returned.
        ininData();
        initial();
        mListData = new ArrayList<>();

        mAdapter = new ExpandListViewAdapter(mListData, HistoryFhListActivity.this);
        lv.setAdapter(mAdapter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_17));
        setToolbarNavIcon(R.mipmap.back100);
    }
    /**
     * 数据加载
     */
    private void ininData() {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        params.put("i_sign", "2");
        // With an empty title and message, the dialog shows only its spinner.
        proDialog = ProgressDialog.show(HistoryFhListActivity.this, "",
                "");
        //30秒后关闭加载框
        new Thread() {
            public void run() {
                try {
                    sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                proDialog.dismiss();
            }
        }.start();
        RequestQueue mQueue = HttpUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api.company.example:38830/wtdapi/sap/ZWTSD_GET_LIKP_TOTAL", params),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseObject(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog closes at once, and VolleyErrorHelper turns the error into
                // the toast text.
                proDialog.dismiss();
                ToastUtil.show(HistoryFhListActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });
        // 5000 ms timeout with 2 retries, each doubling the timeout, about 35 seconds at most,
        // a little longer than the 30-second dialog fallback.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 设置超时时间
        mQueue.add(stringRequest);
    }
    private void parseObject(String response){
        Gson gson = new Gson();
        historyFhEntity = new HistoryFhEntity();
        historyFhEntity = gson.fromJson(response, HistoryFhEntity.class);
        /**
         *code=1 成功，code=9 时判断msg中有无”密码已到期“这几个字，分别弹出对应的提醒
         */
        if (historyFhEntity.getCode() == 1) {
            initDate();
            proDialog.dismiss();
            ToastUtil.show(HistoryFhListActivity.this, historyFhEntity.getMsg());
        }else if(historyFhEntity.getCode()==9){
            // indexOf returns -1 when msg lacks the expired-password phrase, which picks the
            // generic other-device alert. Otherwise the server msg itself is shown as the expiry
            // alert.
            if(historyFhEntity.getMsg().indexOf("密码已到期")==-1){
                showdialog(this);
            }else{
                showdialog1(this);
            }
        }else{
            proDialog.dismiss();
            ToastUtil.show(HistoryFhListActivity.this, historyFhEntity.getMsg());
        }
    }
    /**
     * A single-button alert: pressing it opens the login activity, and this activity is not
     * finished.
     */
    public void showdialog(final Activity a){
        AlertDialog.Builder dialog = new AlertDialog.Builder(a);
        dialog.setTitle("异地登录提醒");
        dialog.setMessage("账号在其他设备登录，请重新登录！");
        //设置button的事件
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(a, loginPageActivity.class);
                startActivity(intent);
            }
        });
        dialog.create().show();
    }
    /**
     * Same flow as showdialog, but it reads msg from historyFhEntity, so parseObject must have set
     * that field first.
     */
    public void showdialog1(final Activity a){
        AlertDialog.Builder dialog = new AlertDialog.Builder(a);
        dialog.setTitle("密码过期提醒");
        dialog.setMessage(historyFhEntity.getMsg());
        //设置button的事件
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(a, loginPageActivity.class);
                startActivity(intent);
            }
        });
        dialog.create().show();
    }
    private void initDate(){
        // Builds the tree in reading order with every row closed (check false). Rows are appended
        // and never cleared, so each call adds one more full copy of the reply.
        if (historyFhEntity != null) {
            // Groups every three digits and keeps one decimal. For example, "1234.56" gives
            // "1,234.6" and "0" gives "0.0".
            DecimalFormat formater = new DecimalFormat(",##0.0");

            //遍历解析出来的数据
            for (int i = 0; i < historyFhEntity.getDetails().size(); i++) {

                //新建一个一级列表的对象
                FirstModel firstModel = new FirstModel();
                // A fresh list for each detail; it is handed to setListSecondModel before the
                // inner loop fills it.
                listSecondModel = new ArrayList<>();

                firstModel.setCheck(false);	//封装是否打开了一级列表
                firstModel.setTitle(historyFhEntity.getDetails().get(i).getCust_name());//封装一级列表标题

                // Every first-level row shows the same fixed unit, 吨 (ton), in its right column.
                firstModel.setRightdata("吨");


                firstModel.setListSecondModel(listSecondModel);//将新建的二级列表集合封装进实体类对象中

                mListData.add(firstModel);//把这个对象添加到一级列表实体类中
                //遍历解析出来的二级数据
                System.out.println("subdatesize = " + i + " = " + historyFhEntity.getDetails().get(i).getSubdate().size());
                for (int j = 0; j < historyFhEntity.getDetails().get(i).getSubdate().size(); j++) {
                    //有一个二级对象，给二级对象的List集合进行赋值。
                    SecondModel secondModel = new SecondModel();
                    //根据解析出来的数据，重新建一个三级数据的集合。
                    List<ThirdModel> listThirdModel = new ArrayList<ThirdModel>();

                    secondModel.setCheck(false);			//封装是否打开了二级列表
                    secondModel.setTitle(historyFhEntity.getDetails().get(i).getSubdate().get(j).getDates());//封装二级列表名字
                    // fkimg must be numeric text. A non-numeric string throws
                    // NumberFormatException and null throws NullPointerException, which stops the
                    // build with only some rows added.
                    secondModel.setRightdata(formater.format(Double.parseDouble(historyFhEntity.getDetails().get(i).getSubdate().get(j).getFkimg())));
                    secondModel.setListThirdModel(listThirdModel);	//将解析出来的数据封装在这里面

                    //将封装好的二级列表数据，传递进去一级列表的集合
                    listSecondModel.add(secondModel);

                    //遍历三级数据
                    for(int k=0;k<historyFhEntity.getDetails().get(i).getSubdate().get(j).getSubproject().size();k++){
                        ThirdModel thirdModel=new ThirdModel();

                        thirdModel.setCheck(false);
                        thirdModel.setTitle(historyFhEntity.getDetails().get(i).getSubdate().get(j).getSubproject().get(k).getSubtitle());
                        // subdata gets the same parsing and one-decimal format as fkimg, so "12"
                        // is shown as "12.0".
                        thirdModel.setRightdata(formater.format(Double.parseDouble(historyFhEntity.getDetails().get(i).getSubdate().get(j).getSubproject().get(k).getSubdata())));
                        listThirdModel.add(thirdModel);
                    }
                }
            }
            // One refresh after all rows have been added.
            mAdapter.notifyDataSetChanged();

        }

    }


    /**
     * ExpandableListView响应click事件
     */
    public void btnOnclick(View v) {
        // Walks all three levels and collects the index triple of each checked third-level row as
        // text such as "一级：0,二级：1,三级：2||". It then only logs that list, and the View argument is
        // not used.
        List<String> listString = new ArrayList<String>();
        for(int k=0;k<mListData.size();k++){
            List<SecondModel> listsec=mListData.get(k).getListSecondModel();

            for(int s=0;s<listsec.size();s++){
                List<ThirdModel> listdf=listsec.get(s).getListThirdModel();
                for(int t=0;t<listdf.size();t++){
                    String aa="一级："+k+","+"二级："+s+","+"三级："+t+"||";
                    if( listdf.get(t).isCheck()){
                        listString.add(aa);
                    }
                }
            }
        }
        Log.d("bigname", "btnOnclick: "+listString);
    }
}
