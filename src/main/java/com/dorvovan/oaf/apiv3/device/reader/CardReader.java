package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

import java.util.HashSet;

/**
 * 读卡器API接口
 */
public interface CardReader {

    /**
     * 设置查找读卡器
     *
     * @param selectSlotTypeEnum 读卡器标志 {@link ReaderTypeEnum}
     * @return 结果码
     */
    int setSearchReader(ReaderTypeEnum selectSlotTypeEnum);

    /**
     * 设置查找读卡器
     *
     * @param typeEnum 读卡器标志 {@link ReaderTypeEnum}
     * @param supportExtend 是否支持增强卡号
     * @return 结果码
     */
    int setSearchReader(ReaderTypeEnum typeEnum, boolean supportExtend);


    /**
     * 搜卡
     *
     * @param typeCardSlotSet 读卡器标志 {@link CardSlotTypeEnum}
     * @param timeOutMs       超时时长 (单位:毫秒)
     * @param onCardInfoReadLister  读卡回调函数 {@link OnCardInfoListener}
     * @return 结果码
     */
    int searchCard(HashSet<CardSlotTypeEnum> typeCardSlotSet, int timeOutMs,
                   OnCardInfoListener onCardInfoReadLister);

    /**
     * 检查是否有卡
     *
     * @param cardSlotType 寻卡的标识
     * @param timeOutMs  超时时间(单位:ms)
     * @return 是否有卡
     */
    boolean isCardExist(CardSlotTypeEnum cardSlotType, int timeOutMs);

    /**
     * 检查是否有卡
     *
     * @param cardSlotType 标志
     * @return 是否有卡
     */
    boolean isCardExist(CardSlotTypeEnum cardSlotType);

    /**
     * 打开读卡器
     *
     * @param connectCardSlotType 读卡器标志 {@link CardSlotTypeEnum}
     */
    void open(CardSlotTypeEnum connectCardSlotType);

    /**
     * 关闭读卡器
     */
    void close(CardSlotTypeEnum cardSlotTypeEnum);

    /**
     * 获取打开的卡片类型
     *
     * @param cardSlotType 读卡器标志
     * @return 卡类型 {@link RfCardTypeEnum}
     */
    RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlotType);

    /**
     * 设置卡座的ETU
     *
     * @param cardSlotType {@link CardSlotTypeEnum}
     * @param etuTime      ETU值
     */
    void setETU(CardSlotTypeEnum cardSlotType, int etuTime);

    /**
     * 设置felica卡的request参数
     *
     * @param timeSlot request参数
     */
    void setFelicaRequestCode(byte timeSlot);

    /**
     * 是否支持felica卡
     *
     * @param supportFelica 布尔值,代表felica卡是否启用。
     */
    void setSupportFelica(boolean supportFelica);

    /**
     * TypeA卡信息获取
     *
     * @param typeAInfoEntity 保存卡信息
     * @return 结果码
     */
    int getRfCardInfo(TypeAInfoEntity typeAInfoEntity);

    /**
     * TypeB卡信息获取
     *
     * @param typeBInfoEntity 保存卡信息
     * @return 结果码
     */
    int getRfCardInfo(TypeBInfoEntity typeBInfoEntity);

    /**
     * 设置felica卡的请求系统码
     *
     * @param defaultSystemCodeInt 卡的系统码
     */
    void setFelicaSystemCode(byte[] defaultSystemCodeInt);

    /**
     * 获得非接驱动的版本号
     *
     * @return 非接驱动的版本号
     */
    String getRfDriverVersion();

    /**
     * 获得IC卡驱动的版本号
     *
     * @return IC卡驱动的版本号
     */
    String getIccDriverVersion();

    /**
     * 配置非接空闲模式
     *
     * @param dwConfigMask 配置字段
     * @param wConfigVal   配置值
     * @return 结果码
     */
    int setRfIdleModeConfiguration(int dwConfigMask, int wConfigVal);

    /**
     * 设置支持TypeB扩展卡
     *
     * @param cardTypeBExtendedEntity TypeB增强卡号信息
     * @return 状态码
     */
    int setSupportExtendedTypeBCard(CardTypeBExtendedEntity cardTypeBExtendedEntity);

    /**
     * 设置是否启用磁条卡裸数据
     *
     * @param enable 是否启用磁条卡裸数据
     */
    void setMagReaderRawData(boolean enable);

    /**
     * 查询当前NXP卡所在系列
     *
     * @return {@link RfCardNxpTypeEnum}
     */
    RfCardNxpTypeEnum getRfCardNxpType();

    /**
     * 设置p2pe配置
     *
     * @param p2peConfiguration p2pe配置参数 {@link P2PEConfiguration}
     * @return 结果码
     */
    int setP2PEConfiguration(P2PEConfiguration p2peConfiguration);

    /**
     * 设置只读取某一种卡类型
     *
     * @param typeEnumInputs 选择要读取的类型 {@link RfCardTypeEnum}
     */
    void setReadOnlyOneCardType(RfCardTypeEnum typeEnumInputs);
}
