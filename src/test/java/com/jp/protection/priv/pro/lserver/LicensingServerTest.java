package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jp.protection.pub.pro.lserver.LicenseData$Request;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult$ErrorCode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicensingServerTest
{
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    protected LicensingServer fServer;

    static void write(File aFile, String aText) throws IOException
    {
        aFile.getParentFile().mkdirs();
        FileWriter w = new FileWriter(aFile);
        w.write(aText);
        w.close();
    }

    /** A server in the folder, its licenses given as "number:copies:model" */
    static LicensingServer createServer(File aFolder, String... aLicenses) throws Exception
    {
        write(new File(aFolder, "lserver.properties"), "data.dir=data\ninbox.dir=inbox\ninbox.interval=600000\n");
        for (String license : aLicenses) {
            String[] v = license.split(":");
            write(new File(aFolder, "data/licenses/" + v[0] + ".lic"),
                "licenseNumber=" + v[0] + "\nproduct=P\nnumberCopies=" + v[1] + "\nuserLicensingModel=" + v[2] + "\n");
        }
        return new LicensingServer(new File(aFolder, "lserver.properties"));
    }

    static LicenseData$Request request(String aLicenseNumber, int aModel)
    {
        LicenseData$Request request = new LicenseData$Request();
        request.setLicenseNumber(aLicenseNumber);
        request.setProduct("P");
        request.setUserLicensingModel(aModel);
        request.setUserName("user");
        return request;
    }

    static Map attributes()
    {
        Map attributes = new HashMap();
        attributes.put(LicensingServerSupport.SESSION_DURATION_ATTRIBUTE_NAME, "0");
        attributes.put(LicensingServerSupport.SESSION_PRODUCT_ATTRIBUTE_NAME, "P");
        attributes.put(LicensingServerSupport.SESSION_PRODUCTMAJORVERSION_ATTRIBUTE_NAME, "1");
        attributes.put(LicensingServerSupport.SESSION_PRODUCTMINORVERSION_ATTRIBUTE_NAME, "0");
        return attributes;
    }

    @After
    public void tearDown()
    {
        if (fServer != null) {
            fServer.stop();
        }
    }

    @Test
    public void floatingLockIsGrantedReleasedAndRefusedWithoutCopies() throws Exception
    {
        fServer = createServer(fFolder.getRoot(), "L1:1:4", "L0:0:4");
        String service = fServer.createService(attributes()).getTicket();
        assertNotNull(service);

        LicensingServiceResult lock = fServer.obtainLicenseLock(service, request("L1", 4), attributes());
        assertEquals(LicensingServiceResult.RESULT_SUCCEEDED, lock.getResult());
        assertNotNull(lock.getTicket());
        assertEquals(LicensingServiceResult.RESULT_SUCCEEDED, fServer.releaseLicenseLock(service, lock.getTicket(), attributes()).getResult());
        assertEquals(LicensingServiceResult.RESULT_SUCCEEDED, fServer.obtainLicenseLock(service, request("L1", 4), attributes()).getResult());

        LicensingServiceResult refused = fServer.obtainLicenseLock(service, request("L0", 4), attributes());
        assertEquals(LicensingServiceResult.RESULT_FAILED, refused.getResult());
        assertEquals(LicensingServiceResult$ErrorCode.NUMBER_OF_COPIES_EXCEEDED, refused.getErrorCode());
    }
}
