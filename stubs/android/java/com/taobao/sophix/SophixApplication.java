/*
 * Stand-in for the Sophix hot-fix kit: the Application that hosts the real application. The real
 * application class is named by @SophixEntry on a nested class of the subclass; it is created when
 * the base context is attached, gets the same base context, and has its onCreate run after this
 * application's own.
 */
package com.taobao.sophix;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;

public class SophixApplication extends Application {

    private Application realApplication;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Class<? extends Application> entry = findEntry();
        if (entry == null) {
            return;
        }
        try {
            Application app = entry.getDeclaredConstructor().newInstance();
            // Application.attach is hidden; attachBaseContext is protected, so it is called
            // through reflection.
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(app, base);
            realApplication = app;
        } catch (Exception e) {
            throw new RuntimeException("cannot create the application named by @SophixEntry: " + entry.getName(), e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (realApplication != null) {
            realApplication.onCreate();
        }
    }

    /**
     * The first nested class, from this class up to SophixApplication, that carries @SophixEntry.
     */
    private Class<? extends Application> findEntry() {
        for (Class<?> c = getClass(); c != null && c != SophixApplication.class; c = c.getSuperclass()) {
            for (Class<?> nested : c.getDeclaredClasses()) {
                SophixEntry entry = nested.getAnnotation(SophixEntry.class);
                if (entry != null) {
                    return entry.value();
                }
            }
        }
        return null;
    }
}
