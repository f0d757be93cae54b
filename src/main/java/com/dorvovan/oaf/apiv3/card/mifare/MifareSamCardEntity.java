/*
 * Carries the outcome of a SAM host authentication: a result code plus two session key arrays, one
 * for encryption and one for MAC. The handler fills it either through the three-argument
 * constructor or by setting only the result.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class MifareSamCardEntity {
    /**
     * 执行结果
     **/
    private int result = -1;

    private byte[] sessionKeyForEncryption;

    private byte[] sessionKeyForMac;

    public MifareSamCardEntity() {
    }

    /**
     * 获取执行结果
     *
     * @return 结果码
     */
    public int getResult() {
        return result;
    }

    /**
     * 获取SessionKeyForEnc
     *
     * @return byte 型数据
     */
    public byte[] getSessionKeyForEncryption() {
        return sessionKeyForEncryption;
    }

    /**
     * 获取SessionKeyForMac
     *
     * @return byte 型数据
     */
    public byte[] getSessionKeyForMac() {
        return sessionKeyForMac;
    }

    /**
     * 设置执行结果
     *
     * @param result 结果码
     */
    public void setResult(int result) {
        this.result = result;
    }


    public void setSessionKeyForEncryption(byte[] sessionKeyForEncryption) {
        this.sessionKeyForEncryption = sessionKeyForEncryption;
    }


    public void setSessionKeyForMac(byte[] sessionKeyForMac) {
        this.sessionKeyForMac = sessionKeyForMac;
    }


    /**
     * Stores the given arrays themselves, not copies.
     */
    public MifareSamCardEntity(int result, byte[] sessionKeyForEncryption, byte[] sessionKeyForMac) {
        this.result = result;
        this.sessionKeyForEncryption = sessionKeyForEncryption;
        this.sessionKeyForMac = sessionKeyForMac;
    }

}
