package ch.cec.ircontrol.ircommand;

import ch.cec.ircontrol.editor.EditItemProvider;
import ch.cec.ircontrol.util.Marker;

import java.util.ArrayList;

/**
 * Abstract class, all commands inherit from this class For every command-type,
 * there is a command-class with a buildCommand(command) method, returning the
 * buildCommand string.
 * 
 */
public abstract class IrCommand implements EditItemProvider, Marker {

	public IrCommand() {

	}

	/**
	 * creates a string containing the command
	 */
	public abstract String buildCommand(String command);

	/**
	 * adds several bits (integer list) to java.util.ArrayList
	 */
	protected void appendBits(ArrayList<Integer> b, Integer... bits) {

		for (Integer n : bits) {

			b.add(n);

		}

	}

	/**
	 * adds several lists (of integers) to java.util.ArrayList, in order they
	 * are given
	 */
	protected void appendBitArrays(ArrayList<Integer> b, Integer[]... arr) {

		for (Integer[] a : arr) {

			for (Integer n : a) {

				b.add(n);

			}

		}

	}

	/**
	 * encodes the lowest counter bits of n - 1, least significant bit first
	 */
	protected Integer[] encodeBits(int n, int counter) {

		ArrayList<Integer> b = new ArrayList<Integer>();
		// Inputs are 1-based; n=1 encodes as all zero bits. For n=0 the value -1 gives all ones.
		int number = n - 1;
		int pos = 0;

		while (pos < counter) {

			if (((number >> pos) & 1) == 0) {

				appendBits(b, zeroBits());

			} else {

				appendBits(b, oneBits());
			}

			pos++;

		}

		return b.toArray(new Integer[b.size()]);

	}

	public abstract String toXml(String indent);

	/**
	 * Returns subclass specific syntax for zero bits
	 */
	protected abstract Integer[] zeroBits();

	/**
	 * Returns subclass specific syntax for one bits
	 */
	protected abstract Integer[] oneBits();

}
