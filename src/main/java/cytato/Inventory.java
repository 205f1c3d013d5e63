/*
 * Keeps a fixed number of cells as three parallel arrays of item id, amount and damage, and sends
 * nearly every change through set, which checks amounts and damage against Items and clears the id
 * and damage of any cell that empties. add and remove build on set, and wear ages a tool in place.
 * write stores a negated size followed by each cell, and read validates every cell into a scratch
 * inventory before copying it in, so a failed read leaves this one unchanged.
 */
package cytato;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

final class Inventory {
	static final int STACK = 64, HOTBAR = 9;

	/**
	 * Parallel arrays share one index per cell, and a cell counts as empty when its amount is 0.
	 */
	final byte[] items;
	final int[] amounts;
	final int[] damage;

	Inventory() {
		this(36);
	}

	Inventory(int cells) {
		items = new byte[cells];
		amounts = new int[cells];
		damage = new int[cells];
	}

	byte item(int cell) {
		// Returns 0 for empty cells whatever id is stored there.
		return amounts[cell] > 0 ? items[cell] : 0;
	}

	int count(byte item) {
		int amount = 0;
		for (int cell = 0; cell < items.length; cell++) {
			if (items[cell] == item) {
				amount += amounts[cell];
			}
		}
		return amount;
	}

	int total() {
		return Arrays.stream(amounts).sum();
	}

	void set(int cell, byte item, int amount) {
		set(cell, item, amount, 0);
	}

	void set(int cell, byte item, int amount, int wear) {
		// Allowed amounts run from 0 to the item's stack limit, and a nonzero amount also needs a
		// valid item and valid damage; amount 0 accepts any id and clears the cell.
		if (amount < 0 || amount > Items.stackLimit(item) || amount > 0
				&& (!Items.valid(item) || !Items.validDamage(item, wear)))
			throw new IllegalArgumentException("Invalid stack");
		items[cell] = amount == 0 ? 0 : item;
		amounts[cell] = amount;
		damage[cell] = amount == 0 ? 0 : wear;
	}

	int add(byte item, int amount) {
		return add(item, amount, 0);
	}

	/**
	 * Returns how many were stored, which is less than amount when space runs out. Example: with a
	 * limit of 64, one matching cell at 60 and amount 10, the first pass adds 4 and the second
	 * puts 6 in the first empty cell, returning 10.
	 */
	int add(byte item, int amount, int wear) {
		if (!Items.valid(item) || amount <= 0 || !Items.validDamage(item, wear))
			return 0;
		int remaining = amount;
		int stack = Items.stackLimit(item);
		// first pass tops up matching stacks, second pass fills empty cells
		for (int pass = 0; pass < 2; pass++) {
			for (int cell = 0; cell < items.length && remaining > 0; cell++) {
				// Pass 0 keeps only cells with the same item and wear, and pass 1 keeps only empty
				// cells.
				if ((pass == 0 ? items[cell] != item || damage[cell] != wear : amounts[cell] != 0))
					continue;
				int added = Math.min(stack - amounts[cell], remaining);
				if (added > 0) {
					set(cell, item, amounts[cell] + added, wear);
					remaining -= added;
				}
			}
		}
		return amount - remaining;
	}

	boolean remove(byte item, int amount) {
		// Checks the total first so a shortfall removes nothing; count ignores damage, so worn
		// stacks are taken too.
		if (amount < 0 || count(item) < amount) {
			return false;
		}
		int remaining = amount;
		// Drains the highest-numbered cells first.
		for (int cell = items.length - 1; cell >= 0 && remaining > 0; cell--) {
			if (items[cell] != item) {
				continue;
			}
			int removed = Math.min(amounts[cell], remaining);
			set(cell, item, amounts[cell] - removed, damage[cell]);
			remaining -= removed;
		}
		return true;
	}

	boolean wear(int cell) {
		byte item = item(cell);
		if (!Items.tool(item)) {
			return false;
		}

		// Example: with durability 100 and damage 99, worn is 100, so the cell is cleared and true
		// reports the break.
		int worn = damage[cell] + 1;
		if (worn >= Items.durability(item)) {
			set(cell, (byte) 0, 0);
			return true;
		}
		// Item and amount are unchanged, so damage is written directly.
		damage[cell] = worn;
		return false;
	}

	void clear() {
		Arrays.fill(items, (byte) 0);
		Arrays.fill(amounts, 0);
		Arrays.fill(damage, 0);
	}

	Inventory copy() {
		Inventory copy = new Inventory(items.length);
		copy.copyFrom(this);
		return copy;
	}

	void copyFrom(Inventory source) {
		// Sizes must match because the arrays are final.
		if (items.length != source.items.length)
			throw new IllegalArgumentException();
		System.arraycopy(source.items, 0, items, 0, items.length);
		System.arraycopy(source.amounts, 0, amounts, 0, items.length);
		System.arraycopy(source.damage, 0, damage, 0, items.length);
	}

	void write(DataOutput output) throws IOException {
		// a negative size marks the format that stores damage
		output.writeInt(-items.length);
		for (int cell = 0; cell < items.length; cell++) {
			output.writeByte(item(cell));
			output.writeInt(amounts[cell]);
			output.writeInt(damage[cell]);
		}
	}

	void read(DataInput input) throws IOException {
		int marker = input.readInt();
		// a positive size marks the older format without damage values
		boolean legacy = marker == items.length;
		if (!legacy && marker != -items.length)
			throw new IOException("Invalid inventory size");
		// Filling a scratch copy keeps a bad cell from half-overwriting this inventory.
		Inventory restored = new Inventory(items.length);
		for (int cell = 0; cell < items.length; cell++) {
			byte item = input.readByte();
			int amount = input.readInt();
			int wear = legacy ? 0 : input.readInt();
			try {
				// Read data passes the same checks as runtime changes.
				restored.set(cell, item, amount, wear);
			} catch (IllegalArgumentException e) {
				throw new IOException("Invalid inventory contents", e);
			}
		}
		copyFrom(restored);
	}
}
