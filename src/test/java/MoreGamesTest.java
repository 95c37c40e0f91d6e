/*
 * Swaps the EmulatorContext held by the emulator's Common for a proxy, reached through reflection.
 * The proxy records each URL passed to platformRequest and forwards every call to the real
 * context. Choosing title item 6 must add exactly one request, and pressing 5 again adds one more.
 * The screen, state and menu index stay on the title menu throughout.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import static org.junit.Assert.assertEquals;

/** Title item 6 asks the platform for the games portal once per press, and the menu stays. */
public class MoreGamesTest {
    @Test
    public void eachPressRequestsThePortalOnce() throws Exception {
        Play.start();
        final List<String> requests = new ArrayList<String>();
        Field field = Common.class.getDeclaredField("emulatorContext");
        field.setAccessible(true);
        // Midp.emulator is the Common that Play.start created through Midp.init.
        final EmulatorContext context = (EmulatorContext) field.get(Midp.emulator);
        field.set(Midp.emulator, Proxy.newProxyInstance(EmulatorContext.class.getClassLoader(),
                new Class<?>[] {EmulatorContext.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            requests.add((String) args[0]);
                        }
                        return method.invoke(context, args);
                    }
                }));

        Play.chooseMenuItem(6);
        // The 200 ms pauses give the game thread time to handle the press before the request list
        // is read.
        Thread.sleep(200);
        assertEquals(Arrays.asList("http://portal.example"), requests);
        Play.press(Play.FIRE);
        Thread.sleep(200);
        assertEquals(2, requests.size());
        assertEquals(3, GameCanvas.currentScreen);
        assertEquals(4, GameCanvas.currentState);
        assertEquals(6, Play.get("menuIndex"));
    }
}
