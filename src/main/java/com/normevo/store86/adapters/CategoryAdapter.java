/*
 * Adapts the caller's category list for an ExpandableListView: each category is a group, and its
 * getChildren() list holds the child rows. Both kinds of row use the platform's one-line list
 * layouts and show the title with HTML rendered. Ids are plain positions and are marked unstable,
 * so the list view re-reads rows after each change.
 */
package com.normevo.store86.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import plobalapps.android.baselib.model.CategoryModel;

/**
 * Categories as groups, their sub categories as children.
 * Keeps the caller's list, so notifyDataSetChanged() shows its changes.
 */
public class CategoryAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    /**
     * This is the caller's own list object and is never copied, so the caller must call
     * notifyDataSetChanged() after changing it.
     */
    private final ArrayList<CategoryModel> categories;

    public CategoryAdapter(Context context, ArrayList<CategoryModel> categories) {
        this.inflater = LayoutInflater.from(context);
        this.categories = categories;
    }

    /**
     * This may return null; getChildrenCount treats null as zero children, so the list view never
     * asks getChild or getChildView for a child of such a group.
     */
    private ArrayList<CategoryModel> children(int groupPosition) {
        return categories.get(groupPosition).getChildren();
    }

    @Override
    public int getGroupCount() {
        // A null list is shown as empty instead of throwing.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<CategoryModel> children = children(groupPosition);
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The position doubles as the id, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Both platform layouts have a TextView with the id android.R.id.text1, which
            // bindTitle relies on.
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        // A recycled view keeps its old text until this call overwrites it.
        bindTitle(convertView, categories.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        bindTitle(convertView, children(groupPosition).get(childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // Titles may hold HTML.
    private void bindTitle(View row, CategoryModel category) {
        TextView text = (TextView) row.findViewById(android.R.id.text1);
        String title = category.getTitle();
        // A null title clears the row text, so a recycled row never keeps a stale title.
        text.setText(title == null ? "" : Html.fromHtml(title));
    }
}
