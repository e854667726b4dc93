/*
 * Relays messages from the native backend to Kotlin receivers. Native code calls
 * receiveMessageFromJNI, which parses the payload and queues it. While started, a timer posts a
 * step to the current activity's UI thread every 200 ms; the step runs the native event loop once
 * and then drains the queue, delivering each message to the receivers subscribed to its name.
 * Subscriptions are counted per name: the first receiver for a name subscribes it natively, and
 * removing the last one unsubscribes it. The object's monitor guards both the subscription map and
 * the queue.
 */
package com.valvavel.diveplanner.headlessinterface

import android.util.Log
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * In this object the event loop and the subscription calls are always issued from runOnUiThread
 * blocks.
 */
external fun jniRunEventLoopOnce();
external fun jniSubscribeForMessage(aMessage: String)
external fun jniUnsubscribeForMessage(aMessage: String)

object NotificationsCenter {
    private var timer: Timer? = null
    private val subscriptions = HashMap<String, ArrayList<NotificationReceiver>>();
    private val notificationsToProcess = ArrayList<Notification>();

    // Calling start again while running does nothing. The first tick fires at once and then every
    // 200 ms at a fixed rate.
    fun start() {
        if (timer == null) {
            val t = Timer();
            t.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {
                        // This runs on the Timer thread. When no activity is held, the tick is
                        // skipped and neither the native loop nor delivery happens.
                        val holdActivity = com.valvavel.diveplanner.utility.ActivityHandler.activity;
                        holdActivity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                jniRunEventLoopOnce();
                                processNotifications();
                            }
                        });
                    }
                },
                0,
                200
            )
            timer = t;
        }
    }

    // Cancelling stops future ticks. Messages already queued stay until a later start or a direct
    // processNotifications call.
    fun stop() {
        if( timer != null) {
            timer?.cancel();
            timer = null;
        }
    }

    // JvmStatic exposes this as a static method that native code can call. A payload that is not
    // valid JSON is printed and the message dropped, while a null payload is queued as null.
    @JvmStatic
    fun receiveMessageFromJNI(aMessage: String, somePayload: String?) {
        try {
            var payloadDict:JSONObject? = null;
            if (somePayload != null) {
                payloadDict = JSONObject(somePayload);
            }

            enqueueNotification(aMessage, payloadDict);
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    fun subscribeMany(anObject: NotificationReceiver, someMessages: Array<String>) {
        for (message in someMessages) {
            subscribe(anObject, message);
        }
    }

    fun subscribe(anObject: NotificationReceiver, aMessage: String) {
        synchronized(this) {
            // Only the first receiver for a name triggers the native subscription. The same
            // receiver added twice is stored twice and is called twice per message.
            var receivers = subscriptions[aMessage];
            if (receivers == null) {
                receivers = ArrayList();
                subscriptions[aMessage] = receivers;
                subscribeForMessage(aMessage);
            }
            receivers.add(anObject);
        }
    }

    fun unsubscribe(anObject: NotificationReceiver, aMessage: String) {
        synchronized(this) {
            val receivers = subscriptions[aMessage];
            if (receivers != null) {
                // remove drops a single occurrence, so a receiver added twice stays subscribed
                // once.
                receivers.remove(anObject);
                if (receivers.isEmpty()) {
                    unsubscribeForMessage(aMessage);
                    subscriptions.remove(aMessage);
                }
            }
        }
    }

    fun unsubscribeAll(anObject: NotificationReceiver) {
        synchronized(this) {
            // The explicit iterator allows removing emptied entries while walking the map.
            val iter = subscriptions.iterator();
            while (iter.hasNext()) {
                val entry = iter.next();
                val key = entry.key;
                val value: ArrayList<NotificationReceiver> = entry.value;
                value.remove(anObject);
                if (value.isEmpty()) {
                    unsubscribeForMessage(key);
                    iter.remove();
                }
            }
        }
    }

    private fun enqueueNotification(aMessage: String, somePayload: JSONObject?) {
        synchronized(this) {
            notificationsToProcess.add(Notification(aMessage, somePayload));
        }
    }

    private fun subscribeForMessage(aMessage: String) {
        val activity = com.valvavel.diveplanner.utility.ActivityHandler.requireActivity();
        // runOnUiThread runs the native call at once when already on the UI thread and posts it
        // otherwise, so the native subscription may take effect after subscribe returns.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                jniSubscribeForMessage(aMessage);
            }
        })
    }

    private fun unsubscribeForMessage(aMessage: String) {
        val activity = com.valvavel.diveplanner.utility.ActivityHandler.requireActivity();
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                jniUnsubscribeForMessage(aMessage);
            }
        })
    }

    fun processNotifications() {
        synchronized(this) {
            // The lock keeps new messages out until the queue is cleared below.
            if (notificationsToProcess.size > 0) {
                /**
                 * Processing is done in the UI thread
                 */
                for (notif in notificationsToProcess) {
                    val receivers = subscriptions[notif.message];
                    Log.d("NotificationsCenter", "Message processing completed for " + notif.message);
                    if (receivers != null) {
                        // A throwing receiver stops this message reaching the receivers after it,
                        // but later messages are still delivered. A copy is walked, so a receiver
                        // may subscribe or unsubscribe from inside receiveMessage.
                        try {
                            for (receiver in ArrayList(receivers)) {
                                receiver.receiveMessage(notif.message, notif.payload);
                            }
                        } catch (exception: Exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        val message = String.format(
                            "Received message '%s' but no subscriber exist. This might impair performances",
                            notif.message
                        );
                        Log.w("NotificationsCenter", message);
                    }
                }
                // Clearing after the loop discards every drained message, including those whose
                // receiver threw.
                notificationsToProcess.clear();
            }
        }
    };

}
