/*
 * Shows a list of categories as full-width rows 48dp tall, one row per Categories item. Each row
 * shows the category name, or the name and count formatted through the deal_title string resource
 * when the count is not zero. onCreateViewHolder inflates the given layout and resizes it, and
 * onBindViewHolder fills in the text. Each bound row stores its position as the view tag and uses
 * the adapter itself as its click listener. A click reads that tag back and passes it to the
 * OnItemClickListener, which can be set at any time because it is read only when a click happens.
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
import com.evrovia.riiser.R;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Used only to convert the fixed 48dp row height to pixels.
     */
    private final Context context;
    private final int layoutResId;
    /**
     * May be null, in which case getItemCount reports zero rows and no bind call is made.
     */
    private List<Categories> categories;
    private OnItemClickListener listener;


    public CategoryAdapter(Context context, int layoutResId, List<Categories> categories) {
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
            // The cast holds because this adapter has one view type and only creates
            // CategoryViewHolder instances.
            bindCategory((CategoryViewHolder) holder, position);
        }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so that layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        applyItemLayout(view);
        return new CategoryViewHolder(view);
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        // A zero count shows the bare name. For example, name "Fuel" with count 3 passes both
        // values to the deal_title resource for formatting.
        if(categories.get(position).getCount() != 0) {
            holder.nameText.setText(holder.itemView.getContext().getString(R.string.deal_title, categories.get(position).getCategoryName(), categories.get(position).getCount()));
        }else{
            holder.nameText.setText(categories.get(position).getCategoryName());
        }
        // The position is stored at bind time and rewritten whenever the view is rebound, so the
        // tag always follows the row's current data.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // The tag holds a boxed Integer, and the cast unboxes it. A click with no listener set
            // is ignored.
            listener.onItemClick(view, (int) view.getTag());
        }
    }

    /**
     * Replaces the inflated layout params with a match-parent width and a 48dp height; the cast
     * truncates the pixel value from dpToPx.
     */
    private void applyItemLayout(final View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) CommonUtils.dpToPx(48.0F, context));

        if (view != null)
            view.setLayoutParams(lp);

    }
}
