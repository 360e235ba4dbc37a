/*
 * Builds Android platform objects (a tracing-config builder, a class loader) and sets color and
 * config fields of BitmapFactory.Options, each in one stateless static call.
 */
package com.google.common.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

public final class Internal$$ExternalSyntheticApiModelOutline0 {

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath,
                                                                     ClassLoader parent) {
        // The returned loader searches dexPath before asking parent, reversing the usual
        // parent-first lookup.
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void noOp() {
        // No Op.
    }

    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        // BitmapFactory also writes the out fields while decoding, so a later decode with these
        // options replaces this value.
        options.outColorSpace = colorSpace;
    }

}
