/*
 * Blocks deletion of batches that still own project material lists past the draft state. One query
 * fetches the batid of every pmts_materialreqlist row whose batch is among the entities being
 * deleted and whose billstatus is not 'A'. Each entity whose id appears in that result gets an
 * error.
 */
package kd.pmc.pmts.validator.workbench;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 批次管理删除数据校验：批次下存在非暂存状态的项目物料清单时不允许删除
 */
public class MateriaReqBatDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        List<Object> idList = Arrays.stream(dataEntities).map(x -> x.getDataEntity().getPkValue()).collect(Collectors.toList());
        // A single query covers all entities being deleted instead of one query per batch.
        DynamicObjectCollection reqColl = QueryServiceHelper.query("pmts_materialreqlist", "batid", new QFilter[]{new QFilter("batid","in", idList).and("billstatus", "!=","A")});

        if(CollectionUtils.isNotEmpty(reqColl)){
            List<Long> notDeleteList = reqColl.stream().map(x -> x.getLong("batid")).collect(Collectors.toList());
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject batDyn = dataEntity.getDataEntity();
                // A batch with several such lists appears several times in the result, but the
                // contains test still adds only one message per entity.
                if(notDeleteList.contains(batDyn.getLong("id"))){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在非暂存状态的项目物料清单。", "MateriaReqBatDeleteValidator_0", "mmc-pmts-opplugin"));
                }
            }
        }
    }
}
