/*
 * Application subclass holding one app-wide cached thread pool, created when the class loads and
 * shared by all callers.
 */
package com.bravoro.transfer.common;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App extends Application {
    public static final ExecutorService executorService = Executors.newCachedThreadPool();
}
