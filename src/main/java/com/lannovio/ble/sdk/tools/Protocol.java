/*
 * Lists the supported device protocols, each with a numeric code and a Chinese display name.
 * toName and toProtocol convert between a constant and its display name. getProtocols returns
 * every constant in declaration order, so a list of names can be built and mapped back. The codes
 * are not contiguous: 11 to 13, then 1 to 3.
 */
package com.lannovio.ble.sdk.tools;

import java.util.ArrayList;
import java.util.List;

public enum Protocol {
    PROTOCOL_33_GD(11, "33协议广东版"),
    PROTOCOL_33_PRE(12, "33协议前装版"),
    PROTOCOL_ML(13, "上海迈隆协议"),
    /**
     * Ty:通用协议
     * JX:江西协议
     * XGB:新国标
     */
    PROTOCOL_TY(1, "通用协议"),
    PROTOCOL_JX(2, "江西协议"),
    PROTOCOL_XGB(3, "新国标协议");

    //协议
    private final int protocol;

    /**
     * toProtocol matches this name exactly, so changing one here means changing the matching case
     * there too.
     */
    private final String protocolStr;

    //协议名称
    public static String toName(Protocol protocol) {
        // The name is chosen by the numeric code rather than by the constant; for example,
        // PROTOCOL_JX has code 2 and yields "江西协议". A null argument throws NullPointerException
        // when its code is read.
        String name;
        switch (protocol.protocol) {
            case 11:
                name = PROTOCOL_33_GD.protocolStr;
                break;
            case 12:
                name = PROTOCOL_33_PRE.protocolStr;
                break;
            case 13:
                name = PROTOCOL_ML.protocolStr;
                break;
            case 1:
                name = PROTOCOL_TY.protocolStr;
                break;
            case 2:
                name = PROTOCOL_JX.protocolStr;
                break;
            case 3:
                name = PROTOCOL_XGB.protocolStr;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + protocol);
        }
        return name;
    }

    //协议
    public static Protocol toProtocol(String name) {
        // Inverse of toName with an exact match on the display name; an unknown name throws
        // IllegalStateException and a null name NullPointerException.
        Protocol protocol;
        switch (name) {
            case "33协议广东版":
                protocol = PROTOCOL_33_GD;
                break;
            case "33协议前装版":
                protocol = PROTOCOL_33_PRE;
                break;
            case "上海迈隆协议":
                protocol = PROTOCOL_ML;
                break;
            case "通用协议":
                protocol = PROTOCOL_TY;
                break;
            case "江西协议":
                protocol = PROTOCOL_JX;
                break;
            case "新国标协议":
                protocol = PROTOCOL_XGB;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + name);
        }
        return protocol;
    }

    /**
     * A new list on each call, in declaration order, so changing it leaves the enum untouched.
     */
    public static List<Protocol> getProtocols(){
        List<Protocol> list = new ArrayList<>();
        list.add(Protocol.PROTOCOL_33_GD);
        list.add(Protocol.PROTOCOL_33_PRE);
        list.add(Protocol.PROTOCOL_ML);
        list.add(Protocol.PROTOCOL_TY);
        list.add(Protocol.PROTOCOL_JX);
        list.add(Protocol.PROTOCOL_XGB);
        return list;
    }

    /**
     * The code drives toName's switch, so a new constant needs a case there and in toProtocol.
     */
    Protocol(int protocol, String protocolStr) {
        this.protocol = protocol;
        this.protocolStr = protocolStr;
    }
}
