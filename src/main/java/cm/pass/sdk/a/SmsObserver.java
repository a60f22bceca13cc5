/*
 * Watches the SMS content provider and, on a change, reads the body of the newest unread message
 * from one fixed sender address. It posts that body to the Handler it was built with, and onChange
 * is delivered on that same handler's thread. The owner must register the observer, and only the
 * first change notification is turned into a message.
 */
package cm.pass.sdk.a;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

/**
 * 短信监听
 */

public class SmsObserver extends ContentObserver {

    private Context context;
    private Handler handler;

    public SmsObserver(Context applicationContext, Handler handler) {
        super(handler);
        this.handler = handler;
        context = applicationContext;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // changeCount starts at 0, so the first change is read, sent, and then raises the count to
        // 1. Every later change hits this early return, so the handler gets at most one message
        // per observer.
        if (changeCount == 1) {// 屏蔽多接收一条数据库变化数据
            Logger.logInfo("onChange:index:", changeCount + "");
            return;
        }
        // msg.obj carries one of three things: the body string, "error" when no matching unread
        // SMS exists, or an empty string when the query fails.
        Message msg = new Message();
        msg.obj = readSmsBody();
        handler.sendMessage(msg);
        Logger.logInfo("onChange:", changeCount++ + "");
    }

    int changeCount = 0;

    public String readSmsBody() {
        StringBuilder sb = new StringBuilder();
        try {
            Cursor cursor = null;
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[] {
                    "_id", "address", "person", "body", "date", "type"
            };
            String where = "address = ? and read = ?";

            // Filters to unread messages (read = 0) from the fixed address, newest first, so
            // moveToFirst lands on the latest one.
            cursor =
                    cr.query(Uri.parse("content://sms/"), projection, where, new String[] {"10658102", "0"},
                            "date desc");
            // A null cursor yields an empty string, which callers can tell apart from the "error"
            // result.
            if (cursor == null) {// 无读短信权限时没有游标
                return sb.toString();
            }

            // 按日期排序，最新的短信会先展示，即游标指向了最新一条未读的短信
            Logger.logInfo("cursor", "address=10658102" + "cursor count: " + cursor.getCount());

            if (cursor.moveToFirst()) {
                // 获取短信详细内容
                String smsbody = cursor.getString(cursor.getColumnIndex("body"));

                sb.append(smsbody);
                Logger.logInfo("cursor", "smsbody=" + smsbody);
            }
            else {
                sb.append("error");
            }
            cursor.close();
        }
        catch (SQLiteException ex) {
            Logger.logError("SQLiteException in getSmsInPhone", ex.getMessage());
        }
        return sb.toString();
    }
}
