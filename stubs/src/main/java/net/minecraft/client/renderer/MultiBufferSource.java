// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource (hands out a vertex buffer per render
// type). Nothing reaches a GPU: BufferSource counts the vertices of each batch, checks that each vertex has the
// elements its render type needs, and keeps what each endBatch submitted.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, CountingBuffer> open = new LinkedHashMap<>();
        private final List<Batch> submitted = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return open.computeIfAbsent(renderType, CountingBuffer::new);
        }

        public void endBatch(RenderType renderType) {
            CountingBuffer buffer = open.remove(renderType);
            if (buffer != null) {
                buffer.finishVertex();
                if (buffer.vertices > 0) {
                    submitted.add(new Batch(renderType, buffer.vertices, buffer.min, buffer.max));
                }
            }
        }

        public void endBatch() {
            for (RenderType renderType : List.copyOf(open.keySet())) {
                endBatch(renderType);
            }
        }

        /** Stand-in helper: the batches submitted since the last call, oldest first. */
        public List<Batch> takeBatches() {
            List<Batch> batches = List.copyOf(submitted);
            submitted.clear();
            return batches;
        }

        /** Stand-in record of one submitted batch: vertex count and the bounds of the transformed positions. */
        public record Batch(RenderType renderType, int vertices, float[] min, float[] max) {
        }

        private static final class CountingBuffer implements VertexConsumer {
            private final RenderType renderType;
            private final Set<RenderType.Element> current = EnumSet.noneOf(RenderType.Element.class);
            private final float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
            private final float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            private int vertices;

            private CountingBuffer(RenderType renderType) {
                this.renderType = renderType;
            }

            /** Like the game's buffer builder, an unfinished vertex is refused when the next one starts. */
            private void finishVertex() {
                if (vertices > 0 && !current.containsAll(renderType.elements())) {
                    Set<RenderType.Element> missing = EnumSet.copyOf(renderType.elements());
                    missing.removeAll(current);
                    throw new IllegalStateException("Missing elements in vertex of " + renderType + ": " + missing);
                }
                current.clear();
            }

            private VertexConsumer set(RenderType.Element element) {
                if (vertices == 0) {
                    throw new IllegalStateException("Not building a vertex: call addVertex first");
                }
                current.add(element);
                return this;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                finishVertex();
                vertices++;
                current.add(RenderType.Element.POSITION);
                float[] position = {x, y, z};
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(min[i], position[i]);
                    max[i] = Math.max(max[i], position[i]);
                }
                return this;
            }

            /**
             * The colour, UV, overlay, light and normal values are ignored, and only the fact that
             * each element was set is recorded; the game's buffer builder writes these values into
             * the vertex.
             */
            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return set(RenderType.Element.COLOR);
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return set(RenderType.Element.UV);
            }

            @Override
            public VertexConsumer setOverlay(int packedOverlay) {
                return set(RenderType.Element.OVERLAY);
            }

            @Override
            public VertexConsumer setLight(int packedLight) {
                return set(RenderType.Element.LIGHT);
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return set(RenderType.Element.NORMAL);
            }
        }
    }
}
