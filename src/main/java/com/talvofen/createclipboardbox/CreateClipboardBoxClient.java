/*
 * Client-only entry point that wires client features once the mod loads. It registers five handler
 * classes on the NeoForge game bus, adds a key-mapping listener on this mod's own event bus, and
 * hands that bus to the recipe-tree submodule.
 */
package com.talvofen.createclipboardbox;

import com.talvofen.createclipboardbox.client.BindModeHandler;
import com.talvofen.createclipboardbox.client.BoundBoxRenderer;
import com.talvofen.createclipboardbox.client.ClientTickEvents;
import com.talvofen.createclipboardbox.client.ClipboardStatHandler;
import com.talvofen.createclipboardbox.client.tree.RecipeTreeClient;
import com.talvofen.createclipboardbox.command.ClientCcbCommands;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

// This class will not load on dedicated servers. Accessing client side code from here is safe.
@Mod(value = CreateClipboardBox.MODID, dist = Dist.CLIENT)
public class CreateClipboardBoxClient {
    public CreateClipboardBoxClient(ModContainer container) {
        // 注册客户端指令（Client-Side Commands）
        NeoForge.EVENT_BUS.register(ClientCcbCommands.class);
        // 绑定立方体线框（客户端渲染）
        NeoForge.EVENT_BUS.register(BoundBoxRenderer.class);
        // 客户端每 tick 事件
        NeoForge.EVENT_BUS.register(ClientTickEvents.class);
        // 箱柜绑定：方块线框渲染 + 切换输入/输出/工作台/解绑
        NeoForge.EVENT_BUS.register(BindModeHandler.class);
        // 盒子统计 HUD + 切换键
        NeoForge.EVENT_BUS.register(ClipboardStatHandler.class);
        // RegisterKeyMappingsEvent is fired on the mod event bus, so this listener goes on the
        // container's bus rather than NeoForge.EVENT_BUS.
        container.getEventBus().addListener(this::onRegisterKeyMappings);
        // 合成树子模块：传入本 client mod 的事件总线
        RecipeTreeClient.init(container.getEventBus());
    }

    /** 统计与绑定快捷键注册（走 RegisterKeyMappingsEvent） */
    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The key mappings live as static fields on the handler classes; registering them here
        // lets the game list and bind them, and all five are added in this one event.
        event.register(ClipboardStatHandler.TOGGLE_STAT_MODE);
        event.register(BindModeHandler.TOGGLE_INPUT);
        event.register(BindModeHandler.TOGGLE_OUTPUT);
        event.register(BindModeHandler.TOGGLE_WORKBENCH);
        event.register(BindModeHandler.TOGGLE_UNBIND);
    }
}
