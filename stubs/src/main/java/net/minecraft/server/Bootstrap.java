// Stand-in for Minecraft's net.minecraft.server.Bootstrap: fills the built-in registries with the vanilla entries,
// then with the content of the other mods' stand-ins, before any mod registers its own.
package net.minecraft.server;

import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        // Initialising each class registers its entries; blocks come first, as Items makes an item for each vanilla block.
        for (Class<?> type : List.of(Blocks.class, Fluids.class, Items.class, BlockEntityType.class, EntityType.class, Player.class,
                SoundEvents.class, Biomes.class)) {
            try {
                Class.forName(type.getName(), true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException(exception);
            }
        }
        // The other mods' stand-ins: Create's and Numismatics' content.
        com.simibubi.create.Create.registerStandIns();
        dev.ithundxr.createnumismatics.Numismatics.registerStandIns();
    }
}
