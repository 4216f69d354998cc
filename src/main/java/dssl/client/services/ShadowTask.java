/*
 * Runs doInBackground on a shared thread pool and delivers progress and the final result on the
 * main thread through one static Handler. executeOnExecutor moves a task from PENDING to RUNNING,
 * calls onPreExecute on the caller's thread and submits a FutureTask wrapping the worker. The
 * worker posts its own result, or the future's done callback posts a null one when the worker
 * never ran or threw. The main-thread handler then calls onPostExecute, or onCancelled for a
 * cancelled task, and marks it FINISHED, so each instance executes once.
 */
package dssl.client.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public abstract class ShadowTask<Params, Progress, Result> {
    /**
     * Five core threads and up to 128 in all; threads above the core count exit after KEEP_ALIVE
     * seconds idle.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "ShadowTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * offer succeeds only when an idle worker is already waiting, so below MAXIMUM_POOL_SIZE the
     * executor starts a new thread instead of queueing. E.g. with 5 busy core threads a sixth task
     * gets a sixth thread.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedTransferQueue<Runnable>() {
                @Override
                public boolean offer(@NonNull Runnable runnable) {
                    return tryTransfer(runnable);
                }
            };

    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory) {
        {
            // Reached when all 128 threads are busy: the task is put into the queue directly, for
            // the next free worker to take, instead of being rejected.
            setRejectedExecutionHandler(((runnable, executor) -> {
                try {
                    executor.getQueue().put(runnable);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the task is then not queued.
                    Thread.currentThread().interrupt();
                }
            }));
        }
    };

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Bound to the main looper, so all result and progress callbacks run on the main thread,
     * whatever thread posts them.
     */
    private static final InternalHandler sHandler = new InternalHandler();

    /**
     * Volatile so a setDefaultExecutor call on one thread is seen by execute on another.
     */
    private static volatile Executor sDefaultExecutor = THREAD_POOL_EXECUTOR;

    private final WorkerRunnable<Params, Result> mWorker;
    private final FutureTask<Result> mFuture;

    private volatile Status mStatus = Status.PENDING;

    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

    /**
     * Calling a static method initializes the class, so the handler and pool are created at a
     * moment the caller chooses.
     */
    public static void init() {
        sHandler.getLooper();
    }

    public static void setDefaultExecutor(Executor exec) {
        sDefaultExecutor = exec;
    }

    public ShadowTask() {
        mWorker = new WorkerRunnable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Set before doInBackground so done can tell that the worker posts the result
                // itself.
                mTaskInvoked.set(true);

                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // postResult returns its argument, so the future also holds the result for get.
                return postResult(doInBackground(mParams));
            }
        };

        mFuture = new FutureTask<Result>(mWorker) {
            @Override
            protected void done() {
                try {
                    final Result result = get();
                    // When the worker ran it already posted the result, so nothing is sent twice;
                    // this posts only for tasks cancelled or interrupted before starting.
                    postResultIfNotInvoked(result);
                } catch (InterruptedException e) {
                    postResultIfNotInvoked(null);
                } catch (ExecutionException e) {
                    Timber.e(e);
                    // doInBackground threw, so the worker never reached postResult; a null result
                    // is posted unconditionally so finish still runs.
                    postResult(null);
                } catch (CancellationException e) {
                    postResultIfNotInvoked(null);
                } catch (Throwable t) {
                    Timber.e(t);
                }
            }
        };
    }

    private void postResultIfNotInvoked(Result result) {
        final boolean wasTaskInvoked = mTaskInvoked.get();
        if (!wasTaskInvoked) {
            postResult(result);
        }
    }

    /**
     * The single result goes in as a one-element varargs array, read back as mData[0] by the
     * handler.
     */
    private Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT,
                new ShadowTaskResult<>(this, result));
        message.sendToTarget();
        return result;
    }

    public final Status getStatus() {
        return mStatus;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Called by finish on the main thread instead of onPostExecute; by default it routes to the
     * no-argument form.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

    /**
     * If the worker has already started, it still posts its result, and finish then calls
     * onCancelled because the future reports cancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }

    public final ShadowTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    public final ShadowTask<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                                        Params... params) {
        // A second execute throws, whether the first run is still going or has finished.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        mStatus = Status.RUNNING;

        // Runs on the calling thread before submission, so it completes before doInBackground
        // starts.
        onPreExecute();

        // Params are stored before the future is submitted, so the worker reads them when call
        // runs.
        mWorker.mParams = params;
        exec.execute(mFuture);

        return this;
    }

    /**
     * Runs a plain Runnable on the default executor, with none of the task callbacks.
     */
    public static void execute(Runnable runnable) {
        sDefaultExecutor.execute(runnable);
    }

    @SuppressWarnings({"unchecked", "RawUseOfParameterized"})
    protected final void publishProgress(Progress... values) {
        // Progress after cancellation is dropped; otherwise the values reach onProgressUpdate on
        // the main thread.
        if (!isCancelled()) {
            sHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                    new ShadowTaskResult<>(this, values)).sendToTarget();
        }
    }

    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // Set on the main thread only after the callback, so until then getStatus reports RUNNING.
        mStatus = Status.FINISHED;
    }

    private static class InternalHandler extends Handler {
        InternalHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked", "RawUseOfParameterized"})
        @Override
        public void handleMessage(Message msg) {
            ShadowTaskResult result = (ShadowTaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // mData[0] is the single result wrapped by postResult; progress passes the
                    // whole array.
                    result.mTask.finish(result.mData[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.mTask.onProgressUpdate(result.mData);
                    break;
            }
        }
    }

    /**
     * mParams is filled by executeOnExecutor before the future runs.
     */
    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] mParams;
    }

    @SuppressWarnings({"RawUseOfParameterized"})
    private static class ShadowTaskResult<Data> {
        final ShadowTask mTask;
        final Data[] mData;

        ShadowTaskResult(ShadowTask task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }
}
