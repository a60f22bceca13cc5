/*
 * Lists the payment and login channels, each paired with a short code that getType returns; for
 * example, CMType.getType() gives "CM".
 */
package cn.mo99.thirdparty;

public enum IAPType {
	CUType("CU"),
    CHAType("CHA"),
    CMType("CM"),
    AppStoreType("AppStore"),
    XingyunType("XY"),
    TencentMSDK("YYB"), //应用宝渠道
    i9133("i9133"),
    MineType("mine"),
    MumayiType("mumayi"), // 木蚂蚁渠道
    UcAndroidType("UC_ANDROID"),
    VivoType("vivo"),//vivo 渠道
    ;	
	private String type;
	private IAPType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
}
