/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): an in-process document store
 * that every client in the same JVM shares. Collections, documents and subcollections, set and
 * set-merge, get, delete, batches, transactions, simple queries, count() and snapshot listeners,
 * with only the members this app calls. Calls run at once and hand back completed Tasks.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.TreeMap

/** The store shared by all clients: documents by full path, and the open listeners. */
private object Store {
    val docs = TreeMap<String, Map<String, Any?>>()
    val listeners = mutableListOf<Listener>()

    /** Applies writes (null data = delete) at once, then tells listeners whose results changed. */
    fun write(ops: List<Triple<String, Map<String, Any?>?, Boolean>>) = synchronized(this) {
        for ((path, data, merge) in ops) {
            if (data == null) docs.remove(path)
            else docs[path] = if (merge) mergeInto(docs[path].orEmpty(), data) else norm(data)
        }
        listeners.toList().forEach { it.deliver() }
    }

    private fun mergeInto(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> =
        old + new.mapValues { (k, v) ->
            val o = old[k]
            if (o is Map<*, *> && v is Map<*, *>) mergeInto(o.cast(), v.cast()) else norm(v)
        }

    @Suppress("UNCHECKED_CAST")
    private fun Map<*, *>.cast() = this as Map<String, Any?>

    /** Stores numbers as Long/Double and resolves server timestamps, as the service does. */
    @Suppress("UNCHECKED_CAST")
    fun <T> norm(v: T): T = when (v) {
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        is FieldValue -> Timestamp.now()
        is Map<*, *> -> v.entries.associate { it.key as String to norm(it.value) }
        is List<*> -> v.map { norm(it) }
        else -> v
    } as T
}

private class Listener(val query: Query, val onEvent: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit) {
    var last: List<Pair<String, Map<String, Any?>?>>? = null
    fun deliver() {
        val snap = query.run()
        val now = snap.documents.map { it.id to it.data }
        // onEvent runs on the thread that wrote, with Store locked, whereas Firestore delivers
        // snapshots on the main thread by default.
        if (now != last) { last = now; onEvent(snap, null) }
    }
}

private fun <T> task(block: () -> T): Task<T> =
    try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(path)
    fun batch() = WriteBatch()
    /** Runs [fn] while no other write can happen; its writes land together only if it returns. */
    fun <T> runTransaction(fn: (Transaction) -> T): Task<T> = task {
        synchronized(Store) { val tx = Transaction(); fn(tx).also { Store.write(tx.ops) } }
    }

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()
        @JvmStatic fun serverTimestamp() = SERVER_TIMESTAMP
    }
}

class SetOptions private constructor(val merge: Boolean) {
    companion object { @JvmStatic fun merge() = SetOptions(true) }
}

class Blob private constructor(private val bytes: ByteArray) {
    fun toBytes() = bytes.copyOf()
    override fun equals(other: Any?) = other is Blob && other.bytes.contentEquals(bytes)
    override fun hashCode() = bytes.contentHashCode()

    companion object { @JvmStatic fun fromBytes(bytes: ByteArray) = Blob(bytes.copyOf()) }
}

enum class AggregateSource { SERVER }

class AggregateQuerySnapshot(val count: Long)

class AggregateQuery(private val query: Query) {
    fun get(source: AggregateSource): Task<AggregateQuerySnapshot> =
        task { AggregateQuerySnapshot(query.run().documents.size.toLong()) }
}

fun interface ListenerRegistration { fun remove() }

open class Query internal constructor(
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: String? = null,
    private val max: Long? = null,
) {
    enum class Direction { ASCENDING }

    /**
     * Matches by plain equality, so a stored Long never equals a Double (1 against 1.0), whereas
     * Firestore compares numbers by value.
     */
    fun whereEqualTo(field: String, value: Any?) =
        Query(path, filters + { it[field] == Store.norm(value) }, order, max)

    fun whereLessThan(field: String, value: Any) =
        Query(path, filters + { (compare(it[field], Store.norm(value)) ?: 0) < 0 }, order, max)

    fun orderBy(field: String, direction: Direction) = Query(path, filters, field, max)
    fun limit(limit: Long) = Query(path, filters, order, limit)
    fun count() = AggregateQuery(this)
    fun get(): Task<QuerySnapshot> = task { run() }

    /** The first snapshot comes at once, then one on every change of the result. */
    fun addSnapshotListener(onEvent: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        val l = Listener(this, onEvent)
        synchronized(Store) { Store.listeners += l; l.deliver() }
        return ListenerRegistration { synchronized(Store) { Store.listeners -= l } }
    }

    /** Direct children of this collection, by id, then filtered, ordered (missing fields left out) and limited. */
    internal fun run(): QuerySnapshot = synchronized(Store) {
        val docs = Store.docs.subMap("$path/", "$path/\uffff").filterKeys { '/' !in it.substring(path.length + 1) }
            .map { (p, d) -> DocumentSnapshot(DocumentReference(p), d) }
            .filter { d -> filters.all { it(d.data!!) } }
        val ordered = order?.let { f -> docs.filter { f in it.data!! }.sortedWith { a, b -> compare(a.data!![f], b.data!![f]) ?: 0 } } ?: docs
        QuerySnapshot(max?.let { ordered.take(it.toInt()) } ?: ordered)
    }

    /**
     * Values of different kinds count as equal here, whereas Firestore orders them by type.
     */
    private fun compare(a: Any?, b: Any?): Int? = when {
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        else -> null
    }
}

class CollectionReference internal constructor(path: String) : Query(path) {
    fun document(id: String) = DocumentReference("$path/$id")
}

class DocumentReference internal constructor(internal val path: String) {
    val id: String get() = path.substringAfterLast('/')
    fun collection(name: String) = CollectionReference("$path/$name")
    fun get(): Task<DocumentSnapshot> = task { synchronized(Store) { DocumentSnapshot(this, Store.docs[path]) } }
    fun set(data: Map<String, Any?>) = set(data, null)
    fun set(data: Map<String, Any?>, options: SetOptions?) =
        task<Void?> { Store.write(listOf(Triple(path, data, options?.merge == true))); null }
    fun delete() = task<Void?> { Store.write(listOf(Triple(path, null, false))); null }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val data: Map<String, Any?>?) {
    val id: String get() = reference.id
    fun exists() = data != null
    /**
     * Reads only a top-level key, whereas Firestore also resolves dotted paths such as "a.b" into
     * nested maps.
     */
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String) = get(field) as String?
    fun getLong(field: String) = (get(field) as Number?)?.toLong()
    fun getBoolean(field: String) = get(field) as Boolean?
    fun getBlob(field: String) = get(field) as Blob?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

class WriteBatch internal constructor() {
    private val ops = mutableListOf<Triple<String, Map<String, Any?>?, Boolean>>()
    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { ops += Triple(ref.path, data, false) }
    fun delete(ref: DocumentReference) = apply { ops += Triple(ref.path, null, false) }
    /**
     * A batch can be committed again and still takes writes afterwards, whereas Firestore throws
     * once commit() has been called.
     */
    fun commit() = task<Void?> { Store.write(ops.toList()); null }
}

class Transaction internal constructor() {
    internal val ops = mutableListOf<Triple<String, Map<String, Any?>?, Boolean>>()
    /**
     * Reads the stored document even after this transaction has queued writes, whereas Firestore
     * throws when a read follows a write.
     */
    fun get(ref: DocumentReference): DocumentSnapshot = DocumentSnapshot(ref, Store.docs[ref.path])
    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { ops += Triple(ref.path, data, false) }
    fun delete(ref: DocumentReference) = apply { ops += Triple(ref.path, null, false) }
}
