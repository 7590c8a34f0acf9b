/*
 * Tests the script side of an XE3DEngine. Each script call reaches the recorded Director in order,
 * tagged by kind, along with the secret key, the library-path reset and the stack clean.
 * registerModule must hand its callback the script engine's non-zero native handle. The test then
 * checks that ScriptBridge picks the registered object by the "name" field of its JSON first
 * argument and calls the named method with the third argument. A void method, a missing method, an
 * unknown name or an unregistered name each give null.
 */
package com.dorviria.xeengine.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.dorviria.stubs.engine.XEngineStandIn;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.script.ScriptBridge;
import com.dorviria.xeengine.script.XEScriptEngine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XELuaEngineTest {
    private final XE3DEngine engine = new XE3DEngine(RuntimeEnvironment.getApplication(), "lua");

    /**
     * echo returns a value and ignore returns nothing, so the bridge is tested on both a result
     * and a void call.
     */
    public static class Handler {
        public String echo(String params) {
            return "echo " + params;
        }

        public void ignore(String params) {
        }
    }

    @Test
    public void scriptsReachTheEngine() {
        XEScriptEngine lua = engine.getScriptEngine();
        XEngineStandIn.Director director = XEngineStandIn.record(engine.getDirector().getPointer());
        lua.setSecretKey("key");
        lua.executeScriptString("print(1)");
        lua.executeScriptFile("main.lua");
        lua.startGameScriptFile("game.lua");
        // The reset changes the director's library path, checked below, and is recorded as a game
        // script.
        lua.resetEngineLibraryPathAndStartGameScriptFile("/other", "reset.lua");
        lua.cleanStack();

        assertEquals(Arrays.asList("string:print(1)", "file:main.lua", "game:game.lua", "game:reset.lua"),
                director.scripts);
        assertEquals("key", director.secretKey);
        assertEquals("/other", engine.getDirector().getLibraryPath());
        assertEquals(1, director.stackCleans);

        long[] registered = new long[1];
        // The callback's value is kept in an array so the lambda can write it.
        lua.registerModule(handle -> registered[0] = handle);
        assertNotEquals(0, registered[0]);
        assertEquals(lua.getNative(), registered[0]);
    }

    @Test
    public void bridgeCallsTheObjectRegisteredUnderTheName() {
        ScriptBridge bridge = engine.getScriptEngine().getScriptBridge();
        bridge.regist(new Handler(), "h");

        // "p" is passed to echo, which returns "echo p".
        assertEquals("echo p", bridge.call("{\"name\":\"h\"}", "echo", "p"));
        assertNull(bridge.call("{\"name\":\"h\"}", "ignore", "p"));
        assertNull(bridge.call("{\"name\":\"h\"}", "missing", "p"));
        assertNull(bridge.call("{\"name\":\"other\"}", "echo", "p"));

        bridge.unregist("h");
        assertNull(bridge.call("{\"name\":\"h\"}", "echo", "p"));
    }
}
