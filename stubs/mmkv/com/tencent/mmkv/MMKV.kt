/*
 * Stand-in for Tencent MMKV, whose native library can't load outside Android: an in-memory
 * key-value store, one per id, with only the members that MmkvManager and MainActivity call.
 * Values live as long as the process; keys keep their insertion order.
 */
package com.tencent.mmkv

import android.content.Context

class MMKV private constructor() {
    private val values = LinkedHashMap<String, String>()

    fun encode(key: String, value: String): Boolean = synchronized(values) { values[key] = value; true }

    fun decodeString(key: String): String? = synchronized(values) { values[key] }

    fun removeValueForKey(key: String) {
        synchronized(values) { values.remove(key) }
    }

    fun allKeys(): Array<String>? = synchronized(values) { values.keys.toTypedArray() }

    companion object {
        private val instances = HashMap<String, MMKV>()

        @JvmStatic
        fun initialize(context: Context): String = context.filesDir.absolutePath + "/mmkv"

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = synchronized(instances) { instances.getOrPut(mmapID) { MMKV() } }
    }
}
