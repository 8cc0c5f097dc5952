/*
 * A ListView that must be hosted by an FSTextActivity, since each constructor casts its context to
 * that activity. Every size change asks the host to redraw its info header and expand panel.
 */
package my.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView extends ListView {

    FSTextActivity host;

    public MyListView(Context context) {
        super(context);
        bindHost();
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindHost();
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindHost();
    }

    private void bindHost() {
        host = (FSTextActivity)getContext();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        host.showInfoHeader();
        host.setupExpandPanel();
    }
}
