// Stand-in for the game's chunk save data: a chunk's sections (block-state and biome palettes, light
// nibbles), heightmaps and status, taken from a chunk, written to a tag and parsed back. Tag layout:
// DataVersion, xPos, zPos, yPos (lowest section y), Status, sections (list of Y, block_states {palette
// [{Name, Properties}], data}, biomes {palette [names], data}, BlockLight, SkyLight) and Heightmaps.
// Parsing throws on malformed data.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.server.level.ServerLevel;

public record SerializableChunkData(PalettedContainerFactory containers, ChunkPos chunkPos, int minSectionY,
        ChunkStatus chunkStatus, List<SectionData> sectionData, Map<Heightmap.Types, long[]> heightmaps) {

    /** One saved section; the block section or either light layer may be missing. */
    public record SectionData(int y, LevelChunkSection chunkSection, DataLayer blockLight, DataLayer skyLight) {
    }

    /** A copy of {@code chunk} with its light from {@code level}, safe to write on another thread. */
    public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
        LevelLightEngine light = level.getLightEngine();
        List<SectionData> sections = new ArrayList<>();
        LevelChunkSection[] chunkSections = chunk.getSections();
        // Light is copied only for the chunk's own sections; the game also saves light for the
        // section just below and the section just above the chunk's range.
        for (int i = 0; i < chunkSections.length; i++) {
            int y = chunk.getMinSectionY() + i;
            SectionPos pos = SectionPos.of(chunk.getPos().x(), y, chunk.getPos().z());
            DataLayer blockLight = light.getLayerListener(LightLayer.BLOCK).getDataLayerData(pos);
            DataLayer skyLight = light.getLayerListener(LightLayer.SKY).getDataLayerData(pos);
            sections.add(new SectionData(y, chunkSections[i].copy(),
                    blockLight == null ? null : blockLight.copy(), skyLight == null ? null : skyLight.copy()));
        }
        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        chunk.getHeightmaps().forEach((type, map) -> heightmaps.put(type, map.getRawData().clone()));
        return new SerializableChunkData(level.palettedContainerFactory(), chunk.getPos(), chunk.getMinSectionY(),
                chunk.getPersistedStatus(), sections, heightmaps);
    }

    public static ChunkStatus getChunkStatusFromTag(CompoundTag tag) {
        return tag == null ? ChunkStatus.EMPTY : ChunkStatus.byName(tag.getStringOr("Status", ""));
    }

    public static SerializableChunkData parse(LevelHeightAccessor level, PalettedContainerFactory containers,
            CompoundTag tag) {
        ChunkPos pos = new ChunkPos(require(tag, "xPos"), require(tag, "zPos"));
        int minSectionY = tag.getIntOr("yPos", level.getMinSectionY());
        List<SectionData> sections = new ArrayList<>();
        for (Tag item : tag.getListOrEmpty("sections")) {
            CompoundTag section = (CompoundTag) item;
            int y = require(section, "Y");
            LevelChunkSection blocks = null;
            // A section tag without block_states leaves a null section here, where the game fills
            // an in-range section with air.
            if (section.contains("block_states")) {
                blocks = new LevelChunkSection(
                        blockStates(section.getCompoundOrEmpty("block_states")),
                        biomes(section.getCompoundOrEmpty("biomes"), containers));
            }
            DataLayer blockLight = section.getByteArray("BlockLight").map(DataLayer::new).orElse(null);
            DataLayer skyLight = section.getByteArray("SkyLight").map(DataLayer::new).orElse(null);
            sections.add(new SectionData(y, blocks, blockLight, skyLight));
        }
        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        CompoundTag saved = tag.getCompoundOrEmpty("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            saved.getLongArray(type.getSerializationKey()).ifPresent(data -> heightmaps.put(type, data));
        }
        return new SerializableChunkData(containers, pos, minSectionY, getChunkStatusFromTag(tag), sections, heightmaps);
    }

    private static int require(CompoundTag tag, String key) {
        int value = tag.getIntOr(key, Integer.MIN_VALUE);
        if (value == Integer.MIN_VALUE) {
            throw new IllegalStateException("Chunk tag without " + key);
        }
        return value;
    }

    private static PalettedContainer<BlockState> blockStates(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        for (Tag item : tag.getListOrEmpty("palette")) {
            CompoundTag entry = (CompoundTag) item;
            Identifier name = Identifier.parse(entry.getStringOr("Name", "air"));
            Block block = BuiltInRegistries.BLOCK.getValue(name);
            if (block == null) {
                throw new IllegalStateException("Unknown block " + name);
            }
            BlockState state = block.defaultBlockState();
            CompoundTag properties = entry.getCompoundOrEmpty("Properties");
            // Only boolean properties are read, and one missing from Properties becomes false,
            // where the game keeps the block's default value for it.
            for (BooleanProperty property : block.getProperties()) {
                state = state.setValue(property, "true".equals(properties.getStringOr(property.name(), "false")));
            }
            palette.add(state);
        }
        return new PalettedContainer<>(4, palette, tag.getLongArray("data").orElse(new long[0]));
    }

    private static PalettedContainer<Holder<Biome>> biomes(CompoundTag tag, PalettedContainerFactory containers) {
        if (tag.isEmpty()) {
            return containers.createForBiomes();
        }
        Registry<Biome> registry = containers.biomes();
        List<Holder<Biome>> palette = new ArrayList<>();
        for (Tag item : tag.getListOrEmpty("palette")) {
            Identifier name = Identifier.parse(((StringTag) item).value());
            palette.add(registry.get(name).orElseThrow(() -> new IllegalStateException("Unknown biome " + name)));
        }
        return new PalettedContainer<>(2, palette, tag.getLongArray("data").orElse(new long[0]));
    }

    /**
     * The game's chunk tag also holds entities, block entities, pending ticks, structures and
     * other chunk state, none of which this stub writes or reads back.
     */
    public CompoundTag write() {
        CompoundTag tag = NbtUtils.addCurrentDataVersion(new CompoundTag());
        tag.putInt("xPos", chunkPos.x());
        tag.putInt("zPos", chunkPos.z());
        tag.putInt("yPos", minSectionY);
        tag.putString("Status", chunkStatus.getName());
        ListTag sections = new ListTag();
        for (SectionData data : sectionData) {
            CompoundTag section = new CompoundTag();
            section.putInt("Y", data.y());
            if (data.chunkSection() != null) {
                section.put("block_states", writeBlockStates(data.chunkSection().getStates()));
                section.put("biomes", writeBiomes(data.chunkSection().getBiomes()));
            }
            if (data.blockLight() != null) {
                section.putByteArray("BlockLight", data.blockLight().getData().clone());
            }
            if (data.skyLight() != null) {
                section.putByteArray("SkyLight", data.skyLight().getData().clone());
            }
            sections.add(section);
        }
        tag.put("sections", sections);
        CompoundTag saved = new CompoundTag();
        heightmaps.forEach((type, data) -> saved.putLongArray(type.getSerializationKey(), data.clone()));
        tag.put("Heightmaps", saved);
        return tag;
    }

    private static CompoundTag writeBlockStates(PalettedContainer<BlockState> states) {
        ListTag palette = new ListTag();
        for (BlockState state : states.palette()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            if (!state.getBlock().getProperties().isEmpty()) {
                CompoundTag properties = new CompoundTag();
                for (BooleanProperty property : state.getBlock().getProperties()) {
                    properties.putString(property.name(), Boolean.toString(state.getValue(property)));
                }
                entry.put("Properties", properties);
            }
            palette.add(entry);
        }
        // Every palette entry ever added is written, used or not, while the game rebuilds the
        // palette on save from just the values in use.
        return container(palette, states.data());
    }

    private static CompoundTag writeBiomes(PalettedContainer<Holder<Biome>> biomes) {
        ListTag palette = new ListTag();
        for (Holder<Biome> biome : biomes.palette()) {
            palette.add(new StringTag(biome.unwrapKey().orElseThrow(
                    () -> new IllegalStateException("Unregistered biome in chunk")).identifier().toString()));
        }
        return container(palette, biomes.data());
    }

    private static CompoundTag container(ListTag palette, long[] data) {
        CompoundTag tag = new CompoundTag();
        tag.put("palette", palette);
        if (data.length > 0) {
            tag.putLongArray("data", data);
        }
        return tag;
    }

    /**
     * Builds the chunk this data describes, handing its light to {@code level}'s light engine: a level chunk
     * when FULL, otherwise a chunk in generation at the saved status.
     */
    public ChunkAccess read(ServerLevel level) {
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        LevelLightEngine light = level.getLightEngine();
        for (SectionData data : sectionData) {
            int index = data.y() - level.getMinSectionY();
            SectionPos pos = SectionPos.of(chunkPos.x(), data.y(), chunkPos.z());
            light.queueSectionData(LightLayer.BLOCK, pos, data.blockLight());
            light.queueSectionData(LightLayer.SKY, pos, data.skyLight());
            if (index >= 0 && index < sections.length) {
                sections[index] = data.chunkSection();
            }
        }
        ChunkAccess chunk;
        if (chunkStatus == ChunkStatus.FULL) {
            chunk = new LevelChunk(level, chunkPos, sections);
        } else {
            ProtoChunk proto = new ProtoChunk(chunkPos, level, containers, sections);
            proto.setPersistedStatus(chunkStatus);
            chunk = proto;
        }
        heightmaps.forEach(chunk::setHeightmap);
        return chunk;
    }
}
