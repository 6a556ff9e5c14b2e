package com.talvofen.createclipboardbox.autocraft.macro;

import com.talvofen.createclipboardbox.CreateClipboardBox;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * 对外的 JEI 摆盘门面：{@link #canSend()} 判断 JEI 摆盘通道是否可用。
 * {@link #transferRound} 通过 {@code JeiTransfer} 把 {@code PacketRecipeTransfer} 发给服务端；
 * 任何环节不满足即返回 {@code false}，调用方回退到点击摆盘。
 * 直接引用 JEI 的代码隔离在 {@code JeiTransfer} 中，JEI 未加载时不会调用它。
 */
public final class JeiBridge {

    private JeiBridge() {
    }

    /**
     * Catching Throwable turns any failure to query the mod list into false, so callers fall back
     * to click placement instead of erroring.
     */
    public static boolean available() {
        try {
            return net.neoforged.fml.ModList.get() != null && net.neoforged.fml.ModList.get().isLoaded("jei");
        } catch (Throwable t) {
            return false;
        }
    }

    /** JEI 摆盘通道是否可用（canSendPacket）。 */
    public static boolean canSend() {
        if (!available()) {
            return false;
        }
        // JeiTransfer references JEI classes directly. Catching Throwable also covers errors
        // raised while loading it, and any failure becomes false.
        try {
            return JeiTransfer.canSend();
        } catch (Throwable t) {
            CreateClipboardBox.LOGGER.warn("[CCB] JEI \u901a\u9053\u68c0\u67e5\u5931\u8d25\uff0c\u56de\u9000\u70b9\u51fb\u6446\u76d8\uff1a{}", t.toString());
            return false;
        }
    }

    /** 发送 JEI 摆盘包。成功返回 true；失败返回 false 由调用方回退点击摆盘。 */
    public static boolean transferRound(AbstractContainerMenu menu, Inventory inv,
            List<CraftMacro.GridPlace> places, int sets) {
        if (!available()) {
            return false;
        }
        // Same guard as canSend: a thrown error here reports false, so the caller still falls back
        // to click placement.
        try {
            return JeiTransfer.transferRound(menu, inv, places, sets);
        } catch (Throwable t) {
            CreateClipboardBox.LOGGER.warn("[CCB] JEI \u6446\u76d8\u5931\u8d25\uff0c\u56de\u9000\u70b9\u51fb\u6446\u76d8\uff1a{}", t.toString());
            return false;
        }
    }
}
