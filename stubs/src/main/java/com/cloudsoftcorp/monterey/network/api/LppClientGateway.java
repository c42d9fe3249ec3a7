/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

import java.io.Serializable;

/**
 * A client gateway: sends its users' requests into the network and receives the replies
 * (private messages) and the segments' broadcasts (public messages).
 */
public interface LppClientGateway {
    /** A gateway that also takes management messages. */
    interface ManagementExtension {
        void onManagementMessage(Object data);
    }

    void initialize(ClientGatewayContext context, Object stateToResume);

    Serializable shutdown();

    void onPrivateMessage(String userRef, String segment, Object data);

    void onPublicMessage(String segment, Object data);
}
