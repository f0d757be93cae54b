/*
 * Holds one version string per EMV kernel: contact and contactless L1, the contact kernel, and the
 * per-scheme contactless kernels. The fields are protected and the class has no setters, so values
 * can only be assigned by subclasses or code in the same package. Each getter returns its field
 * unchanged, which is null for any kernel whose version was never filled in.
 */
package com.dorvovan.oaf.apiv3;

/**
 * 介绍：emv kernel 版本信息
 */
public class EmvKernelVersionInfo {
    /**
     * emv contact L1 内核版本
     */
    protected String emvContactL1KernelVersion;
    /**
     * emv contact 内核版本
     */
    protected String emvContactKernelVersion;
    /**
     * emv visa payWave 内核版本
     */
    protected String emvPayWaveKernelVersion;
    /**
     * emv MasterCard PayPass 内核版本
     */
    protected String emvPayPassKernelVersion;
    /**
     * emv expressPay 内核版本
     */
    protected String emvExpressPayKernelVersion;
    /**
     * emv pure 内核版本
     */
    protected String emvPureKernelVersion;
    /**
     * emv jcb 内核版本
     */
    protected String emvJcbKernelVersion;
    /**
     * emv union pay 内核版本
     */
    protected String emvUnionPayKernelVersion;
    /**
     * emv interac 内核版本
     */
    protected String emvInteracKernelVersion;
    /**
     * emv CPACE 内核版本
     */
    protected String emvCpaceKernelVersion;
    /**
     * emv contactless L1 内核版本
     */
    protected String emvContactlessL1KernelVersion;
    /**
     * emv discover 内核版本
     */
    protected String emvDiscoverKernelVersion;
    /**
     * emv RUPAY 内核版本
     */
    protected String emvRupayKernelVersion;

    /**
     * emv MIR 内核版本
     */
    protected String emvMirKernelVersion;

    /**
     * The getters are listed alphabetically rather than in field order; each one maps one-to-one
     * to the field of the same name.
     */
    public String getEmvContactKernelVersion() {
        return emvContactKernelVersion;
    }

    public String getEmvContactL1KernelVersion() {
        return emvContactL1KernelVersion;
    }

    public String getEmvContactlessL1KernelVersion() {
        return emvContactlessL1KernelVersion;
    }

    public String getEmvCpaceKernelVersion() {
        return emvCpaceKernelVersion;
    }

    public String getEmvDiscoverKernelVersion() {
        return emvDiscoverKernelVersion;
    }

    public String getEmvExpressPayKernelVersion() {
        return emvExpressPayKernelVersion;
    }

    public String getEmvInteracKernelVersion() {
        return emvInteracKernelVersion;
    }

    public String getEmvJcbKernelVersion() {
        return emvJcbKernelVersion;
    }

    public String getEmvMirKernelVersion() {
        return emvMirKernelVersion;
    }

    public String getEmvPayPassKernelVersion() {
        return emvPayPassKernelVersion;
    }

    public String getEmvPayWaveKernelVersion() {
        return emvPayWaveKernelVersion;
    }

    public String getEmvPureKernelVersion() {
        return emvPureKernelVersion;
    }

    public String getEmvRupayKernelVersion() {
        return emvRupayKernelVersion;
    }

    public String getEmvUnionPayKernelVersion() {
        return emvUnionPayKernelVersion;
    }
}
