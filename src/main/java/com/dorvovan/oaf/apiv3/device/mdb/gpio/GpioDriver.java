package com.dorvovan.oaf.apiv3.device.mdb.gpio;

public interface GpioDriver {

    /**
     * 设置gpio输出
     *
     * @param gie   gpio口
     * @param value 电平值(0 low 1 hight)
     */
    void setOutPutGpio(GpioInputEnum gie, int value);



    /**
     * Reads the level of the given line and reports it through the listener: high when the read
     * value is 1, low otherwise.
     */
    void getInPutGpio(GpioOutputEnum gpioEnum, OnGpioOutPutListener onGpioInPutackListener);

    /**
     * 开启gpio
     *
     * @param gie 需要开启的gpio口
     * @return 0 成功, -2 参数错误, -1 其它错误
     * {@link com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioInputEnum}
     */
    int openGpio(GpioInputEnum gie);

    /**
     * 关闭gpio
     *
     * @param gie 需要关闭的gpio口
     * @return 0 成功, -2 参数错误, -1 其它错误
     * {@link com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioInputEnum}
     */
    int closeGpio(GpioInputEnum gie);
}
