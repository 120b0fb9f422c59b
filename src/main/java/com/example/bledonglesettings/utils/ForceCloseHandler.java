/*
 * Replaces the process-wide default uncaught-exception handler. init records the previous handler
 * and installs this one; on a crash, uncaughtException starts a looper thread, waits three
 * seconds, prints the stack trace and exits the process.
 */
package com.example.bledonglesettings.utils;

import android.content.Context;
import android.os.Looper;

public class ForceCloseHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mExceptionHandler;
    private Context context;

    /**
     * uncaughtExceptionHandler的初始化
     */
    public void init(Context context) {
        this.context = context;
        // Read before the replacement on the next line; reversing the two lines would store this
        // handler as its own previous handler.
        mExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 在新线程中处理崩溃信息
     *
     * @return ex不为空时返回true
     */
    private boolean handleUncaughtException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // The thread blocks in Looper.loop, so it keeps running until System.exit.
        new Thread() {
            public void run() {
                Looper.prepare();
                try {
                    if (ex.getMessage() == null) {
                        ex.getLocalizedMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Looper.loop();
            }
        }.start();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread,
     * java.lang.Throwable)
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleUncaughtException returns true for any non-null throwable, so the previous handler
        // is reached only for a null one.
        if (!handleUncaughtException(ex) && mExceptionHandler != null) {
            mExceptionHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);//等待3s之后退出应用

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        }
        // Runs after either branch.
        System.exit(0);//自动退出
    }
}
