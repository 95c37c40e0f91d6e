import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 华阴镇's south exit leads to the world map; an entrance the chapter has not reached says
 * "现在不是进去的时候!", an open one (5) loads its map with the name banner.
 */
public class MapTransferTest {
    @Test
    public void leavesTownCrossesTheWorldMapAndEntersAnArea() throws Exception {
        // Set before continueOn, because saveOn writes the tile into the save.
        Play.tileX = 15;
        Play.tileY = 31;
        Play.continueOn(5, 2, 100);                       // chapter 2 has story popups with party changes
        Play.walkTo(15, 33);                              // into the south exit
        Play.waitFor(8, 11);
        // Map 50 is the world map.
        assertEquals(50, Play.get("mapId"));
        Actor player = (Actor) Play.get("player");
        assertEquals(20 * 16 + 8, player.posX);           // the exit's spot (20,11) on the world map
        assertEquals(11 * 16 + 8, player.posY);

        Play.walkTo(20, 26);                              // entrance 9: open after chapter 48
        Play.press(Play.FIRE);
        Play.waitFor(8, 27);
        assertEquals("现在不是进去的时候!", ((String[]) Play.get("hintLines"))[0]);
        // The hint closes back to free walking on map 50.
        Play.waitFor(8, 11);                              // it closes: no story script runs here
        assertEquals(50, Play.get("mapId"));

        // walkTo moves along x first, so this leg reaches row 20 before the next one heads west.
        Play.walkTo(20, 20);
        Play.walkTo(8, 20);                               // entrance 0: open after chapter 0
        Play.press(Play.FIRE);
        Play.waitFor(8, 11);
        assertEquals(3, Play.get("mapId"));               // 华山周边3
        assertTrue((Integer) Play.get("bannerTimer") < 50);   // its name banner is up
        // Entrance 0 puts the player at column 7 of map 3.
        assertEquals(7 * 16 + 8, ((Actor) Play.get("player")).posX);
    }
}
