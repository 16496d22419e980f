/*
 * Lists the card's steps in the order the flow uses them. getRequest returns the constant's own
 * name, so OTP_VIEW gives "OTP_VIEW".
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

/*   The steps of the assistive card, one for each input the page asks for   */
public enum ZoopAssitiveModeState {
    UID_VIEW, CAPTCHA_VIEW, SHARE_CODE_VIEW, OTP_VIEW;

    public String getRequest() {
        return name();
    }
}
