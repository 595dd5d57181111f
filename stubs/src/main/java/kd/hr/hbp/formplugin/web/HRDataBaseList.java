/*
 * Stand-in for the maker's HR base-data list plug-in base: a list plug-in of the host.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
