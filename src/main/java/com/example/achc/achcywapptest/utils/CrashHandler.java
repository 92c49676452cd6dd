/*
 * A single shared instance is installed by init, which must run with a Context before any crash,
 * since uncaughtException reads context.getFilesDir.
 */
package com.example.achc.achcywapptest.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/** Keeps the trace of an uncaught exception in the app's files, then hands the exception on. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        // Guards against a second init: without it defaultHandler would become this handler
        // itself, and handing the exception on would recurse forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Opened in append mode, so each crash adds a timestamped entry. Any failure to write is
        // swallowed so that handing the exception on below still runs.
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true))) {
            w.println(System.currentTimeMillis() + " " + t.getName());
            e.printStackTrace(w);
        } catch (Exception ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
