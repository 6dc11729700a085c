package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Tells whether downloads can run. Compiling body only: finished by the cache issue.
 */
final class NetworkChecker {
  private NetworkChecker() {
  }

  static boolean isAvailable() {
    return false;
  }

  static boolean isDownloadAllowed() {
    return false;
  }
}
