/*
 * Holds one process-wide, volatile choice of camera backend, normalized so it is only ever
 * "camera1" or "camerax". CameraView reads it only while constructing, so a change affects only
 * views created afterwards.
 */
package com.zalletec.free;

/**
 * 相机引擎配置：只允许 CameraX 或 Camera1
 */
public final class CameraEngineConfig {
    public static final String ENGINE_CAMERAX = "camerax";
    public static final String ENGINE_CAMERA1 = "camera1";

    private static volatile String engine = ENGINE_CAMERAX;

    private CameraEngineConfig() {}

    /**
     * A case-insensitive match of "camera1" selects Camera1, and anything else, null included,
     * falls back to CameraX.
     */
    public static void setEngine(String value) {
        if (ENGINE_CAMERA1.equalsIgnoreCase(value)) {
            engine = ENGINE_CAMERA1;
        } else {
            engine = ENGINE_CAMERAX;
        }
    }

    public static String getEngine() {
        return engine;
    }

    public static boolean isCamera1() {
        return ENGINE_CAMERA1.equals(engine);
    }
}
