/*
 * XEngineSOManager.check returns true when no loader is set or when the loader returns false. When
 * the loader returns true, check returns false and passes the caller's callback to the loader
 * unchanged. The loader is held statically, so it is cleared after each test.
 */
package com.dorviria.xeengine.somanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class XEngineSOManagerTest {
    /**
     * The callback's methods do nothing; only the object's identity is checked.
     */
    private final IXEngineSOLoader.LoaderCallback callback = new IXEngineSOLoader.LoaderCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailed(String errorMsg) {
        }

        @Override
        public void onProcess(int currentStep, double progress) {
        }
    };

    @After
    public void dropLoader() {
        // Clearing the static loader keeps one test's loader out of the next test.
        XEngineSOManager.setEngineSOLoader(null);
    }

    @Test
    public void engineIsBuiltAtOnceWithoutALoaderOrWhenNothingIsToLoad() {
        assertTrue(XEngineSOManager.check(callback));
        XEngineSOManager.setEngineSOLoader(listener -> false);
        assertTrue(XEngineSOManager.check(callback));
    }

    @Test
    public void loaderThatStartsLoadingGetsTheCallback() {
        IXEngineSOLoader.LoaderCallback[] handed = new IXEngineSOLoader.LoaderCallback[1];
        XEngineSOManager.setEngineSOLoader(listener -> {
            handed[0] = listener;
            return true;
        });
        assertFalse(XEngineSOManager.check(callback));
        assertSame(callback, handed[0]);
    }
}
