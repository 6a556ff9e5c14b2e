// Stand-in for Minecraft 1.21.1: per-test context: the level, the test's origin, blocks, mock players, assertions.
package net.minecraft.gametest.framework;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private boolean succeeded;

    /** {@code origin}: absolute position of the test structure's corner (relative 0,0,0). */
    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }

    public void setBlock(BlockPos relative, BlockState state) { level.setBlock(absolutePos(relative), state, 3); }

    public void setBlock(BlockPos relative, Block block) { setBlock(relative, block.defaultBlockState()); }

    /** A player that is not in the world (no connection), at 0,0,0. */
    public Player makeMockPlayer(GameType gameType) {
        return new Player(level, UUID.randomUUID(), "test-mock-player", null) {
            @Override public boolean isCreative() {
                return gameType.isCreative();
            }
        };
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void succeed() { succeeded = true; }

    /** Whether succeed() was called (read by the test runner). */
    public boolean hasSucceeded() { return succeeded; }
}
