/*
 * Looks up resource ids by name in the host application's package and reads its label, so SDK code
 * can find layouts and views by name at run time.
 */
package cm.pass.sdk.a;

import android.content.Context;

/**
 * 按名字查找应用包中的资源
 **/
public class ResourceUtil {

    public static int getLayoutId(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static AppInfo getAppInfo(Context context) {
        return new AppInfo(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString());
    }

    public static class AppInfo {
        private String appName;

        AppInfo(String appName) {
            this.appName = appName;
        }

        public String getAppName() {
            return appName;
        }
    }
}
