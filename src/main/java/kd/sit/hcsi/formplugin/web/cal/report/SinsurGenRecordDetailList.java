/*
 * Adjusts the social insurance generation detail list. Its filters pass through a keyword
 * translation helper, and a row click is cancelled. On a click it loads the social insurance file
 * number for every selected row in one query and writes that number into each selected row's bill
 * number.
 */
package kd.sit.hcsi.formplugin.web.cal.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;

public class SinsurGenRecordDetailList extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent event) {
		//关键词翻译
		UpdateQFilterHelper.updateQFilter(event.getQFilters(), "sinsurstd.id", "sinsurstd.name", "sitbs_sinsurstd");
		UpdateQFilterHelper.updateQFilter(event.getQFilters(), "sinsurfilev.id", "sinsurfilev.number", "hcsi_sinsurfile");
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// The default row click is cancelled; the rest of the method only rewrites the bill
		// numbers of the selected rows.
		evt.setCancel(true);

		ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
		if (listSelectedRowCollection.isEmpty()) {
			return;
		}

		// Primary keys are converted to Long so they match the Long keys that the query result is
		// mapped into below.
		List<Long> pkIds = new ArrayList<>(listSelectedRowCollection.size());
		for (ListSelectedRow selectedRow : listSelectedRowCollection) {
			pkIds.add(ObjectConverter.convert(selectedRow.getPrimaryKeyValue(), Long.class, false));
		}

		HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurgendetail");
		QFilter filter = new QFilter("id", "in", pkIds);
		// One query fetches all selected details at once instead of one query per row.
		DynamicObjectCollection reportDetailDyColl = helper.queryOriginalCollection("id,sinsurfilev.number", new QFilter[]{filter});
		//将明细id和社保档案编号做到map中备用
		Map<Long, String> detailMap = reportDetailDyColl.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("sinsurfilev.number"), (key1, key2) -> key1));

		for (ListSelectedRow selectedRow : listSelectedRowCollection) {
			Long pkId = ObjectConverter.convert(selectedRow.getPrimaryKeyValue(), Long.class, false);
			// A row whose id was not found in the query gets a null bill number.
			selectedRow.setBillNo(detailMap.get(pkId));
		}
	}
}
