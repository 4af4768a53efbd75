/*
 * Builds an on-screen overlay from a view that a subclass supplies. addView places the view in a
 * FrameLayout by gravity or by ratio margins, and onUpdate lays it out again after an orientation
 * change. refreshOSD redraws the view into a reused ARGB bitmap whose size and scale follow the
 * output resolution's density, and moves the given Rect to where the bitmap should sit. Gravity
 * and ratio placement exclude each other, so whichever setter ran last wins. A main-looper Handler
 * runs delayed work, and removeCallbacks cancels it, removes the view and recycles the bitmap this
 * builder owns.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * OSD控件生成器
 *
 */
public abstract class OSDBuilder {
    /**
     * Reused between refreshes and recreated only when the scaled size changes; owned here and
     * recycled in removeCallbacks.
     */
    private Bitmap osdBitmap;
    private Context context;
    private int osdGravity = Gravity.BOTTOM | Gravity.LEFT;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them.
     */
    private Handler handler;

    public Context getContext() {
        return context;
    }

    public OSDBuilder(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置水印的位置
     *
     * @param osdGravity
     */
    public void setOSDGravity(int osdGravity) {
        this.osdGravity = osdGravity;
        // Choosing a gravity turns ratio placement off.
        useRatioMargins = false;
    }


    private float marginRatioX = 0.1f;
    private float marginRatioY = 0.9f;
    private boolean useRatioMargins = false;

    /**
     * 设置osd的绘制位置，这会放弃使用设置osd的{@link #setOSDGravity(int)}
     *
     * @param left_ratio 与屏幕左边的比率
     * @param top_ratio  与屏幕顶边的比率
     */
    public void setOSDRect(float left_ratio, float top_ratio) {
        // Ratios are clamped to [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0.
        marginRatioX = Math.min(1.0f, Math.max(0, left_ratio));
        marginRatioY = Math.min(1.0f, Math.max(0, top_ratio));
        useRatioMargins = true;
    }

    /**
     * 设置osd控件
     *
     * @param context
     * @return
     */
    protected abstract View getOSDView(Context context);

    /**
     * 刷新控件的显示内容
     *
     * @param osdView
     */
    protected abstract void onRefreshOSDView(View osdView);

    /**
     * 清除配置
     */
    protected abstract void cleanUp();

    /**
     * 延时任务
     *
     * @param runnable
     */
    public void post(Runnable runnable) {
        // Removing first means repeated posts of the same runnable collapse into a single run 200
        // ms after the latest post.
        removeCallBack(runnable);
        handler.postDelayed(runnable, 200);
    }

    /**
     * 清除回调
     *
     * @param runnable
     */
    public void removeCallBack(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * 延时任务
     *
     * @param osdView
     * @param runnable
     * @param timeInMillis
     */
    public boolean postDelayed(View osdView, Runnable runnable, long timeInMillis) {
        // Nothing is posted for a null view; otherwise the Handler's result is returned, false if
        // it could not queue the runnable.
        if (osdView != null) {
            handler.removeCallbacks(runnable);
            return handler.postDelayed(runnable, timeInMillis);
        }
        return false;
    }

    /**
     * 移除osdview，释放所有资源
     */
    public void removeCallbacks(View osdView, FrameLayout osdLayout, Runnable runnable) {
        // The bitmap is left null, so the next refreshOSD allocates a fresh one.
        handler.removeCallbacks(runnable);
        removeOSDView(osdView, osdLayout);
        if (osdBitmap != null) {
            if (!osdBitmap.isRecycled()) {
                osdBitmap.recycle();
            }
            osdBitmap = null;
        }
    }

    /**
     * 添加osd区域
     *
     * @param osdLayout
     * @param isLandscape
     * @return
     */
    public View addView(FrameLayout osdLayout, boolean isLandscape, boolean visible) {
        View osdView = getOSDView(getContext());
        // A subclass may return null to have no overlay, and then nothing is added.
        if (osdView == null) {
            return null;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        if (!useRatioMargins) {
            params.gravity = osdGravity;
        }
        // The layout's left and top offsets, taken as absolute values, become margins on both
        // sides, and the usable area shrinks by twice each. Example: left -40 and width 1160 give
        // ml 40 and wdp 1080; ratio 0.1 adds 108, so leftMargin is 148.
        int ml = Math.abs(osdLayout.getLeft());
        int mt = Math.abs(osdLayout.getTop());
        int wdp = osdLayout.getWidth() - 2 * ml;
        int hdp = osdLayout.getHeight() - 2 * mt;
        int ml2 = (int) (wdp * marginRatioX);
        int mt2 = (int) (hdp * marginRatioY);
        // Both branches produce the same margins; the ratio offsets apply only in ratio mode.
        if (isLandscape) {
            params.leftMargin = ml + (useRatioMargins ? ml2 : 0);
            params.rightMargin = ml;
            params.topMargin = mt + (useRatioMargins ? mt2 : 0);
            params.bottomMargin = mt;
        } else {
            params.leftMargin = ml + (useRatioMargins ? ml2 : 0);
            params.rightMargin = ml;
            params.topMargin = mt + (useRatioMargins ? mt2 : 0);
            params.bottomMargin = mt;
        }
        osdLayout.addView(osdView, params);
        // The view is added even when hidden, so a later onUpdate can show it.
        osdView.setVisibility(visible ? View.VISIBLE : View.GONE);
        return osdView;
    }

    /**
     * Hides the view during an orientation change; onUpdate makes it visible again.
     */
    public void onOriChange(View osdView) {
        if (osdView != null) {
            osdView.setVisibility(View.GONE);
        }
    }

    /**
     * 跟随屏幕的横竖屏调整水印显示,并设置显示
     *
     * @param osdView
     * @param isPortrait
     */
    public void onUpdate(View osdView, boolean isPortrait) {
        if (osdView != null) {
            // The view must already sit in a FrameLayout, as addView leaves it; margins are
            // recomputed from that parent's current bounds exactly as in addView.
            FrameLayout osdLayout = (FrameLayout) osdView.getParent();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            int ml = Math.abs(osdLayout.getLeft());
            int mt = Math.abs(osdLayout.getTop());
            int wdp = osdLayout.getWidth() - 2 * ml;
            int hdp = osdLayout.getHeight() - 2 * mt;
            int ml2 = (int) (wdp * marginRatioX);
            int mt2 = (int) (hdp * marginRatioY);
            if (isPortrait) {
                params.leftMargin = ml + (useRatioMargins ? ml2 : 0);
                params.rightMargin = ml;
                params.topMargin = mt + (useRatioMargins ? mt2 : 0);
                params.bottomMargin = mt;
            } else {
                params.leftMargin = ml + (useRatioMargins ? ml2 : 0);
                params.rightMargin = ml;
                params.topMargin = mt + (useRatioMargins ? mt2 : 0);
                params.bottomMargin = mt;
            }
            // Gravity is set only outside ratio mode, as in addView.
            if (!useRatioMargins) {
                params.gravity = osdGravity;
            }
            osdView.setLayoutParams(params);
            if (osdView.getVisibility() != View.VISIBLE) {
                osdView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 移除osd区域
     *
     * @param osdView
     * @param osdLayout
     */
    public void removeOSDView(View osdView, FrameLayout osdLayout) {
        try {
            // A hidden view is removed too, so a later addView does not stack a second one.
            if (osdView != null) {
                osdLayout.removeView(osdView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新OSD区域
     *
     * @param osdView
     * @param isOSDRect
     * @param osdRect
     * @return
     */
    public Bitmap refreshOSD(View osdView, boolean isOSDRect, Rect osdRect) {
        // The subclass updates the content first. measure(0, 0) passes unspecified specs, but the
        // check below uses the laid-out width and height, so a view not yet laid out gives null.
        onRefreshOSDView(osdView);
        osdView.measure(0, 0);
        if (osdView.getWidth() > 0 && osdView.getHeight() > 0 && isOSDRect) {
            // Sizes are scaled from screen density to the output's target dpi; see scaleForDensity
            // for the rounding.
            int dpi = getTargetDpi(osdRect.width(), osdRect.height());
            int width = scaleForDensity(osdView.getWidth(), dpi);
            int height = scaleForDensity(osdView.getHeight(), dpi);
            if (osdBitmap == null) {
                osdBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else if (width != osdBitmap.getWidth() || height != osdBitmap.getHeight()) {
                osdBitmap.recycle();
                osdBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // Ratio mode example: an osdRect 720 wide and 1280 high with ratios 0.1 and 0.9 moves
            // to (128, 648).
            if (useRatioMargins) {
                // Ratio placement, measured along the same sides as applyGravity.
                osdRect.offsetTo((int) (osdRect.height() * marginRatioX), (int) (osdRect.width() * marginRatioY));
            } else {
                applyGravity(osdRect, width, height);
            }
            Canvas canvas = new Canvas(osdBitmap);
            // The canvas scales from the bitmap's density to the target dpi, e.g. 480 over 320
            // gives 1.5. The reused bitmap is cleared to transparent before the view draws.
            float scale = dpi / (float) osdBitmap.getDensity();
            canvas.scale(scale, scale);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            osdView.draw(canvas);
            // The returned bitmap is the shared one, valid until the next size change or
            // removeCallbacks.
            return osdBitmap;
        } else {
            return null;
        }
    }

    /**
     * 根据{@link #osdGravity}来调整显示的位置
     *
     * @param osdRect
     * @param width
     * @param height
     */
    private void applyGravity(Rect osdRect, int width, int height) {
        // x is measured along the rect's height and y along its width.
        int x = 0, y = 0;
        int rectHeight = osdRect.height();
        int rectWidth = osdRect.width();
        // Android's gravity masks overlap: LEFT and RIGHT both contain the CENTER_HORIZONTAL bits,
        // so the last matching test decides x. TOP and BOTTOM override CENTER_VERTICAL for y the
        // same way.
        if ((osdGravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
            int temp = (rectHeight - width) / 2;
            // Centred offsets are pushed to an even value above: with height 1280 and width 200,
            // temp 540 gives x 542, and temp 541 also gives 542.
            x = temp + 2 - temp % 2;
        }
        if ((osdGravity & Gravity.LEFT) == Gravity.LEFT) {
            x = 0;
        }
        if ((osdGravity & Gravity.RIGHT) == Gravity.RIGHT) {
            // Right alignment keeps a 4-pixel inset and steps down to an even value: 1280 - 200 -
            // 4 = 1076 gives x 1074.
            int temp = (rectHeight - width - 2 - 2);
            x = temp - (2 - temp % 2);
        }
        if ((osdGravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
            int temp = (rectWidth - height) / 2;
            y = temp + 2 - temp % 2;
        }
        if ((osdGravity & Gravity.TOP) == Gravity.TOP) {
            y = 0;
        }
        if ((osdGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            // Bottom alignment uses the same inset and rounding, measured along the rect's width.
            int temp = (rectWidth - height - 2 - 2);
            y = temp - (2 - temp % 2);
        }
        osdRect.offsetTo(x, y);
    }

    /**
     * 根据输出分辨率选择绘制使用的dpi，其它分辨率使用屏幕密度
     *
     * @param width
     * @param height
     * @return
     */
    private int getTargetDpi(int width, int height) {
        // Known output sizes in either orientation map to fixed densities: 1920x1080 to XXHIGH,
        // 1280x720 to XHIGH and 640x480 to HIGH. Any other size uses the screen's density.
        if ((width == 1920 && height == 1080) || (width == 1080 && height == 1920)) {
            return DisplayMetrics.DENSITY_XXHIGH;
        }
        if ((width == 1280 && height == 720) || (width == 720 && height == 1280)) {
            return DisplayMetrics.DENSITY_XHIGH;
        }
        if ((width == 640 && height == 480) || (width == 480 && height == 640)) {
            return DisplayMetrics.DENSITY_HIGH;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    private int scaleForDensity(int dim, int targetDpi) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // No scaling and no padding when either density is zero or the two match.
        if (densityDpi == 0 || targetDpi == 0 || densityDpi == targetDpi) {
            return dim;
        }
        // Rounds to nearest, then pads to the next multiple of 4 strictly above. Example: dim 200
        // going from 320 to 480 dpi gives (96000 + 160) / 320 = 300, which is returned as 304.
        int scaled = (dim * targetDpi + (densityDpi >> 1)) / densityDpi;
        return scaled + (4 - (scaled % 4));
    }
}
