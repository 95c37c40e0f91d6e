/*
 * Starts the title with the music on and waits for the menu tune to play. It then replaces the
 * static emulator that MIDletBridge holds with a proxy. The proxy records the player's state when
 * notifyDestroyed is called and passes every call on to the real emulator. Choosing title item 5
 * must therefore reach notifyDestroyed with the tune already closed.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import static org.junit.Assert.assertEquals;

/**
 * Title item 5 with the music on closes the menu tune and then destroys the MIDlet
 * (notifyDestroyed reaches MicroEmulator, which would close the player itself after that).
 */
public class ExitTest {
    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() throws Exception {
        Play.start(Play.LEFT_SOFT);
        // Polls every 50 ms, at most 200 times (10 s), until currentBgm is 0; equals compares
        // against the boxed Object that Play.get returns.
        for (int i = 0; i < 200 && !Integer.valueOf(0).equals(Play.get("currentBgm")); i++) {
            Thread.sleep(50);
        }
        final Player music = (Player) Play.get("bgmPlayer");
        assertEquals(Player.STARTED, music.getState());
        // A Vector, because invoke may run on the game's thread while the test thread reads the
        // list.
        final List<Integer> musicAtDestroy = new Vector<Integer>();
        Field field = MIDletBridge.class.getDeclaredField("emulator");
        field.setAccessible(true);
        final MicroEmulator emulator = (MicroEmulator) field.get(null);
        // Each call is still forwarded through method.invoke, so the emulator behaves as before;
        // only the state at notifyDestroyed is captured.
        field.set(null, Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("notifyDestroyed")) {
                            musicAtDestroy.add(music.getState());
                        }
                        return method.invoke(emulator, args);
                    }
                }));

        Play.chooseMenuItem(5);
        for (int i = 0; i < 100 && musicAtDestroy.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Exactly one notifyDestroyed, with the player already CLOSED; an empty list means the
        // MIDlet was not destroyed within the 5 s poll.
        assertEquals(Arrays.asList(Player.CLOSED), musicAtDestroy);
    }
}
