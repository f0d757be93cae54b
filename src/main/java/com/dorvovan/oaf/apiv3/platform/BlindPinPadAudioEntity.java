/*
 * Holds the names of seven audio files for the blind PIN pad: the Clear, OK, Cancel and 5 keys,
 * plus the left, central and right areas. This is the object passed to
 * Platform.customBlindPinPadAudioFile. It is a plain mutable bean with no validation, and each
 * name stays null until its setter is called.
 */
package com.dorvovan.oaf.apiv3.platform;

public class BlindPinPadAudioEntity {
    private  String clearAudioName; //清除按键音频名称
    private  String okAudioName; //Ok按键音频名称
    private  String cancelAudioName; //取消按键音频名称
    private  String leftAreaAudioName; //左侧区域音频名称
    private  String centralAreaAudioName;//中间区域音频名称
    private  String rightAreaAudioName;//右侧区域音频名称
    private  String number5AudioName;  //5按键音频名称

    /**
     * Each getter returns its stored name unchanged, or null if that name was never set.
     */
    public String getCancelAudioName() {
        return cancelAudioName;
    }

    public String getCentralAreaAudioName() {
        return centralAreaAudioName;
    }

    public String getClearAudioName() {
        return clearAudioName;
    }

    public String getLeftAreaAudioName() {
        return leftAreaAudioName;
    }

    public String getNumber5AudioName() {
        return number5AudioName;
    }

    public String getOkAudioName() {
        return okAudioName;
    }

    public String getRightAreaAudioName() {
        return rightAreaAudioName;
    }



    /**
     * Setters accept any value, including null or an empty string, and perform no check on the
     * name.
     */
    public void setCancelAudioName(String cancelAudioName) {
        this.cancelAudioName = cancelAudioName;
    }

    public void setCentralAreaAudioName(String centralAreaAudioName) {
        this.centralAreaAudioName = centralAreaAudioName;
    }

    public void setClearAudioName(String clearAudioName) {
        this.clearAudioName = clearAudioName;
    }

    public void setLeftAreaAudioName(String leftAreaAudioName) {
        this.leftAreaAudioName = leftAreaAudioName;
    }

    public void setNumber5AudioName(String number5AudioName) {
        this.number5AudioName = number5AudioName;
    }

    public void setOkAudioName(String okAudioName) {
        this.okAudioName = okAudioName;
    }

    public void setRightAreaAudioName(String rightAreaAudioName) {
        this.rightAreaAudioName = rightAreaAudioName;
    }
}
