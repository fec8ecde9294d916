// Stand-in for Minecraft's WritableBookContent: the pages of a book and quill.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import java.util.List;

public record WritableBookContent(List<Filterable<String>> pages) {
    public static final Codec<WritableBookContent> CODEC =
            Filterable.codec(Codec.STRING).listOf().xmap(WritableBookContent::new, WritableBookContent::pages);

    public WritableBookContent {
        pages = List.copyOf(pages);
    }
}
