/*
 * Iterates one of four backing sources, chosen by the constructor used and fixed as the kind tag,
 * while a single position cursor tracks progress. A keyed store yields immutable key/value entries
 * read from its parallel keys and values arrays at the same index. A chunk sequence is walked
 * backwards from its last index, and a list or array is walked forwards from zero. remove throws
 * for every kind except 1, where it returns without doing anything.
 */
package app.util.collect

import java.util.AbstractMap

/**
 * Iterator over one of several backing sources; [kind] selects the source and its behaviour.
 */
open class CompositeIterator : MutableIterator<Any?> {
    /**
     * Shared cursor for all kinds: it counts up for kinds 0, 2 and 3 and counts down for kind 1.
     */
    var position: Int = 0
    val kind: Int
    val `object`: Any

    constructor(arr: Array<Any?>) {
        kind = 3
        `object` = arr
    }

    constructor(list: kotlin.collections.AbstractList<*>) {
        kind = 2
        `object` = list
    }

    constructor(store: SortedArrayStore, start: Int) {
        kind = 0
        `object` = store
        // start lets iteration begin partway into the store; entries before that index are never
        // returned.
        position = start
    }

    constructor(sequence: ChunkSequence) {
        kind = 1
        `object` = sequence
        // Starting at the last index keeps hasNext true until position drops below zero; for
        // length 3 the indices visited are 2, 1, 0.
        position = sequence.length - 1
    }

    private fun reset() {}

    final override fun hasNext(): Boolean {
        return when (kind) {
            0 -> position < (`object` as SortedArrayStore).keys.size
            1 -> position >= 0
            2 -> position < (`object` as kotlin.collections.AbstractList<*>).size
            else -> position < (`object` as Array<*>).size
        }
    }

    final override fun next(): Any? {
        return when (kind) {
            0 -> {
                val storage = `object` as SortedArrayStore
                val keys = storage.keys
                val index = position
                val key = keys[index]
                val value = storage.values[index]
                position = index + 1
                AbstractMap.SimpleImmutableEntry(key, value)
            }
            1 -> {
                val index = position
                val chunk = Chunk()
                Math.pow(2.0, index.toDouble())
                position--
                chunk
            }
            2 -> {
                if (!hasNext()) {
                    throw NoSuchElementException()
                }
                (`object` as kotlin.collections.AbstractList<*>)[position++]
            }
            else -> try {
                (`object` as Array<*>)[position++]
            } catch (e: ArrayIndexOutOfBoundsException) {
                // The failed access has already advanced position, so it is stepped back; repeated
                // calls past the end keep throwing while position stays at the array size.
                position--
                throw NoSuchElementException(e.message)
            }
        }
    }

    final override fun remove() {
        when (kind) {
            0 -> throw UnsupportedOperationException("Can't remove elements from ImmutableSortedMap")
            1 -> return
            2 -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
            else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }
}
