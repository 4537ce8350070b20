/*
 * Adds the card protocol layer on top of the Bluetooth base. The constructor registers a callback
 * that builds a new GD or PRE implementation into the matching field, then creates the shared
 * static protocolApi only if no instance has done so yet.
 */
package com.lannovio.ble.sdk.ble.interfaces;

import android.content.Context;

import com.lannovio.ble.sdk.ble.protocol.auth.CardApiImpl;
import com.lannovio.ble.sdk.ble.protocol.pre.PreProtocolImpl;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;

public class ProtocolInterface extends BaseInterface{

    public CardApiImpl gdProtocol;
    public PreProtocolImpl preProtocol;
    /**
     * Completed APDU-level protocol API instance.
     * <p>
     * 完成ADPU协议API接口实例。
     */
    public static CardApi protocolApi;

    /**
     * Constructs an instance of ProtocolInterface
     * <p>
     * 构造ProtocolInterface的一个实例
     * @param context context
     */
    public ProtocolInterface(Context context) {
        super(context);
        // Registered before createProtocol runs, so the first creation fires it as well. ApduUtils
        // posts the call about 100 ms later, so both fields stay null until then.
        ApduUtils.setProtocolCallback(() -> {
            if (ConfigFile.mProtocol == Protocol.PROTOCOL_33_GD){
                gdProtocol = new CardApiImpl();
            }else if (ConfigFile.mProtocol == Protocol.PROTOCOL_33_PRE){
                preProtocol =  new PreProtocolImpl();
            }
        });
        // When a protocol already exists, createProtocol is skipped and this instance's callback
        // does not fire, so its fields stay null.
        if (protocolApi == null) {
            protocolApi = ApduUtils.createProtocol();
        }
    }

    public boolean isGdProtocol() {
        return ConfigFile.mProtocol == Protocol.PROTOCOL_33_GD;
    }
}
