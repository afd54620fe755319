/*
 * Combines DeleteBuilderMain with a Quietly variant of it, adding no members.
 */
package mrs.guardian.shaded.org.apache.curator.framework.api;

public interface DeleteBuilder extends Quietly<DeleteBuilderMain>, DeleteBuilderMain {
}
