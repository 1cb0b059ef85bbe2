/*
 * Holds the result of a token registration: a registered flag, plus a notification setting that is
 * stored as YN and exposed as a boolean through YN's conversions.
 */
package com.brareno.push.api.model;

import com.brareno.core.model.YN;

public class RegisterTokenResult {

    boolean register;
    YN c2dmNotificationYn;

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    /**
     * Converts through YN.getBoolean, so the result for an unset field depends on that helper.
     */
    public boolean isC2dmNotificationYn() {
        return YN.getBoolean(c2dmNotificationYn);
    }

    public void setC2dmNotificationYn(YN c2dmNotificationYn) {
        this.c2dmNotificationYn = c2dmNotificationYn;
    }

    /**
     * This boolean overload stores the YN form, so both setters leave the field in the same
     * representation.
     */
    public void setC2dmNotificationYn(boolean c2dmNotificationYn) {
        this.c2dmNotificationYn = YN.getYN(c2dmNotificationYn);
    }

    @Override
    public String toString() {
        return "RegisterTokenResult [register=" + register
                + ", c2dmNotificationYn=" + c2dmNotificationYn + "]";
    }

}
