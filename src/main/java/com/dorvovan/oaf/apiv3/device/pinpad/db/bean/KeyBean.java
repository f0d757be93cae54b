/*
 * Holds where one key lives: a key index, the actual slot it maps to, a flag for whether it is a
 * TMS key, and four further slot indexes for tak, tpk, tdk and tek. It is a plain mutable holder
 * with no logic: constructors set the index pair and optionally the flag, and getters and setters
 * read or replace single fields.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db.bean;

public class KeyBean {

    private int mKeyIndex = 0;
    //The actual key position
    private int mKeyRealIndex = 0;
    /**
     * 0--not TMS key  1--TMS key
     */
    private int isTmsKey = 0;

    /**
     * These four start at -1 and no constructor sets them, so -1 means the setter for that index
     * was never called.
     */
    private int takRealIndex = -1;      //tak index
    private int tpkRealIndex = -1;      //tpk index
    private int tdkRealIndex = -1;      //tdk index
    private int tekRealIndex = -1;		//tek index

	public KeyBean() {

	}

	public KeyBean(int mKeyIndex, int mKeyRealIndex) {
		this.mKeyIndex = mKeyIndex;
		this.mKeyRealIndex = mKeyRealIndex;
	}

	/**
	 * Calls the two-argument constructor first, so both indexes are set before the flag; the flag
	 * is stored as given, with no check that it is 0 or 1.
	 */
	public KeyBean(int mKeyIndex, int mKeyRealIndex, int isTmsKey) {
		this(mKeyIndex, mKeyRealIndex);
		this.isTmsKey = isTmsKey;
	}

	public int getTekRealIndex() {
		return tekRealIndex;
	}

	public void setTekRealIndex(int tekRealIndex) {
		this.tekRealIndex = tekRealIndex;
	}

    public int getmKeyIndex() {
        return mKeyIndex;
    }

    public void setmKeyIndex(int mKeyIndex) {
        this.mKeyIndex = mKeyIndex;
    }

    public int getmKeyRealIndex() {
        return mKeyRealIndex;
    }

    public void setmKeyRealIndex(int mKeyRealIndex) {
        this.mKeyRealIndex = mKeyRealIndex;
    }

    public int getTakRealIndex() {
        return takRealIndex;
    }

    public void setTakRealIndex(int takRealIndex) {
        this.takRealIndex = takRealIndex;
    }

    public int getTpkRealIndex() {
        return tpkRealIndex;
    }

    public void setTpkRealIndex(int tpkRealIndex) {
        this.tpkRealIndex = tpkRealIndex;
    }

    public int getTdkRealIndex() {
        return tdkRealIndex;
    }

    public void setTdkRealIndex(int tdkRealIndex) {
        this.tdkRealIndex = tdkRealIndex;
    }

    public int getIsTmsKey() {
        return isTmsKey;
    }

    public void setIsTmsKey(int isTmsKey) {
        this.isTmsKey = isTmsKey;
    }
}
