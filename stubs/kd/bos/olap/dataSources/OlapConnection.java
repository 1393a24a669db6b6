// Stand-in for the host platform's connection to one cube of the OLAP server.
package kd.bos.olap.dataSources;

public class OlapConnection implements AutoCloseable {
    private final String cubeName;

    public OlapConnection(String cubeName) {
        this.cubeName = cubeName;
    }

    public String getCubeName() {
        return cubeName;
    }

    /**
     * Closing does nothing in this stub, unlike the platform's connection, which releases its link
     * to the server.
     */
    @Override
    public void close() {
    }
}
