// Stand-in (stubs/firebase), part of the Firestore stand-in: a snapshot listener. It delivers on
// the main looper, first the current result, then again whenever a change alters it.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.backend.Backend;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

final class Registration<T> implements ListenerRegistration {

    private static final Object NONE = new Object();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Supplier<T> read;
    private final Function<T, Object> state;
    private final EventListener<T> listener;
    private final Runnable unwatch;
    private Object delivered = NONE;

    /** path: the document's, or the collection's for a query. */
    Registration(String path, Supplier<T> read, Function<T, Object> state, EventListener<T> listener) {
        this.read = read;
        this.state = state;
        this.listener = listener;
        unwatch = Backend.watch(path, () -> main.post(this::deliver));
        main.post(this::deliver);
    }

    private void deliver() {
        T value = read.get();
        Object now = state.apply(value);
        if (delivered != NONE && Objects.equals(now, delivered)) return;
        delivered = now;
        listener.onEvent(value, null);
    }

    @Override
    public void remove() {
        unwatch.run();
        main.removeCallbacksAndMessages(null);   // deliveries already posted
    }
}
