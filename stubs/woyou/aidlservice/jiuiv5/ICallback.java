// Stand-in for the Sunmi printer service's AIDL callback (woyou.aidlservice.jiuiv5.ICallback), which
// is not served, hand-written as AIDL would generate it; the app only ever passes null.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

/**
 * Has no nested Stub class, which AIDL output always contains.
 */
public interface ICallback extends IInterface {
}
