/*
 * Declares the stream operations over object elements that the pipeline classes implement. These
 * are intermediate stages that return a new Stream or a primitive stream, and terminal operations
 * that return a value, an Optional, an array or an iterator. Several signatures use raw types or
 * wrapper function types in place of generic ones.
 */
package j$.util.stream;

import j$.util.DesugarArrays;
import j$.util.Optional;
import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;
import j$.util.function.BinaryOperator;
import j$.util.function.BinaryOperator$VivifiedWrapper;
import j$.util.function.Consumer;
import j$.util.function.Function;
import j$.util.function.IntFunction;
import j$.util.function.Predicate;
import j$.util.function.Supplier;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;
import java.util.Iterator;

public interface Stream<T> extends BaseStream {
    /**
     * The varargs array is passed to DesugarArrays.stream, so of(a, b, c) streams a three-element
     * array.
     */
    static <T> Stream<T> of(T... values) {
        return DesugarArrays.stream(values);
    }

    boolean allMatch(Predicate<? super T> predicate);

    boolean anyMatch(Predicate<? super T> predicate);

    <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super T> accumulator, BiConsumer<R, R> combiner);

    <R, A> R collect(Collector<? super T, A, R> collector);

    long count();

    Stream<T> distinct();

    Stream<T> filter(Predicate<? super T> predicate);

    Optional findAny();

    Optional findFirst();

    <R> Stream<R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper);

    DoubleStream flatMapToDouble(Function mapper);

    IntStream flatMapToInt(Function mapper);

    LongStream flatMapToLong(Function mapper);

    void forEach(Consumer<? super T> action);

    void forEachOrdered(Consumer action);

    /**
     * This overrides the BaseStream declaration and narrows the return type to Iterator<T>.
     */
    @Override
    public Iterator<T> iterator();

    Stream limit(long maxSize);

    <R> Stream<R> map(Function<? super T, ? extends R> mapper);

    DoubleStream mapToDouble(ToDoubleFunction mapper);

    IntStream mapToInt(ToIntFunction mapper);

    LongStream mapToLong(ToLongFunction mapper);

    Optional max(Comparator comparator);

    Optional min(Comparator comparator);

    boolean noneMatch(Predicate predicate);

    Stream peek(Consumer action);

    Optional reduce(BinaryOperator accumulator);

    /**
     * The combiner parameter is typed as BinaryOperator$VivifiedWrapper rather than
     * BinaryOperator, and the result is a raw Object.
     */
    Object reduce(Object identity, BiFunction accumulator, BinaryOperator$VivifiedWrapper combiner);

    T reduce(T identity, BinaryOperator<T> accumulator);

    Stream skip(long n);

    Stream sorted();

    Stream sorted(Comparator comparator);

    /**
     * Both toArray overloads are declared to return Object[].
     */
    Object[] toArray();

    Object[] toArray(IntFunction generator);
}
