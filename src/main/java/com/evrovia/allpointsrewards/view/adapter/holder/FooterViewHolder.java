/*
 * Wraps the footer row of the place list, looking up its footerView container once; it exposes
 * nothing to the adapter.
 */
package com.evrovia.allpointsrewards.view.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.evrovia.riiser.R;

public class FooterViewHolder extends RecyclerView.ViewHolder {

	private final LinearLayout footerView;

	public FooterViewHolder(View v) {
		super(v);


		footerView = (LinearLayout) v.findViewById(R.id.footerView);

	}
	
	
}
