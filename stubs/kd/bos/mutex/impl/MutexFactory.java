// Stand-in for the host platform's mutex factory.
package kd.bos.mutex.impl;

import kd.bos.mutex.DataMutex;

public class MutexFactory {
    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
