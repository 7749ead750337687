/*
 * Parses an update document that declares an external DTD and checks a few fields, so
 * UpdateInfoParser must read the XML without loading that DTD.
 */
package com.bratara.MTSafe.update;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The update document as the server sends it, also when it names a DTD. */
public class UpdateInfoParserTest {

    @Test
    public void documentNamingItsDtdReadsWithoutFetchingIt() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE update SYSTEM \"update.dtd\">\n<update>"
                + "<version>2.0</version><versionCode>2</versionCode><url>Apps/a.apk</url><slimurl>Apps/a.apk</slimurl>"
                + "<map>Apps/m.apk</map><service>Apps/s.apk</service><store>Apps/t.apk</store><description>d</description>"
                + "<updateContent>c</updateContent><adminEmailAddress>admin@example.com</adminEmailAddress></update>";
        // The bytes are UTF-8 to match the XML declaration.
        UpdateInfo info = UpdateInfoParser.getUpdataInfo(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("2.0", info.getVersion());
        assertEquals(2, info.getVersionCode());
        // url and slimurl hold the same path here, so this check does not tell which element
        // getSimpleUrl reads.
        assertEquals("Apps/a.apk", info.getSimpleUrl());
    }
}
