/*
 * Controls MDB GPIO pins by packing a pin number, level and command into one control byte and
 * sending it through Ddi.ddi_general_interface. setOutPutGpio and getInPutGpio first map each enum
 * constant to pin numbers 1 to 7 and then call the private helpers. getInPutGpio reports the read
 * level through the listener, and both methods swallow failures after printing the stack trace.
 * openGpio and closeGpio build the same byte layout from the enum ordinal under their own command
 * codes and return 0 or -1.
 */
package com.dorvovan.oaf.apiv3.device.mdb.gpio;

import android.content.Context;
import android.util.Log;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

public class GpioDriverImpl implements GpioDriver {

    private final String TAG = "GpioDriver";
    /**
     * Command code passed to the general interface for both pin set and pin read. CMD_SET and
     * CMD_GET below fill bit 0 of the control byte.
     */
    private static final int MGR_MDB_GPIO_CTRL = 0x6C76;
    private static final int CMD_SET = 0x00;
    private static final int CMD_GET = 0x01;
    public GpioDriverImpl(Context context) {

    }

    private void setGpioVal(int gpio_num, int gpio_val) {
        byte[] outBuf = new byte[1];
        int[] outLen = new int[1];
        int[] psize = new int[1];

        // The layout puts the pin in bits 2 and up, the level in bit 1 and the command in bit 0.
        // Example: pin 3 with value 1 gives 12 | 2 | 0 = 14. value is expected as 0 or 1 because
        // only bit 1 holds it.
        byte ctrl_byte = (byte) ((gpio_num << 2) | (gpio_val << 1) | CMD_SET);
        byte mdb_gpio_ctrl[] = new byte[]{ctrl_byte};

        Log.d(TAG, "setGpioVal: start set");
        // The native status and the output buffers are not read, so a failed set is not reported.
        Ddi.ddi_general_interface(MGR_MDB_GPIO_CTRL, 1, mdb_gpio_ctrl, outLen, outBuf, psize);
        Log.d(TAG, "setGpioVal: set finish");
    }

    private int getGpioVal(int gpio_num) {
        byte[] outBuf = new byte[1];
        int[] outLen = new int[1];
        int[] psize = new int[1];

        // Pin 3 gives 12 | 1 = 13. The level comes back in outBuf[0] as a signed byte, and the
        // native status is not checked.
        byte ctrl_byte = (byte) ((gpio_num << 2) | CMD_GET);
        byte mdb_gpio_ctrl[] = new byte[]{ctrl_byte};
        Ddi.ddi_general_interface(MGR_MDB_GPIO_CTRL, 1, mdb_gpio_ctrl, outLen, outBuf, psize);

        return outBuf[0];
    }

    @Override
    public void setOutPutGpio(GpioInputEnum gie, int value) {
        try {
            if (gie == null){
                return;
            }
            // A constant not listed in the switch keeps pin 0.
            int gpioNum = 0;
            switch (gie) {
                case GPIO_INPUT_0_1:
                    gpioNum = 1;
                    break;
                case GPIO_INPUT_0_2:
                    gpioNum = 2;
                    break;
                case GPIO_INPUT_0_3:
                    gpioNum = 3;
                    break;
                case GPIO_INPUT_0_4:
                    gpioNum = 4;
                    break;
                case GPIO_INPUT_0_5:
                    gpioNum = 5;
                    break;
                case GPIO_INPUT_0_6:
                    gpioNum = 6;
                    break;
                case GPIO_INPUT_0_7:
                    gpioNum = 7;
                    break;
            }
            Log.d(TAG, "setOutputGpio: " + gpioNum + " value: " + value);
            setGpioVal(gpioNum, value);
        } catch (NoSuchMethodError | UnsatisfiedLinkError | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getInPutGpio(GpioOutputEnum goe, OnGpioOutPutListener onGpioInPutListener) {
        try {
            if(goe == null){
                return;
            }
            int gpioNum = 0;
            switch (goe) {
                case GPIO_OUTPUT_1_1:
                    gpioNum = 1;
                    break;
                case GPIO_OUTPUT_1_2:
                    gpioNum = 2;
                    break;
                case GPIO_OUTPUT_1_3:
                    gpioNum = 3;
                    break;
                case GPIO_OUTPUT_1_4:
                    gpioNum = 4;
                    break;
                case GPIO_OUTPUT_1_5:
                    gpioNum = 5;
                    break;
                case GPIO_OUTPUT_1_6:
                    gpioNum = 6;
                    break;
                case GPIO_OUTPUT_1_7:
                    gpioNum = 7;
                    break;

            }
            int gpioVal = getGpioVal(gpioNum);
            Log.d(TAG, "getInPutGpio: " + gpioVal);
            // Only a value of exactly 1 counts as high; any other byte goes to onLowLevel. A null
            // listener throws NullPointerException, which the catch below prints.
            if (gpioVal == 1) {
                onGpioInPutListener.onGetHighLevel();
            } else {
                onGpioInPutListener.onLowLevel();
            }
        } catch (NoSuchMethodError | UnsatisfiedLinkError | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启gpio
     *
     * @param gie 需要开启的gpio口
     * @return int 0 成功, -2 参数错误, -1 其它错误
     * {@link com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioInputEnum}
     */
    @Override
    public int openGpio(GpioInputEnum gie) {
        if (gie == null) {
            return -2;
        }
        byte[] outBuf = new byte[1];
        int[] outLen = new int[1];
        int[] psize = new int[1];
        final int GPIO_OPEN_GPIO = 0x8f00;
        // Here the pin field is the enum's ordinal, not the 1 to 7 numbering of setOutPutGpio, so
        // reordering GpioInputEnum changes which pin is addressed. The CMD_GET bit is set as well.
        byte ctrl_byte = (byte) ((gie.ordinal() << 2) | (CMD_GET));
        byte mdb_gpio_ctrl[] = new byte[]{ctrl_byte};
        int ret = Ddi.ddi_general_interface(GPIO_OPEN_GPIO, 1, mdb_gpio_ctrl, outLen, outBuf, psize);
        LogUtils.debug("openGpio ret:{}", ret);
        // Any nonzero native status becomes -1. Native errors are not caught here and reach the
        // caller.
        return ret == 0 ? 0 : -1;
    }

    /**
     * 关闭gpio
     *
     * @param gie 需要关闭的gpio口
     * @return int 0 成功, -2 参数错误, -1 其它错误
     * {@link com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioInputEnum}
     */
    @Override
    public int closeGpio(GpioInputEnum gie) {
        if (gie == null) {
            return -2;
        }
        byte[] outBuf = new byte[1];
        int[] outLen = new int[1];
        int[] psize = new int[1];
        final int GPIO_CLOSE_GPIO = 0x8f01;
        // Uses the same byte layout as openGpio, sent under the close command code.
        byte ctrl_byte = (byte) ((gie.ordinal() << 2) | (CMD_GET));
        byte mdb_gpio_ctrl[] = new byte[]{ctrl_byte};
        int ret = Ddi.ddi_general_interface(GPIO_CLOSE_GPIO, 1, mdb_gpio_ctrl, outLen, outBuf, psize);
        LogUtils.debug("closeGpio ret:{}", ret);
        return ret == 0 ? 0 : -1;
    }
}
