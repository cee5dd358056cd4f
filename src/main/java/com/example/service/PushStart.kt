package com.example.service

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.firebase.FirebaseApp

/**
 * Push at the app's start, called from MainActivity.onCreate: FirebaseApp from the google-services
 * string resources (so FirebaseMessaging can hand out tokens), and the foreground flag the push
 * service reads, following [activity] between onStart and onStop.
 */
fun startPush(activity: ComponentActivity) {
    if (FirebaseApp.getApps(activity).isEmpty()) FirebaseApp.initializeApp(activity)
    activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> CallNotificationManager.setAppInForeground(true)
            Lifecycle.Event.ON_STOP -> CallNotificationManager.setAppInForeground(false)
            else -> Unit
        }
    })
}
