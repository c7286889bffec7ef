/*
 * Binds a mutable list of tag strings to rows, each made of an EditText and a delete button, and
 * writes every edit straight back into that list. The caller keeps the same list and reads it as
 * the current tags. addTag inserts at index 0, and delete removes the row at the holder's current
 * position. Each change is followed by the matching notify call, so the RecyclerView stays in step
 * with the list.
 */
package com.evrovia.allpointsrewards.view.rewardsTagScreen.adapter

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.evrovia.riiser.R

class TagAdapter(
    private val recyclerView: RecyclerView,
    val tags: ArrayList<String>
) : RecyclerView.Adapter<TagAdapter.TagViewHolder>() {

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val tag = tags[position]
        // Recycled holders still carry their old watcher. It is removed so that setText here does
        // not fire it.
        holder.watcher?.let { holder.tagField.removeTextChangedListener(it) }
        holder.tagField.setText(tag)
        val watcher = object: TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun afterTextChanged(s: Editable?) {
                // Reads adapterPosition at edit time rather than the bound position, so edits
                // still land in the right slot after rows are inserted or removed above.
                tags[holder.adapterPosition] = s.toString()
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        }
        holder.watcher = watcher
        holder.tagField.addTextChangedListener(watcher)

        holder.deleteButton.setOnClickListener {
            // The listener replaces itself with a no-op on the first click, so a repeated tap
            // cannot remove a second item. Rebinding installs it again.
            holder.deleteButton.setOnClickListener { }
            val index = holder.adapterPosition
            tags.removeAt(index)
            notifyItemRemoved(index)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.tag_id_field, parent, false)

        return TagViewHolder(v)
    }

    fun addTag(tag: String = "") {
        tags.add(0, tag)
        notifyItemInserted(0)
    }

    override fun getItemCount(): Int {
        return tags.size
    }

    class TagViewHolder(v: View): RecyclerView.ViewHolder(v) {

        val tagField: EditText
        val deleteButton: View
        var watcher: TextWatcher? = null

        init {
            tagField = v.findViewById(R.id.tagIdField)
            deleteButton = v.findViewById(R.id.delete)
        }
    }
}
