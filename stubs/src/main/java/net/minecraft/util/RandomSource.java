// Stand-in for Minecraft's net.minecraft.util.RandomSource (a seeded random), backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * Only these six draws exist here; the game's RandomSource also has nextGaussian, setSeed and
 * fork.
 */
public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    default int nextInt(int origin, int bound) {
        return origin + nextInt(bound - origin);
    }
}
