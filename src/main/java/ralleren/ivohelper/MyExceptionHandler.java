/*
 * Handles an uncaught exception by logging it with its stack trace, starting MainActivity from the
 * held activity in a new task that clears the old one, and then killing the current process. It
 * takes effect only once installed as a thread's uncaught exception handler.
 */
package ralleren.ivohelper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Restarts MainActivity in a new, cleared task after an uncaught exception, then ends this
 * process.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Used only as the context that builds and starts the restart intent.
     */
    private final Activity activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.d("MyExceptionHandler", "Uncaught exception in " + thread.getName() + ": " + exception.getLocalizedMessage(), exception);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
