/*
 * Runs the batch-delete operation for demand application batches and cascades the delete to their
 * demand-list rows. onPreparePropertys loads the batch id and entries, onAddValidators attaches
 * the batch-delete validator, and beginOperationTransaction finds every pmts_materialreqlist
 * record whose batid points at one of the batches being deleted. It then removes those records
 * inside the same operation transaction.
 */
package kd.pmc.pmts.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.validator.workbench.MateriaReqBatDeleteValidator;

/**
 * @Description 需求申请单批量删除
 **/
public class MaterialReqBatDeleteOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields added here are loaded onto the data entities. The id is needed below to match the
        // list rows' batid.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The validator runs before the transaction phase, so batches it rejects do not reach
        // beginOperationTransaction.
        e.addValidator(new MateriaReqBatDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        MainEntityType reqListEntityTpe = EntityMetadataCache.getDataEntityType("pmts_materialreqlist");
        // Collects the primary keys of every batch in this operation. These are the values that
        // list rows store in batid.
        List<Object> allList = Arrays.stream(e.getDataEntities()).map(x -> x.get("id")).collect(Collectors.toList());
        // Fetches only the primary keys of the dependent list rows. No order is given, and -1 is
        // passed as the row-count argument.
        List<Object> allIdList = QueryServiceHelper.queryPrimaryKeys("pmts_materialreqlist",new QFilter[]{new QFilter("batid", "in", allList)}, null, -1);

        // Deletion is skipped when no list rows reference these batches, so no delete call is made
        // with an empty key array.
        if (CollectionUtils.isNotEmpty(allIdList)) {
            DeleteServiceHelper.delete(reqListEntityTpe, allIdList.toArray(new Object[allIdList.size()]));
        }

    }
}
