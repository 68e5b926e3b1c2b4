/*
 * Collects at most one result from a Mono for a blocking caller. The first onNext stores the value
 * and releases the latch. onError records the error only when no value has arrived. blockingGet2
 * waits on the latch, then rethrows a recorded error with a suppressed note, or returns the value.
 */
package reactor.core.publisher;

import reactor.core.Exceptions;

public class CustomBlockingMonoSubscriber<T> extends BlockingSingleSubscriber<T> {

    CustomBlockingMonoSubscriber() {
    }

    @Override
    public void onNext(T t) {
        if (value == null) {
            value = t;
            countDown();
        }
    }

    @Override
    public void onError(Throwable t) {
        if (value == null) {
            error = t;
        }
        countDown();
    }

    public String stepName() {
        return "block";
    }

    public T blockingGet2() {
        // An interrupt disposes the subscription and rethrows the interruption unchecked.
        if (getCount() != 0) {
            try {
                await();
            }
            catch (InterruptedException ie) {
                dispose();
                throw Exceptions.propagate(ie);
            }
        }

        Throwable e = error;
        if (e != null) {
            RuntimeException re = Exceptions.propagate(e);
            re.addSuppressed(new Exception("#block terminated with an error"));
            throw re;
        }
        return value;
    }
}
