// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: config specs kept in simple TOML files.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public void load(Path file) {
        try {
            Map<String, String> raw = new HashMap<>();
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    String l = line.trim();
                    int eq = l.indexOf('=');
                    if (!l.startsWith("#") && eq > 0) {
                        raw.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
                    }
                }
            } else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, defaults());
            }
            for (ConfigValue<?> v : values) {
                v.load(raw.get(v.path));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String defaults() {
        StringBuilder g = new StringBuilder();
        for (ConfigValue<?> v : values) {
            comment(g, v.comment);
            if (v.min != null) {
                comment(g, "Range: " + v.min + " ~ " + v.max);
            } else if (v.defaultValue instanceof Enum<?> e) {
                comment(g, "Allowed Values: " + Arrays.toString(e.getDeclaringClass().getEnumConstants()).replaceAll("[\\[\\]]", ""));
            }
            Object d = v.defaultValue;
            String text = d instanceof String || d instanceof Enum<?>
                    ? '"' + d.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"'
                    : String.valueOf(d);
            g.append(v.path).append(" = ").append(text).append('\n');
        }
        return g.toString();
    }

    private static void comment(StringBuilder sb, String text) {
        if (text != null) {
            for (String line : text.split("\n")) {
                sb.append("# ").append(line).append('\n');
            }
        }
    }

    /**
     * Has no push or pop, so every path sits at top level, unlike NeoForge's sectioned builder.
     */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return new ConfigValue<>(this, path, defaultValue, null, null);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return new BooleanValue(this, path, defaultValue);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return new IntValue(this, path, defaultValue, min, max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return new DoubleValue(this, path, defaultValue, min, max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return new EnumValue<>(this, path, defaultValue);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Comparable<?> min;
        private final Comparable<?> max;
        private volatile T value;

        ConfigValue(Builder builder, String path, T defaultValue, Comparable<?> min, Comparable<?> max) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = builder.comment;
            this.min = min;
            this.max = max;
            builder.comment = null;
            builder.values.add(this);
        }

        @Override
        public T get() {
            T v = value;
            return v == null ? defaultValue : v;
        }

        public void set(T value) {
            this.value = value;
        }

        private void load(String raw) {
            value = raw == null ? null : parse(raw);
        }

        // Invalid or out-of-range text gives null, so the default is used.
        @SuppressWarnings({"unchecked", "rawtypes"})
        private T parse(String raw) {
            String s;
            if (raw.startsWith("\"")) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < raw.length() && raw.charAt(i) != '"'; i++) {
                    char c = raw.charAt(i);
                    if (c == '\\' && ++i < raw.length()) {
                        c = raw.charAt(i);
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                    }
                    sb.append(c);
                }
                s = sb.toString();
            } else {
                int hash = raw.indexOf('#');
                s = (hash < 0 ? raw : raw.substring(0, hash)).trim();
            }
            Object v = null;
            try {
                if (defaultValue instanceof Boolean) {
                    v = s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null;
                } else if (defaultValue instanceof Integer) {
                    v = Integer.valueOf(s);
                } else if (defaultValue instanceof Double) {
                    v = Double.valueOf(s);
                } else if (defaultValue instanceof Enum<?> e) {
                    for (Enum<?> c : e.getDeclaringClass().getEnumConstants()) {
                        if (c.name().equalsIgnoreCase(s)) {
                            v = c;
                        }
                    }
                } else {
                    v = s;
                }
            } catch (NumberFormatException e) {
                return null;
            }
            // An out-of-range value falls back to the default here only in memory, while NeoForge
            // also writes the corrected value back.
            if (v != null && min != null && (((Comparable) v).compareTo(min) < 0 || ((Comparable) v).compareTo(max) > 0)) {
                return null;
            }
            return (T) v;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String path, boolean defaultValue) {
            super(builder, path, defaultValue, null, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String path, int defaultValue, int min, int max) {
            super(builder, path, defaultValue, min, max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, String path, double defaultValue, double min, double max) {
            super(builder, path, defaultValue, min, max);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(Builder builder, String path, T defaultValue) {
            super(builder, path, defaultValue, null, null);
        }
    }
}
