package com.dorviria.xeengine.somanager;

/**
 * Asks the app's IXEngineSOLoader, when one is handed in, whether the engine's libraries must be
 * loaded first.
 */
public final class XEngineSOManager {
    private static IXEngineSOLoader sLoader;

    public static void setEngineSOLoader(IXEngineSOLoader loader) {
        sLoader = loader;
    }

    /**
     * True when the engine can be built now. False when the loader started loading; it then calls
     * back the given callback.
     */
    public static boolean check(IXEngineSOLoader.LoaderCallback callback) {
        IXEngineSOLoader loader = sLoader;
        return loader == null || !loader.checkEngineSO(callback);
    }
}
