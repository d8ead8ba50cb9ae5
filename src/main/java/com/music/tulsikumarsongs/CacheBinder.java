package com.music.tulsikumarsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind. A bound client takes the service from
 * serviceRef; the reference is weak, so a held binder does not keep a destroyed service alive.
 */
public class CacheBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public CacheBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
