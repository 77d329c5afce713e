package jp.quavalor.popinfo.sdk;

/**
 * Popinfo C2DM Messageを受け取るためのBroadcastReceiver。
 */
public final class PopinfoC2DMReceiver extends PopinfoBaseGCMReceiver {
}
