/*
 * Polls the server every five seconds with the stored mobile and token to check that the login is
 * still valid, and logs the user out when it is not. onStartCommand schedules the first poll on
 * the main-thread Handler, and the Runnable posts itself again after each request. onDestroy
 * removes those posts and cancels requests tagged with this service. A reply whose code is not 1
 * stops the service, sets isLogin to false and opens the login screen.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.entity.WanglaimingxiEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.SharedPfUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class HeartbeatService extends Service {
    private WanglaimingxiEntity entity;
    private Handler handler = new Handler();

    /**
     * It posts itself again right after queuing a request, so a poll starts every 5 seconds
     * whether or not the previous reply has come back.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            queryUser();
            handler.postDelayed(this, 5000);//五秒钟循环调用一次
        }
    };
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it. Each start
        // command posts the runnable once more, and removeCallbacks in onDestroy clears all of
        // those posts.
        handler.postDelayed(runnable, 5000);//5秒钟后启动
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable); // 移除runnable{循环任务}
        // Polls still in flight are dropped, so their replies don't log out once more.
        HttpUtil.getRequestQueue(this).cancelAll(this);
    }

    private void queryUser(){
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        RequestQueue mQueue = HttpUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api.company.example:38830/wtdapi/queryuser", params),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseObjects(response);
                    }
                }, new Response.ErrorListener() {
            // Network errors are ignored, and the next poll simply tries again.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // The tag lets cancelAll(this) in onDestroy find this request.
        stringRequest.setTag(this);
        // 5000 ms timeout, up to 2 retries, each doubling the timeout, so one poll can take about
        // 35 seconds, longer than the polling interval.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 设置超时时间
        mQueue.add(stringRequest);
    }
    private void parseObjects(String response) {
        Gson gson = new Gson();
        entity = gson.fromJson(response, WanglaimingxiEntity.class);
        if(entity.getCode()!=1){
            // stopSelf only schedules onDestroy, so the logout below still runs in this call.
            stopSelf();
            showdialog(entity.getMsg());
        }
    }
    public void showdialog(String msg){
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
        SharedPfUtils p = SharedPfUtils.getPreferencesUtils(
                "AccountInfo");
        p.putString(this,
                "isLogin", "false");
        Intent intent = new Intent(this, loginPageActivity.class);
        // A service has no activity task, so the login activity must start in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
