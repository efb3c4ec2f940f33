/*
 * Wires two rows of its layout to one click handler, which opens the settings or the ride list as
 * a new activity; no state is kept between clicks.
 */
package com.cn.pelrero.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cn.pelrero.R;
import com.cn.pelrero.map.ActivitiesAcvitity;

/** The "more" tab: entries to the settings and to the ride list. */
public class FragmentMore extends Fragment implements View.OnClickListener {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootview = inflater.inflate(R.layout.fragment_more, container, false);
        rootview.findViewById(R.id.more_setting).setOnClickListener(this);
        rootview.findViewById(R.id.more_rides).setOnClickListener(this);
        return rootview;
    }

    @Override
    public void onClick(View view) {
        // Picks by view id, so any other view given this listener does nothing.
        switch (view.getId()) {
            case R.id.more_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.more_rides:
                startActivity(new Intent(getActivity(), ActivitiesAcvitity.class));
                break;
        }
    }
}
