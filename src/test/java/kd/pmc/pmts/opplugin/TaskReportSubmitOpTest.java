/*
 * Checks how submitting task report bills writes back to their tasks in pmts_task: finish percent,
 * execute status, actual dates, resource and equipment demand dates, hours, and the document
 * entries with their attachments. examples/taskreport.json is reloaded before each test. change()
 * edits stored rows before run() submits them by key, and task(), doc() and date() read the
 * results back. TaskReportUnSubmitOpTest imports these static helpers, so changing their
 * signatures affects both classes.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class TaskReportSubmitOpTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/taskreport.json");
    }

    static void run(String operation, Object... pks) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, "pmts_taskreportbill", pks,
                OperateOption.create());
        assertTrue(result.isSuccess(), result.toString());
    }

    /**
     * Reads name and value in pairs and casts each name to String; an odd count throws, and a
     * non-String name throws ClassCastException.
     */
    static void change(String entity, long pk, Object... nameValues) {
        DynamicObject row = Store.get(entity, pk);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        Store.save(row);
    }

    static DynamicObject task(long pk) {
        return Store.get("pmts_task", pk);
    }

    /**
     * Returns the first document entry whose docnumber matches exactly and case-sensitively, or
     * null when none does; the absence checks in the unsubmit tests rely on that null.
     */
    static DynamicObject doc(DynamicObject task, String docnumber) {
        for (DynamicObject doc : task.getDynamicObjectCollection("documententry")) {
            if (docnumber.equals(doc.getString("docnumber"))) {
                return doc;
            }
        }
        return null;
    }

    /**
     * A null date yields null rather than a formatted string, so an expected text fails the
     * comparison instead of throwing.
     */
    static String date(DynamicObject row, String field) {
        return row.getDate(field) == null ? null : DynamicObject.format(row.getDate(field));
    }

    @Test
    void submitCompletesTheTaskAndItsVersionTaskAndMergesTheDocuments() {
        // Reports 303 and 304 are submitted together, and both tasks 201 and 202 end up complete.
        run("submit", 303L, 304L);

        assertNotNull(Store.get("pmts_taskreportbill", 303L).getDate("reporttime"));
        for (long pk : new long[]{201L, 202L}) {
            DynamicObject task = task(pk);
            // compareTo ignores scale, so a stored 100.00 still equals 100.
            assertEquals(0, task.getBigDecimal("finishpercent").compareTo(new BigDecimal(100)));
            assertEquals("4", task.getString("executestatus"));
            // A 100% report sets the actual end date to 2024-05-10 and moves both dates of the
            // first resource row to that day.
            assertEquals("2024-05-10 00:00:00", date(task, "actualenddate"));
            DynamicObject hm = task.getDynamicObjectCollection("hmresourcesentity").get(0);
            assertEquals("2024-05-10 00:00:00", date(hm, "demandendate"));
            assertEquals("2024-05-10 00:00:00", date(hm, "demandbegdate"));
            // the report's "doc-a" matches DOC-A: its attachment copy is added beside the old one
            DynamicObjectCollection links = doc(task, "DOC-A").getDynamicObjectCollection("attachment");
            assertEquals(2, links.size());
            assertEquals("skid-v2.pdf", links.get(1).getString("fbasedataid.name"));
            assertEquals("3031", links.get(1).getString("fbasedataid.pageid"));
            // The task had no DOC-D row before, so one is added that carries report id 3032 and
            // its attachment.
            DynamicObject added = doc(task, "DOC-D");
            assertEquals(3032L, added.getLong("reportid"));
            assertEquals("pressure-test.docx", added.getDynamicObjectCollection("attachment").get(0)
                    .getString("fbasedataid.name"));
        }
        DynamicObject task = task(201L);
        // Task 201's second resource row ends on 2024-05-10; its first equipment row ends on
        // 2024-05-08 and its second begins on 2024-05-10; its actual date is 2024-05-04.
        assertEquals("2024-05-10 00:00:00", date(task.getDynamicObjectCollection("hmresourcesentity").get(1), "demandendate"));
        DynamicObjectCollection equipment = task.getDynamicObjectCollection("equipmententry");
        assertEquals("2024-05-08 00:00:00", date(equipment.get(0), "demandenddate"));
        assertEquals("2024-05-10 00:00:00", date(equipment.get(1), "demandbegindate"));
        assertEquals("2024-05-04 00:00:00", date(task, "actualdate"));

        DynamicObject byPeriod = task(204L);
        // Task 204 is reported by period: actual time 3, needed 5, 40%, status 2 and no actual
        // date.
        assertEquals(3L, byPeriod.getLong("actualtime"));
        assertEquals(5L, byPeriod.getLong("needtime"));
        assertEquals(40L, byPeriod.getLong("finishpercent"));
        assertEquals("2", byPeriod.getString("executestatus"));
        assertNull(byPeriod.get("actualdate"));
    }

    @Test
    void percentBelowHundredRecomputesActualDateAndHourReportsSetHours() {
        // Report 303 drops to 60% with no end date, task 202's plan time becomes 4 days, and
        // report 304 becomes type 3 with 12 actual hours, 4 needed hours and 75%.
        change("pmts_taskreportbill", 303L, "actualpercent", new BigDecimal("60"), "actualenddate", null);
        change("pmts_task", 202L, "plantime", new BigDecimal("4"));
        change("pmts_taskreportbill", 304L, "reporttype", "3", "actualhour", 12L, "needhour", 4L, "hourprecent", 75L);
        run("submit", 303L, 304L);

        DynamicObject task = task(201L);
        // Below 100% the status is 2. For task 202, 2.4 days is 2 days plus 0.4 x 24 = 9.6 hours,
        // that is 9:36, which gives 2024-05-03 09:36:00 from a 2024-05-01 start.
        assertEquals("2", task.getString("executestatus"));
        // start 2024-05-01 + plantime 10 days x 60%
        assertEquals("2024-05-07 00:00:00", date(task, "actualdate"));
        // version task: plantime 4 days x 60% = 2.4 days, to the exact second
        assertEquals("2024-05-03 09:36:00", date(task(202L), "actualdate"));
        // The actual end date is cleared and the resource end date keeps 2024-05-20.
        assertNull(task.get("actualenddate"));
        assertEquals("2024-05-20 00:00:00", date(task.getDynamicObjectCollection("hmresourcesentity").get(0), "demandendate"));

        DynamicObject byHour = task(204L);
        // A type 3 report copies its hours and percent onto task 204 and leaves actualtime null.
        assertEquals(12L, byHour.getLong("actualhours"));
        assertEquals(4L, byHour.getLong("needhours"));
        assertEquals(75L, byHour.getLong("finishpercent"));
        assertNull(byHour.get("actualtime"));
    }

    @Test
    void aPlannedDocumentRowIsFilledAndAResubmitReplacesTheReportsOwnAttachments() {
        DynamicObject report = Store.get("pmts_taskreportbill", 303L);
        // Giving the second report entry the number DOC-B makes it match the task's planned DOC-B
        // row.
        report.getDynamicObjectCollection("entryentity").get(1).set("docnumber", "DOC-B");
        Store.save(report);
        // Submitting, unsubmitting and submitting again must not duplicate anything: the planned
        // DOC-B row is filled, only two document rows exist, and DOC-A keeps exactly two links.
        run("submit", 303L);
        run("unsubmit", 303L);
        run("submit", 303L);

        DynamicObjectCollection docs = task(201L).getDynamicObjectCollection("documententry");
        assertEquals(2, docs.size());
        assertEquals("pressure-test.docx", doc(task(201L), "DOC-B").getDynamicObjectCollection("attachment").get(0)
                .getString("fbasedataid.name"));
        DynamicObjectCollection links = doc(task(201L), "DOC-A").getDynamicObjectCollection("attachment");
        assertEquals(2, links.size());
        assertEquals("skid-v2.pdf", links.get(1).getString("fbasedataid.name"));
    }

    @Test
    void overHundredCompletesButResourceDatesStayWhenTheParameterIsOff() {
        // Turning off finishreleaseresource on app parameter 60 stops completion from moving the
        // resource dates.
        change("bos_appparameter", 60L, "finishreleaseresource", false);
        change("pmts_taskreportbill", 303L, "actualpercent", new BigDecimal("120"));
        run("submit", 303L);

        DynamicObject task = task(201L);
        // 120% still counts as complete, status 4, while the first resource row keeps 2024-05-12
        // to 2024-05-20.
        assertEquals("4", task.getString("executestatus"));
        DynamicObject hm = task.getDynamicObjectCollection("hmresourcesentity").get(0);
        assertEquals("2024-05-20 00:00:00", date(hm, "demandendate"));
        assertEquals("2024-05-12 00:00:00", date(hm, "demandbegdate"));
    }
}
