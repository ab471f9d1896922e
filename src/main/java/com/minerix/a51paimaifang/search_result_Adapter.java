/*
 * Binds search_result_item entries into rows that show HTML-formatted text and a status icon. The
 * ViewHolder is stored as the row view's tag when the view is first inflated, so recycled views
 * skip inflating and the findViewById lookups.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class search_result_Adapter extends ArrayAdapter<search_result_item> {
    private final int resourceId;

    public search_result_Adapter(Context context, int textViewResourceId, List<search_result_item> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder holder;

        //判断view,没有走else
        if(convertView!=null){//第二次需要用的到缓存view
            // A recycled view already carries the holder that was set when it was first inflated.
            holder = (ViewHolder) convertView.getTag(); //获得存储的view
        }else{
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resourceId, parent, false);

            holder = new ViewHolder();

            holder.iv_img = convertView.findViewById(R.id.status_img);
            holder.tv_txt = convertView.findViewById(R.id.result_txt);

            convertView.setTag(holder);
        }
        // 取出bean实例
        search_result_item item = getItem(position);


        // The text is parsed as HTML, so markup in getTxt is shown styled rather than as plain
        // characters.
        holder.tv_txt.setText(Html.fromHtml(item.getTxt()));
        int tmpStatusCode = item.getStatusCode();
        // Status 1 shows the on-sale icon, 2 shows the prepare icon, and any other value shows the
        // over icon.
        int iconResId = tmpStatusCode==1?R.mipmap.icon_onsale:tmpStatusCode==2?R.mipmap.icon_prepare:R.mipmap.icon_over;

        holder.iv_img.setImageResource(iconResId);

        return convertView;
    }

    //辅助类 每次调用写入的数据
    //GetView的时候，减少Holder的重复创建 提升效率
    static class ViewHolder {

        ImageView iv_img;
        TextView tv_txt;
    }

}
