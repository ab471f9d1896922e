/*
 * Fills list rows with the names of houseProperty.filesinfo items, and grays out the placeholder
 * name "无". Each row is a fresh view inflated from the layout given to the constructor.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class di_file_Adapter extends ArrayAdapter<houseProperty.filesinfo> {
    private final int resourceId;
    private Context mContext;
    public di_file_Adapter(Context context, int textViewResourceId, List<houseProperty.filesinfo> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView,  ViewGroup parent) {
        houseProperty.filesinfo fi = getItem(position);
        // convertView is ignored and a new row is inflated on every call. Because of that, the
        // gray color set below never carries over to a row holding a real file name.
        convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);


        TextView tv_file = convertView.findViewById(R.id.dtl_file_piece);

        String fileName = fi.getName();
        tv_file.setText(fileName);

        // Only the exact name "无" is grayed; other names keep the layout's text color.
        if (fileName.equals("无")) {
            tv_file.setTextColor(mContext.getResources().getColor(R.color.c888, null));
        }


        return convertView;
    }
}
