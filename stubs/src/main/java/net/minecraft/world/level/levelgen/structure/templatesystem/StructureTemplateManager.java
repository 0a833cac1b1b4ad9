// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager:
// structures by id, from the world's generated folder or the class path's data/<ns>/structure/.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Path generatedDir;

    public StructureTemplateManager(Path generatedDir) {
        this.generatedDir = generatedDir;
    }

    /**
     * Unlike Minecraft, nothing is cached here, so each call reads the file again and returns a
     * new template; the fallback reads from the class path rather than the server's resources, and
     * a read error is thrown as UncheckedIOException rather than giving an empty result.
     */
    public Optional<StructureTemplate> get(ResourceLocation id) {
        Path generated = generatedDir.resolve(id.getNamespace()).resolve("structures").resolve(id.getPath() + ".nbt");
        try {
            if (Files.exists(generated)) {
                return Optional.of(readStructure(NbtIo.readCompressed(generated, NbtAccounter.unlimitedHeap())));
            }
            try (InputStream input = StructureTemplateManager.class.getClassLoader()
                    .getResourceAsStream("data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt")) {
                return input == null ? Optional.empty() : Optional.of(readStructure(NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap())));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read structure " + id, exception);
        }
    }

    public StructureTemplate readStructure(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.load(tag);
        return template;
    }
}
