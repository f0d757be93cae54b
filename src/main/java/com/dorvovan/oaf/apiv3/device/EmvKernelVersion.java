/*
 * Holds version text as public string constants, grouped in blocks by a model prefix in the field
 * name, with each block giving an L1 contact and an L1 contactless entry and then L2 entries named
 * after card schemes. The class has no methods, no mutable state and no required call order:
 * callers read the one field they need by name. Several entries are empty strings, and the P100
 * and F900 blocks are empty throughout and declare two fewer names than the others. Many L2 values
 * repeat word for word across blocks, so a block usually differs from another in only a few
 * fields.
 */
package com.dorvovan.oaf.apiv3.device;

/**
 * Every member is public static final and set from a string literal, so each is a constant
 * variable. Java copies such values into the classes that read them, so a class built against an
 * older copy keeps the old text until it is rebuilt too. The implicit public constructor allows
 * instances, but an instance carries nothing the static fields do not already give.
 */
public class EmvKernelVersion {

    /**
     * Names follow EMV_KERNEL_<model>_<L1 or L2>_<suffix>: the L1 suffixes are CONTACT and
     * CONTACTLESS, and the L2 suffixes are CONTACT plus eleven scheme names, fourteen fields per
     * block. For example, the CT20 contactless L1 text is built as "<model>-PCD Version V1.0".
     */
    public static final String EMV_KERNEL_CT20_L1_CONTACT = "CT20-IFM Version V1.0";
    public static final String EMV_KERNEL_CT20_L1_CONTACTLESS = "CT20-PCD Version V1.0";
    public static final String EMV_KERNEL_CT20_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_CT20_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_CT20_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_CT20_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_CT20_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_CT20_L2_DISCOVER = "XGD-DPAS V2.0";
    /**
     * Empty entries hold "" rather than null, so length(), isEmpty() or equals() called on them
     * return normally instead of throwing, and string concatenation adds nothing.
     */
    public static final String EMV_KERNEL_CT20_L2_MIR = "";
    public static final String EMV_KERNEL_CT20_L2_INTERAC = "";
    public static final String EMV_KERNEL_CT20_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_CT20_L2_CPACE = "";
    public static final String EMV_KERNEL_CT20_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_CT20_L2_PURE = "XGD-PURE V1.0";

    /**
     * Apart from the two L1 fields, every EF20 value has the same text as its CT20 counterpart.
     * Equal string literals are interned to one object, so these pairs are the same String
     * instance and compare equal with both equals and ==.
     */
    public static final String EMV_KERNEL_EF20_L1_CONTACT = "EF20-IFM Version V1.0";
    public static final String EMV_KERNEL_EF20_L1_CONTACTLESS = "EF20-PCD Version V1.0";
    public static final String EMV_KERNEL_EF20_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_EF20_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_EF20_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_EF20_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_EF20_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_EF20_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_EF20_L2_MIR = "";
    public static final String EMV_KERNEL_EF20_L2_INTERAC = "";
    public static final String EMV_KERNEL_EF20_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_EF20_L2_CPACE = "";
    public static final String EMV_KERNEL_EF20_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_EF20_L2_PURE = "XGD-PURE V1.0";

    /**
     * UN20 departs from CT20 in three L2 fields: CONTACT carries a different kernel name at V4.3f
     * instead of V4.4, PAYPASS is V3.1 instead of V3.2, and INTERAC is filled in.
     */
    public static final String EMV_KERNEL_UN20_L1_CONTACT = "UN20-IFM Version V1.0";
    public static final String EMV_KERNEL_UN20_L1_CONTACTLESS = "UN20-PCD Version V1.0";
    public static final String EMV_KERNEL_UN20_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    public static final String EMV_KERNEL_UN20_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_UN20_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_UN20_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_UN20_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_UN20_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_UN20_L2_MIR = "";
    /**
     * This is the only INTERAC field in the class holding non-empty text; in every other block it
     * is "" or absent.
     */
    public static final String EMV_KERNEL_UN20_L2_INTERAC = "XGD-Interac V1.0";
    public static final String EMV_KERNEL_UN20_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_UN20_L2_CPACE = "";
    public static final String EMV_KERNEL_UN20_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_UN20_L2_PURE = "XGD-PURE V1.0";

    /**
     * Every UN10 L2 value equals the matching CT20 and EF20 value, so only the two L1 strings tell
     * these three blocks apart.
     */
    public static final String EMV_KERNEL_UN10_L1_CONTACT = "UN10-IFM Version V1.0";
    public static final String EMV_KERNEL_UN10_L1_CONTACTLESS = "UN10-PCD Version V1.0";
    public static final String EMV_KERNEL_UN10_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_UN10_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_UN10_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_UN10_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_UN10_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_UN10_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_UN10_L2_MIR = "";
    public static final String EMV_KERNEL_UN10_L2_INTERAC = "";
    public static final String EMV_KERNEL_UN10_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_UN10_L2_CPACE = "";
    public static final String EMV_KERNEL_UN10_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_UN10_L2_PURE = "XGD-PURE V1.0";

    /**<N6 pro*/
    public static final String EMV_KERNEL_N6PRO_L1_CONTACT = "N6Pro-IFM Version V1.0";
    /**
     * The fields in this block are declared in a different order from the blocks above, with
     * UNIONPAY and DISCOVER before CPACE and RUPAY. Order has no effect on reads by name, and
     * Class.getDeclaredFields makes no promise of any order, so code that walks the fields
     * reflectively must match them by name and not by position.
     */
    public static final String EMV_KERNEL_N6PRO_L1_CONTACTLESS = "N6Pro-PCD Version V1.0";
    public static final String EMV_KERNEL_N6PRO_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N6PRO_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N6PRO_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N6PRO_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N6PRO_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N6PRO_L2_CPACE = "";
    public static final String EMV_KERNEL_N6PRO_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N6PRO_L2_MIR = "";
    public static final String EMV_KERNEL_N6PRO_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N6PRO_L2_PURE = "XGD-PURE V1.0";
    public static final String EMV_KERNEL_N6PRO_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N6PRO_L2_INTERAC = "";

    /**<N6 lite*/
    public static final String EMV_KERNEL_N6LITE_L1_CONTACT = "N6Lite-IFM Version V1.0";
    /**
     * The N6LITE L2 values match N6PRO field for field, including the empty CPACE, MIR and
     * INTERAC; only the two L1 strings differ.
     */
    public static final String EMV_KERNEL_N6LITE_L1_CONTACTLESS = "N6Lite-PCD Version V1.0";
    public static final String EMV_KERNEL_N6LITE_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N6LITE_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N6LITE_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N6LITE_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N6LITE_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N6LITE_L2_CPACE = "";
    public static final String EMV_KERNEL_N6LITE_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N6LITE_L2_MIR = "";
    public static final String EMV_KERNEL_N6LITE_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N6LITE_L2_PURE = "XGD-PURE V1.0";
    public static final String EMV_KERNEL_N6LITE_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N6LITE_L2_INTERAC = "";

    /**<N6*/
    public static final String EMV_KERNEL_N6_L1_CONTACT = "N6-IFM Version V2.0";
    /**
     * N6 stands apart from N6PRO and N6LITE: its L1 pair is at V2.0, CONTACT is at V4.3 rather
     * than V4.4, and PAYPASS is at V3.1 rather than V3.2.
     */
    public static final String EMV_KERNEL_N6_L1_CONTACTLESS = "N6-PCD Version V2.0";
    public static final String EMV_KERNEL_N6_L2_CONTACT = "XGD-EMVCT Version V4.3";
    public static final String EMV_KERNEL_N6_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_N6_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N6_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N6_L2_DISCOVER = "XGD-DPAS V2.0";
    /**
     * CPACE is non-empty only in the N6, N62, N86 and N96 blocks, and all four hold the same
     * Version 1.1 text.
     */
    public static final String EMV_KERNEL_N6_L2_CPACE = "XGD-CPACE-XAP Version 1.1";
    public static final String EMV_KERNEL_N6_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N6_L2_MIR = "";
    public static final String EMV_KERNEL_N6_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N6_L2_PURE = "XGD-PURE V1.0";
    public static final String EMV_KERNEL_N6_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N6_L2_INTERAC = "";

    /**<N5*/
    public static final String EMV_KERNEL_N5_L1_CONTACT = "N5-IFM Version V4.0";
    /**
     * This value does not fit the "<model>-PCD Version Vx.y" pattern of the other L1 entries: it
     * uses a space instead of a hyphen and a two-digit minor part. Splitting on "-" yields one
     * piece here, against two for "N6-PCD Version V2.0", so parsing that assumes one format gets
     * different pieces for this entry.
     */
    public static final String EMV_KERNEL_N5_L1_CONTACTLESS = "N5 PCD Version V4.01";
    public static final String EMV_KERNEL_N5_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N5_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N5_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N5_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    /**
     * DISCOVER is at V1.0 here and in N3, at V2.1 in N86, and at V2.0 in the other non-empty
     * blocks.
     */
    public static final String EMV_KERNEL_N5_L2_DISCOVER = "XGD-DPAS V1.0";
    public static final String EMV_KERNEL_N5_L2_MIR = "XGDN5SW V1.0";
    public static final String EMV_KERNEL_N5_L2_INTERAC = "";
    public static final String EMV_KERNEL_N5_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N5_L2_CPACE = "";
    public static final String EMV_KERNEL_N5_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N5_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    /**
     * This PURE text has a lowercase "v" and lacks the prefix the other PURE values share. Because
     * String.equals is case-sensitive, it never equals another block's PURE text, even apart from
     * the prefix.
     */
    public static final String EMV_KERNEL_N5_L2_PURE = "PURE CL v1.0";

    /**<N3*/
    public static final String EMV_KERNEL_N3_L1_CONTACT = "N3-IFM Version V1.0";
    public static final String EMV_KERNEL_N3_L1_CONTACTLESS = "N3-PCD Version V1.0";
    public static final String EMV_KERNEL_N3_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    /**
     * PAYPASS here has a three-part number, V3.1.1, where the other blocks use two parts.
     * Splitting on "." yields three pieces for this entry and two for the rest.
     */
    public static final String EMV_KERNEL_N3_L2_PAYPASS = "MCLKERNEL V3.1.1";
    public static final String EMV_KERNEL_N3_L2_PAYWAVE = "XGDVCPS Version 1.0";
    /**
     * The UNIONPAY text here is lowercase and lacks the trailing year suffix the other blocks
     * carry, so it matches none of them.
     */
    public static final String EMV_KERNEL_N3_L2_UNIONPAY = "XGD qpboc L2";
    public static final String EMV_KERNEL_N3_L2_DISCOVER = "XGD-DPAS V1.0";
    public static final String EMV_KERNEL_N3_L2_MIR = "XGDN3SW V1.0";
    public static final String EMV_KERNEL_N3_L2_INTERAC = "";
    /**
     * Outside the all-empty P100 and F900 blocks, N3 is the only block whose JCB and PURE entries
     * are both empty.
     */
    public static final String EMV_KERNEL_N3_L2_JCB = "";
    public static final String EMV_KERNEL_N3_L2_CPACE = "";
    public static final String EMV_KERNEL_N3_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N3_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N3_L2_PURE = "";

    /**<N62*/
    public static final String EMV_KERNEL_N62_L1_CONTACT = "N62-IFM Version V1.0";
    public static final String EMV_KERNEL_N62_L1_CONTACTLESS = "N62-PCD Version V1.0";
    /**
     * N62 follows the common L2 values of CT20 and also fills in CPACE.
     */
    public static final String EMV_KERNEL_N62_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N62_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N62_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N62_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N62_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N62_L2_MIR = "";
    public static final String EMV_KERNEL_N62_L2_INTERAC = "";
    public static final String EMV_KERNEL_N62_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N62_L2_CPACE = "XGD-CPACE-XAP Version 1.1";
    public static final String EMV_KERNEL_N62_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N62_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N62_L2_PURE = "XGD-PURE V1.0";

    /**<N86pro*/
    public static final String EMV_KERNEL_N86PRO_L1_CONTACT = "N86Pro-IFM Version V1.0";
    /**
     * N86PRO matches N62 in every L2 field except CPACE, which is empty here.
     */
    public static final String EMV_KERNEL_N86PRO_L1_CONTACTLESS = "N86Pro-PCD Version V1.0";
    public static final String EMV_KERNEL_N86PRO_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N86PRO_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N86PRO_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N86PRO_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N86PRO_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N86PRO_L2_MIR = "";
    public static final String EMV_KERNEL_N86PRO_L2_INTERAC = "";
    public static final String EMV_KERNEL_N86PRO_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N86PRO_L2_CPACE = "";
    public static final String EMV_KERNEL_N86PRO_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N86PRO_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N86PRO_L2_PURE = "XGD-PURE V1.0";

    /**<N86*/
    public static final String EMV_KERNEL_N86_L1_CONTACT = "N86-IFM Version V1.7";
    /**
     * The N86 L1 pair is at V1.7, the highest L1 number among the filled-in blocks.
     */
    public static final String EMV_KERNEL_N86_L1_CONTACTLESS = "N86-PCD Version V1.7";
    public static final String EMV_KERNEL_N86_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N86_L2_PAYPASS = "XGD-MCL V3.2";
    /**
     * Unlike the other PAYWAVE entries, this one has no "V" before its version number, so a check
     * for " V1.0" at the end does not match it.
     */
    public static final String EMV_KERNEL_N86_L2_PAYWAVE = "XGDVCPS 1.0";
    public static final String EMV_KERNEL_N86_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N86_L2_DISCOVER = "XGD-DPAS V2.1";
    public static final String EMV_KERNEL_N86_L2_MIR = "";
    public static final String EMV_KERNEL_N86_L2_INTERAC = "";
    public static final String EMV_KERNEL_N86_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N86_L2_CPACE = "XGD-CPACE-XAP Version 1.1";
    public static final String EMV_KERNEL_N86_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N86_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N86_L2_PURE = "XGD-PURE V1.0";

    /**<N96*/
    public static final String EMV_KERNEL_N96_L1_CONTACT = "N96-IFM Version V1.0";
    public static final String EMV_KERNEL_N96_L1_CONTACTLESS = "N96-PCD Version V1.0";
    /**
     * CONTACT, PAYPASS, PAYWAVE, UNIONPAY, DISCOVER, JCB, CPACE, EXPRESSPAY and PURE in N96 have
     * the same text as in N62.
     */
    public static final String EMV_KERNEL_N96_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N96_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N96_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N96_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N96_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N96_L2_MIR = "XGD qSPARC";
    public static final String EMV_KERNEL_N96_L2_INTERAC = "";
    public static final String EMV_KERNEL_N96_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N96_L2_CPACE = "XGD-CPACE-XAP Version 1.1";
    public static final String EMV_KERNEL_N96_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N96_L2_RUPAY = "";
    public static final String EMV_KERNEL_N96_L2_PURE = "XGD-PURE V1.0";

    /**<N80*/
    public static final String EMV_KERNEL_N80_L1_CONTACT = "N80-IFM Version V1.0";
    /**
     * N80 and N92 hold identical L2 values, including empty CPACE, INTERAC and MIR; only their L1
     * strings differ.
     */
    public static final String EMV_KERNEL_N80_L1_CONTACTLESS = "N80-PCD Version V1.0";
    public static final String EMV_KERNEL_N80_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N80_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N80_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N80_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N80_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N80_L2_CPACE = "";
    public static final String EMV_KERNEL_N80_L2_INTERAC = "";
    public static final String EMV_KERNEL_N80_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N80_L2_MIR = "";
    public static final String EMV_KERNEL_N80_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N80_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N80_L2_PURE = "XGD-PURE V1.0";

    /**<N92*/
    public static final String EMV_KERNEL_N92_L1_CONTACT = "N92-IFM Version V1.0";
    /**
     * The N92 block differs from N80 only in the model prefix of its two L1 strings.
     */
    public static final String EMV_KERNEL_N92_L1_CONTACTLESS = "N92-PCD Version V1.0";
    public static final String EMV_KERNEL_N92_L2_CONTACT = "XGD-EMVCT Version V4.4";
    public static final String EMV_KERNEL_N92_L2_PAYPASS = "XGD-MCL V3.2";
    public static final String EMV_KERNEL_N92_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N92_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N92_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N92_L2_CPACE = "";
    public static final String EMV_KERNEL_N92_L2_INTERAC = "";
    public static final String EMV_KERNEL_N92_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N92_L2_MIR = "";
    public static final String EMV_KERNEL_N92_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N92_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N92_L2_PURE = "XGD-PURE V1.0";

    /**<P100*/
    public static final String EMV_KERNEL_P100_L1_CONTACT = "";
    /**
     * Every P100 field is "", and the block declares twelve names rather than fourteen, with no
     * INTERAC or CPACE. A reference to EMV_KERNEL_P100_L2_INTERAC fails to compile, and
     * Class.getField with that name throws NoSuchFieldException.
     */
    public static final String EMV_KERNEL_P100_L1_CONTACTLESS = "";
    public static final String EMV_KERNEL_P100_L2_CONTACT = "";
    public static final String EMV_KERNEL_P100_L2_PAYPASS = "";
    public static final String EMV_KERNEL_P100_L2_PAYWAVE = "";
    public static final String EMV_KERNEL_P100_L2_UNIONPAY = "";
    public static final String EMV_KERNEL_P100_L2_DISCOVER = "";
    public static final String EMV_KERNEL_P100_L2_MIR = "";
    public static final String EMV_KERNEL_P100_L2_JCB = "";
    public static final String EMV_KERNEL_P100_L2_EXPRESSPAY = "";
    public static final String EMV_KERNEL_P100_L2_RUPAY = "";
    public static final String EMV_KERNEL_P100_L2_PURE = "";

    /**<F900*/
    public static final String EMV_KERNEL_F900_L1_CONTACT = "";
    /**
     * F900 has the same twelve-field layout as P100, also with every value empty and no INTERAC or
     * CPACE name.
     */
    public static final String EMV_KERNEL_F900_L1_CONTACTLESS = "";
    public static final String EMV_KERNEL_F900_L2_CONTACT = "";
    public static final String EMV_KERNEL_F900_L2_PAYPASS = "";
    public static final String EMV_KERNEL_F900_L2_PAYWAVE = "";
    public static final String EMV_KERNEL_F900_L2_UNIONPAY = "";
    public static final String EMV_KERNEL_F900_L2_DISCOVER = "";
    public static final String EMV_KERNEL_F900_L2_MIR = "";
    public static final String EMV_KERNEL_F900_L2_JCB = "";
    public static final String EMV_KERNEL_F900_L2_EXPRESSPAY = "";
    public static final String EMV_KERNEL_F900_L2_RUPAY = "";
    public static final String EMV_KERNEL_F900_L2_PURE = "";

    /**
     * Each N82 value matches the corresponding UN20 value except INTERAC, which is empty here.
     * That includes the V4.3f contact kernel and PAYPASS at V3.1.
     */
    public static final String EMV_KERNEL_N82_L1_CONTACT = "N82-IFM Version V1.0";
    public static final String EMV_KERNEL_N82_L1_CONTACTLESS = "N82-PCD Version V1.0";
    public static final String EMV_KERNEL_N82_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    public static final String EMV_KERNEL_N82_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_N82_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N82_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N82_L2_DISCOVER = "XGD-DPAS V2.0";
    public static final String EMV_KERNEL_N82_L2_INTERAC = "";
    public static final String EMV_KERNEL_N82_L2_MIR = "";
    public static final String EMV_KERNEL_N82_L2_JCB = "XGD-J/Speedy V1.0";
    public static final String EMV_KERNEL_N82_L2_CPACE = "";
    public static final String EMV_KERNEL_N82_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N82_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N82_L2_PURE = "XGD-PURE V1.0";
}
