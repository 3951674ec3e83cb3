/* Stand-in for Google Play services' Task, part of the Firebase stand-in: a task that already has its result. */
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(resultado: T)
}

class Task<T>(private val resultado: T) {
    fun addOnSuccessListener(oyente: OnSuccessListener<in T>): Task<T> {
        oyente.onSuccess(resultado)
        return this
    }
}
