// Stand-in for the vendor's com.dorvovan.oaf.apiv3.onMobileDataNetworkListener, written from this
// project's callers (Platform), which only name the type; the SmartPOS terminal SDK and its device
// can't be had.
package com.dorvovan.oaf.apiv3;

public interface onMobileDataNetworkListener {
}
