package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * 自定义推流数据: the bitmap the renderer draws over the preview.
 */
public interface ICustomData {
    Bitmap getBmp();
}
