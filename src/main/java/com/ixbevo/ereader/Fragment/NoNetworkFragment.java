/*
 * Only inflates the no-network layout into its container; it holds no logic or state beyond the
 * inflated view.
 */
package com.ixbevo.ereader.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbevo.ereader.R;

public class NoNetworkFragment extends Fragment {

    private View view;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires a non-null container, since the context is taken from it.
        mContext = container.getContext();
        view = inflater.inflate(R.layout.fragment_nonetwork, container, false);

        return view;
    }
}
