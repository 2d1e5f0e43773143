/*
 * Receives the study pushes: a new token goes to the server, a message is shown by
 * StudyNotifications' rules.
 */
package com.mimetro.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class StudyMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = StudyNotifications.register(applicationContext, token)
    override fun onMessageReceived(message: RemoteMessage) = StudyNotifications.display(applicationContext, message.data)
}
