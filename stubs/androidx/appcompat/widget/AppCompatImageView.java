package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Stand-in for androidx.appcompat.widget.AppCompatImageView: a platform ImageView. */
public class AppCompatImageView extends ImageView {

    /**
     * Plain ImageView: no app:tint or backgroundTint support, which AppCompat adds.
     */
    public AppCompatImageView(Context context, AttributeSet attrs) { super(context, attrs); }
}
