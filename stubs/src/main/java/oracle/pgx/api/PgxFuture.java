/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): a CompletableFuture whose
 * chaining methods that the library calls keep returning PgxFuture.
 */
package oracle.pgx.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Each cast is sound because CompletableFuture makes its dependent stages through
 * newIncompleteFuture, which here returns a PgxFuture.
 */
public class PgxFuture<T> extends CompletableFuture<T> {

    @Override
    public <U> PgxFuture<U> newIncompleteFuture() {
        return new PgxFuture<>();
    }

    @Override
    public <U> PgxFuture<U> thenApply(Function<? super T, ? extends U> fn) {
        return (PgxFuture<U>) super.thenApply(fn);
    }

    @Override
    public <U> PgxFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn, Executor executor) {
        return (PgxFuture<U>) super.thenApplyAsync(fn, executor);
    }

    @Override
    public <U> PgxFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn) {
        return (PgxFuture<U>) super.thenCompose(fn);
    }

    @Override
    public <U, V> PgxFuture<V> thenCombine(CompletionStage<? extends U> other,
                                           BiFunction<? super T, ? super U, ? extends V> fn) {
        return (PgxFuture<V>) super.thenCombine(other, fn);
    }
}
