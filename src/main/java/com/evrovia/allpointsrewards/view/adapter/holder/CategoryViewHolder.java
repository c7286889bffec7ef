/*
 * Holds the name TextView of a category row, found once by id, so that both category adapters can
 * set the text directly.
 */
package com.evrovia.allpointsrewards.view.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evrovia.riiser.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameText;

    public CategoryViewHolder(View v) {
        super(v);

        nameText = (TextView) v.findViewById(R.id.productNameTV);

    }
}
