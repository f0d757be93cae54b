/*
 * Gathers the SDK's integer result codes and a small holder that pairs a raw response byte array
 * with a qpboc flag. The codes are grouped by sign and by hundreds. Two general codes are ±1. The
 * 2xx and -2xx values carry no EMV_ prefix, the 3xx and -3xx values mostly carry SDK_EMV_, and the
 * -4xx and 4xx values cover SDK_EMV_CTLS_SELECT_APP and the SDK_VAS_ codes. The holder keeps
 * whatever it is given, with no checking.
 */
package com.dorvovan.libpboc;

public class EmvResult {
	/**
	 * General success and failure values, the same 1 and -1 used by the native wrappers and
	 * callbacks.
	 */
	public static final int SDK_OK = 1;
	public static final int SDK_ERR = -1;

	/**
	 * Positive codes from 201 up to 215, with no EMV_ prefix.
	 */
	public static final int SDK_OfflineApprove = 201;
	public static final int SDK_OnlineApprove = 202;
	public static final int SDK_OnlineWait = 203;
	public static final int SDK_UserSelect = 204;
	public static final int SDK_ShowRandNum = 205;
	public static final int SDK_NeedRefer = 206;
	public static final int SDK_NeedReversal = 207;
	public static final int SDK_DispLog = 208;
	public static final int SDK_ReadLogEnd = 209;
	public static final int SDK_TransOnlineApprove = 210;
	public static final int SDK_TransOfflineApprove = 211;
	public static final int SDK_IccEasyFlow = 212;
	public static final int SDK_ReadECBalance = 213;
	public static final int SDK_TransOK_ARPCErr = 214;
	public static final int SDK_ICCNoCapk = 215;

	/**
	 * Negative codes with no prefix run from -201 to -214 and then -221. The numbers between them,
	 * -215 to -220, are declared further down.
	 */
	public static final int SDK_PSENotFoundErr = -201;
	public static final int SDK_OfflineDecline = -202;
	public static final int SDK_OnlineDecline = -203;
	public static final int SDK_IccDataFormatErr = -204;
	public static final int SDK_IccCommandErr = -205;
	public static final int SDK_IccReturnErr = -206;
	public static final int SDK_NoAppSelErr = -207;
	public static final int SDK_IccDataRedundErr = -208;
	public static final int SDK_NotAcceptErr = -209;
	public static final int SDK_CancelTransErr = -210;
	public static final int SDK_CardBlockErr = -211;
	public static final int SDK_AppTimeOutErr = -212;
	public static final int SDK_NeedMagCardErr = -213;
	public static final int SDK_AppBlockErr = -214;
	public static final int SDK_TransTerminateErr = -221;

	/**
	 * Positive SDK_EMV_ codes are scattered through this block, so a reader looking for a value in
	 * the 3xx range should check all of these declarations.
	 */
	public static final int SDK_EMV_CARDINEXCEPTION = 307;

	public static final int SDK_EMV_NEW_EASY_FLOW = 304;
	public static final int SDK_EMV_NEW_ENDAPPLICATION = -330;

	/**
	 * Several names come in pairs that share a base value with opposite signs, such as
	 * SDK_EMV_TransOnlineApprove at 302 and SDK_EMV_TransOnlineDecline at -302.
	 */
	public static final int SDK_EMV_TransOfflineDecline =-301;
	public static final int SDK_EMV_TransOnlineApprove =302;
	public static final int SDK_EMV_TransOnlineDecline =-302;
	public static final int SDK_EMV_TransTerminateErr=-303;
 
	public static final int SDK_EMV_TransNotAcceptErr = -304;
	public static final int SDK_EMV_IccDataFormatErr = -305;
	public static final int SDK_EMV_IccCommandErr = -306;
	public static final int SDK_EMV_IccReturnErr = -307;
	public static final int SDK_EMV_NoAppSelErr = -308;
	public static final int SDK_EMV_IccDataRedundErr = -309;
	public static final int SDK_EMV_NotAcceptErr = -310;
	public static final int SDK_EMV_CancelTransErr = -311;
	public static final int SDK_EMV_CardBlockErr = -312;
	public static final int SDK_EMV_AppBlockErr = -315;
	public static final int SDK_EMV_AppTimeOutErr = -313;
	public static final int SDK_EMV_NeedMagCardErr = -314;
	public static final int SDK_EMV_InitAppNotAcceptErr = -316;
	public static final int SDK_EMV_AppSelectTryAgainErr = -317;
	
	/**
	 * Continues the negative SDK_EMV_ series from -318 to -331, with -330 declared above as
	 * SDK_EMV_NEW_ENDAPPLICATION.
	 */
	public static final int SDK_EMV_READCARDAGAIN = -318;
	public static final int SDK_EMV_SWITCHINTERFACE = -319;
	public static final int SDK_EMV_FixedAidAbsentErr = -320;
	public static final int SDK_EMV_NoLogErr = -321;
	 public static final int SDK_EMV_PPSENotFoundErr=-322;
	 public static final int SDK_EMV_PPSERev6A82=-323;
	 public static final int SDK_EMV_CardInException=-324;
	 
	 public static final int SDK_EMV_NEW_SEEPHONE=-325;
	 public static final int SDK_EMV_NEW_ReadLogEnd=-326;
	 public static final int SDK_EMV_NEW_UserSelect=-327;
	 public static final int SDK_EMV_NEW_TransTryAgain=-328;
	 public static final int SDK_EMV_NEW_TORN =-329;
	 public static final int SDK_EMV_USE_OTHER_CARD=-331;
	 
	 public static final int SDK_EMV_TransOfflineApprove = 301;
	 public static final int SDK_EMV_TransOnlineWait = 303;
	 public static final int SDK_EMV_ReadLogEnd = 305;
	 public static final int SDK_EMV_UserSelect = 304;
	 public static final int SDK_EMV_SEEPHONE = 306;
	 public static final int SDK_EMV_CTLS_SELECT_APP = -401;
	
	/**
	 * The only positive codes in the 4xx band.
	 */
	public static final int SDK_VAS_NEED_PAYMENT = 401;
	public static final int SDK_VAS_NO_PAYMENT = 402;
	
	/**
	 * Declared in descending order from -230 to -215, filling the gaps left in the earlier block
	 * of -2xx errors.
	 */
	public static final int SDK_EcLackBalanceErr = -230;
	public static final int SDK_QpbocReadLastLogErr = -229;
	public static final int SDK_FixedAidAbsentErr = -228;
	public static final int SDK_ECNotSupportErr = -226;
	public static final int SDK_ECLoadErr = -227;
	public static final int SDK_AppExpiredErr = -225;
	public static final int SDK_AppEffectErr = -224;
	public static final int SDK_UsePbocErr = -223;
	public static final int SDK_TransNotAcceptErr = -222;
	public static final int SDK_TransOfflineDeclineErr = -220;
	public static final int SDK_TransOnlineDeclineErr = -219;
	public static final int SDK_CDAFormatErr = -218;
	public static final int SDK_NoLogErr = -217;
	public static final int SDK_AppSelectTryAgainErr = -216;
	public static final int SDK_InitAppNotAcceptErr = -215;

	/**
	 * SDK_Plz_See_Phone is -109, the only code outside the hundreds bands used elsewhere in this
	 * class.
	 */
	public static final int SDK_SEEPHONE = -242;
	public static final int SDK_Plz_See_Phone = -109;
	public static final int SDK_UseOtherCard = -241;
	public static final int SDK_QreadPayPassWaveCDAFail  = -240;
	public static final int SDK_QreadNotSPpaypassWave  = -239;
	public static final int SDK_NotSupportCurCardType = -238;
	public static final int SDK_ICCQProveFail =-237 ;
	public static final int SDK_BrushOnDealingRF = -236;
	public static final int SDK_Script72TimeOut = -235;
	public static final int SDK_QpbocAuthNoPerformed = -234;
	public static final int SDK_QpbocMoreCards = -233;
	public static final int SDK_QpbocNoCard = -232;
	public static final int SDK_QpbocDDAAuthFail = -231;

	/**
	 * The VAS error codes run from -413 to -420, declared in two groups.
	 */
	public static final int SDK_VAS_NO_APP_SELECT				= -417;
	public static final int SDK_VAS_RETURN_ERROR				= -416;
	public static final int SDK_VAS_DATA_FORMAT_ERROR			= -415;
	public static final int SDK_VAS_GET_DATA_TRY_AGAIN			= -414;
	public static final int SDK_VAS_APP_TIMEOUT					= -413;

	public static final int SDK_VAS_SECURITY_ERROR				= -418;
	public static final int SDK_VAS_MALLOCFILED					= -419;
	public static final int SDK_VAS_BUF_NOT_ENOUGH				= -420;

	/**
	 * The response array is stored and returned by reference, so changes made through the caller's
	 * array are seen by getResponse.
	 */
	private byte[] response;
	/**
	 * False until setQpboc is called, because the constructor sets only the response.
	 */
	private boolean qpboc;
	
	public EmvResult(byte[] response)
	{
		this.response = response;
	}
	
	public byte[] getResponse()
	{
		return response;
	}
	
	public boolean isQpboc()
	{
		return qpboc;
	}
	
	public void setQpboc(boolean b)
	{
		qpboc = b;
	}

	public void setResponse(byte[] response) {
		this.response = response;
	}
}
