/*
 * Shows a badge combining a gender icon, a matching background and an optional age. The
 * two-argument constructor inflates the badge layout into this view and binds the icon and text
 * fields. bindGenderAge then sets visibility, background, icon and age text from the values passed
 * in.
 */
package com.bradeno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bradeno.android.R;

public class GenderAgeBadge extends LinearLayout {
    @Bind(R.id.m_gender) protected ImageView genderView;
    @Bind(R.id.m_age) protected TextView ageView;

    public GenderAgeBadge(Context context) {
        super(context);
    }

    public GenderAgeBadge(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the layout's children directly under this LinearLayout, which the
        // bind call below then searches.
        inflater.inflate(R.layout.view_gender_age_badge, this, true);
        ButterKnife.bind(this);
    }

    /**
     * "n/a" hides the whole badge; any gender string other than the four cases keeps both ids at
     * 0, which clears the background and icon.
     */
    public final void bindGenderAge(String gender, int age) {
        if (!gender.equals("n/a")) {
            setVisibility(View.VISIBLE);
            int backgroundId = 0;
            int genderIconId = 0;
            switch (gender) {
                case "male":
                    backgroundId = R.drawable.gender_male;
                    genderIconId = R.drawable.ic_gender_male;
                    break;
                case "female":
                    backgroundId = R.drawable.gender_female;
                    genderIconId = R.drawable.ic_gender_female;
                    break;
                case "gay":
                    backgroundId = R.drawable.gender_gay;
                    genderIconId = R.drawable.ic_gender_gay;
                    break;
                case "les":
                    backgroundId = R.drawable.gender_les;
                    genderIconId = R.drawable.ic_gender_les;
                    break;
            }
            setBackgroundResource(backgroundId);
            genderView.setImageResource(genderIconId);

            // Only a positive age is shown: ("female", 0) shows the female icon with the age text
            // removed from the layout.
            if (age > 0) {
                ageView.setVisibility(View.VISIBLE);
                ageView.setText(String.valueOf(age));
            } else {
                ageView.setVisibility(View.GONE);
            }
        } else {
            setVisibility(View.GONE);
        }
    }
}
