/*
 * Immutable pair of pay code and extend data for ThirdpartySdk.pay; neither value is checked or
 * changed here.
 */
package cn.mo99.thirdparty;

/**
 * A pay request from the game: the product's pay code and the game's own data for the order.
 */
public class ThirdpartySdkPayParams {
    private String payCode;
    private String extendData;

    public ThirdpartySdkPayParams(String payCode, String extendData) {
        this.payCode = payCode;
        this.extendData = extendData;
    }

    public String getPayCode() {
        return payCode;
    }

    public String getExtendData() {
        return extendData;
    }
}
