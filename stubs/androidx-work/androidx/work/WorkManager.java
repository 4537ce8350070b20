/*
 * Stand-in for androidx.work, which no registry here serves: only the members this SDK calls.
 * enqueue builds the worker with the context and input data and runs doWork on one background
 * thread, in order; cancelAllWork drops what has not started; pruneWork forgets finished work.
 */
package androidx.work;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WorkManager {

    private static WorkManager instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Future<?>> queue = new ArrayList<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    /**
     * Called once at start-up, as the library's initializer does. An application started afresh
     * (as Robolectric gives each test a new one) gets a new WorkManager; the old one's work stops.
     */
    public static synchronized void initialize(Context context, Configuration configuration) {
        Context application = context.getApplicationContext();
        // The real WorkManager throws on any second initialize; here only the same application
        // does, and any other application replaces the instance.
        if (instance != null && instance.context == application) {
            throw new IllegalStateException("WorkManager is already initialized");
        }
        if (instance != null) {
            instance.executor.shutdownNow();
        }
        instance = new WorkManager(application);
    }

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("WorkManager is not initialized");
        }
        return instance;
    }

    public synchronized void enqueue(WorkRequest request) {
        queue.add(executor.submit(() -> {
            try {
                Worker worker = request.workerClass
                        .getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(request.inputData));
                worker.doWork();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + request.workerClass.getName(), e);
            }
        }));
    }

    public synchronized void cancelAllWork() {
        for (Future<?> work : queue) {
            // cancel(false) lets a running doWork finish, whereas the real cancelAllWork also
            // stops running work.
            work.cancel(false);
        }
    }

    public synchronized void pruneWork() {
        queue.removeIf(Future::isDone);
    }
}
