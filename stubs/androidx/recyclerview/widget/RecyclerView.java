/*
 * Stand-in for the host's list view class of the same name: a vertical list of child rows that, as
 * the host's list does, reads each row's layout params as its own type on layout, hidden rows too.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams.class.cast(getChildAt(i).getLayoutParams());
        }
        super.onLayout(changed, l, t, r, b);
    }
}
