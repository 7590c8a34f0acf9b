package com.dorviria.stubs.engine;

import com.dorviria.xeengine.bean.XEFaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the XE engine's native library, which cannot be had here. The Robolectric shadows
 * in this folder take the place of the native methods; they keep per director what the Java side
 * hands over and answer from that record. Nothing is drawn. Tests and the example read the record.
 */
public final class XEngineStandIn {
    public static final String VERSION = "0.0.0-standin";
    public static final int VERSION_NUM = 0;

    private static final AtomicLong sNextHandle = new AtomicLong(0x10000);
    private static final Map<Long, Director> sByHandle = new ConcurrentHashMap<>();
    private static final List<Director> sDirectors = Collections.synchronizedList(new ArrayList<>());

    /** The faces last set; XEFace's native side is one for all directors. */
    public static volatile List<XEFaceInfo> faces = Collections.emptyList();
    /** How often the faces were cleared. */
    public static volatile int faceClears;
    /** The last accelerometer reading: x, y, z. */
    public static volatile float[] acceleration;
    /** The last orientation: w, x, y, z. */
    public static volatile float[] orientation;

    private XEngineStandIn() {
    }

    /**
     * The director that owns a handle (its own or one of its parts), or null for an unknown one.
     */
    public static Director record(long handle) {
        return sByHandle.get(handle);
    }

    /**
     * The director that owns a handle, or a detached record for an unknown handle (such as the 0
     * that a released part passes), so that calls on it change nothing that is read.
     */
    static Director of(long handle) {
        Director director = sByHandle.get(handle);
        return director != null ? director : new Director();
    }

    /**
     * The latest director made with this tag, or null.
     */
    public static Director latest(String tag) {
        synchronized (sDirectors) {
            for (int i = sDirectors.size() - 1; i >= 0; i--) {
                if (tag.equals(sDirectors.get(i).tag)) {
                    return sDirectors.get(i);
                }
            }
        }
        return null;
    }

    static Director create() {
        Director director = new Director();
        sDirectors.add(director);
        for (long handle : new long[]{director.handle, director.eventDispatcher, director.sceneFilterManager,
                director.systemEventDispatcher, director.luaEngine, director.logger, director.window, director.arCore}) {
            sByHandle.put(handle, director);
        }
        return director;
    }

    private static long nextHandle() {
        return sNextHandle.getAndIncrement();
    }

    /**
     * What one native director was given.
     */
    public static final class Director {
        public final long handle = nextHandle();
        final long eventDispatcher = nextHandle();
        final long sceneFilterManager = nextHandle();
        final long systemEventDispatcher = nextHandle();
        final long luaEngine = nextHandle();
        final long logger = nextHandle();
        final long window = nextHandle();
        final long arCore = nextHandle();

        public volatile String tag;
        public volatile boolean running;
        public volatile boolean ended;
        public volatile String libraryPath;
        public volatile int width;
        public volatile int height;
        public volatile int backgroundClears;
        public volatile boolean clearColor = true;
        public volatile float[] safeArea;
        public volatile String infoEx;
        public volatile Object audioPlayer;
        public final List<String> searchPaths = Collections.synchronizedList(new ArrayList<>());
        /** Loaded scenes, id to path. */
        public final Map<String, String> scenes = new ConcurrentHashMap<>();
        /** Frames rendered per scene id; "" counts frames of the whole engine. */
        public final Map<String, Integer> frames = new ConcurrentHashMap<>();
        /** Frames ticked without rendering, keyed like frames. */
        public final Map<String, Integer> ticks = new ConcurrentHashMap<>();
        public final List<Touch> touches = Collections.synchronizedList(new ArrayList<>());
        /** Data events as name, content. */
        public final List<String[]> events = Collections.synchronizedList(new ArrayList<>());
        /** Scripts as "string:", "file:" or "game:" followed by the script or its path. */
        public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        public volatile String secretKey;
        public volatile int stackCleans;
        /** System events: start, resume, pause, end. */
        public final List<String> lifecycle = Collections.synchronizedList(new ArrayList<>());
        /** Relation locations per scene id; with a track id the key is "sceneId#trackId". */
        public final Map<String, float[]> relationLocations = new ConcurrentHashMap<>();
        /** Time and frame of each scene's last timeline tick. */
        public final Map<String, float[]> timelines = new ConcurrentHashMap<>();
        /** Where the loaded scenes' actors stand, by actor name. */
        public final Map<String, float[]> actorLocations = new ConcurrentHashMap<>();
        public volatile boolean frontCamera;
        public volatile boolean recording;
        public volatile float[] projections;
        public volatile float[] cameraView;
        public volatile float[] anchors;
        public volatile double[] anchorIds;
        /** The XEARCore that answers hit tests, once its listener is set. */
        volatile Object hitTester;
        public final List<HitTest> hitTests = Collections.synchronizedList(new ArrayList<>());

        public int frames(String sceneId) {
            return frames.getOrDefault(sceneId, 0);
        }

        public int ticks(String sceneId) {
            return ticks.getOrDefault(sceneId, 0);
        }

        void count(Map<String, Integer> counts, String sceneId) {
            if (running && (sceneId.isEmpty() || scenes.containsKey(sceneId))) {
                counts.merge(sceneId, 1, Integer::sum);
            }
        }
    }

    /**
     * One hit test that a beginning touch asked of XEARCore: where, the packed poses (17 floats
     * each), their length and ids as XEARCore handed them over.
     */
    public static final class HitTest {
        public final float x;
        public final float y;
        public final float[] poses;
        public final int length;
        public final double[] ids;

        HitTest(float x, float y, float[] poses, int length, double[] ids) {
            this.x = x;
            this.y = y;
            this.poses = poses;
            this.length = length;
            this.ids = ids;
        }
    }

    /**
     * One touch call: its phase (begin, move, end, cancel), pointer ids and window positions.
     */
    public static final class Touch {
        public final String phase;
        public final int[] ids;
        public final float[] xs;
        public final float[] ys;

        Touch(String phase, int num, int[] ids, float[] xs, float[] ys) {
            this.phase = phase;
            this.ids = java.util.Arrays.copyOf(ids, num);
            this.xs = java.util.Arrays.copyOf(xs, num);
            this.ys = java.util.Arrays.copyOf(ys, num);
        }
    }
}
