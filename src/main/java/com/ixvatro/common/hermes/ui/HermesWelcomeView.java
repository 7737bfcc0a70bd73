/*
 * Shows a fixed welcome text filling the container and a welcome header, both set once in init.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;

/**
 * View displayed on trip creation.
 */
public class HermesWelcomeView extends HermesBasicView
{

    public HermesWelcomeView(Context context, HermesTripEvent tripEvent)
    {
        super(context, tripEvent);
    }

    @Override
    protected void init()
    {
        super.init();

        TextView welcomeText = new TextView(getContext());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        welcomeText.setLayoutParams(layoutParams);

        welcomeText.setText(R.string.hermes_welcome);
        welcomeText.setTextColor(textColor);
        welcomeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);

        containerLayout.addView(welcomeText);

        // The header is set once here; no later update changes it.
        setHeader(getContext().getString(R.string.welcome));
    }

    @Override
    void timerUpdate(long currentUtcTime)
    {
        // nothing to do
    }
}
