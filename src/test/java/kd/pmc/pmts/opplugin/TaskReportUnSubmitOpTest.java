/*
 * Checks unsubmitting task reports. The task's figures return to those of the latest earlier
 * report, the documents and attachments the report brought are removed, and planned documents keep
 * their uploader and upload date. It reuses run, task, doc and date from TaskReportSubmitOpTest
 * over examples/taskreport.json, which is reloaded before each test.
 */
package kd.pmc.pmts.opplugin;

import static kd.pmc.pmts.opplugin.TaskReportSubmitOpTest.date;
import static kd.pmc.pmts.opplugin.TaskReportSubmitOpTest.doc;
import static kd.pmc.pmts.opplugin.TaskReportSubmitOpTest.run;
import static kd.pmc.pmts.opplugin.TaskReportSubmitOpTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;
import kd.pmc.TestStore;

class TaskReportUnSubmitOpTest {

    @BeforeEach
    void load() {
        TestStore.load("examples/taskreport.json");
    }

    @Test
    void unsubmitRestoresTheLatestEarlierReportAndTakesTheReportDocumentsOff() {
        // Report 306 belongs to task 203, which has earlier reports 301 and 302.
        run("unsubmit", 306L);

        DynamicObject task = task(203L);
        // report 302 (hours, 50%), not the older 301 (percent, 30%)
        assertEquals(50L, task.getLong("finishpercent"));
        // The hours also come from report 302, 25 actual and 25 needed, with status 2.
        assertEquals(25L, task.getLong("actualhours"));
        assertEquals(25L, task.getLong("needhours"));
        assertEquals("2", task.getString("executestatus"));
        // The report's attachments 616 and 617 are deleted, while 605 survives.
        assertNull(Store.get("bd_attachment", 616L));
        assertNull(Store.get("bd_attachment", 617L));
        assertNotNull(Store.get("bd_attachment", 605L));
        assertNull(doc(task, "DOC-R"));
        // DOC-C stays with upload person 8 and its original upload date.
        DynamicObject kept = doc(task, "DOC-C");
        assertEquals(8L, kept.getLong("uploadperson"));
        assertEquals("2024-05-02 10:00:00", date(kept, "uploaddate"));
    }

    @Test
    void unsubmitWithNoEarlierReportKeepsTheFiguresAndStillCleansTheDocuments() {
        // Submitting 303 first means that its unsubmit finds no earlier report, so the 100% and
        // status 4 figures remain.
        run("submit", 303L);
        run("unsubmit", 303L);

        DynamicObject task = task(201L);
        assertEquals(100L, task.getLong("finishpercent"));
        assertEquals("4", task.getString("executestatus"));
        assertNull(doc(task, "DOC-D"));
        DynamicObject kept = doc(task, "DOC-A");
        DynamicObjectCollection links = kept.getDynamicObjectCollection("attachment");
        // DOC-A is left with only its original attachment 601, and its uploader and date are
        // restored.
        assertEquals(601L, links.get(0).getLong("fbasedataid.id"));
        assertEquals(1, links.size());
        assertEquals(7L, kept.getLong("uploadperson"));
        assertEquals("2024-05-01 08:00:00", date(kept, "uploaddate"));
    }
}
