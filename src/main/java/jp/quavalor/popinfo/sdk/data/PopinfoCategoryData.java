package jp.quavalor.popinfo.sdk.data;

/**
 * 一覧ボタンで開くメッセージ一覧のカテゴリ情報です.
 */
public class PopinfoCategoryData {
    /** 表示中のメッセージのカテゴリ */
    public String infoCategory;
    /** 一覧で絞り込むカテゴリ(全カテゴリ表示のときnull) */
    public String listCategory;
}
