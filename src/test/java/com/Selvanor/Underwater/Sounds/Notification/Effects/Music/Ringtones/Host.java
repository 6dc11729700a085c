/*
 * Keeps one instance per service class, created on first use and shared by the test and by
 * deliver, so a test can read a service's state after handing it intents. The constructor
 * registers the binders before the screen is built, so binds made while the screen is set up find
 * them, and then it settles. settle and deliver drain Robolectric's queue of started intents. An
 * IntentService is thrown away after each intent, so its next start creates a fresh one.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the app under Robolectric, which creates no service by itself: it
 * creates the real services, registers their binders (the playback service's for every bind, the
 * cache service's for a bind by its class alone), hands them the intents the app starts them
 * with, and runs the main looper until all is delivered. The fake device's media player takes
 * every track as half a second of sound.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The screen built from the launch intent and taken through create, start and resume by
     * setup().
     */
    final ActivityController<Audio531277> controller;

    /**
     * The screens started so far. The broadcast manager outlives a test, so a test closes them
     * when it ends, or their receivers would take the next test's broadcasts.
     */
    private static final List<ActivityController<Audio531277>> screens = new ArrayList<>();

    /**
     * One live instance per class; deliver removes an IntentService's entry once its work is done.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    /**
     * Counts the starts handed to onStartCommand; the first start gets 1.
     */
    private int startId;

    Host(Intent launch)
    {
        // AsyncTasks run at once on the calling thread, so their results are in place when settle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MediaInfo's second value is the preparation delay, zero here. A test that sets its own
        // provider after this replaces it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioService audioService = this.service(AudioService.class);
        // onBind gets null, and the binder answers any bind to AudioService's component.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class), audioService.onBind(null));
        Intent cacheIntent = new Intent(this.app, AudioCacheService.class);
        // Registered only for an intent equal to this class-only one, which deliver also skips as
        // a start.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), this.service(AudioCacheService.class).onBind(cacheIntent));
        this.controller = Robolectric.buildActivity(Audio531277.class, launch).setup();
        Host.screens.add(this.controller);
        // Delivers whatever the screen started while it was being set up.
        this.settle();
    }

    Host()
    {
        this(new Intent(Intent.ACTION_MAIN));
    }

    static void closeAll()
    {
        // Closes every screen from every Host so far, then forgets them.
        Host.screens.forEach(ActivityController::close);
        Host.screens.clear();
    }

    /**
     * The context menu that a long press on the track's row opens.
     */
    ContextMenuBuilder contextMenu(int track)
    {
        // getChildAt counts visible rows, so a track index matches its row only while the list is
        // scrolled to the top.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity());
        ((RecyclerView)this.activity().findViewById(R.id.recycler)).getChildAt(track).createContextMenu(menu);
        return menu;
    }

    Audio531277 activity()
    {
        return this.controller.get();
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass)
    {
        // computeIfAbsent builds and creates a service only the first time; later calls return
        // that same instance.
        return (S)this.services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    /**
     * Runs the main looper and delivers every service start, until nothing is left to do.
     */
    void settle()
    {
        // The 200-round cap stops services that keep starting each other. Each round idles the
        // looper first, so work it posts can start more services.
        for (int round = 0; round < 200; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(this.app).getNextStartedService();
            if (intent == null)
            {
                return;
            }
            this.deliver(intent);
        }
        throw new IllegalStateException("The app keeps starting services");
    }

    /**
     * Hands one started intent to its service: an IntentService's worker step runs here, on this
     * thread, and the service ends with it.
     */
    void deliver(Intent intent)
    {
        // Robolectric records a bind among the starts: the cache service's bind is no start.
        if (intent.filterEquals(new Intent(this.app, AudioCacheService.class)))
        {
            return;
        }
        try
        {
            // Needs an explicit component; the class named there is looked up, and its single
            // instance is used.
            Service service = this.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService)
            {
                // getDeclaredMethod looks only at the service's own class, so that class must
                // declare onHandleIntent itself; setAccessible opens the protected method.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                // Its work done, Android stops it, and the next start makes a new one.
                this.services.remove(service.getClass());
                service.onDestroy();
            }
            else
            {
                // Any other service stays in the map and gets each later start with the next
                // startId.
                service.onStartCommand(intent, 0, ++this.startId);
            }
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
        catch (InvocationTargetException e)
        {
            // Rethrows the service's own exception rather than the reflection wrapper.
            throw new IllegalStateException(e.getCause());
        }
    }
}
