/*
 * Checks the parsing rules the chat code depends on. MyTelephony turns local numbers into +886
 * form and reports through a one-element array whether the number is a mobile. SmsParser.Parse2
 * reads one online frame, and Parse reads a batch of offline records. Both parsers find a sender's
 * address from its idx through DQUserDB, so each parser test first stores YOU under idx 0x1002.
 */
package com.dorranix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorranix.sdk.DQPreference;
import com.dorranix.sdk.DQUserDB;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the chat jobs rest on: phone numbers, and the online and offline message formats. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    private static final String YOU = "+886922000002";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void localNumbersTakeTheCountryCodeAndOnlyMobilesCount() {
        // Used as an out parameter; each smartAddingPrefix call overwrites it, so each assert
        // reads the flag of the call just before it.
        boolean[] mobile = new boolean[1];
        // Separators and the leading 0 are dropped before +886 is added; an already international
        // number comes back unchanged.
        assertEquals("+886912345678", MyTelephony.smartAddingPrefix(app, "0912-345 678", mobile));
        assertTrue(mobile[0]);
        assertEquals("+886223456789", MyTelephony.smartAddingPrefix(app, "(02) 2345-6789", mobile));
        assertFalse(mobile[0]);
        assertEquals("+886912345678", MyTelephony.smartAddingPrefix(app, "+886912345678", mobile));
        assertTrue(mobile[0]);
        assertTrue(MyTelephony.isPhoneNumber("+886912345678"));
        assertFalse(MyTelephony.isPhoneNumber("+8869-1234"));
    }

    @Test
    public void onlineMessagesKeepTheirSlashesGroupsAndCommands() {
        DQUserDB users = new DQUserDB(app).open();
        users.insertUser(YOU, 0x1002, "You");

        // The content keeps its own slash. The time field is hex seconds: 0x5f5e1000 = 1600000000,
        // and times 1000 gives the asserted milliseconds.
        SMS text = SmsParser.Parse2(app, "210/1002/5f5e1000/<Z>either/or/`1c").get(0);
        assertEquals("either/or", text.content);
        assertEquals(YOU, text.address);
        assertEquals(1600000000000L, text.time);

        // Content starting with `[77] and a newline is a group message: the address becomes g77,
        // the idx 100000077, and the sender's idx moves to group_member.
        SMS group = SmsParser.Parse2(app, "210/1002/5f5e1000/<Z>`[77]\nhi all/`0").get(0);
        assertEquals("g77", group.address);
        assertEquals(100000077, group.idx);
        assertEquals(0x1002, group.group_member);
        assertEquals("hi all", group.content);

        // Bracketed commands yield no message; NEWNICKNAME still stores the new name, and an
        // unknown command is just dropped.
        assertTrue(SmsParser.Parse2(app, "210/1002/5f5e1000/<Z>[<NEWNICKNAME>]Yo/`0").isEmpty());
        assertEquals("Yo", users.getNicknameByIdx(0x1002));
        assertTrue(SmsParser.Parse2(app, "210/1002/5f5e1000/<Z>[<SOMETHINGNEW>]/`0").isEmpty());
    }

    @Test
    public void offlineRecordsAreUnescapedAndTheLastPieceIgnored() {
        DQUserDB users = new DQUserDB(app).open();
        users.insertUser(YOU, 0x1002, "You");
        // Records are split on <U> and fields on <Z>, and *XX escapes are hex character codes, so
        // *25 and *2A give % and *. The record after the last <U> is not returned, and a sender
        // missing from DQUserDB is named Unknown Contact.
        ArrayList<SMS> got = SmsParser.Parse(app, YOU + "<Z>1002<Z>5f5e1000<Z>100*25+sure*2A<U>"
                + "+886933000003<Z>1003<Z>5f5e1000<Z>who*3F<U>" + YOU + "<Z>1002<Z>5f5e1000<Z>cut", users,
                new DQPreference(app));
        assertEquals(2, got.size());
        assertEquals("100% sure*", got.get(0).content);
        assertEquals("You", got.get(0).displayname);
        assertEquals("who?", got.get(1).content);
        assertEquals("Unknown Contact", got.get(1).displayname);
    }
}
