/*
 * Renders fmFilterItem names in list rows, reusing views through a ViewHolder kept in each row's
 * tag. Row 0 is highlighted blue only while the static fmFilterItem.beTitle flag is true, and any
 * error while filling a row leaves it blank and white.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class fmFilterAdapter extends ArrayAdapter<fmFilterItem> {
    private final int resourceId;
    public fmFilterAdapter(Context context, int textViewResourceId, List<fmFilterItem> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    /**
     * Caches the row's TextView in the view tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView tv_itemName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            holder = new ViewHolder();

            holder.tv_itemName = convertView.findViewById(R.id.fm_filter_item_id);

            convertView.setTag(holder);
        }

        fmFilterItem fmItem = getItem(position);

        // Any exception while filling the row, such as a null item, falls back to empty text on
        // white.
        try {
            holder.tv_itemName.setText(fmItem.getStrName());
            // The background is set for every row, not only row 0, because a recycled row may
            // still carry the blue color from an earlier bind.
            int selcolor = fmFilterItem.beTitle && position == 0 ? R.color.hi_flag_blue : R.color.white;
            holder.tv_itemName.setBackgroundColor(getContext().getResources().getColor(selcolor, null));
        } catch (Exception exception)
        {
            holder.tv_itemName.setText("");
            holder.tv_itemName.setBackgroundColor(getContext().getResources().getColor(R.color.white, null));
        }

        return convertView;
    }
}
