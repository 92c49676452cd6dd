/*
 * Checking a tab button passes its child index to showTab. showTab shows the fragment at that
 * index in fl_content, adding it on first use, and hides the other added fragment. Index 2 has no
 * fragment and shows the ll_mine entries instead, each of which opens its own screen. Permission
 * results are forwarded to the same HomeFragment instance that tabs holds.
 */
package com.example.achc.achcywapptest.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.fragment.HomeFragment;
import com.example.achc.achcywapptest.fragment.NotifyFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

/** The screen after login: its tabs, chosen by the int extra "id", and the session watchdog. */
public class HomeActivity extends BaseActivity {
    private final HomeFragment homeFragment = new HomeFragment();
    /** The first two tabs; the third is ll_mine. */
    private final Fragment[] tabs = {homeFragment, new NotifyFragment()};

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
        // startService on an already running service delivers one more start command rather than
        // creating a second instance.
        startService(new Intent(this, HeartbeatService.class));
    }

    @Override
    protected void initial() {
        super.initial();
        // The listener is set before the button from the "id" extra (default 0) is checked at the
        // end of initial(), so that check goes through showTab.
        rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The index is the button's position among rgTab's direct children; a nested
                // button would give -1.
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
        // For example, index 2 shows ll_mine and, since no tab has that index, the loop hides both
        // fragments; index 0 or 1 hides ll_mine again.
        llMine.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (i != index) {
                if (tabs[i].isAdded()) {
                    t.hide(tabs[i]);
                }
            } else if (tabs[i].isAdded()) {
                t.show(tabs[i]);
            } else {
                t.add(R.id.fl_content, tabs[i]);
            }
        }
        // commitNow applies the transaction at once instead of queuing it.
        t.commitNow();
    }

    /** HomeFragment asks for the location permission on this activity and handles the answer itself. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        homeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
