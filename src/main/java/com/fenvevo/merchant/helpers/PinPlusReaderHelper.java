/*
 * Helpers for a Bluetooth card reader: restarting or aborting a scan through the discovery
 * controller singleton, querying a firmware update endpoint, and checking whether the selected
 * reader still needs connection setup. Saved addresses and connection modes come from the user
 * preferences held by CoreState. Firmware results are written into the FirmwareUpdateInfoModel
 * singleton from the network callback, so they land only after checkForFirmwareUpdates has already
 * returned.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;

public class PinPlusReaderHelper {

    public void startPinPlusBTRescan() {
        String deviceAddress = CoreState.Instance().getUserPreferences().getPinPlusGmxBtSmartAddress();
        PinPlusBTSmartDiscoveryController.getInstance().startScan(CoreState.getReaderType(), deviceAddress);
    }

    public void abortBTScan(final PinPlusBTSmartDiscoveryController.ScanAbortListener scanAbortListener) {
        PinPlusBTSmartDiscoveryController.abortScan(scanAbortListener);
    }

    /**
     * Queries the server only when the model says a check is due for this device. Otherwise, while
     * a mandatory deadline is near, it just clears the notified flag without any request.
     */
    public static void checkForFirmwareUpdates(final CardReaderDeviceInfo deviceInfo) {
        if (FirmwareUpdateInfoModel.Instance().shouldCheckForUpdates(deviceInfo)) {
            final rpcActionGetFirmwareUpdateInfo fwInfoAction = new rpcActionGetFirmwareUpdateInfo(deviceInfo);
            // Routes the action to the endpoint configured for the reader firmware API.
            EndpointResolver.setActionUrlForApi(fwInfoAction, Directive.Api.TXGW_READER_FW);
            // The handler has no dialog and no chained handler, so its onEvent only dispatches to
            // showErrorMessage, onError or onSuccess.
            rpcManager.Instance().postAction(fwInfoAction, new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetFirmwareUpdateInfo>() {
                        @Override
                        public void showErrorMessage(rpcEvent response) {
                            // errors are only logged, never shown to the user
                        }

                        @Override
                        public void onError(rpcEvent response) {
                            Log.e("Error accessing firmware update API", response.getTechnicalErrorMessage());
                        }

                        @Override
                        public void onSuccess(rpcEventGetFirmwareUpdateInfo response) {
                            // An up-to-date reply marks this device as having no update; any other
                            // reply stores the returned firmware info against the device.
                            if (response.getFirmwareInfo().isUpToDate()) {
                                FirmwareUpdateInfoModel.Instance().setNoUpdateAvailable(deviceInfo);
                            } else {
                                FirmwareUpdateInfoModel.Instance().updateFirmwareInfo(deviceInfo, response.getFirmwareInfo());
                            }
                        }
                    }
            );
        } else if (FirmwareUpdateInfoModel.Instance().isMandatoryDeadlineSoon()) {
            FirmwareUpdateInfoModel.Instance().setUserWasNotified(false);
        }
    }

    /**
     * GMX needs setup while its connection mode is NOT_SET. Air needs setup while no address is
     * saved for its chosen mode. Any other reader, or none selected, returns false.
     */
    public static boolean isSetupRequired() {
        boolean setupRequired = false;
        if (CoreState.isPinPlusGMXSelected()) {
            setupRequired = CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() == ConnectionMode.NOT_SET;
        } else if (CoreState.isPinPlusAirSelected()) {
            // Any mode other than BLUETOOTH_SMART, NOT_SET included, is checked against the
            // classic address.
            if (CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
                setupRequired = CoreState.Instance().getUserPreferences().getPinPlusAirBtSmartAddress() == null;
            } else {
                setupRequired = CoreState.Instance().getUserPreferences().getPinPlusAirBtClassicAddress() == null;
            }
        }
        return setupRequired;
    }

}
