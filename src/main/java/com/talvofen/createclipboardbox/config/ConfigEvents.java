/*
 * Refreshes cached state whenever this mod's config loads or changes. onConfigChanged reloads the
 * forced raw item cache, sets the debug log mode from the config, and then applies the system
 * property override. reload finds the mod's COMMON config and calls ConfigTracker's non-public
 * loadConfig by reflection. It passes a factory for Reloading events, so a successful reload
 * reaches the same refresh path.
 */
package com.talvofen.createclipboardbox.config;

import com.talvofen.createclipboardbox.CreateClipboardBox;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;
import com.talvofen.createclipboardbox.debug.CraftDebugLog;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.Function;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.config.ModConfigEvent;

/**
 * 配置热加载监听：配置加载或变更后刷新强制原料缓存与 DEBUG 日志档位。
 * reload() 通过反射调用 ConfigTracker.loadConfig 重新读取 COMMON 配置。
 */
public final class ConfigEvents {

    private ConfigEvents() {
    }

    @SubscribeEvent
    public static void onConfigChanged(ModConfigEvent event) {
        // The spec identity check ignores events for any other config, such as other mods'
        // configs.
        if (event.getConfig().getSpec() == Config.SPEC) {
            RecipeUtils.reloadForcedRaw();
            // 热改 debugLogMode 立即生效；读取失败时沿用当前档位
            try {
                // The mode is set from the config first and the override second, so a JVM system
                // property wins over the file value.
                CraftDebugLog.setMode(Config.DEBUG_LOG_MODE.get());
                // JVM 系统参数优先于配置值
                CraftDebugLog.applySystemPropertyOverride();
                CreateClipboardBox.LOGGER.info("[CCB-DEBUG] 模式={}（配置值 {}） 目录={}",
                        CraftDebugLog.mode(), Config.DEBUG_LOG_MODE.get(), CraftDebugLog.directory());
            } catch (Exception e) {
                // If reading fails, the previous mode stays active and the exception is only
                // logged.
                CreateClipboardBox.LOGGER.warn("[CCB-DEBUG] 读取 debugLogMode 配置失败，沿用当前档位 {}",
                        CraftDebugLog.mode(), e);
            }
        }
    }

    /** 热重载 COMMON 配置。失败返回 false。 */
    public static boolean reload() {
        try {
            // Only the first COMMON config registered under this mod ID is reloaded.
            ModConfig config = ModConfigs.getModConfigs("createclipboardbox").stream()
                    .filter(c -> c.getType() == ModConfig.Type.COMMON).findFirst().orElse(null);
            if (config == null) {
                CreateClipboardBox.LOGGER.warn("[CCB] 未找到 COMMON 配置，无法热加载。");
                return false;
            }
            Path path = config.getFullPath();
            // ConfigTracker.loadConfig 不公开，通过反射调用
            Method load = ConfigTracker.class
                    .getDeclaredMethod("loadConfig", ModConfig.class, Path.class, Function.class);
            load.setAccessible(true);
            load.invoke(null, config, path, (Function<ModConfig, ModConfigEvent>) ModConfigEvent.Reloading::new);
            CreateClipboardBox.LOGGER.info("[CCB] 配置已热加载：forceRawItems={}", Config.FORCE_RAW_ITEMS.get());
            return true;
        } catch (Exception e) {
            CreateClipboardBox.LOGGER.warn("[CCB] 配置热加载失败", e);
            return false;
        }
    }
}
