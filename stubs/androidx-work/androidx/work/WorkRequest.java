/*
 * Stand-in for androidx.work.WorkRequest (see WorkManager): the worker class and its input.
 */
package androidx.work;

public abstract class WorkRequest {

    final Class<? extends Worker> workerClass;
    final Data inputData;

    WorkRequest(Class<? extends Worker> workerClass, Data inputData) {
        this.workerClass = workerClass;
        this.inputData = inputData;
    }
}
