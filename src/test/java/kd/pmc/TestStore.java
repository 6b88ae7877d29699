package kd.pmc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.Store;

/** Empties the store and the recording stand-ins, then loads a data file as the launcher does. */
public final class TestStore {

    private TestStore() {
    }

    public static void load(String path) {
        Store.clear();
        KDTXUtils.clear();
        MessageCenterServiceHelper.clear();
        try {
            Store.loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
