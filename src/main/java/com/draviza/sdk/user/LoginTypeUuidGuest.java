// Guest login body: the device account (UUID) and, for a known user, its userUid.
package com.draviza.sdk.user;

import com.draviza.sdk.model.LoginType;

public class LoginTypeUuidGuest extends LoginType {
    private static final long serialVersionUID = 1L;
    private String account;
    private String userUid;

    public LoginTypeUuidGuest(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    public String getUserUid() {
        return userUid;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }
}
