// Stand-in for Create 6: server config root.
package com.simibubi.create.infrastructure.config;

import net.createmod.catnip.config.ConfigBase;

public class CServer extends ConfigBase {
    public final CLogistics logistics = new CLogistics();
}
