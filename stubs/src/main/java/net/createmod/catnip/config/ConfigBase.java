// Stand-in for Catnip: base of Create's config groups; values stay at their defaults (no server config file here).
package net.createmod.catnip.config;

public abstract class ConfigBase {
    protected ConfigInt i(int current) {
        return new ConfigInt(current);
    }

    public static class ConfigInt {
        private final int value;

        public ConfigInt(int value) {
            this.value = value;
        }

        public Integer get() {
            return value;
        }
    }
}
