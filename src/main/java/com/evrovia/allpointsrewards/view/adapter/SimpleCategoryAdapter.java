/*
 * Shows a list of categories as full-width rows 48dp tall that show only the category name, with
 * no count. onCreateViewHolder inflates the given layout and forces the row height, and
 * onBindViewHolder casts to CategoryViewHolder and sets the name. Each row stores its adapter
 * position as the view tag and routes clicks to this adapter. onClick reads the tag back and
 * passes the position to the OnItemClickListener, if one has been set.
 */
package com.evrovia.allpointsrewards.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evrovia.allpointsrewards.core.utility.CommonUtils;
import com.evrovia.allpointsrewards.model.Categories;
import com.evrovia.allpointsrewards.view.adapter.holder.CategoryViewHolder;
import com.evrovia.allpointsrewards.view.listener.OnItemClickListener;

import java.util.List;

public class SimpleCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Used only to turn the 48dp row height into pixels.
     */
    private final Context context;
    private final int layoutResId;
    /**
     * May be null, in which case getItemCount returns zero and no rows are bound.
     */
    private final List<Categories> categories;
    private OnItemClickListener listener;


    public SimpleCategoryAdapter(Context context, int layoutResId, List<Categories> categories) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.categories = categories;
    }

    @Override
        public int getItemCount() {
            return categories != null ? categories.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast is valid because createCategoryViewHolder is the only source of holders
            // here.
            bindCategory((CategoryViewHolder) holder, position);
        }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated against the parent without attaching it, leaving attachment to
        // RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        applyItemLayout(view);
        return new CategoryViewHolder(view);
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        holder.nameText.setText(categories.get(position).getCategoryName());
        // The tag is the bind-time position, which onClick later reads back as an int.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // If no listener is registered, the click is dropped.
            listener.onItemClick(view, (int) view.getTag());
        }
    }

    /**
     * Overrides the row's params with a match-parent width and a 48dp height; the conversion
     * result is truncated by the int cast.
     */
    private void applyItemLayout(final View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) CommonUtils.dpToPx(48.0F, context));

        if (view != null)
            view.setLayoutParams(lp);

    }
}
