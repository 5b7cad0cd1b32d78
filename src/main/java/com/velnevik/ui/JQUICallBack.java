package com.velnevik.ui;

import com.velnevik.common.ResultData;

/**
 * UI模块回调接口
 */
public interface JQUICallBack {
    /**
     * Implementations receive every UI module result through this single call.
     */
    void callBack(ResultData resultData);
}
