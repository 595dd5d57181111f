/*
 * Stand-in for the host's base-data service: which base data an organisation may use.
 */
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {

    /** The filter of the base data of the entity that the organisation may use. */
    QFilter getBaseDataFilter(String entityNumber, Long orgId);
}
