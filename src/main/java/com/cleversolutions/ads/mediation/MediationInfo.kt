package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.LoadingNetMode
import org.json.JSONObject

/**
 * Settings of one configuration entry for its network, read by the providers.
 */
open class MediationInfo(
    /** The entry's identifier */
    val label: String,
    private val data: JSONObject,
    /** The manager shows demo ads */
    val isDemo: Boolean
) {
    private var loadingModeDefault = LoadingNetMode.Default

    val identifier: String
        get() = label

    fun getString(key: String, def: String): String = data.optString(key, def)

    fun getInt(key: String, def: Int): Int = data.optInt(key, def)

    fun getLong(key: String, def: Long): Long = data.optLong(key, def)

    /** One of [LoadingNetMode], for the network's requests of this entry */
    fun setLoadingModeDefault(mode: Int) {
        loadingModeDefault = mode
    }

    /**
     * A new [type] object whose fields take the settings of their name, else the value of the field
     * in [def]. The type's constructor takes its fields in their order.
     */
    fun <T> parse(type: Class<T>, def: T): T {
        // Static and synthetic fields are skipped; the rest are passed to the constructor in this
        // order.
        val fields = type.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        val values = fields.map { field ->
            field.isAccessible = true
            val value = field.get(def)
            // A missing key keeps def's value, as does a key whose field type is not one of the
            // four below.
            if (!data.has(field.name)) value
            else when (field.type) {
                // A key that is present but of another kind falls back to def's value.
                String::class.java -> data.optString(field.name, value as String?)
                Int::class.javaPrimitiveType -> data.optInt(field.name, value as Int)
                Long::class.javaPrimitiveType -> data.optLong(field.name, value as Long)
                Boolean::class.javaPrimitiveType -> data.optBoolean(field.name, value as Boolean)
                else -> value
            }
        }
        // The first constructor with one parameter per field; first throws NoSuchElementException
        // when none exists.
        val constructor = type.declaredConstructors.first { it.parameterCount == fields.size }
        constructor.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*values.toTypedArray()) as T
    }
}
