/*
 * Extends java.util.function.Supplier so instances work wherever the JDK type is expected; get is
 * redeclared only to carry CanIgnoreReturnValue, which tells Error Prone that callers may discard
 * its result.
 */
package mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.base;

import mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.annotations.GwtCompatible;
import mrs.guardian.shaded.org.apache.curator.shaded.com.google.errorprone.annotations.CanIgnoreReturnValue;

@FunctionalInterface
@GwtCompatible
public interface Supplier<T> extends java.util.function.Supplier<T> {
    @Override
    @CanIgnoreReturnValue
    T get();
}
