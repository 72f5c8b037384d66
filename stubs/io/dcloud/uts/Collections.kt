/*
 * Stand-in for the script runtime library (io.dcloud.uts): the script's array, Map and plain
 * object (UTSArray, Map, UTSJSONObject) and the literals the compiled script code builds them with.
 */
package io.dcloud.uts

class UTSArray<T> : ArrayList<T>() {
    /** Setting it cuts the array to that length or pads it with nulls. */
    var length: Number
        get() = size
        set(value) {
            if (value.toInt() < size) subList(value.toInt(), size).clear()
            @Suppress("UNCHECKED_CAST")
            while (size < value.toInt()) add(null as T)
        }

    operator fun get(index: Number): T = get(index.toInt())

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    /** Removes deleteCount items from start and returns them. */
    fun splice(start: Number, deleteCount: Number): UTSArray<T> {
        // A negative start, or one past the end, throws here, where the script's splice counts a
        // negative start from the end and clamps it to the array.
        val removed = subList(start.toInt(), minOf(size, start.toInt() + deleteCount.toInt()))
        val result = UTSArray<T>().apply { addAll(removed) }
        removed.clear()
        return result
    }
}

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** An array literal. */
fun <T> _uA(vararg items: T): UTSArray<T> = utsArrayOf(*items)

/** Keeps the insertion order, as the script's Map does. */
class Map<K, V>() : LinkedHashMap<K, V>() {
    /** Built from [key, value] pairs, as new Map([[k, v], ...]) is. */
    constructor(entries: Iterable<List<Any?>>) : this() {
        for (entry in entries) {
            @Suppress("UNCHECKED_CAST")
            put(entry[0] as K, entry[1] as V)
        }
    }
}

fun <K, V> utsMapOf(vararg pairs: Pair<K, V>): Map<K, V> = Map<K, V>().apply { putAll(pairs) }

/** A plain script object: named values in insertion order. */
class UTSJSONObject(values: kotlin.collections.Map<String, Any?> = emptyMap()) {
    private val values = LinkedHashMap(values)

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun hasOwnProperty(key: String): Boolean = values.containsKey(key)

    fun getString(key: String): String? = values[key] as? String
}

/** An object literal. */
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(pairs.toMap())
