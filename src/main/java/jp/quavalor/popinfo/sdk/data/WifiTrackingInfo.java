package jp.quavalor.popinfo.sdk.data;

/**
 * One delivery area from the server's SSID list: the access point to look for and when.
 */
public final class WifiTrackingInfo {
    public String infoId;
    public SsidQuery ssid;
    public Period period;

    public static final class Period {
        /** epoch milliseconds */
        public Long start;
        /**
         * updateWifiList stores 0 for start or end when the item lacks it.
         */
        public Long end;
    }
}
