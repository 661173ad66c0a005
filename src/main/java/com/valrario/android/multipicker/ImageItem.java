package com.valrario.android.multipicker;

public final class ImageItem {

    /**
     * مسیر فایل عکس در دستگاه
     */
    public String path;

    /**
     * علامت
     */
    public boolean selected = false;
}
