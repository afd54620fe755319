/*
 * Single-method interface: implementers supply finalizeReferent, which takes no arguments and
 * returns nothing.
 */
package mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.base;

import mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.annotations.GwtIncompatible;

@GwtIncompatible
public interface FinalizableReference {
    void finalizeReferent();
}
