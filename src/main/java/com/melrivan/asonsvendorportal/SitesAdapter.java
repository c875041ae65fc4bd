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
        RelativeLayout rowView = (RelativeLayout) convertView;
		ViewHolder SiteWOTxt;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = (RelativeLayout)inflater.inflate(R.layout.fragment_site_wo, null);
			SiteWOTxt = new ViewHolder();
			SiteWOTxt.workrequiredTxt = (TextView) rowView.findViewById(R.id.workRequiredTxt);
			SiteWOTxt.ClientTxt = (TextView) rowView.findViewById(R.id.clientTxt);
			SiteWOTxt.dueTxt = (TextView) rowView.findViewById(R.id.duedateTxt);
			SiteWOTxt.startDate = (TextView) rowView.findViewById(R.id.startdatesiteTxt);
			SiteWOTxt.endDate = (TextView) rowView.findViewById(R.id.enddatesiteTxt);
			SiteWOTxt.picsDate = (TextView) rowView.findViewById(R.id.picsdateTxt);
			SiteWOTxt.woIDTxt = (TextView) rowView.findViewById(R.id.workIDTxt);
			SiteWOTxt.lockTxt = (TextView) rowView.findViewById(R.id.lockboxTxt);
			SiteWOTxt.keyTxt = (TextView) rowView.findViewById(R.id.keyCodeTxt);		
			
			rowView.setTag(SiteWOTxt);
			
		} else {
			SiteWOTxt = (ViewHolder) rowView.getTag();
		}
            SiteWOTxt.workrequiredTxt.setText(getItem(pos).getWork());
			SiteWOTxt.ClientTxt.setText(getItem(pos).getClient());
			SiteWOTxt.dueTxt.setText(getItem(pos).getDue());		
			SiteWOTxt.startDate.setText(getItem(pos).getstartDate());
			SiteWOTxt.endDate.setText(" - " + getItem(pos).getendDate());
			SiteWOTxt.picsDate.setText(" - " + getItem(pos).getPicsDate());		
			SiteWOTxt.woIDTxt.setText(" - " + getItem(pos).getwoID());		
			SiteWOTxt.lockTxt.setText("LockBox:" + getItem(pos).getLock());		
			SiteWOTxt.keyTxt.setText(" - KeyCode:" + getItem(pos).getKey());			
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
