// Stand-in for JEI: one recipe-transfer step, moving `count` items from a menu slot into a crafting slot.
package mezz.jei.common.transfer;

public record TransferOperation(int inventorySlotId, int craftingSlotId, int count, int itemHandlerSlotId) {
    public TransferOperation(int inventorySlotId, int craftingSlotId, int count) {
        this(inventorySlotId, craftingSlotId, count, -1);
    }
}
