/*
 * Hands out 65536-float vertex arrays and reuses up to eight returned ones; when empty it
 * allocates a new one, and when full a returned array is dropped.
 */
package cytato;

import java.util.concurrent.ArrayBlockingQueue;

/** A small pool of vertex arrays shared by the chunk-mesh workers; it never blocks. */
final class MeshBuffers {
    private static final ArrayBlockingQueue<float[]> POOL = new ArrayBlockingQueue<>(8);

    private MeshBuffers() {}

    static float[] acquire() {
        float[] pooled = POOL.poll();
        return pooled != null ? pooled : new float[65536];
    }

    static void release(float[] vertices) {
        if (vertices != null) POOL.offer(vertices);
    }
}
