// Part of the host's stand-in: on a phone, external storage is /sdcard, which the app also names as
// a fixed path when it writes its sessions and its dashboard. Robolectric points it at a temporary
// folder, so this shadow gives /sdcard back, as the phone does.
package hostshadows;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowSdcardEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStorageDirectory() {
        return new File("/sdcard");
    }
}
