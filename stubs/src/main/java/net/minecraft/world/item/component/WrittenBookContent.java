// Stand-in for Minecraft's WrittenBookContent: a signed book's title, author, copy generation and pages.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.chat.Component;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    public static final Codec<WrittenBookContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Filterable.codec(Codec.STRING).fieldOf("title").forGetter(WrittenBookContent::title),
            Codec.STRING.fieldOf("author").forGetter(WrittenBookContent::author),
            Codec.INT.optionalFieldOf("generation", 0).forGetter(WrittenBookContent::generation),
            Filterable.codec(Component.CODEC).listOf().optionalFieldOf("pages", List.of()).forGetter(WrittenBookContent::pages),
            Codec.BOOL.optionalFieldOf("resolved", false).forGetter(WrittenBookContent::resolved)
    ).apply(i, WrittenBookContent::new));

    public WrittenBookContent {
        pages = List.copyOf(pages);
    }

    /** A copy one generation on (0 original, 1 copy, 2 copy of a copy), or null: a copy of a copy cannot be copied. */
    public WrittenBookContent craftCopy() {
        return generation >= 2 ? null
                : new WrittenBookContent(title, author, generation + 1, pages, resolved);
    }
}
