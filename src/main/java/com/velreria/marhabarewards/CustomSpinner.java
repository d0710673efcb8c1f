package com.velreria.marhabarewards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The country picker of the locate screens (spCountry); its callers use it as a plain Spinner.
 */
public class CustomSpinner extends Spinner {

    /**
     * Layout inflation calls this two-argument constructor; without it, building spCountry from
     * XML fails.
     */
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
