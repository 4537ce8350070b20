package com.lannovio.ble.sdk.tools;

/**
 * The WeChat frame header: total length, command id (10001 by default) and start position.
 */
public class FrameConfig {

    /**
     * 帧总长度
     */
    public int nTotalBytes;

    /**
     * 命令号
     */
    public int nCmdId = 10001;

    /**
     * 起始位置
     */
    public int nStartPos;

}
