/*
 * Plain holder whose public fields callers fill; every field but sentTime is a string.
 */
package jp.quavalor.popinfo.sdk.data;

/**
 * メッセージ本文ビューに表示する一件のメッセージです.
 */
public class PopinfoListData {
    public String id;
    public String icon;
    public String shop;
    public String title;
    public String contentType;
    public String content;
    public String url;
    public String category;
    /** 配信日時(ミリ秒) */
    public long sentTime;
}
