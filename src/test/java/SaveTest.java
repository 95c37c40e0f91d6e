import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** 5 at the save point asks "是否存档？"; the left soft key writes record 1 of "wwtw" and says 存档成功. */
public class SaveTest {
    @Test
    public void theSavePointWritesTheLeadersSpot() throws Exception {
        Play.tileX = 11;
        Play.tileY = 24;
        GameCanvas canvas = Play.continueOn(5, 9, 100);   // right of the save point at (10,24)
        Actor player = (Actor) Play.get("player");
        canvas.keyPressed(Play.LEFT);
        // actionCode 39 links the leader to the save point; LEFT is held until then, for at most
        // 100 polls of 20 ms.
        for (int i = 0; i < 100 && player.actionCode != 39; i++) {
            Thread.sleep(20);
        }
        canvas.keyReleased(Play.LEFT);

        Play.press(Play.FIRE);
        Play.waitFor(8, 32);
        assertEquals(0, Play.get("savePage"));           // 是否存档？
        Play.press(Play.LEFT_SOFT);                       // 是
        assertEquals(1, Play.get("savePage"));           // 存档成功

        // false: the store must already exist, because the save above wrote it.
        RecordStore store = RecordStore.openRecordStore("wwtw", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(4 * (2 + 4));                        // team (1 member), battle slots (3)
        // A pixel spot is the tile times 16 plus 8: 11 gives 184 and 24 gives 392, which differ
        // from the continued 176 and 384.
        assertEquals(11 * 16 + 8, in.readInt());          // the leader's pixel spot; the continued save held (176, 384)
        assertEquals(24 * 16 + 8, in.readInt());

        // 5 closes 存档成功 and goes back to the map.
        Play.press(Play.FIRE);
        Play.waitFor(8, 11);
    }
}
