/*
 * Gives a per-device id: the hex SHA-1 of the build fingerprint joined with the serial, computed
 * once per class load.
 */
package com.lorvedex.metricscollector.utils;

import android.os.Build;

public class DeviceId {

    private static final String DEVICE_ID = calculateId();

    public String get() {
        return DEVICE_ID;
    }

    private static String calculateId() {
        String id = Build.FINGERPRINT.concat(Build.SERIAL);
        byte[] hashed = GenUtils.sha1(id);
        return GenUtils.bytesToHex(hashed);
    }
}
