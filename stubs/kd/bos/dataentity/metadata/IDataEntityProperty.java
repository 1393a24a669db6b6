// Stand-in for the host platform's property of an entity type: its name and caption.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getDisplayName();
}
