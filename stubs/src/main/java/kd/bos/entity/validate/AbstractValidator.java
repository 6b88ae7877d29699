/*
 * Stand-in for the platform's AbstractValidator: checks the entities of an operation; an
 * entity with an error drops out of the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    /** Called by the engine before validate(). */
    public void setContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] entities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = entities;
    }

    public abstract void validate();

    /** The fields the validator reads; the store loads every field, so this is only collected. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new OperateErrorInfo(entity.getBillPkId(), message));
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
