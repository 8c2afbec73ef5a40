package com.jieli.bluetooth.bean.response;

import com.jieli.bluetooth.bean.base.CommonResponse;

/**
 * 自定义命令回复: the device's reply bytes are the raw data.
 */
public class CustomResponse extends CommonResponse {
}
