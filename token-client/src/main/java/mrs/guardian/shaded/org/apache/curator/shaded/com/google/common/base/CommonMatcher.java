/*
 * Abstract matcher whose package-private constructor limits subclasses to this package; it
 * declares matching, finding from a start or an index, replacing all matches and querying match
 * start and end positions.
 */
package mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.base;

import mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.annotations.GwtCompatible;

@GwtCompatible
abstract class CommonMatcher {
    public abstract boolean matches();

    public abstract boolean find();

    public abstract boolean find(int i);

    public abstract String replaceAll(String str);

    public abstract int end();

    public abstract int start();

    CommonMatcher() {
    }
}
