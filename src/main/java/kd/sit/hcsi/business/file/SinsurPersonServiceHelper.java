/*
 * Services of the social insurance person: the insurance details of a person at a place of welfare,
 * kept in versions (boid, iscurrentversion).
 */
package kd.sit.hcsi.business.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

public class SinsurPersonServiceHelper {

    private static final String PERSON = "hcsi_sinsurperson";

    /** The current, not obsolete social insurance person of the person at the place of welfare, or null. */
    public static DynamicObject getSinsurPerson(Long personId, Long placeOfWelfareId) {
        return new HRBaseServiceHelper(PERSON).queryOne("", new QFilter[] {new QFilter("person", "=", personId),
            new QFilter("placeofwelfare", "=", placeOfWelfareId), BaseDataHisHelper.getHisCurrFilter(), new QFilter("status", "!=", "E")});
    }

    /** Stores the social insurance person; a new one becomes the current first version of itself. */
    public static Object savePerson(DynamicObject person) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PERSON);
        boolean isNew = person.getLong("id") == 0L;
        helper.saveOne(person);
        if (isNew) {
            person.set("boid", person.getPkValue());
            person.set("iscurrentversion", Boolean.TRUE);
            helper.saveOne(person);
        }
        return person.getPkValue();
    }
}
