/*
 * Serializable record of one SIM's saved login, identified only by simId. equals and hashCode
 * ignore every other field, so lists and sets treat a newer record for the same SIM as the same
 * element. simId must be set before a record is compared, hashed or stored, since both methods use
 * it without a null check.
 */
package cm.pass.sdk.model;

import java.io.Serializable;

/**
 * 一个SIM卡的登录信息：加密的token和手机号、uniqueid、passId，及保存时间和有效小时数。
 * 同一SIM卡的两条信息相等，新保存的替换旧的。
 */
public class LoginInfo implements Serializable {
    /**
     * Saved files are read back into this class. A field change that breaks serialization
     * compatibility makes stored records unreadable, and SessionManager then returns an empty
     * list.
     */
    private static final long serialVersionUID = 1L;

    private String simId;
    private long time;
    private int expiresIn;
    private String encryptedToken;
    private String uniqueId;
    private String encryptedPhone;
    private String passId;

    public String getSimId() {
        return simId;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getEncryptedToken() {
        return encryptedToken;
    }

    public void setEncryptedToken(String encryptedToken) {
        this.encryptedToken = encryptedToken;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getEncryptedPhone() {
        return encryptedPhone;
    }

    public void setEncryptedPhone(String encryptedPhone) {
        this.encryptedPhone = encryptedPhone;
    }

    public String getPassId() {
        return passId;
    }

    public void setPassId(String passId) {
        this.passId = passId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LoginInfo && simId.equals(((LoginInfo) o).simId);
    }

    @Override
    public int hashCode() {
        return simId.hashCode();
    }
}
