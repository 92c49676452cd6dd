package com.example.achc.achcywapptest.fragment;

import android.support.v4.app.Fragment;

/** The tabs' common base: each tab loads its data in initData(). */
public abstract class BaseFragment extends Fragment {
    /**
     * Abstract, so every tab must supply it. This class never calls it.
     */
    public abstract void initData();
}
