/*
 * Exercises batch import through Screen.importFile. book writes a temporary xlsx whose first two
 * rows both hold the keys, followed by the data rows. The page state importresult reports saved
 * and failed sheet row numbers, counted from 1, so the first data row is row 3. Most tests use
 * hcsi_sinsurfile_imp, where one row carries a file and its hcsi_sinsurperson. Others import
 * hcsi_sinsurfile or hcsi_sinsurperson alone, or an entity with no such handling. stored builds
 * records that are their own boid, and current finds the current version of a boid after import.
 */
package kd.sit.hcsi.formplugin.web.file;

import static kd.sit.hcsi.TestData.row;
import static kd.sit.hcsi.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

class SinsurFileBatchImportPluginTest {

    /**
     * Column keys of the combined import: six file fields, then two person fields prefixed with
     * hcsi_sinsurperson. Copying the first 6 keys gives the file-only layout.
     */
    private static final String[] KEYS = {"number", "employee.empnumber", "welfarepayer.number", "org.name", "sinsurstatus", "bsed",
        "hcsi_sinsurperson.registertype", "hcsi_sinsurperson.bsedp"};

    private long org;

    private long place;

    private long payer;

    @BeforeEach
    void clear() {
        DataStore.clear();
        RequestContext.login(7L);
        save("perm_grant", "user", 7L, "permitem", "superuser");
        // New files are expected to get this country id as their manageregion.
        save("bd_country", "id", SinsurFileConstants.MANAGEREGION_CHN, "name", "中国");
        org = save("bos_org", "name", "深圳社保中心");
        place = save("bd_admindivision", "name", "深圳");
        // Payer P01 at place 深圳 under the org. Rows name the payer by number and the org by name.
        payer = save("sitbs_welfarepayer", "number", "P01", "name", "金蝶", "org", org, "placeofwelfare", place);
    }

    static Date day(String text) throws Exception {
        // Parses to local midnight in the default time zone. Bad text throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /** An employee with its person, employed from the start date on. */
    private long employee(String number, String start) throws Exception {
        // Import checks the file's effective date against this start date, as the range text
        // "2020-01-01~" in the failure messages shows.
        return save("hrpi_employee", "empnumber", number, "person", save("hrpi_person", "name", "员工" + number), "startdate", day(start));
    }

    /** A workbook: captions and keys, then the rows (a Date becomes a date cell). */
    static File book(String[] keys, Object[]... rows) throws Exception {
        // Sheet row 0 is the caption row and row 1 the key row. Both receive the same keys, so
        // captions equal keys.
        File file = Files.createTempFile("import", ".xlsx").toFile();
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            Object[][] all = new Object[rows.length + 2][];
            all[0] = keys;
            all[1] = keys;
            // The data rows follow the two key rows. A call with no rows writes only the two
            // header rows.
            System.arraycopy(rows, 0, all, 2, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    Cell cell = row.createCell(c);
                    // A Date gets its own style with built-in date format 14, so it is written as
                    // a date cell. Strings such as 2024-02-30 stay text, which lets tests feed
                    // invalid dates.
                    if (all[r][c] instanceof Date) {
                        cell.setCellValue((Date) all[r][c]);
                        cell.setCellStyle(book.createCellStyle());
                        cell.getCellStyle().setDataFormat((short) 14);
                    } else if (all[r][c] != null) {
                        cell.setCellValue(all[r][c].toString());
                    }
                }
            }
            book.write(out);
        }
        return file;
    }

    static Screen importInto(String entity, File book) {
        return Screen.importFile(entity, book, null);
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, List<String>> failed(Screen page) {
        // Maps each failed sheet row number to its messages, in the order the import reports them.
        return (Map<Integer, List<String>>) page.state("importresult", "failed");
    }

    /** A stored record (its own boid) with the employee's person at the payer's place. */
    private long stored(String entity, long employee, Object... values) {
        // Saves with boid 0, then sets boid to the new id and saves again, so the record is its
        // own first version. Whether the place or the payer is set depends on which property the
        // entity has.
        long id = save(entity, "employee", employee, "person", DataStore.load("hrpi_employee", employee).get("person_id"), "boid", 0L);
        DynamicObject obj = DataStore.load(entity, id);
        obj.set("boid", id);
        obj.set(obj.containsProperty("placeofwelfare") ? "placeofwelfare" : "welfarepayer", obj.containsProperty("placeofwelfare") ? place : payer);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        DataStore.save(obj);
        return id;
    }

    private long storedFile(String number, long employee, String status) throws Exception {
        // A file with the given status and bsed 2023-01-01 under the shared org.
        return stored("hcsi_sinsurfile", employee, "number", number, "org", org, "bsed", day("2023-01-01"), "status", status);
    }

    private static DynamicObject current(String entity, long boid) {
        // For an audited record that import changes, this is a new current version, while the
        // original row keeps its id.
        return new HRBaseServiceHelper(entity).loadDynamicObject(new QFilter[] {new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", true)});
    }

    @Test
    void importCreatesNewFilesUpdatesSavedOnesAndVersionsAuditedOnes() throws Exception {
        long e1 = employee("E01", "2020-01-01");
        long adminOrg = save("haos_adminorghr", "name", "研发部");
        // E01 gets a primary, current position relation in 研发部 through a depemp, which a new file
        // is expected to copy.
        long depemp = save("hrpi_depemp", "datastatus", "1", "adminorg", adminOrg, "hrpi_empposorgrel",
            save("hrpi_empposorgrel", "employee", e1, "isprimary", true, "iscurrentversion", true));
        long e2 = employee("E02", "2020-01-01");
        long fileA = storedFile("F02", e2, "A");
        DynamicObject saved = DataStore.load("hcsi_sinsurfile", fileA);
        // F02 is given personindexid 9 and three HR references. An update by import must keep
        // these four values.
        List<Object> kept = Arrays.asList(9L, save("haos_adminorghr", "name", "财务部"), e2, save("hrpi_depemp", "name", "财务"));
        for (int i = 0; i < 4; i++) {
            saved.set(new String[] {"personindexid", "adminorg", "employeehr", "depemphr"}[i], kept.get(i));
        }
        DataStore.save(saved);
        long e3 = employee("E03", "2020-01-01");
        long fileC = storedFile("F03", e3, "C");
        long personC = stored("hcsi_sinsurperson", e3, "status", "C", "registertype", "1", "bsed", day("2023-01-01"));
        // Row 3 carries its date as a date cell and the others as text. F01 is new, F02 is saved
        // (A) and F03 is audited (C).
        Screen page = importInto("hcsi_sinsurfile_imp", book(KEYS,
            new Object[] {"F01", "E01", "P01", "深圳社保中心", "normal", day("2024-01-01"), "1", "2024-01-01"},
            new Object[] {"F02", "E02", "P01", "深圳社保中心", "normal", "2024-02-01", "2", "2024-02-01"},
            new Object[] {"F03", "E03", "P01", "深圳社保中心", "stop", "2024-03-01", "3", "2024-03-01"}));
        assertEquals("引入完成：共3条数据，成功3条，失败0条。", page.lastMessage());
        assertEquals(Arrays.asList(3, 4, 5), page.state("importresult", "saved"));

        DynamicObject created = new HRBaseServiceHelper("hcsi_sinsurfile").loadDynamicObject(new QFilter("number", "=", "F01"));
        // The new file gets status A, its own id as boid, the China region, the employee's person
        // and depemp. Its personindexid equals the person id, and its HR fields point at 研发部, E01
        // and the depemp.
        assertEquals(Arrays.asList("A", e1, created.getPkValue(), SinsurFileConstants.MANAGEREGION_CHN, DataStore.load("hrpi_employee", e1).get("person_id"), depemp),
            Arrays.asList(created.get("status"), created.get("employee_id"), created.get("boid"), created.get("manageregion_id"), created.get("person_id"),
                created.get("depemp_id")));
        assertEquals(Arrays.asList(created.get("person_id"), adminOrg, e1, depemp), Arrays.asList(created.get("personindexid"), created.get("adminorg_id"),
            created.get("employeehr_id"), created.get("depemphr_id")));
        // The saved file is updated in place with the new bsed and modifier 7.
        DynamicObject updated = current("hcsi_sinsurfile", fileA);
        assertEquals(Arrays.asList(fileA, day("2024-02-01"), 7L), Arrays.asList(updated.getPkValue(), updated.get("bsed"), updated.get("modifier_id")));
        assertEquals(kept, Arrays.asList(updated.get("personindexid"), updated.get("adminorg_id"), updated.get("employeehr_id"), updated.get("depemphr_id")));
        // The audited file gets a new current version with status C, stop and creator 7, while the
        // old row loses iscurrentversion. Its person also gets a new version with registertype 3.
        DynamicObject version = current("hcsi_sinsurfile", fileC);
        assertEquals(Arrays.asList("C", "stop", 7L, e3), Arrays.asList(version.get("status"), version.get("sinsurstatus"), version.get("creator_id"), version.get("employee_id")));
        assertEquals(false, DataStore.load("hcsi_sinsurfile", fileC).get("iscurrentversion"));
        DynamicObject personVersion = current("hcsi_sinsurperson", personC);
        assertEquals(Arrays.asList("C", "3", day("2024-03-01"), e3), Arrays.asList(personVersion.get("status"), personVersion.get("registertype"),
            personVersion.get("bsed"), personVersion.get("employee_id")));
        DynamicObject person = new HRBaseServiceHelper("hcsi_sinsurperson").loadDynamicObject(new QFilter("employee", "=", e1));
        assertEquals(Arrays.asList("A", place, "1", day("2024-01-01")), Arrays.asList(person.get("status"), person.get("placeofwelfare_id"),
            person.get("registertype"), person.get("bsed")));
        // Four persons exist in total: E03's original and new versions, plus new ones for E01 and
        // E02.
        assertEquals(4, DataStore.query("hcsi_sinsurperson", null, null).size());
    }

    /**
     * Builds a row in KEYS order, with the org name and the status normal fixed.
     */
    private static Object[] row(String number, String employee, String payer, String bsed, String registertype, String bsedp) {
        return new Object[] {number, employee, payer, "深圳社保中心", "normal", bsed, registertype, bsedp};
    }

    @Test
    void settingsComeFromThePluginAndBatchesHold500Rows() throws Exception {
        employee("E01", "2020-01-01");
        Object[][] rows = new Object[501][];
        // Arrays.fill puts the same array in all 501 slots, so every row is identical.
        Arrays.fill(rows, row("F01", "E01", "P01", "2024-01-01", "1", "2024-01-01"));
        Screen page = importInto("hcsi_sinsurfile_imp", book(KEYS, rows));
        // The key field defaults to number, with person plus place as the other choice, and the
        // import type is new.
        assertEquals("number", page.state("keyfields", "value"));
        assertEquals("{档案编号=number, 人员+参保地=placeofwelfare}", String.valueOf(page.state("keyfields", "items")));
        assertEquals("new", page.state("importtype", "value"));
        // Batches hold 500 rows. Row 503, the 501st data row, therefore starts a second batch in
        // which it is the first F01. Rows 3 and 503 save, and the other 499 fail as duplicates.
        assertEquals("引入完成：共501条数据，成功2条，失败499条。", page.lastMessage());
        assertEquals(Arrays.asList(3, 503), page.state("importresult", "saved"));
        // Row 502, the last of batch one, gets all three duplicate messages.
        assertEquals(Arrays.asList("同批次下档案编号重复，仅处理第一条数据。", "同批次下人员+参保单位编号重复，仅处理第一条数据。",
            "同批次下人员+参保地编号重复，仅处理第一条数据。"), failed(page).get(502));
        // Failures produce one error workbook to download.
        assertEquals(1, page.downloads().size());
    }

    @Test
    void rowsFailWithTheirReasonsAndTheRestIsSaved() throws Exception {
        employee("E01", "2020-01-01");
        storedFile("F02", employee("E02", "2020-01-01"), "A");
        employee("E06", "2020-01-01");
        employee("E07", "2020-01-01");
        save("sitbs_welfarepayer", "number", "P02", "name", "其他单位", "org", org, "placeofwelfare", place);
        storedFile("F08", employee("E08", "2020-01-01"), "A");
        storedFile("F09", employee("E09", "2020-01-01"), "B");
        employee("E10", "2020-01-01");
        employee("E12", "2020-01-01");
        storedFile("F13", employee("E13", "2020-01-01"), "A");
        employee("E14", "2020-01-01");
        Screen page = importInto("hcsi_sinsurfile_imp", book(KEYS,
            row("F03", "E99", "P01", "2024-01-01", "1", "2024-01-01"),
            row("F04", "E01", "P01", "2019-01-01", "1", "2024-01-01"),
            row("F02", "E02", "P01", "2019-06-01", "1", "2024-01-01"),
            row("F06", "E06", "P01", "2024-01-01", "1", "2024-01-01"),
            row("F06", "E07", "P01", "2024-01-01", "1", "2024-01-01"),
            row("F08", "E08", "P02", "2024-01-01", "1", "2024-01-01"),
            row("F09", "E09", "P01", "2024-01-01", "1", "2024-01-01"),
            row("F10", "E10", "P01", "2024-01-01", "1", null),
            row("F11", "E06", "P01", "2024-01-01", "1", "2024-01-01"),
            row("F12", "E12", "P01", "2024-01-01", "1", "2024-01-01"),
            new Object[] {null, null, null, null, null, null, "2", "2024-01-01"},
            row("F13", "E14", "P01", "2024-01-01", "1", "2024-01-01"),
            row("F15", "E01", "P01", "2024-02-30", "1", "2024-13-01")));
        Map<Integer, List<String>> failed = failed(page);
        // Row 15 reports both bad dates, the person's date first.
        assertEquals(Arrays.asList("社保人员信息生效日期：“2024-13-01”格式不正确。", "生效日期：“2024-02-30”格式不正确。"), failed.get(15));
        assertEquals(Collections.singletonList("工号：“E99”不存在。"), failed.get(3));
        // Row 4 is dated before E01's start. Row 5 updates F02 with status normal and gets the
        // variant that names the status.
        assertEquals(Collections.singletonList("档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“2020-01-01~”。"), failed.get(4));
        assertEquals(Collections.singletonList("“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“2020-01-01~”。"), failed.get(5));
        assertEquals(Collections.singletonList("同批次下档案编号重复，仅处理第一条数据。"), failed.get(7));
        assertEquals(Collections.singletonList("实际参保单位不允许修改，导入值：其他单位。"), failed.get(8));
        assertEquals(Collections.singletonList("已提交的数据不允许修改。"), failed.get(9));
        assertEquals(Collections.singletonList("社保人员信息生效日期不能为空。"), failed.get(10));
        assertEquals(Arrays.asList("同批次下人员+参保单位编号重复，仅处理第一条数据。", "同批次下人员+参保地编号重复，仅处理第一条数据。"), failed.get(11));
        assertEquals(Collections.singletonList("数据填写错误，请检查数据是否重复。"), failed.get(12));
        // F13 belongs to E13, so pairing it with E14 fails.
        assertEquals(Collections.singletonList("档案编号与工号无法匹配，请检查该人员的社保档案"), failed.get(14));
        // The error workbook holds the two key rows and then only the failed rows, in order. F12,
        // sheet row 12, lands at index 10, the row without keys at index 11 with an empty message
        // in column 8, and F13 at index 12.
        try (XSSFWorkbook errors = new XSSFWorkbook(new File(page.downloads().get(0).substring(5)))) {
            Sheet sheet = errors.getSheetAt(0);
            assertEquals(Arrays.asList("F12", "数据填写错误，请检查数据是否重复。", "", "2", "", "F13"), Arrays.asList(sheet.getRow(10).getCell(0).toString(),
                sheet.getRow(10).getCell(8).toString(), sheet.getRow(11).getCell(0).toString(), sheet.getRow(11).getCell(6).toString(),
                sheet.getRow(11).getCell(8).toString(), sheet.getRow(12).getCell(0).toString()));
        }
        assertEquals(Collections.singletonList(6), page.state("importresult", "saved"));
        // Only F06 from row 6 is newly stored. The other numbers were stored before the import.
        assertEquals(Arrays.asList("F02", "F06", "F08", "F09", "F13"), DataStore.query("hcsi_sinsurfile", null, "number").stream().map(f -> f.get("number")).collect(Collectors.toList()));
    }

    @Test
    void importNeedsThePermissionAndKeepsToTheDataRule() throws Exception {
        RequestContext.login(8L);
        // Without a grant, even a workbook with no data rows is refused with a message.
        assertEquals("无“社保档案及人员信息导入”的权限，请联系管理员。", importInto("hcsi_sinsurfile_imp", book(KEYS)).lastMessage());
        save("perm_grant", "user", 8L, "entity", "hcsi_sinsurfile_imp", "permitem", "4730fc9f000003ae");
        // The import grant is followed by a data rule on hcsi_sinsurfile limiting org to "1". The
        // test expects the update of F02 to fail that rule.
        save("perm_grant", "user", 8L, "entity", "hcsi_sinsurfile", "permitem", "4730fc9f000003ae", "ruleprop", "org", "rulevalues", "1");
        storedFile("F02", employee("E02", "2020-01-01"), "A");
        Screen page = importInto("hcsi_sinsurfile_imp", book(KEYS, row("F02", "E02", "P01", "2024-01-01", "1", "2024-01-01")));
        assertEquals(Collections.singletonList("导入失败，您没有【社保档案及人员信息】【导入】的数据规则权限。"), failed(page).get(3));
    }

    @Test
    void aRowFailingItsChecksLosesBothRecordsAndAFailingSaveFailsTheBatch() throws Exception {
        employee("E01", "2020-01-01");
        employee("E02", "2020-01-01");
        Screen page = importInto("hcsi_sinsurfile_imp", book(KEYS, row("F01", "E01", "P01", "2024-01-01", null, "2024-01-01"),
            row("F02", "E02", "P01", "2024-01-01", "1", "2024-01-01")));
        // Row 3 has no registertype, so both its file and its person are dropped, and only row 4's
        // person is stored.
        assertEquals(Collections.singletonList("请填写“户籍类型”。"), failed(page).get(3));
        assertEquals(Collections.singletonList(4), page.state("importresult", "saved"));
        assertEquals(1, DataStore.query("hcsi_sinsurperson", null, null).size());

        // clear is called directly to reset the store for the second scenario.
        clear();
        employee("E01", "2020-01-01");
        employee("E02", "2020-01-01");
        String next = CodeRuleServiceHelper.readNumber("hcsi_sinsurfile", null, null);
        // Recycling the number just read makes it the next one generated. The numberless row 3
        // therefore gets the same number that row 4 names, and both saves fail.
        CodeRuleServiceHelper.recycleNumber("hcsi_sinsurfile", null, null, next);
        page = importInto("hcsi_sinsurfile_imp", book(KEYS, row(null, "E01", "P01", "2024-01-01", "1", "2024-01-01"),
            row(next, "E02", "P01", "2024-01-01", "1", "2024-01-01")));
        String taken = next + "：编码已存在。";
        // Once any save fails, the whole batch fails: nothing is saved and no file is stored.
        assertEquals(Arrays.asList("同批次数据存在处理失败的数据，则整批次皆失败。", taken), failed(page).get(3));
        assertEquals(Arrays.asList(taken, taken), failed(page).get(4));
        assertEquals(Collections.emptyList(), page.state("importresult", "saved"));
        assertEquals(0, DataStore.query("hcsi_sinsurfile", null, null).size());
    }

    @Test
    void fileImportUpdatesSavedFilesOnly() throws Exception {
        long file = storedFile("F02", employee("E02", "2020-01-01"), "A");
        employee("E05", "2020-01-01");
        // Copying the first 6 keys drops the person columns, so these rows touch hcsi_sinsurfile
        // only.
        String[] keys = Arrays.copyOf(KEYS, 6);
        Screen page = importInto("hcsi_sinsurfile", book(keys, Arrays.copyOf(row("F02", "E02", "P01", "2024-05-01", null, null), 6),
            Arrays.copyOf(row("F05", "E05", "P01", "2024-05-01", null, null), 6)));
        // This import only updates. F05 has no stored file and fails, F02 gets the new bsed, and
        // no person is created.
        assertEquals(Collections.singletonList("待更新数据不存在"), failed(page).get(4));
        assertEquals(Collections.singletonList(3), page.state("importresult", "saved"));
        assertEquals(day("2024-05-01"), DataStore.load("hcsi_sinsurfile", file).get("bsed"));
        assertEquals(1, DataStore.query("hcsi_sinsurfile", null, null).size());
        assertEquals(0, DataStore.query("hcsi_sinsurperson", null, null).size());
    }

    @Test
    void personImportUpdatesTheRecordsOfThePersonAtThePlace() throws Exception {
        long saved = stored("hcsi_sinsurperson", employee("E01", "2020-01-01"), "status", "A", "registertype", "1", "bsed", day("2023-01-01"));
        long audited = stored("hcsi_sinsurperson", employee("E03", "2020-01-01"), "status", "C", "registertype", "1", "bsed", day("2023-01-01"));
        employee("E04", "2020-01-01");
        // Rows are matched by employee number and place name.
        String[] keys = {"employee.empnumber", "placeofwelfare.name", "registertype", "sinsuraccount", "bsed"};
        Screen page = importInto("hcsi_sinsurperson", book(keys, new Object[] {"E01", "深圳", "2", "S01", "2024-01-01"},
            new Object[] {"E03", "深圳", "2", "S03", "2024-01-01"}, new Object[] {"E04", "深圳", "2", "S04", "2024-01-01"},
            new Object[] {null, "深圳", "2", "S05", "2024-01-01"}));
        // E04 has no person at 深圳, and row 6 has no employee.
        assertEquals(Collections.singletonList("该人员在填入的参保地无社保人员信息"), failed(page).get(5));
        assertEquals(Collections.singletonList("人员在系统中不存在。"), failed(page).get(6));
        assertEquals(Arrays.asList(3, 4), page.state("importresult", "saved"));
        // E01's saved person is changed in place. E03's audited person gets a new current version
        // with the same boid, for three persons in all.
        assertEquals(Arrays.asList("A", "S01"), Arrays.asList(DataStore.load("hcsi_sinsurperson", saved).get("status"), DataStore.load("hcsi_sinsurperson", saved).get("sinsuraccount")));
        DynamicObject version = current("hcsi_sinsurperson", audited);
        assertEquals(Arrays.asList("C", "S03", audited), Arrays.asList(version.get("status"), version.get("sinsuraccount"), version.get("boid")));
        assertEquals(3, DataStore.query("hcsi_sinsurperson", null, null).size());
    }

    @Test
    void anotherEntityCountsItsRowsAndSavesNothing() throws Exception {
        // An entity without this import handling counts its two rows but saves and fails none.
        Screen page = importInto("hcsi_sinsurfile_other", book(new String[] {"number"}, new Object[] {"F01"}, new Object[] {"F02"}));
        assertEquals("引入完成：共2条数据，成功0条，失败0条。", page.lastMessage());
        assertEquals(0, DataStore.query("hcsi_sinsurfile", null, null).size());
    }

    @Test
    void withTheEmploymentCheckOffOnlyAStartBeforeTheFirstEmploymentFails() throws Exception {
        // The isnotvalidator flag in the hcsi app cache turns off the employment range check. It
        // is removed in finally so that other tests run with the default.
        AppCache.get("hcsi").put("isnotvalidator", "true");
        try {
            // E01 is employed only during 2020. With the check off, 2019 still fails as before the
            // start date, while 2024, after the end date, saves.
            storedFile("F01", save("hrpi_employee", "empnumber", "E01", "person", save("hrpi_person", "name", "张三"), "startdate", day("2020-01-01"),
                "enddate", day("2020-12-31")), "A");
            String[] keys = Arrays.copyOf(KEYS, 6);
            assertEquals(Collections.singletonList("档案基本信息的生效日期不能早于用工开始日期：2020-01-01。"),
                failed(importInto("hcsi_sinsurfile", book(keys, Arrays.copyOf(row("F01", "E01", "P01", "2019-01-01", null, null), 6)))).get(3));
            assertEquals(Collections.singletonList(3), importInto("hcsi_sinsurfile", book(keys, Arrays.copyOf(row("F01", "E01", "P01", "2024-01-01", null, null), 6)))
                .state("importresult", "saved"));
        } finally {
            AppCache.get("hcsi").remove("isnotvalidator");
        }
    }
}
