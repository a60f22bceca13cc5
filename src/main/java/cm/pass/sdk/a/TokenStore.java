/*
 * Keeps login records for the current SIM. saveUser encrypts the token and phone, stamps the
 * record with the SIM id and save time, and swaps it into the list held by SessionManager.
 * getValidToken later returns the first record for the same SIM that is still inside its lifetime.
 */
package cm.pass.sdk.a;

import android.content.Context;

import cm.pass.sdk.model.LoginInfo;

import java.util.Iterator;
import java.util.List;

/**
 * 用户数据存取辅助类，典型的单例类
 **/
public class TokenStore {
    private Context context;

    private static TokenStore instance;

    public TokenStore(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static TokenStore getInstance(Context context) {
        if (instance == null) {
            instance = new TokenStore(context);
        }
        return instance;
    }

    public void saveUser(String accessToken, String uniqueId, String phone, String expiresIn, String passId) {
        Logger.logInfo("", "保存用户信息：expiresTime:" + expiresIn);
        // Any exception ends the method silently with nothing saved, for example
        // NumberFormatException when expiresIn is not an integer.
        try {
            LoginInfo newLoginInfo = new LoginInfo();
            newLoginInfo.setEncryptedToken(Crypto.encryptString("12345678", accessToken));
            newLoginInfo.setEncryptedPhone(Crypto.encryptString("12345678", phone));
            newLoginInfo.setSimId(SimInfo.getInstance(context).getSimId());
            newLoginInfo.setTime(System.currentTimeMillis());
            newLoginInfo.setExpiresIn(Integer.valueOf(expiresIn));
            newLoginInfo.setUniqueId(uniqueId);
            newLoginInfo.setPassId(passId);
            // An existing record matched by LoginInfo.equals is removed before the new one is
            // added, so a repeat save replaces it rather than duplicating it. With no match,
            // remove is given null.
            LoginInfo tmpLoginInfo = null;
            List<LoginInfo> loginInfos = SessionManager.getInstance().loadLoginInfos(context);
            for (LoginInfo loginInfo : loginInfos) {
                if (newLoginInfo.equals(loginInfo)) {
                    tmpLoginInfo = loginInfo;
                    break;
                }
            }
            loginInfos.remove(tmpLoginInfo);
            loginInfos.add(newLoginInfo);
            SessionManager.getInstance().saveLoginInfos(context, loginInfos);
        }
        catch (Exception e) {
        }
    }

    public LoginInfo getValidToken() {
        String simId = SimInfo.getInstance(context).getSimId();
        long nowTimeMillis = System.currentTimeMillis();
        for (LoginInfo loginInfo : SessionManager.getInstance().loadLoginInfos(context)) {
            if (simId.equals(loginInfo.getSimId())) {
                long tempTime = nowTimeMillis - loginInfo.getTime();
                // expiresIn is read as hours, minus one hour. For example, expiresIn 24 stays
                // valid while 0 < elapsed < 82,800,000 ms. expiresIn of 1 or less never passes,
                // and neither does a save time at or after the current clock.
                if (tempTime > 0 && tempTime < (loginInfo.getExpiresIn() - 1) * 3600 * 1000) {
                    return loginInfo;
                }
            }
        }
        return null;
    }
}
