/*
 * Merges a path-and-bytes step returning Stat, a version step and a compression step, adding no
 * members.
 */
package mrs.guardian.shaded.org.apache.curator.framework.api;

import mrs.guardian.shaded.org.apache.zookeeper.data.Stat;

public interface SetDataBuilder extends BackgroundPathAndBytesable<Stat>, Versionable<BackgroundPathAndBytesable<Stat>>, Compressible<SetDataBackgroundVersionable> {
}
