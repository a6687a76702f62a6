// The signed-in user as the server returns it (Gson) and as shared preferences keep it (Serializable).
package com.draviza.sdk.model;

import java.io.Serializable;

/**
 * Gson fills the fields by name from the server's answer. CurrentUserLogin reads this object back
 * from shared preferences under "sp_current_login_user" and uses its account, openType,
 * accessToken and nickName.
 */
public class CurrentLoginUser implements Serializable {
    /**
     * The fixed id lets stored users read back after the class changes compatibly; changing it
     * makes objects saved earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String userId;
    private String userUid;
    private String uid;
    private String account;
    private String nickName;
    private String password;
    private String openType;
    private String accessToken;
    private String refreshToken;
    private int isCreate;
    private boolean auth;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserUid() { return userUid; }
    public void setUserUid(String userUid) { this.userUid = userUid; }
    /**
     * uid, accessToken, refreshToken, isCreate and auth have no setters; only deserialization
     * fills them.
     */
    public String getUid() { return uid; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getOpenType() { return openType; }
    public void setOpenType(String openType) { this.openType = openType; }
    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    /**
     * A getter in the "is" form, but it returns the raw int as received.
     */
    public int isCreate() { return isCreate; }
    public boolean getAuth() { return auth; }
}
