package com.example.achc.achcywapptest.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.achc.achcywapptest.R;

import butterknife.BindView;
import butterknife.ButterKnife;

/** The screen after login: its tabs, chosen by the int extra "id", and the session watchdog. */
public class HomeActivity extends BaseActivity {
    @BindView(R.id.rg_tab)
    RadioGroup rgTab;
    @BindView(R.id.ll_mine)
    LinearLayout llMine;
    @BindView(R.id.tv_changepwd)
    TextView tvChangepwd;
    @BindView(R.id.tv_mydelivery)
    TextView tvDelivery;
    @BindView(R.id.tv_mycar)
    TextView tvCarlist;
    @BindView(R.id.tv_mypeople)
    TextView tvPeoplelist;
    @BindView(R.id.tv_mycustname)
    TextView tvCustnamelist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        initial();
        startService(new Intent(this, HeartbeatService.class));
    }

    @Override
    protected void initial() {
        super.initial();
        rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        open(tvChangepwd, ChangePassWordActivity.class);
        open(tvDelivery, DeliveryActivity.class);
        open(tvCarlist, CarListActivity.class);
        open(tvPeoplelist, PeopleListActivity.class);
        open(tvCustnamelist, CustnameListActivity.class);
        ((RadioButton) rgTab.getChildAt(getIntent().getIntExtra("id", 0))).setChecked(true);
    }

    private void showTab(int index) {
        llMine.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
    }

    private void open(View entry, final Class<?> screen) {
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, screen));
            }
        });
    }
}
