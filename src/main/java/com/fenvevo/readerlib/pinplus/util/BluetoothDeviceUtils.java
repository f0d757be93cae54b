package com.fenvevo.readerlib.pinplus.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Util Class to extend functionality of bluetooth device with hidden API calls. Contains
 * extra functionality for pinplus
 */
public class BluetoothDeviceUtils {

	/**
	 * starts a bounding with a remote device
	 *
	 * @param device to bound with
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean createBond(BluetoothDevice device) {
		boolean returnValue = false;

		// From KitKat on the public createBond is called; older releases reach the hidden method
		// by reflection.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			returnValue = device.createBond();
		} else {
			try {
				Method setPairingConfirmation = BluetoothDevice.class.getMethod("createBond");
				returnValue = (Boolean) setPairingConfirmation.invoke(device);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		return returnValue;
	}

	/**
	 * removes the bounding with a remote device
	 *
	 * @param device to remove bound with
	 */
	public static void removeBond(BluetoothDevice device) {
		try {
			// Always goes through reflection. Any failure is logged and swallowed, and the caller
			// gets no result.
			Method removeBond = BluetoothDevice.class.getMethod("removeBond");
			removeBond.invoke(device);
		} catch (Exception e) {
			Log.e(e.toString());
		}
	}

	/**
	 * set permanent pairing confirmation for the device
	 *
	 * @param device to confirm pairing for
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setPairingConfirmation(BluetoothDevice device) {
		// Same split as createBond. Nothing is returned, so a failed confirmation below KitKat
		// goes unnoticed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			device.setPairingConfirmation(true);
		} else {
			try {
				Method setPairingConfirmation = BluetoothDevice.class.getMethod("setPairingConfirmation", boolean.class);
				setPairingConfirmation.invoke(device, true);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method to get the bluetooth device by address without listening
	 * for device scan event.
	 * Return {@code null} in case device does not exist
	 *
	 * @param address of the bluetooth device
	 * @return instance of the device
	 */
	@Nullable
	public static BluetoothDevice getBluetoothDeviceByAddress(final String address) {
		BluetoothDevice realDevice = null;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// A missing adapter throws instead of returning null; null means only that no bonded
		// device matched.
		if (mBluetoothAdapter == null) {
			throw new IllegalStateException("Default bluetooth adapter is null. This device doesn't have Bluetooth");
		}

		Set<BluetoothDevice> pairedDevs = mBluetoothAdapter.getBondedDevices();

		// Only bonded devices are searched. The address must match exactly, case included, and the
		// first match wins.
		for (BluetoothDevice device : pairedDevs) {
			if (device.getAddress().equals(address)) {
				realDevice = device;
				break;
			}
		}

		return realDevice;
	}

	/**
	 * Method to determine whether the passed device address belongs to the paired device
	 *
	 * @param address of the device
	 * @return true if the device is paired and false otherwise
	 */
	public static boolean isPairedDevice(final String address) {

		boolean result = false;

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		if (!pairedDevices.isEmpty()) {
			for (BluetoothDevice device : pairedDevices) {
				// A null address never matches, so it yields false.
				if (device.getAddress().equals(address)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
}
