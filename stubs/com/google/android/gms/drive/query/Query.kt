// Stand-in for Google Drive queries (Query, Filter, Filters, SearchableField): filters on title
// (equals, contains) and mime type, all of which must match. Only the members this app calls.
package com.google.android.gms.drive.query

import com.google.android.gms.drive.Metadata

enum class SearchableField {
    TITLE, MIME_TYPE;

    internal fun read(metadata: Metadata): String = when (this) {
        TITLE -> metadata.title
        MIME_TYPE -> metadata.mimeType
    }
}

class Filter internal constructor(internal val matches: (Metadata) -> Boolean)

object Filters {
    @JvmStatic
    fun eq(field: SearchableField, value: String) = Filter { field.read(it) == value }

    @JvmStatic
    fun contains(field: SearchableField, value: String) = Filter { field.read(it).contains(value) }
}

class Query private constructor(private val filters: List<Filter>) {
    internal fun matches(metadata: Metadata) = filters.all { it.matches(metadata) }

    class Builder {
        private val filters = ArrayList<Filter>()

        fun addFilter(filter: Filter): Builder = apply { filters.add(filter) }
        fun build(): Query = Query(filters.toList())
    }
}
