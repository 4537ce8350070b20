/*
 * Stand-in for androidx.work.WorkerParameters (see WorkManager): the input data of one run.
 */
package androidx.work;

public final class WorkerParameters {

    final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
