/*
 * Implements the stateful distinct stage of a reference stream. Each entry point first checks the
 * upstream flags: if input is already DISTINCT, it passes through unchanged. Ordered parallel
 * input is reduced into a collection node. Unordered parallel input is deduplicated through a
 * concurrent map. Sequential use wraps the downstream sink in a variant chosen by whether the
 * input is SORTED.
 */
package j$.util.stream;

import j$.util.Spliterator;
import j$.util.concurrent.ConcurrentHashMap;
import j$.util.function.IntFunction;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class DistinctOps$1 extends ReferencePipeline$StatefulOp {
    DistinctOps$1(AbstractPipeline pipeline, int opFlags) {
        super(pipeline, opFlags);
    }

    /**
     * Runs a parallel reduction built by ReduceOps$1 over the pipeline and wraps the resulting
     * Collection in a node.
     */
    static Nodes$CollectionNode reduce(AbstractPipeline pipeline, Spliterator spliterator) {
        return new Nodes$CollectionNode((Collection) new ReduceOps$1(StreamShape.REFERENCE, new SliceOps$$ExternalSyntheticLambda0(24), new SliceOps$$ExternalSyntheticLambda0(23), new SliceOps$$ExternalSyntheticLambda0(22), 3).evaluateParallel(pipeline, spliterator));
    }

    @Override
    final Node opEvaluateParallel(Spliterator spliterator, IntFunction generator, AbstractPipeline pipeline) {
        // The upstream output is already distinct, so it is evaluated directly with no extra
        // state.
        if (StreamOpFlag.DISTINCT.isKnown(pipeline.getStreamAndOpFlags())) {
            return pipeline.evaluate(spliterator, false, generator);
        }
        if (StreamOpFlag.ORDERED.isKnown(pipeline.getStreamAndOpFlags())) {
            return reduce(pipeline, spliterator);
        }
        // Null elements are recorded in the flag rather than as map keys; after the parallel
        // forEach, any null is added to a HashSet copy of the keys.
        AtomicBoolean seenNull = new AtomicBoolean(false);
        ConcurrentHashMap map = new ConcurrentHashMap();
        new ForEachOps$ForEachOp$OfRef(new MatchOps$$ExternalSyntheticLambda0(1, seenNull, map), false).evaluateParallel(pipeline, spliterator);
        Set keys = map.keySet();
        if (seenNull.get()) {
            HashSet withNull = new HashSet(keys);
            withNull.add(null);
            keys = withNull;
        }
        return new Nodes$CollectionNode(keys);
    }

    @Override
    final Spliterator opEvaluateParallelLazy(AbstractPipeline pipeline, Spliterator spliterator) {
        if (StreamOpFlag.DISTINCT.isKnown(pipeline.getStreamAndOpFlags())) {
            return pipeline.wrapSpliterator(spliterator);
        }
        if (StreamOpFlag.ORDERED.isKnown(pipeline.getStreamAndOpFlags())) {
            return reduce(pipeline, spliterator).spliterator_2();
        }
        // For unordered input, deduplication is deferred to a spliterator that wraps the upstream
        // one.
        return new StreamSpliterators$DistinctSpliterator(pipeline.wrapSpliterator(spliterator));
    }

    @Override
    final Sink opWrapSink(int i, Sink sink) {
        // getClass() dereferences sink, so a null sink fails here, before any wrapping.
        sink.getClass();
        if (StreamOpFlag.DISTINCT.isKnown(i)) {
            return sink;
        }
        // Sorted input takes a different sink class from unsorted input.
        if (StreamOpFlag.SORTED.isKnown(i)) {
            return new DistinctOps$1$1(sink);
        }
        return new DistinctOps$1$2(this, sink);
    }
}
