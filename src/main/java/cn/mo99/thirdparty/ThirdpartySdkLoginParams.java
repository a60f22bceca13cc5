/*
 * Immutable holder of the game's callback handle, which the SDK later passes back to loginEnd.
 */
package cn.mo99.thirdparty;

/**
 * A login request from the game, with the callback handle that its result goes back to.
 */
public class ThirdpartySdkLoginParams {
    private int handler;

    public ThirdpartySdkLoginParams(int handler) {
        this.handler = handler;
    }

    public int getHandler() {
        return handler;
    }
}
