/*
 * Keeps the application context in a static field and asks ConnectivityManager for the active
 * network on each call. Both checks report no network while setContext has not been called.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether downloads can run, from the system's connectivity service. The cache service
 * hands it its context when it is created; until then there is no network to tell of.
 */
final class NetworkChecker {
  private static Context context;

  private NetworkChecker() {
  }

  static void setContext(Context context) {
    // Keeps the application context, so the static field does not hold the service that passed it
    // in.
    NetworkChecker.context = context.getApplicationContext();
  }

  /**
   * True when a network is connected.
   */
  static boolean isAvailable() {
    ConnectivityManager manager = getManager();
    // getActiveNetworkInfo returns null when no network is active, which counts as unavailable.
    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }

  /**
   * True when a network is connected and it is not metered, so downloads that the user did not
   * ask for just now may run.
   */
  static boolean isDownloadAllowed() {
    ConnectivityManager manager = getManager();
    // isAvailable is evaluated first, so when the manager is null the expression stops there and
    // the manager is never dereferenced.
    return isAvailable() && !manager.isActiveNetworkMetered();
  }

  private static ConnectivityManager getManager() {
    return context != null
        ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
  }
}
