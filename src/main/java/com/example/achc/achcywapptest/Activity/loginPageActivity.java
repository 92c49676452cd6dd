/*
 * Runs the login screen. It restores the last mobile number and the saved password, sends the
 * typed credentials as a Volley POST form, and on a success code writes the returned user data
 * into static fields of F and into the "AccountInfo" preferences. After a success it sends two
 * more POSTs, for credit figures and a password check. Their handlers add more F fields and
 * preferences, and the device is registered with the push SDK. One progress dialog is shared by
 * the click handler, a ten-second background thread and the reply handler. HomeActivity opens five
 * seconds after success, and the page finishes after twelve.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.example.achc.achcywapptest.entity.CheckPassWordEntity;
import com.example.achc.achcywapptest.entity.CreateCountEntity;
import com.example.achc.achcywapptest.entity.HomeDataEntity;
import com.example.achc.achcywapptest.utils.CrashHandler;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.SharedPfUtils;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class loginPageActivity extends AppCompatActivity {

    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.et_pwd)
    EditText etPwd;
    @BindView(R.id.login)
    Button login;
    @BindView(R.id.tv_forgetpwd)
    TextView tvForgetpwd;
    @BindView(R.id.tv_jtgw)
    TextView tvJtgw;
    @BindView(R.id.tv_creat)
    TextView creatCount;
    @BindView(R.id.tv_lxwm)
    TextView tvLxwm;

    /**
     * Hold the last parsed replies of the two follow-up requests; each reply replaces the whole
     * object.
     */
    private HomeDataEntity homeDataEntity;
    private CheckPassWordEntity checkPassWordEntity;

    private SharedPreferences token;
    /**
     * A new dialog is created on every accepted login tap. Either the reply handling or the
     * ten-second thread dismisses it, whichever runs first.
     */
    private ProgressDialog proDialog;
    /**
     * Refilled from the text fields on every tap. parseObject reads these later, so it stores the
     * values from the most recent tap.
     */
    private String phone;
    private String pwd;
    private SharedPreferences sp;
    /**
     * Created in onCreate on the main thread, so its delayed tasks can touch the UI.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);
        ButterKnife.bind(loginPageActivity.this);
        handler = new Handler();
        CrashHandler.getInstance().init(getApplicationContext());//捕获运行中异常

        // The "default" file holds only the mobile number of the last successful login. Everything
        // else goes through SharedPfUtils under "AccountInfo".
        sp = getSharedPreferences("default", MODE_PRIVATE);

        //集团官网
        tvJtgw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.jtgwurl));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        //忘记密码
        tvForgetpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();

            }
        });
        //联系我们
        tvLxwm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show01();
            }
        });
        //创建账号
        creatCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(loginPageActivity.this, CreateActivity.class);
                startActivity(intent);
            }
        });
        //记住密码功能
        pwd = SharedPfUtils.getPreferencesUtils("AccountInfo").getString(loginPageActivity.this, "pwd");
        // On first creation phone is still null, so the default is null when no mobile was saved;
        // TextView shows null as an empty field.
        etName.setText(sp.getString("mobile", phone));
        etPwd.setText(pwd);

        //获取电话和密码EditText里的文本,光标定位
        phone = etName.getText().toString().trim();
        // Puts the cursor in the password box when a mobile number was restored, and in the number
        // box otherwise.
        if (TextUtils.isEmpty(phone)) {
            etName.requestFocus();
        } else {
            etPwd.requestFocus();
        }
        // Keeps the soft keyboard closed on entry, even though a field has just been given focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        login.setOnClickListener(new MyOnClickListener());
    }

    /**
     * Only the login button's id is handled; any other view passed in does nothing.
     */
    private class MyOnClickListener extends OnMultiClickListener {

        @Override
        public void onMultiClick(View v) {
            // Both values are trimmed, so a password made only of spaces counts as empty and gets
            // the warning toast.
            phone = etName.getText().toString().trim();
            pwd = etPwd.getText().toString().trim();
            switch (v.getId()) {
                case R.id.login:
                    // Declared final so the anonymous request's getParams can return it. Volley
                    // form-encodes this map as the POST body.
                    final Map<String, String> map = new HashMap<>();
                    map.put("mobile", phone);
                    map.put("password", pwd);

                    if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd)) {
                        ToastUtil.show(loginPageActivity.this, getString(R.string.lp_warning1));
                    } else {
                        proDialog = ProgressDialog.show(loginPageActivity.this, "", "");
                        // Closes the dialog after ten seconds whether or not a reply has come. The
                        // error handler below shows only a toast, so this thread is what removes
                        // the dialog on a network error.
                        new Thread() {
                            public void run() {
                                try {
                                    sleep(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                proDialog.dismiss();
                            }

                            ;
                        }.start();
                        RequestQueue rq = HttpUtil.getRequestQueue(getApplicationContext());
                        // The password goes in the form body, not in the URL.
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example:38830/wtdapi/mLogin", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                parseObject(response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtil.show(loginPageActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                return map;
                            }
                        };
                        // First timeout 5000 ms, two retries, default multiplier 1. Each retry
                        // adds the current timeout times the multiplier, so attempts wait 5 s, 10
                        // s and 20 s, three attempts in all.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        rq.add(stringRequest);
                    }
                    break;
            }

        }

    }

    /**
     * Gson maps the reply into CreateCountEntity. Code 1 means success; any other code dismisses
     * the dialog and shows the server's msg.
     */
    private void parseObject(String response) {
        final CreateCountEntity createCountEntity = new Gson().fromJson(response, CreateCountEntity.class);
        if (createCountEntity.getCode() == 1) {
            // Runs five seconds later. All the statements below run first, so F and the
            // preferences are filled before HomeActivity starts.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    proDialog.dismiss();
                    ToastUtil.show(loginPageActivity.this, createCountEntity.getMsg());
                    Intent intent = new Intent(loginPageActivity.this, HomeActivity.class);
                    startActivity(intent);
                }
            }, 5000);
            F.phone = phone;
            // When the server returns no username, the mobile number is stored as the display
            // name.
            if (createCountEntity.getUserinfo().getUsername() == null) {
                F.usernname = F.phone;
            } else {
                F.usernname = createCountEntity.getUserinfo().getUsername();
            }
            SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "isLogin", "true");
            SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "username", F.usernname);
            // Stored as the epoch-millisecond value turned into a string.
            SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "lastlogintime", String.valueOf(System.currentTimeMillis()));
            SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "token", createCountEntity.getUserinfo().getToken().toString());
            // A null email becomes an empty string, both here and in F.email.
            SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "email", Objects.toString(createCountEntity.getUserinfo().getEmail(), ""));
            F.email = Objects.toString(createCountEntity.getUserinfo().getEmail(), "");
            F.token = createCountEntity.getUserinfo().getToken().toString();
            // commit writes synchronously. This is the value onCreate restores into the number
            // field next time.
            sp.edit().putString("mobile", phone).commit();
            SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "pwd", pwd);
            //请求数据接口  信控初始数据
            ininData();
            //调用个推
            DemoIntentService demoIntentService = new DemoIntentService();
            // Passes the push SDK's current client id straight to
            // DemoIntentService.onReceiveClientId. The same id is then kept in F.sn.
            demoIntentService.onReceiveClientId(loginPageActivity.this, PushManager.getInstance().getClientid(loginPageActivity.this));
            F.sn = PushManager.getInstance().getClientid(loginPageActivity.this);
            // Unbinds the phone alias now; the delayed task below binds it again.
            PushManager.getInstance().unBindAlias(loginPageActivity.this, phone, false);
            //延迟绑定别名，然后关闭登录页
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Binds the mobile number as the alias with F.sn as the third argument. finish
                    // then closes the login page, seven seconds after HomeActivity was started.
                    PushManager.getInstance().bindAlias(loginPageActivity.this, phone, F.sn);
                    finish();
                }
            }, 12000);
        } else {
            // The failure path closes the dialog at once instead of waiting for the ten-second
            // thread.
            proDialog.dismiss();
            ToastUtil.show(loginPageActivity.this, createCountEntity.getMsg());
        }

    }

    /**
     * Shows the forgot-password help as a static dialog. The positive button's listener is empty,
     * and AlertDialog closes itself when a button is pressed.
     */
    private void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(loginPageActivity.this);
        dialog.setTitle(getString(R.string.dialogtitle_1));
        dialog.setMessage(getString(R.string.dialogmessage_1));
        dialog.setPositiveButton(getString(R.string.dialogbutton_3), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }

    private void show01() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(loginPageActivity.this);
        dialog.setTitle(getString(R.string.dialogtitle_7));
        // Inflates the contact layout with the application context. Its three text views each get
        // their own dial action below.
        View view = View.inflate(getApplication(), R.layout.contactus, null);
        TextView telimg01 = (TextView) view.findViewById(R.id.telimg01);
        TextView telimg02 = (TextView) view.findViewById(R.id.telimg02);
        TextView telimg03 = (TextView) view.findViewById(R.id.telimg03);
        dialog.setView(view);
        telimg01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
                // Without it, startActivity throws a SecurityException.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "010-00000001"));
                startActivity(intent);
            }
        });
        telimg02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "010-00000002"));
                startActivity(intent);
            }
        });
        telimg03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "010-00000003"));
                startActivity(intent);
            }
        });
        dialog.setPositiveButton(getString(R.string.dialogbutton_3), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }

    /**
     * Sends two independent POSTs on the same queue, using the mobile number and token that
     * parseObject just put into F. HttpUtil.getRequestUrl builds each URL from the base address
     * and its map. The replies can arrive in either order, because each handler writes different
     * keys.
     */
    private void ininData() {
        //请求地址
        Map<String, Object> paramsIntent = new HashMap<>();
        paramsIntent.put("mobile", F.phone);
        paramsIntent.put("token", F.token);
        RequestQueue requestQueue = HttpUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api.example:38830/wtdapi/sap/ZWTSD_GET_KUNNR_CREDIT_FKIMG", paramsIntent), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseObjects(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(loginPageActivity.this, VolleyErrorHelper.getMessage(error, loginPageActivity.this.getApplicationContext()));
            }
        });
        // Same timing as the login request: up to three attempts, waiting 5 s, 10 s and 20 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

        //请求地址
        Map<String, Object> paramsIntent1 = new HashMap<>();
        paramsIntent1.put("mobile", F.phone);
        paramsIntent1.put("token", F.token);
        StringRequest stringRequest1 = new StringRequest(Request.Method.POST, HttpUtil.getRequestUrl("https://api.example:38830/wtdapi/checkpassword", paramsIntent1), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseObjects1(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(loginPageActivity.this, VolleyErrorHelper.getMessage(error, loginPageActivity.this.getApplicationContext()));
            }
        });
        stringRequest1.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest1);
    }

    /**
     * Only a reply with code 1 and a non-empty order list changes anything. Only the first order
     * entry is read: its four figures go into F and into "AccountInfo".
     */
    private void parseObjects(String response) {
        Gson gson = new Gson();
        homeDataEntity = new HomeDataEntity();
        homeDataEntity = gson.fromJson(response, HomeDataEntity.class);
        if (homeDataEntity.getCode() == 1) {
            if (homeDataEntity != null) {
                if (homeDataEntity.getOrder() != null && !homeDataEntity.getOrder().isEmpty()) {
                    F.pushKkd = homeDataEntity.getOrder().get(0).getKlimk().toString();
                    F.pushZrfh = homeDataEntity.getOrder().get(0).getD_fkimg().toString();

                    F.pushYkwt = homeDataEntity.getOrder().get(0).getSauft().toString();

                    F.pushByfh = homeDataEntity.getOrder().get(0).getM_fkimg().toString();

                    // Stores today's date as an eight-digit year-month-day string under
                    // "initdate", next to the four figures.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                    Date date = new Date(System.currentTimeMillis());
                    SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "initdate", df.format(date));
                    SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "pushKkd", homeDataEntity.getOrder().get(0).getKlimk().toString());
                    SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "pushZrfh", homeDataEntity.getOrder().get(0).getD_fkimg().toString());
                    SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "pushYkwt", homeDataEntity.getOrder().get(0).getSauft().toString());
                    SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "pushByfh", homeDataEntity.getOrder().get(0).getM_fkimg().toString());
                }
            }
        }
    }

    /**
     * Copies the password-check message and colour into F and "AccountInfo" when the code is 1.
     * Any other code leaves the earlier values as they were.
     */
    private void parseObjects1(String response) {
        Gson gson = new Gson();
        checkPassWordEntity = new CheckPassWordEntity();
        checkPassWordEntity = gson.fromJson(response, CheckPassWordEntity.class);
        if (checkPassWordEntity.getCode() == 1) {
            F.Checkmessage = checkPassWordEntity.getMsg();
            F.colour = checkPassWordEntity.getColour();

            SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "Checkmessage", checkPassWordEntity.getMsg());
            SharedPfUtils.getPreferencesUtils("AccountInfo").putString(loginPageActivity.this, "colour", checkPassWordEntity.getColour());
        }
    }


    //显示当前用户与原来登录用户不是同一地点登录
    public void showdialog(final Activity context) {
        // The dialog is built on the activity passed in. The confirm button dismisses it and
        // starts a fresh login page through this instance's startActivity, with an intent built on
        // the caller's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(context, loginPageActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }


}
