// Stand-in for Create 6: server config group "logistics" (only the item vault capacity).
package com.simibubi.create.infrastructure.config;

import net.createmod.catnip.config.ConfigBase;

public class CLogistics extends ConfigBase {
    public final ConfigInt vaultCapacity = i(20);
}
