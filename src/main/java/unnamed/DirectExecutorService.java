/*
 * Tracks how many tasks are running and whether shutdown was requested, so the ExecutorService
 * shutdown and termination contract holds even though nothing is queued. One ReentrantLock guards
 * the flag and the count, and its condition wakes awaitTermination() callers once shutdown is set
 * and the last running task has ended. After shutdown(), execute() rejects new work, but tasks
 * already running finish normally.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Executor service that runs each task synchronously on the calling thread.
 */
public final class DirectExecutorService extends AbstractExecutorService {
   private final Lock lock = new ReentrantLock();
   private final Condition terminated = this.lock.newCondition();
   /**
    * Counts tasks between the increment in execute() and endTask(); termination requires zero
    * after shutdown.
    */
   private int activeTasks = 0;
   private boolean shutdownRequested;

   public DirectExecutorService() {
      this.shutdownRequested = false;
   }

   public final void execute(Runnable command) {
      this.lock.lock();

      try {
         // The check and the increment share one lock hold, so a shutdown cannot slip between them
         // and leave a task uncounted.
         if(this.isShutdown()) {
            throw new RejectedExecutionException("Executor already shutdown");
         }

         ++this.activeTasks;
      } finally {
         this.lock.unlock();
      }

      try {
         // Runs outside the lock so a task can call back into this executor; endTask in finally
         // keeps the count right when the task throws.
         command.run();
      } finally {
         this.endTask();
      }

   }

   public final boolean isShutdown() {
      this.lock.lock();

      boolean shutdown;
      try {
         shutdown = this.shutdownRequested;
      } finally {
         this.lock.unlock();
      }

      return shutdown;
   }

   public final void shutdown() {
      this.lock.lock();

      try {
         this.shutdownRequested = true;
      } finally {
         this.lock.unlock();
      }

   }

   public final List<Runnable> shutdownNow() {
      this.shutdown();
      // Tasks never wait in a queue, so there is nothing to hand back.
      return Collections.emptyList();
   }

   public final boolean isTerminated() {
      this.lock.lock();

      boolean result;
      try {
         if(!this.shutdownRequested || this.activeTasks != 0) {
            return false;
         }

         result = true;
      } finally {
         this.lock.unlock();
      }

      return result;
   }

   public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      long nanos = unit.toNanos(timeout);
      this.lock.lock();

      try {
         // isTerminated relocks the same reentrant lock. awaitNanos releases it while waiting and
         // returns the time left, so a zero timeout returns false at once unless already
         // terminated.
         while(!this.isTerminated()) {
            if(nanos <= 0L) {
               return false;
            }

            nanos = this.terminated.awaitNanos(nanos);
         }

         return true;
      } finally {
         this.lock.unlock();
      }
   }

   private void endTask() {
      this.lock.lock();

      try {
         --this.activeTasks;
         if(this.isTerminated()) {
            // Wakes every awaitTermination caller only when the last task ends after shutdown.
            this.terminated.signalAll();
         }
      } finally {
         this.lock.unlock();
      }

   }
}
