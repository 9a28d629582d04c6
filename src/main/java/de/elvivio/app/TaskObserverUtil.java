package de.elvivio.app;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps AsyncTasks in a caller-held list so they can be cancelled together.
 */
public class TaskObserverUtil {
    /**
     * Observe your tasks like AsyncTask etc. in this list for canceling it if necessary. You have to implement the stopping
     * in {@link Activity#onStop()} (because of the possible access of {@link View}s after stopping) yourself (call {@link TaskObserverUtil#cancelTasks(List)}.
     * to activities. Be careful with the task count!
     *
     * @param tasks the tasks to stop, can be <code>null</code>
     * @param task the task for canceling
     * @return the tasks for adding it to the list to observe
     */
    public static List<AsyncTask> observeTask(List<AsyncTask> tasks, AsyncTask task) {
        if (tasks == null) {
            // The caller must keep the returned list, because a null input gets a new one.
            tasks = new ArrayList<>();
        }
        tasks.add(task);

        return tasks;
    }

    /**
     * Cancel tasks. You have to call this method in {@link Activity#onStop()} (because of the possible access of {@link View}s
     * after stopping).
     *
     * @param tasks the tasks to stop, can be <code>null</code>
     */
    public static void cancelTasks(List<AsyncTask> tasks) {
        if (tasks != null) {
            for (AsyncTask task : tasks) {
                // Already cancelled tasks are skipped. cancel(true) may interrupt a running task,
                // and the task is logged only when cancel() succeeded.
                if (task != null && !task.isCancelled() && task.cancel(true)) {
                    Log.i("Task cancelled: ", task.getClass().getName());
                }
            }
        }
    }
}
