/*
 * Runs work on a dedicated background looper thread. start() launches the thread and only then
 * creates the Handler bound to its looper, so sendMessage and the post methods need start() to
 * have run first. sendMessage queues an integer code; handleMessage then runs, on this thread, the
 * Runnable registered under that code in the map given to setRunnableMap.
 */
package com.mivibex.utility.tool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

/**
 * tool for handler thread
 */


public class DoHandlerThread extends HandlerThread  implements Handler.Callback  {
    Handler handler;
    SparseArray<Runnable> runnableMap;
    public DoHandlerThread(String name) {
        super(name);
    }
    @Override
    public synchronized void start() {
        super.start();

        // getLooper waits until the new thread's looper exists, so the handler must be created
        // after super.start().
        handler = new Handler(getLooper(),this);
    }
    public void setRunnableMap(SparseArray<Runnable> runnableMap)
    {
        this.runnableMap = runnableMap;
    }
    public void sendMessage(int what)
    {
        Message msg = handler.obtainMessage();
        msg.what = what;
        handler.sendMessage(msg);
    }

    public final boolean post(Runnable r)
    {
        return handler.post(r);
    }

    public final boolean postAtTime(Runnable r, long uptimeMillis)
    {
        return handler.postAtTime(r,uptimeMillis);
    }

    public final boolean postAtTime(Runnable r, Object token, long uptimeMillis) {
        return handler.postAtTime(r,token,uptimeMillis);
    }

    public final boolean postDelayed(Runnable r, long delayMillis)
    {
        return handler.postDelayed(r,delayMillis);
    }

    public final boolean postAtFrontOfQueue(Runnable r)
    {
        return handler.postAtFrontOfQueue(r);
    }
    @Override
    public boolean handleMessage(Message msg) {
        try{
            if(msg != null && runnableMap != null) {
                int what = msg.what;
                runnableMap.get(what).run();
            }
        }catch (Exception e) {e.printStackTrace();}
        // Returning false lets the Handler's own handleMessage run too; a code with no entry, or a
        // Runnable that throws, ends in an exception that is printed here and not rethrown.
        return false;
    }
}
