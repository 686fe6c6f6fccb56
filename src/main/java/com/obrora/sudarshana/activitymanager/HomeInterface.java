package com.obrora.sudarshana.activitymanager;

import android.content.Context;

public class HomeInterface {
    Context mContext;

    HomeInterface(Context c) {
        mContext = c;
    }
}
