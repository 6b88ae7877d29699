/*
 * Stand-in for the platform's operation service: runs an operation on entities as the platform
 * does. The operation's type is the key for save, submit, unsubmit, audit, unaudit and delete,
 * the one bound as "entity.operation.type" in plugins.properties, else donothing. New plug-ins
 * and validators bound in plugins.properties (a bound validator checks the operation directly);
 * onPreparePropertys,
 * onAddValidators, validation (entities with errors drop out), beforeExecuteOperationTransaction
 * (cancel ends it), beginOperationTransaction, the operation's own effect (save numbers a bill
 * without billno by the entity's code rule),
 * endOperationTransaction, afterExecuteOperationTransaction. An exception fails the result.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.CodeRuleServiceHelper;

public final class OperationEngine {

    private static final List<String> OWN_TYPES = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    private OperationEngine() {
    }

    /** Loads the entities by pk from the store and runs the operation on them. */
    public static OperationResult execute(String operation, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> entities = new ArrayList<>();
        List<OperateErrorInfo> missing = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get(entity, pk);
            if (row == null) {
                missing.add(new OperateErrorInfo(pk, "data not found: " + entity + " " + pk));
            } else {
                entities.add(row);
            }
        }
        OperationResult result = execute(operation, entity, entities.toArray(new DynamicObject[0]), option);
        for (OperateErrorInfo info : missing) {
            result.addErrorInfo(info);
            result.setSuccess(false);
        }
        return result;
    }

    public static OperationResult execute(String operation, String entity, DynamicObject[] entities, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", operation);
        String boundType = Bindings.value(entity + "." + operation + ".type");
        meta.put("type", boundType != null ? boundType.trim() : OWN_TYPES.contains(operation) ? operation : "donothing");
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (Object bound : Bindings.create(entity + "." + operation, Object.class)) {
            if (bound instanceof AbstractValidator) {
                addValidators.addValidator((AbstractValidator) bound);
            } else {
                plugins.add((AbstractOperationServicePlugIn) bound);
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setContext(opt, meta, result);
        }
        DynamicObject[] valid = entities;
        try {
            // Field keys that plug-ins add to these args are never read, because each entity
            // already holds every stored field, while the platform loads only the fields that the
            // operation and its plug-ins ask for.
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(addValidators);
            }
            valid = validate(entity, operation, opt, entities, addValidators.getValidators(), result);
            if (valid.length == 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operation, valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(new BeginOperationTransactionArgs(operation, valid));
            }
            applyEffect((String) meta.get("type"), valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(new EndOperationTransactionArgs(operation, valid));
            }
            for (DynamicObject e : valid) {
                result.getSuccessPkIds().add(e.getPkValue());
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(operation, valid));
            }
        } catch (RuntimeException ex) {
            // This stub keeps in the store any entities that applyEffect had already saved before
            // the exception, and it calls no plug-in's rollbackOperation, whereas the platform
            // runs these steps in a transaction that it rolls back on failure.
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            result.getSuccessPkIds().clear();
            for (DynamicObject e : valid) {
                result.addErrorInfo(new OperateErrorInfo(e.getPkValue(), ex.getMessage()));
            }
        }
        return result;
    }

    private static DynamicObject[] validate(String entity, String operation, OperateOption opt, DynamicObject[] entities,
                                            List<AbstractValidator> validators, OperationResult result) {
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(entities));
        for (AbstractValidator v : validators) {
            if (valid.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] ext = new ExtendedDataEntity[valid.size()];
            for (int i = 0; i < ext.length; i++) {
                ext[i] = new ExtendedDataEntity(valid.get(i));
            }
            v.setContext(entity, operation, opt, ext);
            v.validate();
            Set<Object> failed = new LinkedHashSet<>();
            for (OperateErrorInfo err : v.getErrors()) {
                result.addErrorInfo(err);
                result.setSuccess(false);
                failed.add(DynamicObject.toLong(err.getPkValue()));
            }
            valid.removeIf(e -> failed.contains(DynamicObject.toLong(e.getPkValue())));
        }
        return valid.toArray(new DynamicObject[0]);
    }

    private static void applyEffect(String type, DynamicObject[] entities) {
        for (DynamicObject e : entities) {
            switch (type) {
                case "submit":
                    e.set("billstatus", "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    e.set("billstatus", "A");
                    break;
                case "audit":
                    e.set("billstatus", "C");
                    e.set("auditor", RequestContext.get().getCurrUserId());
                    e.set("auditdate", new Date());
                    break;
                case "delete":
                    Store.delete(e.getDataEntityType().getName(), e.getPkValue());
                    continue;
                case "save":
                    String entity = e.getDataEntityType().getName();
                    if (e.getString("billno") == null || e.getString("billno").isEmpty()) {
                        String[] numbers = CodeRuleServiceHelper.getBatchNumber(entity, e, null, 1);
                        e.set("billno", numbers.length == 0 ? null : numbers[0]);
                    }
                    break;
                default:
                    continue;
            }
            Store.save(e);
        }
    }
}
