/*
 * Renders a mixed list of house_list_item rows. Items whose fzID equals
 * GlobalVariable.hGroupTitleFlag become group headers, and the rest become full listing rows with
 * a thumbnail, tags, price and a status icon. Header views carry a null tag and listing views
 * carry a ViewHolder, and getView checks that tag to decide whether a recycled view can be
 * rebound. The status code picks the icon, the shared color of the price texts and whether the
 * yjl_status line is shown.
 */
package com.minerix.a51paimaifang;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class house_list_Adapter extends ArrayAdapter<house_list_item>
{
    private final int resourceId;

    public house_list_Adapter(Context context, int resourceId, List<house_list_item> objects)
    {
        // The superclass gets 0 as its resource because every layout is inflated here from
        // resourceId, so ArrayAdapter's own view creation is never used.
        super(context, 0, objects);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        house_list_item item = getItem(position);

        // Header rows are inflated fresh on each bind, whatever convertView is. Their tag is
        // cleared so that a later listing row handed this view as convertView inflates its own
        // layout instead of casting a null tag.
        if (item!=null && item.getFzID().equals(GlobalVariable.hGroupTitleFlag)) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.house_group_title, parent, false);
            TextView tv = convertView.findViewById(R.id.house_list_group_title);
            tv.setText(item.getTitle());
            convertView.setTag(null);
            return convertView;
        }

        ViewHolder vh;
        // A view is reused only if its tag holds a ViewHolder. A null convertView or a header
        // view, whose tag is null, falls through to inflation.
        if (convertView != null && convertView.getTag() != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            vh = new ViewHolder();

            vh.iv_thumb = convertView.findViewById(R.id.hi_thumb);
            vh.tv_discountRate = convertView.findViewById(R.id.hi_discountRate);
            vh.tv_puchaseLimit = convertView.findViewById(R.id.hi_puchaseLimit);
            vh.tv_taxesBy = convertView.findViewById(R.id.hi_taxesBy);
            vh.tv_buildingTypeName = convertView.findViewById(R.id.hi_buildingTypeName);
            vh.tv_canLoan = convertView.findViewById(R.id.hi_canLoan);
            vh.tv_countyName = convertView.findViewById(R.id.hi_countyName);
            vh.tv_hschool = convertView.findViewById(R.id.hi_hschool);
            vh.tv_hmetro = convertView.findViewById(R.id.hi_hmetro);

            vh.tv_title = convertView.findViewById(R.id.hi_title);
            vh.tv_price_flag = convertView.findViewById(R.id.hi_price_flag);
            vh.tv_price_value = convertView.findViewById(R.id.hi_price_value);
            vh.tv_yjl_status = convertView.findViewById(R.id.hi_yjl_status);
            vh.tv_pp_left = convertView.findViewById(R.id.hi_pp_left);
            vh.tv_pp_right = convertView.findViewById(R.id.hi_pp_right);
            vh.iv_statusImg = convertView.findViewById(R.id.hi_statusImg);
            vh.tv_timeInfo = convertView.findViewById(R.id.hi_timeInfo);

            convertView.setTag(vh);
        }

        if (item != null) {
            int stausCode = item.getStatusCode();
            Resources res = getContext().getResources();

            Glide.with(getContext()).load(item.getThumb()).into(vh.iv_thumb);
            vh.tv_discountRate.setText(item.getDiscountRate());
            vh.tv_puchaseLimit.setText(item.getPuchaseLimit());
            vh.tv_taxesBy.setText(item.getTaxesBy());
            vh.tv_buildingTypeName.setText(item.getBuildingTypeName());

            // The loan text is shown only when loantype is 1. Any other value hides it with
            // INVISIBLE, which keeps its space in the layout, unlike the GONE used for the two
            // flags below.
            if (item.getLoantype() != 1) {
                vh.tv_canLoan.setVisibility(View.INVISIBLE);
            } else {
                vh.tv_canLoan.setText(item.getCanLoan());
                vh.tv_canLoan.setVisibility(View.VISIBLE);
            }

            vh.tv_countyName.setText(item.getCountyName());

            if (item.isIshschool()) vh.tv_hschool.setVisibility(View.VISIBLE);
            else vh.tv_hschool.setVisibility(View.GONE);
            if (item.isIshmetro()) vh.tv_hmetro.setVisibility(View.VISIBLE);
            else vh.tv_hmetro.setVisibility(View.GONE);

            vh.tv_title.setText(item.getTitle());
            vh.tv_price_flag.setText(item.getPrice_flag());
            vh.tv_price_value.setText(item.getPrice_value());

            // Status codes of 3 and above show the yjl_status text and shrink the price to 18dp.
            // Lower codes hide that text and use 24dp. Both branches set the size, so a recycled
            // row never keeps the other size.
            if (stausCode >= 3) {
                vh.tv_yjl_status.setText(item.getYjl_status());
                vh.tv_price_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                vh.tv_yjl_status.setVisibility(View.VISIBLE);
            } else {
                vh.tv_price_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                vh.tv_yjl_status.setVisibility(View.GONE);
            }

            vh.tv_pp_left.setText(item.getPp_left());
            vh.tv_pp_right.setText(item.getPp_right());
            vh.tv_timeInfo.setText(item.getTimeInfo());

            // The 20px top margin is only applied when both tags show and is reset otherwise, so a
            // recycled row does not keep it when only the metro tag is visible.
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) vh.tv_hmetro.getLayoutParams();
            llp.setMargins(0, item.isIshschool() && item.isIshmetro() ? 20 : 0, 0, 0);
            vh.tv_hmetro.setLayoutParams(llp);

            // The defaults, icon_over and c888, cover codes 4 and 5 and any value not listed.
            // Codes 1 and 2 change both the icon and the color, while 3 and 6 change only the
            // color. For example, code 3 keeps icon_over but turns the price texts hi_flag_yellow.
            int imgid = R.mipmap.icon_over;
            int resid = R.color.c888;
            switch (stausCode) {
                case 1:
                    imgid = R.mipmap.icon_onsale;
                    resid = R.color.red;
                    break;
                case 2:
                    imgid = R.mipmap.icon_prepare;
                    resid = R.color.hi_flag_green;
                    break;
                case 3:
                    resid = R.color.hi_flag_yellow;
                    break;
                case 4:
                    break;
                case 5:
                    break;
                case 6:
                    resid = R.color.status_liupai;
                    break;
            }

            vh.iv_statusImg.setImageResource(imgid);

            // One resolved color is applied to the price flag, the price value and yjl_status, so
            // all three always match.
            int color = res.getColor(resid, null);
            vh.tv_price_flag.setTextColor(color);
            vh.tv_price_value.setTextColor(color);
            vh.tv_yjl_status.setTextColor(color);
        }

        return convertView;
    }

    /**
     * Holds the views looked up once at inflation so that each rebind skips findViewById. It is
     * stored as the row view's tag.
     */
    static class ViewHolder {
        ImageView iv_thumb;
        ImageView iv_statusImg;
        TextView tv_discountRate;
        TextView tv_puchaseLimit;
        TextView tv_taxesBy;
        TextView tv_buildingTypeName;
        TextView tv_canLoan;
        TextView tv_countyName;
        TextView tv_hschool;
        TextView tv_hmetro;

        TextView tv_title;
        TextView tv_price_flag;
        TextView tv_price_value;
        TextView tv_yjl_status;
        TextView tv_pp_left;
        TextView tv_pp_right;
        TextView tv_timeInfo;
    }
}
