/*
 * Draws a list of items directly into a ViewGroup rather than a scrolling list. drawItems clears
 * the container, asks the subclass's getView for each item, adds the non-null views and gives each
 * one a click listener. A click passes the whole list and the item's index to the listener set
 * with setOnItemClickListener. The list is kept by reference, so call drawItems again after it
 * changes.
 */
package com.priradex.SwiftLeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class BaseAdapterNonScrollable<T> implements NonScrollable, OnItemClick {

    private ViewGroup containerViewGroup;

    private List<T> itemObjectList;

    private OnItemClick itemClickListener;

    public Context context;

    public BaseAdapterNonScrollable(@NonNull Context context, @NonNull List<T> itemObjectList, ViewGroup containerViewGroup) {
        this.context = context;
        this.itemObjectList = itemObjectList;
        this.containerViewGroup = containerViewGroup;
    }

    @Override
    public void drawItems() {
        // Without a container there is nothing to draw into, so the call does nothing.
        if(containerViewGroup == null)
            return;

        if(containerViewGroup.getChildCount() > 0)
            containerViewGroup.removeAllViews();

        for(int position = 0; position < itemObjectList.size(); position++) {
            View convertView = getView(containerViewGroup, itemObjectList.get(position));
            if(convertView != null) {
                containerViewGroup.addView(convertView);
                // The index is the item's position in the list, counting items whose getView
                // returned null, so it stays valid for itemObjectList.
                final int fPos = position;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( itemClickListener != null )
                            itemClickListener.onItemClick(itemObjectList, fPos);
                    }
                });
            }
        }
    }

    /**
     * Does nothing; clicks reach only the listener passed to setOnItemClickListener.
     */
    @Override
    public void onItemClick(List<?> objectList, int position) {

    }

    /**
     * The listener is read when a click happens, so it may be set before or after drawItems.
     */
    public void setOnItemClickListener(OnItemClick listener) {
        this.itemClickListener = listener;
    }

    public abstract View getView(View parentView, T obj);
}
