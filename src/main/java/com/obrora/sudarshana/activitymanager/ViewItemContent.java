/*
 * Holds one activity record as final public strings and builds the combined text that the list
 * filter searches.
 */
package com.obrora.sudarshana.activitymanager;

public class ViewItemContent {
    public static class ActivityItem {
        public final String mdate,mparty,magenda,mpurpose,mmode,mtime,misodocno,medit,mview,mevt,reqsearchstring,memail,mmail,mds,PHPPage;
        /**
         * Mode comes before purpose here, unlike in the field declaration.
         */
        public ActivityItem(String mdate, String mparty, String magenda, String mmode, String mpurpose, String mtime, String misodocno,
                            String medit, String mview, String mevt, String mmail, String mds, String memail, String mphppage) {
            this.mdate = mdate;
            this.mparty = mparty;
            this.magenda = magenda;
            this.mpurpose = mpurpose;
            this.mmode = mmode;
            this.mtime = mtime;
            this.misodocno = misodocno;
            this.medit = medit;
            this.mview = mview;
            this.mevt = mevt;
            this.mmail = mmail;
            this.mds = mds;
            this.memail = memail;
            this.PHPPage=mphppage;
            // The method call binds tighter than +, so only the agenda loses its spaces. For the
            // agenda "Site Visit" the text ends in "SiteVisit", while spaces in the other fields
            // stay.
            reqsearchstring=mtime+mpurpose+mmode+mdate+mparty+magenda.replace(" ","");
        }
        @Override
        public String toString() {
            return magenda;
        }
    }
}
