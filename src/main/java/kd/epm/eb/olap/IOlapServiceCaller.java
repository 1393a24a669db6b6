/*
 * Runs a multidimensional request and returns its result as cells; OlapServiceCaller implements
 * it.
 */
package kd.epm.eb.olap;

import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 多维服务的调用
 */
public interface IOlapServiceCaller {

    List<IKDCell> query(IKDOlapRequest request);
}
