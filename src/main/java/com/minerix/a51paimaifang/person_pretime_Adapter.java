/*
 * Binds items to rows showing an image, a title, a time and a status text, reusing views through a
 * ViewHolder kept in the tag. The title is red when isBeTarget() is true and c4a otherwise. The
 * status color depends on its text.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class person_pretime_Adapter  extends ArrayAdapter<person_pretime_item> {
    private final int resourceId;

    public person_pretime_Adapter(Context context, int resource, List<person_pretime_item> objects){
        super(context, resource, objects);
        this.resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Resources are fetched once per call and used for all four color lookups below.
        Resources res = getContext().getResources();
        ViewHolder vh;
        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            vh = new ViewHolder();

            vh.iv_img = convertView.findViewById(R.id.pt_h_img);
            vh.tv_title = convertView.findViewById(R.id.pt_h_title);
            vh.tv_time = convertView.findViewById(R.id.pt_time);
            vh.tv_status = convertView.findViewById(R.id.pt_status);

            convertView.setTag(vh);
        }

        person_pretime_item item = getItem(position);
        Glide.with(getContext()).load(item.getImg()).into(vh.iv_img);
        vh.tv_title.setText(item.getTitle());
        // Both branches set the color, so a recycled row never keeps the previous item's red
        // title.
        if (item.isBeTarget())
            vh.tv_title.setTextColor(res.getColor(R.color.red));
        else
            vh.tv_title.setTextColor(res.getColor(R.color.c4a));
        vh.tv_time.setText(item.getTime());
        vh.tv_status.setText(item.getStatus());
        // A status containing the substring 处理中 anywhere is colored c888. Every other status,
        // including an empty one, is hi_flag_green.
        if (item.getStatus().indexOf("处理中") != -1) {
            vh.tv_status.setTextColor(res.getColor(R.color.c888));
        } else {
            vh.tv_status.setTextColor(res.getColor(R.color.hi_flag_green));
        }

        return convertView;
    }

    /**
     * Views are found once at inflation and kept as the row's tag, so rebinds skip the lookups.
     */
    static class ViewHolder {
        ImageView iv_img;
        TextView tv_title;
        TextView tv_time;
        TextView tv_status;
    }
}
