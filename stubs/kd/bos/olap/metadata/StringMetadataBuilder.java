// Stand-in for the host platform's OLAP result metadata: members are read as their numbers.
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {
    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
