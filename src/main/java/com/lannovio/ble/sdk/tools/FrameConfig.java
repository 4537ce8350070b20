package com.lannovio.ble.sdk.tools;

/**
 * The timeout defaults to 10001 ms. The base and retry count default to 0.
 */
public class FrameConfig {

    /**
     * 超时时间
     */
    public int timeoutMs = 10001;

    /**
     * 重发基数
     */
    public int baseTimeout;

    /**
     * 重发次数
     */
    public int retryCount;

}
