/*
 * Stand-in for androidx.work.Worker (see WorkManager): doWork runs on WorkManager's thread.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker {

    private final WorkerParameters parameters;

    public Worker(Context context, WorkerParameters parameters) {
        // The context is dropped; the real Worker keeps it for getApplicationContext.
        this.parameters = parameters;
    }

    public final Data getInputData() {
        return parameters.inputData;
    }

    public abstract Result doWork();

    public static final class Result {
        private final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        public static Result success() {
            return new Result(true);
        }

        public static Result failure() {
            return new Result(false);
        }

        @Override
        public String toString() {
            return success ? "Success" : "Failure";
        }
    }
}
