// Stand-in for Google Play services' Task (a device service): a task that is already complete,
// so its listeners run at once with its result or its failure.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(private val result: T, private val failure: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        // Calls at once here; Play services posts listeners to the main thread.
        if (failure == null) listener.onSuccess(result)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        failure?.let(listener::onFailure)
        return this
    }

    companion object {
        fun <T> completed(result: T): Task<T> = Task(result, null)
        fun <T> failed(result: T, failure: Exception): Task<T> = Task(result, failure)
    }
}
