/*
 * A plain view that fades between full and one-fifth opacity forever once started.
 */
package cm.pass.sdk.auth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 登录等待条：startAnimation 后不停闪烁
 */
public class WaitingBar extends View {

    public WaitingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        // Each half-cycle lasts 500 ms and REVERSE fades back up, so one full blink takes one
        // second. Calling this again replaces the running animation.
        Animation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(500);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        startAnimation(animation);
    }
}
