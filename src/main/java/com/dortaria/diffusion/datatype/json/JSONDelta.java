package com.dortaria.diffusion.datatype.json;

import java.util.Map;

/**
 * A delta for {@link JSON} values. This interface provides methods for
 * interrogating such deltas.
 *
 */
public interface JSONDelta {

	/**
	 * Get a map of all locations in a JSON value that have been removed. The
	 * value of each element (when read) is the value that was removed.
	 */
	ChangeMap removed();

	/**
	 * Get a map of all locations in a JSON value that have been inserted. The
	 * value of each element (when read) is the value that was inserted.
	 */
	ChangeMap inserted();

	/**
	 * True if this delta represents any change.
	 */
	boolean hasChanges();

	/**
	 * A map that represents the elements that changed (removed or inserted)
	 * within the original value, keyed by JSON pointer.
	 *
	 */
	interface ChangeMap extends Map<String, JSON> {

		/**
		 * Provides a map of elements that are descendants of the specified
		 * pointer.
		 *
		 * @param jsonPointer The json pointer
		 */
		ChangeMap descendants(String jsonPointer);

		/**
		 * Provides a map of elements that are located at or descendants the
		 * specified pointer.
		 *
		 * @param jsonPointer The json pointer
		 */
		ChangeMap intersection(String jsonPointer);
	}
}
