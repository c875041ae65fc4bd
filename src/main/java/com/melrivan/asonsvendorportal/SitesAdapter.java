/*
 * Binds a list of StackSite work orders to list rows, filling nine text fields of a fixed row
 * layout from each item's getters. A row is inflated only when the list offers no view to reuse;
 * its TextViews are then cached in a ViewHolder kept as the row's tag, so recycled rows skip the
 * lookups.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class SitesAdapter extends ArrayAdapter<StackSite> {
    public SitesAdapter(Context context, int resource, List<StackSite> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // The cast relies on every recycled view having been created by this method, so the row
        // layout's root must stay a RelativeLayout.
        RelativeLayout rowView = (RelativeLayout) convertView;
		ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates fragment_site_wo; the resource id given to the constructor only
            // reaches the superclass and plays no part here.
            rowView = (RelativeLayout)inflater.inflate(R.layout.fragment_site_wo, null);
			holder = new ViewHolder();
			holder.workrequiredTxt = (TextView) rowView.findViewById(R.id.workRequiredTxt);
			holder.ClientTxt = (TextView) rowView.findViewById(R.id.clientTxt);
			holder.dueTxt = (TextView) rowView.findViewById(R.id.duedateTxt);
			holder.startDate = (TextView) rowView.findViewById(R.id.startdatesiteTxt);
			holder.endDate = (TextView) rowView.findViewById(R.id.enddatesiteTxt);
			holder.picsDate = (TextView) rowView.findViewById(R.id.picsdateTxt);
			holder.woIDTxt = (TextView) rowView.findViewById(R.id.workIDTxt);
			holder.lockTxt = (TextView) rowView.findViewById(R.id.lockboxTxt);
			holder.keyTxt = (TextView) rowView.findViewById(R.id.keyCodeTxt);		
			
			rowView.setTag(holder);
			
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
            // Every field is set on every call, because a recycled row still shows the previous
            // item's text.
            holder.workrequiredTxt.setText(getItem(pos).getWork());
			holder.ClientTxt.setText(getItem(pos).getClient());
			holder.dueTxt.setText(getItem(pos).getDue());		
			holder.startDate.setText(getItem(pos).getstartDate());
			// The " - " prefixes run the dates and ID into a single visual line, for example an
			// end value X shows as " - X".
			holder.endDate.setText(" - " + getItem(pos).getendDate());
			holder.picsDate.setText(" - " + getItem(pos).getPicsDate());		
			holder.woIDTxt.setText(" - " + getItem(pos).getwoID());		
			holder.lockTxt.setText("LockBox:" + getItem(pos).getLock());		
			holder.keyTxt.setText(" - KeyCode:" + getItem(pos).getKey());			
        return rowView;	
    }

	private static class ViewHolder {
		TextView workrequiredTxt;
		TextView ClientTxt;
		TextView dueTxt;		
		TextView startDate;
		TextView endDate;		
		TextView picsDate;
		TextView woIDTxt;
		TextView lockTxt;				
		TextView keyTxt;				
	}
	
}
