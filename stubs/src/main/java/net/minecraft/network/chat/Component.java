// Stand-in for Minecraft's Component: a chat text with a style and sibling components.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;

public interface Component extends Message {
    /**
     * Saved form: a plain string when there is no style and no sibling, otherwise
     * {"text", "color", "italic", "extra": [...]}.
     */
    Codec<Component> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component value) {
            if (value.getStyle().isEmpty() && value.getSiblings().isEmpty()) {
                return DataResult.success(ops.createString(value.getText()));
            }
            Map<String, T> map = new LinkedHashMap<>();
            map.put("text", ops.createString(value.getText()));
            Style style = value.getStyle();
            if (style.color() != null) map.put("color", ops.createString(style.color().getName()));
            if (style.italic() != null) map.put("italic", ops.createBoolean(style.italic()));
            if (value.getSiblings().isEmpty()) return DataResult.success(ops.createMap(map));
            return this.listOf().encodeStart(ops, value.getSiblings()).map(extra -> {
                map.put("extra", extra);
                return ops.createMap(map);
            });
        }

        // Only a string or a map is read here, while Minecraft also accepts a list of components
        // whose first entry takes the rest as siblings; colours are looked up only by
        // ChatFormatting name here, while Minecraft also reads hex colours such as #FF0000.
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            DataResult<String> plain = ops.getStringValue(input);
            if (plain.result().isPresent()) return plain.map(Component::literal);
            return ops.getMap(input).flatMap(map -> {
                MutableComponent c = Component.literal(map.containsKey("text")
                        ? ops.getStringValue(map.get("text")).result().orElse("") : "");
                Style style = Style.EMPTY;
                if (map.containsKey("color")) {
                    style = style.withColor(ChatFormatting.getByName(ops.getStringValue(map.get("color")).result().orElse("")));
                }
                if (map.containsKey("italic")) style = style.withItalic(ops.getBooleanValue(map.get("italic")).result().orElse(null));
                Style finalStyle = style;
                c.withStyle(s -> finalStyle);
                if (!map.containsKey("extra")) return DataResult.success(c);
                return this.listOf().parse(ops, map.get("extra")).map(extra -> {
                    extra.forEach(c::append);
                    return c;
                });
            });
        }
    };

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** This component's own text, without its siblings. */
    String getText();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component followed by that of its siblings. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getText());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }
}
