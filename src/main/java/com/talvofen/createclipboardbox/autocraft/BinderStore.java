/*
 * Holds one global in-memory map from block position to Role, shared by all callers through static
 * methods. A position holds at most one role, and bind overwrites any earlier role for the same
 * position. Nothing is persisted.
 */
package com.talvofen.createclipboardbox.autocraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * 绑定器绑定表：方块位置 → 角色（Input / Output / Workbench）。
 * 绑定只保存在内存中的静态表里。
 */
public class BinderStore {

    public enum Role { INPUT, OUTPUT, WORKBENCH }

    /**
     * The key is the block position alone, compared by its coordinates.
     */
    private static final Map<BlockPos, Role> BINDINGS = new HashMap<>();

    private BinderStore() {}

    public static void bind(BlockPos pos, Role role) {
        BINDINGS.put(pos, role);
    }

    /** 返回该方块绑定的角色，未绑定返回 null。 */
    public static Role get(BlockPos pos) {
        return BINDINGS.get(pos);
    }

    /** 解绑，返回是否确实删除了一个绑定。 */
    public static boolean unbind(BlockPos pos) {
        // Returns false when the position had no binding, so callers can tell whether a binding
        // was removed.
        return BINDINGS.remove(pos) != null;
    }

    /** 清空全部绑定，返回清空前的绑定数。 */
    public static int clear() {
        int n = BINDINGS.size();
        BINDINGS.clear();
        return n;
    }

    public static Map<BlockPos, Role> getBindings() {
        // The returned view is read-only but not a snapshot, so later bind or unbind calls show
        // through it.
        return Collections.unmodifiableMap(BINDINGS);
    }

    public static int size() {
        return BINDINGS.size();
    }
}
