/*
 * Shows one text message, passed in the "message" argument, on a portrait-locked screen built from
 * the loginmessage layout.
 */
package com.obrora.sudarshana.activitymanager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class DisplayMessage  extends Fragment {
    String message;
    TextView txterr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.loginmessage, container,
                false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle bundle = this.getArguments();
        assert bundle != null;
        // The argument bundle must be set before the view is created; getString yields null when
        // the "message" key is absent.
        message=bundle.getString("message");
        txterr=rootView.findViewById(R.id.txtErr);
        txterr.setText(message);

        return rootView;
    }
}
