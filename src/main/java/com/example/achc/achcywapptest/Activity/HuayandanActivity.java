/*
 * ininData posts the stored mobile and token. parseObject reads the reply with Gson and, when its
 * code is 1, replaces list and refreshes the adapter. Any other code shows the reply's msg as a
 * toast, and a network failure shows VolleyErrorHelper's message. Each row shows its entry's memo.
 */
package com.example.achc.achcywapptest.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
import com.example.achc.achcywapptest.entity.HydHistoryEntity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 化验单列表：最新的化验单，点击一行打开 WebviewActivity 查看它的文件
 */
public class HuayandanActivity extends BaseActivity {

    @BindView(R.id.lv_huayandan)
    ListView lvHuayandan;

    /**
     * The list starts empty so the adapter can count it before the reply arrives; parseObject
     * later replaces the reference rather than filling it.
     */
    private List<HydHistoryEntity.HydBean> list = new ArrayList<>();
    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huayandan);
        ButterKnife.bind(this);
        initial();

        // The adapter is set before ininData runs, since parseObject calls notifyDataSetChanged on
        // it.
        adapter = new MyAdapter();
        lvHuayandan.setAdapter(adapter);
        lvHuayandan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HuayandanActivity.this, WebviewActivity.class);
                // position indexes list directly, which matches the rows because getItem and
                // getView read the same list.
                intent.putExtra("filelist", list.get(position).getFilelist());
                startActivity(intent);
            }
        });
        ininData();
    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_hyd));
        setToolbarNavIcon(R.mipmap.back100);
    }

    private void ininData() {
        Map<String, Object> params = new HashMap<>();
        // These two entries go to HttpUtil.getRequestUrl with the endpoint, and that call returns
        // the URL the POST is sent to.
        params.put("mobile", F.phone);
        params.put("token", F.token);

        RequestQueue queue = HttpUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST,
                HttpUtil.getRequestUrl("https://api-test.example:38830/wtdapi/querylatesthyd", params),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Volley delivers responses on the main thread, so the adapter can be
                        // changed here directly.
                        parseObject(s);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(HuayandanActivity.this, VolleyErrorHelper.getMessage(error, getApplicationContext()));
            }
        });
        // A 5000 ms timeout with 2 retries and the default multiplier of 1 gives up to three
        // tries, lasting 5, 10 and 20 seconds, before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private void parseObject(String s) {
        HydHistoryEntity hydHistoryEntity = new Gson().fromJson(s, HydHistoryEntity.class);
        if (hydHistoryEntity.getCode() == 1) {
            // MyAdapter reads the outer list field on each call, so assigning the new list is
            // enough for notifyDataSetChanged to show it.
            list = hydHistoryEntity.getHuayandan();
            adapter.notifyDataSetChanged();
        } else {
            ToastUtil.show(HuayandanActivity.this, hydHistoryEntity.getMsg());
        }
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused, and the root of item_huayandan must be a TextView
            // for this cast to work.
            TextView tv = (TextView) (convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_huayandan, parent, false));
            tv.setText(list.get(position).getMemo());
            return tv;
        }
    }
}
