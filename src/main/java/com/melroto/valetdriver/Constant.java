package com.melroto.valetdriver;

import android.content.Context;
import android.text.TextUtils;

/**
 * Config values shared by the screens.
 */
public class Constant {

    /**
     * Saved under "recommender". [0]: no recommender step, [1]: show the recommender screen.
     */
    public static final String[] CONFIG_RECOMMENDER_VALUE = {"N", "Y"};

    /**
     * Saved under "agree". [1] is stored once all terms are accepted.
     */
    public static final String[] CONFIG_AGREE_VALUE = {"N", "Y"};

    /**
     * The grade the update check saved as text under "driver_grade" (0, 1 or 2). A missing or
     * non-numeric value counts as 0.
     */
    public static int getDriverGrade(Context context) {
        String grade = Common.getSharedPreferencesString("driver_grade", context);
        if (TextUtils.isEmpty(grade)) {
            return 0;
        }
        try {
            return Integer.parseInt(grade.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
