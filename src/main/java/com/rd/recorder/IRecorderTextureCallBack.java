package com.rd.recorder;

public interface IRecorderTextureCallBack {
    /**
     * 当前是OES格式的事件，正常情况下都是OES格式的纹理,需要转化成2D纹理
     */
    public static final int FLAG_OES_TEXTURE=1;
    /**
     * 画帧
     *
     * @param textureId 纹理id
     * @param mMatrix   矩阵
     * @param flag      标识
     * @return 返回渲染过后的纹理id ，如果未处理过程，直接返回textureId.
     */
    int onDrawFrame(int textureId, float[] mMatrix, int flag);
}
