// Replacement for fr.castorflex CircularProgressBar: a ProgressBar that spins the platform's circular indeterminate drawable until setIndeterminate(false).
package fr.castorflex.android.circularprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Built without the platform's progress bar style, which would pin it to indeterminate mode; it
 * takes that style's spinner drawable only, so setIndeterminate(false) stops and hides the spinner.
 */
public class CircularProgressBar extends ProgressBar {

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray style = context.obtainStyledAttributes(null, new int[]{android.R.attr.indeterminateDrawable},
                android.R.attr.progressBarStyle, 0);
        setIndeterminateDrawable(style.getDrawable(0));
        style.recycle();
        setIndeterminate(true);
    }
}
