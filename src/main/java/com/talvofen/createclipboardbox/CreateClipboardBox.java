package com.talvofen.createclipboardbox;

import com.mojang.logging.LogUtils;
import com.talvofen.createclipboardbox.command.ClipboardContainersCommand;
import com.talvofen.createclipboardbox.config.Config;
import com.talvofen.createclipboardbox.config.ConfigEvents;
import com.talvofen.createclipboardbox.debug.CraftDebugLog;
import com.talvofen.createclipboardbox.net.NetworkHandler;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * This is the common entry point, built once by the loader with the mod bus injected. The debug
 * override is applied first so the banner at the end reports the overridden mode. directory() may
 * still be null this early, hence the placeholder text.
 */
@Mod(CreateClipboardBox.MODID)
public class CreateClipboardBox {
    // Define mod id in a common place for everything to reference
    public static final String MODID = "createclipboardbox";
    // Directly reference a slf4j logger
    public static final Logger LOGGER = LogUtils.getLogger();
    // Create a Deferred Register to hold CreativeModeTabs which will all be registered under the mod id namespace
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    // Creates the mod's creative tab with the id "createclipboardbox:main"
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup." + MODID))
            .icon(() -> Items.PAPER.getDefaultInstance())
            .build());

    // The constructor for the mod class is the first code that is run when your mod is loaded.
    // FML will recognize some parameter types like IEventBus or ModContainer and pass them in automatically.
    public CreateClipboardBox(IEventBus modEventBus, ModContainer modContainer) {
        // 应用系统属性对调试模式的覆盖
        CraftDebugLog.applySystemPropertyOverride();
        // 注册模组配置
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // 注册配置事件监听
        modEventBus.register(ConfigEvents.class);

        // Register the Deferred Register to the mod event bus so tabs get registered
        CREATIVE_MODE_TABS.register(modEventBus);

        // 注册服务端指令
        NeoForge.EVENT_BUS.register(ClipboardContainersCommand.class);

        // 注册 CCB 网络包
        modEventBus.register(NetworkHandler.class);

        // 启动横幅：打印调试模式与日志目录
        LOGGER.info("[CCB-DEBUG] 模式={} 目录={}", CraftDebugLog.mode(),
                CraftDebugLog.directory() == null ? "<未就绪，见后续 [CCB-DEBUG] 日志>" : CraftDebugLog.directory());
    }
}
