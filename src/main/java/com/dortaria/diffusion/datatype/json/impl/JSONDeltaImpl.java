/*
 * Builds the removed and inserted maps of a structural JSON delta from a binary delta between two
 * CBOR encodings. The constructor feeds each match and insert instruction of the binary delta to a
 * DeltaVisitor. The visitor advances one SpanParser over each value in step with the delta's byte
 * offsets and records each changed span under its JSON pointer. Removals and insertions are held
 * pending for one step, so a value removed and reinserted with equal bytes, at a pointer that is
 * equal apart from indexes, cancels out as a move. After the last instruction, structures whose
 * children all changed collapse into one entry, and ChangeMapImpl exposes the maps read-only,
 * keyed by pointer strings.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaParser;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDelta;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link JSONDelta}.
 *
 */
@Immutable
final class JSONDeltaImpl implements JSONDelta {
	/**
	 * Removed values are byte copies taken from the old value, while inserted values share the new
	 * value's array.
	 */
	private final JSONPointerMap<JSON> removed = new JSONPointerMap<>();
	private final JSONPointerMap<JSON> inserted = new JSONPointerMap<>();

	/**
	 * Construct the delta describing the difference between previous and the
	 * current value.
	 *
	 * @param binaryDelta The binary delta
	 */
	JSONDeltaImpl(JSONImpl original, JSONImpl newValue, InternalBinaryDelta binaryDelta) {
		// With no changes both maps stay empty, so hasChanges returns false.
		if (!binaryDelta.hasChanges()) {
			return;
		}
		DeltaVisitor visitor = new DeltaVisitor(original, newValue);
		BinaryDeltaParser parser = binaryDelta.createParser();
		// Each call handles one instruction: a match gives a start and length in the old value; an
		// insert passes its bytes, but only the length is used, to advance the new offset.
		while (parser.next(visitor::match, (bytes, offset, length) -> visitor.insert(length))) {
			// Nothing to do
		}
		// Handles old bytes after the last match and flushes pending entries; without it trailing
		// removals would be lost.
		visitor.end();
	}

	/**
	 * Tracks two positions per side: oldOffset and newOffset are how far the binary delta has been
	 * applied, and each parser's nextByte is how far it has parsed; checkInvariants requires the
	 * parsers never to fall behind the offsets.
	 */
	@NotThreadSafe
	private final class DeltaVisitor {
		private final JSONImpl oldValue;
		private final JSONImpl newValue;
		private final SpanParser oldParser;
		private final SpanParser newParser;
		/**
		 * Structures reported through splitStructureEnd, with element count and byte span, kept
		 * for the collapsing passes in end.
		 */
		private final JSONPointerMap<SplitStructure> removedSplitStructures = new JSONPointerMap<>();
		private final JSONPointerMap<SplitStructure> insertedSplitStructures = new JSONPointerMap<>();
		/**
		 * Byte positions in the old and new values up to which instructions have been processed.
		 */
		private int oldOffset = 0;
		private int newOffset = 0;
		/**
		 * A change not yet published to the maps; holding it lets the opposite consumer cancel it
		 * as a move.
		 */
		private JSONPointer pendingRemove = null;
		private JSONImpl pendingRemoveValue = null;
		private JSONPointer pendingInsert = null;
		private JSONImpl pendingInsertValue = null;

		private DeltaVisitor(JSONImpl oldValue, JSONImpl newValue) {
			this.oldValue = oldValue;
			this.newValue = newValue;
			oldParser = new SpanParser(oldValue);
			newParser = new SpanParser(newValue);
		}

		/**
		 * Old bytes between oldOffset and the match start were dropped: with oldOffset 10 and a
		 * match at 14, four bytes are handled as deleted before the match.
		 */
		void match(int start, int length) {
			handleDelete(oldOffset, start - oldOffset);
			handleMatch(start, length);
		}

		@SuppressWarnings("resource")
		private void handleDelete(final int start, final int length) {
			checkInvariants();
			int end = start + length;
			try {
				// Nothing to do when the old parser has already parsed past the end of the deleted
				// span.
				if (oldParser.nextByte() < end) {
					if (oldParser.spanTo(end, remove) != 0 || oldParser.nextByte() > end) {
						// the removed span ends inside a structure, so realign
						// the new parser with the next insert
						newParser.spanToNext(newOffset + 1, insert);
					}
				}
			} catch (@SuppressWarnings("unused") IOException e) {
				throw new InvalidDataException(e);
			}
		}

		@SuppressWarnings("resource")
		private void handleMatch(final int start, final int length) {
			checkInvariants();
			// Where the matched bytes begin in the new value, captured before newOffset advances
			// by the match length.
			int newStart = newOffset;
			int end = start + length;
			newOffset += length;
			oldOffset = end;
			int oldNextByte = oldParser.nextByte();
			int newNextByte = newParser.nextByte(); 
			try {
				// If one parser already ran past the match start while the other sits exactly on
				// it, the one on it is advanced past its next token, with that span reported as a
				// change, to keep both sides' structure in step.
				if (newNextByte > newStart && oldNextByte == start) {
					// realign the old parser
					oldParser.spanToNext(start + 1, remove);
				} else if (oldNextByte > start && newNextByte == newStart) {
					// realign the new parser
					newParser.spanToNext(newStart + 1, insert);
				}
				// Matched spans are unchanged, so they go to LastResult, which only remembers the
				// last span and records split structures, instead of to the change consumers.
				LastResult lastOld = new LastResult(removedSplitStructures);
				LastResult lastNew = new LastResult(insertedSplitStructures);
				oldParser.spanTo(end, lastOld);
				newParser.spanTo(newOffset, lastNew);
				// A side counts as split when its last span runs beyond the end of the match.
				boolean oldSplit = lastOld.foundLast() && oldParser.nextByte()>end;
				boolean newSplit = lastNew.foundLast() && newParser.nextByte()>newOffset;
				if (oldSplit && newSplit) {
					// root of a split structure that is member of both an add and a remove:
					// consume the roots manually
					lastOld.consumeLast(remove);
					lastNew.consumeLast(insert);
				}
			} catch (@SuppressWarnings("unused") IOException e) {
				throw new InvalidDataException(e);
			}
		}

		/**
		 * Advances newOffset by the inserted length and reports new spans up to it as insertions;
		 * with newOffset 20 and length 5, spans up to byte 25 are parsed.
		 */
		@SuppressWarnings("resource")
		void insert(int length) {
			checkInvariants();
			newOffset += length;
			try {
				if (newParser.nextByte() < newOffset) {
					if (newParser.spanTo(newOffset, insert) != 0 || newParser.nextByte() > newOffset) {
						// the inserted span ends inside a structure, so realign
						// the old parser with the next remove
						oldParser.spanToNext(oldOffset + 1, remove);
					}
				}
			} catch (@SuppressWarnings("unused") IOException e) {
				throw new InvalidDataException(e);
			}
		}

		/**
		 * The order matters: both pending entries must be flushed into the maps before the
		 * collapsing passes read them.
		 */
		void end() {
			// Old bytes after the last match are deleted; for a 100-byte old value with oldOffset
			// 94, the last 6 bytes.
			handleDelete(oldOffset, oldValue.length() - oldOffset);
			addInsert(null, null);
			addRemove(null, null);
			replaceFullRemovedStructures();
			replaceFullInsertedStructures();
		}

		/**
		 * Publishes the pending insertion and makes the given one pending; passing nulls only
		 * flushes.
		 */
		private void addInsert(JSONPointer nextPointer, JSONImpl nextValue) {
			if (pendingInsert != null) {
				inserted.put(pendingInsert, pendingInsertValue);
			}
			pendingInsert = nextPointer;
			pendingInsertValue = nextValue;
		}

		private void addRemove(JSONPointer nextPointer, JSONImpl nextValue) {
			if (pendingRemove != null) {
				removed.put(pendingRemove, pendingRemoveValue);
			}
			pendingRemove = nextPointer;
			pendingRemoveValue = nextValue;
		}
		
		/**
		 * A parser behind its offset means the instructions do not line up with the two values.
		 */
		private void checkInvariants() {
			if (oldParser.nextByte()<oldOffset) {
				throw new InvalidDataException("Invalid binary delta");
			}
			if (newParser.nextByte()<newOffset) {
				throw new InvalidDataException("Invalid binary delta");
			}
		}

		private void replaceFullRemovedStructures() {
			// Post-order visits children before their parents, so inner structures collapse into
			// single entries before their parents' children are counted.
			Iterator<JSONPointerMap<SplitStructure>.Entry> i = removedSplitStructures.postOrder();
			while (i.hasNext()) {
				JSONPointerMap<SplitStructure>.Entry s = i.next();
				SplitStructure split = s.getValue();
				JSONPointerMap<JSON>.Entry entry = removed.getEntry(s.getPointer());
				// Equal counts mean every element was removed: an array of 3 with 3 removed
				// children becomes one entry holding the whole array.
				if (entry != null && entry.numberOfChildren() == split.elements) {
					// all children were also removed
					// replace them with the whole structure
					entry.setValue(copyPartOf(oldValue, split.start, split.length));
					entry.removeDescendants();
				}
			}
		}

		private void replaceFullInsertedStructures() {
			Iterator<JSONPointerMap<SplitStructure>.Entry> i = insertedSplitStructures.postOrder();
			while (i.hasNext()) {
				JSONPointerMap<SplitStructure>.Entry s = i.next();
				SplitStructure split = s.getValue();
				JSONPointerMap<JSON>.Entry entry = inserted.getEntry(s.getPointer());
				if (entry != null && entry.numberOfChildren() == split.elements) {
					// all children were also inserted
					// replace them with the whole structure
					entry.setValue(partOf(newValue, split.start, split.length));
					entry.removeDescendants();
				}
			}
		}

		private final SpanParser.ResultConsumer insert = new SpanParser.ResultConsumer() {

			@Override
			public void accept(JSONPointer jp, int start, int length) {
				// A move is detected when the pending removal's pointer equals this one apart from
				// indexes and its bytes equal the new span; both sides are then dropped.
				if (pendingRemove != null &&
					pendingRemove.equalIgnoringIndexes(jp) &&
					isPartOf(pendingRemoveValue, newValue, start, length)) {
					// structure that was removed is now inserted
					// so it's just moved elsewhere in the structure
					// treat it as a no op
					pendingRemove = null;
					pendingRemoveValue = null;
				}
				else {
					addInsert(jp, partOf(newValue, start, length));
					// Flushes any pending removal, so a later insertion can no longer cancel it.
					addRemove(null, null);
				}
			}

			@Override
			public void splitStructureEnd(JSONPointer pointer, int elementCount, int start, int length) {
				// Kept for replaceFullInsertedStructures.
				insertedSplitStructures.put(pointer, new SplitStructure(elementCount, start, length));
			}
		};

		private final SpanParser.ResultConsumer remove = new SpanParser.ResultConsumer() {
			@Override
			public void accept(JSONPointer jp, int start, int length) {
				if (pendingInsert != null &&
					pendingInsert.equalIgnoringIndexes(jp) &&
					isPartOf(pendingInsertValue, oldValue, start, length)) {
					// structure that is inserted was there
					// so it's just moved elsewhere in the structure
					// treat it as a no op
					pendingInsert = null;
					pendingInsertValue = null;
				}
				else {
					// The removed span is copied out of the old value's array; the pending
					// insertion is flushed so it can no longer cancel.
					addRemove(jp, copyPartOf(oldValue, start, length));
					addInsert(null, null);
				}
			}

			@Override
			public void splitStructureEnd(JSONPointer pointer, int elementCount, int start, int length) {
				// Kept for replaceFullRemovedStructures.
				removedSplitStructures.put(pointer, new SplitStructure(elementCount, start, length));
			}
			};
	}

	/**
	 * Start is relative to json's offset: offset 4 and start 10 begin the view at array index 14
	 * of the same array.
	 */
	private static JSONImpl partOf(JSONImpl json, int start, int length) {
		return new JSONImpl(json.bytes(), json.offset() + start, length);
	}

	/**
	 * Copies the slice into a new array, so the result has offset 0.
	 */
	private static JSONImpl copyPartOf(JSONImpl json, int start, int length) {
		int offsetStart = json.offset() + start;
		byte[] bytes = Arrays.copyOfRange(json.bytes(), offsetStart, offsetStart + length);
		return new JSONImpl(bytes, 0, length);
	}

	/**
	 * True when cbor's bytes equal length bytes of other starting at start, relative to other's
	 * offset.
	 */
	private static boolean isPartOf(JSONImpl cbor, JSONImpl other, int start, int length) {
		return cbor.equalBytes(other.bytes(), other.offset() + start, length);
	}
	
	/**
	 * Remembers only the last span reported and stores split structures into the map it is given.
	 */
	@NotThreadSafe
	private static final class LastResult implements SpanParser.ResultConsumer {
		private final JSONPointerMap<SplitStructure> splitStructures;
		private JSONPointer last;
		private int lastStart;
		private int lastLength;

		LastResult(JSONPointerMap<SplitStructure> splitStructures) {
			this.splitStructures = splitStructures;
		}

		@Override
		public void accept(JSONPointer jp, int start, int length) {
			last = jp;
			lastStart = start;
			lastLength = length;
		}  

		boolean foundLast() {
			return last!=null;
		}

		/**
		 * Replays the remembered span to delegate, turning it into a reported removal or
		 * insertion.
		 */
		void consumeLast(SpanParser.ResultConsumer delegate) {
			assert last != null;
			delegate.accept(last, lastStart, lastLength);
		}

		@Override
		public void splitStructureEnd(JSONPointer pointer, int elementCount, int start, int length) {
			splitStructures.put(pointer, new SplitStructure(elementCount, start, length));
		}
	};

	/**
	 * Element count and byte span, relative to the value's offset, of a structure reported by
	 * splitStructureEnd.
	 */
	@Immutable
	private static final class SplitStructure {
		private final int elements;
		private final int start;
		private final int length;

		SplitStructure(int elements, int start, int length) {
			this.elements = elements;
			this.start = start;
			this.length = length;
		}
	}

	@Override
	public ChangeMap removed() {
		return new ChangeMapImpl(removed);
	}

	@Override
	public ChangeMap inserted() {
		return new ChangeMapImpl(inserted);
	}

	@Override
	public boolean hasChanges() {
		return (removed.size() != 0) || inserted.size() != 0;
	}

	@Override
	public String toString() {
		// The capacity is an estimate of ten characters per entry.
		final StringBuilder sb = new StringBuilder((removed.size() + inserted.size()) * 10);
		sb.append("REMOVE ");
		sb.append(removed);
		sb.append(" INSERT ");
		sb.append(inserted);
		return sb.toString();
	}

	/**
	 * {@link Map} view of a {@link JSONPointerMap}, keyed by the string form
	 * of each {@link JSONPointer}.
	 *
	 */
	@Immutable
	private static final class ChangeMapImpl extends AbstractMap<String, JSON> implements ChangeMap {
		/**
		 * Queries read through to parts; string keys are parsed as JSON pointers.
		 */
		private final JSONPointerMap<JSON> parts;
		private final Set<Map.Entry<String, JSON>> entrySet = new ChangeSet();

		ChangeMapImpl(JSONPointerMap<JSON> parts) {
			this.parts = parts;
		}

		@Override
		public boolean containsKey(Object key) {
			// A key that is not a String throws ClassCastException instead of returning false.
			return parts.contains(JSONPointer.parse((String) key));
		}

		@Override
		public JSON get(Object key) {
			return parts.get(JSONPointer.parse((String) key));
		}

		@Override
		public Set<Map.Entry<String, JSON>> entrySet() {
			return entrySet;
		}
		
		@Override
		public ChangeMap descendants(String jsonPointer) {
			// Returns a new view over the map that parts.descendants builds for the parsed
			// pointer.
			return new ChangeMapImpl(parts.descendants(JSONPointer.parse(jsonPointer)));
		}

		@Override
		public ChangeMap intersection(String jsonPointer) {
			return new ChangeMapImpl(parts.intersection(JSONPointer.parse(jsonPointer)));
		}
		
		private final class ChangeSet extends AbstractSet<Map.Entry<String, JSON>> {
			
			@Override
			public Iterator<Map.Entry<String, JSON>> iterator() {
				// Iteration order follows the pointer map's own iterator.
				final Iterator<JSONPointerMap<JSON>.Entry> i = parts.iterator();
				return new Iterator<Map.Entry<String, JSON>>() {
					
					@Override
					public boolean hasNext() {
						return i.hasNext();
					}

					@Override
					public Entry<String, JSON> next() {
						return new ChangeMapEntry(i.next());
					}

					@Override
					public void remove() {
						// The view is read-only.
						throw new UnsupportedOperationException();
					}};
			};

			@Override
			public int size() {
				return parts.size();
			}
		}
	}

	/**
	 * Adapts a pointer-map entry to Map.Entry, with the pointer's string form as the key.
	 */
	private static final class ChangeMapEntry implements Map.Entry<String, JSON> {

		private final JSONPointerMap<JSON>.Entry n;

		private ChangeMapEntry(JSONPointerMap<JSON>.Entry n) {
			this.n = n;
		}

		@Override
		public String getKey() {
			return n.getPointer().toString();
		}

		@Override
		public JSON getValue() {
			return n.getValue();
		}

		@Override
		public JSON setValue(JSON value) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean equals(Object o) {
			if (o==this) {
				return true;
			}
			if (!(o instanceof ChangeMapEntry)) {
				return false;
			}
			// Equal only to another ChangeMapEntry whose wrapped entry is equal; hashCode uses the
			// same wrapped entry, so the two agree.
			return n.equals(((ChangeMapEntry)o).n);
		}
		
		@Override
		public int hashCode() {
			return n.hashCode();
		}
		
		@Override
		public String toString() {
			return n.toString();
		}
	}
}
