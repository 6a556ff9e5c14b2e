// Stand-in for Create 6: access to Create's configs (server side only).
package com.simibubi.create.infrastructure.config;

public final class AllConfigs {
    private static final CServer SERVER = new CServer();

    private AllConfigs() {
    }

    public static CServer server() {
        return SERVER;
    }
}
