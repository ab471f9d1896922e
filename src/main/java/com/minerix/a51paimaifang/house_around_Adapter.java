/*
 * Binds each house_around_item to a row whose single text view shows the item's name, reusing rows
 * through a ViewHolder kept in the view's tag. The row whose position equals the static
 * house_around_item.curSelIndex is drawn red and every other row c4a, so changing that index and
 * refreshing the list moves the highlight.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class house_around_Adapter extends ArrayAdapter<house_around_item> {
    private final int resourceId;

    public house_around_Adapter(Context context, int resource, List<house_around_item> objects){
        super(context, resource, objects);
        this.resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            vh = new ViewHolder();

            vh.tv_itemName =  convertView.findViewById(R.id.rest_item);

            convertView.setTag(vh);
        }

        house_around_item item = getItem(position);
        vh.tv_itemName.setText(item.getName());
        // Both colors are set on every bind, so a recycled row that was red goes back to c4a.
        vh.tv_itemName.setTextColor(getContext().getResources().getColor(position == house_around_item.curSelIndex ? R.color.red : R.color.c4a));

        return convertView;
    }

    static class ViewHolder {
        TextView tv_itemName;
    }
}
