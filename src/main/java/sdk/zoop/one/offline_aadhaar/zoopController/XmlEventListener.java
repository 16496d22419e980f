/*
 * Two callbacks: one receives a share code and an environment string, and the other a uid and an
 * int counter.
 */
package sdk.zoop.one.offline_aadhaar.zoopController;

public interface XmlEventListener {
    void onXmlDownloadFinished(String shareCode, String qtEnv);

    void onRequestOTP(String uid, int postCounter);
}
