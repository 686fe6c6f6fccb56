/*
 * Holds one task row's values as immutable strings, plus a search key built from them, for the
 * task list adapter.
 */
package com.obrora.sudarshana.activitymanager;

import android.util.Log;

public class ViewTaskItemContent {

    /**
     * All fields are set once in the constructor; the mode, edit flag, document number and page
     * name drive the adapter's icon, button and request logic.
     */
    public static class TaskItem {
        public final String mdate;
        public final String mparty;
        public final String magenda;
        public final String mmode;
        public final String mpurpose;
        public final String misodocno;
        public final String medit;
        public final String mview;
        public final String reqsearchstring;
        public final String PHPPage;

        public TaskItem(String mdate, String mparty, String magenda, String mmode, String mpurpose,
                        String IsoDocNo, String Edit, String View,String phpPage) {
            Log.d("ViewTaskItemContent ", "a");
            this.mdate = mdate;
            this.mparty = mparty;
            this.magenda = magenda;
            this.mpurpose = mpurpose;
            this.mmode = mmode;
            this.misodocno = IsoDocNo;
            this.medit = Edit;
            this.mview = View;
            this.PHPPage=phpPage;
            // Only the agenda has its spaces removed. Purpose "Visit", mode "PHONE", date "d1",
            // party "P" and agenda "plan a" give "VisitPHONEd1Pplana". A null agenda throws here.
            reqsearchstring = mpurpose + mmode + mdate + mparty + (magenda.replace(" ", ""));
            Log.d("ViewTaskItemContent ", "b");
        }

        @Override
        public String toString() {
            return magenda;
        }
    }
}
