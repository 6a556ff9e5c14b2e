// Stand-in for FML (NeoForge 21.1): a config specification that checks, corrects and takes a loaded config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec {
    /** True when every value is present and valid and no unknown key is present. */
    boolean isCorrect(UnmodifiableConfig config);

    /** A new config in spec order with comments: valid values kept, the others corrected. */
    CommentedConfig correct(UnmodifiableConfig config);

    /** Takes the loaded (correct) config; values read from it from now on. */
    void acceptConfig(UnmodifiableConfig config);
}
