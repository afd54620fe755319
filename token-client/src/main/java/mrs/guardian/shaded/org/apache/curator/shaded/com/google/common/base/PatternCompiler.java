/*
 * Package-private interface that compiles a string into a CommonPattern and answers isPcreLike as
 * a boolean.
 */
package mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.base;

import mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.annotations.GwtIncompatible;

@GwtIncompatible
interface PatternCompiler {
    CommonPattern compile(String str);

    boolean isPcreLike();
}
