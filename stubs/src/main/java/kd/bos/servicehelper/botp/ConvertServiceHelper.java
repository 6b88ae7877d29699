/*
 * Stand-in for the platform's conversion (BOTP) service. push makes one unsaved target bill per
 * source bill: same-named header fields copied (not id, billno, status or audit fields), one
 * target entry row per selected source entry row (a whole bill: each row of its first entry; a
 * bill with no entry: the header as one row), same-named fields copied, plus srcbillentity,
 * srcbillid, srcbillentryid, srcbillno. Then the conversion plug-ins bound to
 * "botp.source.target" in plugins.properties get afterConvert. The target entry is billentry
 * unless "botp.source.target.entry" names another.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.stub.Bindings;
import kd.bos.stub.Store;

public class ConvertServiceHelper {

    private static final List<String> NOT_COPIED = Arrays.asList("id", "billno", "billstatus", "auditor",
            "auditdate", "creator", "createtime", "modifier", "modifytime");

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        String key = "botp." + source + "." + target;
        String entryName = Bindings.value(key + ".entry") == null ? "billentry" : Bindings.value(key + ".entry").trim();
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Long, DynamicObject> targets = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            long billId = DynamicObject.toLong(row.getPrimaryKeyValue());
            DynamicObject src = Store.get(source, billId);
            if (src == null) {
                result.getFailedSourceBills().put(billId, "source bill " + billId + " of " + source + " not found");
                continue;
            }
            DynamicObject bill = targets.get(billId);
            if (bill == null) {
                bill = new DynamicObject(new MainEntityType(target));
                copyFields(src, bill);
                targets.put(billId, bill);
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
            for (DynamicObject srcRow : sourceRows(src, row)) {
                DynamicObject targetRow = entry.addNew();
                copyFields(srcRow, targetRow);
                targetRow.set("srcbillentity", source);
                targetRow.set("srcbillid", billId);
                targetRow.set("srcbillentryid", srcRow.getPkValue());
                targetRow.set("srcbillno", src.getString("billno"));
            }
        }
        result.getTargetDataObjects().addAll(targets.values());
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (DynamicObject bill : targets.values()) {
            set.add(target, new ExtendedDataEntity(bill));
        }
        // Only afterConvert is raised here, once for all target bills together, whereas the
        // platform's conversion plug-ins also receive earlier events such as afterCreateTarget and
        // afterFieldMapping, which this stub never calls.
        for (AbstractConvertPlugIn plugin : Bindings.create(key, AbstractConvertPlugIn.class)) {
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        return result;
    }

    private static List<DynamicObject> sourceRows(DynamicObject src, ListSelectedRow row) {
        String entryKey = row.getEntryEntityKey();
        if (entryKey == null) {
            for (Map.Entry<String, Object> en : src.getValues().entrySet()) {
                if (en.getValue() instanceof DynamicObjectCollection) {
                    entryKey = en.getKey();
                    break;
                }
            }
        }
        if (entryKey == null) {
            return Arrays.asList(src);
        }
        DynamicObjectCollection rows = src.getDynamicObjectCollection(entryKey);
        if (row.getEntryPrimaryKeyValue() == null) {
            return rows;
        }
        long entryId = DynamicObject.toLong(row.getEntryPrimaryKeyValue());
        for (DynamicObject r : rows) {
            if (DynamicObject.toLong(r.getPkValue()) == entryId) {
                return Arrays.asList(r);
            }
        }
        return Arrays.asList();
    }

    private static void copyFields(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> en : from.getValues().entrySet()) {
            if (!NOT_COPIED.contains(en.getKey()) && !(en.getValue() instanceof DynamicObjectCollection)) {
                to.set(en.getKey(), en.getValue() instanceof DynamicObject
                        ? ((DynamicObject) en.getValue()).copy() : en.getValue());
            }
        }
    }
}
