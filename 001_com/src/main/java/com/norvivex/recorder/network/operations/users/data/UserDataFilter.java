/*
 * Adds an only_changed option to the timed data filter; the boxed value stays null until it is
 * set, so an unset option differs from zero.
 */
package com.norvivex.recorder.network.operations.users.data;

import com.norvivex.recorder.network.data.DataFilterWithTime;

public class UserDataFilter
        extends DataFilterWithTime
{
    public static final String KEY_ONLY_CHANGED = "only_changed";

    private Integer onlyChanged;

    public Integer getOnlyChanged() {
        return onlyChanged;
    }

    public void setOnlyChanged(int onlyChanged) {
        this.onlyChanged = onlyChanged;
    }
}
