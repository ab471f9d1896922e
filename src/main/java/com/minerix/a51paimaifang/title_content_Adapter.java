/*
 * Fills each list row from a title_content_item, inflating the caller's row layout once and
 * keeping its two TextViews in a ViewHolder stored as the view's tag, so a recycled row skips
 * findViewById.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Document list of OnlineQAActivity: each row shows the 1-based position and the title.
 */
public class title_content_Adapter extends ArrayAdapter<title_content_item> {
    /**
     * The row layout given by the caller; it must contain tc_sort_num and tc_title, or the holder
     * fields stay null.
     */
    private final int resourceId;

    public title_content_Adapter(Context context, int resource, List<title_content_item> objects) {
        super(context, resource, objects);
        this.resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView != null) {
            // A recycled row always carries the holder set below, since every row comes from the
            // same layout.
            vh = (ViewHolder) convertView.getTag();
        } else {
            // Passing parent with attachToRoot false keeps the layout's own size params while
            // ListView attaches the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            vh = new ViewHolder();

            vh.tv_sort_num = convertView.findViewById(R.id.tc_sort_num);
            vh.tv_title = convertView.findViewById(R.id.tc_title);
            convertView.setTag(vh);
        }

        title_content_item item = getItem(position);
        // Position 0 shows as 1, the same number OnlineQAActivity sends as "sn".
        vh.tv_sort_num.setText((position + 1) + "");
        vh.tv_title.setText(item.getTitle());

        return convertView;
    }

    static class ViewHolder {
        TextView tv_sort_num;
        TextView tv_title;
    }
}
