/*
 * Turns a Period, or the name of a Period constant, into the matching localized string resource
 * for display.
 */
package com.telvelix.acl.common;

import android.content.Context;

import com.telvelix.acl.R;
import com.telvelix.acl.model.Period;

public class ResourceHelper {
    public static String getHumanText(Context context, Period period) {
        int resourceId = 0;

        // Every Period constant has a case, so resourceId is set for any non-null period. A
        // constant added without a case leaves 0, which getString rejects with
        // Resources.NotFoundException. A null period throws NullPointerException here.
        switch (period) {
            case NONE:
                resourceId = R.string.period_none;
                break;
            case MONTHLY:
                resourceId = R.string.period_monthly;
                break;
            case QUARTERLY:
                resourceId = R.string.period_quarterly;
                break;
            case SEMI_ANNUAL:
                resourceId = R.string.period_semi_annual;
                break;
            case ANNUAL:
                resourceId = R.string.period_annual;
                break;
            case BIENNIAL:
                resourceId = R.string.period_biennial;
                break;
            case FREE_TRIAL:
                resourceId = R.string.period_free_trial;
                break;
        }

        return context.getResources().getString(resourceId);
    }

    public static String getHumanText(Context context, String periodName) throws IllegalArgumentException {
        // valueOf is case-sensitive: "ANNUAL" works, while "annual" or an unknown name throws
        // IllegalArgumentException.
        Period period = Period.valueOf(periodName);
        return getHumanText(context, period);
    }
}
