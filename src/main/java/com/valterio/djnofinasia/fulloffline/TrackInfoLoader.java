package com.valterio.djnofinasia.fulloffline;

import android.os.AsyncTask;

import java.net.SocketTimeoutException;

/**
 * Base of the track-info lookups: reads one source off the main thread and hands the result, or a
 * timeout, to the subclass's listener on the main thread. A cancelled lookup calls nothing back.
 */
public abstract class TrackInfoLoader<Source, Info> extends AsyncTask<Source, Void, Info> {

    /**
     * Connect and read limit of a network lookup, in ms.
     */
    static final int TIMEOUT_MS = 10000;

    private String name;
    private boolean timedOut;

    @SafeVarargs
    @Override
    protected final Info doInBackground(Source... sources) {
        name = nameOf(sources[0]);
        try {
            return read(sources[0]);
        } catch (SocketTimeoutException e) {
            timedOut = true;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Info info) {
        if (timedOut) {
            onTimeout(name);
        } else {
            onLoaded(name, info);
        }
    }

    /**
     * The name the listener gets back with the result.
     */
    abstract String nameOf(Source source);

    abstract Info read(Source source) throws SocketTimeoutException;

    abstract void onLoaded(String name, Info info);

    abstract void onTimeout(String name);
}
