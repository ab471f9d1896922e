/*
 * Binds favorite listings to rows with an image, a title, a status icon and a collapsible remark
 * editor. Whether the remark block is open is stored in each item's beRShow flag, so the state
 * survives row recycling and is reapplied on each bind. Tapping the image or the title opens
 * Detail123Activity for that item. Remove and save are handed to the favoriteInterface set through
 * setIFav, which must be set before those buttons are pressed. Listeners are reattached on every
 * bind, so they refer to the row's current position.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class person_favorite_Adapter extends ArrayAdapter<person_favorite_item>
{
    private Context context;
    private final int resourceId;
    /**
     * This is the same list that was given to the superclass, so favList.get(position) and
     * getItem(position) return the same item.
     */
    List<person_favorite_item> favList;
    private favoriteInterface iFav;

    public person_favorite_Adapter(Context context, int resourceId, List<person_favorite_item> objects)
    {
        super(context, resourceId, objects);
        this.iFav = null;
        this.context = context;
        this.resourceId = resourceId;
        this.favList = objects;
    }

    public void setIFav(favoriteInterface iFav) {
        this.iFav = iFav;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            vh = new ViewHolder();

            vh.iv_img = convertView.findViewById(R.id.fav_h_img);
            vh.tv_title = convertView.findViewById(R.id.fav_h_title);
            vh.iv_status = convertView.findViewById(R.id.fav_h_status);
            vh.tv_btn_remove = convertView.findViewById(R.id.fav_remove_btn);
            vh.ll_btn_add = convertView.findViewById(R.id.fav_add_btn);
            vh.et_remark = convertView.findViewById(R.id.remark_content);
            vh.tv_btn_save = convertView.findViewById(R.id.fav_save_btn);
            vh.ll_rblock = convertView.findViewById(R.id.remark_block);
            vh.tv_add_text = (TextView)vh.ll_btn_add.getChildAt(0);

            convertView.setTag(vh);
        }

        person_favorite_item item = getItem(position);
        Glide.with(getContext()).load(item.getImg()).into(vh.iv_img);
        vh.tv_title.setText(item.getTitle());

        // Statuses 1 and 2 get their own icons. Every other value, including 0 and anything above
        // 2, falls to icon_over.
        int stId = 0;
        switch (item.getStatus()) {
            case 1:
                stId = R.mipmap.icon_onsale;
                break;
            case 2:
                stId = R.mipmap.icon_prepare;
                break;
            default:
                stId = R.mipmap.icon_over;
                break;
        }
        vh.iv_status.setImageResource(stId);

        // The label depends on both the remark and the flag. An empty remark reads 添加备注. Otherwise
        // the label is 收起备注 when the block is open and 展开备注 when it is closed.
        String remark = item.getRemark();
        String txt = "添加备注";
        if (!remark.equals("")) {
            txt = item.isBeRShow() ? "收起备注" : "展开备注";
        }
        vh.tv_add_text.setText(txt);
        vh.et_remark.setText(remark);
        vh.ll_rblock.setVisibility(item.isBeRShow() ? View.VISIBLE : View.GONE);

        vh.iv_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToActivity(position);
            }
        });
        vh.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToActivity(position);
            }
        });

        final ViewHolder h = vh;
        // The toggle reads the item's flag before flipping it. An open block closes and shows 添加备注
        // or 展开备注, depending on whether the remark is empty. A closed block opens and shows 收起备注.
        // The handler updates the views through h directly rather than rebinding the row.
        vh.ll_btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                person_favorite_item data = favList.get(position);
                String txt = "添加备注";
                int visibility = View.GONE;
                if (data.isBeRShow()) {
                    txt = data.getRemark().equals("") ? "添加备注" : "展开备注";
                    visibility = View.GONE;
                } else {
                    txt = "收起备注";
                    visibility = View.VISIBLE;
                }
                h.tv_add_text.setText(txt);
                h.ll_rblock.setVisibility(visibility);

                // The stored flag is flipped last, so the next bind of this row matches what was
                // just shown.
                data.setBeRShow(!data.isBeRShow());
            }
        });

        vh.tv_btn_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iFav.onRemoveItem(position);
            }
        });

        vh.tv_btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The remark is read from the row's EditText at click time, so the text as
                // currently edited is what gets passed, not the item's stored remark.
                iFav.onSaveRemark(position, h.et_remark.getText().toString());
            }
        });

        // The watcher of the row's previous bind is removed first, so a recycled row keeps one; it
        // only sets the save button's background.
        vh.et_remark.removeTextChangedListener(vh.remarkWatcher);
        vh.et_remark.addTextChangedListener(vh.remarkWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The save button switches to fav_save_remark2 only when the text is longer than
                // one character. For example, "a" keeps fav_save_remark and "ab" switches it.
                int resId = editable.toString().length() > 1 ?  R.drawable.fav_save_remark2 : R.drawable.fav_save_remark;
                h.tv_btn_save.setBackgroundResource(resId);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        ImageView iv_img;
        TextView tv_title;
        ImageView iv_status;
        TextView tv_btn_remove;
        LinearLayout ll_btn_add;
        TextView tv_add_text;
        EditText et_remark;
        TextView tv_btn_save;
        LinearLayout ll_rblock;
        TextWatcher remarkWatcher;
    }

    /**
     * Opens the detail screen for the item at index, passing its fzID and buildingType as extras,
     * and starts it with the context given to the constructor.
     */
    public void jumpToActivity(int index) {
        person_favorite_item fi = favList.get(index);
        Log.i("FAV", "onClick: " + index+"--"+fi.getImg());

        Intent intent = new Intent(context, Detail123Activity.class);
        intent.putExtra("fzID", fi.getFzID());
        intent.putExtra("buildingType", fi.getBuildingType());

        context.startActivity(intent);
    }

    /**
     * Callbacks for row actions that the adapter does not carry out itself. Each one receives the
     * row's position in the list.
     */
    public interface favoriteInterface {
        public void onRemoveItem(int index);
        public void onSaveRemark(int index, String note);
    }
}
