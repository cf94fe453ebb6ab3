/*
 * Builds Collector instances for joining character sequences and for gathering elements into a
 * list, and provides a compensated floating-point summation step. Each factory wraps its function
 * objects and a characteristics set in Collectors$CollectorImpl.
 */
package j$.util.stream;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class Collectors {
    static final Set CH_ID;
    static final Set CH_NOID;

    static {
        Collector$Characteristics concurrent = Collector$Characteristics.CONCURRENT;
        Collector$Characteristics unordered = Collector$Characteristics.UNORDERED;
        Collector$Characteristics identityFinish = Collector$Characteristics.IDENTITY_FINISH;
        Collections.unmodifiableSet(EnumSet.of(concurrent, unordered, identityFinish));
        Collections.unmodifiableSet(EnumSet.of(concurrent, unordered));
        // CH_ID declares IDENTITY_FINISH, so the accumulation container is itself the result.
        // CH_NOID is empty, so a collector that uses it runs its finisher.
        CH_ID = Collections.unmodifiableSet(EnumSet.of(identityFinish));
        Collections.unmodifiableSet(EnumSet.of(unordered, identityFinish));
        CH_NOID = Collections.emptySet();
    }

    public static Collector<CharSequence, ?, String> joining(CharSequence charSequence) {
        // Delegates with an empty prefix and suffix; for example, joining(",") becomes
        // joining(",", "", "").
        return joining(charSequence, "", "");
    }

    public static Collector<CharSequence, ?, String> joining(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3) {
        return new Collectors$CollectorImpl(new Collectors$$ExternalSyntheticLambda42(charSequence, charSequence2, charSequence3), new SliceOps$$ExternalSyntheticLambda0(15), new SliceOps$$ExternalSyntheticLambda0(16), new SliceOps$$ExternalSyntheticLambda0(17), CH_NOID);
    }

    /**
     * This is Kahan summation: sums[0] holds the running total and sums[1] the rounding error
     * carried into the next add. For example, starting from {1e16, 0}, adding 1.0 rounds the total
     * to 1e16 and stores -1; adding 1.0 again feeds 2 into the total and reaches 1e16+2 exactly.
     */
    static void sumWithCompensation(double[] sums, double value) {
        double corrected = value - sums[1];
        double previous = sums[0];
        double sum = previous + corrected;
        sums[1] = sum - previous - corrected;
        sums[0] = sum;
    }

    public static <T> Collector<T, ?, List<T>> toList() {
        return new Collectors$CollectorImpl(new SliceOps$$ExternalSyntheticLambda0(19), new SliceOps$$ExternalSyntheticLambda0(20), new FindOps$$ExternalSyntheticLambda1(3), new FindOps$$ExternalSyntheticLambda1(2), CH_ID);
    }
}
