/*
 * Shows a checkbox preference whose title can run over several lines, by clearing single-line mode
 * on the title view each time the preference's row is bound.
 */
package com.app.thebestsongsofselenagomezoffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * Constructor
     */
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }
    /**
     * Constructor
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Constructor
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Constructor
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * Lets the title wrap over several lines.
     */
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        // The parent must bind the row first, since it fills the title text and may reset the view
        // that is changed next.
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // The title is found by the platform's standard title id, so a row layout without that id
        // leaves the title untouched instead of failing.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
