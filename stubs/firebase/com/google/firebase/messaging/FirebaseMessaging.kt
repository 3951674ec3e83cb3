/*
 * Stand-in for Firebase Cloud Messaging, a Google service that Maven Central does not serve and
 * that can't run here: only the members that Push and MainActivity call. No message arrives by
 * itself; the token is made on the phone once and kept.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)

class FirebaseMessaging private constructor(private val ctx: Context) {

    val token: Task<String>
        get() {
            val p = ctx.getSharedPreferences("firebase", Context.MODE_PRIVATE)
            val guardado = p.getString("token", null)
                ?: UUID.randomUUID().toString().also { p.edit().putString("token", it).apply() }
            return Task(guardado)
        }

    companion object {
        /** Como el de verdad, toma el contexto de la app en marcha. */
        @JvmStatic fun getInstance() = FirebaseMessaging(
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context)
    }
}
