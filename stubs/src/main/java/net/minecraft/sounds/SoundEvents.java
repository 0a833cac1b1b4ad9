// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * BOOK_PAGE_TURN is a plain SoundEvent, while NOTE_BLOCK_BASS is wrapped as a Holder, matching the
 * game's types for these two fields.
 */
public final class SoundEvents {
    public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(register("block.note_block.bass"));

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
