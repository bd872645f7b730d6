package io.tangerine.beaconreceiver.android.sdk.application;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface BeaconReceiverListener {
    // アクション発火イベント(String)
    /**
     * @param actionName アクション名
     * @param actionDetail
     * @param actionImage
     * @param beaconId
     * */
    public void onEnterAction(String actionName, String actionDetail, Bitmap actionImage, Integer beaconId, int beaconDistance);

    // アクション発火イベント(key-value)
    /**
     * @param actionName アクション名
     * @param actionDetail
     * */
    @SuppressWarnings("rawtypes")
    public void onEnterAction(String actionName, HashMap actionDetail, int beaconDistance);

    // アクション終了イベント(String)
    /**
     * @param actionName アクション名
     * @param actionDetail
     * @param actionImage
     * @param beaconId
     * */
    public void onExitAction(String actionName, String actionDetail, Bitmap actionImage, Integer beaconId, int beaconDistance);

    // アクション終了イベント(key-value)
    /**
     * @param actionName アクション名
     * @param actionDetail
     * */
    @SuppressWarnings("rawtypes")
    public void onExitAction(String actionName, HashMap actionDetail, int beaconDistance);

    // 利用不可エラー
    /** 想定外のエラー発生時に通知
     * @param errorType エラータイプ
     * @param error エラー内容
     * */
    public void onError(ErrorType errorType, String error);

}
