// Stand-in for the card-reader SDK's start-up call, written from this project's callers
// (MyApplication); the SDK is not in the commit and not served. The stand-in keeps no state.
package com.fenvevo.merchant.reader.api;

import android.content.Context;

public class SumUpState {
    public static void init(Context context) {
    }
}
