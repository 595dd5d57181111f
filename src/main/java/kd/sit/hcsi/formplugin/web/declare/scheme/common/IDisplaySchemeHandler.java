/*
 * The source of the preset fields a display scheme of a usage can show, as groups of the field tree.
 */
package kd.sit.hcsi.formplugin.web.declare.scheme.common;

import java.util.List;

import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;

public interface IDisplaySchemeHandler {

    List<RptDisplayColumnEntity> getLeftTreeDataList(String usage);
}
