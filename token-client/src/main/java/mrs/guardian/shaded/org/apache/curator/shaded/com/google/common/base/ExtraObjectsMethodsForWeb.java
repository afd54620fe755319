/*
 * Empty abstract class marked GwtCompatible with emulated set; its package-private constructor
 * limits subclasses to this package.
 */
package mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.base;

import mrs.guardian.shaded.org.apache.curator.shaded.com.google.common.annotations.GwtCompatible;

@GwtCompatible(emulated = true)
abstract class ExtraObjectsMethodsForWeb {
    ExtraObjectsMethodsForWeb() {
    }
}
