/*
 * Lists a user's existing area entries as "province、city、county" rows. The rows reuse their views
 * through a ViewHolder, and each row's cancel button reports its position to an eFocurInterface
 * callback.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class focurExistedAdapter extends ArrayAdapter<focur_existed_item> {
    private final int resourceId;

    /**
     * Stays null until setEfi is called; a cancel tap before that has no callback to reach.
     */
    private eFocurInterface efi = null;
    public interface eFocurInterface {
        /**
         * Receives the adapter position of the row whose cancel button was tapped.
         */
        void cancelFocur(int position);
    };
    public focurExistedAdapter(Context context, int textViewResourceId, List<focur_existed_item> objects) {
        super(context, textViewResourceId, objects);

        resourceId = textViewResourceId;
    }

    public void setEfi(eFocurInterface efi) {
        this.efi = efi;
    }

    static class ViewHolder {
        TextView tv_itemName;
        LinearLayout tv_cancel_btn;
    }

    @Override
    public View getView(final int position, View convertView,  ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            holder = new ViewHolder();

            holder.tv_itemName = convertView.findViewById(R.id.pcc_existed_info);
            holder.tv_cancel_btn = convertView.findViewById(R.id.pcc_cancel_btn);

            convertView.setTag(holder);
        }

        // If reading the item or its fields throws, the row's text is not updated and keeps
        // whatever it showed before.
        try {
            focur_existed_item fcItem = getItem(position);

            holder.tv_itemName.setText(fcItem.getsProvince() + "、" + fcItem.getsCity() + "、" + fcItem.getsCounty());
        } catch (Exception exception)
        {
        }

        // A new listener is attached on every bind, so a recycled row reports the position it
        // currently shows rather than the one it was first made for.
        holder.tv_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                efi.cancelFocur(position);
            }
        });

        return convertView;
    }
}
