package com.ralvinix.sandouqi;

import android.view.ViewGroup;

/**
 * واجهة ماسح الباركود. الحالات تُمرَّر عبر Listener.onState.
 */
public interface BarcodeScanner {
    // حالات الماسح
    /**
     * These values arrive as the state argument of Listener.onState. LOW_LIGHT and LIGHT_OK are
     * reported separately as the light level changes.
     */
    int STATE_STARTED      = 0;
    int STATE_NO_CAMERA    = 1;
    int STATE_OPEN_FAILED  = 2;
    int STATE_LOW_LIGHT    = 3;
    int STATE_LIGHT_OK     = 4;

    interface Listener {
        /** قراءة باركود. code = نص الكود، format = اسم النوع. */
        void onBarcode(String code, String format);
        /** تغيّر حالة الماسح. detail نص إضافي. */
        void onState(int state, String detail);
    }

    void start();
    void attach(ViewGroup parent);
    void setPaused(boolean p);
    void release();

    void setTorch(boolean on);
    boolean isTorchSupported();
    boolean isTorchOn();

    void stop();
}
