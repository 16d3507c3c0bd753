// Stands in for Google Play services' Task: an already finished task whose listeners run at once.
package com.google.android.gms.tasks

class Task<T> internal constructor(val exception: Exception?) {
    val isSuccessful get() = exception == null

    /**
     * Runs on the caller's thread, where Play services calls it on the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }

    fun addOnFailureListener(listener: OnFailureListener) = apply { exception?.let { listener.onFailure(it) } }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
