/*
 * Stores the list of LoginInfo as one Java-serialized ArrayList in the app's private file, through
 * a single shared instance. Every method is synchronized on that instance, so within one process a
 * load never sees a half-written save.
 */
package cm.pass.sdk.a;

import android.content.Context;

import cm.pass.sdk.model.LoginInfo;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 已保存的登录信息，存在应用私有文件中
 **/
public class SessionManager {
    private static final String FILE_NAME = "umc_login_infos";
    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized List<LoginInfo> loadLoginInfos(Context context) {
        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME));
            try {
                // saveLoginInfos always writes an ArrayList, so this cast matches what this class
                // writes. Any other read or cast failure is logged and yields an empty list.
                return (ArrayList<LoginInfo>) in.readObject();
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // 还没有保存过
        } catch (Exception e) {
            Logger.logError("SessionManager", "读取登录信息失败：" + e);
        }
        return new ArrayList<LoginInfo>();
    }

    public synchronized void saveLoginInfos(Context context, List<LoginInfo> loginInfos) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            try {
                // Copying into an ArrayList gives a serializable list whatever List type the
                // caller passed. MODE_PRIVATE replaces the whole file on each save.
                out.writeObject(new ArrayList<LoginInfo>(loginInfos));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.logError("SessionManager", "保存登录信息失败：" + e);
        }
    }

    /**
     * 删除所有已保存的登录信息
     */
    public synchronized boolean logout(Context context) {
        // Returns false when nothing had been saved.
        return context.deleteFile(FILE_NAME);
    }
}
