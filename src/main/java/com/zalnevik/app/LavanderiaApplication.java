package com.zalnevik.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Arranque del proceso: crea la app de Firebase por defecto (que los repositorios usan desde
 * sus inicializadores de campo).
 */
public class LavanderiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
