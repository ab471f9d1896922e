package com.minerix.a51paimaifang;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of CalendarHouseActivity's layout (id msv); it adds nothing to ScrollView.
 */
public class fzScrollView extends ScrollView {

    /**
     * Only the XML constructor exists, so the view comes from inflation alone.
     */
    public fzScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
