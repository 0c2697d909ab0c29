/*
 * A checkbox preference whose title may wrap onto several lines instead of one; the constructors
 * only pass their arguments on.
 */
package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);

    // Let long titles wrap onto several lines
    TextView titleView = (TextView) holder.findViewById(android.R.id.title);
    // Layouts without a standard title view are left unchanged.
    if ( titleView != null ) {
      titleView.setSingleLine(false);
    }
  }
}
