package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseFragment;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Plain waiting screen that AppStartActivity shows while a logout or a login cancel is processed.
 */
public class LoadingFragment extends BaseFragment {

    public static LoadingFragment newInstance() {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString("name", "loading");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loading_layout, parent, false);
    }
}
