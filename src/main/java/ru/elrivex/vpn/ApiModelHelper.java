/*
 * Wraps platform constructors and calls that exist only on newer Android versions, each as a
 * static one-line method that forwards its arguments unchanged and adds no checks of its own.
 * MainActivity calls startForegroundService and registerReceiverCompat only inside Build.VERSION
 * checks, so any version gating rests with the caller.
 */
package ru.elrivex.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.IpPrefix;

import java.net.InetAddress;

public final class ApiModelHelper {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    /**
     * The flags are passed straight through; MainActivity passes Context.RECEIVER_NOT_EXPORTED
     * here.
     */
    public static Intent registerReceiverCompat(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static IpPrefix createIpPrefix(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }
}
