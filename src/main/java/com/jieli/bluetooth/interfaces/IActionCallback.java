/*
 * Generic outcome callback: onSuccess receives the typed result, and onError receives a BaseError.
 */
package com.jieli.bluetooth.interfaces;

import com.jieli.bluetooth.bean.base.BaseError;

/**
 * 操作结果回调
 */
public interface IActionCallback<T> {
    void onSuccess(T result);

    void onError(BaseError error);
}
