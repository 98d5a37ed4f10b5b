/*
 * Checks helpers that need no running game: how AGMCommander splits an engine message into an id
 * and fields, how AGMStringUtil packs a dotted version into one integer, and how AGMGzipUtil and
 * AGMFileUtil unpack gzip data when writing it. Written files go into a temporary folder.
 */
package com.norlavex.manager.bean;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norlavex.manager.utils.AGMFileUtil;
import com.norlavex.manager.utils.AGMGzipUtil;
import com.norlavex.manager.utils.AGMStringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the engine's messages and the released game data rest on. */
@RunWith(RobolectricTestRunner.class)
public class AGMCommanderTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void messagesKeepEveryFieldAndBadIdsReadMinusOne() {
        // Splitting on '@' keeps empty fields, the trailing one included: "300@a@@20@" gives five
        // fields, and the first is parsed as the id.
        AGMCommander.AGMCommand command = AGMCommander.create("300@a@@20@");
        assertEquals(300, command.getCommandId());
        assertArrayEquals(new String[] {"300", "a", "", "20", ""}, command.getCommandArray());
        // Surrounding spaces are trimmed before the id is parsed.
        assertEquals(99, AGMCommander.create(" 99 ").getCommandId());
        // Empty, null, a leading '@', letters and a decimal all give INVALID_COMMAND_ID.
        for (String bad : new String[] {"", null, "@1001", "abc@1", "1.5"}) {
            assertEquals(bad, AGMCommander.INVALID_COMMAND_ID, AGMCommander.create(bad).getCommandId());
        }
        // 1006 with no extra field still yields an empty extra rather than null.
        assertEquals("", AGMCommander.create("1006@s1").getPurchaseCmd().getExtra());
    }

    @Test
    public void versionsTakeTwoDigitsPerPartAndBadOnesReadZero() {
        // Each part takes two decimal digits: 1.2.3 is 1×10000 + 2×100 + 3 = 10203, and 1.10.0 is
        // 10000 + 10×100 + 0 = 11000.
        assertEquals(10203, AGMStringUtil.makeVersionInteger("1.2.3"));
        // A single part is the number itself once trimmed.
        assertEquals(5, AGMStringUtil.makeVersionInteger(" 5 "));
        assertEquals(11000, AGMStringUtil.makeVersionInteger("1.10.0"));
        // Null, empty, non-numeric parts and an empty middle part all read 0.
        for (String bad : new String[] {null, "", "1.x", "1..2"}) {
            assertEquals(bad, 0, AGMStringUtil.makeVersionInteger(bad));
        }
    }

    @Test
    public void gzipDataIsUnpackedWhenWrittenExceptForApks() throws Exception {
        byte[] plain = "game=1\r\nversion=2\r\n".getBytes(UTF_8);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write(plain);
        }
        assertArrayEquals(plain, AGMGzipUtil.fromGzipData(packed.toByteArray()));

        File prop = new File(folder.getRoot(), "data/game.prop");
        // With the last flag set the .prop file is stored as the unpacked bytes, while the .apk
        // below keeps the gzip bytes as given.
        AGMFileUtil.writeDataToFile(prop.getPath(), packed.toByteArray(), false, true);
        assertArrayEquals(plain, Files.readAllBytes(prop.toPath()));
        File apk = new File(folder.getRoot(), "update/game.apk");
        AGMFileUtil.writeDataToFile(apk.getPath(), packed.toByteArray(), false, true);
        assertArrayEquals(packed.toByteArray(), Files.readAllBytes(apk.toPath()));

        try {
            // Data without a gzip header raises an IOException rather than being passed through.
            AGMGzipUtil.fromGzipData(plain);
            fail("plain data is not gzip");
        } catch (IOException expected) {
            // ZipException: not in GZIP format
        }
    }
}
