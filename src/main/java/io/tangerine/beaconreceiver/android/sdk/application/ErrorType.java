/*
 * Error categories, each with a stable numeric id from 0 to 8 and a display label; most of them
 * are network failures.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

public enum ErrorType {
    NetworkAuth(0, "認証エラー"),
    NetworkUuidList(1, "UUID リスト取得エラー"),
    NetworkActionList(2, "アクションリスト取得エラー"),
    NetworkActionDetail(3, "アクション詳細取得エラー"),
    NetworkActionImage(4, "アクションイメージ取得エラー"),
    NetworkLogApp(5, "ログ出力エラー"),
    Location(6, "位置情報取得エラー"),
    Beacon(7, "ビーコンモニタリングエラー"),
    ServiceTaskException(8, "ServiceTaskException")

    ;

    private int mId;
    private String mName;

    private ErrorType(int id, String name) {
        this.mId = id;
        this.mName = name;
    }

    public int getId() {
        return mId;
    }

    /**
     * Returns the display label, not the constant name that the built-in name() gives.
     */
    public String getName() {
        return this.mName;
    }
}
