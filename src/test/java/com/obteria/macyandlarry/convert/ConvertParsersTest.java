/*
 * Checks that ResDescriptionXmlParser reads code, title and file list from a VCOM document given
 * as UTF-8 bytes, returns null for a document with another root, and keeps fields read before a
 * truncated input ends.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ResDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The resource description TeacherRecommand reads (the other convert parsers serve only the unused ApiClient). */
@RunWith(RobolectricTestRunner.class)
public class ConvertParsersTest {

    @Test
    public void resourceDescriptionStream() {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VCOM><RCode>R1</RCode><rtitle>标题</rtitle>"
                + "<bodLists><bodList><file_id>f1</file_id></bodList></bodLists></VCOM>";
        ResDescription res = new ResDescriptionXmlParser().parseXml(stream(xml));
        // The lower-case rtitle tag fills RTitle, so element names are matched without regard to
        // case.
        assertEquals("标题", res.RTitle);
        assertEquals("f1", res.res_list.get(0).file_id);
        // A root other than VCOM gives null rather than an empty description.
        assertNull(new ResDescriptionXmlParser().parseXml(stream("<other/>")));
        // The input breaks off inside an open element, yet the RCode read before the break is
        // kept.
        assertEquals("R1", new ResDescriptionXmlParser().parseXml(stream("<VCOM><RCode>R1</RCode><RTitle>")).RCode);
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
