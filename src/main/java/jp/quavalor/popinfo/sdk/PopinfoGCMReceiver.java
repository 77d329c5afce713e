package jp.quavalor.popinfo.sdk;

/**
 * Popinfo GCM Messageを受け取るためのBroadcastReceiver。
 */
public final class PopinfoGCMReceiver extends PopinfoBaseGCMReceiver {
}
