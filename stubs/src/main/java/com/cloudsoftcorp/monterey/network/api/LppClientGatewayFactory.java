/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

public interface LppClientGatewayFactory {
    LppClientGateway newClientGateway();

    LppStateBackup newClientGatewayBackup();
}
