// Stand-in for androidx.work (not served by the reachable registries): the members this library calls.
package androidx.work;

/**
 * What a worker is started with.
 */
public final class WorkerParameters {

    final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
