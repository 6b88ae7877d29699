/*
 * Stand-in for what the platform's client does when a user clicks an operation:
 *   DATA.json ENTITY OPERATION PK[,PK...] [name=value ...]
 * loads the data file into the store, runs the operation on those pks through
 * OperationServiceHelper.executeOperate with the name=value pairs as option variables (OPERATION
 * "push" with target=ENTITY runs a BOTP push of those bills instead and prints the target bills),
 * then prints the result, the store as JSON and the recorded DTX branches and messages.
 * The current user is the system property kd.user (default 1).
 */
package kd.bos.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.Store;

public class Launcher {

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: DATA.json ENTITY OPERATION PK[,PK...] [name=value ...]");
            System.exit(2);
        }
        Store.loadJson(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        String entity = args[1];
        String operation = args[2];
        List<Object> pks = new ArrayList<>();
        for (String pk : args[3].split(",")) {
            pks.add(Long.valueOf(pk.trim()));
        }
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        if ("push".equals(operation)) {
            List<ListSelectedRow> rows = new ArrayList<>();
            for (Object pk : pks) {
                rows.add(new ListSelectedRow(pk));
            }
            ConvertOperationResult result = ConvertServiceHelper.push(
                    new PushArgs(entity, option.getVariableValue("target"), rows));
            System.out.println("== push result: success=" + result.isSuccess() + " " + result.getFailedSourceBills());
            System.out.println("== target bills");
            System.out.println(JSON.toJSONString(Store.toJsonValue(result.getTargetDataObjects()),
                    SerializerFeature.PrettyFormat));
        } else {
            OperationResult result = OperationServiceHelper.executeOperate(operation, entity, pks.toArray(), option);
            System.out.println("== operation result: success=" + result.isSuccess() + ", successPkIds="
                    + result.getSuccessPkIds() + (result.getMessage() == null ? "" : ", message=" + result.getMessage()));
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                System.out.println("   error " + info.getPkValue() + ": " + info.getMessage());
            }
        }
        System.out.println("== store");
        System.out.println(Store.toJson());
        System.out.println("== DTX branches");
        for (Object branch : KDTXUtils.recorded()) {
            System.out.println(JSON.toJSONString(Store.toJsonValue(branch)));
        }
        System.out.println("== messages");
        for (Object message : MessageCenterServiceHelper.recorded()) {
            System.out.println(JSON.toJSONString(Store.toJsonValue(message)));
        }
    }
}
