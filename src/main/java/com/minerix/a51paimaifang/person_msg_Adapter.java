/*
 * Shows message rows numbered from 1 by list position, with an icon and colors that mark unread
 * messages. Read items use icon_littlehouse and c888 for both texts. Unread items use icon_house
 * and a red number, and their text is red when fzID equals "-100" and c4a otherwise.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class person_msg_Adapter  extends ArrayAdapter<person_msg_item> {
    private final int resourceId;

    public person_msg_Adapter(Context context, int resource, List<person_msg_item> objects){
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

            vh.iv_img =  convertView.findViewById(R.id.msg_sort_img);
            vh.tv_sort_num =  convertView.findViewById(R.id.msg_sort_num);
            vh.tv_msg_txt =  convertView.findViewById(R.id.msg_item_txt);
            convertView.setTag(vh);
        }

        person_msg_item item = getItem(position);
        // The number is the position plus one, so it follows the current list order rather than
        // the message id; position 0 shows 1.
        vh.tv_sort_num.setText((position + 1) + "");
        vh.tv_msg_txt.setText(item.getMsg());

        // The defaults are reassigned on every bind, so a recycled row that showed an unread item
        // returns to the read look.
        int imgid = R.mipmap.icon_littlehouse;
        int sortNumColor = R.color.c888;
        int msgTxtColor = R.color.c888;
        if (!item.isReaded()) {
            imgid = R.mipmap.icon_house;
            sortNumColor = R.color.red;
            msgTxtColor = item.fzID.equals("-100") ? R.color.red : R.color.c4a;
        }

        vh.iv_img.setImageResource(imgid);
        vh.tv_sort_num.setTextColor(getContext().getResources().getColor(sortNumColor));
        vh.tv_msg_txt.setTextColor(getContext().getResources().getColor(msgTxtColor));

        return convertView;
    }

    static class ViewHolder {
        ImageView iv_img;
        TextView tv_sort_num;
        TextView tv_msg_txt;
    }
}
