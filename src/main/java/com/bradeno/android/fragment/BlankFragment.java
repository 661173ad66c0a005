/*
 * Closes overlays when the user taps anywhere on this fragment's view. onCreate keeps the host
 * activity as a TalkPage, and the click listener set in onCreateView calls popOverlays on it.
 */
package com.bradeno.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradeno.android.R;
import com.bradeno.android.page.TalkPage;

public class BlankFragment extends Fragment {

    private TalkPage talkPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException when the host is any other activity.
        this.talkPage = (TalkPage) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blank, container, false);
        assert view != null;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                talkPage.popOverlays();
            }
        });
        return view;
    }
}
