/*
 * Makes the stored first start 46 days older by rewriting the UserInfo record, then restarts and
 * checks that the app stays on screen 60. That screen must show "45" followed by the expired
 * message. Digits, FIRE and RIGHT must not move it off that screen.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// An ended trial shows page 60 and nothing else
public class ExpiredTest {

    @Test
    public void expiredTrialShowsOnlyTheExpiredPage() throws Exception
    {
        Phone.start();
        // the first start was 46 days ago
        RecordStore store = RecordStore.openRecordStore("UserInfo", false);
        // The record is read field by field (UTF, long, UTF, int) and written back in the same
        // order, so only the long changes; the order must match the record's layout or the reads
        // misread it.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(in.readUTF());
        // A day is 86,400,000 ms. The L keeps the product a long: 46 × 86,400,000 = 3,974,400,000,
        // which would overflow an int.
        out.writeLong(in.readLong() - 46 * 86400000L);
        out.writeUTF(in.readUTF());
        out.writeInt(in.readInt());
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        // Phone.restart calls initialize again over the same in-memory record stores, so the aged
        // record is the one read back.
        Phone.restart();
        assertEquals(60, Phone.c.screenType());
        assertTrue(Phone.texts().contains("45" + Phone.midlet.strings.expiredMessage));
        int keys[] = { '1', '2', '5', '9', Phone.canvas.getKeyCode(Canvas.FIRE), Phone.canvas.getKeyCode(Canvas.RIGHT) };
        for (int i = 0; i < keys.length; i++)
            Phone.key(keys[i]);
        assertEquals(60, Phone.c.screenType());
    }
}
