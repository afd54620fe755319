/*
 * Adds to CreateBuilderMain a step taking a long ttl and two orSetData steps.
 */
package mrs.guardian.shaded.org.apache.curator.framework.api;

public interface CreateBuilder extends CreateBuilderMain {
    CreateBuilderMain withTtl(long ttl);

    CreateBuilder2 orSetData();

    CreateBuilder2 orSetData(int compression);
}
