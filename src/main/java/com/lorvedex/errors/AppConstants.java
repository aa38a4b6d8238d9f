/*
 * Declares a platform-type enum and a shared boxed Float threshold constant.
 */
package com.lorvedex.errors;

public class AppConstants {
    public static enum PlatformType {

        ANDROID_APP,

        DESKTOP_APP,

        GBA
    }

    public static final Float THRESHOLD = 0.1f;
}
