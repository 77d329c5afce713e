package jp.quavalor.popinfo.sdk.data;

/**
 * A scanned access point that matches a delivery area, sent with the area's info_id.
 */
public final class WifiInfoEntry {
    /**
     * infoId is the matched area's WifiTrackingInfo.infoId.
     */
    public String infoId;
    public String essid;
    public String bssid;
    public int level;
}
