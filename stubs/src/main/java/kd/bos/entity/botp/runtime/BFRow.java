/*
 * Stand-in for the platform's BFRow: one downstream (target) bill entry row found by the BOTP
 * tracker, with the source row it links back to. The project only counts them.
 */
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final String entityNumber;
    private final long billId;
    private final long entryId;
    private final long srcBillId;
    private final long srcEntryId;

    public BFRow(String entityNumber, long billId, long entryId, long srcBillId, long srcEntryId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.entryId = entryId;
        this.srcBillId = srcBillId;
        this.srcEntryId = srcEntryId;
    }

    @Override
    public String toString() {
        return entityNumber + " " + billId + "/" + entryId + " <- " + srcBillId + "/" + srcEntryId;
    }
}
