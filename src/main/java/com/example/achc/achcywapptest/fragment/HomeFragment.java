/*
 * Runs the app's home screen: a greeting with today's date and weekday, four account figures read
 * from F, a scrolling line of the latest test-report memos, shortcut links to the list screens,
 * and a feedback form with an optional media grid. The memo line is fetched again on every
 * onResume, and the picker grid is rebuilt then too. Sending feedback goes from the button through
 * the location-permission and GPS checks to getLocation. After a 1000 ms delay it goes to
 * uploadImg when media is selected, which then calls sendmail, or straight to sendmail otherwise.
 * parseObjectNew handles the reply. selectList, the coordinates, proDialog and the static fields
 * of F are shared along this path.
 */
package com.example.achc.achcywapptest.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.example.achc.achcywapptest.Activity.CustomJcListActivity;
import com.example.achc.achcywapptest.Activity.CustomListActivity;
import com.example.achc.achcywapptest.Activity.DuizhangdanActivity;
import com.example.achc.achcywapptest.Activity.HuayandanActivity;
import com.example.achc.achcywapptest.Activity.QueryFhListActivity;
import com.example.achc.achcywapptest.Activity.SelectEntrustActivity;
import com.example.achc.achcywapptest.Activity.WanglaimingxiActivity;
import com.example.achc.achcywapptest.Activity.loginPageActivity;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.entity.HydHistoryEntity;
import com.example.achc.achcywapptest.entity.ImageResultEntity;
import com.example.achc.achcywapptest.entity.YijianEntity;
import com.example.achc.achcywapptest.utils.EquipmentUtil;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.example.achc.achcywapptest.view.FullyGridLayoutManager;
import com.example.achc.achcywapptest.view.GridImageAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.permissions.Permission;
import com.luck.picture.lib.permissions.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    @BindView(R.id.tv_chfhl)
    TextView tvChfhl;
    @BindView(R.id.tv_cxjcl)
    TextView tvCxjcl;
    @BindView(R.id.tv_dzd)
    TextView tvDzd;
    @BindView(R.id.tv_hyd)
    TextView tvHyd;
    @BindView(R.id.tv_wlmx)
    TextView tvWlmx;
    /**
     * Holds the ButterKnife binding made in onCreateView, which onDestroyView releases.
     */
    Unbinder unbinder;
    /**
     * Assigned in getLocation before its permission check, so it is set once getLocation has run;
     * sendmail uses it to stop updates.
     */
    private LocationManager locationManager;
    /**
     * The listener registered by getLocation; sendmail passes it to removeUpdates.
     */
    private LocationListener locationListener;

    /**
     * Passed to ActivityCompat.requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 11;//申请权限请求码
    /**
     * Passed to startActivityForResult for the location settings screen; onActivityResult checks
     * it only in its non-RESULT_OK branch.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 12;//打开 GPS 请求码
    @BindView(R.id.bt_fasong)
    Button btFasong;
    /**
     * Null until the feedback text reaches 44 characters, then true; nothing shown here sets it
     * back. So the limit toast at 45 appears only if the text has been at 44 at some point since
     * the fragment was created.
     */
    private Boolean islMaxCount;

    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.tv_createentrust)
    TextView tvCreateentrust;
    @BindView(R.id.tv_sendentrust)
    TextView tvSendentrust;
    @BindView(R.id.tv_queryentrust)
    TextView tvQueryentrust;
    @BindView(R.id.tv_cancelentrust)
    TextView tvCancelentrust;
    @BindView(R.id.push_text)
    TextView pushText;
    @BindView(R.id.push_date)
    TextView pushDate;
    @BindView(R.id.push_kkd)
    TextView pushKkd;
    @BindView(R.id.push_zrfh)
    TextView pushZrfh;
    @BindView(R.id.push_ykwt)
    TextView pushYkwt;
    @BindView(R.id.push_byfh)
    TextView pushByfh;
    @BindView(R.id.push_image)
    ImageView pushImage;
    @BindView(R.id.paomadeng)
    TextView paomadeng;
    @BindView(R.id.push)
    LinearLayout push;
    @BindView(R.id.et_yijian)
    EditText etYijian;
    @BindView(R.id.id_editor_detail_font_count)
    TextView idEditorDetailFontCount;
    @BindView(R.id.push1)
    LinearLayout push1;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.pushRemind)
    TextView pushRemind;
    @BindView(R.id.push2)
    LinearLayout push2;
    @BindView(R.id.rlYijian)
    RelativeLayout rlYijian;
    /**
     * Created in onCreateView on the main thread; it delays the send step by 1000 ms so the
     * location listener has a moment to report.
     */
    private Handler handler;
    /**
     * Replaced by a new adapter on every onResume; picker results and parseObjectNew refresh
     * whichever one is current.
     */
    private GridImageAdapter adapter;
    /**
     * The one list shared by the adapter, the picker results, uploadImg and parseObjectNew.
     * Because it is a field, selections survive the adapter being rebuilt, and only a successful
     * send (code 1) clears it.
     */
    private List<LocalMedia> selectList = new ArrayList<>();
    /**
     * Boxed and null until the first location fix. A later send without a new fix reuses the last
     * stored values.
     */
    private Double longitude;
    private Double latitude;
    /**
     * Shown as a send starts and dismissed by sendmail's Volley callbacks.
     */
    private ProgressDialog proDialog;
    /**
     * The last parsed feedback reply; showdialog1 reads its message, so it must be set before that
     * dialog is built.
     */
    private YijianEntity yijianEntity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container argument is not used.
        View view = View.inflate(getContext(), R.layout.activity_main, null);
        // Inflate the layout for this fragment

        unbinder = ButterKnife.bind(this, view);
        handler = new Handler();
        // The date uses the device's default time zone, while StringDataweek computes the weekday
        // for GMT+8.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");//设置日期格式
        Date date = new Date(System.currentTimeMillis());//获取当前时间
        pushText.setText(getString(R.string.pushtext) + " " + F.usernname);
        pushDate.setText(df.format(date) + "  " + StringDataweek());
        // A marquee TextView scrolls only while selected or focused; selecting it starts the
        // scroll without taking focus.
        paomadeng.setSelected(true);

        // A touch on the scrolling text opens the test-report list, once, as the finger goes down.
        // Returning false lets the event keep going to the view's normal handling, so the marquee
        // keeps working.
        paomadeng.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(getContext(), HuayandanActivity.class);
                    startActivity(intent);
                }
                return false;
            }
        });
        // Any value other than "0", null included, selects red.
        if ("0".equals(F.colour)) {
            pushRemind.setText(Html.fromHtml("<font color=" + "blue" + ">" + F.Checkmessage + "</font>"));
        } else {
            pushRemind.setText(Html.fromHtml("<font color=" + "red" + ">" + F.Checkmessage + "</font>"));
        }
        // Grouping separators and exactly one decimal place, e.g. 12345.67 gives "12,345.7" and 0
        // gives "0.0".
        DecimalFormat df1 = new DecimalFormat(",##0.0");
        // Blank values become "0.0" so parseDouble below does not throw on an empty string; the
        // replacement is written back into F and stays there.
        if (F.pushKkd.trim().equals("")) {
            F.pushKkd = "0.0";
        }
        if (F.pushZrfh.trim().equals("")) {
            F.pushZrfh = "0.0";
        }
        if (F.pushYkwt.trim().equals("")) {
            F.pushYkwt = "0.0";
        }
        if (F.pushByfh.trim().equals("")) {
            F.pushByfh = "0.0";
        }
        // Two figures are labelled in yuan and two in tonnes.
        pushKkd.setText(df1.format(Double.parseDouble(F.pushKkd)) + " 元");
        pushZrfh.setText(df1.format(Double.parseDouble(F.pushZrfh)) + " 吨");
        pushYkwt.setText(df1.format(Double.parseDouble(F.pushYkwt)) + " 元");
        pushByfh.setText(df1.format(Double.parseDouble(F.pushByfh)) + " 吨");


        // This subclass only calls up to TextChange, so the counting logic lives in
        // TextChange.afterTextChanged.
        TextChange textChange = new TextChange() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
            }
        };
        etYijian.addTextChangedListener(textChange);
        toolbarTitle.setText(getString(R.string.toolbartitle_5));
        // Each view gets its own listener instance, and they all dispatch on the clicked view's
        // id.
        tvCreateentrust.setOnClickListener(new MyOnClickLister());
        tvSendentrust.setOnClickListener(new MyOnClickLister());
        tvQueryentrust.setOnClickListener(new MyOnClickLister());
        tvCancelentrust.setOnClickListener(new MyOnClickLister());

        tvChfhl.setOnClickListener(new MyOnClickLister());
        tvCxjcl.setOnClickListener(new MyOnClickLister());
        tvDzd.setOnClickListener(new MyOnClickLister());
        tvHyd.setOnClickListener(new MyOnClickLister());
        tvWlmx.setOnClickListener(new MyOnClickLister());
        btFasong.setOnClickListener(new MyOnClickLister());
        return view;
    }

    /**
     * Declared abstract though it has no abstract methods, so it can only be used through a
     * subclass such as the one in onCreateView.
     */
    abstract class TextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the length from etYijian rather than from s; both hold the same text because
            // this watcher is added only to etYijian.
            int indexPaint = etYijian.length();
            // Shows the count against 45, e.g. 12 characters gives "12/45".
            idEditorDetailFontCount.setText(indexPaint + "/" + "45");
            // Example: typing goes from 43 to 44, which sets the flag, and then to 45, which shows
            // the toast. Pasting straight from 40 to 45 shows nothing unless the text was at 44
            // earlier.
            if (indexPaint == 44) {
                islMaxCount = true;
            }
            if (indexPaint == 45) {
                if (Boolean.TRUE.equals(islMaxCount)) {
                    ToastUtil.show(getContext(), "已达到上限字数");
                }
            }
        }
    }


    @Override
    public void onResume() {
        // Runs each time the fragment becomes visible, so the grid adapter is rebuilt and the memo
        // line is fetched again on every return from another screen.
        super.onResume();
        initPictureSelector();
        ininPaomadeng();

    }

    /**
     * Sends the phone number and token through HttpUtil.getRequestUrl along with the endpoint; the
     * StringRequest adds no body of its own here.
     */
    private void ininPaomadeng() {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);

        RequestQueue queue = HttpUtil.getRequestQueue(getContext());
        /*POST请求*/
        StringRequest stringRequest1 = new StringRequest(com.android.volley.Request.Method.POST,
                HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/querylatesthyd", params),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        parseObjects1(s);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures only show a toast; the marquee keeps its previous
                // text.
                ToastUtil.show(getContext(), VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });
        // The policy is a 5000 ms timeout and 2 retries, each doubling the timeout. That allows
        // up to 3 attempts of 5, 10 and 20 s, so about 35 s in all before the error toast.
        stringRequest1.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged with the fragment, so onDestroyView can cancel it.
        stringRequest1.setTag(this);
        queue.add(stringRequest1);

    }

    /**
     * With code 1 the memos are numbered and joined, e.g. memos "A" and "B" give "1、A 2、B " with a
     * trailing space. Code 0 clears the line, and any other code leaves it unchanged.
     */
    private void parseObjects1(String s) {
        Gson gson = new Gson();
        HydHistoryEntity hydHistoryEntity = gson.fromJson(s, HydHistoryEntity.class);
        // The view is looked up through the activity. The request is cancelled in onDestroyView, so
        // the fragment is still attached when this runs.
        TextView tvPaomadengdanwei = (TextView) getActivity().findViewById(R.id.paomadeng);
        if (hydHistoryEntity.getCode() == 1) {
            List<HydHistoryEntity.HydBean> resultofferlist = hydHistoryEntity.getHuayandan();
            String memoText = "";
            for (int i = 0; i < resultofferlist.size(); i++) {
                memoText += String.valueOf(i + 1) + "、" + resultofferlist.get(i).getMemo() + " ";
            }
            tvPaomadengdanwei.setText(memoText);
        } else if (hydHistoryEntity.getCode() == 0) {
            tvPaomadengdanwei.setText("");
        }
    }

    /**
     * Each tap on the add tile asks for storage permission through RxPermissions. requestEach
     * emits one result per requested permission, here one, and a grant opens the picker.
     */
    private GridImageAdapter.onAddPicClickListener onAddPicClickListener = new GridImageAdapter.onAddPicClickListener() {
        @Override
        public void onAddPicClick() {

            RxPermissions rxPermissions = new RxPermissions(getActivity());
            rxPermissions
                    .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) {
                            if (permission.granted) {
                                showAlbum();//点击添加图片跳转图片选择器
                            } else {
                                Toast.makeText(getContext(), "拒绝", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        }
    };

    /**
     * Sets up a three-column grid over the shared selectList, with the adapter capped at 9 items.
     * Because selectList is reused, rebuilding on each resume keeps earlier picks.
     */
    private void initPictureSelector() {
        FullyGridLayoutManager manager = new FullyGridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(manager);
        adapter = new GridImageAdapter(getContext(), onAddPicClickListener);
        adapter.setList(selectList);
        adapter.setSelectMax(9);//最多上传9张图片
        recycler.setAdapter(adapter);

        adapter.setOnItemClickListener(new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Guards the preview against an empty list; position indexes selectList directly.
                if (selectList.size() > 0) {
                    LocalMedia media = selectList.get(position);
                    // The returned kind picks the preview, as the case labels show: 1 image, 2
                    // video, 3 audio. Any other value does nothing.
                    int pictureType = PictureMimeType.pictureToVideo(media.getPictureType());
                    switch (pictureType) {
                        case 1:
                            // 预览图片
                            PictureSelector.create(HomeFragment.this).externalPicturePreview(position, selectList);
                            break;
                        case 2:
                            // 预览视频
                            PictureSelector.create(HomeFragment.this).externalPictureVideo(media.getPath());
                            break;
                        case 3:
                            // 预览音频
                            PictureSelector.create(HomeFragment.this).externalPictureAudio(media.getPath());
                            break;
                    }
                }
            }
        });
    }


    /**
     * open pictures and camera
     */
    private void showAlbum() {
        // 进入相册
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofAll())// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .maxSelectNum(9)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .selectionMode(PictureConfig.MULTIPLE)// 多选 or 单选PictureConfig.MULTIPLE or PictureConfig.SINGLE
                .previewImage(true)// 是否可预览图片
                .isCamera(true)// 是否显示拍照按钮
                .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code first: only RESULT_OK carries picker results, and every
        // other code is checked for the return from location settings.
        switch (resultCode) {
            case Activity.RESULT_OK://-1
                switch (requestCode) {
                    case PictureConfig.CHOOSE_REQUEST:
                        // 图片选择
                        List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);
                        // Appended to what was already chosen, so picking again adds to the list;
                        // entries are not checked for duplicates.
                        selectList.addAll(images);
                        adapter.setList(selectList);
                        adapter.notifyDataSetChanged();
                        break;
                }
                break;
            default:
                // 从定位设置页返回
                if (requestCode == REQUEST_CODE_OPEN_GPS && checkGPSIsOpen()) {
                    // Same sequence as onPermissionGranted: start listening, wait 1000 ms, then
                    // upload or send. If GPS is still off on return, nothing happens.
                    getLocation();   //获取坐标
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With media selected the upload goes first, and its reply supplies
                            // the filename for sendmail; otherwise sendmail gets an empty
                            // filename.
                            if (!selectList.isEmpty()) {
                                uploadImg(selectList);
                            } else {
                                sendmail("");
                            }

                        }
                    }, 1000); //1秒后执行Runnable中的run方法
                    // The dialog is shown right after the post, so it is up during the delay;
                    // sendmail's callbacks dismiss it.
                    proDialog = ProgressDialog.show(getContext(), "", "数据加载中");
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The unbind happens here because the view is destroyed while the fragment itself may live
        // on. Volley callbacks that arrive later must not touch bound views through this fragment,
        // so the marquee request is cancelled.
        HttpUtil.getRequestQueue(getContext()).cancelAll(this);
        unbinder.unbind();
    }

    /**
     * Maps each shortcut id to a screen. Some cases set F flags after startActivity; the launch
     * completes only after this handler returns, so the new screen still sees the values.
     */
    private class MyOnClickLister implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.tv_createentrust:
                    intent = new Intent(getContext(), CustomListActivity.class);
                    startActivity(intent);
                    break;
                // CustomJcListActivity is opened from three links, which F.clickpage tells apart:
                // 2 here, 3 for cancel, 1 for tv_cxjcl. tv_cxjcl sets only clickpage, leaving
                // category and isQueryForm as an earlier click set them.
                case R.id.tv_sendentrust:
                    intent = new Intent(getContext(), CustomJcListActivity.class);
                    startActivity(intent);
                    F.category = 1;
                    F.isQueryForm = 0;
                    F.clickpage = 2;
                    break;
                case R.id.tv_queryentrust:
                    intent = new Intent(getContext(), SelectEntrustActivity.class);
                    startActivity(intent);
                    F.category = 2;
                    F.isQueryForm = 0;
                    break;
                case R.id.tv_cancelentrust:
                    intent = new Intent(getContext(), CustomJcListActivity.class);
                    startActivity(intent);
                    F.category = 3;
                    F.clickpage = 3;
                    F.isQueryForm = 0;
                    F.isqueryinfo = 0;
                    break;
                case R.id.tv_chfhl:
                    intent = new Intent(getContext(), QueryFhListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_cxjcl:
                    intent = new Intent(getContext(), CustomJcListActivity.class);
                    startActivity(intent);
                    F.clickpage = 1;
                    break;
                case R.id.tv_dzd:
                    intent = new Intent(getContext(), DuizhangdanActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_hyd:
                    intent = new Intent(getContext(), HuayandanActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_wlmx:
                    intent = new Intent(getContext(), WanglaimingxiActivity.class);
                    startActivity(intent);
                    break;
                // Feedback that is empty after trimming only shows a warning, and no location
                // check starts.
                case R.id.bt_fasong:
                    if (TextUtils.isEmpty(etYijian.getText().toString().trim())) {
                        ToastUtil.show(getContext(), getString(R.string.bd_warning21));
                        return;
                    }
                    checkLocationPermissinos(); //获取定位信息

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Example: on the first tap the permission is missing and the saved flag is false, so the
     * system request is made and the flag is saved. After a plain denial the rationale is true, so
     * the request is made again. After the user has chosen not to be asked again, the flag is true
     * and there is no rationale, so the settings dialog is shown.
     */
    private void checkLocationPermissinos() {
        String[] permissinos = {
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        List<String> pendingPermissions = new ArrayList<>();

        for (int i = 0; i < permissinos.length; i++) {
            String permission = permissinos[i];
            int status = ContextCompat.checkSelfPermission(getContext(), permission);

            if (status == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else if (getContext().getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean(permission, false)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                //不能申请系统请求框
                // Asked before and no rationale: the user chose not to be asked again. Before the
                // first request there is no rationale either, so that one goes to the system.
                new AlertDialog.Builder(getContext())
                        .setTitle("提示")
                        .setMessage("提交反馈意见需要您打开位置信息权限。")
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastUtil.show(getContext(), "请打开位置信息权限");
                            }
                        })
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //打开系统设置，手动设置
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                pendingPermissions.add(permission);
                // Recorded before the request is made so the next tap can tell a first request
                // from a permanent refusal.
                getContext().getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
            }
        }
        if (!pendingPermissions.isEmpty()) {
            String[] pendingPermissionsArr = pendingPermissions.toArray(new String[pendingPermissions.size()]);
            // Request code 11 marks this request when the result comes back.
            ActivityCompat.requestPermissions(getActivity(), pendingPermissionsArr, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * Only the GPS provider counts: network location being on is not enough. A missing
     * LocationManager counts as off.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

    }

    /**
     * Only the fine-location permission leads anywhere. On Android M and above with GPS off, a
     * dialog sends the user to location settings. Below M, or with GPS on, sending starts at once.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("提示")
                            .setMessage("提交反馈意见需要您打开定位功能。")
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ToastUtil.show(getContext(), "请先打开定位");
                                }
                            })
                            .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Started from the fragment, so this fragment's
                                    // onActivityResult gets request code 12 when the user comes
                                    // back.
                                    startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    getLocation();   //获取坐标
                    // The listener gets 1000 ms to store a fix. If none arrives, the coordinates
                    // keep their earlier values, or stay null.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!selectList.isEmpty()) {
                                uploadImg(selectList);
                            } else {
                                sendmail("");
                            }

                        }
                    }, 1000); //1秒后执行Runnable中的run方法
                    // Shown before the delayed runnable runs; sendmail's callbacks dismiss it.
                    proDialog = ProgressDialog.show(getContext(), "", "数据加载中");
                }
                break;

        }
    }

    //处理定位权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_LOCATION:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            onPermissionGranted(permissions[i]);
                        }
                    }
                }
                break;

        }
    }

    /**
     * Builds a JSON body from the trimmed feedback, device details from EquipmentUtil, the
     * uploaded filename and the last coordinates, then posts it. When called from uploadImg's
     * callbacks this runs on an OkHttp worker thread; Volley still delivers its listeners on the
     * main thread.
     */
    public void sendmail(String filename) {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", F.phone);
        params.put("token", F.token);
        params.put("yijian", etYijian.getText().toString().trim());
        params.put("PhoneAppType", "Android");
        params.put("PhoneDeviceBrand", EquipmentUtil.getDeviceBrand());
        params.put("PhoneSystemModel", EquipmentUtil.getSystemModel());
        params.put("PhoneSystemDevice", EquipmentUtil.getSystemDevice());
        params.put("PhoneSystemVersion", EquipmentUtil.getSystemVersion());
        // Empty when no media was selected or the upload failed or returned nothing usable.
        params.put("filename", filename);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        // The coordinates are read: getLocation's listener has done its work.
        locationManager.removeUpdates(locationListener);
        RequestQueue queue = HttpUtil.getRequestQueue(getContext());
        JSONObject jsonObject = new JSONObject(params);
        /*POST请求*/
        JsonRequest<JSONObject> jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                "https://api-test.example:38830/wtdapi/sendemailyewu", jsonObject
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Dismissed before parsing, so the dialog closes even if the reply leads to a
                // login dialog.
                proDialog.dismiss();
                parseObjectNew(jsonObject.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(getContext(), VolleyErrorHelper.getMessage(error, getApplicationContext()));
                proDialog.dismiss();
            }
        }) {
            // Sets the JSON Accept and Content-Type headers explicitly on the request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        // Same policy as the marquee request: 5 s growing to 10 and 20 s over two retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

    public void uploadImg(List<LocalMedia> medias) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mobile", F.phone)
                .addFormDataPart("token", F.token);


        for (LocalMedia m : medias) {
            File file3 = new File(m.getPath());
            RequestBody body = RequestBody.create(MediaType.parse("image/*"), file3);
            builder.addFormDataPart("file", file3.getName(), body);//上传文件名
        }
        MultipartBody requestBody = builder.build();
        //构建请求
        Request request = new Request.Builder()
                .url("https://api-test.example:38830/wtdapi/upload")
                .post(requestBody)
                .build();

        //发送请求获取响应
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure still sends the feedback, just without a filename.
                sendmail("");
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                //拿到服务器返回响应数据
                String responseData = response.body().string();
                // Runs on OkHttp's worker thread; sendmail is then called from there too.
                Gson gson = new Gson();
                ImageResultEntity imageResultEntity = null;
                try {
                    imageResultEntity = gson.fromJson(responseData, ImageResultEntity.class);          //将服务器端返回的数据解析实例化bean对象
                } catch (JsonSyntaxException e) {
                    // An error page: the entity stays null.
                }
                // An error page or an empty body counts as a failed upload, as in onFailure.
                sendmail(imageResultEntity == null ? "" : imageResultEntity.getFilename());
            }
        });

    }

    /**
     * The fragment has no such method, so it goes through getContext(); VolleyErrorHelper gets the
     * application context from here.
     */
    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }


    //***************************************解析信息***************************************************************
    private void parseObjectNew(String s) {

        Gson gson = new Gson();
        yijianEntity = gson.fromJson(s, YijianEntity.class);
        // Code 1 is success: the reply message is shown, and the text and selection are cleared so
        // the next feedback starts empty.
        if (yijianEntity.getCode() == 1) {                  //成功
            ToastUtil.show(getContext(), yijianEntity.getMsg());
            // Clearing the field triggers afterTextChanged, so the counter drops back to "0/45".
            etYijian.setText("");
            selectList.clear();
            adapter.setList(selectList);
            adapter.notifyDataSetChanged();
        } else if (yijianEntity.getCode() == 9) {               //异地登录时，弹出提示重新登录
            if (yijianEntity.getMsg().indexOf("密码已到期") == -1) {
                showdialog(getActivity()).show();
            } else {
                showdialog1(getActivity()).show();
            }

        } else {

            ToastUtil.show(getContext(), yijianEntity.getMsg());                                              //服务器没有提交成功

        }

    }


    //当设备在其他地方登录时，提醒
    public AlertDialog showdialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("异地登录提醒");
        builder.setMessage("账号在其他设备登录，请重新登录！");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, loginPageActivity.class);
                startActivity(intent);
            }
        });
        return builder.create();
    }

    /**
     * Same as showdialog except that its message comes from yijianEntity, which parseObjectNew has
     * already set when it calls this.
     */
    public AlertDialog showdialog1(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("密码过期提醒");
        builder.setMessage(yijianEntity.getMsg());
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, loginPageActivity.class);
                startActivity(intent);
            }
        });
        return builder.create();
    }

    //**************************************************判断当前日期所属星期*********************************
    public static String StringDataweek() {
        // setTimeZone makes the Calendar recompute its fields for GMT+8 whatever the device's
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, e.g. 4 maps to "三" and gives
        // "星期三".
        String week = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
        if ("1".equals(week)) {
            week = "天";
        } else if ("2".equals(week)) {
            week = "一";
        } else if ("3".equals(week)) {
            week = "二";
        } else if ("4".equals(week)) {
            week = "三";
        } else if ("5".equals(week)) {
            week = "四";
        } else if ("6".equals(week)) {
            week = "五";
        } else if ("7".equals(week)) {
            week = "六";
        }
        return "星期" + week;
    }

    /**
     * Required by the superclass; all setup happens in onCreateView and onResume.
     */
    @Override
    public void initData() {

    }

    //*****************************************************定位功能****************************************************************
    public void getLocation() {   //获取地理位置经纬度
        // A new listener replaces the field on each call, and sendmail removes whichever one is
        // current.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // The listener only stores the newest fix in the fields that sendmail reads. sendmail
        // removes it once it has read them.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                latitude = location.getLatitude();// 获取纬度
                longitude = location.getLongitude();// 获取经度
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Without fine or coarse location nothing is registered, but the manager and listener
        // fields are already assigned, so sendmail's removeUpdates still has objects to use.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        //从gps获取经纬度
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        //从网络获取经纬度
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                locationListener);
    }
}
