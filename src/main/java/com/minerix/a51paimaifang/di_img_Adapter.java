/*
 * Fills list rows with images, loading each houseProperty.imgsinfo url through Glide into the
 * row's ImageView. A fresh row is inflated on every call.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

public class di_img_Adapter extends ArrayAdapter<houseProperty.imgsinfo> {
    private final int resourceId;

    public di_img_Adapter(Context context, int textViewResourceId, List<houseProperty.imgsinfo> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView,  ViewGroup parent) {
        houseProperty.imgsinfo fi = getItem(position);
        convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);


        ImageView iv_img = convertView.findViewById(R.id.dtl_img_piece);
        fi.isBetable();
        // Glide loads the image in the background and sets it on iv_img when it arrives, tied to
        // the adapter's context.
        Glide.with(getContext()).load(fi.getUrl()).into(iv_img);

        return convertView;
    }
}
