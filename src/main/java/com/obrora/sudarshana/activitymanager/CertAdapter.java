/*
 * Binds CertList rows to the row layout given as resource. Each row shows the certificate name and
 * valid-upto text, plus a check box that writes the row's active flag. Views are recycled, so each
 * check box listener is re-attached for the row now shown.
 */
package com.obrora.sudarshana.activitymanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class CertAdapter extends ArrayAdapter<CertList> {

    int resource;

    public CertAdapter(Context context, int resource, List<CertList> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A row is inflated only when there is no view to recycle. attachToRoot is false because
        // the list adds the row itself.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final CertList row = getItem(position);
        ((TextView) v.findViewById(R.id.txtCertName)).setText(row.getCertName());
        ((TextView) v.findViewById(R.id.txtVUpto)).setText(row.getVUpto());
        CheckBox chkCert = (CheckBox) v.findViewById(R.id.chkCert);
        // The row's active flag follows its check box: the share button collects the active rows
        chkCert.setOnCheckedChangeListener(null);
        // The listener is cleared first because a recycled view still carries its previous row's
        // listener. Otherwise setChecked would fire it and change that other row's flag.
        chkCert.setChecked(row.isActive());
        chkCert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                row.setActive(isChecked);
            }
        });
        return v;
    }
}
