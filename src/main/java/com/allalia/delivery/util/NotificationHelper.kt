/*
 * Posts order-update notifications that open MainActivity with the order id attached as an extra.
 * notifyIfStatusChanged filters calls down to real status transitions before handing off to
 * showOrderUpdate. The order id serves as both the notification id and the PendingIntent request
 * code, so each order has one slot that later updates replace.
 */
package com.allalia.delivery.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.allalia.delivery.AllaliaApp
import com.allalia.delivery.MainActivity
import com.allalia.delivery.R

object NotificationHelper {
    fun showOrderUpdate(context: Context, orderId: Int, title: String, message: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("order_id", orderId)
        }
        // A per-order request code keeps PendingIntents for different orders apart, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one for the same order.
        val pending = PendingIntent.getActivity(
            context,
            orderId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(
            context,
            AllaliaApp.CHANNEL_ORDERS,
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Reusing the order id replaces any earlier notification shown for that order.
        NotificationManagerCompat.from(context).notify(orderId, notification)
    }

    fun notifyIfStatusChanged(
        context: Context,
        orderId: Int,
        previousStatus: String?,
        newStatus: String,
        statusDisplay: String,
    ) {
        // A null previous status means the order is seen for the first time, so nothing is posted.
        // For example, "pending" then "assigned" notifies, while "assigned" then "assigned" does
        // not.
        if (previousStatus != null && previousStatus != newStatus) {
            showOrderUpdate(
                context,
                orderId,
                "Order #$orderId updated",
                statusDisplay,
            )
        }
    }
}
