package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background. Compiling body only: finished by the track info issue.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
}
