package jp.quavalor.popinfo.sdk.data;

/**
 * One access point from a Wi-Fi scan.
 */
public final class SsidQuery {
    public String essid;
    public String bssid;
    /**
     * level is 0 when unset, or when the server's item lacks it.
     */
    public int level;
}
