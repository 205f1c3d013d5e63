/*
 * Counts the slots a furnace's three stacks need plus one, returning -1 for a negative count or a
 * total above 8192, checked without overflow.
 */
package cytato;

final class DropTransactions {
	static int harvestSlots(Furnaces.Furnace furnace) {
		int slots = 1;
		if (furnace == null) return slots;
		for (int i = 0; i < 3; i++) {
			int amount = furnace.slots.amounts[i];
			if (amount <= 0) continue;
			int required = ItemDrops.slotsFor(furnace.slots.item(i), amount, furnace.slots.damage[i]);
			if (required < 0 || required > 8192 - slots) return -1;
			slots += required;
		}
		return slots;
	}
}
