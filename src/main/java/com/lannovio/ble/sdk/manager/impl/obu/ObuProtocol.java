/*
 * Empty subclass; ObuManager uses the dispatcher it inherits from CardApiImpl.
 */
package com.lannovio.ble.sdk.manager.impl.obu;

import com.lannovio.ble.sdk.ble.protocol.auth.CardApiImpl;

public class ObuProtocol extends CardApiImpl {
}
