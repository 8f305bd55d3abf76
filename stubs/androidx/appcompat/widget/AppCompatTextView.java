package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Stand-in for androidx.appcompat.widget.AppCompatTextView: a platform TextView. */
public class AppCompatTextView extends TextView {

    /**
     * Plain TextView: no AppCompat tint, auto-size or compat font support.
     */
    public AppCompatTextView(Context context, AttributeSet attrs) { super(context, attrs); }
}
